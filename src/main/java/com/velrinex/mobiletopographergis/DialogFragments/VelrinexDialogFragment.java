/*
 * Builds a simple information dialog from two layouts, a custom header used as the title and a
 * content view, with a single OK button that only closes it.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.content.DialogInterface;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.R;


public class VelrinexDialogFragment extends AppCompatDialogFragment {

    public VelrinexDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the custom title
        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        // The header is inflated without a parent and handed to the builder, which places it where
        // a plain title would go.
        View titleView = inflater.inflate(R.layout.velrinex_dialog_header,null,false);
        builder.setCustomTitle(titleView);

        LayoutInflater inflater2 = getActivity().getLayoutInflater();
        View cView = inflater2.inflate(R.layout.velrinex_dialog_content,null);
        builder.setView(cView);

        // The handler does nothing because AlertDialog already dismisses itself after the click.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
