/*
 * Holds the input state of a dialog that builds indirect points from up to three reference points
 * and a division section, and sets which of these sections the dialog shows. Each point's input is
 * kept as strings: degrees, minutes and seconds, easting, northing and zone, altitude, distance,
 * bearing, height and elevation. pointMode drives updateWindowViews, which titles the collapsible
 * WindowView sections, restores their expanded state and hides the sections the mode does not use.
 * Static get, set and call methods expose the fields and instance helpers to code outside the
 * instance; each setter returns the value it stores. Any method that touches a view needs
 * alertDialog to have been built first.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;
import unnamed.AppSettings;
import unnamed.MapUtils;
import unnamed.CoordinatePoint;
import unnamed.AnimatedLayoutTransition;

/**
 * Acts as a dialog fragment and also as the listener for its own WindowView sections.
 * updateWindowViews passes this instance to each visible section through setWindowViewListener.
 * The class also declares the show-listener and object-selection listener interfaces.
 */
public class IndirectPointFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener,
        WindowView.WindowViewListener, SelectObjectFragment.OnObjectSelectedListener {

    /**
     * The three CoordinatePoint references default to null and are read only through getPoint1,
     * getPoint2 and getPoint3. Callers must allow for null until something assigns them.
     */
    public CoordinatePoint point2;
    public CoordinatePoint point3;
    public IndirectPointListener listener;
    public AlertDialog alertDialog;
    public CoordinatePoint point1;
    /**
     * Selects the dialog layout. The shown code branches on 0 (the default), 3, 5, 6, 7, 8 and 9,
     * and on any value above 0.
     */
    public int pointMode = 0;
    public String logTag = "IndirectPointFragment";
    /**
     * Defaults to 4326, the EPSG code for WGS 84 latitude and longitude. It is read through
     * getSrid.
     */
    public int srid = 4326;
    public AppSettings projection = new AppSettings();
    /**
     * Starts as true and is read through isDecimalDegrees. Nothing shown here changes it.
     */
    public boolean decimalDegrees = true;

    /**
     * The text fields all start as an empty string rather than null. A read returns null only if a
     * setter has stored null.
     */
    public String pointName = "";

    /**
     * The first point's fields are split into degree, minute and second parts for latitude and
     * longitude, and also hold easting, northing, zone and survey values. Points 2 and 3 repeat
     * the same set.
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

    /**
     * The division section keeps its own distance, bearing, grid and offset text.
     * updateWindowViews shows this section only in mode 5.
     */
    public String divDistance = "";
    public String divBearing = "";
    public String divEasting = "";
    public String divNorthing = "";
    public String divZone = "";
    public String divAltitude = "";
    public String divOffset = "";

    /**
     * The number of divisions is held here as text. divisionCount holds a separate int, and
     * setDivDivisions changes only this string.
     */
    public String divDivisions = "2";

    /**
     * Each value is passed to WindowView.setExpanded whenever updateWindowViews runs, so it
     * decides the open or closed state of a section when the views are refreshed. All four start
     * at 1.
     */
    public int expandedP1 = 1;
    public int expandedP2 = 1;
    public int expandedP3 = 1;
    public int expandedDiv = 1;

    /**
     * A flag that outside code reads and writes only through isBusy and setBusy. Nothing in this
     * class checks it.
     */
    public boolean busy = false;

    /**
     * A raw list that is shared by reference. getLineItems returns this same object, so changes
     * made by a caller show up here, and this is the list type the listener callbacks carry.
     */
    public ArrayList lineItems = new ArrayList<>();

    /**
     * Starts at 1 and is read and written only through getCurrentStep and setCurrentStep.
     */
    public int currentStep = 1;
    /**
     * Starts at 3. refreshDivisionField turns it into text for the division EditText, for example
     * "" + 3 gives "3".
     */
    public int divisionCount = 3;

    /**
     * Callbacks a host implements to receive dialog results and line-selection changes. Every list
     * argument is a raw ArrayList, so element types are not checked at compile time.
     */
    public interface IndirectPointListener {
        /**
         * Delivers the current point mode, an int code, the line items and a result string in one
         * call.
         */
        void onDialogAction(int pointMode, int fragmentCode, ArrayList lineItems, String resultText);

        void onLinesSelected(int actionCode, int phaseCode, ArrayList lineItems);

        /**
         * Reports one list of items that stay selected and one list of items that were removed,
         * under a single action code.
         */
        void onLinesChanged(int actionCode, ArrayList selectedItems, ArrayList removedItems);
    }

    /**
     * Gives the scroll container an AnimatedLayoutTransition so that adding, removing or hiding
     * child views inside it is animated. alertDialog is dereferenced without a check, so call this
     * only after the dialog has been built and the container id exists in its layout.
     */
    public final void applyLayoutTransition() {
        AnimatedLayoutTransition animatedLayoutTransition = new AnimatedLayoutTransition();
        ViewGroup container = (ViewGroup) alertDialog.findViewById(R.id.irp_LL_scroll_container);
        container.setLayoutTransition(animatedLayoutTransition);
    }

    /**
     * Returns at once while alertDialog is null, so calling it before the dialog exists does
     * nothing. It first sets section titles by mode, then applies expanded state and visibility
     * for each section. It only ever sets GONE and never VISIBLE, so a section hidden by an
     * earlier call stays hidden after a later call.
     */
    public final void updateWindowViews() {
        if (alertDialog != null) {
            switch (this.pointMode) {
                // Mode 6 titles the first two sections as baselines 1 and 2, with the number
                // passed as a format argument to the string resource. Modes not listed keep
                // whatever titles the layout gives.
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
                // Mode 9 repeats the reference-line titles and gives the third section the
                // perpendicular-line title instead of the parallel one.
                case 9:
                    ((WindowView) alertDialog.findViewById(R.id.irp_p1_WV_window_view))
                            .setTitle(getString(R.string.referenceline, 1));
                    ((WindowView) alertDialog.findViewById(R.id.irp_p2_WV_window_view))
                            .setTitle(getString(R.string.referenceline, 2));
                    ((WindowView) alertDialog.findViewById(R.id.irp_p3_WV_window_view))
                            .setTitle(getString(R.string.perpendicularlinefrom));
                    break;
                // Modes 0, 3 and 5, and any other value, change no titles here.
                default:
                    break;
            }
            ((WindowView) alertDialog.findViewById(R.id.irp_p1_WV_window_view)).setExpanded(expandedP1);
            ((WindowView) alertDialog.findViewById(R.id.irp_p1_WV_window_view)).setWindowViewListener(this);

            // The second section is used by every mode above 0. In mode 0 it is hidden and only
            // the first section remains active.
            if (pointMode > 0) {
                ((WindowView) alertDialog.findViewById(R.id.irp_p2_WV_window_view)).setExpanded(expandedP2);
                ((WindowView) alertDialog.findViewById(R.id.irp_p2_WV_window_view)).setWindowViewListener(this);
            } else {
                alertDialog.findViewById(R.id.irp_p2_WV_window_view).setVisibility(View.GONE);
            }

            // Only modes 3, 8 and 9 use a third point. For example, mode 5 hides the third
            // section, while mode 9 expands it and listens to it.
            if (pointMode == 3 || pointMode == 8 || pointMode == 9) {
                ((WindowView) alertDialog.findViewById(R.id.irp_p3_WV_window_view)).setExpanded(expandedP3);
                ((WindowView) alertDialog.findViewById(R.id.irp_p3_WV_window_view)).setWindowViewListener(this);
            } else {
                alertDialog.findViewById(R.id.irp_p3_WV_window_view).setVisibility(View.GONE);
            }

            // The division section belongs to mode 5 alone. Mode 5 thus shows the first section,
            // the second section and the division section.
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

    /**
     * Static setters store the value on the given fragment and return that same value, so a call
     * can be used inside an expression the way a plain assignment can.
     */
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

    /**
     * Forwards the index to the instance's updatePoint3Fields and returns nothing.
     */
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

    /**
     * Returns null until the dialog has been assigned. Code that uses the result with findViewById
     * must allow for that.
     */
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
     * Forwards the view id to the instance's getEditTextValue and returns its string unchanged.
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
     * The clicked view is ignored. Every view wired to this handler leads to the same
     * finishSelection call.
     */
    private void onViewClicked(View view) {
        finishSelection();
    }

    /**
     * Returns the listener that receives dialog results; it is null until something assigns it.
     */
    public static IndirectPointListener getListener(IndirectPointFragment fragment) {
        return fragment.listener;
    }

    public static String getP2Zone(IndirectPointFragment fragment) {
        return fragment.p2Zone;
    }

    public static String getDivAltitude(IndirectPointFragment fragment) {
        return fragment.divAltitude;
    }

    /**
     * Gives outside code the same mode value that updateWindowViews branches on.
     */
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
     * Forwards the flag to solveAndApply and passes its boolean result back unchanged.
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

    /**
     * Passes the requested state to setOkEnabled and returns whatever that method returns.
     */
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

    /**
     * Runs the instance's updateResultViews with no arguments.
     */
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
     * Changes only the stored step number. Nothing here refreshes the views in response.
     */
    public static int setCurrentStep(IndirectPointFragment fragment, int step) {
        fragment.currentStep = step;
        return step;
    }

    public static int getDivisionCount(IndirectPointFragment fragment) {
        return fragment.divisionCount;
    }

    public static String setP1LatMin(IndirectPointFragment fragment, String value) {
        fragment.p1LatMin = value;
        return value;
    }

    public static String getP2Bearing(IndirectPointFragment fragment) {
        return fragment.p2Bearing;
    }

    /**
     * Stores the int count only. The division EditText shows the new value after
     * refreshDivisionField runs with an id other than that field's.
     */
    public static int setDivisionCount(IndirectPointFragment fragment, int count) {
        fragment.divisionCount = count;
        return count;
    }

    public static String getP1LatSec(IndirectPointFragment fragment) {
        return fragment.p1LatSec;
    }

    public static String setP2Bearing(IndirectPointFragment fragment, String value) {
        fragment.p2Bearing = value;
        return value;
    }

    /**
     * Forwards the view id to readIntField and returns its int result.
     */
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
     * Handles a long press by showing an icon message with the add-on-map drawable and the
     * project-points-on-map text. It returns true, which tells Android the long click was
     * consumed, so no normal click follows it.
     */
    private boolean onAddOnMapLongClicked(View view) {
        MapUtils.showIconMessage(N0(), R.drawable.add_on_map,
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
     * Reads the busy flag; setBusy writes it and returns the new value.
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

    /**
     * Forwards the id of the view that caused the change, so refreshDivisionField can tell whether
     * it came from the division field.
     */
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

    /**
     * Calls selectPagerTab on the instance with no arguments.
     */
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

    /**
     * Runs ensureLineItems on the given fragment.
     */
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
     * Returns the live list itself, not a copy, so adding or removing items through the result
     * changes this fragment's lineItems.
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

    /**
     * Returns the AppSettings instance created when the field was initialised. No method shown
     * here replaces it.
     */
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

    /**
     * Forwards the index to updatePoint1Fields, matching the wrappers for points 2 and 3.
     */
    public static void callUpdatePoint1Fields(IndirectPointFragment fragment, int index) {
        fragment.updatePoint1Fields(index);
    }

    /**
     * Writes divisionCount into the division EditText unless the change came from that same field,
     * so text the user is typing there is not replaced. For example, with divisionId equal to
     * irp_div_ETdiv nothing happens; with any other id and the default count the field shows "3".
     * The write needs alertDialog and the field to exist.
     */
    public final void refreshDivisionField(int divisionId) {
        if (divisionId != R.id.irp_div_ETdiv) {
            ((EditText) alertDialog.findViewById(R.id.irp_div_ETdiv)).setText("" + divisionCount);
        }
    }

    /**
     * Adds nothing to the superclass start step. Section layout is set by updateWindowViews, not
     * here.
     */
    @Override
    public void onStart() {
        super.onStart();
    }
}
