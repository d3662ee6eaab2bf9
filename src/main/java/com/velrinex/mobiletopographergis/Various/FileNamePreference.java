package com.velrinex.mobiletopographergis.Various;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.DialogPreference;

import com.velrinex.mobiletopographergis.R;

import java.io.File;

import unnamed.cr0;
import unnamed.MapUtils;
import unnamed.n6;

/**
 * Stores one file path. The delete button clears it, and an error line shows while a non-empty
 * path names no existing file.
 */
public class FileNamePreference extends DialogPreference {
    public String title = "";
    public String summary = "";
    public final int layoutId = R.layout.filemanager;
    public String filePath = "";

    /**
     * Defaults used when the XML leaves an attribute out: readXmlAttributes passes each current
     * value as the fallback.
     */
    public int storageType = 6;
    public int showMode = 0;
    public int sortOrder = 0;
    public int sortAscDesc = 0;
    public String fileType = "";
    public boolean folderSelectable = false;
    public boolean canNavigate = true;

    public ImageButton deleteButton = null;
    public TextView errorMessageView = null;

    public FileNamePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference(context, attrs);
    }

    public final void initPreference(Context context, AttributeSet attrs) {
        p0(R.layout.filename_preference);
        L0(layoutId);
        P0("");
        M0(android.R.string.cancel);
        K0(n6.b(i(), R.drawable.folder));

        // attrs must not be null here, because readXmlAttributes dereferences it.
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
                // The text after "@" must be a decimal id. For "@2131755" this calls
                // getText(2131755). Any other text throws NumberFormatException.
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
    public int E0() {
        return layoutId;
    }

    @Override
    public void Z(boolean positiveResult, Object defaultValue) {
        // A false result clears the path to empty instead of keeping the old one.
        applyFilePath(positiveResult ? u(filePath) : "");
    }

    @Override
    public void P(cr0 holder) {
        super.P(holder);

        deleteButton = (ImageButton) holder.Q(R.id.ib_delete);
        // No path, no delete button.
        deleteButton.setVisibility(filePath.isEmpty() ? View.GONE : View.VISIBLE);
        deleteButton.setOnClickListener(this::onDeleteClick);
        deleteButton.setOnLongClickListener(this::onDeleteLongClick);
        errorMessageView = (TextView) holder.Q(R.id.errormessage);
        updateErrorVisibility();
    }

    private void onDeleteClick(View view) {
        applyFilePath("");
    }

    private boolean onDeleteLongClick(View v) {
        MapUtils.showToastText(i(), R.drawable.x, i().getString(R.string.removeimagefile), Toast.LENGTH_LONG);
        return true;
    }

    public void setFilePath(String filePath) {
        applyFilePath(filePath);
    }

    public boolean isFileValid() {
        // An empty path is invalid without touching the file system. A SecurityException is logged
        // and treated as a missing file.
        if (filePath.isEmpty())
            return false;
        try {
            File file = new File(filePath);
            return file.exists();
        } catch (SecurityException e) {
            Log.e("MobileTopographerGIS",
                    "FileNamePreference.isFileValid(): " + e.getMessage());
        }
        return false;
    }

    /**
     * An empty path is not an error; only a set path whose file is missing shows the message.
     */
    public void updateErrorVisibility() {
        if (errorMessageView != null)
            errorMessageView.setVisibility(
                    (!filePath.isEmpty() && !isFileValid()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Single route for every change, so the field, e0, the button and the error line stay in step.
     * The field is assigned first because the later steps read it. Once views are attached, a null
     * path throws on isEmpty().
     */
    public void applyFilePath(String path) {
        filePath = path;
        e0(filePath);
        if (deleteButton != null) {
            // P sets only visibility; here enabled state follows too.
            deleteButton.setEnabled(!filePath.isEmpty());
            deleteButton.setVisibility(filePath.isEmpty() ? View.GONE : View.VISIBLE);
        }
        updateErrorVisibility();
    }

    @Override
    public Object T(TypedArray a, int index) {
        return a.getString(index);
    }
}
