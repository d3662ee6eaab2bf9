/*
 * Shows a fixed warning dialog built from string and drawable resources, with no arguments, no
 * saved state and no listener callback.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.R;

public class WrongFormatDialogFragment extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        //Build dialog using the builder from the support library
        builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.warning);
        builder.setTitle(R.string.wrongformat);
        builder.setMessage(R.string.wrongformattext);
        // The handler is empty: AlertDialog closes itself after a button click, so OK only
        // dismisses the dialog.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { //Affirmative button and its listener
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }
}
