package com.velrinex.mobiletopographergis.DialogFragments;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.R;

import unnamed.DialogView;

/**
 * Asks before leaving. OK calls finish() on G0(), and Cancel does nothing beyond the default
 * dismissal an AlertDialog button performs.
 */
public class ExitDialogFragment extends AppCompatDialogFragment {

    public ExitDialogFragment() {
    }

    @Override
    public DialogView onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(G0());
        builder.f(R.drawable.ic_launcher);
        builder.u(R.string.app_name);
        builder.h(R.string.exit_text);
        builder.p(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                G0().finish();
            }
        });
        builder.k(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return builder.a();
    }
}
