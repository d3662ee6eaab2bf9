/*
 * Runs a dialog that collects up to three reference points, a distance and two angles, and shows a
 * point derived from them in one of ten modes held in pointMode. onCreateDialog reads pointMode to
 * pick the icon, the title and whether a back action is offered, then keeps the built AlertDialog
 * in dialog. The updatePointNFields methods copy a CoordinatePoint into its EditTexts, and
 * updateResultViews writes resultPoint into TextViews or hands off to modeHelper. Each validate
 * method returns a boolean and can also show a message. onCreateDialog must run first, because
 * every other method that finds a view does so through dialog without a null check.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import unnamed.AppSettings;
import unnamed.CoordinatePoint;
import unnamed.FullPoint;
import unnamed.MapUtils;

/**
 * Indirect point dialog fragment.
 */
public class IndirectPointFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener, WindowView
        .WindowListener, SelectObjectFragment.OnObjectSelectedListener {
    /**
     * pointMode values 0 to 3 have no constant; onCreateDialog uses them as indexes into the
     * indirecttypes array, so pointMode 2 titles the dialog with its third entry.
     */
    private static final int MIDPOINT = 4;
    private static final int DIVIDE = 5;
    private static final int EXTEND = 6;
    private static final int PARALLEL_FIRST_FORMAT = 7;
    private static final int PARALLEL_SECOND_FORMAT = 8;
    private static final int PERPENDICULAR = 9;

    /**
     * validatePoint2 and updatePoint2Fields use this without a null check, so it must be assigned
     * before either runs, and the same holds for point1 and point3.
     */
    public CoordinatePoint point2;
    public CoordinatePoint point3;
    /**
     * May be null; updateResultViews then refreshes nothing for modes 1, DIVIDE, EXTEND and
     * PARALLEL_FIRST_FORMAT.
     */
    public CoordinateModeHelper modeHelper;
    // handler to dialog UIElements
    public AlertDialog dialog;
    /**
     * An undefined resultPoint makes updateResultViews write "-" in every result field.
     */
    public FullPoint resultPoint;
    public CoordinatePoint point1;
    /**
     * Read by onCreateDialog, so it must be set before the dialog is created; a change made later
     * does not alter the title or icon already built.
     */
    public int pointMode = 0;
    /**
     * Supplies heightFormat and gridFormat, which updateResultViews uses to format the result.
     */
    public AppSettings projection = new AppSettings();
    /**
     * Affects only the result latitude and longitude: true shows decimal text and false shows
     * degrees, minutes and seconds.
     */
    public boolean decimalDegrees = true;
    public String point1LatSec = "";
    /**
     * Parsed by validateDistance.
     */
    public String distanceText2 = "";
    public String firstAzimuthText = "";
    public String altitudeTitle = "";
    public String heightTitle = "";
    public String clearanceText = "";
    /**
     * This field, not one named for the second azimuth, is what validateSecondAzimuth parses.
     */
    public String angleText = "";
    public String gyTitle = "";
    public String gridText = "";
    public String areaText = "";

    /**
     * Returns true only when point1 is defined and reports no error; otherwise it returns false,
     * and it shows the define1rp message only if throwMessage is set, so a caller can test
     * silently.
     */
    public final boolean validatePoint1(boolean throwMessage) {
        if (point1.isDefined() && !point1.hasError()) {
            return true;
        }
        if (throwMessage) {
            MapUtils.showMessage(MyApplication.getAppContext(), R.drawable.ic_indirect,
                    MyApplication.getAppContext().getString(R.string.define1rp), 1);
        }
        return false;
    }

    /**
     * Same rule as validatePoint1, applied to point2 and using the define2rp message.
     */
    public final boolean validatePoint2(boolean throwMessage) {
        if (point2.isDefined() && !point2.hasError()) {
            return true;
        }
        if (throwMessage) {
            MapUtils.showMessage(MyApplication.getAppContext(), R.drawable.ic_indirect,
                    MyApplication.getAppContext().getString(R.string.define2rp), 1);
        }
        return false;
    }

    /**
     * Modes 1, DIVIDE, EXTEND and PARALLEL_FIRST_FORMAT take the modeHelper branch; every other
     * mode fills seven TextViews. For example, pointMode 4 writes lat, lon, alt, height, gx, gy
     * and gz, while pointMode 5 only calls modeHelper.refresh().
     */
    public final void updateResultViews() {
        if (pointMode != 1 && pointMode != DIVIDE && pointMode != EXTEND && pointMode != PARALLEL_FIRST_FORMAT) {
            // Each field is written on every call, with "-" when the result is undefined, so a
            // value left from an earlier result never stays on screen.
            if (decimalDegrees) {
                ((TextView) dialog.findViewById(R.id.irp_p_TVlat)).setText(resultPoint.isUndefined() ? "-" : resultPoint
                        .getLatitudeDecimal(true));
            } else {
                ((TextView) dialog.findViewById(R.id.irp_p_TVlat)).setText(resultPoint.isUndefined() ? "-" : resultPoint
                        .getLatitudeDms());
            }

            if (decimalDegrees) {
                ((TextView) dialog.findViewById(R.id.irp_p_TVlon)).setText(resultPoint.isUndefined() ? "-" : resultPoint
                        .getLongitudeDecimal(true));
            } else {
                ((TextView) dialog.findViewById(R.id.irp_p_TVlon)).setText(resultPoint.isUndefined() ? "-" : resultPoint
                        .getLongitudeDms());
            }
            ((TextView) dialog.findViewById(R.id.irp_p_TValt)).setText(resultPoint.isUndefined() ? "-" : resultPoint
                        .formatAltitude(MyApplication.getAppContext(), projection.heightFormat, true));
            ((TextView) dialog.findViewById(R.id.irp_p_TVheight)).setText(resultPoint.isUndefined() ? "-" : resultPoint
                    .formatHeight(MyApplication.getAppContext(), projection.heightFormat, true));
            ((TextView) dialog.findViewById(R.id.irp_p_TVgx)).setText(resultPoint.isUndefined() ? "-" : resultPoint
                    .formatGridX(MyApplication.getAppContext(), projection.gridFormat, true));
            ((TextView) dialog.findViewById(R.id.irp_p_TVgy)).setText(resultPoint.isUndefined() ? "-" : resultPoint
                    .formatGridY(MyApplication.getAppContext(), projection.gridFormat, true));
            ((TextView) dialog.findViewById(R.id.irp_p_TVgz)).setText(resultPoint.isUndefined() ? "-" : resultPoint
                    .formatGridZ(MyApplication.getAppContext(), projection.gridFormat, true));
        } else if (modeHelper != null) {
            // these modes show their result through the helper's views
            modeHelper.refresh();
        }
    }

    /**
     * Same rule as validatePoint1, applied to point3 and using the define3rp message.
     */
    public final boolean validatePoint3(boolean throwMessage) {
        if (point3.isDefined() && !point3.hasError()) {
            return true;
        }
        if (throwMessage) {
            MapUtils.showMessage(MyApplication.getAppContext(), R.drawable.ic_indirect,
                    MyApplication.getAppContext().getString(R.string.define3rp), 1);
        }
        return false;
    }

    /**
     * Returns its argument unchanged, so it can be wrapped around a validation result; when dialog
     * is still null the call only returns the value.
     */
    public final boolean setOkEnabled(boolean enabled) {
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        }
        return enabled;
    }

    /**
     * Any text for which parseDouble gives NaN counts as missing; every other value, including a
     * negative one, passes.
     */
    public final boolean validateFirstAzimuth(boolean throwMessage) {
        if (!Double.isNaN(parseDouble(firstAzimuthText))) {
            return true;
        }
        if (throwMessage) {
            MapUtils.showMessage(MyApplication.getAppContext(), R.drawable.ic_indirect,
                    MyApplication.getAppContext().getString(R.string.insert1azimuth), 1);
        }
        return false;
    }

    /**
     * Update Point_1 fields in indirect reference point dialog
     * @param editText id of the field being edited, which is left unchanged
     */
    public final void updatePoint1Fields(int editText) {
        // Skipping the field whose id equals editText keeps the text the user is typing from being
        // replaced, which would also move the cursor, because EditText.setText resets the
        // selection; an id that matches none of these fields refreshes all of them.
        if (editText != R.id.irp_p1_ETlat) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETlat)).setText(point1.getLatitudeText());
        }
        if (editText != R.id.irp_p1_ETlatdeg) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETlatdeg)).setText(point1.getLatitudeDegrees());
        }
        if (editText != R.id.irp_p1_ETlatmin) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETlatmin)).setText(point1.getLatitudeMinutes());
        }
        if (editText != R.id.irp_p1_ETlatsec) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETlatsec)).setText(point1.getLatitudeSeconds());
        }

        // The decimal longitude and its degree, minute and second parts are all rewritten from the
        // same point, so the two forms stay in agreement.
        if (editText != R.id.irp_p1_ETlon) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETlon)).setText(point1.getLongitudeText());
        }
        if (editText != R.id.irp_p1_ETlondeg) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETlondeg)).setText(point1.getLongitudeDegrees());
        }
        if (editText != R.id.irp_p1_ETlonmin) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETlonmin)).setText(point1.getLongitudeMinutes());
        }
        if (editText != R.id.irp_p1_ETlonsec) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETlonsec)).setText(point1.getLongitudeSeconds());
        }

        if (editText != R.id.irp_p1_ETalt) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETalt)).setText(point1.getAltitudeText());
        }
        if (editText != R.id.irp_p1_ETheight) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETheight)).setText(point1.getHeightText());
        }

        // The grid fields are written in the order x, zone, hemisphere, y, z, each taken from
        // point1.
        if (editText != R.id.irp_p1_ETgx) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETgx)).setText(point1.getGridXText());
        }

        if (editText != R.id.irp_p1_ETgzone) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETgzone)).setText(point1.getGridZone());
        }

        if (editText != R.id.irp_p1_ETgns) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETgns)).setText(point1.getGridHemisphere());
        }

        if (editText != R.id.irp_p1_ETgy) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETgy)).setText(point1.getGridYText());
        }
        if (editText != R.id.irp_p1_ETgz) {
            ((EditText) dialog.findViewById(R.id.irp_p1_ETgz)).setText(point1.getGridZText());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(G0());
        // Both arrays are loaded for every mode; indirecttypes needs at least four entries for
        // modes 0 to 3, and paralleltypes needs two for modes 7 and 8.
        String[] indirectPoints = getResources().getStringArray(R.array.indirecttypes);
        String[] parallelPoints = getResources().getStringArray(R.array.paralleltypes);
        // A pointMode outside 0 to 9 matches no case, so the builder gets neither icon nor title
        // from this switch.
        switch (pointMode) {
            case 0:
            case 1:
            case 2:
            case 3:
                builder.f(R.drawable.ic_indirect_color);
                builder.v(q1(R.string.indirectfrom) + indirectPoints[pointMode]);
                break;
            case MIDPOINT:
                builder.f(R.drawable.ic_midpoint_color);
                builder.u(R.string.midpoint);
                break;
            case DIVIDE:
                builder.f(R.drawable.ic_divide_color);
                builder.u(R.string.divide);
                break;
            case EXTEND:
                builder.f(R.drawable.ic_extend_color);
                builder.u(R.string.extend);
                break;
            case PARALLEL_FIRST_FORMAT:
                builder.f(R.drawable.ic_parallel_color);
                builder.v(q1(R.string.parallelfrom) + parallelPoints[0]);
                break;
            case PARALLEL_SECOND_FORMAT:
                builder.f(R.drawable.ic_parallel_color);
                builder.v(q1(R.string.parallelfrom) + parallelPoints[1]);
                break;
            case PERPENDICULAR:
                builder.f(R.drawable.ic_perpendicular_color);
                builder.u(R.string.perpendicular);
                break;
        }

        // The update methods look up their EditTexts and TextViews inside the dialog built with
        // this layout.
        builder.w(R.layout.inidirect_reference_point);
        // Add action buttons
        builder.p(R.string.ok, null);
        // The lambda forwards the dialog and the button index to onCancelClicked.
        builder.k(R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which));

        // only these modes offer a way back
        if (pointMode == 0 || pointMode == 1 || pointMode == 2 ||
                pointMode == 3 || pointMode == PARALLEL_FIRST_FORMAT || pointMode ==
                PARALLEL_SECOND_FORMAT) {
            // Modes MIDPOINT, DIVIDE, EXTEND and PERPENDICULAR skip this call, so their dialogs
            // carry no onNegativeClicked handler.
            builder.m(R.string.back, (dialog, which) -> onNegativeClicked(dialog, which));
        }
        // From here on, the update methods and setOkEnabled can reach the views; before this, the
        // update methods would fail on the null dialog.
        dialog = builder.a();
        // A tap outside the dialog does not dismiss it, so the values entered are not lost to a
        // stray touch.
        dialog.setCanceledOnTouchOutside(false);
        // This fragment's onShow runs once the dialog is displayed.
        dialog.setOnShowListener(this);

        // report the BACK key to the listener
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // Checking ACTION_UP reports each BACK press once rather than on both key down and
                // key up, and the null check skips the report when no listener is attached.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)
                        && getListener(IndirectPointFragment.this) != null) {
                    // The code -3, the current phase and the log tag go to the listener with no
                    // data object.
                    getListener(IndirectPointFragment.this).onDialogResult(-3, getPhase
                            (IndirectPointFragment.this), null, getLogTag(IndirectPointFragment.this));
                }
                // Returning false leaves the key unconsumed, so the dialog still handles BACK in
                // its usual way after the listener has been told.
                return false;
            }
        });
        return dialog;
    }

    /**
     * Same NaN rule as validateFirstAzimuth, applied to distanceText2 and using the
     * insert1distance message.
     */
    public final boolean validateDistance(boolean throwMessage) {
        if (!Double.isNaN(parseDouble(distanceText2))) {
            return true;
        }
        if (throwMessage) {
            MapUtils.showMessage(MyApplication.getAppContext(), R.drawable.ic_indirect,
                    MyApplication.getAppContext().getString(R.string.insert1distance), 1);
        }
        return false;
    }

    /**
     * Mirrors updatePoint1Fields for point2 and the irp_p2_ fields, leaving out the one whose id
     * equals editText.
     */
    public final void updatePoint2Fields(int editText) {
        if (editText != R.id.irp_p2_ETlat) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETlat)).setText(point2.getLatitudeText());
        }
        if (editText != R.id.irp_p2_ETlatdeg) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETlatdeg)).setText(point2.getLatitudeDegrees());
        }
        if (editText != R.id.irp_p2_ETlatmin) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETlatmin)).setText(point2.getLatitudeMinutes());
        }
        if (editText != R.id.irp_p2_ETlatsec) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETlatsec)).setText(point2.getLatitudeSeconds());
        }

        if (editText != R.id.irp_p2_ETlon) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETlon)).setText(point2.getLongitudeText());
        }
        if (editText != R.id.irp_p2_ETlondeg) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETlondeg)).setText(point2.getLongitudeDegrees());
        }
        if (editText != R.id.irp_p2_ETlonmin) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETlonmin)).setText(point2.getLongitudeMinutes());
        }
        if (editText != R.id.irp_p2_ETlonsec) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETlonsec)).setText(point2.getLongitudeSeconds());
        }

        if (editText != R.id.irp_p2_ETalt) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETalt)).setText(point2.getAltitudeText());
        }
        if (editText != R.id.irp_p2_ETheight) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETheight)).setText(point2.getHeightText());
        }

        if (editText != R.id.irp_p2_ETgx) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETgx)).setText(point2.getGridXText());
        }

        if (editText != R.id.irp_p2_ETgzone) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETgzone)).setText(point2.getGridZone());
        }

        if (editText != R.id.irp_p2_ETgns) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETgns)).setText(point2.getGridHemisphere());
        }

        if (editText != R.id.irp_p2_ETgy) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETgy)).setText(point2.getGridYText());
        }
        if (editText != R.id.irp_p2_ETgz) {
            ((EditText) dialog.findViewById(R.id.irp_p2_ETgz)).setText(point2.getGridZText());
        }
    }

    /**
     * Same NaN rule as validateFirstAzimuth, applied to angleText and using the insert2azimuth
     * message.
     */
    public final boolean validateSecondAzimuth(boolean throwMessage) {
        if (!Double.isNaN(parseDouble(angleText))) {
            return true;
        }
        if (throwMessage) {
            MapUtils.showMessage(MyApplication.getAppContext(), R.drawable.ic_indirect,
                    MyApplication.getAppContext().getString(R.string.insert2azimuth), 1);
        }
        return false;
    }

    /**
     * Mirrors updatePoint1Fields for point3 and the irp_p3_ fields, leaving out the one whose id
     * equals editText.
     */
    public final void updatePoint3Fields(int editText) {
        if (editText != R.id.irp_p3_ETlat) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETlat)).setText(point3.getLatitudeText());
        }
        if (editText != R.id.irp_p3_ETlatdeg) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETlatdeg)).setText(point3.getLatitudeDegrees());
        }
        if (editText != R.id.irp_p3_ETlatmin) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETlatmin)).setText(point3.getLatitudeMinutes());
        }
        if (editText != R.id.irp_p3_ETlatsec) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETlatsec)).setText(point3.getLatitudeSeconds());
        }

        if (editText != R.id.irp_p3_ETlon) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETlon)).setText(point3.getLongitudeText());
        }
        if (editText != R.id.irp_p3_ETlondeg) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETlondeg)).setText(point3.getLongitudeDegrees());
        }
        if (editText != R.id.irp_p3_ETlonmin) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETlonmin)).setText(point3.getLongitudeMinutes());
        }
        if (editText != R.id.irp_p3_ETlonsec) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETlonsec)).setText(point3.getLongitudeSeconds());
        }

        if (editText != R.id.irp_p3_ETalt) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETalt)).setText(point3.getAltitudeText());
        }
        if (editText != R.id.irp_p3_ETheight) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETheight)).setText(point3.getHeightText());
        }

        if (editText != R.id.irp_p3_ETgx) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETgx)).setText(point3.getGridXText());
        }

        if (editText != R.id.irp_p3_ETgzone) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETgzone)).setText(point3.getGridZone());
        }

        if (editText != R.id.irp_p3_ETgns) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETgns)).setText(point3.getGridHemisphere());
        }

        if (editText != R.id.irp_p3_ETgy) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETgy)).setText(point3.getGridYText());
        }
        if (editText != R.id.irp_p3_ETgz) {
            ((EditText) dialog.findViewById(R.id.irp_p3_ETgz)).setText(point3.getGridZText());
        }
    }
}
