/*
 * Shows a notice about the backup folder that cannot be cancelled and has one OK button; pressing
 * it calls the optional OnConfirmListener, so the caller learns when the user has acknowledged it.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.content.DialogInterface;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.R;


public class AppFolderDialogFragment extends AppCompatDialogFragment {

    public OnConfirmListener listener = null;

    public interface OnConfirmListener
    {
        void onConfirm();
    }

    public AppFolderDialogFragment() {
        // The no-argument form, which the framework needs to recreate the fragment, leaves the
        // listener null, so after recreation OK only closes the dialog.
        this(null);
    }

    public AppFolderDialogFragment(OnConfirmListener listener) {
        // Back presses and taps outside do not dismiss it, so OK is the only way out.
        setCancelable(false);
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(R.drawable.ic_launcher);

        builder.setTitle(R.string.backupfolder);

        builder.setMessage(R.string.backupfolder_text);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Without a listener the button still closes the dialog but nothing else happens.
                if(listener != null)
                {
                    listener.onConfirm();
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
