package com.velrinex.mobiletopographergis.DialogFragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.Circle;
import unnamed.CoordinateConverter;
import unnamed.CoordinatePoint;
import unnamed.DoublePoint;
import unnamed.FullPoint;
import unnamed.GeodesicUtils;
import unnamed.Geometry;
import unnamed.MapUtils;
import unnamed.Point2;
import unnamed.SurveyUnit;

/**
 * Dialog that builds indirect survey points from up to three reference points. Depending on
 * pointMode, the result goes either into resultPoint or into the list in lineItems.
 */
public class IndirectPointFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener, WindowView.WindowViewListener, SelectObjectFragment.OnObjectSelectedListener {

    public IndirectPointFragment(){
        // The listener is built here because the lambda calls an instance method. Keeping one
        // instance means every toggle view shares the same handler.
        toggleClickListener = v -> onToggleClicked(v);
    }

    //region Binding

    public SurveyUnit survey;

    //endregion

    //region Member Variables

    public String logTag = "IndirectPointFragment";
    /**
     * Selects the construction in solveAndApply, from 0 to 9. Any other value leaves resultPoint
     * and lineItems at the placeholder values and returns false.
     */
    public int pointMode = 0;

    public IndirectPointListener listener;

    /**
     * 4326 is the EPSG code for WGS 84 geographic coordinates. The toggle switches between it and
     * the projection's own srid.
     */
    public int srid = 4326;
    public AppSettings projection = new AppSettings();

    //endregion

    //region Input Text Variables

    public boolean isMyGeographicView = true;

    public String point1Input0 = "";
    public String point1Input1 = "";
    public String point1Input2 = "";
    public String point1Input3 = "";
    public String point1Input4 = "";
    public String point1Input5 = "";
    public String point1Input6 = "";
    public String point1Input7 = "";
    public String point1Input8 = "";
    public String point1Input9 = "";
    public String heightText = "";
    public String point1Input11 = "";
    public String point1Input12 = "";
    public String offsetText = "";
    public String point1Input14 = "";
    public String distanceText = "";
    public String firstAzimuthText = "";
    public String point2Input0 = "";
    public String point2Input1 = "";
    public String point2Input2 = "";
    public String point2Input3 = "";
    public String point2Input4 = "";
    public String point2Input5 = "";
    public String point2Input6 = "";
    public String point2Input7 = "";
    public String point2Input8 = "";
    public String point2Input9 = "";
    /**
     * heightText, pitchText, offsetText and point2Gy are only read by mode 6. There they give the
     * two differences fed to atan2.
     */
    public String pitchText = "";
    public String point2Input11 = "";
    public String point2Input12 = "";
    public String point2Gy = "";
    public String point2Input14 = "";
    public String clearanceText = "";
    public String azimuthText = "";
    public String point3Input0 = "";
    public String point3Input1 = "";
    public String point3Input2 = "";
    public String point3Input3 = "";
    public String point3Input4 = "";
    public String point3Input5 = "";
    public String point3Input6 = "";
    public String point3Input7 = "";
    public String point3Input8 = "";
    public String point3Input9 = "";
    public String point3Input10 = "";
    public String point3Input11 = "";
    public String point3Input12 = "";
    public String point3Input13 = "";
    public String point3Input14 = "";
    public String point3Distance = "";
    public String point3Input16 = "2";

    //endregion

    //region Instance Variables

    public AlertDialog dialog;
    public FullPoint resultPoint;
    public int stateIndex = 0;
    public int optionValue1 = 1;
    public int optionValue2 = 1;
    public int optionValue3 = 1;
    public int optionValue4 = 1;
    public int pendingSelectionId = 0;
    public int pendingSelectionIndex = 0;
    public boolean isWorking = false;

    //endregion

    //region Initializing Helpers

    public ArrayList<FullPoint> lineItems = new ArrayList<>();
    public CoordinateModeHelper modeHelper;
    public CoordinatePoint point1;
    public CoordinatePoint point2;
    public CoordinatePoint point3;

    //endregion

    //region Utility Variables
    public int subdivisionStep = 1;
    /**
     * Number of equal parts for mode 5, which writes subdivisionCount - 1 intermediate points. The
     * decrement button never takes it below 2.
     */
    public int subdivisionCount = 3;
    public View.OnClickListener toggleClickListener;
    //endregion

    //region Abstract Methods Interfaces

    public interface IndirectPointListener {
        /**
         * linePoints is null for the cancel and negative actions. The listener tells those two
         * apart by buttonId -2 and -3.
         */
        void onDialogAction(int buttonId, int pointMode, ArrayList<FullPoint> linePoints, String tag);

        void onLinesSelected(int index, int pointType, ArrayList<Object> lines);
        void onLinesChanged(int pointType, ArrayList<FullPoint> linePoints, ArrayList<Object> lines);
    }

    //endregion

    //region OnClick Listeners

    private void onToggleClicked(View v){
        // Flipping the flag alone changes nothing on screen, so both the field visibility and the
        // result views are redrawn.
        isMyGeographicView = !isMyGeographicView;
        updateFieldVisibility();
        updateResultViews();
    }

    private void onCancelClicked(DialogInterface dialog, int which){
        if(listener != null){
            // Does nothing when no listener is attached, so a detached dialog never reports an
            // action.
            listener.onDialogAction(-2, pointMode, null, logTag);
        }
    }

    private void onNegativeClicked(DialogInterface dialog, int which){
        if(listener != null){
            listener.onDialogAction(-3, pointMode, null, logTag);
        }
    }



    private void onPoint1MapClicked(View v){
        if(listener != null){
            listener.onLinesSelected(1, pointMode, buildReferencePoints(1));
            // Remembers which button started the pick, so applyPointSelection can map it back to a
            // field once the map returns a point. It is set only when a listener is present.
            pendingSelectionId = R.id.irp_p1_BTmap;
        }
    }

    private void onPoint2MapClicked(View v){
        if(listener != null){
            listener.onLinesSelected(2, pointMode, buildReferencePoints(2));
            pendingSelectionId = R.id.irp_p2_BTmap;
        }
    }

    private void onPoint3MapClicked(View v) {
        if (listener != null) {
            listener.onLinesSelected(3, pointMode, buildReferencePoints(3));
            pendingSelectionId = R.id.irp_p3_BTmap;
        }
    }

    private void onIncrementCountClicked(View v){
        subdivisionCount++;
        refreshDivisionField(0);
    }

    private void onDecrementCountClicked(View v){
        if(subdivisionCount > 2){
            subdivisionCount--;
            refreshDivisionField(0);
        }
    }

    private void onPoint1ListClicked(View v){
        // The tag tells the shared selection callback which reference point the chosen object is
        // for. The other list buttons differ only in that suffix.
        SelectObjectFragment.newInstance(survey, 4, "IndirectPointFragment.RefPoint1")
                .O3(M0(), "IndirectPointFragment.SelectObjectFragment");
        // Unlike the map buttons, this is recorded even without a listener.
        pendingSelectionId = R.id.irp_p1_BTlist;
    }

    private void onPoint2ListClicked(View v){
        SelectObjectFragment selectObjectFragment = SelectObjectFragment
                .newInstance(survey, 4,"IndirectPointFragment.RefPoint2");
        selectObjectFragment.O3(M0(), "IndirectPointFragment.SelectObjectFragment");
        pendingSelectionId = R.id.irp_p2_BTlist;
    }

    private void onPoint3ListClicked(View v) {
        SelectObjectFragment selectObjectFragment = SelectObjectFragment
                .newInstance(survey, 4, "IndirectPointFragment.RefPoint3");
        selectObjectFragment.O3(M0(), "IndirectPointFragment.SelectObjectFragment");
        pendingSelectionId = R.id.irp_p3_BTlist;
    }



    private void onToggleSridClicked(View v){
        // If projection.srid is itself 4326, this toggle has no visible effect.
        srid = srid == 4326 ? projection.crsCode : 4326;
        updateCgsButton();
        updateFieldVisibility();
    }

    private void onConfirmClicked(View v){
        if(listener != null){
            // The unsaved points go to the listener only when hasInvalidInput() returns true.
            // Otherwise the user just gets a long "nothing to show" toast.
            if(hasInvalidInput()) {
                listener.onLinesChanged(pointMode, getUnsavedPoints(), buildReferencePoints(0));
            } else {
                MapUtils.showToastText(
                        N0(),
                        R.drawable.add_on_map,
                        q1(R.string.nothingtoshow),
                        Toast.LENGTH_LONG);
            }
        }
    }

    public static IndirectPointFragment newInstance(SurveyUnit survey, int type, String tag){
        IndirectPointFragment fragment = new IndirectPointFragment();
        // Fragments are recreated through the public no-arg constructor, so the survey, type and
        // tag travel in the arguments bundle. The readers must use the same three keys.
        Bundle args = new Bundle();
        // survey must be Parcelable to go into the bundle.
        args.putParcelable("survey",survey);
        args.putInt("type", type);
        args.putString("contentDescriptor", tag);
        fragment.setArguments(args);
        return fragment;
    }

    //endregion

    //region Utility Methods

    /**
     * Checks that the computed line points hold a valid location: every one of them
     * for modes 1, 5 and 7, at least one of them for mode 6.
     */
    public final boolean hasLockedPoints() {

        // A point counts as valid when it is initialized and not out of bounds. With an empty
        // lineItems, modes 1, 5 and 7 pass and mode 6 fails. Modes without a case always pass.
        switch (pointMode) {
            case 1:
                //For every mode 1 point, we need a valid solution
                for (FullPoint linePoint : lineItems) {
                    if (!linePoint.isInitialized() || linePoint.isOutOfBounds())
                        return false;
                }
                return true;

            case 5:
                //For every mode 5 point, we need a valid solution
                for (FullPoint linePoint : lineItems) {
                    if (!linePoint.isInitialized() || linePoint.isOutOfBounds())
                        return false;
                }
                return true;

            case 7:
                //For every mode 7 point, we need a valid solution
                for (FullPoint linePoint : lineItems) {
                    if (!linePoint.isInitialized() || linePoint.isOutOfBounds())
                        return false;
                }
                return true;


            // Mode 6 can leave one of its two points at the placeholder, so one valid point is
            // enough.
            case 6:
                //For at least one mode 6 point, we need a valid solution
                for (FullPoint linePoint : lineItems) {
                    if (linePoint.isInitialized() && !linePoint.isOutOfBounds())
                        return true;
                }
                return false;

        }

        return true;
    }

    public void setDisplayResult(int step) {
        Log.d("MobileTopographerGIS", "IndirectPointFragment.setDisplayResult(" + step + ")...");

        // A step of 0 keeps the previous subdivisionStep and only reselects the pager tab.
        if (step != 0)
            subdivisionStep = step;

        selectPagerTab();
    }

    public void applyPointSelection(int corner, Point2 selected) {
        // A null pick is ignored completely: the inputs are kept and nothing is recomputed.
        if (selected == null)
            return;

        switch (corner) {
            case 1:
                // Only the coordinates change; the reference point keeps its existing name.
                point1.setNamedPoint(point1.getName(), selected.getLatitude(), selected.getLongitude(),
                        selected.getGx(), selected.getGy());
                break;
            case 2:
                point2.setNamedPoint(point2.getName(), selected.getLatitude(), selected.getLongitude(),
                        selected.getGx(), selected.getGy());
                break;
            case 3:
                point3.setNamedPoint(point3.getName(), selected.getLatitude(), selected.getLongitude(),
                        selected.getGx(), selected.getGy());
                break;
        }

        // The typed inputs are cleared before solving. Any recomputation then starts from the
        // newly picked coordinates. A corner outside 1 to 3 still clears and recomputes.
        clearInputs();
        // Solving with toasts enabled, so a pick that yields no solution is reported to the user.
        // The OK button follows the result.
        setOkEnabled(solveAndApply(true));
        updateResultViews();

        if (pendingSelectionId != 0)
            pendingSelectionIndex = findErrorFieldId(pendingSelectionId);
    }

    public final boolean solveAndApply(boolean showToast) {
        // Every failure falls through to the reset at the end of the method. That covers a failed
        // validation and any mode without a case.
        boolean valid = validateInputs(showToast);
        double resultHeight;

        if (valid) {
            switch (pointMode) {
                case 0:
                    //distance & azimuth
                    DoublePoint toDistance = GeodesicUtils.destinationPoint(
                            CoordinateConverter.wgs84Ellipsoid,
                            point1.getPhi(), point1.getLambda(),
                            parseDouble(distanceText),
                            parseDouble(firstAzimuthText),
                            null);

                    // Mode 0 works on the ellipsoid from point1's latitude and longitude, not on
                    // grid coordinates. It copies point1's height, zone and hemisphere to the
                    // result.
                    resultPoint.setGeodeticForced(projection.crsCode,
                            resultPoint.getName(),
                            toDistance.getX(), toDistance.getY(),
                            Double.NaN, point1.getHeight(), point1.getZone(), point1.getUtmNS());

                    return true;
                case 1:
                    //two distances

                    //If the upper zone of point 1, is different from the point 2.
                    if ((point2.isIncomplete() && point2.getZone() != point1.getZone())
                            || point2.isAltered() && !point2.getUtmNS().equals(point1.getUtmNS()))
                        point2.setPointRecalc(point2.getName(), point2.getPhi(), point2.getLambda(),
                                point2.getAlt(), point2.getHeight(), point1.getZone(), point1.getUtmNS());


                    ArrayList<Circle> circles = new ArrayList<Circle>();
                    // Radii are converted from the user's distance unit to meters so they match
                    // the grid coordinates of the centers.
                    circles.add(new Circle(new DoublePoint(point1.getGx(), point1.getGy()), MapUtils.convertToMeters(parseDouble(distanceText), projection.unitsEnz)));
                    circles.add(new Circle(new DoublePoint(point2.getGx(), point2.getGy()), MapUtils.convertToMeters(parseDouble(clearanceText), projection.unitsEnz)));
                    ArrayList<DoublePoint> intersections = Geometry.allCircleIntersections(circles);

                    if (intersections.isEmpty()) {
                        if (showToast) {
                            MapUtils.showToastText(
                                    MyApplication.getAppContext(),
                                    R.drawable.ic_indirect,
                                    MyApplication.getAppContext().getString(R.string.nosolution),
                                    Toast.LENGTH_LONG);
                        }
                        // Both candidate slots are reset to the placeholder values, so a stale
                        // solution is never shown as current.
                        lineItems.get(0).setGeodeticDefault(projection.crsCode,
                                lineItems.get(0).getName(),
                                190.0, 0.0, 0.0, Double.NaN);
                        lineItems.get(1).setGeodeticDefault(projection.crsCode,
                                lineItems.get(1).getName(),
                                190.0, 0.0, 0.0, Double.NaN);
                        return false;
                    }

                    //the height is going to be interpolated.
                    resultHeight = Geometry.inverseDistanceInterpolate(
                            circles.get(0).center, point1.getHeight(),
                            circles.get(1).center, point2.getHeight(),
                            new DoublePoint(resultPoint.getX(), resultPoint.getY()));

                    // At least two intersections and two lineItems are expected here, one per
                    // candidate.
                    lineItems.get(0).setGeodeticWithZone(projection.crsCode,
                            lineItems.get(0).getName(),
                            intersections.get(0).getX(), intersections.get(0).getY(),
                            Double.NaN, resultHeight, point1.getZone(), point1.getUtmNS());
                    lineItems.get(1).setGeodeticWithZone(projection.crsCode,
                            lineItems.get(1).getName(),
                            intersections.get(1).getX(), intersections.get(1).getY(),
                            Double.NaN, resultHeight, point1.getZone(), point1.getUtmNS());

                    return true;
                case 2:
                    //two azimuths

                    //If the upper zone of point 1, is different from the point 2.
                    if ((point2.isIncomplete() && point2.getZone() != point1.getZone())
                            || point2.isAltered() && !point2.getUtmNS().equals(point1.getUtmNS())) {
                        point2.setPointRecalc(point2.getName(), point2.getPhi(), point2.getLambda(),
                                point2.getAlt(), point2.getHeight(), point1.getZone(), point1.getUtmNS());
                    }

                    DoublePoint pointA = new DoublePoint(point1.getGx(), point1.getGy());
                    DoublePoint pointB = new DoublePoint(point2.getGx(), point2.getGy());
                    // Each reference point casts a ray along its azimuth; null means the rays do
                    // not meet.
                    DoublePoint intersection = Geometry.rayIntersection(
                            pointA, parseDouble(firstAzimuthText),
                            pointB, parseDouble(azimuthText));

                    if (intersection != null) {
                        // Plain mean of the two heights, e.g. 100 and 110 give 105.
                        resultHeight = (point1.getHeight() + point2.getHeight()) * 0.5;
                        resultPoint.setGeodeticWithZone(projection.crsCode,
                                resultPoint.getName(),
                                intersection.getX(), intersection.getY(),
                                Double.NaN, resultHeight, point1.getZone(), point1.getUtmNS());
                        return true;

                    } else {
                        if (showToast) {
                            MapUtils.showToastText(
                                    MyApplication.getAppContext(),
                                    R.drawable.ic_indirect,
                                    MyApplication.getAppContext().getString(R.string.nosolution),
                                    Toast.LENGTH_LONG);
                        }

                        resultPoint.setGeodeticDefault(projection.crsCode,
                                resultPoint.getName(),
                                190.0, 0.0, 0.0, Double.NaN);
                        return false;

                    }

                case 3:
                    //three distances

                    //If the upper zone of point 1, is different from the point 2.
                    if ((point2.isIncomplete() && point2.getZone() != point1.getZone())
                            || point2.isAltered() && !point2.getUtmNS().equals(point1.getUtmNS()))
                        point2.setPointRecalc(point2.getName(), point2.getPhi(), point2.getLambda(),
                                point2.getAlt(), point2.getHeight(), point1.getZone(), point1.getUtmNS());


                    //If the upper zone of point 1, is different from the point 3.
                    if ((point3.isIncomplete() && point3.getZone() != point1.getZone())
                            || point3.isAltered() && !point3.getUtmNS().equals(point1.getUtmNS()))
                        point3.setPointRecalc(point3.getName(), point3.getPhi(), point3.getLambda(),
                                point3.getAlt(), point3.getHeight(), point1.getZone(), point1.getUtmNS());


                    // The existing list is replaced rather than cleared. Three circles are built
                    // here against two in mode 1.
                    circles = new ArrayList<Circle>();
                    circles.add(new Circle(new DoublePoint(point1.getGx(), point1.getGy()), MapUtils.convertToMeters(parseDouble(distanceText), projection.unitsEnz)));
                    circles.add(new Circle(new DoublePoint(point2.getGx(), point2.getGy()), MapUtils.convertToMeters(parseDouble(clearanceText), projection.unitsEnz)));
                    circles.add(new Circle(new DoublePoint(point3.getGx(), point3.getGy()), MapUtils.convertToMeters(parseDouble(point3Distance), projection.unitsEnz)));

                    // Null means no common point for the three circles. That is reported the same
                    // way as the two-azimuth failure.
                    DoublePoint dp = Geometry.centerOf(circles);

                    if (dp != null) {
                        // The height is weighted by distance from each of the three centers,
                        // evaluated at the solved point.
                        resultHeight = Geometry.inverseDistanceInterpolate3(
                                circles.get(0).center, point1.getHeight(),
                                circles.get(1).center, point2.getHeight(),
                                circles.get(2).center, point3.getHeight(),
                                new DoublePoint(dp.getX(), dp.getY()));

                        resultPoint.setGeodeticWithZone(projection.crsCode,
                                resultPoint.getName(),
                                dp.getX(), dp.getY(),
                                Double.NaN, resultHeight, point1.getZone(), point1.getUtmNS());
                        return true;

                    } else {
                        if (showToast) {
                            MapUtils.showToastText(
                                    MyApplication.getAppContext(),
                                    R.drawable.ic_indirect,
                                    MyApplication.getAppContext().getString(R.string.nosolution),
                                    Toast.LENGTH_LONG);
                        }

                        resultPoint.setGeodeticDefault(projection.crsCode,
                                resultPoint.getName(),
                                190.0, 0.0, 0.0, Double.NaN);
                        return false;

                    }

                case 4:
                    //make half division

                    //If the upper zone of point 1, is different from the point 2.
                    if ((point2.isIncomplete() && point2.getZone() != point1.getZone())
                            || point2.isAltered() && !point2.getUtmNS().equals(point1.getUtmNS())) {
                        point2.setPointRecalc(point2.getName(), point2.getPhi(), point2.getLambda(),
                                point2.getAlt(), point2.getHeight(), point1.getZone(), point1.getUtmNS());
                    }

                    // Dividing into 2 parts yields one midpoint; the same holds for the heights.
                    DoublePoint[] intermediates = Geometry.subdividePoints(new DoublePoint(point1.getGx(), point1.getGy()),
                            new DoublePoint(point2.getGx(), point2.getGy()), 2);
                    double[] heights = Geometry.subdivideValues(point1.getHeight(), point2.getHeight(), 2);

                    // With any other length, resultPoint keeps its previous value, yet the method
                    // still returns true.
                    if (intermediates.length == 1 && heights.length == 1) {
                        resultPoint.setGeodeticWithZone(projection.crsCode,
                                resultPoint.getName(),
                                intermediates[0].x, intermediates[0].y,
                                Double.NaN, heights[0], point1.getZone(), point1.getUtmNS());
                    }

                    return true;
                case 5:
                    //make n division

                    //If the upper zone of point 1, is different from the point 2.
                    if ((point2.isIncomplete() && point2.getZone() != point1.getZone())
                            || point2.isAltered() && !point2.getUtmNS().equals(point1.getUtmNS())) {
                        point2.setPointRecalc(point2.getName(), point2.getPhi(), point2.getLambda(),
                                point2.getAlt(), point2.getHeight(), point1.getZone(), point1.getUtmNS());
                    }

                    // With subdivisionCount n, the loop below writes n - 1 points. lineItems and
                    // both arrays must hold at least that many, e.g. n = 3 writes indices 0 and 1.
                    intermediates = Geometry.subdividePoints(new DoublePoint(point1.getGx(), point1.getGy()),
                            new DoublePoint(point2.getGx(), point2.getGy()), subdivisionCount);
                    heights = Geometry.subdivideValues(point1.getHeight(), point2.getHeight(), subdivisionCount);

                    for (int i = 0; i < subdivisionCount - 1; i++) {
                        lineItems.get(i).setGeodeticWithZone(projection.crsCode,
                                lineItems.get(i).getName(),
                                intermediates[i].x, intermediates[i].y,
                                Double.NaN, heights[i], point1.getZone(), point1.getUtmNS());
                    }

                    return true;
                case 6:

                    //If the upper zone of point 1, is different from the point 2.
                    if ((point2.isIncomplete() && point2.getZone() != point1.getZone())
                            || point2.isAltered() && !point2.getUtmNS().equals(point1.getUtmNS()))
                        point2.setPointRecalc(point2.getName(), point2.getPhi(), point2.getLambda(),
                                point2.getAlt(), point2.getHeight(), point1.getZone(), point1.getUtmNS());



                    //point at the given distance from point 1
                    if (!Double.isNaN(parseDouble(distanceText))) {
                        // The direction comes from atan2 of the two differences in degrees, e.g.
                        // heightText 10, pitchText 0, offsetText 0, point2Gy 10 give atan2(10, 10)
                        // = 45.
                        double depression = Math.toDegrees(Math.atan2(parseDouble(heightText) - parseDouble(pitchText), parseDouble(offsetText) - parseDouble(point2Gy)));

                        DoublePoint targetPoint = GeodesicUtils.destinationPoint(
                                CoordinateConverter.wgs84Ellipsoid,
                                point1.getPhi(), point1.getLambda(), parseDouble(distanceText),
                                depression, null);

                        // Height extrapolation here uses latitude and longitude, not grid
                        // coordinates.
                        resultHeight = Geometry.extrapolate(
                                new DoublePoint(point1.getPhi(), point1.getLambda()),
                                point1.getHeight(),
                                new DoublePoint(point2.getPhi(), point2.getLambda()),
                                point2.getHeight(),
                                targetPoint);

                        lineItems.get(0).setGeodeticForced(
                                projection.crsCode, lineItems.get(0).getName(),
                                targetPoint.getX(), targetPoint.getY(), Double.NaN,
                                resultHeight, point1.getZone(), point1.getUtmNS());
                    } else {
                        lineItems.get(0).setGeodeticDefault(projection.crsCode,
                                resultPoint.getName(), 190.0,
                                0.0, 0.0, Double.NaN);
                    }

                    //point at the given distance from point 2
                    if (!Double.isNaN(parseDouble(clearanceText))) {
                        // The differences are negated from the first point's, so the direction is
                        // reversed: the same inputs give atan2(-10, -10) = -135.
                        double depression = Math.toDegrees(Math.atan2(parseDouble(pitchText) - parseDouble(heightText), parseDouble(point2Gy) - parseDouble(offsetText)));

                        DoublePoint targetPoint = GeodesicUtils.destinationPoint(CoordinateConverter.wgs84Ellipsoid,
                                point2.getPhi(), point2.getLambda(),
                                parseDouble(clearanceText), depression, null);

                        resultHeight = Geometry.extrapolate(
                                new DoublePoint(point2.getPhi(), point2.getLambda()),
                                point2.getHeight(),
                                new DoublePoint(point1.getPhi(), point1.getLambda()),
                                point1.getHeight(),
                                targetPoint);

                        lineItems.get(1).setGeodeticForced(
                                projection.crsCode, lineItems.get(1).getName(),
                                targetPoint.getX(), targetPoint.getY(), Double.NaN,
                                resultHeight, point1.getZone(), point1.getUtmNS());
                    } else {
                        lineItems.get(1).setGeodeticDefault(projection.crsCode,
                                resultPoint.getName(), 190.0,
                                0.0, 0.0, Double.NaN);
                    }

                    // Returns true even when both slots hold placeholders; validity is left to
                    // hasLockedPoints.
                    return true;

                case 7:
                    //make the perpendicular offset points

                    //If the upper zone of point 1, is different from the point 2.
                    if ((point2.isIncomplete() && point2.getZone() != point1.getZone())
                            || point2.isAltered() && !point2.getUtmNS().equals(point1.getUtmNS())) {
                        point2.setPointRecalc(point2.getName(), point2.getPhi(), point2.getLambda(),
                                point2.getAlt(), point2.getHeight(), point1.getZone(), point1.getUtmNS());
                    }

                    // The loop below runs over every line item. perpendicularPoints must return at
                    // least lineItems.size() points, and the fixed heights array caps it at four.
                    intermediates = Geometry.perpendicularPoints(new DoublePoint(point1.getGx(), point1.getGy()),
                            new DoublePoint(point2.getGx(), point2.getGy()), parseDouble(distanceText));

                    // Height order alternates point1, point2, point1, point2, matching the order
                    // of the points.
                    heights = new double[]{
                            point1.getHeight(), point2.getHeight(),
                            point1.getHeight(), point2.getHeight()};

                    for (int i = 0; i < lineItems.size(); i++) {
                        lineItems.get(i).setGeodeticWithZone(projection.crsCode,
                                lineItems.get(i).getName(),
                                intermediates[i].x, intermediates[i].y,
                                Double.NaN, heights[i], point1.getZone(), point1.getUtmNS());
                    }

                    return true;


                case 8:
                    //make the fourth point of a parallelogram

                    //If the upper zone of point 1, is different from the point 2.
                    if ((point2.isIncomplete() && point2.getZone() != point1.getZone())
                            || point2.isAltered() && !point2.getUtmNS().equals(point1.getUtmNS())) {
                        point2.setPointRecalc(point2.getName(), point2.getPhi(), point2.getLambda(),
                                point2.getAlt(), point2.getHeight(), point1.getZone(), point1.getUtmNS());
                    }


                    //If the upper zone of point 1, is different from the point 3.
                    if ((point3.isIncomplete() && point3.getZone() != point1.getZone())
                            || point3.isAltered() && !point3.getUtmNS().equals(point1.getUtmNS()))
                        point3.setPointRecalc(point3.getName(), point3.getPhi(), point3.getLambda(),
                                point3.getAlt(), point3.getHeight(), point1.getZone(), point1.getUtmNS());

                    // The result is not null-checked before dp.x is read.
                    dp = Geometry.parallelogramFourth(
                            new DoublePoint(point1.getGx(), point1.getGy()),
                            new DoublePoint(point2.getGx(), point2.getGy()),
                            new DoublePoint(point3.getGx(), point3.getGy()));

                    // Heights follow the same vector rule as the positions, e.g. 12 + 15 - 10 =
                    // 17.
                    resultHeight = point2.getHeight() + point3.getHeight() - point1.getHeight();

                    resultPoint.setGeodeticWithZone(projection.crsCode,
                            resultPoint.getName(), dp.x, dp.y,
                            Double.NaN, resultHeight, point1.getZone(), point1.getUtmNS());


                    return true;

                case 9:
                    //make the perpendicular projection

                    //If the upper zone of point 1, is different from the point 2.
                    if ((point2.isIncomplete() && point2.getZone() != point1.getZone())
                            || point2.isAltered() && !point2.getUtmNS().equals(point1.getUtmNS())) {
                        point2.setPointRecalc(point2.getName(), point2.getPhi(), point2.getLambda(),
                                point2.getAlt(), point2.getHeight(), point1.getZone(), point1.getUtmNS());
                    }

                    //If the upper zone of point 1, is different from the point 3.
                    if ((point3.isIncomplete() && point3.getZone() != point1.getZone())
                            || point3.isAltered() && !point3.getUtmNS().equals(point1.getUtmNS()))
                        point3.setPointRecalc(point3.getName(), point3.getPhi(), point3.getLambda(),
                                point3.getAlt(), point3.getHeight(), point1.getZone(), point1.getUtmNS());

                    // Projects point3 onto the line through point1 and point2. The height is then
                    // interpolated along that line at the foot point.
                    dp = Geometry.projectOntoLine(
                            new DoublePoint(point1.getGx(), point1.getGy()),
                            new DoublePoint(point2.getGx(), point2.getGy()),
                            new DoublePoint(point3.getGx(), point3.getGy()));

                    resultHeight = Geometry.interpolate(
                            new DoublePoint(point1.getGx(), point1.getGy()),
                            point1.getHeight(),
                            new DoublePoint(point2.getGx(), point2.getGy()),
                            point2.getHeight(),
                            dp);

                    resultPoint.setGeodeticWithZone(projection.crsCode,
                            resultPoint.getName(), dp.x, dp.y,
                            Double.NaN, resultHeight, point1.getZone(), point1.getUtmNS());


                    return true;

                default:
                    break;
            }
        }

        // Shared failure path: resultPoint and every line item are reset to the same placeholder
        // values. Callers then never see a stale solution after a false return.
        resultPoint.setGeodeticDefault(projection.crsCode,
                resultPoint.getName(),
                190.0, 0.0, 0.0, Double.NaN);

        for (FullPoint lineItem : lineItems) {
            lineItem.setGeodeticDefault(projection.crsCode,
                    lineItem.getName(),
                    190.0, 0.0, 0.0, Double.NaN);
        }

        return false;

    }

    //endregion


}
