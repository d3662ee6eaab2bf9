/*
 * Shows one survey's details as five lists (subsurveys, entities, shapes, points, areas) and acts
 * as the listener for the add, edit, remove, GNSS and import dialogs it opens. R1 registers
 * dataListener with the DataManager and calls requestSurveyData, which marks a request pending and
 * shows progress; setSurvey, given a survey, refills the five lists and redraws adapters, titles
 * and bottom bar. A GNSS point is added in steps: a parent is chosen, the measuring fields hold
 * that parent and position, and onGnssPointResult opens the point editor or clears the measuring
 * state. An import starts from onEntityAddResult, which builds importEntity, prepares filePicker
 * and sends the picked files to importCsv or an ImportTask by extension.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import unnamed.SurveyUnit;
import unnamed.AppSettings;
import unnamed.AbstractEntity;
import unnamed.PointGroupItem;
import unnamed.MapUtils;
import unnamed.Survey;
import unnamed.PlacedEntity;
import unnamed.Entity;
import unnamed.ActivityLauncher;
import unnamed.Point2;
import unnamed.DataManager;
import unnamed.TwoLineAdapter;
import unnamed.SurveyEntity;
import unnamed.Shape;
import unnamed.Attribute;

public class SurveyDetailsFragment extends Fragment implements AddSubsurveyFragment.SubsurveyAddListener, AddEntityFragment.EntityAddListener,
        AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener,
        ChooseParentDialogFragment.ParentChooseListener, ChoosePositionDialogFragment.ChoosePositionListener, SelectObjectFragment.ObjectSelectListener,
        EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener,
        EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener, GetGnssPointFragment.GnssPointListener,
        GetImportParametersFragment.ImportParametersListener, WindowView.WindowViewListener {

    public static final String TAG = "SurveyDetailsFragment";

    public TwoLineAdapter entitiesAdapter;
    public TwoLineAdapter shapesAdapter;
    public LinearLayoutManager layoutManager;
    public TwoLineAdapter pointsAdapter;
    public TwoLineAdapter areasAdapter;
    public Callback listener;
    public Survey survey;
    public SurveyEntity importEntity;
    public SurveyUnit importSurvey;
    public AppSettings settings;
    public TwoLineAdapter subsurveysAdapter;

    /**
     * -1 is the value kept when neither the arguments nor the saved state supply a survey id.
     */
    public long surveyId = -1L;
    /**
     * Set to true by requestSurveyData. When R1 restores saved state with this still true, it
     * sends no second request.
     */
    public boolean pendingRequestForData = false;
    /**
     * The five measuring fields keep a GNSS point's parent and insert position between dialogs,
     * and onGnssPointResult hands them to EditPointFragment. R1 restores them under bundle keys
     * that differ from the field names ("measuringParentDBRSurvey",
     * "measuringPositionIntoParent"), so the key strings are what must match.
     */
    public boolean measuring = false;
    public SurveyUnit measuringParentSurvey = null;
    public Entity measuringParentEntity = null;
    public Shape measuringParentShape = null;
    public int measuringPosition = -1;

    /**
     * These raw lists are cleared and then refilled by setSurvey every time a non-null survey is
     * set. That way a survey given twice does not leave duplicate items.
     */
    public final ArrayList subsurveyList = new ArrayList<>();
    public final ArrayList entityList = new ArrayList<>();
    public final ArrayList shapeList = new ArrayList<>();
    public final ArrayList pointList = new ArrayList<>();
    public final ArrayList areaList = new ArrayList<>();

    /**
     * Absolute path of the temp file that requestPhoto makes for the camera. R1 restores it from
     * saved state.
     */
    public String tempPhotoPath = null;
    public boolean backgroundBlured = false;
    public boolean bottomBarHidden = false;
    public int importType = 0;
    /**
     * Reset to false through setCancelling just before each ImportTask starts.
     */
    public boolean cancelling = false;
    /**
     * Created in R1. The import branch of onEntityAddResult calls prepare and launch on it, so it
     * must exist before that result arrives.
     */
    public ActivityLauncher filePicker = null;

    public interface Callback {
        void onBack();

        void onItemSelected(long id);
    }

    /**
     * Holds a show flag and a mode so that the static applyProgress call can run later, as a
     * Runnable, against this fragment.
     */
    public class ProgressRunnable implements Runnable {
        public final boolean show;
        public final int mode;

        public ProgressRunnable(boolean show, int mode) {
            this.show = show;
            this.mode = mode;
        }

        @Override
        public void run() {
            SurveyDetailsFragment.applyProgress(SurveyDetailsFragment.this, show, mode);
        }
    }

    /**
     * Reads all ten counts once, then writes titles in the form "label: direct   (nested)". For
     * example, 3 direct and 7 nested subsurveys give "Subsurveys: 3   (7)", while 3 direct and 0
     * nested give just "Subsurveys: 3". Nothing is written while survey or u1() is null.
     */
    public final void updateWindowTitles() {
        Survey currentSurvey = survey;
        if (currentSurvey != null) {
            int subsurveyCount = currentSurvey.getSubsurveyCount();
            int nestedSubsurveyCount = survey.getNestedSubsurveyCount();
            int entityCount = survey.getEntityCount();
            int nestedEntityCount = survey.getNestedEntityCount();
            int shapeCount = survey.getShapeCount();
            int nestedShapeCount = survey.getNestedShapeCount();
            int pointCount = survey.getPointCount();
            int nestedPointCount = survey.getNestedPointCount();
            int areaCount = survey.getAreaCount();
            int nestedAreaCount = survey.getNestedAreaCount();
            if (u1() != null) {
                ((Toolbar) u1().findViewById(R.id.survey_details_TBsurveyheader)).setTitle(survey.getInfo().getName());
                ((TextView) u1().findViewById(R.id.survey_details_TVcreated)).setText("" + survey.getInfo().getCreated());
                ((TextView) u1().findViewById(R.id.survey_details_TVmodified)).setText("" + survey.getInfo().getModified());

                ((WindowView) u1().findViewById(R.id.survey_details_WVsubsurveys)).setTitle(j1().getString(R.string.subsurveys) + ": "
                        + subsurveyCount + (nestedSubsurveyCount == 0 ? "" : "   (" + nestedSubsurveyCount + ")"));
                // A window whose size is 1 drops to size 0 when its direct count is 0. Any other
                // size is left as it is.
                if (((WindowView) u1().findViewById(R.id.survey_details_WVsubsurveys)).getSize() == 1 && subsurveyCount == 0) {
                    ((WindowView) u1().findViewById(R.id.survey_details_WVsubsurveys)).setSize(0);
                }

                ((WindowView) u1().findViewById(R.id.survey_details_WVentities)).setTitle(j1().getString(R.string.entities) + ": "
                        + entityCount + (nestedEntityCount == 0 ? "" : "   (" + nestedEntityCount + ")"));
                if (((WindowView) u1().findViewById(R.id.survey_details_WVentities)).getSize() == 1 && entityCount == 0) {
                    ((WindowView) u1().findViewById(R.id.survey_details_WVentities)).setSize(0);
                }

                ((WindowView) u1().findViewById(R.id.survey_details_WVshapes)).setTitle(j1().getString(R.string.shapes) + ": "
                        + shapeCount + (nestedShapeCount == 0 ? "" : "   (" + nestedShapeCount + ")"));
                if (((WindowView) u1().findViewById(R.id.survey_details_WVshapes)).getSize() == 1 && shapeCount == 0) {
                    ((WindowView) u1().findViewById(R.id.survey_details_WVshapes)).setSize(0);
                }

                ((WindowView) u1().findViewById(R.id.survey_details_WVpoints)).setTitle(j1().getString(R.string.points) + ": "
                        + pointCount + (nestedPointCount == 0 ? "" : "   (" + nestedPointCount + ")"));
                if (((WindowView) u1().findViewById(R.id.survey_details_WVpoints)).getSize() == 1 && pointCount == 0) {
                    ((WindowView) u1().findViewById(R.id.survey_details_WVpoints)).setSize(0);
                }

                ((WindowView) u1().findViewById(R.id.survey_details_WVareas)).setTitle(j1().getString(R.string.contours_areas) + ": "
                        + areaCount + (nestedAreaCount == 0 ? "" : "   (" + nestedAreaCount + ")"));
                if (((WindowView) u1().findViewById(R.id.survey_details_WVareas)).getSize() == 1 && areaCount == 0) {
                    ((WindowView) u1().findViewById(R.id.survey_details_WVareas)).setSize(0);
                }
            }
        }
    }

    @Override
    public void onGnssPointResult(int i, Point2 point2, String s) {
        // Result codes: 0 opens the point editor for the new point, -2 means cancelled and -1
        // means error. Any other code does nothing.
        if (i == 0) {
            // Measuring is not cleared in this branch, because the measuring fields are still in
            // use as the editor's parent and position.
            EditPointFragment.newInstance(survey, measuringParentSurvey, measuringParentEntity, measuringParentShape, point2,
                    measuringPosition, false, q1(R.string.edit_point), TAG + ".NewGNSSPointDetails")
                    .O3(M0(), TAG + ".EditPointFragment");
            MapUtils.showToastText(N0(), R.drawable.satellite, q1(R.string.newgnsspointadded), 1);
        } else if (i == -2) {
            MapUtils.showToastText(N0(), R.drawable.satellite, q1(R.string.newgnsspointcancelled), 1);
            // Both failure branches turn measuring off first and then call restoreAfterMeasuring.
            setMeasuring(false);
            restoreAfterMeasuring();
        } else if (i == -1) {
            MapUtils.showToastText(N0(), R.drawable.satellite, q1(R.string.erroraddingnewgnsspoint), 1);
            setMeasuring(false);
            restoreAfterMeasuring();
        }
    }

    /**
     * A null survey is ignored and the current one stays. Every list is cleared before its collect
     * call, and each collect gets "" as its string argument.
     */
    public final void setSurvey(Survey newSurvey) {
        if (newSurvey != null) {
            survey = newSurvey;
            subsurveyList.clear();
            survey.collectSubsurveys(subsurveyList, "");
            entityList.clear();
            survey.collectEntities(entityList, "");
            shapeList.clear();
            survey.collectShapes(shapeList, "");
            pointList.clear();
            survey.collectPoints(pointList, "");
            areaList.clear();
            survey.collectAreas(areaList, "");
            refreshAll();
        }
    }

    /**
     * Registers dataListener before any request is made; W1 removes it. With no saved bundle, it
     * reads surveyId from L0() (default -1) and requests the data. With a saved bundle, it
     * restores every saved field and requests again only if no request was pending. It then
     * restores the dialogs, loads settings and creates filePicker.
     */
    @Override
    public void R1(Bundle bundle) {
        super.R1(bundle);
        o3(true);
        DataManager dataManager = MyApplication.dataManager;
        if (dataManager != null) {
            dataManager.addListener(dataListener);
        }
        if (bundle == null) {
            surveyId = L0().getLong("surveyId", -1L);
            requestSurveyData();
        } else {
            surveyId = bundle.getLong("surveyId", surveyId);
            // Each getter is given the field's current value as its default, so a key missing from
            // the bundle leaves the field's initial value unchanged.
            pendingRequestForData = bundle.getBoolean("pendingRequestForData", pendingRequestForData);
            measuring = bundle.getBoolean("measuring", measuring);
            measuringParentSurvey = (SurveyUnit) bundle.getParcelable("measuringParentDBRSurvey");
            measuringParentEntity = (Entity) bundle.getParcelable("measuringParentDBREntity");
            measuringParentShape = (Shape) bundle.getParcelable("measuringParentDBRShape");
            measuringPosition = bundle.getInt("measuringPositionIntoParent", measuringPosition);
            tempPhotoPath = bundle.getString("tempPhotoPath", tempPhotoPath);
            backgroundBlured = bundle.getBoolean("backgroundBlured", backgroundBlured);
            bottomBarHidden = bundle.getBoolean("bottomBarHidden", bottomBarHidden);
            importType = bundle.getInt("importType", importType);
            importSurvey = (SurveyUnit) bundle.getParcelable("importDBRSurvey");
            importEntity = (SurveyEntity) bundle.getParcelable("importDBEntity");
            cancelling = bundle.getBoolean("cancelling", cancelling);
            if (!pendingRequestForData) {
                requestSurveyData();
            }
        }
        restoreDialogs();
        settings = MapUtils.getSettings(G0());
        filePicker = new ActivityLauncher(this);
        if (G0() != null && ((MainActivity) G0()).o1() != null) {
            ((MainActivity) G0()).o1().k();
        }
    }

    /**
     * Does nothing while u1() is null. Otherwise it refreshes all five adapters and then updates
     * the window titles and the bottom bar.
     */
    public final void refreshAll() {
        if (u1() != null) {
            subsurveysAdapter.refresh();
            entitiesAdapter.refresh();
            shapesAdapter.refresh();
            pointsAdapter.refresh();
            areasAdapter.refresh();
            updateWindowTitles();
            updateBottomBar();
        }
    }

    /**
     * The remove methods differ only in the code and tag they give RemoveObjectFragment: 1
     * subsurvey, 2 entity, 3 shape, 4 point, 5 area. The tag ends in ".RemoveArea",
     * ".RemoveEntity" and so on.
     */
    public final void removeArea(SurveyUnit surveyUnit) {
        RemoveObjectFragment.newInstance(surveyUnit, 5, TAG + ".RemoveArea").O3(M0(), TAG + ".RemoveObjectFragment");
    }

    public final void removeEntity(SurveyUnit surveyUnit) {
        RemoveObjectFragment.newInstance(surveyUnit, 2, TAG + ".RemoveEntity").O3(M0(), TAG + ".RemoveObjectFragment");
    }

    public final void removePoint(SurveyUnit surveyUnit) {
        RemoveObjectFragment.newInstance(surveyUnit, 4, TAG + ".RemovePoint").O3(M0(), TAG + ".RemoveObjectFragment");
    }

    public final void removeShape(SurveyUnit surveyUnit) {
        RemoveObjectFragment.newInstance(surveyUnit, 3, TAG + ".RemoveShape").O3(M0(), TAG + ".RemoveObjectFragment");
    }

    /**
     * Undoes the addListener call in R1. Without it, the DataManager would keep a reference to
     * dataListener.
     */
    @Override
    public void W1() {
        super.W1();
        DataManager dataManager = MyApplication.dataManager;
        if (dataManager != null) {
            dataManager.removeListener(dataListener);
        }
    }

    public final void removeSubsurvey(SurveyUnit surveyUnit) {
        RemoveObjectFragment.newInstance(surveyUnit, 1, TAG + ".RemoveSubsurvey").O3(M0(), TAG + ".RemoveObjectFragment");
    }

    /**
     * Uses the same code convention as the other edit results (0 updated, -2 cancelled, -1 error)
     * and only shows a toast. Any other code shows nothing.
     */
    @Override
    public void onShapeEditResult(int i, Shape shape, PlacedEntity placedEntity, String s) {
        if (i == 0) {
            MapUtils.showToastText(N0(), R.drawable.shape_icon, q1(R.string.shapeupdated), 1);
        } else if (i == -2) {
            MapUtils.showToastText(N0(), R.drawable.shape_icon, q1(R.string.shapeupdatecancelled), 1);
        } else if (i == -1) {
            MapUtils.showToastText(N0(), R.drawable.shape_icon, q1(R.string.errorupdatingshape), 1);
        }
    }

    /**
     * With no DataManager, nothing happens: pendingRequestForData keeps its value and no progress
     * is shown. Otherwise the pending flag is set before the request goes out.
     */
    public final void requestSurveyData() {
        if (MyApplication.dataManager != null) {
            pendingRequestForData = true;
            showProgress(true, 1);
            MyApplication.dataManager.requestSurvey(TAG, surveyId, false);
        }
    }

    /**
     * Uses survey.getInfo(), so survey must already be set. The tag ".addNewGNSSPointRequest" is
     * the same one chooseGnssPointPosition uses.
     */
    public final void addNewGnssPoint() {
        ChooseParentDialogFragment.newInstance(survey.getInfo(), 3, 2, false, TAG + ".addNewGNSSPointRequest")
                .O3(M0(), TAG + ".ChooseParentDialogFragment");
    }

    /**
     * Clears listener.
     */
    @Override
    public void Z1() {
        super.Z1();
        listener = null;
    }

    /**
     * Looks up the point group of measuringParentShape. When there is none, no position dialog
     * opens and the flow stops here.
     */
    public final void chooseGnssPointPosition() {
        PointGroupItem pointGroup = getPointGroup(measuringParentShape);
        if (pointGroup != null) {
            ChoosePositionDialogFragment.newInstance(pointGroup, pointGroup.getPointCount(), false, true, TAG + ".addNewGNSSPointRequest")
                    .O3(M0(), TAG + ".ChoosePositionDialogFragment");
        }
    }

    /**
     * Request code 1 marks a gallery pick; requestPhoto uses 0 for a camera capture.
     */
    public final void requestPicture() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction("android.intent.action.GET_CONTENT");
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    @Override
    public void onEntityEditResult(int i, Entity entity, Attribute attribute, String s) {
        if (i == 0) {
            MapUtils.showToastText(N0(), R.drawable.entity_icon, q1(R.string.entityupdated), 1);
        } else if (i == -2) {
            MapUtils.showToastText(N0(), R.drawable.entity_icon, q1(R.string.entityupdatecancelled), 1);
        } else if (i == -1) {
            MapUtils.showToastText(N0(), R.drawable.entity_icon, q1(R.string.errorupdatingentity), 1);
        }
    }

    /**
     * Runs only when some activity can handle the capture intent. If the temp file can't be
     * created, the error is logged, nothing is launched and tempPhotoPath keeps its old value.
     */
    public final void requestPhoto() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (intent.resolveActivity(G0().getPackageManager()) != null) {
            File file;
            try {
                file = File.createTempFile("MTP", ".jpg", G0().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException e) {
                Log.e("MobileTopographerGIS", TAG + ".requestPhoto(): Error creating TMP file to store the photo!");
                file = null;
            }
            if (file != null) {
                // The path is stored before the camera is launched, so it is kept in the field
                // that R1 restores from saved state.
                tempPhotoPath = file.getAbsolutePath();
                // "output" is the extra name that the capture intent reads as its target. The file
                // is shared through a FileProvider URI under the app's authority.
                intent.putExtra("output", FileProvider.getUriForFile(N0(), "com.velrinex.mobiletopographergis.fileprovider", file));
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    public void onEntityAddResult(int i, Entity entity, AbstractEntity abstractEntity, String tag) {
        // The tag routes the result. For example, "SurveyDetailsFragment.addImportEntityRequest"
        // splits into ["SurveyDetailsFragment", "addImportEntityRequest"]. Tags with a different
        // first part, or with an unknown second part, are ignored.
        String[] parts = tag.split("\\.");

        if (parts.length >= 2 && parts[0].equals(TAG)) {
            switch (parts[1]) {
                case "addNewEntityRequest":
                    if (i == 0) {
                        MapUtils.showToast(N0(), R.drawable.entity_icon, R.string.surveyentityadded, 1);
                    } else {
                        MapUtils.showToast(N0(), R.drawable.entity_icon, R.string.surveyaddentitycancelled, 1);
                    }
                    break;
                case "addImportEntityRequest":
                    if (i == 0) {
                        // The import branch casts abstractEntity to Attribute, so it requires that
                        // type. The attribute's names, values, types and lengths become the field
                        // layout of importEntity.
                        Attribute attribute = (Attribute) abstractEntity;
                        importEntity = new SurveyEntity(entity, null, attribute.getNames(), attribute.getValues(),
                                attribute.getTypes(), attribute.getLengths());
                        // The picker starts in settings.lastImportFolder, and its callbacks
                        // receive the original tag so the import can be tied back to this request.
                        filePicker.prepare(40, "android.intent.action.OPEN_DOCUMENT", null, null,
                                Uri.parse(settings.lastImportFolder), true, new ActivityLauncher.Callback() {
                            @Override
                            public void onFilePicked(Uri uri, int requestCode) {
                                // Dispatch uses the upper-cased extension, so "survey.csv" and
                                // "SURVEY.CSV" both become "CSV".
                                String extension = MapUtils.getFileExtension(SurveyDetailsFragment.this.N0(), uri).toUpperCase();
                                switch (extension) {
                                    case "CSV":
                                        SurveyDetailsFragment.importCsv(SurveyDetailsFragment.this, uri, tag);
                                        break;
                                    // A single shapefile part cannot be imported on its own;
                                    // onFilesPicked needs all three parts together.
                                    case "DBF":
                                    case "SHP":
                                    case "SHX":
                                        MapUtils.showToast(SurveyDetailsFragment.this.N0(), R.drawable.ic_import,
                                                R.string.surveyimporterror, 1);
                                        break;
                                    case "DXF":
                                    case "TXT":
                                    case "ZIP":
                                        // If there is no DataManager, no task starts and no
                                        // message is shown.
                                        if (MyApplication.dataManager != null) {
                                            SurveyDetailsFragment.setCancelling(SurveyDetailsFragment.this, false);
                                            new ImportTask(0, tag).execute(new Uri[]{uri});
                                        }
                                        break;
                                    default:
                                        MapUtils.showToast(SurveyDetailsFragment.this.N0(), R.drawable.ic_import,
                                                R.string.errorshapefile, 1);
                                        break;
                                }
                            }

                            @Override
                            public void onFilesPicked(Uri[] uris, int requestCode) {
                                // A shapefile import needs exactly one .shp, one .shx and one .dbf with the same name
                                String baseName = MapUtils.getFileName(uris[0], false);
                                // If an extension appears more than once, the last file with it
                                // wins. The length check below then rejects extra or missing
                                // files. Reading uris[0] assumes at least one file was picked.
                                Uri shpUri = null;
                                Uri shxUri = null;
                                Uri dbfUri = null;
                                boolean sameName = true;
                                for (Uri fileUri : uris) {
                                    sameName &= MapUtils.getFileName(fileUri, false).equals(baseName);
                                    String extension = MapUtils.getFileExtension(SurveyDetailsFragment.this.N0(), fileUri).toUpperCase();
                                    switch (extension) {
                                        case "DBF":
                                            dbfUri = fileUri;
                                            break;
                                        case "SHP":
                                            shpUri = fileUri;
                                            break;
                                        case "SHX":
                                            shxUri = fileUri;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // For example, roads.shp, roads.shx and roads.dbf pass, but
                                // roads.shp, roads.shx and rivers.dbf fail the name check. The
                                // parts always reach ImportTask in shp, shx, dbf order, whatever
                                // order they were picked in.
                                if (uris.length == 3 && sameName && shpUri != null && shxUri != null && dbfUri != null) {
                                    SurveyDetailsFragment.setCancelling(SurveyDetailsFragment.this, false);
                                    new ImportTask(0, tag).execute(new Uri[]{shpUri, shxUri, dbfUri});
                                } else {
                                    MapUtils.showToast(SurveyDetailsFragment.this.N0(), R.drawable.ic_import,
                                            R.string.surveyimporterror, 1);
                                }
                            }

                            @Override
                            public void onCancelled(int requestCode) {
                                MapUtils.showToast(SurveyDetailsFragment.this.N0(), R.drawable.ic_import,
                                        R.string.surveyimportcancelled, 1);
                            }
                        });
                        filePicker.launch();
                    } else {
                        MapUtils.showToast(N0(), R.drawable.ic_import, R.string.surveyimportcancelled, 1);
                    }
                    break;
            }
        }
    }

    /**
     * Slides each visible button back to translationY 0. Delays start at 300 ms and grow by 100 ms
     * per visible button only. For example, with add hidden and remove and edit visible, remove
     * starts at 300 ms and edit at 400 ms.
     */
    public final void showBottomBarButtons() {
        if (u1() != null) {

            u1().findViewById(R.id.details_LL_bottombar).getHeight();

            int startDelay = 300;
            if (u1().findViewById(R.id.details_bb_add).getVisibility() == View.VISIBLE) {
                u1().findViewById(R.id.details_bb_add).animate().translationY(0).setStartDelay(startDelay).withLayer();
                startDelay += 100;
            }
            if (u1().findViewById(R.id.details_bb_remove).getVisibility() == View.VISIBLE) {
                u1().findViewById(R.id.details_bb_remove).animate().translationY(0).setStartDelay(startDelay).withLayer();
                startDelay += 100;
            }
            if (u1().findViewById(R.id.details_bb_edit).getVisibility() == View.VISIBLE) {
                u1().findViewById(R.id.details_bb_edit).animate().translationY(0).setStartDelay(startDelay).withLayer();
                startDelay += 100;
            }
            if (u1().findViewById(R.id.details_bb_import).getVisibility() == View.VISIBLE) {
                u1().findViewById(R.id.details_bb_import).animate().translationY(0).setStartDelay(startDelay).withLayer();
                startDelay += 100;
            }
            if (u1().findViewById(R.id.details_bb_satellite).getVisibility() == View.VISIBLE) {
                u1().findViewById(R.id.details_bb_satellite).animate().translationY(0).setStartDelay(startDelay).withLayer();
                startDelay += 100;
            }
            if (u1().findViewById(R.id.details_bb_driveme).getVisibility() == View.VISIBLE) {
                u1().findViewById(R.id.details_bb_driveme).animate().translationY(0).setStartDelay(startDelay).withLayer();
            }

        }
        // Set even when u1() is null and nothing was animated.
        bottomBarHidden = false;
    }


}
