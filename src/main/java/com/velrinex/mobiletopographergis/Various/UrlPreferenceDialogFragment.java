/*
 * Edits a UrlPreference in a full-width dialog. newInstance stores the preference key under "key",
 * which PreferenceDialogFragmentCompat uses to find the preference. onBindDialogView records the
 * dialog's root view and the preference's current text. On OK, onDialogClosed reads the edit field
 * from that root view and writes it back. currentUrl is saved to and restored from the instance
 * state under "urlString".
 */
package com.velrinex.mobiletopographergis.Various;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.velrinex.mobiletopographergis.R;

import unnamed.AnimatedLayoutTransition;

public class UrlPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    public View rootView;
    public String currentUrl = "";


    public static UrlPreferenceDialogFragment newInstance(String key) {
        UrlPreferenceDialogFragment fragment = new UrlPreferenceDialogFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
        rootView = view;

        final DialogPreference preference = getPreference();
        if (preference instanceof UrlPreference) {
            // Only UrlPreference values are captured; for other preference types currentUrl stays
            // "".
            currentUrl = ((UrlPreference) preference).getText();
        }

        disableLayoutTransition(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("urlString", currentUrl);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Sets the window to full width after the dialog is shown.
            dialog.getWindow()
                    .setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            currentUrl = savedInstanceState.getString("urlString", currentUrl);
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Cancel leaves the preference unchanged; only OK writes the text.
        if (positiveResult) {
            // Depends on rootView from onBindDialogView, so the dialog view must have been bound
            // first.
            View edit = rootView.findViewById(android.R.id.edit);
            String url = (edit instanceof TextView) ? ((TextView) edit).getText().toString() : edit.toString();
            ((UrlPreference) getPreference()).setText(url);
        }
    }


    public final void disableLayoutTransition(View v) {
        if (v != null) {
            // v is checked for null, but the layout must contain LL_container, or
            // setLayoutTransition fails on a null view.
            LinearLayout ll_container = v.findViewById(R.id.LL_container);
            ll_container.setLayoutTransition(new AnimatedLayoutTransition(false));
        }
    }
}
