/*
 * Shows a route's statistics as a scrolling table: one totals row for the whole route, then one
 * row per leg. The data moves in this order: onViewCreated sends a details request to
 * MyApplication.gisEngine under a fixed tag. The registered sessionCallback receives the reply and
 * stores it in legInfo and the formatter. populateTable then rebuilds every row from those two.
 * The route id comes from the arguments, or from saved state after recreation. Leaving through the
 * back key or the toolbar arrow reports a route id to the host through LegInfoListener.
 */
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
import unnamed.Feature;
import unnamed.MapUtils;
import unnamed.RouteCalculator;
import android.transition.Slide;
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
     * Host callbacks. onLegSelected gets the route id when the user leaves through the back key or
     * the toolbar navigation button. onCancel is called every time this fragment's view is
     * created.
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
     * Set true whenever a details request is sent. It is saved with the instance state, and a
     * restored true value makes onCreate skip its populateTable call.
     */
    public boolean pendingRequestForData = false;

    // Information for the fragment
    public RouteDetails legInfo;
    /**
     * Formats the totals (methods without an index) and each leg's values (methods taking the leg
     * index) from the details given to setRouteDetails. The callback sets it in the same step as
     * legInfo, so whenever legInfo is non-null the formatter holds the same details.
     */
    public final RouteCalculator formatter = new RouteCalculator();

    // The app settings we are using
    public AppSettings settings;

    /**
     * Copies only routeId from the given bundle into fresh arguments, defaulting to -1 when the
     * key is absent. Any other keys in args are dropped.
     */
    public static LegInfoDataFragment newInstance(Bundle args) {
        Bundle arguments = new Bundle();
        arguments.putLong("routeId", args.getLong("routeId", -1L));
        LegInfoDataFragment fragment = new LegInfoDataFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The transition setters are only called on API 21 (Lollipop) and above; on older devices the
     * fragment uses no custom transitions.
     */
    public final void configureTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Setup the transitions
            setReenterTransition(new Slide());
            setEnterTransition(new Fade());
            setExitTransition(new Fade());
            setReturnTransition(new Slide());
        }
    }

    /**
     * Rebuilds the whole table from legInfo and formatter. The guard makes it safe to call from
     * onCreate, onResume and the data callback, whichever comes first. Both the totals row and
     * each leg row hold 17 cells in the same column order, so totals line up under the per-leg
     * values.
     */
    public final void populateTable() {
        // If there is no leg data, or there is no view, do not populate the data
        if ((legInfo != null) && (getView() != null)) {
            // Setup the toolbar
            Toolbar tb = getView().findViewById(R.id.leginfodata_TBrouteheader);
            // The toolbar title is the route's label, refreshed on every rebuild.
            tb.setTitle(legInfo.getRoute().getLabel());

            // Clear the table
            ScrollingTableWithHeader stwh = getView().findViewById(R.id.leginfodata_STWHlegs);
            // Clearing first keeps repeated calls (onResume followed by the data reply, for
            // example) from appending duplicate rows.
            stwh.clearRows();

            // Add the first row to the table
            TableRow tr = new TableRow(getContext());
            TextView tv = new TextView(getContext());
            // The first cell of the totals row is the localized "all" string, which marks it apart
            // from the leg rows below.
            tv.setText(R.string.all);
            tr.addView(tv);
            // A TextView only has TableRow.LayoutParams after addView has given it the row's
            // default params, which is why each gravity is set after the add and not before.
            TableRow.LayoutParams tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(getContext());
            // Concatenating with "" passes a String. Passing the bare int to setText would make it
            // look the count up as a string resource id.
            tv.setText(legInfo.getMeaspointCount() + "");
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(getContext());
            tv.setText(legInfo.getRefpointCount() + "");
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(getContext());
            // These formatter calls take no leg index, so they format the route-wide figures.
            // settings.units chooses the unit system for distances, lengths, heights and
            // velocities.
            tv.setText(formatter.formatDuration());
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(getContext());
            tv.setText(formatter.formatDistance(getContext(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(getContext());
            tv.setText(formatter.formatAzimuth(true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(getContext());
            tv.setText(formatter.formatLength(getContext(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(getContext());
            tv.setText(formatter.formatHeightStart(getContext(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(getContext());
            tv.setText(formatter.formatHeightEnd(getContext(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(getContext());
            tv.setText(formatter.formatHeightDiff(getContext(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(getContext());
            tv.setText(formatter.formatHeightMin(getContext(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(getContext());
            tv.setText(formatter.formatHeightMax(getContext(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(getContext());
            tv.setText(formatter.formatHeightAverage(getContext(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(getContext());
            tv.setText(formatter.formatHeightRange(getContext(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(getContext());
            tv.setText(formatter.formatVelocityMin(getContext(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(getContext());
            tv.setText(formatter.formatVelocityMax(getContext(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            tv = new TextView(getContext());
            tv.setText(formatter.formatVelocityAverage(getContext(), settings.units, true));
            tr.addView(tv);
            tp = (TableRow.LayoutParams)tv.getLayoutParams();
            tp.gravity = Gravity.CENTER_HORIZONTAL;
            stwh.addRow(tr);

            // Populate the table with data
            for (int i = 0; i < legInfo.getLegCount(); i++) {
                // Leg rows use index i both to read the leg and to ask the formatter for its
                // values, so legs and formatted figures must keep the same order.
                RouteLeg l = (RouteLeg)legInfo.getLegs().get(i);
                tr = new TableRow(getContext());
                tv = new TextView(getContext());
                // The label cell shows the leg id in brackets before its label; for example, id 7
                // labelled North reads "[7] North".
                tv.setText("[" + l.getLeg().getId() + "] " + l.getLeg().getLabel());
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(getContext());
                tv.setText(l.getMeasPointCount() + "");
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(getContext());
                tv.setText(l.getRefPointCount() + "");
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(getContext());
                tv.setText(formatter.formatLegDuration(i));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(getContext());
                tv.setText(formatter.formatLegDistance(i, getContext(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(getContext());
                tv.setText(formatter.formatLegAzimuth(i,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(getContext());
                tv.setText(formatter.formatLegLength(i, getContext(), settings.units, true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(getContext());
                tv.setText(formatter.formatLegHeightStart(i, getContext(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(getContext());
                tv.setText(formatter.formatLegHeightEnd(i, getContext(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(getContext());
                tv.setText(formatter.formatLegHeightDiff(i, getContext(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(getContext());
                tv.setText(formatter.formatLegHeightMin(i, getContext(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(getContext());
                tv.setText(formatter.formatLegHeightMax(i, getContext(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(getContext());
                tv.setText(formatter.formatLegHeightAverage(i, getContext(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(getContext());
                tv.setText(formatter.formatLegHeightRange(i, getContext(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(getContext());
                tv.setText(formatter.formatLegVelocityMin(i, getContext(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(getContext());
                tv.setText(formatter.formatLegVelocityMax(i, getContext(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                tv = new TextView(getContext());
                tv.setText(formatter.formatLegVelocityAverage(i, getContext(), settings.units,true));
                tr.addView(tv);
                tp = (TableRow.LayoutParams)tv.getLayoutParams();
                tp.gravity = Gravity.CENTER_HORIZONTAL;
                stwh.addRow(tr);
            }
        }
    }

    /**
     * requestID becomes the tag that sessionCallback checks, so it must match the string tested
     * there. When gisEngine is null nothing is sent, the pending flag stays as it was, and the
     * loading panel is not shown.
     */
    public final void requestData(String requestID) {
        if (MyApplication.gisEngine != null) {
            pendingRequestForData = true;
            setLoadingVisible(true);
            MyApplication.gisEngine.requestRouteDetails(requestID, routeId, true, true, true);
        }
    }

    /**
     * Does nothing when the view does not exist.
     */
    public final void setLoadingVisible(boolean visible) {
        if (getView() != null) {
            View ll = getView().findViewById(R.id.leginfodata_LLloadorsave);
            ll.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Unlike BlankFragment, a host without the interface is accepted; listener then stays null
        // and every callback to it is skipped.
        if (context instanceof LegInfoListener) {
            listener = (LegInfoListener)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.leginfodata, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the instance retained, legInfo, formatter and the pending flag survive a
        // configuration change without being reloaded.
        setRetainInstance(true);

        // The callback stays registered until onDestroy removes it, so replies arriving before then still
        // update the table.
        if (MyApplication.gisEngine != null) {
            MyApplication.gisEngine.addListener(sessionCallback);
        }

        if (savedInstanceState == null) {
            // getArguments() is expected to be set by newInstance; routeId stays -1 when the key
            // is missing.
            routeId = getArguments().getLong("routeId",-1L);
        }
        else {
            // Restore the previous state of the app
            routeId = savedInstanceState.getLong("routeId",routeId);
            pendingRequestForData = savedInstanceState.getBoolean("pendingRequestForData",pendingRequestForData);
            // onCreate runs before onCreateView, so getView() is still null here and populateTable
            // returns without drawing. The table appears later from onResume or the data reply.
            if (!pendingRequestForData) {
                populateTable();
            }
        }

        // Setup the transitions
        configureTransitions();

        // Get a reference to the settings
        settings = MapUtils.loadSettings(getActivity());

        // getActivity() is cast to MainActivity whenever it is non-null, so any other host type fails here.
        if ((getActivity() != null) && (((MainActivity)getActivity()).getSupportActionBar() != null)) {
            ((MainActivity)getActivity()).getSupportActionBar().hide();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (MyApplication.gisEngine != null) {
            // Removing the callback here balances the addListener call in onCreate, so the engine
            // stops calling into this fragment once it is destroyed.
            MyApplication.gisEngine.removeListener(sessionCallback);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host reference means the back key and toolbar handlers stop forwarding once
        // detached.
        listener = null;
    }

    @Override
    public void onResume() {
        // Settings are reread on each resume and the table is redrawn, so a unit change made
        // elsewhere shows up when the user returns. Before data has arrived, legInfo is null and
        // the redraw does nothing.
        super.onResume();

        // Get the settings
        settings = MapUtils.loadSettings(getContext());

        // Populate the table
        populateTable();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the state of the fragment
        outState.putLong("routeId",routeId);
        // The pending flag is saved together with routeId so that onCreate can restore both.
        outState.putBoolean("pendingRequestForData",pendingRequestForData);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (listener != null) {
            // The host hears onCancel on every view creation, including recreation after a
            // configuration change.
            listener.onCancel();
        }

        // Detect when the back button was pushed
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of BACK is acted on. The id sent is the loaded route's id, or
                // routeId while no details have arrived.
                if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction() == KeyEvent.ACTION_UP)) {
                    if (listener != null) {
                        listener.onLegSelected((legInfo != null) ? legInfo.getRoute().getId() : routeId);
                    }
                    // Returning true consumes the BACK release; the matching BACK press still
                    // returns false.
                    return true;
                }

                return false;
            }
        });

        // Handle the toolbar navigation button
        setupNavigation();

        // Request for the data
        requestData("LegInfoDataFragment.RequestData");
    }

    /**
     * Replies carrying any other tag, or null details, are ignored. In that case the loading panel
     * stays visible and the table is not redrawn. The status argument is not consulted.
     */
    public final DataManager.DataCallback sessionCallback = new DataManager.DataCallback() {
        @Override
        public void onRouteDetailsLoaded(int status, Feature route, RouteDetails details, String tag) {
            if (tag.equals("LegInfoDataFragment.RequestData")) {
                if (details != null) {
                    // The loading panel is hidden first, and legInfo and formatter are stored
                    // before populateTable, which reads both.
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
        // getView() is used directly, so this must only run once the view exists, as it does from
        // onViewCreated.
        Toolbar tb = getView().findViewById(R.id.leginfodata_TBrouteheader);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards only while isAdded() is true and a listener is attached.
                if (isAdded() && (listener != null)) {
                    // Same id choice as the back key: the loaded route's id if details exist,
                    // otherwise routeId.
                    listener.onLegSelected((legInfo != null) ? legInfo.getRoute().getId() : routeId);
                }
            }
        });
    }

    /**
     * These lifecycle overrides only call through to Fragment, so their behavior is the framework
     * default.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
