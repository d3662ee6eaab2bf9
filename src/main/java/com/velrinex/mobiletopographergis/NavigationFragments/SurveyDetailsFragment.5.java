/*
 * Shows one survey's details and handles the results of the dialogs it opens from there: edit
 * dialogs, drive-me, photo choice, file import and GNSS point measuring. Each request carries a
 * string identifier built as TAG plus a dot and a suffix. The result callbacks read that
 * identifier to decide what to open next. The loaded survey tree in the field survey is searched
 * to find an object's position, level or colours before its edit dialog opens. The GNSS measuring
 * state and the import state live in public fields, and onSaveInstanceState writes them to the
 * saved Bundle so they survive recreation.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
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
import unnamed.Area;
import unnamed.Area2;
import unnamed.DataManager;
import unnamed.Entity;
import unnamed.EntityShapeNode;
import unnamed.GnssUtils;
import unnamed.PermissionChecker;
import unnamed.PointList;
import unnamed.PopupMenuCompat;
import unnamed.PopupMenuWrapper;
import unnamed.Point2;
import unnamed.Point3;
import unnamed.Record;
import unnamed.Sample;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.TrackerSettings;

/**
 * Implements the listener interface of every dialog fragment it opens, plus WindowView's, so each
 * dialog can report back to this fragment.
 */
public class SurveyDetailsFragment extends Fragment implements AddSubsurveyFragment.SubsurveyAddListener,
        AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener,
        AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener,
        ChooseParentDialogFragment.ParentChooseListener, ChoosePositionDialogFragment.ChoosePositionListener,
        SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener,
        EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener,
        EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener, GetGnssPointFragment.GnssPointListener,
        GetImportParametersFragment.ImportParametersListener, WindowView.WindowViewListener
{

    /**
     * Prefix of every request identifier and dialog tag used here. onResult splits identifiers on
     * dots and compares the first part with TAG, so TAG itself must contain no dot.
     */
    public static final String TAG = "SurveyDetailsFragment";

    /**
     * Written to the saved state under the key "surveyId"; -1 until a value is assigned.
     */
    public long selectedId = -1L;
    public boolean backgroundBlured = false;
    public boolean bottomBarHidden = false;
    /**
     * Written to the saved state under the key "tempPhotoPath", not under its own name.
     */
    public String searchQuery = null;
    /**
     * Written to the saved state under the key "pendingRequestForData".
     */
    public boolean editMode = false;
    /**
     * Changed only by setGnssModeActive, which does nothing when the requested state already
     * equals this flag.
     */
    public boolean measuring = false;
    public boolean cancelling = false;
    /**
     * This field, currentEntity, measuringParentShape and selectedPosition form the measuring
     * context. setGnssModeActive(false) resets all four to their initial values.
     */
    public Survey currentSurvey = null;
    public Entity currentEntity = null;
    public Shape measuringParentShape = null;

    // position inside its parent of the point being measured
    public int selectedPosition = -1;

    /**
     * Final references, so these lists are never replaced; only their contents can change.
     */
    public final ArrayList subsurveyList = new ArrayList<>(),
            shapeList = new ArrayList<>(),
            areaList = new ArrayList<>();
    public Callback listener;
    /**
     * This field, importSurvey and importEntity are kept across recreation through
     * onSaveInstanceState.
     */
    public int importType = 0;
    public Survey importSurvey;
    public EntityShapeNode importEntity;
    /**
     * Loaded survey tree: its own entities and areas, its subsurveys, and flattened lists of all
     * entities and shapes. onSelectionResult and updateSurveyPhoto dereference it without a null
     * check.
     */
    public Sample survey;
    /**
     * Reloaded on every call to m2().
     */
    public TrackerSettings settings;

    /**
     * Binds the toolbar's expand and collapse actions to all five WindowView panels. Returns early
     * when the view does not exist yet, so call it once the view is created. Both menu items must
     * be in the toolbar menu, because findItem returns null otherwise.
     */
    public final void bindToolbarMenu()
    {
        if (getView() == null) {
            return;
        }

        Toolbar toolbar = getView().findViewById(R.id.survey_details_TBsurveyheader);
        Menu menu = toolbar.getMenu();

        MenuItem itemExpand = menu.findItem(R.id.details_action_expand);
        itemExpand.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // When I1() is false the click still returns true, so it counts as handled, but no
                // panel changes.
                if (!I1()) {
                    return true;
                }
                ((WindowView) getView().findViewById(R.id.survey_details_WVsubsurveys)).setExpanded(1);
                ((WindowView) getView().findViewById(R.id.survey_details_WVentities)).setExpanded(1);
                ((WindowView) getView().findViewById(R.id.survey_details_WVshapes)).setExpanded(1);
                ((WindowView) getView().findViewById(R.id.survey_details_WVpoints)).setExpanded(1);
                ((WindowView) getView().findViewById(R.id.survey_details_WVareas)).setExpanded(1);
                return true;
            }
        });

        MenuItem itemCollapse = menu.findItem(R.id.details_action_collapse);
        itemCollapse.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Same gate as the expand action; the panels below get setExpanded(0) instead of
                // 1.
                if (!I1()) {
                    return true;
                }
                ((WindowView) getView().findViewById(R.id.survey_details_WVsubsurveys)).setExpanded(0);
                ((WindowView) getView().findViewById(R.id.survey_details_WVentities)).setExpanded(0);
                ((WindowView) getView().findViewById(R.id.survey_details_WVshapes)).setExpanded(0);
                ((WindowView) getView().findViewById(R.id.survey_details_WVpoints)).setExpanded(0);
                ((WindowView) getView().findViewById(R.id.survey_details_WVareas)).setExpanded(0);
                return true;
            }
        });
    }

    /**
     * Handles only the ".EditObject" and ".driveme" identifiers; anything else is ignored. A
     * pResult of 0 means the user confirmed a selection.
     */
    @Override
    public void onSelectionResult(int pResult, int pActionRequested, Record pRecord, Survey pParentSurvey, Entity pParentEntity, Shape pParentShape, String pIdentifier) {

        // be sure we handle only 'driveme' and 'editobject' requests
        if (pIdentifier.equals(TAG + ".EditObject")) {

            // Any nonzero result shows the cancel toast and opens no edit dialog.
            if (pResult != 0) {

                GnssUtils.showToastText(N0(), R.drawable.edit,
                        getString(R.string.editingcancelled), Toast.LENGTH_LONG);
                return;
            }

            // The action number selects the record type: 1 survey, 2 entity, 3 shape, 4 point, 5
            // area. Any other value opens nothing.
            switch (pActionRequested) {
                case 1: { // user wants to edit survey

                    // Each case casts pRecord to the type its action number implies; a mismatch
                    // throws ClassCastException.
                    final Survey recasted = (Survey) pRecord;

                    EditSurveyFragment frag = EditSurveyFragment.newInstance(recasted, false,
                            TAG + ".EditSurvey");
                    frag.O3(M0(),
                            TAG + ".EditSurveyFragment");
                    break;
                }
                case 2: {
                    // These -1 defaults reach EditEntityFragment unchanged when no node with the
                    // entity's id is found. The search looks in the main survey's entities when it
                    // is the parent, and otherwise in the matching subsurvey.
                    int tPosition = -1;
                    int tLevel = -1;
                    int tPointCount = -1;
                    int tMatchedCategory = -1;

                    // Get entity's position parameters in case it is attached to the current survey
                    if (survey.getSurveyInfo().getId() == pParentSurvey.getId()) {
                        ArrayList<EntityShapeNode> tEntities = survey.getEntities();

                        // Stops at the first node whose entity id matches, so a duplicate id later
                        // in the list is never read.
                        for (EntityShapeNode entityShapeNode : tEntities) {
                            if (entityShapeNode.getEntity().getId() == ((Entity) pRecord).getId()) {
                                tPosition = entityShapeNode.getPosition();
                                tLevel = entityShapeNode.getLevel();
                                tPointCount = entityShapeNode.getPointCount();
                                tMatchedCategory = entityShapeNode.getCategory();
                                break;
                            }
                        }

                    } else {
                        // Entity is contained in a subsurvey: find that subsurvey before proceeding
                        ArrayList<Sample> subSurveys = survey.getSubsurveys();
                        // Searches only direct subsurveys. Once the matching subsurvey is found,
                        // the outer loop ends whether or not the entity was in it.
                        for (Sample subSurvey : subSurveys) {
                            if (subSurvey.getSurveyInfo().getId() == pParentSurvey.getId()) {

                                // Compute entity's position parameters
                                ArrayList<EntityShapeNode> tEntities = subSurvey.getEntities();

                                for (EntityShapeNode entityShapeNode : tEntities) {
                                    if (entityShapeNode.getEntity().getId() == ((Entity) pRecord).getId()) {
                                        tPosition = entityShapeNode.getPosition();
                                        tLevel = entityShapeNode.getLevel();
                                        tPointCount = entityShapeNode.getPointCount();
                                        tMatchedCategory = entityShapeNode.getCategory();
                                        break;
                                    }
                                }

                                break;
                            }
                        }
                    }

                    // Passes the whole tree (this.survey) along with the parent survey, the entity
                    // and the four values found above.
                    EditEntityFragment frag = EditEntityFragment.newInstance(this.survey,
                            pParentSurvey, (Entity) pRecord, tPosition, tLevel, tPointCount, tMatchedCategory,
                            TAG + ".EditEntity");
                    frag.O3(M0(),
                            TAG + ".EditEntityFragment");

                    break;
                }
                case 3: {

                    // Shapes are searched through getAllEntities, one flat list, so no main-survey
                    // or subsurvey split is needed. The match is on the parent entity's id first,
                    // then on the shape's id inside it.
                    int tPosition = -1;
                    int tLevel = -1;

                    // Get shape's position parameters inside its parent entity
                    ArrayList<EntityShapeNode> tEntities = survey.getAllEntities();

                    for (EntityShapeNode entityShapeNode : tEntities) {
                        if (entityShapeNode.getEntity().getId() == pParentEntity.getId()) {
                            ArrayList<PointList> tShapeLists = entityShapeNode.getShapes();

                            for (PointList pointList : tShapeLists) {
                                if (pointList.getShape().getId() == pRecord.getId()) {
                                    tPosition = pointList.getPosition();
                                    tLevel = pointList.getLevel();
                                    break;
                                }
                            }
                            // Ends the search after the parent entity, even when the shape was not
                            // among its shapes; tPosition and tLevel then stay -1.
                            break;
                        }
                    }

                    EditShapeFragment frag = EditShapeFragment.newInstance(this.survey,
                            pParentSurvey, pParentEntity, (Shape) pRecord, tPosition, tLevel,
                            TAG + ".EditShape");
                    frag.O3(M0(),
                            TAG + ".EditShapeFragment");
                    break;

                }
                case 4: {

                    // collectAllShapes gives every shape in the tree. The point's position is read
                    // from the shape whose id equals pParentShape's, or stays -1 if none matches.
                    int tPosition = -1;

                    // Get point's position inside its parent shape
                    ArrayList<PointList> tShapeLists = this.survey.collectAllShapes();

                    for (PointList pointList : tShapeLists) {
                        if (pointList.getShape().getId() == pParentShape.getId()) {
                            ArrayList<Point2> tPoints = pointList.getPoints();

                            for (Point2 point2 : tPoints) {
                                if (point2.getPoint().getId() == pRecord.getId()) {
                                    tPosition = point2.getPosition();
                                    break;
                                }
                            }

                            break;
                        }
                    }

                    // Opens the point editor titled with R.string.edit_point, passing false and
                    // the full parent chain: survey, entity and shape.
                    EditPointFragment frag = EditPointFragment.newInstance(this.survey,
                            pParentSurvey, pParentEntity, pParentShape, (Point3) pRecord, tPosition,
                            false, getString(R.string.edit_point),
                            TAG + ".EditPoint");
                    frag.O3(M0(),
                            TAG + ".EditPointFragment");
                    break;
                }
                case 5: {
                    // Get area's position parameters in case it is attached to the current survey
                    int tPosition = -1;
                    // Colour and border colour default to -1, like the position, when the area is
                    // not found.
                    int tColor = -1;
                    int tBorderColor = -1;

                    // Same search pattern as the entity case: the main survey's own areas first,
                    // otherwise the areas of the one direct subsurvey with the matching id.
                    if (this.survey.getSurveyInfo().getId() == pParentSurvey.getId()) {

                        ArrayList<Area2> tAreas = this.survey.getAreas();

                        for (Area2 area2 : tAreas) {
                            if (area2.getArea().getId() == pRecord.getId()) {
                                tPosition = area2.getPosition();
                                tColor = area2.getColor();
                                tBorderColor = area2.getBorderColor();
                                break;
                            }
                        }

                    } else {
                        // Area is contained in a subsurvey: find that subsurvey before proceeding
                        ArrayList<Sample> subSurveys = this.survey.getSubsurveys();
                        for (Sample subsurvey : subSurveys) {
                            if (subsurvey.getSurveyInfo().getId() == pParentSurvey.getId()) {

                                ArrayList<Area2> tAreas = subsurvey.getAreas();

                                for (Area2 area2 : tAreas) {
                                    if (area2.getArea().getId() == pRecord.getId()) {
                                        tPosition = area2.getPosition();
                                        tColor = area2.getColor();
                                        tBorderColor = area2.getBorderColor();
                                        break;
                                    }
                                }

                                break;
                            }
                        }
                    }

                    EditAreaFragment frag = EditAreaFragment.newInstance(this.survey,
                            pParentSurvey, (Area) pRecord, tPosition, tColor, tBorderColor, false,
                            TAG + ".EditArea");
                    frag.O3(M0(),
                            TAG + ".EditAreaFragment");
                    break;
                }
            }

        } else if (pIdentifier.equals(TAG + ".driveme")) {
            // On confirmation the record must be a Point3; its latitude and longitude are handed
            // to DriveMeFragment.newInstance.
            if (pResult == 0) {
                new DriveMeFragment();
                Point3 point = (Point3) pRecord;
                DriveMeFragment.newInstance(point.getLatitude(), point.getLongitude())
                        .O3(M0(), "DriveMeFragment");
            } else {
                // Any nonzero result only shows the drive-me cancelled toast.
                GnssUtils.showToastText(N0(), R.drawable.driveme, getString(R.string.drivemecancelled),
                        Toast.LENGTH_LONG);
            }
        }
    }

    // Displays a menu with actions on the survey photo to the 'FAB' button
    public final void onFabClicked(final View anchor) {

        // Builds a popup anchored to the tapped view. setForceShowIcon(true) asks for the icons
        // from fab_photo_menu_no_map to be shown next to the labels.
        PopupMenuWrapper popupMenuWrapper = new PopupMenuWrapper(anchor.getContext(), anchor);
        popupMenuWrapper.setForceShowIcon(true);
        popupMenuWrapper.getMenuInflater().inflate(R.menu.fab_photo_menu_no_map, popupMenuWrapper.getMenu());

        // Binds actions to every available function
        popupMenuWrapper.setOnMenuItemClickListener(new PopupMenuCompat.MenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks an item as handled; an unknown id returns false.
                switch (item.getItemId()) {
                    case R.id.fab_photo_action_gallery: { // choose photo from gallery
                        // The gallery item calls the static dispatchClearSelection with this
                        // fragment.
                        SurveyDetailsFragment.dispatchClearSelection(SurveyDetailsFragment.this);
                        return true;
                    }
                    case R.id.fab_photo_action_no_photo: { // no photo
                        // Passing null makes updateSurveyPhoto take its setIcon branch instead of
                        // building an icon from a bitmap.
                        updateSurveyPhoto(null);
                        return true;
                    }
                    case R.id.fab_photo_action_take_photo: { // take photo by camera

                        // check if we have permission to use the camera first
                        int cameraPermission = PermissionChecker.checkPermission(N0(), Manifest.permission.CAMERA);

                        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
                            SurveyDetailsFragment.dispatchResetSelection(SurveyDetailsFragment.this);
                        } else {
                            GnssUtils.showToastText(N0(), R.drawable.camera_dark,
                                    getString(R.string.grantcamerapermission), Toast.LENGTH_LONG);
                        }
                        // Returns true whether or not the permission was granted, so the item
                        // always counts as handled.
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
        });

        popupMenuWrapper.show();
    }

    // Asks for the column delimiter and then imports the selected file
    public final void showImportDialog(final Uri pFileuri, final String extension) {
        // A one-element array because the anonymous listener cannot assign a captured local
        // variable. It starts at 0 to match the item pre-checked in setSingleChoiceItems, so OK
        // without touching the list imports with the first delimiter.
        final int[] tDelimiter = {0};

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(N0());
        dialogBuilder.setIcon(R.drawable.ic_import_color);
        dialogBuilder.setTitle(R.string.selectdelimiter);
        dialogBuilder.setSingleChoiceItems(R.array.delimiters, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into R.array.delimiters; tapping the third entry stores 2.
                tDelimiter[0] = which;
            }
        });

        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Calls setRefreshPending(this, false) before the import task starts.
                SurveyDetailsFragment.setRefreshPending(SurveyDetailsFragment.this, false);

                // The task receives the delimiter index and the file extension; the file Uri goes
                // to execute.
                FileImportTask tFileImportTask = new FileImportTask(tDelimiter[0], extension);
                tFileImportTask.execute(pFileuri);
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                GnssUtils.showToastResource(N0(), R.drawable.ic_import,
                        R.string.surveyimportcancelled, Toast.LENGTH_LONG);
            }
        });

        Dialog tDialog = dialogBuilder.create();
        // Tapping outside does not close the dialog, so it ends only through the buttons or the
        // back key. The key listener below covers the back key.
        tDialog.setCanceledOnTouchOutside(false);

        tDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // A key press sends both ACTION_DOWN and ACTION_UP, so checking for UP shows the
                // cancel toast once per back press.
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        GnssUtils.showToastResource(N0(), R.drawable.ic_import,
                                R.string.surveyimportcancelled, Toast.LENGTH_LONG);
                    }
                }
                // Returning false leaves the key unconsumed, so the dialog's default back handling
                // still cancels it after the toast.
                return false;
            }
        });

        tDialog.show();
    }

    @Override
    public void onBackRequested(Survey parentSurvey, String pIdentifier) {
        // Opens the parent chooser for the given survey with the identifier suffix
        // "addNewShapeRequest".
        ChooseParentDialogFragment frag = ChooseParentDialogFragment.newInstance(parentSurvey,
                2, 0, false, TAG + ".addNewShapeRequest");
        frag.O3(M0(),
                TAG + ".ChooseParentDialogFragment");
    }

    // Shows or hides the progress bar together with the label of the running operation
    public final void applyWindowExpansion(final boolean pIndetermined, final int pOperation) {

        // Does nothing when there is no view. The operation code picks the label: 1 loading, 2
        // saving, 3 importing, 4 exporting, 5 unzipping, anything else checking.
        if (getView() == null) {
            return;
        }

        // Only code 1 uses the PBloadonly bar; every other code uses PBloadorsave. For example,
        // pOperation 4 with pIndetermined true shows PBloadorsave, hides PBloadonly, and labels
        // the row as exporting.
        if (pIndetermined) {

            if (pOperation == 1) {
                getView().findViewById(R.id.survey_details_PBloadonly).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.survey_details_PBloadorsave).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.survey_details_PBloadonly).setVisibility(View.GONE);
                getView().findViewById(R.id.survey_details_PBloadorsave).setVisibility(View.VISIBLE);
            }
        }

        ((TextView) getView().findViewById(R.id.survey_details_TVloadorsave)).setText(pOperation == 1 ? R.string.loading :
                pOperation == 2 ? R.string.saving :
                        pOperation == 3 ? R.string.importing :
                                pOperation == 4 ? R.string.exporting :
                                        pOperation == 5 ? R.string.unzipping :
                                                R.string.checking);

        // When pIndetermined is false the bars are left as they were and the whole container is
        // hidden, though the label text was still updated above.
        getView().findViewById(R.id.survey_details_LLloadorsave).setVisibility(pIndetermined ? View.VISIBLE : View.GONE);
    }

    public final void tintButton(final ImageButton pButton, final boolean pActive) {

        if (pActive) {
            // Resources.getColor(int, Theme) exists from API 23, so older devices use the
            // one-argument form. A null theme resolves the plain colour resource.
            if (Build.VERSION.SDK_INT >= 23) {
                pButton.setColorFilter(getResources().getColor(R.color.colorAccent, null));
            } else {
                pButton.setColorFilter(getResources().getColor(R.color.colorAccent));
            }
        } else {
            // An inactive button loses its tint entirely instead of getting another colour.
            pButton.clearColorFilter();
        }
    }

    /**
     * Captures the progress arguments so the update can run later, for example when posted to
     * another thread. It is an inner class, so it holds a reference to the fragment it belongs to.
     */
    public class ProgressRunnable implements Runnable {

        public final boolean indetermined;
        public final int operationType;

        public ProgressRunnable(final boolean pIndetermined, final int pOperationType) {
            indetermined = pIndetermined;
            operationType = pOperationType;
        }

        @Override
        public void run() {
            // Forwards to the static dispatchApplyWindowExpansion with the enclosing fragment and
            // the captured values.
            SurveyDetailsFragment.dispatchApplyWindowExpansion(SurveyDetailsFragment.this, indetermined, operationType);
        }
    }

    // Switches the GNSS measuring mode; leaving it closes the pending measuring dialogs
    public final void setGnssModeActive(final boolean pActive) {

        // Does nothing when the mode is already as requested. measuring is updated only after the
        // branch, so chooseParentForPoint runs while measuring is still false.
        if (pActive != measuring) {
            if (pActive) {
                chooseParentForPoint();
            } else {

                androidx.fragment.app.i manager = M0();

                // The same check-then-commit chain runs for each of the three measuring dialog
                // tags, and only when the lookup result is non-null.
                if (manager.j0(TAG + ".ChooseParentDialogFragment") != null) {
                    manager.n().p(manager.j0(TAG + ".ChooseParentDialogFragment")).k();
                }

                if (manager.j0(TAG + ".ChoosePositionDialogFragment") != null) {
                    manager.n().p(manager.j0(TAG + ".ChoosePositionDialogFragment")).k();
                }

                if (manager.j0(TAG + ".GetGnssPointFragment") != null) {
                    manager.n().p(manager.j0(TAG + ".GetGnssPointFragment")).k();
                }
                // Restores the measuring context to the field initializers, so state saved
                // afterwards records no parent and position -1.
                currentSurvey = null;
                currentEntity = null;
                measuringParentShape = null;
                selectedPosition = -1;
            }
            measuring = pActive;
        }
    }

    public void updateSurveyPhoto(final Bitmap pBitmap) {

        // Builds a new Survey from the current survey info. The icon comes from the bitmap when
        // one is given and is cleared with setIcon otherwise.
        Survey survey = new Survey(this.survey.getSurveyInfo());
        if (pBitmap != null) {
            survey.setIconFromBitmap(N0(), pBitmap);
        } else {
            survey.setIcon("");
        }

        DataManager dataManager = MyApplication.dataManager;
        // If MyApplication.dataManager is null, no update is requested and nothing tells the user.
        if (dataManager != null) {
            dataManager.requestSurveyUpdate(TAG + ".UpdateSurveyPhoto", survey);
        }
    }

    @Override
    public void m2() {
        // After the super call: settings are reloaded, then the FAB state is refreshed, then the
        // window titles and the icon are updated.
        super.m2();

        settings = GnssUtils.loadSettings(N0());
        refreshFabState();

        updateWindowTitles();

        loadIcon();
    }

    @Override
    public void onResult(int pResult, int pResultor, String pIdentifier) {

        // String.split takes a regex, so the dot is escaped; a bare "." would match every
        // character. For example, "SurveyDetailsFragment.addNewGNSSPointRequest" splits into TAG
        // and "addNewGNSSPointRequest".
        final String[] tParts = pIdentifier.split("\\.");

        // Identifiers with no dot, or with a prefix other than TAG, are ignored.
        if (tParts.length < 2 || (!tParts[0].equals(TAG))) {
            return;
        }

        switch (tParts[1]) {

            // On success, pResultor is kept as the measured point's position inside its parent,
            // and the GNSS dialog reuses the same identifier.
            case "addNewGNSSPointRequest": {
                if (pResult == 0) {
                    selectedPosition = pResultor;

                    GetGnssPointFragment frag = GetGnssPointFragment.newInstance(pIdentifier);
                    frag.O3(M0(),
                            TAG + ".GetGnssPointFragment");
                } else {
                    // On cancel, measuring mode is left first, which closes any measuring dialogs
                    // and clears the context, then the FAB state is refreshed.
                    setGnssModeActive(false);
                    refreshFabState();
                    GnssUtils.showToastText(N0(), R.drawable.point_icon2,
                            getString(R.string.newgnsspointcancelled), Toast.LENGTH_LONG);
                }
                break;
            }
        }
    }

    // Callback states saving
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Several keys differ from the field names, for example editMode under
        // "pendingRequestForData" and searchQuery under "tempPhotoPath". Any code that restores
        // this state must read these exact keys.
        super.onSaveInstanceState(outState);

        outState.putLong("surveyId", selectedId);
        outState.putBoolean("pendingRequestForData", editMode);
        outState.putBoolean("measuring", measuring);
        // putParcelable needs Survey, Entity, Shape and EntityShapeNode to be Parcelable; a null
        // value is simply stored as null.
        outState.putParcelable("measuringParentDBRSurvey", currentSurvey);
        outState.putParcelable("measuringParentDBREntity", currentEntity);
        outState.putParcelable("measuringParentDBRShape", measuringParentShape);
        outState.putInt("measuringPositionIntoParent", selectedPosition);
        outState.putString("tempPhotoPath", searchQuery);
        outState.putBoolean("backgroundBlured", backgroundBlured);
        outState.putBoolean("bottomBarHidden", bottomBarHidden);
        outState.putInt("importType", importType);
        outState.putParcelable("importDBRSurvey", importSurvey);
        outState.putParcelable("importDBEntity", importEntity);
        outState.putBoolean("cancelling", cancelling);
    }

    @Override
    public void onDialogResult(int result, Survey survey, String identifier) {

        // Only result decides the toast: 0 reports the survey as updated, anything else reports
        // the update as cancelled.
        if (result == 0) {
            GnssUtils.showToastText(N0(), R.drawable.survey_dark,
                    getString(R.string.surveyupdated), Toast.LENGTH_LONG);
        } else {
            GnssUtils.showToastText(N0(), R.drawable.survey_dark,
                    getString(R.string.surveyupdatecancelled), Toast.LENGTH_LONG);
        }
    }

}
