/*
 * Turns a survey plan's measured points into reference points, a triangle mesh and contour lines
 * inside a progress dialog, then asks the GIS engine to store the result. Three AsyncTasks run one
 * after another: RefPointsTask merges readings closer than 2 m, FaceTriangulationTask triangulates
 * them in local metres with Delaunay edge flips, and ContourTask cuts every face at step levels
 * and chains the cuts into lines. Each task's finishing callback refreshes the counts through
 * showResults and starts the next stage. All stages write into resultArea, a copy of the input
 * plan whose derived lists are emptied first. They also share the progressBar and progressText
 * views, the pendingTasks counter and the cancelled flag that their loops poll. The outcome
 * reaches the parent fragment's CalculateAreaListener as 0 after a successful store, -2 on cancel
 * or abort, or -3 when too few reference points remain.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import unnamed.ArItem;
import unnamed.Contour;
import unnamed.Contour2;
import unnamed.ContourPoint;
import unnamed.DataManager;
import unnamed.Face;
import unnamed.LocationPoint;
import unnamed.MapUtils;
import unnamed.Reading;
import unnamed.ReferencePoint;
import unnamed.SurveyPlan;
import unnamed.Vector3;

/**
 * Acts as its own OnShowListener because the button and key handlers and the first task launch
 * need the views of the dialog once it is shown.
 */
public class CalculateAreaFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener{
	/**
	 * The AlertDialog built in onCreateDialog; the tasks and showResults look up every view
	 * through it.
	 */
	AlertDialog dialog=null;
	/**
	 * Input plan read from the arguments; result reports pass its getArea() item back.
	 */
	SurveyPlan area;
	/**
	 * Working copy filled by the three stages; it is null until the first onShow, and any later
	 * onShow only redisplays it instead of restarting the tasks.
	 */
	SurveyPlan resultArea;
	/** 1 uses the height value of each point, anything else its altitude */
	int useHeight=1;
	/**
	 * Set only in onAttach when the parent fragment implements the interface; while it is null,
	 * outcomes are not reported.
	 */
	CalculateAreaListener listener;
	/**
	 * Passed back unchanged as the method argument for the -2 and -3 outcomes; saved across
	 * restores in onSaveInstanceState.
	 */
	String contentDescriptor="CalculateAreaFragment";
	/**
	 * Shared by all three tasks: each onPreExecute points these at its own stage's views, so the
	 * stage that started last owns them.
	 */
	ProgressBar progressBar;
	TextView progressText;

	public interface CalculateAreaListener {
		/**
		 * amount is 0 after a successful store, -2 on cancel or abort, and -3 when fewer than four
		 * reference points remain; for 0, result and method come from the storage callback,
		 * otherwise from area and contentDescriptor.
		 */
		void onCalculationFinished(int amount, ArItem result, String method);
	}

	/**
	 * useDistance is stored under the useHeight key and method under contentDescriptor, which
	 * onCreate reads back; the plan goes in with putParcelable.
	 */
	public static CalculateAreaFragment newInstance(SurveyPlan area, int useDistance, String method) {
		final CalculateAreaFragment ret=new CalculateAreaFragment();
		final Bundle arg=new Bundle();
		arg.putParcelable("area", area);
		arg.putInt("useHeight", useDistance);
		arg.putString("contentDescriptor", method);
		ret.setArguments(arg);
		return ret;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.contours_color);
		builder.setTitle(R.string.calculatearea);
		builder.setNegativeButton(R.string.cancel, null);

		// At least three measurement points are needed; with fewer, the dialog shows only an HTML
		// message naming the area plus the Cancel button, and onShow starts nothing.
		if (area.getMeasPointCount() >= 3) {
			builder.setView(R.layout.area_calculate);
		}else{
			// Html.fromHtml with a mode flag exists from API level 24 (N); older releases use the
			// one-argument form.
			builder.setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N?Html.fromHtml(getString(R.string.cannotcalculate, area.getArea().getLabel()),Html.FROM_HTML_MODE_LEGACY):Html.fromHtml(getString(R.string.cannotcalculate, area.getArea().getLabel())));
		}
		dialog = builder.create();
		// An outside tap would close the dialog without any report, so only the handlers set in
		// onShow can end it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnShowListener(this);
		return dialog;
	}

	final int initialMode=1;

	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		// Only these two are saved; area is always re-read from the arguments in onCreate.
		b.putInt("useHeight", useHeight);
		b.putString("contentDescriptor", contentDescriptor);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (getParentFragment() instanceof CalculateAreaListener)
			listener = (CalculateAreaListener) getParentFragment();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Tell the framework to try to keep this fragment around
		// during a configuration change.
		setRetainInstance(true);
		// Arguments are read on a fresh start. A restore with a saved bundle reads area from the
		// arguments and useHeight and contentDescriptor from the bundle.
		if (icicle == null) {
			area = getArguments().getParcelable("area");
			useHeight = getArguments().getInt("useHeight", useHeight);
			contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
		} else {
			area = getArguments().getParcelable("area");
			useHeight = icicle.getInt("useHeight", useHeight);
			contentDescriptor = icicle.getString("contentDescriptor", contentDescriptor);
		}
		// With no plan there is nothing to compute, so the dialog closes at once; otherwise
		// dataCallback is registered to hear when storeArea's request completes, and onDestroy
		// removes it.
		if (area == null) {
			dismiss();
		}else{
			if (MyApplication.gisEngine!=null)MyApplication.gisEngine.addListener(dataCallback);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (MyApplication.gisEngine!=null)MyApplication.gisEngine.removeListener(dataCallback);
	}

	@Override
	public void onDestroyView() {
		// A retained dialog would otherwise be dismissed together with its view
		Dialog dialog = getDialog();
		if (dialog != null && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference here means tasks that finish after detach report nothing.
		listener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reports result with the input area item and contentDescriptor, then closes the dialog.
	 */
	protected void finishWithResult(int result) {
		if (listener != null)
			listener.onCalculationFinished(result, area.getArea(), contentDescriptor);
		dismiss();
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		// Replacing the button's listener after show stops AlertDialog from dismissing on its own,
		// so the result is reported before dismiss.
		Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (area.getMeasPointCount()>=3){
					// Raising cancelled makes the running task's loop return -1 at its next check.
					if (pendingTasks>0) cancelled=true;
					finishWithResult(-2);
				}else{

					if (listener != null)
							listener.onCalculationFinished(-2, area.getArea(), contentDescriptor);
						dismiss();
				}
			}
		});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back is intercepted only while a task runs; otherwise returning false leaves the
				// default back handling in place.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && pendingTasks>0) {
					cancelled=true;
					finishWithResult(-2);
					return true;
				}
				return false;
			}
		});
		if (area.getMeasPointCount()>=3){
			setupTransitions();
			// First show: copy the plan, empty its reference point, face and contour lists, show
			// the zero counts and start the chain of tasks. Later shows only repaint the counts
			// already reached.
			if (resultArea == null) {
				resultArea = area.copy();
				resultArea.setRefPoints(new ArrayList<ReferencePoint>());
				resultArea.setFaces(new ArrayList<Face>());
				resultArea.setContours(new ArrayList<Contour2>());
				showResults(resultArea);
				startRefPointsTask();
			} else {
				showResults(resultArea);
			}
		}
	}



	/**
	 * Gives the main frame and the details grid a LayoutTransition with every change type enabled,
	 * a 300 ms start delay and parent hierarchy animation, so views that the tasks show and hide
	 * animate.
	 */
	private void setupTransitions() {
		LayoutTransition transition = new LayoutTransition();
		ViewGroup group = ((FrameLayout) dialog.findViewById(R.id.area_calculate_FLmain));
		group.setLayoutTransition(transition);
		// Reading the transition back yields the object just set, and the grid receives that same
		// object below, so every setting in this method acts on one shared instance.
		LayoutTransition containerTransition = ((FrameLayout) dialog.findViewById(R.id.area_calculate_FLmain)).getLayoutTransition();
		containerTransition.enableTransitionType(LayoutTransition.APPEARING);
		containerTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		containerTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		containerTransition.enableTransitionType(LayoutTransition.CHANGING);
		containerTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
		containerTransition.setStartDelay(LayoutTransition.APPEARING, 300L);
		containerTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300L);
		containerTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300L);
		containerTransition.setStartDelay(LayoutTransition.CHANGING, 300L);
		containerTransition.setStartDelay(LayoutTransition.DISAPPEARING, 300L);
		containerTransition.setAnimateParentHierarchy(true);
		group = ((GridLayout) dialog.findViewById(R.id.area_calculate_GLdetails));
		group.setLayoutTransition(containerTransition);
		LayoutTransition newTransition=((GridLayout) dialog.findViewById(R.id.area_calculate_GLdetails)).getLayoutTransition();
		newTransition.enableTransitionType(LayoutTransition.APPEARING);
		newTransition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		newTransition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		newTransition.enableTransitionType(LayoutTransition.CHANGING);
		newTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
		newTransition.setStartDelay(LayoutTransition.APPEARING, 300L);
		newTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300L);
		newTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300L);
		newTransition.setStartDelay(LayoutTransition.CHANGING, 300L);
		newTransition.setStartDelay(LayoutTransition.DISAPPEARING, 300L);
		newTransition.setAnimateParentHierarchy(true);
	}

	/**
	 * Number of tasks between onPreExecute and onPostExecute; the cancel paths set cancelled only
	 * while it is above zero.
	 */
	int pendingTasks=0;
	/**
	 * Polled by the background loops of all three tasks, which return -1 once it is true; no code
	 * resets it.
	 */
	boolean cancelled=false;
	final int stepOne=0, stepTwo=0, stepThree=0, stepFour=0;

	/**
	 * 0 shows the new counts and starts triangulation; -1 means cancelled and reports -2 before
	 * closing. Other values do nothing.
	 */
	private void onRefPointsFinished(int result) {
		if (result == 0) {
			showResults(resultArea);
			startFaceCalculation();
		} else if (result == -1) {

			if (listener != null)
				listener.onCalculationFinished(-2, area.getArea(), contentDescriptor);
			dismiss();
		}
	}

	/**
	 * Same handling as the reference point stage, moving on to contouring.
	 */
	private void onFacesFinished(int result) {
		if (result == 0) {
			showResults(resultArea);
			startContourCalculation();
		} else if (result == -1) {

			if (listener != null)
				listener.onCalculationFinished(-2, area.getArea(), contentDescriptor);
			dismiss();
		}
	}

	/**
	 * On success the contours are shown and storeArea sends the plan off; the dialog then waits
	 * for dataCallback.
	 */
	private void onContoursFinished(int result) {
		if (result == 0) {
			showResults(resultArea);
			storeArea();
		} else if (result == -1) {

			if (listener != null)
				listener.onCalculationFinished(-2, area.getArea(), contentDescriptor);
			dismiss();
		}
	}

	private void startRefPointsTask() {
		new RefPointsTask().execute();
	}

	/**
	 * Merges readings into reference points. Each pass finds the closest pair under 2 m and
	 * replaces it with one point whose position and heights are accuracy-weighted means. The
	 * fields hold the running sums for one merge and are zeroed before each one.
	 */
	private class RefPointsTask extends AsyncTask<Void, Integer, Integer> {
		double stdLat;
		double stdLon;
		double sumLatWeight;
		double sumLonWeight;
		double sumLonW;
		double sumLatW;
		double stdDevLat;
		double stdDevLon;
		double weightSumLat;
		double weightSumLon;
		double covariance;
		double varianceLat;
		double meanLon;
		double meanLat;
		double weightSumB;
		double weightSumA;
		@Override
		protected Integer doInBackground(Void... arg0) {

			// Every reading starts as its own reference point with id -1, carrying its accuracies
			// and standard deviations for the weighting.
			for (Reading p : resultArea.getMeasPoints()) {
				resultArea.getRefPoints().add(new ReferencePoint(-1, p.getLatitude(), p.getLongitude(), p.getAltitude(), p.getHeight(), p.getHorizontalAccuracy(), p.getVerticalAccuracy(), p.getPositionStdDev(), p.getHeightStdDev()));
			}
			// Sorting by latitude lets the inner scan stop early, because the north-south gap only
			// grows as j increases.
			sortByLatitude();
			int totalIterations=0;
			// Each pass scans all pairs, merges the closest and repeats; a pass that finds no pair
			// under 2 m ends the loop, so n points need at most n-1 passes.
			while (true){
				totalIterations++;
				// Progress values are pass number, points scanned and current point count;
				// onProgressUpdate resets the bar's maximum when the pass changes.
				publishProgress(totalIterations,0,resultArea.getRefPointCount());
				// Closest distance so far in metres, starting at the 2 m merge limit, so only
				// pairs nearer than 2 m are picked.
				double temp = 2.0;
				// Indices of the closest pair. Because j always exceeds i, a found pair has h of
				// at least 1, so k and h both 0 means nothing was found.
				int k = 0, h = 0;
				for (int i = 0;i < resultArea.getRefPointCount(); i++) {
					// Degrees become metres: 110574 m per degree of latitude and 111320 m per
					// degree of longitude scaled by cos(latitude). Two points 0.00001 degrees of
					// latitude apart are about 1.1 m apart and get merged.
					double p = resultArea.getRefPoints().get(i).getLatitude() * 110574, y = resultArea.getRefPoints().get(i).getLongitude() * 111320 * Math.cos(Math.toRadians(resultArea.getRefPoints().get(i).getLatitude()));

					for (int j = i + 1;j < resultArea.getRefPointCount(); j++) {
						if (cancelled)
							return -1;
						double o = resultArea.getRefPoints().get(j).getLatitude() * 110574, sx = resultArea.getRefPoints().get(j).getLongitude() * 111320 * Math.cos(Math.toRadians(resultArea.getRefPoints().get(j).getLatitude()));
						double Temp = Math.sqrt((p - o) * (p - o) + (y - sx) * (y - sx));

						// The early break relies on the latitude order: once the north-south gap
						// alone reaches the best distance, no later j can be closer.
						if (Temp < temp) {
							k = i;
							h = j;
							temp = Temp;
						} else if (Math.abs(p - o) >= temp)
							break;
					}
					// Publishes every 100 rows to limit UI updates.
					if ((i+1) % 100 == 0) {
						publishProgress(totalIterations,i+1,resultArea.getRefPointCount());
					}

				}
				int scanned = resultArea.getRefPointCount();
				publishProgress(totalIterations,scanned,resultArea.getRefPointCount());
				if (k == 0 && h == 0)
					break;
				// Merge the closest pair into one weighted reference point

			stdDevLon=0;
			stdDevLat=0;
			stdLon=0;
			stdLat=0;
			covariance=0;
			varianceLat=0;
			meanLon=0;
			meanLat=0;
				weightSumLon=0;
				weightSumLat=0;
				weightSumB=0;
				weightSumA=0;
				sumLonWeight=0;
				sumLatWeight=0;
				sumLonW=0;
				sumLatW=0;
				varianceLat=0;

				accumulateWeights(resultArea.getRefPoints().get(k));
				accumulateWeights(resultArea.getRefPoints().get(h));

				// h is greater than k, so removing h leaves k's index valid and the list shrinks
				// by one.
				resultArea.getRefPoints().remove(h);
				// k receives, in order, the weighted latitude and longitude means, the weighted
				// altitude and height means, then 1/sqrt(weight sum) for horizontal, vertical,
				// position and height weights (the last two are 0 in the fallback branch).
				resultArea.getRefPoints().get(k).setStatistics(meanLat, meanLon, varianceLat, covariance, stdDevLat, stdDevLon, stdLat, stdLon);
				publishProgress(totalIterations,scanned,resultArea.getRefPointCount());
			}

			// The final order is ascending by getDistance; FaceTriangulationTask indexes the
			// points in this order.
			sortByDistanceKey();

			return 0;
		}

		/**
		 * Adds one point to the running weighted means, each weight being 1/(d*d) for a deviation
		 * d, or 1 when an accuracy is 0. With a nonzero position deviation, position uses it and
		 * heights use the height deviation; otherwise both fall back to horizontal and vertical
		 * accuracy and stdLat and stdLon stay 0. Example: deviations 1 and 2 give weights 1 and
		 * 0.25, so meanLat = (lat1 + 0.25*lat2)/1.25 and stdLat = sqrt(1/1.25), about 0.894.
		 */
		private void accumulateWeights(ReferencePoint v) {

			if (v.getPositionStdDev() != 0.0) {// if precision is exists
				double weight = 1.0 / (v.getPositionStdDev()* v.getPositionStdDev());
				sumLatW += (weight * v.getLatitude());
				sumLonW += (weight * v.getLongitude());
				weightSumA += weight;
				meanLat = sumLatW / weightSumA;
				meanLon = sumLonW / weightSumA;
				stdLat = Math.pow((1.0 / weightSumA), 0.5);

				// here h part:
				weight = (v.getHorizontalAccuracy() == 0.0) ? 1.0 : 1.0 / (v.getHorizontalAccuracy() * v.getHorizontalAccuracy());
				weightSumLat += weight;
				stdDevLat = Math.pow((1.0 / weightSumLat), 0.5);

				// here o part
				weight = (v.getHeightStdDev() == 0.0) ? 1.0 : 1.0 / (v.getHeightStdDev() * v.getHeightStdDev());
				sumLatWeight += (weight * v.getAltitude());
				sumLonWeight += (v.getHeight() * weight);
				weightSumB += weight;
				varianceLat = sumLatWeight / weightSumB;
				covariance = sumLonWeight / weightSumB;
				stdLon=Math.pow((1.0 / weightSumB), 0.5);

				// here m part
				weight = (v.getVerticalAccuracy() == 0.0) ? 1.0 : 1.0 / (v.getVerticalAccuracy() * v.getVerticalAccuracy());
				weightSumLon += weight;
				stdDevLon=Math.pow((1.0 / weightSumLon), 0.5);
			} else {
				double weight = (v.getHorizontalAccuracy() == 0.0) ? 1.0 : 1.0 / (v.getHorizontalAccuracy() * v.getHorizontalAccuracy());
				sumLatW += (weight * v.getLatitude());
				sumLonW += (weight * v.getLongitude());
				weightSumLat += weight;
				meanLat = sumLatW / weightSumLat;
				meanLon = sumLonW / weightSumLat;
				stdDevLat = Math.pow((1.0 / weightSumLat), 0.5);

				// here m part
				weight = (v.getVerticalAccuracy() == 0.0) ? 1.0 : 1.0 / (v.getVerticalAccuracy() * v.getVerticalAccuracy());
				sumLatWeight += (weight * v.getAltitude());
				sumLonWeight += (v.getHeight() * weight);
				weightSumLon += weight;
				varianceLat = sumLatWeight / weightSumLon;
				covariance = sumLonWeight / weightSumLon;
				stdDevLon=Math.pow((1.0 / weightSumLon), 0.5);

				stdLon = 0.0;
				stdLat = 0.0;

			}

		}
		/**
		 * Last pass number seen; a new pass resets the bar's maximum to the current point count,
		 * which drops by one per merge.
		 */
		int lastPhase=0;
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (progressBar!=null && progressText!=null){
				if (values[0]!=lastPhase){
					lastPhase=values[0];
					progressBar.setMax(values[2]);
				}
				progressBar.setProgress(values[1]);
				progressText.setText(getString(R.string.refpointsprogress, values[0],values[1], values[2]));
			}
		}

		@Override
		protected void onPreExecute() {
			// Counted before the background work starts, so the cancel paths see a running task.
			pendingTasks++;
			if (dialog != null) {
				progressBar=(ProgressBar)dialog.findViewById(R.id.area_calculate_PRrefpoints);
				progressText=(TextView)dialog.findViewById(R.id.area_calculate_TVrefpointsprogress);
				progressBar.setMax(resultArea.getMeasPointCount());
				progressBar.setProgress(0);
				progressText.setText("0/"+resultArea.getRefPointCount());

				dialog.findViewById(R.id.area_calculate_TVrefpointsprocessing).setVisibility(View.VISIBLE);
				progressText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);

			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The check icon appears only on success; the progress views hide either way.
			pendingTasks--;
			if (dialog != null) {
				if (result==0)dialog.findViewById(R.id.area_calculate_IVrefpoints).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.area_calculate_TVrefpointsprocessing).setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
			onRefPointsFinished(result);
		}

		/**
		 * Ascending order; Double.compare places NaN after every number.
		 */
		public void sortByDistanceKey() {
			Collections.sort(resultArea.getRefPoints(), new Comparator<ReferencePoint>() {
				@Override
				public int compare(ReferencePoint more, ReferencePoint less) {
					return Double.compare(more.getDistance(), less.getDistance());
				}
			});
		}

		public void sortByLatitude() {
			Collections.sort(resultArea.getRefPoints(), new Comparator<ReferencePoint>() {
				@Override
				public int compare(ReferencePoint more, ReferencePoint less) {
					return Double.compare(more.getLatitude(), less.getLatitude());
				}
			});
		}

	}

	/**
	 * Triangulation needs at least four reference points. With fewer, a warning appears whose only
	 * button ends everything with -3, and the main dialog stays open beneath it until then.
	 */
	private void startFaceCalculation() {
		if (resultArea.getRefPointCount() < 4) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setIcon(R.drawable.contours_color);
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.notenoughrefpoints);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finishWithResult(-3);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else
			new FaceTriangulationTask().execute();
	}

	/**
	 * Repeats the four-point check before contouring, then points the shared progress views at the
	 * contour row before the task starts.
	 */
	private void startContourCalculation() {
		if (resultArea.getRefPointCount() < 4) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setIcon(R.drawable.contours_color);
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.notenoughrefpoints);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finishWithResult(-3);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else{
			progressBar=(ProgressBar)dialog.findViewById(R.id.area_calculate_PRcontours);
			progressText=(TextView)dialog.findViewById(R.id.area_calculate_TVcontoursprogress);
			new ContourTask().execute();
			}
	}


	/**
	 * Triangulates the reference points incrementally. A large super triangle covers them all, and
	 * each point splits the triangle containing it or, when none does, the triangles on its
	 * nearest edge. Edge flips then restore the empty-circumcircle property. Triangles touching a
	 * super corner are dropped and the rest become Faces.
	 */
	private class FaceTriangulationTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * Captured when the task is created on the UI thread and used for the progress text.
		 */
		final int pointCount = resultArea.getRefPointCount();
		final ArrayList<Vertex> points = new ArrayList<>();
		final ArrayList<Triangle> triangles = new ArrayList<>();
		Vertex superTriangleA;
		Vertex superTriangleB;
		Vertex superTriangleC;
		Triangle lastTriangle;

		/**
		 * Vertex.index maps each triangle corner back into the reference point list; useHeight
		 * picks height when it is 1 and altitude otherwise.
		 */
		private void buildFaces() {
			for (Triangle triangle : triangles) {
				ReferencePoint p1 = resultArea.getRefPoints().get(triangle.vertices[0].index);
				ReferencePoint p2 = resultArea.getRefPoints().get(triangle.vertices[1].index);
				ReferencePoint p3 = resultArea.getRefPoints().get(triangle.vertices[2].index);
				resultArea.getFaces().add(new Face(-1, p1.getLatitude(), p1.getLongitude(), useHeight == 1 ? p1.getHeight() : p1.getAltitude(), p2.getLatitude(), p2.getLongitude(), useHeight == 1 ? p2.getHeight() : p2.getAltitude(), p3.getLatitude(),
						p3.getLongitude(), useHeight == 1 ? p3.getHeight() : p3.getAltitude()));
			}
		}

		/**
		 * Super triangle corners carry index -1, so any triangle using one is dropped; iterating
		 * backwards keeps the remaining indices valid during removal.
		 */
		private void removeSuperTriangleVertices() {
			for (int i = triangles.size() - 1; i >= 0; i--) {
				if (triangles.get(i).vertices[0].index == -1 || triangles.get(i).vertices[1].index == -1 || triangles.get(i).vertices[2].index == -1) {
					triangles.remove(i);
				}
			}
		}

		@Override
		protected Integer doInBackground(Void... voids) {

			// x is east-west metres and y north-south metres, using the same per-degree factors as
			// the merge step; z holds the chosen height and index the list position.
			for (int i = 0; i < resultArea.getRefPointCount(); i++) {
				points.add(new Vertex((111320 * resultArea.getRefPoints().get(i).getLongitude()) * Math.cos(Math.toRadians(resultArea.getRefPoints().get(i).getLatitude())), 110574 * resultArea.getRefPoints().get(i).getLatitude(),
						useHeight == 1 ? resultArea.getRefPoints().get(i).getHeight() : resultArea.getRefPoints().get(i).getAltitude(), i));
			}

			// A cancel check follows each stage, and createSuperTriangle also returns early when
			// cancelled.
			createSuperTriangle();
			if (cancelled)
				return -1;
			insertPoints();
			if (cancelled)
				return -1;
			removeSuperTriangleVertices();
			if (cancelled)
				return -1;
			buildFaces();
			return 0;
		}

		/**
		 * Bounds the points and builds a triangle reaching d below each minimum and 3d beyond each
		 * maximum, d being the larger extent. Points within x 0..10 and y 0..4 give d = 10 and
		 * corners (-10,-10), (40,-10) and (-10,34). The corners use the two-argument constructor,
		 * so their index is -1.
		 */
		private void createSuperTriangle() {
			double minX = Double.POSITIVE_INFINITY;
			double maxX = Double.NEGATIVE_INFINITY;
			double minY = Double.POSITIVE_INFINITY;
			double maxY = Double.NEGATIVE_INFINITY;
			for (Vertex point : points) {
				if (point.x < minX)
					minX = point.x;
				if (point.x > maxX)
					maxX = point.x;
				if (point.y < minY)
					minY = point.y;
				if (point.y > maxY)
					maxY = point.y;
				if (cancelled)
					return;
			}
			double diffX = maxX - minX;
			double diffY = maxY - minY;
			double maxDeltaXZ = Math.max(diffX, diffY);

			superTriangleA = new Vertex(minX - maxDeltaXZ, minY - maxDeltaXZ);
			superTriangleB = new Vertex(maxX + maxDeltaXZ * 3, minY - maxDeltaXZ);
			superTriangleC = new Vertex(minX - maxDeltaXZ, maxY + maxDeltaXZ * 3);

			lastTriangle = new Triangle(new Vertex[] { superTriangleA, superTriangleB, superTriangleC });

			lastTriangle.orientCounterClockwise();

			triangles.add(lastTriangle);

		}

		/**
		 * Points go in list order. A point that the contains test rejects everywhere, such as one
		 * on the side between a triangle's corners 1 and 2, is inserted on its nearest edge
		 * instead, splitting up to two triangles that have that edge.
		 */
		private void insertPoints() {

			for (int i = 0; i < points.size(); i++) {
				Vertex point = points.get(i);

				Triangle containing = findContainingTriangle(point);

				if (containing != null) {
					splitTriangleAt(containing, point);
				} else {
					Edge nearestEdge = findNearestEdge(point);
					if (nearestEdge != null) {
						Triangle[] adjacent = new Triangle[2];
						adjacent[0] = findAdjacentTriangle(nearestEdge, null);
						adjacent[1] = findAdjacentTriangle(nearestEdge, adjacent[0]);

						if (adjacent[0] != null)
							splitTriangleOnEdge(adjacent[0], nearestEdge, point);
						if (adjacent[1] != null)
							splitTriangleOnEdge(adjacent[1], nearestEdge, point);
					}
				}
				// Reports i-2 at i = 2, 12, 22 and so on; for i of 0 and 1 the Java remainder is
				// negative, so nothing is sent.
				if ((i-2)%10==0){
					publishProgress(i-2);
				}

			}
			//Show 100% anyway
			publishProgress(resultArea.getRefPointCount());
		}

		/**
		 * Returns {centre x, centre y, radius}, where the centre is the intersection of the
		 * perpendicular bisectors of ab and bc. Horizontal or vertical sides have a zero or
		 * infinite slope, so they get branches that use mid x or mid y directly. Example: a (0,0),
		 * b (2,0), c (2,2) takes the first branch with bcx 0, giving centre (1,1) and a radius of
		 * sqrt(2) measured to b.
		 */
		private double[] circumcenter(Vector3 a, Vector3 b, Vector3 c) {
			double[] ret=new double[3]; //CenterX, CenterY. Radius
			double abx=b.x-a.x;
			double aby=b.y-a.y;
			double bcx=c.x-b.x;
			double bcy=c.y-b.y;
			double abPendant=aby/abx;
			double bcPendant=bcy/bcx;
			if (aby==0){
				ret[0]=(a.x+b.x)/2.0;
				if (bcx==0)
					ret[1]=(b.y+c.y)/2.0;
				else{
					ret[1]=(b.y+c.y)/2.0+(((b.x+c.x)/2.0-ret[0])/bcPendant);
				}
			}else if (bcy==0){
				ret[0]=(c.x+b.x)/2.0;
				if (abx==0)
					ret[1]=(a.y+b.y)/2.0;
				else{
					ret[1]=(a.y+b.y)/2.0+(((a.x+b.x)/2.0-ret[0])/abPendant);
				}
			}else if (abx==0){
				ret[1]=(a.y+b.y)/2.0;
				ret[0]=((b.y+c.y)/2.0-ret[1])*bcPendant+(b.x+c.x)/2.0;
			}else if (bcx==0){
				ret[1]=(b.y+c.y)/2.0;
				ret[0]=((a.y+b.y)/2.0-ret[1])*abPendant+(a.x+b.x)/2.0;
			}else{
				// Intersection of the perpendicular bisectors of ab and bc
				ret[0]=(abPendant*bcPendant*(( (a.y+b.y)/2.0-(b.y+c.y)/2.0))-(((b.x+c.x)*abPendant)/2.0)+(((a.x+b.x)*bcPendant)/2.0))/(bcPendant-abPendant);
				ret[1]=(a.y+b.y)/2.0-(ret[0]-(a.x+b.x)/2.0)/abPendant;
			}
			ret[2]=(new Vector3(ret[0],ret[1]).distanceTo(new Vector3(b.x,b.y)));
			return ret;
		}

		/**
		 * Plain distance from point c to segment ab, the root of the squared value.
		 */
		private double distance(Vector3 a, Vector3 b, Vector3 c) {
			return (Math.sqrt(distanceToSegment(a, b, c)));
		}

		/**
		 * Example: v (0,0), w (4,0), p (2,3) gives t 0.5, projection (2,0) and 9; p (-1,1) gives t
		 * -0.25 and so the squared distance to v, 2.
		 */
		private double distanceToSegment(Vector3 v, Vector3 w, Vector3 p) {
			// Return squared minimum distance between line segment vw and point p
			double dist2 = squaredDistance(v, w);	// i.e. |w-v|^2 -  squared distance from v to w
			if (dist2 == 0)
				return (squaredDistance(p, v));		// v == w case
			// Consider the line extending the segment, parameterized as v + t (w - v).
			// We find projection of point p onto the line.
			// It falls where t = [(p-v) . (w-v)] / |w-v|^2
			double t = ((p.x - v.x) * (w.x - v.x) + (p.y - v.y) * (w.y - v.y)) / dist2;
			if (t < 0)
				return (squaredDistance(p, v));		// Beyond the 'v' end of the segment
			else if (t > 1)
				return (squaredDistance(p, w));		//Beyond the 'w' end of the segment
			else
				return (squaredDistance(p, new Vector3((v.x + t * (w.x - v.x)), (v.y + t * (w.y - v.y)))));
		}

		private double squaredDistance(Vector3 v, Vector3 w) {
			return (v.x - w.x) * (v.x - w.x) + (v.y - w.y) * (v.y - w.y);
		}

		/**
		 * Replaces the containing triangle with three triangles fanning from the new point to each
		 * of its sides, then legalises the side opposite the point in each.
		 */
		private void splitTriangleAt(Triangle triangle, Vertex point) {
			Triangle[] newTriangles = new Triangle[3];
			final Vertex[] tVertices = triangle.vertices;
			newTriangles[0] = new Triangle(new Vertex[] { point, tVertices[0], tVertices[1] });
			newTriangles[1] = new Triangle(new Vertex[] { point, tVertices[1], tVertices[2] });
			newTriangles[2] = new Triangle(new Vertex[] { point, tVertices[2], tVertices[0] });

			triangles.remove(triangle);
			newTriangles[0].orientCounterClockwise();
			newTriangles[1].orientCounterClockwise();
			newTriangles[2].orientCounterClockwise();
			triangles.add(newTriangles[0]);
			triangles.add(newTriangles[1]);
			triangles.add(newTriangles[2]);
			triangles.remove(triangle);

			// recursively perform edge legalization
			legalizeEdges(newTriangles[0], point);
			legalizeEdges(newTriangles[1], point);
			legalizeEdges(newTriangles[2], point);
		}

		/**
		 * Splits one triangle having the given edge into two at the point; each keeps one edge end
		 * and the far corner. Corners are matched by coordinates. The indices start at 0 and the
		 * loop visits only corners 1 and 2, so corner 0 takes whichever role neither matched: if
		 * corner 1 is the to end and corner 2 is off the edge, corner 0 acts as the from end.
		 */
		private void splitTriangleOnEdge(Triangle first, Edge edge, Vertex point) {

			// find non shared vertices; vertex 0 keeps whichever role is not found among vertices 1 and 2
			int nonSharedInd = 0;
			int edgeA = 0;
			int edgeB = 0;

			for (int k = 1; k < 3; k++) {
				Vertex vertex = first.vertices[k];
				if (vertex.x == edge.from.x && vertex.y == edge.from.y) {
					edgeA = k;
				} else if (vertex.x == edge.to.x && vertex.y == edge.to.y) {
					edgeB = k;
				} else {
					nonSharedInd = k;
				}
			}

			triangles.remove(first);
			Triangle[] newTriangles = new Triangle[2];
			newTriangles[0] = new Triangle(new Vertex[] { point, first.vertices[edgeA], first.vertices[nonSharedInd] });
			newTriangles[0].orientCounterClockwise();
			newTriangles[1] = new Triangle(new Vertex[] { point, first.vertices[edgeB], first.vertices[nonSharedInd] });
			newTriangles[1].orientCounterClockwise();

			triangles.add(newTriangles[0]);
			triangles.add(newTriangles[1]);

			triangles.remove(first);
			legalizeEdges(newTriangles[0], point);
			legalizeEdges(newTriangles[1], point);

		}

		/**
		 * First triangle in list order whose contains test accepts the point, or null.
		 */
		private Triangle findContainingTriangle(Vertex point) {
			for (Triangle triangle : triangles) {
				if (triangle.contains(point))
					return triangle;
			}
			return null;
		}

		/**
		 * Scans every side of every triangle, super triangle sides included, for the smallest
		 * point-to-segment distance. The Edge gets copied coordinates because temp1 and temp2 are
		 * reused each step; null comes back only when there are no triangles.
		 */
		private Edge findNearestEdge(Vertex point) {
			Vector3 temp1 = new Vector3();
			Vector3 temp2 = new Vector3();
			Vector3 temp3 = new Vector3(point.x, point.y);
			double dist;
			double tempDist = Double.POSITIVE_INFINITY;
			Edge nearest = null;

			for (Triangle triangle : triangles) {
				for (int j = 0; j < 3; j++) {
					temp1.x = triangle.vertices[j].x;
					temp1.y = triangle.vertices[j].y;
					temp2.x = triangle.vertices[(j == 2) ? 0 : j + 1].x;
					temp2.y = triangle.vertices[(j == 2) ? 0 : j + 1].y;
					temp3.x = point.x;
					temp3.y = point.y;
					dist = distance(temp1, temp2, temp3);

					if (dist < tempDist) {
						if (nearest == null)
							nearest = new Edge(new Vector3(), new Vector3());
						nearest.from.x = temp1.x;
						nearest.from.y = temp1.y;
						nearest.to.x = temp2.x;
						nearest.to.y = temp2.y;

						tempDist = dist;
					}
				}
			}
			return nearest;
		}

		/**
		 * A triangle has the edge when two of its corners match the edge ends by coordinates.
		 * exclude is skipped through Triangle.equals, so passing the first result finds the
		 * second.
		 */
		private Triangle findAdjacentTriangle(Edge edge, Triangle exclude) {
			for (Triangle triangle : triangles) {
				if (triangle.equals(exclude))
					continue;
				int matches = 0;
				for (Vertex vertex : triangle.vertices) {
					if ((vertex.x == edge.from.x && vertex.y == edge.from.y) || (vertex.x == edge.to.x && vertex.y == edge.to.y)) {
						matches++;
					}
				}
				if (matches == 2)
					return triangle;

			}
			return null;
		}

		/**
		 * Swaps the diagonal of the quadrilateral formed by two triangles with one common side.
		 * Both are rewritten in place to join the two unshared corners, each with one formerly
		 * shared corner. Corners are compared with Vertex.equals, so x, y, z and index must all
		 * match.
		 */
		private void flipEdge(Triangle t1, Triangle t2) {
			List<Vertex> shared = new LinkedList<>(Arrays.asList(t1.vertices));
			List<Vertex> t1Vertices = new LinkedList<>(Arrays.asList(t1.vertices));
			List<Vertex> t2Vertices = new LinkedList<>(Arrays.asList(t2.vertices));

			//Get shared vertices
			shared.retainAll(t2Vertices);

			t1Vertices.removeAll(shared);
			t2Vertices.removeAll(shared);

			//Vertices of t1 not shared+first vertices of t2 not shared+one shared vertex
			t1.vertices = new Vertex[] { t1Vertices.get(0), t2Vertices.get(0), shared.get(0) };
			t1.orientCounterClockwise();
			t2.vertices = new Vertex[] { t1Vertices.get(0), t2Vertices.get(0), shared.get(1) };
			t2.orientCounterClockwise();
		}

		/**
		 * The side of t not touching p is the one p faces; the triangle across that side, if any,
		 * is returned.
		 */
		private Triangle oppositeTriangle(Triangle t, Vertex p) {
			List<Vertex> tVertices = new LinkedList<>(Arrays.asList(t.vertices));
			tVertices.remove(p);

			//Check for triangles sharing that edge
			return findAdjacentTriangle(
					new Edge(new Vector3(tVertices.get(0).x, tVertices.get(0).y),
							new Vector3(tVertices.get(1).x, tVertices.get(1).y)),
					t);
		}

		/**
		 * True only when p lies strictly inside the circumcircle of t, so a point exactly on the
		 * circle causes no flip.
		 */
		private boolean isDelaunayViolated(Triangle t, Vertex p) {
			double[] circumCircle = circumcenter(new Vector3(
					t.vertices[0].x,
					t.vertices[0].y),
					new Vector3(t.vertices[1].x,
							t.vertices[1].y),
					new Vector3(t.vertices[2].x,
							t.vertices[2].y));

			double distance = new Vector3(circumCircle[0], circumCircle[1])
					.distanceTo(new Vector3(p.x, p.y));
			return distance < circumCircle[2];
		}

		/**
		 * After a flip both triangles contain p, so each is legalised again; the recursion ends
		 * when the facing side has no neighbour or the circle test passes.
		 */
		private void legalizeEdges(Triangle t, Vertex p) {
			Triangle oppositeTriangle = oppositeTriangle(t, p);
			if (oppositeTriangle == null)
				return;
			if (isDelaunayViolated(oppositeTriangle, p)) {
				flipEdge(t, oppositeTriangle);
				legalizeEdges(t, p);
				legalizeEdges(oppositeTriangle, p);
			}

		}

		/**
		 * Coordinates only; edges are matched to triangles by comparing x and y.
		 */
		class Edge {
			Vector3 from;
			Vector3 to;

			public Edge(Vector3 from, Vector3 to) {
				this.from = from;
				this.to = to;
			}
		}

		class Triangle {
			Vertex[] vertices;

			Triangle(Vertex[] vertices) {
				this.vertices = vertices;
			}

			// Point-in-triangle test with barycentric coordinates
			public boolean contains(Vertex point) {
				Vector3 v0 = Vector3.subtract(new Vector3(vertices[2].x, vertices[2].y), new Vector3(vertices[0].x, vertices[0].y));
				Vector3 v1 = Vector3.subtract(new Vector3(vertices[1].x, vertices[1].y), new Vector3(vertices[0].x, vertices[0].y));
				Vector3 v2 = Vector3.subtract(new Vector3(point.x, point.y), new Vector3(vertices[0].x, vertices[0].y));

				double dot00 = Vector3.dot(v0, v0);
				double dot01 = Vector3.dot(v0, v1);
				double dot02 = Vector3.dot(v0, v2);
				double dot11 = Vector3.dot(v1, v1);
				double dot12 = Vector3.dot(v1, v2);

				double invDenom = 1 / (dot00 * dot11 - dot01 * dot01);

				double u = (dot11 * dot02 - dot01 * dot12) * invDenom;
				double v = (dot00 * dot12 - dot01 * dot02) * invDenom;

				// u and v weight the two sides leaving corner 0, and a point with u+v equal to 1
				// (on the side from corner 1 to corner 2) is rejected. A degenerate triangle gives
				// a zero denominator, and the tests then fail on the resulting infinite or NaN
				// values.
				return (u >= 0) && (v >= 0) && (u + v < 1);
			}

			/**
			 * Swaps corners 1 and 2 when the cross product is positive, so every triangle leaves
			 * with a cross product of zero or below and one common winding.
			 */
			public void orientCounterClockwise() {
				//Compute 2d cross product
				double crossProduct = (vertices[1].x - vertices[0].x) * (vertices[2].y - vertices[0].y) - (vertices[2].x - vertices[0].x) * (vertices[1].y - vertices[0].y);
				if (crossProduct > 0) {
					//swap the last two vertices to reverse the winding
					final Vertex temp = vertices[1];
					vertices[1] = vertices[2];
					vertices[2] = temp;
				}
			}

			@Override
			public boolean equals(Object o) {
				if (this == o)
					return true;
				if (!(o instanceof Triangle))
					return false;
				Triangle triangle = (Triangle) o;
				// Equal when the corners match in the same order.
				return Arrays.equals(vertices, triangle.vertices);
			}

			@Override
			public int hashCode() {
				return Arrays.hashCode(vertices);
			}

			@Override
			public String toString() {
				return "Triangle{" + "vertices=" + Arrays.toString(vertices) + '}';
			}
		}

		/**
		 * index is -1 for super triangle corners and the reference point's list position
		 * otherwise.
		 */
		class Vertex {
			double x, y, z;
			int index;

			public Vertex(double x, double y) {
				this(x, y, 0, -1);
			}

			public Vertex(double x, double y, double z, int index) {
				this.x = x;
				this.y = y;
				this.z = z;
				this.index = index;
			}

			@Override
			public boolean equals(Object o) {
				if (this == o)
					return true;
				if (!(o instanceof Vertex))
					return false;
				Vertex point = (Vertex) o;
				// Equality includes z and index, so corners with equal x and y but different index
				// count as different in flipEdge and in list removal.
				return Double.compare(point.x, x) == 0 && Double.compare(point.y, y) == 0 && Double.compare(point.z, z) == 0 && index == point.index;
			}



			@Override
			public String toString() {
				return "Point{" + x + ", " + y + ", " + z + "}";
			}
		}
		/**
		 * Progress counts inserted points out of pointCount.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (progressBar!=null && progressText!=null){
				progressBar.setProgress(values[0]);
				progressText.setText(values[0]+"/"+pointCount);
			}
		}

		@Override
		protected void onPreExecute() {
			pendingTasks++;
			if (dialog != null) {
				progressBar=(ProgressBar)dialog.findViewById(R.id.area_calculate_PRfaces);
				progressText=(TextView)dialog.findViewById(R.id.area_calculate_TVfacesprogress);
				progressBar.setMax(resultArea.getRefPointCount());
				progressBar.setProgress(0);
				progressText.setText("0/"+resultArea.getRefPointCount());
				dialog.findViewById(R.id.area_calculate_TVfacesprocessing).setVisibility(View.VISIBLE);
				progressText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			pendingTasks--;
			if (dialog != null) {
				// Success shows the check icon; the progress views hide whatever the result.
				if (result==0)dialog.findViewById(R.id.area_calculate_IVfaces).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.area_calculate_TVfacesprocessing).setVisibility(View.GONE);
				if (progressText!=null && progressBar!=null){
					progressText.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}
			}

			onFacesFinished(result);
		}

	}

	/**
	 * A contour piece inside one face. Both endpoints hold x, y and the level as z, and chaining
	 * may swap them.
	 */
	public class Segment {
		Vector3[] endpoints;

		public Segment(Vector3 p1, Vector3 p2) {
			endpoints=new Vector3[] { p1, p2 };
		}

		@Override
		public String toString() {
			return "[ "+endpoints[0].x+", "+endpoints[0].y+", "+endpoints[0].z+" ],[" +endpoints[1].x+","+endpoints[1].y+","+endpoints[1].z+"]";
		}
	}

	/**
	 * Cuts every face at contour levels and joins the cuts into lines. Heights are scaled to
	 * tenths of the display unit, levels are whole tenths that are multiples of the area's step,
	 * and each face adds segments between crossing points on its sides.
	 */
	private class ContourTask extends AsyncTask<Void, Integer, Integer> {

		ArrayList<Segment> segments=new ArrayList<Segment>();
		/**
		 * Progress steps: one per face, then one each after sorting, after chaining and after
		 * building lines.
		 */
		final int maxLevel=resultArea.getFaceCount()+3;

		/**
		 * Returns -2 when no face produced a segment; doInBackground lets that pass, so the stage
		 * succeeds with no contours. Levels 5,5,5,10,10 after sorting give orderSegments(0,2) then
		 * (3,4).
		 */
		private int chainSegments() {
			if (segments.size() == 0)
				return -2;
			sortSegments();
			publishProgress(resultArea.getFaceCount()+1);
			// After sorting by level, segments of one level form a contiguous run. Each run is
			// chained when the level changes, and the last run after the loop.
			double currLevel = segments.get(0).endpoints[0].z;
			int lastLevel = 0;
			for (int p = 1; p < segments.size(); p++) {
				if (cancelled)
					return -1;
				if (segments.get(p).endpoints[0].z != currLevel) {

					if (orderSegments(lastLevel, p - 1) == -1)
						return -1;
					currLevel = segments.get(p).endpoints[0].z;
					lastLevel = p;
				}
			}
			if (orderSegments(lastLevel, segments.size() - 1) == -1)
				return -1;
			return 0;
		}

		@Override
		protected Integer doInBackground(Void... voids) {

			final ArrayList<Vector3> edgeAP = new ArrayList<>();
			final ArrayList<Vector3> edgeBQ = new ArrayList<>();
			final ArrayList<Vector3> edgeCM = new ArrayList<>();
			Vector3[] vertex = new Vector3[] { new Vector3(), new Vector3(), new Vector3() };
			int minH = 0;
			int maxH = 0;
			for (int i = 0; i < resultArea.getFaceCount(); i++) {
				Face face = resultArea.getFaces().get(i);
				// x is longitude, y latitude, and z the height converted by
				// MapUtils.convertMetersToUnit times 10, so integer z values are tenths of that
				// unit.
				vertex[0].set(face.getLongitude1(), face.getLatitude1(), MapUtils.convertMetersToUnit(face.getHeight1(), area.getArea().getPrefMonth()) * 10);
				vertex[1].set(face.getLongitude2(), face.getLatitude2(), MapUtils.convertMetersToUnit(face.getHeight2(), area.getArea().getPrefMonth()) * 10);
				vertex[2].set(face.getLongitude3(), face.getLatitude3(), MapUtils.convertMetersToUnit(face.getHeight3(), area.getArea().getPrefMonth()) * 10);
				edgeAP.clear();
				edgeBQ.clear();
				edgeCM.clear();
				// Side j runs from corner j to corner (j+1) mod 3, so sides 0, 1 and 2 fill
				// edgeAP, edgeBQ and edgeCM.
				for (int j = 0; j < 3; j++) {
					int edge = j == 2 ? 0 : j + 1;
					// Levels run from just above the lower end up to the floor of the higher end.
					// Ends at 12.3 and 15.7 give 13 to 15. Equal ends give an empty range, so the
					// interpolation never divides by zero. Ends at 12.0 and 15.0 give 13 to 15,
					// leaving out the lower end's own level.
					int minlevel = (int) Math.floor(Math.min(vertex[j].z, vertex[edge].z)) + 1;
					int maxlevel = (int) Math.floor(Math.max(vertex[j].z, vertex[edge].z));

					if (i == 0 && j == 0) {
						minH = minlevel;
						maxH = maxlevel;
					} else {
						if (minlevel < minH)
							minH = minlevel;
						if (maxlevel > maxH)
							maxH = maxlevel;
					}
					for (int k = minlevel; k <= maxlevel; k++) {
						// Only multiples of getPrefStep are kept; with a step of 5, levels 15 and
						// 20 pass, that is 1.5 and 2.0 units.
						if (k % area.getArea().getPrefStep() == 0)
							switch (j) {
							// Linear interpolation places the crossing at the fraction (k -
							// z_j)/(z_end - z_j) along the side; z 12 to 16 at level 15 gives
							// 0.75.
							case 0: edgeAP.add(new Vector3(vertex[j].x + (vertex[edge].x - vertex[j].x) * ((double) k - (vertex[j].z)) / ((vertex[edge].z) - (vertex[j].z)),
									vertex[j].y + (vertex[edge].y - vertex[j].y) * ((double) k - (vertex[j].z)) / ((vertex[edge].z) - (vertex[j].z)), k));
								break;
							case 1:
								edgeBQ.add(new Vector3(vertex[j].x + (vertex[edge].x - vertex[j].x) * ((double) k - (vertex[j].z)) / (vertex[edge].z - vertex[j].z),
										vertex[j].y + (vertex[edge].y - vertex[j].y) * ((double) k - (vertex[j].z)) / (vertex[edge].z - vertex[j].z), k));
								break;
							case 2:
								edgeCM.add(new Vector3(vertex[j].x + (vertex[edge].x - vertex[j].x) * ((double) k - (vertex[j].z)) / (vertex[edge].z - vertex[j].z),
										vertex[j].y + (vertex[edge].y - vertex[j].y) * ((double) k - (vertex[j].z)) / (vertex[edge].z - vertex[j].z), k));
								break;
							}
						if (cancelled)
							return -1;
					}
				}
				// Each side 0 crossing joins the first crossing at the same level on side 1 and
				// the first on side 2, then side 2 crossings join side 1. A level usually cuts two
				// sides, giving one segment per level.
				for (int j = 0; j < edgeAP.size(); j++) {
					double currLevel = edgeAP.get(j).z;
					for (int k = 0; k < edgeBQ.size(); k++)
						if (edgeBQ.get(k).z == currLevel) {
							segments.add(new Segment(edgeAP.get(j), edgeBQ.get(k)));
							break;
						} else if (cancelled)
							return -1;
					for (int k = 0; k < edgeCM.size(); k++) {
						if (edgeCM.get(k).z == currLevel) {
							segments.add(new Segment(edgeAP.get(j), edgeCM.get(k)));
							break;
						} else if (cancelled)
							return -1;
					}

				}
				for (int j = 0; j < edgeCM.size(); j++) {
					double currLevel = edgeCM.get(j).z;
					for (int k = 0; k < edgeBQ.size(); k++)
						if (edgeBQ.get(k).z == currLevel) {
							segments.add(new Segment(edgeCM.get(j), edgeBQ.get(k)));
							break;
						} else if (cancelled)
							return -1;
				}
				// One progress step per face.
				publishProgress(i+1);
			}

			// -2 (no segments) is not -1, so processing goes on.
			if (chainSegments() == -1)
				return -1;
			//Will start counting contour processing
			publishProgress(resultArea.getFaceCount()+2);
			if (buildContourLines() == -1)
				return -1;
            publishProgress(resultArea.getFaceCount()+3);
			return 0;
		}

		/**
		 * Walks the chained segments in order. A segment whose start differs in x, y or z from the
		 * previous end begins a new Contour2 at height z/10, back in display units, with that
		 * start as its first point. Every segment then adds its end point, numbered by the
		 * contour's current point count.
		 */
		private int buildContourLines() {

			// Start a new contour line wherever a segment does not continue the previous one
			double prevx = Double.NEGATIVE_INFINITY;
			double prevy = Double.NEGATIVE_INFINITY;
			double prevz = Double.NEGATIVE_INFINITY;
			for (Segment segment : segments) {
				if (cancelled)
					return -1;
				if (segment.endpoints[0].x != prevx || segment.endpoints[0].y != prevy || segment.endpoints[0].z != prevz) {
					prevx = segment.endpoints[1].x;
					prevy = segment.endpoints[1].y;
					prevz = segment.endpoints[1].z;
					resultArea.getContours().add(new Contour2(new Contour(-1, segment.endpoints[0].z / 10), null, true));
					resultArea.getContours().get(resultArea.getContourCount() - 1).getPoints().add(
							new ContourPoint(new LocationPoint(-1, segment.endpoints[0].x, segment.endpoints[0].y), resultArea.getContours().get(resultArea.getContourCount() - 1).getPointCount(), true));
				}
				resultArea.getContours().get(resultArea.getContourCount() - 1).getPoints().add(
						new ContourPoint(new LocationPoint(-1, segment.endpoints[1].x, segment.endpoints[1].y), resultArea.getContours().get(resultArea.getContourCount() - 1).getPointCount(), true));
				prevx = segment.endpoints[1].x;
				prevy = segment.endpoints[1].y;
				prevz = segment.endpoints[1].z;
			}

			return 0;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (progressBar!=null && progressText!=null){
				progressBar.setProgress(values[0]);
				progressText.setText(values[0]+"/"+maxLevel);
			}
		}

		@Override
		protected void onPreExecute() {
			pendingTasks++;
			if (dialog != null) {
				progressBar=(ProgressBar)dialog.findViewById(R.id.area_calculate_PRcontours);
				progressText=(TextView)dialog.findViewById(R.id.area_calculate_TVcontoursprogress);
				progressBar.setMax(maxLevel);
				progressBar.setProgress(0);
				progressText.setText("0/"+maxLevel);

				dialog.findViewById(R.id.area_calculate_TVcontoursprocessing).setVisibility(View.VISIBLE);
				progressText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);

			}
		}
		/**
		 * Orders by level; Collections.sort is stable, so segments of one level keep their face
		 * order.
		 */
		private void sortSegments() {
			Collections.sort(segments, new Comparator<Segment>() {
				@Override
				public int compare(Segment one, Segment two) {
					return Double.compare(one.endpoints[0].z, two.endpoints[0].z);
				}
			});
		}

		@Override
		protected void onPostExecute(Integer result) {
			pendingTasks--;
			if (dialog != null) {
				if (result==0)dialog.findViewById(R.id.area_calculate_IVcontours).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.area_calculate_TVcontoursprocessing).setVisibility(View.GONE);
				if (progressText!=null && progressBar!=null){
					progressText.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}
			}

			onContoursFinished(result);
		}

		/**
		 * Reorders segments begin..end so each segment's end meets the next one's start; moves
		 * stay inside the range. The first loop follows successors from begin until a segment has
		 * none, then reverses it and moves it to begin, making the chain's free end its start. The
		 * second loop rebuilds the chain forward from there. Segments left past the chain's end go
		 * to the recursive call.
		 */
		private int orderSegments(int begin, int end) {
			LOOP1: for (int p = begin; p <= end; p++) {
				if (cancelled)
					return -1;
				for (int t = p + 1; t <= end; t++) {
					// A shared end means the candidate runs the other way, so it is turned round
					// before the start test below.
					if (segments.get(p).endpoints[1].x == segments.get(t).endpoints[1].x && segments.get(p).endpoints[1].y == segments.get(t).endpoints[1].y) {
						// possibly change order of points
						Vector3 temp = segments.get(t).endpoints[0];
						segments.get(t).endpoints[0] = segments.get(t).endpoints[1];
						segments.get(t).endpoints[1] = temp;
					}
					if (segments.get(p).endpoints[1].x == segments.get(t).endpoints[0].x && segments.get(p).endpoints[1].y == segments.get(t).endpoints[0].y) {
						Segment temp = segments.get(t);
						segments.remove(t);
						// Pulling the successor in right after p and continuing with p+1 follows
						// the chain.
						segments.add(p + 1, temp);
						continue LOOP1;
					}
				}
				// No successor: reverse this segment and make it the start of the chain
				Vector3 temp = segments.get(p).endpoints[0];
				segments.get(p).endpoints[0] = segments.get(p).endpoints[1];
				segments.get(p).endpoints[1] = temp;
				Segment temp2 = segments.get(p);
				segments.remove(p);
				segments.add(begin, temp2);
				break LOOP1;
			}
			int p = begin;
			LOOP3: for (; p <= end; p++) {
				for (int t = p + 1; t <= end; t++) {
					if (cancelled)
						return -1;
					if (segments.get(p).endpoints[1].x == segments.get(t).endpoints[1].x && segments.get(p).endpoints[1].y == segments.get(t).endpoints[1].y) {
						// possibly change order of points
						Vector3 temp = segments.get(t).endpoints[0];
						segments.get(t).endpoints[0] = segments.get(t).endpoints[1];
						segments.get(t).endpoints[1] = temp;
					}
					if (segments.get(p).endpoints[1].x == segments.get(t).endpoints[0].x && segments.get(p).endpoints[1].y == segments.get(t).endpoints[0].y) {
						Segment temp = segments.get(t);
						segments.remove(t);
						segments.add(p + 1, temp);
						break;
					} else if (t == end) {
						// cannot find another point: the chain ends here
						break LOOP3;
					}
				}
			}

			if (p < end) {
				// chain the remaining segments, starting after the end of this chain
				orderSegments(p + 1, end);
			}

			return 0;
		}

	}

	/**
	 * Shows the storing label and hands resultArea to the GIS engine under a fixed tag; without an
	 * engine nothing is sent and the dialog waits until it is cancelled.
	 */
	private void storeArea() {
		if (dialog!=null){
			dialog.findViewById(R.id.area_calculate_TVstoring).setVisibility(View.VISIBLE);
		}
		// The dialog stays open after this. It only closes once dataCallback.onAreaLoaded reports
		// 0.
		if (MyApplication.gisEngine!=null)MyApplication.gisEngine.requestAreaCalculationStore("CalculateAreaFragment.StoreDBArea", resultArea);
	}

	/**
	 * Highest contour height, or NaN when there are no contours; showResults displays NaN as -.
	 */
	private double maxHeight(SurveyPlan result) {
		double ret = Double.NEGATIVE_INFINITY;
		for (Contour2 contour : result.getContours()) {
			if (contour.getContour().getHeight() > ret) {
				ret = contour.getContour().getHeight();
			}
		}
		if (Double.isInfinite(ret)) {
			ret = Double.NaN;
		}
		return ret;
	}

	/**
	 * Lowest contour height, with the same NaN rule as maxHeight.
	 */
	private double minHeight(SurveyPlan result) {
		double ret = Double.POSITIVE_INFINITY;
		for (Contour2 contour : result.getContours()) {
			if (contour.getContour().getHeight() < ret) {
				ret = contour.getContour().getHeight();
			}
		}
		if (Double.isInfinite(ret)) {
			ret = Double.NaN;
		}
		return ret;
	}

	/**
	 * Refreshes the four counts, the contour step and the height range from the given plan; called
	 * after each stage.
	 */
	private void showResults(SurveyPlan result) {
		((TextView) dialog.findViewById(R.id.area_calculate_TVmeaspoints)).setText("" + result.getMeasPointCount());
		((TextView) dialog.findViewById(R.id.area_calculate_TVrefpoints)).setText("" + result.getRefPointCount());
		((TextView) dialog.findViewById(R.id.area_calculate_TVfaces)).setText("" + result.getFaceCount());
		((TextView) dialog.findViewById(R.id.area_calculate_TVcontours)).setText("" + result.getContourCount());
		// The step is kept in tenths of the distance unit, so 5 displays as 0.5.
		double sp = result.getArea().getPrefStep() / 10.0;
		((TextView) dialog.findViewById(R.id.area_calculate_TVstep))
				.setText("" + String.format(Locale.US, "%.1f", sp) + MapUtils.getDistanceUnitName(getContext(), result.getArea().getPrefMonth()));
		final double minHeight = minHeight(result);
		final double maxHeight = maxHeight(result);
		((TextView) dialog.findViewById(R.id.area_calculate_TVrange))
				.setText("" + (Double.isNaN(minHeight) || Double.isNaN(maxHeight) ? "-" : ((String.format(Locale.US, "%.1f", minHeight) + MapUtils.getDistanceUnitName(getContext(), result.getArea().getPrefMonth())) + "-"
						+ String.format(Locale.US, "%.1f", maxHeight) + MapUtils.getDistanceUnitName(getContext(), result.getArea().getPrefMonth()))));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Stretches the dialog window to full width; the height follows the content.
		Dialog dialog = getDialog();
		if (dialog != null)
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Hears completion of the request from storeArea. Status 0 shows the stored icon and, if a
	 * listener is attached, reports 0 with the returned area and tag, then closes; other statuses
	 * are ignored.
	 */
	DataManager.DataCallback dataCallback=new DataManager.DataCallback() {
		@Override
		public void onAreaLoaded(int status, ArItem area, String tag) {
			if (status == 0) {
				if (dialog != null) {
					dialog.findViewById(R.id.area_calculate_IVstoring).setVisibility(View.VISIBLE);
				}
				if (listener != null) {
					listener.onCalculationFinished(0, area, tag);
					dismiss();
				}
			}
		}

		@Override
		public void onStatusChanged(int status) {

		}
		public void onRefresh() {

		}

	};

}
