/*
 * Shows a save dialog that asks for a file name, proposing one from today's date until arguments
 * or saved state replace it. onCreateDialog builds the AlertDialog once and registers the fragment
 * as its show listener. onShow then sets up the animations and the name field, because the
 * inflated views can only be found after the dialog is shown. Each edit is checked and written
 * back to filename, which onSaveInstanceState stores under the same keys that onCreate reads back.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;

public class SaveReadingsFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener {
    public AlertDialog dialog;
    /**
     * Default name in year-month-day form with zero-padded month and day, plus ".pts"; each later
     * edit overwrites it, including names that fail validation.
     */
    public String filename = String.format("%1$tY-%<tm-%<td", Calendar.getInstance()) + ".pts";
    public String contentDescriptor = "SaveReadingsFragment";

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built once per view and the same instance is returned on later calls until
        // the view is destroyed, so listeners are attached only once per dialog.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.save);
            builder.setTitle(R.string.savelist);
            builder.setView(R.layout.get_filename);
            builder.setPositiveButton(R.string.save, (dialogInterface, i) -> {
                handleDismiss();
            });
            builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                handleDismiss();
            });
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            // Acting only on ACTION_UP handles one press once rather than on both key down and key
            // up; returning false lets the key event carry on through normal handling.
            dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> {
                if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    dialogInterface.dismiss();
                    handleDismiss();
                }
                return false;
            });
            dialog.setOnShowListener(this);
        }
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // On first creation the values come from getArguments(); after re-creation the saved bundle wins.
        // Either way the current value is the fallback when a key is absent.
        if (savedInstanceState == null) {
            // getArguments() must be set before the first creation, since a null bundle here would
            // throw.
            filename = getArguments().getString("filename", filename);
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        } else {
            filename = savedInstanceState.getString("filename", filename);
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
        }
    }

    private DismissResult handleDismiss() {
        return null;
    }

    /**
     * setText runs before the watcher is attached, so the starting name is never validated and
     * Save starts enabled even if that name would be rejected.
     */
    public final void initFilenameField() {
        ((TextInputEditText) dialog.findViewById(R.id.get_filename_ETfilename)).setText(filename);
        ((TextInputEditText) dialog.findViewById(R.id.get_filename_ETfilename)).addTextChangedListener(new TextWatcher() {
            // Only letters, digits, '-', '_' and '.' are allowed in the file name
            private boolean isValidFilename(@NonNull String filename) {
                if (filename.isEmpty()) return false;
                for (int i = 0; i < filename.length(); i++) {
                    String c = String.valueOf(filename.charAt(i));
                    // Checked one character at a time; an empty name is rejected before the loop.
                    if (!c.matches("[a-zA-Z0-9-_.]*")) return false;
                }
                return true;
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The raw text is stored before the check, so a rotation keeps what the user typed
                // even when it is invalid.
                filename = s.toString();
                // For example "my file.pts" fails on the space, which shows the error and disables
                // Save; deleting the space re-enables Save and clears the error.
                if (!isValidFilename(s.toString())) {
                    ((TextInputLayout) dialog.findViewById(R.id.get_filename_TILfilename)).setError(getString(R.string.wrongfilename));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    ((TextInputLayout) dialog.findViewById(R.id.get_filename_TILfilename)).setError(null);
                    ((TextInputLayout) dialog.findViewById(R.id.get_filename_TILfilename)).setErrorEnabled(false);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }

    public final void setupLayoutTransitions() {
        ((TextInputLayout) dialog.findViewById(R.id.get_filename_TILfilename)).setLayoutTransition(new LayoutTransition());
        LayoutTransition transition =
                ((TextInputLayout) dialog.findViewById(R.id.get_filename_TILfilename)).getLayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
        // A CHANGING transition with a 300 ms start delay, also applied to the parent views,
        // animates the field's growth and shrink when the error line comes and goes.
        transition.setStartDelay(LayoutTransition.CHANGING, 300);
        transition.setAnimateParentHierarchy(true);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // With a retained instance, clearing the dismiss message stops the dialog from reporting a
        // dismiss when only its view is torn down, such as on rotation.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        // Clearing the field makes the next onCreateDialog build a new dialog for the new activity
        // instead of reusing the old one.
        this.dialog = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must stay equal to those read in onCreate, or restored values fall back to the
        // defaults.
        outState.putString("filename", filename);
        outState.putString("contentDescriptor", contentDescriptor);
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Both steps look up views inside the dialog, so they can only work once it is shown.
        setupLayoutTransitions();
        initFilenameField();
    }

    public interface DismissResult {
    }
}
