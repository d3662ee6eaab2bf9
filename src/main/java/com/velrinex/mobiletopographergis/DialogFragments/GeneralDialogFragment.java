/*
 * Shows a message dialog configured entirely from its arguments bundle. onCreate reads
 * requestCode, icon, title, message and three button labels, filling any gaps with fixed defaults.
 * onCreateDialog turns these values into an AlertDialog whose buttons only close it. A missing
 * positive or negative label becomes "" and that button is left out. The instance is retained
 * across configuration changes.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.R;


public class GeneralDialogFragment extends AppCompatDialogFragment {

    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveButtonText;
    public CharSequence negativeButtonText;
    public CharSequence neutralButtonText;
    public int icon;
    public int requestCode = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // -1 gives no icon, and 0 and 1 both give the launcher icon. Any other value is passed on
        // as a drawable resource id, so the field default of 0 shows the launcher icon.
        switch (icon) {
            case -1:
                break;
            case 0:
                builder.setIcon(R.drawable.ic_launcher);
                break;
            case 1:
                builder.setIcon(R.drawable.ic_launcher);
                break;
            default:
                builder.setIcon(icon);
        }
        builder.setTitle(title);
        builder.setMessage(message);
        // The button is skipped when the label is the "" that onCreate sets for a missing
        // argument. The empty listener still lets the AlertDialog dismiss itself on click.
        if (positiveButtonText != "") {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        if (negativeButtonText != "") {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        // A missing neutral label becomes "Info", so by default a neutral button labelled "Info"
        // appears.
        if (neutralButtonText != "") {
            builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // getArguments() must return a bundle, so one has to be set before the fragment is
        // created. Missing int keys keep the field values, which is 0 for both requestCode and
        // icon.
        requestCode = getArguments().getInt("requestCode", requestCode);
        icon = getArguments().getInt("icon", icon);
        // getCharSequence returns null for an absent key, so each text then falls back to a fixed
        // string.
        title = getArguments().getCharSequence("title");
        if (title == null) {
            title = "Mobile Topographer GIS";
        }
        message = getArguments().getCharSequence("message");
        if (message == null) {
            message = "Info";
        }
        positiveButtonText = getArguments().getCharSequence("positiveButtonText");
        if (positiveButtonText == null) {
            positiveButtonText = "";
        }
        negativeButtonText = getArguments().getCharSequence("negativeButtonText");
        if (negativeButtonText == null) {
            negativeButtonText = "";
        }
        neutralButtonText = getArguments().getCharSequence("neutralButtonText");
        if (neutralButtonText == null) {
            neutralButtonText = "Info";
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
