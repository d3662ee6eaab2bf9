/*
 * Shows the open-source license text from a string resource in an alert dialog whose only button,
 * OK, just closes it.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.content.DialogInterface;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.R;


public class OpenLicensesDialogFragment extends AppCompatDialogFragment
{

    /**
     * Holds the last dialog built by onCreateDialog; nothing in this class reads it.
     */
    public AlertDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.action_openlicenses);
        // getText keeps any styling in the resource, which getString would drop.
        builder.setMessage(getText(R.string.open_licenses_text));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
            }
        });
        dialog = builder.create();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        super.onDismiss(dialogInterface);
    }
}
