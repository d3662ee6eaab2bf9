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
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import com.velrinex.mobiletopographergis.CustomViews.CGSButtonView;
import com.velrinex.mobiletopographergis.CustomViews.TabLayoutViewPager;
import unnamed.Tolerance;
import unnamed.Entity;
import unnamed.Feature;
import unnamed.IndirectMeasurement;
import unnamed.Shape;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import unnamed.AnimatedLayoutTransition;
import android.view.LayoutInflater;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Implements OnShowListener so onShow can wire the views once the dialog exists,
 * WindowViewListener for the collapsible reference sections, and ObjectSelectListener so that
 * SelectObjectFragment can hand a picked point back through onSelectionResult.
 */
public class IndirectPointFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener, WindowView.WindowViewListener, SelectObjectFragment.ObjectSelectListener {

    /**
     * Field initializers run before this body, so the values set here are the ones in effect, and
     * several String fields declared without an initializer get their empty text only here.
     * subdivisionCount starts at 3, which gives two dividers in mode 5, while the division text
     * divDivisions starts at "2". currentStep starts at 1, the first tab.
     */
    public IndirectPointFragment() {
        // The latitude and longitude labels of every section and every result page share this
        // listener, so one tap flips the decimal or degree-minute-second display for all points at
        // once.
        toggleClickListener = v -> onToggleClicked(v);
        clickListener = toggleClickListener;
        this.pointMode = 0;
        this.logTag = "IndirectPointFragment";
        this.srid = 4326;
        this.projection = new AppSettings();
        this.decimalDegrees = true;
        this.baselineText = "";
        this.point1LatDeg = "";
        this.point1LatMin = "";
        this.point1LatSec = "";
        this.point1Lon = "";
        this.point1LonDeg = "";
        this.point1LonMin = "";
        this.point1LonSec = "";
        this.point1Alt = "";
        this.point1Height = "";
        this.distanceText = "";
        this.heightText = "";
        this.elevationText = "";
        this.offsetText = "";
        this.point1Gz = "";
        this.distanceText2 = "";
        this.firstAzimuthText = "";
        this.coordText = "";
        this.azimuthText = "";
        this.point2LatMin = "";
        this.lengthText = "";
        this.bearingOutText = "";
        this.distOutText = "";
        this.meanText = "";
        this.longitudeTitle = "";
        this.altitudeTitle = "";
        this.point2Height = "";
        this.pitchText = "";
        this.point2GZone = "";
        this.gradeText = "";
        this.point2Gy = "";
        this.heightTitle = "";
        this.clearanceText = "";
        this.angleText = "";
        this.bearingText = "";
        this.eastingText = "";
        this.northingText = "";
        this.gxTitle = "";
        this.point3Lon = "";
        this.gyTitle = "";
        this.point3LonMin = "";
        this.gridText = "";
        this.hText = "";
        this.angle2Text = "";
        this.point3Gx = "";
        this.offsetOutText = "";
        this.point3Gns = "";
        this.factorText = "";
        this.areaText = "";
        this.point3Distance = "";
        this.divDivisions = "2";
        this.scrollY = 0;
        this.expandedP1 = 1;
        this.expandedP2 = 1;
        this.expandedP3 = 1;
        this.expandedDiv = 1;
        this.pendingSelectionId = 0;
        this.pendingSelectionIndex = 0;
        this.lineItems = new ArrayList<>();
        this.currentStep = 1;
        this.subdivisionCount = 3;
    }

    //region Binding

    public SurveyUnit survey;

    //endregion

    //region Member Variables

    public String logTag = "IndirectPointFragment";
    /**
     * Selects the calculation, the dialog title, the visible sections and the way results are
     * returned; it comes from the "type" argument or the saved state.
     */
    public int pointMode = 0;

    /**
     * Receives every outcome of the dialog. onAttach sets it and onDetach clears it, and each
     * caller checks it for null before use.
     */
    public IndirectPointListener listener;

    /**
     * 4326 (WGS84) shows latitude, longitude and altitude fields; any other value shows the grid
     * fields of projection.crsCode. onToggleSridClicked swaps between the two, and onCreate
     * reloads the grid value from the settings.
     */
    public int srid = 4326;
    /**
     * Replaced by MapUtils.loadSettings in onCreate. It supplies the crsCode results are written
     * in and the units used to convert typed distances to meters and to format the results.
     */
    public AppSettings projection = new AppSettings();

    //endregion

    //region Input Text Variables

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
    /**
     * Azimuth typed for point 1, kept as text and parsed with parseDouble at each use; modes 0 and
     * 2 require it.
     */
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
    public String pitchText = "";
    public String point2Input11 = "";
    public String point2Input12 = "";
    public String point2Gy = "";
    public String point2Input14 = "";
    /**
     * Distance typed for point 2 (field irp_p2_ETdistance) in projection.units. Modes 1, 3 and 7
     * require it, and mode 6 accepts it in place of the point-1 distance.
     */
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
    /**
     * Distance typed for point 3; only mode 3 uses it, as the radius of the third circle.
     */
    public String point3Distance = "";
    public String point3Input16 = "2";
    /**
     * The AlertDialog built in onCreateDialog. Methods such as updatePoint1Fields, setInputTexts
     * and getEditTextValue call findViewById on it without a null check, so they must run only
     * while it exists.
     */
    public AlertDialog dialog;
    /**
     * Single result of modes 0, 2, 3, 4, 8 and 9. onCreate creates it when nothing was restored,
     * and it is reset with setGeodeticDefault whenever no solution exists.
     */
    public FullPoint resultPoint;
    public int stateIndex = 0;
    public int optionValue1 = 1;
    public int optionValue2 = 1;
    public int optionValue3 = 1;
    public int optionValue4 = 1;
    /**
     * View id of the list or map button last used to pick a reference point, or 0.
     * findErrorFieldId uses it to decide which point's inputs to search for the first problem.
     */
    public int pendingSelectionId = 0;
    /**
     * Holds the view id of the field to focus next, or 0. applyPointSelection stores it, focusView
     * clears it after focusing, and onShow passes it to focusView.
     */
    public int pendingSelectionIndex = 0;
    public boolean isWorking = false;

    /**
     * Candidate points of the tabbed modes: two intersections in mode 1, two extended points in
     * mode 6, subdivisionCount - 1 dividers in mode 5 and four line ends in mode 7.
     * ensureLineItems sizes it, solveAndApply fills it by index, and the pager shows one page per
     * item.
     */
    public ArrayList<FullPoint> lineItems = new ArrayList<>();
    /**
     * Adapter of the result pager, made anew in updateTabsVisibility. It stays null in the modes
     * without tabs, and its callers check for that.
     */
    public SolutionPagerAdapter modeHelper;

    /**
     * Pager that already carries the page-change listener, so a later updateTabsVisibility on the
     * same pager does not add a second listener.
     */
    private TabLayoutViewPager pageListenerPager;

    /**
     * The three reference points. Each text watcher writes into one of them, and solveAndApply
     * reads their geographic and grid coordinates, zones and heights.
     */
    public CoordinatePoint point1, point2, point3;

    //endregion

    //region Utility Variables
    public int subdivisionCount = 3;
    public View.OnClickListener toggleClickListener;

    /**
     * Contract with the host. onDialogAction carries a button code: 0 for OK with the chosen
     * points, -2 for Cancel, and -3 for Back or the BACK key, the last two with null points.
     * onLinesSelected asks for a map pick for slot 1, 2 or 3 and passes the other known
     * references. onLinesChanged sends the current results together with all references.
     */
    public interface IndirectPointListener {
        void onDialogAction(int buttonId, int pointMode, ArrayList<FullPoint> linePoints, String tag);

        void onLinesSelected(int index, int pointType, ArrayList<IndirectMeasurement> lines);
        void onLinesChanged(int pointType, ArrayList<FullPoint> linePoints, ArrayList<IndirectMeasurement> lines);
}

    //endregion

    //region OnClick Listeners

    private void onToggleClicked(View v){
        // Only the display format changes here. The stored coordinates stay as they are, and the
        // field visibility and result texts are redrawn from them.
        decimalDegrees = !decimalDegrees;
        updateFieldVisibility();
        updateResultViews();
    }

    private void onCancelClicked(DialogInterface dialog, int which){
        if(listener != null){
            // -2 is the cancel code. The AlertDialog's negative button dismisses the dialog after
            // this listener returns.
            listener.onDialogAction(-2, pointMode, null, logTag);
        }
    }

    private void onNegativeClicked(DialogInterface dialog, int which){
        // Reports -3, the same code the BACK key handler in onCreateDialog sends, so the host
        // receives the neutral Back button and the hardware key in the same way.
        if(listener != null){
            listener.onDialogAction(-3, pointMode, null, logTag);
        }
    }



    private void onPoint1MapClicked(View v){
        if(listener != null){
            // Sends every valid reference except slot 1, the one about to be picked, then records
            // the button so that the answer can focus the right field. Without a listener nothing
            // is sent and nothing is recorded.
            listener.onLinesSelected(1, pointMode, buildReferencePoints(1));
            pendingSelectionId = R.id.irp_p1_BTmap;
        }
    }

    private void onPoint2MapClicked(View v){
        if(listener != null){
            // Same as the point-1 map button, leaving out slot 2 and recording the point-2 button.
            listener.onLinesSelected(2, pointMode, buildReferencePoints(2));
            pendingSelectionId = R.id.irp_p2_BTmap;
        }
    }

    private void onPoint3MapClicked(View v) {
        if (listener != null) {
            // Same again for slot 3; the host answers through applyPointSelection with corner 3.
            listener.onLinesSelected(3, pointMode, buildReferencePoints(3));
            pendingSelectionId = R.id.irp_p3_BTmap;
        }
    }

    private void onIncrementCountClicked(View v){
        // Only the count changes here. Writing it into the division field fires that field's
        // watcher, which resizes lineItems, recomputes and redraws, so the button relies on the
        // watcher for everything else.
        subdivisionCount++;
        refreshDivisionField(0);
    }

    private void onDecrementCountClicked(View v){
        // Two is the smallest count, the same floor the division watcher enforces; a press at 2
        // does nothing.
        if(subdivisionCount > 2){
            subdivisionCount--;
            refreshDivisionField(0);
        }
    }

    private void onPoint1ListClicked(View v){
        // Type 4 and the tag tell SelectObjectFragment what to list and which slot the answer
        // belongs to. onSelectionResult switches on this exact tag string, so both must change
        // together.
        SelectObjectFragment.newInstance(survey, 4, "IndirectPointFragment.RefPoint1")
                .show(getChildFragmentManager(), "IndirectPointFragment.SelectObjectFragment");
        pendingSelectionId = R.id.irp_p1_BTlist;
    }

    private void onPoint2ListClicked(View v){
        SelectObjectFragment selectObjectFragment = SelectObjectFragment
                .newInstance(survey, 4,"IndirectPointFragment.RefPoint2");
        // Shown in the child fragment manager, so the selector's result reaches this fragment as
        // its ObjectSelectListener.
        selectObjectFragment.show(getChildFragmentManager(), "IndirectPointFragment.SelectObjectFragment");
        pendingSelectionId = R.id.irp_p2_BTlist;
    }

    private void onPoint3ListClicked(View v) {
        SelectObjectFragment selectObjectFragment = SelectObjectFragment
                .newInstance(survey, 4, "IndirectPointFragment.RefPoint3");
        selectObjectFragment.show(getChildFragmentManager(), "IndirectPointFragment.SelectObjectFragment");
        pendingSelectionId = R.id.irp_p3_BTlist;
    }



    private void onToggleSridClicked(View v){
        // Swaps between WGS84 (4326) and the configured CRS; if projection.crsCode is itself 4326,
        // the value does not change. Only the button and the visible fields are updated here, and
        // no point is recalculated.
        srid = srid == 4326 ? projection.crsCode : 4326;
        updateCgsButton();
        updateFieldVisibility();
    }

    private void onConfirmClicked(View v){
        // When hasInvalidInput returns true, the host gets the unsaved results and every
        // reference, since excludeSlot 0 keeps all three; otherwise only a toast appears. The
        // dialog stays open in both cases.
        if(listener != null){
            if(hasInvalidInput()) {
                listener.onLinesChanged(pointMode, getUnsavedPoints(), buildReferencePoints(0));
            } else {
                MapUtils.showToastText(
                        getContext(),
                        R.drawable.add_on_map,
                        getString(R.string.nothingtoshow),
                        Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Stores the creation values as fragment arguments, which survive recreation. onCreate reads
     * them back on a first start only, with the same three keys that onSaveInstanceState writes
     * later.
     */
    public static IndirectPointFragment newInstance(SurveyUnit survey, int type, String tag){
        IndirectPointFragment fragment = new IndirectPointFragment();
        Bundle args = new Bundle();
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

        // Modes without line items skip the switch and count as satisfied. With an empty list,
        // modes 1, 5 and 7 also return true and mode 6 returns false.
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
        // Called by the host and, through setDivisionStep, by the division watcher. It moves the
        // pager but does not recompute anything.
        Log.d("MobileTopographerGIS", "IndirectPointFragment.setDisplayResult(" + step + ")...");

        // A step of 0 keeps the previous currentStep and only reselects the pager tab.
        if (step != 0)
            currentStep = step;

        selectPagerTab();
    }

    /**
     * Entry point for a map pick. It copies the selected location into the chosen slot, keeping
     * the slot's current name, then refreshes the fields, recomputes with toasts and stores the
     * field to focus. A null selection changes nothing; a corner outside 1 to 3 copies nothing but
     * still runs the refresh.
     */
    public void applyPointSelection(int corner, Point2 selected) {
        if (selected == null)
            return;

        switch (corner) {
            case 1:
                point1.setNamedPoint(point1.getName(), selected.getLatitude(), selected.getLongitude(),
                        selected.getAltitude(), selected.getHeight());
                break;
            case 2:
                point2.setNamedPoint(point2.getName(), selected.getLatitude(), selected.getLongitude(),
                        selected.getAltitude(), selected.getHeight());
                break;
            case 3:
                point3.setNamedPoint(point3.getName(), selected.getLatitude(), selected.getLongitude(),
                        selected.getAltitude(), selected.getHeight());
                break;
        }

        // Rewrites every point field from its CoordinatePoint. The watchers are attached and busy
        // is false, so the first field whose text really changes runs its watcher, which parses
        // the text back into the point and refreshes the remaining fields before this call goes on
        // to the next field.
        clearInputs();
        // showToast is true here, so a failed check or an empty intersection tells the user why OK
        // stays disabled.
        setOkEnabled(solveAndApply(true));
        updateResultViews();

        // The field id is only stored; focusView, called from onShow, focuses it later.
        // onSelectionResult, by contrast, focuses at once.
        if (pendingSelectionId != 0)
            pendingSelectionIndex = findErrorFieldId(pendingSelectionId);
    }

    /**
     * Validates the inputs, then computes the mode's result into resultPoint or lineItems in the
     * grid of point 1 (its zone and UtmNS), returning whether a solution exists. A failed
     * validation or an unknown mode resets resultPoint and every line item; the no-solution
     * branches of modes 1, 2 and 3 reset only the outputs of their own mode. Callers pass the
     * return value to setOkEnabled.
     */
    public final boolean solveAndApply(boolean showToast) {
        boolean valid = validateInputs(showToast);
        double resultHeight;

        if (valid) {
            switch (pointMode) {
                // Walks the geodesic on the WGS84 ellipsoid from point 1's phi and lambda, so this
                // mode works from geographic coordinates rather than from the grid. The distance
                // is typed in projection.units and converted to meters; the azimuth goes in as
                // typed.
                case 0:
                    //distance & azimuth
                    DoublePoint toDistance = GeodesicUtils.destinationPoint(
                            CoordinateConverter.wgs84Ellipsoid,
                            point1.getPhi(), point1.getLambda(),
                            MapUtils.convertToMeters(parseDouble(distanceText2), projection.units),
                            parseDouble(firstAzimuthText),
                            null);

                    // The altitude is left NaN and the height is copied from point 1, together
                    // with its zone and UtmNS. This is the only mode that writes with
                    // setGeodeticForced; the others use setGeodeticWithZone.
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


                    // Two circles in grid coordinates, around point 1 with the point-1 distance
                    // and around point 2 with the point-2 distance, each converted from
                    // projection.units to meters. Their crossings are the candidate solutions,
                    // written into lineItems 0 and 1.
                    ArrayList<Circle> circles = new ArrayList<Circle>();
                    circles.add(new Circle(new DoublePoint(point1.getGx(), point1.getGy()), MapUtils.convertToMeters(parseDouble(distanceText2), projection.units)));
                    circles.add(new Circle(new DoublePoint(point2.getGx(), point2.getGy()), MapUtils.convertToMeters(parseDouble(clearanceText), projection.units)));
                    ArrayList<DoublePoint> intersections = Geometry.allCircleIntersections(circles);

                    // No crossing: both solutions are reset, so their tabs show no position, and
                    // false keeps OK disabled. The toast appears only when showToast is true, so
                    // typing stays quiet.
                    if (intersections.isEmpty()) {
                        if (showToast) {
                            MapUtils.showToastText(
                                    MyApplication.getAppContext(),
                                    R.drawable.ic_indirect,
                                    MyApplication.getAppContext().getString(R.string.nosolution),
                                    Toast.LENGTH_LONG);
                        }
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
                            intersections.get(0));

                    lineItems.get(0).setGeodeticWithZone(projection.crsCode,
                            lineItems.get(0).getName(),
                            intersections.get(0).getX(), intersections.get(0).getY(),
                            Double.NaN, resultHeight, point1.getZone(), point1.getUtmNS());
                    resultHeight = Geometry.inverseDistanceInterpolate(
                            circles.get(0).center, point1.getHeight(),
                            circles.get(1).center, point2.getHeight(),
                            intersections.get(1));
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

                    // Rays leave point 1 along the first azimuth and point 2 along the second
                    // (angleText). rayIntersection returns null when they do not meet, which leads
                    // to the no-solution branch.
                    DoublePoint pointA = new DoublePoint(point1.getGx(), point1.getGy());
                    DoublePoint pointB = new DoublePoint(point2.getGx(), point2.getGy());
                    DoublePoint intersection = Geometry.rayIntersection(
                            pointA, parseDouble(firstAzimuthText),
                            pointB, parseDouble(angleText));

                    if (intersection != null) {
                        // The height is the plain mean of both references; for example, heights 10
                        // and 12 give 11.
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


                    // A third circle around point 3 with the point-3 distance. centerOf reduces
                    // the three circles to one point, or to null when there is none.
                    circles = new ArrayList<Circle>();
                    circles.add(new Circle(new DoublePoint(point1.getGx(), point1.getGy()), MapUtils.convertToMeters(parseDouble(distanceText2), projection.units)));
                    circles.add(new Circle(new DoublePoint(point2.getGx(), point2.getGy()), MapUtils.convertToMeters(parseDouble(clearanceText), projection.units)));
                    circles.add(new Circle(new DoublePoint(point3.getGx(), point3.getGy()), MapUtils.convertToMeters(parseDouble(point3Distance), projection.units)));

                    DoublePoint dp = Geometry.centerOf(circles);

                    if (dp != null) {
                        // The height is weighted among all three references by
                        // inverseDistanceInterpolate3, using the circle centers and the found
                        // point.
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

                    // Splitting the segment from point 1 to point 2 into 2 parts asks for the
                    // single inner point, and subdivideValues gives its height from the two
                    // reference heights. The result is written only when exactly one point and one
                    // height come back.
                    DoublePoint[] intermediates = Geometry.subdividePoints(new DoublePoint(point1.getGx(), point1.getGy()),
                            new DoublePoint(point2.getGx(), point2.getGy()), 2);
                    double[] heights = Geometry.subdivideValues(point1.getHeight(), point2.getHeight(), 2);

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

                    // Divides the segment into subdivisionCount parts and writes the first
                    // subdivisionCount - 1 points and heights into lineItems in order, so
                    // ensureLineItems must have sized the list first. For example, a count of 4
                    // fills lineItems 0, 1 and 2.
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


                    // Each given distance yields one extended point; a missing distance resets its
                    // item instead. One distance is therefore enough for a result, matching
                    // validateInputs for this mode.
                    pointA = new DoublePoint(point1.getGx(), point1.getGy());
                    pointB = new DoublePoint(point2.getGx(), point2.getGy());

                    //point at the given distance from point 1
                    if (!Double.isNaN(parseDouble(distanceText2))) {
                        // The point is stepped on the grid along the line from point 2 through
                        // point 1, the distance converted from the user's unit to meters.
                        double step = MapUtils.convertToMeters(parseDouble(distanceText2), projection.units) / Geometry.distance(pointA, pointB);
                        // Worked example: A = (100, 0), B = (0, 0) and a 50 m distance give step
                        // 50 / 100 = 0.5 and target (100 + 100 × 0.5, 0) = (150, 0), which lies 50
                        // m beyond point 1 on the side away from point 2.
                        DoublePoint targetPoint = new DoublePoint(pointA.x + (pointA.x - pointB.x) * step, pointA.y + (pointA.y - pointB.y) * step);

                        // The height continues the slope from point 2 through point 1 out to the
                        // target, computed by extrapolate from the two reference heights.
                        resultHeight = Geometry.extrapolate(pointA, point1.getHeight(), pointB, point2.getHeight(), targetPoint);

                        lineItems.get(0).setGeodeticWithZone(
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
                        // The same step from point 2, along the line from point 1 through point 2.
                        double step = MapUtils.convertToMeters(parseDouble(clearanceText), projection.units) / Geometry.distance(pointA, pointB);
                        // With the same points and a 20 m distance, step 20 / 100 = 0.2 gives (0 +
                        // (0 − 100) × 0.2, 0) = (−20, 0), which lies 20 m beyond point 2 on the
                        // side away from point 1.
                        DoublePoint targetPoint = new DoublePoint(pointB.x + (pointB.x - pointA.x) * step, pointB.y + (pointB.y - pointA.y) * step);

                        resultHeight = Geometry.extrapolate(pointB, point2.getHeight(), pointA, point1.getHeight(), targetPoint);

                        lineItems.get(1).setGeodeticWithZone(
                                projection.crsCode, lineItems.get(1).getName(),
                                targetPoint.getX(), targetPoint.getY(), Double.NaN,
                                resultHeight, point1.getZone(), point1.getUtmNS());
                    } else {
                        lineItems.get(1).setGeodeticDefault(projection.crsCode,
                                resultPoint.getName(), 190.0,
                                0.0, 0.0, Double.NaN);
                    }

                    return true;

                case 7:
                    //make the perpendicular offset points

                    //If the upper zone of point 1, is different from the point 2.
                    if ((point2.isIncomplete() && point2.getZone() != point1.getZone())
                            || point2.isAltered() && !point2.getUtmNS().equals(point1.getUtmNS())) {
                        point2.setPointRecalc(point2.getName(), point2.getPhi(), point2.getLambda(),
                                point2.getAlt(), point2.getHeight(), point1.getZone(), point1.getUtmNS());
                    }

                    // perpendicularPoints receives the line from point 1 to point 2 and the
                    // point-1 distance in meters. The loop below reads as many of its points as
                    // lineItems holds, four after ensureLineItems.
                    intermediates = Geometry.perpendicularPoints(new DoublePoint(point1.getGx(), point1.getGy()),
                            new DoublePoint(point2.getGx(), point2.getGy()), MapUtils.convertToMeters(parseDouble(distanceText2), projection.units));

                    // Heights follow the item order start, end, start, end: items 0 and 2 take
                    // point 1's height and items 1 and 3 take point 2's.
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

                    // parallelogramFourth builds the fourth corner from points 1, 2 and 3 in grid
                    // coordinates.
                    dp = Geometry.parallelogramFourth(
                            new DoublePoint(point1.getGx(), point1.getGy()),
                            new DoublePoint(point2.getGx(), point2.getGy()),
                            new DoublePoint(point3.getGx(), point3.getGy()));

                    // The height follows the same corner rule: h2 + h3 − h1, so heights 10, 12 and
                    // 15 give 12 + 15 − 10 = 17.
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

                    // projectOntoLine receives points 1, 2 and 3 in that order. The height is then
                    // interpolated along the line from point 1 to point 2 at the returned point.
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

        // Reached when validation failed or the mode has no case. The single result and every line
        // item are reset, so nothing left over from an earlier calculation stays on screen or can
        // be sent.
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
    /**
     * Names for mode numbers 4 to 9; the numeric literals used elsewhere in this class refer to
     * the same modes.
     */
    private static final int MIDPOINT = 4;
    private static final int DIVIDE = 5;
    private static final int EXTEND = 6;
    private static final int PARALLEL_FIRST_FORMAT = 7;
    private static final int PARALLEL_SECOND_FORMAT = 8;
    private static final int PERPENDICULAR = 9;
    /**
     * true shows the decimal-degree fields and values, false the degree, minute and second ones.
     * Saved under "decimal".
     */
    public boolean decimalDegrees = true;
    public String point1LatSec = "";
    /**
     * Distance typed for point 1 (field irp_p1_ETdistance) in projection.units. It is the radius
     * or offset used by modes 0, 1, 3, 6 and 7.
     */
    public String distanceText2 = "";
    public String altitudeTitle = "", heightTitle = "", areaText = "";
    public String angleText = "";
    public String gyTitle = "";
    public String gridText = "";

    /**
     * A point counts as defined when isValid holds and hasError does not. The toast is optional,
     * so the same check runs silently while typing and with a message when a solve is started with
     * toasts.
     */
    public final boolean validatePoint1(boolean throwMessage) {
        if (point1.isValid() && !point1.hasError()) {
            return true;
        }
        if (throwMessage) {
            MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.ic_indirect,
                    MyApplication.getAppContext().getString(R.string.define1rp), 1);
        }
        return false;
    }

    /**
     * Same rule for point 2, with its own message.
     */
    public final boolean validatePoint2(boolean throwMessage) {
        if (point2.isValid() && !point2.hasError()) {
            return true;
        }
        if (throwMessage) {
            MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.ic_indirect,
                    MyApplication.getAppContext().getString(R.string.define2rp), 1);
        }
        return false;
    }

    /**
     * Modes other than 1, 5, 6 and 7 fill the single result grid, showing "-" until resultPoint
     * has been computed; grid values use projection.unitsEnz, and altitude and height use
     * projection.units. The tabbed modes redraw through the adapter instead.
     */
    public final void updateResultViews() {
        if (pointMode != 1 && pointMode != DIVIDE && pointMode != EXTEND && pointMode != PARALLEL_FIRST_FORMAT) {
            if (decimalDegrees) {
                ((TextView) dialog.findViewById(R.id.irp_p_TVlat)).setText(!resultPoint.isInitialized() ? "-" : resultPoint
                        .formatPhiWithUnit(true));
            } else {
                ((TextView) dialog.findViewById(R.id.irp_p_TVlat)).setText(!resultPoint.isInitialized() ? "-" : resultPoint
                        .phiDms());
            }

            if (decimalDegrees) {
                ((TextView) dialog.findViewById(R.id.irp_p_TVlon)).setText(!resultPoint.isInitialized() ? "-" : resultPoint
                        .formatLambdaWithUnit(true));
            } else {
                ((TextView) dialog.findViewById(R.id.irp_p_TVlon)).setText(!resultPoint.isInitialized() ? "-" : resultPoint
                        .lambdaDms());
            }
            ((TextView) dialog.findViewById(R.id.irp_p_TValt)).setText(!resultPoint.isInitialized() ? "-" : resultPoint
                        .formatAlt(MyApplication.getAppContext(), projection.units, true));
            ((TextView) dialog.findViewById(R.id.irp_p_TVheight)).setText(!resultPoint.isInitialized() ? "-" : resultPoint
                    .formatHeight(MyApplication.getAppContext(), projection.units, true));
            ((TextView) dialog.findViewById(R.id.irp_p_TVgx)).setText(!resultPoint.isInitialized() ? "-" : resultPoint
                    .formatFullCoordinate(MyApplication.getAppContext(), projection.unitsEnz, true));
            ((TextView) dialog.findViewById(R.id.irp_p_TVgy)).setText(!resultPoint.isInitialized() ? "-" : resultPoint
                    .formatGy(MyApplication.getAppContext(), projection.unitsEnz, true));
            ((TextView) dialog.findViewById(R.id.irp_p_TVgz)).setText(!resultPoint.isInitialized() ? "-" : resultPoint
                    .formatGz(MyApplication.getAppContext(), projection.unitsEnz, true));
        } else if (modeHelper != null) {
            // these modes show their result through the helper's views
            modeHelper.notifyDataSetChanged();
        }
    }

    /**
     * Same rule for point 3, required only by modes 3, 8 and 9.
     */
    public final boolean validatePoint3(boolean throwMessage) {
        if (point3.isValid() && !point3.hasError()) {
            return true;
        }
        if (throwMessage) {
            MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.ic_indirect,
                    MyApplication.getAppContext().getString(R.string.define3rp), 1);
        }
        return false;
    }

    /**
     * Returns its argument, so one call can both update the OK button and pass the validity on.
     * Before the dialog exists, nothing is touched.
     */
    public final boolean setOkEnabled(boolean enabled) {
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        }
        return enabled;
    }

    /**
     * Any parseable number passes; no range is checked here.
     */
    public final boolean validateFirstAzimuth(boolean throwMessage) {
        if (!Double.isNaN(parseDouble(firstAzimuthText))) {
            return true;
        }
        if (throwMessage) {
            MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.ic_indirect,
                    MyApplication.getAppContext().getString(R.string.insert1azimuth), 1);
        }
        return false;
    }

    /**
     * Update Point_1 fields in indirect reference point dialog
     * @param editText id of the field being edited, which is left unchanged
     */
    public final void updatePoint1Fields(int editText) {
        // Passing 0 matches no field, so every field is rewritten. While busy is true, the
        // watchers of the rewritten fields only record their new text and do not recompute.
        if (editText != R.id.irp_p1_ETlat) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETlat)).setText(point1.formatPhi());
        }
        if (editText != R.id.irp_p1_ETlatdeg) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETlatdeg)).setText(point1.getPhiDeg());
        }
        if (editText != R.id.irp_p1_ETlatmin) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETlatmin)).setText(point1.getPhiMin());
        }
        if (editText != R.id.irp_p1_ETlatsec) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETlatsec)).setText(point1.getPhiSec());
        }

        if (editText != R.id.irp_p1_ETlon) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETlon)).setText(point1.formatLambda());
        }
        if (editText != R.id.irp_p1_ETlondeg) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETlondeg)).setText(point1.getLambdaDeg());
        }
        if (editText != R.id.irp_p1_ETlonmin) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETlonmin)).setText(point1.getLambdaMin());
        }
        if (editText != R.id.irp_p1_ETlonsec) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETlonsec)).setText(point1.getLambdaSec());
        }

        if (editText != R.id.irp_p1_ETalt) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETalt)).setText(point1.formatAlt());
        }
        if (editText != R.id.irp_p1_ETheight) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETheight)).setText(point1.formatHeight());
        }

        if (editText != R.id.irp_p1_ETgx) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETgx)).setText(point1.formatGx());
        }

        // The zone and UtmNS texts are rewritten even while updateFieldVisibility hides those
        // fields, so they are current when shown.
        if (editText != R.id.irp_p1_ETgzone) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETgzone)).setText(point1.getZoneText());
        }

        if (editText != R.id.irp_p1_ETgns) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETgns)).setText(point1.getUtmNSText());
        }

        if (editText != R.id.irp_p1_ETgy) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETgy)).setText(point1.formatGy());
        }
        if (editText != R.id.irp_p1_ETgz) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETgz)).setText(point1.formatGz());
        }
    }

    /**
     * Builds the dialog shell only. The views of the layout are wired in onShow, once the dialog
     * has been shown and its content exists.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] indirectPoints = getResources().getStringArray(R.array.indirecttypes);
        String[] parallelPoints = getResources().getStringArray(R.array.paralleltypes);
        switch (pointMode) {
            case 0:
            case 1:
            case 2:
            case 3:
                builder.setIcon(R.drawable.ic_indirect_color);
                // Modes 0 to 3 index the indirect-types array by pointMode, so the array needs at
                // least four entries. The parallel modes use entries 0 and 1 of their own array.
                builder.setTitle(getString(R.string.indirectfrom) + indirectPoints[pointMode]);
                break;
            case MIDPOINT:
                builder.setIcon(R.drawable.ic_midpoint_color);
                builder.setTitle(R.string.midpoint);
                break;
            case DIVIDE:
                builder.setIcon(R.drawable.ic_divide_color);
                builder.setTitle(R.string.divide);
                break;
            case EXTEND:
                builder.setIcon(R.drawable.ic_extend_color);
                builder.setTitle(R.string.extend);
                break;
            case PARALLEL_FIRST_FORMAT:
                builder.setIcon(R.drawable.ic_parallel_color);
                builder.setTitle(getString(R.string.parallelfrom) + parallelPoints[0]);
                break;
            case PARALLEL_SECOND_FORMAT:
                builder.setIcon(R.drawable.ic_parallel_color);
                builder.setTitle(getString(R.string.parallelfrom) + parallelPoints[1]);
                break;
            case PERPENDICULAR:
                builder.setIcon(R.drawable.ic_perpendicular_color);
                builder.setTitle(R.string.perpendicular);
                break;
        }

        builder.setView(R.layout.inidirect_reference_point);
        // Add action buttons
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which));

        // only these modes offer a way back
        if (pointMode == 0 || pointMode == 1 || pointMode == 2 ||
                pointMode == 3 || pointMode == PARALLEL_FIRST_FORMAT || pointMode ==
                PARALLEL_SECOND_FORMAT) {
            builder.setNeutralButton(R.string.back, (dialog, which) -> onNegativeClicked(dialog, which));
        }
        dialog = builder.create();
        // The window-view code reaches the same dialog as alertDialog.
        alertDialog = dialog;
        // Touches outside the dialog do not close it, so the entered inputs stay until a button or
        // the BACK key is used.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(this);

        // report the BACK key to the listener
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // Only ACTION_UP is reported, so one press sends one -3. Returning false leaves
                // the dialog's normal BACK handling in place.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)
                        && getListener(IndirectPointFragment.this) != null) {
                    getListener(IndirectPointFragment.this).onDialogAction(-3, getPointMode
                            (IndirectPointFragment.this), null, getLogTag(IndirectPointFragment.this));
                }
                return false;
            }
        });
        return dialog;
    }

    /**
     * Checks the point-1 distance (distanceText2). Blank or unparseable text is the only failure,
     * so zero or negative values pass.
     */
    public final boolean validateDistance(boolean throwMessage) {
        if (!Double.isNaN(parseDouble(distanceText2))) {
            return true;
        }
        if (throwMessage) {
            MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.ic_indirect,
                    MyApplication.getAppContext().getString(R.string.insert1distance), 1);
        }
        return false;
    }

    /**
     * Same rule as updatePoint1Fields, for point 2's fields.
     */
    public final void updatePoint2Fields(int editText) {
        if (editText != R.id.irp_p2_ETlat) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETlat)).setText(point2.formatPhi());
        }
        if (editText != R.id.irp_p2_ETlatdeg) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETlatdeg)).setText(point2.getPhiDeg());
        }
        if (editText != R.id.irp_p2_ETlatmin) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETlatmin)).setText(point2.getPhiMin());
        }
        if (editText != R.id.irp_p2_ETlatsec) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETlatsec)).setText(point2.getPhiSec());
        }

        if (editText != R.id.irp_p2_ETlon) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETlon)).setText(point2.formatLambda());
        }
        if (editText != R.id.irp_p2_ETlondeg) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETlondeg)).setText(point2.getLambdaDeg());
        }
        if (editText != R.id.irp_p2_ETlonmin) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETlonmin)).setText(point2.getLambdaMin());
        }
        if (editText != R.id.irp_p2_ETlonsec) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETlonsec)).setText(point2.getLambdaSec());
        }

        if (editText != R.id.irp_p2_ETalt) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETalt)).setText(point2.formatAlt());
        }
        if (editText != R.id.irp_p2_ETheight) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETheight)).setText(point2.formatHeight());
        }

        if (editText != R.id.irp_p2_ETgx) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETgx)).setText(point2.formatGx());
        }

        if (editText != R.id.irp_p2_ETgzone) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETgzone)).setText(point2.getZoneText());
        }

        if (editText != R.id.irp_p2_ETgns) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETgns)).setText(point2.getUtmNSText());
        }

        if (editText != R.id.irp_p2_ETgy) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETgy)).setText(point2.formatGy());
        }
        if (editText != R.id.irp_p2_ETgz) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETgz)).setText(point2.formatGz());
        }
    }

    /**
     * Checks angleText, the azimuth typed for point 2; only mode 2 requires it.
     */
    public final boolean validateSecondAzimuth(boolean throwMessage) {
        if (!Double.isNaN(parseDouble(angleText))) {
            return true;
        }
        if (throwMessage) {
            MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.ic_indirect,
                    MyApplication.getAppContext().getString(R.string.insert2azimuth), 1);
        }
        return false;
    }

    /**
     * Same rule as updatePoint1Fields, for point 3's fields.
     */
    public final void updatePoint3Fields(int editText) {
        if (editText != R.id.irp_p3_ETlat) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETlat)).setText(point3.formatPhi());
        }
        if (editText != R.id.irp_p3_ETlatdeg) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETlatdeg)).setText(point3.getPhiDeg());
        }
        if (editText != R.id.irp_p3_ETlatmin) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETlatmin)).setText(point3.getPhiMin());
        }
        if (editText != R.id.irp_p3_ETlatsec) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETlatsec)).setText(point3.getPhiSec());
        }

        if (editText != R.id.irp_p3_ETlon) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETlon)).setText(point3.formatLambda());
        }
        if (editText != R.id.irp_p3_ETlondeg) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETlondeg)).setText(point3.getLambdaDeg());
        }
        if (editText != R.id.irp_p3_ETlonmin) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETlonmin)).setText(point3.getLambdaMin());
        }
        if (editText != R.id.irp_p3_ETlonsec) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETlonsec)).setText(point3.getLambdaSec());
        }

        if (editText != R.id.irp_p3_ETalt) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETalt)).setText(point3.formatAlt());
        }
        if (editText != R.id.irp_p3_ETheight) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETheight)).setText(point3.formatHeight());
        }

        if (editText != R.id.irp_p3_ETgx) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETgx)).setText(point3.formatGx());
        }

        if (editText != R.id.irp_p3_ETgzone) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETgzone)).setText(point3.getZoneText());
        }

        if (editText != R.id.irp_p3_ETgns) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETgns)).setText(point3.getUtmNSText());
        }

        if (editText != R.id.irp_p3_ETgy) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETgy)).setText(point3.formatGy());
        }
        if (editText != R.id.irp_p3_ETgz) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETgz)).setText(point3.formatGz());
        }
    }
    public String longitudeTitle = "";
    /**
     * 1-based number of the selected tab or solution. The pager's page listener sets it to
     * position + 1, and finishSelection picks lineItems by it.
     */
    public int currentStep = 1;
    /**
     * Points to the same listener as toggleClickListener, set in the constructor; the labels and
     * the result pages use this name.
     */
    public View.OnClickListener clickListener;

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // The listener is only set when getParentFragment() implements the interface. Otherwise it keeps its
        // current value, which may be null.
        if (getParentFragment() instanceof IndirectPointListener) {
            listener = (IndirectPointListener) getParentFragment();
        }
    }

    /**
     * Same test as validateDistance, applied to clearanceText, with its own message.
     */
    public final boolean checkPoint2DistanceEntered(boolean showMessage) {
        if (Double.isNaN(parseDouble(clearanceText))) {
            if (showMessage)
                MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.ic_indirect, MyApplication.getAppContext().getString(R.string.insert2distance), Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    /**
     * Same test for point3Distance, which only mode 3 requires.
     */
    public final boolean checkPoint3DistanceEntered(boolean showMessage) {
        if (Double.isNaN(parseDouble(point3Distance))) {
            if (showMessage)
                MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.ic_indirect, MyApplication.getAppContext().getString(R.string.insert3distance), Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    public final boolean checkPoint1DiffersFromPoint2(boolean showMessage) {
        // Fails only when the two points match in both latitude and longitude, within Tolerance.
        // It is only reached after both points have been validated.
        if (Tolerance.isEqual(point2.getPhi(), point1.getPhi()) && Tolerance.isEqual(point2.getLambda(), point1.getLambda())) {
            if (showMessage)
                MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.ic_indirect, MyApplication.getAppContext().getString(R.string.p1p2equals), Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    /**
     * Same match test for points 1 and 3; Tolerance.isEqual decides how close counts as the same
     * position.
     */
    public final boolean checkPoint1DiffersFromPoint3(boolean showMessage) {
        if (Tolerance.isEqual(point3.getPhi(), point1.getPhi()) && Tolerance.isEqual(point3.getLambda(), point1.getLambda())) {
            if (showMessage)
                MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.ic_indirect, MyApplication.getAppContext().getString(R.string.p1p3equals), Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    /**
     * Same match test for points 2 and 3, used by modes 3, 8 and 9.
     */
    public final boolean checkPoint2DiffersFromPoint3(boolean showMessage) {
        if (Tolerance.isEqual(point3.getPhi(), point2.getPhi()) && Tolerance.isEqual(point3.getLambda(), point2.getLambda())) {
            if (showMessage)
                MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.ic_indirect, MyApplication.getAppContext().getString(R.string.p2p3equals), Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    /**
     * Checks run in order and stop at the first failure, so with showMessage true the user sees a
     * toast for the first missing input. Mode 0 needs point 1, a distance and an azimuth; modes 1
     * and 7 need two distinct points and both distances; mode 2 two distinct points and both
     * azimuths; mode 3 three distinct points and three distances; modes 4 and 5 two distinct
     * points; modes 8 and 9 three distinct points.
     */
    public final boolean validateInputs(boolean showMessage) {
        // Nothing validates before onCreateDialog, which also keeps solveAndApply from computing a
        // result until then.
        if (dialog == null) return false;
        switch (pointMode) {
            case 0:
                if (!validatePoint1(showMessage)) return false;
                if (!validateDistance(showMessage)) return false;
                if (!validateFirstAzimuth(showMessage)) return false;
                return true;
            case 1:
                if (!validatePoint1(showMessage)) return false;
                if (!validatePoint2(showMessage)) return false;
                if (!checkPoint1DiffersFromPoint2(showMessage)) return false;
                if (!validateDistance(showMessage)) return false;
                if (!checkPoint2DistanceEntered(showMessage)) return false;
                return true;
            case 2:
                if (!validatePoint1(showMessage)) return false;
                if (!validatePoint2(showMessage)) return false;
                if (!checkPoint1DiffersFromPoint2(showMessage)) return false;
                if (!validateFirstAzimuth(showMessage)) return false;
                if (!validateSecondAzimuth(showMessage)) return false;
                return true;
            case 3:
                if (!validatePoint1(showMessage)) return false;
                if (!validatePoint2(showMessage)) return false;
                if (!checkPoint1DiffersFromPoint2(showMessage)) return false;
                if (!validatePoint3(showMessage)) return false;
                if (!checkPoint1DiffersFromPoint3(showMessage)) return false;
                if (!checkPoint2DiffersFromPoint3(showMessage)) return false;
                if (!validateDistance(showMessage)) return false;
                if (!checkPoint2DistanceEntered(showMessage)) return false;
                if (!checkPoint3DistanceEntered(showMessage)) return false;
                return true;
            case 4:
                if (!validatePoint1(showMessage)) return false;
                if (!validatePoint2(showMessage)) return false;
                if (!checkPoint1DiffersFromPoint2(showMessage)) return false;
                return true;
            case 5:
                if (!validatePoint1(showMessage)) return false;
                if (!validatePoint2(showMessage)) return false;
                if (!checkPoint1DiffersFromPoint2(showMessage)) return false;
                return true;
            case 6:
                if (!validatePoint1(showMessage)) return false;
                if (!validatePoint2(showMessage)) return false;
                if (!checkPoint1DiffersFromPoint2(showMessage)) return false;
                // Mode 6 fails only when both distances are missing; either one alone produces a
                // point.
                if (!validateDistance(showMessage) && !checkPoint2DistanceEntered(showMessage))
                    return false;
                return true;
            case 7:
                if (!validatePoint1(showMessage)) return false;
                if (!validatePoint2(showMessage)) return false;
                if (!checkPoint1DiffersFromPoint2(showMessage)) return false;
                if (!validateDistance(showMessage)) return false;
                if (!checkPoint2DistanceEntered(showMessage)) return false;
                return true;
            case 8:
                if (!validatePoint1(showMessage)) return false;
                if (!validatePoint2(showMessage)) return false;
                if (!checkPoint1DiffersFromPoint2(showMessage)) return false;
                if (!validatePoint3(showMessage)) return false;
                if (!checkPoint1DiffersFromPoint3(showMessage)) return false;
                if (!checkPoint2DiffersFromPoint3(showMessage)) return false;
                return true;
            case 9:
                if (!validatePoint1(showMessage)) return false;
                if (!validatePoint2(showMessage)) return false;
                if (!checkPoint1DiffersFromPoint2(showMessage)) return false;
                if (!validatePoint3(showMessage)) return false;
                if (!checkPoint1DiffersFromPoint3(showMessage)) return false;
                if (!checkPoint2DiffersFromPoint3(showMessage)) return false;
                return true;
        }
        // Modes outside 0 to 9 never validate.
        return false;
    }

    /**
     * Brings the open dialog back in line with the fragment's state, in this order: tab, unit
     * labels, point fields, typed distances and azimuths, division count. The watchers are
     * attached by then, so text written here runs them.
     */
    public final void refreshView() {
        selectPagerTab();
        updateResultTexts();
        clearInputs();
        setInputTexts();
        refreshDivisionField(0);
    }

    /**
     * Unit labels next to each input: altitude, height and distance in projection.units, grid
     * coordinates in projection.unitsEnz. Skipped until the dialog exists.
     */
    public final void updateResultTexts() {
        if (dialog != null) {
            ((TextView) dialog.findViewById(R.id.irp_p1_TValtm)).setText(MapUtils.getDistanceUnitName(getContext(), projection.units));
            ((TextView) dialog.findViewById(R.id.irp_p1_TVhm)).setText(MapUtils.getDistanceUnitName(getContext(), projection.units));
            ((TextView) dialog.findViewById(R.id.irp_p1_TVgxm)).setText(MapUtils.getDistanceUnitName(getContext(), projection.unitsEnz));
            ((TextView) dialog.findViewById(R.id.irp_p1_TVgym)).setText(MapUtils.getDistanceUnitName(getContext(), projection.unitsEnz));
            ((TextView) dialog.findViewById(R.id.irp_p1_TVgzm)).setText(MapUtils.getDistanceUnitName(getContext(), projection.unitsEnz));
            ((TextView) dialog.findViewById(R.id.irp_p1_TVdistancem)).setText(MapUtils.getDistanceUnitName(getContext(), projection.units));

            ((TextView) dialog.findViewById(R.id.irp_p2_TValtm)).setText(MapUtils.getDistanceUnitName(getContext(), projection.units));
            ((TextView) dialog.findViewById(R.id.irp_p2_TVhm)).setText(MapUtils.getDistanceUnitName(getContext(), projection.units));
            ((TextView) dialog.findViewById(R.id.irp_p2_TVgxm)).setText(MapUtils.getDistanceUnitName(getContext(), projection.unitsEnz));
            ((TextView) dialog.findViewById(R.id.irp_p2_TVgym)).setText(MapUtils.getDistanceUnitName(getContext(), projection.unitsEnz));
            ((TextView) dialog.findViewById(R.id.irp_p2_TVgzm)).setText(MapUtils.getDistanceUnitName(getContext(), projection.unitsEnz));
            ((TextView) dialog.findViewById(R.id.irp_p2_TVdistancem)).setText(MapUtils.getDistanceUnitName(getContext(), projection.units));

            ((TextView) dialog.findViewById(R.id.irp_p3_TValtm)).setText(MapUtils.getDistanceUnitName(getContext(), projection.units));
            ((TextView) dialog.findViewById(R.id.irp_p3_TVhm)).setText(MapUtils.getDistanceUnitName(getContext(), projection.units));
            ((TextView) dialog.findViewById(R.id.irp_p3_TVgxm)).setText(MapUtils.getDistanceUnitName(getContext(), projection.unitsEnz));
            ((TextView) dialog.findViewById(R.id.irp_p3_TVgym)).setText(MapUtils.getDistanceUnitName(getContext(), projection.unitsEnz));
            ((TextView) dialog.findViewById(R.id.irp_p3_TVgzm)).setText(MapUtils.getDistanceUnitName(getContext(), projection.unitsEnz));
            ((TextView) dialog.findViewById(R.id.irp_p3_TVdistancem)).setText(MapUtils.getDistanceUnitName(getContext(), projection.units));
        }
    }

    /**
     * Puts the stored distance and azimuth texts back into their fields. In onShow this happens
     * before the watchers exist; later each write runs the field's watcher and recomputes.
     */
    public final void setInputTexts() {
        ((EditText) dialog.findViewById(R.id.irp_p1_ETdistance)).setText(distanceText2);
        ((EditText) dialog.findViewById(R.id.irp_p1_ETazimuth)).setText(firstAzimuthText);
        ((EditText) dialog.findViewById(R.id.irp_p2_ETdistance)).setText(clearanceText);
        ((EditText) dialog.findViewById(R.id.irp_p2_ETazimuth)).setText(angleText);
        ((EditText) dialog.findViewById(R.id.irp_p3_ETdistance)).setText(point3Distance);
    }

    /**
     * Refreshes all three point sections from their CoordinatePoints with no field excluded; see
     * applyPointSelection for how the watchers react.
     */
    public final void clearInputs() {
        if (dialog != null) {
            updatePoint1Fields(0);
            updatePoint2Fields(0);
            updatePoint3Fields(0);
        }
    }

    public final void selectPagerTab() {
        // Only the tabbed modes have a pager; the other modes ignore the call.
        if (pointMode == 1 || pointMode == 5 || pointMode == 6 || pointMode == 7) {
            if (dialog != null) {
                ViewPager pager = (TabLayoutViewPager) dialog.findViewById(R.id.irp_VPcontainer);
                // currentStep is 1-based, so step 3 selects page 2; a step of 0 selects the first
                // page. The second argument animates the change.
                pager.setCurrentItem(currentStep != 0 ? currentStep - 1 : 0, true);
            }
        }
    }

    // Returns the id of the first invalid input field of the point the given button belongs to, or 0
    public final int findErrorFieldId(int buttonId) {
        // Each case checks its own point first, then whether it clashes with each other valid
        // point, then the distance or azimuth it carries in this mode. The id returned is the
        // first field of that input in the current display: the degrees field when sexagesimal,
        // the decimal latitude otherwise, and grid X when srid is not 4326.
        switch (buttonId) {
            case R.id.irp_p1_BTlist:
            case R.id.irp_p1_BTmap:
                if (!validatePoint1(false)) {
                    if (srid == 4326) {
                        if (!decimalDegrees)
                            return R.id.irp_p1_ETlatdeg;
                        else
                            return R.id.irp_p1_ETlat;
                    } else {
                        return R.id.irp_p1_ETgx;
                    }
                }
                // The clash test runs only when the other point validates.
                if (validatePoint2(false)) {
                    if (!checkPoint1DiffersFromPoint2(false)) {
                        if (srid == 4326) {
                            if (!decimalDegrees)
                                return R.id.irp_p1_ETlatdeg;
                            else
                                return R.id.irp_p1_ETlat;
                        } else {
                            return R.id.irp_p1_ETgx;
                        }
                    }
                }
                // Point 3 is tested in every mode, but it takes part only when it validates.
                if (validatePoint3(false)) {
                    if (!checkPoint1DiffersFromPoint3(false)) {
                        if (srid == 4326) {
                            if (!decimalDegrees)
                                return R.id.irp_p1_ETlatdeg;
                            else
                                return R.id.irp_p1_ETlat;
                        } else {
                            return R.id.irp_p1_ETgx;
                        }
                    }
                }

                // The point-1 distance counts in modes 0, 1, 3, 6 and 7 and its azimuth in modes 0
                // and 2; elsewhere an empty field is not an error.
                if (!validateDistance(false) && (pointMode == 0 || pointMode == 1 || pointMode == 3 || pointMode == 6 || pointMode == 7)) {
                    return R.id.irp_p1_ETdistance;
                }
                if (!validateFirstAzimuth(false) && (pointMode == 0 || pointMode == 2)) return R.id.irp_p1_ETazimuth;
                break;
            case R.id.irp_p2_BTlist:
            case R.id.irp_p2_BTmap:
                if (!validatePoint2(false)) {
                    if (srid == 4326) {
                        if (!decimalDegrees)
                            return R.id.irp_p2_ETlatdeg;
                        else
                            return R.id.irp_p2_ETlat;
                    } else {
                        return R.id.irp_p2_ETgx;
                    }
                }
                if (validatePoint1(false)) {
                    if (!checkPoint1DiffersFromPoint2(false)) {
                        if (srid == 4326) {
                            if (!decimalDegrees)
                                return R.id.irp_p2_ETlatdeg;
                            else
                                return R.id.irp_p2_ETlat;
                        } else {
                            return R.id.irp_p2_ETgx;
                        }
                    }
                }
                if (validatePoint3(false)) {
                    if (!checkPoint2DiffersFromPoint3(false)) {
                        if (srid == 4326) {
                            if (!decimalDegrees)
                                return R.id.irp_p2_ETlatdeg;
                            else
                                return R.id.irp_p2_ETlat;
                        } else {
                            return R.id.irp_p2_ETgx;
                        }
                    }
                }

                // The point-2 distance counts in modes 1, 3, 6 and 7 and its azimuth only in mode
                // 2.
                if (!checkPoint2DistanceEntered(false) && (pointMode == 1 || pointMode == 3 || pointMode == 6 || pointMode == 7))
                    return R.id.irp_p2_ETdistance;
                if (!validateSecondAzimuth(false) && pointMode == 2) return R.id.irp_p2_ETazimuth;
                break;
            case R.id.irp_p3_BTlist:
            case R.id.irp_p3_BTmap:
                if (!validatePoint3(false)) {
                    if (srid == 4326) {
                        if (!decimalDegrees)
                            return R.id.irp_p3_ETlatdeg;
                        else
                            return R.id.irp_p3_ETlat;
                    } else {
                        return R.id.irp_p3_ETgx;
                    }
                }
                if (validatePoint1(false)) {
                    if (!checkPoint1DiffersFromPoint3(false)) {
                        if (srid == 4326) {
                            if (!decimalDegrees)
                                return R.id.irp_p3_ETlatdeg;
                            else
                                return R.id.irp_p3_ETlat;
                        } else {
                            return R.id.irp_p3_ETgx;
                        }
                    }
                }
                if (validatePoint2(false)) {
                    if (!checkPoint2DiffersFromPoint3(false)) {
                        if (srid == 4326) {
                            if (!decimalDegrees)
                                return R.id.irp_p3_ETlatdeg;
                            else
                                return R.id.irp_p3_ETlat;
                        } else {
                            return R.id.irp_p3_ETgx;
                        }
                    }
                }

                // The point-3 distance matters only in mode 3.
                if (!checkPoint3DistanceEntered(false) && pointMode == 3) return R.id.irp_p3_ETdistance;
                break;
        }
        // 0 means nothing to focus; focusView does nothing with it.
        return 0;
    }

    // Brings the list of result items to the size the current mode needs
    public final void ensureLineItems() {
        switch (pointMode) {
            case 1:
                // Modes 1 and 6 only add items up to two and never remove any. Names are numbered
                // by list position, so the second item is named with the solution string followed
                // by 2.
                if (lineItems.size() != 2) {
                    for (int i = lineItems.size(); i < 2; i++) {
                        FullPoint item = new FullPoint();
                        item.setName(getString(R.string.solution) + " " + (i + 1));
                        item.updateConversion(projection.crsCode);
                        lineItems.add(item);
                    }
                }
                break;
            case 6:
                if (lineItems.size() != 2) {
                    for (int i = lineItems.size(); i < 2; i++) {
                        FullPoint item = new FullPoint();
                        item.setName(getString(R.string.frompoint) + " " + (i + 1));
                        item.updateConversion(projection.crsCode);
                        lineItems.add(item);
                    }
                }
                break;
            case 5:
                // Mode 5 grows or shrinks the list until it holds subdivisionCount - 1 items, one per
                // dividing point. For example, subdivisionCount 3 gives 2 dividers. subdivisionCount must
                // be at least 1, because a target of -1 can never be reached and the removal index
                // would go negative.
                if (lineItems.size() != subdivisionCount - 1) {
                    while (lineItems.size() != subdivisionCount - 1) {
                        if (lineItems.size() < subdivisionCount - 1) {
                            FullPoint item = new FullPoint();
                            item.setName(getString(R.string.divider) + " " + (lineItems.size() + 1));
                            item.updateConversion(projection.crsCode);
                            lineItems.add(item);
                        } else {
                            lineItems.remove(lineItems.size() - 1);
                        }
                    }
                }
                break;
            case 7:
                if (lineItems.size() != 4) {
                    for (int i = lineItems.size(); i < 4; i++) {
                        FullPoint item = new FullPoint();
                        item.setName(getString(R.string.parallelline) + " " + (i / 2 + 1) + ((i % 2 == 0) ? getString(R.string.spacestart) : getString(R.string.spaceend)));
                        item.updateConversion(projection.crsCode);
                        lineItems.add(item);
                    }
                }
                break;
        }
    }

    /**
     * Shows WGS84 for 4326 and otherwise the name MapUtils gives the srid, with setCoordSystem
     * receiving 0 or 1 for the two cases. Nothing happens until the dialog has the button.
     */
    public final void updateCgsButton() {
        if (dialog != null && dialog.findViewById(R.id.irp_CGS_button) != null) {
            if (srid == 4326) {
                ((CGSButtonView) dialog.findViewById(R.id.irp_CGS_button)).setText(R.string.cwgs84);
                ((CGSButtonView) dialog.findViewById(R.id.irp_CGS_button)).setCoordSystem(0, true);
            } else {
                ((CGSButtonView) dialog.findViewById(R.id.irp_CGS_button)).setText(MapUtils.getCoordinateSystemName(getContext(), srid));
                ((CGSButtonView) dialog.findViewById(R.id.irp_CGS_button)).setCoordSystem(1, true);
            }
        }
    }

    // SRID 4326 (WGS84) shows latitude/longitude fields, any other SRID shows grid coordinate fields
    public final void updateFieldVisibility() {
        if (dialog == null)
            return;
        // The tabbed modes have no single result grid, so the adapter updates the visibility of
        // its rows instead.
        if (pointMode == 1 || pointMode == 5 || pointMode == 6 || pointMode == 7) {
            if (modeHelper != null)
                modeHelper.refreshAllRows(srid);
        } else {
            dialog.findViewById(R.id.irp_p_TVlat_label).setClickable(srid == 4326);
            dialog.findViewById(R.id.irp_p_TVlat_label).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p_TVlat).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p_IVlat).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p_TVlon_label).setClickable(srid == 4326);
            dialog.findViewById(R.id.irp_p_TVlon_label).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p_TVlon).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p_IVlon).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p_TValt_label).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p_TValt).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p_TVgx_label).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p_TVgx).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p_TVgy_label).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p_TVgy).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p_TVgz_label).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p_TVgz).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
        }
        // Point 1's section is always present; its decimal and sexagesimal input rows also depend
        // on decimalDegrees.
        dialog.findViewById(R.id.irp_p1_TVlat).setClickable(srid == 4326);
        dialog.findViewById(R.id.irp_p1_TVlat).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_IV_lat).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_LL_ETlatdec).setVisibility(srid == 4326 && decimalDegrees ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_LL_ETlatsex).setVisibility(srid == 4326 && !decimalDegrees ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_TVlon).setClickable(srid == 4326);
        dialog.findViewById(R.id.irp_p1_TVlon).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_IV_lon).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_LL_ETlondec).setVisibility(srid == 4326 && decimalDegrees ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_LL_ETlonsex).setVisibility(srid == 4326 && !decimalDegrees ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_TValt).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_LL_ETalt).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_TVgx).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_LL_ETgx).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_ETgx).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
        // The zone field appears only when point 1's calculator reports isUtmConverter, and the
        // UtmNS field only when it reports hasZone.
        dialog.findViewById(R.id.irp_p1_ETgzone).setVisibility(srid != 4326 && point1.getCalculator().isUtmConverter() ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_ETgns).setVisibility(srid != 4326 && point1.getCalculator().hasZone() ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_TVgy).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_LL_ETgy).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_TVgz).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_LL_ETgz).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
        // The point-1 distance row is hidden in modes 2, 4, 5, 8 and 9, which take no distance
        // from point 1; the azimuth row shows only in modes 0 and 2.
        dialog.findViewById(R.id.irp_p1_TVdistance).setVisibility(pointMode == 2 || pointMode == 4 ||
                pointMode == 5 || pointMode == 8 || pointMode == 9 ? View.GONE : View.VISIBLE);
        dialog.findViewById(R.id.irp_p1_TVdistancem).setVisibility(pointMode == 2 || pointMode == 4 ||
                pointMode == 5 || pointMode == 8 || pointMode == 9 ? View.GONE : View.VISIBLE);
        dialog.findViewById(R.id.irp_p1_LL_ETdistance).setVisibility(pointMode == 2 || pointMode == 4 ||
                pointMode == 5 || pointMode == 8 || pointMode == 9 ? View.GONE : View.VISIBLE);
        dialog.findViewById(R.id.irp_p1_TVazimuth).setVisibility(pointMode == 0 || pointMode == 2 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_LL_ETazimuth).setVisibility(pointMode == 0 || pointMode == 2 ? View.VISIBLE : View.GONE);
        // Mode 0 works from point 1 alone, so point 2's section is hidden there.
        if (pointMode != 0) {
            dialog.findViewById(R.id.irp_p2_WV_window_view).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.irp_p2_TVlat).setClickable(srid == 4326);
            dialog.findViewById(R.id.irp_p2_TVlat).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_IV_lat).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_LL_ETlatdec).setVisibility(srid == 4326 && decimalDegrees ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_LL_ETlatsex).setVisibility(srid == 4326 && !decimalDegrees ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_TVlon).setClickable(srid == 4326);
            dialog.findViewById(R.id.irp_p2_TVlon).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_IV_lon).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_LL_ETlondec).setVisibility(srid == 4326 && decimalDegrees ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_LL_ETlonsex).setVisibility(srid == 4326 && !decimalDegrees ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_TValt).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_LL_ETalt).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_TVgx).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_LL_ETgx).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_ETgx).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_ETgzone).setVisibility(srid != 4326 && point2.getCalculator().isUtmConverter() ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_ETgns).setVisibility(srid != 4326 && point2.getCalculator().hasZone() ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_TVgy).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_LL_ETgy).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_TVgz).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_LL_ETgz).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_TVdistance).setVisibility(pointMode == 2 || pointMode == 4 ||
                    pointMode == 5 || pointMode == 8 || pointMode == 9 ? View.GONE : View.VISIBLE);
            dialog.findViewById(R.id.irp_p2_TVdistancem).setVisibility(pointMode == 2 || pointMode == 4 ||
                    pointMode == 5 || pointMode == 8 || pointMode == 9 ? View.GONE : View.VISIBLE);
            dialog.findViewById(R.id.irp_p2_LL_ETdistance).setVisibility(pointMode == 2 || pointMode == 4 ||
                    pointMode == 5 || pointMode == 8 || pointMode == 9 ? View.GONE : View.VISIBLE);
            dialog.findViewById(R.id.irp_p2_TVazimuth).setVisibility(pointMode == 2 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_LL_ETazimuth).setVisibility(pointMode == 2 ? View.VISIBLE : View.GONE);
        } else
            dialog.findViewById(R.id.irp_p2_WV_window_view).setVisibility(View.GONE);
        // Point 3's section appears in modes 3, 8 and 9, and its distance row only in mode 3.
        if (pointMode == 3 || pointMode == 8 || pointMode == 9) {
            dialog.findViewById(R.id.irp_p3_WV_window_view).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.irp_p3_TVlat).setClickable(srid == 4326);
            dialog.findViewById(R.id.irp_p3_TVlat).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_IV_lat).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_LL_ETlatdec).setVisibility(srid == 4326 && decimalDegrees ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_LL_ETlatsex).setVisibility(srid == 4326 && !decimalDegrees ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_TVlon).setClickable(srid == 4326);
            dialog.findViewById(R.id.irp_p3_TVlon).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_IV_lon).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_LL_ETlondec).setVisibility(srid == 4326 && decimalDegrees ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_LL_ETlonsex).setVisibility(srid == 4326 && !decimalDegrees ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_TValt).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_LL_ETalt).setVisibility(srid == 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_TVgx).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_LL_ETgx).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_ETgx).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_ETgzone).setVisibility(srid != 4326 && point3.getCalculator().isUtmConverter() ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_ETgns).setVisibility(srid != 4326 && point3.getCalculator().hasZone() ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_TVgy).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_LL_ETgy).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_TVgz).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_LL_ETgz).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_TVdistance).setVisibility(pointMode == 3 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_TVdistancem).setVisibility(pointMode == 3 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_LL_ETdistance).setVisibility(pointMode == 3 ? View.VISIBLE : View.GONE);
        } else
            dialog.findViewById(R.id.irp_p3_WV_window_view).setVisibility(View.GONE);
    }
    /**
     * These texts are saved and restored under the point field keys ("p1Lat" and so on) in
     * onSaveInstanceState and onCreate; the constructor sets them to empty text.
     */
    public String baselineText;
    public String point1LatDeg;
    public String point1LatMin;
    public String point1Lon;
    public String point1LonDeg;
    public String point1LonMin;
    public String point1LonSec;
    public String point1Alt;
    public String point1Height;
    public String elevationText;
    public String point1Gz;

    public String coordText;
    public String point2LatMin;
    public String lengthText;
    public String bearingOutText;
    public String distOutText;
    public String meanText;
    public String point2Height;
    public String point2GZone;
    public String gradeText;

    public String bearingText;
    public String northingText;
    public String eastingText;
    public String gxTitle;
    public String point3Lon;
    public String point3LonMin;
    public String hText;
    public String angle2Text;
    public String point3Gx;
    public String offsetOutText;
    public String point3Gns;
    public String factorText;

    /**
     * divDivisions keeps the division text as a String, while subdivisionCount is the int that
     * refreshDivisionField writes into the division field. The two are separate fields with their
     * own defaults.
     */
    public String divDivisions = "2";
    /**
     * Scroll offset taken in onDetach and applied again by scrollToSavedPosition in onShow; saved
     * as "scrollY".
     */
    public int scrollY = 0;
    /**
     * Expanded state of the division section, applied in updateWindowViews in mode 5 and saved as
     * "w4State".
     */
    public int expandedDiv = 1;

    /**
     * The id is stored first, so it survives when no dialog exists yet. Once focus has been
     * requested it is cleared; 0 means nothing to focus.
     */
    public final void focusView(int viewToFocusId) {
        this.pendingSelectionIndex = viewToFocusId;
        if (dialog != null && viewToFocusId != 0) {
            dialog.findViewById(viewToFocusId).requestFocus();
            pendingSelectionIndex = 0;
        }
    }

    /**
     * Null or empty text becomes NaN, so callers can tell "not entered" from a number. Any other
     * non-numeric text, such as a lone sign or point, also becomes NaN.
     */
    public final double parseDouble(String input) {
        if (input == null || input.isEmpty())
            return Double.NaN;
        try {
            // Double.valueOf also accepts forms such as "1e3" and "Infinity" and ignores
            // surrounding spaces. The text "NaN" itself parses to NaN, so it reads as not entered.
            return Double.valueOf(input);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Blank text maps to Integer.MAX_VALUE, the value the division watcher treats as not entered.
     * Non-blank text that is not an integer, such as "2.5", makes Integer.valueOf throw
     * NumberFormatException.
     */
    public final int parseInt(String input) {
        if (input == null || input.isEmpty())
            return Integer.MAX_VALUE;
        return Integer.valueOf(input);
    }

    /**
     * Collects only computed, in-bounds results: resultPoint in the single-result modes, the
     * matching line items in the tabbed modes. An unknown mode gives an empty list. The list holds
     * the fragment's own point objects.
     */
    public final ArrayList<FullPoint> getUnsavedPoints() {
        ArrayList<FullPoint> result = new ArrayList<>();
        switch (pointMode) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
                if (resultPoint.isInitialized() && !resultPoint.isOutOfBounds())
                    result.add(resultPoint);
                break;
            case 1:
            case 5:
            case 6:
            case 7:
                for (FullPoint point : lineItems)
                    if (point.isInitialized() && !point.isOutOfBounds())
                        result.add(point);
                break;
        }
        return result;
    }

    /**
     * Builds one IndirectMeasurement per valid reference, with its calculator plus the distance in
     * meters and the azimuth when typed, NaN otherwise; point 3 never carries an azimuth.
     * excludeSlot leaves one slot out, and 0 excludes none. Modes 8 and 9 put null in each missing
     * slot so positions 0, 1 and 2 always match points 1, 2 and 3: mode 9 with point 1 invalid
     * gives [null, p2, p3], while mode 3 gives [p2, p3].
     */
    public final ArrayList<IndirectMeasurement> buildReferencePoints(int excludeSlot) {
        ArrayList<IndirectMeasurement> references = new ArrayList<>();
        if (validatePoint1(false) && excludeSlot != 1) {
            IndirectMeasurement reference = new IndirectMeasurement(point1.getCalculator(),
                    validateDistance(false) ? MapUtils.convertToMeters(parseDouble(distanceText2), projection.units) : Double.NaN,
                    validateFirstAzimuth(false) ? parseDouble(firstAzimuthText) : Double.NaN);
            references.add(reference);
        } else {
            if (pointMode == 8 || pointMode == 9) references.add(null);
        }

        if (validatePoint2(false) && excludeSlot != 2) {
            IndirectMeasurement reference = new IndirectMeasurement(point2.getCalculator(),
                    checkPoint2DistanceEntered(false) ? MapUtils.convertToMeters(parseDouble(clearanceText), projection.units) : Double.NaN,
                    validateSecondAzimuth(false) ? parseDouble(angleText) : Double.NaN);
            references.add(reference);
        } else {
            if (pointMode == 8 || pointMode == 9) references.add(null);
        }

        if (validatePoint3(false) && excludeSlot != 3) {
            IndirectMeasurement reference = new IndirectMeasurement(point3.getCalculator(),
                    checkPoint3DistanceEntered(false) ? MapUtils.convertToMeters(parseDouble(point3Distance), projection.units) : Double.NaN,
                    Double.NaN);
            references.add(reference);
        } else {
            if (pointMode == 8 || pointMode == 9) references.add(null);
        }
        return references;
    }

    /**
     * Reads a field by view id through parseInt, so blank text gives Integer.MAX_VALUE. The dialog
     * must exist.
     */
    public final int readIntField(int fieldId) {
        String text = ((EditText) dialog.findViewById(fieldId)).getText().toString();
        return parseInt(text);
    }

    /**
     * Retains the instance across configuration changes, then sets up either from the arguments on
     * a first start or from the saved Bundle. Afterwards it loads the current settings and makes
     * sure resultPoint, the line items and the three points exist.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setRetainInstance(true);
        // On a first start, setup comes from the fragment arguments. On a restore, every key read
        // below must match the key written in onSaveInstanceState, or that value silently falls back to its current
        // default.
        if (savedState == null) {
            survey = getArguments().getParcelable("survey");
            pointMode = getArguments().getInt("type", pointMode);
            logTag = getArguments().getString("contentDescriptor", logTag);
            // No dialog exists on a first start; code that checks dialog for null waits for
            // onCreateDialog.
            dialog = null;
        } else {
            srid = savedState.getInt("cgs", srid);
            decimalDegrees = savedState.getBoolean("decimal", decimalDegrees);
            baselineText = savedState.getString("p1Lat", baselineText);
            point1LatDeg = savedState.getString("p1Latdeg", point1LatDeg);
            point1LatMin = savedState.getString("p1Latmin", point1LatMin);
            point1LatSec = savedState.getString("p1Latsec", point1LatSec);
            point1Lon = savedState.getString("p1Lon", point1Lon);
            point1LonDeg = savedState.getString("p1Londeg", point1LonDeg);
            point1LonMin = savedState.getString("p1Lonmin", point1LonMin);
            point1LonSec = savedState.getString("p1Lonsec", point1LonSec);
            point1Alt = savedState.getString("p1Alt", point1Alt);
            point1Height = savedState.getString("p1Height", point1Height);
            // Keys tie these reads to onSaveInstanceState, whatever the field names are; a key
            // spelled differently in one of the two methods silently leaves the field at its
            // current value.
            distanceText = savedState.getString("p1Gx", distanceText);
            heightText = savedState.getString("p1Gzone", heightText);
            elevationText = savedState.getString("p1Gns", elevationText);
            offsetText = savedState.getString("p1Gy", offsetText);
            point1Gz = savedState.getString("p1Gz", point1Gz);
            distanceText2 = savedState.getString("p1Distance", distanceText2);
            firstAzimuthText = savedState.getString("p1Azimuth", firstAzimuthText);
            coordText = savedState.getString("p2Lat", coordText);
            azimuthText = savedState.getString("p2Latdeg", azimuthText);
            point2LatMin = savedState.getString("p2Latmin", point2LatMin);
            lengthText = savedState.getString("p2Latsec", lengthText);
            bearingOutText = savedState.getString("p2Lon", bearingOutText);
            distOutText = savedState.getString("p2Londeg", distOutText);
            meanText = savedState.getString("p2Lonmin", meanText);
            longitudeTitle = savedState.getString("p2Lonsec", longitudeTitle);
            altitudeTitle = savedState.getString("p2Alt", altitudeTitle);
            point2Height = savedState.getString("p2Height", point2Height);
            pitchText = savedState.getString("p2Gx", pitchText);
            point2GZone = savedState.getString("p2Gzone", point2GZone);
            gradeText = savedState.getString("p2Gns", gradeText);
            point2Gy = savedState.getString("p2Gy", point2Gy);
            heightTitle = savedState.getString("p2Gz", heightTitle);
            clearanceText = savedState.getString("p2Distance", clearanceText);
            angleText = savedState.getString("p2Azimuth", angleText);
            bearingText = savedState.getString("p3Lat", bearingText);
            eastingText = savedState.getString("p3Latdeg", eastingText);
            northingText = savedState.getString("p3Latmin", northingText);
            gxTitle = savedState.getString("p3Latsec", gxTitle);
            point3Lon = savedState.getString("p3Lon", point3Lon);
            gyTitle = savedState.getString("p3Londeg", gyTitle);
            point3LonMin = savedState.getString("p3Lonmin", point3LonMin);
            gridText = savedState.getString("p3Lonsec", gridText);
            hText = savedState.getString("p3Alt", hText);
            angle2Text = savedState.getString("p3Height", angle2Text);
            point3Gx = savedState.getString("p3Gx", point3Gx);
            offsetOutText = savedState.getString("p3Gzone", offsetOutText);
            point3Gns = savedState.getString("p3Gns", point3Gns);
            factorText = savedState.getString("p3Gy", factorText);
            areaText = savedState.getString("p3Gz", areaText);
            point3Distance = savedState.getString("p3Distance", point3Distance);
            divDivisions = savedState.getString("divDivisions", divDivisions);
            // Parcelled results and points come back here; any that are missing are created below.
            resultPoint = savedState.getParcelable("fp");
            lineItems = savedState.getParcelableArrayList("fqs");
            point1 = savedState.getParcelable("fp1");
            point2 = savedState.getParcelable("fp2");
            point3 = savedState.getParcelable("fp3");
            scrollY = savedState.getInt("scrollY", scrollY);
            expandedP1 = savedState.getInt("w1State", expandedP1);
            expandedP2 = savedState.getInt("w2State", expandedP2);
            expandedP3 = savedState.getInt("w3State", expandedP3);
            expandedDiv = savedState.getInt("w4State", expandedDiv);
            pendingSelectionId = savedState.getInt("viewComingFrom", pendingSelectionId);
            pendingSelectionIndex = savedState.getInt("viewToFocus", pendingSelectionIndex);
            currentStep = savedState.getInt("solution", currentStep);
            subdivisionCount = savedState.getInt("divisions", subdivisionCount);
            survey = savedState.getParcelable("survey");
            pointMode = savedState.getInt("type", pointMode);
            logTag = savedState.getString("contentDescriptor", logTag);
        }

        // Without a survey there is nothing to pick reference points from, so the dialog closes at
        // once.
        if (survey == null) {
            dismiss();
        } else {
            projection = MapUtils.loadSettings(getContext());
            // Only the choice between WGS84 and grid survives a restore; a grid srid is replaced
            // by the crsCode of the settings just loaded, so the grid always matches those
            // settings.
            if (srid != 4326) srid = projection.crsCode;
            if (resultPoint == null) {
                resultPoint = new FullPoint();
                resultPoint.setName(getString(R.string.surveymap_newpoint));
            }
            // New and restored results both get the current crsCode, so their conversions follow
            // the loaded settings.
            resultPoint.updateConversion(projection.crsCode);

            // Only the tabbed modes need line items. Sizing the list here means solveAndApply can
            // index it from the first edit on.
            switch (pointMode) {
                case 1:
                case 5:
                case 6:
                case 7:
                    ensureLineItems();
                    break;
            }

            // New points get the context and settings in their constructor; restored ones get them
            // through setContext and setConfig.
            if (point1 == null) {
                point1 = new CoordinatePoint(getContext(), projection);
                point1.setName(getString(R.string.point) + " 1");
            } else {
                point1.setContext(getContext());
                point1.setConfig(projection);
            }
            if (point2 == null) {
                point2 = new CoordinatePoint(getContext(), projection);
                point2.setName(getString(R.string.point) + " 2");
            } else {
                point2.setContext(getContext());
                point2.setConfig(projection);
            }
            if (point3 == null) {
                point3 = new CoordinatePoint(getContext(), projection);
                point3.setName(getString(R.string.point) + " 3");
            } else {
                point3.setContext(getContext());
                point3.setConfig(projection);
            }
        }
    }

    /**
     * For a retained fragment the dialog belongs to the fragment instance. Clearing its dismiss
     * message stops it from delivering a dismiss message when the view is torn down for a
     * configuration change.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * True when resultPoint holds an in-bounds value in any mode other than 1 and 5;
     * hasInvalidInput uses it.
     */
    public final boolean isNewPointPending() {
        return pointMode != 1
                && pointMode != 5
                && resultPoint.isInitialized()
                && !resultPoint.isOutOfBounds();
    }

    /**
     * Captures the scroll position and the expanded state of the three reference sections, so the
     * next onShow can restore them. The listener is dropped, and onAttach sets it again when the
     * parent implements the interface.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        scrollY = dialog.findViewById(R.id.irp_NSV_scroll_view).getScrollY();
        expandedP1 = ((WindowView) dialog.findViewById(R.id.irp_p1_WV_window_view)).getSize();
        expandedP2 = ((WindowView) dialog.findViewById(R.id.irp_p2_WV_window_view)).getSize();
        expandedP3 = ((WindowView) dialog.findViewById(R.id.irp_p3_WV_window_view)).getSize();
    }

    /**
     * Called by SelectObjectFragment. A non-zero result code or a missing feature means the pick
     * was cancelled, and only a toast appears. The tag decides which reference point takes the
     * picked location, and the feature is used as a Point2. Afterwards the fields are refreshed,
     * the result is recomputed with toasts, and focus moves to the first problem field of the
     * point that was picked.
     */
    @Override
    public void onSelectionResult(int resultCode, int requestCode, Feature feature,
                                  SurveyUnit unit, Entity entity, Shape shape, String tag) {
        if (resultCode != 0 || feature == null) {
            MapUtils.showToastText(getContext(), R.drawable.ic_indirect,
                    getString(R.string.selectionofrefpointcancelled), 1);
            return;
        }
        switch (tag) {
            case "IndirectPointFragment.RefPoint1":
                Point2 p1 = (Point2) feature;
                // The picked label becomes the point's name; the other arguments are the picked
                // coordinates and heights plus the same fixed values for every slot.
                point1.updatePoint(1, p1.getLabel(),
                        p1.getLatitude(),
                        p1.getLongitude(),
                        p1.getAltitude(),
                        p1.getHeight(),
                        -1,
                        "X");
                break;
            case "IndirectPointFragment.RefPoint2":
                Point2 p2 = (Point2) feature;
                point2.updatePoint(1, p2.getLabel(),
                        p2.getLatitude(),
                        p2.getLongitude(),
                        p2.getAltitude(),
                        p2.getHeight(),
                        -1,
                        "X");
                break;
            case "IndirectPointFragment.RefPoint3":
                Point2 p3 = (Point2) feature;
                point3.updatePoint(1, p3.getLabel(),
                        p3.getLatitude(),
                        p3.getLongitude(),
                        p3.getAltitude(),
                        p3.getHeight(),
                        -1,
                        "X");
                break;
        }

        clearInputs();
        setOkEnabled(solveAndApply(true));
        // Focus moves at once because the dialog is open here; an id of 0 leaves the focus where
        // it is.
        if (pendingSelectionId != 0) {
            focusView(findErrorFieldId(pendingSelectionId));
        }
    }

    /**
     * Each key here must mirror the matching read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("cgs", srid);
        outState.putBoolean("decimal", decimalDegrees);
        outState.putString("p1Lat", baselineText);
        outState.putString("p1Latdeg", point1LatDeg);
        outState.putString("p1Latmin", point1LatMin);
        outState.putString("p1Latsec", point1LatSec);
        outState.putString("p1Lon", point1Lon);
        outState.putString("p1Londeg", point1LonDeg);
        outState.putString("p1Lonmin", point1LonMin);
        outState.putString("p1Lonsec", point1LonSec);
        outState.putString("p1Alt", point1Alt);
        outState.putString("p1Height", point1Height);
        outState.putString("p1Gx", distanceText);
        outState.putString("p1Gzone", heightText);
        outState.putString("p1Gns", elevationText);
        outState.putString("p1Gy", offsetText);
        outState.putString("p1Gz", point1Gz);
        outState.putString("p1Distance", distanceText2);
        outState.putString("p1Azimuth", firstAzimuthText);
        outState.putString("p2Lat", coordText);
        outState.putString("p2Latdeg", azimuthText);
        outState.putString("p2Latmin", point2LatMin);
        outState.putString("p2Latsec", lengthText);
        outState.putString("p2Lon", bearingOutText);
        outState.putString("p2Londeg", distOutText);
        outState.putString("p2Lonmin", meanText);
        outState.putString("p2Lonsec", longitudeTitle);
        outState.putString("p2Alt", altitudeTitle);
        outState.putString("p2Height", point2Height);
        outState.putString("p2Gx", pitchText);
        outState.putString("p2Gzone", point2GZone);
        outState.putString("p2Gns", gradeText);
        outState.putString("p2Gy", point2Gy);
        outState.putString("p2Gz", heightTitle);
        outState.putString("p2Distance", clearanceText);
        outState.putString("p2Azimuth", angleText);
        outState.putString("p3Lat", bearingText);
        outState.putString("p3Latdeg", eastingText);
        outState.putString("p3Latmin", northingText);
        outState.putString("p3Latsec", gxTitle);
        outState.putString("p3Lon", point3Lon);
        outState.putString("p3Londeg", gyTitle);
        outState.putString("p3Lonmin", point3LonMin);
        outState.putString("p3Lonsec", gridText);
        outState.putString("p3Alt", hText);
        outState.putString("p3Height", angle2Text);
        outState.putString("p3Gx", point3Gx);
        outState.putString("p3Gzone", offsetOutText);
        outState.putString("p3Gns", point3Gns);
        outState.putString("p3Gy", factorText);
        outState.putString("p3Gz", areaText);
        outState.putString("p3Distance", point3Distance);
        outState.putString("divDivisions", divDivisions);
        // Results and reference points are stored as Parcelables, so they return with their
        // computed values and names.
        outState.putParcelable("fp", resultPoint);
        outState.putParcelableArrayList("fqs", lineItems);
        outState.putParcelable("fp1", point1);
        outState.putParcelable("fp2", point2);
        outState.putParcelable("fp3", point3);
        outState.putInt("scrollY", scrollY);
        outState.putInt("w1State", expandedP1);
        outState.putInt("w2State", expandedP2);
        outState.putInt("w3State", expandedP3);
        outState.putInt("w4State", expandedDiv);
        outState.putInt("viewComingFrom", pendingSelectionId);
        outState.putInt("viewToFocus", pendingSelectionIndex);
        outState.putInt("solution", currentStep);
        outState.putInt("divisions", subdivisionCount);
        outState.putParcelable("survey", survey);
        outState.putInt("type", pointMode);
        outState.putString("contentDescriptor", logTag);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // match parent width, wrap content height
            dialog.getWindow().setLayout(-1, -2);
        }
    }

    /**
     * A listener attached directly to the positive button replaces
     * the dialog's default handling, so the dialog stays open until the code closes it. OK starts
     * disabled until the inputs check out.
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> onViewClicked(view));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        // Order matters: the point fields, input texts and division count are filled before
        // addTextWatchers attaches the listeners, so the initial writes do not start a
        // calculation. Scroll position and focus come last, once the views have their content.
        initViews();
        setupWindowViews();
        updateFieldVisibility();
        setupPoint1Fields();
        setupPoint2Fields();
        setupPoint3Fields();
        setupCgsViews();
        setupDecimalViews();
        setupDivisionViews();
        setupTextWatchers();
        setupPointButtons();
        restoreScrollPosition();
        focusView(pendingSelectionIndex);
        // OK is enabled from a silent validation only; no result is computed until the first edit
        // or pick.
        setOkEnabled(checkAllInputs(false));
    }

    /**
     * Sets up the layout animation, the format toggle on the latitude and longitude labels, and
     * the project button.
     */
    public final void initViews() {
        applyLayoutTransition();
        bindPointClickListeners();
        bindProjectButton();
    }

    public final void setupWindowViews() {
        // Applies titles, expanded states and section visibility for the current mode.
        updateWindowViews();
    }

    public final void setupPoint1Fields() {
        updatePoint1Fields(0);
    }

    public final void setupPoint2Fields() {
        updatePoint2Fields(0);
    }

    public final void setupPoint3Fields() {
        updatePoint3Fields(0);
    }

    public final void setupCgsViews() {
        // bindCgsButton already updates the label, so the label is set twice here.
        bindCgsButton();
        updateCgsButton();
    }

    public final void setupDecimalViews() {
        updateTabsVisibility();
        // a dialog shown again opens on the solution chosen meanwhile (setDisplayResult)
        selectPagerTab();
        updateResultTexts();
    }

    /**
     * Writes the stored distances and azimuths and the division count before the watchers exist.
     */
    public final void setupDivisionViews() {
        setInputTexts();
        refreshDivisionField(0);
    }

    public final void setupTextWatchers() {
        addTextWatchers();
    }

    public final void restoreScrollPosition() {
        scrollToSavedPosition();
    }

    /**
     * Validation only; unlike solveAndApply it leaves the results untouched.
     */
    public final boolean checkAllInputs(boolean showMessage) {
        return validateInputs(showMessage);
    }

    /**
     * Runs when OK is pressed. Without a listener nothing is sent and the dialog stays open.
     */
    public final void finishSelection() {
        ArrayList<FullPoint> points = new ArrayList<>();
        if (listener == null)
            return;
        switch (pointMode) {
            case 1:
                // Mode 1 returns the solution on the selected tab; currentStep is 1-based, so tab
                // 2 sends lineItems 1.
                points.add(lineItems.get(currentStep - 1));
                break;
            case 5:
            case 6:
                // Divisions and extensions return the whole list, including any item reset to its
                // default, and dismiss at once.
                listener.onDialogAction(0, pointMode, lineItems, logTag);
                dismiss();
                return;
            case 7:
                // the chosen solution and its successor form a pair starting at an odd number
                if (currentStep % 2 == 0)
                    currentStep = currentStep - 1;
                points.add(lineItems.get(currentStep - 1));
                points.add(lineItems.get(currentStep));
                break;
            default:
                // The single-result modes return resultPoint alone.
                points.add(resultPoint);
                break;
        }
        listener.onDialogAction(0, pointMode, points, logTag);
        dismiss();
    }

    /**
     * The buttons of all three sections are wired even when a section is hidden; the division plus
     * and minus buttons only in mode 5.
     */
    public final void setupPointButtons() {
        if (dialog != null) {
            dialog.findViewById(R.id.irp_p1_BTlist).setOnClickListener(view -> onPoint1ListClicked(view));
            dialog.findViewById(R.id.irp_p2_BTlist).setOnClickListener(view -> onPoint2ListClicked(view));
            dialog.findViewById(R.id.irp_p3_BTlist).setOnClickListener(view -> onPoint3ListClicked(view));
            dialog.findViewById(R.id.irp_p1_BTmap).setOnClickListener(view -> onPoint1MapClicked(view));
            dialog.findViewById(R.id.irp_p2_BTmap).setOnClickListener(view -> onPoint2MapClicked(view));
            dialog.findViewById(R.id.irp_p3_BTmap).setOnClickListener(view -> onPoint3MapClicked(view));
            if (pointMode == 5) {
                dialog.findViewById(R.id.irp_div_IBup).setOnClickListener(view -> onIncrementCountClicked(view));
                dialog.findViewById(R.id.irp_div_IBdown).setOnClickListener(view -> onDecrementCountClicked(view));
            }
        }
    }

    // Modes 1, 5, 6 and 7 show the tab pager instead of the point data grid.
    public final void updateTabsVisibility() {
        dialog.findViewById(R.id.irp_p_GL_data).setVisibility((pointMode == 1
                || pointMode == 5
                || pointMode == 6
                || pointMode == 7) ? View.GONE : View.VISIBLE);

        dialog.findViewById(R.id.irp_TLtabs).setVisibility((pointMode == 1
                        || pointMode == 5
                        || pointMode == 6
                        || pointMode == 7) ? View.VISIBLE
                        : View.GONE);

        if (pointMode == 1
                || pointMode == 5
                || pointMode == 6
                || pointMode == 7) {
            // This page listener is attached once per pager, only in the tabbed modes; the other
            // modes never get step callbacks from the pager.
            final TabLayoutViewPager viewPager = dialog.findViewById(R.id.irp_VPcontainer);

            // A fresh adapter on each call, so getCount reflects the current size of lineItems.
            modeHelper = new SolutionPagerAdapter();
            viewPager.setAdapter(modeHelper);
            if (viewPager != pageListenerPager) {
            pageListenerPager = viewPager;
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int position) {

                }

                @Override
                public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {


                }

                @Override
                public void onPageSelected(int position) {
                    // The selected page drives currentStep, which finishSelection reads; pages are
                    // 0-based and steps 1-based.
                    setCurrentStep(IndirectPointFragment.this, position + 1);
                }
            });
            }
        }
    }

    // Expands all window views unless the reported state is 1.
    @Override
    public void onFabLongClick(WindowView windowView, int fabType) {
        if(dialog != null) {
            // fabType 1 gives 0 for every section, and any other value gives 1.
            int expanded = fabType != 1 ? 1 : 0;
            ((WindowView)dialog.findViewById(R.id.irp_p1_WV_window_view)).setExpanded(expanded);
            ((WindowView)dialog.findViewById(R.id.irp_p2_WV_window_view)).setExpanded(expanded);
            ((WindowView)dialog.findViewById(R.id.irp_p3_WV_window_view)).setExpanded(expanded);

            ((WindowView)dialog.findViewById(R.id.irp_div_WV_window_view)).setExpanded(expanded);
        }
    }

    /**
     * Sets the label first, then makes a tap on the button toggle srid.
     */
    public final void bindCgsButton() {
        updateCgsButton();



        if(dialog != null)
            dialog.findViewById(R.id.irp_CGS_button).setOnClickListener(this::onToggleSridClicked);
    }

    /**
     * A tap sends the results and references to the host; a long press only shows a hint.
     */
    public final void bindProjectButton() {
        dialog.findViewById(R.id.irp_FABproject).setOnClickListener(this::onConfirmClicked);
        dialog.findViewById(R.id.irp_FABproject).setOnLongClickListener(this::onAddOnMapLongClicked);

    }

    /**
     * Attaches the shared format toggle to the latitude and longitude labels of the result grid
     * (except in modes 1, 5 and 6) and of each reference section the mode shows.
     */
    public final void bindPointClickListeners(){
        if(dialog != null) {
            if(pointMode != 1 && pointMode != 5 && pointMode != 6) {
                dialog.findViewById(R.id.irp_p_TVlat_label).setOnClickListener(clickListener);
                dialog.findViewById(R.id.irp_p_TVlon_label).setOnClickListener(clickListener);
            }

            dialog.findViewById(R.id.irp_p1_TVlat).setOnClickListener(clickListener);
            dialog.findViewById(R.id.irp_p1_TVlon).setOnClickListener(clickListener);

            if(pointMode != 0) {
                dialog.findViewById(R.id.irp_p2_TVlat).setOnClickListener(clickListener);
                dialog.findViewById(R.id.irp_p2_TVlon).setOnClickListener(clickListener);
            }

            if(pointMode == 3 || pointMode == 8 || pointMode == 9) {
                dialog.findViewById(R.id.irp_p3_TVlat).setOnClickListener(clickListener);
                dialog.findViewById(R.id.irp_p3_TVlon).setOnClickListener(clickListener);
            }
        }

    }
    public AppSettings settings = new AppSettings();
    //endregion

    //region Functions

    // Each input field writes its text back into the matching point and recalculates the result.
    // The updating flag stops the fields that are filled in while refreshing from triggering again.
    public final void addTextWatchers()
    {
        ((EditText) dialog.findViewById(R.id.irp_p1_ETlat)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is compared with the copy last stored in p1Lat, so a write of the same
                // text, as a refresh often makes, is ignored.
                if (!getFirstLatText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstLatText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETlat));
                    // While busy is true another watcher is refreshing this field, so only its
                    // text is recorded; otherwise this edit drives the update.
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        // setPhi takes the decimal latitude text into point 1. The other point-1
                        // fields are then rewritten, leaving this one alone so the typing is not
                        // disturbed, and the result is recomputed without toasts and drawn.
                        getFirstPoint(IndirectPointFragment.this).setPhi(getFirstLatText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETlat);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        // busy is cleared only after the refresh, so the field writes above never
                        // start a second calculation.
                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETlatdeg)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Degrees part of point 1's latitude, stored in p1LatDeg and handed to setPhiDeg;
                // the decimal field and the other parts are then rewritten from the point.
                if (!getFirstLatDegText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstLatDegText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETlatdeg));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getFirstPoint(IndirectPointFragment.this).setPhiDeg(getFirstLatDegText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETlatdeg);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETlatmin)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Minutes part of point 1's latitude, stored in p1LatMin and handed to setPhiMin,
                // with the same busy guard and refresh as the decimal field.
                if (!getFirstLatMinText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstLatMinText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETlatmin));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getFirstPoint(IndirectPointFragment.this).setPhiMin(getFirstLatMinText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETlatmin);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETlatsec)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Seconds part of point 1's latitude, stored in p1LatSec and handed to setPhiSec;
                // every other point-1 field is rewritten except this one.
                if (!getFirstLatSecText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstLatSecText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETlatsec));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getFirstPoint(IndirectPointFragment.this).setPhiSec(getFirstLatSecText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETlatsec);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETlon)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Decimal longitude of point 1, stored in p1Lon and handed to setLambda; the
                // sexagesimal longitude fields and the grid fields are then rewritten from the
                // point.
                if (!getFirstLonText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstLonText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETlon));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getFirstPoint(IndirectPointFragment.this).setLambda(getFirstLonText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETlon);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETlondeg)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Degrees part of point 1's longitude, stored in p1LonDeg and handed to
                // setLambdaDeg.
                if (!getFirstLonDegText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstLonDegText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETlondeg));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getFirstPoint(IndirectPointFragment.this).setLambdaDeg(getFirstLonDegText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETlondeg);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETlonmin)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Minutes part of point 1's longitude, stored in p1LonMin and handed to
                // setLambdaMin.
                if (!getFirstLonMinText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstLonMinText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETlonmin));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getFirstPoint(IndirectPointFragment.this).setLambdaMin(getFirstLonMinText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETlonmin);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETlonsec)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Seconds part of point 1's longitude, stored in p1LonSec and handed to
                // setLambdaSec.
                if (!getFirstLonSecText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstLonSecText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETlonsec));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getFirstPoint(IndirectPointFragment.this).setLambdaSec(getFirstLonSecText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETlonsec);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETalt)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Altitude of point 1, stored in p1Altitude and handed to setAlt; like the
                // coordinate fields it refreshes the rest of point 1 and recomputes.
                if (!getFirstAltText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstAltText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETalt));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getFirstPoint(IndirectPointFragment.this).setAlt(getFirstAltText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETalt);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETheight)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Height of point 1, stored in p1Height and handed to setHeight. The interpolated
                // heights of modes 1, 2, 3, 5, 6, 7, 8 and 9 read this value.
                if (!getFirstHeightText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstHeightText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETheight));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getFirstPoint(IndirectPointFragment.this).setHeight(getFirstHeightText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETheight);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETgx)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid X of point 1, stored in p1Easting and handed to setGx. The geographic
                // fields are then rewritten from the point, so a grid entry also updates latitude
                // and longitude.
                if (!getFirstGridXText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstGridXText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETgx));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getFirstPoint(IndirectPointFragment.this).setGx(getFirstGridXText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETgx);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETgy)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid Y of point 1, stored in p1Northing and handed to setGy.
                if (!getFirstGridYText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstGridYText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETgy));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getFirstPoint(IndirectPointFragment.this).setGy(getFirstGridYText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETgy);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETgz)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid Z of point 1, stored in p1Elevation and handed to setGz.
                if (!getFirstGridZText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstGridZText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETgz));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getFirstPoint(IndirectPointFragment.this).setGz(getFirstGridZText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETgz);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETgzone)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Zone of point 1, stored in p1Zone and handed to setZone. The other points are
                // aligned to point 1's zone in solveAndApply, so this edit can move them on the
                // grid too.
                if (!getFirstGridZoneText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstGridZoneText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETgzone));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getFirstPoint(IndirectPointFragment.this).setZone(getFirstGridZoneText(IndirectPointFragment.this));

                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETgzone);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETgns)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // UtmNS of point 1, stored in p1Ns and handed to setUtmNS; points 2 and 3 are
                // compared against it before each calculation.
                if (!getFirstGridNsText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setFirstGridNsText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETgns));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getFirstPoint(IndirectPointFragment.this).setUtmNS(getFirstGridNsText(IndirectPointFragment.this));
                        refreshFirstPoint(IndirectPointFragment.this, R.id.irp_p1_ETgns);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETdistance)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unlike the coordinate watchers there is no equality check: the text is stored on
                // every change, and busy gates only the copy and the recalculation.
                setFirstDistanceText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETdistance));
                if (!isUpdating(IndirectPointFragment.this))
                {
                    setUpdating(IndirectPointFragment.this, true);

                    // In mode 7 both points share the same distance
                    if (getPointMode(IndirectPointFragment.this) == 7)
                    {
                        // Writing the point-2 field runs its watcher while busy is true, so that
                        // watcher only stores the copy and neither recomputes nor writes back;
                        // typing 25 here leaves both distances at "25" after one calculation.
                        if (getContentView(IndirectPointFragment.this) != null)
                        {
                            ((EditText) getContentView(IndirectPointFragment.this).findViewById(R.id.irp_p2_ETdistance)).setText(getFirstDistanceText(IndirectPointFragment.this));
                        }
                    }

                    callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                    updateResult(IndirectPointFragment.this);

                    setUpdating(IndirectPointFragment.this, false);
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p1_ETazimuth)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // There is no busy check: the azimuth is stored and the result recomputed on every
                // change, including writes made by setInputTexts after the watchers exist.
                setFirstAzimuthText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p1_ETazimuth));
                callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                updateResult(IndirectPointFragment.this);
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETlat)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Decimal latitude of point 2, compared with p2Lat and handed to setPhi; the same
                // guard and refresh as for point 1, using updatePoint2Fields.
                if (!getSecondLatText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondLatText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETlat));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getSecondPoint(IndirectPointFragment.this).setPhi(getSecondLatText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETlat);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETlatdeg)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Degrees part of point 2's latitude, stored in p2LatDeg and handed to setPhiDeg.
                if (!getSecondLatDegText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondLatDegText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETlatdeg));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getSecondPoint(IndirectPointFragment.this).setPhiDeg(getSecondLatDegText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETlatdeg);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETlatmin)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Minutes part of point 2's latitude, stored in p2LatMin and handed to setPhiMin.
                if (!getSecondLatMinText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondLatMinText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETlatmin));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getSecondPoint(IndirectPointFragment.this).setPhiMin(getSecondLatMinText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETlatmin);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETlatsec)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Seconds part of point 2's latitude, stored in p2LatSec and handed to setPhiSec.
                if (!getSecondLatSecText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondLatSecText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETlatsec));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getSecondPoint(IndirectPointFragment.this).setPhiSec(getSecondLatSecText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETlatsec);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETlon)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Decimal longitude of point 2, stored in p2Lon and handed to setLambda.
                if (!getSecondLonText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondLonText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETlon));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getSecondPoint(IndirectPointFragment.this).setLambda(getSecondLonText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETlon);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETlondeg)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Degrees part of point 2's longitude, stored in p2LonDeg and handed to
                // setLambdaDeg.
                if (!getSecondLonDegText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondLonDegText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETlondeg));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getSecondPoint(IndirectPointFragment.this).setLambdaDeg(getSecondLonDegText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETlondeg);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETlonmin)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Minutes part of point 2's longitude, stored in p2LonMin and handed to
                // setLambdaMin.
                if (!getSecondLonMinText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondLonMinText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETlonmin));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getSecondPoint(IndirectPointFragment.this).setLambdaMin(getSecondLonMinText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETlonmin);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETlonsec)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Seconds part of point 2's longitude, stored in p2LonSec and handed to
                // setLambdaSec.
                if (!getSecondLonSecText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondLonSecText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETlonsec));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getSecondPoint(IndirectPointFragment.this).setLambdaSec(getSecondLonSecText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETlonsec);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETalt)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Altitude of point 2, stored in p2Altitude and handed to setAlt.
                if (!getSecondAltText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondAltText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETalt));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getSecondPoint(IndirectPointFragment.this).setAlt(getSecondAltText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETalt);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETheight)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Height of point 2, stored in p2Height and handed to setHeight; it is the second
                // reference height in every interpolation.
                if (!getSecondHeightText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondHeightText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETheight));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getSecondPoint(IndirectPointFragment.this).setHeight(getSecondHeightText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETheight);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETgx)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid X of point 2, stored in p2Easting and handed to setGx; the point's
                // geographic fields are rewritten from the result.
                if (!getSecondGridXText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondGridXText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETgx));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getSecondPoint(IndirectPointFragment.this).setGx(getSecondGridXText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETgx);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETgy)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid Y of point 2, stored in p2Northing and handed to setGy.
                if (!getSecondGridYText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondGridYText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETgy));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getSecondPoint(IndirectPointFragment.this).setGy(getSecondGridYText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETgy);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETgz)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid Z of point 2, stored in p2Elevation and handed to setGz.
                if (!getSecondGridZText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondGridZText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETgz));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getSecondPoint(IndirectPointFragment.this).setGz(getSecondGridZText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETgz);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETgzone)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Zone of point 2, stored in p2Zone and handed to setZone. A zone differing from
                // point 1's is recalculated into point 1's zone during solveAndApply when
                // isIncomplete holds.
                if (!getSecondGridZoneText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondGridZoneText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETgzone));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getSecondPoint(IndirectPointFragment.this).setZone(getSecondGridZoneText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETgzone);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETgns)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // UtmNS of point 2, stored in p2Ns and handed to setUtmNS; a value differing from
                // point 1's leads to recalculation when isAltered holds.
                if (!getSecondGridNsText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setSecondGridNsText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETgns));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getSecondPoint(IndirectPointFragment.this).setUtmNS(getSecondGridNsText(IndirectPointFragment.this));

                        refreshSecondPoint(IndirectPointFragment.this, R.id.irp_p2_ETgns);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETdistance)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stored on every change, as for the point-1 distance; busy gates only the copy
                // and the recalculation.
                setSecondDistanceText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETdistance));
                if (!isUpdating(IndirectPointFragment.this))
                {
                    setUpdating(IndirectPointFragment.this, true);

                    // In mode 7 both points share the same distance
                    if (getPointMode(IndirectPointFragment.this) == 7)
                    {
                        // In mode 7 the point-1 field gets the same text, and its watcher, running
                        // while busy is true, only stores it.
                        if (getContentView(IndirectPointFragment.this) != null)
                        {
                            ((EditText) getContentView(IndirectPointFragment.this).findViewById(R.id.irp_p1_ETdistance)).setText(getSecondDistanceText(IndirectPointFragment.this));
                        }
                    }

                    callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                    updateResult(IndirectPointFragment.this);

                    setUpdating(IndirectPointFragment.this, false);
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p2_ETazimuth)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stored without a busy check and recomputed on every change, like the point-1
                // azimuth; only mode 2 reads it.
                setSecondAzimuthText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p2_ETazimuth));
                callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                updateResult(IndirectPointFragment.this);
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETlat)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Decimal latitude of point 3, compared with p3Lat and handed to setPhi; the rest
                // of point 3 is refreshed through updatePoint3Fields.
                if (!getThirdLatText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdLatText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETlat));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getThirdPoint(IndirectPointFragment.this).setPhi(getThirdLatText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETlat);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETlatdeg)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Degrees part of point 3's latitude, stored in p3LatDeg and handed to setPhiDeg.
                if (!getThirdLatDegText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdLatDegText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETlatdeg));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getThirdPoint(IndirectPointFragment.this).setPhiDeg(getThirdLatDegText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETlatdeg);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETlatmin)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Minutes part of point 3's latitude, stored in p3LatMin and handed to setPhiMin.
                if (!getThirdLatMinText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdLatMinText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETlatmin));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getThirdPoint(IndirectPointFragment.this).setPhiMin(getThirdLatMinText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETlatmin);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETlatsec)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Seconds part of point 3's latitude, stored in p3LatSec and handed to setPhiSec.
                if (!getThirdLatSecText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdLatSecText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETlatsec));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getThirdPoint(IndirectPointFragment.this).setPhiSec(getThirdLatSecText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETlatsec);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETlon)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Decimal longitude of point 3, stored in p3Lon and handed to setLambda.
                if (!getThirdLonText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdLonText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETlon));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getThirdPoint(IndirectPointFragment.this).setLambda(getThirdLonText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETlon);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETlondeg)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Degrees part of point 3's longitude, stored in p3LonDeg and handed to
                // setLambdaDeg.
                if (!getThirdLonDegText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdLonDegText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETlondeg));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getThirdPoint(IndirectPointFragment.this).setLambdaDeg(getThirdLonDegText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETlondeg);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETlonmin)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Minutes part of point 3's longitude, stored in p3LonMin and handed to
                // setLambdaMin.
                if (!getThirdLonMinText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdLonMinText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETlonmin));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getThirdPoint(IndirectPointFragment.this).setLambdaMin(getThirdLonMinText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETlonmin);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETlonsec)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Seconds part of point 3's longitude, stored in p3LonSec and handed to
                // setLambdaSec.
                if (!getThirdLonSecText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdLonSecText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETlonsec));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getThirdPoint(IndirectPointFragment.this).setLambdaSec(getThirdLonSecText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETlonsec);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETalt)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Altitude of point 3, stored in p3Altitude and handed to setAlt.
                if (!getThirdAltText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdAltText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETalt));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getThirdPoint(IndirectPointFragment.this).setAlt(getThirdAltText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETalt);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETheight)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Height of point 3, stored in p3Height and handed to setHeight; modes 3 and 8 use
                // it in their height rules.
                if (!getThirdHeightText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdHeightText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETheight));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getThirdPoint(IndirectPointFragment.this).setHeight(getThirdHeightText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETheight);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETgx)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid X of point 3, stored in p3Easting and handed to setGx.
                if (!getThirdGridXText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdGridXText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETgx));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getThirdPoint(IndirectPointFragment.this).setGx(getThirdGridXText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETgx);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETgy)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid Y of point 3, stored in p3Northing and handed to setGy.
                if (!getThirdGridYText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdGridYText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETgy));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getThirdPoint(IndirectPointFragment.this).setGy(getThirdGridYText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETgy);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETgz)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grid Z of point 3, stored in p3Elevation and handed to setGz.
                if (!getThirdGridZText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdGridZText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETgz));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getThirdPoint(IndirectPointFragment.this).setGz(getThirdGridZText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETgz);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETgzone)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Zone of point 3, stored in p3Zone and handed to setZone; solveAndApply aligns it
                // with point 1's zone in modes 3, 8 and 9.
                if (!getThirdGridZoneText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdGridZoneText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETgzone));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getThirdPoint(IndirectPointFragment.this).setZone(getThirdGridZoneText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETgzone);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETgns)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // UtmNS of point 3, stored in p3Ns and handed to setUtmNS.
                if (!getThirdGridNsText(IndirectPointFragment.this).equals(s.toString()))
                {
                    setThirdGridNsText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETgns));
                    if (!isUpdating(IndirectPointFragment.this))
                    {
                        setUpdating(IndirectPointFragment.this, true);

                        getThirdPoint(IndirectPointFragment.this).setUtmNS(getThirdGridNsText(IndirectPointFragment.this));

                        refreshThirdPoint(IndirectPointFragment.this, R.id.irp_p3_ETgns);
                        callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                        updateResult(IndirectPointFragment.this);

                        setUpdating(IndirectPointFragment.this, false);
                    }
                }
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_p3_ETdistance)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only mode 3 uses this distance. It is stored and recomputed on every change,
                // with no busy check.
                setThirdDistanceText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_p3_ETdistance));
                callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                updateResult(IndirectPointFragment.this);
            }
        });

        ((EditText) dialog.findViewById(R.id.irp_div_ETdiv)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank text reads as Integer.MAX_VALUE, and text that is not an integer makes
                // parseInt throw.
                setDivisionCount(IndirectPointFragment.this, getIntFromField(IndirectPointFragment.this, R.id.irp_div_ETdiv));
                // At least two divisions are needed
                if (getDivisionCount(IndirectPointFragment.this) >= 2
                        && getDivisionCount(IndirectPointFragment.this) != Integer.MAX_VALUE)
                {
                    // A valid count keeps the text as typed: "5" stores 5 and "5".
                    setDivisionText(IndirectPointFragment.this, callGetEditTextValue(IndirectPointFragment.this, R.id.irp_div_ETdiv));
                }
                else
                {
                    // Below 2 or with no count entered, the count is forced to 2, the stored text
                    // to "2" and the step to 0.
                    // Typing 1 or 0 therefore still gives a count of 2. A count of 2 or more
                    // leaves the step as it was.
                    setDivisionCount(IndirectPointFragment.this, 2);
                    setDivisionText(IndirectPointFragment.this, "2");
                    setDivisionStep(IndirectPointFragment.this, 0);
                }

                // Keep the selected division inside the new range
                if (getSelectedDivision(IndirectPointFragment.this) > getDivisionCount(IndirectPointFragment.this) - 1)
                {
                    // Only mode 5 clamps: with count 4 and tab 5 selected, currentStep becomes 3
                    // and the pager moves there.
                    if (getPointMode(IndirectPointFragment.this) == 5)
                    {
                        setSelectedDivision(IndirectPointFragment.this, getDivisionCount(IndirectPointFragment.this) - 1);
                        showSelectedDivision(IndirectPointFragment.this);
                    }
                }

                // ensureLineItems grows or trims the mode-5 list to count − 1 before solveAndApply
                // indexes it; the other tabbed modes only top up their fixed-size lists.
                updateDivisions(IndirectPointFragment.this);

                callSetOkEnabled(IndirectPointFragment.this, computeResult(IndirectPointFragment.this, false));
                updateResult(IndirectPointFragment.this);
            }
        });
    }
    /**
     * The same object as dialog, set in onCreateDialog; the section and division code reaches the
     * views through this name.
     */
    public AlertDialog alertDialog;

    public String pointName = "";

    /**
     * Last text each point field held, as recorded by its watcher. The equality check against
     * these stops a refresh from reprocessing unchanged text. They are not written to the Bundle.
     */
    public String p1LatDeg = "";
    public String p1LatMin = "";
    public String p1LatSec = "";
    public String p1LonDeg = "";
    public String p1LonMin = "";
    public String p1LonSec = "";
    public String p1Easting = "";
    public String p1Northing = "";
    public String p1Zone = "";
    public String p1Altitude = "";
    public String p1Distance = "";
    public String p1Bearing = "";
    public String p1Height = "";
    public String p1Elevation = "";

    public String p2LatDeg = "";
    public String p2LatMin = "";
    public String p2LatSec = "";
    public String p2LonDeg = "";
    public String p2LonMin = "";
    public String p2LonSec = "";
    public String p2Easting = "";
    public String p2Northing = "";
    public String p2Zone = "";
    public String p2Altitude = "";
    public String p2Distance = "";
    public String p2Bearing = "";
    public String p2Height = "";
    public String p2Elevation = "";

    public String p3LatDeg = "";
    public String p3LatMin = "";
    public String p3LatSec = "";
    public String p3LonDeg = "";
    public String p3LonMin = "";
    public String p3LonSec = "";
    public String p3Easting = "";
    public String p3Northing = "";
    public String p3Zone = "";
    public String p3Altitude = "";
    public String p3Distance = "";
    public String p3Bearing = "";
    public String p3Height = "";
    public String p3Elevation = "";

    public String divDistance = "";
    public String divBearing = "";
    public String divEasting = "";
    public String divNorthing = "";
    public String divZone = "";
    public String divAltitude = "";
    public String divOffset = "";

    /**
     * Expanded state of each reference section, read from the WindowViews in onDetach and applied
     * in updateWindowViews; saved as "w1State" to "w3State".
     */
    public int expandedP1 = 1;
    public int expandedP2 = 1;
    public int expandedP3 = 1;

    /**
     * Set while one watcher refreshes the other fields, so their watchers record the new text
     * without recomputing. isBusy, isUpdating, setBusy and setUpdating all read or write this
     * flag.
     */
    public boolean busy = false;

    /**
     * Animates the children of the scroll container as sections appear and disappear.
     */
    public final void applyLayoutTransition() {
        AnimatedLayoutTransition animatedLayoutTransition = new AnimatedLayoutTransition();
        ViewGroup container = (ViewGroup) alertDialog.findViewById(R.id.irp_LL_scroll_container);
        container.setLayoutTransition(animatedLayoutTransition);
    }

    /**
     * Titles the sections by mode, restores their expanded states and registers this fragment as
     * their listener; sections the mode does not use are hidden. Modes 0 to 5 keep the titles from
     * the layout.
     */
    public final void updateWindowViews() {
        if (alertDialog != null) {
            switch (this.pointMode) {
                case 6:
                    ((WindowView) alertDialog.findViewById(R.id.irp_p1_WV_window_view))
                            .setTitle(getString(R.string.baseline, 1));
                    ((WindowView) alertDialog.findViewById(R.id.irp_p2_WV_window_view))
                            .setTitle(getString(R.string.baseline, 2));
                    break;
                case 8:
                    ((WindowView) alertDialog.findViewById(R.id.irp_p3_WV_window_view))
                            .setTitle(getString(R.string.parallellinefrom));
                    // falls through: this mode also uses the reference line titles
                case 7:
                    ((WindowView) alertDialog.findViewById(R.id.irp_p1_WV_window_view))
                            .setTitle(getString(R.string.referenceline, 1));
                    ((WindowView) alertDialog.findViewById(R.id.irp_p2_WV_window_view))
                            .setTitle(getString(R.string.referenceline, 2));
                    break;
                case 9:
                    ((WindowView) alertDialog.findViewById(R.id.irp_p1_WV_window_view))
                            .setTitle(getString(R.string.referenceline, 1));
                    ((WindowView) alertDialog.findViewById(R.id.irp_p2_WV_window_view))
                            .setTitle(getString(R.string.referenceline, 2));
                    ((WindowView) alertDialog.findViewById(R.id.irp_p3_WV_window_view))
                            .setTitle(getString(R.string.perpendicularlinefrom));
                    break;
                default:
                    break;
            }
            ((WindowView) alertDialog.findViewById(R.id.irp_p1_WV_window_view)).setExpanded(expandedP1);
            ((WindowView) alertDialog.findViewById(R.id.irp_p1_WV_window_view)).setWindowViewListener(this);

            // Every mode except 0 uses point 2.
            if (pointMode > 0) {
                ((WindowView) alertDialog.findViewById(R.id.irp_p2_WV_window_view)).setExpanded(expandedP2);
                ((WindowView) alertDialog.findViewById(R.id.irp_p2_WV_window_view)).setWindowViewListener(this);
            } else {
                alertDialog.findViewById(R.id.irp_p2_WV_window_view).setVisibility(View.GONE);
            }

            if (pointMode == 3 || pointMode == 8 || pointMode == 9) {
                ((WindowView) alertDialog.findViewById(R.id.irp_p3_WV_window_view)).setExpanded(expandedP3);
                ((WindowView) alertDialog.findViewById(R.id.irp_p3_WV_window_view)).setWindowViewListener(this);
            } else {
                alertDialog.findViewById(R.id.irp_p3_WV_window_view).setVisibility(View.GONE);
            }

            if (pointMode == 5) {
                ((WindowView) alertDialog.findViewById(R.id.irp_div_WV_window_view)).setExpanded(expandedDiv);
                ((WindowView) alertDialog.findViewById(R.id.irp_div_WV_window_view)).setWindowViewListener(this);
            } else {
                alertDialog.findViewById(R.id.irp_div_WV_window_view).setVisibility(View.GONE);
            }
        }
    }

    // Static accessors for the fragment's state and helpers

    public static String getP1Altitude(IndirectPointFragment fragment) {
        return fragment.p1Altitude;
    }

    public static String setP3LonMin(IndirectPointFragment fragment, String value) {
        fragment.p3LonMin = value;
        return value;
    }

    public static String setP1Altitude(IndirectPointFragment fragment, String value) {
        fragment.p1Altitude = value;
        return value;
    }

    public static String getP3LonSec(IndirectPointFragment fragment) {
        return fragment.p3LonSec;
    }

    public static String getP1Distance(IndirectPointFragment fragment) {
        return fragment.p1Distance;
    }

    public static String setP3LonSec(IndirectPointFragment fragment, String value) {
        fragment.p3LonSec = value;
        return value;
    }

    public static String setP1Distance(IndirectPointFragment fragment, String value) {
        fragment.p1Distance = value;
        return value;
    }

    public static String getPointName(IndirectPointFragment fragment) {
        return fragment.pointName;
    }

    public static String getP1Height(IndirectPointFragment fragment) {
        return fragment.p1Height;
    }

    public static CoordinatePoint getPoint3(IndirectPointFragment fragment) {
        return fragment.point3;
    }

    public static String setP1Height(IndirectPointFragment fragment, String value) {
        fragment.p1Height = value;
        return value;
    }

    public static String setPointName(IndirectPointFragment fragment, String value) {
        fragment.pointName = value;
        return value;
    }

    public static String getP1Elevation(IndirectPointFragment fragment) {
        return fragment.p1Elevation;
    }

    public static void callUpdatePoint3Fields(IndirectPointFragment fragment, int index) {
        fragment.updatePoint3Fields(index);
    }

    public static String setP1Elevation(IndirectPointFragment fragment, String value) {
        fragment.p1Elevation = value;
        return value;
    }

    public static String getP3Easting(IndirectPointFragment fragment) {
        return fragment.p3Easting;
    }

    public static String getP1Bearing(IndirectPointFragment fragment) {
        return fragment.p1Bearing;
    }

    public static String setP3Easting(IndirectPointFragment fragment, String value) {
        fragment.p3Easting = value;
        return value;
    }

    public static String setP1Bearing(IndirectPointFragment fragment, String value) {
        fragment.p1Bearing = value;
        return value;
    }

    public static String getP3Northing(IndirectPointFragment fragment) {
        return fragment.p3Northing;
    }

    public static String getP1Zone(IndirectPointFragment fragment) {
        return fragment.p1Zone;
    }

    public static String setP3Northing(IndirectPointFragment fragment, String value) {
        fragment.p3Northing = value;
        return value;
    }

    public static String setP1Zone(IndirectPointFragment fragment, String value) {
        fragment.p1Zone = value;
        return value;
    }

    public static String getP3Zone(IndirectPointFragment fragment) {
        return fragment.p3Zone;
    }

    public static String getP2LatDeg(IndirectPointFragment fragment) {
        return fragment.p2LatDeg;
    }

    public static String setP3Zone(IndirectPointFragment fragment, String value) {
        fragment.p3Zone = value;
        return value;
    }

    public static String setP2LatDeg(IndirectPointFragment fragment, String value) {
        fragment.p2LatDeg = value;
        return value;
    }

    public static String getP3Altitude(IndirectPointFragment fragment) {
        return fragment.p3Altitude;
    }

    public static AlertDialog getAlertDialog(IndirectPointFragment fragment) {
        return fragment.alertDialog;
    }

    public static String setP3Altitude(IndirectPointFragment fragment, String value) {
        fragment.p3Altitude = value;
        return value;
    }

    public static String setP2LatMin(IndirectPointFragment fragment, String value) {
        fragment.p2LatMin = value;
        return value;
    }

    public static String getP3Distance(IndirectPointFragment fragment) {
        return fragment.p3Distance;
    }

    public static String getP2LatSec(IndirectPointFragment fragment) {
        return fragment.p2LatSec;
    }

    public static String setP3Distance(IndirectPointFragment fragment, String value) {
        fragment.p3Distance = value;
        return value;
    }

    public static String setP2LatSec(IndirectPointFragment fragment, String value) {
        fragment.p2LatSec = value;
        return value;
    }

    public static String getP3Bearing(IndirectPointFragment fragment) {
        return fragment.p3Bearing;
    }

    public static CoordinatePoint getPoint2(IndirectPointFragment fragment) {
        return fragment.point2;
    }

    public static String setP3Bearing(IndirectPointFragment fragment, String value) {
        fragment.p3Bearing = value;
        return value;
    }

    public static void callUpdatePoint2Fields(IndirectPointFragment fragment, int index) {
        fragment.updatePoint2Fields(index);
    }

    public static String getP3Height(IndirectPointFragment fragment) {
        return fragment.p3Height;
    }

    public static String getP2LonDeg(IndirectPointFragment fragment) {
        return fragment.p2LonDeg;
    }

    public static String setP3Height(IndirectPointFragment fragment, String value) {
        fragment.p3Height = value;
        return value;
    }

    public static String setP2LonDeg(IndirectPointFragment fragment, String value) {
        fragment.p2LonDeg = value;
        return value;
    }

    public static String getP3Elevation(IndirectPointFragment fragment) {
        return fragment.p3Elevation;
    }

    public static String getP2LonMin(IndirectPointFragment fragment) {
        return fragment.p2LonMin;
    }

    public static String setP3Elevation(IndirectPointFragment fragment, String value) {
        fragment.p3Elevation = value;
        return value;
    }

    public static String setP2LonMin(IndirectPointFragment fragment, String value) {
        fragment.p2LonMin = value;
        return value;
    }

    /**
     * Reads the live text of a dialog field; the dialog must exist.
     */
    public static String callGetEditTextValue(IndirectPointFragment fragment, int id) {
        return fragment.getEditTextValue(id);
    }

    public static String getP2LonSec(IndirectPointFragment fragment) {
        return fragment.p2LonSec;
    }

    public static String getDivDistance(IndirectPointFragment fragment) {
        return fragment.divDistance;
    }

    public static String setP2LonSec(IndirectPointFragment fragment, String value) {
        fragment.p2LonSec = value;
        return value;
    }

    public static String setDivDistance(IndirectPointFragment fragment, String value) {
        fragment.divDistance = value;
        return value;
    }

    public static String getP2Easting(IndirectPointFragment fragment) {
        return fragment.p2Easting;
    }

    public static String getDivBearing(IndirectPointFragment fragment) {
        return fragment.divBearing;
    }

    public static String setP2Easting(IndirectPointFragment fragment, String value) {
        fragment.p2Easting = value;
        return value;
    }

    public static String setDivBearing(IndirectPointFragment fragment, String value) {
        fragment.divBearing = value;
        return value;
    }

    public static String getP2Northing(IndirectPointFragment fragment) {
        return fragment.p2Northing;
    }

    public static String getDivZone(IndirectPointFragment fragment) {
        return fragment.divZone;
    }

    public static String setP2Northing(IndirectPointFragment fragment, String value) {
        fragment.p2Northing = value;
        return value;
    }

    public static String setDivZone(IndirectPointFragment fragment, String value) {
        fragment.divZone = value;
        return value;
    }

    /**
     * OK button handler set in onShow; the dialog closes only when finishSelection dismisses it.
     */
    private void onViewClicked(View view) {
        finishSelection();
    }

    public static IndirectPointListener getListener(IndirectPointFragment fragment) {
        return fragment.listener;
    }

    public static String getP2Zone(IndirectPointFragment fragment) {
        return fragment.p2Zone;
    }

    public static String getDivAltitude(IndirectPointFragment fragment) {
        return fragment.divAltitude;
    }

    public static int getPointMode(IndirectPointFragment fragment) {
        return fragment.pointMode;
    }

    public static String setP2Zone(IndirectPointFragment fragment, String value) {
        fragment.p2Zone = value;
        return value;
    }

    public static String setDivAltitude(IndirectPointFragment fragment, String value) {
        fragment.divAltitude = value;
        return value;
    }

    /**
     * Passes the flag through as showToast.
     */
    public static boolean callSolveAndApply(IndirectPointFragment fragment, boolean apply) {
        return fragment.solveAndApply(apply);
    }

    public static String getP2Altitude(IndirectPointFragment fragment) {
        return fragment.p2Altitude;
    }

    public static String getDivEasting(IndirectPointFragment fragment) {
        return fragment.divEasting;
    }

    public static boolean callSetOkEnabled(IndirectPointFragment fragment, boolean enabled) {
        return fragment.setOkEnabled(enabled);
    }

    public static String setP2Altitude(IndirectPointFragment fragment, String value) {
        fragment.p2Altitude = value;
        return value;
    }

    public static String setDivEasting(IndirectPointFragment fragment, String value) {
        fragment.divEasting = value;
        return value;
    }

    public static void callUpdateResultViews(IndirectPointFragment fragment) {
        fragment.updateResultViews();
    }

    public static int getCurrentStep(IndirectPointFragment fragment) {
        return fragment.currentStep;
    }

    public static String getDivNorthing(IndirectPointFragment fragment) {
        return fragment.divNorthing;
    }

    public static String getP1LatDeg(IndirectPointFragment fragment) {
        return fragment.p1LatDeg;
    }

    public static String getP2Distance(IndirectPointFragment fragment) {
        return fragment.p2Distance;
    }

    public static String setDivNorthing(IndirectPointFragment fragment, String value) {
        fragment.divNorthing = value;
        return value;
    }

    public static String setP1LatDeg(IndirectPointFragment fragment, String value) {
        fragment.p1LatDeg = value;
        return value;
    }

    public static String setP2Distance(IndirectPointFragment fragment, String value) {
        fragment.p2Distance = value;
        return value;
    }

    public static String setDivOffset(IndirectPointFragment fragment, String value) {
        fragment.divOffset = value;
        return value;
    }

    public static String getP1LatMin(IndirectPointFragment fragment) {
        return fragment.p1LatMin;
    }

    /**
     * Called by the page listener. Unlike setDisplayResult it does not move the pager.
     */
    public static int setCurrentStep(IndirectPointFragment fragment, int step) {
        fragment.currentStep = step;
        return step;
    }

    /**
     * Reads subdivisionCount, the integer count; the division text is kept in divDivisions.
     */
    public static int getDivisionCount(IndirectPointFragment fragment) {
        return fragment.subdivisionCount;
    }

    public static String setP1LatMin(IndirectPointFragment fragment, String value) {
        fragment.p1LatMin = value;
        return value;
    }

    public static String getP2Bearing(IndirectPointFragment fragment) {
        return fragment.p2Bearing;
    }

    public static int setDivisionCount(IndirectPointFragment fragment, int count) {
        fragment.subdivisionCount = count;
        return count;
    }

    public static String getP1LatSec(IndirectPointFragment fragment) {
        return fragment.p1LatSec;
    }

    public static String setP2Bearing(IndirectPointFragment fragment, String value) {
        fragment.p2Bearing = value;
        return value;
    }

    public static int callReadIntField(IndirectPointFragment fragment, int id) {
        return fragment.readIntField(id);
    }

    public static String setP1LatSec(IndirectPointFragment fragment, String value) {
        fragment.p1LatSec = value;
        return value;
    }

    public static String getP2Height(IndirectPointFragment fragment) {
        return fragment.p2Height;
    }

    public static String setDivDivisions(IndirectPointFragment fragment, String value) {
        fragment.divDivisions = value;
        return value;
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    private boolean onAddOnMapLongClicked(View view) {
        MapUtils.showToastText(getContext(), R.drawable.add_on_map,
                getString(R.string.projectpointsonmap), 1);
        return true;
    }

    public static String getP1LonDeg(IndirectPointFragment fragment) {
        return fragment.p1LonDeg;
    }

    public static String setP2Height(IndirectPointFragment fragment, String value) {
        fragment.p2Height = value;
        return value;
    }

    /**
     * Same flag as isUpdating.
     */
    public static boolean isBusy(IndirectPointFragment fragment) {
        return fragment.busy;
    }

    public static String setP1LonDeg(IndirectPointFragment fragment, String value) {
        fragment.p1LonDeg = value;
        return value;
    }

    public static String getP3LatMin(IndirectPointFragment fragment) {
        return fragment.p3LatMin;
    }

    public static void callRefreshDivisionField(IndirectPointFragment fragment, int divisionId) {
        fragment.refreshDivisionField(divisionId);
    }

    public static String getP1LonMin(IndirectPointFragment fragment) {
        return fragment.p1LonMin;
    }

    public static String setP3LatMin(IndirectPointFragment fragment, String value) {
        fragment.p3LatMin = value;
        return value;
    }

    public static boolean setBusy(IndirectPointFragment fragment, boolean busy) {
        fragment.busy = busy;
        return busy;
    }

    public static String setP1LonMin(IndirectPointFragment fragment, String value) {
        fragment.p1LonMin = value;
        return value;
    }

    public static String getP3LatSec(IndirectPointFragment fragment) {
        return fragment.p3LatSec;
    }

    public static void callSelectPagerTab(IndirectPointFragment fragment) {
        fragment.selectPagerTab();
    }

    public static String getP1LonSec(IndirectPointFragment fragment) {
        return fragment.p1LonSec;
    }

    public static String setP3LatSec(IndirectPointFragment fragment, String value) {
        fragment.p3LatSec = value;
        return value;
    }

    public static void callEnsureLineItems(IndirectPointFragment fragment) {
        fragment.ensureLineItems();
    }

    public static String setP1LonSec(IndirectPointFragment fragment, String value) {
        fragment.p1LonSec = value;
        return value;
    }

    public static String getP2Elevation(IndirectPointFragment fragment) {
        return fragment.p2Elevation;
    }

    /**
     * Returns the live list, not a copy; the adapter reads its size and items through this.
     */
    public static ArrayList getLineItems(IndirectPointFragment fragment) {
        return fragment.lineItems;
    }

    public static String getP1Easting(IndirectPointFragment fragment) {
        return fragment.p1Easting;
    }

    public static String setP2Elevation(IndirectPointFragment fragment, String value) {
        fragment.p2Elevation = value;
        return value;
    }

    public static boolean isDecimalDegrees(IndirectPointFragment fragment) {
        return fragment.decimalDegrees;
    }

    public static String setP1Easting(IndirectPointFragment fragment, String value) {
        fragment.p1Easting = value;
        return value;
    }

    public static String getP3LatDeg(IndirectPointFragment fragment) {
        return fragment.p3LatDeg;
    }

    public static AppSettings getProjection(IndirectPointFragment fragment) {
        return fragment.projection;
    }

    public static String getLogTag(IndirectPointFragment fragment) {
        return fragment.logTag;
    }

    public static String setP3LatDeg(IndirectPointFragment fragment, String value) {
        fragment.p3LatDeg = value;
        return value;
    }

    /**
     * The adapter reads srid through this to show geographic or grid rows.
     */
    public static int getSrid(IndirectPointFragment fragment) {
        return fragment.srid;
    }

    public static String getP1Northing(IndirectPointFragment fragment) {
        return fragment.p1Northing;
    }

    public static String getP3LonDeg(IndirectPointFragment fragment) {
        return fragment.p3LonDeg;
    }

    public static CoordinatePoint getPoint1(IndirectPointFragment fragment) {
        return fragment.point1;
    }

    public static String setP1Northing(IndirectPointFragment fragment, String value) {
        fragment.p1Northing = value;
        return value;
    }

    public static String setP3LonDeg(IndirectPointFragment fragment, String value) {
        fragment.p3LonDeg = value;
        return value;
    }


    // Accessors for the text watchers: each one stands for the field or method named in its body.
    public String p1Lat = "", p1Lon = "", p1Ns = "", p2Lat = "", p2Lon = "", p2Ns = "", p3Lat = "", p3Lon = "", p3Ns = "";
    public static String getFirstLatDegText(IndirectPointFragment fragment) {
        return fragment.p1LatDeg;
    }
    public static String setFirstLatDegText(IndirectPointFragment fragment, String value) {
        fragment.p1LatDeg = value;
        return value;
    }
    public static String getFirstLatMinText(IndirectPointFragment fragment) {
        return fragment.p1LatMin;
    }
    public static String setFirstLatMinText(IndirectPointFragment fragment, String value) {
        fragment.p1LatMin = value;
        return value;
    }
    public static String getFirstLatSecText(IndirectPointFragment fragment) {
        return fragment.p1LatSec;
    }
    public static String setFirstLatSecText(IndirectPointFragment fragment, String value) {
        fragment.p1LatSec = value;
        return value;
    }
    public static String getFirstLonDegText(IndirectPointFragment fragment) {
        return fragment.p1LonDeg;
    }
    public static String setFirstLonDegText(IndirectPointFragment fragment, String value) {
        fragment.p1LonDeg = value;
        return value;
    }
    public static String getFirstLonMinText(IndirectPointFragment fragment) {
        return fragment.p1LonMin;
    }
    public static String setFirstLonMinText(IndirectPointFragment fragment, String value) {
        fragment.p1LonMin = value;
        return value;
    }
    public static String getFirstLonSecText(IndirectPointFragment fragment) {
        return fragment.p1LonSec;
    }
    public static String setFirstLonSecText(IndirectPointFragment fragment, String value) {
        fragment.p1LonSec = value;
        return value;
    }
    public static String getFirstAltText(IndirectPointFragment fragment) {
        return fragment.p1Altitude;
    }
    public static String setFirstAltText(IndirectPointFragment fragment, String value) {
        fragment.p1Altitude = value;
        return value;
    }
    public static String getFirstHeightText(IndirectPointFragment fragment) {
        return fragment.p1Height;
    }
    public static String setFirstHeightText(IndirectPointFragment fragment, String value) {
        fragment.p1Height = value;
        return value;
    }
    public static String getFirstGridXText(IndirectPointFragment fragment) {
        return fragment.p1Easting;
    }
    public static String setFirstGridXText(IndirectPointFragment fragment, String value) {
        fragment.p1Easting = value;
        return value;
    }
    public static String getFirstGridYText(IndirectPointFragment fragment) {
        return fragment.p1Northing;
    }
    public static String setFirstGridYText(IndirectPointFragment fragment, String value) {
        fragment.p1Northing = value;
        return value;
    }
    public static String getFirstGridZoneText(IndirectPointFragment fragment) {
        return fragment.p1Zone;
    }
    public static String setFirstGridZoneText(IndirectPointFragment fragment, String value) {
        fragment.p1Zone = value;
        return value;
    }
    public static String getFirstGridZText(IndirectPointFragment fragment) {
        return fragment.p1Elevation;
    }
    public static String setFirstGridZText(IndirectPointFragment fragment, String value) {
        fragment.p1Elevation = value;
        return value;
    }
    /**
     * Point 1's distance lives in distanceText2, the field validateDistance checks.
     */
    public static String getFirstDistanceText(IndirectPointFragment fragment) {
        return fragment.distanceText2;
    }
    public static String setFirstDistanceText(IndirectPointFragment fragment, String value) {
        fragment.distanceText2 = value;
        return value;
    }
    public static String getFirstAzimuthText(IndirectPointFragment fragment) {
        return fragment.firstAzimuthText;
    }
    public static String setFirstAzimuthText(IndirectPointFragment fragment, String value) {
        fragment.firstAzimuthText = value;
        return value;
    }
    public static String getFirstLatText(IndirectPointFragment fragment) {
        return fragment.p1Lat;
    }
    public static String setFirstLatText(IndirectPointFragment fragment, String value) {
        fragment.p1Lat = value;
        return value;
    }
    public static String getFirstLonText(IndirectPointFragment fragment) {
        return fragment.p1Lon;
    }
    public static String setFirstLonText(IndirectPointFragment fragment, String value) {
        fragment.p1Lon = value;
        return value;
    }
    public static String getFirstGridNsText(IndirectPointFragment fragment) {
        return fragment.p1Ns;
    }
    public static String setFirstGridNsText(IndirectPointFragment fragment, String value) {
        fragment.p1Ns = value;
        return value;
    }
    public static CoordinatePoint getFirstPoint(IndirectPointFragment fragment) {
        return fragment.point1;
    }
    public static void refreshFirstPoint(IndirectPointFragment fragment, int editText) {
        fragment.updatePoint1Fields(editText);
    }
    public static String getSecondLatDegText(IndirectPointFragment fragment) {
        return fragment.p2LatDeg;
    }
    public static String setSecondLatDegText(IndirectPointFragment fragment, String value) {
        fragment.p2LatDeg = value;
        return value;
    }
    public static String getSecondLatMinText(IndirectPointFragment fragment) {
        return fragment.p2LatMin;
    }
    public static String setSecondLatMinText(IndirectPointFragment fragment, String value) {
        fragment.p2LatMin = value;
        return value;
    }
    public static String getSecondLatSecText(IndirectPointFragment fragment) {
        return fragment.p2LatSec;
    }
    public static String setSecondLatSecText(IndirectPointFragment fragment, String value) {
        fragment.p2LatSec = value;
        return value;
    }
    public static String getSecondLonDegText(IndirectPointFragment fragment) {
        return fragment.p2LonDeg;
    }
    public static String setSecondLonDegText(IndirectPointFragment fragment, String value) {
        fragment.p2LonDeg = value;
        return value;
    }
    public static String getSecondLonMinText(IndirectPointFragment fragment) {
        return fragment.p2LonMin;
    }
    public static String setSecondLonMinText(IndirectPointFragment fragment, String value) {
        fragment.p2LonMin = value;
        return value;
    }
    public static String getSecondLonSecText(IndirectPointFragment fragment) {
        return fragment.p2LonSec;
    }
    public static String setSecondLonSecText(IndirectPointFragment fragment, String value) {
        fragment.p2LonSec = value;
        return value;
    }
    public static String getSecondAltText(IndirectPointFragment fragment) {
        return fragment.p2Altitude;
    }
    public static String setSecondAltText(IndirectPointFragment fragment, String value) {
        fragment.p2Altitude = value;
        return value;
    }
    public static String getSecondHeightText(IndirectPointFragment fragment) {
        return fragment.p2Height;
    }
    public static String setSecondHeightText(IndirectPointFragment fragment, String value) {
        fragment.p2Height = value;
        return value;
    }
    public static String getSecondGridXText(IndirectPointFragment fragment) {
        return fragment.p2Easting;
    }
    public static String setSecondGridXText(IndirectPointFragment fragment, String value) {
        fragment.p2Easting = value;
        return value;
    }
    public static String getSecondGridYText(IndirectPointFragment fragment) {
        return fragment.p2Northing;
    }
    public static String setSecondGridYText(IndirectPointFragment fragment, String value) {
        fragment.p2Northing = value;
        return value;
    }
    public static String getSecondGridZoneText(IndirectPointFragment fragment) {
        return fragment.p2Zone;
    }
    public static String setSecondGridZoneText(IndirectPointFragment fragment, String value) {
        fragment.p2Zone = value;
        return value;
    }
    public static String getSecondGridZText(IndirectPointFragment fragment) {
        return fragment.p2Elevation;
    }
    public static String setSecondGridZText(IndirectPointFragment fragment, String value) {
        fragment.p2Elevation = value;
        return value;
    }
    /**
     * Point 2's distance lives in clearanceText, the field checkPoint2DistanceEntered checks.
     */
    public static String getSecondDistanceText(IndirectPointFragment fragment) {
        return fragment.clearanceText;
    }
    public static String setSecondDistanceText(IndirectPointFragment fragment, String value) {
        fragment.clearanceText = value;
        return value;
    }
    /**
     * Point 2's azimuth lives in angleText, the field validateSecondAzimuth checks.
     */
    public static String getSecondAzimuthText(IndirectPointFragment fragment) {
        return fragment.angleText;
    }
    public static String setSecondAzimuthText(IndirectPointFragment fragment, String value) {
        fragment.angleText = value;
        return value;
    }
    public static String getSecondLatText(IndirectPointFragment fragment) {
        return fragment.p2Lat;
    }
    public static String setSecondLatText(IndirectPointFragment fragment, String value) {
        fragment.p2Lat = value;
        return value;
    }
    public static String getSecondLonText(IndirectPointFragment fragment) {
        return fragment.p2Lon;
    }
    public static String setSecondLonText(IndirectPointFragment fragment, String value) {
        fragment.p2Lon = value;
        return value;
    }
    public static String getSecondGridNsText(IndirectPointFragment fragment) {
        return fragment.p2Ns;
    }
    public static String setSecondGridNsText(IndirectPointFragment fragment, String value) {
        fragment.p2Ns = value;
        return value;
    }
    public static CoordinatePoint getSecondPoint(IndirectPointFragment fragment) {
        return fragment.point2;
    }
    public static void refreshSecondPoint(IndirectPointFragment fragment, int editText) {
        fragment.updatePoint2Fields(editText);
    }
    public static String getThirdLatDegText(IndirectPointFragment fragment) {
        return fragment.p3LatDeg;
    }
    public static String setThirdLatDegText(IndirectPointFragment fragment, String value) {
        fragment.p3LatDeg = value;
        return value;
    }
    public static String getThirdLatMinText(IndirectPointFragment fragment) {
        return fragment.p3LatMin;
    }
    public static String setThirdLatMinText(IndirectPointFragment fragment, String value) {
        fragment.p3LatMin = value;
        return value;
    }
    public static String getThirdLatSecText(IndirectPointFragment fragment) {
        return fragment.p3LatSec;
    }
    public static String setThirdLatSecText(IndirectPointFragment fragment, String value) {
        fragment.p3LatSec = value;
        return value;
    }
    public static String getThirdLonDegText(IndirectPointFragment fragment) {
        return fragment.p3LonDeg;
    }
    public static String setThirdLonDegText(IndirectPointFragment fragment, String value) {
        fragment.p3LonDeg = value;
        return value;
    }
    public static String getThirdLonMinText(IndirectPointFragment fragment) {
        return fragment.p3LonMin;
    }
    public static String setThirdLonMinText(IndirectPointFragment fragment, String value) {
        fragment.p3LonMin = value;
        return value;
    }
    public static String getThirdLonSecText(IndirectPointFragment fragment) {
        return fragment.p3LonSec;
    }
    public static String setThirdLonSecText(IndirectPointFragment fragment, String value) {
        fragment.p3LonSec = value;
        return value;
    }
    public static String getThirdAltText(IndirectPointFragment fragment) {
        return fragment.p3Altitude;
    }
    public static String setThirdAltText(IndirectPointFragment fragment, String value) {
        fragment.p3Altitude = value;
        return value;
    }
    public static String getThirdHeightText(IndirectPointFragment fragment) {
        return fragment.p3Height;
    }
    public static String setThirdHeightText(IndirectPointFragment fragment, String value) {
        fragment.p3Height = value;
        return value;
    }
    public static String getThirdGridXText(IndirectPointFragment fragment) {
        return fragment.p3Easting;
    }
    public static String setThirdGridXText(IndirectPointFragment fragment, String value) {
        fragment.p3Easting = value;
        return value;
    }
    public static String getThirdGridYText(IndirectPointFragment fragment) {
        return fragment.p3Northing;
    }
    public static String setThirdGridYText(IndirectPointFragment fragment, String value) {
        fragment.p3Northing = value;
        return value;
    }
    public static String getThirdGridZoneText(IndirectPointFragment fragment) {
        return fragment.p3Zone;
    }
    public static String setThirdGridZoneText(IndirectPointFragment fragment, String value) {
        fragment.p3Zone = value;
        return value;
    }
    public static String getThirdGridZText(IndirectPointFragment fragment) {
        return fragment.p3Elevation;
    }
    public static String setThirdGridZText(IndirectPointFragment fragment, String value) {
        fragment.p3Elevation = value;
        return value;
    }
    /**
     * Point 3's distance lives in point3Distance, the field checkPoint3DistanceEntered checks.
     */
    public static String getThirdDistanceText(IndirectPointFragment fragment) {
        return fragment.point3Distance;
    }
    public static String setThirdDistanceText(IndirectPointFragment fragment, String value) {
        fragment.point3Distance = value;
        return value;
    }
    public static String getThirdAzimuthText(IndirectPointFragment fragment) {
        return fragment.p3Bearing;
    }
    public static String setThirdAzimuthText(IndirectPointFragment fragment, String value) {
        fragment.p3Bearing = value;
        return value;
    }
    public static String getThirdLatText(IndirectPointFragment fragment) {
        return fragment.p3Lat;
    }
    public static String setThirdLatText(IndirectPointFragment fragment, String value) {
        fragment.p3Lat = value;
        return value;
    }
    public static String getThirdLonText(IndirectPointFragment fragment) {
        return fragment.p3Lon;
    }
    public static String setThirdLonText(IndirectPointFragment fragment, String value) {
        fragment.p3Lon = value;
        return value;
    }
    public static String getThirdGridNsText(IndirectPointFragment fragment) {
        return fragment.p3Ns;
    }
    public static String setThirdGridNsText(IndirectPointFragment fragment, String value) {
        fragment.p3Ns = value;
        return value;
    }
    public static CoordinatePoint getThirdPoint(IndirectPointFragment fragment) {
        return fragment.point3;
    }
    public static void refreshThirdPoint(IndirectPointFragment fragment, int editText) {
        fragment.updatePoint3Fields(editText);
    }
    /**
     * The watchers pass false, so typing never raises toasts.
     */
    public static boolean computeResult(IndirectPointFragment fragment, boolean showToast) {
        return fragment.solveAndApply(showToast);
    }
    public static void updateResult(IndirectPointFragment fragment) {
        fragment.updateResultViews();
    }
    /**
     * Same flag as isBusy.
     */
    public static boolean isUpdating(IndirectPointFragment fragment) {
        return fragment.busy;
    }
    public static boolean setUpdating(IndirectPointFragment fragment, boolean busy) {
        fragment.busy = busy;
        return busy;
    }
    public static int getIntFromField(IndirectPointFragment fragment, int id) {
        return fragment.readIntField(id);
    }
    /**
     * Returns the dialog, which is null before onCreateDialog; the distance watchers check this
     * before writing to the other field.
     */
    public static AlertDialog getContentView(IndirectPointFragment fragment) {
        return fragment.dialog;
    }
    /**
     * Returns projection, the settings whose units format the result pages.
     */
    public static AppSettings getCoordinateStore(IndirectPointFragment fragment) {
        return fragment.projection;
    }
    public static String setDivisionText(IndirectPointFragment fragment, String value) {
        fragment.divDivisions = value;
        return value;
    }
    /**
     * Routes through setDisplayResult, so the step of 0 the division watcher passes keeps
     * currentStep and only reselects the tab.
     */
    public static void setDivisionStep(IndirectPointFragment fragment, int step) {
        fragment.setDisplayResult(step);
    }
    /**
     * Reads currentStep, shared with the tabs and finishSelection.
     */
    public static int getSelectedDivision(IndirectPointFragment fragment) {
        return fragment.currentStep;
    }
    public static int setSelectedDivision(IndirectPointFragment fragment, int step) {
        fragment.currentStep = step;
        return step;
    }
    public static void showSelectedDivision(IndirectPointFragment fragment) {
        fragment.selectPagerTab();
    }
    /**
     * Resizes the line items for the current mode through ensureLineItems.
     */
    public static void updateDivisions(IndirectPointFragment fragment) {
        fragment.ensureLineItems();
    }

    public static void callUpdatePoint1Fields(IndirectPointFragment fragment, int index) {
        fragment.updatePoint1Fields(index);
    }

    /**
     * Writes subdivisionCount back into the division field unless that field is the one reporting the
     * change. This avoids replacing text the user is typing in it. For example, subdivisionCount 3 is
     * written as "3".
     */
    public final void refreshDivisionField(int divisionId) {
        // When the text really changes, the division watcher runs and applies the count; the plus
        // and minus buttons rely on this.
        if (divisionId != R.id.irp_div_ETdiv) {
            ((EditText) alertDialog.findViewById(R.id.irp_div_ETdiv)).setText("" + subdivisionCount);
        }
    }

    public String backSightText = "";
    public String faceText = "";
    public String foresightText = "";
    public String horizontalText = "";
    public String verticalText = "";



    /**
     * One page per line item, each an inflated solution row. Rows are rebound in place when
     * results change rather than recreated.
     */
    public class SolutionPagerAdapter extends PagerAdapter
    {
        public ViewGroup container = null;

        public SolutionPagerAdapter()
        {
        }

        @Override
        public int getCount()
        {
            // Follows lineItems, so ensureLineItems must size the list before the pager asks.
            return getLineItems(IndirectPointFragment.this).size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (getPointMode(IndirectPointFragment.this))
            {

                case 1:
                    return IndirectPointFragment.this.getString(R.string.solution) + " " + (position + 1);
                case 5:
                    return IndirectPointFragment.this.getString(R.string.divider) + " " + (position + 1);
                case 6:
                    return IndirectPointFragment.this.getString(R.string.frompoint) + " " + (position + 1);
                case 7:
                    return IndirectPointFragment.this.getString(R.string.parallelline) + " " + (position / 2 + 1) +
                            (position % 2 == 0 ? IndirectPointFragment.this.getString(R.string.spacestart) :
                                    IndirectPointFragment.this.getString(R.string.spaceend));
                default:
                    return "" + (position + 1);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The container is kept so that notifyDataSetChanged and refreshAllRows can walk the
            // rows already on screen.
            this.container = container;
            ViewGroup solution = (ViewGroup) LayoutInflater.from(getContext())
                    .inflate(R.layout.solution, container, false);
            // The row labels share the format toggle with the rest of the dialog.
            solution.findViewById(R.id.irp_q_TVlat_label).setOnClickListener(clickListener);
            solution.findViewById(R.id.irp_q_TVlon_label).setOnClickListener(clickListener);
            container.addView(solution);
            // Values first, then the visibility for the current srid.
            bindRow(solution, position);
            updateRowVisibility(solution);
            return solution;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        public final void bindRow(ViewGroup row, int position)
        {
            // Positions beyond the list leave the row untouched. An out-of-bounds point shows "-"
            // in every field; the placeholder depends on isOutOfBounds only.
            if (getLineItems(IndirectPointFragment.this).size() > position)
            {
                FullPoint curPoint = (FullPoint) getLineItems(IndirectPointFragment.this).get(position);
                String placeholder = "-";
                if (isDecimalDegrees(IndirectPointFragment.this))
                {
                    ((TextView) row.findViewById(R.id.irp_q_TVlat))
                            .setText(curPoint.isOutOfBounds() ? placeholder : curPoint.formatPhiWithUnit(true));
                }
                else
                {
                    ((TextView) row.findViewById(R.id.irp_q_TVlat))
                            .setText(curPoint.isOutOfBounds() ? placeholder : curPoint.phiDms());

                }

                if (isDecimalDegrees(IndirectPointFragment.this))
                {
                    ((TextView) row.findViewById(R.id.irp_q_TVlon))
                            .setText(curPoint.isOutOfBounds() ? placeholder : curPoint.formatLambdaWithUnit(true));
                }
                else
                {
                    ((TextView) row.findViewById(R.id.irp_q_TVlon))
                            .setText(curPoint.isOutOfBounds() ? placeholder : curPoint.lambdaDms());

                }

                ((TextView) row.findViewById(R.id.irp_q_TValt))
                        .setText(curPoint.isOutOfBounds() ? placeholder :
                                curPoint.formatAlt(MyApplication.getAppContext(),
                                        getCoordinateStore(IndirectPointFragment.this).units, true));

                ((TextView) row.findViewById(R.id.irp_q_TVheight))
                        .setText(curPoint.isOutOfBounds() ? placeholder :
                                curPoint.formatHeight(MyApplication.getAppContext(),
                                        getCoordinateStore(IndirectPointFragment.this).units, true));

                ((TextView) row.findViewById(R.id.irp_q_TVgx))
                        .setText(curPoint.isOutOfBounds() ? placeholder :
                                curPoint.formatFullCoordinate(MyApplication.getAppContext(),
                                        getCoordinateStore(IndirectPointFragment.this).unitsEnz, true));

                ((TextView) row.findViewById(R.id.irp_q_TVgy))
                        .setText(curPoint.isOutOfBounds() ? placeholder :
                                curPoint.formatGy(MyApplication.getAppContext(),
                                        getCoordinateStore(IndirectPointFragment.this).unitsEnz, true));

                ((TextView) row.findViewById(R.id.irp_q_TVgz))
                        .setText(curPoint.isOutOfBounds() ? placeholder :
                                curPoint.formatGz(MyApplication.getAppContext(),
                                        getCoordinateStore(IndirectPointFragment.this).unitsEnz, true));

            }
        }

        /**
         * The default getItemPosition keeps existing pages, so new results reach the screen only
         * through this rebinding. Child 0 of the container is skipped, and child i is bound to
         * item i − 1, so child 2 shows item 1.
         */
        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
            if (container != null)
            {
                for (int i = 1; i < container.getChildCount(); i++)
                {
                    ViewGroup row = (ViewGroup) container.getChildAt(i);
                    if (row != null) bindRow(row, i - 1);
                }

            }
        }

        /**
         * Keeps PagerAdapter's default, POSITION_UNCHANGED, so pages persist across
         * notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return super.getItemPosition(object);
        }

        /**
         * Reapplies the srid-driven visibility to every row on screen, skipping child 0 as
         * notifyDataSetChanged does. Visibility comes from the fragment's srid, not from the
         * argument.
         */
        public void refreshAllRows(int selected)
        {
            if (container != null)
            {
                for (int i = 1; i < container.getChildCount(); i++)
                {
                    ViewGroup row = (ViewGroup) container.getChildAt(i);
                    updateRowVisibility(row);
                }
            }
        }

        // Geographic fields are shown for EPSG:4326, grid fields for any other SRID
        public final void updateRowVisibility(ViewGroup solution)
        {
            // A null row is ignored, so callers can pass whatever the container returns.
            if (solution != null)
            {
                solution.findViewById(R.id.irp_q_TVlat_label).setClickable(getSrid(IndirectPointFragment.this) == 4326);

                solution.findViewById(R.id.irp_q_TVlat_label).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_TVlat).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_IVlat).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.VISIBLE : View.GONE);


                solution.findViewById(R.id.irp_q_TVlon_label).setClickable(getSrid(IndirectPointFragment.this) == 4326);

                solution.findViewById(R.id.irp_q_TVlon_label).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_TVlon).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_IVlon).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.VISIBLE : View.GONE);


                solution.findViewById(R.id.irp_q_TValt_label).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_TValt).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.VISIBLE : View.GONE);


                solution.findViewById(R.id.irp_q_TVgx_label).setVisibility(getSrid(IndirectPointFragment.this) != 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_TVgx).setVisibility(getSrid(IndirectPointFragment.this) != 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_TVgy_label).setVisibility(getSrid(IndirectPointFragment.this) != 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_TVgy).setVisibility(getSrid(IndirectPointFragment.this) != 4326 ? View.VISIBLE : View.GONE);


                solution.findViewById(R.id.irp_q_TVgz_label).setVisibility(getSrid(IndirectPointFragment.this) != 4326 ? View.VISIBLE : View.GONE);

                solution.findViewById(R.id.irp_q_TVgz).setVisibility(getSrid(IndirectPointFragment.this) == 4326 ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Retrieves the text contained in an {@link EditText} of the dialog.
     *
     * @param tag the view id of the {@link EditText} to use
     * @return the text of the EditText
     */
    public final String getEditTextValue(int tag)
    {
        EditText editText = (EditText) dialog.findViewById(tag);
        return editText.getText().toString();
    }

    /**
     * Perform some basic sanity checks on what the user has inserted.
     *
     * @return true if there are any problems with the input, false if the input is acceptable
     */
    public final boolean hasInvalidInput()
    {
        // The result is the OR of validatePoint1, validatePoint2, isNewPointPending and
        // hasLockedPoints. hasLockedPoints returns true outside modes 1, 5, 6 and 7, so
        // onConfirmClicked forwards results in every single-result mode; in the tabbed modes the
        // outcome depends on the reference points and the line items.
        return validatePoint1(false) || validatePoint2(false) || validatePoint2(false) ||
                isNewPointPending() || hasLockedPoints();
    }

    /**
     * Expand changes go to the interface's default handling; the states are read back from the
     * views in onDetach.
     */
    @Override
    public void onExpandedChanged(WindowView windowView, int state)
    {
        WindowView.WindowViewListener.super.onExpandedChanged(windowView, state);
    }

    /**
     * Restores the offset recorded in onDetach or restored from the Bundle; with 0 the view stays
     * at its top.
     */
    public final void scrollToSavedPosition()
    {
        (dialog.findViewById(R.id.irp_NSV_scroll_view)).setScrollY(scrollY);
    }
}
