package com.velrinex.mobiletopographergis.DialogFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.R;

import unnamed.DialogView;
import unnamed.Logger;

/**
 * Generic message dialog configured from its arguments. Missing text arguments fall back to fixed
 * defaults.
 */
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
        // A ClassCastException from Logger.attach is ignored, so attaching goes on without it.
        try {
            Logger.attach(G0());
        } catch (ClassCastException cce) {

        }
    }

    @Override
    public DialogView onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(G0());
        // -1 sets no icon, 0 and 1 both use the launcher icon, and any other value is passed on as
        // a drawable resource id.
        switch (icon) {
            case -1:
                break;
            case 0:
                builder.f(R.drawable.ic_launcher);
                break;
            case 1:
                builder.f(R.drawable.ic_launcher);
                break;
            default:
                builder.f(icon);
        }
        builder.v(title);
        if (positiveButtonText != "") {
            builder.q(positiveButtonText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        if (negativeButtonText != "") {
            builder.q(negativeButtonText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        if (neutralButtonText != "") {
            builder.q(neutralButtonText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        DialogView generalDialog = builder.a();
        return (generalDialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void R1(Bundle savedInstanceState) {
        super.R1(savedInstanceState);
        o3(true);
        // Saved state is never read here, so values always come from the arguments.
        requestCode = L0().getInt("requestCode", requestCode);
        icon = L0().getInt("icon", icon);
        title = L0().getCharSequence("title");
        // A null title or message defaults to fixed text. Positive and negative labels default to
        // empty, and the neutral label defaults to "Info".
        if (title == null) {
            title = "Mobile Topographer GIS";
        }
        message = L0().getCharSequence("message");
        if (message == null) {
            message = "Info";
        }
        positiveButtonText = L0().getCharSequence("positiveButtonText");
        if (positiveButtonText == null) {
            positiveButtonText = "";
        }
        negativeButtonText = L0().getCharSequence("negativeButtonText");
        if (negativeButtonText == null) {
            negativeButtonText = "";
        }
        neutralButtonText = L0().getCharSequence("neutralButtonText");
        if (neutralButtonText == null) {
            neutralButtonText = "Info";
        }
    }

    @Override
    public void Z1() {
        super.Z1();
    }
}
