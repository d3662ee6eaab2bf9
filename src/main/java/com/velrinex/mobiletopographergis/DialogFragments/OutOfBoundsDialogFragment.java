/*
 * Shows a warning dialog whose message is the "message" string from the fragment arguments, with
 * an OK button that only closes it.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.R;

public class OutOfBoundsDialogFragment extends AppCompatDialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.warning);
        builder.setTitle(R.string.outofboundstitle);
        // Arguments must be set before the dialog is shown, or getArguments() is null and this
        // call throws; a missing key gives a null message.
        builder.setMessage(getArguments().getString("message"));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1) { }
        });

        return builder.create();
    }
}
