/*
 * Hosts the survey map and acts as the callback target for the many add, edit and choose dialogs
 * listed in its interfaces. It keeps the current selection (survey, entity, shape, marker) and the
 * position chosen inside a parent, and handles tagged results in onResult. onResult splits a tag
 * such as "SurveyMapFragment.addMidPointRequest" on dots, drops tags from other classes, and
 * switches on the second part, usually storing the chosen position before opening an
 * IndirectPointFragment with a type code. m2 reloads settings, drops the cached image overlay if
 * its source changed, and calls refreshMapOverlays to rebuild overlays on googleMap and areaLayer.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.ArItem;
import unnamed.BitmapLoader;
import unnamed.DrawableResource;
import unnamed.Entity;
import unnamed.FeatureKey;
import unnamed.GisEngine;
import unnamed.MapMarker;
import unnamed.MapStyle;
import unnamed.MapUtils;
import unnamed.MarkerStyle;
import unnamed.MeasureLabel;
import unnamed.PointGroupItem;
import unnamed.ResponseSink;
import unnamed.SheetController;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyPoint;
import unnamed.SurveyUnit;
import unnamed.hb;

/**
 * Each listener interface lets one dialog fragment call back into this fragment directly; requests
 * carrying a tag that starts with classPrefix come back through onResult instead.
 */
public class SurveyMapFragment
        extends Fragment
        implements ResponseSink,
        BitmapLoader.DialogListener,
        AddSubsurveyFragment.SurveyAddListener,
        AddEntityFragment.EntityAddListener,
        AddShapeFragment.ShapeDialogListener,
        AddPointFragment.Host,
        AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.RemoveListener,
        SelectObjectFragment.OnObjectSelectedListener,
        EditSurveyFragment.SurveyListener,
        EditEntityFragment.EntityEditListener,
        EditShapeFragment.ShapeEditListener,
        EditPointFragment.PointEditListener,
        EditAreaFragment.AreaSaveListener,
        EditRouteFragment.Listener,
        ChooseParentDialogFragment.ParentChoiceListener,
        ChoosePositionDialogFragment.ChoosePositionListener,
        UniqueInstanceFragment.InstanceConfirmListener,
        GetImportParametersFragment.ImportParametersListener,
        IndirectTypeFragment.TypeSelectionListener,
        IndirectPointFragment.IndirectPointListener,
        EditPointsFragment.PointsListener {
    /**
     * Stays null until a view exists; installMeasuringTouchListener does nothing while it is null.
     */
    public View rootView;
    /**
     * Both map views get the same image and location overlays in refreshMapOverlays; only
     * googleMap is snapshotted for area previews.
     */
    public BitmapLoader googleMap;
    public BitmapLoader areaLayer;

    public SheetController mapController;

    /**
     * Holds the simple class name "SurveyMapFragment". Every request tag built here starts with
     * it, and onResult ignores any tag whose first dot-separated part differs.
     */
    public static final String classPrefix = SurveyMapFragment.class.getSimpleName();

    /**
     * Replaced on every m2 call; the previous value is compared with the new one there to decide
     * whether mapStyle must be rebuilt.
     */
    public AppSettings mapSettings;
    public int currentMode;
    public Survey surveyData;
    public boolean boundsDirty = false;
    public double maxLongitude = Double.NEGATIVE_INFINITY;
    /**
     * Both display flags are read by refreshMapOverlays and forced to false in m2 when the
     * reloaded settings no longer define that overlay.
     */
    public boolean displayImageOverlay = false;
    public boolean displayWmsOverlay = false;
    /**
     * m2 registers the sensor helper under classPrefix only when this is true.
     */
    public boolean rotateEnabled = false;
    /**
     * -1 means no marker type is recorded. The "MovePosition" result acts only when the type is 0,
     * and onAreaSaved re-creates the marker only for types 3 and 4.
     */
    public int selectedMarkerType = -1;
    public SurveyUnit selectedObject = null;
    public Entity currentSurvey = null;
    public Shape activePoint = null;
    /**
     * Receives the value returned by the parent and position dialogs in onResult and is passed on
     * to EditPointFragment; -1 until a dialog sets it.
     */
    public int measuringPositionIntoParent = -1;

    /**
     * When true, m2 opens the GNSS point dialog from the stored averaging fields below.
     * showNewGnssPointDialog clears it only on the branch that passes the dialog on, so otherwise
     * the next m2 call tries again.
     */
    public boolean finishedAveraging = false;

    public boolean crossViewMove = false;

    /**
     * Touch-down coordinates inside the measuring cards, written by the listener in
     * installMeasuringTouchListener.
     */
    public float dragOffsetX;
    public float dragOffsetY;

    /**
     * Averaged GNSS results kept until m2 can show them; m2 passes them to showNewGnssPointDialog
     * in this field order.
     */
    public double centerLongitude;
    public double longitude;
    public double altitude;
    public double height;
    public double horizontalAccuracy;
    public double centerLatitude;
    public double accuracy;
    public int horizontalMeasurements;
    public int fixCount;
    public long lastFixTime;


    public final ArrayList lineOverlays = new ArrayList<>();

    /**
     * mapStyle is the overlay description built once from the image settings and shared by both
     * views. markerStyle and lineStyle are the overlays it produced on googleMap and areaLayer, so
     * they can be removed before being replaced.
     */
    public MapMarker selectedMarker = null;
    public MapStyle mapStyle = null;
    public MarkerStyle markerStyle = null;
    public MarkerStyle lineStyle = null;

    /**
     * Location overlays added by addLocationOverlay, pointDrawable on googleMap and areaDrawable
     * on areaLayer.
     */
    public DrawableResource pointDrawable = null;
    public DrawableResource areaDrawable = null;


    /**
     * Records where a touch on the measuring cards started. Returning false leaves the event
     * unconsumed, so the view's own touch handling still runs.
     */
    public final void installMeasuringTouchListener() {
        if (this.rootView != null)
            this.rootView.findViewById(R.id.mapview_RL_measuringcards).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            SurveyMapFragment.this.dragOffsetX = e.getX();
                            SurveyMapFragment.this.dragOffsetY = e.getY();
                            break;
                    }
                    return false;
                }
            });
    }


    /**
     * Builds a parent chooser whose tag ends in ".addNewPointOnMapRequest". The reply reaches
     * onResult, which stores the chosen position and calls addPointAtCurrentPosition, or leaves
     * picking mode if cancelled.
     */
    public final void requestNewPointOnMap(SurveyUnit survey) {
        ChooseParentDialogFragment dialogFragment = ChooseParentDialogFragment.newInstance(survey, 3,
                2, false, classPrefix + ".addNewPointOnMapRequest");
        dialogFragment.O3(M0(), "ChooseParentDialogFragment");
    }

    /**
     * Scans every shape collected from surveyData and returns the first item whose layer id equals
     * the given shape's id, or null when none match. Each call rebuilds and walks the full list.
     */
    public final PointGroupItem findSurveyEntity(Shape point) {
        ArrayList<PointGroupItem> surveyShapes = this.surveyData.collectAllShapes();
        for (PointGroupItem item : surveyShapes) {
            if (item.getLayer().getId() == point.getId()) return item;
        }
        return null;
    }


    public final void importSurveyFile(final Uri uri, final String Name) {
        // A one-element array, because the anonymous listeners can only capture effectively final
        // locals. Index 0 matches the item preselected in the dialog.
        final int[] delimiterType = {0};
        AlertDialog.Builder builder = new AlertDialog.Builder(N0());
        builder.setIcon(R.drawable.ic_import_color);
        builder.setTitle(R.string.selectdelimiter);
        builder.setSingleChoiceItems(R.array.delimiters, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                delimiterType[0] = which;
            }
        });
        // OK starts a FileInfoTask with the chosen delimiter index and the given name, run on the
        // single uri.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SurveyMapFragment.setImportFlag(SurveyMapFragment.this, false);
                FileInfoTask fileInfoTask = new FileInfoTask(delimiterType[0], Name);
                fileInfoTask.execute(new Uri[]{uri});
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MapUtils.showToastResource(N0(), R.drawable.ic_import, R.string.surveyimportcancelled, 1);
            }
        });
        Dialog dialog = builder.create();
        // Without this, a touch outside would dismiss the dialog without the cancellation toast
        // shown by the Cancel button and the back key.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent event) {
                // Key code 4 is KEYCODE_BACK. Checking ACTION_UP gives one toast per press, since
                // both down and up events arrive. Returning false lets the back key still dismiss
                // the dialog.
                if (i == 4 && event.getAction() == KeyEvent.ACTION_UP)
                    MapUtils.showToastResource(N0(), R.drawable.ic_import, R.string.surveyimportcancelled, 1);
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Snapshots googleMap to give a saved area a preview image, hiding the selected marker's info
     * window during the capture and restoring it afterwards.
     */
    @Override
    public void onAreaSaved(final ArItem area) {
        if (this.googleMap != null) {
            // Declared final so the snapshot callback can check whether the info window has to be
            // shown again.
            final boolean oldOverlayVisible;
            final MapMarker oldOverlay = this.selectedMarker;
            if (oldOverlay != null) {
                oldOverlayVisible = oldOverlay.isInfoWindowShown();
                // Hide the info window so it does not appear in the snapshot
                if (oldOverlayVisible) {
                    this.selectedMarker.hideInfoWindow();
                }
            } else {
                oldOverlayVisible = false;
            }

            this.googleMap.snapshot(new BitmapLoader.SnapshotCallback() {

                @Override
                public void onSnapshotReady(Bitmap snapshot) {

                    // Crop a square of at most 512 px around the map center as the area preview
                    Point point = SurveyMapFragment.this.googleMap.getProjection()
                            .toScreenLocation(SurveyMapFragment.this.googleMap.getCameraPosition().target);
                    // The 2 px margin keeps the square inside the bitmap. For a 1080x1920
                    // snapshot, size is min(512, 1078) = 512, and a camera target at (540, 960)
                    // gives a crop origin of (284, 704). For a 400x300 snapshot, size is 298.
                    int size = Math.min(512, Math.min(snapshot.getHeight() - 2, snapshot.getWidth() - 2));

                    Bitmap image = Bitmap.createBitmap(snapshot, point.x - size / 2, point.y - size / 2, size, size);

                    // The preview is delivered only if an EditAreaFragment is still found under
                    // its tag; otherwise the cropped image is discarded.
                    EditAreaFragment editAreaFragment = (EditAreaFragment) SurveyMapFragment.this.M0().j0("EditAreaFragment");
                    if (editAreaFragment != null) {
                        editAreaFragment.setPreviewImage(image, true);
                    }

                    if (oldOverlayVisible) {
                        // For marker types 4 and 3, a new marker is added with the old one's
                        // position, title, snippet, rotation, z-index and alpha, anchored at its
                        // centre. It becomes the selected marker, and its type is read again.
                        if (oldOverlay != null && (SurveyMapFragment.getMarkerType(SurveyMapFragment.this, oldOverlay) == 4 || SurveyMapFragment.getMarkerType(SurveyMapFragment.this, oldOverlay) == 3)) {
                            FeatureKey newOverlay = new FeatureKey().position(oldOverlay.getPosition()).title(oldOverlay.getTitle()).snippet(oldOverlay.getSnippet()).rotation(oldOverlay.getRotation()).zIndex(oldOverlay.getZIndex()).alpha(oldOverlay.getAlpha()).anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.5f);
                            SurveyMapFragment.setSelectedMarker(SurveyMapFragment.this, SurveyMapFragment.this.googleMap.addMarker(newOverlay));
                            SurveyMapFragment.setSelectedMarkerType(SurveyMapFragment.this, SurveyMapFragment.getMarkerType(SurveyMapFragment.this, SurveyMapFragment.getSelectedMarker(SurveyMapFragment.this)));
                        }
                        SurveyMapFragment.getSelectedMarker(SurveyMapFragment.this).showInfoWindow();
                    }
                }
            });
        }
    }


    /**
     * The settings reload must come before the overlay checks and refreshMapOverlays, because they
     * all read the new mapSettings.
     */
    @Override
    public void m2() {
        super.m2();
        if (this.mapController != null) {
            this.mapController.resume();
            // Sensor updates are registered only when rotation is enabled and a sensor helper
            // exists.
            if (MyApplication.getSensorHelper() != null && this.rotateEnabled)
                MyApplication.getSensorHelper().register(classPrefix);
        }

        AppSettings oldSettings = this.mapSettings;
        this.mapSettings = MapUtils.loadSettings(N0());
        updateCoordinateButton();
        updateMenuState();
        updateOverlayState();
        if (!this.mapSettings.hasImageOverlay()) this.displayImageOverlay = false;
        // Drop the cached overlay when its image, bounds or transparency changed
        if (!(oldSettings.overlayImageUri.equals(this.mapSettings.overlayImageUri)
                && oldSettings.overlayNorth.equals(this.mapSettings.overlayNorth)
                && oldSettings.overlayWest.equals(this.mapSettings.overlayWest)
                && oldSettings.overlaySouth.equals(this.mapSettings.overlaySouth)
                && oldSettings.overlayEast.equals(this.mapSettings.overlayEast)
                && oldSettings.overlayTransparency == this.mapSettings.overlayTransparency))
            this.mapStyle = null;
        updateImageOverlayMenu();
        if (!this.mapSettings.hasWmsOverlay()) this.displayWmsOverlay = false;
        updateWmsOverlayMenu();
        refreshMapOverlays();

        // Show the averaged GNSS point once averaging has finished
        if (this.finishedAveraging)
            showNewGnssPointDialog(centerLongitude, longitude, altitude, height, horizontalAccuracy, centerLatitude, accuracy, horizontalMeasurements, fixCount, lastFixTime);
    }

    /**
     * Same as requestNewPointOnMap, but the reply tag ends in ".addNewPointRequest".
     */
    public final void requestNewPoint(SurveyUnit survey) {
        ChooseParentDialogFragment dialogFragment = ChooseParentDialogFragment.newInstance(survey, 3,
                2, false, classPrefix + ".addNewPointRequest");
        dialogFragment.O3(M0(), "ChooseParentDialogFragment");
    }


    public final void showNewGnssPointDialog(double centerLongitude, double longitude, double altitude, double height, double horizontalAccuracy, double centerLatitude, double accuracy, int horizontalMeasurements, int fixCount, long lastFixTime) {
        // The point starts with id -1L and empty text fields, and horizontalAccuracy fills two
        // consecutive constructor slots.
        SurveyPoint p = new SurveyPoint(-1L, "", centerLongitude, longitude, altitude, height, horizontalAccuracy, horizontalAccuracy, centerLatitude, accuracy, lastFixTime, horizontalMeasurements, fixCount, "", "");

        // The dialog gets the current selection and measuringPositionIntoParent, so the new point
        // is placed where the parent chooser decided.
        DialogFragment dialogFragment = EditPointFragment.newInstance(this.surveyData, this.selectedObject, this.currentSurvey, this.activePoint, p, this.measuringPositionIntoParent, true, q1(R.string.edit_point), "SurveyMapFragment.NewGNSSPointDetails");
        if (I1()) {
            // Show the point dialog
            this.finishedAveraging = false;
            dialogFragment.O3(M0(), "EditPointFragment");
        } else {
            // Fragment is not active; notify with a toast instead
            MapUtils.showToastResource(N0(), R.drawable.satellite, R.string.mtaccuratepositioningcompleted, 1);
        }
    }


    /**
     * Builds the image overlay once and reuses it. Each call removes the previous overlay from a
     * view before adding a fresh one, so repeated calls do not stack copies. The location overlay
     * is re-created on every call while displayWmsOverlay is set.
     */
    public final void refreshMapOverlays() {
        if (this.displayImageOverlay) {
            if (this.mapStyle == null && this.mapSettings.hasImageOverlay()) {
                // try-with-resources closes the stream. The bounds are parsed from the settings
                // strings as south-west and north-east corners, so a non-numeric bound throws here
                // and lands in the catch.
                try (InputStream overlayStream = N0().getContentResolver().openInputStream(Uri.parse(this.mapSettings.overlayImageUri))) {
                    Bitmap bitmapIn = BitmapFactory.decodeStream(overlayStream);
                    this.mapStyle = new MapStyle().image(hb.a(bitmapIn)).positionFromBounds(new LatLngBounds(new LatLng(Double.valueOf(this.mapSettings.overlaySouth), Double.valueOf(this.mapSettings.overlayWest)), new LatLng(Double.valueOf(this.mapSettings.overlayNorth), Double.valueOf(this.mapSettings.overlayEast)))).visible(true).zIndex(2.0F).transparency(this.mapSettings.overlayTransparency);
                } catch (Exception e) {
                    // After a failure, mapStyle stays null, so no image overlay is added and the
                    // next call tries to load it again.
                    Log.e("MobileTopographerGIS", classPrefix + ".showMapOverlays(): " + e.getMessage());
                    MapUtils.showToastText(N0(),  R.drawable.project_on_map_color, q1(R.string.errorloadingmapoverlay), 1);
                }
            }

            if (this.googleMap != null) {
                if (this.markerStyle != null) {
                    this.markerStyle.remove();
                }
                if (this.mapStyle != null) {
                    // zIndex 2 is set in mapStyle, so the image draws above lower-indexed layers
                    // on both views.
                    this.markerStyle = this.googleMap.addOverlay(this.mapStyle);
                }
            }
            if (this.areaLayer != null) {
                if (this.lineStyle != null) {
                    this.lineStyle.remove();
                }
                if (this.mapStyle != null) {
                    this.lineStyle = this.areaLayer.addOverlay(this.mapStyle);
                }
            }
        } else {

            if (this.googleMap != null) {
                if (this.markerStyle != null) {
                    this.markerStyle.remove();
                }
            }

            if (this.areaLayer != null) {
                if (this.lineStyle != null) {
                    this.lineStyle.remove();
                }
            }
        }

        // Unlike the image overlay, the location overlay is not cached: addLocationOverlay runs
        // again for each view on every refresh.
        if (this.displayWmsOverlay) {
            if (this.googleMap != null) {
                if (this.pointDrawable != null) {
                    this.pointDrawable.remove();
                }
                this.pointDrawable = addLocationOverlay(this.googleMap);
            }
            if (this.areaLayer != null) {
                if (this.areaDrawable != null) {
                    this.areaDrawable.remove();
                }
                this.areaDrawable = addLocationOverlay(this.areaLayer);
            }
        } else {
            if (this.googleMap != null && this.pointDrawable != null) {
                this.pointDrawable.remove();
            }
            if (this.areaLayer != null && this.areaDrawable != null) {
                this.areaDrawable.remove();
            }
        }
    }


    /**
     * Example: "SurveyMapFragment.addMidPointRequest" splits into ["SurveyMapFragment",
     * "addMidPointRequest"]. A tag with fewer than two parts, or with another prefix, returns at
     * once. In every branch, result 0 proceeds and any other result cancels.
     */
    @Override
    public void onResult(int result, int value, String refTag) {
        String[] tags = refTag.split("\\.");
        if (tags.length < 2) return;
        if (!tags[0].equals(classPrefix)) return;

        switch (tags[1]) {

            case "MovePosition":

                // Acts only for a real position (not -1) and a selected marker of type 0. The GIS
                // engine is then asked to place the marker's point into its shape at that
                // position, with a ".movePointIntoShape" tag.
                if (value != -1 && this.selectedMarkerType == 0) {
                    MeasureLabel marker = findOverlayWrapper(this.selectedMarker);
                    GisEngine engine = MyApplication.gisEngine;

                    if (engine != null && marker != null) {
                        engine.requestPointOnShape(marker.getLayerId(), marker.getObjectId(), value, classPrefix + ".movePointIntoShape");
                    }
                }
                break;

            case "requestGNSSPointParent":


                // Success only stores the parent position; a cancel leaves GNSS point mode and
                // shows a toast.
                if (result == 0) {
                    this.measuringPositionIntoParent = value;
                } else {
                    setGnssPointMode(false);
                    MapUtils.showToastText(N0(),  R.drawable.point_icon2, q1(R.string.newgnsspointcancelled), 1);
                }
                break;

            case "addNewPointOnMapRequest":
                if (result == 0) {
                    this.measuringPositionIntoParent = value;
                    addPointAtCurrentPosition(refTag);
                } else {
                    setPickingMode(false);
                    MapUtils.showToastText(N0(),  R.drawable.point_icon2, q1(R.string.newgnsspointcancelled), 1);
                }
                break;

            case "addIndirectPoint1PRequest":
            case "addIndirectPoint3PRequest":
            case "addIndirectPoint2PDRequest":
            case "addIndirectPoint2PARequest":
                if (result == 0) {
                    this.measuringPositionIntoParent = value;
                    // Maps the tag to an IndirectPointFragment type: 1P is 0, 2PD is 1, 2PA is 2,
                    // and anything else (3P) is 3. Passing refTag on lets the indirect point
                    // result carry the same request tag.
                    IndirectPointFragment indirectPointFragment = (refTag.equals(classPrefix + ".addIndirectPoint1PRequest")) ?
                            IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), 0, refTag)
                            : (refTag.equals(classPrefix + ".addIndirectPoint2PDRequest")) ?
                            IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), 1, refTag) :
                            (refTag.equals(classPrefix + ".addIndirectPoint2PARequest")) ?
                                    IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), 2, refTag) : IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), 3, refTag);
                    indirectPointFragment.O3(M0(), "IndirectPointFragment");
                } else {
                    MapUtils.showToastText(N0(),  R.drawable.ic_indirect, q1(R.string.addindirectpointcancelled), 1);
                }
                break;

            case "addMidPointRequest":
                if (result == 0) {
                    this.measuringPositionIntoParent = value;
                    // The midpoint uses IndirectPointFragment type 4.
                    IndirectPointFragment indirectPointFragment = IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), 4, refTag);
                    indirectPointFragment.O3(M0(), "IndirectPointFragment");
                    Log.d("MobileTopographerGIS", classPrefix + ".onIndirectTypeFragmentFinished(Status=OK):... type=4");
                } else {
                    MapUtils.showToastText(N0(),  R.drawable.ic_midpoint, q1(R.string.addmidpointcancelled), 1);
                }
                break;

            case "addParallelLine2P":
            case "addParallelLine3P":
                if (result == 0) {
                    this.measuringPositionIntoParent = value;
                    // Parallel lines use type 7 for the 2P tag and type 8 for the 3P tag.
                    IndirectPointFragment indirectPointFragment = IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), (refTag.equals(classPrefix + ".addParallelLine2P")) ? 7 : 8, refTag);
                    indirectPointFragment.O3(M0(), "IndirectPointFragment");
                    Log.d("MobileTopographerGIS", classPrefix + ".onIndirectTypeFragmentFinished(Status=OK):... type=8");
                } else {
                    MapUtils.showToastText(N0(),  R.drawable.ic_parallel, q1(R.string.parallellinecancelled), 1);
                }
                break;

            case "perpendicularRequest":
                if (result == 0) {
                    this.measuringPositionIntoParent = value;
                    // Perpendiculars use type 9.
                    IndirectPointFragment indirectPointFragment = IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), 9, refTag);
                    indirectPointFragment.O3(M0(), "IndirectPointFragment");
                    Log.d("MobileTopographerGIS", classPrefix + ".onIndirectTypeFragmentFinished(Status=OK):... type=9");
                } else {
                    MapUtils.showToastText(N0(),  R.drawable.ic_perpendicular, q1(R.string.perpendicularcancelled), 1);
                }
                break;

            case "extendLineRequest":
                if (result == 0) {
                    this.measuringPositionIntoParent = value;
                    // Line extension uses type 6.
                    IndirectPointFragment indirectPointFragment = IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), 6, refTag);
                    indirectPointFragment.O3(M0(), "IndirectPointFragment");
                    Log.d("MobileTopographerGIS", classPrefix + ".onIndirectTypeFragmentFinished(Status=OK):... type=6");
                } else {
                    MapUtils.showToastText(N0(),  R.drawable.ic_extend, q1(R.string.lineextensioncancelled), 1);
                }
                break;

            case "addDivideLineRequest":
                if (result == 0) {
                    this.measuringPositionIntoParent = value;
                    // Line division uses type 5, the last of the type codes 0–9 that this switch
                    // sends to IndirectPointFragment.
                    IndirectPointFragment indirectPointFragment = IndirectPointFragment.newInstance(this.surveyData.getSurveyInfo(), 5, refTag);
                    indirectPointFragment.O3(M0(), "IndirectPointFragment");
                    Log.d("MobileTopographerGIS", classPrefix + ".onIndirectTypeFragmentFinished(Status=OK):... type=5");
                } else {
                    MapUtils.showToastText(N0(),  R.drawable.ic_divide, q1(R.string.dividelinecancelled), 1);
                }
                break;
        }
    }
}
