/*
 * Collects up to three reference points with optional distances and azimuths in a dialog, and
 * turns them into either one computed point or a list of points, depending on pointMode; the
 * result goes out through IndirectPointListener. The many String fields mirror the dialog's
 * inputs: n2 writes them into a Bundle and R1 reads them back under the same keys, so a recreated
 * fragment resumes with the same entries, expanded sections, scroll position and focus. R1 also
 * builds resultPoint, point1 to point3 and, for line modes, the line items, and onShow then wires
 * the views. A reference point picked in another dialog comes back through onSelectionResult,
 * which fills the matching slot and solves again. finishSelection passes the chosen points to the
 * listener.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.app.a;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.CoordinatePoint;
import unnamed.Entity;
import unnamed.Feature;
import unnamed.FullPoint;
import unnamed.MapUtils;
import unnamed.Point2;
import unnamed.ReferencePoint;
import unnamed.Shape;
import unnamed.SurveyUnit;

public class IndirectPointFragment extends AppCompatDialogFragment implements
        DialogInterface.OnShowListener, WindowView.WindowViewListener, SelectObjectFragment.ObjectSelectListener {

    /**
     * Callback for the fragment's results; finishSelection only uses onDialogAction, always
     * passing resultCode 0 and logTag as the descriptor.
     */
    public interface IndirectPointListener {
        void onDialogAction(int resultCode, int type, ArrayList points, String descriptor);

        void onPointsPicked(int requestCode, int type, ArrayList points);

        void onLinesChanged(int slot, ArrayList points, ArrayList lines);
    }

    /**
     * Cleared in Z1 and checked in finishSelection, so results are only delivered while a listener
     * is attached.
     */
    public IndirectPointListener listener;
    public String logTag;
    public FullPoint resultPoint;
    public CoordinatePoint point1;
    public CoordinatePoint point2;
    public CoordinatePoint point3;
    /**
     * Chooses the kind of result: modes 1, 5, 6 and 7 work on lineItems, and the other modes shown
     * (0, 2, 3, 4, 8, 9) work on the single resultPoint. In modes 8 and 9, buildReferencePoints
     * keeps one entry per slot.
     */
    public int pointMode;

    public SurveyUnit survey;

    // Coordinate system id, WGS84 (4326) by default
    public int srid;
    public AppSettings projection;
    public boolean decimalDegrees;
    /**
     * Each input string below is saved and restored under a fixed Bundle key that does not always
     * match the field name (this one uses "p1Lat", distanceText uses "p1Gx"), so the key pairs in
     * n2 and R1 must be kept identical.
     */
    public String baselineText;
    public String point1LatDeg;
    public String point1LatMin;
    public String point1LatSec;
    public String point1Lon;
    public String point1LonDeg;
    public String point1LonMin;
    public String point1LonSec;
    public String point1Alt;
    public String point1Height;
    public String distanceText;
    public String heightText;
    public String elevationText;
    public String offsetText;
    public String point1Gz;
    public String distanceText2;
    public String firstAzimuthText;

    public String coordText;
    public String azimuthText;
    public String point2LatMin;
    public String lengthText;
    public String bearingOutText;
    public String distOutText;
    public String meanText;
    public String longitudeTitle;
    public String altitudeTitle;
    public String point2Height;
    public String pitchText;
    public String point2GZone;
    public String gradeText;
    public String point2Gy;
    public String heightTitle;
    public String clearanceText;
    public String angleText;

    public String bearingText;
    public String northingText;
    public String eastingText;
    public String gxTitle;
    public String point3Lon;
    public String gyTitle;
    public String point3LonMin;
    public String gridText;
    public String hText;
    public String angle2Text;
    public String point3Gx;
    public String offsetOutText;
    public String point3Gns;
    public String factorText;
    public String areaText;
    public String point3Distance;

    /**
     * Held as text rather than an int, starting at "2", and saved and restored like the other
     * inputs.
     */
    public String divDivisions;

    /**
     * Null until the dialog exists; focusView and setupPointButtons check it before touching
     * views, and R1 resets it to null on a fresh start.
     */
    public a dialog;

    /**
     * Captured from the scroll view in Z1, saved in n2, and used when the views are rebuilt in
     * onShow.
     */
    public int scrollY;
    /**
     * Sizes of the collapsible WindowView sections, all starting at 1; Z1 captures the three point
     * sections but not the division section.
     */
    public int expandedP1, expandedP2, expandedP3, expandedDiv;
    /**
     * Set when a selection starts from a particular view; a non-zero value makes onSelectionResult
     * move focus back to a related field afterwards.
     */
    public int pendingSelectionId;
    /**
     * View id waiting to get focus; 0 means none. It survives recreation, so onShow can apply
     * focus that was asked for before the dialog existed.
     */
    public int pendingSelectionIndex;
    public ArrayList<FullPoint> lineItems;
    /**
     * currentStep is a 1-based index into lineItems, so finishSelection reads
     * lineItems.get(currentStep - 1).
     */
    public int currentStep, dividerCount;

    /**
     * Sets defaults for a fresh dialog: mode 0, WGS84, decimal degrees, empty inputs, every
     * section at size 1 and solution 1.
     */
    public IndirectPointFragment() {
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
        this.dividerCount = 3;
    }

    /**
     * Records the id before trying to focus it. If the dialog is not built yet, the id stays
     * pending and onShow applies it later. After a successful requestFocus the id is reset to 0,
     * so the same focus is not applied again after a restore.
     */
    public final void focusView(int viewToFocusId) {
        this.pendingSelectionIndex = viewToFocusId;
        if (dialog != null && viewToFocusId != 0) {
            dialog.findViewById(viewToFocusId).requestFocus();
            pendingSelectionIndex = 0;
        }
    }

    /**
     * Empty or null text becomes NaN, so arithmetic on a missing value gives NaN instead of
     * failing. For example, "12.5" gives 12.5 and "" gives NaN. Text that is not numeric still
     * throws NumberFormatException from Double.valueOf.
     */
    public final double parseDouble(String input) {
        if (input == null || input.isEmpty())
            return Double.NaN;
        return Double.valueOf(input);
    }

    /**
     * Uses Integer.MAX_VALUE as the marker for empty or null text, so callers must treat that
     * value as "no entry" rather than as a real count.
     */
    public final int parseInt(String input) {
        if (input == null || input.isEmpty())
            return Integer.MAX_VALUE;
        return Integer.valueOf(input);
    }

    /**
     * Returns only points that are initialized and not out of bounds: resultPoint for single-point
     * modes, or the passing lineItems for line modes. Any mode not listed gives an empty list.
     */
    public final ArrayList<Object> getUnsavedPoints() {
        ArrayList<Object> result = new ArrayList<>();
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
     * Builds a ReferencePoint for each valid slot, leaving out the slot numbered excludeSlot (pass
     * 0 to keep all). Distances are converted to meters from the configured unit, and an invalid
     * distance or azimuth becomes NaN. In modes 8 and 9, a null is added for each missing slot so
     * that list index + 1 is always the slot number. For example, with only point2 valid, mode 8
     * gives [null, ref2, null], while mode 0 gives [ref2]. The third slot never carries an
     * azimuth.
     */
    public final ArrayList<ReferencePoint> buildReferencePoints(int excludeSlot) {
        ArrayList<ReferencePoint> references = new ArrayList<>();
        if (validatePoint1(false) && excludeSlot != 1) {
            ReferencePoint reference = new ReferencePoint(point1.getCalculator(),
                    validateDistance(false) ? MapUtils.convertToMeters(parseDouble(distanceText2), projection.distanceUnit) : Double.NaN,
                    validateFirstAzimuth(false) ? parseDouble(firstAzimuthText) : Double.NaN);
            references.add(reference);
        } else {
            // Placeholder that keeps slot positions aligned for modes 8 and 9; other modes get a
            // compacted list.
            if (pointMode == 8 || pointMode == 9) references.add(null);
        }

        if (validatePoint2(false) && excludeSlot != 2) {
            ReferencePoint reference = new ReferencePoint(point2.getCalculator(),
                    checkPoint2DistanceEntered(false) ? MapUtils.convertToMeters(parseDouble(clearanceText), projection.distanceUnit) : Double.NaN,
                    validateSecondAzimuth(false) ? parseDouble(angleText) : Double.NaN);
            references.add(reference);
        } else {
            if (pointMode == 8 || pointMode == 9) references.add(null);
        }

        if (validatePoint3(false) && excludeSlot != 3) {
            ReferencePoint reference = new ReferencePoint(point3.getCalculator(),
                    checkPoint3DistanceEntered(false) ? MapUtils.convertToMeters(parseDouble(point3Distance), projection.distanceUnit) : Double.NaN,
                    Double.NaN);
            references.add(reference);
        } else {
            if (pointMode == 8 || pointMode == 9) references.add(null);
        }
        return references;
    }

    /**
     * Reads an EditText from the current dialog, so the dialog must already be shown. Empty text
     * gives Integer.MAX_VALUE through parseInt.
     */
    public final int readIntField(int fieldId) {
        String text = ((EditText) dialog.findViewById(fieldId)).getText().toString();
        return parseInt(text);
    }

    @Override
    public void R1(Bundle savedState) {
        super.R1(savedState);
        o3(true);
        if (savedState == null) {
            survey = L0().getParcelable("survey");
            pointMode = L0().getInt("type", pointMode);
            logTag = L0().getString("contentDescriptor", logTag);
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
            dividerCount = savedState.getInt("divisions", dividerCount);
            survey = savedState.getParcelable("survey");
            pointMode = savedState.getInt("type", pointMode);
            logTag = savedState.getString("contentDescriptor", logTag);
        }

        if (survey == null) {
            B3();
        } else {
            projection = MapUtils.loadSettings(N0());
            // Keeps 4326 when decimal WGS84 was in use, and otherwise adopts the srid of the
            // loaded settings.
            if (srid != 4326) srid = projection.srid;
            if (resultPoint == null) {
                resultPoint = new FullPoint();
                resultPoint.setName(q1(R.string.surveymap_newpoint));
            }
            // Runs for new and restored points alike, so resultPoint follows the current settings'
            // srid.
            resultPoint.updateConversion(projection.srid);

            switch (pointMode) {
                case 1:
                case 5:
                case 6:
                case 7:
                    ensureLineItems();
                    break;
            }

            // New points are created with a default numbered name, and restored points get the
            // current context and settings attached again. This order ensures all three slots are
            // non-null before onShow and the solvers use them.
            if (point1 == null) {
                point1 = new CoordinatePoint(N0(), projection);
                point1.setName(q1(R.string.point) + " 1");
            } else {
                point1.setContext(N0());
                point1.setConfig(projection);
            }
            if (point2 == null) {
                point2 = new CoordinatePoint(N0(), projection);
                point2.setName(q1(R.string.point) + " 2");
            } else {
                point2.setContext(N0());
                point2.setConfig(projection);
            }
            if (point3 == null) {
                point3 = new CoordinatePoint(N0(), projection);
                point3.setName(q1(R.string.point) + " 3");
            } else {
                point3.setContext(N0());
                point3.setConfig(projection);
            }
        }
    }

    @Override
    public void Y1() {
        Dialog dialog = D3();
        if (dialog != null && k1()) {
            dialog.setDismissMessage(null);
        }
        super.Y1();
    }

    /**
     * True only in modes other than 1 and 5 when resultPoint is initialized and in bounds. Modes 6
     * and 7 can therefore report a pending point from resultPoint.
     */
    public final boolean isNewPointPending() {
        return pointMode != 1
                && pointMode != 5
                && resultPoint.isInitialized()
                && !resultPoint.isOutOfBounds();
    }

    @Override
    public void Z1() {
        super.Z1();
        listener = null;
        scrollY = dialog.findViewById(R.id.irp_NSV_scroll_view).getScrollY();
        expandedP1 = ((WindowView) dialog.findViewById(R.id.irp_p1_WV_window_view)).getSize();
        expandedP2 = ((WindowView) dialog.findViewById(R.id.irp_p2_WV_window_view)).getSize();
        expandedP3 = ((WindowView) dialog.findViewById(R.id.irp_p3_WV_window_view)).getSize();
    }

    @Override
    public void onSelectionResult(int resultCode, int requestCode, Feature feature,
                                  SurveyUnit unit, Entity entity, Shape shape, String tag) {
        if (resultCode != 0 || feature == null) {
            MapUtils.showToastText(N0(), R.drawable.ic_indirect,
                    q1(R.string.selectionofrefpointcancelled), 1);
            return;
        }
        switch (tag) {
            case "IndirectPointFragment.RefPoint1":
                Point2 p1 = (Point2) feature;
                point1.updatePoint(1,
                        p1.getLatitude(),
                        p1.getLongitude(),
                        p1.getAltitude(),
                        p1.getHeight(),
                        p1.getQuality(),
                        -1,
                        "X");
                break;
            case "IndirectPointFragment.RefPoint2":
                Point2 p2 = (Point2) feature;
                point2.updatePoint(1,
                        p2.getLatitude(),
                        p2.getLongitude(),
                        p2.getAltitude(),
                        p2.getHeight(),
                        p2.getQuality(),
                        -1,
                        "X");
                break;
            case "IndirectPointFragment.RefPoint3":
                Point2 p3 = (Point2) feature;
                point3.updatePoint(1,
                        p3.getLatitude(),
                        p3.getLongitude(),
                        p3.getAltitude(),
                        p3.getHeight(),
                        p3.getQuality(),
                        -1,
                        "X");
                break;
        }

        // After a slot changes, stale inputs are cleared before solving, and the outcome of
        // solveAndApply(true) decides whether the OK button is enabled.
        clearInputs();
        setOkEnabled(solveAndApply(true));
        // Returns focus to the field tied to the view the selection started from, if one was
        // recorded.
        if (pendingSelectionId != 0) {
            focusView(findErrorFieldId(pendingSelectionId));
        }
    }

    @Override
    public void n2(Bundle outState) {
        super.n2(outState);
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
        outState.putInt("divisions", dividerCount);
        outState.putParcelable("survey", survey);
        outState.putInt("type", pointMode);
        outState.putString("contentDescriptor", logTag);
    }

    @Override
    public void o2() {
        super.o2();
        Dialog dialog = D3();
        if (dialog != null) {
            // match parent width, wrap content height
            dialog.getWindow().setLayout(-1, -2);
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        dialog.k(-1).setOnClickListener(view -> onViewClicked(view));
        dialog.k(-1).setEnabled(false);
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
        setOkEnabled(checkAllInputs(false));
    }

    /**
     * Without a listener, nothing is delivered and B3 is not called. Mode 1 sends the one solution
     * chosen by currentStep. Modes 5 and 6 send the whole lineItems list. Mode 7 sends a pair, and
     * every other mode sends resultPoint.
     */
    public final void finishSelection() {
        ArrayList<FullPoint> points = new ArrayList<>();
        if (listener == null)
            return;
        switch (pointMode) {
            case 1:
                points.add(lineItems.get(currentStep - 1));
                break;
            case 5:
            case 6:
                listener.onDialogAction(0, pointMode, lineItems, logTag);
                B3();
                return;
            case 7:
                // the chosen solution and its successor form a pair starting at an odd number
                if (currentStep % 2 == 0)
                    currentStep = currentStep - 1;
                points.add(lineItems.get(currentStep - 1));
                points.add(lineItems.get(currentStep));
                break;
            default:
                points.add(resultPoint);
                break;
        }
        listener.onDialogAction(0, pointMode, points, logTag);
        B3();
    }

    /**
     * Attaches list and map pick handlers for all three reference slots. The division count up and
     * down buttons are wired only in mode 5, and nothing is wired before the dialog exists.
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
}
