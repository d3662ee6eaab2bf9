/*
 * Shows a warning that lists the permissions the app needs and tells the host activity when the
 * user presses OK. onCreate reads the request code and a newline-separated permission list from
 * the arguments, onCreateDialog inserts that list into the message, and onAttach and onDetach link
 * and drop the activity as listener.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.R;


public class PermissionDialogFragment extends AppCompatDialogFragment
{

    public PermissionDialogFragment.PermissionListener listener;

    public int requestCode;

    public String permissions = "";

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The cast fails for an activity that does not implement PermissionListener; the
            // exception is swallowed and OK then does nothing.
            listener = (PermissionDialogFragment.PermissionListener) getActivity();
        }
        catch (ClassCastException e)
        { /* Ignore it */ }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments must be present; a missing requestCode reads as 0.
        requestCode = getArguments().getInt("requestCode", 0);
        permissions = getArguments().getString("permissions");
        if (permissions == null)
        {
            // Default list when none is given, one name per line.
            permissions = "ACCESS_FINE_LOCATION\nCAMERA\nWRITE_EXTERNAL_STORAGE\n";
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.warning);
        builder.setMessage(getString(R.string.permissions_message, permissions));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                if (listener != null)
                {
                    // Hands back the same list and code the dialog was created with; closing the
                    // dialog without pressing OK sends nothing.
                    listener.onPermissionsConfirmed(permissions, requestCode);
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    public interface PermissionListener
    {
        void onPermissionsConfirmed(String permissions, int requestCode);
    }
}
