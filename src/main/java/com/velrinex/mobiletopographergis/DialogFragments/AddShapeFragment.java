/*
 * Runs a dialog that attaches a shape to one entity, either by creating a new shape on the first
 * tab or by linking or copying a candidate picked from a tree on the second tab. Requests go to
 * the global MyApplication.gisEngine tagged with contentDescriptor, and answers come back later
 * through surveyListener, which ignores any callback whose tag differs. onCreate reads the
 * arguments, derives shapeType from the entity type and sends the candidate and entity-shape
 * queries. onShow wires the views once the dialog's content exists. The setup and update methods
 * share the public fields as state, and outcomes reach the parent through ShapeDialogListener
 * before the dialog closes.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import androidx.core.content.ContextCompat;
import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewpager.widget.ViewPager;

import com.velrinex.mobiletopographergis.CustomViews.CandidateObjectView;
import com.velrinex.mobiletopographergis.CustomViews.TextFadeView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import unnamed.AbstractEntity;
import unnamed.BitmapUtils;

import unnamed.DataManager;
import unnamed.DialogAction;
import unnamed.Entity;
import unnamed.Feature;
import androidx.viewpager.widget.PagerAdapter;
import unnamed.PlacedEntity;
import unnamed.PointGroupItem;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.SurveyUnit;
import unnamed.TreeNodeRecord;

/**
 * Implements OnShowListener so that view wiring waits until the dialog's content view exists, and
 * ChoosePositionListener to receive the position picked in the child dialog opened by
 * showPositionDialog.
 */
public class AddShapeFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener, ChoosePositionDialogFragment.ChoosePositionListener {
    /**
     * Set in onAttach from the parent fragment and cleared in onDetach; every call site checks it
     * for null before reporting.
     */
    public ShapeDialogListener listener;

    public SurveyUnit callingSurvey;
    public Entity entity;
    /**
     * With 0, submitShape sends a create request; with any other value it sends a link or copy
     * request chosen by copyLinkType.
     */
    public int addType = 0;
    /**
     * 0 is a plain link, 1 a link copy and 2 a full copy; it mirrors the checked radio button on
     * the second tab and decides whether refreshExistingTree prunes the tree.
     */
    public int copyLinkType = 0;
    /**
     * Sent as the tag of every engine request and compared with the tag of every callback, so
     * answers meant for other requesters are ignored; it is also handed back to the listener.
     */
    public String contentDescriptor = "AddShapeFragment";

    /**
     * Derived from the entity type in onCreate as 1 to 4, or 0 for any other type; the type
     * spinner shows it at index shapeType - 1.
     */
    public int shapeType = 0;
    /**
     * Stays -1 until onEntityShapesLoaded sets it to the entity's current shape count; the
     * position dialog can then replace it.
     */
    public int position = -1;
    /**
     * Subtype index. On a fresh start it is -1 except for entity type 4, where onCreate sets 0,
     * and setupSubtypeSpinner builds the spinner only when it isn't -1.
     */
    public int container = -1;

    public AlertDialog dialog;
    public ShapeTabAdapter pagerAdapter;
    public ViewPager viewPager;

    /**
     * 0 is the new-shape page and 1 the existing page; the OK button is visible only on page 0.
     */
    public int selectedTab = 0;

    /**
     * Label and notes text captured in onSaveInstanceState and written back into the fields by
     * setupLabelField after a restore.
     */
    public String shapeLabel = null;
    public String shapeNotes = null;

    /**
     * candidateTree holds the tree last delivered by onCandidateShapesLoaded; workingTree is
     * rebuilt from it by refreshExistingTree and is what the candidate list shows.
     */
    public Survey workingTree;
    public Survey candidateTree;

    /**
     * Entity-shape record from onEntityShapesLoaded, handed to the position dialog.
     */
    public SurveyEntity selectedShape;

    // The position dialog is opened without a Back button, so there is nothing to go back to.
    @Override
    public void onBack(DialogAction item, String tag) {
    }

    /**
     * Only a zero result code carrying the position dialog's tag and a chosen position other than
     * -1 changes position; every other answer is ignored and the summary stays as it was.
     */
    @Override
    public void onResult(int resultCode, int chosenPosition, String tag) {
        if (resultCode == 0){
            switch (tag) {
                case "AddShapeFragment.ChoosePosition":
                    if (chosenPosition != -1) {
                        position = chosenPosition;
                        updateSummary();
                    }
                    break;
            }
        }
    }

    /**
     * These argument keys must match the ones read back in onCreate.
     */
    public static AddShapeFragment newInstance(SurveyUnit callingSurvey, Entity entity, int addType, int copyLinkType, String contentDescriptor) {
        AddShapeFragment asf = new AddShapeFragment();
        Bundle args = new Bundle();
        args.putParcelable("callingSurvey", callingSurvey);
        args.putParcelable("entity", entity);
        args.putInt("addType", addType);
        args.putInt("copyLinkType", copyLinkType);
        args.putString("contentDescriptor", contentDescriptor);
        asf.setArguments(args);
        return asf;
    }

    /**
     * Runs when OK is tapped. An empty label puts an error on the label layout and sends nothing,
     * so the dialog stays open; otherwise a new Shape built from the label and notes is wrapped
     * with the current position and container and handed to submitShape. The dialog closes only
     * later, from an engine callback.
     */
    public final void saveNewShape(AlertDialog dialog){
        if (((TextInputEditText) getDialog().findViewById(R.id.shape_add_new_ETLabel)).getText().length() == 0) {
            ((TextInputLayout) getDialog().findViewById(R.id.shape_add_new_TILlabel)).setError(getString(R.string.labelcannotbeempty));
        }else{
            submitShape(new PointGroupItem(new Shape(-1, shapeType, ((TextInputEditText) getDialog().findViewById(R.id.shape_add_new_ETLabel)).getText().toString(),
                    ((EditText) getDialog().findViewById(R.id.shape_add_new_ETNotes)).getText().toString()), null, position, container, true));
        }
    }

    /**
     * The positive button gets a null listener here and its real handler in onShow, because a
     * listener given through the builder would close the dialog on every tap, even when the label
     * is empty.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());


        b.setIcon(R.drawable.shape_icon);
        b.setTitle(getContext().getResources().getString(R.string.add_shape));

        b.setView(R.layout.shape_add);

        b.setPositiveButton(R.string.ok, null);

        // Cancel reports result -1 with no shape or element; the builder closes the dialog after
        // the click.
        b.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDialogResult(-1, null, null, contentDescriptor);
                        }
                    }
                }
        );

        // Back asks the parent to return to callingSurvey; as with Cancel, the dialog closes after
        // the click.
        b.setNeutralButton(R.string.back,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onBackRequested(callingSurvey, contentDescriptor);
                        }
                    }
                }
        );

        dialog = b.create();

        // A stray tap outside the dialog does not discard what has been entered; the buttons
        // remain the way out.
        dialog.setCanceledOnTouchOutside(false);

        // onShow runs once the content view exists, which every findViewById in the setup methods
        // needs.
        dialog.setOnShowListener(this);

        // Detaches the candidate list's listener set in setupExistingList when the dialog goes
        // away, so a late selection cannot send requests.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog != null && dialog.findViewById(R.id.shape_add_existing_COlist) != null) {
                    ((CandidateObjectView) dialog.findViewById(R.id.shape_add_existing_COlist)).clearListener();
                }
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // DialogFragment puts its own dismiss listener on the dialog, so the list's listener is
        // cleared here.
        if (dialog != null && dialog.findViewById(R.id.shape_add_existing_COlist) != null)
            ((CandidateObjectView) dialog.findViewById(R.id.shape_add_existing_COlist)).clearListener();
        // Still needed after the cleanup above so the base class can remove the fragment itself.
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // listener is set only when getParentFragment() implements ShapeDialogListener. Otherwise it stays null
        // and every result is dropped.
        if (getParentFragment() instanceof ShapeDialogListener) {
            listener = (ShapeDialogListener) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same instance is kept across configuration changes, so fields that are never written
        // to the bundle, such as candidateTree, workingTree and selectedShape, survive those
        // changes.
        setRetainInstance(true);

        // Without saved state everything comes from the arguments written by newInstance. With
        // saved state the survey and entity still come from the arguments, and the rest from the
        // values written in onSaveInstanceState.
        if (savedInstanceState == null) {
            callingSurvey = getArguments().getParcelable("callingSurvey");
            entity = getArguments().getParcelable("entity");
            addType = getArguments().getInt("addType", addType);
            copyLinkType = getArguments().getInt("copyLinkType", copyLinkType);
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        }else{
            callingSurvey = getArguments().getParcelable("callingSurvey");
            entity = getArguments().getParcelable("entity");
            addType = savedInstanceState.getInt("addType", addType);
            copyLinkType = savedInstanceState.getInt("copyLinkType", copyLinkType);

            shapeType = savedInstanceState.getInt("shapeType", shapeType);
            position = savedInstanceState.getInt("position", position);
            container = savedInstanceState.getInt("container", container);
            selectedTab = savedInstanceState.getInt("selectedTab", selectedTab);

            shapeLabel = savedInstanceState.getString("shapeLabel", shapeLabel);
            shapeNotes = savedInstanceState.getString("shapeNotes", shapeNotes);

            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
        }

        // Without an entity there is nothing to attach a shape to, so the dialog closes before any
        // listener is registered or query sent.
        if (entity == null){
            dismiss();
        }else {

            // Entity types 1 to 4 give the same shape type, and type 4 also forces container 0,
            // which is what makes setupSubtypeSpinner build the subtype spinner. Any other type
            // gives 0. This runs after the restore branch, so it overrides a restored shapeType,
            // and for type 4 a restored container.
            switch (entity.getType()) {
                case 1: {
                    shapeType = 1;
                    break;
                }
                case 2: {
                    shapeType = 2;
                    break;
                }
                case 3: {
                    shapeType = 3;
                    break;
                }
                case 4: {
                    shapeType = 4;
                    container = 0;
                    break;
                }
                default: {
                    shapeType = 0;
                }
            }

            // The listener is registered only when there is an entity, and it is removed again in
            // onDestroy. Results for queries issued below arrive through it.
            if (MyApplication.gisEngine != null){
                MyApplication.gisEngine.addListener(surveyListener);
            }

            // Sends the two queries whose answers fill the candidate list and set the default
            // position.
            notifySurveyEntity();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Matches the addListener in onCreate; without it, later engine callbacks could still
        // reach this fragment after it is destroyed.
        if (MyApplication.gisEngine != null){
            MyApplication.gisEngine.removeListener(surveyListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Keys here must match those read in onCreate's restore branch.
        outState.putInt("addType", addType);
        outState.putInt("copyLinkType", copyLinkType);
        outState.putInt("shapeType", shapeType);
        outState.putInt("position", position);
        outState.putInt("container", container);
        outState.putInt("selectedTab", selectedTab);
        // Label and notes are read from the text fields at save time and also kept in shapeLabel
        // and shapeNotes, so setupLabelField can put them back.
        outState.putString("shapeLabel",
                shapeLabel = ((TextInputEditText)dialog.findViewById(R.id.shape_add_new_ETLabel)).getText().toString());
        outState.putString("shapeNotes",
                shapeNotes = ((EditText)dialog.findViewById(R.id.shape_add_new_ETNotes)).getText().toString());
        outState.putString("contentDescriptor", contentDescriptor);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Clearing the dismiss message stops a retained fragment's dialog from reporting a
        // dismissal when its view is torn down, for example on rotation, which would otherwise
        // close a dialog that should come back.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {

        super.onDetach();

        // Dropped so no result is sent to a parent the fragment is no longer attached to.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Makes the dialog window full width with height fitted to its content; this is done
            // in onStart, once the window exists.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Replaces the positive button's click handling, so that saveNewShape decides whether
        // anything is sent; tapping OK never closes the dialog directly.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveNewShape(dialog);
            }
        });

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));

        // Tapping the parent entity's label acts like Back, but it has to dismiss explicitly
        // because this view is not a dialog button; with no listener the tap does nothing.
        dialog.findViewById(R.id.shape_add_TVparent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onBackRequested(callingSurvey, contentDescriptor);
                    AddShapeFragment.this.dismiss();
                }
            }
        });

        // Runs every setup step against the freshly shown views, reusing field values that may
        // have been restored from saved state.
        setupViewPager();
        setupLayoutTransitions();
        setupPositionClick();
        setupLabelField();
        setupTypeSpinner();
        setupSubtypeSpinner();
        setupLinkTypeRadio();
        setupExistingList();

        // The button and summary are refreshed once here from the current state; afterwards the
        // listeners refresh them on each change.
        updateSaveButton();
        updateSummary();
    }

    public final void setupPositionClick() {
        // The position is chosen in a child dialog whose answer comes back through onResult.
        getDialog().findViewById(R.id.shape_add_TVposition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPositionDialog();
            }
        });
    }

    /**
     * Shows workingTree, which is still null if the candidates haven't arrived;
     * onCandidateShapesLoaded sets the data again when they do. A picked candidate is cast to
     * Shape and sent as a link or copy request with the current position and container, using
     * copyLinkType at the moment of the pick. With no engine it reports -1 and closes.
     */
    public final void setupExistingList() {
        refreshExistingTree();
        ((CandidateObjectView)dialog.findViewById(R.id.shape_add_existing_COlist)).setData(workingTree);
        ((CandidateObjectView)dialog.findViewById(R.id.shape_add_existing_COlist)).setCandidateObjectViewListener(new CandidateObjectView.CandidateObjectViewListener() {
            @Override
            public void onObjectSelected(TreeNodeRecord tnr, Feature candidate, SurveyUnit survey, Entity entity, Shape shape, int itemType) {
                if (MyApplication.gisEngine != null) {
                    // A copyLinkType other than 0, 1 or 2 sends nothing, and the dialog stays
                    // open.
                    switch (copyLinkType){
                        case 0: {
                            MyApplication.gisEngine.requestShapeLink(contentDescriptor, AddShapeFragment.this.entity, (Shape) candidate,
                                    new PlacedEntity(-1, AddShapeFragment.this.entity, (Shape) candidate, position, container));
                            break;
                        }
                        case 1: {
                            MyApplication.gisEngine.requestShapeLinkcopy(contentDescriptor, AddShapeFragment.this.entity, (Shape) candidate,
                                    new PlacedEntity(-1, AddShapeFragment.this.entity, (Shape) candidate, position, container));
                            break;
                        }
                        case 2: {
                            MyApplication.gisEngine.requestShapeFullcopy(contentDescriptor, AddShapeFragment.this.entity, (Shape) candidate,
                                    new PlacedEntity(-1, AddShapeFragment.this.entity, (Shape) candidate, position, container));
                            break;
                        }
                    }
                }else{
                    if (listener != null) {
                        listener.onDialogResult(-1, null, null, contentDescriptor);
                        AddShapeFragment.this.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Builds the spinner only when container is not -1, which on a fresh start means entity type
     * 4; whether the spinner is shown is decided separately by updateSummary from shapeType.
     */
    public final void setupSubtypeSpinner() {
        if (container != -1) {
            Spinner shapeSubtypeSP = (Spinner) dialog.findViewById(R.id.shape_add_new_SPSubtype);
            shapeSubtypeSP.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.spinner_single_item,
                    getResources().getStringArray(R.array.shapeSubtypes)) {

                // Disabled entries are drawn grey in the drop-down, since isEnabled on its own
                // only blocks picking them.
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View mView = super.getDropDownView(position, convertView, parent);
                    TextView mTextView = (TextView) mView;
                    if (isEnabled(position)) {
                        mTextView.setTextColor(Color.BLACK);
                    } else {
                        mTextView.setTextColor(Color.GRAY);
                    }
                    return mView;
                }

                // Entry 0 is always allowed, entry 1 only while position is above 0, and every
                // later entry only for entity type 4. For example, with position 0 and entity type
                // 4, entries 0 and 2 onward can be picked but entry 1 cannot.
                @Override
                public boolean isEnabled(int position) {
                    switch (position) {
                        case 0: {
                            return true;
                        }
                        case 1: {
                            if (AddShapeFragment.this.position > 0) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                        default: {
                            if (entity.getType() == 4) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                }
            });

            // The spinner index and container are the same number, so the stored value is selected
            // directly.
            shapeSubtypeSP.setSelection(container);

            // Picking an entry stores its index in container and refreshes the summary.
            shapeSubtypeSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    container = i;
                    updateSummary();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Only the entry matching the entity type can be picked: entity type n enables entry n - 1, so
     * type 3 enables only entry 2, and any other type leaves every entry disabled.
     */
    public final void setupTypeSpinner() {
        Spinner shapeTypeSP = (Spinner) dialog.findViewById(R.id.shape_add_new_SPType);
        shapeTypeSP.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.spinner_single_item,
                getResources().getStringArray(R.array.shapeTypes)) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if (isEnabled(position)) {
                    mTextView.setTextColor(Color.BLACK);
                } else {
                    mTextView.setTextColor(Color.GRAY);
                }
                return mView;
            }

            @Override
            public boolean isEnabled(int position) {

                switch (entity.getType()){
                    case 1: {
                        if (position == 0) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                    case 2: {
                        if (position == 1) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                    case 3: {
                        if (position == 2) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                    case 4: {
                        if (position == 3) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }

                return false;
            }
        });

        // Index is shapeType - 1, so shapeType 2 selects entry 1.
        shapeTypeSP.setSelection(shapeType - 1);

        shapeTypeSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Converts the index back to the 1-based shape type; the summary then shows the
                // subtype spinner only when this becomes 4.
                shapeType = i + 1;
                updateSummary();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Gives four containers a LayoutTransition with all five change types enabled and a 300 ms
     * start delay on each. The first three also animate their parent hierarchy; the second tab's
     * layout does not.
     */
    public final void setupLayoutTransitions(){

        ((LinearLayout)dialog.findViewById(R.id.shape_add_new_LLdialog)).setLayoutTransition(new LayoutTransition());

        LayoutTransition lt = ((LinearLayout)dialog.findViewById(R.id.shape_add_new_LLdialog)).getLayoutTransition();
        lt.enableTransitionType(LayoutTransition.APPEARING);
        lt.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        lt.enableTransitionType(LayoutTransition.DISAPPEARING);
        lt.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        lt.enableTransitionType(LayoutTransition.CHANGING);
        lt.setStartDelay(LayoutTransition.APPEARING, 300);
        lt.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        lt.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        lt.setStartDelay(LayoutTransition.CHANGING, 300);
        lt.setAnimateParentHierarchy(true);

        // The grid shares the transition of the surrounding layout
        ((GridLayout)dialog.findViewById(R.id.shape_add_new_GLnew)).setLayoutTransition(lt);

        // Since the grid now holds the same object, these calls act on the transition it shares
        // with the surrounding layout.
        lt = ((GridLayout)dialog.findViewById(R.id.shape_add_new_GLnew)).getLayoutTransition();
        lt.enableTransitionType(LayoutTransition.APPEARING);
        lt.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        lt.enableTransitionType(LayoutTransition.DISAPPEARING);
        lt.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        lt.enableTransitionType(LayoutTransition.CHANGING);
        lt.setStartDelay(LayoutTransition.APPEARING, 300);
        lt.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        lt.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        lt.setStartDelay(LayoutTransition.CHANGING, 300);
        lt.setAnimateParentHierarchy(true);

        ((TextInputLayout)dialog.findViewById(R.id.shape_add_new_TILlabel)).setLayoutTransition(new LayoutTransition());

        lt = ((TextInputLayout)dialog.findViewById(R.id.shape_add_new_TILlabel)).getLayoutTransition();
        lt.enableTransitionType(LayoutTransition.APPEARING);
        lt.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        lt.enableTransitionType(LayoutTransition.DISAPPEARING);
        lt.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        lt.enableTransitionType(LayoutTransition.CHANGING);
        lt.setStartDelay(LayoutTransition.APPEARING, 300);
        lt.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        lt.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        lt.setStartDelay(LayoutTransition.CHANGING, 300);
        lt.setAnimateParentHierarchy(true);

        ((LinearLayout)dialog.findViewById(R.id.shape_add_existing_LLdialog)).setLayoutTransition(new LayoutTransition());

        lt = ((LinearLayout)dialog.findViewById(R.id.shape_add_existing_LLdialog)).getLayoutTransition();
        lt.enableTransitionType(LayoutTransition.APPEARING);
        lt.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        lt.enableTransitionType(LayoutTransition.DISAPPEARING);
        lt.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        lt.enableTransitionType(LayoutTransition.CHANGING);
        lt.setStartDelay(LayoutTransition.APPEARING, 300);
        lt.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        lt.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        lt.setStartDelay(LayoutTransition.CHANGING, 300);
        lt.setAnimateParentHierarchy(false);
    }

    /**
     * Uses the first pager id when the inflated layout contains it and falls back to the second id
     * otherwise.
     */
    public final void setupViewPager() {

        pagerAdapter = new ShapeTabAdapter();

        if (dialog.findViewById(R.id.shape_add_VPcontainer) != null) {
            viewPager = dialog.findViewById(R.id.shape_add_VPcontainer);
        }else {
            viewPager = dialog.findViewById(R.id.shape_add_VPcontainer_land);
        }
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }


            @Override
            public void onPageSelected(int i) {
                // Tracking the page lets the OK button hide on the existing page, where picking a
                // candidate from the list sends the request by itself.
                selectedTab = i;
                updateSaveButton();
            }
        });

        ((TabLayout)dialog.findViewById(R.id.shape_add_TLmain)).setupWithViewPager(viewPager);

        // Jumps without animation to the page that was active before a restore.
        viewPager.setCurrentItem(selectedTab, false);
    }

    /**
     * Puts back any saved text, then keeps the label error in step with the field: each key event
     * clears or sets it, and losing focus with an empty label sets it.
     */
    public final void setupLabelField(){
        if (shapeLabel != null) {
            ((TextInputEditText) dialog.findViewById(R.id.shape_add_new_ETLabel)).setText(shapeLabel);
        }
        if (shapeNotes != null) {
            ((EditText) dialog.findViewById(R.id.shape_add_new_ETNotes)).setText(shapeNotes);
        }

        getDialog().findViewById(R.id.shape_add_new_ETLabel).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (((TextInputEditText) view).getText().length() != 0) {
                    ((TextInputLayout) getDialog().findViewById(R.id.shape_add_new_TILlabel)).setError(null);
                    ((TextInputLayout) getDialog().findViewById(R.id.shape_add_new_TILlabel)).setErrorEnabled(false);
                }else{
                    ((TextInputLayout) getDialog().findViewById(R.id.shape_add_new_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                }
                // Returning false leaves the key event to the text field, so typing still works.
                return false;
            }
        });

        getDialog().findViewById(R.id.shape_add_new_ETLabel).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    if (((EditText) v).getText().length() == 0) {
                        ((TextInputLayout) getDialog().findViewById(R.id.shape_add_new_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                    }
                }
            }
        });
    }

    /**
     * Checks the radio button for copyLinkType; any value other than 0 or 1 checks the full-copy
     * button.
     */
    public final void setupLinkTypeRadio(){
        ((RadioGroup)dialog.findViewById(R.id.shape_add_existing_RGExisting)).check(
                copyLinkType == 0 ? R.id.shape_add_existing_RBlink :
                        (copyLinkType == 1 ? R.id.shape_add_existing_RBlink_copy : R.id.shape_add_existing_RBfull_copy)
        );

        // Skips the check animation for the state that was set from code rather than by a tap.
        dialog.findViewById(R.id.shape_add_existing_RGExisting).jumpDrawablesToCurrentState();

        ((RadioGroup)dialog.findViewById(R.id.shape_add_existing_RGExisting)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Each mode sets copyLinkType and fades in its own help text over 200 ms.
                TextFadeView tfv = (TextFadeView) dialog.findViewById(R.id.shape_add_existing_TVHelp);
                switch (i){
                    case R.id.shape_add_existing_RBlink:{
                        copyLinkType = 0;
                        tfv.animateTextResource(R.string.add_shape_link_message, 200);
                        break;
                    }
                    case R.id.shape_add_existing_RBlink_copy:{
                        copyLinkType = 1;
                        tfv.animateTextResource(R.string.add_shape_link_copy_message, 200);
                        break;
                    }
                    case R.id.shape_add_existing_RBfull_copy:{
                        copyLinkType = 2;
                        tfv.animateTextResource(R.string.add_shape_full_copy_message, 200);
                        break;
                    }
                }
                // The list is rebuilt because the mode decides pruning: only a plain link hides
                // the items that pruneEmptyGroups removes.
                refreshExistingTree();
                if (dialog != null && dialog.findViewById(R.id.shape_add_existing_COlist) != null){
                    ((CandidateObjectView) dialog.findViewById(R.id.shape_add_existing_COlist)).setData(workingTree);
                }
            }
        });

    }

    // Removes everything that cannot be linked, including entities left without items
    public final void pruneEmptyGroups(Survey survey){
        // A hidden survey keeps its own node but loses all of its subsurveys and entities, and its
        // subtree is not visited.
        if (!survey.isShow()) {
            survey.getSubsurveys().clear();
            survey.getEntities().clear();
            return;
        }
        // Children are pruned before this survey's own lists, so a hidden child has already been
        // emptied when it is removed below.
        for (int i = 0; i < survey.getSubsurveys().size(); i++){
            pruneEmptyGroups(survey.getSubsurveys().get(i));
        }
        // The index steps back after each removal so the item that shifts into the freed slot is
        // still checked. For example, removing index 1 of [a, b, c] moves c to index 1, and the
        // decrement makes the loop look at index 1 again.
        for (int i = 0; i < survey.countOwnEntities(); i++){
            for (int j = 0; j < survey.getEntities().get(i).getShapeCount(); j++){
                if (!survey.getEntities().get(i).getShapes().get(j).isShow()){
                    survey.getEntities().get(i).getShapes().remove(j);
                    j--;
                }
            }
            // An entity goes if it is hidden itself or has no shapes left after the hidden ones
            // were removed just above.
            if (!survey.getEntities().get(i).isShow() || survey.getEntities().get(i).getShapeCount() == 0){
                survey.getEntities().remove(i);
                i--;
            }
        }
        // Hidden subsurveys are removed last, after their contents were already cleared by the
        // recursive call.
        for (int i = 0; i < survey.countSubsurveys(); i++){
            if (!survey.getSubsurveys().get(i).isShow()){
                survey.getSubsurveys().remove(i);
                i--;
            }
        }
    }

    /**
     * Builds workingTree as a new Survey from candidateTree every time, so pruning always starts
     * from the delivered tree and switching to a copy mode shows the unpruned version. Until
     * candidates arrive, workingTree is left unchanged.
     */
    public final void refreshExistingTree(){
        if (candidateTree != null) {
            workingTree = new Survey(candidateTree);
            if (copyLinkType == 0) {
                pruneEmptyGroups(workingTree);
            }
        }
    }

    /**
     * The OK button is visible only on the new-shape page; on the existing page it is removed from
     * the layout.
     */
    public final void updateSaveButton(){
        AlertDialog dialog = this.dialog;
        if (dialog != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setVisibility(selectedTab == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Passes the entity-shape record and the current position; the fragment tag used for show
     * differs from the result tag that onResult matches.
     */
    public final void showPositionDialog() {
        ChoosePositionDialogFragment dialog = ChoosePositionDialogFragment.newInstance(selectedShape, position, false, false, "AddShapeFragment.ChoosePosition");
        dialog.show(getChildFragmentManager(), "ChoosePositionDialogFragment");
    }

    /**
     * Each view is looked up and skipped when missing, so this can run from engine callbacks
     * before or after onShow. It shows the entity label with its id in brackets, such as "Road
     * [12]", shows the subtype spinner only for shapeType 4, and shows the position as text, which
     * is -1 until known.
     */
    public final void updateSummary(){
        if (dialog != null) {
            if (dialog.findViewById(R.id.shape_add_TVparent) != null) {
                ((TextView) dialog.findViewById(R.id.shape_add_TVparent)).setText(entity.getLabel() + " [" + entity.getId() + "]");
                ((TextView) dialog.findViewById(R.id.shape_add_TVparent)).setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getFeatureDrawable(getContext(), entity, 0, false), null, null, null);
            }
            if (dialog.findViewById(R.id.shape_add_new_SPSubtype) != null) {
                dialog.findViewById(R.id.shape_add_new_SPSubtype).setVisibility(shapeType == 4 ? View.VISIBLE : View.GONE);
            }
            if(dialog.findViewById(R.id.shape_add_TVposition) != null) {
                ((TextView) dialog.findViewById(R.id.shape_add_TVposition)).setText(position + "");
            }
        }
    }

    /**
     * dialogResult is 0 together with the shape and its placed link on success, or -1 with nulls
     * on cancel, failure or a missing engine.
     */
    public interface ShapeDialogListener{
        public void onDialogResult(int dialogResult, Shape shape, AbstractEntity element, String contentDescriptor);

        /**
         * Asks the parent to go back to the given survey.
         */
        public void onBackRequested(SurveyUnit callingSurvey, String contentDescriptor);
    }

    /**
     * A create request carries the container only when shapeType is 4 and -1 otherwise. Without an
     * engine nothing is sent and the dialog stays open.
     */
    public final void submitShape(PointGroupItem point){
        if (MyApplication.gisEngine != null){
            if (addType == 0) {
                MyApplication.gisEngine.requestCreateShape(contentDescriptor, entity, point.getShape().getType(),  point.getShape().getLabel(), point.getShape().getNotes(), point.getPosition(),
                        shapeType == 4 ? point.getContainer() : -1);
            }else{
                // copyLinkType 0, 1 and 2 map to requestShapeLink, requestShapeLinkcopy and
                // requestShapeFullcopy. Any other value sends nothing, and the dialog stays open.
                switch (copyLinkType) {
                    case 0: {
                        MyApplication.gisEngine.requestShapeLink(contentDescriptor, entity, point.getShape(),
                                new PlacedEntity(-1, entity, point.getShape(), point.getPosition(), point.getContainer()));
                        break;
                    }
                    case 1: {
                        MyApplication.gisEngine.requestShapeLinkcopy(contentDescriptor, entity, point.getShape(),
                                new PlacedEntity(-1, entity, point.getShape(), point.getPosition(), point.getContainer()));
                        break;
                    }
                    case 2: {
                        MyApplication.gisEngine.requestShapeFullcopy(contentDescriptor, entity, point.getShape(),
                                new PlacedEntity(-1, entity, point.getShape(), point.getPosition(), point.getContainer()));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Both answers come back through surveyListener: the candidates fill the existing list and the
     * entity's shapes set the default position.
     */
    public final void notifySurveyEntity(){
        if (MyApplication.gisEngine != null){
            MyApplication.gisEngine.requestCandidateShapes(contentDescriptor, entity.getId());
            MyApplication.gisEngine.requestEntityShapes(contentDescriptor, entity.getId());
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy; each callback first drops any result whose
     * tag is not contentDescriptor.
     */
    public final DataManager.DataCallback surveyListener = new DataManager.DataCallback() {


        @Override
        public void onCandidateShapesLoaded(Survey candidates, String tag) {

            if (tag.equals(AddShapeFragment.this.contentDescriptor)) {
                // A null tree takes the default branch, leaving both trees as they were.
                switch (candidates != null ? 0 : -1) {
                    case 0: {
                        candidateTree = candidates;
                        refreshExistingTree();
                        // The dialog may not be built yet; in that case setupExistingList shows
                        // the tree when the dialog appears.
                        if (dialog != null) {
                            if (dialog.findViewById(R.id.shape_add_existing_COlist) != null) {
                                ((CandidateObjectView) dialog.findViewById(R.id.shape_add_existing_COlist)).setData(workingTree);
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

        @Override
        public void onShapeCreated(int status, Shape shape, PlacedEntity link, String tag) {
            // Success passes the new shape and its link up, failure reports -1; either way the
            // dialog closes.
            if (tag.equals(AddShapeFragment.this.contentDescriptor)) {
                if (status == 0){
                    if (listener != null) {
                        listener.onDialogResult(0, shape, link, AddShapeFragment.this.contentDescriptor);
                    }
                    dialog.dismiss();

                }else{
                    if (listener != null) {
                        listener.onDialogResult(-1, null, null, AddShapeFragment.this.contentDescriptor);
                    }
                    dialog.dismiss();
                }
            }
        }

        @Override
        public void onShapeAdded(int status, Shape shape, PlacedEntity link, String tag) {
            // Handled like onShapeCreated: 0 passes the shape and link up, any other status
            // reports -1, and the dialog closes in both cases.
            if (tag.equals(AddShapeFragment.this.contentDescriptor)) {
                if (status == 0){
                    if (listener != null) {
                        listener.onDialogResult(0, shape, link, AddShapeFragment.this.contentDescriptor);
                    }
                    dialog.dismiss();

                }else{
                    if (listener != null) {
                        listener.onDialogResult(-1, null, null, AddShapeFragment.this.contentDescriptor);
                    }
                    dialog.dismiss();
                }
            }
        }

        @Override
        public void onEntityShapesLoaded(int status, Entity entity, SurveyEntity surveyEntity, String tag) {
            // On status 0 the default position becomes the entity's current shape count, for
            // example 3 for an entity with three shapes; any other status leaves position as it
            // was.
            if (tag.equals(AddShapeFragment.this.contentDescriptor)) {
                switch (status) {
                    case 0: {
                        selectedShape = (SurveyEntity)surveyEntity;
                        position = selectedShape.getShapeCount();
                        updateSummary();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    };

    //Tabs
    public class ShapeTabAdapter extends PagerAdapter {

        /**
         * Two fixed pages: 0 inflates the new-shape layout and 1 the existing-candidate layout.
         * Each page's root view is returned as its key object, which is what isViewFromObject
         * compares and destroyItem removes.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ViewGroup layout = null;
            LayoutInflater inflater = LayoutInflater.from(getContext());

            switch (position) {
                case 0: {
                    layout = (ViewGroup) inflater.inflate(R.layout.shape_add_new, container, false);
                    break;
                }
                case 1: {
                    layout = (ViewGroup) inflater.inflate(R.layout.shape_add_existing, container, false);
                    break;
                }
            }
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int index) {
            // Titles shown on the tabs by the TabLayout wired in setupViewPager; an index outside
            // 0 and 1 gets null.
            switch (index){
                case 0: {
                    return getString(R.string.newstring);
                }
                case 1: {
                    return getString(R.string.existing);
                }
            }
            return null;
        }
    }

}
