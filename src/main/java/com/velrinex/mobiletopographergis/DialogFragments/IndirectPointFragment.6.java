/*
 * Drives an indirect-point dialog whose layout depends on pointMode: some modes swap the point
 * data grid for a tab pager with its own adapter, and the mode decides how many point
 * latitude/longitude views get the shared clickListener. Other methods bind the coordinate-toggle
 * and project buttons and expand or collapse the window views. Every method reads the dialog
 * field, so it must be set first; updateTabsVisibility and bindProjectButton do not check it for
 * null.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.app.a;
import androidx.viewpager.widget.ViewPager;
import com.velrinex.mobiletopographergis.CustomViews.TabLayoutViewPager;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.R;

public class IndirectPointFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener,
        WindowView.WindowViewListener, SelectObjectFragment.OnObjectSelectedListener {
    public String logTag = "IndirectPointFragment";

    /**
     * With the default 0, updateTabsVisibility shows the grid and bindPointClickListeners wires
     * only the first point's views.
     */
    public int pointMode = 0;

    public a dialog;

    public String altitudeTitle = "";

    public String heightTitle = "";

    /**
     * Replaced by a fresh adapter on each updateTabsVisibility call in a pager mode.
     */
    public CoordinateModeHelper modeHelper;

    /**
     * Remembers which pager already has the anonymous listener, so repeated updateTabsVisibility
     * calls on the same pager add no second copy.
     */
    private TabLayoutViewPager pageListenerPager;

    public View.OnClickListener clickListener;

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
            final TabLayoutViewPager viewPager = dialog.findViewById(R.id.irp_VPcontainer);

            // A new helper is built with a null argument on every call, so the pager's earlier
            // adapter is dropped.
            modeHelper = new CoordinateModeHelper(null);
            viewPager.setAdapter(modeHelper);
            if (viewPager != pageListenerPager) {
            pageListenerPager = viewPager;
            viewPager.c(new ViewPager.j() {
                @Override
                public void b(int position) {

                }

                @Override
                public void a(int pos, float positionOffset, int positionOffsetPixels) {


                }

                @Override
                public void c(int position) {
                    // Pager positions count from zero and steps from one, so position 0 sets step
                    // 1 and position 2 sets step 3.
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
            // For example, fabType 1 gives 0 and fabType 2 gives 1; the same value goes to all
            // four window views.
            int expanded = fabType != 1 ? 1 : 0;
            ((WindowView)dialog.findViewById(R.id.irp_p1_WV_window_view)).setExpanded(expanded);
            ((WindowView)dialog.findViewById(R.id.irp_p2_WV_window_view)).setExpanded(expanded);
            ((WindowView)dialog.findViewById(R.id.irp_p3_WV_window_view)).setExpanded(expanded);

            ((WindowView)dialog.findViewById(R.id.irp_div_WV_window_view)).setExpanded(expanded);
        }
    }

    public final void bindCgsButton() {
        // The button state is refreshed even when dialog is null; only the listener binding is
        // skipped.
        updateCgsButton();



        if(dialog != null)
            dialog.findViewById(R.id.irp_CGS_button).setOnClickListener(this::onToggleSridClicked);
    }

    public final void bindProjectButton() {
        // A short click confirms and a long click goes to onAddOnMapClicked, both on the same
        // view.
        dialog.findViewById(R.id.irp_FABproject).setOnClickListener(this::onConfirmClicked);
        dialog.findViewById(R.id.irp_FABproject).setOnLongClickListener(this::onAddOnMapClicked);

    }

    public final void bindPointClickListeners(){
        if(dialog != null) {
            // Modes 1, 5 and 6 skip the grid labels; mode 7 still binds them.
            if(pointMode != 1 && pointMode != 5 && pointMode != 6) {
                dialog.findViewById(R.id.irp_p_TVlat_label).setOnClickListener(clickListener);
                dialog.findViewById(R.id.irp_p_TVlon_label).setOnClickListener(clickListener);
            }

            // The first point's views are wired in every mode.
            dialog.findViewById(R.id.irp_p1_TVlat).setOnClickListener(clickListener);
            dialog.findViewById(R.id.irp_p1_TVlon).setOnClickListener(clickListener);

            // Mode 0 wires one point, modes 3, 8 and 9 wire three, and every other mode wires two.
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

}
