/*
 * Loads either a whole survey or one saved area from the shared GIS engine and shows it as a 3D
 * terrain in an OpenGL view placed inside a frame container. Results arrive through dataListener,
 * which accepts only this fragment's request tag; setSurvey or setSurveyFromArea then hides the
 * loading panel, builds or updates the view and sets the toolbar title. Four display flags
 * (terrain, faces, contours, auto-rotate) are kept in step across the toolbar menu, the GL view
 * and the saved state. Orientation readings rotate the view only while auto-rotate is on. The
 * engine and sensor listeners are added in onCreate and removed in onDestroy.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import androidx.core.view.ViewCompat;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Slide;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.Contour2;
import unnamed.ContourPoint;
import unnamed.DataManager;
import unnamed.MapUtils;
import unnamed.OrientationSensorTracker;
import unnamed.Survey;
import unnamed.SurveyPlan;
import unnamed.SurveyUnit;
import unnamed.TerrainGLView;
import unnamed.TopographerRenderer;

/**
 * Shows a 3D terrain view for a survey or a saved area.
 */
public class Survey3dTerrainFragment extends Fragment {
	/**
	 * The activity gets onTerrainReady once the toolbar menu is inflated, and onNavigateBack when
	 * the toolbar navigation icon is pressed.
	 */
	public interface TerrainHost {
		void onTerrainReady();
		void onNavigateBack();
	}

	/**
	 * Set in onAttach only when the context implements TerrainHost, and cleared in onDetach.
	 */
	public TerrainHost host;
	public View rootView;
	public TerrainGLView terrainView;
	public AppSettings settings;

	/**
	 * A value of -1 means no id. onCreate requests the survey when surveyId is set, and otherwise
	 * the area when areaId is set.
	 */
	public long surveyId = -1;
	public long areaId = -1;
	public Survey survey;
	/**
	 * True from the moment a request is issued until its result arrives. It drives the loading
	 * panel and is saved, so a restored fragment sends a new request only when this is false.
	 */
	public boolean dataRequestPending = false;
	/**
	 * These flags are mirrored into the menu check states and the GL view. The menu handlers keep
	 * at least one of terrain, faces and contours switched on.
	 */
	public boolean showTerrain = true;
	public boolean showFaces = false;
	public boolean showContours = true;
	public boolean autoRotate = false;

	public static Survey3dTerrainFragment newInstance(Bundle arguments) {
		Survey3dTerrainFragment fragment = new Survey3dTerrainFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Every requester's results come through the shared engine listener, so comparing the tag
	 * drops results meant for other screens.
	 */
	public final DataManager.DataCallback dataListener = new DataManager.DataCallback() {
		@Override
		public void onSurveyLoaded(int status, SurveyUnit survey, Survey contents, String tag) {
			if(tag.equals("Survey3dTerrainFragment.RequestData")) setSurvey(contents);
		}

		@Override
		public void onAreaDetailsLoaded(SurveyPlan surveyPlan, String tag) {
			if(tag.equals("Survey3dTerrainFragment.RequestData")) setSurveyFromArea(surveyPlan);
		}
	};

	/**
	 * Passes on every rotation matrix; updateRotation ignores it unless auto-rotate is on and a
	 * view exists.
	 */
	public final OrientationSensorTracker.OrientationCallback sensorListener = new OrientationSensorTracker.OrientationCallback() {
		@Override
		public void onOrientationChanged(float leveledX, float leveledY, float leveledZ, float[] leveledValues, float[] originalValues, float[] rotationMatrix) {
			updateRotation(rotationMatrix);
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof TerrainHost) host = (TerrainHost)context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is kept across configuration changes, so onCreate and onDestroy, which add
		// and remove the listeners, do not run again then.
		setRetainInstance(true);

		if(MyApplication.gisEngine != null) MyApplication.gisEngine.addListener(dataListener);
		if(MyApplication.sensorTracker != null) MyApplication.sensorTracker.addListener(sensorListener);

		if(savedInstanceState == null) {
			surveyId = getArguments().getLong("surveyId", -1);
			areaId = getArguments().getLong("areaId", -1);
			if(MyApplication.gisEngine != null) {
				if(surveyId != -1) {
					MyApplication.gisEngine.requestSurveyTree("Survey3dTerrainFragment.RequestData", surveyId, true);
					dataRequestPending = true;
				}
				else if(areaId != -1) {
					MyApplication.gisEngine.requestAreaDetails("Survey3dTerrainFragment.RequestData", areaId, true, true, true, true, true);
					dataRequestPending = true;
				}
			}
		}
		else {
			// Each value falls back to the field's current value when the bundle lacks its key.
			surveyId = savedInstanceState.getLong("surveyId", surveyId);
			areaId = savedInstanceState.getLong("areaId", areaId);
			survey = savedInstanceState.getParcelable("dbSurvey");
			dataRequestPending = savedInstanceState.getBoolean("dataRequestPending", dataRequestPending);
			showTerrain = savedInstanceState.getBoolean("showTerrain", showTerrain);
			showFaces = savedInstanceState.getBoolean("showFaces", showFaces);
			showContours = savedInstanceState.getBoolean("showContours", showContours);
			autoRotate = savedInstanceState.getBoolean("autoRotate", autoRotate);
			// If the state was saved while a request was pending, no new request is sent here.
			// Otherwise the data is fetched again from the engine even when a survey was restored
			// from the bundle.
			if(!dataRequestPending && MyApplication.gisEngine != null) {
				if(surveyId != -1) {
					MyApplication.gisEngine.requestSurveyTree("Survey3dTerrainFragment.RequestData", surveyId, true);
					dataRequestPending = true;
				}
				else if(areaId != -1) {
					MyApplication.gisEngine.requestAreaDetails("Survey3dTerrainFragment.RequestData", areaId, true, true, true, true, true);
					dataRequestPending = true;
				}
			}
		}

		// The settings provide the units handed to the terrain view.
		settings = MapUtils.loadSettings(getActivity());
		// The transition classes used here exist only from API 21.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setEnterTransition(new Slide());
			setExitTransition(new Fade());
			setReenterTransition(new Fade());
			setReturnTransition(new Slide());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// An inflation failure is only logged and leaves rootView null; showLoading,
			// bindMenuListeners and refreshMenuState then return early.
			rootView = inflater.inflate(R.layout.survey_3dterrain, container, false);
		}
		catch (Exception e) {
			Log.e("MobileTopographerGIS", "Survey3dTerrainFragment.onCreateView(): " + e.getMessage());
		}

		// When the survey is already held, for example on a retained instance, the panel stays
		// hidden and onViewCreated renders it at once.
		showLoading(dataRequestPending);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// reloadTerrain needs the container from rootView. The menu must be inflated before
		// bindMenuListeners and refreshMenuState, because both look up its items.
		reloadTerrain();
		updateTitle();
		((Toolbar)getView().findViewById(R.id.TB_terrain)).setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isAdded()) host.onNavigateBack();
			}
		});
		((Toolbar)getView().findViewById(R.id.TB_terrain)).inflateMenu(R.menu.terrain_menu);
		if(host != null) host.onTerrainReady();
		// Gives the container the shared-element transition name used when entering this screen.
		ViewCompat.setTransitionName(view.findViewById(R.id.FL_container), "AreaReadingsContainer");
		bindMenuListeners();
		refreshMenuState();
	}

	@Override
	public void onResume() {
		// The GL view is paused and resumed together with the fragment. The sensor is started only
		// when auto-rotate is on.
		if(terrainView != null) {
			terrainView.onResume();
			if(autoRotate && MyApplication.sensorTracker != null) MyApplication.sensorTracker.start("Survey3dTerrainFragment");
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if(terrainView != null) {
			terrainView.onPause();
			// Stops the sensor whatever the auto-rotate flag is, so it does not run while the
			// fragment is paused.
			if(MyApplication.sensorTracker != null) MyApplication.sensorTracker.stop("Survey3dTerrainFragment");
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("surveyId", surveyId);
		outState.putLong("areaId", areaId);
		outState.putParcelable("dbSurvey", survey);
		outState.putBoolean("dataRequestPending", dataRequestPending);
		outState.putBoolean("showTerrain", showTerrain);
		outState.putBoolean("showFaces", showFaces);
		outState.putBoolean("showContours", showContours);
		outState.putBoolean("autoRotate", autoRotate);
	}

	@Override
	public void onDestroyView() {
		((FrameLayout)getView().findViewById(R.id.FL_container)).removeAllViews();
		terrainView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(MyApplication.gisEngine != null) MyApplication.gisEngine.removeListener(dataListener);
		if(MyApplication.sensorTracker != null) {
			MyApplication.sensorTracker.stop("Survey3dTerrainFragment");
			MyApplication.sensorTracker.removeListener(sensorListener);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		host = null;
	}

	public void showLoading(boolean show) {
		// The no-data text is hidden in both cases; only the loading panel follows the argument.
		if(rootView == null) return;
		rootView.findViewById(R.id.surveyterrain_TV_nodata).setVisibility(View.GONE);
		rootView.findViewById(R.id.surveyterrain_LL_loading).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public final void setSurvey(Survey dbSurvey) {
		survey = dbSurvey;
		// normalizeIds runs before the data reaches the terrain view.
		survey.normalizeIds();
		dataRequestPending = false;
		showLoading(false);
		reloadTerrain();
		updateTitle();
	}

	public final void setSurveyFromArea(SurveyPlan dbArea) {
		// Wraps the single area in a survey with id -1 that carries the area's label. Rendering
		// and the title then follow the same path as a full survey.
		survey = new Survey(new SurveyUnit(-1, dbArea.getArea().getLabel(), "", 0, 0, ""), null, null, null);
		survey.getAreas().add(dbArea);
		survey.normalizeIds();
		dataRequestPending = false;
		showLoading(false);
		reloadTerrain();
		updateTitle();
	}

	public final void reloadTerrain() {
		showTerrainData(survey);
	}

	public final void showTerrainData(Survey preview) {
		// Nothing is drawn until at least one area is present.
		if(preview == null || preview.countAreas() <= 0) return;
		// Walks the contour points of the first area without using them
		for(Object contour : ((SurveyPlan) preview.collectAllAreas().get(0)).getContours()) {
			ArrayList<ContourPoint> points = ((Contour2) contour).getPoints();
			for(ContourPoint point : points) {
			}
		}

		// An existing view just gets the new areas and keeps the display flags it already has.
		if(terrainView != null) {
			terrainView.setData(preview.collectAllAreas(), settings.units);
			return;
		}

		// The new view starts fully transparent. Its frame listener fades it in after the first
		// rendered frame and then removes itself, so the fade runs once.
		terrainView = new TerrainGLView(getContext(), preview.collectAllAreas(), settings.units);
		terrainView.setBackgroundResource(android.R.color.transparent);
		terrainView.setAlpha(0);
		// Puts the GL surface in the media overlay layer so it draws above the window content.
		terrainView.setZOrderMediaOverlay(true);
		((FrameLayout)rootView.findViewById(R.id.FL_container)).addView(terrainView);
		terrainView.getRenderer().setFrameListener(new TopographerRenderer.FrameListener() {
			@Override
			public void onFrame() {
				terrainView.animate().alpha(1);
				terrainView.getRenderer().clearFrameListener();
			}
		});
		// A newly built view takes the current flags, including any that were restored from saved
		// state.
		terrainView.setShowTerrain(showTerrain);
		terrainView.setShowFaces(showFaces);
		terrainView.setShowContours(showContours);
		terrainView.setAutoRotate(autoRotate);
	}

	public final void updateTitle() {
		// Without survey info there is no label, so the title stays unchanged.
		if(survey == null || survey.getSurveyInfo() == null) return;
		if(getView() != null) ((Toolbar)getView().findViewById(R.id.TB_terrain)).setTitle(survey.getSurveyInfo().getLabel());
	}

	public final void bindMenuListeners() {
		if(rootView == null) return;
		Menu menu = ((Toolbar)rootView.findViewById(R.id.TB_terrain)).getMenu();
		if(menu == null) return;

		// Each handler flips the item's checked state, which refreshMenuState keeps equal to the
		// matching field.
		menu.findItem(R.id.terrain_action_3dterrain).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if(!isAdded() || terrainView == null) return true;
				showTerrain = !item.isChecked();
				terrainView.setShowTerrain(showTerrain);
				// Example: with only terrain on, unchecking terrain would leave all three flags
				// false, so contours is switched back on. The faces and contours handlers restore
				// terrain instead.
				if(!showTerrain && !showContours && !showFaces) {
					showContours = true;
					terrainView.setShowContours(showContours);
				}
				refreshMenuState();
				return true;
			}
		});
		menu.findItem(R.id.terrain_action_faces).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if(!isAdded() || terrainView == null) return true;
				showFaces = !item.isChecked();
				terrainView.setShowFaces(showFaces);
				if(!showTerrain && !showContours && !showFaces) {
					showTerrain = true;
					terrainView.setShowTerrain(showTerrain);
				}
				refreshMenuState();
				return true;
			}
		});
		menu.findItem(R.id.terrain_action_contours).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if(!isAdded() || terrainView == null) return true;
				showContours = !item.isChecked();
				terrainView.setShowContours(showContours);
				if(!showTerrain && !showContours && !showFaces) {
					showTerrain = true;
					terrainView.setShowTerrain(showTerrain);
				}
				refreshMenuState();
				return true;
			}
		});
		menu.findItem(R.id.terrain_action_autorotate).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if(!isAdded() || terrainView == null) return true;
				autoRotate = !item.isChecked();
				// The sensor is started or stopped immediately, not left until the next resume.
				if(MyApplication.sensorTracker != null) {
					if(autoRotate) MyApplication.sensorTracker.start("Survey3dTerrainFragment");
					else MyApplication.sensorTracker.stop("Survey3dTerrainFragment");
				}
				terrainView.setAutoRotate(autoRotate);
				refreshMenuState();
				return true;
			}
		});
	}

	public final void refreshMenuState() {
		if(rootView == null) return;
		Menu menu = ((Toolbar)rootView.findViewById(R.id.TB_terrain)).getMenu();
		if(menu == null) return;

		MenuItem terrain = menu.findItem(R.id.terrain_action_3dterrain);
		MenuItem faces = menu.findItem(R.id.terrain_action_faces);
		MenuItem contours = menu.findItem(R.id.terrain_action_contours);
		MenuItem rotate = menu.findItem(R.id.terrain_action_autorotate);
		terrain.setChecked(showTerrain);
		faces.setChecked(showFaces);
		contours.setChecked(showContours);
		rotate.setChecked(autoRotate);
	}

	public final void updateRotation(float[] rotationMatrix) {
		// Matrices that arrive while auto-rotate is off, or while no view exists, are dropped.
		if(terrainView == null || !autoRotate) return;
		terrainView.updateRotation(rotationMatrix);
	}
}
