package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.R;

/**
 * Confirmation dialog for erasing a calibration. The erase can only be confirmed after the
 * checkbox is ticked, and the result goes to getParentFragment() when it implements EraseListener.
 */
public class EraseCalibrationFragment extends AppCompatDialogFragment
        implements DialogInterface.OnShowListener {

    public AlertDialog		dialog;
    public EraseListener listener;
    public int        type;
    public String     contentDescriptor = "EraseCalibrationFragment";

    public EraseCalibrationFragment() {
    }

    public interface EraseListener {
        /**
         * @param result DialogInterface.BUTTON_NEGATIVE when cancelled, 0 when the erase is confirmed
         */
        void onResult(int result, int type, String contentDescriptor);
    }

    public static EraseCalibrationFragment newInstance(final int type, String contentDescriptor) {
        EraseCalibrationFragment fragment = new EraseCalibrationFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("contentDescriptor", contentDescriptor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is cached in the field until the view is destroyed, so repeated calls before
        // then return the same instance with the same handlers.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.delete_color);
            builder.setTitle(R.string.erasecalibration);
            builder.setView(R.layout.iam_sure);
            // The OK button gets its real click handler in onShow, where it can report 0 and then
            // call dismiss() itself.
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onResult(DialogInterface.BUTTON_NEGATIVE, type, contentDescriptor);
                }
            });
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnShowListener(this);
        }
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener stays null unless getParentFragment() implements EraseListener. Every callback checks for
        // null, so results are then dropped.
        if (getParentFragment() instanceof EraseListener) {
            listener = (EraseListener) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // A fresh fragment reads its arguments, and a recreated one reads the values written in onSaveInstanceState
        // under the same keys. Each read falls back to the current field value.
        if (savedInstanceState == null) {
            type = getArguments().getInt("type");
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        } else {
            type = savedInstanceState.getInt("type");
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
        }
        // Only types 0, 1 and 2 are accepted. Any other value calls dismiss() at once.
        if (type == 0 ||
            type == 1 ||
            type == 2) ;
        else
            this.dismiss();
    }

    @Override
    public void onDestroyView() {
        // Retained instance: clear the dismiss message before the view is destroyed
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
        this.dialog = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, button clicks find the listener null and report nothing.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putInt("type", type);
        outState.putString("contentDescriptor", contentDescriptor);
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // API 24 and later take the mode flag. Older versions only have the deprecated
        // one-argument overload.
        @SuppressWarnings("deprecation") Spanned message = Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(
                getString(R.string.confirmcalibrationerase),
                Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(getString(R.string.confirmcalibrationerase));
        ((TextView) dialog.findViewById(R.id.iam_sure_textview)).setText(message);
        // OK starts out matching the checkbox, so a checkbox that is already ticked when the
        // dialog shows keeps OK enabled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                ((CheckBox) dialog.findViewById(R.id.iam_sure_checkbox)).isChecked());
        // Replacing the button's own click listener takes over its default dismissal, so the
        // dialog closes only through dismiss() below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // 0 signals confirmation, as opposed to BUTTON_NEGATIVE for cancel.
                    listener.onResult(0, type, contentDescriptor);
                }
                dismiss();
            }
        });
        ((CheckBox) dialog.findViewById(R.id.iam_sure_checkbox)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked);
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
