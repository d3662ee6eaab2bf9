/*
 * Keeps one file path as a persisted string preference, with a dialog built from the file manager
 * layout and a row that has a delete button and an error line. Its configuration (title, summary,
 * storage, display mode, sorting, file type, folder selection, navigation) is read from the XML
 * attributes when it is constructed. Every path change goes through applyFilePath, which stores
 * the path, persists it and then updates the button and the error line. The error line appears
 * only when a non-empty path does not exist on disk.
 */
package com.velrinex.mobiletopographergis.Various;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import com.velrinex.mobiletopographergis.R;

import java.io.File;

import unnamed.MapUtils;

public class FileNamePreference extends DialogPreference {
    public String title = "";
    public String summary = "";
    public final int layoutId = R.layout.filemanager;
    public String filePath = "";

    /**
     * These initial values are the defaults, because readXmlAttributes passes each current value
     * as the fallback when the XML omits that attribute.
     */
    public int storageType = 6;
    public int showMode = 0;
    public int sortOrder = 0;
    public int sortAscDesc = 0;
    public String fileType = "";
    public boolean folderSelectable = false;
    public boolean canNavigate = true;

    /**
     * Both views stay null until onBindViewHolder runs, and every method that touches them outside
     * binding checks for null first.
     */
    public ImageButton deleteButton = null;
    public TextView errorMessageView = null;

    public FileNamePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference(context, attrs);
    }

    public final void initPreference(Context context, AttributeSet attrs) {
        setLayoutResource(R.layout.filename_preference);
        setDialogLayoutResource(layoutId);
        setPositiveButtonText("");
        setNegativeButtonText(android.R.string.cancel);
        // The attributes are read last, after the layouts and buttons are set, so they fill the
        // fields that the getters and the dialog later use.
        setDialogIcon(AppCompatResources.getDrawable(getContext(), R.drawable.folder));

        readXmlAttributes(context, attrs);
    }

    // Values starting with "@" are resource ids and are resolved to their text.
    public final String readAttributeString(Context context,
                                       AttributeSet attrs,
                                       String namespace,
                                       String attrName,
                                       String defVal) {
        String att = attrs.getAttributeValue(namespace, attrName);
        if (att != null) {
            if (att.startsWith("@")) {
                // The text after "@" must be a decimal integer, or parseInt throws
                // NumberFormatException; a value such as "@42" is resolved with getText(42).
                int id = Integer.parseInt(att.substring(1));
                return context.getText(id).toString();
            } else {
                return att;
            }
        } else {
            return defVal;
        }
    }

    public final void readXmlAttributes(Context context, AttributeSet attrs) {
        title = readAttributeString(
                context, attrs,"http://schemas.android.com/apk/res/android", "title", "");
        summary = readAttributeString(
                context, attrs,"http://schemas.android.com/apk/res/android",
                "summary", "");
        // Custom options use the app's res-auto namespace, while title and summary above come from
        // the platform android namespace.
        storageType = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res-auto", "storage", storageType);
        showMode = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res-auto", "show", showMode);
        sortOrder = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res-auto", "sortOrder", sortOrder);
        sortAscDesc = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res-auto", "sortAscDesc", sortAscDesc);
        fileType = readAttributeString(
                context, attrs,"http://schemas.android.com/apk/res-auto",
                "filetype", fileType);
        folderSelectable = attrs.getAttributeBooleanValue(
                "http://schemas.android.com/apk/res-auto", "folderSelectable",
                folderSelectable);
        canNavigate = attrs.getAttributeBooleanValue(
                "http://schemas.android.com/apk/res-auto", "canNavigate", canNavigate);
    }

    @Override
    public int getDialogLayoutResource() {
        return layoutId;
    }

    @Override
    public void onSetInitialValue(boolean positiveResult, Object defaultValue) {
        // A false result takes the declared default value, or an empty path when there is none.
        applyFilePath(positiveResult ? getPersistedString(filePath)
                : (defaultValue != null ? (String) defaultValue : ""));
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        deleteButton = (ImageButton) holder.findViewById(R.id.ib_delete);
        // An empty path hides the delete button, so there is nothing to clear until a file is
        // chosen.
        deleteButton.setVisibility(filePath.isEmpty() ? View.GONE : View.VISIBLE);
        deleteButton.setOnClickListener(this::onDeleteClick);
        deleteButton.setOnLongClickListener(this::onDeleteLongClick);
        errorMessageView = (TextView) holder.findViewById(R.id.errormessage);
        updateErrorVisibility();
    }

    private void onDeleteClick(View view) {
        // Clearing goes through applyFilePath, so the empty path is persisted and both the button
        // and the error line are hidden.
        applyFilePath("");
    }

    private boolean onDeleteLongClick(View v) {
        MapUtils.showToastText(getContext(), R.drawable.x, getContext().getString(R.string.removeimagefile), Toast.LENGTH_LONG);
        return true;
    }

    public void setFilePath(String filePath) {
        applyFilePath(filePath);
    }

    public boolean isFileValid() {
        // An empty path counts as invalid without touching the file system.
        if (filePath.isEmpty())
            return false;
        try {
            File file = new File(filePath);
            // exists() is also true for a directory, so a folder path passes this check.
            return file.exists();
        } catch (SecurityException e) {
            Log.e("MobileTopographerGIS",
                    "FileNamePreference.isFileValid(): " + e.getMessage());
        }
        return false;
    }

    public void updateErrorVisibility() {
        if (errorMessageView != null)
            errorMessageView.setVisibility(
                    (!filePath.isEmpty() && !isFileValid()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Single route for every change, so the field, persistString, the button and the error line stay in step.
     * The field is assigned first because the later steps read it. Once views are attached, a null
     * path throws on isEmpty().
     */
    public void applyFilePath(String path) {
        filePath = path;
        // This is persisted even when empty, so deleting a path stores an empty string and does
        // not leave the old value.
        persistString(filePath);
        if (deleteButton != null) {
            // onBindViewHolder sets only visibility; here enabled state follows too.
            deleteButton.setEnabled(!filePath.isEmpty());
            deleteButton.setVisibility(filePath.isEmpty() ? View.GONE : View.VISIBLE);
        }
        updateErrorVisibility();
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // The declared default is read as a plain string, and onSetInitialValue casts it back to
        // String.
        return a.getString(index);
    }
}
