/*
 * Holds a free-text URL preference edited through a dialog and shown in a row with a delete button
 * and an error line. init sets the row layout, the dialog layout, the OK and Cancel labels and an
 * optional icon read from XML. onBindViewHolder wires the delete button to clear the text. It also
 * shows the error line when the text isn't a URL that java.net.URL accepts.
 */
package com.velrinex.mobiletopographergis.Various;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceViewHolder;

import com.velrinex.mobiletopographergis.R;

import java.net.MalformedURLException;
import java.net.URL;

import unnamed.MapUtils;

public class UrlPreference extends EditTextPreference {

    public final int layoutResId = R.layout.url_layout;
    public ImageButton deleteButton = null;
    public TextView errorView = null;

    public int iconDrawableId = 0;


    public UrlPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public UrlPreference(Context context) {
        super(context);
        init(context, null);
    }

    public UrlPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UrlPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }


    @Override
    public int getDialogLayoutResource() {
        // Returns the same layout that init sets, so the dialog fragment always finds
        // R.layout.url_layout.
        return R.layout.url_layout;
    }

    public final void init(Context context, AttributeSet attrs) {

        // Must run before the icon check below, because it fills iconDrawableId.
        readIconAttribute(context, attrs);

        setLayoutResource(R.layout.url_preference);

        setDialogLayoutResource(R.layout.url_layout);


        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        // 0 is the "no attribute" default from readIconAttribute, so no icon is set then.
        if (iconDrawableId != 0) setIcon(iconDrawableId);

    }


    private void clearValue(View v) {
        // Clears by storing an empty string, which counts as "no URL" for the delete button and
        // error checks.
        setText("");
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        deleteButton = (ImageButton) holder.findViewById(R.id.ib_delete);
        // The button is hidden for empty text, so there is nothing to clear.
        deleteButton.setVisibility(!getText().isEmpty() ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(v -> clearValue(v));
        deleteButton.setOnLongClickListener(v -> confirmRemoveUrl(v));

        this.errorView = (TextView) holder.findViewById(R.id.errormessage);
        updateErrorVisibility();
    }

    private boolean confirmRemoveUrl(View v) {
        MapUtils.showToastText(getContext(), R.drawable.x, getContext().getString(R.string.removeurl), Toast.LENGTH_LONG);
        return true;
    }

    public boolean isValidUrl() {
        if (getText().isEmpty()) return false;
        try {
            URL url = new URL(getText());
            return true;
        } catch (MalformedURLException e) {
            // not a well-formed URL
        }
        return false;
    }


    public void updateErrorVisibility() {
        if (errorView != null) {
            errorView.setVisibility((!getText().isEmpty() && !isValidUrl()) ? View.VISIBLE : View.GONE);
        }
    }


    public final void readIconAttribute(Context context, AttributeSet attrs) {
        if (attrs == null) return;
        // Returns the current value, 0 at first, when the attribute is absent.
        this.iconDrawableId = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res-auto",
                "iconDrawableId",
                this.iconDrawableId);
    }
}
