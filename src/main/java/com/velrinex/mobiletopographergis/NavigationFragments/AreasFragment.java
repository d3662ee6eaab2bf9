/*
 * Lists the survey areas from the shared GIS engine, passes item taps to the host activity, opens
 * dialogs to create, edit, delete and calculate areas, and exports one area to a document the user
 * picks. Loading the list is asynchronous: requestAreaData asks the engine, the reply arrives on
 * eventListener, and displayAreas swaps the adapter contents, with pendingDataRequest driving the
 * loading indicator in between. Calculation and export both begin by requesting the area's full
 * details under a tag made of TAG, a dot and an action name, and onAreaDetailsLoaded splits that
 * tag to choose the next step. An export picks a MIME type and extension, launches the document
 * picker, then, once the details arrive, runs ExportTask off the main thread with one writer per
 * format. The back key sets cancelRequested, which the writing loops poll, and onExportFinished
 * reports the outcome with a toast.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.DialogFragments.CalculateAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.CreateAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.DeleteAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditAreaFragment;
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

import unnamed.ActivityLauncher;
import unnamed.ArItem;
import unnamed.SurveyPlan;
import unnamed.AreaListAdapter;
import unnamed.Contour2;
import unnamed.ContourPoint;
import unnamed.DataManager;
import unnamed.DoublePoint;
import unnamed.ExportWriter;
import unnamed.Face;
import unnamed.DbfField;
import unnamed.FullPoint;
import unnamed.MapUtils;
import unnamed.LocationPoint;
import unnamed.Reading;
import unnamed.AreaStyle;
import unnamed.PolyLineShape;
import unnamed.PolylineShapefileWriter;
import unnamed.ReferencePoint;
import unnamed.SampleRecord;
import unnamed.AppSettings;
import unnamed.ShapeGeometry;
import unnamed.PointShapefileWriter;
import unnamed.ShapefileWriter2;
import unnamed.AreaMeasPointLink;

/**
 * Receives results from the five dialog fragments it opens, each identified by the client id
 * string passed when the dialog is created. List refreshes do not come from these callbacks; they
 * come from the engine through eventListener.
 */
public class AreasFragment extends Fragment implements EditAreaFragment.AreaSaveListener, CreateAreaFragment.ResultListener, DeleteAreaFragment.AreaDeleteListener, CalculateAreaFragment.CalculateAreaListener, ExportFileTypeFragment.ExportListener {

	/**
	 * Implemented by the host context and captured in onAttach. Each method gets the area id and
	 * the view that was tapped, so the host can anchor menus or transitions to that view.
	 */
	public interface AreaActionListener {
		void onAreasReady();
		void onAreaClick(long id, View view);
		void onAreaLongClick(long id, View view);
		void onAreaInfoClick(long id, View view);
		void onAreaMenuClick(long id, View view);
	}

	/**
	 * Evaluates to the simple class name. It prefixes the engine request tags that
	 * onAreaDetailsLoaded parses, and it matches the literal "AreasFragment" prefix used in
	 * requestAreaData and onAreasLoaded only while the class keeps that name.
	 */
	private static final String TAG = AreasFragment.class.getSimpleName();
	/**
	 * Backs the adapter. Every item callback looks an area up by adapter position in this list, so
	 * it must be the same list the adapter shows; displayAreas replaces it and calls setItems
	 * together for that reason.
	 */
	private ArrayList<ArItem> areas = new ArrayList<>();
	private AreaListAdapter adapter;
	private AppSettings settings;
	private AreaActionListener listener;
	/**
	 * Four-digit year, two-digit month and two-digit day, joined by hyphens, followed by ".pts".
	 * The value survives recreation through the "filename" key in the saved state.
	 */
	private String exportFileName = String.format( "%1$tY-%<tm-%<td", Calendar.getInstance()) + ".pts";
	/**
	 * The document chosen in the picker. It is kept in a field because the export itself only
	 * starts later, when the details reply reaches onAreaDetailsLoaded, and that callback carries
	 * no URI.
	 */
	private Uri exportUri;
	/**
	 * Format code from ExportFileTypeFragment. onExport maps it to a MIME type and extension,
	 * startExport checks it for the delimiter dialog, and ExportTask.doInBackground dispatches on
	 * it to a writer.
	 */
	private int exportFileType;
	/**
	 * Modal spinner shown while area details are requested. Because it cannot be cancelled, the
	 * only place that closes it is onAreaDetailsLoaded.
	 */
	private AlertDialog loadingDialog;
	/**
	 * Decides whether displayAreas shows a toast with the area count. It is true for the first
	 * load from onCreate and false for every refresh triggered by engine events.
	 */
	private boolean showAreasCounter = true;
	/**
	 * Set when a list request goes out and cleared when the matching onAreasLoaded reply arrives.
	 * Saved in the instance state so a recreated view shows the loading indicator again.
	 */
	private boolean pendingDataRequest = false;

	/**
	 * Created once in onCreate and reconfigured for each export before launch, with the callback
	 * that receives the chosen URI.
	 */
	private ActivityLauncher documentPicker;
	/**
	 * True from the moment an ExportTask is about to start until onExportFinished. The back key
	 * handler only requests cancellation while this is set.
	 */
	private boolean exporting;
	/**
	 * Volatile because the key listener writes it on the main thread while the export loops in
	 * doInBackground read it on a worker thread. Without it the worker might never see the
	 * cancellation.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Remembered by openExportTypeDialog so that the picker callback, which only gets a URI, knows
	 * which area's details to request.
	 */
	private ArItem selectedArea = null;

	/**
	 * Callbacks from the GIS engine, registered in onCreate and removed in onDestroy. Status 0
	 * means success in these handlers, and most successful changes simply reload the list without
	 * the count toast.
	 */
	private final DataManager.DataCallback eventListener = new DataManager.DataCallback() {

		// Refreshes the list whatever the result. When the clear came from resetCalculationResult,
		// it asks for the area details again under the calculateArea tag; the reply takes the
		// calculateArea branch of onAreaDetailsLoaded once more, so the user returns to the
		// calculation flow after agreeing to overwrite.
		public void onAreaCalculationCleared(int result, ArItem area, String clientId) {
			requestAreaData(false);

			if (clientId.equals("CalculateAreaFragment.ClearAreaCalculation")) {
				if (MyApplication.gisEngine != null) {
					MyApplication.gisEngine.requestAreaDetails(TAG + ".calculateArea", area.getId(), true, true, true, true, true);
				}
			}
		}

		@Override
		public void onStatusChanged(int status) {

		}

		public void onReady() {

		}

		@Override
		public void onMeaspointsUpdated(int status, ArItem area, int total, String tag) {
			// On success both the list and the area's details are reloaded. The ".ContentsCleared"
			// tag matches no case in onAreaDetailsLoaded, so that reply only dismisses the loading
			// dialog if one is showing.
			if (status == 0) {
				requestAreaData(false);

                if (MyApplication.gisEngine != null) {
					MyApplication.gisEngine.requestAreaDetails(TAG + ".ContentsCleared", area.getId(), true, true, true, true, true);
                }
			}
		}

		@Override
		public void onMeasPointStored(int status, Reading reading, AreaMeasPointLink areaMeasPointLink, String tag) {
			// A stored reading changes the area's contents, so the list counts and the parent
			// area's details are both reloaded.
			if (status == 0) {
				requestAreaData(false);

                if (MyApplication.gisEngine != null) {
					// The area to reload is the one owning the link.
					MyApplication.gisEngine.requestAreaDetails(TAG + ".ContentsCleared", areaMeasPointLink.getParentArea().getId(), true, true, true, true, true);
                }
			}
		}

		@Override
		public void onMeasPointRemoved(int status, Reading reading, AreaMeasPointLink areaMeasPointLink, String tag) {
            // Same reload as for a stored reading, keyed by the parent area of the removed link.
            if (status == 0) {
				requestAreaData(false);

                if (MyApplication.gisEngine != null) {
					MyApplication.gisEngine.requestAreaDetails(TAG + ".ContentsCleared", areaMeasPointLink.getParentArea().getId(), true, true, true, true, true);
                }
            }
		}

		@Override
		public void onAreaContentsCleared(int status, ArItem area, String tag) {
            // Reloads after the area's contents were cleared; the details reply is not acted on
            // beyond dismissing the loading dialog.
            if (status == 0) {
				requestAreaData(false);

                if (MyApplication.gisEngine != null) {
					MyApplication.gisEngine.requestAreaDetails(TAG + ".ContentsCleared", area.getId(), true, true, true, true, true);
                }
            }
		}

		@Override
		public void onAreaLoaded(int status, ArItem area, String tag) {
            if (status == 0) {
				requestAreaData(false);

                if (MyApplication.gisEngine != null) {
					// A load caused by the calculation-clear flow continues that flow with the
					// calculateArea tag; any other load uses ".RefreshData", which
					// onAreaDetailsLoaded does not act on.
					if (tag.equals("CalculateAreaFragment.ClearAreaCalculation")) {
						MyApplication.gisEngine.requestAreaDetails(TAG + ".calculateArea", area.getId(), true, true, true, true, true);
					} else {
						MyApplication.gisEngine.requestAreaDetails(TAG + ".RefreshData", area.getId(), true, true, true, true, true);
					}

				}
            }
		}

		@Override
		public void onAreaDeleted(int status, ArItem area, String tag) {
            // Only the list is refreshed here because the deleted area has no details left to
            // load.
            if (status == 0) {
				requestAreaData(false);

            }
		}

		@Override
		public void onAreaCreated(int status, ArItem area, AreaStyle style, String tag) {
			if (status == 0) {
				requestAreaData(false);
			}
		}

		@Override
		public void onAreaUpdated(int status, ArItem area, AreaStyle style, String tag) {
			if (status == 0) {
				requestAreaData(false);

			}
		}

		@Override
		public void onAreaRemoved(int status, ArItem area, AreaStyle style, String tag) {
			if (status == 0) {
				requestAreaData(false);

			}
		}

		@Override
		public void onAreaDetailsLoaded(final SurveyPlan surveyPlan, String tag) {
			// Runs for every details reply, including those requested by event handlers, so
			// whichever loading dialog was shown last is closed here.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}

			// The dot is escaped because split takes a regular expression.
			// "AreasFragment.ExportContents" splits into "AreasFragment" and "ExportContents"; a
			// tag with another prefix, such as one starting "CalculateAreaFragment", fails the
			// first-part check and is ignored.
			String[] parts = tag.split("\\.");

			if (parts.length > 1 && parts[0].equals(TAG)) {
				switch (parts[1]) {
					case "calculateArea":
						// An area that already has a calculation first gets an overwrite prompt.
						// Confirming clears the old result, and the engine's cleared callback
						// requests the details again, which then open the calculation dialog.
						if (surveyPlan.isCalculated()) {
							showOverwriteCalculationDialog(surveyPlan);
						} else {
							openCalculateArea(surveyPlan);
						}
						break;
					case "ExportContents":
						// Uses the URI and format stored before the picker opened; the reply
						// carries only the area data.
						startExport(surveyPlan, exportUri, exportFileType);
						break;
				}
			}
		}

		@Override
		public void onAreasLoaded(ArrayList list, String tag) {
			switch (tag) {
				// Must equal the id that requestAreaData passes to requestAreaList. Replies for other
				// callers are ignored.
				case "AreasFragment.requestData":
					// Cleared before displayAreas so the indicator hides even if displaying the
					// list fails.
					pendingDataRequest = false;

					setLoadingState(pendingDataRequest);

					displayAreas(list);
					break;

			}
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// When the host does not implement the interface the field stays null, and every
		// forwarding callback below checks for null, so taps on list items then do nothing.
		if (context instanceof AreaActionListener) {
			listener = (AreaActionListener) context;
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.areas, container, false);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A retained fragment keeps its fields, such as areas, exportUri and the registered
		// eventListener, across configuration changes, and onCreate and onDestroy are not called
		// again for that change.
		setRetainInstance(true);

		if (MyApplication.gisEngine != null) {
			// Registration here is undone in onDestroy. Both calls are skipped when topographer is null,
			// and then no data events arrive.
			MyApplication.gisEngine.addListener(eventListener);
		}

		// A fresh start loads the list with the count toast. On recreation no new request is sent;
		// the saved flags, export URI and format are restored instead, and the saved pending flag
		// keeps the indicator in step with a reply still in flight.
		if (savedInstanceState == null) {
			requestAreaData(true);
		} else {
			showAreasCounter = savedInstanceState.getBoolean("showAreasCounter", showAreasCounter);

			pendingDataRequest = savedInstanceState.getBoolean("pendingRequestForData", pendingDataRequest);
			exportFileName = savedInstanceState.getString("filename", exportFileName);
			// Null when no document had been picked before the state was saved.
			exportUri = savedInstanceState.getParcelable("uriToExport");
			exportFileType = savedInstanceState.getInt("filetypeToExport", exportFileType);
		}

		// The launcher is bound to this fragment, and each export configures it again before
		// launch.
		documentPicker = new ActivityLauncher(this);
		// Units, coordinate system and app folder used by the exports are read from here; onResume
		// reloads them.
		settings = MapUtils.loadSettings(getContext());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The recycler view must be set up first, because it creates the adapter that the item
		// listener methods attach to.
		setupRecyclerView();
		setupFab();
		setLoadingState(pendingDataRequest);
		// The empty-state view is visible exactly when the current list has no areas, e.g. before
		// the first reply arrives.
		getView().findViewById(R.id.areas_empty).setVisibility(areas.size() == 0 ? View.VISIBLE : View.GONE);

		// Cancels a running export on release of the back key. It consumes the event only the
		// first time during an export; otherwise it returns false so back behaves normally. The
		// view receives keys only while it holds focus, which onResume requests.
		view.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event ) {
				if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK) && !cancelRequested && exporting ) {
					cancelRequested = true;

					return true;
				}
				return false;
			}
		});

		// The host is told the view is ready only after the list and button are wired.
		if (listener != null) {
			listener.onAreasReady();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reapplies the indicator in case a reply arrived while the view was paused.
		setLoadingState(pendingDataRequest);

		int units = settings.units;
		// Reloading picks up unit and coordinate-system changes made elsewhere, so the next export
		// uses them.
		settings = MapUtils.loadSettings(getContext());

		// Focus in touch mode is needed so the key listener set in onViewCreated receives the back
		// key.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the ones read in onCreate. pendingRequestForData lets a recreated view
		// show the loading indicator while a reply is still outstanding. uriToExport and
		// filetypeToExport keep an export going across the picker round-trip.
		outState.putBoolean("showAreasCounter", showAreasCounter);
		outState.putBoolean("pendingRequestForData", pendingDataRequest);
		outState.putString("filename", exportFileName);
		outState.putParcelable("uriToExport", exportUri);
		outState.putInt("filetypeToExport", exportFileType);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Undoes the registration from onCreate so the engine no longer calls back into a
		// destroyed fragment.
		if (MyApplication.gisEngine != null) {
			MyApplication.gisEngine.removeListener(eventListener);
		}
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
	public void onDetach() {
		super.onDetach();

		// After detach no host callbacks are made, because each forwarding path checks for a null
		// listener.
		listener = null;
	}

	/**
	 * The counter flag is stored before the request so the later reply knows whether to toast.
	 * With no engine nothing is sent and neither the pending flag nor the indicator changes.
	 */
	private void requestAreaData(boolean shouldShowNumberOfAreas) {
		showAreasCounter = shouldShowNumberOfAreas;

		if (MyApplication.gisEngine != null) {
			// This id must equal the case label in onAreasLoaded, otherwise the reply is ignored
			// and the indicator stays on.
			MyApplication.gisEngine.requestAreaList("AreasFragment.requestData");
			pendingDataRequest = true;
			setLoadingState(true);

		}
	}

	private void setupRecyclerView() {
		recyclerView = (RecyclerView) getView().findViewById(R.id.RV_areas);
		// Fixed size tells the recycler view that content changes do not resize it, which skips
		// layout passes when items change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(getContext());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		// The adapter starts with the current list; later lists reach it through setItems in
		// displayAreas.
		adapter = new AreaListAdapter(getContext(), areas);

		recyclerView.setAdapter(adapter);

		// Both listener setups need the adapter created just above.
		setupItemListeners();
		setupItemMenu();
	}

	private void setupItemMenu() {
		// Each menu action maps an adapter position to an area in the areas list. Host-bound
		// actions check for a listener and that the fragment is still added; the dialog actions
		// below open directly.
		adapter.setActionListener(new AreaListAdapter.AreaActionListener() {
			@Override
			public void onReadings(int position, View view) {
				// isAdded guards against a late tap arriving after the fragment left its activity.
				if (listener != null) {
					if (isAdded()) {
						listener.onAreaInfoClick(areas.get(position).getId(), view);
					}
				}
			}

			@Override
			public void onTerrain(int position, View view) {
				if (listener != null) {
					if (isAdded()) {
						listener.onAreaMenuClick(areas.get(position).getId(), view);
					}
				}
			}

			@Override
			public void onProject(int position, View view) {
				if (listener != null) {
					if (isAdded()) {
						listener.onAreaClick(areas.get(position).getId(), view);
					}
				}
			}

			@Override
			public void onDelete(int position) {
				// Opens the confirmation dialog; its result returns to onAreaDeleted under
				// "AreasFragment.DeleteAreaFragment".
				openDeleteArea(areas.get(position));
			}

			@Override
			public void onExport(int position) {
				// Stores the area and asks for an export format; see openExportTypeDialog.
				openExportTypeDialog(areas.get(position));
			}

			@Override
			public void onEdit(int position) {
				openEditArea(areas.get(position));
			}

			@Override
			public void onCalculate(int position) {
				// Calculation needs the full survey plan, so this only requests the details; the
				// dialog opens when they arrive.
				requestAreaCalculation(areas.get(position));
			}
		});
	}

	private void setupItemListeners() {
		// A plain tap forwards the area id to onAreaClick, the same host method the menu's project
		// action uses.
		adapter.setItemClickListener(new AreaListAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position, View view) {
				if (listener != null) {
					if (isAdded()) {
						listener.onAreaClick(areas.get(position).getId(), view);
					}
				}
			}
		});

		// A long tap goes to the host's onAreaLongClick with the same listener and isAdded checks.
		adapter.setItemLongClickListener(new AreaListAdapter.ItemLongClickListener() {
			@Override
			public void onItemLongClick(int position, View view) {
				if (listener != null) {
					if (isAdded()) {
						listener.onAreaLongClick(areas.get(position).getId(), view);
					}

				}
			}
		});
	}

	/**
	 * Not cancelable, so neither back nor an outside touch closes it; onAreaDetailsLoaded
	 * dismisses it. The field keeps only the most recent dialog.
	 */
	private void showLoadingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setCancelable(false);
		builder.setView(R.layout.loading_alert);

		loadingDialog = builder.create();
		loadingDialog.show();
	}

	/**
	 * Does nothing while getView() or the indicator view is null, so data callbacks that arrive without
	 * a view change nothing on screen.
	 */
	private void setLoadingState(boolean loading) {
		if (getView() != null) {
			if (getView().findViewById(R.id.LL_loadingareas) != null) {
				getView().findViewById(R.id.LL_loadingareas).setVisibility(loading ? View.VISIBLE : View.GONE);

			}
		}
	}

	/**
	 * onAreasLoaded has already cleared the pending flag; clearing it here as well keeps the
	 * indicator correct for any other caller. With showAreasCounter set, a list of 3 areas shows
	 * the areasloaded string formatted with 3.
	 */
	private void displayAreas(ArrayList areaList) {
		pendingDataRequest = false;
		setLoadingState(false);

		// The list is replaced, not filled, so positions used by the item callbacks refer to the
		// new list.
		areas = areaList;

		if (showAreasCounter) {
			MapUtils.showToastText(getContext(), R.drawable.contours, "" + getString(R.string.areasloaded, areaList.size()),  Toast.LENGTH_LONG);
		}

		adapter.setItems(areaList);
		// The listeners are attached again after the items change.
		setupItemListeners();
		setupItemMenu();

		// The reply can arrive while no view exists, so the empty-state view is only touched when
		// getView is non-null.
		if (getView() != null) {
			getView().findViewById(R.id.areas_empty).setVisibility(areaList.size() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A tap opens the create dialog. A long tap shows a hint toast and returns true, which
	 * consumes the press so no click follows it.
	 */
	private void setupFab() {
		getView().findViewById(R.id.FAB_addArea).setEnabled(true);
		getView().findViewById(R.id.FAB_addArea).setClickable(true);
		getView().findViewById(R.id.FAB_addArea).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openCreateArea();
			}
		});

		getView().findViewById(R.id.FAB_addArea).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				MapUtils.showToastResource(getContext(), R.drawable.contours, R.string.createnewarea, Toast.LENGTH_LONG);
				return true;
			}
		});
	}

	private void openCreateArea() {
		// The dialog reports back through onAreaCreated below; the list itself is refreshed by the
		// engine's onAreaCreated event in eventListener.
		CreateAreaFragment.newInstance("AreasFragment.CreateAreaFragment").show(getChildFragmentManager(), "CreateAreaFragment");
	}

	/**
	 * Action 1 shows the loading text, 2 the saving text, and any other value the exporting text;
	 * this class passes only 3. The view lookup is skipped when there is no view.
	 */
	private void setLoadingIndicator(boolean visible, int action) {
		if (getView() != null) {
			((TextView) getView().findViewById(R.id.areas_TVloadorsave)).setText(action == 1 ? R.string.loading : (action == 2 ? R.string.saving : R.string.exporting));
			getView().findViewById(R.id.areas_LLloadorsave).setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onMapScreenshotRequested(ArItem area) {
	}

	/**
	 * Result 0 toasts success; any other result is reported as cancelled.
	 */
	@Override
	public void onAreaCreated(int result, ArItem area, String clientId) {
        switch (result) {
            case 0:
                MapUtils.showToastResource(getContext(), R.drawable.contours, R.string.areacreated, Toast.LENGTH_LONG);
                break;

            default:
                MapUtils.showToastResource(getContext(), R.drawable.contours, R.string.areacreatecancelled, Toast.LENGTH_LONG);
                break;
        }
    }

	@Override
	public void onAreaEdited(int result, ArItem area, AreaStyle note, String clientId) {
        // Only results for the id this class passes in openEditArea are handled. Result 0 and -2
        // show toasts; other results show nothing.
        if (clientId.equals("AreasFragment.EditArea")) {
            switch (result) {
                case 0:
					MapUtils.showToastText(getContext(), R.drawable.contours, getString(R.string.areaupdated), Toast.LENGTH_LONG);

                    break;
                case -2:
					MapUtils.showToastResource(getContext(), R.drawable.contours, R.string.areaupdatecancelled, Toast.LENGTH_LONG);
                    break;
            }
        }
    }

	@Override
	public void onAreaDeleted(int result, ArItem area, String clientId) {
        // Result 0 toasts that the area was deleted; any other result is reported as cancelled.
        switch (result) {
            case 0:
                MapUtils.showToastResource(getContext(), R.drawable.contours, R.string.areadeleted, Toast.LENGTH_LONG);

                break;
            default:
                MapUtils.showToastResource(getContext(), R.drawable.contours, R.string.areadeletecancelled, Toast.LENGTH_LONG);
                break;
        }
    }

	@Override
	public void onCalculationFinished(int result, ArItem area, String clientId) {
        // Each known result code has its own message: -1 error, -2 cancelled, -3 aborted, 0
        // success. Other codes show nothing.
        switch (result) {
            case -1:
                MapUtils.showToastResource(getContext(), R.drawable.contours, R.string.areacalculationerror, Toast.LENGTH_LONG);
                break;
            case -2:
                MapUtils.showToastResource(getContext(), R.drawable.contours, R.string.areacalculationcancelled, Toast.LENGTH_LONG);
                break;
            case -3:
                MapUtils.showToastResource(getContext(), R.drawable.contours, R.string.areacalculationaborted, Toast.LENGTH_LONG);
                break;
            case 0:
                MapUtils.showToastResource(getContext(), R.drawable.contours, R.string.areacalculationsuccessful, Toast.LENGTH_LONG);
                break;
        }
    }

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;

	private void openEditArea(ArItem item) {
		// Results come back through onAreaEdited, which filters on the "AreasFragment.EditArea" id
		// given here.
		EditAreaFragment.newInstance(null, null,item, -1, -1, -1, false, "AreasFragment.EditArea").show(getChildFragmentManager(), "EditAreaFragment");
	}

	private void openDeleteArea(ArItem item) {
		// The chosen area goes to the dialog; confirmation and deletion are handled there and
		// reported to onAreaDeleted.
		DeleteAreaFragment.newInstance(item, "AreasFragment.DeleteAreaFragment").show(getChildFragmentManager(), "DeleteAreaFragment");
	}

	/**
	 * The spinner is shown only when a request is actually sent; all five detail flags are
	 * requested so the calculation dialog gets the full plan.
	 */
	private void requestAreaCalculation(ArItem item) {
		if (MyApplication.gisEngine != null) {
			showLoadingDialog();

			MyApplication.gisEngine.requestAreaDetails(TAG + ".calculateArea", item.getId(), true, true, true, true, true);
		}
	}

	private void openCalculateArea(SurveyPlan area) {
		// The plan loaded by the details reply goes straight into the calculation dialog; its
		// outcome comes back through onCalculationFinished.
		CalculateAreaFragment.newInstance(area, 1,"AreasFragment.CalculateAreaFragment").show(getChildFragmentManager(), "CalculateAreaFragment");
	}

	private void resetCalculationResult(ArItem area) {
		if (MyApplication.gisEngine != null) {
			// This client id is the string onAreaCalculationCleared and onAreaLoaded compare
			// against to continue the calculation flow, so the two must stay identical.
			MyApplication.gisEngine.requestAreaCalculationClear("CalculateAreaFragment.ClearAreaCalculation", area);
		}
	}

	/**
	 * The message is a string resource with the area label inserted and parsed as HTML. Confirming
	 * clears the stored calculation, which leads through the engine callbacks back to the
	 * calculation dialog; cancelling only toasts.
	 */
	private void showOverwriteCalculationDialog(final SurveyPlan area) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setIcon(R.drawable.contours_color);
		builder.setTitle(R.string.overwriteareacalculation);
        String msg;

		// From API level N, fromHtml needs the explicit legacy mode flag; older levels use the
		// one-argument form. Both branches build the same message.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			msg = getString(R.string.areacalculated, area.getArea().getLabel());
			builder.setMessage(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
		} else {
			msg = getString(R.string.areacalculated, area.getArea().getLabel());
			builder.setMessage(Html.fromHtml(msg));
		}

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				resetCalculationResult(area.getArea());
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MapUtils.showToastResource(getContext(), R.drawable.contours, R.string.areacalculationcancelled, Toast.LENGTH_LONG);
			}
		});

		AlertDialog overwriteCalculationDialog = builder.create();
		// An outside touch does not close the prompt, so the user has to choose OK or Cancel.
		overwriteCalculationDialog.setCanceledOnTouchOutside(false);
		overwriteCalculationDialog.show();
	}

	private void openExportTypeDialog(ArItem item) {
        // Requires the host activity to be a MainActivity whose service is available; otherwise no
        // format dialog opens and nothing else happens.
        if (getActivity() != null && ((MainActivity) getActivity()).getService() != null) {
            ((MainActivity) getActivity()).getService().recordFailure();

            // Stored now because the picker callback needs the area id after the user has chosen a
            // file.
            selectedArea = item;
            // The format dialog answers through onExport with the chosen format code.
            ExportFileTypeFragment.newInstance(getResources().getString(R.string.exportarea), 1, TAG + ".ExportArea").show(getChildFragmentManager(), "ExportFileTypeFragment");
        }
	}

	@Override
	public void onExport(int result, int exportFormat, String clientId) {
		String fileExtension;
		String contentType;

        if (result == 0) {
			exportFileType = exportFormat;

			// Format codes map to document types as follows: 1 text, 2 CSV, 3 KML, 4 GPX, 5 DXF, 6
			// a zip of shapefiles.
			switch (exportFileType) {
				case 1:
					contentType = "text/plain";
					fileExtension = ".txt";
					break;
				case 2:
					contentType = "text/csv";
					fileExtension = ".csv";
					break;
				case 3:
					contentType = "application/vnd.google-earth.kml+xml";
					fileExtension = ".kml";
					break;
				case 4:
					contentType = "application/gpx+xml";
					fileExtension = ".gpx";
					break;
				case 5:
					contentType = "image/vnd.dxf";
					fileExtension = ".dxf";
					break;
				case 6:
					contentType = "application/zip";
					fileExtension = ".zip";
					break;
				default:
					contentType = null;
					fileExtension = null;
					break;
			}

            // The suggested file name is today's year, month and day joined by hyphens, then "A"
            // and the extension, e.g. ending in "A.csv" for format 2. The picker opens in the app
            // folder from settings.
            documentPicker.configure(11, Intent.ACTION_CREATE_DOCUMENT, String.format( "%1$tY-%<tm-%<td", Calendar.getInstance()) + "A" + fileExtension, contentType, Uri.parse(settings.appFolder), false, new ActivityLauncher.ResultCallback() {
                @Override
                public void onUriSelected(Uri uri, int request) {
                    // Runs after the user picks a document. The spinner shows while the full area
                    // details load, and the ExportContents reply then calls startExport with this
                    // URI.
                    showLoadingDialog();
                    exportUri = uri;
                    if (MyApplication.gisEngine != null) {
						MyApplication.gisEngine.requestAreaDetails(TAG + ".ExportContents", selectedArea.getId(), true, true, true, true, true);
                    }
                }

                @Override
                public void onUrisSelected(Uri[] uris, int request) {

                }

                @Override
                public void onCancelled(int request) {
					// Backing out of the picker reports a cancelled export.
					onExportFinished(-2);
                }
            });

            documentPicker.launch();
        } else {
			onExportFinished(-2);
        }
	}

	/**
	 * CSV first needs a delimiter, so it goes through a dialog. The other formats reset the cancel
	 * flag and set exporting before the task starts, so a back press during the export is honoured
	 * and an old cancel does not stop a new export.
	 */
	private void startExport(final SurveyPlan area, Uri uri, int type) {
		if (type == 2) {
			showDelimiterDialog(area, uri, type);
		} else {
			cancelRequested = false;
			exporting = true;

			// AsyncTask runs doInBackground on a worker thread, while onPreExecute,
			// onProgressUpdate and onPostExecute run on the main thread.
			new ExportTask(area, type, 0).execute(uri);
		}
	}

	private void showDelimiterDialog(final SurveyPlan area, final Uri uri, final int type) {
		// A one-element array lets the anonymous listener change the choice. It starts at 0 to
		// match the item preselected below.
		final int[] choice = {0};

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setIcon(R.drawable.export_color);
		builder.setTitle(R.string.selectdelimiter);
		// The order of R.array.delimiters must match ExportTask's switch: index 0 comma, 1
		// semicolon, 2 tab.
		builder.setSingleChoiceItems(R.array.delimiters, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				choice[0] = which;

			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Same flag setup as the non-CSV path in startExport, done here because the task
				// only starts after the user confirms.
				cancelRequested = false;
				exporting = true;

				new ExportTask(area, type, choice[0]).execute(uri);
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining the delimiter reports the export as cancelled.
				onExportFinished(-2);
			}
		});

		Dialog dialog = builder.create();

		dialog.setCanceledOnTouchOutside(false);
		// Back on this dialog reports cancellation when the key is released. Returning false lets
		// the dialog also handle the key and close.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {

					onExportFinished(-2);
				}

				return false;
			}
		});

		dialog.show();
	}

	/**
	 * Central end point for the picker cancel, the delimiter cancel and the task's onPostExecute.
	 * Codes 0, -2, -1 and -3 each show a toast; any other code only hides the indicator and clears
	 * the exporting flag.
	 */
	private void onExportFinished(int errorcode) {
		exporting = false;

		if (getView() != null) {
			setLoadingIndicator(false, 3);
		}

		switch (errorcode) {
			case 0:
				MapUtils.showToastResource(getContext(), R.drawable.area, R.string.area_exported, Toast.LENGTH_LONG);
				break;
			case -2:
				MapUtils.showToastResource(getContext(), R.drawable.area, R.string.area_exportingcancelled, Toast.LENGTH_LONG);
				break;
			case -3:
			case -1:
				MapUtils.showToastResource(getContext(), R.drawable.area, R.string.area_exportingerror, Toast.LENGTH_LONG);
				break;
			default:
				break;
		}
	}

	/**
	 * Writes one survey plan to a URI in the chosen format. The background result is 0 on success,
	 * -1 on failure or an unknown format, and -2 when cancelled; progress values are the running
	 * count of written elements.
	 */
	private class ExportTask extends AsyncTask<Uri, Integer, Integer> {
		SurveyPlan area;
		int format;
		String delimiter = ",";
		int delimiterChoice;
		/**
		 * Shared across all sections of one export and increased once per written element, so its
		 * final value can reach the maximum set in onPreExecute.
		 */
		int progress = 0;
		ProgressBar progressBar;
		Uri uri;

		ExportTask(SurveyPlan area, int format, int choice) {
			this.area = area;
			this.format = format;
			delimiterChoice = choice;
			// The default label sits before case 0, so any choice other than 1 or 2 yields a
			// comma; choice 2 yields a tab.
			switch (delimiterChoice) {
				default:
				case 0:
					delimiter = ",";
					break;
				case 1:
					delimiter = ";";
					break;
				case 2:
					delimiter = "\t";
					break;

			}
		}

		@Override
		public void onPreExecute() {
			// While getView() is null no progress bar is bound, and onProgressUpdate then skips its
			// updates.
			if (getView() != null) {
				setLoadingIndicator(true, 3);

				progressBar = (ProgressBar) getView().findViewById(R.id.areas_PBloadorsave);

				// The maximum matches what the writers count: GPX writes only reference points,
				// the others count every element. With 10 readings, 5 points, 4 faces and 30
				// contour points the maximum is 49.
				switch (format) {
					case 1:
					case 2:
					case 3:
					case 5:
					case 6:
						progressBar.setMax(area.getMeasPointCount() + area.getRefPointCount() + area.getFaceCount() + area.getTotalContourPoints());
						break;
					case 4:
						progressBar.setMax(area.getRefPointCount());
						break;
				}

				progressBar.setProgress(progress);
			}

			super.onPreExecute();
		}

		@Override
		public Integer doInBackground(Uri... params) {
			uri = params[0];

			if (uri == null) {
				return -1;
			}

			switch (format) {
				case 1:
					return exportText(uri);
				case 2:
					return exportDelimited(uri);

				case 3:
					return exportKml(uri);

				case 4:
					return exportGpx(uri);

				case 5:
					return exportDxf(uri);

				case 6:
					return exportShapefiles(uri);

			}

			return -1;
		}

		/**
		 * Writes four sections, readings, points, faces and contours, each with a title row and,
		 * when not empty, a coordinate-system row and a column-label row. Most rows end in runs of
		 * delimiters so that cells line up in a spreadsheet grid; the title row, e.g., has 20
		 * delimiters and so 21 cells.
		 */
		private int exportDelimited(Uri uri) {
			int result = -1;

			FullPoint point = new FullPoint();
			FullPoint refpoint = new FullPoint();
			FullPoint facepoint = new FullPoint();

			BufferedOutputStream stream = null;
			try {
				stream = ExportWriter.openOutputStream(uri);
				ExportWriter.writeLine(stream, getContext().getString(R.string.genby) + " " + getContext().getString(R.string.app_name) + " " + getContext().getString(R.string.copyright, "" + Calendar.getInstance().get(Calendar.YEAR))
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter);
				ExportWriter.writeLine(stream, getString(R.string.area_sc) + " [" + area.getArea().getId() + "] " + area.getArea().getLabel()
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter);
				ExportWriter.writeLine(stream, getString(R.string.readings)
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter);

				// The coordinate-system row and column labels are written only when the section
				// has items. An empty section keeps just its title row.
				if (area.getMeasPointCount() != 0) {
					point.setGeodeticDefault(settings.crsCode, "" + area.getMeasPointCount(), ((Reading) area.getMeasPoints().get(0)).getLatitude(), ((Reading) area.getMeasPoints().get(0)).getLongitude(), ((Reading) area.getMeasPoints().get(0)).getAltitude(), ((Reading) area.getMeasPoints().get(0)).getHeight());
					ExportWriter.writeLine(stream, delimiter + getString(R.string.cwgs84) + delimiter + delimiter + delimiter + MapUtils.getCoordinateSystemName(getContext(), settings.crsCode)
							+ delimiter + delimiter + delimiter + delimiter + delimiter
							+ delimiter + delimiter + delimiter + delimiter + delimiter
							+ delimiter + delimiter + delimiter + delimiter + delimiter
							+ delimiter + delimiter);
					ExportWriter.writeLine(stream, getString(R.string.point_sc) + delimiter + getString(R.string.lat) + delimiter + getString(R.string.lon) + delimiter + getString(R.string.alt) + delimiter + "E:" + delimiter + "N:" + delimiter + "Z:" + delimiter + getString(R.string.height) + delimiter + getString(R.string.hdop_sc) + delimiter + getString(R.string.vdop_sc) + delimiter + getString(R.string.haccuracy) + delimiter + getString(R.string.vaccuracy) + delimiter + getString(R.string.timestamp_sc)
							+ delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter);

					for (int i = 0; i < area.getMeasPointCount(); i++) {
						// Each loop checks the flag before every element; on cancel the stream is
						// closed and -2 is returned.
						if (cancelRequested) {
							ExportWriter.closeStream(stream);
							return -2;
						}
						Reading pt = (Reading) area.getMeasPoints().get(i);
						// Names are the zero-based index, so the first reading row starts with
						// "0".
						point.setGeodeticDefault(settings.crsCode, String.valueOf(i), pt.getLatitude(), pt.getLongitude(), pt.getAltitude(), pt.getHeight());
						ExportWriter.writeLine(stream,
								point.getName() + delimiter +
										point.formatPhiWithUnit(false) + delimiter +
										point.formatLambdaWithUnit(false) + delimiter +
										point.formatAlt(getContext(), settings.units, false) + delimiter +
										point.formatFullCoordinate(getContext(), settings.unitsEnz, false) + delimiter +
										point.formatGy(getContext(), settings.unitsEnz, false) + delimiter +
										point.formatGz(getContext(), settings.unitsEnz, false) + delimiter +
										point.formatHeight(getContext(), settings.units, false) + delimiter +
										String.format(Locale.US, "%.1f", pt.getHdop()) + delimiter +
										String.format(Locale.US, "%.1f", pt.getVdop()) + delimiter +
										MapUtils.formatDistance(getContext(), settings.units, pt.getHorizontalAccuracy(), 2, false) + delimiter +
										MapUtils.formatDistance(getContext(), settings.units, pt.getVerticalAccuracy(), 2, false) + delimiter +
										pt.getTimestamp() + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter
						);

						publishProgress(++progress);
					}
				}
				ExportWriter.writeLine(stream, getString(R.string.points)
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter);

				if (area.getRefPointCount() != 0) {
					ExportWriter.writeLine(stream, delimiter + getString(R.string.cwgs84) + delimiter + delimiter + delimiter + MapUtils.getCoordinateSystemName(getContext(), settings.crsCode)
							+ delimiter + delimiter + delimiter + delimiter + delimiter
							+ delimiter + delimiter + delimiter + delimiter + delimiter
							+ delimiter + delimiter + delimiter + delimiter + delimiter
							+ delimiter + delimiter);
					ExportWriter.writeLine(stream, getString(R.string.point_sc) + delimiter + getString(R.string.lat) + delimiter + getString(R.string.lon) + delimiter + getString(R.string.alt) + delimiter + "E:" + delimiter + "N:" + delimiter + "Z:" + delimiter + getString(R.string.height) + delimiter + getString(R.string.hdop_sc) + delimiter + getString(R.string.vdop_sc) + delimiter + getString(R.string.haccuracy) + delimiter + getString(R.string.vaccuracy)
							+ delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter);

					for (int i = 0; i < area.getRefPointCount(); i++) {
						if (cancelRequested) {
							ExportWriter.closeStream(stream);
							return -2;
						}

						ReferencePoint pt = (ReferencePoint) area.getRefPoints().get(i);
						// Reference points reuse the reading formatter but have no timestamp, so
						// their rows end with one more trailing delimiter instead.
						point.setGeodeticDefault(settings.crsCode, String.valueOf(i), pt.getLatitude(), pt.getLongitude(), pt.getAltitude(), pt.getHeight());
						ExportWriter.writeLine(stream,
								point.getName() + delimiter +
										point.formatPhiWithUnit(false) + delimiter +
										point.formatLambdaWithUnit(false) + delimiter +
										point.formatAlt(getContext(), settings.units, false) + delimiter +
										point.formatFullCoordinate(getContext(), settings.unitsEnz, false) + delimiter +
										point.formatGy(getContext(), settings.unitsEnz, false) + delimiter +
										point.formatGz(getContext(), settings.unitsEnz, false) + delimiter +
										point.formatHeight(getContext(), settings.units, false) + delimiter +
										String.format(Locale.US, "%.1f", pt.getHdop()) + delimiter +
										String.format(Locale.US, "%.1f", pt.getVdop()) + delimiter +
										MapUtils.formatDistance(getContext(), settings.units, pt.getHorizontalAccuracy(), 2, false) + delimiter +
										MapUtils.formatDistance(getContext(), settings.units, pt.getVerticalAccuracy(), 2, false) + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter
						);

						publishProgress(++progress);
					}
				}
				ExportWriter.writeLine(stream, getString(R.string.faces)
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter);

				if (area.getFaceCount() != 0) {
					ExportWriter.writeLine(stream, delimiter + "X1 - " + getString(R.string.cwgs84) + delimiter + delimiter + delimiter + "X1 - " + MapUtils.getCoordinateSystemName(getContext(), settings.crsCode) + delimiter + delimiter + delimiter + delimiter + "X2 - " + getString(R.string.cwgs84) + delimiter + delimiter + delimiter + "X2 - " + MapUtils.getCoordinateSystemName(getContext(), settings.crsCode) + delimiter + delimiter + delimiter + delimiter + "X3 - " + getString(R.string.cwgs84) + delimiter + delimiter + delimiter + "X3 - " + MapUtils.getCoordinateSystemName(getContext(), settings.crsCode) + delimiter + delimiter + delimiter);
					ExportWriter.writeLine(stream, getString(R.string.face_sc) + delimiter + getString(R.string.lat) + delimiter + getString(R.string.lon) + delimiter + getString(R.string.alt) + delimiter + "E:" + delimiter + "N:" + delimiter + "Z:" + delimiter + getString(R.string.height) + delimiter + getString(R.string.lat) + delimiter + getString(R.string.lon) + delimiter + getString(R.string.alt) + delimiter + "E:" + delimiter + "N:" + delimiter + "Z:" + delimiter + getString(R.string.height) + delimiter + getString(R.string.lat) + delimiter + getString(R.string.lon) + delimiter + getString(R.string.alt) + delimiter + "E:" + delimiter + "N:" + delimiter + "Z:" + delimiter + getString(R.string.height));

					for (int i = 0; i < area.getFaceCount(); i++) {
						if (cancelRequested) {
							ExportWriter.closeStream(stream);
							return -2;
						}

						Face pt = (Face) area.getFaces().get(i);
						// Each face has three vertices, each converted into its own FullPoint
						// under the face id. The altitude is NaN because faces carry only heights.
						point.setGeodeticDefault(settings.crsCode, "" + pt.getId(), pt.getLatitude1(), pt.getLongitude1(), Double.NaN, pt.getHeight1());
						refpoint.setGeodeticDefault(settings.crsCode, "" + pt.getId(), pt.getLatitude2(), pt.getLongitude2(), Double.NaN, pt.getHeight2());
						facepoint.setGeodeticDefault(settings.crsCode, "" + pt.getId(), pt.getLatitude3(), pt.getLongitude3(), Double.NaN, pt.getHeight3());
						// A face row holds three vertex groups of lat, lon, alt, E, N, Z and
						// height, 22 cells in all, matching the label row above.
						ExportWriter.writeLine(stream,
								point.getName() + delimiter +
										point.formatPhiWithUnit(false) + delimiter +
										point.formatLambdaWithUnit(false) + delimiter +
										point.formatAlt(getContext(), settings.units, false) + delimiter +
										point.formatGx(getContext(), settings.unitsEnz, false, false) + delimiter +
										point.formatGy(getContext(), settings.unitsEnz, false) + delimiter +
										point.formatGz(getContext(), settings.unitsEnz, false) + delimiter +
										point.formatHeight(getContext(), settings.units, false) + delimiter +
										refpoint.formatPhiWithUnit(true) + delimiter +
										refpoint.formatLambdaWithUnit(true) + delimiter +
										refpoint.formatAlt(getContext(), settings.units, false) + delimiter +
										refpoint.formatGx(getContext(), settings.unitsEnz, false, false) + delimiter +
										refpoint.formatGy(getContext(), settings.unitsEnz, false) + delimiter +
										refpoint.formatGz(getContext(), settings.unitsEnz, false) + delimiter +
										refpoint.formatHeight(getContext(), settings.units, false) + delimiter +
										facepoint.formatPhiWithUnit(true) + delimiter +
										facepoint.formatLambdaWithUnit(true) + delimiter +
										facepoint.formatAlt(getContext(), settings.units, false) + delimiter +
										facepoint.formatGx(getContext(), settings.unitsEnz, false, false) + delimiter +
										facepoint.formatGy(getContext(), settings.unitsEnz, false) + delimiter +
										facepoint.formatGz(getContext(), settings.unitsEnz, false) + delimiter +
										facepoint.formatHeight(getContext(), settings.units, false)
						);

						publishProgress(++progress);
					}
				}

				ExportWriter.writeLine(stream, getString(R.string.contours)
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter
						+ delimiter + delimiter + delimiter + delimiter + delimiter);

				if (area.getContourCount() != 0) {
					// The first point of the first contour feeds the conversion before the section
					// header is written.
					Contour2 firstContour = (Contour2) area.getContours().get(0);
					LocationPoint firstLocation = ((ContourPoint) firstContour.getPoints().get(0)).getLinepoint();
					point.setGeodeticDefault(settings.crsCode, "" + firstLocation.getId(), firstLocation.getY(), firstLocation.getX(), Double.NaN, firstContour.getContour().getHeight());
					ExportWriter.writeLine(stream, delimiter + getString(R.string.cwgs84) + delimiter + delimiter + delimiter + MapUtils.getCoordinateSystemName(getContext(), settings.crsCode)
							+ delimiter + delimiter + delimiter + delimiter + delimiter
							+ delimiter + delimiter + delimiter + delimiter + delimiter
							+ delimiter + delimiter + delimiter + delimiter + delimiter
							+ delimiter + delimiter);
					ExportWriter.writeLine(stream, getString(R.string.contours_sc) + delimiter + getString(R.string.lat) + delimiter + getString(R.string.lon) + delimiter + getString(R.string.alt) + delimiter + "E:" + delimiter + "N:" + delimiter + "Z:" + delimiter + getString(R.string.height) + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter);

					for (int i = 0; i < area.getContourCount(); i++) {
						if (cancelRequested) {
							ExportWriter.closeStream(stream);
							return -2;
						}

						Contour2 contour = (Contour2) area.getContours().get(i);

						for (ContourPoint pt : (ArrayList<ContourPoint>) contour.getPoints()) {
							// A vertex name is the contour index followed by its height formatted
							// to two decimals in parentheses, using the area's getPrefMonth value
							// as the unit. Every vertex of a contour gets its own row.
							point.setGeodeticDefault(settings.crsCode, i + "(" + MapUtils.formatDistance(getContext(), area.getArea().getPrefMonth(), contour.getContour().getHeight(), 2, false) + ")", pt.getLinepoint().getY(), pt.getLinepoint().getX(), Double.NaN, contour.getContour().getHeight());
							ExportWriter.writeLine(stream,
									point.getName() + delimiter +
											point.formatPhiWithUnit(false) + delimiter +
											point.formatLambdaWithUnit(false) + delimiter +
											point.formatAlt(getContext(), settings.unitsEnz, false) + delimiter +
											point.formatFullCoordinate(getContext(), settings.unitsEnz, false) + delimiter +
											point.formatGy(getContext(), settings.unitsEnz, false) + delimiter +
											point.formatGz(getContext(), settings.unitsEnz, false) + delimiter +
											point.formatHeight(getContext(), area.getArea().getPrefMonth(), false) + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter + delimiter
							);

							publishProgress(++progress);
						}
					}
				}

				// Success is reported only after the stream closes without an IOException.
				ExportWriter.closeStream(stream);

				result = 0;
			} catch (IOException e) {
				result = -1;
				closeQuietly(stream);
				Log.e("MobileTopographerGIS", TAG + ".do_export_At().exportCSV(): " + e.getMessage());
			}

			return result;
		}

		/**
		 * Writes the same four sections as the CSV writer, but as fixed-width tables with pipe
		 * separators. Column widths come from the longer of each label and a sample formatted
		 * value, so values wider than the sample stretch their cell and break the alignment for
		 * that row.
		 */
		private int exportText(Uri uri) {
			int result;

			// The timestamp pattern has no explicit locale, so month abbreviations follow the
			// device locale.
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");
			FullPoint point = new FullPoint();
			FullPoint refpoint = new FullPoint();
			FullPoint facepoint = new FullPoint();

			BufferedOutputStream stream = null;
			try {
				stream = ExportWriter.openOutputStream(uri);

				ExportWriter.writeGeneratedByLine(stream);

				ExportWriter.writeLine(stream, "");
				ExportWriter.writeLine(stream, getString(R.string.area_sc) + " [" + area.getArea().getId() + "] " + area.getArea().getLabel());

				if (cancelRequested) {
					ExportWriter.closeStream(stream);
					return -2;
				}

				ExportWriter.writeLine(stream, "");
				ExportWriter.writeLine(stream, "" + getString(R.string.readings));
				ExportWriter.writeLine(stream, "");

				if (area.getMeasPointCount() != 0) {
					Reading first = (Reading) area.getMeasPoints().get(0);
					// The first reading is named with the item count to measure the name column.
					// With 125 readings the name is "125", three characters, as wide as the
					// largest index "124".
					point.setGeodeticDefault(settings.crsCode, "" + area.getMeasPointCount(), first.getLatitude(), first.getLongitude(), first.getAltitude(), first.getHeight());
					// Each width is the larger of the label length and the first reading's
					// formatted value. The E, N and Z labels "E:", "N:" and "Z:" are two
					// characters, hence the 2.
					int[] widths = {
							Math.max(getString(R.string.point_sc).length(), point.getName().length()),
							Math.max(getString(R.string.lat).length(), point.formatPhiWithUnit(true).length()),
							Math.max(getString(R.string.lon).length(), point.formatLambdaWithUnit(true).length()),
							Math.max(getString(R.string.alt).length(), point.formatAlt(getContext(), settings.units, true).length()),
							Math.max(2, point.formatFullCoordinate(getContext(), settings.unitsEnz, true).length()),
							Math.max(2, point.formatGy(getContext(), settings.unitsEnz, true).length()),
							Math.max(2, point.formatGz(getContext(), settings.unitsEnz, true).length()),
							Math.max(getString(R.string.height).length(), point.formatHeight(getContext(), settings.units, true).length()),
							Math.max(getString(R.string.hdop_sc).length(), String.format(Locale.US, "%.1f", first.getHdop()).length()),
							Math.max(getString(R.string.vdop_sc).length(), String.format(Locale.US, "%.1f", first.getVdop()).length()),
							Math.max(getString(R.string.haccuracy).length(), MapUtils.formatDistance(getContext(), settings.units, first.getHorizontalAccuracy(), 2, true).length()),
							Math.max(getString(R.string.vaccuracy).length(), MapUtils.formatDistance(getContext(), settings.units, first.getVerticalAccuracy(), 2, true).length()),
							Math.max(getString(R.string.timestamp_sc).length(), sdf.format(first.getTimestamp()).length())};

					// The banner row groups columns: the geodetic title spans lat, lon and alt,
					// whose widths plus 2 for the two inner pipes give its width. With widths 10,
					// 11 and 8 the span is 31 characters.
					ExportWriter.writeLine(stream, " " + String.format("%-" + widths[0] + "s", " ") + "|" + String.format("%-" + (widths[1] + widths[2] + widths[3] + 2) + "s", getString(R.string.cwgs84)) + "|" + String.format("%-" + (widths[4] + widths[5] + widths[6] + 2) + "s", MapUtils.getCoordinateSystemName(getContext(), settings.crsCode)) + "|");
					// Separator cells are made by zero-padding 0 to the column width and replacing
					// the zeros with dashes: width 5 gives "00000" and then "-----".
					ExportWriter.writeLine(stream, "|" + String.format("%0" + widths[0] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[1] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[2] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[3] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[4] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[5] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[6] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[7] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[8] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[9] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[10] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[11] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[12] + "d", 0).replace("0", "-") + "|");
					// Labels are left-justified with %-Ns, while the data rows below are
					// right-justified with %Ns.
					ExportWriter.writeLine(stream, "|" + String.format("%-" + widths[0] + "s", getString(R.string.point_sc)) + "|" + String.format("%-" + widths[1] + "s", getString(R.string.lat)) + "|" + String.format("%-" + widths[2] + "s", getString(R.string.lon)) + "|" + String.format("%-" + widths[3] + "s", getString(R.string.alt)) + "|" + String.format("%-" + widths[4] + "s", "E:") + "|" + String.format("%-" + widths[5] + "s", "N:") + "|" + String.format("%-" + widths[6] + "s", "Z:") + "|" + String.format("%-" + widths[7] + "s", getString(R.string.height)) + "|" + String.format("%-" + widths[8] + "s", getString(R.string.hdop_sc)) + "|" + String.format("%-" + widths[9] + "s", getString(R.string.vdop_sc)) + "|" + String.format("%-" + widths[10] + "s", getString(R.string.haccuracy)) + "|" + String.format("%-" + widths[11] + "s", getString(R.string.vaccuracy)) + "|" + String.format("%-" + widths[12] + "s", getString(R.string.timestamp_sc)) + "|");
					ExportWriter.writeLine(stream, "|" + String.format("%0" + widths[0] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[1] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[2] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[3] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[4] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[5] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[6] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[7] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[8] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[9] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[10] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[11] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[12] + "d", 0).replace("0", "-") + "|");

					for (int i = 0; i < area.getMeasPointCount(); i++) {
						if (cancelRequested) {
							ExportWriter.closeStream(stream);
							return -2;
						}

						Reading pt = (Reading) area.getMeasPoints().get(i);
						point.setGeodeticDefault(settings.crsCode, String.valueOf(i), pt.getLatitude(), pt.getLongitude(), pt.getAltitude(), pt.getHeight());
						// A format width is only a minimum, so a longer value is printed in full
						// rather than cut.
						ExportWriter.writeLine(stream,
								"|" + String.format("%" + widths[0] + "s", point.getName()) + "|" +
										String.format("%" + widths[1] + "s", point.formatPhiWithUnit(true)) + "|" +
										String.format("%" + widths[2] + "s", point.formatLambdaWithUnit(true)) + "|" +
										String.format("%" + widths[3] + "s", point.formatAlt(getContext(), settings.units, true)) + "|" +
										String.format("%" + widths[4] + "s", point.formatFullCoordinate(getContext(), settings.unitsEnz, true)) + "|" +
										String.format("%" + widths[5] + "s", point.formatGy(getContext(), settings.unitsEnz, true)) + "|" +
										String.format("%" + widths[6] + "s", point.formatGz(getContext(), settings.unitsEnz, true)) + "|" +
										String.format("%" + widths[7] + "s", point.formatHeight(getContext(), settings.units, true)) + "|" +
										String.format("%" + widths[8] + "s", String.format(Locale.US, "%.1f", pt.getHdop())) + "|" +
										String.format("%" + widths[9] + "s", String.format(Locale.US, "%.1f", pt.getVdop())) + "|" +
										String.format("%" + widths[10] + "s", MapUtils.formatDistance(getContext(), settings.units, pt.getHorizontalAccuracy(), 2, true)) + "|" +
										String.format("%" + widths[11] + "s", MapUtils.formatDistance(getContext(), settings.units, pt.getVerticalAccuracy(), 2, true)) + "|" +
										String.format("%" + widths[12] + "s", sdf.format(pt.getTimestamp())) + "|"
						);

						publishProgress(++progress);
					}
				}
				ExportWriter.writeLine(stream, "");
				ExportWriter.writeLine(stream, "" + getString(R.string.points));
				ExportWriter.writeLine(stream, "");

				if (area.getRefPointCount() != 0) {
					// Reference points use twelve columns, the reading layout without the
					// timestamp.
					ReferencePoint first = (ReferencePoint) area.getRefPoints().get(0);
					point.setGeodeticDefault(settings.crsCode, "" + area.getRefPointCount(), first.getLatitude(), first.getLongitude(), first.getAltitude(), first.getHeight());
					int[] widths = {
							Math.max(getString(R.string.point_sc).length(), point.getName().length()),
							Math.max(getString(R.string.lat).length(), point.formatPhiWithUnit(true).length()),
							Math.max(getString(R.string.lon).length(), point.formatLambdaWithUnit(true).length()),
							Math.max(getString(R.string.alt).length(), point.formatAlt(getContext(), settings.units, true).length()),
							Math.max(2, point.formatFullCoordinate(getContext(), settings.unitsEnz, true).length()),
							Math.max(2, point.formatGy(getContext(), settings.unitsEnz, true).length()),
							Math.max(2, point.formatGz(getContext(), settings.unitsEnz, true).length()),
							Math.max(getString(R.string.height).length(), point.formatHeight(getContext(), settings.units, true).length()),
							Math.max(getString(R.string.hdop_sc).length(), String.format(Locale.US, "%.1f", first.getHdop()).length()),
							Math.max(getString(R.string.vdop_sc).length(), String.format(Locale.US, "%.1f", first.getVdop()).length()),
							Math.max(getString(R.string.haccuracy).length(), MapUtils.formatDistance(getContext(), settings.units, first.getHorizontalAccuracy(), 2, true).length()),
							Math.max(getString(R.string.vaccuracy).length(), MapUtils.formatDistance(getContext(), settings.units, first.getVerticalAccuracy(), 2, true).length())
					};

					ExportWriter.writeLine(stream, " " + String.format("%-" + widths[0] + "s", " ") + "|" + String.format("%-" + (widths[1] + widths[2] + widths[3] + 2) + "s", getString(R.string.cwgs84)) + "|" + String.format("%-" + (widths[4] + widths[5] + widths[6] + 2) + "s", MapUtils.getCoordinateSystemName(getContext(), settings.crsCode)) + "|");
					ExportWriter.writeLine(stream, "|" + String.format("%0" + widths[0] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[1] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[2] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[3] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[4] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[5] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[6] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[7] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[8] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[9] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[10] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[11] + "d", 0).replace("0", "-") + "|");
					ExportWriter.writeLine(stream, "|" + String.format("%-" + widths[0] + "s", getString(R.string.point_sc)) + "|" + String.format("%-" + widths[1] + "s", getString(R.string.lat)) + "|" + String.format("%-" + widths[2] + "s", getString(R.string.lon)) + "|" + String.format("%-" + widths[3] + "s", getString(R.string.alt)) + "|" + String.format("%-" + widths[4] + "s", "E:") + "|" + String.format("%-" + widths[5] + "s", "N:") + "|" + String.format("%-" + widths[6] + "s", "Z:") + "|" + String.format("%-" + widths[7] + "s", getString(R.string.height)) + "|" + String.format("%-" + widths[8] + "s", getString(R.string.hdop_sc)) + "|" + String.format("%-" + widths[9] + "s", getString(R.string.vdop_sc)) + "|" + String.format("%-" + widths[10] + "s", getString(R.string.haccuracy)) + "|" + String.format("%-" + widths[11] + "s", getString(R.string.vaccuracy)) + "|");
					ExportWriter.writeLine(stream, "|" + String.format("%0" + widths[0] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[1] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[2] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[3] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[4] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[5] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[6] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[7] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[8] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[9] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[10] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[11] + "d", 0).replace("0", "-") + "|");

					for (int i = 0; i < area.getRefPointCount(); i++) {
						if (cancelRequested) {
							ExportWriter.closeStream(stream);
							return -2;
						}

						ReferencePoint pt = (ReferencePoint) area.getRefPoints().get(i);
						point.setGeodeticDefault(settings.crsCode, String.valueOf(i), pt.getLatitude(), pt.getLongitude(), pt.getAltitude(), pt.getHeight());
						ExportWriter.writeLine(stream,
								"|" + String.format("%" + widths[0] + "s", point.getName()) + "|" +
										String.format("%" + widths[1] + "s", point.formatPhiWithUnit(true)) + "|" +
										String.format("%" + widths[2] + "s", point.formatLambdaWithUnit(true)) + "|" +
										String.format("%" + widths[3] + "s", point.formatAlt(getContext(), settings.units, true)) + "|" +
										String.format("%" + widths[4] + "s", point.formatFullCoordinate(getContext(), settings.unitsEnz, true)) + "|" +
										String.format("%" + widths[5] + "s", point.formatGy(getContext(), settings.unitsEnz, true)) + "|" +
										String.format("%" + widths[6] + "s", point.formatGz(getContext(), settings.unitsEnz, true)) + "|" +
										String.format("%" + widths[7] + "s", point.formatHeight(getContext(), settings.units, true)) + "|" +
										String.format("%" + widths[8] + "s", String.format(Locale.US, "%.1f", pt.getHdop())) + "|" +
										String.format("%" + widths[9] + "s", String.format(Locale.US, "%.1f", pt.getVdop())) + "|" +
										String.format("%" + widths[10] + "s", MapUtils.formatDistance(getContext(), settings.units, pt.getHorizontalAccuracy(), 2, true)) + "|" +
										String.format("%" + widths[11] + "s", MapUtils.formatDistance(getContext(), settings.units, pt.getVerticalAccuracy(), 2, true)) + "|"
						);

						publishProgress(++progress);
					}
				}
				ExportWriter.writeLine(stream, "");
				ExportWriter.writeLine(stream, "" + getString(R.string.faces_sc));
				ExportWriter.writeLine(stream, "");

				if (area.getFaceCount() != 0) {
					// Face columns start at their label lengths and are then widened by scanning
					// every face, because each row holds three vertices whose values differ in
					// length.
					int[] widths = {
							getString(R.string.face_sc).length(),

							getString(R.string.lat).length(),
							getString(R.string.lon).length(),
							getString(R.string.alt).length(),

							2,
							2,
							2,
							getString(R.string.height).length(),

							getString(R.string.lat).length(),
							getString(R.string.lon).length(),
							getString(R.string.alt).length(),

							2,
							2,
							2,
							getString(R.string.height).length(),

							getString(R.string.lat).length(),
							getString(R.string.lon).length(),
							getString(R.string.alt).length(),

							2,
							2,
							2,
							getString(R.string.height).length()
					};

					for (Face pt : (ArrayList<Face>) area.getFaces()) {
						point.setGeodeticDefault(settings.crsCode, "" + pt.getId(), pt.getLatitude1(), pt.getLongitude1(), Double.NaN, pt.getHeight1());
						refpoint.setGeodeticDefault(settings.crsCode, "" + pt.getId(), pt.getLatitude2(), pt.getLongitude2(), Double.NaN, pt.getHeight2());
						facepoint.setGeodeticDefault(settings.crsCode, "" + pt.getId(), pt.getLatitude3(), pt.getLongitude3(), Double.NaN, pt.getHeight3());

						widths[0] = Math.max(widths[0], point.getName().length());
						widths[1] = Math.max(widths[1], point.formatPhiWithUnit(true).length());
						widths[2] = Math.max(widths[2], point.formatLambdaWithUnit(true).length());
						widths[3] = Math.max(widths[3], point.formatAlt(getContext(), settings.units, true).length());
						widths[4] = Math.max(widths[4], point.formatGx(getContext(), settings.unitsEnz, true, true).length());
						widths[5] = Math.max(widths[5], point.formatGy(getContext(), settings.unitsEnz, true).length());
						widths[6] = Math.max(widths[6], point.formatGz(getContext(), settings.unitsEnz, true).length());
						widths[7] = Math.max(widths[7], point.formatHeight(getContext(), settings.units, true).length());

						widths[8] = Math.max(widths[8], refpoint.formatPhiWithUnit(true).length());
						widths[9] = Math.max(widths[9], refpoint.formatLambdaWithUnit(true).length());
						widths[10] = Math.max(widths[10], refpoint.formatAlt(getContext(), settings.units, true).length());
						widths[11] = Math.max(widths[11], refpoint.formatGx(getContext(), settings.unitsEnz, true, true).length());
						widths[12] = Math.max(widths[12], refpoint.formatGy(getContext(), settings.unitsEnz, true).length());
						widths[13] = Math.max(widths[13], refpoint.formatGz(getContext(), settings.unitsEnz, true).length());
						widths[14] = Math.max(widths[14], refpoint.formatHeight(getContext(), settings.units, true).length());

						widths[15] = Math.max(widths[15], facepoint.formatPhiWithUnit(true).length());
						widths[16] = Math.max(widths[16], facepoint.formatLambdaWithUnit(true).length());
						widths[17] = Math.max(widths[17], facepoint.formatAlt(getContext(), settings.units, true).length());
						widths[18] = Math.max(widths[18], facepoint.formatGx(getContext(), settings.unitsEnz, true, true).length());
						widths[19] = Math.max(widths[19], facepoint.formatGy(getContext(), settings.unitsEnz, true).length());
						widths[20] = Math.max(widths[20], facepoint.formatGz(getContext(), settings.unitsEnz, true).length());
						widths[21] = Math.max(widths[21], facepoint.formatHeight(getContext(), settings.units, true).length());
					}

					// The banner groups each vertex's geodetic and projected columns under X1, X2
					// and X3 labels, with blank cells over the height columns.
					ExportWriter.writeLine(stream, " " + String.format("%-" + widths[0] + "s", " ") + "|" + String.format("%-" + (widths[1] + widths[2] + widths[3] + 2) + "s", "X1 - " + getString(R.string.cwgs84)) + "|" + String.format("%-" + (widths[4] + widths[5] + widths[6] + 2) + "s", "X1 - " + MapUtils.getCoordinateSystemName(getContext(), settings.crsCode)) + "|" + String.format("%-" + widths[7] + "s", " ") + "|" + String.format("%-" + (widths[8] + widths[9] + widths[10] + 2) + "s", "X2 - " + getString(R.string.cwgs84)) + "|" + String.format("%-" + (widths[11] + widths[12] + widths[13] + 2) + "s", "X2 - " + MapUtils.getCoordinateSystemName(getContext(), settings.crsCode)) + "|" + String.format("%-" + widths[14] + "s", " ") + "|" + String.format("%-" + (widths[15] + widths[16] + widths[17] + 2) + "s", "X3 - " + getString(R.string.cwgs84)) + "|" + String.format("%-" + (widths[18] + widths[19] + widths[20] + 2) + "s", "X3 - " + MapUtils.getCoordinateSystemName(getContext(), settings.crsCode)) + "|");
					ExportWriter.writeLine(stream, "|" + String.format("%0" + widths[0] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[1] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[2] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[3] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[4] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[5] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[6] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[7] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[8] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[9] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[10] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[11] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[12] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[13] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[14] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[15] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[16] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[17] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[18] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[19] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[20] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[21] + "d", 0).replace("0", "-") + "|");
					ExportWriter.writeLine(stream, "|" + String.format("%-" + widths[0] + "s", getString(R.string.face_sc)) + "|" + String.format("%-" + widths[1] + "s", getString(R.string.lat)) + "|" + String.format("%-" + widths[2] + "s", getString(R.string.lon)) + "|" + String.format("%-" + widths[3] + "s", getString(R.string.alt)) + "|" + String.format("%-" + widths[4] + "s", "E:") + "|" + String.format("%-" + widths[5] + "s", "N:") + "|" + String.format("%-" + widths[6] + "s", "Z:") + "|" + String.format("%-" + widths[7] + "s", getString(R.string.height)) + "|" + String.format("%-" + widths[8] + "s", getString(R.string.lat)) + "|" + String.format("%-" + widths[9] + "s", getString(R.string.lon)) + "|" + String.format("%-" + widths[10] + "s", getString(R.string.alt)) + "|" + String.format("%-" + widths[11] + "s", "E:") + "|" + String.format("%-" + widths[12] + "s", "N:") + "|" + String.format("%-" + widths[13] + "s", "Z:") + "|" + String.format("%-" + widths[14] + "s", getString(R.string.height)) + "|" + String.format("%-" + widths[15] + "s", getString(R.string.lat)) + "|" + String.format("%-" + widths[16] + "s", getString(R.string.lon)) + "|" + String.format("%-" + widths[17] + "s", getString(R.string.alt)) + "|" + String.format("%-" + widths[18] + "s", "E:") + "|" + String.format("%-" + widths[19] + "s", "N:") + "|" + String.format("%-" + widths[20] + "s", "Z:") + "|" + String.format("%-" + widths[21] + "s", getString(R.string.height)) + "|");
					ExportWriter.writeLine(stream, "|" + String.format("%0" + widths[0] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[1] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[2] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[3] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[4] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[5] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[6] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[7] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[8] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[9] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[10] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[11] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[12] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[13] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[14] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[15] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[16] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[17] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[18] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[19] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[20] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[21] + "d", 0).replace("0", "-") + "|");

					for (int i = 0; i < area.getFaceCount(); i++) {
						if (cancelRequested) {
							ExportWriter.closeStream(stream);
							return -2;
						}

						Face pt = (Face) area.getFaces().get(i);
						point.setGeodeticDefault(settings.crsCode, "" + pt.getId(), pt.getLatitude1(), pt.getLongitude1(), Double.NaN, pt.getHeight1());
						refpoint.setGeodeticDefault(settings.crsCode, "" + pt.getId(), pt.getLatitude2(), pt.getLongitude2(), Double.NaN, pt.getHeight2());
						facepoint.setGeodeticDefault(settings.crsCode, "" + pt.getId(), pt.getLatitude3(), pt.getLongitude3(), Double.NaN, pt.getHeight3());
						ExportWriter.writeLine(stream,
								"|" + String.format("%" + widths[0] + "s", point.getName()) + "|" +
										String.format("%" + widths[1] + "s", point.formatPhiWithUnit(true)) + "|" +
										String.format("%" + widths[2] + "s", point.formatLambdaWithUnit(true)) + "|" +
										String.format("%" + widths[3] + "s", point.formatAlt(getContext(), settings.units, true)) + "|" +
										String.format("%" + widths[4] + "s", point.formatFullCoordinate(getContext(), settings.unitsEnz, true)) + "|" +
										String.format("%" + widths[5] + "s", point.formatGy(getContext(), settings.unitsEnz, true)) + "|" +
										String.format("%" + widths[6] + "s", point.formatGz(getContext(), settings.unitsEnz, true)) + "|" +
										String.format("%" + widths[7] + "s", point.formatHeight(getContext(), settings.units, true)) + "|" +
										String.format("%" + widths[8] + "s", refpoint.formatPhiWithUnit(true)) + "|" +
										String.format("%" + widths[9] + "s", refpoint.formatLambdaWithUnit(true)) + "|" +
										String.format("%" + widths[10] + "s", refpoint.formatAlt(getContext(), settings.units, true)) + "|" +
										String.format("%" + widths[11] + "s", refpoint.formatFullCoordinate(getContext(), settings.unitsEnz, true)) + "|" +
										String.format("%" + widths[12] + "s", refpoint.formatGy(getContext(), settings.unitsEnz, true)) + "|" +
										String.format("%" + widths[13] + "s", refpoint.formatGz(getContext(), settings.unitsEnz, true)) + "|" +
										String.format("%" + widths[14] + "s", refpoint.formatHeight(getContext(), settings.units, true)) + "|" +
										String.format("%" + widths[15] + "s", facepoint.formatPhiWithUnit(true)) + "|" +
										String.format("%" + widths[16] + "s", facepoint.formatLambdaWithUnit(true)) + "|" +
										String.format("%" + widths[17] + "s", facepoint.formatAlt(getContext(), settings.units, true)) + "|" +
										String.format("%" + widths[18] + "s", facepoint.formatFullCoordinate(getContext(), settings.unitsEnz, true)) + "|" +
										String.format("%" + widths[19] + "s", facepoint.formatGy(getContext(), settings.unitsEnz, true)) + "|" +
										String.format("%" + widths[20] + "s", facepoint.formatGz(getContext(), settings.unitsEnz, true)) + "|" +
										String.format("%" + widths[21] + "s", facepoint.formatHeight(getContext(), settings.units, true)) + "|"
						);

						publishProgress(++progress);
					}
				}
				ExportWriter.writeLine(stream, "");
				ExportWriter.writeLine(stream, "" + getString(R.string.contours_sc));
				ExportWriter.writeLine(stream, "");

				if (area.getContourCount() != 0) {
					Contour2 firstContour = (Contour2) area.getContours().get(0);
					LocationPoint firstLocation = ((ContourPoint) firstContour.getPoints().get(0)).getLinepoint();
					// The contour name column is sized from the contour count followed by "
					// (1000.00)". With 12 contours that is "12 (1000.00)", twelve characters,
					// unless the label is longer.
					point.setGeodeticDefault(settings.crsCode, area.getContourCount() + " (1000.00)", firstLocation.getY(), firstLocation.getX(), Double.NaN, firstContour.getContour().getHeight());
					int[] widths = {
							getString(R.string.contours_sc).length(),

							2,
							2,
							getString(R.string.height).length()
					};

					widths[0] = Math.max(widths[0], point.getName().length());
					widths[1] = Math.max(widths[1], point.formatFullCoordinate(getContext(), settings.unitsEnz, true).length());
					widths[2] = Math.max(widths[2], point.formatGy(getContext(), settings.unitsEnz, true).length());
					// The height column uses the area's getPrefMonth value as the unit, the same
					// value the vertex rows use.
					widths[3] = Math.max(widths[3], point.formatHeight(getContext(), area.getArea().getPrefMonth(), true).length());

					ExportWriter.writeLine(stream, "|" + String.format("%-" + widths[0] + "s", getString(R.string.contours_sc)) + "|" + String.format("%-" + widths[1] + "s", "E:") + "|" + String.format("%-" + widths[2] + "s", "N:") + "|" + String.format("%-" + widths[3] + "s", getString(R.string.height)) + "|");
					ExportWriter.writeLine(stream, "|" + String.format("%0" + widths[0] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[1] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[2] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[3] + "d", 0).replace("0", "-") + "|");

					for (int i = 0; i < area.getContourCount(); i++) {
						if (cancelRequested) {
							ExportWriter.closeStream(stream);
							return -2;
						}

						Contour2 contour = (Contour2) area.getContours().get(i);

						// A dashed separator goes between contours but not before the first, so
						// each contour forms its own block.
						if (i != 0) {
							ExportWriter.writeLine(stream, "|" + String.format("%0" + widths[0] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[1] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[2] + "d", 0).replace("0", "-") + "|" + String.format("%0" + widths[3] + "d", 0).replace("0", "-") + "|");
						}

						for (ContourPoint pt : (ArrayList<ContourPoint>) contour.getPoints()) {
							point.setGeodeticDefault(settings.crsCode, i + "(" + MapUtils.formatDistance(getContext(), area.getArea().getPrefMonth(), contour.getContour().getHeight(), 2, false) + ")", pt.getLinepoint().getY(), pt.getLinepoint().getX(), Double.NaN, contour.getContour().getHeight());
							ExportWriter.writeLine(stream,
									"|" + String.format("%" + widths[0] + "s", point.getName()) + "|" +
											String.format("%" + widths[1] + "s", point.formatFullCoordinate(getContext(), settings.unitsEnz, true)) + "|" +
											String.format("%" + widths[2] + "s", point.formatGy(getContext(), settings.unitsEnz, true)) + "|" +
											String.format("%" + widths[3] + "s", point.formatHeight(getContext(), area.getArea().getPrefMonth(), true)) + "|"
							);

							publishProgress(++progress);
						}
					}
				}

				// Closed before the success code is set, so a failing close still counts as an
				// export error.
				ExportWriter.closeStream(stream);

				result = 0;
			} catch (IOException e) {
				result = -1;
				closeQuietly(stream);
				Log.e("MobileTopographerGIS", TAG + ".do_export_At().exportSHP(): " + e.getMessage());
			}

			return result;
		}

		/**
		 * Rebuilds MyApplication.zipDir from empty and writes a shapefile set for each non-empty
		 * collection: readings as r, reference points as p, faces as f and contours as c, each
		 * also zipped alone. The whole folder is then zipped, copied into the chosen document and
		 * the work directory deleted. A failure in any section returns -1 at once, skipping the
		 * later ones.
		 */
		private int exportShapefiles(Uri uri) {
			MapUtils.deleteRecursive(new File(MyApplication.zipDir));

			// The folder takes the chosen document's name without its extension, e.g. a document
			// ending "A.zip" gives a folder ending "A".
			String folderpath = MyApplication.zipDir + File.separator + MapUtils.removeFileExtension(DocumentFile.fromSingleUri(getContext(), uri).getName());
			String filepath;

			if (area.getMeasPointCount() != 0) {
				try {
					FullPoint point = new FullPoint();
					// The conversion must be set before isUtmConverter is checked below.
					point.updateConversion(settings.crsCode);
					String northern;
					int zone = -1;

					// Average the zone over all readings so every record uses the same one
					if (point.isUtmConverter()) {
						int totalzone = 0;

						for (Reading pt : (ArrayList<Reading>) area.getMeasPoints()) {
							if (cancelRequested) {
								return -2;
							}

							point.setGeodeticDefault(settings.crsCode, "", pt.getLatitude(), pt.getLongitude(), pt.getAltitude(), pt.getHeight());
							totalzone += point.zone;
						}

						// Sum divided by count, rounded to the nearest zone: zones 31, 32 and 32
						// give 95 / 3 = 31.67, so 32. Every record below is written in this one zone.
						zone = Math.round((float) totalzone / area.getMeasPointCount());
					}

					// The hemisphere comes from the point's state after the loop, which is the
					// last reading converted when UTM is active. Any value other than "N" becomes
					// "X".
					if ("N".equals(point.getUtmNs())) {
						northern = "N";
					} else {
						northern = "X";
					}

					// The fields must be added in the same order as the values in each record:
					// name, X, Y, Z, altitude, height.
					PointShapefileWriter writer = new PointShapefileWriter(11);

					writer.addField(new DbfField("NAME", (byte) 67, 254, 0));
					writer.addField(new DbfField("X", (byte) 78, 14, 3));
					writer.addField(new DbfField("Y", (byte) 78, 14, 3));
					writer.addField(new DbfField("Z", (byte) 78, 14, 3));
					writer.addField(new DbfField("ALTITUDE", (byte) 78, 9, 3));
					writer.addField(new DbfField("HEIGHT", (byte) 78, 9, 3));

					ArrayList<Object> values = new ArrayList<>();

					for (int i = 0; i < area.getMeasPointCount(); i++) {
						if (cancelRequested) {
							return -2;
						}

						Reading pt = (Reading) area.getMeasPoints().get(i);

						// Forcing the averaged zone and hemisphere gives every record the same
						// projection, even for readings across a zone border. Names here are
						// one-based, unlike the text and CSV exports.
						point.setGeodeticForced(settings.crsCode, "" + (i + 1), pt.getLatitude(), pt.getLongitude(), pt.getAltitude(), pt.getHeight(), zone, northern);
						values.clear();
						values.add("" + point.getName());
						// X, Y and Z use the ENZ unit setting, while altitude and height use the
						// general unit setting.
						values.add(MapUtils.convertMetersToUnit(point.getGx(), settings.unitsEnz));
						values.add(MapUtils.convertMetersToUnit(point.getGy(), settings.unitsEnz));
						values.add(MapUtils.convertMetersToUnit(point.getHeight(), settings.unitsEnz));
						values.add(MapUtils.convertMetersToUnit(point.getAlt(), settings.units));
						values.add(MapUtils.convertMetersToUnit(point.getHeight(), settings.units));
						// The geometry takes getLambda before getPhi, together with the height.
						writer.addRecord(values, new SampleRecord(11, point.getLambda(), point.getPhi(), point.getHeight(), Double.NaN));

						publishProgress(++progress);
					}

					// Files are saved only when at least one point was added, and the three files
					// of the set are zipped together.
					if (writer.shapes.points.size() != 0) {
						filepath = folderpath + File.separator + "r";

						writer.save(filepath);

						ExportWriter.zipFiles(new String[] { filepath + ".shp", filepath + ".shx", filepath + ".dbf" }, filepath + ".zip");
					}
				} catch (Exception e) {
					Log.e("MobileTopographerGIS", TAG + ".do_export_At().exportSHP(): " + e.getMessage());
					return -1;
				}
			}

			// Same steps as for readings, with the zone averaged over reference points and the set
			// saved as p.
			if (area.getRefPointCount() != 0) {
				try {
					FullPoint point = new FullPoint();
					point.updateConversion(settings.crsCode);
					String northern;
					int zone = -1;

					if (point.isUtmConverter()) {
						int totalzone = 0;

						for (ReferencePoint pt : (ArrayList<ReferencePoint>) area.getRefPoints()) {
							if (cancelRequested) {
								return -2;
							}

							point.setGeodeticDefault(settings.crsCode, "", pt.getLatitude(), pt.getLongitude(), pt.getAltitude(), pt.getHeight());
							totalzone += point.zone;
						}

						zone = Math.round((float) totalzone / area.getRefPointCount());
					}

					if ("N".equals(point.getUtmNs())) {
						northern = "N";
					} else {
						northern = "X";
					}

					PointShapefileWriter writer = new PointShapefileWriter(11);

					writer.addField(new DbfField("NAME", (byte) 67, 254, 0));
					writer.addField(new DbfField("X", (byte) 78, 14, 3));
					writer.addField(new DbfField("Y", (byte) 78, 14, 3));
					writer.addField(new DbfField("Z", (byte) 78, 14, 3));
					writer.addField(new DbfField("ALTITUDE", (byte) 78, 9, 3));
					writer.addField(new DbfField("HEIGHT", (byte) 78, 9, 3));

					ArrayList<Object> values = new ArrayList<>();

					for (int i = 0; i < area.getRefPointCount(); i++) {
						if (cancelRequested) {
							return -2;
						}

						ReferencePoint pt = (ReferencePoint) area.getRefPoints().get(i);

						point.setGeodeticForced(settings.crsCode, "" + (i + 1), pt.getLatitude(), pt.getLongitude(), pt.getAltitude(), pt.getHeight(), zone, northern);
						values.clear();
						values.add("" + point.getName());
						values.add(MapUtils.convertMetersToUnit(point.getGx(), settings.unitsEnz));
						values.add(MapUtils.convertMetersToUnit(point.getGy(), settings.unitsEnz));
						values.add(MapUtils.convertMetersToUnit(point.getHeight(), settings.unitsEnz));
						values.add(MapUtils.convertMetersToUnit(point.getAlt(), settings.units));
						values.add(MapUtils.convertMetersToUnit(point.getHeight(), settings.units));
						writer.addRecord(values, new SampleRecord(11, point.getLambda(), point.getPhi(), point.getHeight(), Double.NaN));

						publishProgress(++progress);
					}

					if (writer.shapes.points.size() != 0) {
						filepath = folderpath + File.separator + "p";

						writer.save(filepath);

						ExportWriter.zipFiles(new String[] { filepath + ".shp", filepath + ".shx", filepath + ".dbf" }, filepath + ".zip");
					}
				} catch (Exception e) {
					Log.e("MobileTopographerGIS", TAG + ".do_export_At().exportSHP(): " + e.getMessage());
					return -1;
				}
			}

			if (area.getFaceCount() != 0) {
				try {
					// Each face becomes one three-vertex polygon. The attributes hold raw latitude
					// and longitude, with heights converted using the area's getPrefMonth value.
					ShapefileWriter2 writer = new ShapefileWriter2(15);

					writer.addField(new DbfField("NAME", (byte) 67, 254, 0));
					writer.addField(new DbfField("Lat1", (byte) 78, 14, 3));
					writer.addField(new DbfField("Lon1", (byte) 78, 14, 3));
					writer.addField(new DbfField("Height1", (byte) 78, 14, 3));
					writer.addField(new DbfField("Lat2", (byte) 78, 14, 3));
					writer.addField(new DbfField("Lon2", (byte) 78, 14, 3));
					writer.addField(new DbfField("Height2", (byte) 78, 14, 3));
					writer.addField(new DbfField("Lat3", (byte) 78, 14, 3));
					writer.addField(new DbfField("Lon3", (byte) 78, 14, 3));
					writer.addField(new DbfField("Height3", (byte) 78, 14, 3));

					ArrayList<Object> values = new ArrayList<>();

					for (int i = 0; i < area.getFaceCount(); i++) {
						if (cancelRequested) {
							return -2;
						}

						Face pt = (Face) area.getFaces().get(i);

						values.clear();
						values.add("" + i);
						values.add(pt.getLatitude1());
						values.add(pt.getLongitude1());
						values.add(MapUtils.convertMetersToUnit(pt.getHeight1(), area.getArea().getPrefMonth()));
						values.add(pt.getLatitude2());
						values.add(pt.getLongitude2());
						values.add(MapUtils.convertMetersToUnit(pt.getHeight2(), area.getArea().getPrefMonth()));
						values.add(pt.getLatitude3());
						values.add(pt.getLongitude3());
						values.add(MapUtils.convertMetersToUnit(pt.getHeight3(), area.getArea().getPrefMonth()));

						ShapeGeometry polygon = new ShapeGeometry(15);
						// A part has to be opened before points are added to the polygon.
						polygon.addPart(true);
						// Polygon points are built longitude first and latitude second, with the
						// converted height.
						polygon.addPoint(new DoublePoint(pt.getLongitude1(), pt.getLatitude1()), MapUtils.convertMetersToUnit(pt.getHeight1(), area.getArea().getPrefMonth()), Double.NaN);
						polygon.addPoint(new DoublePoint(pt.getLongitude2(), pt.getLatitude2()), MapUtils.convertMetersToUnit(pt.getHeight2(), area.getArea().getPrefMonth()), Double.NaN);
						polygon.addPoint(new DoublePoint(pt.getLongitude3(), pt.getLatitude3()), MapUtils.convertMetersToUnit(pt.getHeight3(), area.getArea().getPrefMonth()), Double.NaN);

						writer.addFeature(values, polygon);

						publishProgress(++progress);
					}

					if (writer.shapes.elements.size() != 0) {
						filepath = folderpath + File.separator + "f";

						writer.save(filepath);

						ExportWriter.zipFiles(new String[] { filepath + ".shp", filepath + ".shx", filepath + ".dbf" }, filepath + ".zip");
					}
				} catch (Exception e) {
					Log.e("MobileTopographerGIS", TAG + ".do_export_At().exportSHP(): " + e.getMessage());
					return -1;
				}
			}

			if (area.getContourCount() != 0) {
				try {
					// One polyline per contour. ID is the contour index and HEIGHT the contour
					// height as stored, not unit-converted.
					PolylineShapefileWriter writer = new PolylineShapefileWriter(13);

					ArrayList<Object> values = new ArrayList<>();

					writer.addField(new DbfField("ID", (byte) 78, 20, 0));
					writer.addField(new DbfField("HEIGHT", (byte) 78, 14, 2));

					for (int i = 0; i < area.getContourCount(); i++) {
						if (cancelRequested) {
							return -2;
						}

						Contour2 contour = (Contour2) area.getContours().get(i);

						values.clear();
						values.add(i);
						values.add(contour.getContour().getHeight());

						PolyLineShape polyline = new PolyLineShape(13);
						polyline.startPart();

						// The cancel flag is also checked per vertex, because a single contour can
						// hold many points.
						for (int j = 0; j < contour.getPointCount(); j++) {
							if (cancelRequested) {
								return -2;
							}

							LocationPoint pt = ((ContourPoint) contour.getPoints().get(j)).getLinepoint();

							// The point's getX and getY go in as they are, with the contour height
							// on every vertex.
							polyline.addPoint(new DoublePoint(pt.getX(), pt.getY()), contour.getContour().getHeight(), Double.NaN);

							publishProgress(++progress);
						}

						writer.appendRecord(values, polyline);
					}

					// Nothing is saved when no contour produced a record.
					if (writer.shpFileBlock.records.size() != 0) {
						filepath = folderpath + File.separator + "c";

						writer.save(filepath);

						ExportWriter.zipFiles(new String[] { filepath + ".shp", filepath + ".shx", filepath + ".dbf" }, filepath + ".zip");
					}
				} catch (Exception e) {
					Log.e("MobileTopographerGIS", TAG + ".do_export_At().exportSHP(): " + e.getMessage());
					return -1;
				}
			}

			// The folder, including the per-set zips, is zipped next to itself and copied into the
			// document through the content resolver in 1024-byte chunks. A 2500-byte zip is read
			// as 1024, 1024 and 452 bytes, and then -1 ends the loop.
			OutputStream out = null;
			InputStream in = null;
			try {
				ExportWriter.zipDirectory(folderpath, folderpath + ".zip");
				out = getContext().getContentResolver().openOutputStream(uri);
				in = new FileInputStream(folderpath + ".zip");

				byte[] len = new byte[1024];
				int bytesRead;

				while ((bytesRead = in.read(len)) != -1) {
					out.write(len, 0, bytesRead);
				}

				in.close();
				out.flush();
				out.close();
			} catch (Exception e) {
				// On any failure both streams are closed quietly and -1 is returned before zipDir
				// is cleared; the next shapefile export clears it at its start.
				closeQuietly(in);
				closeQuietly(out);
				Log.e("MobileTopographerGIS", TAG + ".do_export_At().exportSHP(): " + e.getMessage());
				return -1;
			}

			MapUtils.deleteRecursive(new File(MyApplication.zipDir));

			return 0;
		}

		/**
		 * Writes a KML document titled with the chosen file name. An outer folder for the area
		 * holds four inner folders, readings, points, faces and contours, with placemarks one
		 * level deeper; every writeFolderStart needs a matching writeFolderEnd at the same level.
		 */
		private int exportKml(Uri uri) {
			int result;
			FullPoint point = new FullPoint();

			BufferedOutputStream stream = null;
			try {
				stream = ExportWriter.openOutputStream(uri);

				ExportWriter.writeKmlHeader(stream, DocumentFile.fromSingleUri(getContext(), uri).getName());
				ExportWriter.writeMyPointGreenStyle(stream);

				ExportWriter.writeMyPointRedStyle(stream);
				ExportWriter.writePushpinStyles(stream);
				ExportWriter.writeHighlightPushpinStyles(stream);
				ExportWriter.writeFolderStart(stream, "[" + area.getArea().getId() + "] " + area.getArea().getLabel(), 1);
				ExportWriter.writeFolderStart(stream, getString(R.string.readings), 2);

				for (Reading pt : (ArrayList<Reading>) area.getMeasPoints()) {
					if (cancelRequested) {
						ExportWriter.closeStream(stream);
						return -2;
					}

					// Reading placemarks are named by their timestamp.
					point.setGeodeticDefault(settings.crsCode, "" + pt.getTimestamp(), pt.getLatitude(), pt.getLongitude(), pt.getAltitude(), pt.getHeight());

					String[] description = new String[8];
					description[0] = "X=" + point.formatFullCoordinate(getContext(), settings.unitsEnz, true);
					description[1] = "Y=" + point.formatGy(getContext(), settings.unitsEnz, true);
					description[2] = "Z=" + point.formatGz(getContext(), settings.unitsEnz, true);
					description[3] = "h=" + point.formatHeight(getContext(), settings.units, true);
					description[4] = "HDOP=" + String.format(Locale.US, "%.1f", pt.getHdop());
					description[5] = "VDOP=" + String.format(Locale.US, "%.1f", pt.getVdop());
					description[6] = getText(R.string.haccuracy) + "=" + MapUtils.formatDistance(getContext(), settings.units, pt.getHorizontalAccuracy(), 2, false);
					description[7] = getText(R.string.vaccuracy) + "=" + MapUtils.formatDistance(getContext(), settings.units, pt.getVerticalAccuracy(), 2, false);

					// Readings use the green point style and reference points the red one, so the
					// style names must match those written by the style calls above.
					ExportWriter.writePointPlacemark(stream, "myPointGreen", point.getName(), point.getPhi(), point.getLambda(), point.getHeight(), description, 3);

					publishProgress(++progress);
				}

				ExportWriter.writeFolderEnd(stream, 2);
				ExportWriter.writeFolderStart(stream, getString(R.string.points), 2);

				for (int i = 0; i < area.getRefPointCount(); i++) {
					ReferencePoint pt = (ReferencePoint) area.getRefPoints().get(i);

					if (cancelRequested) {
						ExportWriter.closeStream(stream);
						return -2;
					}

					point.setGeodeticDefault(settings.crsCode, "" + i, pt.getLatitude(), pt.getLongitude(), pt.getAltitude(), pt.getHeight());

					String[] description = new String[8];
					description[0] = "X=" + point.formatFullCoordinate(getContext(), settings.unitsEnz, true);
					description[1] = "Y=" + point.formatGy(getContext(), settings.unitsEnz, true);
					description[2] = "Z=" + point.formatGz(getContext(), settings.unitsEnz, true);
					description[3] = "h=" + point.formatHeight(getContext(), settings.units, true);
					description[4] = "HDOP=" + String.format(Locale.US, "%.1f", pt.getHdop());
					description[5] = "VDOP=" + String.format(Locale.US, "%.1f", pt.getVdop());
					description[6] = getText(R.string.haccuracy) + "=" + MapUtils.formatDistance(getContext(), settings.units, pt.getHorizontalAccuracy(), 2, false);
					description[7] = getText(R.string.vaccuracy) + "=" + MapUtils.formatDistance(getContext(), settings.units, pt.getVerticalAccuracy(), 2, false);

					ExportWriter.writePointPlacemark(stream, "myPointRed", point.getName(), point.getPhi(), point.getLambda(), point.getHeight(), description, 3);

					publishProgress(++progress);
				}

				ExportWriter.writeFolderEnd(stream, 2);
				ExportWriter.writeFolderStart(stream, getString(R.string.faces), 2);

				for (int i = 0; i < area.getFaceCount(); i++) {
					Face pt = (Face) area.getFaces().get(i);

					// The polygon ring lists the three vertices as longitude, latitude and height
					// triples separated by spaces, then repeats the first vertex to close the
					// ring.
					ExportWriter.writePolygonPlacemark(stream,
							"" + i,
							pt.getLongitude1() + "," + pt.getLatitude1() + "," + pt.getHeight1() + " " +
									pt.getLongitude2() + "," + pt.getLatitude2() + "," + pt.getHeight2() + " " +
									pt.getLongitude3() + "," + pt.getLatitude3() + "," + pt.getHeight3() + " " +
									pt.getLongitude1() + "," + pt.getLatitude1() + "," + pt.getHeight1(), 3);
				}

				ExportWriter.writeFolderEnd(stream, 2);
				ExportWriter.writeFolderStart(stream, getString(R.string.contours), 2);

				for (int i = 0; i < area.getContourCount(); i++) {
					Contour2 contour = (Contour2) area.getContours().get(i);
					StringBuilder contentline = new StringBuilder();

					for (ContourPoint pt : (ArrayList<ContourPoint>) contour.getPoints()) {
						// Coordinates are getX, getY and the contour height, each triple followed
						// by a space.
						contentline.append(pt.getLinepoint().getX() + "," + pt.getLinepoint().getY() + "," + contour.getContour().getHeight() + " ");
					}

					// The line name is the index with the height to one decimal in parentheses.
					ExportWriter.writeLinePlacemarkCoords(stream, i + " (" + MapUtils.formatDistance(getContext(), area.getArea().getPrefMonth(), contour.getContour().getHeight(), 1, false) + ")", contentline.toString(), 3);
				}

				// The folders close innermost first, then the document footer is written.
				ExportWriter.writeFolderEnd(stream, 2);
				ExportWriter.writeFolderEnd(stream, 1);
				ExportWriter.writeKmlFooter(stream);
				ExportWriter.closeStream(stream);

				result = 0;
			} catch (IOException e) {
				result = -1;
				closeQuietly(stream);
				Log.e("MobileTopographerGIS", TAG + ".do_export_At().exportKML(): " + e.getMessage());
			}

			return result;
		}

		/**
		 * Only reference points are exported, each as a waypoint named by its index; readings,
		 * faces and contours are not part of the GPX output.
		 */
		private int exportGpx(Uri uri) {
			int result;
			FullPoint point = new FullPoint();

			BufferedOutputStream stream = null;
			try {
				stream = ExportWriter.openOutputStream(uri);

				ExportWriter.writeGpxHeader(stream, DocumentFile.fromSingleUri(getContext(), uri).getName());

				for (int i = 0; i < area.getRefPointCount(); i++) {
					if (cancelRequested) {
						ExportWriter.closeStream(stream);
						return -2;
					}

					ReferencePoint pt = (ReferencePoint) area.getRefPoints().get(i);

					point.setGeodeticDefault(settings.crsCode, "" + i, pt.getLatitude(), pt.getLongitude(), pt.getAltitude(), pt.getHeight());

					ExportWriter.writeWaypoint(stream, point);

					publishProgress(++progress);
				}

				ExportWriter.writeGpxFooter(stream);
				ExportWriter.closeStream(stream);

				result = 0;
			} catch (IOException e) {
				result = -1;
				closeQuietly(stream);
				Log.e("MobileTopographerGIS", TAG + ".do_export_At().exportGPX(): " + e.getMessage());
			}

			return result;
		}

		private int exportDxf(Uri uri) {
			BufferedOutputStream stream = null;
			try {
				// DXF output is produced only when the area has readings, because the zone and
				// hemisphere come from them. With none, -1 (nothing written) is returned
				// without opening the document.
				if (area.getMeasPointCount() != 0) {
					stream = ExportWriter.openOutputStream(uri);

					Reading ref = (Reading) area.getMeasPoints().get(0);

					// The point starts from the first reading so the conversion and hemisphere are
					// set before the zone loop.
					FullPoint point = new FullPoint(1, settings.crsCode, "", ref.getLatitude(), ref.getLongitude(), ref.getAltitude(), ref.getHeight());
					String northern;
					int zone = -1;

					if (point.isUtmConverter()) {
						int totalzone = 0;

						for (Reading pt : (ArrayList<Reading>) area.getMeasPoints()) {
							if (cancelRequested) {
								ExportWriter.closeStream(stream);
								return -2;
							}

							point.setGeodeticDefault(settings.crsCode, "", pt.getLatitude(), pt.getLongitude(), pt.getAltitude(), pt.getHeight());
							totalzone += point.zone;
						}

						zone = Math.round((float) totalzone / area.getMeasPointCount());
					}

					if ("N".equals(point.getUtmNs())) {
						northern = "N";
					} else {
						northern = "X";
					}

					// The DXF is built as header section, tables section with one LAYER table,
					// then entities section, then the end-of-file marker. Each section start must
					// be paired with writeDxfEndSec.
					ExportWriter.writeDxfSectionStart(stream);
					ExportWriter.writeDxfHeader(stream);
					ExportWriter.writeDxfEndSec(stream);
					ExportWriter.writeDxfSectionStart(stream);
					ExportWriter.writeDxfTablesStart(stream);

					ExportWriter.writeDxfTableStart(stream, "LAYER");

					// The layer names declared here must match the names passed to the entity
					// writers below, such as READINGS, POINTS, FACES and CONTOURS.
					ExportWriter.writeDxfLayer(stream, "0", "0", "7", "CONTINUOUS");
					ExportWriter.writeDxfLayer(stream, "READINGS", "0", "2", "CONTINUOUS");
					ExportWriter.writeDxfLayer(stream, "READING_LABELS", "0", "3", "CONTINUOUS");
					ExportWriter.writeDxfLayer(stream, "POINTS", "0", "4", "CONTINUOUS");
					ExportWriter.writeDxfLayer(stream, "POINT_LABELS", "0", "5", "CONTINUOUS");
					ExportWriter.writeDxfLayer(stream, "FACES", "0", "6", "CONTINUOUS");
					ExportWriter.writeDxfLayer(stream, "CONTOURS", "0", "7", "CONTINUOUS");
					ExportWriter.writeDxfLayer(stream, "CONTOUR_LABELS", "0", "7", "CONTINUOUS");

					ExportWriter.writeDxfEndTab(stream);
					ExportWriter.writeDxfEndSec(stream);
					ExportWriter.writeDxfSectionStart(stream);

					ExportWriter.writeEntitiesSection(stream);

					for (int i = 0; i < area.getMeasPointCount(); i++) {
						if (cancelRequested) {
							ExportWriter.closeStream(stream);
							return -2;
						}

						Reading pt = (Reading) area.getMeasPoints().get(i);

						// Readings are written with the averaged zone and hemisphere and labelled
						// by timestamp on their own label layer.
						point.setGeodeticForced(settings.crsCode, String.valueOf(pt.getTimestamp()), pt.getLatitude(), pt.getLongitude(), pt.getAltitude(), pt.getHeight(), zone, northern);

						ExportWriter.writeDxfPoint(stream, point, "READINGS", settings, true, "READING_LABELS");

						publishProgress(++progress);
					}

					for (int i = 0; i < area.getRefPointCount(); i++) {
						if (cancelRequested) {
							ExportWriter.closeStream(stream);
							return -2;
						}

						ReferencePoint pt = (ReferencePoint) area.getRefPoints().get(i);

						point.setGeodeticForced(settings.crsCode, String.valueOf(i), pt.getLatitude(), pt.getLongitude(), pt.getAltitude(), pt.getHeight(), zone, northern);

						ExportWriter.writeDxfPoint(stream, point, "POINTS", settings, true, "POINT_LABELS");

						publishProgress(++progress);
					}

					for (int i = 0; i < area.getFaceCount(); i++) {
						if (cancelRequested) {
							ExportWriter.closeStream(stream);
							return -2;
						}

						Face pt = (Face) area.getFaces().get(i);

						// Each face is a polyline entity with three vertices, closed off by
						// writeDxfSeqEnd.
						ExportWriter.writeDxfPolyline(stream, "FACES", i, true, true);
						point.setGeodeticForced(settings.crsCode, String.valueOf(i), pt.getLatitude1(), pt.getLongitude1(), Double.NaN, pt.getHeight1(), zone, northern);

						ExportWriter.writeDxfVertex(stream, settings, "FACES", point, true);
						point.setGeodeticForced(settings.crsCode, String.valueOf(i), pt.getLatitude2(), pt.getLongitude2(), Double.NaN, pt.getHeight2(), zone, northern);

						ExportWriter.writeDxfVertex(stream, settings, "FACES", point, true);
						point.setGeodeticForced(settings.crsCode, String.valueOf(i), pt.getLatitude3(), pt.getLongitude3(), Double.NaN, pt.getHeight3(), zone, northern);

						ExportWriter.writeDxfVertex(stream, settings, "FACES", point, true);

						ExportWriter.writeDxfSeqEnd(stream);

						publishProgress(++progress);
					}

					for (int i = 0; i < area.getContourCount(); i++) {
						if (cancelRequested) {
							ExportWriter.closeStream(stream);
							return -2;
						}

						Contour2 contour = (Contour2) area.getContours().get(i);

						// Contours with fewer than two points are skipped entirely, including
						// their progress steps.
						if (contour.getPointCount() >= 2) {
							ExportWriter.writeDxfPolyline(stream, "CONTOURS", i, false, true);

							for (ContourPoint pt : (ArrayList<ContourPoint>) contour.getPoints()) {
								point.setGeodeticForced(settings.crsCode, String.valueOf(i), pt.getLinepoint().getY(), pt.getLinepoint().getX(), Double.NaN, contour.getContour().getHeight(), zone, northern);

								ExportWriter.writeDxfVertex(stream, settings, "CONTOURS", point, true);

								publishProgress(++progress);
							}

							ExportWriter.writeDxfSeqEnd(stream);

							// The height label is placed at both the first and the last vertex,
							// formatted to one decimal in the area's getPrefMonth unit.
							LocationPoint firstLocation = ((ContourPoint) contour.getPoints().get(0)).getLinepoint();
							point.setGeodeticForced(settings.crsCode, "", firstLocation.getY(), firstLocation.getX(), Double.NaN, contour.getContour().getHeight(), zone, northern);

							ExportWriter.writeDxfText(stream, "(" + MapUtils.formatDistance(getContext(), area.getArea().getPrefMonth(), point.getHeight(), 1, true) + ")", "CONTOUR_LABELS", point.getGx(), point.getGy(), point.getHeight());

							LocationPoint lastLocation = ((ContourPoint) contour.getPoints().get(contour.getPointCount() - 1)).getLinepoint();
							point.setGeodeticForced(settings.crsCode, "", lastLocation.getY(), lastLocation.getX(), Double.NaN, contour.getContour().getHeight(), zone, northern);

							ExportWriter.writeDxfText(stream, "(" + MapUtils.formatDistance(getContext(), area.getArea().getPrefMonth(), point.getHeight(), 1, true) + ")", "CONTOUR_LABELS", point.getGx(), point.getGy(), point.getHeight());
						}
					}

					ExportWriter.writeDxfEndSec(stream);

					ExportWriter.writeEofMarker(stream);

					ExportWriter.closeStream(stream);

					return 0;
				} else {
					// Nothing is opened or written here, and the export reports an error.
					return -1;
				}
			} catch (IOException e) {
				// The stream may still be null if opening it failed; closeQuietly handles that.
				closeQuietly(stream);
				Log.e("MobileTopographerGIS", TAG + ".do_export_At().exportDXF(): " + e.getMessage());
				return -1;
			}
		}

		/**
		 * Ignores null and logs any close failure, so cleanup in a catch block cannot throw over
		 * the error being handled.
		 */
		private void closeQuietly(Closeable closeable) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (IOException e) {
					Log.e("MobileTopographerGIS", TAG + ".closeQuietly(): " + e.getMessage());
				}
			}
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			// The bar is null when onPreExecute had no view, and then updates are dropped.
			if (progressBar != null) {
				progressBar.setProgress(values[0]);
			}

			super.onProgressUpdate(values);
		}

		@Override
		public void onPostExecute(Integer errorcode) {
			// Runs on the main thread, so the indicator and toast in onExportFinished can safely
			// touch the UI.
			onExportFinished(errorcode);

			super.onPostExecute(errorcode);
		}
	}
}
