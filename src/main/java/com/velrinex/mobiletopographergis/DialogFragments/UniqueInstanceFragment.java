/*
 * Asks the user to confirm an action on one record that belongs to a parent record, and enables OK
 * only after a checkbox is ticked. newInstance accepts four record/parent pairs: Entity in
 * SurveyUnit, Shape in Entity, Point2 in Shape, and ArItem in SurveyUnit. It returns null for any
 * other pair, and onCreate repeats the check and dismisses if it fails. onCreateDialog sets the
 * title from the record's type code, and onShow fills in the message and wires the checkbox. Both
 * buttons report to the parent fragment's InstanceConfirmListener with 0 for OK or -1 for cancel,
 * together with the parent, the record and the descriptor.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.R;

import unnamed.ArItem;
import unnamed.Entity;
import unnamed.Feature;
import unnamed.Point2;
import unnamed.Shape;
import unnamed.SurveyUnit;

public class UniqueInstanceFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener {

    /**
     * Cached dialog, set to null in onDestroyView so that onCreateDialog rebuilds it for the next
     * activity.
     */
    public AlertDialog dialog;
    /**
     * Taken from the parent fragment in onAttach and cleared in onDetach. When it is null, button
     * presses report nothing.
     */
    public InstanceConfirmListener listener;

    //Data
    public Feature record;
    /**
     * Parent record. Its class must match the record's class in one of the four accepted pairs.
     */
    public Feature parent;
    /**
     * Returned unchanged in onConfirm. It becomes "" when the key is absent.
     */
    public String contentDescriptor;

    public UniqueInstanceFragment() {

    }

    /**
     * Callers must check for null. A null record or parent fails every instanceof test, so
     * newInstance returns null.
     */
    public static UniqueInstanceFragment newInstance(Feature record, Feature parent, String contentDescriptor) {


        Bundle bundle;
        UniqueInstanceFragment fragment;
        fragment = new UniqueInstanceFragment();
        bundle = new Bundle();
        if (record instanceof Entity && parent instanceof SurveyUnit) {
            bundle.putParcelable("record", record);
            bundle.putParcelable("parent", parent);
        } else if (record instanceof Shape && parent instanceof Entity) {
            bundle.putParcelable("record", record);
            bundle.putParcelable("parent", parent);
        } else if (record instanceof Point2 && parent instanceof Shape) {
            bundle.putParcelable("record", record);
            bundle.putParcelable("parent", parent);
        } else if (record instanceof ArItem && parent instanceof SurveyUnit) {
            bundle.putParcelable("record", record);
            bundle.putParcelable("parent", parent);
        }else {
            return null;
        }
        // Stored only for accepted pairs, because other pairs have already returned.
        bundle.putString("contentDescriptor", contentDescriptor);
        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The instance is retained, but the dialog is rebuilt for each new activity.
        if (dialog == null) {
            AlertDialog.Builder builder;
            //Build dialog using the builder from the support library
            builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.delete_color);
            builder.setView(R.layout.mutiple_instances);

            // Codes 2, 3, 4 and 10 choose the noun in the title. Any other code leaves the dialog
            // without a title.
            switch (record.getRecordType()) {
                case 2:
                    builder.setTitle(getString(R.string.uniqueinstancetitle, getString(R.string.entity_nocaps)));
                    break;
                case 3:
                    builder.setTitle(getString(R.string.uniqueinstancetitle, getString(R.string.shape_nocaps)));
                    break;
                case 4:
                    builder.setTitle(getString(R.string.uniqueinstancetitle, getString(R.string.point_nocaps)));
                    break;
                case 10:
                    builder.setTitle(getString(R.string.uniqueinstancetitle, getString(R.string.area_nocaps)));
                    break;
                default:
                    break;
            }



            // OK reports 0. The dialog then closes on its own, as AlertDialog buttons do.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { //Affirmative button and its listener
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onConfirm(0, parent, record, contentDescriptor);
                    }
                }
            });
            // Cancel reports -1. The back key cancels the dialog without calling the listener.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { //Negative button (cancel) and its listener
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onConfirm(-1, parent, record, contentDescriptor);
                    }
                }
            });
            dialog = builder.create();
            // Keeps outside touches from closing the dialog without a choice.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnShowListener(this);
        }
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment targetFragment = getParentFragment();
        if (targetFragment instanceof InstanceConfirmListener)
            listener = (InstanceConfirmListener) targetFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Retain instance across configuration changes
        setRetainInstance(true);

        // A fresh start reads from the arguments. A recreation reads the copies that
        // onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            record = getArguments().getParcelable("record");
            parent = getArguments().getParcelable("parent");
            contentDescriptor = getArguments().getString("contentDescriptor", "");
        } else {
            record = savedInstanceState.getParcelable("record");
            parent = savedInstanceState.getParcelable("parent");
            contentDescriptor = savedInstanceState.getString("contentDescriptor", "");
        }

        // Any pair other than the four accepted ones, or a missing record, dismisses the fragment
        // right away.
        if (record == null || !(record instanceof Entity && parent instanceof SurveyUnit ||
                record instanceof Shape && parent instanceof Entity ||
                record instanceof Point2 && parent instanceof Shape ||
                record instanceof ArItem && parent instanceof SurveyUnit
        )) {
            dismiss(); // illegal state
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clearing the dismiss message keeps the old dialog's teardown on rotation from dismissing
        // this retained fragment.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
        this.dialog = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mirror what UniqueInstanceFragment.newInstance() is persisting
        if (record instanceof Entity && parent instanceof SurveyUnit) {
            outState.putParcelable("record", record);
            outState.putParcelable("parent", parent);
        } else if (record instanceof Shape && parent instanceof Entity) {
            outState.putParcelable("record", record);
            outState.putParcelable("parent", parent);
        } else if (record instanceof Point2 && parent instanceof Shape) {
            outState.putParcelable("record", record);
            outState.putParcelable("parent", parent);
        } else if(record instanceof ArItem && parent instanceof SurveyUnit) {
            outState.putParcelable("record", record);
            outState.putParcelable("parent", parent);
        }
        // Written for every pair, even one that onCreate will reject.
        outState.putString("contentDescriptor", contentDescriptor);
    }

    /**
     * Fills in the message and enables the positive button only while the checkbox is checked.
     *
     * @param dialog dialog reference
     */
    @Override
    public void onShow(DialogInterface dialog) {
        // Type codes 2, 3, 10 and 4 cast the record to Entity, Shape, ArItem and Point2, then
        // insert its label and id as "label [id]". Html.fromHtml renders markup in the resulting
        // string, using the flagged overload on Android N and later. Other codes show an empty
        // message.
        CharSequence message;
        switch (record.getRecordType()) {
            case 2:
                message = getString(R.string.uniqueinstancemessage,
                        getString(R.string.entity_nocaps), ((Entity) record).getLabel()
                                + " [" + record.getId() + "]");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    message = Html.fromHtml(message.toString(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    message = Html.fromHtml(message.toString());
                }
                break;
            case 3:
                message = getString(R.string.uniqueinstancemessage,
                        getString(R.string.shape_nocaps), ((Shape) record).getLabel()
                                + " [" + record.getId() + "]");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    message = Html.fromHtml(message.toString(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    message = Html.fromHtml(message.toString());
                }
                break;
            case 10:
                message = getString(R.string.uniqueinstancemessage,
                        getString(R.string.area_nocaps), ((ArItem) record).getLabel()
                                + " [" + record.getId() + "]");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    message = Html.fromHtml(message.toString(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    message = Html.fromHtml(message.toString());
                }
                break;
            case 4:
                message = getString(R.string.uniqueinstancemessage,
                        getString(R.string.point_nocaps), ((Point2) record).getLabel()
                                + " [" + record.getId() + "]");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    message = Html.fromHtml(message.toString(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    message = Html.fromHtml(message.toString());
                }
                break;
            default:
                message = "";
        }
        ((TextView) this.dialog.findViewById(R.id.multiple_instances_textview)).setText(message);
        // The OK button's state starts from the checkbox, so an unticked box disables OK the
        // moment the dialog appears.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                ((CheckBox) this.dialog.findViewById(R.id.multiple_instances_checkbox)).isChecked());
        ((CheckBox) this.dialog.findViewById(R.id.multiple_instances_checkbox)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UniqueInstanceFragment.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
            }
        });
    }

    /**
     * which is 0 for OK and -1 for cancel.
     */
    public interface InstanceConfirmListener {
        void onConfirm(int which, Feature parent, Feature record, String contentDescriptor);
    }
}
