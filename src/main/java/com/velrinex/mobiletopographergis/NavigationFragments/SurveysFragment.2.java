/*
 * Shows the survey list in a RecyclerView and opens dialog fragments to create, edit, delete, add
 * to or remove from a survey, taking their results back through listener callbacks that mostly
 * show toasts. Each dialog gets a string tag, and the callbacks match on it to decide what to do
 * next. requestData asks MyApplication.dataManager for a refresh and raises pendingRequestForData;
 * displaySurveys later gets the list, lowers the flag and rebinds the adapter. Export goes in
 * steps: showExportSurvey records the index, onExport opens a create-document chooser, the chosen
 * URI is stored and a survey tree is requested, and exportToUri finally starts the export.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.a;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.DialogFragments.AddAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddSubsurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChooseParentDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.CreateSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.DeleteSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import java.util.ArrayList;
import java.util.Calendar;
import unnamed.AbstractEntity;
import unnamed.ActivityLauncher;
import unnamed.AppSettings;
import unnamed.Entity;
import unnamed.Feature;
import unnamed.MapUtils;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.Survey2;
import unnamed.SurveyListAdapter;
import unnamed.SurveyUnit;

public class SurveysFragment extends Fragment implements CreateSurveyFragment.SurveyCreateListener,
        DeleteSurveyFragment.DeleteConfirmListener,
        EditSurveyFragment.SurveyEditListener,
        AddSubsurveyFragment.SurveyAddListener,
        RemoveObjectFragment.ObjectRemoveListener,
        AddEntityFragment.EntityAddListener,
        AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener,
        AddAreaFragment.AreaAddListener,
        ChooseParentDialogFragment.ParentChooseListener,
        ExportFileTypeFragment.ExportListener {

    public RecyclerView surveyList; //the RecyclerView displaying the list of surveys
    public SurveyListAdapter adapter; //the adapter to bind survey objects to the RecyclerView
    public LinearLayoutManager layoutManager; //the layout manager to control the layout of the RecyclerView
    /**
     * Export type code (1 to 6, the same codes listed at exportToUri), set in onExport and saved
     * under "filetypeToExport".
     */
    public int exportFileType;
    /**
     * Loaded in m2; onExport reads exportFolderUri from it as the chooser's starting location, so
     * it must be loaded before an export is chosen.
     */
    public AppSettings messageHelper;
    public a exportLoadingDialog;
    /**
     * When set, its onListChanged is called at the end of onViewCreated.
     */
    public SurveyActionListener listener;
    /**
     * Read as surveys.get(selectedSurvey) once a destination is picked, so it must still be a
     * valid index into the current list at that moment.
     */
    public int selectedSurvey = 0; //index of the survey chosen for export
    public boolean showSurveysCounter = true; //show a toast with the number of loaded surveys
    /**
     * True from a requestData call that reached dataManager until displaySurveys runs; it drives
     * the loading layout in m2, onViewCreated and displaySurveys.
     */
    public boolean pendingRequestForData = false;
    /**
     * Raw list whose items are cast to Survey2 when exporting; the adapter is built from this list
     * and is handed each replacement through setSurveys.
     */
    public ArrayList surveys = new ArrayList<>(); //initialize an empty list of surveys
    /**
     * Default name: four-digit year, two-digit month and two-digit day joined by hyphens, then
     * ".pts"; saved under "filename".
     */
    public String exportFileName = String.format("%1$tY-%<tm-%<td", Calendar.getInstance())+".pts";
    /**
     * Destination picked in the file chooser, kept here while the survey tree is requested and
     * saved under "uriToExport".
     */
    public Uri exportUri = null;
    /**
     * Works with exportInProgress2 in the back-key listener: exportToUri sets this false and the
     * other true, so one back press is swallowed.
     */
    public boolean exportInProgress = false;
    public boolean exportInProgress2 = false;
    /**
     * Starts null; onExport calls configure and launch2 on it, so it must be assigned before a
     * file type result arrives.
     */
    public ActivityLauncher fileChooser = null;

    /**
     * Callbacks to the host; onViewCreated calls onListChanged once the list view is set up.
     */
    public interface SurveyActionListener {
        void onSurveyClick(long surveyId, View view);
        void onSurveyLongClick(long surveyId, View view);
        void onSurveyMenuClick(long surveyId, View view);
        void onListChanged();
    }

    public final void showChoosePointParent(Survey2 surveyToAddPointTo) {
        // The tag passed here comes back in onResult, which opens AddPointFragment with the chosen
        // parent cast to Shape.
        ChooseParentDialogFragment.newInstance(surveyToAddPointTo, 3, 2, false, "SurveysFragment.addNewPointRequest").O3(M0(), "SurveysFragment.ChooseParentDialogFragment");
    }

    public final void showChooseShapeParent(Survey2 surveyToAddShapeTo) {
        // Result comes back through onResult under "addNewShapeRequest", where the chosen parent
        // is cast to Entity.
        ChooseParentDialogFragment.newInstance(surveyToAddShapeTo, 2, 0, false, "SurveysFragment.addNewShapeRequest").O3(M0(), "SurveysFragment.ChooseParentDialogFragment");
    }

    public final void showChooseSubsurveyParent(Survey2 surveyToAddSubsurveyTo) {
        // Result comes back through onResult under "addNewSubsurveyRequest", where the chosen
        // parent is cast to SurveyUnit.
        ChooseParentDialogFragment.newInstance(surveyToAddSubsurveyTo, 0, 0, false, "SurveysFragment.addNewSubsurveyRequest").O3(M0(), "SurveysFragment.ChooseParentDialogFragment");
    }

    public final void showCreateSurvey() {
        // Opened from the add-survey button's click listener.
        CreateSurveyFragment.newInstance("SurveysFragment.CreateSurveyFragment").O3(M0(), "CreateSurveyFragment");
    }

    @Override
    public void m2() {
        super.m2();
        // Shows the loading layout again if a refresh was still pending.
        setLoadingVisible(pendingRequestForData);

        // Settings are reloaded every time this runs, so a changed export folder is picked up
        // before the next export.
        messageHelper = MapUtils.loadSettings(N0());

        // A view only receives key events while focused; being focusable in touch mode lets it
        // take focus without a hardware keyboard.
        u1().setFocusableInTouchMode(true);
        u1().requestFocus();
    }

    public final void showDeleteSurvey(Survey2 surveyToDelete) {
        DeleteSurveyFragment.newInstance(surveyToDelete, "SurveysFragment.DeleteSurveyFragment").O3(M0(), "DeleteSurveyFragment");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the export selection and loading state under fixed keys; any code reading the
        // bundle back must use the same key strings.
        outState.putInt("selectedSurvey", selectedSurvey);
        outState.putBoolean("showSurveysCounter", showSurveysCounter);
        outState.putBoolean("pendingRequestForData", pendingRequestForData);
        outState.putString("filename", exportFileName);
        outState.putParcelable("uriToExport", exportUri);
        outState.putInt("filetypeToExport", exportFileType);
    }

    //export the selected survey in the selected format to the selected storage location
    public final void exportToUri(final Survey surveyToExport, Uri theUri, int format) { //format: 1:txt, 2:csv, 3:kml, 4:gpx, 5:dxf, 6:zip
        final int selectedFormat = format;
        // CSV (format 2) goes to the delimiter dialog first instead of starting the export here.
        if(format == 2) {
            showExportDelimiterDialog(surveyToExport, theUri, format);
        } else {
            // Sets the flag pair the back-key listener checks, so the first back release during
            // this export is swallowed.
            exportInProgress = false;
            exportInProgress2 = true;
            new ExportTask(surveyToExport, selectedFormat, 0).execute(new Uri[]{theUri});
        }
    }

    //display a notification based on the result of the survey edit dialog
    @Override
    public void onDialogResult(int result, SurveyUnit unit, String tag) {
        // Only results tagged "SurveysFragment.EditSurvey", the tag showEditSurvey uses, are
        // handled; 0 means saved, -2 means cancelled, and any other code shows nothing.
        if(tag.equals("SurveysFragment.EditSurvey")) {
            if (result == 0) {
                MapUtils.showToastText(N0(), R.drawable.survey_dark, q1(R.string.surveyupdated), Toast.LENGTH_LONG);
            }
            else if (result == -2) { //notification for survey edit cancel
                MapUtils.showToastResource(N0(), R.drawable.survey_dark, R.string.surveyupdatecancelled, Toast.LENGTH_LONG);
            }
        }
    }

    public final void showEditSurvey(Survey2 surveyToEdit) {
        EditSurveyFragment.newInstance(surveyToEdit, false, "SurveysFragment.EditSurvey").O3(M0(), "EditSurveyFragment");
    }

    public final void showExportSurvey(int whichSurvey) {
        // Stored because the file chooser's callback later looks up the survey by this index.
        selectedSurvey = whichSurvey;
        ((MainActivity) G0()).o1().k();
        // The chosen file type comes back through onExport.
        ExportFileTypeFragment.newInstance(j1().getString(R.string.exportsurvey), 1, "SurveysFragment.ExportSurvey").O3(M0(), "ExportFileTypeFragment");
    }

    @Override
    public void onExport(int result, int filetype, String tag) { //process the file type chosen in the export dialog: set the MIME type and extension, then fire off ACTION_CREATE_DOCUMENT
        // A nonzero result means no type was chosen, and it is reported with the same -2 code as a
        // cancelled chooser.
        if(result == 0) {
            exportFileType = filetype;
            String extension;
            String mimeType;
            switch(filetype) {
                case 1: extension = ".txt"; mimeType = "text/plain"; break;
                case 2: extension = ".csv"; mimeType = "text/csv"; break;
                case 3: extension = ".kml"; mimeType = "application/vnd.google-earth.kml+xml"; break;
                case 4: extension = ".gpx"; mimeType = "application/gpx+xml"; break;
                case 5: extension = ".dxf"; mimeType = "image/vnd.dxf"; break;
                case 6: extension = ".zip"; mimeType = "application/zip"; break;
                default: extension = null; mimeType = null; break;
            }

            // Suggested name is year-month-day, then "S", then the extension; for type 3 it ends
            // in "S.kml". The chooser starts in the folder stored in settings.
            fileChooser.configure(10, Intent.ACTION_CREATE_DOCUMENT, String.format("%1$tY-%<tm-%<td", Calendar.getInstance())+"S"+extension, mimeType, Uri.parse(messageHelper.exportFolderUri), false, new ActivityLauncher.ResultCallback() {
                @Override
                public void onUriSelected(Uri uriSelected, int filetype) { //the user has selected a destination, so now we export to that location
                    showLoadingDialog();
                    // The URI is kept until the survey tree arrives; the request is tagged
                    // "SurveysFragment.ExportContents" so its reply can be matched to this export.
                    exportUri = uriSelected;
                    if (MyApplication.dataManager != null) {
                        MyApplication.dataManager.requestSurveyTree("SurveysFragment.ExportContents", ((Survey2) surveys.get(selectedSurvey)).getId(), true);
                    }
                }
                @Override public void onUrisSelected(Uri[] urisSelected, int filetype) {}
                @Override public void onCancelled(int filetype) {
                    // -2 is the cancel code used throughout this class's result handlers.
                    showExportResult(-2); //if the user doesn't choose a location, show notification
                }
            });
            fileChooser.launch2();
        }
        else {
            showExportResult(-2); //if the user doesn't choose a file type, show notification
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is created here, and displaySurveys calls adapter.setSurveys without a null
        // check, so the view must be created before any survey list is delivered.
        setupSurveyList();
        setupAddSurveyButton();
        setLoadingVisible(pendingRequestForData);
        // The empty-state view is shown only when the list has no surveys.
        u1().findViewById(R.id.surveys_empty).setVisibility(surveys.size()==0?View.VISIBLE : View.GONE);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //consume the back press while an export is running
                if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK
                        && !exportInProgress && exportInProgress2) {
                    // After the first swallowed press both flags are true, so the condition fails
                    // and a second back press passes through: (false, true) becomes (true, true).
                    exportInProgress = true;
                    return true;
                }
                return false;
            }
        });
        if (listener != null) {
            listener.onListChanged();
        }
    }

    //enable the floating add survey button by tie in onClick and onLongClick listeners
    public final void setupAddSurveyButton() {
        // Does nothing when there is no view yet.
        if(u1()!= null) {
            u1().findViewById(R.id.FAB_addSurvey).setEnabled(true);
            u1().findViewById(R.id.FAB_addSurvey).setClickable(true);
            u1().findViewById(R.id.FAB_addSurvey).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCreateSurvey();
                }
            });
            u1().findViewById(R.id.FAB_addSurvey).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToastResource(N0(), R.drawable.survey_dark, R.string.createnewsurvey, Toast.LENGTH_LONG);
                    // Returning false leaves the long press unconsumed, so releasing it can still
                    // fire the click listener and open the create dialog.
                    return false;
                }
            });
        }
    }

    public final void setLoadingVisible(boolean loading) {
        // Does nothing when the view or the loading layout is absent, so it can be called at any
        // point in the lifecycle.
        if(u1()!=null && u1().findViewById(R.id.LL_loadingsurveys)!=null) u1().findViewById(R.id.LL_loadingsurveys).setVisibility(loading?View.VISIBLE:View.GONE);
    }

    //display a notification based on the result of adding a subsurvey
    @Override
    public void onSurveyResult(int result, SurveyUnit parentSurvey, AbstractEntity obj, String tag) {
        // Any nonzero result counts as a cancel.
        if(result==0) MapUtils.showToastText(N0(), R.drawable.survey_dark, q1(R.string.subsurveyadded), Toast.LENGTH_LONG);
        else MapUtils.showToastResource(N0(), R.drawable.survey_dark, R.string.surveyaddsubsurveycancelled, Toast.LENGTH_LONG); //notification for subsurvey add cancel
    }

    public final void setupSurveyList() { //setup the survey list recyclerview
        surveyList = (RecyclerView) u1().findViewById(R.id.RV_surveys);
        // Lets the RecyclerView skip relayout of itself when item contents change, since its size
        // does not depend on them.
        surveyList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(N0());
        layoutManager.D2(1);
        surveyList.setLayoutManager(layoutManager);
        // The adapter is given the same list instance as surveys; later lists replace it through
        // setSurveys in displaySurveys.
        adapter = new SurveyListAdapter(N0(), surveys);
        surveyList.setAdapter(adapter);
        // Both setup calls run after the adapter is attached, and displaySurveys runs them again
        // after each new list.
        setItemClickListeners();
        setupSurveyMenus();
    }

    //display a toast tied to which object was removed and the result of the object removal
    @Override
    public void onObjectRemoved(int result, int objectType, Feature objectRemoved, AbstractEntity parentObject, String tag) {
        // The type codes match the ones the showRemove methods pass: 1 subsurvey, 2 entity, 3
        // shape, 4 point, 5 area; any other code shows nothing.
        switch(objectType) {
            case 1: {
                if (result == 0) {
                    MapUtils.showToastText(N0(), R.drawable.survey_dark, q1(R.string.subsurveyremoved), Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(N0(), R.drawable.survey_dark, R.string.surveyremovesubsurveycancelled, Toast.LENGTH_LONG);
                }
                break;
            }
            case 2: {
                if (result == 0) {
                    MapUtils.showToastText(N0(), R.drawable.entity_icon, q1(R.string.entityremoved), Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(N0(), R.drawable.entity_icon, R.string.surveyremoveentitycancelled, Toast.LENGTH_LONG);
                }
                break;
            }
            case 3: {
                if (result == 0) {
                    MapUtils.showToastText(N0(), R.drawable.shape_icon, q1(R.string.shaperemoved), Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(N0(), R.drawable.shape_icon, R.string.surveyremoveshapecancelled, Toast.LENGTH_LONG);
                }
                break;
            }
            case 4: {
                if (result == 0) {
                    MapUtils.showToastText(N0(), R.drawable.point_icon, q1(R.string.pointremoved), Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(N0(), R.drawable.point_icon, R.string.surveyremovepointcancelled, Toast.LENGTH_LONG);
                }
                break;
            }
            case 5: {
                if (result == 0) {
                    MapUtils.showToastText(N0(), R.drawable.contours, q1(R.string.arearemoved), Toast.LENGTH_LONG);
                } else {
                    MapUtils.showToastResource(N0(), R.drawable.contours, R.string.surveyremoveareacancelled, Toast.LENGTH_LONG);
                }
            }
        }
    }

    //launch the ChooseParentDialog dialog for the user to choose which object to add the new area to
    @Override
    public void showChooseAreaParent(SurveyUnit survey, String tag) {
        // Result comes back through onResult under "addNewAreaRequest", where the chosen parent is
        // cast to SurveyUnit.
        ChooseParentDialogFragment.newInstance(survey, 4, 0, false, "SurveysFragment.addNewAreaRequest").O3(M0(), "SurveysFragment.ChooseParentDialogFragment");
    }

    //receive and display the survey array as the master survey list in the MainActivity
    public final void displaySurveys(ArrayList list) {
        // Clearing the flag first hides the loading layout even if the list is empty.
        pendingRequestForData = false;
        setLoadingVisible(pendingRequestForData);
        surveys = list;
        if(showSurveysCounter) {
            // The count fills the surveysloaded string; a list of 12 formats it with 12. It is
            // shown only when requestData was last called with true.
            MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.survey_dark, ""+MyApplication.getAppContext().getString(R.string.surveysloaded, list.size()), Toast.LENGTH_LONG);
        }
        adapter.setSurveys(surveys);
        setItemClickListeners();
        setupSurveyMenus();
        if(u1()!=null) u1().findViewById(R.id.surveys_empty).setVisibility(surveys.size()==0?View.VISIBLE:View.GONE);
    }

    public final void showRemoveArea(Survey2 surveyToRemoveAreaFrom) {
        // The numeric type given to RemoveObjectFragment is the same code onObjectRemoved switches
        // on, here 5 for area.
        RemoveObjectFragment.newInstance(surveyToRemoveAreaFrom, 5, "SurveysFragment.RemoveArea").O3(M0(), "SurveysFragment.RemoveObjectFragment");
    }

    public final void showRemoveEntity(Survey2 surveyToRemoveEntityFrom) {
        RemoveObjectFragment.newInstance(surveyToRemoveEntityFrom, 2, "SurveysFragment.RemoveEntity").O3(M0(), "SurveysFragment.RemoveObjectFragment");
    }

    public final void showRemovePoint(Survey2 surveyToRemovePointFrom) {
        RemoveObjectFragment.newInstance(surveyToRemovePointFrom, 4, "SurveysFragment.RemovePoint").O3(M0(), "SurveysFragment.RemoveObjectFragment");
    }

    //the callback for the ChooseParentDialogFragment when adding a new entity
    @Override
    public void showChooseEntityParent(SurveyUnit survey, String tag) {
        // Result comes back through onResult under "addNewEntityRequest".
        ChooseParentDialogFragment.newInstance(survey, 1, 0, false, "SurveysFragment.addNewEntityRequest").O3(M0(), "SurveysFragment.ChooseParentDialogFragment");
    }

    //receive and parse the result of the ChooseParentDialog to determine which parent
    //object to add the new object to and then display the correct dialog for the user to add
    //the new sub-object
    @Override
    public void onResult(int result, SurveyUnit surveyResult, Feature featureResult, SurveyUnit survey, Entity entity, Shape shape, int action, String tag) {
        // The tag the ChooseParentDialogFragment was created with picks the branch. On result 0,
        // featureResult is cast to the parent type for that kind (SurveyUnit, Entity or Shape), so
        // a feature of another type would throw ClassCastException; the same tag is passed on to
        // the add dialog.
        if(tag.equals("SurveysFragment.addNewSubsurveyRequest")) {
            if(result == 0) {
                //user selected a parent for the new survey
                AddSubsurveyFragment.newInstance(surveyResult, (SurveyUnit) featureResult, 0, 0, tag).O3(M0(), "SurveysFragment.AddSubsurveyFragment");
            }
            else MapUtils.showToastText(N0(), R.drawable.survey_dark, q1(R.string.surveyaddsubsurveycancelled), Toast.LENGTH_LONG);
        }
        else if(tag.equals("SurveysFragment.addNewEntityRequest")) {
            if(result == 0) {
                //user selected a parent for the new entity
                AddEntityFragment.newInstance(surveyResult, (SurveyUnit) featureResult, 0, 0, null, tag).O3(M0(), "SurveysFragment.AddEntityFragment");
            }
            else MapUtils.showToastText(N0(), R.drawable.entity_icon, q1(R.string.surveyaddentitycancelled), Toast.LENGTH_LONG);
        }
        else if(tag.equals("SurveysFragment.addNewShapeRequest")) {
            if(result == 0) {
                //user selected a parent for the new shape
                AddShapeFragment.newInstance(surveyResult, (Entity) featureResult, 0, 0, tag).O3(M0(), "SurveysFragment.AddShapeFragment");
            }
            else MapUtils.showToastText(N0(), R.drawable.shape_icon, q1(R.string.surveyaddshapecancelled), Toast.LENGTH_LONG);
        }
        else if(tag.equals("SurveysFragment.addNewPointRequest")) {
            if(result == 0) {
                //user selected a parent for the new point
                AddPointFragment.newInstance(surveyResult, (Shape) featureResult, 0, 0, tag).O3(M0(), "SurveysFragment.AddPointFragment");
            }
            else MapUtils.showToastText(N0(), R.drawable.point_icon, q1(R.string.surveyaddpointcancelled), Toast.LENGTH_LONG);
        }
        else if(tag.equals("SurveysFragment.addNewAreaRequest")) {
            if(result == 0) {
                //user selected a parent for the new area
                AddAreaFragment.newInstance(surveyResult, (SurveyUnit) featureResult, 0, 0, tag).O3(M0(), "SurveysFragment.AddAreaFragment");
            }
            else MapUtils.showToastText(N0(), R.drawable.contours, q1(R.string.surveyaddareacancelled), Toast.LENGTH_LONG);
        }
    }

    public final void showRemoveShape(Survey2 surveyToRemoveShapeFrom) {
        RemoveObjectFragment.newInstance(surveyToRemoveShapeFrom, 3, "SurveysFragment.RemoveShape").O3(M0(), "SurveysFragment.RemoveObjectFragment");
    }

    public final void showRemoveSubsurvey(Survey2 surveyToRemoveSubsurveyFrom) {
        RemoveObjectFragment.newInstance(surveyToRemoveSubsurveyFrom, 1, "SurveysFragment.RemoveSubsurvey").O3(M0(), "SurveysFragment.RemoveObjectFragment");
    }

    //request that the data from the surveys list is updated in the MainActivity
    public final void requestData(boolean showCounters) {
        // Recorded first so displaySurveys knows whether to toast, even when no request can be
        // sent.
        showSurveysCounter = showCounters;
        // Without a dataManager nothing is requested and the loading layout stays as it was.
        if(MyApplication.dataManager!=null) {
            MyApplication.dataManager.requestRefresh("SurveysFragment.requestData");
            pendingRequestForData = true;
            setLoadingVisible(pendingRequestForData);
        }
    }
}
