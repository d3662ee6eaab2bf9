/*
 * Sets which input rows of a point-entry dialog are visible, based on three pieces of shared
 * state: the coordinate reference id srid, the pointMode number and the decimalDegrees flag. The
 * fragment holds up to three CoordinatePoint inputs. updateFieldVisibility shows either
 * latitude/longitude rows or grid x/y/z rows for each point, shows or hides the second and third
 * point blocks by mode, and picks distance and azimuth rows per mode. onShow runs it once the
 * dialog is displayed, so later changes to srid, pointMode or decimalDegrees take effect only when
 * updateFieldVisibility is called again.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.R;
import unnamed.CoordinatePoint;

/**
 * Acts as the dialog's show listener and also takes the window-view and object-selection listener
 * roles from the two listener interfaces it implements.
 */
public class IndirectPointFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener,
        WindowView.WindowViewListener,
        SelectObjectFragment.OnObjectSelectedListener {

    /**
     * point1 is read whenever srid is not 4326. point2 is also read when pointMode is not 0, and
     * point3 only in modes 3, 8 and 9. In those cases the matching point must be non-null because
     * its hasZone and hasNorthSouth are called.
     */
    public CoordinatePoint point1, point2, point3;
    /**
     * Every view lookup goes through this field, and updateFieldVisibility does nothing while it
     * is null.
     */
    public AlertDialog dialog;
    /**
     * Used only in modes 1, 5, 6 and 7, where it receives the srid instead of the header rows
     * being toggled here. A null helper is skipped.
     */
    public CoordinateModeHelper modeHelper;
    /**
     * srid starts at 4326, so a fresh fragment shows latitude/longitude rows. pointMode starts at
     * 0, which shows only the first point block, with both its distance and azimuth rows.
     */
    public int srid = 4326, pointMode = 0;
    /**
     * Only matters while srid is 4326: true shows the dec edit rows for each point's latitude and
     * longitude, false shows the sex rows instead.
     */
    public boolean decimalDegrees = true;
    public String altitudeTitle = "", heightTitle = "", areaText = "";

    // SRID 4326 (WGS84) shows latitude/longitude fields, any other SRID shows grid coordinate fields
    public final void updateFieldVisibility() {
        // The early return keeps findViewById from being called on a dialog that has not been
        // assigned yet.
        if (dialog == null)
            return;
        // In these four modes the header's latitude/longitude/altitude versus grid rows are handed
        // to modeHelper through setSrid rather than toggled directly below.
        if (pointMode == 1 || pointMode == 5 || pointMode == 6 || pointMode == 7) {
            if (modeHelper != null)
                modeHelper.setSrid(srid);
        } else {
            // In the header, the latitude and longitude labels are clickable only while they are
            // shown, that is when srid is 4326. Altitude goes with them, and the gx/gy/gz rows
            // take the opposite state.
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
        // The first point block is always present and follows the same 4326 split as the header,
        // with decimalDegrees choosing between the two lat/lon edit layouts. For example, srid
        // 4326 with decimalDegrees false shows ETlatsex and ETlonsex and hides the dec rows and
        // all grid rows.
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
        // The && short-circuit keeps point1.hasZone from being called when srid is 4326, so point1
        // may be null only in that case. For other srids, the zone and north/south edits appear
        // only when the point reports having them.
        dialog.findViewById(R.id.irp_p1_ETgzone).setVisibility(srid != 4326 && point1.hasZone() ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_ETgns).setVisibility(srid != 4326 && point1.hasNorthSouth() ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_TVgy).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_LL_ETgy).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_TVgz).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_LL_ETgz).setVisibility(srid != 4326 ? View.VISIBLE : View.GONE);
        // Distance rows are hidden in modes 2, 4, 5, 8 and 9 and shown in every other mode, for
        // example 0, 1, 3, 6 and 7.
        dialog.findViewById(R.id.irp_p1_TVdistance).setVisibility(pointMode == 2 || pointMode == 4 ||
                pointMode == 5 || pointMode == 8 || pointMode == 9 ? View.GONE : View.VISIBLE);
        dialog.findViewById(R.id.irp_p1_TVdistancem).setVisibility(pointMode == 2 || pointMode == 4 ||
                pointMode == 5 || pointMode == 8 || pointMode == 9 ? View.GONE : View.VISIBLE);
        dialog.findViewById(R.id.irp_p1_LL_ETdistance).setVisibility(pointMode == 2 || pointMode == 4 ||
                pointMode == 5 || pointMode == 8 || pointMode == 9 ? View.GONE : View.VISIBLE);
        // The first point's azimuth shows only in modes 0 and 2, so mode 0 gives one point with
        // distance and azimuth.
        dialog.findViewById(R.id.irp_p1_TVazimuth).setVisibility(pointMode == 0 || pointMode == 2 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.irp_p1_LL_ETazimuth).setVisibility(pointMode == 0 || pointMode == 2 ? View.VISIBLE : View.GONE);
        // Every mode except 0 uses a second point block. Its rows follow the same rules as
        // point1's but read point2's zone and north/south flags, so point2 must be non-null in
        // those modes when srid is not 4326.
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
            dialog.findViewById(R.id.irp_p2_ETgzone).setVisibility(srid != 4326 && point2.hasZone() ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_ETgns).setVisibility(srid != 4326 && point2.hasNorthSouth() ? View.VISIBLE : View.GONE);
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
            // Unlike the first point, point2's azimuth row shows only in mode 2. Mode 2 therefore
            // shows azimuth on both points and distance on neither.
            dialog.findViewById(R.id.irp_p2_TVazimuth).setVisibility(pointMode == 2 ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p2_LL_ETazimuth).setVisibility(pointMode == 2 ? View.VISIBLE : View.GONE);
        } else
            dialog.findViewById(R.id.irp_p2_WV_window_view).setVisibility(View.GONE);
        // The third point block appears only in modes 3, 8 and 9, and it has no azimuth row. Its
        // distance row shows only in mode 3, so mode 3 shows distances on all three points, while
        // 8 and 9 show three points with no distance or azimuth rows at all.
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
            // As with the other blocks, point3 must be non-null here when srid is not 4326,
            // because hasZone and hasNorthSouth are called on it.
            dialog.findViewById(R.id.irp_p3_ETgzone).setVisibility(srid != 4326 && point3.hasZone() ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.irp_p3_ETgns).setVisibility(srid != 4326 && point3.hasNorthSouth() ? View.VISIBLE : View.GONE);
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
     * Runs after the dialog is displayed, so the layout views exist when they are looked up. It
     * ignores dialogInterface and relies on the dialog field already pointing at the shown dialog;
     * otherwise the early return skips all toggling.
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        updateFieldVisibility();
    }

}
