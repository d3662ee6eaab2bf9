/*
 * Shows a dialog that smooths a route leg by leg and then stores the result. When the dialog is
 * shown, it copies the passed route, empties each leg's reference points in the copy and starts
 * one background task per leg in parallel. Each task refills its leg from the leg's measured
 * points and merges neighbours that lie closer than about 1.4 m. Progress and completion update
 * counters and progress bars on the UI thread; once the last leg finishes without a cancel, the
 * copy goes to the GIS engine for storing, and the engine's callback for that request reports to
 * the parent fragment and closes the dialog. Cancel and Back report -2 and set a flag that keeps
 * still-running tasks from triggering the store.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import unnamed.DataManager;
import unnamed.Reading;
import unnamed.Route;
import unnamed.RouteDetails;
import unnamed.RouteLeg;

public class CalculateRouteFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener {

	/**
	 * Route passed in through the arguments; the smoothing works on a copy, and this object's
	 * route is what the listener receives on cancel.
	 */
	private RouteDetails route;

	/**
	 * Working copy built in onShow whose legs' reference points the tasks refill; it is the object
	 * sent for storing. It stays null until the dialog first shows with at least one leg, which
	 * also keeps a later onShow from starting the tasks again.
	 */
	private RouteDetails smoothedRoute;

	/**
	 * The AlertDialog built in onCreateDialog; every progress and summary helper looks up its
	 * views through it.
	 */
	private AlertDialog dialog;

    /**
     * Parent fragment that receives the outcome; set in onAttach and cleared in onDetach, so each
     * call on it is null-checked.
     */
    private RouteCalculationListener listener;

    /**
     * Read from the arguments and carried across saved state together with the content descriptor.
     */
    private int useHeight = 1;
    /**
     * Passed back unchanged with every result so the caller can tell which request finished.
     */
    private String contentDescriptor = "CalculateRouteFragment";

    /**
     * Number of leg tasks that have finished; completion is detected when it equals the leg count.
     */
    private int legsProcessed = 0;

    /**
     * Advanced once per progress publication from any task and shown against the route's
     * measured-point count.
     */
    private int readingsProcessed = 0;

    /**
     * Set when the user cancels while tasks are still running, so the last finishing task does not
     * store the route.
     */
    private boolean cancelled = false;

    /**
     * Count of running tasks, raised in onPreExecute and lowered in onPostExecute; both run on the
     * UI thread, so it needs no locking.
     */
    private int pendingTasks = 0;

    /**
     * The shown code reports 0 after a successful store and -2 on cancel.
     */
    public interface RouteCalculationListener {

        void onCalculationFinished( int result, Route refObject, String contentDescriptor );

    }

    /**
     * Registered with the GIS engine in onCreate and removed in onDestroy; only route updates
     * carry any handling.
     */
    private final DataManager.DataCallback routeListener = new DataManager.DataCallback() {
        public void onDataReset() {
        }

        @Override
        public void onStatusChanged( int status ) {
        }

        @Override
        public void onRouteUpdated( int status, Route route, String tag ) {
            // Only status 0 of this dialog's own store (its request tag) is acted on; other values
            // and other saves leave the dialog unchanged. The caller gets its content descriptor.
            if ( status == 0 && "CalculateRouteFragment.StoreDBRoute".equals( tag ) ) {
                if ( dialog != null ) {
                    dialog.findViewById( R.id.route_calculate_IVstoring ).setVisibility( View.VISIBLE );
                }
                // Closing happens only with a listener attached; without one the dialog stays open
                // showing the stored mark.
                if ( listener != null ) {
                    listener.onCalculationFinished( 0, route, contentDescriptor );
                    dismiss();
                }
            }
        }

    };

	/**
	 * The argument keys must match the ones read in onCreate.
	 */
	public static CalculateRouteFragment newInstance( RouteDetails routeDetails, int useHeight, String
            contentDescriptor ) {

        CalculateRouteFragment fragment = new CalculateRouteFragment();
        Bundle args = new Bundle();
        args.putParcelable( "route", routeDetails );
        args.putInt( "useHeight", useHeight );
        args.putString( "contentDescriptor", contentDescriptor );
        fragment.setArguments( args );
		return fragment;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {

		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

        builder.setIcon( R.drawable.route_color );
        builder.setTitle( R.string.calculateroute );

		// A route without measured points gets a plain message instead of the progress layout.
		if ( route.getMeaspointCount() != 0 ) {

			builder.setView( R.layout.route_calculate );
		}
		else {

			// From Android N on, fromHtml takes a mode flag; older versions only offer the
			// single-argument form.
			builder.setMessage( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml( getString( R.string.cannotcalculateroute, route.getRoute().getLabel() ), Html.FROM_HTML_MODE_LEGACY ) : Html.fromHtml( getString( R.string.cannotcalculateroute, route.getRoute().getLabel() ) ) );
		}

		// No listener here; onShow replaces the button's click handling so the dialog does not
		// close before the result is reported.
		builder.setNegativeButton( R.string.cancel, null );

        dialog = builder.create();
		// A touch outside must not close the dialog while tasks are running.
		dialog.setCanceledOnTouchOutside( false );

        dialog.setOnShowListener( this );

		return dialog;
	}

	@Override
	public void onAttach( Context context ) {

		super.onAttach( context );

		// Results go only to a parent fragment that implements the interface; the host activity is
		// not consulted.
		if ( getParentFragment() instanceof RouteCalculationListener ) {

			listener = (RouteCalculationListener) getParentFragment();
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

        // Retaining the instance keeps route, the working copy and the running tasks across
        // configuration changes.
        setRetainInstance( true );

		if ( savedInstanceState == null ) {

			route = getArguments().getParcelable( "route" );

            useHeight = getArguments().getInt( "useHeight", useHeight );
            contentDescriptor = getArguments().getString( "contentDescriptor", contentDescriptor );
        }
		else {

            // On a retained instance route and the working copy are still in their fields, so only
            // counters and settings are read back.
            legsProcessed = savedInstanceState.getInt( "legsProcessed", legsProcessed );
            readingsProcessed = savedInstanceState.getInt( "lmeaspointsProcessed", readingsProcessed );

            useHeight = savedInstanceState.getInt( "useHeight", useHeight );
            contentDescriptor = savedInstanceState.getString( "contentDescriptor", contentDescriptor );
        }

		// onSaveInstanceState stores no route, so an instance rebuilt only from saved state has
		// none and closes itself.
		if ( route == null ) {

			dismiss();
        }
		else if ( MyApplication.gisEngine != null ) {

            MyApplication.gisEngine.addListener( routeListener );
        }
	}

    @Override
    public void onDestroy() {

        super.onDestroy();

        if ( MyApplication.gisEngine != null ) {

            // Pairs with the addListener call in onCreate.
            MyApplication.gisEngine.removeListener( routeListener );
        }
    }

    @Override
    public void onDestroyView() {

        Dialog dialog = getDialog();

        // For a retained instance, clearing the dismiss message keeps the view teardown on
        // rotation from delivering a dismiss callback that would remove the fragment.
        if ( dialog != null && getRetainInstance() ) {

            dialog.setDismissMessage( null );
        }

        super.onDestroyView();
    }

	@Override
	public void onDetach() {

		super.onDetach();

		listener = null;
	}

    /**
     * Notifies first and dismisses afterwards, so the listener still gets the result before the
     * fragment goes away.
     */
    private void reportResult( int result ) {

        if ( listener != null ) {

            listener.onCalculationFinished( result, route.getRoute(), contentDescriptor );
        }

        //message the listener first and dismiss afterwards
        dismiss();
    }

    private void handleButtonResult( int result ) {

        // 0 comes from a leg task that completed its pass; the summary is refreshed from the
        // working copy after each one.
        if ( result == 0 ) {

            showRouteSummary( smoothedRoute );

            // Every leg's task ends here; the route is stored once, after the last leg completes,
            // unless the user cancelled while tasks were running.
            if ( !cancelled && smoothedRoute != null && legsProcessed == smoothedRoute.getLegCount() ) {

                storeRoute();
            }
        }
        else if ( result == -1 ) {

            // -1 is passed on to the listener as a cancel (-2); the dialog closes only when no
            // copy exists or every leg has finished. Any other result, such as a task's -2, takes
            // neither branch.
            if ( listener != null ) {

                listener.onCalculationFinished( -2, route.getRoute(), contentDescriptor );
            }

            if ( smoothedRoute == null || legsProcessed == smoothedRoute.getLegCount() ) {

                dismiss();
            }
        }
    }

    private void storeRoute() {

        // Shows the storing text; the stored mark appears later, from the engine callback.
        if ( dialog != null ) {

            dialog.findViewById( R.id.route_calculate_TVstoring ).setVisibility( View.VISIBLE );
        }

        if ( MyApplication.gisEngine != null ) {

            // The tag must equal the one routeListener filters on, or the completion would never
            // reach the listener.
            MyApplication.gisEngine.requestRouteContentsStore( "CalculateRouteFragment.StoreDBRoute",
                    smoothedRoute, false, false, true );
        }
    }

    private void showRouteSummary( RouteDetails r ) {

        // Both numbers come from the route passed in; called with the working copy, they reflect
        // its current legs and points.
        if ( dialog != null && r != null ) {

            ( (TextView) dialog.findViewById( R.id.route_calculate_TVlegs ) ).setText( "" +
                    r.getLegCount() );
            ( (TextView) dialog.findViewById( R.id.route_calculate_TVreadings ) ).setText( r.getMeaspointCount() +
                    " (" + r.getMeaspointCount() + ")" );
        }
    }

    private void setupLayoutTransitions() {

        if ( dialog != null ) {

            // One transition is created for the main frame and then read back to configure it.
            LayoutTransition layoutTransition = new LayoutTransition();
            ( (FrameLayout) dialog.findViewById( R.id.route_calculate_FLmain ) ).setLayoutTransition( layoutTransition );

            LayoutTransition transition = ( (FrameLayout) dialog.findViewById( R.id.route_calculate_FLmain ) ).getLayoutTransition();

            transition.enableTransitionType( LayoutTransition.CHANGING );
            transition.enableTransitionType( LayoutTransition.CHANGE_APPEARING );
            transition.enableTransitionType( LayoutTransition.CHANGE_DISAPPEARING );
            transition.enableTransitionType( LayoutTransition.APPEARING );
            transition.enableTransitionType( LayoutTransition.DISAPPEARING );

            // Every kind of layout change starts after a 300 ms delay.
            transition.setStartDelay( LayoutTransition.CHANGING, 300 );
            transition.setStartDelay( LayoutTransition.CHANGE_APPEARING, 300 );
            transition.setStartDelay( LayoutTransition.CHANGE_DISAPPEARING, 300 );
            transition.setStartDelay( LayoutTransition.APPEARING, 300 );
            transition.setStartDelay( LayoutTransition.DISAPPEARING, 300 );

            // Animating the parent hierarchy lets the containers above resize smoothly when rows
            // appear or disappear.
            transition.setAnimateParentHierarchy( true );

            ( (GridLayout) dialog.findViewById( R.id.route_calculate_GLdetails ) ).setLayoutTransition( transition );
            // The grid receives the same transition object, so transition2 is the instance
            // configured above and the settings below apply again to both containers.
            LayoutTransition transition2 = ( (GridLayout) dialog.findViewById( R.id.route_calculate_GLdetails ) ).getLayoutTransition();

            transition2.enableTransitionType( LayoutTransition.CHANGING );
            transition2.enableTransitionType( LayoutTransition.CHANGE_APPEARING );
            transition2.enableTransitionType( LayoutTransition.CHANGE_DISAPPEARING );
            transition2.enableTransitionType( LayoutTransition.APPEARING );
            transition2.enableTransitionType( LayoutTransition.DISAPPEARING );

            transition2.setStartDelay( LayoutTransition.CHANGING, 300 );
            transition2.setStartDelay( LayoutTransition.CHANGE_APPEARING, 300 );
            transition2.setStartDelay( LayoutTransition.CHANGE_DISAPPEARING, 300 );
            transition2.setStartDelay( LayoutTransition.APPEARING, 300 );
            transition2.setStartDelay( LayoutTransition.DISAPPEARING, 300 );

            transition2.setAnimateParentHierarchy( true );
        }
    }

    private void startSmoothingTasks() {

        //reset progress
        legsProcessed = 0;
        // Resetting here makes the bars start from zero each time the tasks are started.
        readingsProcessed = 0;

        // The bars are scaled against the original route's leg and measured-point counts.
        if ( dialog != null ) {

            ( (ProgressBar) dialog.findViewById( R.id.route_calculate_PRlegs ) ).setProgress( 0 );
            ( (ProgressBar) dialog.findViewById( R.id.route_calculate_PRlegs ) ).setMax( route.getLegCount() );

            ( (TextView) dialog.findViewById( R.id.route_calculate_TVlegsprogress ) ).setText( legsProcessed + "/" + route.getLegCount() );

            ( (ProgressBar) dialog.findViewById( R.id.route_calculate_PRreadings ) ).setProgress( 0 );
            ( (ProgressBar) dialog.findViewById( R.id.route_calculate_PRreadings ) ).setMax( route.getMeaspointCount() );

            ( (TextView) dialog.findViewById( R.id.route_calculate_TVreadingsprogress ) ).setText( readingsProcessed + "/" + route.getMeaspointCount() );
        }

        if ( smoothedRoute != null ) {

            // THREAD_POOL_EXECUTOR runs the legs in parallel instead of one after another; each
            // task works only on its own leg's lists. onPreExecute runs synchronously inside
            // executeOnExecutor, so pendingTasks reaches the leg count before any task can finish.
            for ( int i = 0; i < smoothedRoute.getLegCount(); ++i ) {

                //filter the route
                ( new RouteSmoothingTask( i ) ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, smoothedRoute.getLegs().get( i ) );
            }
        }
    }

    private void incrementLegsProcessed() {

        ++legsProcessed;

        if ( dialog != null ) {

            ( (ProgressBar) dialog.findViewById( R.id.route_calculate_PRlegs ) ).setProgress( legsProcessed );

            // Compared against the original route's leg count; when the last task ends, the
            // progress row is swapped for the done mark.
            if ( legsProcessed == route.getLegCount() ) {

                dialog.findViewById( R.id.route_calculate_IVlegs ).setVisibility( View.VISIBLE );

                dialog.findViewById( R.id.route_calculate_TVlegsprocessing ).setVisibility( View.GONE );
                dialog.findViewById( R.id.route_calculate_TVlegsprogress ).setVisibility( View.GONE );
                dialog.findViewById( R.id.route_calculate_PRlegs ).setVisibility( View.GONE );
            }
        }
    }

    private void incrementReadingsProcessed() {

        ++readingsProcessed;

        if ( dialog != null ) {

            ( (ProgressBar) dialog.findViewById( R.id.route_calculate_PRreadings ) ).setProgress( readingsProcessed );

            // Once the count reaches the measured-point total, the readings row is swapped for its
            // done mark.
            if ( readingsProcessed == route.getMeaspointCount() ) {

                dialog.findViewById( R.id.route_calculate_IVreadings ).setVisibility( View.VISIBLE );

                dialog.findViewById( R.id.route_calculate_TVreadingsprocessing ).setVisibility( View.GONE );
                dialog.findViewById( R.id.route_calculate_TVreadingsprogress ).setVisibility( View.GONE );
                dialog.findViewById( R.id.route_calculate_PRreadings ).setVisibility( View.GONE );
            }
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {

        super.onSaveInstanceState( outState );

        // The keys must match the ones read in onCreate, including the "lmeaspointsProcessed"
        // spelling.
        outState.putInt( "legsProcessed", legsProcessed );
        outState.putInt( "lmeaspointsProcessed", readingsProcessed );

        outState.putInt( "useHeight", useHeight );
        outState.putString( "contentDescriptor", contentDescriptor );
    }

    @Override
    public void onStart() {

        super.onStart();

        Dialog dialog = getDialog();

        if ( dialog != null ) {

            // Widens the window to the full screen width while its height follows the content.
            dialog.getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        }
    }

    @Override
    public void onShow( DialogInterface dialog ) {

        // Setting the listener after show replaces AlertDialog's own handler, so pressing Cancel
        // no longer closes the dialog by itself; each path below ends in an explicit dismiss.
        this.dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).setOnClickListener( new View.OnClickListener() {

                @Override
            public void onClick( View v ) {

                // With legs present, reportResult both notifies and dismisses; the flag is set
                // only while tasks are still running.
                if ( route.getLegCount() > 0 ) {

                    if ( pendingTasks > 0 ) {

                        cancelled = true;
                    }

                    reportResult( -2 );
                }
                else {

                // No legs means no tasks were started, so the result is sent and the dialog closed
                // directly.
                if ( listener != null ) {

                        listener.onCalculationFinished( -2, route.getRoute(), contentDescriptor );
                    }

                    dismiss();
                }
            }

        });

        this.dialog.setOnKeyListener( new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {

                // Back is consumed only on key release while tasks run; returning false otherwise
                // lets the dialog's default Back handling go ahead.
                if ( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && pendingTasks > 0 ) {

                    cancelled = true;

                    reportResult( -2 );

                    return true;
                }

                return false;
            }

        });

        // A retained instance shown again after rotation keeps the copy and tasks it already has.
        if ( route.getLegCount() > 0 && smoothedRoute == null ) {

            //work on a copy whose legs are refilled by the smoothing tasks
            smoothedRoute = route.copy();

            for ( RouteLeg r : smoothedRoute.getLegs() ) {

                // The tasks refill each leg from its measured points, so the copy starts with
                // empty reference lists.
                r.getRefPoints().clear();
            }

            setupLayoutTransitions();

            showRouteSummary( smoothedRoute );

            startSmoothingTasks();
        }
    }

    /**
     * Smooths one leg off the UI thread. Inside the task, route is the leg being processed and
     * hides the fragment's route field.
     */
    private class RouteSmoothingTask extends AsyncTask<RouteLeg, Void, Integer> {

        /**
         * Position of the leg in the working copy's list.
         */
        private int index;

        private RouteLeg route = null;

        private int counter = 0;

        public RouteSmoothingTask( int index ) {

            this.index = index;
        }

        protected void onPreExecute() {

            ++pendingTasks;
        }

        protected Integer doInBackground( RouteLeg... src ) {

            route = src[ 0 ];

            // A missing leg yields -2.
            if ( route == null ) {

                return -2;
            }

            // Each reference point is a new Reading with id -1 built from a measured point, so
            // merging changes these copies and leaves the measured points as they were.
            for ( Reading r : route.getMeasPoints() ) {

                src[ 0 ].getRefPoints().add( new Reading( -1L, r.getLatitude(), r.getLongitude(), r.getAltitude(), r.getHeight(), r.getHorizontalAccuracy(),
                        r.getVerticalAccuracy(), r.getHdop(), r.getVdop(), r.getTimestamp() ) );
            }

            // The bound is read again on every pass because merges shrink the list.
            for ( int i = 0; i < route.getRefPointCount() - 1; ++i ) {

                //approximate local metric coordinates of the two neighbouring points
                double latY = route.getRefPoints().get( i ).getLatitude() * 110574.0;
                // Degrees are turned into meters: 110574 m per degree of latitude, and 111320 m
                // per degree of longitude scaled by cos(latitude). At 60° latitude a 0.00002°
                // longitude step is 111320 × 0.5 × 0.00002 ≈ 1.11 m.
                double lonX= route.getRefPoints().get( i ).getLongitude() * 111320.0 * Math.cos( Math.toRadians( route.getRefPoints().get( i ).getLatitude() ) );

                double latY_next = route.getRefPoints().get( i + 1 ).getLatitude() * 110574.0;
                double lonX_next= route.getRefPoints().get( i + 1 ).getLongitude() * 111320.0 * Math.cos( Math.toRadians( route.getRefPoints().get( i + 1 ).getLatitude() ) );

                double distSquared = ( lonX_next - lonX ) * ( lonX_next - lonX ) + ( latY_next - latY ) * ( latY_next - latY );

                // A squared distance under 2 m² means the points are closer than about 1.41 m; a
                // pure latitude step of 0.00001° is 1.106 m, squared 1.22, so that pair is merged.
                if ( distSquared < 2 ) {

                    mergePoint( i );
                    route.getRefPoints().remove( i + 1 );

                    // Undoing the increment keeps i on the merged point, which is then tested
                    // against its new neighbour; a run of close points collapses into one.
                    --i;
                }

                // One progress step per comparison, merged or not, plus a last one after the loop.
                publishProgress();
            }

            publishProgress();

            return 0;
        }

        @Override
        protected void onProgressUpdate( Void... v ) {

            // Runs on the UI thread, so the fragment's counters and views are changed only there.
            incrementReadingsProcessed();
        }

        @Override
        protected void onPostExecute( Integer r ) {

            // Counts down before the leg total and result handling, so pendingTasks is already
            // lowered when the last task's result is handled.
            --pendingTasks;

            incrementLegsProcessed();

            handleButtonResult( r );
        }

        //merges the following point into the selected one, weighting by inverse variance where accuracies are known
        void mergePoint( int selectedPointIndex ) {

            // With both horizontal accuracies non-zero, latitude and longitude are averaged with
            // weights 1/σ². For accuracies 3 and 4 the weights are 1/9 and 1/16, giving (16·a +
            // 9·b) / 25.
            if ( route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() != 0.0 && route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() != 0.0 ) {

                route.getRefPoints().get( selectedPointIndex ).setLatitude( ( ( route.getRefPoints().get( selectedPointIndex ).getLatitude() / ( route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() ) ) + ( route.getRefPoints().get( selectedPointIndex + 1 ).getLatitude() / ( route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() ) ) ) / ( ( 1 / ( route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() ) ) + ( 1 / ( route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() ) ) ) );
                route.getRefPoints().get( selectedPointIndex ).setLongitude( ( ( route.getRefPoints().get( selectedPointIndex ).getLongitude() / ( route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() ) ) + ( route.getRefPoints().get( selectedPointIndex + 1 ).getLongitude() / ( route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() ) ) ) / ( ( 1 / ( route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() ) ) + ( 1 / ( route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() ) ) ) );
            }
            else if ( route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() != 0.0 && route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() != 0.0 ) {

                route.getRefPoints().get( selectedPointIndex ).setLatitude( ( ( route.getRefPoints().get( selectedPointIndex ).getLatitude() / ( route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() ) ) + ( route.getRefPoints().get( selectedPointIndex + 1 ).getLatitude() / ( route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() ) ) ) / ( ( 1 / ( route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() ) ) + ( 1 / ( route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() ) ) ) );
                route.getRefPoints().get( selectedPointIndex ).setLongitude( ( ( route.getRefPoints().get( selectedPointIndex ).getLongitude() / ( route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() ) ) + ( route.getRefPoints().get( selectedPointIndex + 1 ).getLongitude() / ( route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() ) ) ) / ( ( 1 / ( route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() ) ) + ( 1 / ( route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() ) ) ) );
            }
            else {

                // Plain mean when the horizontal accuracy of either point is zero.
                route.getRefPoints().get( selectedPointIndex ).setLatitude( ( route.getRefPoints().get( selectedPointIndex ).getLatitude() + route.getRefPoints().get( selectedPointIndex + 1 ).getLatitude() ) / 2.0 );
                route.getRefPoints().get( selectedPointIndex ).setLongitude( ( route.getRefPoints().get( selectedPointIndex ).getLongitude() + route.getRefPoints().get( selectedPointIndex + 1 ).getLongitude() ) / 2.0 );
            }

            // Only the position has changed so far, so these are still the original accuracies.
            // The combined value is sqrt(1 / (1/σ1² + 1/σ2²)); 3 and 4 give sqrt(144/25) = 2.4.
            if ( route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() != 0 && route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() != 0 ) {

                route.getRefPoints().get( selectedPointIndex ).setHorizontalAccuracy( Math.pow( 1 / ( ( 1 / ( route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() ) ) + ( 1 / ( route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() * route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() ) ) ), 0.5 ) );
            }
            else if ( route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() != 0 ) {

                // If only the following point has an accuracy, it is taken over; if that point has
                // none, the kept point's value stays.
                route.getRefPoints().get( selectedPointIndex ).setHorizontalAccuracy( route.getRefPoints().get( selectedPointIndex + 1 ).getHorizontalAccuracy() );
            }

            // Vertical accuracy is combined the same way. Altitude, height and timestamp of the
            // kept point are not changed, and the removed point's values are dropped.
            if ( route.getRefPoints().get( selectedPointIndex ).getVerticalAccuracy() != 0.0 && route.getRefPoints().get( selectedPointIndex + 1 ).getVerticalAccuracy() != 0.0 ) {

                route.getRefPoints().get( selectedPointIndex ).setVerticalAccuracy( Math.pow( 1.0 / ( ( 1.0 / ( route.getRefPoints().get( selectedPointIndex ).getVerticalAccuracy() * route.getRefPoints().get( selectedPointIndex ).getVerticalAccuracy() ) ) + ( 1.0 / ( route.getRefPoints().get( selectedPointIndex + 1 ).getVerticalAccuracy() * route.getRefPoints().get( selectedPointIndex + 1 ).getVerticalAccuracy() ) ) ), 0.5 ) );
            }
            else if ( route.getRefPoints().get( selectedPointIndex + 1 ).getVerticalAccuracy() != 0.0 ) {

                route.getRefPoints().get( selectedPointIndex ).setVerticalAccuracy( route.getRefPoints().get( selectedPointIndex + 1 ).getVerticalAccuracy() );
            }

            route.getRefPoints().get( selectedPointIndex ).setHorizontalAccuracy( route.getRefPoints().get( selectedPointIndex ).getHorizontalAccuracy() );
        }
    }
}
