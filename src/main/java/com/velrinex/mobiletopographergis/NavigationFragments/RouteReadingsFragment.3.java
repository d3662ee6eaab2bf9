/*
 * Sets up the route readings screen's controls and answers the callback from the record-selection
 * dialog. Each bottom-bar button and each toolbar menu item sends its tap to one of the fragment's
 * static helpers, and most of them call tintButton on the matching bottom-bar button first. Menu
 * items do anything only when I1() returns true. Three confirmation dialogs protect clearing the
 * route's points, deleting a leg and deleting a reading, and each one keeps OK disabled until the
 * user ticks the checkbox in the iam_sure layout. The selection callback either starts adding a
 * new leg or stores the chosen leg in pendingParent before it opens point entry.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.DialogFragments.AddLegFragment;
import com.velrinex.mobiletopographergis.DialogFragments.CollectGnssReadingsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetPointWithAltitudeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectRecordFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import unnamed.Feature;
import unnamed.RouteDetails;
import unnamed.MapUtils;
import unnamed.Leg;
import unnamed.Reading;
import unnamed.DataManager;
import unnamed.RouteLeg;

/**
 * Implements several dialog listener interfaces so that those dialogs can report back to this
 * fragment. onRecordSelected acts only on the keyboard-input tag and ignores any other tag.
 */
public class RouteReadingsFragment extends Fragment implements SelectRecordFragment.RecordSelectionListener, GetPointWithAltitudeFragment.PointListener, AddLegFragment.LegAddedListener, CollectGnssReadingsFragment.ReadingsCallback, ExportFileTypeFragment.ExportListener, GetImportParametersFragment.ImportParametersListener {

    /**
     * The route whose readings this screen handles. The clear handlers, onRecordSelected and the
     * confirmation dialogs all read it without a null check, so it must be set before any of them
     * runs.
     */
    public RouteDetails route;
    public RecyclerView readingsRecycler;
    
    /**
     * Holds the leg picked for keyboard point entry. It is set when a real leg is selected and
     * reset to null when the selection is cancelled.
     */
    public Leg pendingParent = null;
    public int pendingRequestCode = 0;
    
    /**
     * <p>Attach the click and long-click actions of each button in the bottom bar.</p>
     */
    public final void setupBottomBarButtons() {
        // Each bottom-bar button follows the same pattern. A click passes the button itself, with
        // true, to tintButton and then runs one follow-up step. A long click shows the
        // button's content description as a toast.
        u1().findViewById(R.id.routereadings_bb_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteReadingsFragment fragment = RouteReadingsFragment.this;
                // The bottom-bar save and the toolbar save item both end in refreshUi, but only
                // this button calls tintButton before it.
                fragment.tintButton((ImageButton) fragment.u1().findViewById(R.id.routereadings_bb_save), true);
                RouteReadingsFragment.refreshUi(RouteReadingsFragment.this);
            }
        });
        
        u1().findViewById(R.id.routereadings_bb_save).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.save, true, v.getContentDescription().toString(), 1);
                return true;
            }
        });

        u1().findViewById(R.id.routereadings_bb_load).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteReadingsFragment fragment = RouteReadingsFragment.this;
                // Tints the load button, then calls refreshSummary. This is the same helper the
                // toolbar load item calls, except that the menu item does no tinting.
                fragment.tintButton((ImageButton) fragment.u1().findViewById(R.id.routereadings_bb_load), true);
                RouteReadingsFragment.refreshSummary(RouteReadingsFragment.this);
            }
        });
        
        u1().findViewById(R.id.routereadings_bb_load).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.load_list, true, v.getContentDescription().toString(), 1);
                return true;
            }
        });

        u1().findViewById(R.id.routereadings_bb_clear).setOnClickListener(new View.OnClickListener() { // Clear all points
            @Override
            public void onClick(View v) {
                // With zero readings the tap shows the no-points toast and skips tintButton
                // entirely. For example, a new empty route gets only the clearmeaspointsnopoints
                // message.
                if (route.getReadingCount() != 0) {
                    RouteReadingsFragment fragment = RouteReadingsFragment.this;
                    fragment.tintButton((ImageButton) fragment.u1().findViewById(R.id.routereadings_bb_clear), true);
                    // The bottom-bar clear calls refreshRoute here. The toolbar clear item instead
                    // calls setLoading with the route's needsRecalculation() result, so the two
                    // entry points do not end in the same helper.
                    RouteReadingsFragment.refreshRoute(RouteReadingsFragment.this);
                }
                else MapUtils.showToastMessage(RouteReadingsFragment.this.N0(), R.drawable.point_icon2, R.string.clearmeaspointsnopoints, 1);
            }
        });
        
        u1().findViewById(R.id.routereadings_bb_clear).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.clear_list, true, v.getContentDescription().toString(), 1);
                return true;
            }
        });

        u1().findViewById(R.id.routereadings_bb_keyboard).setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
                RouteReadingsFragment fragment = RouteReadingsFragment.this;
                fragment.tintButton((ImageButton) fragment.u1().findViewById(R.id.routereadings_bb_keyboard), true);
                // The keyboard button and the toolbar keyboard item both tint this button and then
                // call refreshList.
                RouteReadingsFragment.refreshList(RouteReadingsFragment.this);
            }
        });
        
        u1().findViewById(R.id.routereadings_bb_keyboard).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.keyboard, true, v.getContentDescription().toString(), 1);
                return true;
            }
        });

        u1().findViewById(R.id.routereadings_bb_satellite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteReadingsFragment fragment = RouteReadingsFragment.this;
                fragment.tintButton((ImageButton) fragment.u1().findViewById(R.id.routereadings_bb_satellite), true);
                // The satellite button and its menu item share the same tint-then-refreshHeader
                // sequence.
                RouteReadingsFragment.refreshHeader(RouteReadingsFragment.this);
            }
        });
        
        u1().findViewById(R.id.routereadings_bb_satellite).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.satellite, true, v.getContentDescription().toString(), 1);
                return true;
            }
        });

        // Unlike the other buttons, import skips tintButton and goes straight to its
        // follow-up step.
        u1().findViewById(R.id.routereadings_bb_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteReadingsFragment.refreshFooter(RouteReadingsFragment.this);
            }
        });

        u1().findViewById(R.id.routereadings_bb_import).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.ic_import, true, v.getContentDescription().toString(), 1);
                return true;
            }
        });

        u1().findViewById(R.id.routereadings_bb_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteReadingsFragment fragment = RouteReadingsFragment.this;
                fragment.tintButton((ImageButton) fragment.u1().findViewById(R.id.routereadings_bb_export), true);
                // This export button tints itself before it calls refreshCounts, while the toolbar
                // export item calls refreshCounts without tinting.
                RouteReadingsFragment.refreshCounts(RouteReadingsFragment.this);
            }
        });

        u1().findViewById(R.id.routereadings_bb_export).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapUtils.showToast(v.getContext(), R.drawable.export, true, v.getContentDescription().toString(), 1);
                return true;
            }
        });
    }
    
    /**
     * <p>Attach the actions for each menu item in the toolbar menu.</p>
     */
    public final void setupToolbarMenu() {
        // Items are looked up under the area_readings ids on this toolbar's menu. If one is
        // absent, findItem gives null and the listener call that follows throws, so the menu must
        // already contain all seven items.
        Menu menu = ((Toolbar)u1().findViewById(R.id.route_readings_TBrouteheader)).getMenu();

        menu.findItem(R.id.area_readings_action_load).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every menu handler acts only when I1() returns true. It returns true in both
                // cases, so the click counts as handled even when nothing ran.
                if (RouteReadingsFragment.this.I1()) RouteReadingsFragment.refreshSummary(RouteReadingsFragment.this);
                return true;
            }
        });

        menu.findItem(R.id.area_readings_action_save).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (RouteReadingsFragment.this.I1()) RouteReadingsFragment.refreshUi(RouteReadingsFragment.this);
                return true;
            }
        });

        menu.findItem(R.id.area_readings_action_clear).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (RouteReadingsFragment.this.I1()) {
                    // This is the same empty-route check as the bottom-bar clear. It only runs
                    // after the I1() check has passed, so both conditions must hold before
                    // tintButton is called.
                    if (route.getReadingCount() != 0) {
                        RouteReadingsFragment fragment = RouteReadingsFragment.this;
                        fragment.tintButton((ImageButton) fragment.u1().findViewById(R.id.routereadings_bb_clear), true);
                        // The route's needsRecalculation() answer is passed through to setLoading
                        // as its second argument.
                        RouteReadingsFragment.setLoading(fragment, fragment.route.needsRecalculation());
                    }
                    else MapUtils.showToastMessage(RouteReadingsFragment.this.N0(), R.drawable.point_icon2, R.string.clearmeaspointsnopoints, 1);
                }
                return true;
            }
        });

        menu.findItem(R.id.area_readings_action_keyboard).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { // Add point using keyboard input
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (RouteReadingsFragment.this.I1()) {
                    RouteReadingsFragment fragment = RouteReadingsFragment.this;
                    // Tints the bottom-bar keyboard button even though the tap came from the menu,
                    // which keeps the bar in step with the menu action.
                    fragment.tintButton((ImageButton) fragment.u1().findViewById(R.id.routereadings_bb_keyboard), true);
                    RouteReadingsFragment.refreshList(RouteReadingsFragment.this);
                }
                return true;
            }
        });

        menu.findItem(R.id.area_readings_action_satellite).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (RouteReadingsFragment.this.I1()) {
                    RouteReadingsFragment fragment = RouteReadingsFragment.this;
                    fragment.tintButton((ImageButton) fragment.u1().findViewById(R.id.routereadings_bb_satellite), true);
                    RouteReadingsFragment.refreshHeader(RouteReadingsFragment.this);
                }
                return true;
            }
        });

        menu.findItem(R.id.area_readings_action_import).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Import from the menu matches the bottom-bar import: it calls refreshFooter with
                // no tinting.
                if (RouteReadingsFragment.this.I1()) RouteReadingsFragment.refreshFooter(RouteReadingsFragment.this);
                return true;
            }
        });

        menu.findItem(R.id.area_readings_action_export).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Unlike the bottom-bar export, this path does not tint the export button.
                if (RouteReadingsFragment.this.I1()) RouteReadingsFragment.refreshCounts(RouteReadingsFragment.this);
                return true;
            }
        });
    }
        
    @Override
    public void Z1() {
        // The superclass call runs first, then the ProgressListener reference is dropped.
        super.Z1();
        listener = null;
    }
    
    /**
     * Set to null by Z1, so it can be null from that point on.
     */
    public ProgressListener listener;

    /**
     * <p>Asks the user to confirm clearing the measurement points of the current route.</p>
     *
     * @param recalculate Selects which confirmation text is shown.
     */
    public final void showClearConfirmation(final boolean recalculate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(N0());
        builder.f(R.drawable.point_icon_color);
        builder.u(R.string.clearmeaspoints);
        builder.w(R.layout.iam_sure);
        
        // If MyApplication.dataManager is null, the OK action here does nothing.
        builder.p(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DataManager dataManager = MyApplication.dataManager;
                if (dataManager != null) {
                    // The snapshot is keyed by this fixed tag string together with the current
                    // route's id.
                    dataManager.saveRouteSnapshot("RouteReadingsFragment.ClearRouteContents", route.getRouteId());
                }
            }
        });
        builder.k(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { 
                // Cancel passes -2 to handleRequestCodeFor. The Back-key handler below passes the
                // same code, so both ways of leaving are handled alike.
                RouteReadingsFragment.handleRequestCodeFor(RouteReadingsFragment.this, -2);
            }
        });
        final AlertDialog dialog = builder.a();
        dialog.setCanceledOnTouchOutside(false);    // Enforce user to either click OK or Cancel
        // The text, checkbox and button are set up in onShow, because the dialog's own views and
        // buttons can be looked up once it is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override 
            public void onShow(DialogInterface iface) {
                ((TextView) dialog.findViewById(R.id.iam_sure_textview)).setText(recalculate ? R.string.clearmeaspointsconfirmation : R.string.clearmeaspointsconfirmationnocalculation);
                ((CheckBox) dialog.findViewById(R.id.iam_sure_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override 
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // OK's enabled state follows the checkbox. Ticking it enables OK, and
                        // unticking it disables OK again.
                        dialog.k(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
                    }
                });
                // OK starts disabled each time the dialog appears, so a single tap cannot confirm
                // the clear before the box is ticked.
                dialog.k(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Checking for ACTION_UP means one Back press triggers the cancel code once, not
                // once for key-down and again for key-up.
                if((keyCode ==  KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) RouteReadingsFragment.handleRequestCodeFor(RouteReadingsFragment.this, -2);
                // Returning false leaves the key event unconsumed, so normal Back handling still
                // goes ahead after the cancel code runs.
                return false;
            }                    
        });
        dialog.show();
    }

    @Override
    public void onRecordSelected(Feature feature, String tag) {
        // tag must not be null, because equals is called on it. Results carrying any other tag
        // fall through and nothing happens.
        if (tag.equals("RouteReadingsFragment.SelectParentLeg.ForKeyboardInput")) {
            if (feature != null) {
                // An id of -1 asks for a new leg to be added first
                if (feature.getId() == -1L) {
                    // Passes the route's id and name, true, and a ViaKeyboard tag to the new
                    // AddLegFragment. pendingParent is left unchanged on this path.
                    AddLegFragment.newInstance(route.getRouteId(), route.getRouteName(), true, "RouteReadingsFragment.AddLegFragment.ViaKeyboard").O3(M0(), "AddLegFragment");
                } else {
                    // The cast assumes every non-sentinel feature sent with this tag is a Leg. Any
                    // other type would throw ClassCastException.
                    pendingParent = (Leg) feature;
                    // Opens point entry only after the chosen leg has been stored, passing NaN for
                    // all four numeric arguments and the enterpoint string as its title text.
                    GetPointWithAltitudeFragment.newInstance(Double.NaN, Double.NaN, Double.NaN, Double.NaN, false, q1(R.string.enterpoint), "RouteReadingsFragment.GetPointWithAltitude").O3(M0(), "GetPointWithAltitudeFragment");
                }
            } else {
                pendingParent = null;
                MapUtils.showToastMessage(N0(), R.drawable.legs, R.string.routereadings_gettingparentlegcancelled, 1);
                // A null feature means the user cancelled the selection. The fragment clears the
                // stored leg, shows a toast, and finishes the pending action with -1.
                finishPendingAction(-1);
            }
        }
    }
    
    /**
     * Uses the same checkbox-gated dialog as showClearConfirmation, but for one leg. recalculate
     * chooses between the two confirmation texts.
     */
    public final void showDeleteLegConfirmation(final RouteLeg leg, final boolean recalculate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(N0());
        builder.f(R.drawable.legs_color);
        builder.u(R.string.deleteleg);
        builder.w(R.layout.iam_sure);
        
        builder.p(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // On OK, the leg's getLeg() value goes to applySelection, but only when
                // MyApplication.dataManager exists.
                if (MyApplication.dataManager != null) RouteReadingsFragment.applySelection(RouteReadingsFragment.this, leg.getLeg());
            }
        });
        
        builder.k(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { 
                // Cancel and Back both show legdeletioncancelled. Cancel uses the point_icon2 icon
                // and Back uses the legs icon.
                MapUtils.showToastMessage(RouteReadingsFragment.this.N0(), R.drawable.point_icon2, R.string.legdeletioncancelled, 1);
            }
        });
        
        final AlertDialog dialog = builder.a();
        dialog.setCanceledOnTouchOutside(false);    // Enforce user to either click OK or Cancel
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override 
            public void onShow(DialogInterface iface) {
                ((TextView) dialog.findViewById(R.id.iam_sure_textview)).setText(recalculate ? R.string.deletelegconfirmation : R.string.deletelegconfirmationnocalculation);
                ((CheckBox) dialog.findViewById(R.id.iam_sure_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override 
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // As in the clear dialog, the checkbox state directly drives whether OK is
                        // enabled.
                        dialog.k(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
                    }
                });
                // Resets OK to disabled on every show, so the user must tick the box again for
                // each deletion.
                dialog.k(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only key-up of Back shows the toast. Returning false lets Back handling continue
                // as usual.
                if((keyCode ==  KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) MapUtils.showToastMessage(RouteReadingsFragment.this.N0(), R.drawable.legs, R.string.legdeletioncancelled, 1);
                return false;
            }                    
        });
        
        dialog.show();
    }

    /**
     * Works like the leg-deletion dialog but targets a single reading, with recalculate choosing
     * the wording.
     */
    public final void showDeleteMeasPointConfirmation(final Reading reading, final boolean recalculate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(N0());
        builder.f(R.drawable.point_icon_color);
        builder.u(R.string.deletemeaspoint);
        builder.w(R.layout.iam_sure);
        
        builder.p(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // On OK, the reading is passed to showReading, but only when
                // MyApplication.dataManager is not null.
                if (MyApplication.dataManager != null) RouteReadingsFragment.showReading(RouteReadingsFragment.this, reading);
            }
        });
        
        builder.k(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { 
                // The Cancel button and the Back key show the same measpointdeletioncancelled
                // toast with the same icon.
                MapUtils.showToastMessage(RouteReadingsFragment.this.N0(), R.drawable.point_icon2, R.string.measpointdeletioncancelled, 1);
            }
        });
        
        final AlertDialog dialog = builder.a();
        dialog.setCanceledOnTouchOutside(false);    // Enforce user to either click OK or Cancel
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override 
            public void onShow(DialogInterface iface) {
                ((TextView) dialog.findViewById(R.id.iam_sure_textview)).setText(recalculate ? R.string.deletemeaspointconfirmation : R.string.deletemeaspointconfirmationnocalculation);
                ((CheckBox) dialog.findViewById(R.id.iam_sure_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override 
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        dialog.k(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
                    }
                });
                // OK starts disabled, so confirming a deletion always needs the checkbox ticked
                // first.
                dialog.k(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The ACTION_UP check limits this to one toast per Back press.
                if((keyCode ==  KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) MapUtils.showToastMessage(RouteReadingsFragment.this.N0(), R.drawable.point_icon2, R.string.measpointdeletioncancelled, 1);
                return false;
            }                    
        });
        
        dialog.show();
    }
        
}
