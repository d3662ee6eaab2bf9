/*
 * Runs a survey details screen that opens dialogs to add, edit, remove and import the subsurveys,
 * entities, shapes, points and areas of a survey, and reports each outcome with a toast. Each
 * dialog gets a request message made of TAG, a dot and an action name. The listener callbacks it
 * implements receive that message back, and onResult splits it to send a chooser's result on to
 * the matching add dialog. An import runs from a chosen parent survey, where importType limits the
 * allowed entity type, to handleImportResult, which checks the file's geometry before opening
 * GetImportParametersFragment. Public static bridge methods let listeners and runnables reach its
 * members and flags.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.velrinex.mobiletopographergis.CustomViews.FabWithMenu;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.DialogFragments.AddAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddSubsurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChooseParentDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChoosePositionDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetGnssPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectObjectFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import java.util.ArrayList;

import unnamed.ActivityLauncher;
import unnamed.Area;
import unnamed.BackoffPolicy;
import unnamed.DetailsListAdapter;
import unnamed.Entity;
import unnamed.EntityShapeNode;
import unnamed.GnssUtils;
import unnamed.JobPolicy;
import unnamed.Note;
import unnamed.Record;
import unnamed.Shape;
import unnamed.ShapefileGroup;
import unnamed.Survey;
import unnamed.TextFileChecker;
import unnamed.TrackerSettings;

/**
 * Receives the results of the dialogs it opens through the listener interfaces it implements. Each
 * callback tests an action or mode code, then either opens the next dialog or shows a toast. Its
 * state sits in public fields, so the static bridges below can read and change it.
 */
public class SurveyDetailsFragment extends Fragment implements
        AddSubsurveyFragment.SurveyAddListener,
        AddEntityFragment.EntityAddListener,
        AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener,
        AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.ObjectRemoveListener,
        ChooseParentDialogFragment.ParentChooseListener,
        ChoosePositionDialogFragment.ChoosePositionListener,
        SelectObjectFragment.ObjectSelectListener,
        EditSurveyFragment.SurveyEditListener,
        EditEntityFragment.EntityEditListener,
        EditShapeFragment.ShapeEditListener,
        EditPointFragment.PointEditListener,
        EditAreaFragment.AreaEditListener,
        GetGnssPointFragment.GnssPointListener,
        GetImportParametersFragment.ImportParametersListener,
        WindowView.WindowViewListener {

    /**
     * Prefix of each dialog tag and request message. It holds no dot, and onResult depends on
     * that: splitting a message on dots must leave TAG whole as the first part.
     */
    public static final String TAG = "SurveyDetailsFragment";
    /**
     * Host callback. When it is set, onBack is invoked at the start of onViewCreated; when it is
     * null, that call is skipped.
     */
    public Callback listener;

    /**
     * Node handed to bindSurvey while the view is created.
     */
    public EntityShapeNode survey;

    /**
     * Of these two methods, only onBack is called in this class, from onViewCreated.
     */
    public interface Callback {
        void onItemSelected(long id);

        void onBack();
    }

    public long selectedId = -1;

    /**
     * When true, onViewCreated expands window index 1 before any view is bound. setEditMode
     * changes it.
     */
    public boolean editMode = false;

    /**
     * Read by other code through isMeasuring.
     */
    public boolean measuring = false;
    /**
     * These three hold the survey, entity and parent shape chosen for a new GNSS point. onResult
     * sets all three together, just before choosePositionForPoint runs.
     */
    public Survey currentSurvey=null;
    public Entity currentEntity=null;
    public Shape measuringParentShape=null;

    public final ArrayList shapeList= new ArrayList<>();
    /**
     * Records whether animateViewVisibility last showed or hid its view. It changes when an
     * animation starts, not when it ends. onViewCreated passes it to setFabMenuVisible to restore
     * that state.
     */
    public boolean backgroundBlured=false;
    /**
     * Kind of import, 0 to 3. It picks the single allowed entity type in onResult (0 gives 1, up
     * to 3 gives 4). It also picks the geometry required of a shapefile in handleImportResult and
     * the type handed to GetImportParametersFragment.
     */
    public int importType=0;
    /**
     * Survey chosen as the import destination in the addImportEntityRequest result. Other code
     * reads it through getImportSurvey.
     */
    public Survey importSurvey;

    /**
     * Flag exposed to other code through isCancelling and setCancelling.
     */
    public boolean cancelling=false;

    public TrackerSettings adapter;
    public DetailsListAdapter detailsAdapter;
    public ActivityLauncher filePicker=null;
    public LinearLayoutManager layoutManager2;

    /**
     * Deferred call to applyWindowExpansion with a fixed expand flag and window index. As an inner
     * class, it always acts on the fragment instance that created it, through the static bridge.
     */
    public class ProgressRunnable implements Runnable {
        public final boolean expand;
        public final int windowView;
        public ProgressRunnable(boolean expand, int index){
            this.expand=expand;
            windowView = index;
        }

        @Override
        public void run() {
            SurveyDetailsFragment.callApplyWindowExpansion(SurveyDetailsFragment.this, expand, windowView);
        }

    }

    @Override
    public void onRequestConfirmed(BackoffPolicy policy, String message) {
        // A confirmed request moves on to chooseParentForPoint only when its message is exactly
        // TAG followed by .addNewGNSSPointRequest; other messages are ignored. A null message
        // throws NullPointerException.
        if (message.equals(TAG + ".addNewGNSSPointRequest")) {
            chooseParentForPoint();
        }
    }

    /**
     * Builds the screen in a fixed order. Views are bound first, then the adapter, lists and
     * layout manager are set up, and only then is the survey bound. The button menu, toolbar,
     * observers and button state come after that. The stored blur state is applied again, and
     * runAfterFirstDraw is called last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host gets onBack before any view of this fragment is set up.
        if (listener != null) {
            listener.onBack();
        }

        // Edit mode expands window index 1 before bindViews runs.
        if (editMode) applyWindowExpansion(true, 1);
        bindViews(view);
        setupAdapter();
        populateLists();
        setupLayoutManager();
        bindSurvey(survey);
        setupFabMenu();
        bindToolbarMenu();
        setupObservers();
        refreshFabState();
        setFabMenuVisible(backgroundBlured);
        runAfterFirstDraw();
    }

    /**
     * The five parent choosers differ only in the two numbers they pass and the request suffix
     * they use. Only the point chooser passes 2 as its second number. Once a parent is picked,
     * onResult switches on that suffix to open the matching add dialog.
     */
    public final void showSubsurveyParentChooser(Survey currentSurvey) {
        ChooseParentDialogFragment.newInstance(currentSurvey,
                        0,
                        0,
                        false,
                        TAG + ".addNewSubsurveyRequest")
                .show(M0(), TAG + ".ChooseParentDialogFragment");
    }

    public final void showEntityParentChooser(Survey currentSurvey){
        ChooseParentDialogFragment.newInstance(currentSurvey,
                1,
                0,
                false,
                TAG + ".addNewEntityRequest")
                .show(M0(), TAG + ".ChooseParentDialogFragment");
    }

    public final void showShapeParentChooser(Survey currentSurvey){
        ChooseParentDialogFragment.newInstance(currentSurvey,
                2,
                0,
                false,
                TAG + ".addNewShapeRequest")
                .show(M0(), TAG + ".ChooseParentDialogFragment");
    }

    public final void showPointParentChooser(Survey currentSurvey){
        ChooseParentDialogFragment.newInstance(currentSurvey,
                3,
                2,
                false,
                TAG + ".addNewPointRequest")
                .show(M0(), TAG + ".ChooseParentDialogFragment");
    }


    public final void showAreaParentChooser(Survey currentSurvey){
        ChooseParentDialogFragment.newInstance(currentSurvey,
                4,
                0,
                false,
                TAG + ".addNewAreaRequest")
                .show(M0(), TAG + ".ChooseParentDialogFragment");
    }

    @Override
    public void onSurveyResult(int action, Survey survey, JobPolicy policy, String message) {
        // Action 0 means the subsurvey was added. Any other value, negative or positive, is
        // treated as a cancel.
        if (action == 0) {
            GnssUtils.showToastText(N0(), R.drawable.survey_dark, q1(R.string.subsurveyadded), Toast.LENGTH_LONG);
        } else {
            GnssUtils.showToastResource(N0(), R.drawable.survey_dark, R.string.surveyaddsubsurveycancelled, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onAreaSavedWithResult(int mode, Area area, Note object, String message) {
        // Modes 0, -2 and -1 each get their own toast. Any other mode shows nothing.
        if(mode==0) {
            GnssUtils.showToastText(N0(), R.drawable.contours, q1(R.string.areaupdated),Toast.LENGTH_LONG);
        } else  if(mode==-2) {
            GnssUtils.showToastText(N0(), R.drawable.contours, q1(R.string.areaupdatecancelled),Toast.LENGTH_LONG);
        } else  if(mode==-1) {
            GnssUtils.showToastText(N0(), R.drawable.contours, q1(R.string.errorupdatingarea),Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onObjectRemoved(int action, int sampleType, Record object, JobPolicy policy, String message) {
        // Object types: 1 subsurvey, 2 entity, 3 shape, 4 point, 5 area
        switch (sampleType) {
            case 1:
                if (action == 0) {
                    GnssUtils.showToastText(N0(), R.drawable.survey_dark, q1(R.string.subsurveyremoved), Toast.LENGTH_LONG);
                } else {
                    GnssUtils.showToastResource(N0(), R.drawable.survey_dark, R.string.surveyremovesubsurveycancelled, Toast.LENGTH_LONG);
                }
                break;

            case 2:
                if (action == 0) {
                    GnssUtils.showToastText(N0(), R.drawable.entity_icon, q1(R.string.entityremoved), Toast.LENGTH_LONG);
                } else {
                    GnssUtils.showToastResource(N0(), R.drawable.entity_icon, R.string.surveyremoveentitycancelled, Toast.LENGTH_LONG);
                }
                break;

            case 3:
                if (action == 0) {
                    GnssUtils.showToastText(N0(), R.drawable.shape_icon, q1(R.string.shaperemoved), Toast.LENGTH_LONG);
                } else {
                    GnssUtils.showToastResource(N0(), R.drawable.shape_icon, R.string.surveyremoveshapecancelled, Toast.LENGTH_LONG);
                }
                break;

            case 4:
                if(action == 0) {
                    GnssUtils.showToastText(N0(), R.drawable.point_icon, q1(R.string.pointremoved), Toast.LENGTH_LONG);
                } else {
                    GnssUtils.showToastResource(N0(), R.drawable.point_icon, R.string.surveyremovepointcancelled, Toast.LENGTH_LONG);
                }
                break;

            case 5:
                if(action == 0) {
                    GnssUtils.showToastText(N0(), R.drawable.contours, q1(R.string.arearemoved), Toast.LENGTH_LONG);
                } else {
                    GnssUtils.showToastResource(N0(), R.drawable.contours, R.string.surveyremoveareacancelled, Toast.LENGTH_LONG);
                }
                break;
        }
    }

    @Override
    public void onResult(int action, Survey parentSurvey, Record object, Survey child, Entity entity,
                         Shape shape, int clickType, String message)
    {

        // Routes a chooser result by the suffix its message carries. For example,
        // SurveyDetailsFragment.addNewPointRequest splits into two parts, and the first equals
        // TAG. So the addNewPointRequest case opens AddPointFragment with the chosen object cast
        // to Shape. A message from another sender, or one without a dot, returns here. A null
        // message throws NullPointerException.
        String tags[] = message.split("\\.");
        if(tags.length<2 || !tags[0].equals(TAG)) return;

        // Only tags[1] is matched, so any parts after a second dot are ignored.
        switch (tags[1]) {
            case "addNewSubsurveyRequest":
                if (action == 0) {
                    // Each cast follows the kind of parent the chooser offered. An object of
                    // another type would throw ClassCastException. The request message is passed
                    // on unchanged.
                    AddSubsurveyFragment.newInstance(parentSurvey, (Survey)object,0,0,
                                    message)
                            .show(M0(), TAG + ".AddSubsurveyFragment");
                } else {
                    GnssUtils.showToastText(N0(), R.drawable.survey_dark, q1(R.string.surveyaddsubsurveycancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addNewEntityRequest":
                if (action == 0) {
                    AddEntityFragment.newInstance(parentSurvey, (Survey)object,0,0,null,
                                    message)
                            .show(M0(), TAG + ".AddEntityFragment");
                } else {
                    GnssUtils.showToastText(N0(), R.drawable.shape_icon, q1(R.string.surveyaddshapecancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addNewShapeRequest":
                if (action == 0) {
                    AddShapeFragment.newInstance(parentSurvey, (Entity)object,0,0,
                                    message)
                            .show(M0(), TAG + ".AddShapeFragment");
                } else {
                    GnssUtils.showToastText(N0(), R.drawable.shape_icon, q1(R.string.surveyaddshapecancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addNewPointRequest":
                if (action == 0) {
                    AddPointFragment.newInstance(parentSurvey, (Shape)object,0,0,
                                    message)
                            .show(M0(), TAG + ".AddPointFragment");
                } else {
                    GnssUtils.showToastText(N0(), R.drawable.point_icon2, q1(R.string.surveyaddpointcancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addNewAreaRequest":
                if (action == 0) {
                    AddAreaFragment.newInstance(parentSurvey, (Survey)object,0,0,
                                    message)
                            .show(M0(), TAG + ".AddAreaFragment");
                } else {
                    GnssUtils.showToastText(N0(), R.drawable.shape_icon, q1(R.string.surveyaddareacancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addNewGNSSPointRequest":
                if (action == 0) {
                    // The chosen survey, entity and shape are stored first, so they are in place
                    // when choosePositionForPoint runs.
                    currentSurvey=child;
                    currentEntity=entity;
                    measuringParentShape=(Shape)object;
                    choosePositionForPoint();
                } else {
                    // On cancel, GNSS mode is switched off and the button state refreshed before
                    // the toast is shown.
                    setGnssModeActive(false);
                    refreshFabState();
                    GnssUtils.showToastText(N0(), R.drawable.point_icon2, q1(R.string.newgnsspointcancelled), Toast.LENGTH_LONG);
                }
                break;

            case "addImportEntityRequest":
                if (action == 0) {

                    // The chosen survey is kept for the later import steps and can be read through
                    // getImportSurvey.
                    importSurvey=(Survey)object;
                    int allowed[]=null;
                    // Builds a one-element array holding the allowed entity type: importType 0 to
                    // 3 maps to 1 to 4, so importType 2 gives {3}. Any other importType leaves
                    // allowed null.
                    switch (importType){
                        case 0:
                            allowed=new int[1];
                            allowed[0]= 1;
                            break;
                        case 1:
                            allowed=new int[1];
                            allowed[0]= 2;
                            break;
                        case 2:
                            allowed=new int[1];
                            allowed[0]= 3;
                            break;
                        case 3:
                            allowed=new int[1];
                            allowed[0]= 4;
                            break;
                    }
                    // Unlike the plain entity add, this call passes 3 and the allowed array.
                    AddEntityFragment.newInstance(parentSurvey, importSurvey,3,0, allowed,
                                    message)
                            .show(M0(), TAG + ".AddEntityFragment");
                } else {
                    GnssUtils.showToastText(N0(), R.drawable.ic_import, q1(R.string.surveyimportcancelled), Toast.LENGTH_LONG);
                }
                break;
            default:
                break;

        }
    }

    /**
     * The edit selectors use the same type numbering as the removal callback (2 entity, 4 point, 5
     * area). All three share the EditObject request tag.
     */
    public final void showEditAreaSelector(Survey currentSurvey) {
        SelectObjectFragment.newInstance(currentSurvey, 5, TAG + ".EditObject").show(M0(), TAG + ".SelectObjectFragment");
    }

    public final void showEditEntitySelector(Survey currentSurvey) {
        SelectObjectFragment.newInstance(currentSurvey, 2, TAG + ".EditObject").show(M0(), TAG + ".SelectObjectFragment");
    }

    public final void showEditPointSelector(Survey currentSurvey) {
        SelectObjectFragment.newInstance(currentSurvey, 4, TAG + ".EditObject").show(M0(), TAG + ".SelectObjectFragment");
    }

    @Override
    public void onAddEntityRequested(Survey parentSurvey, String message) {
        // Reopens the entity parent chooser with the caller's own message, so the result returns
        // under whatever request name the caller used.
        ChooseParentDialogFragment.newInstance(parentSurvey,
                        1,
                        0,
                        false,
                        message)
                .show(M0(), TAG + ".ChooseParentDialogFragment");
    }

    @Override
    public void onAddAreaRequested(Survey parentSurvey,String message) {
        // Reopens the area parent chooser. The request is tagged addNewAreaRequest whatever
        // message was passed in.
        ChooseParentDialogFragment.newInstance(parentSurvey,
                        4,
                        0,
                        false,
                        TAG + ".addNewAreaRequest")
                .show(M0(), TAG + ".ChooseParentDialogFragment");
    }

    public final void onImportContentsChosen(int action, int fileIndex, EntityShapeNode selected, String tag) {
        // On action 0, selected and its survey info go to MyApplication.openImportContents, so
        // selected must be non-null then. Any other action shows the import-cancelled toast.
        if (action == 0) {
            MyApplication.instance.openImportContents(TAG + "AddImportContents", selected.getSurveyInfo(), selected);
        } else {
            GnssUtils.showToastResource(N0(), R.drawable.ic_import, R.string.surveyimportcancelled, Toast.LENGTH_LONG);
        }
    }

    /**
     * Checks an import result in order and stops at the first test that matches. First comes a
     * failure (action -1), then a shapefile whose geometry does not fit importType, then a polygon
     * import from fileNumber 5. Only when none of these match does it open
     * GetImportParametersFragment.
     */
    public final void handleImportResult(int action, int totalNumber, Uri fileUri, Uri coordUri, Uri metaUri,
                                   int fileNumber, String delimiter, boolean header, int sridOption,
                                   int[] sqlColumns, int shapeType, ArrayList columns, String message) {

        // On failure, a detailed toast comes first when totalNumber is positive and fileNumber is
        // 1, 2, 5, 6 or 7. The generic import error always follows, so the user can get two
        // toasts.
        if(action == -1) {
            if(totalNumber>0) {
                switch (fileNumber) {
                    case 1:
                    case 2:
                        GnssUtils.showToastText(N0(), R.drawable.ic_import, TextFileChecker.getStatusMessage(totalNumber), Toast.LENGTH_LONG);
                        break;
                    case 6:
                    case 7: //Shapefiles
                        GnssUtils.showToastText(N0(), R.drawable.ic_import, ShapefileGroup.describeError(totalNumber), Toast.LENGTH_LONG);
                        break;
                    case 5:
                        GnssUtils.showToastText(N0(), R.drawable.ic_import, TextFileChecker.getStatusMessage(totalNumber), Toast.LENGTH_LONG);
                        break;
                }
            }

            GnssUtils.showToastResource(N0(), R.drawable.ic_import, R.string.surveyimporterror, Toast.LENGTH_LONG);

        } else if(importType==0 && fileNumber == 6 && shapeType != 0x01 && shapeType != 0x15 && shapeType != 0x0B) {
            // Reached when importType is 0, fileNumber is 6 and shapeType is none of the three
            // accepted codes. Each branch below tests its own three codes for its geometry.
            // fileNumber 7 skips these geometry tests.
            GnssUtils.showToastText(N0(), R.drawable.ic_import, q1(R.string.errorshapenotpoint), Toast.LENGTH_LONG);
        } else if(importType==1 && fileNumber == 6 && shapeType != 0x08 && shapeType != 0x1C && shapeType != 0x12) {
            GnssUtils.showToastText(N0(), R.drawable.ic_import, q1(R.string.errorshapenotmultipoint), Toast.LENGTH_LONG);
        } else if(importType==2 && fileNumber == 6 && shapeType != 0x03 && shapeType != 0x17 && shapeType != 0x0D) {
            GnssUtils.showToastText(N0(), R.drawable.ic_import, q1(R.string.errorshapenotpolyline), Toast.LENGTH_LONG);
        } else if(importType==3 && fileNumber == 6 && shapeType != 0x05 && shapeType != 0x19 && shapeType != 0x0F) {
            GnssUtils.showToastText(N0(), R.drawable.ic_import, q1(R.string.errorshapenotpolygon), Toast.LENGTH_LONG);
        } else if(importType==3 && fileNumber == 5) {
            // fileNumber 5 combined with importType 3 stops here with the DXF polygon error.
            GnssUtils.showToastText(N0(), R.drawable.ic_import, q1(R.string.dxfcannotimportpolygons), Toast.LENGTH_LONG);
        } else {
            // Maps importType to the parameters dialog type: 0, 1 and 2 give 1, 2 and 3, and any
            // other value gives 4. For example, importType 1 with fileNumber 6 and shapeType 0x08
            // passes every check and opens the dialog with type 2.
            int type;
            switch (importType){
                case 0: type=1; break;
                case 1: type=2; break;
                case 2: type=3; break;
                default: type=4; break;
            }
            GetImportParametersFragment.newInstance(type, fileUri, coordUri, metaUri, fileNumber, delimiter, header,
                    sridOption, sqlColumns, shapeType, columns,
                    message).show(M0(), "GetImportParameters");
        }
    }

    @Override
    public void onLongClick(WindowView windowView, int windowViewStateId) {
        // All windows are set to the opposite of the reported state
        int expanded = 1;
        // State 1 sets all five windows to 0; any other state, such as 0, sets them all to 1.
        if(windowViewStateId ==1){
            expanded = 0;
        }
        // When u1() returns null, no window is changed.
        if (u1() != null) {
            ((WindowView)u1().findViewById(R.id.survey_details_WVsubsurveys)).setExpanded(expanded);
            ((WindowView)u1().findViewById(R.id.survey_details_WVentities)).setExpanded(expanded);
            ((WindowView)u1().findViewById(R.id.survey_details_WVshapes)).setExpanded(expanded);
            ((WindowView)u1().findViewById(R.id.survey_details_WVpoints)).setExpanded(expanded);
            ((WindowView)u1().findViewById(R.id.survey_details_WVareas)).setExpanded(expanded);
        }
    }

    public final void collapseFabMenu(int fabId, boolean closeMenu) {
        // Does nothing when u1() is null, when the id finds no view, or when the menu is already
        // collapsed. refreshFabState runs only when closeMenu is true and a collapse actually took
        // place.
        if(u1()==null) return;
        FabWithMenu fab = (FabWithMenu) u1().findViewById(fabId);
        if (fab == null || !fab.getExpanded()) return;
        fab.setExpanded(false);
        if (closeMenu) refreshFabState();
    }

    /**
     * Only a change of visibility is animated. A GONE view asked to show fades in over 150 ms. A
     * view that is not GONE and is asked to hide fades out, then becomes GONE. A GONE view asked
     * to hide, or a non-GONE view asked to show, is left unchanged, and so is backgroundBlured.
     */
    public final void animateViewVisibility(final View view, boolean show) {
        if (view.getVisibility() == View.GONE) {
            if (show) {
                // Setting alpha to 0 before VISIBLE stops the view from flashing at full opacity
                // before the fade starts.
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
                view.animate()
                        .alpha(1f)
                        .setDuration(150)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // Sets full opacity once more when the fade-in ends.
                                view.setAlpha(1f);
                            }
                        });
                backgroundBlured = true;
            }
        } else if (!show) {
            view.animate().alpha(0f)
                    .setDuration(150)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // GONE is set only when the fade-out ends, so the view stays on screen
                            // while it fades.
                            view.setVisibility(View.GONE);
                        }
                    });
            // The flag turns false as the fade starts, before the view is actually GONE.
            backgroundBlured = false;
        }
    }

    // Static bridges to the fragment's members for listeners and runnables
    public static void callHandleViewClick(SurveyDetailsFragment fragment, View view) {
        fragment.handleViewClick(view);
    }

    public static void callCollapseFabMenu(SurveyDetailsFragment fragment, int fabId, boolean closeMenu) {
        fragment.collapseFabMenu(fabId, closeMenu);
    }

    public static void callSetFabMenuVisible(SurveyDetailsFragment fragment, boolean visible) {
        fragment.setFabMenuVisible(visible);
    }

    /**
     * Reads the measuring flag for code that holds only a fragment reference.
     */
    public static boolean isMeasuring(SurveyDetailsFragment fragment) {
        return fragment.measuring;
    }

    public static void callSetGnssModeActive(SurveyDetailsFragment fragment, boolean active) {
        fragment.setGnssModeActive(active);
    }

    public static void callShowSubsurveyParentChooser(SurveyDetailsFragment fragment, Survey survey) {
        fragment.showSubsurveyParentChooser(survey);
    }

    public static void callShowEntityParentChooser(SurveyDetailsFragment fragment, Survey survey) {
        fragment.showEntityParentChooser(survey);
    }

    public static void callShowShapeParentChooser(SurveyDetailsFragment fragment, Survey survey) {
        fragment.showShapeParentChooser(survey);
    }

    public static void callShowPointParentChooser(SurveyDetailsFragment fragment, Survey survey) {
        fragment.showPointParentChooser(survey);
    }

    public static void callShowAreaParentChooser(SurveyDetailsFragment fragment, Survey survey) {
        fragment.showAreaParentChooser(survey);
    }

    public static void callShowRemoveSubsurveySelector(SurveyDetailsFragment fragment, Survey survey) {
        fragment.showRemoveSubsurveySelector(survey);
    }

    /**
     * Sets editMode and returns the same value, so the call can sit inside an expression.
     */
    public static boolean setEditMode(SurveyDetailsFragment fragment, boolean editMode) {
        fragment.editMode = editMode;
        return editMode;
    }

    public static void callShowRemoveEntitySelector(SurveyDetailsFragment fragment, Survey survey) {
        fragment.showRemoveEntitySelector(survey);
    }

    public static void callShowRemoveShapeSelector(SurveyDetailsFragment fragment, Survey survey) {
        fragment.showRemoveShapeSelector(survey);
    }

    public static void callShowRemovePointSelector(SurveyDetailsFragment fragment, Survey survey) {
        fragment.showRemovePointSelector(survey);
    }

    public static void callShowRemoveAreaSelector(SurveyDetailsFragment fragment, Survey survey) {
        fragment.showRemoveAreaSelector(survey);
    }

    public static void callShowEditSubsurveySelector(SurveyDetailsFragment fragment, Survey survey) {
        fragment.showEditSubsurveySelector(survey);
    }

    public static void callShowEditEntitySelector(SurveyDetailsFragment fragment, Survey survey) {
        fragment.showEditEntitySelector(survey);
    }

    public static void callShowEditShapeSelector(SurveyDetailsFragment fragment, Survey survey) {
        fragment.showEditShapeSelector(survey);
    }

    public static void callShowEditPointSelector(SurveyDetailsFragment fragment, Survey survey) {
        fragment.showEditPointSelector(survey);
    }

    public static void callShowEditAreaSelector(SurveyDetailsFragment fragment, Survey survey) {
        fragment.showEditAreaSelector(survey);
    }

    /**
     * ProgressRunnable reaches applyWindowExpansion through this bridge.
     */
    public static void callApplyWindowExpansion(SurveyDetailsFragment fragment, boolean expand, int index) {
        fragment.applyWindowExpansion(expand, index);
    }

    public static void callHandleSurveyAction(SurveyDetailsFragment fragment, Survey survey, int action) {
        fragment.handleSurveyAction(survey, action);
    }

    public static void callRequestImport(SurveyDetailsFragment fragment) {
        fragment.requestImport();
    }

    public static void callRequestExport(SurveyDetailsFragment fragment) {
        fragment.requestExport();
    }

    public static void callShowImportDialog(SurveyDetailsFragment fragment, Uri fileUri, String tag) {
        fragment.showImportDialog(fileUri, tag);
    }

    public static boolean isCancelling(SurveyDetailsFragment fragment) {
        return fragment.cancelling;
    }

    /**
     * Sets the cancelling flag and returns the value passed in.
     */
    public static boolean setCancelling(SurveyDetailsFragment fragment, boolean cancelling) {
        fragment.cancelling = cancelling;
        return cancelling;
    }

    /**
     * Passes every argument unchanged and in the same order to handleImportResult.
     */
    public static void callHandleImportResult(SurveyDetailsFragment fragment, int action, int totalNumber, Uri fileUri,
            Uri coordUri, Uri metaUri, int fileNumber, String delimiter, boolean header, int sridOption,
            int[] sqlColumns, int shapeType, ArrayList columns, String message) {
        fragment.handleImportResult(action, totalNumber, fileUri, coordUri, metaUri, fileNumber, delimiter, header,
                sridOption, sqlColumns, shapeType, columns, message);
    }

    public static Survey getImportSurvey(SurveyDetailsFragment fragment) {
        return fragment.importSurvey;
    }

    public static DetailsListAdapter getDetailsAdapter(SurveyDetailsFragment fragment) {
        return fragment.detailsAdapter;
    }

    /**
     * Returns the TrackerSettings held in the field named adapter, not detailsAdapter.
     */
    public static TrackerSettings getAdapter(SurveyDetailsFragment fragment) {
        return fragment.adapter;
    }

    public static void callBindSurvey(SurveyDetailsFragment fragment, EntityShapeNode survey) {
        fragment.bindSurvey(survey);
    }

    /**
     * Lets other code read the importType chosen for the current import.
     */
    public static int getImportType(SurveyDetailsFragment fragment) {
        return fragment.importType;
    }

}
