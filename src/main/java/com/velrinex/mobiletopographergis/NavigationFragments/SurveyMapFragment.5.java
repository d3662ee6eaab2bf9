/*
 * Part of a map fragment that runs GNSS surveying. It switches position averaging on and off
 * through the shared survey manager, stores satellite fix and signal data, toggles between two
 * spatial reference systems, passes import-dialog results to a background import task, and draws
 * map overlays for indirect measurements. setSurveyMode and toggleSrid write their fields first
 * and then call a run of view-refresh methods, so the views show the new state. The overlay drawer
 * keeps every marker, circle and polyline it adds in three lists, one list per kind.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
import android.net.Uri;
import android.os.Bundle;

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
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.FeatureKey;
import unnamed.SurveyUnit;
import unnamed.AppSettings;
import unnamed.IndirectMeasurement;
import unnamed.MarkerIcon;
import unnamed.MapUtils;
import unnamed.Coordinate;
import unnamed.Survey;
import unnamed.FullPoint;
import unnamed.BitmapLoader;
import unnamed.CircleStyle;
import unnamed.Entity;
import unnamed.DoublePoint;
import unnamed.SurveyManager;
import unnamed.Geometry;
import unnamed.Tolerance;
import unnamed.ResponseSink;
import unnamed.ColorHelper;
import unnamed.PointKey;

/**
 * Implements the callback interfaces of many dialog fragments, so each of those dialogs can report
 * its result straight to this fragment. The public fields below hold the measuring, averaging,
 * GNSS and projection state used by the methods here.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink, BitmapLoader.DialogListener, AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeDialogListener, AddPointFragment.Host, AddAreaFragment.AreaAddListener, RemoveObjectFragment.RemoveListener, SelectObjectFragment.OnObjectSelectedListener, EditSurveyFragment.SurveyListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaSaveListener, EditRouteFragment.Listener, ChooseParentDialogFragment.ParentChoiceListener, ChoosePositionDialogFragment.ChoosePositionListener, UniqueInstanceFragment.InstanceConfirmListener, GetImportParametersFragment.ImportParametersListener, IndirectTypeFragment.TypeSelectionListener, IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener {

    public AppSettings mapSettings;
    public Survey survey;
    public BitmapLoader mMap;
    public boolean connected = false;
    public boolean simulated = false;

    /**
     * Gates setSurveyMode: while this is false, that method changes nothing and refreshes nothing.
     */
    public boolean isMeasuring = false;
    public SurveyUnit selectedObject = null;
    public Entity currentSurvey = null;

    // Variables to keep track of the averaging process
    public boolean averaging = false;
    /**
     * The same flag is passed to startEstimation when averaging begins and to notifyConverged when
     * it stops, so both calls agree on the mode.
     */
    public boolean autoAveraging = true;
    public boolean finishedAveraging = false;
    public boolean tempVectorAveraging = false;
    public boolean accuracyReached = false;

    /**
     * SRID 4326 is WGS 84 latitude/longitude. toggleSrid swaps between this value and the project
     * SRID.
     */
    public int srid = 4326;

    // GNSS Signal Information
    public int[] gnssFixTypes = {1, 1, 1, 1, 1, 1};
    /**
     * Six signal values that start at zero. setMapParameters replaces this array, and gnssFixTypes
     * above, as whole references rather than copying them; gnssFixTypes starts as six 1s.
     */
    public float[] satsSignal = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    /**
     * Recomputed in setMapParameters as gnssFixTypes[0] != 1, so a first entry of 1 means no fix.
     */
    public boolean hasFix = false;
    /**
     * Latches to true the first time hasFix is true. Nothing in this code sets it back to false.
     */
    public boolean firstFix = false;

    /**
     * Null until showIndirectOverlays stores the dialog it finds under the tag
     * "IndirectPointFragment".
     */
    public IndirectPointFragment indirectPointDialog = null;

    // Map overlays drawn for indirect measurements
    public final ArrayList circleOverlays = new ArrayList<>();
    /**
     * These final lists hold the objects returned by addCircle, addMarker and addPolyline in
     * showIndirectOverlays, grouped by kind, so every drawn overlay stays reachable.
     */
    public final ArrayList activeOverlays = new ArrayList<>();
    public final ArrayList lineOverlays = new ArrayList<>();

    public final void setSurveyMode(boolean calc) {
        // The manager calls and the averaging flag change only on a real transition. The view
        // refresh at the end runs on every call made while measuring: calling setSurveyMode(true)
        // twice refreshes the views twice but starts estimation once.
        if (isMeasuring) {
            boolean wasAveraging = averaging;
            if (calc != wasAveraging) {
                if (calc && !wasAveraging) {
                    // Start averaging
                    resetReadings();
                    // Readings are cleared before estimation starts, and the finished and accuracy
                    // flags are cleared after it, so a new averaging run begins with neither set.
                    SurveyManager manager = MyApplication.surveyManager;
                    // With no manager, the estimation call is skipped, but averaging and the
                    // drawer lock still switch.
                    if (manager != null) {
                        manager.startEstimation(autoAveraging);
                    }
                    finishedAveraging = false;
                    accuracyReached = false;
                } else if (!calc && wasAveraging) {
                    // Stop current averaging
                    SurveyManager manager = MyApplication.surveyManager;
                    if (manager != null) {
                        manager.notifyConverged(autoAveraging);
                    }
                }

                // The flag is set before the refresh calls below run, so they see the new mode.
                // The drawer is locked while averaging and unlocked when it stops.
                averaging = calc;

                ((MainActivity) G0()).setDrawerLocked(calc);
            }
            // Button color update
            updateButtonColors();
            // Update measure button icons accordingly
            updateMeasureButton(calc);
            // Coordinate block update
            updateCoordinateBlock();
            // Update averaging panels
            updateMeasuringPanels();
            updateAccuracyViews();
        }
    }

    @Override
    public void onImportParametersSet(int result, Uri firstUri, Uri secondUri, Uri thirdUri, int mode, String layerLabel, boolean clearOldData, int idColumn, int[] codeColumns, ArrayList codeFields, Bundle args, String fileName) {
        // A result of 0 means the user confirmed. Any other value starts no task and only shows
        // the import-cancelled toast.
        if (result == 0) {
            // The three URIs reach the task as one array, in the order first, second, third. The
            // other parameters are passed through unchanged to the task's constructor.
            new ImportTask(mode, layerLabel, idColumn, codeColumns, clearOldData, codeFields, args, fileName).execute(new Uri[]{firstUri, secondUri, thirdUri});
        } else {
            MapUtils.showToastResource(N0(), R.drawable.ic_import, R.string.surveyimportcancelled, 1);
        }
    }

    /**
     * Draws the inputs and results of an indirect measurement; mode decides which circles and
     * lines appear. Null entries in measurements are skipped by the first loop. A null foundPoints
     * means no result markers or result lines are drawn.
     */
    public final void showIndirectOverlays(int mode, ArrayList<FullPoint> foundPoints, ArrayList<IndirectMeasurement> measurements) {
        Coordinate C, D1, D2;
        androidx.fragment.app.i fm = M0();
        // The dialog found under this tag is cast and kept in indirectPointDialog before the
        // transaction below uses it.
        indirectPointDialog = (IndirectPointFragment) fm.j0("IndirectPointFragment");
        fm.n().w(true).p(indirectPointDialog).j();
        setToolbarVisible(false);

        updateButtonColors();

        setLayersEnabled(false);

        // With no map, nothing is drawn, but the dialog, toolbar, button and layer changes above
        // have already been applied.
        if (mMap != null) {
            FeatureKey marker;
            CircleStyle circle;
            new FeatureKey();
            new CircleStyle();
            PointKey line = new PointKey();
            // Adjust icon color to match survey color
            MarkerIcon pointIcon;
            // Built once and shared by every measurement marker. It is tinted with the indirect
            // point color.
            pointIcon = MapUtils.drawableToSquareBitmap(N0(), R.drawable.marker10, getResources().getDimensionPixelSize(R.dimen.mapmarkersize), ColorHelper.getColor(N0(), R.color.indirect_point_color));
            // Draw measurements
            for (int i = 0; i < measurements.size(); i++) {
                if (measurements.get(i) != null) {
                    marker = new FeatureKey();
                    // The snippet is a comma-separated record: a color value, then formatted
                    // latitude, longitude, X and Y, then distance and bearing. Distance and
                    // bearing use Locale.US with eight decimals, or "-" when NaN; a distance of
                    // 12.5 becomes "12.50000000".
                    marker.position(new LatLng(measurements.get(i).getPoint().getLatitude(), measurements.get(i).getPoint().getLongitude())).icon(pointIcon).title("" + measurements.get(i).getPoint().getName()).zIndex(6f).draggable(false).snippet("6,2131231278," + ColorHelper.getColor(N0(), R.color.indirect_point_color) + "," + measurements.get(i).getPoint().formatLatitude(false) + "," + measurements.get(i).getPoint().formatLongitude(false) + "," + measurements.get(i).getPoint().formatX(N0(), 1, false) + "," + measurements.get(i).getPoint().formatY(N0(), 1, false) + "," + (Double.isNaN(measurements.get(i).getDistance()) ? "-" : String.format(Locale.US, "%.8f", measurements.get(i).getDistance())) + "," + (Double.isNaN(measurements.get(i).getBearing()) ? "-" : String.format(Locale.US, "%.8f", measurements.get(i).getBearing()))).anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.5f);
                    // Add to markers list
                    activeOverlays.add(mMap.addMarker(marker));
                    // Draw radius (if distances given)
                    if (!Double.isNaN(measurements.get(i).getDistance()) && ((mode == 0 && Double.isNaN(measurements.get(i).getBearing())) || mode == 1 || mode == 3)) {
                        // A circle whose radius is the measured distance is drawn when the
                        // distance is known and the mode is 1 or 3, or when the mode is 0 and the
                        // bearing is unknown.
                        circle = new CircleStyle();
                        circle.center(new LatLng(measurements.get(i).getPoint().getLatitude(), measurements.get(i).getPoint().getLongitude())).radius(measurements.get(i).getDistance()).zIndex(6f).strokeColor(getResources().getColor(R.color.colorAccent)).strokeWidth(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).fillColor(getResources().getColor(R.color.circle_fill));
                        circleOverlays.add(mMap.addCircle(circle));
                    }
                    // Draw lines (bearing)
                    if (!Double.isNaN(measurements.get(i).getBearing()) && ((mode == 0 && Double.isNaN(measurements.get(i).getDistance()) || (mode == 2 && (foundPoints == null || foundPoints.size() == 0))))) {
                        // A bearing line is drawn in mode 0 only when the distance is unknown, and
                        // in mode 2 only when no points were found.
                        C = new Coordinate(measurements.get(i).getPoint().getLatitude(), measurements.get(i).getPoint().getLongitude());
                        // Point 1000 units away along the bearing
                        D1 = new Coordinate(0.0, 0.0);
                        // 90 - bearing turns a clockwise-from-north bearing into a
                        // counter-clockwise angle from the x axis. Bearing 0 gives cos 0 and sin
                        // 1, so D1 is 1000 units along +y; bearing 90 gives 1000 units along +x.
                        // The map end point comes from D1's latitude and longitude after setXY.
                        D1.setXY(C.x + (1000d * Math.cos(Math.toRadians(90 - measurements.get(i).getBearing()))), C.y + (1000d * Math.sin(Math.toRadians(90 - measurements.get(i).getBearing()))));
                        // In mode 0 the line runs from the measured point out to D1. Other modes
                        // replace T2 with the far end computed below.
                        LatLng T1 = new LatLng(D1.latitude, D1.longitude), T2 = (mode == 0 ? new LatLng(measurements.get(i).getPoint().getLatitude(), measurements.get(i).getPoint().getLongitude()) : null);
                        if (mode != 0) {
                            // Extend the line to the opposite side as well
                            D2 = new Coordinate(0.0, 0.0);
                            // -90 - bearing is exactly 180 degrees from 90 - bearing, so D2 is
                            // 1000 units the opposite way. The line is then 2000 units long and
                            // centred on the measured point.
                            D2.setXY(C.x + (1000d * Math.cos(Math.toRadians(-90 - measurements.get(i).getBearing()))), C.y + (1000d * Math.sin(Math.toRadians(-90 - measurements.get(i).getBearing()))));
                            T2 = new LatLng(D2.latitude, D2.longitude);
                        }
                        line = new PointKey();
                        line.add(T1).add(T2).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                        lineOverlays.add(mMap.addPolyline(line));
                    }
                }
            }
            // Line between the first two measurements
            if (measurements.size() > 1) {
                // For modes 4 to 9 the first two measured points are joined. The line uses the
                // accent color in modes 4 and 5 and the indirect point color in modes 6 to 9.
                if (mode == 4 || mode == 5 || mode == 6 || mode == 7 || mode == 8 || mode == 9) {
                    if (measurements.get(0) != null && measurements.get(1) != null) {
                        line = new PointKey();
                        line.add(new LatLng(measurements.get(0).getPoint().getLatitude(), measurements.get(0).getPoint().getLongitude())).add(new LatLng(measurements.get(1).getPoint().getLatitude(), measurements.get(1).getPoint().getLongitude())).color(getResources().getColor((mode == 4 || mode == 5 ? R.color.colorAccent : R.color.indirect_point_color))).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                        lineOverlays.add(mMap.addPolyline(line));
                    }
                }
            }
            if (mode == 6 && measurements.size() == 2) {
                // Extend the line beyond each end point whose distance is not given
                D2 = new Coordinate(measurements.get(0).getPoint().getLatitude(), measurements.get(0).getPoint().getLongitude());
                D1 = new Coordinate(measurements.get(1).getPoint().getLatitude(), measurements.get(1).getPoint().getLongitude());
                // Scales the A–B vector so that one step covers 1000 units. For A=(0,0) and
                // B=(10,0) the distance is 10, so factor is 100.
                double factor = 1000 / Geometry.distance(new DoublePoint(D2.x, D2.y), new DoublePoint(D1.x, D1.y));
                if (Double.isNaN(measurements.get(0).getDistance())) {
                    C = new Coordinate();
                    // Continues the line past the first point, away from the second. With the
                    // example above, C.x = 0 + (0 - 10) * 100 = -1000, which is 1000 units beyond
                    // A.
                    C.setXY(D2.x + (D2.x - D1.x) * factor, D2.y + (D2.y - D1.y) * factor);
                    line = new PointKey();
                    line.add(new LatLng(measurements.get(0).getPoint().getLatitude(), measurements.get(0).getPoint().getLongitude())).add(new LatLng(C.latitude, C.longitude)).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                    lineOverlays.add(mMap.addPolyline(line));
                }
                if (Double.isNaN(measurements.get(1).getDistance())) {
                    C = new Coordinate();
                    // The mirror case: continues the line past the second point, away from the
                    // first, again 1000 units.
                    C.setXY(D1.x + (D1.x - D2.x) * factor, D1.y + (D1.y - D2.y) * factor);
                    line = new PointKey();
                    line.add(new LatLng(measurements.get(1).getPoint().getLatitude(), measurements.get(1).getPoint().getLongitude())).add(new LatLng(C.latitude, C.longitude)).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                    lineOverlays.add(mMap.addPolyline(line));
                }
            }
            // Draw result markers (if found)
            if (foundPoints != null) {
                // Result markers use a different drawable and the accent color, so they stand
                // apart from the measurement markers.
                pointIcon = MapUtils.drawableToSquareBitmap(N0(), R.drawable.marker8b, getResources().getDimensionPixelSize(R.dimen.mapmarkersize), ColorHelper.getColor(N0(), R.color.colorAccent));
                for (FullPoint fp : foundPoints) {
                    marker = new FeatureKey();
                    // Found points have no distance or bearing, so both snippet fields are always
                    // "-".
                    marker.position(new LatLng(fp.getLatitude(), fp.getLongitude())).icon(pointIcon).title("" + fp.getName()).zIndex(6f).draggable(false).snippet("6,2131231286," + ColorHelper.getColor(N0(), R.color.colorAccent) + "," + fp.formatLatitude(false) + "," + fp.formatLongitude(false) + "," + fp.formatX(N0(), 1, false) + "," + fp.formatY(N0(), 1, false) + ",-,-").anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, 0.5f);
                    // Add to markers list
                    activeOverlays.add(mMap.addMarker(marker));
                }
                // Draw line from the first measurement to the first found point
                if ((mode == 0 || mode == 2) && foundPoints.size() > 0) {
                    line = new PointKey();
                    line.add(new LatLng(measurements.get(0).getPoint().getLatitude(), measurements.get(0).getPoint().getLongitude())).add(new LatLng(foundPoints.get(0).getLatitude(), foundPoints.get(0).getLongitude())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                    lineOverlays.add(mMap.addPolyline(line));
                }
                // Draw line from the second measurement to the first found point
                if (mode == 2 && foundPoints.size() > 0) {
                    line = new PointKey();
                    line.add(new LatLng(measurements.get(1).getPoint().getLatitude(), measurements.get(1).getPoint().getLongitude())).add(new LatLng(foundPoints.get(0).getLatitude(), foundPoints.get(0).getLongitude())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                    lineOverlays.add(mMap.addPolyline(line));
                }
                // Joins each mode 6 end point whose distance is known to a result. The first
                // measurement joins the first found point, and the second measurement joins the
                // last one.
                if (mode == 6 && measurements.size() == 2 && foundPoints.size() > 0) {
                    if (!Double.isNaN(measurements.get(0).getDistance())) {
                        line = new PointKey();
                        line.add(new LatLng(measurements.get(0).getPoint().getLatitude(), measurements.get(0).getPoint().getLongitude())).add(new LatLng(foundPoints.get(0).getLatitude(), foundPoints.get(0).getLongitude())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                        lineOverlays.add(mMap.addPolyline(line));
                    }
                    // Second measurement to the last found point
                    if (!Double.isNaN(measurements.get(1).getDistance())) {
                        line = new PointKey();
                        line.add(new LatLng(measurements.get(1).getPoint().getLatitude(), measurements.get(1).getPoint().getLongitude())).add(new LatLng(foundPoints.get(foundPoints.size() - 1).getLatitude(), foundPoints.get(foundPoints.size() - 1).getLongitude())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                        lineOverlays.add(mMap.addPolyline(line));
                    }
                }
                // Mode 7 reads found points 0–1 and 2–3 as two pairs and draws them geodesic,
                // unlike every other line here.
                if ((mode == 7 || mode == 8 || mode == 9) && foundPoints.size() != 0) {
                    line = new PointKey();
                    if (mode == 7) {
                        line.add(new LatLng(foundPoints.get(0).getLatitude(), foundPoints.get(0).getLongitude())).add(new LatLng(foundPoints.get(1).getLatitude(), foundPoints.get(1).getLongitude())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(true);
                        lineOverlays.add(mMap.addPolyline(line));
                        line = new PointKey();
                        line.add(new LatLng(foundPoints.get(2).getLatitude(), foundPoints.get(2).getLongitude())).add(new LatLng(foundPoints.get(3).getLatitude(), foundPoints.get(3).getLongitude())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(true);
                        lineOverlays.add(mMap.addPolyline(line));
                    } else {
                        // In modes 8 and 9, the third measurement (index 2) is joined to the first
                        // found point.
                        line.add(new LatLng(measurements.get(2).getPoint().getLatitude(), measurements.get(2).getPoint().getLongitude())).add(new LatLng(foundPoints.get(0).getLatitude(), foundPoints.get(0).getLongitude())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                        lineOverlays.add(mMap.addPolyline(line));
                    }
                }
                if (mode == 9 && foundPoints.size() > 0) {
                    // Triangle ABC; if C does not lie between A and B (AB != AC + CB), draw a line to C
                    DoublePoint pointA = new DoublePoint(measurements.get(0).getPoint().getX(), measurements.get(0).getPoint().getY());
                    DoublePoint pointB = new DoublePoint(measurements.get(1).getPoint().getX(), measurements.get(1).getPoint().getY());
                    DoublePoint pointC = new DoublePoint(foundPoints.get(0).getX(), foundPoints.get(0).getY());
                    // a is |AB|, b is |CA| and c is |CB|. C lies on segment AB exactly when a = b
                    // + c. For A=(0,0), B=(10,0) and C=(12,0): a=10, b=12, c=2, so |(10-12)-2| = 4
                    // exceeds epsilon and a line is drawn. Since c=2 is not greater than b=12,
                    // that line is BC.
                    double a = Geometry.distance(pointA, pointB), b = Geometry.distance(pointC, pointA), c = Geometry.distance(pointC, pointB);
                    if (Math.abs((a - b) - c) > Tolerance.epsilon) {
                        line = new PointKey();
                        // Draw from the end point nearer to C
                        if (c > b) {
                            // Draw AC
                            line.add(new LatLng(measurements.get(0).getPoint().getLatitude(), measurements.get(0).getPoint().getLongitude())).add(new LatLng(foundPoints.get(0).getLatitude(), foundPoints.get(0).getLongitude())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                            lineOverlays.add(mMap.addPolyline(line));
                        } else {
                            // Draw BC
                            line.add(new LatLng(measurements.get(1).getPoint().getLatitude(), measurements.get(1).getPoint().getLongitude())).add(new LatLng(foundPoints.get(0).getLatitude(), foundPoints.get(0).getLongitude())).color(getResources().getColor(R.color.colorAccent)).width(getResources().getDimensionPixelSize(R.dimen.maplinethickness)).zIndex(6).geodesic(false);
                            lineOverlays.add(mMap.addPolyline(line));
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores new GNSS fix types and signal strengths, refreshes the satellite, measure-button and
     * constellation views, then updates the fix flags.
     */
    public final void setMapParameters(int[] gnssFix, float[] snr) {
        // Save GNSS info
        gnssFixTypes = gnssFix;
        satsSignal = snr;
        // Update satellite strength view
        updateSatelliteView();

        updateMeasureButton(averaging);

        updateConstellationView();

        // The view updates above run before hasFix is recomputed, so any of them reading hasFix
        // sees the previous value. For example, fix types {3,...} give hasFix true, and {1,...}
        // give false.
        boolean st = !(gnssFixTypes[0] == 1);
        if (hasFix != st) {
            hasFix = st;
        }
        // Once set, firstFix stays true even if the fix is later lost.
        if (hasFix) {
            firstFix = true;
        }
    }


    public final void toggleSrid() {
        // Swaps between 4326 and the project SRID, then refreshes everything that shows
        // coordinates. With projectSrid 2100, calls alternate 4326 → 2100 → 4326; if projectSrid
        // is itself 4326, the value never changes.
        srid = (srid == 4326 ? mapSettings.projectSrid : 4326);
        updateCoordinateButton();
        updateCoordinateLabels();
        updateStatusDisplay();
        updateAccuracyViews();
    }
}
