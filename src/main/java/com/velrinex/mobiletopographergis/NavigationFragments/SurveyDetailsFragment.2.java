/*
 * Shows one survey's details: five height-capped lists for subsurveys, entities, shapes, points
 * and areas, plus a toolbar, a floating survey button and a bottom bar of action buttons. The
 * fragment is the listener for many add, edit, choose and import dialogs; most of their results
 * only produce a confirming or cancelling toast, while an accepted import starts an ImportTask and
 * a finished GNSS point turns GNSS mode off and refreshes the button state. Several setup methods
 * read views through getView(), so they must run after the view exists, and runAfterFirstDraw
 * defers the map and list refresh until the bottom bar is about to draw. The host context becomes
 * the Callback when attached, and the survey field feeds both the list titles and the shape
 * lookup.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.velrinex.mobiletopographergis.CustomViews.ConstrainedHeightRecyclerView;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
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
import com.velrinex.mobiletopographergis.DialogFragments.EditShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetGnssPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectObjectFragment;
import com.velrinex.mobiletopographergis.MainActivity;
import java.io.File;
import java.util.ArrayList;
import unnamed.ActivityLauncher;
import unnamed.AbstractEntity;
import unnamed.Entity;
import unnamed.MapUtils;
import unnamed.ArItem;
import unnamed.Survey;
import unnamed.SurveyUnit;
import unnamed.PointGroupItem;
import unnamed.SlideTransition;
import unnamed.Point2;
import unnamed.TwoLineAdapter;
import unnamed.Shape;
import unnamed.ViewUtils;

/**
 * Each dialog reports back through one of these listener methods; the results are told apart by an
 * integer type, where 0 is the accepted case, and by a request tag that starts with TAG.
 */
public class SurveyDetailsFragment extends Fragment implements AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener,
		AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener,
		RemoveObjectFragment.ObjectRemoveListener, ChooseParentDialogFragment.ParentChooseListener, ChoosePositionDialogFragment.ChoosePositionListener,
		SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener,
		EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener,
		GetGnssPointFragment.GnssPointListener, GetImportParametersFragment.ImportParametersListener, WindowView.WindowViewListener {
	/**
	 * Used as the prefix of log messages and as the first dot-separated segment of dialog request
	 * tags, which onEditResult checks before acting on a result.
	 */
	public static final String				TAG						= "SurveyDetailsFragment";

	/**
	 * One recycler, adapter and layout manager per category; all fifteen stay null until
	 * populateLists creates them.
	 */
	public ConstrainedHeightRecyclerView	subsurveysRecycler, entitiesRecycler, shapesRecycler, pointsRecycler, areasRecycler;
	public TwoLineAdapter					subsurveysAdapter, entitiesAdapter, shapesAdapter, pointsAdapter, areasAdapter;
	public LinearLayoutManager				subsurveysLayoutManager, entitiesLayoutManager, shapesLayoutManager, pointsLayoutManager, areasLayoutManager;
	/**
	 * Source of the counts shown in the list titles; populateLists copes with null, but
	 * findMatchingEntry needs it set.
	 */
	public Survey							survey;

	/**
	 * Assigned in onAttach only when the host context implements Callback; otherwise it stays
	 * null.
	 */
	public Callback							listener;

	public long								selectedId				= -1;

	public SurveyUnit						currentSurvey			= null;

	/**
	 * Raw lists backing the five adapters; they are final so each adapter keeps the same instance,
	 * and their contents must be changed in place rather than replaced.
	 */
	public final ArrayList					subsurveyList			= new ArrayList<>();
	public final ArrayList					entityList				= new ArrayList<>();
	public final ArrayList					shapeList				= new ArrayList<>();
	public final ArrayList					pointList				= new ArrayList<>();
	public final ArrayList					areaList				= new ArrayList<>();

	/**
	 * File path where a captured photo is expected for request code 0; onActivityResult decodes it
	 * on success and deletes the file whether or not the capture succeeded.
	 */
	public String							currentPhotoPath		= null;
	/**
	 * Set by hideBottomBar even when there is no view, so it records the request rather than a
	 * confirmed on-screen state.
	 */
	public boolean							bottomBarHidden			= false;
	/**
	 * Remembered by showImportParentChooser so the import kind is still known when the parent
	 * chooser returns.
	 */
	public int								importType				= 0;

	public ActivityLauncher					filePicker				= null;

	/**
	 * Implemented by the hosting activity; onItemSelected receives the survey id when the toolbar
	 * navigation button is tapped.
	 */
	public interface Callback {
		void onClose();

		void onItemSelected(long id);
	}

	/**
	 * Pushes each visible bottom-bar button down by the bar's own height through translationY,
	 * which places it just below the bar's bottom edge; the flag is set even when there is no
	 * view.
	 */
	public final void hideBottomBar() {
		if (getView() != null) {
			// Read from the laid-out bar, so before the first layout this is 0 and the buttons do
			// not move; with a 56 px bar every visible button ends up at translationY 56.
			final int bottomBarHeight = getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_LL_bottombar).getHeight();
			final Animation slideDown = new TranslateAnimation(0, 0, 0, bottomBarHeight);
			slideDown.setFillAfter(true);
			slideDown.setDuration(0);

			// Only buttons that are VISIBLE are shifted; INVISIBLE or GONE buttons keep whatever
			// translation they had.
			if (getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_add).getVisibility() == View.VISIBLE) {
				getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_add).setTranslationY(bottomBarHeight);
			}
			if (getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_remove).getVisibility() == View.VISIBLE) {
				getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_remove).setTranslationY(bottomBarHeight);
			}
			if (getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_edit).getVisibility() == View.VISIBLE) {
				getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_edit).setTranslationY(bottomBarHeight);
			}
			if (getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_import).getVisibility() == View.VISIBLE) {
				getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_import).setTranslationY(bottomBarHeight);
			}
			if (getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_satellite).getVisibility() == View.VISIBLE) {
				getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_satellite).setTranslationY(bottomBarHeight);
			}
			if (getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_driveme).getVisibility() == View.VISIBLE) {
				getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_bb_driveme).setTranslationY(bottomBarHeight);
			}
		}
		bottomBarHidden = true;
	}

	/**
	 * Result code 0 means the point was added; any other value is reported as a cancelled add.
	 */
	@Override
	public void onPointResult(int resCode, Point2 point, AbstractEntity parent, String addPointRequest) {
		if (resCode == 0) {
			MapUtils.showToastText(N0(), com.velrinex.mobiletopographergis.R.drawable.point_icon2,
					getString(com.velrinex.mobiletopographergis.R.string.surveypointadded), 1);
		} else {
			MapUtils.showToastText(N0(), com.velrinex.mobiletopographergis.R.drawable.point_icon2,
					getString(com.velrinex.mobiletopographergis.R.string.surveyaddpointcancelled), 1);
		}
	}

	/**
	 * Pauses the activity's service if one is running, stores the import kind, then opens the
	 * parent chooser with the request tag TAG plus ".addImportEntityRequest".
	 */
	public final void showImportParentChooser(SurveyUnit startSurvey, int importType) {
		// The null activity check comes first so the cast to MainActivity is never attempted on
		// null.
		if (getActivity() != null && ((MainActivity) getActivity()).getService() != null) {
			((MainActivity) getActivity()).getService().pause();
		}
		this.importType = importType;
		ChooseParentDialogFragment.newInstance(startSurvey, 1, 0, false, TAG + ".addImportEntityRequest").O3(M0(), "ChooseParentDialogFragment");
	}

	/**
	 * Linear scan over every shape in the survey, returning the first group whose layer id equals
	 * the shape's id, or null when none does; the cast assumes every element is a PointGroupItem.
	 */
	public final PointGroupItem findMatchingEntry(Shape s) {
		for (PointGroupItem i : (ArrayList<PointGroupItem>) survey.collectAllShapes()) {
			if (i.getLayer().getId() == s.getId()) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Type 0 starts an ImportTask with the three URIs in the order geometry, data, pictures; any
	 * other type only shows the cancellation toast.
	 */
	@Override
	public void onImportResult(int type, Uri geometryUri, Uri dataUri, Uri picturesUri, int startRow, String delimiter, boolean hasHeader, int epsg,
			int[] columns, ArrayList names, Bundle params, String tag) {
		if (type == 0) {
			new ImportTask(startRow, delimiter, epsg, columns, hasHeader, names, params, tag).execute(new Uri[] { geometryUri, dataUri, picturesUri });
		} else {
			MapUtils.showToastResource(N0(), com.velrinex.mobiletopographergis.R.drawable.ic_import,
					com.velrinex.mobiletopographergis.R.string.surveyimportcancelled, 1);
		}
	}

	/**
	 * Tags are split on a literal dot; the backslashes are needed because split takes a regex, and
	 * an unescaped dot would match every character and yield an empty array.
	 */
	@Override
	public void onEditResult(int type, SurveyUnit survey, Entity entity, Shape shape, Point2 point, int requestCode, String tag) {
		final String[] parts = tag.split("\\.");
		// Tags without a dot or with another owner's prefix are ignored;
		// "SurveyDetailsFragment.EditPoint" passes and gives mTag "EditPoint", while for "a.b.c"
		// only the second segment is used.
		if (parts.length < 2 || !parts[0].equals(TAG)) {
			return;
		}
		final String mTag = parts[1];
		// A second segment that matches neither case falls through the switch and does nothing.
		switch (mTag) {
			case "EditPoint":
				if (type == 0) {
					MapUtils.showToastText(N0(), com.velrinex.mobiletopographergis.R.drawable.point_icon2,
							getString(com.velrinex.mobiletopographergis.R.string.pointupdated), 1);
				} else {
					MapUtils.showToastText(N0(), com.velrinex.mobiletopographergis.R.drawable.point_icon2,
							getString(com.velrinex.mobiletopographergis.R.string.pointupdatecancelled), 1);

				}

				break;
			// Both outcomes call setGnssModeActive(false) and then refreshFabState, so GNSS mode
			// is left whether the point was kept or cancelled.
			case "NewGNSSPointDetails":
				if (type == 0) {
					MapUtils.showToastText(N0(), com.velrinex.mobiletopographergis.R.drawable.point_icon2,
							getString(com.velrinex.mobiletopographergis.R.string.newgnsspointadded), 1);
				} else {
					MapUtils.showToastText(N0(), com.velrinex.mobiletopographergis.R.drawable.point_icon2,
							getString(com.velrinex.mobiletopographergis.R.string.newgnsspointcancelled), 1);
				}
				setGnssModeActive(false);
				refreshFabState();
				break;
		}
	}

	/**
	 * Registers a one-shot pre-draw listener on the bottom bar that refreshes the map and then the
	 * lists once the view is about to draw; getView() must be non-null when this is called.
	 */
	public final void runAfterFirstDraw() {
		final ViewTreeObserver obs = getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_LL_bottombar).getViewTreeObserver();
		obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (getView() != null) {
					// The listener removes itself before refreshing so the work runs once;
					// pre-draw listeners fire on every draw pass, so leaving it registered would
					// repeat both refreshes each frame.
					getView().findViewById(com.velrinex.mobiletopographergis.R.id.details_LL_bottombar).getViewTreeObserver()
							.removeOnPreDrawListener(this);
					refreshMap(SurveyDetailsFragment.this);
					refreshList(SurveyDetailsFragment.this);
				}
				// Returning true lets the pending draw go ahead; if the view was null the listener
				// stays registered and retries on the next pass.
				return true;
			}
		});
	}

	/**
	 * Result type 0 means the area was added; any other value is reported as a cancelled add.
	 */
	@Override
	public void onAddResult(int resultType, ArItem area, AbstractEntity parent, String tag) {
		if (resultType == 0) {
			MapUtils.showToastText(N0(), com.velrinex.mobiletopographergis.R.drawable.contours,
					getString(com.velrinex.mobiletopographergis.R.string.surveyareaadded), 1);
		} else {
			MapUtils.showToastText(N0(), com.velrinex.mobiletopographergis.R.drawable.contours,
					getString(com.velrinex.mobiletopographergis.R.string.surveyaddareacancelled), 1);
		}
	}

	/**
	 * Applies a slide, a fade, a fade and a slide, in that order, only on API 21 or later, because
	 * android.transition.Fade does not exist on earlier versions.
	 */
	public final void setupTransitions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			p3(new SlideTransition());
			e3(new Fade());
			f3(new Fade());
			r3(new SlideTransition());
		}
	}

	/**
	 * Enables the survey icon button and routes its clicks to dispatchFabClick with this fragment
	 * and the tapped view; does nothing when there is no view.
	 */
	public final void setupFabIcon() {
		if (getView() == null) {
			return;
		}
		getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_FABsurveyicon).setEnabled(true);
		getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_FABsurveyicon).setClickable(true);
		getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_FABsurveyicon).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dispatchFabClick(SurveyDetailsFragment.this, v);
			}
		});

	}

	/**
	 * Inflates the details menu into the header toolbar and wires the navigation button; does
	 * nothing when there is no view.
	 */
	public final void setupToolbar() {

		if (getView() == null) {
			return;
		}

		((Toolbar) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_TBsurveyheader))
				.x(com.velrinex.mobiletopographergis.R.menu.details_menu);
		((Toolbar) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_TBsurveyheader))
				.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click is dropped unless the first check passes and getCallbacks
						// returns a callback, so a tap during detach or without a Callback host
						// does nothing.
						if (!I1() || getCallbacks(SurveyDetailsFragment.this) == null) {
							return;
						}
						// Reports the shown survey's id, read through
						// getSurvey(this).getSurveyInfo().
						getCallbacks(SurveyDetailsFragment.this).onItemSelected(getSurvey(SurveyDetailsFragment.this).getSurveyInfo().getId());
					}
				});

	}

	/**
	 * Result type 0 means the shape was added; any other value is reported as a cancelled add.
	 */
	@Override
	public void onDialogResult(int type, Shape shape, AbstractEntity parent, String tag) {
		if (type == 0) {
			MapUtils.showToastText(N0(), com.velrinex.mobiletopographergis.R.drawable.shape_icon,
					getString(com.velrinex.mobiletopographergis.R.string.surveyshapeadded), 1);
		} else {
			MapUtils.showToastText(N0(), com.velrinex.mobiletopographergis.R.drawable.shape_icon,
					getString(com.velrinex.mobiletopographergis.R.string.surveyaddshapecancelled), 1);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 0: photo taken into currentPhotoPath, 1: picture chosen by its content Uri
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				// Decoded with a 512 by 512 target before updateSurveyPhoto, and this must happen
				// before the file is deleted below.
				final Bitmap bitmap = MapUtils.decodeScaledBitmap(currentPhotoPath, 512, 512);
				updateSurveyPhoto(bitmap);
			}
			// Deletion also runs when the capture was cancelled, so no temporary photo file is
			// left behind; a failure is only logged.
			if (currentPhotoPath != null) {
				try {
					final File file = new File(currentPhotoPath);
					file.delete();
				} catch (final Exception e) {
					Log.e("MobileTopographerGIS", TAG + ".onActivityResult(): " + e.getMessage());
				}

			}

		} else if (requestCode == 1) {
			// A picked image is used only when the result is OK and both the Intent and its data
			// Uri are present; otherwise the photo is left unchanged.
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				final Uri uri = data.getData();
				final Bitmap bitmap = MapUtils.decodeSampledBitmapFromUri(N0(), uri, 512, 512);
				updateSurveyPhoto(bitmap);
			}
		}
	}

	/**
	 * Gives the icon the transition name "Icon" so a shared-element transition can match it, and
	 * enables CHANGING animations on the scroll container so children that change size animate;
	 * the container is found through getView(), so the view must already be set and the layout
	 * must declare a LayoutTransition.
	 */
	public final void bindViews(View v) {
		ViewUtils.setTransitionName(v.findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_IVicon), "Icon");
		((LinearLayout) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_LLscrollcontainer)).getLayoutTransition()
				.enableTransitionType(LayoutTransition.CHANGING);
	}

	/**
	 * Builds the five lists, each capped at two fifths of the screen height with a vertical layout
	 * manager and an adapter over its backing list, then sets each window title to the label, a
	 * colon and the total count, followed by three spaces and the direct count in parentheses only
	 * when that is non-zero; 12 points with 3 direct gives "label: 12   (3)", and with no survey
	 * only "label: " is shown. Finally the fragment becomes the listener of all five windows.
	 */
	public final void populateLists() {
		if (getView() == null) {
			return;
		}
		final Point size = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);

		// Multiplies before dividing to keep integer precision; on a 1920 px tall display the cap
		// is 1920 * 2 / 5 = 768 px.
		final int listHeight = size.y * 2 / 5;

		subsurveysRecycler = getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_RVsubsurveys);
		// Fixed size tells the recycler that adapter changes do not alter its own dimensions,
		// which fits here because its height is capped separately.
		subsurveysRecycler.setHasFixedSize(true);
		subsurveysRecycler.setConstrainedHeight(listHeight);
		subsurveysLayoutManager = new LinearLayoutManager(N0());
		subsurveysLayoutManager.D2(LinearLayoutManager.VERTICAL);
		subsurveysRecycler.setLayoutManager(subsurveysLayoutManager);
		subsurveysAdapter = new TwoLineAdapter(N0(), subsurveyList);
		subsurveysRecycler.setAdapter(subsurveysAdapter);
		// Nested scrolling lets a list cooperate with the scroll container it sits in.
		subsurveysRecycler.setNestedScrollingEnabled(true);

		entitiesRecycler = getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_RVentities);
		entitiesRecycler.setHasFixedSize(true);
		entitiesRecycler.setConstrainedHeight(listHeight);
		entitiesLayoutManager = new LinearLayoutManager(N0());
		entitiesLayoutManager.D2(LinearLayoutManager.VERTICAL);
		entitiesRecycler.setLayoutManager(entitiesLayoutManager);
		entitiesAdapter = new TwoLineAdapter(N0(), entityList);
		entitiesRecycler.setAdapter(entitiesAdapter);
		entitiesRecycler.setNestedScrollingEnabled(true);

		shapesRecycler = getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_RVshapes);
		shapesRecycler.setHasFixedSize(true);
		shapesRecycler.setConstrainedHeight(listHeight);
		shapesLayoutManager = new LinearLayoutManager(N0());
		shapesLayoutManager.D2(LinearLayoutManager.VERTICAL);
		shapesRecycler.setLayoutManager(shapesLayoutManager);
		shapesAdapter = new TwoLineAdapter(N0(), shapeList);
		shapesRecycler.setAdapter(shapesAdapter);
		shapesRecycler.setNestedScrollingEnabled(true);

		pointsRecycler = getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_RVpoints);
		pointsRecycler.setHasFixedSize(true);
		pointsRecycler.setConstrainedHeight(listHeight);
		pointsLayoutManager = new LinearLayoutManager(N0());
		pointsLayoutManager.D2(LinearLayoutManager.VERTICAL);
		pointsRecycler.setLayoutManager(pointsLayoutManager);
		pointsAdapter = new TwoLineAdapter(N0(), pointList);
		pointsRecycler.setAdapter(pointsAdapter);
		pointsRecycler.setNestedScrollingEnabled(true);

		areasRecycler = getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_RVareas);
		areasRecycler.setHasFixedSize(true);
		areasRecycler.setConstrainedHeight(listHeight);
		areasLayoutManager = new LinearLayoutManager(N0());
		areasLayoutManager.D2(LinearLayoutManager.VERTICAL);
		areasRecycler.setLayoutManager(areasLayoutManager);
		areasAdapter = new TwoLineAdapter(N0(), areaList);
		areasRecycler.setAdapter(areasAdapter);
		areasRecycler.setNestedScrollingEnabled(true);

		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVsubsurveys))
				.setTitle((j1().getString(com.velrinex.mobiletopographergis.R.string.subsurveys) + ": " + (survey != null
						? "" + survey.countSubsurveysDeep() + (survey.countSubsurveys() == 0 ? "" : "   (" + survey.countSubsurveys() + ")") : "")));
		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVentities))
				.setTitle((j1().getString(com.velrinex.mobiletopographergis.R.string.entities) + ": " + (survey != null
						? "" + survey.countEntities() + (survey.countOwnEntities() == 0 ? "" : "   (" + survey.countOwnEntities() + ")") : "")));
		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVshapes))
				.setTitle((j1().getString(com.velrinex.mobiletopographergis.R.string.shapes) + ": " + (survey != null
						? "" + survey.countShapes() + (survey.countOwnShapes() == 0 ? "" : "   (" + survey.countOwnShapes() + ")") : "")));
		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVpoints))
				.setTitle((j1().getString(com.velrinex.mobiletopographergis.R.string.points) + ": " + (survey != null
						? "" + survey.countPoints() + (survey.countOwnPoints() == 0 ? "" : "   (" + survey.countOwnPoints() + ")") : "")));
		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVareas))
				.setTitle((j1().getString(com.velrinex.mobiletopographergis.R.string.contours_areas) + ": " + (survey != null
						? ("" + survey.countAreas() + (survey.countOwnAreas() == 0 ? "" : "   (" + survey.countOwnAreas() + ")")) : "")));

		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVsubsurveys)).setWindowViewListener(this);
		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVentities)).setWindowViewListener(this);
		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVshapes)).setWindowViewListener(this);
		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVpoints)).setWindowViewListener(this);
		((WindowView) getView().findViewById(com.velrinex.mobiletopographergis.R.id.survey_details_WVareas)).setWindowViewListener(this);

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Hosts that do not implement Callback leave the listener unchanged, which is null unless
		// it was assigned earlier.
		if (context instanceof Callback) {
			listener = (Callback) context;
		}
	}
}
