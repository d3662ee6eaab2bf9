/*
 * Each call to onCreateDialog builds a new two-button AlertDialog showing the app icon, name and
 * exit text, and no state is kept between calls.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.content.DialogInterface;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.R;


/**
 * Asks before leaving. OK calls finish() on the activity, and Cancel does nothing beyond the default
 * dismissal an AlertDialog button performs.
 */
public class ExitDialogFragment extends AppCompatDialogFragment {

    public ExitDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.exit_text);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finish() ends the host activity, which also takes this dialog down with it.
                getActivity().finish();
            }
        });
        // The empty listener still adds the Cancel button, because an AlertDialog closes itself
        // after any button click.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Nothing is cached in a field, unlike the other dialogs here.
        return builder.create();
    }
}
