/*
 * Shows a dialog that lists records of one kind and reports the user's choice to the parent
 * fragment, which must implement RecordSelectionListener. newInstance packs a title, a numeric
 * type code, the records, the offerNew flag and a descriptor into the arguments. onCreate unpacks
 * them and picks an icon from the type code, and onCreateDialog builds the AlertDialog and a
 * RecordAdapter. onShow then wires the RecyclerView and the layout transition into the custom
 * view. A row click or the cancel button calls onRecordSelected with the descriptor, so one
 * listener can tell several of these dialogs apart.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import unnamed.Entity;
import unnamed.Feature;
import unnamed.Leg;
import unnamed.Point2;
import unnamed.RecordAdapter;
import unnamed.ArItem;
import unnamed.Route;
import unnamed.Shape;
import unnamed.SurveyUnit;

public class SelectRecordFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener {

    //Content variables
    public String title;
    /**
     * Drawable resource for the dialog icon. onCreate sets it from type.
     */
    public int iconId;
    /**
     * Null when newInstance got a null or empty list, or when the first element matched none of
     * the checked classes. In that case, the click handler treats every position as a request for
     * a new record.
     */
    public ArrayList<? extends Feature> records;
    /**
     * Returned unchanged with every callback, so the listener can tell which request a selection
     * answers.
     */
    public String contentDescriptor = "SelectRecordFragment";
    /**
     * Passed straight to RecordAdapter.
     */
    public boolean offerNew = false;
    /**
     * Type codes: 1 SurveyUnit, 2 Entity, 3 Shape, 4 Point2, 5 ArItem, 8 Route, 9 Leg. The code
     * chooses both the icon and the class of a new record. Any other value keeps the default icon
     * and gives a null new record.
     */
    public int type = 1;

    //UI variables
    public RecyclerView recyclerView;
    /**
     * Set in onAttach and cleared in onDetach. When it is null, clicks and cancel report nothing.
     */
    public RecordSelectionListener listener;
    /**
     * Created together with the dialog and released when the dialog is dismissed.
     */
    public RecordAdapter adapter;

    /**
     * Cached dialog. onDestroyView sets it to null so that onCreateDialog builds a fresh one for
     * the next view.
     */
    public AlertDialog dialog;

    //Default constructor
    public SelectRecordFragment() {
        // Default icon, kept by onCreate when type is not one of the known codes.
        iconId = R.drawable.ic_menu_survey_color;
    }

    //Create new instance of the Fragment
    public static SelectRecordFragment newInstance(String title, int type,
                                                   ArrayList<? extends Feature> records,
                                                   boolean offerNew, String contentDescriptor) {
        // Missing keys fall back to the field defaults in onCreate. For example, a null
        // contentDescriptor is stored as null, but an absent key keeps "SelectRecordFragment".
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("type", type);
        // Records are stored only when the list is non-empty and its first element is one of the
        // seven listed classes. Otherwise the key is absent and onCreate reads null. Only the
        // first element is checked.
        if (records != null && records.size() != 0) {
            if (records.get(0) instanceof SurveyUnit)
                bundle.putParcelableArrayList("records", records);
            else if (records.get(0) instanceof Entity)
                bundle.putParcelableArrayList("records", records);
            else if (records.get(0) instanceof Shape)
                bundle.putParcelableArrayList("records", records);
            else if (records.get(0) instanceof Point2)
                bundle.putParcelableArrayList("records", records);
            else if (records.get(0) instanceof ArItem)
                bundle.putParcelableArrayList("records", records);
            else if (records.get(0) instanceof Route)
                bundle.putParcelableArrayList("records", records);
            else if (records.get(0) instanceof Leg)
                bundle.putParcelableArrayList("records", records);
        }
        bundle.putBoolean("offerNew", offerNew);
        bundle.putString("contentDescriptor", contentDescriptor);
        SelectRecordFragment fragment = new SelectRecordFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog field is cleared when the view is destroyed, so a new dialog is built for
        // each view.
        if (dialog == null) {
            AlertDialog.Builder builder;
            //Build dialog using the builder from the support library
            builder = new AlertDialog.Builder(getActivity());
            // title and iconId are already set here, because onCreate runs before onCreateDialog.
            builder.setIcon(iconId); // icon
            builder.setTitle(title); // title
            // Views inside this layout are looked up in onShow, once the dialog has installed its
            // content.
            builder.setView(R.layout.record_list); // custom view with custom adapter

            //Add listener for cancel button
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel reports a null record, so the listener must accept null.
                    if (listener != null)
                        listener.onRecordSelected(null, contentDescriptor);
                }
            });
            dialog = builder.create();
            // Outside touches are ignored. The back key can still cancel the dialog, and that path
            // does not call the listener.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnShowListener(this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (adapter != null)
                        adapter.release();
                }
            });
            // Built from the records that onCreate restored, so it reflects the arguments rather
            // than later changes to the caller's list.
            adapter = new RecordAdapter(getContext(), records, offerNew);
            adapter.setOnItemClickListener(new RecordAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // With no listener, a click neither reports nor dismisses.
                    if (listener != null) {
                        // A position inside records selects that record. Any later position asks
                        // for a new record: with 3 records, position 3 calls createRecordForType.
                        // A null list always yields a new record.
                        if (records != null && position < records.size()) {
                            listener.onRecordSelected(records.get(position),
                                    contentDescriptor);
                        } else {
                            listener.onRecordSelected(createRecordForType(),
                                    contentDescriptor);
                        }
                        // Dismissed after the callback, so the listener runs while the dialog is
                        // still showing.
                        dialog.dismiss();
                    }
                }

                // new empty record of the selected type, null for unknown types
                public final Feature createRecordForType() {
                    // Reads the fragment's type. Codes 6, 7 and any unknown value return null, and
                    // the listener receives that null.
                    switch(type){
                        case 1:
                            return new SurveyUnit();
                        case 2:
                            return new Entity();
                        case 3:
                            return new Shape();
                        case 4:
                            return new Point2();
                        case 5:
                            return new ArItem();
                        case 8:
                            return new Route();
                        case 9:
                            return new Leg();
                        default:
                            return null;
                    }
                }
            });
        }
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is the fragment that showed this dialog. The host activity is never used.
        Fragment targetFragment = getParentFragment();
        if (targetFragment instanceof RecordSelectionListener)
            listener = (RecordSelectionListener) targetFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained fields, including records, stay in memory across configuration changes.
        // The saved-state branch reads records back from the arguments.
        this.setRetainInstance(true);
        // On a fresh start, everything comes from the arguments. Each lookup falls back to the
        // field's current value when its key is missing.
        if (savedInstanceState == null) {
            title = getArguments().getString("title", title);
            type = getArguments().getInt("type", type);
            records = getArguments().getParcelableArrayList("records");
            offerNew = getArguments().getBoolean("offerNew", offerNew);
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        } else {
            records = getArguments().getParcelableArrayList("records");
            // On recreation, the scalar values come from the bundle that onSaveInstanceState
            // wrote.
            title = savedInstanceState.getString("title", title);
            type = savedInstanceState.getInt("type", type);
            offerNew = savedInstanceState.getBoolean("offerNew", offerNew);
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
            type = savedInstanceState.getInt("type", type);
        }
        //Set icon
        switch (type) {
            case 1:
                iconId = R.drawable.ic_menu_survey_color;
                break;
            case 2:
                iconId = R.drawable.entity_icon_color;
                break;
            case 3:
                iconId = R.drawable.shape_icon_color;
                break;
            case 4:
                iconId = R.drawable.point_icon_color;
                break;
            case 5:
                iconId = R.drawable.contours_color;
                break;
            case 8:
                iconId = R.drawable.route_color;
                break;
            case 9:
                iconId = R.drawable.legs_color;
                break;
            default:
                break;

        }
    }

    /**
     * Called from onShow, so dialog is non-null and the layout has been inflated. The cast holds
     * for RecyclerView's default DefaultItemAnimator.
     */
    public final void setupRecyclerView() {

        //nice animations
        recyclerView = dialog.findViewById(R.id.RV_records);
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(true);

        // Auto-measure lets the list size itself to its content inside the dialog.
        LinearLayoutManager manager = new LinearLayoutManager(getContext()) {
            // auto measure support
            @Override
            public boolean isAutoMeasureEnabled() {
                return true;
            }
        };
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Needs LL_records_dialog to carry a LayoutTransition; without one, getLayoutTransition
     * returns null. When children resize, CHANGING animations run for 500 ms after a 400 ms delay.
     */
    public final void setupLayoutTransition() {
        LinearLayout layout = dialog.findViewById(R.id.LL_records_dialog);
        LayoutTransition layoutTransition = layout.getLayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        layoutTransition.setDuration(LayoutTransition.CHANGING, 500);
        layoutTransition.setStartDelay(LayoutTransition.CHANGING, 400);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained fragment, clearing the dismiss message stops the old dialog's teardown on
        // a configuration change from firing the dismiss callback, which would remove the
        // fragment.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
        // Set to null after super, so onCreateDialog builds a new dialog for the next activity.
        this.dialog = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Frees the adapter's resources whenever the fragment sees a dismissal.
        if (adapter != null)
            adapter.release();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Prevents callbacks from reaching a parent fragment that is no longer attached.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records are not written here. onCreate reads them back from the arguments.
        super.onSaveInstanceState(outState);
        outState.putInt("iconId", iconId);
        outState.putString("title", title);
        outState.putBoolean("offerNew", offerNew);
        outState.putString("contentDescriptor", contentDescriptor);
        outState.putInt("type", type);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Both setups use dialog.findViewById, which finds the custom view only once the dialog is
        // shown.
        setupLayoutTransition();
        setupRecyclerView();
    }

    /**
     * record is null on cancel. When a new record is requested, it is a fresh instance of the
     * type's class, or null for an unknown type.
     */
    public interface RecordSelectionListener {
        void onRecordSelected(Feature record, String contentDescriptor);
    }
}
