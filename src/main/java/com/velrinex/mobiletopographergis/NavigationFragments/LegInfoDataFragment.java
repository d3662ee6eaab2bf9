package com.velrinex.mobiletopographergis.NavigationFragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.CustomViews.ScrollingTableWithHeader;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import unnamed.AppSettings;
import unnamed.RouteDetails;
import unnamed.MapUtils;
import unnamed.RouteCalculator;
import unnamed.SlideTransition;
import unnamed.DataManager;
import unnamed.RouteLeg;

//*************************************** LegInfoDataFragment ***************************************
//
// This fragment displays the detailed route data for every leg in a table
//
// R.layout.leginfodata
//
public class LegInfoDataFragment extends Fragment {

    /**
     * Implemented by the hosting context. onLegSelected always receives the id of the shown route,
     * not the id of a single leg.
     */
    public interface LegInfoListener {
        void onLegSelected(long routeId);
        void onCancel();
    }

    public LegInfoListener listener;

    public static final String lineSeparator = System.getProperty("line.separator");

    // The id of the route
    public long routeId = -1L;
    /**
     * Set when a request for the legs is sent. It is saved and restored with the state, and a
     * restored instance skips populating the table while it is set.
     */
    public boolean pendingRequestForData = false;

    // Information for the fragment
    public RouteDetails legInfo;
    /**
     * The column format calls in populateTable read the route details passed through
     * setRouteDetails. The data callback passes them before every rebuild.
     */
    public final RouteCalculator formatter = new RouteCalculator();

    // The app settings we are using
    public AppSettings settings;

    /**
     * Only routeId is copied into a fresh Bundle. A missing id becomes -1.
     */
    public static LegInfoDataFragment newInstance(Bundle args) {
        Bundle arguments = new Bundle();
        arguments.putLong("routeId", args.getLong("routeId", -1L));
        LegInfoDataFragment fragment = new LegInfoDataFragment();
        fragment.d3(arguments);
        return fragment;
    }

    /**
     * Transitions are set only on API 21 and later. Older versions keep their defaults.
     */
    public final void configureTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Setup the transitions
            p3(new SlideTransition());
            e3(new Fade());
            f3(new Fade());
            r3(new SlideTransition());
        }
    }

    /**
     * Rebuilds the whole table: one summary row for the full route, then one row per leg, each
     * with 17 columns. Calling it again replaces the rows rather than appending, because clearRows
     * runs first.
     */
    public final void populateTable() {
        // If there is no leg data, or there is no view, do not populate the data
        if ((legInfo != null) && (u1() != null)) {
            // Setup the toolbar
            Toolbar tb = u1().findViewById(R.id.leginfodata_TBrouteheader);
            tb.setTitle(legInfo.getRoute().getLabel());

            // Clear the table
            ScrollingTableWithHeader stwh = u1().findViewById(R.id.leginfodata_STWHlegs);
            stwh.clearRows();

            // Add the first row to the table
            TableRow tr = new TableRow(N0());
            TextView tv = new TextView(N0());
            tv.setText(R.string.all);
            tr.addView(tv);
            // The TableRow gives the TextView default layout params only when it is added. A fresh
            // TextView has none, so this cast must follow addView or it yields null.
            TableRow.LayoutParams tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(N0());
            tv.setText(legInfo.getSummaryColumn2() + "");
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(N0());
            tv.setText(legInfo.getSummaryColumn3() + "");
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(N0());
            tv.setText(formatter.formatRouteColumn4());
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(N0());
            // settings.units is read without a check, so settings must already be loaded whenever
            // legInfo is set.
            tv.setText(formatter.formatRouteColumn5(N0(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(N0());
            tv.setText(formatter.formatRouteColumn6(true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(N0());
            tv.setText(formatter.formatRouteColumn7(N0(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(N0());
            tv.setText(formatter.formatRouteColumn8(N0(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(N0());
            tv.setText(formatter.formatRouteColumn9(N0(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(N0());
            tv.setText(formatter.formatRouteColumn10(N0(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(N0());
            tv.setText(formatter.formatRouteColumn11(N0(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(N0());
            tv.setText(formatter.formatRouteColumn12(N0(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(N0());
            tv.setText(formatter.formatRouteColumn13(N0(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(N0());
            tv.setText(formatter.formatRouteColumn14(N0(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(N0());
            tv.setText(formatter.formatRouteColumn15(N0(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(N0());
            tv.setText(formatter.formatRouteColumn16(N0(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(N0());
            tv.setText(formatter.formatRouteColumn17(N0(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            stwh.addRow(tr);

            // Populate the table with data
            for (int i = 0; i < legInfo.getLegCount(); i++) {
                RouteLeg l = (RouteLeg)legInfo.getLegs().get(i);
                tr = new TableRow(N0());
                tv = new TextView(N0());
                // Labels the leg as id and name, e.g. id 3 with name "Ridge" shows "[3] Ridge".
                tv.setText("[" + l.getDescriptor().getId() + "] " + l.getDescriptor().getDisplayName());
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(N0());
                tv.setText(l.getColumn2() + "");
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(N0());
                tv.setText(l.getColumn3() + "");
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(N0());
                tv.setText(formatter.formatLegColumn4(i));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(N0());
                tv.setText(formatter.formatLegColumn5(i, N0(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(N0());
                tv.setText(formatter.formatLegColumn6(i,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(N0());
                tv.setText(formatter.formatLegColumn7(i, N0(), settings.units, true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(N0());
                tv.setText(formatter.formatLegColumn8(i, N0(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(N0());
                tv.setText(formatter.formatLegColumn9(i, N0(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(N0());
                tv.setText(formatter.formatLegColumn10(i, N0(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(N0());
                tv.setText(formatter.formatLegColumn11(i, N0(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(N0());
                tv.setText(formatter.formatLegColumn12(i, N0(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(N0());
                tv.setText(formatter.formatLegColumn13(i, N0(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(N0());
                tv.setText(formatter.formatLegColumn14(i, N0(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(N0());
                tv.setText(formatter.formatLegColumn15(i, N0(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(N0());
                tv.setText(formatter.formatLegColumn16(i, N0(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(N0());
                tv.setText(formatter.formatLegColumn17(i, N0(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                stwh.addRow(tr);
            }
        }
    }

    /**
     * Does nothing when no data manager exists, and then the loading view is left as it was. The
     * request id must match the one checked in sessionCallback, or the reply is ignored.
     */
    public final void requestData(String requestID) {
        if (MyApplication.gisEngine != null) {
            pendingRequestForData = true;
            setLoadingVisible(true);
            MyApplication.gisEngine.requestSurveyLegs(requestID, routeId, true, true, true);
        }
    }

    public final void setLoadingVisible(boolean visible) {
        if (u1() != null) {
            View ll = u1().findViewById(R.id.leginfodata_LLloadorsave);
            ll.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void O1(Context context) {
        super.O1(context);

        // Unlike BlankFragment, a context without the interface is accepted. listener then stays
        // null and every call through it is skipped.
        if (context instanceof LegInfoListener) {
            listener = (LegInfoListener)context;
        }
    }

    @Override
    public View V1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.leginfodata, container, false);
    }

    @Override
    public void R1(Bundle savedInstanceState) {
        super.R1(savedInstanceState);

        o3(true);

        // The callback stays registered until W1 removes it, so replies arriving before then still
        // update the table.
        if (MyApplication.gisEngine != null) {
            MyApplication.gisEngine.addListener(sessionCallback);
        }

        // A fresh instance takes the id from its arguments. A restored one prefers the saved value
        // and falls back to the current one.
        if (savedInstanceState == null) {
            routeId = L0().getLong("routeId",-1L);
        }
        else {
            // Restore the previous state of the app
            routeId = savedInstanceState.getLong("routeId",routeId);
            pendingRequestForData = savedInstanceState.getBoolean("pendingRequestForData",pendingRequestForData);
            // Rebuilds only if no request was outstanding when the state was saved.
            if (!pendingRequestForData) {
                populateTable();
            }
        }

        // Setup the transitions
        configureTransitions();

        // Get a reference to the settings
        settings = MapUtils.loadSettings(G0());

        // G0() is cast to MainActivity whenever it is non-null, so any other host type fails here.
        if ((G0() != null) && (((MainActivity)G0()).getAnalysisToolbar() != null)) {
            ((MainActivity)G0()).getAnalysisToolbar().hide();
        }
    }

    @Override
    public void W1() {
        super.W1();
        if (MyApplication.gisEngine != null) {
            MyApplication.gisEngine.removeListener(sessionCallback);
        }
    }

    @Override
    public void Z1() {
        super.Z1();
        listener = null;
    }

    @Override
    public void m2() {
        super.m2();

        // Get the settings
        settings = MapUtils.loadSettings(N0());

        // Populate the table
        populateTable();
    }

    @Override
    public void n2(Bundle outState) {
        super.n2(outState);

        // Save the state of the fragment
        outState.putLong("routeId",routeId);
        outState.putBoolean("pendingRequestForData",pendingRequestForData);
    }

    @Override
    public void q2(View view, Bundle savedInstanceState) {
        super.q2(view, savedInstanceState);

        if (listener != null) {
            listener.onCancel();
        }

        // Detect when the back button was pushed
        u1().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction() == KeyEvent.ACTION_UP)) {
                    if (listener != null) {
                        listener.onLegSelected(legInfo.getRoute().getId());
                    }
                }

                return true;
            }
        });

        // Handle the toolbar navigation button
        setupNavigation();

        // Request for the data
        requestData("LegInfoDataFragment.RequestData");
    }

    /**
     * Replies with another request id, or with null details, are ignored. After a null reply the
     * loading view stays visible.
     */
    public final DataManager.DataCallback sessionCallback = new DataManager.DataCallback() {
        @Override
        public void onRouteDetailsReceived(RouteDetails details, String requestId) {
            if (requestId.equals("LegInfoDataFragment.RequestData")) {
                if (details != null) {
                    setLoadingVisible(false);
                    // Save the details
                    legInfo = details;

                    // Update the formatter
                    formatter.setRouteDetails(details);

                    // Form the table
                    populateTable();
                }
            }
        }
    };

    public final void setupNavigation() {
        Toolbar tb = u1().findViewById(R.id.leginfodata_TBrouteheader);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards only while I1() is true and a listener is attached.
                if (I1() && (listener != null)) {
                    listener.onLegSelected(legInfo.getRoute().getId());
                }
            }
        });
    }

    @Override
    public void P1(Fragment fragment) {
        super.P1(fragment);
    }

    @Override
    public void Y1() {
        super.Y1();
    }

    @Override
    public void h2() {
        super.h2();
    }

    @Override
    public void o2() {
        super.o2();
    }

    @Override
    public void p2() {
        super.p2();
    }
}
