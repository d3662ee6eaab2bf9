/*
 * Asks the user to pick a point type (group 0) or a parallel type (group 1) from a single-choice
 * list and reports the answer to the parent fragment through TypeSelectionListener. newInstance
 * puts the starting values in the arguments, and onCreate reads them back, or reads the saved
 * state after recreation, and forces them into the allowed sets. onCreateDialog builds the dialog
 * from those fields, while onAttach and onDetach connect and drop the parent as listener. The
 * instance is retained across configuration changes, and onDestroyView clears the dismiss message
 * so tearing down the retained dialog's window does not dismiss the fragment.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.R;

public class IndirectTypeFragment extends AppCompatDialogFragment
{
    /**
     * Set only when the parent fragment implements the interface; a fragment hosted directly by an
     * activity sends no callbacks.
     */
    public IndirectTypeFragment.TypeSelectionListener listener;

    public AlertDialog dialog;

    /**
     * 0 selects point types and 1 parallel types; onCreate maps any other value to 0.
     */
    public int group = 0;

    /**
     * Type code in the program's numbering: group 0 keeps 0, 1 or 3, and group 1 keeps 7 or 8.
     */
    public int type = 0;

    public boolean offerBack = true;

    /**
     * Passed back unchanged with every callback, so the receiver can tell which request an answer
     * belongs to.
     */
    public String contentDescriptor = "IndirectTypeFragment";

    /**
     * Stores the values in the argument bundle, which the framework restores when it recreates the
     * fragment.
     */
    public static IndirectTypeFragment newInstance(int group, int type, boolean offerBack, String contentDescriptor)
    {
        IndirectTypeFragment instance = new IndirectTypeFragment();
        Bundle args = new Bundle();
        args.putInt("group", group);
        args.putInt("type", type);
        args.putBoolean("offerBack", offerBack);
        args.putString("contentDescriptor", contentDescriptor);
        instance.setArguments(args);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The built dialog is kept only while its view exists; a new one is built for each
        // new activity after a configuration change.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setIcon((group == 0) ? R.drawable.ic_indirect_color : R.drawable.ic_parallel_color);
            builder.setTitle((group == 0) ? R.string.indirecttypetitlepoint : R.string.indirecttypetitleparallel);
            // Parallel types are numbered from 7 on
            builder.setSingleChoiceItems((group == 0) ? R.array.indirecttypes : R.array.paralleltypes, (group == 0) ? type : (type - 7), null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                    if (listener != null)
                    {
                        // The checked row is turned back into a type code. In group 1, row 1 gives
                        // 7 + 1 = 8; in group 0 the row index is the code itself. OK passes 0 as
                        // which.
                        listener.onTypeSelected(0, group, (((group == 1) ? 7 : 0) + ((AlertDialog) arg0).getListView().getCheckedItemPosition()), contentDescriptor);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                    if (listener != null)
                    {
                        // Cancel reports the starting type unchanged, with which set to
                        // BUTTON_NEGATIVE.
                        listener.onTypeSelected(AlertDialog.BUTTON_NEGATIVE, group, type, contentDescriptor);
                    }
                }
            });
            // The Back button is added only when requested; it reports BUTTON_NEUTRAL with the
            // starting type.
            if (offerBack) {
                builder.setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (listener != null) {
                            listener.onTypeSelected(AlertDialog.BUTTON_NEUTRAL, group, type, contentDescriptor);
                        }
                    }
                });
            }
            dialog = builder.create();
            // Touching outside does not close the dialog, so the user leaves through a button or
            // the system Back key.
            dialog.setCanceledOnTouchOutside(false);
        }

        return dialog;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // getParentFragment() is null for a fragment attached to an activity, and instanceof is
        // false for null, so the listener then stays null.
        if (getParentFragment() instanceof IndirectTypeFragment.TypeSelectionListener) {
            listener = (IndirectTypeFragment.TypeSelectionListener) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With the instance retained, onCreate does not run again on a configuration change; the
        // saved-state branch below covers recreation after the process is restored.
        setRetainInstance(true);
        if (savedInstanceState == null)
        {
            group = getArguments().getInt("group", group);
            type = getArguments().getInt("type", type);
            offerBack = getArguments().getBoolean("offerBack", offerBack);
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        }
        else
        {
            group = savedInstanceState.getInt("group", group);
            type = savedInstanceState.getInt("type", type);
            offerBack = savedInstanceState.getBoolean("offerBack", offerBack);
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
        }
        // Normalises the values: an unknown type falls back to its group's first type, and an
        // unknown group resets both. For example, group 0 with type 2 becomes type 0, and group 5
        // becomes group 0 with type 0.
        if (group == 0)
        {
            if ((type != 0) && (type != 1) && (type != 3))
            {
                type = 0;
            }
        }
        else if (group == 1)
        {
            if ((type != 7) && (type != 8))
            {
                type = 7;
            }
        }
        else
        {
            group = 0;
            type = 0;
        }
    }

    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();
        if ((dialog != null) && (getRetainInstance()))
        {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
        this.dialog = null;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Stops callbacks to a parent that is no longer attached.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Uses the same keys as the arguments, so onCreate reads both sources the same way.
        outState.putInt("group", group);
        outState.putInt("type", type);
        outState.putBoolean("offerBack", offerBack);
        outState.putString("contentDescriptor", contentDescriptor);
    }

    public interface TypeSelectionListener
    {
        /**
         * which is 0 for OK, BUTTON_NEGATIVE for Cancel or BUTTON_NEUTRAL for Back; type uses the
         * program's numbering, with parallel types starting at 7.
         */
        void onTypeSelected(int which, int group, int type, String contentDescriptor);
    }
}
