/*
 * Drives a survey map screen. It opens parent-choice dialogs when a shape, entity, midpoint, area
 * or import is requested, and it wires the map toolbar's background, overlay, layer, calibration
 * and camera items to static setters on this fragment. Most toolbar handlers change one setting
 * through a static helper, then rebuild the map or refresh layers and invalidate it. Every add
 * request builds a ChooseParentDialogFragment with a request key made from classPrefix and shows
 * it. updateCamera moves the camera, waits for an asynchronous snapshot, passes a square crop to
 * any open point editor dialogs, and then restores the saved camera.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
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
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.BitmapLoader;
import unnamed.CameraUpdates;
import unnamed.Entity;
import unnamed.LocationTracker;
import unnamed.MapUtils;
import unnamed.MarkerIcon;
import unnamed.MarkerSpec;
import unnamed.MeasureLabel;
import unnamed.Point2;
import unnamed.ResponseSink;
import unnamed.Route2;
import unnamed.Survey;
import unnamed.SurveyUnit;

/**
 * Implements many dialog listener interfaces, so the dialogs it opens can report back to this same
 * fragment instance. Most state is public and is also read through static helpers such as
 * getSelectedMarker.
 */
public class SurveyMapFragment extends Fragment
        implements ResponseSink, BitmapLoader.DialogListener, AddSubsurveyFragment.SurveyAddListener
        , AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener
        , AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener, SelectObjectFragment.ObjectSelectListener
        , EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener
        , EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener, EditRouteFragment.Listener
        , ChooseParentDialogFragment.ParentChoiceListener, ChoosePositionDialogFragment.ChoosePositionListener
        , UniqueInstanceFragment.InstanceConfirmListener, GetImportParametersFragment.ImportParametersListener
        , IndirectTypeFragment.TypeSelectionListener, IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener {
    /**
     * Prefix of every request key passed to ChooseParentDialogFragment, for example
     * "SurveyMapFragment.addNewShapeRequest".
     */
    public static final String classPrefix = "SurveyMapFragment";
    public Survey surveyData;
    public BitmapLoader googleMap;
    public boolean needsRedraw = false;
    public AppSettings mapSettings;
    /**
     * Stored as a plain int; the code here neither reads nor writes it.
     */
    public int currentMode;
    public boolean boundsDirty = false;
    /**
     * Passed to MapUtils.addGoogleOffset together with mapSettings when a survey position is
     * turned into a map position in updateCamera.
     */
    public boolean usingMapCalibration = false;
    public boolean tiltEnabled = false;
    public boolean infowindowFirstView = true;
    /**
     * Holds the type chosen in onIndirectTypeChosen before indirect point selection starts.
     */
    public int selectingPoint = 0;
    public SurveyUnit selectedObject = null;
    public Entity currentSurvey = null;
    public boolean crossViewMove = false;
    /**
     * When true, updateCamera keeps the current camera target instead of moving to
     * newViewPosition.
     */
    public boolean crossViewNew = false;
    /**
     * Holds the import type given to startImportEntity while the parent-choice dialog is open.
     */
    public int importType = 0;
    /**
     * Background code using the same numbering as setupMapTypeMenu's switch: 0 none, 1 map, 2
     * aerial, 3 terrain, 4 hybrid. The default of 4 makes the hybrid item start checked.
     */
    public int mapBackground = 4;
    /**
     * Final list whose entries setLayersEnabled shows or hides together. The list itself is never
     * reassigned.
     */
    public final ArrayList<MeasureLabel> layers = new ArrayList<>();
    /**
     * The first candidate for the camera centre in updateCamera. It is removed while the snapshot
     * is taken and refreshed afterwards.
     */
    public Route2 selectedMarker = null;
    /**
     * Second candidate for the camera centre in updateCamera, used only when selectedMarker is
     * null.
     */
    public Route2 gnssMarker;
    public double vdop, accuracy;
    public double centerLongitude;
    public View rootView;
    /**
     * Third candidate for the camera centre in updateCamera, after selectedMarker and gnssMarker.
     */
    public Route2 activeSample;

    @Override
    public void onIndirectTypeChosen(int type, int mode, ArrayList points) {
        // The type must be stored before the selection starts, so that it is already set when a
        // point is picked.
        selectingPoint = type;
        // Passes null as the middle argument, and the points list as received (a raw ArrayList).
        startIndirectSelection(mode, null, points);
        // The final argument 1 is passed through to MapUtils.showMessage unchanged.
        MapUtils.showMessage(N0(), R.drawable.ic_indirect, q1(R.string.selectapointonthemap), 1);
    }

    @Override
    public void onNewShapeRequested(SurveyUnit parent, String tag) {
        // Uses codes 2 and 0 with false, and a shape-specific key, so the answer can be told apart
        // from the entity, midpoint, area and import requests.
        ChooseParentDialogFragment chooseParentDialogFragment = ChooseParentDialogFragment.newInstance(parent, 2, 0, false, classPrefix + ".addNewShapeRequest");
        chooseParentDialogFragment.O3(M0(), "ChooseParentDialogFragment");
    }

    /**
     * Same dialog as onNewShapeRequested, but with code 1 and the key suffix addNewEntityRequest.
     */
    public final void chooseEntityParent(SurveyUnit parent) {
        ChooseParentDialogFragment chooseParentDialogFragment = ChooseParentDialogFragment.newInstance(parent, 1, 0, false, classPrefix + ".addNewEntityRequest");
        chooseParentDialogFragment.O3(M0(), "ChooseParentDialogFragment");
    }

    /**
     * The only request here whose second code is 2 rather than 0, with code 3 and the key suffix
     * addMidPointRequest.
     */
    public final void chooseMidPointParent(SurveyUnit parent) {
        ChooseParentDialogFragment chooseParentDialogFragment = ChooseParentDialogFragment.newInstance(parent, 3, 2, false, classPrefix + ".addMidPointRequest");
        chooseParentDialogFragment.O3(M0(), "ChooseParentDialogFragment");
    }

    /**
     * Uses code 4 and the key suffix addNewAreaRequest.
     */
    public final void chooseAreaParent(SurveyUnit parent) {
        ChooseParentDialogFragment chooseParentDialogFragment = ChooseParentDialogFragment.newInstance(parent, 4, 0, false, classPrefix + ".addNewAreaRequest");
        chooseParentDialogFragment.O3(M0(), "ChooseParentDialogFragment");
    }

    /**
     * Uses the same code 1 as chooseEntityParent but a separate key, addImportEntityRequest, so an
     * import can be told apart from a plain new entity.
     */
    public final void startImportEntity(SurveyUnit parent, int type) {
        // Casts the activity to MainActivity, so the host must be that activity. The service is
        // cleared only when both the activity and its service exist; otherwise the step is
        // skipped.
        if (getActivity() != null && ((MainActivity) getActivity()).getService() != null) {
            ((MainActivity) getActivity()).getService().clear();
        }
        // The dialog carries only the parent, the codes and the key, so the import type is kept in
        // this field.
        importType = type;
        ChooseParentDialogFragment chooseParentDialogFragment = ChooseParentDialogFragment.newInstance(parent, 1, 0, false, classPrefix + ".addImportEntityRequest");
        chooseParentDialogFragment.O3(M0(), "ChooseParentDialogFragment");
    }

    /**
     * Syncs the checked map-type item with mapBackground and installs click handlers on every
     * toolbar item. All items must exist in the TB_map menu, because findItem results are used
     * without null checks.
     */
    public final void setupMapTypeMenu() {

        // Before the view exists there is no toolbar to configure, so the method does nothing.
        if (rootView == null) {
            return;
        }

        // Assumes the layout holds a toolbar with id TB_map; a missing one would fail on getMenu.
        Toolbar toolbar = rootView.findViewById(R.id.TB_map);

        Menu menu = toolbar.getMenu();
        if (menu == null) {
            return;
        }
        // Values outside 0 to 4 match no case, so no map-type item is checked.
        switch (mapBackground) {
            case 0: //none
                menu.findItem(R.id.map_action_maptype_none).setChecked(true);
                break;
            case 1: //map
                menu.findItem(R.id.map_action_maptype_map).setChecked(true);
                break;
            case 2: //aerial
                menu.findItem(R.id.map_action_maptype_satellite).setChecked(true);
                break;
            case 3: //terrain
                menu.findItem(R.id.map_action_maptype_terrain).setChecked(true);
                break;
            case 4: //hybrid
                menu.findItem(R.id.map_action_maptype_hybrid).setChecked(true);
                break;
        }

        // Each map-type handler checks its own item and calls setPage with the code for that
        // background: map 1, satellite 2, hybrid 4, terrain 3, none 0.
        menu.findItem(R.id.map_action_maptype_map).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menuItem.setChecked(true);
                SurveyMapFragment.setPage(SurveyMapFragment.this, 1);
                return true;
            }
        });

        menu.findItem(R.id.map_action_maptype_satellite).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menuItem.setChecked(true);
                SurveyMapFragment.setPage(SurveyMapFragment.this, 2);
                return true;
            }
        });

        menu.findItem(R.id.map_action_maptype_hybrid).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menuItem.setChecked(true);
                SurveyMapFragment.setPage(SurveyMapFragment.this, 4);
                return true;
            }
        });

        menu.findItem(R.id.map_action_maptype_terrain).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menuItem.setChecked(true);
                SurveyMapFragment.setPage(SurveyMapFragment.this, 3);
                return true;
            }
        });

        menu.findItem(R.id.map_action_maptype_none).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menuItem.setChecked(true);
                SurveyMapFragment.setPage(SurveyMapFragment.this, 0);
                return true;
            }
        });

        // Overlay items toggle their own check state first and then pass the new state. For
        // example, an unchecked item becomes checked, so true is passed, and the map is then
        // rebuilt.
        menu.findItem(R.id.map_action_mapoverlay_image).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menuItem.setChecked(!menuItem.isChecked());
                SurveyMapFragment.setFollowLocation(SurveyMapFragment.this, menuItem.isChecked());
                SurveyMapFragment.rebuildMap(SurveyMapFragment.this);
                return true;
            }
        });

        // Same toggle pattern as the image overlay, but the new state goes to setWmsOverlay.
        menu.findItem(R.id.map_action_mapoverlay_wms).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                menuItem.setChecked(!menuItem.isChecked());
                SurveyMapFragment.setWmsOverlay(SurveyMapFragment.this, menuItem.isChecked());
                SurveyMapFragment.rebuildMap(SurveyMapFragment.this);
                return true;
            }
        });


        // Runs after the overlay listeners are attached, to bring those two items up to date.
        updateImageOverlayMenu();
        updateWmsOverlayMenu();

        // Layer items act only when I1() returns true. They pass the opposite of the item's
        // current check state but do not toggle the item here. Layers are then refreshed and the
        // map invalidated.
        menu.findItem(R.id.map_action_contentsall).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (I1()) {
                    SurveyMapFragment.setAllContents(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        // Points visibility: same pattern as contentsall, passing the inverse of the current check
        // state.
        menu.findItem(R.id.map_action_points).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (I1()) {
                    SurveyMapFragment.setPointsVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        // Lines visibility, following the same pattern.
        menu.findItem(R.id.map_action_lines).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (I1()) {
                    SurveyMapFragment.setLinesVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        // Hatch visibility, following the same pattern.
        menu.findItem(R.id.map_action_hatch).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (I1()) {
                    SurveyMapFragment.setHatchVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        // Distances visibility, following the same pattern.
        menu.findItem(R.id.map_action_distances).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (I1()) {
                    SurveyMapFragment.setDistancesVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        // Labels visibility, following the same pattern.
        menu.findItem(R.id.map_action_labels).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (I1()) {
                    SurveyMapFragment.setLabelsVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        // Contours visibility, following the same pattern.
        menu.findItem(R.id.map_action_contours).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (I1()) {
                    SurveyMapFragment.setContoursVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        // Reference-point visibility, following the same pattern.
        menu.findItem(R.id.map_action_refpoints).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (I1()) {
                    SurveyMapFragment.setRefPointsVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        // A second listener on the points item, identical to the one above.
        menu.findItem(R.id.map_action_points).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (I1()) {
                    SurveyMapFragment.setPointsVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        // Not gated by I1(); it works only when a global tracker exists. It passes the inverse of
        // isMapCalibrationOn to setHasFix.
        menu.findItem(R.id.map_action_cal_map).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                LocationTracker tracker = MyApplication.tracker;
                if (tracker != null) {
                    tracker.setHasFix(!SurveyMapFragment.isMapCalibrationOn(SurveyMapFragment.this));
                }
                return true;
            }
        });

        // The nested ternary picks the value passed to setFixType. If getPendingRequest is -1 and
        // getFixStatus1() is 2 or more, it passes 1. If getPendingRequest is -1 and the status is
        // below 2, it passes 2. Any other pending value passes -1. For example, pending -1 with
        // status 3 gives 1, status 0 gives 2, and pending 5 gives -1.
        menu.findItem(R.id.map_action_cal_pos).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                LocationTracker tracker = MyApplication.tracker;
                if (tracker != null) {
                    // The fix status is read again from MyApplication.tracker rather than from the
                    // local tracker variable.
                    tracker.setFixType(SurveyMapFragment.getPendingRequest(SurveyMapFragment.this) == -1 ? MyApplication.tracker.getFixStatus1() >= 2 ? 1 : 2 : -1);
                }
                return true;
            }
        });

        // Current-position visibility, following the layer-toggle pattern.
        menu.findItem(R.id.map_action_current).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (I1()) {
                    SurveyMapFragment.setCurrentVisible(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });

        // Follow mode, following the layer-toggle pattern.
        menu.findItem(R.id.map_action_follow).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (I1()) {
                    SurveyMapFragment.setFollowMode(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });
        // Rotation is toggled like a layer and is then followed by a layer refresh and a map
        // invalidation.
        menu.findItem(R.id.map_action_rotate).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (I1()) {
                    SurveyMapFragment.setRotateEnabled(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });
        // Tilt is toggled the same way, through setTiltEnabled.
        menu.findItem(R.id.map_action_tilt).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (I1()) {
                    SurveyMapFragment.setTiltEnabled(SurveyMapFragment.this, !menuItem.isChecked());
                    SurveyMapFragment.refreshLayers(SurveyMapFragment.this);
                    SurveyMapFragment.invalidateMap(SurveyMapFragment.this);
                }
                return true;
            }
        });
    }

    /**
     * Applies one visibility value to the layer of every MeasureLabel in layers. An empty list
     * changes nothing.
     */
    public final void setLayersEnabled(boolean b) {
        for (MeasureLabel m : layers) {
            m.getLayer().setVisible(b);
        }
    }

    // Centers the camera on the current marker or the given position, takes a snapshot
    // for the point editors and then restores the previous camera.
    @Override
    public void updateCamera(@Nullable final Point2 newViewPosition, @Nullable final MarkerIcon defWithBackground) {
        // Without a map there is nothing to move or capture, so the editors receive no photo.
        if (googleMap == null) {
            return;
        }

        boolean changedMarkerVisibility = false;
        // The selected marker is removed only if it is visible, so that it does not appear in the
        // snapshot. The flag records that it must be refreshed afterwards.
        if (selectedMarker != null && selectedMarker.isVisible()) {
            changedMarkerVisibility = true;
            selectedMarker.remove();
        }

        // Captured before any move, so the callback can return the camera to exactly this view.
        final CameraPosition cp = googleMap.getCameraPosition();

        final LatLng centerPos;
        Route2 newSelectedMarker = null;
        // Centre priority: selectedMarker, then gnssMarker, then activeSample, then the current
        // target when crossViewNew is set, then a valid newViewPosition, and otherwise the
        // unchanged target.
        if (selectedMarker != null) {
            // Reads the position after remove(), so the removed marker still supplies the centre.
            centerPos = selectedMarker.getPosition();
        } else if (gnssMarker != null) {
            centerPos = gnssMarker.getPosition();
        } else if (activeSample != null) {
            centerPos = activeSample.getPosition();
        } else if (crossViewNew) {
            centerPos = cp.target;
        } else if (newViewPosition != null && !Double.isNaN(newViewPosition.getLatitude()) && !Double.isNaN(newViewPosition.getLongitude())) {
            // The survey coordinates are shifted with mapSettings and usingMapCalibration before
            // being used as the map position.
            centerPos = MapUtils.addGoogleOffset(new LatLng(newViewPosition.getLatitude(), newViewPosition.getLongitude()), mapSettings, usingMapCalibration);
            if (defWithBackground != null) {
                // A temporary marker is added only on this branch and only when an icon is
                // supplied. The anchor (0.5, 0.5) centres the icon on the position.
                newSelectedMarker = googleMap.addMarker(new MarkerSpec().position(centerPos).icon(defWithBackground).anchor(0.5f, 0.5f));
            }
        } else {
            centerPos = cp.target;
        }
        // Moving the camera onto centerPos places it near the middle of the screen, which keeps
        // the crop below inside the snapshot.
        googleMap.moveCamera(CameraUpdates.newLatLng(centerPos));

        // Effectively final copies, so the anonymous callback can capture them.
        final boolean currentVisible = changedMarkerVisibility;
        final Route2 replacementMarker = newSelectedMarker;

        googleMap.snapshot(new BitmapLoader.SnapshotCallback() {

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                // The screen point is computed at callback time, while the camera is still on
                // centerPos.
                Point screenPoint = googleMap.getProjection().toScreenLocation(centerPos);
                // The crop side is at most 200 pixels and 2 less than the smaller snapshot side.
                // For example, 1080x1920 gives 200, and 150x120 gives min(200, 118) = 118.
                int size = Math.min(200, Math.min(snapshot.getHeight() - 2, snapshot.getWidth() - 2));
                // A square of side size centred on the screen point. Bitmap.createBitmap throws if
                // the square extends past the snapshot's edges.
                snapshot = Bitmap.createBitmap(snapshot, screenPoint.x - size / 2, screenPoint.y - size / 2, size, size);


                // The snapshot goes only to editors found by tag; an editor that is not open is
                // skipped. The second argument true is passed to both setters.
                EditPointFragment epf = (EditPointFragment) M0().findFragmentByTag("EditPointFragment");
                if (epf != null) {
                    epf.setPhoto(snapshot, true);
                }
                EditPointsFragment epsf = (EditPointsFragment) M0().findFragmentByTag("EditPointsFragment");
                if (epsf != null) {
                    epsf.setScreenshot(snapshot, true);
                }

                // The temporary marker is hidden rather than removed, and only after the crop has
                // been handed out.
                if (replacementMarker != null) {
                    replacementMarker.hide();
                }

                // Restores the camera saved before the move, including zoom, tilt and bearing.
                googleMap.moveCamera(CameraUpdates.newCameraPosition(cp));

                // The selected marker is read again at callback time instead of being captured,
                // and is refreshed only if it was visible and then removed.
                if (currentVisible && SurveyMapFragment.getSelectedMarker(SurveyMapFragment.this) != null) {
                    SurveyMapFragment.getSelectedMarker(SurveyMapFragment.this).refresh();
                }
            }
        });

    }

}
