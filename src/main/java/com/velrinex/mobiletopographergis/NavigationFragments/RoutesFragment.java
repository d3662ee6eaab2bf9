/*
 * Shows the stored routes in a list and turns row taps and menu actions into calls on the host
 * activity, on child dialog fragments or on the shared GIS engine. Each engine request carries a
 * tag string, and taskListener reads that tag in the callback to decide whether to reload the
 * list, open a calculation dialog or start an export. An export runs in order: choose a file type,
 * pick a target document, load the route details, then RouteExportTask writes TXT, CSV, KML, GPX,
 * DXF or zipped shapefiles in the background. The fragment and the task share exportCancelled,
 * exporting and progress, so the back key can stop a run and the progress bar can follow it.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import androidx.documentfile.provider.DocumentFile;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.DialogFragments.CalculateRouteFragment;
import com.velrinex.mobiletopographergis.DialogFragments.CreateRouteFragment;
import com.velrinex.mobiletopographergis.DialogFragments.DeleteRouteFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditRouteFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.MainActivity;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.RouteDetails;
import unnamed.Feature;
import unnamed.DbfField;
import unnamed.MapUtils;
import unnamed.GeometryBuilder;
import unnamed.FullPoint;
import unnamed.UriResolver;
import unnamed.PolyLineShape;
import unnamed.ShapefileWriter;
import unnamed.Leg;
import unnamed.PolylineShapefileWriter;
import unnamed.RouteCalculator;
import unnamed.DoublePoint;
import unnamed.ExportWriter;
import unnamed.ActivityLauncher;
import unnamed.Route;
import unnamed.Reading;
import unnamed.RouteAdapter;
import unnamed.DataManager;
import unnamed.RouteLegLink;
import unnamed.RouteLeg;

/**
 * Implements the result interfaces of the edit, create, delete, calculate and export-type dialogs,
 * so each child dialog shown below reports its outcome back to this fragment through one of these
 * methods.
 */
public class RoutesFragment extends Fragment implements EditRouteFragment.Listener, CreateRouteFragment.CreateRouteListener, DeleteRouteFragment.DeleteResultListener, CalculateRouteFragment.RouteCalculationListener, ExportFileTypeFragment.ExportListener
{
	/**
	 * Used as the prefix of every request tag sent to the engine. onRouteDetailsLoaded compares
	 * the part before the first dot with this value, and onRoutesLoaded matches the literal
	 * "RoutesFragment.requestData", so a change here has to be made in that literal too.
	 */
	public static final String TAG = "RoutesFragment";

	/**
	 * Only set when the host context implements RouteActionListener, and cleared on detach, so
	 * every call through it is guarded by a null check.
	 */
	public RouteActionListener listener;

	/**
	 * Holds the settings loaded in onCreate and refreshed in onResume; its unit, CRS and folder
	 * values drive the list formatting and every export writer.
	 */
	public AppSettings settings;

	/**
	 * Callbacks to the hosting activity; each one that carries a route passes the route id and the
	 * view that was touched.
	 */
	public interface RouteActionListener
	{
		void onRoutesReady();
		void onRouteClick(long routeId, View view);
		void onRouteOptionsClick(long routeId, View view);
		void onRouteLongClick(long routeId, View view);
		void onRouteDetailsClick(long routeId, View view);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// A host that does not implement the interface leaves listener null, and the fragment
		// still works without the forwarded clicks.
		if(context instanceof RouteActionListener)
			listener = (RouteActionListener) context;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Clearing the reference stops adapter callbacks or engine replies that arrive later from
		// reaching a detached activity.
		listener = null;
	}

	/**
	 * Written by showExportRouteDialog and read by the document picker callback in onExport to
	 * request the route's details, so it has to be set before the export type dialog can lead to a
	 * picked file.
	 */
	public Route selectedRoute = null;

	/**
	 * When true, showRoutes shows a toast with the number of routes loaded; requestRoutes sets it
	 * on every request.
	 */
	public boolean showRoutesCounter = true;
	/**
	 * True from the moment requestRoutes sends a request until onRoutesLoaded delivers the list;
	 * it drives the loading indicator and is saved in the instance state so a recreated view shows
	 * the same state.
	 */
	public boolean pendingRequestForData = false;

	/**
	 * The same list object is handed to the adapter in setupRecycler, and click handlers index
	 * into this field at click time, so positions from the adapter have to match this list.
	 */
	public ArrayList<Route> routes = new ArrayList<>();
	public RouteAdapter adapter;
	public LinearLayoutManager layoutManager;
	public RecyclerView recyclerView;

	/**
	 * Default name built from today's date as year-month-day followed by ".pts"; it is saved and
	 * restored with the instance state.
	 */
	public String filename = String.format("%1$tY-%<tm-%<td", Calendar.getInstance())+".pts";
	/**
	 * Target document chosen in the picker; it is kept here because the export only starts later,
	 * when the route details arrive in onRouteDetailsLoaded.
	 */
	public Uri exportUri;
	/**
	 * Export type chosen in the type dialog, kept until the route details arrive and then passed
	 * to startExportTask.
	 */
	public int exportFileType;
	/**
	 * Set by the back key while an export runs; every writer in RouteExportTask polls it between
	 * items and returns the cancelled code when it is true.
	 */
	public boolean exportCancelled = false;
	/**
	 * True from the start of an export task until onExportFinished; the back-key handler only acts
	 * while it is true.
	 */
	public boolean exporting = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A retained instance keeps its fields and any running export task across configuration
		// changes, so onCreate does not run again then; the restore branch below only runs when
		// the fragment is rebuilt from saved state.
		setRetainInstance(true);

		// The listener is the same final instance that onDestroy removes, so registration and
		// removal stay paired.
		if(MyApplication.gisEngine != null)
			MyApplication.gisEngine.addListener(this.taskListener);

		// Only a fresh start requests the list with the counter toast. After recreation the flags
		// and the pending export target are read back, and the list is requested without it.
		if(savedInstanceState == null)
			requestRoutes(true);
		else
		{
			// These keys must match the ones written in onSaveInstanceState.
			showRoutesCounter = savedInstanceState.getBoolean("showRoutesCounter", showRoutesCounter);
			pendingRequestForData = savedInstanceState.getBoolean("pendingRequestForData", pendingRequestForData);
			filename = savedInstanceState.getString("filename", filename);
			exportUri = savedInstanceState.getParcelable("uriToExport");
			exportFileType = savedInstanceState.getInt("filetypeToExport", exportFileType);
			requestRoutes(false);
		}

		// documentPicker must exist before onExport can run, because the type dialog's result
		// calls configure and launch on it.
		documentPicker = new ActivityLauncher(this);
		// This first load is the reference onResume compares against to notice a unit change.
		settings = MapUtils.loadSettings(getContext());

		if(getActivity() != null)
		{
			// The cast assumes the host is a MainActivity; recordFailure is only called when that
			// activity has a non-null service.
			if(((MainActivity) getActivity()).getService() != null)
				((MainActivity) getActivity()).getService().recordFailure();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Removing the listener here keeps the engine from calling back into a destroyed fragment.
		if(MyApplication.gisEngine != null)
			MyApplication.gisEngine.removeListener(this.taskListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.routes, container, false);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Restores the loading indicator for a request that was still pending when the view was
		// rebuilt.
		setRoutesLoading(pendingRequestForData);

		// settings holds the values loaded in onCreate, so comparing it with a fresh load detects a unit
		// changed elsewhere while this screen was away.
		AppSettings settingschecker = MapUtils.loadSettings(getContext());
		// the adapter formats distances, so it has to reload when the unit changed
		if(settings.units != settingschecker.units && adapter != null)
			adapter.reloadSettings();
		this.settings = settingschecker;

		// The view has to be focusable and focused for the key listener set in onViewCreated to
		// receive the back key.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Must run first: the adapter, layout manager and item listeners it creates are used by
		// everything that follows.
		setupRecycler();
		bindAddButton();
		setRoutesLoading(pendingRequestForData);
		// Shows the empty-list label until a list with at least one route arrives; showRoutes
		// updates it later.
		getView().findViewById(R.id.routes_empty).setVisibility(routes.size() == 0 ? View.VISIBLE : View.GONE);

		view.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only the key release is checked, and only while an export runs and has not
				// already been asked to stop. The first back press is consumed to cancel the
				// export; a second press passes through and behaves normally.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && !exportCancelled && exporting)
				{
					exportCancelled = true;
					return true;
				}
				return false;
			}
		});
		// The host is told the list screen is ready only after the view, adapter and listeners
		// exist.
		if(listener != null)
			listener.onRoutesReady();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// These keys must stay identical to the ones read back in onCreate.
		super.onSaveInstanceState(outState);
		outState.putBoolean("showRoutesCounter", showRoutesCounter);
		outState.putBoolean("pendingRequestForData", pendingRequestForData);
		outState.putString("filename", filename);
		outState.putParcelable("uriToExport", exportUri);
		outState.putInt("filetypeToExport", exportFileType);
	}

	public final void setupRecycler()
	{
		// Needs the inflated view, so it is called from onViewCreated and not earlier.
		recyclerView = (RecyclerView) getView().findViewById(R.id.RV_routes);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(getContext());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		// The adapter receives the routes field itself, so showRoutes replaces both the field and
		// the adapter's data to keep them in step.
		adapter = new RouteAdapter(getContext(), routes);
		recyclerView.setAdapter(adapter);
		// Item listeners are set on the adapter just created; showRoutes sets them again after
		// replacing the data.
		setupItemListeners();
		setupItemMenuListeners();
	}

	/**
	 * A tap on a row goes to onRouteOptionsClick and a long press to onRouteClick, each with the
	 * id of the route at that position in routes.
	 */
	public final void setupItemListeners()
	{
		adapter.setClickListener(new RouteAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(int pos, View view)
			{
				// isAdded skips the call when a click arrives while the fragment is not attached
				// to an activity.
				if(listener != null && isAdded())
					listener.onRouteOptionsClick(((Route) routes.get(pos)).getId(), view);
			}
		});
		adapter.setLongClickListener(new RouteAdapter.OnItemLongClickListener()
		{
			@Override
			public void onItemLongClick(int pos, View view)
			{
				if(listener != null && isAdded())
					listener.onRouteClick(((Route) routes.get(pos)).getId(), view);
			}
		});
	}

	/**
	 * Maps each row menu entry to an action: readings, project and legs go to the host listener,
	 * while delete, export, edit and calculate are handled by this fragment's own dialogs and
	 * engine requests.
	 */
	public final void setupItemMenuListeners()
	{
		adapter.setActionListener(new RouteAdapter.RouteActionListener()
		{
			@Override
			public void onShowReadings(int pos, View view)
			{
				if(listener != null && isAdded())
					listener.onRouteClick(((Route) routes.get(pos)).getId(), view);
			}

			@Override
			public void onShowProject(int pos, View view)
			{
				if(listener != null && isAdded())
					listener.onRouteOptionsClick(((Route) routes.get(pos)).getId(), view);
			}

			@Override
			public void onShowLegs(int pos, View view)
			{
				if(listener != null && isAdded())
					listener.onRouteLongClick(((Route) routes.get(pos)).getId(), view);
			}

			@Override
			public void onDelete(int pos)
			{
				// The list is refreshed after a delete through taskListener.onRouteDeleted, not
				// here.
				showDeleteRouteDialog((Route) routes.get(pos));
			}

			@Override
			public void onExport(int pos)
			{
				showExportRouteDialog((Route) routes.get(pos));
			}

			@Override
			public void onEdit(int pos)
			{
				showEditRouteDialog((Route) routes.get(pos));
			}

			@Override
			public void onCalculate(int pos)
			{
				calculateRoute((Route) routes.get(pos));
			}
		});
	}

	/**
	 * Only binds when a view exists; the button opens the create dialog on a tap and shows a hint
	 * on a long press.
	 */
	public final void bindAddButton()
	{
		if(getView() != null)
		{
			getView().findViewById(R.id.FAB_addRoute).setEnabled(true);
			getView().findViewById(R.id.FAB_addRoute).setClickable(true);
			getView().findViewById(R.id.FAB_addRoute).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showCreateRouteDialog();
				}
			});
			getView().findViewById(R.id.FAB_addRoute).setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View view)
				{
					// Returning true consumes the long press, so the click listener does not also
					// open the create dialog.
					MapUtils.showToastResource(getContext(), R.drawable.route, R.string.createnewroute, Toast.LENGTH_LONG);
					return true;
				}
			});
		}
	}

	/**
	 * Sends an asynchronous list request; the reply arrives in taskListener.onRoutesLoaded under
	 * the tag "RoutesFragment.requestData". Without an engine nothing is sent and only
	 * showRoutesCounter changes.
	 */
	public final void requestRoutes(boolean withCounter)
	{
		this.showRoutesCounter = withCounter;
		if(MyApplication.gisEngine != null)
		{
			MyApplication.gisEngine.requestRouteList(TAG + ".requestData");
			pendingRequestForData = true;
			// The view may not exist yet when this is called from onCreate, which is why
			// setRoutesLoading checks for it.
			setRoutesLoading(true);
		}
	}

	/**
	 * Safe to call before the view exists or after it is gone; both checks make it a no-op then.
	 */
	public final void setRoutesLoading(boolean state)
	{
		if(getView() != null && getView().findViewById(R.id.LL_loadingroutes) != null)
			getView().findViewById(R.id.LL_loadingroutes).setVisibility(state ? View.VISIBLE : View.GONE);
	}

	/**
	 * Set by showLoadingDialog; in this class only onRouteDetailsLoaded dismisses it.
	 */
	public AlertDialog loadingDialog;

	/**
	 * This is a field initializer, so it exists before onCreate registers it even though it is declared
	 * further down. The same instance must be passed to removeListener in onDestroy.
	 */
	public final DataManager.DataCallback taskListener = new DataManager.DataCallback()
	{
		// Reloads the list, and when the clear came from the calculation dialog asks for the route
		// details again under the calculateRoute tag, which leads back to the overwrite or
		// calculate dialog. The tag must not be null because equals is called on it.
		public void onRouteCleared(int i, Route route, String s)
		{
			requestRoutes(false);
			if(s.equals("CalculateRouteFragment.ClearRouteCalculation") && MyApplication.gisEngine != null)
				MyApplication.gisEngine.requestRouteDetails(TAG + ".calculateRoute", route.getId(), true, true, true);
		}

		// Reached after the overwrite dialog confirmed through saveRouteResult. With status 0 the
		// list reloads and details are requested again: the calculateRoute tag keeps the
		// calculation flow going, any other tag uses ".RefreshData", which onRouteDetailsLoaded
		// does not act on.
		@Override
		public void onRouteCalculationCleared(int status, Route route, String tag)
		{
			if(status == 0)
			{
				requestRoutes(false);
				if(MyApplication.gisEngine != null)
				{
					if(tag.equals(TAG + ".calculateRoute"))
						MyApplication.gisEngine.requestRouteDetails(tag, route.getId(), true, true, true);
					else
						MyApplication.gisEngine.requestRouteDetails(TAG + ".RefreshData", route.getId(), true, true, true);
				}
			}
		}

		// The ".ContentsCleared" tag is not in onRouteDetailsLoaded's switch, so that reply only
		// dismisses the loading dialog.
		@Override
		public void onRouteContentsCleared(int status, Route route, String tag)
		{
			if(status == 0)
			{
				requestRoutes(false);
				if(MyApplication.gisEngine != null)
					MyApplication.gisEngine.requestRouteDetails(TAG + ".ContentsCleared", route.getId(), true, true, true);
			}
		}

		@Override
		public void onRouteDetailsLoaded(int status, Feature route, RouteDetails details, String tag)
		{
			// Dismisses the loading dialog on any details reply, whatever its tag or status.
			if(RoutesFragment.this.loadingDialog != null)
				loadingDialog.dismiss();

			// The tag is split at dots: "RoutesFragment.calculateRoute" gives "RoutesFragment" and
			// "calculateRoute". A tag with no dot gives one part and is ignored, as is a tag whose
			// first part is not TAG.
			String[] split = tag.split("\\.");
			if(split.length > 1)
			{
				if(split[0].equals(TAG))
				{
					switch(split[1])
					{
						case "calculateRoute":
							// A route already calculated goes to the overwrite question first;
							// otherwise the calculation dialog opens directly with the loaded
							// details.
							if(details.isCalculated())
								showOverwriteDialog(details);
							else
								showCalculateRouteDialog(details);
							break;
						case "ExportContents":
							// Uses the target document and type stored earlier by onExport and the
							// picker callback.
							startExportTask(details, exportUri, exportFileType);
							break;
					}
				}
			}
		}

		@Override
		public void onRouteCreated(int status, Route route, String tag)
		{
			// A zero status means the engine succeeded, and only then is the list requested again
			// without the counter toast.
			if(status == 0)
				requestRoutes(false);
		}

		@Override
		public void onStatusChanged(int status) {}

		public void onDataChanged() {}

		@Override
		public void onLegCreated(int status, Leg leg, RouteLegLink routeLegLink, String tag)
		{
			if(status == 0)
				requestRoutes(false);
		}

		@Override
		public void onRouteDeleted(int status, Route route, String tag)
		{
			if(status == 0)
				requestRoutes(false);
		}

		@Override
		public void onRoutesLoaded(ArrayList list, String tag)
		{
			// Only replies to this fragment's own list request are shown; lists requested under
			// other tags are ignored. The tag must not be null, since a switch on a null string
			// throws.
			switch(tag)
			{
				case "RoutesFragment.requestData":
					pendingRequestForData = false;
					setRoutesLoading(pendingRequestForData);
					// showRoutes also replaces the adapter data and updates the empty label.
					showRoutes(list);
					break;
				default:
					break;
			}
		}

		@Override
		public void onRouteUpdated(int status, Route route, String tag)
		{
			if(status == 0)
				requestRoutes(false);
		}
	};

	public final void showLoadingDialog()
	{
		// The dialog cannot be cancelled by the user, so it stays until onRouteDetailsLoaded
		// dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setCancelable(false);
		builder.setView(R.layout.loading_alert);

		loadingDialog = builder.create();
		loadingDialog.show();
	}

	/**
	 * Replaces the shown list with the engine's result. Example: a result of three routes with the
	 * counter flag set shows the routesloaded toast formatted with 3, then hides the empty label.
	 */
	public final void showRoutes(ArrayList result)
	{
		this.pendingRequestForData = false;
		setRoutesLoading(false);
		// The click handlers read this field when a row is clicked, so after this assignment they
		// index into the new list.
		routes = result;

		if(showRoutesCounter)
			MapUtils.showToastText(getContext(), R.drawable.route, ""+getString(R.string.routesloaded, result.size()), Toast.LENGTH_LONG);
		adapter.setRoutes(result);
		// The listeners are set again after setRoutes so the adapter's rows keep their click and
		// menu handlers.
		setupItemListeners();
		setupItemMenuListeners();

		if(getView() != null)
			getView().findViewById(R.id.routes_empty).setVisibility(result.size() != 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Shows the blocking loading dialog and asks for the full route details; the reply in
	 * onRouteDetailsLoaded opens either the overwrite dialog or the calculation dialog. Without an
	 * engine nothing happens.
	 */
	public final void calculateRoute(Route route)
	{
		if(MyApplication.gisEngine != null)
		{
			showLoadingDialog();
			MyApplication.gisEngine.requestRouteDetails(TAG + ".calculateRoute", route.getId(), true, true, true);
		}
	}

	public final void showOverwriteDialog(final RouteDetails details)
	{
		AlertDialog.Builder overwriteDialog = new AlertDialog.Builder(getContext());
		overwriteDialog.setIcon(R.drawable.route_color);
		overwriteDialog.setTitle(R.string.overwriteroutecalculation);
		// API 24 and above use the two-argument fromHtml with the legacy mode; older versions only
		// have the single-argument form.
		overwriteDialog.setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
				Html.fromHtml(getString(R.string.routecalculated, details.getRoute().getLabel()), Html.FROM_HTML_MODE_LEGACY) :
				Html.fromHtml(getString(R.string.routecalculated, details.getRoute().getLabel())));
		overwriteDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// Clearing the old calculation with the calculateRoute tag makes
				// onRouteCalculationCleared request the details again under the same tag, which
				// continues the calculation flow.
				saveRouteResult(details.getRoute(), RoutesFragment.TAG + ".calculateRoute");
			}
		});
		overwriteDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				MapUtils.showToastResource(getContext(), R.drawable.route, R.string.routecalculationcancelled, Toast.LENGTH_LONG);
			}
		});
		Dialog dialog = overwriteDialog.create();
		// Touching outside does not close the dialog, so the user has to answer with one of the
		// two buttons.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * CSV needs a delimiter, so it goes through the delimiter dialog first; every other type
	 * starts the task at once with the comma index, which only CSV uses.
	 */
	public final void startExportTask(RouteDetails data, Uri uri, int fileType)
	{
		if(fileType == DIALOG_EXPORT_CSV)
			showDelimiterDialog(data, uri, fileType);
		else
		{
			// Both flags are reset before the task starts so the back key can cancel this run.
			exportCancelled = false;
			exporting = true;
			new RouteExportTask(data, fileType, DIALOG_DELIMITER_COMMA).execute(uri);
		}
	}

	public final void showDelimiterDialog(final RouteDetails data, final Uri uri, final int fileType)
	{
		// A one-element array lets the inner listener store the choice; it starts at 0, the item
		// shown as checked, so pressing OK without touching the list keeps the first delimiter.
		final int[] selection = {0};
		AlertDialog.Builder delimiterDialog = new AlertDialog.Builder(getContext());
		delimiterDialog.setIcon(R.drawable.export_color);
		delimiterDialog.setTitle(R.string.selectdelimiter);
		delimiterDialog.setSingleChoiceItems(R.array.delimiters, 0, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				selection[0] = i;
			}
		});
		delimiterDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				exportCancelled = false;
				exporting = true;
				// The index is passed unchanged; RouteExportTask maps 1 to a semicolon, 2 to a tab
				// and anything else to a comma.
				new RouteExportTask(data, fileType, selection[0]).execute(uri);
			}
		});
		delimiterDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// Cancelling here reports the cancelled result even though no task was started, so
				// the user still gets the cancelled toast.
				onExportFinished(ExportResult_CANCELLED);
			}
		});
		Dialog dialog = delimiterDialog.create();
		dialog.setCanceledOnTouchOutside(false);
		// Back closes the dialog as well, so it reports a cancelled export on key release and
		// returns false to let the dialog handle the key itself.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
			{
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
					onExportFinished(ExportResult_CANCELLED);
				return false;
			}
		});
		dialog.show();
	}

	/**
	 * Mode 1 shows the loading text, mode 2 the saving text and any other value the exporting
	 * text; this class only passes 3.
	 */
	public final void setExportingState(boolean visible, int mode)
	{
		if(getView() != null)
		{
			((TextView) getView().findViewById(R.id.routes_TVloadorsave)).setText(mode == 1 ? R.string.loading
					: mode == 2 ? R.string.saving
					: R.string.exporting);
			getView().findViewById(R.id.routes_LLloadorsave).setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onRouteSaved(int resultCode, Route routeFromEdit, String requestTag)
	{
		// Only results for the edit request made by showEditRouteDialog are reported; 0 means
		// saved, -2 means cancelled, and other codes show nothing. The list refreshes through
		// onRouteUpdated.
		if(requestTag.equals(TAG + ".EditRoute"))
		{
			switch(resultCode)
			{
				case 0:
					MapUtils.showToastText(getContext(), R.drawable.route,
							getString(R.string.routeupdated), Toast.LENGTH_LONG);
					break;
				case -2:
					MapUtils.showToastResource(getContext(), R.drawable.route,
							R.string.routeupdatecancelled, Toast.LENGTH_LONG);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onDialogResult(int resultCode, Route routeFromDialog, String requestTag)
	{
		// Any non-zero code is reported as cancelled; the list itself refreshes through
		// onRouteCreated.
		if(resultCode == 0)
			MapUtils.showToastResource(getContext(), R.drawable.route, R.string.routecreated, Toast.LENGTH_LONG);
		else
			MapUtils.showToastResource(getContext(), R.drawable.route, R.string.routecreatecancelled, Toast.LENGTH_LONG);
	}

	/**
	 * Asks the engine to clear the stored calculation; the reply arrives in
	 * onRouteCalculationCleared with the same tag.
	 */
	public final void saveRouteResult(Route route, String tag)
	{
		if(MyApplication.gisEngine != null)
			MyApplication.gisEngine.requestRouteCalculationClear(tag, route);
	}

	public final void showEditRouteDialog(Route route)
	{
		EditRouteFragment dialog = EditRouteFragment.newInstance(route, route.getMarker(), route.getMarkerColor(), route.getLineColor(),
				false, TAG + ".EditRoute");
		// Each dialog is shown through the child fragment manager, so it is a child of this
		// fragment.
		dialog.show(getChildFragmentManager(), "EditRouteFragment");
	}

	public final void showDeleteRouteDialog(Route route)
	{
		DeleteRouteFragment dialog = DeleteRouteFragment.newInstance(route, TAG + ".DeleteRouteFragment");
		dialog.show(getChildFragmentManager(), "DeleteRouteFragment");
	}

	public final void showCreateRouteDialog()
	{
		CreateRouteFragment dialog = CreateRouteFragment.newInstance(TAG + ".CreateRouteFragment");
		dialog.show(getChildFragmentManager(), "CreateRouteFragment");
	}

	public final void showCalculateRouteDialog(RouteDetails details)
	{
		// The detail set loaded for the route is passed in, so the dialog works on the same data
		// that decided it should open.
		CalculateRouteFragment dialog = CalculateRouteFragment.newInstance(details, DIALOG_TRACKLEG, TAG + ".CalculateRouteFragment");
		dialog.show(getChildFragmentManager(), "CalculateRouteFragment");
	}

	/**
	 * Nothing opens unless getActivity() is a non-null MainActivity with a service. selectedRoute is read
	 * when the document is picked, so it must be set before the type dialog shows.
	 */
	public final void showExportRouteDialog(Route route)
	{
		if(getActivity() != null)
		{
			if(((MainActivity) getActivity()).getService() != null)
			{
				((MainActivity) getActivity()).getService().recordFailure();
				selectedRoute = route;

				String name = getResources().getString(R.string.exportroute);
				// The type dialog gets DIALOG_EXPORT_POINTS, which equals the TXT code, and
				// reports the chosen type through onExport.
				ExportFileTypeFragment dialog = ExportFileTypeFragment.newInstance(name, DIALOG_EXPORT_POINTS, TAG + ".ExportRoute");
				dialog.show(getChildFragmentManager(), "ExportContentsFragment");
			}
		}
	}

	@Override
	public void onDeleteResult(int resultCode, Route routeFromDelete, String requestTag)
	{
		// The list refreshes separately when the engine reports the delete through onRouteDeleted.
		if(resultCode == 0)
			MapUtils.showToastResource(getContext(), R.drawable.route, R.string.routedeleted, Toast.LENGTH_LONG);
		else
			MapUtils.showToastResource(getContext(), R.drawable.route, R.string.routedeletecancelled, Toast.LENGTH_LONG);
	}

	@Override
	public void onScreenshotRequested(Route route)
	{

	}

	@Override
	public void onCalculationFinished(int resultCode, Route subjectRoute, String requestTag)
	{
		// Codes from the calculation dialog: 0 success, -1 error, -2 cancelled, -3 aborted; other
		// codes show no toast.
		switch(resultCode)
		{
			case 0:
				MapUtils.showToastResource(getContext(), R.drawable.route, R.string.routecalculationsuccessful, Toast.LENGTH_LONG);
				break;
			case -1:
				MapUtils.showToastResource(getContext(), R.drawable.route, R.string.routecalculationerror, Toast.LENGTH_LONG);
				break;
			case -2:
				MapUtils.showToastResource(getContext(), R.drawable.route, R.string.routecalculationcancelled, Toast.LENGTH_LONG);
				break;
			case -3:
				MapUtils.showToastResource(getContext(), R.drawable.route, R.string.routecalculationaborted, Toast.LENGTH_LONG);
				break;
			default:
				break;
		}
	}

	private static final int DIALOG_TRACKLEG = 1;

	/**
	 * Created in onCreate; onExport configures and launches it for each export.
	 */
	public ActivityLauncher documentPicker = null;

	/**
	 * Step two of an export: with a chosen type, opens a create-document picker with a suggested
	 * name and type. The pick triggers a details request; a cancelled type dialog or picker ends
	 * the export with the cancelled toast.
	 */
	@Override
	public void onExport(int resultCode, int exportType, String requestTag)
	{
		if(resultCode == 0)
		{
			String ext = null;
			String mimetype = null;
			// Stored now because it is only used after the picker returns and the route details
			// load.
			this.exportFileType = exportType;
			switch(exportType)
			{
				case DIALOG_EXPORT_TXT:
					ext = ".txt";
					mimetype = "text/plain";
					break;
				case DIALOG_EXPORT_CSV:
					ext = ".csv";
					mimetype = "text/csv";
					break;
				case DIALOG_EXPORT_KML:
					ext = ".kml";
					mimetype = "application/vnd.google-earth.kml+xml";
					break;
				case DIALOG_EXPORT_GPX:
					ext = ".gpx";
					mimetype = "application/gpx+xml";
					break;
				case DIALOG_EXPORT_DXF:
					ext = ".dxf";
					mimetype = "image/vnd.dxf";
					break;
				// Shapefile export produces several files, so it is delivered as one zip archive.
				case DIALOG_EXPORT_SHP:
					ext = ".zip";
					mimetype = "application/zip";
					break;
			}

			// The suggested name is the year-month-day date, the letter R and the extension, for
			// example the date followed by "R.kml"; the picker opens at the configured app folder.
			documentPicker.configure(12,
					Intent.ACTION_CREATE_DOCUMENT, String.format("%1$tY-%<tm-%<td", Calendar.getInstance())+"R"+ext, mimetype,
					Uri.parse(settings.appFolder), false, new ActivityLauncher.ResultCallback()
			{
				@Override
				public void onUriSelected(Uri uri, int requestCode){
					// The blocking dialog covers the wait for the details; exportUri is stored
					// before the request so the reply in onRouteDetailsLoaded can pass it to
					// startExportTask.
					showLoadingDialog();
					exportUri = uri;
					if(MyApplication.gisEngine != null)
						MyApplication.gisEngine.requestRouteDetails(TAG + ".ExportContents", selectedRoute.getId(), true, true, true);
				}
				@Override
				public void onCancelled(int requestCode){
					onExportFinished(ExportResult_CANCELLED);
				}
				@Override
				public void onUrisSelected(Uri[] uris, int requestCode){}
			});
			documentPicker.launch();
		} else
			onExportFinished(ExportResult_CANCELLED);
	}

	/**
	 * Result codes returned by the export writers and read by onExportFinished.
	 */
	private static final int ExportResult_CANCELLED = -2;
	private static final int ExportResult_INTERNAL_ERROR = -1;
	private static final int ExportResult_OK = 0;

	/**
	 * Ends every export run and every cancelled export dialog. Clearing exporting stops the back
	 * key from being consumed, the progress panel is hidden, and a toast reports the code.
	 */
	public final void onExportFinished(int resultCode)
	{
		exporting = false;
		if(getView() != null)
			setExportingState(false, 3);

		switch(resultCode)
		{
			case ExportResult_CANCELLED:
				MapUtils.showToastResource(getContext(), R.drawable.route, R.string.route_exportingcancelled, Toast.LENGTH_LONG);
				break;
			// -3 shows the same error toast as an internal error; codes not listed show no toast.
			case -3:
			case ExportResult_INTERNAL_ERROR:
				MapUtils.showToastResource(getContext(), R.drawable.route, R.string.route_exportingerror, Toast.LENGTH_LONG);
				break;
			case ExportResult_OK:
				MapUtils.showToastResource(getContext(), R.drawable.route, R.string.route_exported, Toast.LENGTH_LONG);
				break;
		}
	}
	/**
	 * Used on error paths so a failing close cannot replace the error code the writer is about to
	 * return.
	 */
	private static void closeQuietly(Closeable stream)
	{
		if(stream == null)
			return;
		try
		{
			stream.close();
		} catch(IOException ignored)
		{
		}
	}

	/**
	 * Index 0 is the comma, matching the default branch of the delimiter mapping in
	 * RouteExportTask.
	 */
	private static final int DIALOG_DELIMITER_COMMA = 0;

	/**
	 * Export type codes: onExport, onPreExecute and doInBackground each switch on these values, so
	 * a new type needs a case in all three.
	 */
	private static final int DIALOG_EXPORT_TXT = 1;
	private static final int DIALOG_EXPORT_CSV = 2;
	private static final int DIALOG_EXPORT_KML = 3;
	private static final int DIALOG_EXPORT_GPX = 4;
	private static final int DIALOG_EXPORT_DXF = 5;
	private static final int DIALOG_EXPORT_SHP = 6;
	private static final int DIALOG_EXPORT_POINTS = DIALOG_EXPORT_TXT;

	/**
	 * Writes one route to a document off the UI thread. onPreExecute sizes the progress bar for
	 * the chosen type, doInBackground calls the matching writer, onProgressUpdate moves the bar,
	 * and onPostExecute hands the result code to onExportFinished. As an inner class it reads the
	 * fragment's settings, exportCancelled, context and strings while it runs.
	 */
	public class RouteExportTask extends AsyncTask<Uri, Integer, Integer>
	{
		/**
		 * Defaults only; the constructor overwrites exportType and the delimiter from its
		 * arguments.
		 */
		public int exportType = DIALOG_EXPORT_TXT;
		public int delimiterType = 0;
		public String delimiter = ",";

		public RouteDetails routeCalculation;
		/**
		 * Gets the route details in the constructor; the CSV and TXT writers read route totals and
		 * per-leg values from it.
		 */
		public RouteCalculator routeStatistics = new RouteCalculator();

		public ProgressBar progressBar;

		public RouteExportTask(RouteDetails routeDetails, int exportType, int delimiterType)
		{
			this.routeCalculation = routeDetails;
			this.exportType = exportType;
			this.delimiterType = delimiterType;

			// Example: delimiterType 2 gives a tab, 1 a semicolon, and 0 or any other value a
			// comma.
			switch(delimiterType)
			{
				case 1:
					delimiter = ";";
					break;
				case 2:
					delimiter = "\t";
					break;
				default:
					delimiter = ",";
			}

			routeStatistics.setRouteDetails(routeDetails);
		}

		public Uri uri;
		/**
		 * Counts written items and feeds publishProgress; each type's writer advances it so that
		 * it ends at the maximum set in onPreExecute.
		 */
		public int progress = 0;

		@Override
		public void onPreExecute()
		{
			// Without a view there is no progress bar, and onProgressUpdate then skips its
			// updates.
			if(getView() != null)
			{
				setExportingState(true, 3);
				progressBar = (ProgressBar) getView().findViewById(R.id.routes_PBloadorsave);
				if(progressBar != null)
				{
					switch(exportType)
					{
						case DIALOG_EXPORT_TXT:
						case DIALOG_EXPORT_CSV:
							// One step per leg row, one for the totals row, one per reading and
							// one per point. Example: 2 legs, 10 readings and 4 points give a
							// maximum of 17.
							progressBar.setMax(routeCalculation.getLegCount()+1+routeCalculation.getMeaspointCount()+routeCalculation.getRefpointCount());
							break;
						case DIALOG_EXPORT_KML:
						case DIALOG_EXPORT_DXF:
						case DIALOG_EXPORT_SHP:
							// Readings count once and points twice: DXF writes each point as a
							// marker and as a polyline vertex, KML adds the points for the line
							// and again as placemarks, and SHP puts them in both the line layer
							// and the point layer. Example: 10 readings and 4 points give 18.
							progressBar.setMax(routeCalculation.getMeaspointCount()+routeCalculation.getRefpointCount()*2);
							break;
						case DIALOG_EXPORT_GPX:
							// GPX writes only the points, one step each.
							progressBar.setMax(routeCalculation.getRefpointCount());
							break;
						default:
							break;
					}
					progressBar.setProgress(progress);
				}
			}

			super.onPreExecute();
		}

		@Override
		public Integer doInBackground(Uri... params)
		{
			// Runs on a background thread and returns the writer's result code, which
			// onPostExecute receives.
			uri = params[0];

			switch(exportType)
			{
				case DIALOG_EXPORT_TXT:
					return exportTXT(params[0]);
				case DIALOG_EXPORT_CSV:
					return exportCSV(params[0]);
				case DIALOG_EXPORT_KML:
					return exportKML(params[0]);
				case DIALOG_EXPORT_GPX:
					return exportGPX(params[0]);
				case DIALOG_EXPORT_DXF:
					return exportDXF(params[0]);
				case DIALOG_EXPORT_SHP:
					return exportSHP(params[0]);
				// A type without a writer is reported as an internal error.
				default:
					return ExportResult_INTERNAL_ERROR;
			}
		}

		@Override
		public void onProgressUpdate(Integer... values)
		{
			// progressBar stays null when the view was missing in onPreExecute.
			if(progressBar != null)
				progressBar.setProgress(values[0]);

			super.onProgressUpdate(values);
		}

		@Override
		public void onPostExecute(Integer result)
		{
			// Every finished run reports here, whether it succeeded, was cancelled or failed.
			onExportFinished(result);
			super.onPostExecute(result);
		}

		/**
		 * Writes a DXF drawing with header, layer table and entities. Nothing is opened when the
		 * route has no readings, and the method then returns the success code without writing a
		 * file.
		 */
		public final int exportDXF(Uri uri)
		{
			BufferedOutputStream dxf = null;
			try
			{
				if(routeCalculation.getMeaspointCount() != 0)
				{
					dxf = ExportWriter.openOutputStream(uri);

					// The first reading seeds the point so the coordinate system can be checked
					// before any zone is computed.
					Reading first = (Reading) routeCalculation.getReadings().get(0);
					FullPoint point;
					point = new FullPoint(1, settings.crsCode, "",
							first.getLatitude(),
							first.getLongitude(),
							first.getAltitude(),
							first.getHeight());

					// all points go into the averaged zone of the readings
					int zone;
					if(point.isUtmConverter())
					{
						int zoneSum = 0;
						for(Reading reading : (ArrayList<Reading>) routeCalculation.getReadings())
						{
							if(exportCancelled)
							{
								ExportWriter.closeStream(dxf);
								return ExportResult_CANCELLED;
							}
							point.setGeodeticDefault(settings.crsCode, "", reading.getLatitude(), reading.getLongitude(),
									reading.getAltitude(), reading.getHeight());
							zoneSum += point.zone;
						}
						// The mean zone is rounded to the nearest zone: zones 33, 34 and 34 sum to
						// 101, and 101/3 rounds to 34.
						zone = Math.round((float) zoneSum/routeCalculation.getMeaspointCount());
					}
					else
						zone = -1;
					// hasZone reads whatever point last held: the last reading when zones were
					// averaged, otherwise the first. The letter comes from the first reading.
					String hemisphere = point.hasZone() ? (first.getLatitude() < 0 ? "S" : "N") : "X";

					// The file is written as a sequence of sections: an empty-bodied header
					// section, a tables section with the layer table, then the entities section
					// and the end-of-file marker.
					ExportWriter.writeDxfSectionStart(dxf);
					ExportWriter.writeDxfHeader(dxf);

					ExportWriter.writeDxfEndSec(dxf);
					ExportWriter.writeDxfSectionStart(dxf);
					ExportWriter.writeDxfTablesStart(dxf);
					ExportWriter.writeDxfTableStart(dxf, "LAYER");
					// Layer "0" comes first, then five layers per leg. Example: leg 0 gets
					// LEG_0_READINGS, LEG_0_READING_LABELS, LEG_0_POINTS, LEG_0_POINT_LABELS and
					// LEG_0_ROUTE, each with its own colour code.
					ExportWriter.writeDxfLayer(dxf, "0", "0", "7", "CONTINUOUS");
					for(int leg = 0; leg < routeCalculation.getLegCount(); leg++)
					{
						ExportWriter.writeDxfLayer(dxf, "LEG_"+leg+"_READINGS", "0", "2", "CONTINUOUS");
						ExportWriter.writeDxfLayer(dxf, "LEG_"+leg+"_READING_LABELS", "0", "3", "CONTINUOUS");
						ExportWriter.writeDxfLayer(dxf, "LEG_"+leg+"_POINTS", "0", "4", "CONTINUOUS");
						ExportWriter.writeDxfLayer(dxf, "LEG_"+leg+"_POINT_LABELS", "0", "5", "CONTINUOUS");
						ExportWriter.writeDxfLayer(dxf, "LEG_"+leg+"_ROUTE", "0", "6", "CONTINUOUS");
					}
					ExportWriter.writeDxfEndTab(dxf);
					ExportWriter.writeDxfEndSec(dxf);
					ExportWriter.writeDxfSectionStart(dxf);
					ExportWriter.writeEntitiesSection(dxf);
					// The entity loop has to use the same leg numbering as the layer loop above,
					// because each entity names its layer by leg index.
					for(int leg = 0; leg < routeCalculation.getLegCount(); leg++)
					{
						RouteLeg routeLeg = (RouteLeg) routeCalculation.getLegs().get(leg);
						for(int reading = 0; reading< routeLeg.getMeasPointCount(); reading++)
						{
							if(exportCancelled)
							{
								ExportWriter.closeStream(dxf);
								return ExportResult_CANCELLED;
							}
							Reading item = (Reading) routeLeg.getMeasPoints().get(reading);
							// Forcing the averaged zone and hemisphere puts every reading and
							// point on one grid; the timestamp becomes the point's name.
							point.setGeodeticForced(settings.crsCode, String.valueOf(item.getTimestamp()),
									item.getLatitude(), item.getLongitude(), item.getAltitude(), item.getHeight(), zone, hemisphere);

							// Each reading's label goes on the matching label layer of its leg.
							ExportWriter.writeDxfPoint(dxf, point, "LEG_"+leg+"_READINGS", settings, true,"LEG_"+leg+"_READING_LABELS");
							publishProgress(++progress);
						}
						for(int point_index = 0; point_index < routeLeg.getRefPointCount(); point_index++)
						{
							if(exportCancelled)
							{
								ExportWriter.closeStream(dxf);
								return ExportResult_CANCELLED;
							}
							Reading item = (Reading) routeLeg.getRefPoints().get(point_index);
							point.setGeodeticForced(settings.crsCode, String.valueOf(item.getTimestamp()),
									item.getLatitude(), item.getLongitude(), item.getAltitude(), item.getHeight(), zone, hemisphere);

							ExportWriter.writeDxfPoint(dxf, point, "LEG_"+leg+"_POINTS", settings, true, "LEG_"+leg+"_POINT_LABELS");
							publishProgress(++progress);
						}
						// The polyline header must come before its vertices and writeDxfSeqEnd
						// must close them, so the leg's points are walked a second time to emit
						// the vertices.
						ExportWriter.writeDxfPolyline(dxf, "LEG_"+leg+"_ROUTE", leg, false, true);
						for(int point_index = 0; point_index < routeLeg.getRefPointCount(); point_index++)
						{
							if(exportCancelled)
							{
								ExportWriter.closeStream(dxf);
								return ExportResult_CANCELLED;
							}
							Reading item = (Reading) routeLeg.getRefPoints().get(point_index);
							point.setGeodeticForced(settings.crsCode, String.valueOf(item.getTimestamp()),
									item.getLatitude(), item.getLongitude(), item.getAltitude(), item.getHeight(), zone, hemisphere);

							ExportWriter.writeDxfVertex(dxf, settings, "LEG_"+leg+"_ROUTE", point, true);
							publishProgress(++progress);
						}
						ExportWriter.writeDxfSeqEnd(dxf);
					}
					ExportWriter.writeDxfEndSec(dxf);
					ExportWriter.writeEofMarker(dxf);

					// Closed here on success; the IOException handler closes the stream quietly
					// instead.
					ExportWriter.closeStream(dxf);
				}
			} catch(IOException e)
			{
				Log.e("MobileTopographerGIS", RoutesFragment.TAG + " do_export_AT.exportDXF(): " + e.getMessage());
				closeQuietly(dxf);
				return ExportResult_INTERNAL_ERROR;
			}

			return ExportResult_OK;
		}

		/**
		 * Writes a GPX file with one track for the route and one segment per leg, holding only the
		 * leg's points in order; readings are not included.
		 */
		public final int exportGPX(Uri uri)
		{
			try
			{
				BufferedOutputStream gpx = ExportWriter.openOutputStream(uri);

				// The document's display name, as shown by the picker, is written into the GPX
				// header.
				ExportWriter.writeGpxHeader(gpx, DocumentFile.fromSingleUri(getContext(), uri).getName());
				// The track name reads "[id] label - " followed by the points string.
				ExportWriter.writeTrackStart(gpx, "["+routeCalculation.getRoute().getId()+"] "+routeCalculation.getRoute().getLabel()+" - "+getString(R.string.points));
				for(RouteLeg leg : (ArrayList<RouteLeg>) routeCalculation.getLegs())
				{
					ExportWriter.writeTrackSegmentStart(gpx);
					for(Reading item : (ArrayList<Reading>) leg.getRefPoints())
					{
						if(exportCancelled)
						{
							ExportWriter.closeStream(gpx);
							return ExportResult_CANCELLED;
						}
						// The timestamp string is passed first, followed by latitude, longitude,
						// altitude, height, HDOP and VDOP.
						ExportWriter.writeTrackPoint(gpx, String.valueOf(item.getTimestamp()), item.getLatitude(), item.getLongitude(),
								item.getAltitude(), item.getHeight(), item.getHdop(), item.getVdop());
						publishProgress(++progress);
					}
					ExportWriter.writeTrackSegmentEnd(gpx);
				}
				ExportWriter.writeTrackEnd(gpx);
				ExportWriter.writeGpxFooter(gpx);
				ExportWriter.closeStream(gpx);

			} catch(IOException e)
			{
				Log.e("MobileTopographerGIS", RoutesFragment.TAG + " do_export_AT.exportGPX(): " + e.getMessage());
				return ExportResult_INTERNAL_ERROR;
			}

			return ExportResult_OK;
		}

		/**
		 * Writes a KML file as a folder tree: the route folder at level 1, one folder per leg at
		 * level 2 with its line placemark, and inside it a readings folder and a points folder at
		 * level 3 holding placemarks at level 4. The integer passed to each writer follows this
		 * depth.
		 */
		public final int exportKML(Uri uri)
		{
			FullPoint point;
			point = new FullPoint();
			try
			{
				BufferedOutputStream kml = ExportWriter.openOutputStream(uri);

				ExportWriter.writeKmlHeader(kml, DocumentFile.fromSingleUri(getContext(), uri).getName());
				ExportWriter.writePushpinStyles(kml);
				ExportWriter.writeMyPointGreenStyle(kml);
				ExportWriter.writeMyPointRedStyle(kml);
				ExportWriter.writeFolderStart(kml, "["+routeCalculation.getRoute().getId()+"] "+routeCalculation.getRoute().getLabel(), 1);
				for(RouteLeg leg : (ArrayList<RouteLeg>) routeCalculation.getLegs())
				{
					// Cancellation is checked once per leg, so a leg that has started is written
					// completely before the run stops.
					if(exportCancelled)
					{
						ExportWriter.closeStream(kml);
						return ExportResult_CANCELLED;
					}
					ExportWriter.writeFolderStart(kml, "["+leg.getLeg().getId()+"] "+leg.getLeg().getLabel(), 2);
					ExportWriter.writeLinePlacemark(kml, leg, 3);

					// The line placemark counts as one step per point of the leg, which is the
					// first of the two point steps in the progress maximum.
					publishProgress(progress += leg.getRefPointCount());
					ExportWriter.writeFolderStart(kml, getContext().getString(R.string.readings), 3);
					for(Reading item : (ArrayList<Reading>) leg.getMeasPoints())
					{
						// The one FullPoint is reused for every placemark; its name comes from the
						// reading's timestamp.
						point.setGeodeticDefault(settings.crsCode, ""+item.getTimestamp(),
								item.getLatitude(), item.getLongitude(), item.getAltitude(), item.getHeight());
						String name = point.getName();
						double y = point.getPhi();
						double x = point.getLambda();
						double z = point.getHeight();
						// Eight description lines per placemark: grid X, Y and Z in the ENZ unit,
						// height in the distance unit, HDOP and VDOP with one decimal in US
						// format, and the horizontal and vertical accuracy with two decimals.
						String[] description = new String[]{
								"X="+point.formatFullCoordinate(getContext(), settings.unitsEnz, true),
								"Y="+point.formatGy(getContext(), settings.unitsEnz, true),
								"Z="+point.formatGz(getContext(), settings.unitsEnz, true),
								"h="+point.formatHeight(getContext(), settings.units, true),
								"HDOP="+String.format(Locale.US, "%.1f", item.getHdop()),
								"VDOP="+String.format(Locale.US, "%.1f", item.getVdop()),
								getText(R.string.haccuracy)+"="+MapUtils.formatDistance(getContext(), settings.units, item.getHorizontalAccuracy(),
										2, false),
								getText(R.string.vaccuracy)+"="+MapUtils.formatDistance(getContext(), settings.units, item.getVerticalAccuracy(),
										2, false)
						};

						// Readings use the green style and points the red style, both written into
						// the header above.
						ExportWriter.writePointPlacemark(kml, "myPointGreen", name, y, x, z, description, 4);
						publishProgress(++progress);
					}
					ExportWriter.writeFolderEnd(kml, 3);

					ExportWriter.writeFolderStart(kml, getContext().getString(R.string.points), 3);
					for(Reading item : (ArrayList<Reading>) leg.getRefPoints())
					{
						point.setGeodeticDefault(settings.crsCode, ""+item.getTimestamp(),
								item.getLatitude(), item.getLongitude(), item.getAltitude(), item.getHeight());
						String name = point.getName();
						double y = point.getPhi();
						double x = point.getLambda();
						double z = point.getHeight();
						String[] description = new String[]{
								"X="+point.formatFullCoordinate(getContext(), settings.unitsEnz, true),
								"Y="+point.formatGy(getContext(), settings.unitsEnz, true),
								"Z="+point.formatGz(getContext(), settings.unitsEnz, true),
								"h="+point.formatHeight(getContext(), settings.units, true),
								"HDOP="+String.format(Locale.US, "%.1f", item.getHdop()),
								"VDOP="+String.format(Locale.US, "%.1f", item.getVdop()),
								getText(R.string.haccuracy)+"="+MapUtils.formatDistance(getContext(), settings.units, item.getHorizontalAccuracy(),
										2, false),
								getText(R.string.vaccuracy)+"="+MapUtils.formatDistance(getContext(), settings.units, item.getVerticalAccuracy(),
										2, false)
						};

						ExportWriter.writePointPlacemark(kml, "myPointRed", name, y, x, z, description, 4);
						publishProgress(++progress);
					}
					ExportWriter.writeFolderEnd(kml, 3);
					ExportWriter.writeFolderEnd(kml, 2);
				}
				ExportWriter.writeFolderEnd(kml, 1);
				ExportWriter.writeKmlFooter(kml);

				ExportWriter.closeStream(kml);
			} catch(IOException e)
			{
				Log.e("MobileTopographerGIS", RoutesFragment.TAG + " do_export_AT.exportKML(): " + e.getMessage());
				return ExportResult_INTERNAL_ERROR;
			}

			return ExportResult_OK;
		}

		/**
		 * Builds three shapefile layers in a scratch folder named after the document: "l" holds
		 * one polyline record for the whole route with its statistics, "r" one record per leg of
		 * its readings, and "p" one record per leg of its points. The folder is zipped and the
		 * archive copied into the chosen document. Example: a document named "route.zip" uses the
		 * folder zipDir/route and the archive zipDir/route.zip.
		 */
		public final int exportSHP(Uri uri)
		{
			RouteCalculator routeCalculator = new RouteCalculator(routeCalculation);
			StringBuilder share = new StringBuilder();

			// Removes what an earlier export left in the scratch folder before anything is
			// written.
			MapUtils.deleteRecursive(new File(MyApplication.zipDir));
			String bitFilePrefix = MyApplication.zipDir + File.separator + MapUtils.removeFileExtension(DocumentFile.fromSingleUri(getContext(), uri).getName());
			// The StringBuilder is reused for every path below and reset with setLength(0) before
			// each new path is built.
			String shpPath = share.append(bitFilePrefix).append(File.separator).append("l").toString();

			try
			{
				PolylineShapefileWriter writer = new PolylineShapefileWriter(13);
				ArrayList<Object> message = new ArrayList<Object>();

				// Eighteen fields are declared here, and the message list below adds eighteen
				// values in the same order, since values are matched to fields by position.
				writer.addField(new DbfField("ID", (byte) 78, 20, 0));
				writer.addField(new DbfField("NAME", (byte) 67, 254, 0));
				writer.addField(new DbfField("NUMLEGS", (byte) 78, 10, 0));
				writer.addField(new DbfField("NUMREADINGS", (byte) 78, 10, 0));
				writer.addField(new DbfField("NUMPOINTS", (byte) 78, 10, 0));
				writer.addField(new DbfField("TIME", (byte) 78, 20, 0));
				writer.addField(new DbfField("DURATION", (byte) 78, 20, 0));
				writer.addField(new DbfField("DISTANCE", (byte) 78, 20, 3));
				writer.addField(new DbfField("AZIMUTH", (byte) 78, 14, 8));
				writer.addField(new DbfField("LENGTH", (byte) 78, 20, 3));
				writer.addField(new DbfField("HEIGHT_START", (byte) 78, 20, 3));
				writer.addField(new DbfField("HEIGHT_END", (byte) 78, 20, 3));
				writer.addField(new DbfField("HEIGHT_MIN", (byte) 78, 20, 3));
				writer.addField(new DbfField("HEIGHT_MAX", (byte) 78, 20, 3));
				writer.addField(new DbfField("HEIGHT_AVE", (byte) 78, 20, 3));
				writer.addField(new DbfField("VELOCI_MIN", (byte) 78, 20, 3));
				writer.addField(new DbfField("VELOCI_MAX", (byte) 78, 20, 3));
				writer.addField(new DbfField("VELOCI_AVE", (byte) 78, 20, 3));

				// One shape holds the whole route; each leg becomes a separate part of it.
				PolyLineShape polyline = new PolyLineShape(13);

				message.add(routeCalculation.getRoute().getId());
				message.add(routeCalculation.getRoute().getLabel());
				message.add(routeCalculation.getLegCount());
				message.add(routeCalculation.getMeaspointCount());
				message.add(routeCalculation.getRefpointCount());
				// Times are cast to long so they go into the whole-number TIME and DURATION
				// fields.
				message.add((long) routeCalculator.getStartTime());
				message.add((long) routeCalculator.getDuration());
				// Distances, lengths and heights are converted from meters into the unit chosen in
				// the settings before they are stored.
				message.add(MapUtils.convertMetersToUnit(routeCalculator.getDistance(), settings.units));
				message.add(routeCalculator.getAzimuth());
				message.add(MapUtils.convertMetersToUnit(routeCalculator.getLength(), settings.units));
				message.add(MapUtils.convertMetersToUnit(routeCalculator.getHeightStart(), settings.units));
				message.add(MapUtils.convertMetersToUnit(routeCalculator.getHeightEnd(), settings.units));
				message.add(MapUtils.convertMetersToUnit(routeCalculator.getHeightMin(), settings.units));
				message.add(MapUtils.convertMetersToUnit(routeCalculator.getHeightMax(), settings.units));
				message.add(MapUtils.convertMetersToUnit(routeCalculator.getHeightAverage(), settings.units));
				// Velocities (m/s) go in km/h through toDisplayDistance with the same unit setting.
				message.add(MapUtils.toDisplayDistance(routeCalculator.getVelocityMin() * 3.6, settings.units));
				message.add(MapUtils.toDisplayDistance(routeCalculator.getVelocityMax() * 3.6, settings.units));
				message.add(MapUtils.toDisplayDistance(routeCalculator.getVelocityAverage() * 3.6, settings.units));

				for(RouteLeg leg : (ArrayList<RouteLeg>) routeCalculation.getLegs())
				{
					polyline.startPart();
					for(Reading item : (ArrayList<Reading>) leg.getRefPoints())
					{
						if(exportCancelled) return ExportResult_CANCELLED;
						// x is the longitude and y the latitude; the altitude is passed next and
						// NaN fills the last argument.
						polyline.addPoint(new DoublePoint(item.getLongitude(), item.getLatitude()), item.getAltitude(), Double.NaN);
						publishProgress(++progress);
					}
				}

				writer.appendRecord(message, polyline);

				// The layer is saved and zipped only when the writer holds at least one record.
				if(writer.shpFileBlock.records.size() != 0)
				{
					shpPath = share.toString();
					writer.save(shpPath);
					share.setLength(0);
					// The three component files of the layer are zipped together next to it as
					// l.zip.
					String[] newZip = new String[]{shpPath+".shp", shpPath+".shx", shpPath+".dbf"};
					ExportWriter.zipFiles(newZip, share.append(shpPath).append(".zip").toString());
				}

			} catch(Exception e)
			{
				Log.e("MobileTopographerGIS", RoutesFragment.TAG + ".do_export_At().exportSHP(): " + e.getMessage());
				return ExportResult_INTERNAL_ERROR;
			}

			share.setLength(0);
			// Second layer, the readings, under the same prefix with the name "r".
			shpPath = share.append(bitFilePrefix).append(File.separator).append("r").toString();

			try
			{
				ShapefileWriter writer = new ShapefileWriter(18);
				ArrayList<Object> message = new ArrayList<Object>();

				// Three fields per leg record here, matched by the three values added for each leg
				// below.
				writer.addField(new DbfField("LEG_ID", (byte) 78, 20, 0));
				writer.addField(new DbfField("LEG_NAME", (byte) 67, 254, 0));
				writer.addField(new DbfField("NUMREADINGS", (byte) 78, 10, 0));

				GeometryBuilder builder;
				for(RouteLeg leg : (ArrayList<RouteLeg>) routeCalculation.getLegs())
				{
					if(exportCancelled) return ExportResult_CANCELLED;
					builder = new GeometryBuilder(18);
					// The message list is cleared for each leg so every record gets only its own
					// three values.
					message.clear();
					message.add(leg.getLeg().getId());
					message.add(leg.getLeg().getLabel());
					message.add(leg.getMeasPointCount());

					for(Reading item : (ArrayList<Reading>) leg.getMeasPoints())
					{
						if(exportCancelled) return ExportResult_CANCELLED;
						builder.addPoint(new DoublePoint(item.getLongitude(), item.getLatitude()), item.getAltitude(), Double.NaN);
						publishProgress(++progress);
					}

					writer.addRecordWithGeometry(message, builder);
				}

				if(writer.shapes.records.size() != 0)
				{
					shpPath = share.toString();
					writer.save(shpPath);
					share.setLength(0);
					String[] newZip = new String[]{shpPath+".shp", shpPath+".shx", shpPath+".dbf"};
					ExportWriter.zipFiles(newZip, share.append(shpPath).append(".zip").toString());
				}
			} catch(Exception e)
			{
				Log.e("MobileTopographerGIS", RoutesFragment.TAG + " do_export_AT.exportSHP(): " + e.getMessage());
				return ExportResult_INTERNAL_ERROR;
			}

			share.setLength(0);
			// Third layer, the points, under the same prefix with the name "p".
			shpPath = share.append(bitFilePrefix).append(File.separator).append("p").toString();

			try
			{
				ShapefileWriter writer = new ShapefileWriter(18);
				ArrayList<Object> message = new ArrayList<Object>();

				writer.addField(new DbfField("LEG_ID", (byte) 78, 20, 0));
				writer.addField(new DbfField("LEG_NAME", (byte) 67, 254, 0));
				writer.addField(new DbfField("NUMPOINTS", (byte) 78, 10, 0));

				GeometryBuilder builder;
				for(RouteLeg leg : (ArrayList<RouteLeg>) routeCalculation.getLegs())
				{
					if(exportCancelled) return ExportResult_CANCELLED;
					builder = new GeometryBuilder(18);
					message.clear();
					message.add(leg.getLeg().getId());
					message.add(leg.getLeg().getLabel());
					message.add(leg.getRefPointCount());

					for(Reading item : (ArrayList<Reading>) leg.getRefPoints())
					{
						if(exportCancelled) return ExportResult_CANCELLED;
						builder.addPoint(new DoublePoint(item.getLongitude(), item.getLatitude()), item.getAltitude(), Double.NaN);
						publishProgress(++progress);
					}

					writer.addRecordWithGeometry(message, builder);
				}

				if(writer.shapes.records.size() != 0)
				{
					shpPath = share.toString();
					writer.save(shpPath);
					share.setLength(0);
					String[] newZip = new String[]{shpPath+".shp", shpPath+".shx", shpPath+".dbf"};
					ExportWriter.zipFiles(newZip, share.append(shpPath).append(".zip").toString());
				}
			} catch(Exception e)
			{
				Log.e("MobileTopographerGIS", RoutesFragment.TAG + " do_export_AT.exportSHP(): " + e.getMessage());
				return ExportResult_INTERNAL_ERROR;
			}

			OutputStream zout = null;
			InputStream zin = null;
			try
			{
				share.setLength(0);
				// The whole scratch folder is zipped into an archive next to it, and that archive
				// is what the document receives.
				String shpZipPath = share.append(bitFilePrefix).append(".zip").toString();
				ExportWriter.zipDirectory(bitFilePrefix, shpZipPath);

				// The document is written through the content resolver because the picker returns
				// a content URI and not a file path.
				zout = getContext().getContentResolver().openOutputStream(uri);
				zin = new FileInputStream(shpZipPath);
				byte[] bufin = new byte[1024];
				while(true)
				{
					// read returns -1 at the end of the archive; each chunk of up to 1024 bytes is
					// written as it is read.
					int read = zin.read(bufin);
					if(read == -1) break;
					zout.write(bufin, 0, read);
				}
				zin.close();
				zout.flush();
				zout.close();
			} catch(Exception e)
			{
				Log.e("MobileTopographerGIS", RoutesFragment.TAG+".do_export_At().exportSHP(): "+e.getMessage());
				closeQuietly(zin);
				closeQuietly(zout);
				return ExportResult_INTERNAL_ERROR;
			}

			// The scratch folder is removed only after a successful copy; after a failure it stays
			// until the next shapefile export clears it at the start.
			MapUtils.deleteRecursive(new File(MyApplication.zipDir));

			return ExportResult_OK;
		}

		/**
		 * Writes a delimited file in sections: a title block, a legs table with a totals row,
		 * readings grouped by leg and points grouped by leg. Every row carries 16 delimiters,
		 * giving 17 cells. Example: with commas, the first title line ends with 16 commas.
		 */
		public final int exportCSV(Uri uri)
		{
			try
			{
				BufferedOutputStream csv = ExportWriter.openOutputStream(uri);

				ExportWriter.writeLine(csv, getContext().getString(R.string.genby) +
						" "+getContext().getString(R.string.app_name) +
						" "+getContext().getString(R.string.copyright,""+Calendar.getInstance().get(Calendar.YEAR)) +
						delimiter+delimiter+delimiter+delimiter+delimiter+
						delimiter+delimiter+delimiter+delimiter+delimiter+
						delimiter+delimiter+delimiter+delimiter+delimiter+delimiter);
				ExportWriter.writeLine(csv, getString(R.string.route_sc) + " " + routeCalculation.getRoute().getLabel() +
						delimiter+delimiter+delimiter+delimiter+delimiter+
						delimiter+delimiter+delimiter+delimiter+delimiter+
						delimiter+delimiter+delimiter+delimiter+delimiter+delimiter);
				ExportWriter.writeLine(csv, getString(R.string.legs) +
						delimiter+delimiter+delimiter+delimiter+delimiter+
						delimiter+delimiter+delimiter+delimiter+delimiter+
						delimiter+delimiter+delimiter+delimiter+delimiter+delimiter);
				FullPoint point = new FullPoint();

				// The legs table and the readings section are written only when the route has
				// readings; the points section below is written in every case.
				if(routeCalculation.getMeaspointCount() != 0)
				{
					Reading first = (Reading) routeCalculation.getReadings().get(0);
					point.setGeodeticDefault(settings.crsCode, ""+routeCalculation.getMeaspointCount(), first.getLatitude(),
							first.getLongitude(), first.getAltitude(),
							first.getHeight());

					ExportWriter.writeLine(csv, getString(R.string.leg_sc)+delimiter+
							getString(R.string.readings_sc)+delimiter+
							getString(R.string.points_sc)+delimiter+
							getString(R.string.duration_sc)+delimiter+
							getString(R.string.distance_sc)+delimiter+
							getString(R.string.azimuth_sc)+delimiter+
							getString(R.string.length_sc)+delimiter+
							getString(R.string.heightfrom_sc)+delimiter+
							getString(R.string.heightto_sc)+delimiter+
							getString(R.string.heightdiff_sc)+delimiter+
							getString(R.string.heightmin_sc)+delimiter+
							getString(R.string.heightmax_sc)+delimiter+
							getString(R.string.heightave_sc)+delimiter+
							getString(R.string.heightrange_sc)+delimiter+
							getString(R.string.velocitymin_sc)+delimiter+
							getString(R.string.velocitymax_sc)+delimiter+
							getString(R.string.velocityave_sc));
					// The totals row writes the raw value from getDuration, while the other
					// statistics go through the formatters with false, where the TXT writer passes
					// true.
					ExportWriter.writeLine(csv, getString(R.string.all)+delimiter+
							routeCalculation.getMeaspointCount()+delimiter+
							routeCalculation.getRefpointCount()+delimiter+
							routeStatistics.getDuration()+delimiter+
							routeStatistics.formatDistance(getContext(), settings.units, false)+delimiter+
							routeStatistics.formatAzimuth(false)+delimiter+
							routeStatistics.formatLength(getContext(), settings.units, false)+delimiter+
							routeStatistics.formatHeightStart(getContext(), settings.units, false)+delimiter+
							routeStatistics.formatHeightEnd(getContext(), settings.units, false)+delimiter+
							routeStatistics.formatHeightDiff(getContext(), settings.units, false)+delimiter+
							routeStatistics.formatHeightMin(getContext(), settings.units, false)+delimiter+
							routeStatistics.formatHeightMax(getContext(), settings.units, false)+delimiter+
							routeStatistics.formatHeightAverage(getContext(), settings.units, false)+delimiter+
							routeStatistics.formatHeightRange(getContext(), settings.units, false)+delimiter+
							routeStatistics.formatVelocityMin(getContext(), settings.units, false)+delimiter+
							routeStatistics.formatVelocityMax(getContext(), settings.units, false)+delimiter+
							routeStatistics.formatVelocityAverage(getContext(), settings.units, false));
					// This step is the single totals-row step counted in the progress maximum.
					publishProgress(++progress);
					if(exportCancelled)
					{
						ExportWriter.closeStream(csv);
						return ExportResult_CANCELLED;
					}

					for(int ndx = 0; ndx < routeCalculation.getLegCount(); ndx++)
					{
						if(exportCancelled)
						{
							ExportWriter.closeStream(csv);
							return ExportResult_CANCELLED;
						}
						RouteLeg item = (RouteLeg) routeCalculation.getLegs().get(ndx);
						// Each leg row starts with "[id] label" and then follows the column order
						// of the header row above.
						ExportWriter.writeLine(csv, "["+item.getLeg().getId()+"] "+item.getLeg().getLabel()+
								delimiter+item.getMeasPointCount()+
								delimiter+item.getRefPointCount()+
								delimiter+routeStatistics.getLegDuration(ndx)+
								delimiter+routeStatistics.formatLegDistance(ndx, getContext(), settings.units, false)+
								delimiter+routeStatistics.formatLegAzimuth(ndx, false)+
								delimiter+routeStatistics.formatLegLength(ndx, getContext(), settings.units, false)+
								delimiter+routeStatistics.formatLegHeightStart(ndx, getContext(), settings.units, false)+
								delimiter+routeStatistics.formatLegHeightEnd(ndx, getContext(), settings.units, false)+
								delimiter+routeStatistics.formatLegHeightDiff(ndx, getContext(), settings.units, false)+
								delimiter+routeStatistics.formatLegHeightMin(ndx, getContext(), settings.units, false)+
								delimiter+routeStatistics.formatLegHeightMax(ndx, getContext(), settings.units, false)+
								delimiter+routeStatistics.formatLegHeightAverage(ndx, getContext(), settings.units, false)+
								delimiter+routeStatistics.formatLegHeightRange(ndx, getContext(), settings.units, false)+
								delimiter+routeStatistics.formatLegVelocityMin(ndx, getContext(), settings.units, false)+
								delimiter+routeStatistics.formatLegVelocityMax(ndx, getContext(), settings.units, false)+
								delimiter+routeStatistics.formatLegVelocityAverage(ndx, getContext(), settings.units, false));
						publishProgress(++progress);
					}

					ExportWriter.writeLine(csv, getString(R.string.readings)+
							delimiter+delimiter+delimiter+
							delimiter+delimiter+delimiter+
							delimiter+delimiter+delimiter+
							delimiter+delimiter+delimiter+
							delimiter+delimiter+delimiter+delimiter);
					ExportWriter.writeLine(csv, getString(R.string.point_sc)+delimiter+
							getString(R.string.lat)+delimiter+
							getString(R.string.lon)+delimiter+
							getString(R.string.alt)+delimiter+
							"E:"+delimiter+
							"N:"+delimiter+
							"Z:"+delimiter+
							getString(R.string.height)+delimiter+
							getString(R.string.hdop_sc)+delimiter+
							getString(R.string.vdop_sc)+delimiter+
							getString(R.string.haccuracy)+delimiter+
							getString(R.string.vaccuracy)+delimiter+
							getString(R.string.timestamp_sc)+delimiter+
							delimiter+delimiter+delimiter);

					for(RouteLeg leg : (ArrayList<RouteLeg>) routeCalculation.getLegs())
					{
						ExportWriter.writeLine(csv, getString(R.string.readings)+" - ["+leg.getLeg().getId()+"] "+leg.getLeg().getLabel()+
								delimiter+delimiter+delimiter+
								delimiter+delimiter+delimiter+
								delimiter+delimiter+delimiter+
								delimiter+delimiter+delimiter+
								delimiter+delimiter+delimiter+delimiter);
						for(int reading = 0; reading < leg.getMeasPointCount(); reading++)
						{
							if(exportCancelled)
							{
								ExportWriter.closeStream(csv);
								return ExportResult_CANCELLED;
							}
							Reading item = (Reading) leg.getMeasPoints().get(reading);
							// Readings are named by their index within the leg, so numbering
							// starts again at 0 for each leg.
							point.setGeodeticDefault(settings.crsCode, String.valueOf(reading), item.getLatitude(), item.getLongitude(), item.getAltitude(), item.getHeight());
							ExportWriter.writeLine(csv, point.getName()+delimiter+
									point.formatPhiWithUnit(false)+delimiter+
									point.formatLambdaWithUnit(false)+delimiter+
									point.formatAlt(getContext(), settings.units, false)+delimiter+
									point.formatFullCoordinate(getContext(), settings.unitsEnz, false)+delimiter+
									point.formatGy(getContext(), settings.unitsEnz, false)+delimiter+
									point.formatGz(getContext(), settings.unitsEnz, false)+delimiter+
									point.formatHeight(getContext(), settings.units, false)+delimiter+
									String.format(Locale.US, "%.1f", item.getHdop())+delimiter+
									String.format(Locale.US, "%.1f", item.getVdop())+delimiter+
									MapUtils.formatDistance(getContext(), settings.units, item.getHorizontalAccuracy(), 2, false)+delimiter+
									MapUtils.formatDistance(getContext(), settings.units, item.getVerticalAccuracy(), 2, false)+delimiter+
									item.getTimestamp()+delimiter+
									delimiter+delimiter+delimiter);
							publishProgress(++progress);
						}
					}
				}

				ExportWriter.writeLine(csv, getString(R.string.points)+
						delimiter+delimiter+delimiter+
						delimiter+delimiter+delimiter+
						delimiter+delimiter+delimiter+
						delimiter+delimiter+delimiter+
						delimiter+delimiter+delimiter+delimiter);
				ExportWriter.writeLine(csv, getString(R.string.point_sc)+delimiter+
						getString(R.string.lat)+delimiter+
						getString(R.string.lon)+delimiter+
						getString(R.string.alt)+delimiter+
						"E:"+delimiter+
						"N:"+delimiter+
						"Z:"+delimiter+
						getString(R.string.height)+delimiter+
						getString(R.string.hdop_sc)+delimiter+
						getString(R.string.vdop_sc)+delimiter+
						getString(R.string.haccuracy)+delimiter+
						getString(R.string.vaccuracy)+delimiter+
						getString(R.string.timestamp_sc)+delimiter+
						delimiter+delimiter+delimiter);

				for(RouteLeg leg : (ArrayList<RouteLeg>) routeCalculation.getLegs())
				{
					ExportWriter.writeLine(csv, getString(R.string.points)+" - ["+leg.getLeg().getId()+"] "+leg.getLeg().getLabel()+
							delimiter+delimiter+delimiter+
							delimiter+delimiter+delimiter+
							delimiter+delimiter+delimiter+
							delimiter+delimiter+delimiter+
							delimiter+delimiter+delimiter+delimiter);
					for(int point_index = 0; point_index < leg.getRefPointCount(); point_index++)
					{
						if(exportCancelled)
						{
							ExportWriter.closeStream(csv);
							return ExportResult_CANCELLED;
						}
						Reading item = (Reading) leg.getRefPoints().get(point_index);
						// Points are also named by their index within the leg, starting at 0 for
						// each leg.
						point.setGeodeticDefault(settings.crsCode, String.valueOf(point_index), item.getLatitude(), item.getLongitude(), item.getAltitude(), item.getHeight());
						ExportWriter.writeLine(csv, point.getName()+delimiter+
								point.formatPhiWithUnit(false)+delimiter+
								point.formatLambdaWithUnit(false)+delimiter+
								point.formatAlt(getContext(), settings.units, false)+delimiter+
								point.formatFullCoordinate(getContext(), settings.unitsEnz, false)+delimiter+
								point.formatGy(getContext(), settings.unitsEnz, false)+delimiter+
								point.formatGz(getContext(), settings.unitsEnz, false)+delimiter+
								point.formatHeight(getContext(), settings.units, false)+delimiter+
								String.format(Locale.US, "%.1f", item.getHdop())+delimiter+
								String.format(Locale.US, "%.1f", item.getVdop())+delimiter+
								MapUtils.formatDistance(getContext(), settings.units, item.getHorizontalAccuracy(), 2, false)+delimiter+
								MapUtils.formatDistance(getContext(), settings.units, item.getVerticalAccuracy(), 2, false)+delimiter+
								item.getTimestamp()+delimiter+
								delimiter+delimiter+delimiter);
						publishProgress(++progress);
					}
				}
				// Closed here on success.
				ExportWriter.closeStream(csv);

			} catch(IOException e)
			{
				Log.e("MobileTopographerGIS", RoutesFragment.TAG + " do_export_AT.exportCSV(): " + e.getMessage());
				return ExportResult_INTERNAL_ERROR;
			}

			return ExportResult_OK;
		}

		/**
		 * Writes a plain-text report of fixed-width tables. Column widths are found first and the
		 * rows are padded to them, so each table lines up in a monospaced font.
		 */
		public final int exportTXT(Uri uri)
		{
			// Formats the timestamp column; its width is taken from the first item's formatted
			// value.
			SimpleDateFormat sdf=new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");

			BufferedOutputStream txt = null;
			try
			{
				txt = ExportWriter.openOutputStream(uri);

				ExportWriter.writeGeneratedByLine(txt);
				ExportWriter.writeLine(txt, "");

				ExportWriter.writeLine(txt, getString(R.string.route_sc)+" ["+routeCalculation.getRoute().getId()+"] "+routeCalculation.getRoute().getLabel());
				if(exportCancelled)
				{
					ExportWriter.closeStream(txt);
					return ExportResult_CANCELLED;
				}
				ExportWriter.writeLine(txt, "");
				ExportWriter.writeLine(txt, ""+getString(R.string.legs));
				ExportWriter.writeLine(txt, "");

				// One width per legs-table column, in the same order as the header row written
				// below.
				int[] head = new int[17];
				head[0] = getString(R.string.leg_sc).length();
				head[1] = getString(R.string.readings_sc).length();
				head[2] = getString(R.string.points_sc).length();
				head[3] = getString(R.string.duration_sc).length();
				head[4] = getString(R.string.distance_sc).length();
				head[5] = getString(R.string.azimuth_sc).length();
				head[6] = getString(R.string.length_sc).length();
				head[7] = getString(R.string.heightfrom_sc).length();
				head[8] = getString(R.string.heightto_sc).length();
				head[9] = getString(R.string.heightdiff_sc).length();
				head[10] = getString(R.string.heightmin_sc).length();
				head[11] = getString(R.string.heightmax_sc).length();
				head[12] = getString(R.string.heightave_sc).length();
				head[13] = getString(R.string.heightrange_sc).length();
				head[14] = getString(R.string.velocitymin_sc).length();
				head[15] = getString(R.string.velocitymax_sc).length();
				head[16] = getString(R.string.velocityave_sc).length();

				if(exportCancelled)
				{
					ExportWriter.closeStream(txt);
					return ExportResult_CANCELLED;
				}

				// Widens each column to fit the totals row, using the same formatter calls and
				// true flags as the row written later so the lengths match.
				head[0] = Math.max(head[0], (""+getString(R.string.all)).length());
				head[1] = Math.max(head[1], (""+routeCalculation.getMeaspointCount()).length());
				head[2] = Math.max(head[2], (""+routeCalculation.getRefpointCount()).length());
				head[3] = Math.max(head[3], routeStatistics.formatDuration().length());
				head[4] = Math.max(head[4], routeStatistics.formatDistance(getContext(), settings.units, true).length());
				head[5] = Math.max(head[5], routeStatistics.formatAzimuth(true).length());
				head[6] = Math.max(head[6], routeStatistics.formatLength(getContext(), settings.units, true).length());
				head[7] = Math.max(head[7], routeStatistics.formatHeightStart(getContext(), settings.units, true).length());
				head[8] = Math.max(head[8], routeStatistics.formatHeightEnd(getContext(), settings.units, true).length());
				head[9] = Math.max(head[9], routeStatistics.formatHeightDiff(getContext(), settings.units, true).length());
				head[10] = Math.max(head[10], routeStatistics.formatHeightMin(getContext(), settings.units, true).length());
				head[11] = Math.max(head[11], routeStatistics.formatHeightMax(getContext(), settings.units, true).length());
				head[12] = Math.max(head[12], routeStatistics.formatHeightAverage(getContext(), settings.units, true).length());
				head[13] = Math.max(head[13], routeStatistics.formatHeightRange(getContext(), settings.units, true).length());
				head[14] = Math.max(head[14], routeStatistics.formatVelocityMin(getContext(), settings.units, true).length());
				head[15] = Math.max(head[15], routeStatistics.formatVelocityMax(getContext(), settings.units, true).length());
				head[16] = Math.max(head[16], routeStatistics.formatVelocityAverage(getContext(), settings.units, true).length());

				// Widens the columns to fit every leg row. Example: a header text of 3 characters
				// and a leg cell "[12] North ridge" of 16 characters make that column 16 wide.
				for(int ndx = 0; ndx < routeCalculation.getLegCount(); ndx++)
				{
					if(exportCancelled)
					{
						ExportWriter.closeStream(txt);
						return ExportResult_CANCELLED;
					}
					RouteLeg item = (RouteLeg) routeCalculation.getLegs().get(ndx);
					head[0] = Math.max(head[0], ("[" + item.getLeg().getId() + "] " + item.getLeg().getLabel()).length());
					head[1] = Math.max(head[1], (""+item.getMeasPointCount()).length());
					head[2] = Math.max(head[2], ("" + item.getRefPointCount()).length());
					head[3] = Math.max(head[3], routeStatistics.formatLegDuration(ndx).length());
					head[4] = Math.max(head[4], routeStatistics.formatLegDistance(ndx, getContext(), settings.units, true).length());
					head[5] = Math.max(head[5], routeStatistics.formatLegAzimuth(ndx, true).length());
					head[6] = Math.max(head[6], routeStatistics.formatLegLength(ndx, getContext(), settings.units, true).length());
					head[7] = Math.max(head[7], routeStatistics.formatLegHeightStart(ndx, getContext(), settings.units, true).length());
					head[8] = Math.max(head[8], routeStatistics.formatLegHeightEnd(ndx, getContext(), settings.units, true).length());
					head[9] = Math.max(head[9], routeStatistics.formatLegHeightDiff(ndx, getContext(), settings.units, true).length());
					head[10] = Math.max(head[10], routeStatistics.formatLegHeightMin(ndx, getContext(), settings.units, true).length());
					head[11] = Math.max(head[11], routeStatistics.formatLegHeightMax(ndx, getContext(), settings.units, true).length());
					head[12] = Math.max(head[12], routeStatistics.formatLegHeightAverage(ndx, getContext(), settings.units, true).length());
					head[13] = Math.max(head[13], routeStatistics.formatLegHeightRange(ndx, getContext(), settings.units, true).length());
					head[14] = Math.max(head[14], routeStatistics.formatLegVelocityMin(ndx, getContext(), settings.units, true).length());
					head[15] = Math.max(head[15], routeStatistics.formatLegVelocityMax(ndx, getContext(), settings.units, true).length());
					head[16] = Math.max(head[16], routeStatistics.formatLegVelocityAverage(ndx, getContext(), settings.units, true).length());
				}

				if(exportCancelled)
				{
					ExportWriter.closeStream(txt);
					return ExportResult_CANCELLED;
				}

				// "%-Ns" left-aligns and pads each header to its column width. Example: width 5
				// turns "ab" into "ab" followed by three spaces.
				String format = ("|"+String.format("%-" + head[0] + "s", getString(R.string.leg_sc))      //leg
						+"|"+String.format("%-" + head[1] + "s", getString(R.string.readings_sc))               //readings
						+"|"+String.format("%-" + head[2] + "s", getString(R.string.points_sc))                  //points
						+"|"+String.format("%-" + head[3] + "s", getString(R.string.duration_sc))              //duration
						+"|"+String.format("%-" + head[4] + "s", getString(R.string.distance_sc))      //distance
						+"|"+String.format("%-" + head[5] + "s", getString(R.string.azimuth_sc)) //azimuth
						+"|"+String.format("%-" + head[6] + "s", getString(R.string.length_sc))     //length
						+"|"+String.format("%-" + head[7] + "s", getString(R.string.heightfrom_sc))                     //heightfrom
						+"|"+String.format("%-" + head[8] + "s", getString(R.string.heightto_sc))                     //heightto
						+"|"+String.format("%-" + head[9] + "s", getString(R.string.heightdiff_sc))      //heightdiff
						+"|"+String.format("%-" + head[10] + "s", getString(R.string.heightmin_sc))                       //heightmin
						+"|"+String.format("%-" + head[11] + "s", getString(R.string.heightmax_sc))                      //heightmax
						+"|"+String.format("%-" + head[12] + "s", getString(R.string.heightave_sc))      //heightave
						+"|"+String.format("%-" + head[13] + "s", getString(R.string.heightrange_sc))                //heightrange
						+"|"+String.format("%-" + head[14] + "s", getString(R.string.velocitymin_sc)) //velocitymin
						+"|"+String.format("%-" + head[15] + "s", getString(R.string.velocitymax_sc))                 //velocitymax
						+"|"+String.format("%-" + head[16] + "s", getString(R.string.velocityave_sc))+"|");
				ExportWriter.writeLine(txt, format);
				if(exportCancelled)
				{
					ExportWriter.closeStream(txt);
					return ExportResult_CANCELLED;
				}
				// "%0Nd" on zero gives N zeros, which become N dashes. Example: width 4 gives
				// "0000" and then "----".
				ExportWriter.writeLine(txt, "|" + String.format("%0" + head[0] + "d", 0).replace("0", "-")
						+ "|" + String.format("%0" + head[1] + "d", 0).replace("0", "-")
						+ "|" + String.format("%0" + head[2] + "d", 0).replace("0", "-")
						+ "|" + String.format("%0" + head[3] + "d", 0).replace("0", "-")
						+ "|" + String.format("%0" + head[4] + "d", 0).replace("0", "-")
						+ "|" + String.format("%0" + head[5] + "d", 0).replace("0", "-")
						+ "|" + String.format("%0" + head[6] + "d", 0).replace("0", "-")
						+ "|" + String.format("%0" + head[7] + "d", 0).replace("0", "-")
						+ "|" + String.format("%0" + head[8] + "d", 0).replace("0", "-")
						+ "|" + String.format("%0" + head[9] + "d", 0).replace("0", "-")
						+ "|" + String.format("%0" + head[10] + "d", 0).replace("0", "-")
						+ "|" + String.format("%0" + head[11] + "d", 0).replace("0", "-")
						+ "|" + String.format("%0" + head[12] + "d", 0).replace("0", "-")
						+ "|" + String.format("%0" + head[13] + "d", 0).replace("0", "-")
						+ "|" + String.format("%0" + head[14] + "d", 0).replace("0", "-")
						+ "|" + String.format("%0" + head[15] + "d", 0).replace("0", "-")
						+ "|" + String.format("%0" + head[16] + "d", 0).replace("0", "-")
						+ "|");
				if(exportCancelled)
				{
					ExportWriter.closeStream(txt);
					return ExportResult_CANCELLED;
				}
				// The totals label is left-aligned and its values right-aligned with "%Ns", padded
				// to the same widths as the header.
				ExportWriter.writeLine(txt, "|" + String.format("%-" + head[0] + "s", getString(R.string.all))
						+ "|" + String.format("%" + head[1] + "s", routeCalculation.getMeaspointCount())
						+ "|" + String.format("%" + head[2] + "s", routeCalculation.getRefpointCount())
						+ "|" + String.format("%" + head[3] + "s", routeStatistics.formatDuration())
						+ "|" + String.format("%" + head[4] + "s", routeStatistics.formatDistance(getContext(), settings.units, true))
						+ "|" + String.format("%" + head[5] + "s", routeStatistics.formatAzimuth(true))
						+ "|" + String.format("%" + head[6] + "s", routeStatistics.formatLength(getContext(), settings.units, true))
						+ "|" + String.format("%" + head[7] + "s", routeStatistics.formatHeightStart(getContext(), settings.units, true))
						+ "|" + String.format("%" + head[8] + "s", routeStatistics.formatHeightEnd(getContext(), settings.units, true))
						+ "|" + String.format("%" + head[9] + "s", routeStatistics.formatHeightDiff(getContext(), settings.units, true))
						+ "|" + String.format("%" + head[10] + "s", routeStatistics.formatHeightMin(getContext(), settings.units, true))
						+ "|" + String.format("%" + head[11] + "s", routeStatistics.formatHeightMax(getContext(), settings.units, true))
						+ "|" + String.format("%" + head[12] + "s", routeStatistics.formatHeightAverage(getContext(), settings.units, true))
						+ "|" + String.format("%" + head[13] + "s", routeStatistics.formatHeightRange(getContext(), settings.units, true))
						+ "|" + String.format("%" + head[14] + "s", routeStatistics.formatVelocityMin(getContext(), settings.units, true))
						+ "|" + String.format("%" + head[15] + "s", routeStatistics.formatVelocityMax(getContext(), settings.units, true))
						+ "|" + String.format("%" + head[16] + "s", routeStatistics.formatVelocityAverage(getContext(), settings.units, true)) + "|");
				// One progress step for the totals row, then one per leg row below.
				publishProgress(++progress);
				if(exportCancelled)
				{
					ExportWriter.closeStream(txt);
					return ExportResult_CANCELLED;
				}

				for(int ndx = 0; ndx < routeCalculation.getLegCount(); ndx++)
				{
					if(exportCancelled)
					{
						ExportWriter.closeStream(txt);
						return ExportResult_CANCELLED;
					}
					RouteLeg item = (RouteLeg) routeCalculation.getLegs().get(ndx);
					ExportWriter.writeLine(txt, "|" + String.format("%-" + head[0] + "s", "["+item.getLeg().getId()+"] "+item.getLeg().getLabel())
							+ "|" + String.format("%" + head[1] + "s", item.getMeasPointCount())
							+ "|" + String.format("%" + head[2] + "s", item.getRefPointCount())
							+ "|" + String.format("%" + head[3] + "s", routeStatistics.formatLegDuration(ndx))
							+ "|" + String.format("%" + head[4] + "s", routeStatistics.formatLegDistance(ndx, getContext(), settings.units, true))
							+ "|" + String.format("%" + head[5] + "s", routeStatistics.formatLegAzimuth(ndx, true))
							+ "|" + String.format("%" + head[6] + "s", routeStatistics.formatLegLength(ndx, getContext(), settings.units, true))
							+ "|" + String.format("%" + head[7] + "s", routeStatistics.formatLegHeightStart(ndx, getContext(), settings.units, true))
							+ "|" + String.format("%" + head[8] + "s", routeStatistics.formatLegHeightEnd(ndx, getContext(), settings.units, true))
							+ "|" + String.format("%" + head[9] + "s", routeStatistics.formatLegHeightDiff(ndx, getContext(), settings.units, true))
							+ "|" + String.format("%" + head[10] + "s", routeStatistics.formatLegHeightMin(ndx, getContext(), settings.units, true))
							+ "|" + String.format("%" + head[11] + "s", routeStatistics.formatLegHeightMax(ndx, getContext(), settings.units, true))
							+ "|" + String.format("%" + head[12] + "s", routeStatistics.formatLegHeightAverage(ndx, getContext(), settings.units, true))
							+ "|" + String.format("%" + head[13] + "s", routeStatistics.formatLegHeightRange(ndx, getContext(), settings.units, true))
							+ "|" + String.format("%" + head[14] + "s", routeStatistics.formatLegVelocityMin(ndx, getContext(), settings.units, true))
							+ "|" + String.format("%" + head[15] + "s", routeStatistics.formatLegVelocityMax(ndx, getContext(), settings.units, true))
							+ "|" + String.format("%" + head[16] + "s", routeStatistics.formatLegVelocityAverage(ndx, getContext(), settings.units, true)) + "|");
					publishProgress(++progress);
				}

				ExportWriter.writeLine(txt, "");
				ExportWriter.writeLine(txt, ""+getString(R.string.readings));

				// The readings section gets its tables only when the route has readings.
				ArrayList<Reading> readings = routeCalculation.getReadings();
				FullPoint point = new FullPoint();
				if(readings.size() != 0)
				{
					point.setGeodeticDefault(settings.crsCode, ""+routeCalculation.getMeaspointCount(), ((Reading)readings.get(0)).getLatitude(),
							((Reading)readings.get(0)).getLongitude(), ((Reading)readings.get(0)).getAltitude(),
							((Reading)readings.get(0)).getHeight());

					// These widths come only from the header texts and the first reading; "%Ns"
					// pads but never cuts, so a longer value in a later row widens just that row.
					int[] headReading = new int[13];
					// The first reading is named with the total reading count, which covers the
					// longest row name. Example: 250 readings give "250", three characters, and
					// rows are named "0" up to at most "249".
					headReading[0] = Math.max(getString(R.string.point_sc).length(), point.getName().length());
					headReading[1] = Math.max(getString(R.string.lat).length(), point.formatPhiWithUnit(true).length());
					headReading[2] = Math.max(getString(R.string.lon).length(), point.formatLambdaWithUnit(true).length());
					headReading[3] = Math.max(getString(R.string.alt).length(), point.formatAlt(getContext(), settings.units, true).length());
					// 2 is the length of the "E:", "N:" and "Z:" headers used for these three
					// columns.
					headReading[4] = Math.max(2, point.formatFullCoordinate(getContext(), settings.unitsEnz, true).length());
					headReading[5] = Math.max(2, point.formatGy(getContext(), settings.unitsEnz, true).length());
					headReading[6] = Math.max(2, point.formatGz(getContext(), settings.unitsEnz, true).length());
					headReading[7] = Math.max(getString(R.string.height).length(), point.formatHeight(getContext(), settings.units, true).length());
					headReading[8] = Math.max(getString(R.string.hdop_sc).length(), String.format(Locale.US, "%.1f", ((Reading)readings.get(0)).getHdop()).length());
					headReading[9] = Math.max(getString(R.string.vdop_sc).length(), String.format(Locale.US, "%.1f", ((Reading)readings.get(0)).getVdop()).length());
					headReading[10] = Math.max(getString(R.string.haccuracy).length(), MapUtils.formatDistance(getContext(), settings.units, ((Reading)readings.get(0)).getHorizontalAccuracy(), 2, true).length());
					headReading[11] = Math.max(getString(R.string.vaccuracy).length(), MapUtils.formatDistance(getContext(), settings.units, ((Reading)readings.get(0)).getVerticalAccuracy(), 2, true).length());
					headReading[12] = Math.max(getString(R.string.timestamp_sc).length(), sdf.format(((Reading)readings.get(0)).getTimestamp()).length());

					for(RouteLeg leg : (ArrayList<RouteLeg>) routeCalculation.getLegs())
					{
						ExportWriter.writeLine(txt, "");
						ExportWriter.writeLine(txt, getString(R.string.readings)+" - ["+leg.getLeg().getId()+"] "+leg.getLeg().getLabel());
						ExportWriter.writeLine(txt, "");
						// Group header over the table: a blank cell over the point column, the
						// WGS84 label spanning latitude, longitude and altitude, and the
						// coordinate system name spanning the three grid columns. Each span adds 2
						// for the inner separators, for example widths 10, 11 and 8 give 31. The
						// leading space stands where the rows below have a bar.
						ExportWriter.writeLine(txt," "+String.format("%-" + headReading[0] + "s", " ")     //point
								+"|"+String.format("%-" + (headReading[1]+headReading[2]+headReading[3]+2) + "s", getString(R.string.cwgs84))    //wgs84
								+"|"+String.format("%-" + (headReading[4]+headReading[5]+headReading[6]+2) + "s", MapUtils.getCoordinateSystemName(getContext(), settings.crsCode))+"|");
						ExportWriter.writeLine(txt, "|" + String.format("%0" + headReading[0] + "d", 0).replace("0", "-")  //point
								+"|" + String.format("%0" + headReading[1] + "d", 0).replace("0", "-")  //lat
								+"|" + String.format("%0" + headReading[2] + "d", 0).replace("0", "-")  //lon
								+"|" + String.format("%0" + headReading[3] + "d", 0).replace("0", "-")  //alt
								+"|" + String.format("%0" + headReading[4] + "d", 0).replace("0", "-")  //X
								+"|" + String.format("%0" + headReading[5] + "d", 0).replace("0", "-")  //Y
								+"|" + String.format("%0" + headReading[6] + "d", 0).replace("0", "-")  //Z
								+"|" + String.format("%0" + headReading[7] + "d", 0).replace("0", "-")  //height
								+"|" + String.format("%0" + headReading[8] + "d", 0).replace("0", "-")  //hdop
								+"|" + String.format("%0" + headReading[9] + "d", 0).replace("0", "-")  //vdop
								+"|" + String.format("%0" + headReading[10] + "d", 0).replace("0", "-")  //haccuracy
								+"|" + String.format("%0" + headReading[11] + "d", 0).replace("0", "-")  //vaccuracy
								+"|" + String.format("%0" + headReading[12] + "d", 0).replace("0", "-")  //timestamp
								+"|");
						// Column headers are left-aligned, while the values in the rows below are
						// right-aligned.
						ExportWriter.writeLine(txt,
								"|" + String.format("%-" + headReading[0] + "s", getString(R.string.point_sc))
										+ "|" + String.format("%-" + headReading[1] + "s", getString(R.string.lat))     //lat
										+ "|" + String.format("%-" + headReading[2] + "s", getString(R.string.lon))     //lon
										+ "|" + String.format("%-" + headReading[3] + "s", getString(R.string.alt))      //alt
										+ "|" + String.format("%-" + headReading[4] + "s", "E:")                         //X
										+ "|" + String.format("%-" + headReading[5] + "s", "N:")                   //Y
										+ "|" + String.format("%-" + headReading[6] + "s", "Z:")                         //Z
										+ "|" + String.format("%-" + headReading[7] + "s", getString(R.string.height))      //height
										+ "|" + String.format("%-" + headReading[8] + "s", getString(R.string.hdop_sc))          //hdop
										+ "|" + String.format("%-" + headReading[9] + "s", getString(R.string.vdop_sc))               //vdop
										+ "|" + String.format("%-" + headReading[10] + "s", getString(R.string.haccuracy)) //haccuracy
										+ "|" + String.format("%-" + headReading[11] + "s", getString(R.string.vaccuracy))       //vaccuracy
										+ "|" + String.format("%-" + headReading[12] + "s", getString(R.string.timestamp_sc)) + "|");      //timestamp
						ExportWriter.writeLine(txt, "|" + String.format("%0" + headReading[0] + "d", 0).replace("0", "-")  //point
								+ "|" + String.format("%0" + headReading[1] + "d", 0).replace("0", "-")  //lat
								+ "|" + String.format("%0" + headReading[2] + "d", 0).replace("0", "-")  //lon
								+ "|" + String.format("%0" + headReading[3] + "d", 0).replace("0", "-")  //alt
								+ "|" + String.format("%0" + headReading[4] + "d", 0).replace("0", "-")  //X
								+ "|" + String.format("%0" + headReading[5] + "d", 0).replace("0", "-")  //Y
								+ "|" + String.format("%0" + headReading[6] + "d", 0).replace("0", "-")  //Z
								+ "|" + String.format("%0" + headReading[7] + "d", 0).replace("0", "-")  //height
								+ "|" + String.format("%0" + headReading[8] + "d", 0).replace("0", "-")  //hdop
								+ "|" + String.format("%0" + headReading[9] + "d", 0).replace("0", "-")  //vdop
								+ "|" + String.format("%0" + headReading[10] + "d", 0).replace("0", "-")  //haccuracy
								+ "|" + String.format("%0" + headReading[11] + "d", 0).replace("0", "-")  //vaccuracy
								+ "|" + String.format("%0" + headReading[12] + "d", 0).replace("0", "-")  //timestamp
								+ "|");
						for(int reading = 0; reading < leg.getMeasPointCount(); reading++)
						{
							if(exportCancelled)
							{
								ExportWriter.closeStream(txt);
								return ExportResult_CANCELLED;
							}
							Reading item = (Reading) leg.getMeasPoints().get(reading);
							// Each reading is named by its index within the leg, so every leg
							// numbers its readings from 0.
							point.setGeodeticDefault(settings.crsCode, String.valueOf(reading), item.getLatitude(), item.getLongitude(), item.getAltitude(), item.getHeight());
							format = "|" + String.format("%" + headReading[0] + "s", point.getName())
									+ "|" + String.format("%" + headReading[1] + "s", point.formatPhiWithUnit(true))     //lat
									+ "|" + String.format("%" + headReading[2] + "s", point.formatLambdaWithUnit(true))     //lon
									+ "|" + String.format("%" + headReading[3] + "s", point.formatAlt(getContext(), settings.units, true))        //alt
									+ "|" + String.format("%" + headReading[4] + "s", point.formatFullCoordinate(getContext(), settings.unitsEnz, true))       //X
									+ "|" + String.format("%" + headReading[5] + "s", point.formatGy(getContext(), settings.unitsEnz, true))     //Y
									+ "|" + String.format("%" + headReading[6] + "s", point.formatGz(getContext(), settings.unitsEnz, true))       //Z
									+ "|" + String.format("%" + headReading[7] + "s", point.formatHeight(getContext(), settings.units, true))    //height
									+ "|" + String.format("%" + headReading[8] + "s", String.format(Locale.US, "%.1f", item.getHdop()))    //hdop
									+ "|" + String.format("%" + headReading[9] + "s", String.format(Locale.US, "%.1f", item.getVdop()))             //vdop
									+ "|" + String.format("%" + headReading[10] + "s", MapUtils.formatDistance(getContext(), settings.units, item.getHorizontalAccuracy(), 2, true))   //haccuracy
									+ "|" + String.format("%" + headReading[11] + "s", MapUtils.formatDistance(getContext(), settings.units, item.getVerticalAccuracy(), 2, true))     //vaccuracy
									+ "|" + String.format("%" + headReading[12] + "s", sdf.format(item.getTimestamp()))     //timestamp
									+ "|";
							ExportWriter.writeLine(txt, format);
							// One progress step per reading, matching the reading count in the
							// progress maximum.
							publishProgress(++progress);
						}
					}
				}

				ExportWriter.writeLine(txt, "");
				ExportWriter.writeLine(txt, ""+getString(R.string.points));
				// The points section uses the route's full point list to decide whether any table
				// is written and to size its columns.
				ArrayList<Reading> points = routeCalculation.getRefpoints();
				if(points.size() != 0)
				{
					// point1 refers to the same object as point, so the widths below read the
					// values just set from the first point, named with the total point count.
					FullPoint point1 = point;
					point.setGeodeticDefault(settings.crsCode, ""+routeCalculation.getRefpointCount(), ((Reading)points.get(0)).getLatitude(),
							((Reading)points.get(0)).getLongitude(), ((Reading)points.get(0)).getAltitude(),
							((Reading)points.get(0)).getHeight());

					int[] headReading = new int[13];
					headReading[0] = Math.max(getString(R.string.point_sc).length(), point1.getName().length());
					headReading[1] = Math.max(getString(R.string.lat).length(), point1.formatPhiWithUnit(true).length());
					headReading[2] = Math.max(getString(R.string.lon).length(), point1.formatLambdaWithUnit(true).length());
					headReading[3] = Math.max(getString(R.string.alt).length(), point1.formatAlt(getContext(), settings.units, true).length());
					headReading[4] = Math.max(2, point1.formatFullCoordinate(getContext(), settings.unitsEnz, true).length());
					headReading[5] = Math.max(2, point1.formatGy(getContext(), settings.unitsEnz, true).length());
					headReading[6] = Math.max(2, point1.formatGz(getContext(), settings.unitsEnz, true).length());
					headReading[7] = Math.max(getString(R.string.height).length(), point1.formatHeight(getContext(), settings.units, true).length());
					headReading[8] = Math.max(getString(R.string.hdop_sc).length(), String.format(Locale.US, "%.1f", ((Reading)points.get(0)).getHdop()).length());
					headReading[9] = Math.max(getString(R.string.vdop_sc).length(), String.format(Locale.US, "%.1f", ((Reading)points.get(0)).getVdop()).length());
					headReading[10] = Math.max(getString(R.string.haccuracy).length(), MapUtils.formatDistance(getContext(), settings.units, ((Reading)points.get(0)).getHorizontalAccuracy(), 2, true).length());
					headReading[11] = Math.max(getString(R.string.vaccuracy).length(), MapUtils.formatDistance(getContext(), settings.units, ((Reading)points.get(0)).getVerticalAccuracy(), 2, true).length());
					headReading[12] = Math.max(getString(R.string.timestamp_sc).length(), sdf.format(((Reading)points.get(0)).getTimestamp()).length());

					for(RouteLeg leg : (ArrayList<RouteLeg>) routeCalculation.getLegs())
					{
						ExportWriter.writeLine(txt, "");
						ExportWriter.writeLine(txt, getString(R.string.points)+" - ["+leg.getLeg().getId()+"] "+leg.getLeg().getLabel());
						ExportWriter.writeLine(txt, "");
						ExportWriter.writeLine(txt," "+String.format("%-" + headReading[0] + "s", " ")     //point
								+"|"+String.format("%-" + (headReading[1]+headReading[2]+headReading[3]+2) + "s", getString(R.string.cwgs84))    //wgs84
								+"|"+String.format("%-" + (headReading[4]+headReading[5]+headReading[6]+2) + "s", MapUtils.getCoordinateSystemName(getContext(), settings.crsCode))+"|");
						ExportWriter.writeLine(txt, "|" + String.format("%0" + headReading[0] + "d", 0).replace("0", "-")  //point
								+"|" + String.format("%0" + headReading[1] + "d", 0).replace("0", "-")  //lat
								+"|" + String.format("%0" + headReading[2] + "d", 0).replace("0", "-")  //lon
								+"|" + String.format("%0" + headReading[3] + "d", 0).replace("0", "-")  //alt
								+"|" + String.format("%0" + headReading[4] + "d", 0).replace("0", "-")  //X
								+"|" + String.format("%0" + headReading[5] + "d", 0).replace("0", "-")  //Y
								+"|" + String.format("%0" + headReading[6] + "d", 0).replace("0", "-")  //Z
								+"|" + String.format("%0" + headReading[7] + "d", 0).replace("0", "-")  //height
								+"|" + String.format("%0" + headReading[8] + "d", 0).replace("0", "-")  //hdop
								+"|" + String.format("%0" + headReading[9] + "d", 0).replace("0", "-")  //vdop
								+"|" + String.format("%0" + headReading[10] + "d", 0).replace("0", "-")  //haccuracy
								+"|" + String.format("%0" + headReading[11] + "d", 0).replace("0", "-")  //vaccuracy
								+"|" + String.format("%0" + headReading[12] + "d", 0).replace("0", "-")  //timestamp
								+"|");
						ExportWriter.writeLine(txt,
								"|" + String.format("%-" + headReading[0] + "s", getString(R.string.point_sc))
										+ "|" + String.format("%-" + headReading[1] + "s", getString(R.string.lat))     //lat
										+ "|" + String.format("%-" + headReading[2] + "s", getString(R.string.lon))     //lon
										+ "|" + String.format("%-" + headReading[3] + "s", getString(R.string.alt))      //alt
										+ "|" + String.format("%-" + headReading[4] + "s", "E:")                         //X
										+ "|" + String.format("%-" + headReading[5] + "s", "N:")                   //Y
										+ "|" + String.format("%-" + headReading[6] + "s", "Z:")                         //Z
										+ "|" + String.format("%-" + headReading[7] + "s", getString(R.string.height))      //height
										+ "|" + String.format("%-" + headReading[8] + "s", getString(R.string.hdop_sc))          //hdop
										+ "|" + String.format("%-" + headReading[9] + "s", getString(R.string.vdop_sc))               //vdop
										+ "|" + String.format("%-" + headReading[10] + "s", getString(R.string.haccuracy)) //haccuracy
										+ "|" + String.format("%-" + headReading[11] + "s", getString(R.string.vaccuracy))       //vaccuracy
										+ "|" + String.format("%-" + headReading[12] + "s", getString(R.string.timestamp_sc)) + "|");      //timestamp
						ExportWriter.writeLine(txt, "|" + String.format("%0" + headReading[0] + "d", 0).replace("0", "-")  //point
								+ "|" + String.format("%0" + headReading[1] + "d", 0).replace("0", "-")  //lat
								+ "|" + String.format("%0" + headReading[2] + "d", 0).replace("0", "-")  //lon
								+ "|" + String.format("%0" + headReading[3] + "d", 0).replace("0", "-")  //alt
								+ "|" + String.format("%0" + headReading[4] + "d", 0).replace("0", "-")  //X
								+ "|" + String.format("%0" + headReading[5] + "d", 0).replace("0", "-")  //Y
								+ "|" + String.format("%0" + headReading[6] + "d", 0).replace("0", "-")  //Z
								+ "|" + String.format("%0" + headReading[7] + "d", 0).replace("0", "-")  //height
								+ "|" + String.format("%0" + headReading[8] + "d", 0).replace("0", "-")  //hdop
								+ "|" + String.format("%0" + headReading[9] + "d", 0).replace("0", "-")  //vdop
								+ "|" + String.format("%0" + headReading[10] + "d", 0).replace("0", "-")  //haccuracy
								+ "|" + String.format("%0" + headReading[11] + "d", 0).replace("0", "-")  //vaccuracy
								+ "|" + String.format("%0" + headReading[12] + "d", 0).replace("0", "-")  //timestamp
								+ "|");
						for(int reading = 0; reading < leg.getRefPointCount(); reading++)
						{
							if(exportCancelled)
							{
								ExportWriter.closeStream(txt);
								return ExportResult_CANCELLED;
							}
							Reading item = (Reading) leg.getRefPoints().get(reading);
							// Points are named by their index within the leg, starting at 0 for
							// each leg.
							point.setGeodeticDefault(settings.crsCode, String.valueOf(reading), item.getLatitude(), item.getLongitude(), item.getAltitude(), item.getHeight());
							format = "|" + String.format("%" + headReading[0] + "s", point.getName())
									+ "|" + String.format("%" + headReading[1] + "s", point.formatPhiWithUnit(true))     //lat
									+ "|" + String.format("%" + headReading[2] + "s", point.formatLambdaWithUnit(true))     //lon
									+ "|" + String.format("%" + headReading[3] + "s", point.formatAlt(getContext(), settings.units, true))        //alt
									+ "|" + String.format("%" + headReading[4] + "s", point.formatFullCoordinate(getContext(), settings.unitsEnz, true))       //X
									+ "|" + String.format("%" + headReading[5] + "s", point.formatGy(getContext(), settings.unitsEnz, true))     //Y
									+ "|" + String.format("%" + headReading[6] + "s", point.formatGz(getContext(), settings.unitsEnz, true))       //Z
									+ "|" + String.format("%" + headReading[7] + "s", point.formatHeight(getContext(), settings.units, true))    //height
									+ "|" + String.format("%" + headReading[8] + "s", String.format(Locale.US, "%.1f", item.getHdop()))    //hdop
									+ "|" + String.format("%" + headReading[9] + "s", String.format(Locale.US, "%.1f", item.getVdop()))             //vdop
									+ "|" + String.format("%" + headReading[10] + "s", MapUtils.formatDistance(getContext(), settings.units, item.getHorizontalAccuracy(), 2, true))   //haccuracy
									+ "|" + String.format("%" + headReading[11] + "s", MapUtils.formatDistance(getContext(), settings.units, item.getVerticalAccuracy(), 2, true))     //vaccuracy
									+ "|" + String.format("%" + headReading[12] + "s", sdf.format(item.getTimestamp()))     //timestamp
									+ "|";
							ExportWriter.writeLine(txt, format);
							publishProgress(++progress);
						}
					}
				}

				// Closed here on success; the IOException handler closes the stream quietly and
				// reports an internal error.
				ExportWriter.closeStream(txt);

			} catch(IOException e)
			{
				Log.e("MobileTopographerGIS", RoutesFragment.TAG + " do_export_AT.exportTXT(): " + e.getMessage());
				closeQuietly(txt);
				return ExportResult_INTERNAL_ERROR;
			}

			return ExportResult_OK;
		}
	}
}
