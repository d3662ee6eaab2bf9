/*
 * Builds the about dialog: a full-screen alert-styled dialog with a custom header as its title, an
 * inflated content view, an OK button that only closes it, and a second button that asks the host
 * activity to show the open licences dialog. The licences call works only when the host is a
 * MainActivity; with any other host the ClassCastException is caught and the button just closes
 * the dialog.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.content.DialogInterface;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.R;


public class AboutDialogFragment extends AppCompatDialogFragment {

    public AboutDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog_Alert_Fullscreen);

        // Set the custom title
        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        // Inflated without a parent, so the layout's root layout parameters are not applied; the
        // builder places the view in the title area.
        View titleView = inflater.inflate(R.layout.about_dialog_header,null,false);
        builder.setCustomTitle(titleView);

        LayoutInflater inflater2 = getActivity().getLayoutInflater();
        View cView = inflater2.inflate(R.layout.about_dialog_content,null);
        builder.setView(cView);

        // An empty handler is enough because AlertDialog dismisses itself after any button click.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setNegativeButton(R.string.open_licences, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    ((MainActivity) getActivity()).showOpenLicensesDialog();
                } catch(ClassCastException e) {

                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
