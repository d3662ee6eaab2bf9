/*
 * Validates and displays the inputs of an indirect-point dialog, with up to three reference
 * points, distances and azimuths. The integer pointMode picks which inputs count. validateInputs
 * runs a per-mode chain of checks that stops at the first failure, and findErrorFieldId runs
 * similar checks for one point to pick the edit field to flag. The public text and point fields
 * hold the entered values, and refreshView writes them back into the dialog's views in a fixed
 * order. ensureLineItems sizes the list of result items for modes 1, 5, 6 and 7, and onAttach
 * stores the listener that the result callbacks go to.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.app.a;
import androidx.viewpager.widget.ViewPager;

import com.velrinex.mobiletopographergis.CustomViews.CGSButtonView;
import com.velrinex.mobiletopographergis.CustomViews.TabLayoutViewPager;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;
import unnamed.AppSettings;
import unnamed.CoordinatePoint;
import unnamed.FullPoint;
import unnamed.MapUtils;
import unnamed.Tolerance;

/**
 * State lives in public mutable fields that the validation and view methods read directly, so a
 * field changed from outside shows on the next validateInputs or refreshView call.
 */
public class IndirectPointFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener, WindowView.WindowViewListener, SelectObjectFragment.OnObjectSelectedListener {

    /**
     * Views are looked up by id in this dialog. Most methods return false or do nothing while it
     * is null, but setInputTexts has no such guard.
     */
    public a dialog;
    /**
     * First reference point; its latitude (getPhi) and longitude (getLambda) are compared with the
     * other points.
     */
    public CoordinatePoint point1;
    /**
     * Second reference point, validated in every mode from 1 to 9.
     */
    public CoordinatePoint point2;
    /**
     * Third reference point, validated only in modes 3, 8 and 9.
     */
    public CoordinatePoint point3;
    /**
     * Selects the computation, from 0 to 9. Any other value makes validateInputs return false, and
     * ensureLineItems and selectPagerTab do nothing.
     */
    public int pointMode = 0;
    // EPSG code of the coordinate system in use; 4326 is WGS84
    public int srid = 4326;
    /**
     * Supplies distanceUnit and coordinateUnit for the unit labels and conversionCode for each
     * newly created result item.
     */
    public AppSettings projection = new AppSettings();
    /**
     * Only matters with srid 4326: findErrorFieldId returns the decimal latitude field when true
     * and the degree latitude field when false.
     */
    public boolean decimalDegrees = true;
    public String distanceText = "";
    /**
     * Written into the first point's distance field by setInputTexts.
     */
    public String distanceText2 = "";
    /**
     * Written into the first point's azimuth field by setInputTexts.
     */
    public String firstAzimuthText = "";
    public String longitudeTitle = "";
    public String altitudeTitle = "";
    public String heightTitle = "";
    /**
     * Distance entered for point 2. checkPoint2DistanceEntered rejects it when it parses to NaN,
     * and setInputTexts writes it into the second point's distance field.
     */
    public String clearanceText = "";
    /**
     * Written into the second point's azimuth field by setInputTexts.
     */
    public String angleText = "";
    public String gyTitle = "";
    public String gridText = "";
    public String areaText = "";
    /**
     * Distance entered for point 3, checked only in mode 3.
     */
    public String point3Distance = "";
    /**
     * Raw list of FullPoint result items, one per solution, divider or line end; ensureLineItems
     * grows it to the size the mode needs.
     */
    public ArrayList lineItems = new ArrayList<>();
    /**
     * Stays null unless the object from c1() implements IndirectPointListener at attach time.
     */
    public IndirectPointListener listener;
    /**
     * One-based step that selectPagerTab turns into a zero-based page; for example, 3 selects page
     * 2.
     */
    public int currentStep = 1;
    /**
     * Mode 5 keeps dividerCount - 1 result items, so the default 3 gives two. It must be at least
     * 1 for that target size to be reachable.
     */
    public int dividerCount = 3;
    public View.OnClickListener clickListener;

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // The instanceof guard means an object that does not implement the interface leaves
        // listener null instead of causing a ClassCastException.
        if (c1() instanceof IndirectPointListener) {
            listener = (IndirectPointListener) c1();
        }
    }

    /**
     * Returns false when clearanceText parses to NaN, and shows a long toast only when showMessage
     * is set. findErrorFieldId passes false, so there it acts as a silent probe.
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
     * Same pattern as the point-2 distance check, but on point3Distance, with its own message.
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
        // It is only reached after both points have been
        // validated.
        if (Tolerance.isEqual(point2.getPhi(), point1.getPhi()) && Tolerance.isEqual(point2.getLambda(), point1.getLambda())) {
            // The toast is optional so the same test can report to the user during validation or
            // silently probe from findErrorFieldId.
            if (showMessage)
                MapUtils.showToastText(MyApplication.getAppContext(), R.drawable.ic_indirect, MyApplication.getAppContext().getString(R.string.p1p2equals), Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    /**
     * Dereferences point3 and point1. validateInputs calls it only after validatePoint1 and
     * validatePoint3 have both returned true.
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
     * Same latitude-and-longitude tolerance test for points 2 and 3. In validateInputs it runs
     * only after both points are validated and point 3 has been checked against point 1.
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
     * Runs the current mode's checks in order and returns at the first failure, so with
     * showMessage set at most one toast appears, for the earliest failing input. For example, mode
     * 3 with three valid, distinct points and filled first and second distances, but an empty
     * third distance, fails only at checkPoint3DistanceEntered.
     */
    public final boolean validateInputs(boolean showMessage) {
        // With no dialog there is nothing to read, so every mode fails.
        if (dialog == null) return false;
        switch (pointMode) {
            // Mode 0 needs only point 1, a distance and the first azimuth.
            case 0:
                if (!validatePoint1(showMessage)) return false;
                if (!validateDistance(showMessage)) return false;
                if (!validateFirstAzimuth(showMessage)) return false;
                return true;
            // Mode 1 needs two distinct points, the first distance and the point-2 distance.
            case 1:
                if (!validatePoint1(showMessage)) return false;
                if (!validatePoint2(showMessage)) return false;
                if (!checkPoint1DiffersFromPoint2(showMessage)) return false;
                if (!validateDistance(showMessage)) return false;
                if (!checkPoint2DistanceEntered(showMessage)) return false;
                return true;
            // Mode 2 needs two distinct points and both azimuths, but no distance.
            case 2:
                if (!validatePoint1(showMessage)) return false;
                if (!validatePoint2(showMessage)) return false;
                if (!checkPoint1DiffersFromPoint2(showMessage)) return false;
                if (!validateFirstAzimuth(showMessage)) return false;
                if (!validateSecondAzimuth(showMessage)) return false;
                return true;
            // Mode 3 needs three pairwise distinct points and all three distances. Each pair is
            // compared only after both of its points are validated.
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
            // Modes 4 and 5 need only two valid, distinct points.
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
            // Mode 6 starts with the same two-point checks as modes 4 and 5.
            case 6:
                if (!validatePoint1(showMessage)) return false;
                if (!validatePoint2(showMessage)) return false;
                if (!checkPoint1DiffersFromPoint2(showMessage)) return false;
                if (!validateDistance(showMessage) && !checkPoint2DistanceEntered(showMessage))
                    return false;
                return true;
            // Mode 7 runs the same chain as mode 1.
            case 7:
                if (!validatePoint1(showMessage)) return false;
                if (!validatePoint2(showMessage)) return false;
                if (!checkPoint1DiffersFromPoint2(showMessage)) return false;
                if (!validateDistance(showMessage)) return false;
                if (!checkPoint2DistanceEntered(showMessage)) return false;
                return true;
            // Modes 8 and 9 both need three pairwise distinct points and no distances or azimuths.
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
        // Reached only for a mode outside 0 to 9.
        return false;
    }

    /**
     * The order is: pager tab, unit labels, point field groups reset with 0, stored texts written
     * into the edit fields, then the division field refreshed with 0. setInputTexts runs after
     * clearInputs and reads dialog without a null check, so this method needs a non-null dialog.
     */
    public final void refreshView() {
        selectPagerTab();
        updateResultTexts();
        clearInputs();
        setInputTexts();
        refreshDivisionField(0);
    }

    /**
     * Labels all three point pages with unit names. The alt, h and distance labels use
     * projection.distanceUnit, and the gx, gy and gz labels use projection.coordinateUnit. It does
     * nothing while dialog is null.
     */
    public final void updateResultTexts() {
        if (dialog != null) {
            ((TextView) dialog.findViewById(R.id.irp_p1_TValtm)).setText(MapUtils.getDistanceUnitName(N0(), projection.distanceUnit));
            ((TextView) dialog.findViewById(R.id.irp_p1_TVhm)).setText(MapUtils.getDistanceUnitName(N0(), projection.distanceUnit));
            ((TextView) dialog.findViewById(R.id.irp_p1_TVgxm)).setText(MapUtils.getDistanceUnitName(N0(), projection.coordinateUnit));
            ((TextView) dialog.findViewById(R.id.irp_p1_TVgym)).setText(MapUtils.getDistanceUnitName(N0(), projection.coordinateUnit));
            ((TextView) dialog.findViewById(R.id.irp_p1_TVgzm)).setText(MapUtils.getDistanceUnitName(N0(), projection.coordinateUnit));
            ((TextView) dialog.findViewById(R.id.irp_p1_TVdistancem)).setText(MapUtils.getDistanceUnitName(N0(), projection.distanceUnit));

            ((TextView) dialog.findViewById(R.id.irp_p2_TValtm)).setText(MapUtils.getDistanceUnitName(N0(), projection.distanceUnit));
            ((TextView) dialog.findViewById(R.id.irp_p2_TVhm)).setText(MapUtils.getDistanceUnitName(N0(), projection.distanceUnit));
            ((TextView) dialog.findViewById(R.id.irp_p2_TVgxm)).setText(MapUtils.getDistanceUnitName(N0(), projection.coordinateUnit));
            ((TextView) dialog.findViewById(R.id.irp_p2_TVgym)).setText(MapUtils.getDistanceUnitName(N0(), projection.coordinateUnit));
            ((TextView) dialog.findViewById(R.id.irp_p2_TVgzm)).setText(MapUtils.getDistanceUnitName(N0(), projection.coordinateUnit));
            ((TextView) dialog.findViewById(R.id.irp_p2_TVdistancem)).setText(MapUtils.getDistanceUnitName(N0(), projection.distanceUnit));

            ((TextView) dialog.findViewById(R.id.irp_p3_TValtm)).setText(MapUtils.getDistanceUnitName(N0(), projection.distanceUnit));
            ((TextView) dialog.findViewById(R.id.irp_p3_TVhm)).setText(MapUtils.getDistanceUnitName(N0(), projection.distanceUnit));
            ((TextView) dialog.findViewById(R.id.irp_p3_TVgxm)).setText(MapUtils.getDistanceUnitName(N0(), projection.coordinateUnit));
            ((TextView) dialog.findViewById(R.id.irp_p3_TVgym)).setText(MapUtils.getDistanceUnitName(N0(), projection.coordinateUnit));
            ((TextView) dialog.findViewById(R.id.irp_p3_TVgzm)).setText(MapUtils.getDistanceUnitName(N0(), projection.coordinateUnit));
            ((TextView) dialog.findViewById(R.id.irp_p3_TVdistancem)).setText(MapUtils.getDistanceUnitName(N0(), projection.distanceUnit));
        }
    }

    /**
     * Copies five stored strings into their edit fields: distance and azimuth for points 1 and 2,
     * and distance for point 3. It assumes dialog is already set.
     */
    public final void setInputTexts() {
        ((EditText) dialog.findViewById(R.id.irp_p1_ETdistance)).setText(distanceText2);
        ((EditText) dialog.findViewById(R.id.irp_p1_ETazimuth)).setText(firstAzimuthText);
        ((EditText) dialog.findViewById(R.id.irp_p2_ETdistance)).setText(clearanceText);
        ((EditText) dialog.findViewById(R.id.irp_p2_ETazimuth)).setText(angleText);
        ((EditText) dialog.findViewById(R.id.irp_p3_ETdistance)).setText(point3Distance);
    }

    /**
     * Resets the field groups of all three points with argument 0, but only when the dialog
     * exists.
     */
    public final void clearInputs() {
        if (dialog != null) {
            updatePoint1Fields(0);
            updatePoint2Fields(0);
            updatePoint3Fields(0);
        }
    }

    /**
     * Only modes 1, 5, 6 and 7 move the pager. currentStep 0 maps to page 0 rather than -1, and
     * currentStep 2 selects page 1 with a smooth scroll.
     */
    public final void selectPagerTab() {
        if (pointMode == 1 || pointMode == 5 || pointMode == 6 || pointMode == 7) {
            if (dialog != null) {
                ViewPager pager = (TabLayoutViewPager) dialog.findViewById(R.id.irp_VPcontainer);
                pager.setCurrentItem(currentStep != 0 ? currentStep - 1 : 0, true);
            }
        }
    }

    // Returns the id of the first invalid input field of the point the given button belongs to, or 0
    public final int findErrorFieldId(int buttonId) {
        // The checks run in order: the button's own point if it is invalid, then a clash with each
        // other point that is itself valid, then the mode's distance and azimuth fields. A clash
        // is only tested against a valid point, so an unfilled other point never flags this one.
        switch (buttonId) {
            case R.id.irp_p1_BTlist:
            case R.id.irp_p1_BTmap:
                if (!validatePoint1(false)) {
                    // The coordinate system picks the returned field. With srid 4326 it is a
                    // latitude field, decimal or degree form per decimalDegrees; with any other
                    // srid it is the gx field.
                    if (srid == 4326) {
                        if (!decimalDegrees)
                            return R.id.irp_p1_ETlatdeg;
                        else
                            return R.id.irp_p1_ETlat;
                    } else {
                        return R.id.irp_p1_ETgx;
                    }
                }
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

                // These mode lists match the modes whose validateInputs chain holds the same
                // check, so a field is only flagged when the current mode uses it.
                if (!validateDistance(false) && (pointMode == 0 || pointMode == 1 || pointMode == 3 || pointMode == 6 || pointMode == 7)) {
                    return R.id.irp_p1_ETdistance;
                }
                if (!validateFirstAzimuth(false) && (pointMode == 0 || pointMode == 2)) return R.id.irp_p1_ETazimuth;
                // Breaking out of a case ends at return 0, meaning no field to flag.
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
                // For point 2, a clash with point 1 flags point 2's own field, so the field
                // returned always belongs to the pressed button's point.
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

                // The point-2 distance counts only in modes 1, 3, 6 and 7, and the second azimuth
                // only in mode 2.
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
                // For point 3, a clash with point 1 or point 2 flags point 3's own latitude or gx
                // field.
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

                // Only mode 3 uses a third distance.
                if (!checkPoint3DistanceEntered(false) && pointMode == 3) return R.id.irp_p3_ETdistance;
                break;
        }
        // Also returned for any button id not listed above.
        return 0;
    }

    // Brings the list of result items to the size the current mode needs
    public final void ensureLineItems() {
        // Only modes 1, 5, 6 and 7 keep result items; other modes leave the list untouched.
        switch (pointMode) {
            case 1:
                // Modes 1 and 6 only grow the list to two, starting at the current size, so
                // existing items keep their names and a longer list is not trimmed. For example,
                // with one item present, only the item numbered 2 is added.
                if (lineItems.size() != 2) {
                    for (int i = lineItems.size(); i < 2; i++) {
                        FullPoint item = new FullPoint();
                        item.setName(getString(R.string.solution) + " " + (i + 1));
                        // Each new item takes the projection's conversion code when it is created;
                        // items already in the list are not updated here.
                        item.updateConversion(projection.conversionCode);
                        lineItems.add(item);
                    }
                }
                break;
            case 6:
                if (lineItems.size() != 2) {
                    for (int i = lineItems.size(); i < 2; i++) {
                        FullPoint item = new FullPoint();
                        item.setName(getString(R.string.frompoint) + " " + (i + 1));
                        item.updateConversion(projection.conversionCode);
                        lineItems.add(item);
                    }
                }
                break;
            case 5:
                // Mode 5 is the only case that also shrinks, appending or removing at the end
                // until the size is dividerCount - 1. With four items and dividerCount 3 the last
                // two are removed. With one item and dividerCount 4, dividers numbered 2 and 3 are
                // added.
                if (lineItems.size() != dividerCount - 1) {
                    while (lineItems.size() != dividerCount - 1) {
                        if (lineItems.size() < dividerCount - 1) {
                            FullPoint item = new FullPoint();
                            item.setName(getString(R.string.divider) + " " + (lineItems.size() + 1));
                            item.updateConversion(projection.conversionCode);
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
                        item.updateConversion(projection.conversionCode);
                        lineItems.add(item);
                    }
                }
                break;
        }
    }

    /**
     * Does nothing unless the dialog and its button both exist. For srid 4326 the button shows the
     * WGS84 label with coordinate system 0. Any other srid shows the name MapUtils returns for
     * that srid, with system 1.
     */
    public final void updateCgsButton() {
        if (dialog != null && dialog.findViewById(R.id.irp_CGS_button) != null) {
            if (srid == 4326) {
                ((CGSButtonView) dialog.findViewById(R.id.irp_CGS_button)).setText(R.string.cwgs84);
                ((CGSButtonView) dialog.findViewById(R.id.irp_CGS_button)).setCoordSystem(0, true);
            } else {
                ((CGSButtonView) dialog.findViewById(R.id.irp_CGS_button)).setText(MapUtils.getConstellationName(N0(), srid));
                ((CGSButtonView) dialog.findViewById(R.id.irp_CGS_button)).setCoordSystem(1, true);
            }
        }
    }

    /**
     * Contract for the object stored in listener. onLinesChanged carries both the current items
     * and the deleted ones, and the item lists are raw ArrayLists.
     */
    public interface IndirectPointListener {
        void onDialogAction(int selectedLine, int action, ArrayList items, String name);

        void onLinesSelected(int selectedType, int codeType, ArrayList items);

        void onLinesChanged(int action, ArrayList items, ArrayList deleted);

    }

}
