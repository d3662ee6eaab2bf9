/*
 * Shows a two-page dialog for adding a subsurvey: the "New" page builds a survey from a label,
 * notes and an optional photo, and the "Existing" page lets the user pick from a candidate tree of
 * surveys. onCreate reads the arguments from newInstance, registers dataListener with the shared
 * gisEngine and asks it for candidate subsurveys. onShow wires the pager, transitions, label
 * checks, photo menu, copy-mode radio group and candidate list once the dialog's views exist.
 * Every engine request carries contentDescriptor as its tag, and dataListener ignores replies with
 * another tag. Add and link replies go to the SurveyAddListener with code 0 on success or -1 on
 * failure or cancel, and then the dialog is dismissed.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import androidx.core.content.ContextCompat;
import android.widget.PopupMenu;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.FileProvider;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewpager.widget.ViewPager;

import com.velrinex.mobiletopographergis.CustomViews.CandidateObjectView;
import com.velrinex.mobiletopographergis.CustomViews.TextFadeView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AbstractEntity;
import unnamed.AreaContourLink;
import unnamed.AreaFaceLink;
import unnamed.AreaMeasPointLink;
import unnamed.AreaReferenceLink;
import unnamed.AreaStyle;
import unnamed.ArItem;
import unnamed.Attribute;
import unnamed.BitmapUtils;
import unnamed.Bounds;
import unnamed.Contour;

import unnamed.DataManager;
import unnamed.DialogAction;
import unnamed.DrawableResources;
import unnamed.Entity;
import unnamed.Face;
import unnamed.Feature;
import unnamed.LocationPoint;
import unnamed.MapUtils;
import androidx.viewpager.widget.PagerAdapter;
import unnamed.PlacedEntity;
import unnamed.Point2;
import unnamed.PositionedRecord;
import unnamed.Reading;
import unnamed.ReferencePoint;
import unnamed.RouteDetails;
import unnamed.RouteLegLink;
import unnamed.Leg;
import unnamed.Shape;
import unnamed.ShapePointLink;
import unnamed.Survey;
import unnamed.SurveyItem;
import unnamed.SurveyPlan;
import unnamed.SurveyUnit;
import unnamed.TreeNodeRecord;
import unnamed.Route;

/**
 * Implements OnShowListener because the buttons and the page views looked up through m_dialog are
 * wired only once the dialog is shown.
 */
public class AddSubsurveyFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener {

    //Passed in through the fragment arguments
    public SurveyUnit callingSurvey;
    /**
     * Survey whose id is used to request candidates and whose label fills the header; it is also
     * the parent when an existing survey is picked from the list.
     */
    public SurveyUnit survey;
    /**
     * Read only in saveSurvey: 0 calls addSurvey and then links the result in onSurveyAdded, and
     * any other value sends a link or copy request straight to callingSurvey.
     */
    public int addType = 0;//0 = new survey, otherwise the survey is added to the calling survey
    /**
     * Chooses the engine request in saveSurvey and setupExistingList and decides whether
     * prepareCandidateTree prunes; a value outside 0 to 2 matches no case, so no request is sent.
     */
    public int copyLinkType = 0;//0 = link, 1 = link copy, 2 = full copy
    /**
     * Tag sent with every engine request and compared with the tag of every callback, so replies
     * meant for another dialog that shares the engine are ignored.
     */
    public String contentDescriptor = "AddSubsurveyFragment";

    //Internal data structures
    public AddSurveyPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    /**
     * Pager index: 0 is the New page and 1 is the Existing page; updateOkVisibility shows the OK
     * button only for 0.
     */
    public int selectedTab = 0;
    /**
     * List data: built from sourceTree by prepareCandidateTree and pruned in link mode; it stays
     * null until the first candidate load succeeds.
     */
    public Survey candidateTree;
    /**
     * Tree as the engine delivered it, kept so candidateTree can be rebuilt each time the copy
     * mode changes.
     */
    public Survey sourceTree;
    /**
     * Path of the temp file given to the camera; onActivityResult decodes the photo from it.
     */
    public String lastPhotoPath = null;
    /**
     * Photo for a new survey, or null when there is none; setPhoto stores the caller's argument
     * here before any placeholder replaces it.
     */
    public Bitmap photoBitmap = null;
    /**
     * Filled only by onSaveInstanceState and applied back to the field by setupLabelField.
     */
    public String surveyLabel = null;
    public String surveyNotes = null;
    /**
     * Cached dialog. It is null from onDestroyView until the next onCreateDialog, and most setup
     * methods dereference it, so they must run while the dialog exists.
     */
    public AlertDialog m_dialog;

    //Listener to handle result events
    public SurveyAddListener listener;

    /**
     * Listener that will receive the results of the "New Survey" dialog.
     */
    public interface SurveyAddListener {
        /**
         * resultCode 0 comes with the parent survey and the created SurveyItem; -1 comes with null
         * parent and result for a failure, a cancel or a missing engine.
         */
        void onSurveyResult(int resultCode, SurveyUnit parent, AbstractEntity result, String contentDescriptor);
        /**
         * Asks the host to go back to the given survey; the Back button and the header both send
         * callingSurvey.
         */
        void onBack2(SurveyUnit parent, String contentDescriptor);
    }

    /**
     * Creates a dialog fragment to add a subsurvey to the given parent.
     * @param parent the {@link SurveyUnit parent} survey this operation is in relation to
     * @param survey the survey shown in the dialog header
     * @param addType 0 to create a new survey, otherwise the new survey is added to {@code parent}
     * @param copyLinkType how a survey is added to the parent: 0 = link, 1 = link copy, 2 = full copy
     * @param contentDescriptor the content descriptor for the created dialog
     * @return a new fragment ready to be shown.
     */
    public static AddSubsurveyFragment newInstance(SurveyUnit parent, SurveyUnit survey, int addType, int copyLinkType, String contentDescriptor) {
        final AddSubsurveyFragment frag = new AddSubsurveyFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate.
        args.putParcelable("callingSurvey", parent);
        args.putParcelable("survey", survey);
        args.putInt("addType", addType);
        args.putInt("copyLinkType", copyLinkType);
        args.putString("contentDescriptor", contentDescriptor);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built once and reused while m_dialog is set; onDestroyView drops it, so a
        // retained instance builds a fresh dialog for a new activity.
        if (m_dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Set dialog content
            builder.setIcon(R.drawable.ic_menu_survey_color);
            builder.setTitle(R.string.add_subsurvey);
            builder.setView(R.layout.survey_add);

            // The positive button's handler is set in onShow, so a click does not dismiss the dialog
            builder.setPositiveButton(R.string.ok, null);
            // Cancel reports -1 with no parent or result, and AlertDialog closes the dialog itself
            // after the click.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.onSurveyResult(-1, null, null, contentDescriptor);
                    }
                }
            });

            // Back hands callingSurvey to the listener; as with the other default buttons, the
            // dialog closes after the click.
            builder.setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.onBack2(callingSurvey, contentDescriptor);
                    }
                }
            });
            m_dialog = builder.create();
            // Keeps a tap outside the dialog from closing it and dropping what was typed or
            // picked.
            m_dialog.setCanceledOnTouchOutside(false);
            // Routes the show event to onShow, where all the views and the positive button are
            // wired.
            m_dialog.setOnShowListener(this);

            m_dialog.setOnShowListener(this);

            // Detaches the candidate list's callback when the dialog closes so a later selection
            // cannot trigger a request; onDismiss does the same.
            m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    //Clear the list's listener
                    if (m_dialog != null && m_dialog.findViewById(R.id.survey_add_existing_COlist) != null) {
                        ((CandidateObjectView) m_dialog.findViewById(R.id.survey_add_existing_COlist)).clearListener();
                    }
                }
            });
        }

        // A retained instance returns the same dialog until onDestroyView clears m_dialog.
        return m_dialog;

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // DialogFragment puts its own dismiss listener on the dialog, so the list's listener is
        // cleared here.
        if (m_dialog != null && m_dialog.findViewById(R.id.survey_add_existing_COlist) != null)
            ((CandidateObjectView) m_dialog.findViewById(R.id.survey_add_existing_COlist)).clearListener();
        // Lets DialogFragment run its own dismissal of the fragment after the list listener is
        // cleared.
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 0 and 1 match the ones passed by takePhoto and pickPhotoFromGallery; any
        // other code is ignored.
        super.onActivityResult(requestCode, resultCode, data);
        // 0: photo taken with the camera, 1: picture picked from the gallery
        switch (requestCode) {
            case 0: {
                if (resultCode == Activity.RESULT_OK) {
                    // The camera returns no data. The image is read back from lastPhotoPath, which
                    // was set before the camera started. onSaveInstanceState saves that path because the fragment
                    // can be recreated while the camera is open.
                    setPhoto(MapUtils.decodeScaledBitmap(lastPhotoPath, 512, 512));
                }
                break;
            }
            case 1: {
                // A gallery result is applied only when both the intent and its data URI are
                // present; otherwise the current photo is kept.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.getData() != null) {
                        Uri selectedImageUri = data.getData();
                        // Both photo sources are decoded with a 512 by 512 target, matching the
                        // size used for the placeholder in setPhoto.
                        setPhoto(MapUtils.decodeSampledBitmapFromUri(getContext(), selectedImageUri, 512, 512));
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when getParentFragment() implements SurveyAddListener. Otherwise it stays null
        // and results are dropped, since every call on it is null-checked.
        if (getParentFragment() instanceof SurveyAddListener) {
            listener = (SurveyAddListener) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained, fields survive a configuration change, and onCreate runs
        // again only when the fragment is rebuilt from saved state.
        setRetainInstance(true);
        // On a fresh start the values come from the arguments of newInstance. After recreation
        // the surveys still come from the arguments and the rest from the saved state, which also
        // holds the typed label, the notes, the photo path and the page.
        if (savedInstanceState == null) {
            callingSurvey = getArguments().getParcelable("callingSurvey");
            survey = getArguments().getParcelable("survey");
            addType = getArguments().getInt("addType", addType);
            copyLinkType = getArguments().getInt("copyLinkType", copyLinkType);
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        } else {
            callingSurvey = getArguments().getParcelable("callingSurvey");
            survey = getArguments().getParcelable("survey");
            addType = savedInstanceState.getInt("addType", addType);
            copyLinkType = savedInstanceState.getInt("copyLinkType", copyLinkType);
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
            lastPhotoPath = savedInstanceState.getString("lastPhotoPath", lastPhotoPath);
            surveyLabel = savedInstanceState.getString("surveyLabel", surveyLabel);
            surveyNotes = savedInstanceState.getString("surveyNotes", surveyNotes);
            selectedTab = savedInstanceState.getInt("selectedTab", selectedTab);
        }

        // Without a survey there is nothing to request candidates for, so the dialog closes and no
        // listener is registered.
        if (survey == null) {
            dismiss();//Dismiss the dialog if nothing/bad has been passed to it...
        }else{
            // The data listener is registered only when a survey is present; onDestroy removes it again.
            if (MyApplication.gisEngine != null) {
                MyApplication.gisEngine.addListener(dataListener);
            }
            //Make sure we load the entirety of the subsurvey we are working on
            requestChildSurveys();
        }
    }

    /**
     * Callback shared with the engine. Each method first matches the tag against
     * contentDescriptor, so several dialogs can register at once without reacting to each other's
     * replies.
     */
    public final DataManager.DataCallback dataListener = new DataManager.DataCallback() {




        /**
         * Receives the loaded tree of the survey and shows the candidates built from it.
         */
        @Override
        public void onCandidateSubsurveysLoaded(int status, SurveyUnit survey, Survey contents, String tag) {
            // Only a successful load (status 0) for this dialog replaces sourceTree; a failed load
            // leaves the previous tree in place.
            if(contentDescriptor.equals(tag) && status == 0) {
                sourceTree = contents;
                // Rebuilt here so the new data is pruned or not according to the copy mode
                // currently selected.
                prepareCandidateTree();
                // Before the dialog is shown the list view does not exist; setupExistingList then
                // hands over the same candidateTree.
                if (m_dialog != null  && m_dialog.findViewById(R.id.survey_add_existing_COlist) != null) {
                    ((CandidateObjectView) m_dialog.findViewById(R.id.survey_add_existing_COlist)).setData(candidateTree);
                }
            }
        }

        /**
         * Called once the new survey has been created.
         */
        @Override
        public void onSurveyAdded(int status, SurveyUnit survey, String tag) {
            // Second step of the addType 0 flow: saveSurvey called addSurvey, and the survey
            // argument here is the one the engine created, not the field of the same name.
            if(tag.equals(contentDescriptor)) {
                // The created survey is attached to callingSurvey with a plain link whatever
                // copyLinkType holds, and the outcome arrives in onSubsurveyAdded.
                if(status == 0) {
                    //The new survey exists now: link it to the calling survey
                    MyApplication.gisEngine.requestSubsurveyLink(contentDescriptor, callingSurvey, survey, new SurveyItem(-1, callingSurvey, survey));
                }else{
                    //The survey could not be created
                    if(listener != null) {
                        listener.onSurveyResult(-1, null, null, contentDescriptor);
                    }
                    m_dialog.dismiss();
                }
            }
        }

        /**
         * Called after the subsurvey has been added; hands the result to the listener and closes the dialog.
         */
        @Override
        public void onSubsurveyAdded(int status, SurveyUnit survey, SurveyItem surveyItem, String tag) {
            // Last step for every add path: link or copy requests from saveSurvey, from the
            // candidate list and from onSurveyAdded all report here.
            if(tag.equals(contentDescriptor)) {
                if (status == 0) {
                    if(listener != null) {
                        // On success the listener receives the parent the engine reports and the
                        // new SurveyItem, and the dialog closes in both branches.
                        listener.onSurveyResult(0, survey, surveyItem, contentDescriptor);
                    }
                    m_dialog.dismiss();
                } else {
                    if(listener != null) {
                        listener.onSurveyResult(-1, null, null, contentDescriptor);
                    }
                    m_dialog.dismiss();
                }
            }
        }





























































    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This balances the addListener in onCreate, so the shared data manager stops calling into this
        // fragment.
        if (MyApplication.gisEngine != null) {
            MyApplication.gisEngine.removeListener(dataListener);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Keep the dialog of the retained fragment from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
        m_dialog = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks that arrive after detaching find no listener and report nothing to the former
        // parent.
        listener = null;
    }

    /**
     * Rebuilds candidateTree from the result of sourceTree.copy() so each mode change starts from
     * the tree as loaded; with no source yet, candidateTree keeps its old value.
     */
    public final void prepareCandidateTree() {
        if (sourceTree != null) {
            candidateTree = sourceTree.copy();
            // Only link mode prunes; the link copy and full copy modes show the tree as loaded.
            if (copyLinkType == 0) {
                pruneTree(candidateTree);
            }
        }
    }

    /**
     * A non-empty label creates the survey; an empty one sets an error on the label layout, and
     * the dialog stays open because onShow replaced the positive button's default handler.
     */
    public final void saveNewSurvey(final AlertDialog dialog) {
        TextInputEditText labelET = (TextInputEditText) getDialog().findViewById(R.id.survey_add_new_ETlabel);
        if (labelET.getText().length() != 0) {
            // The new unit takes id -1, the label, the photo or null, the current time for both
            // time arguments, and the notes text.
            SurveyUnit newSurvey = new SurveyUnit(-1,((TextInputEditText) getDialog().findViewById(R.id.survey_add_new_ETlabel)).getText().toString(), getContext(), photoBitmap, System.currentTimeMillis(), System.currentTimeMillis(), ((EditText) getDialog().findViewById(R.id.survey_add_new_ETnotes)).getText().toString());
            // saveSurvey reads only getSurveyInfo() from this wrapper, so the other parts are
            // passed as null.
            saveSurvey(new Survey(newSurvey, null, null, null, true));
        } else {
            TextInputLayout labelTIL = (TextInputLayout) getDialog().findViewById(R.id.survey_add_new_TILlabel);
            labelTIL.setError(getString(R.string.labelcannotbeempty));
        }
    }

    public final void setupExistingList() {
        // If candidates have not loaded yet this leaves candidateTree null, and
        // onCandidateSubsurveysLoaded fills the list later.
        prepareCandidateTree();
        ((CandidateObjectView) m_dialog.findViewById(R.id.survey_add_existing_COlist)).setData(candidateTree);
        ((CandidateObjectView) m_dialog.findViewById(R.id.survey_add_existing_COlist)).setCandidateObjectViewListener(new CandidateObjectView.CandidateObjectViewListener() {
            @Override
            public void onObjectSelected(TreeNodeRecord clickedItem, Feature object, SurveyUnit parent, Entity entity, Shape shape, int itemType) {
                // The picked object is cast to SurveyUnit and attached under survey (not
                // callingSurvey) with the request chosen by copyLinkType; the reply arrives in
                // onSubsurveyAdded.
                if (MyApplication.gisEngine != null) {
                    switch(copyLinkType) {
                        case 2: {
                            MyApplication.gisEngine.requestSubsurveyFullcopy(contentDescriptor, survey, (SurveyUnit) object, new SurveyItem(-1, survey, (SurveyUnit) object));
                            break;
                        }
                        case 1: {
                            MyApplication.gisEngine.requestSubsurveyLinkCopy(contentDescriptor, survey, (SurveyUnit) object, new SurveyItem(-1, survey, (SurveyUnit) object));
                            break;
                        }
                        case 0: {
                            MyApplication.gisEngine.requestSubsurveyLink(contentDescriptor, survey, (SurveyUnit) object, new SurveyItem(-1, survey, (SurveyUnit) object));
                            break;
                        }
                    }
                } else {
                    // With no engine nothing can be added, so failure is reported straight away.
                    if(listener != null) {
                        listener.onSurveyResult(-1, null, null, contentDescriptor);
                        dismiss();
                    }
                }
            }
        });
    }

    public final void setupCopyModeRadio() {
        RadioGroup copyModeRB = (RadioGroup) m_dialog.findViewById(R.id.survey_add_existing_RGExisting);
        // Maps the mode to a radio button: 0 selects link, 1 selects link copy, and any other
        // value selects full copy.
        int idToCheck = copyLinkType == 0 ? R.id.survey_add_existing_RBlink : copyLinkType == 1 ? R.id.survey_add_existing_RBlink_copy : R.id.survey_add_existing_RBfull_copy;
        // The button is checked before the change listener is attached, so restoring the mode does
        // not animate the help text or rebuild the tree.
        copyModeRB.check(idToCheck);
        // Skips the radio button's check animation so the restored choice appears at once.
        m_dialog.findViewById(R.id.survey_add_existing_RGExisting).jumpDrawablesToCurrentState();
        ((RadioGroup) m_dialog.findViewById(R.id.survey_add_existing_RGExisting)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each known button stores its mode and fades in the matching help text over 200
                // ms.
                switch (checkedId) {
                    case R.id.survey_add_existing_RBfull_copy: {
                        copyLinkType = 2;
                        ((TextFadeView) m_dialog.findViewById(R.id.survey_add_existing_TVHelp)).animateTextResource(R.string.add_survey_full_copy_message, 200);
                        break;
                    }
                    case R.id.survey_add_existing_RBlink: {
                        copyLinkType = 0;
                        ((TextFadeView) m_dialog.findViewById(R.id.survey_add_existing_TVHelp)).animateTextResource(R.string.add_survey_link_message, 200);
                        break;
                    }
                    case R.id.survey_add_existing_RBlink_copy: {
                        copyLinkType = 1;
                        ((TextFadeView) m_dialog.findViewById(R.id.survey_add_existing_TVHelp)).animateTextResource(R.string.add_survey_link_copy_message, 200);
                        break;
                    }

                    default:
                        break;
                }
                // Pruning depends on the mode, so the list is rebuilt: switching to link prunes,
                // and switching away rebuilds the full tree from sourceTree.
                prepareCandidateTree();
                if (m_dialog != null  && m_dialog.findViewById(R.id.survey_add_existing_COlist) != null) {
                    ((CandidateObjectView) m_dialog.findViewById(R.id.survey_add_existing_COlist)).setData(candidateTree);
                }
            }
        });
    }

    public final void setupLabelField() {
        // This restores what onSaveInstanceState saved.
        if(surveyLabel != null) {
            ((TextInputEditText) m_dialog.findViewById(R.id.survey_add_new_ETlabel)).setText(surveyLabel);
        }
        if(surveyNotes != null) {
            ((EditText) m_dialog.findViewById(R.id.survey_add_new_ETnotes)).setText(surveyNotes);
        }
        // Updates the label error as keys arrive: it is cleared and disabled once text exists and
        // set again when the field is empty.
        getDialog().findViewById(R.id.survey_add_new_ETlabel).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(((TextInputEditText) v).getText().length() != 0) {
                    ((TextInputLayout) getDialog().findViewById(R.id.survey_add_new_TILlabel)).setError(null);
                    ((TextInputLayout) getDialog().findViewById(R.id.survey_add_new_TILlabel)).setErrorEnabled(false);
                }else{
                    ((TextInputLayout) getDialog().findViewById(R.id.survey_add_new_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                }
                // Returning false lets the field handle the key as usual.
                return false;
            }
        });
        // Shows the empty-label error as soon as the field loses focus, before OK is pressed.
        getDialog().findViewById(R.id.survey_add_new_ETlabel).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus && ((EditText) v).getText().length() == 0) {
                    ((TextInputLayout) getDialog().findViewById(R.id.survey_add_new_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The two surveys are not saved here because onCreate always reads them from the
        // arguments.
        super.onSaveInstanceState(outState);
        outState.putInt("addType", addType);
        outState.putInt("copyLinkType", copyLinkType);
        outState.putInt("selectedTab", selectedTab);
        outState.putString("lastPhotoPath", lastPhotoPath);
        // Label and notes are read from the dialog's views and also kept in the fields, so
        // setupLabelField can restore them even when the retained instance is reused.
        surveyLabel = ((TextInputEditText) m_dialog.findViewById(R.id.survey_add_new_ETlabel)).getText().toString();
        outState.putString("surveyLabel", surveyLabel);
        surveyNotes = ((EditText) m_dialog.findViewById(R.id.survey_add_new_ETnotes)).getText().toString();
        outState.putString("surveyNotes", surveyNotes);
        outState.putString("contentDescriptor", contentDescriptor);
    }


    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Runs after super.onStart so the dialog window exists; the dialog takes the full
            // width and wraps its height.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public final void setupViewPager() {
        // A fresh adapter is created for each show because the pages belong to the current dialog.
        pagerAdapter = new AddSurveyPagerAdapter();
        viewPager = m_dialog.findViewById(R.id.survey_add_VPcontainer);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // selectedTab is saved in onSaveInstanceState and restored by setupViewPager.
                selectedTab = position;
                updateOkVisibility();
            }

        });
        TabLayout layout = m_dialog.findViewById(R.id.survey_add_TLmain);
        // Tab titles come from getPageTitle of the adapter.
        layout.setupWithViewPager(viewPager);
        // Returns to the saved page without scrolling; e.g. selectedTab 1 opens straight on
        // Existing.
        viewPager.setCurrentItem(selectedTab, false);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        //Set the callback for the positive button for the "New" survey creation
        Button b = m_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replacing the click listener stops AlertDialog from closing on OK, so the dialog stays
        // up until the engine replies or the label check fails.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveNewSurvey(m_dialog);
            }
        });

        //Show the neutral (back) button's text in black
        m_dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));

        // Tapping the header acts like Back and returns to callingSurvey.
        m_dialog.findViewById(R.id.survey_add_TVparent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onBack2(callingSurvey, contentDescriptor);
                    dismiss();
                }
            }
        });

        //Setup elements in the dialog
        setupViewPager();
        setupLayoutTransitions();
        setupLabelField();
        setupPhotoButton();
        setupCopyModeRadio();
        setupExistingList();

        // Hides OK when the restored page is Existing, where a tap on the list adds the survey.
        updateOkVisibility();
        refreshHeader();
    }

    /**
     * Gives four containers all five transition types with a 300 ms start delay. The grid is given
     * the same LayoutTransition object as the New page's linear layout, so its block configures
     * that shared object a second time. Only the Existing page's container does not animate its
     * parent hierarchy.
     */
    public final void setupLayoutTransitions() {
        ((LinearLayout) m_dialog.findViewById(R.id.survey_add_new_LLdialog)).setLayoutTransition(new LayoutTransition());
        final LayoutTransition parentContentTransitions = ((LinearLayout) m_dialog.findViewById(R.id.survey_add_new_LLdialog)).getLayoutTransition();
        parentContentTransitions.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        parentContentTransitions.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        parentContentTransitions.enableTransitionType(LayoutTransition.APPEARING);
        parentContentTransitions.enableTransitionType(LayoutTransition.DISAPPEARING);
        parentContentTransitions.enableTransitionType(LayoutTransition.CHANGING);
        parentContentTransitions.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        parentContentTransitions.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        parentContentTransitions.setStartDelay(LayoutTransition.APPEARING, 300);
        parentContentTransitions.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        parentContentTransitions.setStartDelay(LayoutTransition.CHANGING, 300);
        parentContentTransitions.setAnimateParentHierarchy(true);

        ((GridLayout) m_dialog.findViewById(R.id.survey_add_new_GLnew)).setLayoutTransition(parentContentTransitions);
        final LayoutTransition gridLayoutTransition = ((GridLayout) m_dialog.findViewById(R.id.survey_add_new_GLnew)).getLayoutTransition();
        gridLayoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        gridLayoutTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        gridLayoutTransition.enableTransitionType(LayoutTransition.APPEARING);
        gridLayoutTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
        gridLayoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        gridLayoutTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        gridLayoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        gridLayoutTransition.setStartDelay(LayoutTransition.APPEARING, 300);
        gridLayoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        gridLayoutTransition.setStartDelay(LayoutTransition.CHANGING, 300);
        gridLayoutTransition.setAnimateParentHierarchy(true);

        ((TextInputLayout) m_dialog.findViewById(R.id.survey_add_new_TILlabel)).setLayoutTransition(new LayoutTransition());
        final LayoutTransition labelTransition = ((TextInputLayout) m_dialog.findViewById(R.id.survey_add_new_TILlabel)).getLayoutTransition();
        labelTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        labelTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        labelTransition.enableTransitionType(LayoutTransition.APPEARING);
        labelTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
        labelTransition.enableTransitionType(LayoutTransition.CHANGING);
        labelTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        labelTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        labelTransition.setStartDelay(LayoutTransition.APPEARING, 300);
        labelTransition.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        labelTransition.setStartDelay(LayoutTransition.CHANGING, 300);
        labelTransition.setAnimateParentHierarchy(true);

        ((LinearLayout) m_dialog.findViewById(R.id.survey_add_existing_LLdialog)).setLayoutTransition(new LayoutTransition());
        final LayoutTransition parentLinearLayoutTransition = ((LinearLayout) m_dialog.findViewById(R.id.survey_add_existing_LLdialog)).getLayoutTransition();
        parentLinearLayoutTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        parentLinearLayoutTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        parentLinearLayoutTransition.enableTransitionType(LayoutTransition.APPEARING);
        parentLinearLayoutTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
        parentLinearLayoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        parentLinearLayoutTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        parentLinearLayoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        parentLinearLayoutTransition.setStartDelay(LayoutTransition.APPEARING, 300);
        parentLinearLayoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        parentLinearLayoutTransition.setStartDelay(LayoutTransition.CHANGING, 300);
        parentLinearLayoutTransition.setAnimateParentHierarchy(false);
    }

    public final void setPhoto(Bitmap photo) {
        // Stores the argument before any placeholder replaces it, so choosing no photo leaves
        // photoBitmap null and the survey is saved without a picture.
        photoBitmap = photo;
        // Without a photo only a placeholder is shown; the survey keeps no picture
        if (photo == null) {
            Drawable photoDrawable = DrawableResources.getDrawable(getContext(), R.drawable.no_photo);
            // A bitmap placeholder is decoded at 512 by 512; any other drawable is drawn onto a
            // new 512 by 512 ARGB canvas to get a bitmap of the same size.
            if (photoDrawable instanceof BitmapDrawable) {
                photo = BitmapUtils.decodeSampledResource(getContext().getResources(), R.drawable.no_photo, 512, 512);
            } else if (photoDrawable != null) {
                Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                photoDrawable.setBounds(0, 0, 512, 512);
                photoDrawable.setFilterBitmap(true);
                photoDrawable.draw(canvas);
                photo = bitmap;
            }
        }
        // If the dialog is gone when a result arrives, only photoBitmap is set, and refreshHeader
        // shows it once the dialog is rebuilt.
        if (m_dialog != null) {
            ImageView iv = m_dialog.findViewById(R.id.survey_add_new_IV_picture);
            if(iv != null) {
                iv.startAnimation(AnimationUtils.loadAnimation(iv.getContext(), android.R.anim.fade_in));
                iv.setImageBitmap(photo);
            }
        }
    }

    /**
     * Recursively removes the children of every node of the tree that is not expandable
     * @param root root from which to prune
     */
    public final void pruneTree(Survey root) {
        // A node whose isShow() is false loses all of its subsurveys.
        if(!root.isShow()) {
            root.getSubsurveys().clear();
        }else{
            // Children are pruned first, and then the second loop drops the children whose
            // isShow() is false.
            for(int idx = 0; idx < root.getSubsurveys().size(); idx++) {
                pruneTree(root.getSubsurveys().get(idx));
            }
            for(int idx = 0; idx < root.countSubsurveys(); idx++) {
                if(!root.getSubsurveys().get(idx).isShow()) {
                    root.getSubsurveys().remove(idx);
                    // Steps back so the entry that moved into idx is checked too. For children [A
                    // shown, B hidden, C hidden]: idx 0 keeps A, idx 1 removes B, then C moves to
                    // 1 and is removed on the next pass.
                    idx--;
                }
            }
        }
    }

    public final void saveSurvey(Survey newSurvey) {
        // With no engine nothing is sent and the dialog stays open.
        if (MyApplication.gisEngine != null) {
            if (addType == 0) {
                // addType 0 creates the survey first; onSurveyAdded then links it to
                // callingSurvey.
                MyApplication.gisEngine.addSurvey(contentDescriptor, newSurvey.getSurveyInfo().getLabel(), getContext(), newSurvey.getSurveyInfo().loadBitmap(getContext()), newSurvey.getSurveyInfo().getNotes());
            } else {
                // Other add types attach the survey to callingSurvey directly, using the request
                // chosen by copyLinkType.
                switch (copyLinkType) {
                    case 2: {
                        MyApplication.gisEngine.requestSubsurveyFullcopy(contentDescriptor, callingSurvey, newSurvey.getSurveyInfo(), new SurveyItem(-1, callingSurvey, newSurvey.getSurveyInfo()));
                        break;
                    }
                    case 1: {
                        MyApplication.gisEngine.requestSubsurveyLinkCopy(contentDescriptor, callingSurvey, newSurvey.getSurveyInfo(), new SurveyItem(-1, callingSurvey, newSurvey.getSurveyInfo()));
                        break;
                    }
                    case 0: {
                        MyApplication.gisEngine.requestSubsurveyLink(contentDescriptor, callingSurvey, newSurvey.getSurveyInfo(), new SurveyItem(-1, callingSurvey, newSurvey.getSurveyInfo()));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Requests the entity objects of the survey determined by {@link #survey} to the engine
     */
    public final void requestChildSurveys() {
        if (MyApplication.gisEngine != null) {
            // Tagged with contentDescriptor; the tree arrives in onCandidateSubsurveysLoaded.
            MyApplication.gisEngine.requestCandidateSubsurveys(contentDescriptor, survey.getId());
        }
    }

    /**
     * Serves the two pages: position 0 inflates the New layout and position 1 the Existing layout.
     */
    public class AddSurveyPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            ViewGroup layout = null;
            switch (position) {
                case 0: {
                    // Inflated without attaching and then added by hand, so the returned object is
                    // the page view itself, which is what isViewFromObject compares.
                    layout = (ViewGroup) inflater.inflate(R.layout.survey_add_new, collection, false);
                    break;
                }
                case 1: {
                    layout = (ViewGroup) inflater.inflate(R.layout.survey_add_existing, collection, false);
                    break;
                }
            }
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: {
                    return getString(R.string.newstring);
                }
                case 1: {
                    return getString(R.string.existing);
                }
                default: {
                    return null;
                }
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // Fixes the pager at two positions, so instantiateItem and getPageTitle only receive 0
            // or 1.
            return 2;
        }
    }

    public final void showPhotoMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        // setForceShowIcon exists only from Android 10 (Q), so older versions show the menu
        // without icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            popupMenu.setForceShowIcon(true);
        popupMenu.getMenuInflater().inflate(R.menu.fab_photo_menu_no_map, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.fab_photo_action_take_photo: {
                        // The camera is started only when the permission is already granted;
                        // otherwise a toast asks for it and no request is made.
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            takePhoto();
                        } else {
                            MapUtils.showToastText(getContext(), R.drawable.camera_dark, getString(R.string.grantcamerapermission), 1);
                        }
                        return true;
                    }
                    case R.id.fab_photo_action_gallery: {
                        pickPhotoFromGallery();
                        return true;
                    }
                    case R.id.fab_photo_action_no_photo: {
                        // Removing the photo clears photoBitmap and shows the placeholder.
                        setPhoto(null);
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
        });
        popupMenu.show();
    }

    public final void pickPhotoFromGallery() {
        Intent getIntent = new Intent();
        getIntent.setType("image/*");
        getIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Wraps the image pick in a system chooser; the result comes back with request code 1.
        Intent chooserIntent = Intent.createChooser(getIntent, "Select Picture");

        // Request code 1 is handled in onActivityResult as a gallery pick.
        startActivityForResult(chooserIntent, 1);
    }

    public final void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle image capture, nothing happens.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // Creates a uniquely named .jpg in the app's external pictures directory for the
                // camera to write into; if creation fails, photoFile stays null and the camera is
                // not started.
                photoFile = File.createTempFile(
                        "MTP",  /* prefix */
                        ".jpg",         /* suffix */
                        getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
                );
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e("MobileTopographerGIS", "AddSubsurveyFragment.requestPhoto(): Error creating TMP file to store the photo!");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Saved before launching the camera because the camera returns no image data and
                // onActivityResult reads the file from this path.
                lastPhotoPath = photoFile.getAbsolutePath();
                // The authority must match the FileProvider declared for the app so the camera app
                // can get write access through the content URI.
                Uri photoURI = FileProvider.getUriForFile(getContext(), "com.velrinex.mobiletopographergis.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Request code 0 is handled in onActivityResult as a camera photo.
                startActivityForResult(takePictureIntent, 0);
            }
        }
    }

    public final void updateOkVisibility() {
        Button b = m_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK applies only to the New page; on Existing, tapping a candidate starts the add.
        b.setVisibility(selectedTab == 0 ? View.VISIBLE : View.GONE);
    }

    public final void refreshHeader() {
        if (m_dialog != null) {
            // The header shows the survey's label with its id in brackets, e.g. "Site A [42]", and
            // the feature icon on its left.
            if (m_dialog.findViewById(R.id.survey_add_TVparent) != null) {
                ((TextView) m_dialog.findViewById(R.id.survey_add_TVparent)).setText(survey.getLabel() + " [" + survey.getId() + "]");
                ((TextView) m_dialog.findViewById(R.id.survey_add_TVparent)).setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getFeatureDrawable(getContext(), survey, 0, false), null, null, null);
            }
            // Restores the photo on a rebuilt dialog; when photoBitmap is null, the layout's own
            // image is left in place.
            if(m_dialog.findViewById(R.id.survey_add_new_IV_picture) != null && photoBitmap != null) {
                ((ImageView) m_dialog.findViewById(R.id.survey_add_new_IV_picture)).setImageBitmap(photoBitmap);
            }
        }
    }

    public final void setupPhotoButton() {
        // The photo button opens the menu for camera, gallery or no photo.
        m_dialog.findViewById(R.id.survey_add_new_FAB_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoMenu(view);
            }
        });
    }
}
