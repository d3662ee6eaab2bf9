/*
 * Shows a dialog for adding an entity to a survey unit, either by creating a new one on the first
 * tab or by picking an existing candidate on the second tab, and sends the request to the shared
 * DataManager in MyApplication.gisEngine. newInstance packs the inputs into the arguments;
 * onCreate reads them back, registers dataListener and asks the DataManager for candidate and
 * survey data. onCreateDialog builds the AlertDialog once, and onShow wires up its views through
 * the setup methods in a fixed order. The OK button, a candidate click or the result callbacks
 * then report to the EntityListener parent and close the dialog. Fields such as entityType,
 * marker, the three colors and selectedTab are shared by the views, the callbacks and the saved
 * state; every DataManager request and callback is matched by the contentDescriptor tag.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import androidx.core.content.ContextCompat;
import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewpager.widget.ViewPager;

import com.velrinex.mobiletopographergis.CustomViews.CandidateObjectView;
import com.velrinex.mobiletopographergis.CustomViews.NonSwipingViewPager;
import com.velrinex.mobiletopographergis.CustomViews.TextFadeView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import unnamed.AbstractEntity;
import unnamed.Attribute;
import unnamed.BitmapUtils;
import unnamed.AlphaPatternDrawable;

import unnamed.DataManager;
import unnamed.DialogAction;
import unnamed.DrawableResources;
import unnamed.DrawableSpinnerAdapter;
import unnamed.Entity;
import unnamed.Feature;
import unnamed.MapUtils;
import androidx.viewpager.widget.PagerAdapter;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.SurveyUnit;
import unnamed.TreeNodeRecord;

/**
 * Fragment used to add an Entity to a Survey. Sports two tabs, one to create a new Entity
 * and another to choose an existing one.
 */
public class AddEntityFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener {
    /**
     * Built in onCreateDialog and set to null in onDestroyView. The setup methods and callbacks
     * find their views through it, so they assume the dialog has been created and shown.
     */
    public AlertDialog dialog;

    /**
     * Supplies the two pages, new and existing, whose layouts hold most of the views that the
     * setup methods look up.
     */
    public EntityPagerAdapter pagerAdapter;
    public NonSwipingViewPager pager;

    /**
     * Set from onSurveyEntitiesLoaded on success. The only action taken after storing it is to
     * refresh the type-dependent views.
     */
    public Survey fetchedParent;
    /**
     * fetchedSurvey holds the candidate tree as the DataManager delivered it. candidates is a
     * Survey built from it by prepareCandidates, and that is the object the list shows and the
     * object pruned in link mode.
     */
    public Survey fetchedSurvey, candidates;
    /**
     * Passed back unchanged through onBack when the user returns from this dialog.
     */
    public SurveyUnit callingSurvey;
    /**
     * The unit the entity is added to. It goes into every request and into the parent label; if it
     * is null, onCreate dismisses the fragment at once.
     */
    public SurveyUnit survey;
    /**
     * Sent with every DataManager request and compared in each dataListener callback, so results
     * tagged for other requesters are ignored.
     */
    public String contentDescriptor = "AddEntityFragment";
    /**
     * Taken from the parent fragment in onAttach and cleared in onDetach. Every use checks it for
     * null, so with no listener the result is simply not reported.
     */
    public EntityListener listener;
    /**
     * In addChildEntity, 3 returns the new entity straight to the listener, 0 and 2 ask the
     * DataManager to create it, and any other value links or copies it. In setupRows, 2 and 3 hide
     * the tab strip.
     */
    public int addType = 0;
    /**
     * 0 links, 1 link-copies and 2 fully copies an existing entity. Value 0 also turns on pruning
     * of the candidate tree in prepareCandidates.
     */
    public int copyLinkType = 0;
    /**
     * One-based entity type numbers offered in the type spinner; the other entries are shown
     * disabled by EntityTypeAdapter. The first element becomes the starting entityType.
     */
    public int[] validEntityTypes = new int[]{1, 2, 3, 4};
    /**
     * One-based type number, equal to the type spinner position plus one. Type 3 shows the line
     * color row, and type 4 shows both the line and the fill color rows.
     */
    public int entityType = 1;
    /**
     * -1 means no marker has been chosen yet, and the spinner then shows the first icon. A
     * selection stores position plus one, which gives a value from 1 to 9.
     */
    public int marker = -1;
    public int markerColor = Color.rgb(84, 255, 136);
    public int lineColor = Color.rgb(84, 255, 136);
    /**
     * The same green as the marker and line defaults, at alpha 128 so the fill is half
     * transparent.
     */
    public int fillColor = Color.argb(128, 84, 255, 136);
    /**
     * Page index, 0 for new and 1 for existing. The OK button is shown only on page 0.
     */
    public int selectedTab = 0;
    /**
     * Hold the typed label and notes across a save and restore. onSaveInstanceState fills them
     * from the views, and setupExistingHeader writes them back.
     */
    public String entityLabel = null;
    public String entityNotes = null;

    /**
     * Everything goes into the arguments Bundle so the values survive recreation of the fragment;
     * onCreate reads them back under the same keys.
     */
    public static AddEntityFragment newInstance(SurveyUnit callingSurvey, SurveyUnit survey, int addType, int copyLinkType, int[] validEntityTypes,
                                                String contentDescriptor) {
        AddEntityFragment addEntityFragment = new AddEntityFragment();
        Bundle args = new Bundle();
        args.putParcelable("callingSurvey", callingSurvey);
        args.putParcelable("survey", survey);
        args.putInt("addType", addType);
        args.putInt("copyLinkType", copyLinkType);
        args.putIntArray("validEntityTypes", validEntityTypes);
        args.putString("contentDescriptor", contentDescriptor);
        addEntityFragment.setArguments(args);
        return addEntityFragment;
    }

    /**
     * Removes all Surveys and Entities with no contents either directly or on any of their Surveys.
     */
    public final void removeEmptyChildren(Survey parent) {
        // A shown node first prunes each subsurvey depth-first, then drops its own hidden entities
        // and hidden subsurveys. A hidden node is emptied outright. After each removal, i-- reruns
        // the same index because the next element has shifted into it: for entities [A shown, B
        // hidden, C hidden], i=1 removes B, C moves to index 1, and it is removed on the repeated
        // pass. The loop bounds are read again on every pass.
        if (parent.isShow()) {
            for (int i = 0; i < parent.getSubsurveys().size(); i++)
                removeEmptyChildren(parent.getSubsurveys().get(i));
            for (int i = 0; i < parent.countOwnEntities(); i++)
                if (!parent.getEntities().get(i).isShow()) {
                    parent.getEntities().remove(i);
                    i--;
                }
            for (int i = 0; i < parent.countSubsurveys(); i++)
                if (!parent.getSubsurveys().get(i).isShow()) {
                    parent.getSubsurveys().remove(i);
                    i--;
                }
        } else {
            parent.getSubsurveys().clear();
            parent.getEntities().clear();
        }
    }

    /**
     * Adds a child entity to the survey.
     */
    public final void addChildEntity(SurveyEntity childEntity) {
        // No DataManager call is made here. The listener gets status 0 with an Attribute whose id
        // is -1 and that carries the chosen style, and the dialog closes.
        if (addType == 3)
        {
            if (listener != null)
                listener.onResult(0, childEntity.getEntity(), new Attribute(-1, survey, childEntity.getEntity(),
                        childEntity.getMarker(), childEntity.getMarkerColor(), childEntity.getLineColor(), childEntity.getFillColor()), contentDescriptor);
            dialog.dismiss();
        }
        else if (addType != 0 && addType != 2) {
            DataManager dataManager = MyApplication.gisEngine;

            // Without a DataManager, or with a copyLinkType outside 0 to 2, nothing is sent and
            // the dialog stays open.
            if (dataManager != null)
            switch (copyLinkType) {
                case 0: //Link
                    dataManager.requestEntityLink(contentDescriptor, survey, childEntity.getEntity(), new Attribute(-1, survey, childEntity.getEntity(),
                            childEntity.getMarker(), childEntity.getMarkerColor(), childEntity.getLineColor(), childEntity.getFillColor()));
                    break;
                case 1: //Link-copy
                    dataManager.requestEntityLinkcopy(contentDescriptor, survey, childEntity.getEntity(), new Attribute(-1, survey, childEntity.getEntity(),
                            childEntity.getMarker(), childEntity.getMarkerColor(), childEntity.getLineColor(), childEntity.getFillColor()));
                    break;
                case 2: //Full copy
                    dataManager.requestEntityFullcopy(contentDescriptor, survey, childEntity.getEntity(), new Attribute(-1, survey, childEntity.getEntity(),
                            childEntity.getMarker(), childEntity.getMarkerColor(), childEntity.getLineColor(), childEntity.getFillColor()));
                    break;
            }
        }
        else {
            // Values 0 and 2 create a brand-new entity from its type, label and notes plus the
            // four style values, rather than passing the Entity object on.
            DataManager dataManager = MyApplication.gisEngine;

            if (dataManager != null)
                dataManager.requestEntityCreate(contentDescriptor, survey, childEntity.getEntity().getType(), childEntity.getEntity().getLabel(), childEntity.getEntity().getNotes(),
                        childEntity.getMarker(), childEntity.getMarkerColor(), childEntity.getLineColor(), childEntity.getFillColor());
        }
    }

    /**
     * Sends two tagged requests for the target survey's id. Their answers come back through
     * dataListener, which only reacts to the tag in contentDescriptor.
     */
    public final void requestSurveyEntities() {
        DataManager dataManager = MyApplication.gisEngine;

        if (dataManager != null) {
            dataManager.requestCandidateEntities(contentDescriptor, survey.getId());
            MyApplication.gisEngine.requestSurveyEntities(contentDescriptor, survey.getId());
        }
    }

    /**
     * Opens a color picker for the given picker slot and applies the chosen color.
     */
    public final void showColorPicker(int picker, int oldColor) {
        // Picker slot 0 stands for the marker, 1 for the line and 2 for the fill. The chosen color
        // is written to the matching field and tints the matching swatch; any other slot value
        // changes nothing.
        ColorPickerFragment dialogFragment = new ColorPickerFragment();
        dialogFragment.setListener(new ColorPickerFragment.ColorPickedListener() {
            @Override
            public void onColorPicked(int picker, int color) {
                // The picker's listener is dropped after the first color arrives, so that picker
                // does not call back into this fragment again.
                if (dialogFragment != null)
                    dialogFragment.clearListener();
                switch (picker) {
                    case 0:
                        markerColor = color;
                        ((ImageView) dialog.findViewById(R.id.entity_add_new_IVMarkercolor)).setColorFilter(markerColor, PorterDuff.Mode.SRC);
                        break;
                    case 1:
                        lineColor = color;
                        ((ImageView) dialog.findViewById(R.id.entity_add_new_IVLinecolor)).setColorFilter(lineColor, PorterDuff.Mode.SRC);
                        break;
                    case 2:
                        fillColor = color;
                        ((ImageView) dialog.findViewById(R.id.entity_add_new_IVFillcolor)).setColorFilter(fillColor, PorterDuff.Mode.SRC);
                        break;
                }
            }
        });
        Bundle args = new Bundle();
        args.putInt("picker", picker);
        args.putInt("oldColor", oldColor);
        dialogFragment.setArguments(args);
        dialogFragment.show(getChildFragmentManager(), "ColorPickerFragment");
    }

    /**
     * Sets shape style information views invisible or visible according to Entity type selected by the user.
     * Also updates the parent name view.
     * NOTE: Does nothing if called before the Dialog has been created.
     */
    public final void updateTypeVisibility() {
        // Each view is looked up and checked for null because it sits on a pager page, and page
        // views may not be in the dialog when this runs, for example when a data callback arrives
        // early.
        if (dialog != null) {
            int visibility;

            if (dialog.findViewById(R.id.entity_add_TVparent) != null) {
                ((TextView) dialog.findViewById(R.id.entity_add_TVparent)).setText(survey.getLabel() + " [" + survey.getId() + "]");
                ((TextView) dialog.findViewById(R.id.entity_add_TVparent)).setCompoundDrawablesWithIntrinsicBounds(
                        BitmapUtils.getFeatureDrawable(getContext(), survey, 0, false), null, null, null);
            }
            if (dialog.findViewById(R.id.entity_add_new_TVLinecolor) != null) {
                // Types 3 and 4 show the line color row. With type 1 or 2 both the line and fill
                // rows are hidden, and only type 4 also shows the fill row.
                visibility = entityType == 4 || entityType == 3 ? View.VISIBLE : View.GONE;
                dialog.findViewById(R.id.entity_add_new_TVLinecolor).setVisibility(visibility);
            }
            if (dialog.findViewById(R.id.entity_add_new_IVLinecolor) != null) {
                visibility = entityType == 4 || entityType == 3 ? View.VISIBLE : View.GONE;
                dialog.findViewById(R.id.entity_add_new_IVLinecolor).setVisibility(visibility);
            }
            if (dialog.findViewById(R.id.entity_add_new_TVFillcolor) != null) {
                visibility = View.GONE;

                if (entityType == 4)
                    visibility = View.VISIBLE;
                dialog.findViewById(R.id.entity_add_new_TVFillcolor).setVisibility(visibility);
            }
            if (dialog.findViewById(R.id.entity_add_new_IVFillcolor) != null) {
                visibility = View.GONE;

                if (entityType == 4)
                    visibility = View.VISIBLE;
                dialog.findViewById(R.id.entity_add_new_IVFillcolor).setVisibility(visibility);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built once per view and dropped in onDestroyView, so a retained instance
        // builds a fresh dialog for the new activity; the field values restore its contents.
        if (dialog == null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setIcon(R.drawable.ic_menu_survey_color);
            alertBuilder.setTitle(getContext().getResources().getString(R.string.add_entity));
            alertBuilder.setView(R.layout.entity_add);
            // The null listener is replaced in onShow. A click listener set directly on the button
            // does not dismiss the dialog automatically, so an empty label can leave it open.
            alertBuilder.setPositiveButton(R.string.ok, null);
            // Cancel reports result -1 with no entity; AlertDialog then closes the dialog itself.
            alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null)
                        listener.onResult(-1, null, null, contentDescriptor);
                }
            });
            // Back hands callingSurvey back so the listener can return to the previous step.
            alertBuilder.setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null)
                        listener.onBack(callingSurvey, contentDescriptor);
                }
            });
            dialog = alertBuilder.create();
            // Outside taps are ignored, so the dialog only closes through its buttons or a result.
            dialog.setCanceledOnTouchOutside(false);
            // The content view only exists once the dialog is shown, so all view wiring happens in
            // onShow.
            dialog.setOnShowListener(this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (AddEntityFragment.this.dialog != null && AddEntityFragment.this.dialog.findViewById(R.id.entity_add_existing_COlist) != null)
                        ((CandidateObjectView) AddEntityFragment.this.dialog.findViewById(R.id.entity_add_existing_COlist)).clearListener();
                }
            });
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // DialogFragment puts its own dismiss listener on the dialog, so the list's listener is
        // cleared here.
        if (dialog != null && dialog.findViewById(R.id.entity_add_existing_COlist) != null)
            ((CandidateObjectView) dialog.findViewById(R.id.entity_add_existing_COlist)).clearListener();
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener only comes from a parent fragment. When the host is an activity, or a
        // parent that does not implement EntityListener, no results are delivered.
        if (getParentFragment() instanceof EntityListener)
            listener = ((EntityListener) getParentFragment());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the fields, the fetched data and the dataListener
        // registration across configuration changes, which is why onDestroyView drops only the
        // dialog.
        setRetainInstance(true);
        // A fresh start reads the factory arguments. A restore reads the saved state, which holds
        // neither callingSurvey nor survey, so those two come from the arguments there too.
        if (savedInstanceState == null) {
            callingSurvey = getArguments().getParcelable("callingSurvey");
            survey = getArguments().getParcelable("survey");
            addType = getArguments().getInt("addType", addType);
            copyLinkType = getArguments().getInt("copyLinkType", copyLinkType);
            validEntityTypes = getArguments().getIntArray("validEntityTypes");
            if (validEntityTypes == null)
                validEntityTypes = new int[]{1, 2, 3, 4};
            // The spinner starts on the first allowed type, so {2, 4} starts on type 2.
            entityType = validEntityTypes[0];
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        } else {
            callingSurvey = getArguments().getParcelable("callingSurvey");
            survey = getArguments().getParcelable("survey");
            addType = savedInstanceState.getInt("addType", addType);
            copyLinkType = savedInstanceState.getInt("copyLinkType", copyLinkType);
            validEntityTypes = savedInstanceState.getIntArray("validEntityTypes");
            if (validEntityTypes == null)
                validEntityTypes = new int[]{1, 2, 3, 4};
            entityType = savedInstanceState.getInt("entityType", entityType);
            marker = savedInstanceState.getInt("marker", marker);
            markerColor = savedInstanceState.getInt("markerColor", markerColor);
            lineColor = savedInstanceState.getInt("lineColor", lineColor);
            fillColor = savedInstanceState.getInt("fillColor", fillColor);
            selectedTab = savedInstanceState.getInt("selectedTab", selectedTab);
            entityLabel = savedInstanceState.getString("entityLabel", entityLabel);
            entityNotes = savedInstanceState.getString("entityNotes", entityNotes);
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
        }
        // Without a target unit there is nothing to add to: the fragment dismisses and no listener
        // is registered.
        if (survey == null)
            dismiss();
        else {
            DataManager dataManager = MyApplication.gisEngine;

            if (dataManager != null) {
                // The listener is registered before requestSurveyEntities() issues its requests, so no result tagged
                // for this fragment is missed.
                dataManager.addListener(dataListener);
                requestSurveyEntities();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Balances the addListener call in onCreate. With a retained instance, onDestroy does not
        // run on rotation, so the registration survives that.
        super.onDestroy();
        DataManager dataManager = MyApplication.gisEngine;

        if (dataManager != null)
            dataManager.removeListener(dataListener);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // With a retained instance, the dialog's dismiss message is cleared before the view is
        // torn down, so a configuration change does not dismiss the retained fragment.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
        // Clearing the field lets onCreateDialog build a new dialog for the next view instead of
        // reusing one tied to the old window.
        this.dialog = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops results arriving after detach from reaching a parent that is gone.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("addType", addType);
        outState.putInt("copyLinkType", copyLinkType);
        outState.putIntArray("validEntityTypes", validEntityTypes);
        outState.putInt("entityType", entityType);
        outState.putInt("marker", marker);
        outState.putInt("markerColor", markerColor);
        outState.putInt("lineColor", lineColor);
        outState.putInt("fillColor", fillColor);
        outState.putInt("selectedTab", selectedTab);
        // Besides saving it, the current text is copied into entityLabel and entityNotes. This
        // lets a retained instance, which gets no Bundle back through onCreate, still restore the
        // text in setupExistingHeader.
        outState.putString("entityLabel", entityLabel = ((TextInputEditText) dialog.findViewById(R.id.entity_add_new_ETLabel)).getText().toString());
        outState.putString("entityNotes", entityNotes = ((EditText) dialog.findViewById(R.id.entity_add_new_ETNotes)).getText().toString());
        outState.putString("contentDescriptor", contentDescriptor);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();

        if (dialog != null) {
            // Applied on every start so the dialog window spans the full width and fits its
            // content vertically.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Does nothing until candidate data has arrived. The candidate tree is rebuilt from the
     * fetched data, and pruned of nodes not marked shown only in link mode, so switching modes
     * restores the unpruned tree.
     */
    public final void prepareCandidates() {
        if (fetchedSurvey != null) {
            candidates = new Survey(fetchedSurvey);
            if (copyLinkType == 0)
                removeEmptyChildren(candidates);
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Saving runs from this button listener rather than from the AlertDialog one, so
        // validation failures keep the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddEntityFragment.this.saveNewEntity(AddEntityFragment.this.dialog);
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(
                ContextCompat.getColor(getContext(), android.R.color.black));
        // Tapping the parent label acts like Back, but only when a listener exists; after
        // reporting, the fragment closes itself.
        dialog.findViewById(R.id.entity_add_TVparent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBack(callingSurvey, contentDescriptor);
                    AddEntityFragment.this.dismiss();
                }
            }
        });
        // setupRows runs first because the later steps look up views inflated by its pager
        // adapter. updateOkVisibility relies on the tab that setupRows restores, and
        // updateTypeVisibility runs last, after both spinners are set.
        setupRows();
        setupAnimations();
        setupExistingHeader();
        setupTypeSpinner();
        setupStyleRow();
        setupMarkerRow();
        setupExistingButtons();
        setupCandidateList();
        updateOkVisibility();
        updateTypeVisibility();
    }

    public final void saveNewEntity(AlertDialog dialog) {
        // An empty label only shows the error. Otherwise a new Entity with id -1 is wrapped with
        // the current marker and colors and passed to addChildEntity, which picks create,
        // link/copy or a direct result from addType.
        if (((TextInputEditText) getDialog().findViewById(R.id.entity_add_new_ETLabel)).getText().length() == 0)
            ((TextInputLayout) getDialog().findViewById(R.id.entity_add_new_TILlabel)).setError(getString(R.string.labelcannotbeempty));
        else
            addChildEntity(new SurveyEntity(
                    new Entity(-1, entityType, ((TextInputEditText) getDialog().findViewById(R.id.entity_add_new_ETLabel)).getText().toString(), ((EditText) dialog.findViewById(R.id.entity_add_new_ETNotes)).getText().toString()),
                    null, marker, markerColor, lineColor, fillColor, true));
    }

    public final void setupCandidateList() {
        // The list is fed again on every show. If candidate data has not arrived yet it may
        // receive null, and onCandidateEntitiesLoaded refreshes it later.
        prepareCandidates();
        ((CandidateObjectView) dialog.findViewById(R.id.entity_add_existing_COlist)).setData(candidates);
        ((CandidateObjectView) dialog.findViewById(R.id.entity_add_existing_COlist)).setCandidateObjectViewListener(new CandidateObjectView.CandidateObjectViewListener() {
            @Override
            public void onObjectSelected(TreeNodeRecord nodeRecord, Feature fileCandidate, SurveyUnit candidateParent, Entity candidateEntity, Shape candidateShape, int itemType) {
                // A click acts at once, using the same three copyLinkType modes as addChildEntity, with the
                // style taken from the clicked node. The candidate is cast to Entity. Without a
                // DataManager the dialog closes with result -1, but only when a listener exists.
                if (MyApplication.gisEngine != null) {
                    switch (copyLinkType) {
                        case 0: //Link
                            MyApplication.gisEngine.requestEntityLink(contentDescriptor, survey, (Entity) fileCandidate, new Attribute(-1, survey, (Entity) fileCandidate,
                                    nodeRecord.getMarker(), nodeRecord.getMarkerColor(), nodeRecord.getLineColor(), nodeRecord.getFillColor()));
                            break;
                        case 1: //Link-copy
                            MyApplication.gisEngine.requestEntityLinkcopy(contentDescriptor, survey, (Entity) fileCandidate, new Attribute(-1, survey, (Entity) fileCandidate,
                                    nodeRecord.getMarker(), nodeRecord.getMarkerColor(), nodeRecord.getLineColor(), nodeRecord.getFillColor()));
                            break;
                        case 2: //Full copy
                            MyApplication.gisEngine.requestEntityFullcopy(contentDescriptor, survey, (Entity) fileCandidate, new Attribute(-1, survey, (Entity) fileCandidate,
                                    nodeRecord.getMarker(), nodeRecord.getMarkerColor(), nodeRecord.getLineColor(), nodeRecord.getFillColor()));
                            break;
                    }
                } else if (listener != null) {
                    listener.onResult(-1, null, null, contentDescriptor);
                    dismiss();
                }
            }
        });
    }

    public final void setupMarkerRow() {
        // One checkered drawable backs all three swatches so translucent colors stay visible; its
        // square size comes from a dimension resource.
        AlphaPatternDrawable transparentBackground = new AlphaPatternDrawable(getContext().getResources().
                getDimensionPixelSize(R.dimen.colorpickerview_alphaRectSize));
        ((ImageView) dialog.findViewById(R.id.entity_add_new_IVMarkercolor)).setColorFilter(markerColor, PorterDuff.Mode.SRC);
        dialog.findViewById(R.id.entity_add_new_IVMarkercolor).setBackground(transparentBackground);
        dialog.findViewById(R.id.entity_add_new_IVMarkercolor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(0, markerColor);
            }
        });
        ((ImageView) dialog.findViewById(R.id.entity_add_new_IVLinecolor)).setColorFilter(lineColor, PorterDuff.Mode.SRC);
        dialog.findViewById(R.id.entity_add_new_IVLinecolor).setBackground(transparentBackground);
        dialog.findViewById(R.id.entity_add_new_IVLinecolor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(1, lineColor);
            }
        });
        dialog.findViewById(R.id.entity_add_new_IVLinecolor).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press copies the marker color into the line color without opening a
                // picker, and a toast confirms it.
                AddEntityFragment.this.lineColor = markerColor;
                ((ImageView) dialog.findViewById(R.id.entity_add_new_IVLinecolor)).setColorFilter(lineColor, PorterDuff.Mode.SRC);
                MapUtils.showToastText(getContext(), R.drawable.entity_icon, getResources().getString(R.string.copiedfrommarker), Toast.LENGTH_LONG);
                return true;
            }
        });
        ((ImageView) dialog.findViewById(R.id.entity_add_new_IVFillcolor)).setColorFilter(fillColor, PorterDuff.Mode.SRC);
        dialog.findViewById(R.id.entity_add_new_IVFillcolor).setBackground(transparentBackground);
        dialog.findViewById(R.id.entity_add_new_IVFillcolor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(2, fillColor);
            }
        });
        dialog.findViewById(R.id.entity_add_new_IVFillcolor).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The fill is derived from the line color at half its alpha, using integer
                // division. An opaque line (255, 84, 255, 136) gives a fill of (127, 84, 255,
                // 136).
                AddEntityFragment.this.fillColor = Color.argb(Color.alpha(lineColor) / 2, Color.red(lineColor),
                        Color.green(lineColor), Color.blue(lineColor));
                ((ImageView) dialog.findViewById(R.id.entity_add_new_IVFillcolor)).setColorFilter(fillColor, PorterDuff.Mode.SRC);
                MapUtils.showToastText(getContext(), R.drawable.survey_dark, getResources().getString(R.string.copiedfromline), Toast.LENGTH_LONG);
                return true;
            }
        });
    }

    public final void setupExistingButtons() {
        ((RadioGroup) dialog.findViewById(R.id.entity_add_existing_RGExisting)).check(
                copyLinkType == 0 ? R.id.entity_add_existing_RBlink : copyLinkType == 1 ? R.id.entity_add_existing_RBlink_copy : R.id.entity_add_existing_RBfull_copy);
        // Skips the check animation, so the restored selection appears at once.
        dialog.findViewById(R.id.entity_add_existing_RGExisting).jumpDrawablesToCurrentState();
        ((RadioGroup) dialog.findViewById(R.id.entity_add_existing_RGExisting)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.entity_add_existing_RBlink:
                        copyLinkType = 0;
                        ((TextFadeView) dialog.findViewById(R.id.entity_add_existing_TVHelp)).animateTextResource(R.string.add_entity_link_message, 200);
                        break;
                    case R.id.entity_add_existing_RBlink_copy:
                        copyLinkType = 1;
                        ((TextFadeView) dialog.findViewById(R.id.entity_add_existing_TVHelp)).animateTextResource(R.string.add_entity_link_copy_message, 200);
                        break;
                    case R.id.entity_add_existing_RBfull_copy:
                        copyLinkType = 2;
                        ((TextFadeView) dialog.findViewById(R.id.entity_add_existing_TVHelp)).animateTextResource(R.string.add_entity_full_copy_message, 200);
                        break;
                }
                // Changing mode rebuilds the candidates, so pruning applies only while link is
                // selected, and refreshes the list when it is present.
                prepareCandidates();
                if (dialog != null && dialog.findViewById(R.id.entity_add_existing_COlist) != null)
                    ((CandidateObjectView) dialog.findViewById(R.id.entity_add_existing_COlist)).setData(candidates);
            }
        });
    }

    public final void setupExistingHeader() {
        // Writes back the text kept by onSaveInstanceState; null means nothing has been saved yet.
        if (entityLabel != null)
            ((TextInputEditText) dialog.findViewById(R.id.entity_add_new_ETLabel)).setText(entityLabel);
        if (entityNotes != null)
            ((EditText) dialog.findViewById(R.id.entity_add_new_ETNotes)).setText(entityNotes);
        // The label error is updated on each key event. Returning false lets the EditText still
        // handle the key.
        getDialog().findViewById(R.id.entity_add_new_ETLabel).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (((TextInputEditText) v).getText().length() != 0) {
                    ((TextInputLayout) getDialog().findViewById(R.id.entity_add_new_TILlabel)).setError(null);
                    ((TextInputLayout) getDialog().findViewById(R.id.entity_add_new_TILlabel)).setErrorEnabled(false);
                } else
                    ((TextInputLayout) getDialog().findViewById(R.id.entity_add_new_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                return false;
            }
        });
        getDialog().findViewById(R.id.entity_add_new_ETLabel).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the label field while it is empty shows the same error the OK button
                // would.
                if (!hasFocus && ((EditText) v).getText().length() == 0)
                    ((TextInputLayout) getDialog().findViewById(R.id.entity_add_new_TILlabel)).setError(getString(R.string.labelcannotbeempty));
            }
        });
    }

    public final void setupStyleRow() {
        Spinner spinner = (Spinner) dialog.findViewById(R.id.entity_add_new_SPMarker);
        // Nine marker icons, where array index i stands for marker value i + 1.
        Drawable[] landmarkIcons = new Drawable[9];
        // Resources.getDrawable(int, Theme) only exists from Lollipop on, so older releases load
        // the icons through the DrawableResources helper.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            landmarkIcons[0] = DrawableResources.getDrawable(getContext(), R.drawable.marker1);
            landmarkIcons[1] = DrawableResources.getDrawable(getContext(), R.drawable.marker2);
            landmarkIcons[2] = DrawableResources.getDrawable(getContext(), R.drawable.marker3b);
            landmarkIcons[3] = DrawableResources.getDrawable(getContext(), R.drawable.marker4b);
            landmarkIcons[4] = DrawableResources.getDrawable(getContext(), R.drawable.marker5b);
            landmarkIcons[5] = DrawableResources.getDrawable(getContext(), R.drawable.marker6b);
            landmarkIcons[6] = DrawableResources.getDrawable(getContext(), R.drawable.marker7b);
            landmarkIcons[7] = DrawableResources.getDrawable(getContext(), R.drawable.marker8b);
            landmarkIcons[8] = DrawableResources.getDrawable(getContext(), R.drawable.marker9b);
        } else {
            landmarkIcons[0] = getResources().getDrawable(R.drawable.marker1, null);
            landmarkIcons[1] = getResources().getDrawable(R.drawable.marker2, null);
            landmarkIcons[2] = getResources().getDrawable(R.drawable.marker3b, null);
            landmarkIcons[3] = getResources().getDrawable(R.drawable.marker4b, null);
            landmarkIcons[4] = getResources().getDrawable(R.drawable.marker5b, null);
            landmarkIcons[5] = getResources().getDrawable(R.drawable.marker6b, null);
            landmarkIcons[6] = getResources().getDrawable(R.drawable.marker7b, null);
            landmarkIcons[7] = getResources().getDrawable(R.drawable.marker8b, null);
            landmarkIcons[8] = getResources().getDrawable(R.drawable.marker9b, null);
        }
        spinner.setAdapter(new DrawableSpinnerAdapter(getContext(), R.layout.spinner_single_drawable_item, landmarkIcons));
        // Maps the stored one-based marker to a zero-based position. -1 shows position 0, and
        // marker 5 shows position 4.
        spinner.setSelection(marker == -1 ? 0 : marker - 1);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                marker = (position + 1);
                updateTypeVisibility();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public final void setupRows() {
        // The page-change callback keeps selectedTab in step with the visible page, so the OK
        // button follows it and the tab survives recreation.
        pagerAdapter = new EntityPagerAdapter();
        pager = (NonSwipingViewPager) dialog.findViewById(R.id.entity_add_VPcontainer);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectedTab = position;
                updateOkVisibility();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        TabLayout tabLayout = (TabLayout) dialog.findViewById(R.id.entity_add_TLmain);
        tabLayout.setupWithViewPager(pager);
        // Restores the saved page without a scroll animation.
        pager.setCurrentItem(selectedTab, false);
        // For these add types the tab strip is hidden and swiping is disabled, so the user stays
        // on the page set from selectedTab, which is the new page unless a different tab was
        // restored.
        if (addType == 2 || addType == 3) {
            tabLayout.setVisibility(View.GONE);
            pager.setSwipingEnabled(false);
        }
    }

    public final void setupAnimations() {
        ((LinearLayout) dialog.findViewById(R.id.entity_add_new_LLdialog)).setLayoutTransition(new LayoutTransition());
        LayoutTransition transition = ((LinearLayout) dialog.findViewById(R.id.entity_add_new_LLdialog)).getLayoutTransition();
        transition.enableTransitionType(LayoutTransition.APPEARING);
        transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.enableTransitionType(LayoutTransition.DISAPPEARING);
        transition.setStartDelay(LayoutTransition.APPEARING, 300);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transition.setStartDelay(LayoutTransition.CHANGING, 300);
        transition.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transition.setAnimateParentHierarchy(true);
        // Only this grid is null-checked; when it is missing, no transition is applied to it.
        if (dialog.findViewById(R.id.entity_add_new_GLnew) != null) {
            ((GridLayout) dialog.findViewById(R.id.entity_add_new_GLnew)).setLayoutTransition(new LayoutTransition());
            LayoutTransition transition2 = ((GridLayout) dialog.findViewById(R.id.entity_add_new_GLnew)).getLayoutTransition();
            transition2.enableTransitionType(LayoutTransition.APPEARING);
            transition2.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            transition2.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            transition2.enableTransitionType(LayoutTransition.CHANGING);
            transition2.enableTransitionType(LayoutTransition.DISAPPEARING);
            transition2.setStartDelay(LayoutTransition.APPEARING, 300);
            transition2.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
            transition2.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
            transition2.setStartDelay(LayoutTransition.CHANGING, 300);
            transition2.setStartDelay(LayoutTransition.DISAPPEARING, 300);
            transition2.setAnimateParentHierarchy(false);
        }
        ((TextInputLayout) dialog.findViewById(R.id.entity_add_new_TILlabel)).setLayoutTransition(new LayoutTransition());
        LayoutTransition transition3 = ((TextInputLayout) dialog.findViewById(R.id.entity_add_new_TILlabel)).getLayoutTransition();
        transition3.enableTransitionType(LayoutTransition.APPEARING);
        transition3.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition3.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition3.enableTransitionType(LayoutTransition.CHANGING);
        transition3.enableTransitionType(LayoutTransition.DISAPPEARING);
        transition3.setStartDelay(LayoutTransition.APPEARING, 300);
        transition3.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transition3.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transition3.setStartDelay(LayoutTransition.CHANGING, 300);
        transition3.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transition3.setAnimateParentHierarchy(true);
        ((LinearLayout) dialog.findViewById(R.id.entity_add_new_LLdialog)).setLayoutTransition(new LayoutTransition());
        LayoutTransition transition4 = ((LinearLayout) dialog.findViewById(R.id.entity_add_new_LLdialog)).getLayoutTransition();
        transition4.enableTransitionType(LayoutTransition.APPEARING);
        transition4.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition4.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition4.enableTransitionType(LayoutTransition.CHANGING);
        transition4.enableTransitionType(LayoutTransition.DISAPPEARING);
        transition4.setStartDelay(LayoutTransition.APPEARING, 300);
        transition4.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transition4.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transition4.setStartDelay(LayoutTransition.CHANGING, 300);
        transition4.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transition4.setAnimateParentHierarchy(false);
        ((LinearLayout) dialog.findViewById(R.id.entity_add_existing_LLdialog)).setLayoutTransition(new LayoutTransition());
        LayoutTransition transition5 = ((LinearLayout) dialog.findViewById(R.id.entity_add_existing_LLdialog)).getLayoutTransition();
        transition5.enableTransitionType(LayoutTransition.APPEARING);
        transition5.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition5.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition5.enableTransitionType(LayoutTransition.CHANGING);
        transition5.enableTransitionType(LayoutTransition.DISAPPEARING);
        transition5.setStartDelay(LayoutTransition.APPEARING, 300);
        transition5.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transition5.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transition5.setStartDelay(LayoutTransition.CHANGING, 300);
        transition5.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transition5.setAnimateParentHierarchy(false);
    }

    public final void setupTypeSpinner() {
        Spinner spinner = (Spinner) dialog.findViewById(R.id.entity_add_new_SPType);
        // Type names come from a string array whose position p stands for entity type p + 1.
        // EntityTypeAdapter greys out the types not in validEntityTypes.
        spinner.setAdapter(new EntityTypeAdapter(getContext(), R.layout.spinner_single_item, getResources().getStringArray(R.array.entityTypes)));
        // Converts the one-based type to a spinner position, so type 3 selects position 2.
        spinner.setSelection(entityType - 1);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                entityType = (position + 1);
                updateTypeVisibility();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public final void updateOkVisibility() {
        // The existing tab acts as soon as a candidate is clicked, so OK is shown only on the new
        // tab.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(selectedTab == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Implementation of the DatabaseListener that defines callbacks for parent fetching and entity and link creation.
     */
    public final DataManager.DataCallback dataListener = new DataManager.DataCallback() {
        @Override
        public void onEntityAdded(int status, Entity entity, Attribute attribute, String tag) {
            // Status 0 reports the created entity and its attribute; any other status reports -1
            // with nulls. The dialog closes in both cases.
            if (tag.equals(contentDescriptor)) {
                if (status == 0) {
                    if (listener != null)
                        listener.onResult(0, entity, attribute, contentDescriptor);
                    dialog.dismiss();
                } else {
                    if (listener != null)
                        listener.onResult(-1, null, null, contentDescriptor);
                    dialog.dismiss();
                }
            }
        }

        @Override
        public void onCandidateEntitiesLoaded(int status, SurveyUnit survey, Survey contents, String tag) {
            if (tag.equals(contentDescriptor)) {
                if (status == 0) {
                    // Stores the tree and rebuilds the candidates. If the list view is not present
                    // yet, setupCandidateList supplies the data when the dialog is shown.
                    fetchedSurvey = contents;
                    prepareCandidates();
                    if (dialog != null && dialog.findViewById(R.id.entity_add_existing_COlist) != null)
                        ((CandidateObjectView) dialog.findViewById(R.id.entity_add_existing_COlist)).setData(candidates);
                } else
                    Log.e("MobileTopographerGIS", "AddEntityFragment DatabaseListener.onCandidateEntitiesFetched(): Error fetching data!");
            }
        }

        @Override
        public void onEntityCreated(int status, Entity entity, Attribute attribute, String tag) {
            if (tag.equals(contentDescriptor)) {
                // Same handling as onEntityAdded: 0 passes the entity and attribute on, anything
                // else reports -1, and both close the dialog.
                if (status == 0) {
                    if (listener != null)
                        listener.onResult(0, entity, attribute, contentDescriptor);
                    dialog.dismiss();
                } else {
                    if (listener != null)
                        listener.onResult(-1, null, null, contentDescriptor);
                    dialog.dismiss();
                }
            }
        }

        @Override
        public void onSurveyEntitiesLoaded(int status, SurveyUnit survey, Survey contents, String tag) {
            if (tag.equals(contentDescriptor)) {
                if (status == 0) {
                    // Kept only as a stored result. The type views are refreshed, and that also
                    // rewrites the parent label.
                    fetchedParent = (Survey) contents;
                    updateTypeVisibility();
                } else
                    Log.e("MobileTopographerGIS", "AddEntityFragment DatabaseListener.onObjectFetched(): Error fetching data!");
            }
        }

        @Override
        public void onStatusChanged(int status) {

        }

    };

    /**
     * Interface for results from the <code>AddEntityFragment</code>
     */
    public interface EntityListener {
        /**
         * result is 0 with the entity and its style, or -1 with both null; descriptor echoes
         * contentDescriptor so the parent can tell requesters apart.
         */
        void onResult(int result, Entity record, AbstractEntity style, String descriptor);

        /**
         * Asks the parent to return to parent, the callingSurvey this dialog was opened from.
         */
        void onBack(SurveyUnit parent, String fragmentTag);
    }

    /**
     * A PagerAdapterBase that shows the two main tabs.
     */
    public class EntityPagerAdapter extends PagerAdapter {
        /**
         * TabLayout.setupWithViewPager reads these titles for the two tabs; positions beyond 1
         * have no title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return AddEntityFragment.this.getString(R.string.newstring);
                case 1:
                    return AddEntityFragment.this.getString(R.string.existing);
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            ViewGroup layout = null;
            switch (position) {
                case 0:
                    layout = (ViewGroup) inflater.inflate(R.layout.entity_add_new, container, false);
                    break;
                case 1:
                    layout = (ViewGroup) inflater.inflate(R.layout.entity_add_existing, container, false);
                    break;
            }
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page view returned by instantiateItem, so removing it undoes that
            // call.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page is its own key, so matching is by identity.
            return view == o;
        }
    }

    /**
     * An ArrayAdapter with the purpose of disabling options not available in the current situation.
     */
    public class EntityTypeAdapter extends ArrayAdapter<Object> {
        public EntityTypeAdapter(Context context, int resource, Object[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            // And finally "disable" selectable Items
            view.setEnabled(isEnabled(position));
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Position p is allowed when p + 1 is in validEntityTypes. With {1, 3}, positions 0
            // and 2 are enabled and 1 and 3 are not.
            for (int i = 0; i < validEntityTypes.length; i++)
                if (validEntityTypes[i] == position + 1)
                    return true;
            return false;
        }
    }
}
