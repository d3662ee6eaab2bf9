/*
 * Stores a user-picked document URI as a preference string and shows it in a settings row with a
 * delete button and an error line. Construction reads the XML title, summary and filetype
 * attributes, finds the hosting SettingsActivity and configures an open-document picker. A row
 * click launches that picker. A picked URI goes through setUri, which keeps uriString, persists it
 * and refreshes the views. The delete button and error view exist only after onBindViewHolder, so
 * setUri and updateErrorVisibility skip them until the row is bound. Read permission is taken when
 * a document is picked and released when the value is cleared.
 */
package com.velrinex.mobiletopographergis.Various;

import androidx.documentfile.provider.DocumentFile;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.velrinex.mobiletopographergis.R;
import com.velrinex.mobiletopographergis.SettingsActivity;

import unnamed.ActivityLauncher;
import unnamed.MapUtils;

public class UriPreference extends Preference {
    public static final String TAG = "UriPreference";

    public final int layoutResId = R.layout.filemanager;
    public ImageButton deleteButton = null;
    public TextView errorView = null;


    public ActivityLauncher filePicker;
    public String title = "";
    public String summary = "";
    public String uriString = "";
    public String fileType = "";

    public UriPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public UriPreference(Context context) {
        super(context);
        init(context, null);
    }

    public UriPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UriPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Returns the attribute's raw value, or defaultString when attrs is null or the attribute is
     * missing.
     */
    public final String readStringAttribute(Context context, AttributeSet attrs, String namespace, String name, String defaultString) {
        String result = defaultString;

        String value = (attrs == null) ? null : attrs.getAttributeValue(namespace, name);
        if (value != null) {
            // "@<id>" refers to a string resource
            if (value.startsWith("@")) {
                // The text after "@" must be a decimal resource id, or parseInt throws
                // NumberFormatException.
                int resId = Integer.parseInt(value.substring(1));

                result = context.getText(resId).toString();
            } else {
                result = value;
            }
        }

        return result;
    }

    public final void init(Context context, AttributeSet attrs) {

        setLayoutResource(R.layout.filename_preference);

        // Must run before configure below, because fileType is passed to the picker.
        readXmlAttributes(context, attrs);

        // The preference screen inflates with a themed wrapper of the activity, so the activity is
        // looked up under it. It has to be a SettingsActivity; any other Context throws
        // ClassCastException here.
        Context activity = context;
        while (!(activity instanceof SettingsActivity) && activity instanceof ContextWrapper) {
            activity = ((ContextWrapper) activity).getBaseContext();
        }
        filePicker = new ActivityLauncher((SettingsActivity) activity);

        // The callback closes over this preference, so a pick always updates this instance's
        // value.
        filePicker.configure(99, // request code
                Intent.ACTION_OPEN_DOCUMENT,
                null,
                fileType,
                null,
                false,
                new ActivityLauncher.ResultCallback() {
                    @Override
                    public void onUriSelected(Uri uri, int requestCode) {
                        // Stores the value before taking permission, so a SecurityException from
                        // the permission call still leaves the URI set.
                        setUri(uri.toString());
                        // A persisted grant keeps the document readable after restarts, so the
                        // stored URI still works for getFileName and hasValidUri later.
                        getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    @Override
                    public void onUrisSelected(Uri[] uris, int requestCode) {

                    }

                    @Override
                    public void onCancelled(int requestCode) {
                        // Cancelling only shows a toast; the stored URI is unchanged.
                        MapUtils.showShortToastText(getContext(), R.drawable.warning, context.getString(R.string.imageselectioncancelled));
                    }

                });
    }


    @Override
    protected void onClick() {
        filePicker.launch();
    }

    /**
     * Releases the grant taken in onUriSelected before clearing, so cleared documents don't keep
     * their grants.
     */
    private void clearUri(View v) {
        getContext().getContentResolver().releasePersistableUriPermission(Uri.parse(this.uriString),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setUri("");
    }


    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Restoring falls back to the current uriString when nothing is persisted. Otherwise the
        // value starts from the default value, or empty when none is given. setUri also writes the
        // result back to storage.
        setUri((restorePersistedValue) ? getPersistedString(uriString)
                : (defaultValue != null ? defaultValue.toString() : ""));
    }


    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // Supplies the android:defaultValue string that onSetInitialValue receives when nothing is
        // persisted.
        return a.getString(index);
    }

    /**
     * The error shows only for a non-empty URI whose document is missing or unreadable; an empty
     * value hides it.
     */
    public void updateErrorVisibility() {
        if (errorView != null) {
            errorView.setVisibility((!uriString.isEmpty() && !hasValidUri()) ? View.VISIBLE : View.GONE);
        }
    }

    public String getUri() {
        return uriString;
    }

    /**
     * The picked document's display name, or "" for no file or a document that can't be read.
     */
    public String getFileName() {
        if (uriString.isEmpty()) return "";
        // Asks only for the DISPLAY_NAME column; try-with-resources closes the cursor on every
        // path.
        try (Cursor cursor = getContext().getContentResolver().query(Uri.parse(uriString),
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A null cursor or an empty result gives "".
            return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : "";
        } catch (SecurityException e) {
            Log.e("MobileTopographerGIS", TAG + ".getFileName(): " + e.getMessage());
            return "";
        }
    }


    /**
     * Persists before touching views, so the value is saved even when the row isn't bound yet.
     */
    public void setUri(String path) {
        this.uriString = path;
        persistString(path);

        if (deleteButton != null) {
            deleteButton.setEnabled(!uriString.isEmpty());
            deleteButton.setVisibility(!uriString.isEmpty() ? View.VISIBLE : View.GONE);
        }
        updateErrorVisibility();
    }

    public boolean hasValidUri() {
        // Without a persisted read grant, the lookup throws SecurityException, which counts as
        // invalid.
        if (uriString.isEmpty()) return false;
        try {
            return (DocumentFile.fromSingleUri(getContext(), Uri.parse(this.uriString)).exists());
        } catch (SecurityException e) {
            Log.e("MobileTopographerGIS", TAG + ".isFileValid(): " + e.getMessage());
            return false;
        }
    }


    public final void readXmlAttributes(Context context, AttributeSet attrs) {
        this.title = readStringAttribute(context, attrs,
                "http://schemas.android.com/apk/res/android",
                "title", "");
        this.summary = readStringAttribute(context, attrs,
                "http://schemas.android.com/apk/res/android",
                "summary", "");
        // Passing the current fileType as the default keeps "" when the attribute is absent.
        this.fileType = readStringAttribute(context, attrs,
                "http://schemas.android.com/apk/res-auto",
                "filetype", fileType);
        Log.d("MobileTopographerGIS", TAG + "setValuesFromXml(mTitle=" + this.title + " mSummary=" + this.summary + " filetype=" + fileType + "):...");
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Views are looked up on every bind because the holder can be reused for another row.
        deleteButton = (ImageButton) holder.findViewById(R.id.ib_delete);
        deleteButton.setVisibility(!uriString.isEmpty() ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(v -> clearUri(v));
        // Returning true from the long-click handler consumes the press, so a long press shows a
        // hint and never clears.
        deleteButton.setOnLongClickListener(v -> confirmRemoveImage(v));

        this.errorView = (TextView) holder.findViewById(R.id.errormessage);
        updateErrorVisibility();
    }

    @Override
    public void onDetached() {
        // Unregisters the picker's launcher when the preference leaves the hierarchy.
        filePicker.launcher.unregister();
        super.onDetached();
    }

    private boolean confirmRemoveImage(View v) {
        MapUtils.showToastText(getContext(), R.drawable.x, getContext().getString(R.string.removeimagefile), Toast.LENGTH_LONG);
        return true;
    }

}
