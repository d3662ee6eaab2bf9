/*
 * Collects a label, notes and an insertion position for a new leg of one route, then asks the
 * shared DataManager to create the leg. Creation is asynchronous. OK validates the label and
 * queues the request under the contentDescriptor tag. The dialog closes only when the data
 * callback reports a matching onLegCreated, and the parent fragment's LegAddedListener then gets
 * the outcome. onCreate registers that callback and requests route details, which are kept for the
 * position chooser; the chosen position comes back through onResult. The instance is retained, and
 * position, back flag, typed text and descriptor go through the saved-state bundle.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.gridlayout.widget.GridLayout;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import unnamed.Feature;
import unnamed.BitmapUtils;
import androidx.core.content.ContextCompat;
import unnamed.DataManager;
import unnamed.DialogAction;
import unnamed.Leg;
import unnamed.Route;
import unnamed.RouteDetails;
import unnamed.RouteLegLink;

public class AddLegFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener, ChoosePositionDialogFragment.ChoosePositionListener {

    /**
     * Implemented by the parent fragment. In onLegAdded, value 0 means a leg was created and -1
     * means cancel or failure. onAddLegChoice is sent only by the Back button. Each call carries
     * contentDescriptor so the parent can tell several of these dialogs apart.
     */
    public interface LegAddedListener{
        void onLegAdded(int value, Leg l, RouteLegLink rll, String contentDescriptor);
        void onAddLegChoice(RouteLegLink rll, String contentDescriptor);
    }

    /**
     * legLabel and legNotes hold text restored from saved state until setupLabelValidation writes
     * it back into the fields; null leaves the fields as inflated.
     */
    private String legLabel = null;
    private String legNotes = null;

    private Route parentRoute;
    /**
     * -1 until arguments or the chooser set it. It goes to queueCreateLeg and into every
     * RouteLegLink built here; onResult never replaces it with -1.
     */
    private int position = -1;
    private boolean offerBackKey = false;

    /**
     * Tag for queueCreateLeg, matched again in onLegCreated. getString with a default keeps this
     * value only when the key is absent or maps to null.
     */
    private String contentDescriptor = "AddLegFragment";

    /**
     * Stays null until onRouteDetailsLoaded answers requestData, so an early tap on the position
     * hands the chooser null.
     */
    private RouteDetails routeDetails;
    /**
     * Kept as a field because onShow, refreshViews, onSaveInstanceState and the data callback all
     * reach the views and buttons through it.
     */
    private AlertDialog dialog;
    private LegAddedListener listener;

    /**
     * The route travels as a Parcelable argument; if it arrives null, onCreate dismisses the
     * dialog at once.
     */
    public static AddLegFragment newInstance(Route parentRoute, int position, boolean backBtn, String contentDescriptor) {

        AddLegFragment yourFragment = new AddLegFragment();
        Bundle args = new Bundle();
        args.putParcelable("parentRoute",parentRoute);
        args.putInt("position", position);
        args.putBoolean("offerBackKey", backBtn);
        args.putString("contentDescriptor", contentDescriptor);
        yourFragment.setArguments(args);
        return yourFragment;
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.legs_color);
        builder.setTitle(getContext().getResources().getString(R.string.create_leg));
        builder.setView(R.layout.leg_add);
        // No listener here on purpose: a builder-set positive listener closes the dialog on click.
        // onShow installs the real one so a failed validation keeps the dialog open.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Cancel still reports the route and position (leg null, value -1) so the parent
                // knows which insertion was abandoned.
                if(listener != null)
                    listener.onLegAdded(-1,null,
                        new RouteLegLink(-1, parentRoute, null,position), contentDescriptor);
            }
        });

        // The Back button exists only when the caller asked for it, which onShow relies on before
        // styling it.
        if (offerBackKey)
            builder.setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(listener != null)
                        listener.onAddLegChoice(new RouteLegLink(-1, parentRoute, null,position), contentDescriptor);
                }
            });

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Button setup waits for onShow because AlertDialog creates its buttons only when it is
        // shown.
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a parent fragment implementing the interface receives results; when hosted straight
        // by an activity, listener stays null and every report is silently skipped.
        if (getParentFragment() instanceof AddLegFragment.LegAddedListener) {
            listener = (AddLegFragment.LegAddedListener) getParentFragment();}
    }

    /**
     * The chooser's back action needs no handling here.
     */
    @Override
    public void onBack(DialogAction action, String contentDescriptor) {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retain this fragment
        setRetainInstance(true);
        // Arguments are read on first creation. On later creation the saved state supplies
        // position, the back flag, the entered text and the descriptor. parentRoute is always read
        // from the arguments.
        if (savedInstanceState == null){
            parentRoute = getArguments().getParcelable("parentRoute");
            position = getArguments().getInt("position", position);
            offerBackKey = getArguments().getBoolean("offerBackKey", offerBackKey);
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        } else {
            parentRoute = getArguments().getParcelable("parentRoute");
            position = savedInstanceState.getInt("position", position);
            offerBackKey = savedInstanceState.getBoolean("offerBackKey", offerBackKey);
            legLabel = savedInstanceState.getString("legLabel", legLabel);
            legNotes = savedInstanceState.getString("legNotes", legNotes);
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
        }

        // Nothing is registered or requested without a route, since requestData and refreshViews
        // both read parentRoute.
        if (parentRoute == null) {
            dismiss();
            return;
        }

        // With no engine, no callback is registered and no details are requested, so routeDetails
        // stays null and OK queues nothing.
        final DataManager DM = MyApplication.gisEngine;
        if (DM != null)
            DM.addListener(dataCallback);

        requestData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final DataManager DM = MyApplication.gisEngine;
        if (DM != null)
            DM.removeListener(dataCallback);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // keep the retained dialog from being dismissed when the view is destroyed
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * An empty label sets the error and returns with the dialog still open. Otherwise the leg and
     * link are built with -1 ids, and notes may be empty. The dialog is not dismissed here; that
     * waits for onLegCreated.
     */
    public void addLegIfValid(final AlertDialog d) {

        if (((TextInputEditText) getDialog().findViewById(R.id.leg_add_ETLabel)).getText().length() == 0) {
            ((TextInputLayout) getDialog().findViewById(R.id.leg_add_TILlabel)).setError(getString(R.string.labelcannotbeempty));
            return;
        }

        RouteLegLink rll = new RouteLegLink(-1,
                parentRoute,
                new Leg(-1, ((TextInputEditText)getDialog().findViewById(R.id.leg_add_ETLabel)).getText().toString(),
                        ((EditText)getDialog().findViewById(R.id.leg_add_ETNotes)).getText().toString()),
                position);

        addLeg(rll);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reports arriving through the data callback after detach reach no parent.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Widens the window to the screen width, replacing the narrower default dialog width.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onShow(final DialogInterface d) {

        // Replaces the button's own click handling, so a click runs validation instead of closing
        // the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLegIfValid(dialog);
            }
        });

        if (offerBackKey)
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));

        // setupLabelValidation restores text before refreshViews fills the parent and position
        // rows; all three need the shown dialog's views.
        setupLayoutTransitions();
        setupPositionListener();
        setupLabelValidation();

        refreshViews();
    }

    private void setupPositionListener() {

        // The position row is a plain text view; tapping it opens the chooser instead of allowing
        // direct typing.
        getDialog().findViewById(R.id.leg_add_TVposition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPositionChooser();
            }
        });
    }

    private void setupLabelValidation() {

        // Text is restored before the TextWatcher below is attached, so restoring a saved label
        // does not run the empty-label check.
        if (legLabel != null)
            ((TextInputEditText)dialog.findViewById(R.id.leg_add_ETLabel)).setText(legLabel);
        if (legNotes != null)
            ((EditText)dialog.findViewById(R.id.leg_add_ETNotes)).setText(legNotes);

        // Runs for key events only; soft keyboards generally do not send them, so the TextWatcher
        // below is what covers typing there.
        getDialog().findViewById(R.id.leg_add_ETLabel).setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                // onKey runs before the key reaches the field and fires for both down and up.
                // Deleting the last character of "a" clears the error on key down (length 1). The
                // error is set again on key up or by afterTextChanged (length 0).
                if (((TextInputEditText)view).getText().length() == 0)
                    ((TextInputLayout) getDialog().findViewById(R.id.leg_add_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                else {
                    ((TextInputLayout) getDialog().findViewById(R.id.leg_add_TILlabel)).setError(null);
                    ((TextInputLayout) getDialog().findViewById(R.id.leg_add_TILlabel)).setErrorEnabled(false);
                }

                // Returning false lets the key go on to the field, so typing is not swallowed.
                return false;
            }
        });

        getDialog().findViewById(R.id.leg_add_ETLabel).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                // The check runs only when the field loses focus, so entering an empty field shows
                // no error.
                if (b == false){
                    if (((EditText)view).getText().length() == 0)
                        ((TextInputLayout) getDialog().findViewById(R.id.leg_add_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                    else {
                        ((TextInputLayout) getDialog().findViewById(R.id.leg_add_TILlabel)).setError(null);
                        ((TextInputLayout) getDialog().findViewById(R.id.leg_add_TILlabel)).setErrorEnabled(false);
                    }
                }
            }
        });

        ((TextInputEditText)getDialog().findViewById(R.id.leg_add_ETLabel)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit. setErrorEnabled(false) also removes the space reserved
                // for the error line, so the layout shrinks back.
                if (editable.length() == 0)
                    ((TextInputLayout) getDialog().findViewById(R.id.leg_add_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                else {
                    ((TextInputLayout) getDialog().findViewById(R.id.leg_add_TILlabel)).setError(null);
                    ((TextInputLayout) getDialog().findViewById(R.id.leg_add_TILlabel)).setErrorEnabled(false);
                }
            }
        });
    }

    /**
     * All containers get a 300 ms start delay on every transition type, and parents animate too.
     * GLinto and GLData are handed the object LLMain already holds, so transitioner, transitioner1
     * and transitioner2 are one instance. A change to any of them affects all three containers;
     * only the label layout gets a second instance.
     */
    private void setupLayoutTransitions() {

        ((LinearLayout)dialog.findViewById(R.id.leg_add_LLMain)).setLayoutTransition(new LayoutTransition());
        LayoutTransition transitioner = ((LinearLayout)dialog.findViewById(R.id.leg_add_LLMain)).getLayoutTransition();
        transitioner.enableTransitionType(LayoutTransition.APPEARING);
        transitioner.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transitioner.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transitioner.enableTransitionType(LayoutTransition.CHANGING);
        transitioner.enableTransitionType(LayoutTransition.DISAPPEARING);
        transitioner.setStartDelay(LayoutTransition.APPEARING, 300);
        transitioner.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transitioner.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transitioner.setStartDelay(LayoutTransition.CHANGING, 300);
        transitioner.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transitioner.setAnimateParentHierarchy(true);

        ((GridLayout)dialog.findViewById(R.id.leg_add_GLinto)).setLayoutTransition(transitioner);
        LayoutTransition transitioner1 = ((GridLayout)dialog.findViewById(R.id.leg_add_GLinto)).getLayoutTransition();
        transitioner1.enableTransitionType(LayoutTransition.APPEARING);
        transitioner1.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transitioner1.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transitioner1.enableTransitionType(LayoutTransition.CHANGING);
        transitioner1.enableTransitionType(LayoutTransition.DISAPPEARING);
        transitioner1.setStartDelay(LayoutTransition.APPEARING, 300);
        transitioner1.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transitioner1.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transitioner1.setStartDelay(LayoutTransition.CHANGING, 300);
        transitioner1.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transitioner1.setAnimateParentHierarchy(true);

        ((GridLayout)dialog.findViewById(R.id.leg_add_GLData)).setLayoutTransition(transitioner1);
        LayoutTransition transitioner2 = ((GridLayout)dialog.findViewById(R.id.leg_add_GLData)).getLayoutTransition();
        transitioner2.enableTransitionType(LayoutTransition.APPEARING);
        transitioner2.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transitioner2.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transitioner2.enableTransitionType(LayoutTransition.CHANGING);
        transitioner2.enableTransitionType(LayoutTransition.DISAPPEARING);
        transitioner2.setStartDelay(LayoutTransition.APPEARING, 300);
        transitioner2.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transitioner2.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transitioner2.setStartDelay(LayoutTransition.CHANGING, 300);
        transitioner2.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transitioner2.setAnimateParentHierarchy(true);

        ((TextInputLayout)dialog.findViewById(R.id.leg_add_TILlabel)).setLayoutTransition(new LayoutTransition());
        LayoutTransition transitioner3 = ((TextInputLayout)dialog.findViewById(R.id.leg_add_TILlabel)).getLayoutTransition();
        transitioner3.enableTransitionType(LayoutTransition.APPEARING);
        transitioner3.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transitioner3.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transitioner3.enableTransitionType(LayoutTransition.CHANGING);
        transitioner3.enableTransitionType(LayoutTransition.DISAPPEARING);
        transitioner3.setStartDelay(LayoutTransition.APPEARING, 300);
        transitioner3.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transitioner3.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transitioner3.setStartDelay(LayoutTransition.CHANGING, 300);
        transitioner3.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transitioner3.setAnimateParentHierarchy(true);
    }

    /**
     * Uses the field position, equal to the link's since addLegIfValid built the link from it.
     * With no engine nothing is queued and the dialog stays open.
     */
    private void addLeg(final RouteLegLink rll) {
        final DataManager DM = MyApplication.gisEngine;
        if (DM != null) {
            DM.queueCreateLeg(contentDescriptor, (Route) rll.getRoute(), ((Leg) rll.getLeg()).getLabel(), ((Leg) rll.getLeg()).getNotes(), position);
        }
    }

    /**
     * The tag string must match the check in onRouteDetailsLoaded, or the reply is ignored.
     */
    private void requestData() {

        final DataManager DM = MyApplication.gisEngine;
        if (DM != null)
            DM.requestRouteDetails("AddLegFragment.requestData", parentRoute.getId(), true,false,false);
    }

    private void openPositionChooser() {
        // Shown through the child fragment manager, so this fragment is the chooser's parent
        // fragment. The tag passed here is the one onResult checks.
        final ChoosePositionDialogFragment CPDF = ChoosePositionDialogFragment.newInstance(routeDetails, position, false, false,"AddLegFragment.ChoosePosition");
        CPDF.show(getChildFragmentManager(), "ChoosePositionDialogFragment");
    }

    private void refreshViews(){

        // onResult can arrive before onCreateDialog has built the dialog; nothing is drawn then.
        if (dialog == null)
            return;

        // The parent row shows label and id, so a route labelled Main with id 12 reads "Main
        // [12]", with the route's feature icon on the left.
        if (dialog.findViewById(R.id.leg_add_TVparent) != null){

            ((TextView)dialog.findViewById(R.id.leg_add_TVparent)).setText(parentRoute.getLabel() + " [" + parentRoute.getId() + "]");
            ((TextView)dialog.findViewById(R.id.leg_add_TVparent)).setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getFeatureDrawable(getContext(), parentRoute,0, false), null, null, null);
        }

        // The position is shown as a bare number; an unset position appears as "-1".
        if (dialog.findViewById(R.id.leg_add_TVposition) != null){

            ((TextView)dialog.findViewById(R.id.leg_add_TVposition)).setText(position + "");
        }
    }

    @Override
    public void onResult(int value, int position, String contentDescriptor) {

        // Only value 0 with this dialog's own tag and a real position is applied. Anything else,
        // including -1, leaves the current position unchanged.
        if (value == 0 && contentDescriptor.equals("AddLegFragment.ChoosePosition") && position != -1) {
            this.position = position;
            refreshViews();
        }
    }

    /**
     * parentRoute is not saved because onCreate always reads it from the arguments, which survive
     * recreation. The typed text is read live from the fields and also stored in the fields of
     * this instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("position", position);
        outState.putBoolean("offerBackKey", offerBackKey);
        legLabel = ((TextInputEditText)dialog.findViewById(R.id.leg_add_ETLabel)).getText().toString();
        outState.putString("legLabel", legLabel);

        legNotes = ((EditText)dialog.findViewById(R.id.leg_add_ETNotes)).getText().toString();
        outState.putString("legNotes", legNotes);
        outState.putString("contentDescriptor", contentDescriptor);
    }

    /**
     * Registered in onCreate and removed in onDestroy. Because the instance is retained, it stays
     * registered across configuration changes.
     */
    final DataManager.DataCallback dataCallback = new DataManager.DataCallback() {
        public void onDataChanged() {

        }

        @Override
        public void onStatusChanged(int status) {

        }

        @Override
        public void onLegCreated(int status, Leg leg, RouteLegLink routeLegLink, String tag) {

            // Replies for other tags from the shared engine are ignored. Success sends the created
            // leg and link with value 0, failure sends -1 with both null, and either way the
            // dialog closes.
            if (tag.equals(AddLegFragment.this.contentDescriptor)) {

                if (status == 0) {
                    if (listener != null)
                        listener.onLegAdded(0, leg, routeLegLink, AddLegFragment.this.contentDescriptor);
                    dialog.dismiss();
                } else {
                    if (listener != null)
                        listener.onLegAdded(-1, null, null, AddLegFragment.this.contentDescriptor);
                    dialog.dismiss();
                }
            }
        }

        @Override
        public void onRouteDetailsLoaded(int status, Feature route, RouteDetails details, String tag) {

            // routeDetails is set by the reply to requestData. Until then the position chooser
            // receives null.
            if (tag.equals("AddLegFragment.requestData")){

                // The status is not checked, so whatever details accompany the reply are stored
                // and later passed to the chooser.
                routeDetails = details;
            }
        }
    };

}
