/*
 * Hosts a survey map screen and acts as the callback target for many survey, entity, shape, point
 * and import dialogs. It slides the visible bottom-bar buttons back into place and switches the
 * coordinate labels between latitude/longitude and easting/northing/height. It pops actions off a
 * stack of reversible edits and asks the GIS engine to restore them. Store replies come back
 * through onRequestResult with a dot-separated requestParams tag, and only tags whose first
 * segment is classPrefix are handled. A successful import request leads into a file picker, then
 * into a CSV import or a background FileInfoTask.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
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
import com.velrinex.mobiletopographergis.DialogFragments.EditPointsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditRouteFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.IndirectPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.IndirectTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.UniqueInstanceFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import java.util.ArrayList;
import unnamed.AppSettings;
import unnamed.ReversibleAction;
import unnamed.AbstractEntity;
import unnamed.MapUtils;
import unnamed.Survey;
import unnamed.BitmapLoader;
import unnamed.Entity;
import unnamed.ActivityLauncher;
import unnamed.Point2;
import unnamed.ReferenceObject;
import unnamed.SurveyEntity;
import unnamed.ResponseSink;
import unnamed.Attribute;

/**
 * One fragment implements every dialog listener, so each dialog reports straight back here and the
 * response handlers share the fields below.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink, BitmapLoader.DialogListener, AddSubsurveyFragment.SurveyAddListener,
        AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeDialogListener, AddPointFragment.Host, AddAreaFragment.AreaAddListener, RemoveObjectFragment.RemoveListener,
        SelectObjectFragment.OnObjectSelectedListener, EditSurveyFragment.SurveyListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener,
        EditAreaFragment.AreaSaveListener, EditRouteFragment.Listener, ChooseParentDialogFragment.ParentChoiceListener,
        ChoosePositionDialogFragment.ChoosePositionListener, UniqueInstanceFragment.InstanceConfirmListener, GetImportParametersFragment.ImportParametersListener,
        IndirectTypeFragment.TypeSelectionListener, IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener {

    /**
     * Matched against the first dot-separated segment of requestParams in onRequestResult, and
     * used as the first segment of the tags sent with GIS engine requests, such as
     * "SurveyMapFragment.reverseMovePoint".
     */
    public static final String classPrefix = "SurveyMapFragment";

    public AppSettings mapSettings;

    public View rootView;

    public int currentMode;

    /**
     * animateButtons clears bottomBarHidden after bringing the buttons back into place.
     */
    public boolean boundsDirty = false, bottomBarHidden = false;
    public Entity currentSurvey = null;
    public Survey surveyData;
    public boolean crossViewMove = false;

    public ReferenceObject currentSurvey2;
    /**
     * Used as a stack whose top is the last element; undoLastAction removes from the end, and
     * onUndoStackEmpty runs when it becomes empty.
     */
    public ArrayList<ReversibleAction> reversibleActions = new ArrayList<>();

    /**
     * Starts as null, so it must be assigned before an addImportEntityRequest success arrives,
     * because that branch calls configure and launch2 on it without a check.
     */
    public ActivityLauncher entityFilter = null;

    // Spatial reference of the displayed coordinates (4326 = WGS84)
    public int srid = 4326;
    /**
     * Built from the entity and Attribute returned by a successful addImportEntityRequest, before
     * the user picks the files to import.
     */
    public SurveyEntity importDBEntity;

    /**
     * Moves each visible bottom-bar button back to translationY 0, staggering the starts by 100 ms
     * from a 300 ms base; hidden buttons take no slot, so if only extends, edit and tools are
     * visible they start at 300, 400 and 500 ms.
     */
    public final void animateButtons() {
        if (rootView != null) {
            rootView.findViewById(R.id.map_bb_buttons).getHeight();
            int delay = 300;
            if (rootView.findViewById(R.id.map_bb_extends).getVisibility() == View.VISIBLE) {
                // A ViewPropertyAnimator starts by itself on the next frame, so no start() call is
                // needed, and withLayer puts the view on a hardware layer while it animates.
                rootView.findViewById(R.id.map_bb_extends).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_add).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_add).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_remove).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_remove).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_edit).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_edit).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_import).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_import).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_move_left).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_move_left).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_move_up).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_move_up).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_move_return).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_move_return).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_move_down).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_move_down).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_move_right).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_move_right).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_add_on_map).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_add_on_map).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_satellite).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_satellite).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_remove_object).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_remove_object).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_edit_object).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_edit_object).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_move).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_move).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_check).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_check).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_move_position).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_move_position).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_driveme).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_driveme).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_tools).getVisibility() == View.VISIBLE) {
                rootView.findViewById(R.id.map_bb_tools).animate().translationY(0).setStartDelay(delay).withLayer();
                delay += 100;
            }

            if (rootView.findViewById(R.id.map_bb_revert).getVisibility() == View.VISIBLE) {
                // The last button in the sequence has no successor, so the delay is not advanced
                // after it.
                rootView.findViewById(R.id.map_bb_revert).animate().translationY(0).setStartDelay(delay).withLayer();
            }
        }
        // Cleared even when rootView is null, so the flag can read false while no button has
        // moved.
        bottomBarHidden = false;
    }

    @Override
    public void onEntityResult(final int result, final Entity entity, final Attribute attribute, final String requestParams) {
        // Result 0 means updated, -2 cancelled and -1 an error; any other value shows no toast.
        if (result == 0) {
            MapUtils.showToastText(N0(), R.drawable.entity_icon, q1(R.string.entityupdated), Toast.LENGTH_LONG);
        } else if (result == -2) {
            MapUtils.showToastText(N0(), R.drawable.entity_icon, q1(R.string.entityupdatecancelled), Toast.LENGTH_LONG);
        } else if (result == -1) {
            MapUtils.showToastText(N0(), R.drawable.entity_icon, q1(R.string.errorupdatingentity), Toast.LENGTH_LONG);
        }
    }

    public final void updateCoordinateLabels() {
        if (rootView != null) {
            // SRID 4326 is geographic, so both the current and the accuracy rows get latitude,
            // longitude and altitude labels; any other SRID is treated as projected and gets the
            // literal "E:", "N:" and "Z:" labels.
            if (srid == 4326) {
                // WGS84 values
                ((TextView) rootView.findViewById(R.id.mapview_TV_curlatlabel)).setText(R.string.lat_short);
                ((TextView) rootView.findViewById(R.id.mapview_TV_curlonlabel)).setText(R.string.lon_short);
                ((TextView) rootView.findViewById(R.id.mapview_TV_curaltlabel)).setText(R.string.alt_short);
                ((TextView) rootView.findViewById(R.id.mapview_TV_acclatlabel)).setText(R.string.lat_short);
                ((TextView) rootView.findViewById(R.id.mapview_TV_acclonlabel)).setText(R.string.lon_short);
                ((TextView) rootView.findViewById(R.id.mapview_TV_accaltlabel)).setText(R.string.alt_short);
            } else {
                // OTHER VALUES
                ((TextView) rootView.findViewById(R.id.mapview_TV_curlatlabel)).setText("E:");
                ((TextView) rootView.findViewById(R.id.mapview_TV_curlonlabel)).setText("N:");
                ((TextView) rootView.findViewById(R.id.mapview_TV_curaltlabel)).setText("Z:");
                ((TextView) rootView.findViewById(R.id.mapview_TV_acclatlabel)).setText("E:");
                ((TextView) rootView.findViewById(R.id.mapview_TV_acclonlabel)).setText("N:");
                ((TextView) rootView.findViewById(R.id.mapview_TV_accaltlabel)).setText("Z:");
            }
        }
    }

    // Undo last given action in the stack
    public final void undoLastAction() {
        // Precondition: the stack must not be empty, because get(-1) on an empty list throws
        // IndexOutOfBoundsException.
        ReversibleAction actionToUndo = reversibleActions.get(reversibleActions.size() - 1);
        // Action types other than 1 and 2 match no case but are still popped below.
        switch (actionToUndo.getType()) {
            // The record stored with the action is cast to Point2 and passed to saveShape; the tag
            // lets the engine's reply be routed back by name.
            case 1:
                // Revert the move of a point
                if (MyApplication.gisEngine != null)
                    MyApplication.gisEngine.saveShape("SurveyMapFragment.reverseMovePoint", null, (Point2) actionToUndo.getDbRecord(), null);
                break;
            // The shape id and the point's former index come from the action's bundle; a missing
            // key yields -1.
            case 2:
                // Revert the move of a point into a shape
                if (MyApplication.gisEngine != null)
                    MyApplication.gisEngine.requestShapePoint((Point2) actionToUndo.getDbRecord(), actionToUndo.getBundle().getLong("shape_id", -1L),
                            actionToUndo.getBundle().getInt("oldPosition", -1), "SurveyMapFragment.undoMovePointIntoShape");
                break;
        }
        // The entry is removed only after its request is dispatched, so the cast record stays
        // reachable while the call is made.
        reversibleActions.remove(reversibleActions.size() - 1);
        // Runs only on the transition to zero entries, after the last undo.
        if (reversibleActions.size() == 0)
            onUndoStackEmpty();
    }

    /*
     *   RESPONSE FROM STORE INTERFACES CALLED
     * */

    @Override
    public void onRequestResult(int result, Entity entity, AbstractEntity abstractEntity, String requestParams) {
        // REQUEST PARAMS HAVE ALL REQUESTER DATA
        String[] params = requestParams.split("\\.");
        // IF ANSWER IS FOR SURVEY MAP
        if (params.length >= 2 && params[0].equals(classPrefix)) {
            // requestParams is split on literal dots, so
            // "SurveyMapFragment.addImportEntityRequest" gives ["SurveyMapFragment",
            // "addImportEntityRequest"]; tags from other prefixes, tags with one segment and
            // unknown operation names are ignored, and a null requestParams throws at the split.
            switch (params[1]) {
                case "addNewEntityRequest":
                    // Any nonzero result, not only a cancel code, shows the cancelled message.
                    if (result == 0)
                        MapUtils.showToastResource(N0(), R.drawable.entity_icon, R.string.surveyentityadded, Toast.LENGTH_LONG);
                    else
                        MapUtils.showToastResource(N0(), R.drawable.entity_icon, R.string.surveyaddentitycancelled, Toast.LENGTH_LONG);
                    break;
                case "addImportEntityRequest":
                    // On success abstractEntity must be an Attribute, or the cast throws
                    // ClassCastException.
                    if (result == 0) {
                        Attribute attribute = (Attribute) abstractEntity;
                        // The import target copies name, code, description and category from the
                        // attribute; the second argument is passed as null.
                        importDBEntity = new SurveyEntity(entity, null, attribute.getName(), attribute.getCode(),
                                attribute.getDescription(), attribute.getCategory());
                        // LET THE USER PICK THE FILES TO IMPORT
                        entityFilter.configure(30, Intent.ACTION_OPEN_DOCUMENT, null, null, Uri.parse(mapSettings.importFolderUri), true,
                                new ActivityLauncher.ResultCallback() {
                                    // Single-file picks are routed by extension, which is
                                    // uppercased first, so "data.csv" and "DATA.CSV" both match
                                    // the CSV case.
                                    @Override
                                    public void onUriSelected(Uri uri, int code) {
                                        switch (MapUtils.getFileExtension(N0(), uri).toUpperCase()) {
                                            case "CSV":
                                                // CSV files are imported directly, and requestParams
                                                // is passed along unchanged.
                                                importCsvFile(SurveyMapFragment.this, uri, requestParams);
                                                break;
                                            case "DXF":
                                            case "TXT":
                                            case "ZIP":
                                                // If gisEngine is null, the file is silently ignored
                                                // and no toast is shown.
                                                if (MyApplication.gisEngine != null) {
                                                    // Interaction is turned off before the background
                                                    // task starts, so the user cannot act on the map
                                                    // while the file is being read.
                                                    setInteractionEnabled(SurveyMapFragment.this, false);
                                                    new FileInfoTask(0, requestParams).execute(uri);
                                                }
                                                break;
                                            case "SHP":
                                            case "SHX":
                                            case "DBF":
                                                // A lone shapefile component is rejected, because a
                                                // shapefile import needs the SHP, SHX and DBF files
                                                // selected together.
                                                MapUtils.showToastResource(N0(), R.drawable.ic_import, R.string.errorshapefile, Toast.LENGTH_LONG);
                                                break;
                                            default:
                                                MapUtils.showToastResource(N0(), R.drawable.ic_import, R.string.areareadings_importinglistunsupportederror, Toast.LENGTH_LONG);
                                                break;
                                        }
                                    }

                                    @Override
                                    public void onUrisSelected(Uri[] uris, int code) {
                                        // Multi-file picks are checked against the base name of
                                        // the first URI, so the array must not be empty or uris[0]
                                        // throws.
                                        String filename = MapUtils.getFileName(uris[0], false);
                                        boolean samefile = true;
                                        Uri shpFile = null, shxFile = null, dbfFile = null;
                                        for (Uri uri : uris) {
                                            // samefile is AND-ed on each pass: parcels.shp,
                                            // parcels.shx and parcels.dbf keep it true, while
                                            // parcels.shp, roads.shx and parcels.dbf make it
                                            // false.
                                            samefile &= MapUtils.getFileName(uri, false).equals(filename);
                                            // Files with other extensions are skipped by this
                                            // switch but still count toward uris.length below.
                                            switch (MapUtils.getFileExtension(N0(), uri).toUpperCase()) {
                                                case "SHP":
                                                    shpFile = uri;
                                                    break;
                                                case "SHX":
                                                    shxFile = uri;
                                                    break;
                                                case "DBF":
                                                    dbfFile = uri;
                                                    break;
                                            }
                                        }
                                        // Exactly three files with one shared base name and one of
                                        // each extension are needed; picking two SHP files and one
                                        // DBF leaves shxFile null and fails.
                                        if (uris.length == 3 && samefile && shpFile != null && shxFile != null && dbfFile != null) {
                                            setInteractionEnabled(SurveyMapFragment.this, false);
                                            // The files are always passed in SHP, SHX, DBF order,
                                            // whatever order the picker returned them in.
                                            new FileInfoTask(0, requestParams).execute(shpFile, shxFile, dbfFile);
                                        } else
                                            MapUtils.showToastResource(N0(), R.drawable.ic_import, R.string.surveyimporterror, Toast.LENGTH_LONG);
                                    }

                                    @Override
                                    public void onCancelled(int requestCode) {
                                        // Dismissing the picker shows the same cancelled message
                                        // as a failed import request.
                                        MapUtils.showToastResource(N0(), R.drawable.ic_import, R.string.surveyimportcancelled, Toast.LENGTH_LONG);
                                    }
                                }
                        );
                        // Called after configure, so the picker opens with the request code,
                        // action, start folder and callback set above.
                        entityFilter.launch2();
                    } else MapUtils.showToastResource(N0(), R.drawable.ic_import, R.string.surveyimportcancelled, Toast.LENGTH_LONG);
                    break;
            }
        }
    }
}
