/*
 * Connects a map view, GNSS measurements and many dialog callbacks for one survey. GNSS callbacks
 * store the latest fix in the last* fields and in lastPoint, then move the position marker and
 * refresh the accuracy views. A finished measurement also opens the new-point dialog. The compass,
 * location-listening and GNSS toggles call each other in a chain: enabling the compass turns on
 * location listening, which turns on GNSS and GPS tracking. Disabling GNSS runs the chain the
 * other way, down to the compass. Dialog results come back through the listener methods, which
 * open follow-up dialogs keyed by request codes and callInfo strings built from TAG. The marker
 * helpers return null while map is null.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import com.velrinex.mobiletopographergis.CustomViews.GnssConstellationsView;
import com.velrinex.mobiletopographergis.DialogFragments.AddAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddSubsurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChooseParentDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChoosePositionDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditPointsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditRouteFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.IndirectPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.IndirectTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.UniqueInstanceFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.AbstractEntity;
import unnamed.ab0;
import unnamed.ad;
import unnamed.AppSettings;
import unnamed.Entity;
import unnamed.FullPoint;
import unnamed.hb;
import unnamed.l00;
import unnamed.MapUtils;
import unnamed.Point2;
import unnamed.ResponseSink;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyUnit;
import unnamed.za0;

/**
 * Implements each dialog's listener interface so those dialogs can report their results back to
 * this fragment.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink, l00.h,
		AddSubsurveyFragment.SubsurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener, SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener,
		EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaSaveListener, EditRouteFragment.Listener, ChooseParentDialogFragment.ParentChooseListener, ChoosePositionDialogFragment.ChoosePositionListener, UniqueInstanceFragment.InstanceConfirmListener,
		GetImportParametersFragment.ImportParametersListener, IndirectTypeFragment.TypeSelectionListener, IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener {

	/**
	 * Used as the prefix of every callInfo string built here, and as the key for registering with
	 * and unregistering from sensorTracker.
	 */
	public static final String TAG = "SurveyMapFragment";

	/**
	 * Each method that uses this checks it for null first, and the marker helpers return null
	 * while it is unset.
	 */
	public l00 map;

	/**
	 * Once setFollowLocation sets this, zoomToBounds does nothing, so a camera position the user
	 * chose is not replaced by an automatic fit.
	 */
	public boolean cameraPositionSet = false;
	/**
	 * zoomToBounds acts only while this is true, and clears it once map exists, even if no bounds
	 * were recorded.
	 */
	public boolean zoomPending = false;

	//Bounds of the shown features
	public double minLatitude = Double.POSITIVE_INFINITY;
	/**
	 * These infinity values mean no feature has widened the bounds yet; zoomToBounds skips the
	 * camera move while any of the four still holds its initial value.
	 */
	public double maxLatitude = Double.NEGATIVE_INFINITY;
	public double minLongitude = Double.POSITIVE_INFINITY;
	public double maxLongitude = Double.NEGATIVE_INFINITY;

	//The first zoom moves the camera without animation
	public boolean firstZoom = true;

	/**
	 * When false, turning off following in setFollowLocation also clears centered.
	 */
	public boolean stayCentered = true;

	public boolean centered = false;

	public View rootView;

	public boolean followLocation = false;

	/**
	 * Passed to MapUtils.addGoogleOffset when placing the distance marker.
	 */
	public boolean googleOffsetEnabled = false;

	/**
	 * Set last in setGnssEnabled, after the enable or disable chain has run.
	 */
	public boolean gnssEnabled = false;

	/**
	 * Set last in setLocationListening, after sensorTracker registration has changed.
	 */
	public boolean locationListening = false;

	public boolean compassEnabled = false;

	//Marker of the last measured position
	public za0 positionMarker;

	/**
	 * Written by both GNSS callbacks; onGnssMeasurementFinished passes them on to the new-point
	 * dialog.
	 */
	public double lastLatitude, lastLongitude, lastAltitude, lastHeight, lastMinHorizontalAccuracy, lastMaxHorizontalAccuracy, lastMinVerticalAccuracy, lastMaxVerticalAccuracy;
	public int lastTotalSpaceVehicles, lastSpaceVehiclesInLastState;
	/**
	 * Set only by onGnssMeasurementFinished, to the wall-clock time when the fix was stored.
	 */
	public long lastFixTime;

	public Survey survey;

	//Selected feature
	public SurveyUnit selectedSurveyUnit = null;
	public Entity selectedEntity = null;
	public Shape selectedShape = null;
	/**
	 * Stays -1 unless something selects an index; it is passed unchanged to the EditPoint and
	 * EditPoints dialogs.
	 */
	public int selectedIndex = -1;

	/**
	 * Both GNSS callbacks ignore the incoming fix while this is false.
	 */
	public boolean uiReady = false;

	public boolean measurementDone = false;

	public boolean indirectPointActive = false;

	public boolean positionMarkerShown = false;

	//Current EPSG code
	public int epsgCode = 4326;

	/**
	 * Recomputed in setGnssTypes from hasAnyLayerVisible.
	 */
	public boolean gnssTypeInfoExists = false;

	/**
	 * Each array here has six slots, one per constellation, and is passed whole to
	 * GnssConstellationsView in updateConstellationView.
	 */
	public int [] constellationStates = {1, 1, 1, 1, 1, 1};
	public int [] satellitesInView = {0, 0, 0, 0, 0, 0};
	public int [] satellitesUsed = {0, 0, 0, 0, 0, 0};

	public float [] constellationUncertainties = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

	public int totalSatellitesInView;
	public int totalSatellitesUsed;

	//Constellation Data
	public boolean gnssTypeExists [] = {true, false, false, false, false, false};

	public final Paint textPaint = new Paint();

	/**
	 * Reused for every fix instead of allocating a new point; both GNSS callbacks overwrite it in
	 * place.
	 */
	public final FullPoint lastPoint = new FullPoint();

	public AppSettings settings;

	/**
	 * Does nothing while map is null. Otherwise it also sets cameraPositionSet, which stops any
	 * later zoomToBounds from moving the camera, and then redraws.
	 */
	public final void setFollowLocation(boolean follow) {
		if (map != null) {
			followLocation = follow;
			if (!stayCentered && !follow)
				centered = false;
			cameraPositionSet = true;
			redrawMap();
		}
	}

	@Override
	public void onTypeSelected(int returnCode, int requestCode, int indirectType, String callInfo) {
		if (returnCode != -2) {
			if (returnCode == 0) {
				int parentType;
				callInfo = TAG;
				// Types 0 to 3 are indirect points and ask for parent type 2; types 7 and 8 are
				// parallel lines and ask for parent type 1. For example, type 1 gives parent type
				// 2 and "SurveyMapFragment.addIndirectPoint2PDRequest". Any other type gets parent
				// type 1 and the bare TAG.
				switch (indirectType) {
					case 0:
						parentType = 2;
						callInfo += ".addIndirectPoint1PRequest";
						break;
					case 1:
						parentType = 2;
						callInfo += ".addIndirectPoint2PDRequest";
						break;
					case 2:
						parentType = 2;
						callInfo += ".addIndirectPoint2PARequest";
						break;
					case 3:
						parentType = 2;
						callInfo += ".addIndirectPoint3PRequest";
						break;
					case 7:
						parentType = 1;
						callInfo += ".addParallelLine2P";
						break;
					case 8:
						parentType = 1;
						callInfo += ".addParallelLine3P";
						break;
					default:
						parentType = 1;
						break;
				}
				ChooseParentDialogFragment.newInstance(survey.getSurveyInfo(), 3, parentType, true, callInfo)
						.O3(M0(), "ChooseParentDialogFragment");
			}
		} else {
			//Request 0 is an indirect point, any other a parallel line
			if (requestCode == 0)
				MapUtils.showToastText(N0(), R.drawable.ic_indirect, q1(R.string.addindirectpointcancelled), Toast.LENGTH_LONG);
			else
				MapUtils.showToastText(N0(), R.drawable.ic_parallel, q1(R.string.parallellinecancelled), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Builds a text label showing the distance between two points and places it at their midpoint.
	 * Location.distanceBetween puts the distance in metres in array[0] and the initial bearing in
	 * degrees in array[1].
	 */
	public final za0 addDistanceMarker(Point2 startPoint, Point2 endPoint) {
		if (map != null) {
			float[] array = new float[2];
			Location.distanceBetween(startPoint.getLatitude(), startPoint.getLongitude(), endPoint.getLatitude(), endPoint.getLongitude(), array);

			String distanceText = MapUtils.formatDistanceFloat(N0(), settings.distanceUnits, array[0], 2, true);
			String value = array[1]+"";

			String startPointInfo = startPoint.getName()+" ["+startPoint.getCode()+"]";
			String endPointInfo = endPoint.getName()+" ["+endPoint.getCode()+"]";

			Rect bounds = new Rect();
			textPaint.getTextBounds(distanceText, 0, distanceText.length(), bounds);
			// A negative inset grows the rectangle, here by the descent at both top and bottom, so
			// the bitmap has room for descenders.
			bounds.inset(0, (int)-textPaint.descent());
			Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The baseline sits one descent above the bottom edge, which keeps descending glyphs
			// inside the bitmap.
			canvas.drawText(distanceText, canvas.getWidth() / 2, canvas.getHeight() - textPaint.descent(), textPaint);

			// A plain average of the coordinates, not a geodesic midpoint; for example, latitudes
			// 10 and 12 give 11.
			LatLng location = new LatLng((startPoint.getLatitude() + endPoint.getLatitude()) / 2.0, (startPoint.getLongitude() + endPoint.getLongitude()) / 2.0);

			// The rotation is the bearing plus 90, so a bearing of 0 gives 90. The snippet string
			// begins with "1,". The two name lengths let a reader split the joined names: "A [c1]"
			// has length 6, so the first 6 characters of the tail belong to the start point.
			return map.c(new ab0().v(MapUtils.addGoogleOffset(location, settings, googleOffsetEnabled)).q(hb.a(bitmap)).z(5.0f).d(0.5f, 1.0f).y("" + q1(R.string.surveymap_distazi))
					.w(array[1] + 90.0f).e(false).x("1," + distanceText + "," + value + "," + startPointInfo.length() + "," + endPointInfo.length() + "," + startPointInfo + endPointInfo).f(true));
		}
		return null;
	}

	/**
	 * Ignores the call while uiReady is false.
	 */
	public final void onGnssMeasurementFinished(double latitude, double longitude, double altitude, double height, double minHorizontalAccuracy, double maxHorizontalAccuracy, double minVerticalAccuracy, double maxVerticalAccuracy, int totalNumberOfSpaceVehicles, int numberOfSpaceVehiclesInLastState) {

		if (uiReady) {
			// The marker moves only when both satellite counts are positive. If either count is
			// zero, the position is flagged as hidden, but the values are still stored below.
			if (totalNumberOfSpaceVehicles > 0 && numberOfSpaceVehiclesInLastState > 0) {
				positionMarker = addOrUpdateMarker(positionMarker, latitude, longitude, 2);
				positionMarkerShown = true;
				lastPoint.setGeodeticDefault(settings.coordinateSystem, "", latitude, longitude, altitude, height);
			} else {
				positionMarkerShown = false;
			}

			setSurveyMode(false);

			measurementDone = true;

			lastLatitude = latitude;
			lastLongitude = longitude;
			lastAltitude = altitude;
			lastHeight = height;
			lastMinHorizontalAccuracy = minHorizontalAccuracy;
			lastMaxHorizontalAccuracy = maxHorizontalAccuracy;
			lastMinVerticalAccuracy = minVerticalAccuracy;
			lastMaxVerticalAccuracy = maxVerticalAccuracy;
			lastTotalSpaceVehicles = totalNumberOfSpaceVehicles;
			lastSpaceVehiclesInLastState = numberOfSpaceVehiclesInLastState;
			lastFixTime = System.currentTimeMillis();

			updateAccuracyViews();
			updateTextColors();
			setMeasuringState(false);

			// This checks the sum, not both counts, so a total of 3 with 0 in the last state still
			// opens the dialog with those values even though no marker was placed. The toast
			// appears only when the sum is zero.
			if (totalNumberOfSpaceVehicles + numberOfSpaceVehiclesInLastState != 0) {
				showNewGnssPointDialog(lastLatitude, lastLongitude, lastAltitude, lastHeight, lastMinHorizontalAccuracy, lastMinVerticalAccuracy, lastMaxVerticalAccuracy, lastTotalSpaceVehicles, lastSpaceVehiclesInLastState, lastFixTime);
			} else {
				MapUtils.showToastText(N0(), R.drawable.point_icon2, q1(R.string.newgnsspointnodata), Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Enabling starts GPS tracking. Disabling goes through setLocationListening(false), which in
	 * turn disables the compass. Neither path calls back into this method, so there is no loop.
	 */
	public final void setGnssEnabled(boolean enabled) {
		if (enabled) {
			setGpsTracking(true);
		} else {
			setLocationListening(false);
		}

		gnssEnabled = enabled;
	}

	/**
	 * The snippet begins with "4,", carries the four array values and the index, and formats
	 * array[1] with no decimals using Locale.US, so the separator does not depend on the device
	 * locale. The three name lengths split the joined tail: unit "U1", entity "E" and shape "S"
	 * give lengths 2,1,1 and the tail "U1ES".
	 */
	public final za0 addShapeInfoMarker(LatLng latLng, float[] array, SurveyUnit surveyUnit, Entity entity, Shape shape, int index) {
		if (map != null) {
			return map.c(new ab0().v(new LatLng(latLng.d, latLng.e)).c(0.0f).e(false).z(5.0f).y("" + shape.getName()).x("4," + array[0] + "," + String.format(Locale.US, "%.0f", array[1]) + "," + array[2] + "," + array[3] + "," + index + "," + surveyUnit.getName().length() + "," + entity.getName().length() + "," + shape.getName().length() + "," + surveyUnit.getName() + entity.getName() + shape.getName()).f(true).r(0.5f, 0.5f).d(0.5f, 0.5f));
		}
		return null;
	}

	/**
	 * Does nothing if rootView or surveyManager is null. The GNSS menu item is hidden while GPS is
	 * inactive; otherwise its lamp is green when GNSS is available and red when not.
	 */
	public final void updateGnssMenuLamp() {
		if (rootView != null) {
			Menu menu = ((Toolbar)rootView.findViewById(R.id.TB_map)).getMenu();
			if (menu != null && MyApplication.surveyManager != null) {
				if (MyApplication.surveyManager.isGpsActive()) {
					menu.findItem(R.id.map_action_gnss).setVisible(true);
					if (MyApplication.surveyManager.isGnssAvailableFlag()) {
						((ImageView)menu.findItem(R.id.map_action_gnss).getActionView().findViewById(R.id.map_gnss_lamp)).setImageResource(R.drawable.lamp_green);
					} else {
						((ImageView)menu.findItem(R.id.map_action_gnss).getActionView().findViewById(R.id.map_gnss_lamp)).setImageResource(R.drawable.lamp_red);
					}
				} else {
					menu.findItem(R.id.map_action_gnss).setVisible(false);
				}
			}
		}
	}

	/**
	 * Enabling also enables GNSS and registers TAG with sensorTracker. Disabling unregisters TAG
	 * and turns off the compass. A null sensorTracker only skips the registration step.
	 */
	public final void setLocationListening(boolean enabled) {
		if (enabled) {
			setGnssEnabled(true);
			if (MyApplication.sensorTracker != null)
				MyApplication.sensorTracker.register(TAG);
		} else {
			if (MyApplication.sensorTracker != null) {
				MyApplication.sensorTracker.unregister(TAG);
			}
			setCompassEnabled(false);
		}

		locationListening = enabled;
	}

	public final za0 addParallelLineMarker(LatLng latLng, int lineNumber) {
		if (map != null) {
			return map.c(new ab0().v(new LatLng(latLng.d, latLng.e)).c(0.0f).e(false).z(5.0f).y(q1(R.string.parallelline) + " " + lineNumber).x("7," + lineNumber).f(true).r(0.5f, 0.5f).d(0.5f, 0.5f));
		}
		return null;
	}

	/**
	 * Unlike the finished callback, this one always moves the marker, checks no satellite counts,
	 * and leaves lastFixTime and measurementDone unchanged. updateAccuracyViews still runs when
	 * uiReady is false.
	 */
	public final void onGnssMeasurementUpdated(double latitude, double longitude, double altitude, double height, double minHorizontalAccuracy, double maxHorizontalAccuracy, double minVerticalAccuracy, double maxVerticalAccuracy, int totalNumberOfSpaceVehicles, int numberOfSpaceVehiclesInLastState) {
		if (uiReady) {
			positionMarker = addOrUpdateMarker(positionMarker, latitude, longitude, 2);
			positionMarkerShown = true;
			lastPoint.setGeodeticDefault(settings.coordinateSystem, "", latitude, longitude, altitude, height);

			lastLatitude = latitude;
			lastLongitude = longitude;
			lastAltitude = altitude;
			lastHeight = height;
			lastMinHorizontalAccuracy = minHorizontalAccuracy;
			lastMaxHorizontalAccuracy = maxHorizontalAccuracy;
			lastMinVerticalAccuracy = minVerticalAccuracy;
			lastMaxVerticalAccuracy = maxVerticalAccuracy;
			lastTotalSpaceVehicles = totalNumberOfSpaceVehicles;
			lastSpaceVehiclesInLastState = numberOfSpaceVehiclesInLastState;
		}

		updateAccuracyViews();
	}

	/**
	 * Enabling pulls location listening and GNSS on with it. Disabling only clears the flag and
	 * leaves location listening running.
	 */
	public final void setCompassEnabled(boolean enabled) {
		if (enabled)
			setLocationListening(true);
		compassEnabled = enabled;
	}

	@Override
	public void onPointResult(int resultCode, Point2 point, AbstractEntity parent, String responseData) {
		if (resultCode == 0) {
			MapUtils.showToastText(N0(), R.drawable.point_icon2, q1(R.string.surveypointadded), Toast.LENGTH_LONG);
		} else {
			MapUtils.showToastText(N0(), R.drawable.point_icon2, q1(R.string.surveyaddpointcancelled), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Acts only while a zoom is pending and no camera position has been set. If map is null, the
	 * zoom stays pending for a later call.
	 */
	public final void zoomToBounds() {
		if (zoomPending && !cameraPositionSet) {
			if (map != null) {
				if (minLatitude != Double.POSITIVE_INFINITY && maxLatitude != Double.NEGATIVE_INFINITY && minLongitude != Double.POSITIVE_INFINITY && maxLongitude != Double.NEGATIVE_INFINITY) {
					// Bounds that collapse to a single point have no area to fit, so a point-based
					// update is used; the averaged location then equals that point.
					if (minLatitude == maxLatitude && minLongitude == maxLongitude) {
						LatLng location = new LatLng((minLatitude + maxLatitude) / 2.0, (minLongitude + maxLongitude) / 2.0);
						if (firstZoom) {
							ad cameraUpdate = ad.d(location, map.l());
							map.g(cameraUpdate);
							firstZoom = false;
						} else {
							ad cameraUpdate = ad.d(location, map.l());
							map.p(cameraUpdate);
						}
					} else if (firstZoom) {
						ad cameraUpdate = ad.c(new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude)), j1().getDimensionPixelSize(R.dimen.mapzoompadding));
						map.g(cameraUpdate);
						firstZoom = false;
					} else {
						ad cameraUpdate = ad.c(new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude)), j1().getDimensionPixelSize(R.dimen.mapzoompadding));
						map.p(cameraUpdate);
					}
				}
				zoomPending = false;
			}
		}
	}

	/**
	 * Returns quietly if rootView is null (the NullPointerException is caught) or if the
	 * constellation view is not in the layout.
	 */
	public final void updateConstellationView() {
		GnssConstellationsView gnssConstellationsView;
		try {
			if ((gnssConstellationsView = rootView.findViewById(R.id.mapview_GC_constellations)) == null) {
				return;
			}
		} catch (NullPointerException nullPointerException) {
			return;
		}
		gnssConstellationsView.setActiveConstellations(gnssTypeExists);
		gnssConstellationsView.setSignalData(constellationStates, constellationUncertainties);
		gnssConstellationsView.setCounts(satellitesInView, satellitesUsed, totalSatellitesInView, totalSatellitesUsed);
	}

	public final void setButtonHighlighted(ImageButton imageButton, boolean highlighted) {
		if (highlighted) {
			// From API 23 the color lookup takes a theme argument; older versions use the
			// single-argument overload.
			if (Build.VERSION.SDK_INT >= 23) {
				imageButton.setColorFilter(j1().getColor(R.color.colorAccent, null));
			} else {
				imageButton.setColorFilter(j1().getColor(R.color.colorAccent));
			}
		} else {
			imageButton.clearColorFilter();
		}
	}

	@Override
	public void onDialogAction(int returnCode, int requestCode, ArrayList list, String requiredCallInfo) {
		// An empty result or a missing first point counts as cancelled
		if (list != null && (list.size() == 0 || list.get(0) == null)) {
			// A null list is left as it is; only an empty list or a null first entry is treated as
			// a cancel.
			returnCode = -2;
		}

		if (returnCode != -3) {
			if (returnCode != -2) {
				if (returnCode == 0) {
					// Request 5 with points, and request 7 with points, open the multi-point
					// editor with every returned point. Request 6 goes on to the validity check
					// below. Any other request edits only the first point.
					if (requestCode != 5) {
						if (requestCode != 6) {
							// Because an empty list was turned into a cancel above, reaching here
							// with request 7 means the list has at least one point.
							if (requestCode != 7 || list.size() == 0) {
								EditPointFragment.newInstance(survey, selectedSurveyUnit, selectedEntity, selectedShape, new Point2(-1L, ((FullPoint) list.get(0)).getLatitude(), ((FullPoint) list.get(0)).getLongitude(), ((FullPoint) list.get(0)).getAltitude(), ((FullPoint) list.get(0)).getHeight(), ((FullPoint) list.get(0)).getAccuracy(), -1.0, -1.0, -1.0, -1.0, System.currentTimeMillis(), 0, 0, "", ""),
										selectedIndex, true, q1(R.string.indirectpoint), TAG + ".EditIndirectPoint").O3(M0(), "EditPointFragment");
								return;
							}
							ArrayList<Point2> arrayList = new ArrayList<Point2>();
							for (int i = 0; i < list.size(); ++i) {
								arrayList.add(new Point2(-1L, ((FullPoint) list.get(i)).getLatitude(), ((FullPoint) list.get(i)).getLongitude(), ((FullPoint) list.get(i)).getAltitude(), ((FullPoint) list.get(i)).getHeight(), ((FullPoint) list.get(i)).getAccuracy(), -1.0, -1.0, -1.0, -1.0, System.currentTimeMillis(), 0, 0, "", ""));
							}
							EditPointsFragment.newInstance(requestCode, survey, selectedSurveyUnit, selectedEntity, selectedShape, arrayList, selectedIndex, true, q1(R.string.indirectpoints), TAG + ".EditIndirectPoints").O3(M0(), "EditPointsFragment");
							return;
						}
					} else if (list.size() != 0) {
						ArrayList<Point2> arrayList = new ArrayList<Point2>();
						for (int i = 0; i < list.size(); ++i) {
							arrayList.add(new Point2(-1L, ((FullPoint) list.get(i)).getLatitude(), ((FullPoint) list.get(i)).getLongitude(), ((FullPoint) list.get(i)).getAltitude(), ((FullPoint) list.get(i)).getHeight(), ((FullPoint) list.get(i)).getAccuracy(), -1.0, -1.0, -1.0, -1.0, System.currentTimeMillis(), 0, 0, "", ""));
						}
						EditPointsFragment.newInstance(requestCode, survey, selectedSurveyUnit, selectedEntity, selectedShape, arrayList, selectedIndex, true, q1(R.string.indirectpoints), TAG + ".EditIndirectPoints").O3(M0(), "EditPointsFragment");
						return;
					}

					//Use both points if both are valid, else the first valid one
					if (((FullPoint) list.get(0)).isValid() && !((FullPoint) list.get(0)).hasError() && ((FullPoint) list.get(1)).isValid() && !((FullPoint) list.get(1)).hasError()) {
						ArrayList<Point2> arrayList = new ArrayList<Point2>();
						for (int i = 0; i < list.size(); ++i) {
							arrayList.add(new Point2(-1L, ((FullPoint) list.get(i)).getLatitude(), ((FullPoint) list.get(i)).getLongitude(), ((FullPoint) list.get(i)).getAltitude(), ((FullPoint) list.get(i)).getHeight(), ((FullPoint) list.get(i)).getAccuracy(), -1.0, -1.0, -1.0, -1.0, System.currentTimeMillis(), 0, 0, "", ""));
						}
						EditPointsFragment.newInstance(requestCode, survey, selectedSurveyUnit, selectedEntity, selectedShape, arrayList, selectedIndex, true, q1(R.string.indirectpoints), TAG + ".EditIndirectPoints").O3(M0(), "EditPointsFragment");
					} else if (((FullPoint) list.get(0)).isValid() && !((FullPoint) list.get(0)).hasError()) {
						EditPointFragment.newInstance(survey, selectedSurveyUnit, selectedEntity, selectedShape, new Point2(-1L, ((FullPoint) list.get(0)).getLatitude(), ((FullPoint) list.get(0)).getLongitude(), ((FullPoint) list.get(0)).getAltitude(), ((FullPoint) list.get(0)).getHeight(), ((FullPoint) list.get(0)).getAccuracy(), -1.0, -1.0, -1.0, -1.0, System.currentTimeMillis(), 0, 0, "", ""),
								selectedIndex, true, q1(R.string.indirectpoint), TAG + ".EditIndirectPoint").O3(M0(), "EditPointFragment");
					} else {
						EditPointFragment.newInstance(survey, selectedSurveyUnit, selectedEntity, selectedShape, new Point2(-1L, ((FullPoint) list.get(1)).getLatitude(), ((FullPoint) list.get(1)).getLongitude(), ((FullPoint) list.get(1)).getAltitude(), ((FullPoint) list.get(1)).getHeight(), ((FullPoint) list.get(1)).getAccuracy(), -1.0, -1.0, -1.0, -1.0, System.currentTimeMillis(), 0, 0, "", ""),
								selectedIndex, true, q1(R.string.indirectpoint), TAG + ".EditIndirectPoint").O3(M0(), "EditPointFragment");
					}
				}
			}
			else {
				MapUtils.showToastText(N0(), R.drawable.ic_indirect, q1(R.string.addindirectpointcancelled), Toast.LENGTH_LONG);
			}

		} else {
			// Request codes 0 to 3 reopen the indirect-type dialog, and 7 and 8 reopen the
			// parallel-line chooser. Other codes do nothing.
			switch (requestCode) {
				case 0:
				case 1:
				case 2:
				case 3: {
					showIndirectTypeDialog(survey.getSurveyInfo());
					return;
				}
				case 7:
				case 8: {
					chooseParallelLineType(survey.getSurveyInfo());
					return;
				}
			}
		}
	}

	/**
	 * Keeps the given array itself as gnssTypeExists, then recomputes gnssTypeInfoExists and
	 * refreshes the constellation view.
	 */
	public final void setGnssTypes(boolean [] types) {
		gnssTypeExists = types;
		gnssTypeInfoExists = hasAnyLayerVisible();
		updateConstellationView();
	}
}
