/*
 * Collects one point for a shape and hands the request to MyApplication.gisEngine; the point is
 * either typed in on a "new" tab or picked from a tree of existing points on a second tab, to be
 * linked or fully copied. onCreate reads the newInstance arguments, loads projection settings,
 * registers controllerListener and asks the engine for candidate points and the shape's points.
 * Each reply comes back through that listener and is used only when its tag equals
 * contentDescriptor. The dialog's views exist only once it is shown, so onShow wires them through
 * the setup methods. Coordinate edits flow through the shared FullPoint in coordinate: focus
 * listeners write edits into it and populateFields rewrites every field from it. Success, failure
 * and cancel are reported to the Host parent fragment, and the dialog is then dismissed.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import androidx.core.content.ContextCompat;
import android.widget.PopupMenu;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewpager.widget.ViewPager;

import com.velrinex.mobiletopographergis.CustomViews.CGSButtonView;
import com.velrinex.mobiletopographergis.CustomViews.CandidateObjectView;
import com.velrinex.mobiletopographergis.CustomViews.TextFadeView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;

import unnamed.AbstractEntity;
import unnamed.AppSettings;
import unnamed.BitmapUtils;

import unnamed.FullPoint;
import unnamed.DataManager;
import unnamed.DialogAction;
import unnamed.DmsConverter;
import unnamed.DrawableResources;
import unnamed.Entity;
import unnamed.Feature;
import unnamed.MapUtils;
import androidx.viewpager.widget.PagerAdapter;
import unnamed.Point2;
import unnamed.PointGroupItem;
import unnamed.Shape;
import unnamed.ShapePoint;
import unnamed.ShapePointLink;
import unnamed.Survey;
import unnamed.SurveyUnit;
import unnamed.TreeNodeRecord;

/**
 * Dialog for adding a point to a shape, either as a new point or from an existing one.
 */
public class AddPointFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener, ChoosePositionDialogFragment.ChoosePositionListener {
    /**
     * Survey the caller came from; it is passed back to the host by the Back button and by a tap
     * on the parent header, so the host can return to choosing.
     */
    private SurveyUnit survey;
    /**
     * Candidate tree exactly as the last onCandidatePointsLoaded reply delivered it;
     * refreshCandidates rebuilds candidates from it with new Survey(sourceTree) before any pruning
     * is applied.
     */
    private Survey sourceTree;
    /**
     * The target shape's points, set by onShapePointsLoaded; showPositionChooser hands it to the
     * position chooser, so the chooser has nothing to list before that reply arrives.
     */
    private PointGroupItem candidateGroup;
    private Shape shape;
    /**
     * Tag sent with every engine request and compared in every engine callback, so this dialog
     * reacts only to replies to its own requests; it is also handed to the host with each result.
     */
    private String contentDescriptor = "AddPointFragment";

    /**
     * Set in onAttach only when the parent fragment implements Host and cleared in onDetach; every
     * call through it is guarded by a null check, so results are dropped while no host is
     * attached.
     */
    private Host host;
    /**
     * The AlertDialog built in onCreateDialog; nearly all view lookups go through it, and methods
     * that can run before it exists check it for null first.
     */
    private AlertDialog dialog;
    // 0: new point, otherwise an existing point is linked or copied
    private int addType = 0;
    // 0: link, 2: full copy
    private int copyLinkType = 0;
    /**
     * Index in the shape at which the point is inserted; -1 until onShapePointsLoaded sets it to
     * the shape's point count or the position chooser returns a value.
     */
    private int position = -1;
    /**
     * Tree actually shown in the existing-point list; refreshCandidates rebuilds it, pruned in
     * link mode and left whole in full-copy mode.
     */
    private Survey candidates;
    /**
     * Page shown by the pager, 0 for the new-point page and 1 for the existing-point page; the OK
     * button is shown only for 0.
     */
    private int selectedTab = 0;
    /**
     * True shows latitude and longitude as single decimal fields, false shows degree/minute/second
     * fields; tapping the lat or lon label flips it.
     */
    private boolean decimal = true;

    /**
     * Field texts captured in onSaveInstanceState, read back in onCreate and written into the
     * fields by setupNewFields; a null value leaves that field as the layout inflated it.
     */
    private String pointLabelValue = null;
    private String pointNotesValue = null;
    private String pointLatValue = null;
    private String pointLatDegValue = null;
    private String pointLatMinValue = null;
    private String pointLatSecValue = null;
    private String pointLonValue = null;
    private String pointLonDegValue = null;
    private String pointLonMinValue = null;
    private String pointLonSecValue = null;
    private String pointAltValue = null;
    private String pointHeightValue = null;
    private String pointGxValue = null;
    private String pointGzoneValue = null;
    private String pointGnsValue = null;
    private String pointGyValue = null;
    private String pointGzValue = null;

    /**
     * Value each coordinate field held when it gained focus. When it loses focus the coordinate is
     * recomputed only if the parsed text differs from this value, so tabbing through untouched
     * fields does not rewrite the point.
     */
    private double prevLat;
    private int prevLatDeg;
    private int prevLatMin;
    private double prevLatSec;
    private double prevLon;
    private int prevLonDeg;
    private int prevLonMin;
    private double prevLonSec;
    private double prevAlt;
    private double prevHeight;
    private double prevGx;
    private double prevGy;
    private double prevGz;
    private int prevGzone;
    private String prevGns;


    /**
     * Settings loaded by MapUtils.loadSettings; crsCode drives conversions, units applies to
     * altitude and height, unitsEnz applies to the grid x/y/z fields.
     */
    private AppSettings projection;

    // Coordinate being edited; checked for out-of-bounds values before saving
    private final FullPoint coordinate = new FullPoint();
    /**
     * Coordinate system the fields display: 4326 shows latitude, longitude and altitude with the
     * WGS84 label, any other value shows grid x, y, z, zone and hemisphere. The CGS button
     * alternates it between 4326 and projection.crsCode.
     */
    private int cgs = 4326;

    /**
     * When invoked it reloads the settings first, because updateConversion reads the new crsCode
     * from them, then refreshes buttons and coordinate views so unit labels match the new
     * settings.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            setProjection(MapUtils.loadSettings(getContext()));
            getCoordinate().updateConversion(getProjection().crsCode);
            updateDialogButtons();
            updateCgsButton();
        }
    };

    /**
     * Contract with the parent fragment. onSurveyPicked sends the user back to survey selection;
     * onPointResult gets 0 with the point and link on success, or -1 with nulls on cancel or
     * failure.
     */
    public interface Host {
        void onSurveyPicked(SurveyUnit survey, String callerDescriptor);
        void onPointResult(int resultCode, Point2 output, AbstractEntity outParams, String callerDescriptor);
    }

	/**
	 * Supplies the two pager pages, the new-point form and the existing-point list; TabLayout
	 * takes its tab titles from getPageTitle through setupWithViewPager.
	 */
	public class TabsAdapter extends PagerAdapter {

		/**
		 * Titles for the two tabs; null for any other index, which getCount never produces.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.newstring);
				case 1:
					return getString(R.string.existing);
				default:
					return null;
			}
		}

		/**
		 * Inflates with attachToRoot false and then adds the page itself, so the returned key is
		 * the page view, which is what isViewFromObject compares. Only 0 and 1 occur because
		 * getCount is 2.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			ViewGroup layout = null;

			switch (position) {
				case 0:
					layout = (ViewGroup) inflater.inflate(R.layout.point_add_new, container, false);
					break;
				case 1:
					layout = (ViewGroup) inflater.inflate(R.layout.point_add_existing, container, false);
					break;
			}

			container.addView(layout);
			return layout;
		}

		/**
		 * Removes the page view that instantiateItem added; the object is that view because
		 * instantiateItem returned it as the key.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			return v == o;
		}
	}

    /**
     * Builds the fragment with its arguments in a Bundle so they survive recreation; onCreate
     * reads the same keys. addType 0 means a new point; copyType 0 means link, 2 means full copy.
     */
    public static AddPointFragment newInstance(SurveyUnit callersSurvey, Shape curShape, int addType, int copyType, String callerDescriptor) {
        AddPointFragment f = new AddPointFragment();

        Bundle args = new Bundle();
        args.putParcelable("callingSurvey", callersSurvey);
        args.putParcelable("shape", curShape);
        args.putInt("addType", addType);
        args.putInt("copyLinkType", copyType);

        args.putString("contentDescriptor", callerDescriptor);
        f.setArguments(args);

        return f;
    }

    /**
     * A new dialog is built unless the field holds one that is still showing. In that case the
     * same dialog instance is returned, together with the views and listeners already attached to it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A retained fragment may be asked for a dialog again; one that is still showing is
        // returned as is, keeping its wired views and listeners.
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.point_icon);
            builder.setTitle(getContext().getResources().getString(R.string.add_point));
            builder.setView(R.layout.point_add);
            // The null listener here is replaced in onShow by a direct click listener on the
            // button, which keeps the dialog open when savePoint rejects the input.
            builder.setPositiveButton(R.string.ok, null);
            // Cancel reports -1 with no point, so the host can tell a cancel from a created point.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (host != null) {
                        host.onPointResult(-1, null, null, getDescriptor());
                    }
                }
            });
            // Back returns the caller's survey so the host can show survey selection again.
            builder.setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (host != null) {
                        host.onSurveyPicked(getSurvey(), getDescriptor());
                    }
                }
            });

            dialog = builder.create();
            // Taps outside the dialog do not close it, so typed coordinates are not lost by a
            // stray touch.
            dialog.setCanceledOnTouchOutside(false);

            // onShow does the view wiring, because the buttons and layout views exist only once
            // the dialog is shown.
            dialog.setOnShowListener(this);

            // Clears the candidate list's listener when the dialog goes away, so a late selection
            // cannot send a link or copy request.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (getAlertDialog() != null && getAlertDialog().findViewById(R.id.point_add_existing_COlist) != null) {
                        ((CandidateObjectView) getAlertDialog().findViewById(R.id.point_add_existing_COlist)).clearListener();
                    }
                }
            });
        }

        return dialog;
    }

    /**
     * Request code 0 comes from takePhoto and decodes the file at lastImagePath scaled to 200 by
     * 200; code 1 comes from pickImage and decodes the returned content Uri. Any result other than
     * RESULT_OK leaves the current photo as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    setPhoto(MapUtils.decodeScaledBitmap(lastImagePath, 200, 200));
                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Get the Image from data
                    if (data != null && data.getData() != null) {
                        Uri selectedImage = data.getData();
                        setPhoto(MapUtils.decodeSampledBitmapFromUri(getContext(), selectedImage, 200, 200));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only a parent fragment can act as the host; an Activity implementing Host is not picked up
     * here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getParentFragment() instanceof Host) {
            host = (Host) getParentFragment();
        }
    }

    /**
     * Absolute path of the temp file the camera writes to; it is saved in instance state so the
     * camera result can still be decoded after the fragment is restored.
     */
    private String lastImagePath = null;
    /**
     * Bitmap attached to a new point by savePoint; null means no photo, even while setPhoto shows
     * a placeholder image.
     */
    private Bitmap photo = null;

    /**
     * Fresh creation reads the newInstance arguments. A restore reads the saved bundle instead,
     * and survey and shape are not in it, so they come from the arguments there too.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields that are not written to the bundle, such as
        // sourceTree, candidates, photo and coordinate, across configuration changes.
        setRetainInstance(true);

        // Fresh start: only the newInstance arguments exist, so the remaining fields keep their
        // declared defaults.
        if (savedInstanceState == null) {
            survey = getArguments().getParcelable("callingSurvey");
            shape = getArguments().getParcelable("shape");
            addType = getArguments().getInt("addType", addType);
            copyLinkType = getArguments().getInt("copyLinkType", copyLinkType);
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);

        } else {
            // Restore from savedInstanceState
            survey = getArguments().getParcelable("callingSurvey");
            shape = getArguments().getParcelable("shape");
            // Each get falls back to the current field value, so a key missing from the bundle
            // leaves the default untouched.
            addType = savedInstanceState.getInt("addType", addType);
            copyLinkType = savedInstanceState.getInt("copyLinkType", copyLinkType);
            position = savedInstanceState.getInt("position", position);
            selectedTab = savedInstanceState.getInt("selectedTab", selectedTab);
            decimal = savedInstanceState.getBoolean("decimal", decimal);
            cgs = savedInstanceState.getInt("cgs", cgs);
            lastImagePath = savedInstanceState.getString("lastPhotoPath", lastImagePath);

            prevLat = savedInstanceState.getDouble("previous_ETlat", prevLat);
            prevLatDeg = savedInstanceState.getInt("previous_ETlatdeg", prevLatDeg);
            prevLatMin = savedInstanceState.getInt("previous_ETlatmin", prevLatMin);
            prevLatSec = savedInstanceState.getDouble("previous_ETlatsec", prevLatSec);
            prevLon = savedInstanceState.getDouble("previous_ETlon", prevLon);
            prevLonDeg = savedInstanceState.getInt("previous_ETlondeg", prevLonDeg);
            prevLonMin = savedInstanceState.getInt("previous_ETlonmin", prevLonMin);
            prevLonSec = savedInstanceState.getDouble("previous_ETlonsec", prevLonSec);
            prevAlt = savedInstanceState.getDouble("previous_ETalt", prevAlt);
            prevHeight = savedInstanceState.getDouble("previous_ETheight", prevHeight);
            prevGx = savedInstanceState.getDouble("previous_ETgx", prevGx);
            prevGy = savedInstanceState.getDouble("previous_ETgy", prevGy);
            prevGz = savedInstanceState.getDouble("previous_ETgz", prevGz);
            prevGzone = savedInstanceState.getInt("previous_ETgzone", prevGzone);
            prevGns = savedInstanceState.getString("previous_ETgns", prevGns);

            pointLabelValue = savedInstanceState.getString("pointLabel", pointLabelValue);
            pointNotesValue = savedInstanceState.getString("pointNotes", pointNotesValue);
            pointLatValue = savedInstanceState.getString("pointLat", pointLatValue);
            pointLatDegValue = savedInstanceState.getString("pointLatdeg", pointLatDegValue);
            pointLatMinValue = savedInstanceState.getString("pointLatmin", pointLatMinValue);
            pointLatSecValue = savedInstanceState.getString("pointLatsec", pointLatSecValue);
            pointLonValue = savedInstanceState.getString("pointLon", pointLonValue);
            pointLonDegValue = savedInstanceState.getString("pointLondeg", pointLonDegValue);
            pointLonMinValue = savedInstanceState.getString("pointLonmin", pointLonMinValue);
            pointLonSecValue = savedInstanceState.getString("pointLonsec", pointLonSecValue);
            pointAltValue = savedInstanceState.getString("pointAlt", pointAltValue);
            pointHeightValue = savedInstanceState.getString("pointHeight", pointHeightValue);
            pointGxValue = savedInstanceState.getString("pointGx", pointGxValue);
            pointGzoneValue = savedInstanceState.getString("pointGzone", pointGzoneValue);
            pointGnsValue = savedInstanceState.getString("pointGns", pointGnsValue);
            pointGyValue = savedInstanceState.getString("pointGy", pointGyValue);
            pointGzValue = savedInstanceState.getString("pointGz", pointGzValue);

            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
        }

        // Everything below needs the shape, since its id is sent with the engine requests, so
        // without one the dialog is closed at once.
        if (shape == null) {
            dismiss();

        } else {
            // Settings must be loaded before updateConversion, which reads crsCode from them.
            setProjection(MapUtils.loadSettings(getContext()));
            getCoordinate().updateConversion(getProjection().crsCode);

            // On a first creation dialog is still null here and both calls do nothing; they take
            // effect when a retained instance already holds a dialog.
            updateCgsButton();
            updateDialogButtons();

            // Registered before notifyShapeChanged sends its requests, so replies find the
            // listener; onDestroy removes it again.
            if (MyApplication.gisEngine != null) {
                MyApplication.gisEngine.addListener(controllerListener);
            }

            // Requests the candidate tree and the shape's points; the replies fill candidates,
            // candidateGroup and position.
            notifyShapeChanged();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the engine stops calling back into a
        // destroyed fragment.
        super.onDestroy();

        if (MyApplication.gisEngine != null) {
            MyApplication.gisEngine.removeListener(controllerListener);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keep a retained dialog from being dismissed along with the view
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later callbacks see a null host and skip reporting results.
        host = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Detaches the candidate list listener before the base class handles the dismissal, so a
        // list tap cannot start a request after close.
        if (getAlertDialog() != null && getAlertDialog().findViewById(R.id.point_add_existing_COlist) != null) {
            ((CandidateObjectView) getAlertDialog().findViewById(R.id.point_add_existing_COlist)).clearListener();
        }
        super.onDismiss(dialog);
    }

    /**
     * Does nothing until candidates have arrived. Link mode (0) prunes hidden items out of the
     * rebuilt tree; full-copy mode (2) shows the tree unpruned.
     */
    private void refreshCandidates() {
        if (sourceTree != null) {
            candidates = new Survey(sourceTree);
            if (getCopyLinkType() == 0) {
                pruneTree(candidates);
            }
        }
    }

    /**
     * Engine callbacks; each one first compares the tag with contentDescriptor and ignores replies
     * meant for other requesters.
     */
    private final DataManager.DataCallback controllerListener = new DataManager.DataCallback() {
        @Override
        public void onPointAdded(int status, Point2 point, ShapePointLink link, String tag) {
            if (tag.equals(getDescriptor())) {
                if (status == 0) {
                    if (getPointHost() != null) {
                        getPointHost().onPointResult(0, point, link, getDescriptor());
                    }

                    getAlertDialog().dismiss();

                } else {
                    if (getPointHost() != null) {
                        getPointHost().onPointResult(-1, null, null, getDescriptor());
                    }
                    getAlertDialog().dismiss();
                }
            }
        }

        @Override
        public void onPointCreated(int status, Point2 point, ShapePointLink link, String tag) {
            if (tag.equals(getDescriptor())) {
                if (status == 0) {
                    if (getPointHost() != null) {
                        getPointHost().onPointResult(0, point, link, getDescriptor());
                    }
                    getAlertDialog().dismiss();

                } else {
                    if (getPointHost() != null) {
                        getPointHost().onPointResult(-1, null, null, getDescriptor());
                    }
                    getAlertDialog().dismiss();
                }
            }
        }

        @Override
        public void onShapePointsLoaded(int status, Shape shape, PointGroupItem pointGroupItem, String tag) {
            if (tag.equals(getDescriptor())) {
                if (status == 0) {
                    setCandidateGroup((PointGroupItem) pointGroupItem);
                    position = getCandidateGroup().getNumPoints();
                    refreshHeader();
                }
            }
        }

        @Override
        public void onCandidatePointsLoaded(Survey candidates, String tag) {
            if (tag.equals(getDescriptor())) {
                if (candidates != null) {
                    sourceTree = candidates;

                    refreshCandidates();

                    if (getAlertDialog() != null && getAlertDialog().findViewById(R.id.point_add_existing_COlist) != null) {
                        ((CandidateObjectView) getAlertDialog().findViewById(R.id.point_add_existing_COlist)).setData(getCandidates());
                    }
                }
            }
        }
    };

    /**
     * Shows either the geodetic rows (cgs 4326) or the grid rows (any other cgs). Within the
     * geodetic rows, decimal picks the decimal or degree/minute/second row for latitude and
     * longitude; within the grid rows, zone and hemisphere appear only when the coordinate has
     * them. Unit labels are refreshed from the settings on every call.
     */
    private void updateCoordinateViews(){
        if (dialog != null) {
            // The lat and lon labels double as the decimal/DMS toggle, so they are clickable only
            // while latitude and longitude are on screen.
            dialog.findViewById(R.id.point_add_new_TVlat).setClickable(cgs == 4326);
            dialog.findViewById(R.id.point_add_new_IV_lat).setVisibility((cgs == 4326) ? View.VISIBLE : View.GONE);
            ((TextView)dialog.findViewById(R.id.point_add_new_TVlat))
                    .setText((cgs == 4326) ? R.string.lat : R.string.x);

            // Both latitude rows are hidden when cgs is not 4326, whatever decimal says.
            dialog.findViewById(R.id.point_add_new_LL_ETlatdec)
                    .setVisibility((cgs == 4326 && decimal ? View.VISIBLE : View.GONE));
            dialog.findViewById(R.id.point_add_new_LL_ETlatsex)
                    .setVisibility((cgs == 4326 && !decimal ? View.VISIBLE : View.GONE));

            dialog.findViewById(R.id.point_add_new_TVlon).setClickable(cgs == 4326);
            dialog.findViewById(R.id.point_add_new_IV_lon).setVisibility((cgs == 4326) ? View.VISIBLE : View.GONE);
            ((TextView)dialog.findViewById(R.id.point_add_new_TVlon))
                    .setText((cgs == 4326) ? R.string.lon : R.string.y);
            dialog.findViewById(R.id.point_add_new_LL_ETlondec)
                    .setVisibility((cgs == 4326 && decimal ? View.VISIBLE : View.GONE));
            dialog.findViewById(R.id.point_add_new_LL_ETlonsex)
                    .setVisibility((cgs == 4326 && !decimal ? View.VISIBLE : View.GONE));
            // Altitude shows only with latitude and longitude; the grid z row takes its place
            // otherwise.
            dialog.findViewById(R.id.point_add_new_TValt).setVisibility((cgs == 4326) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.point_add_new_LL_ETalt).setVisibility((cgs == 4326) ? View.VISIBLE : View.GONE);

            dialog.findViewById(R.id.point_add_new_TVgx).setVisibility((cgs != 4326) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.point_add_new_LL_ETgx).setVisibility((cgs != 4326) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.point_add_new_ETgx).setVisibility((cgs != 4326) ? View.VISIBLE : View.GONE);


            // Zone and hemisphere fields depend on the current coordinate, so they can change
            // after any coordinate edit or conversion as well as after a CGS toggle.
            dialog.findViewById(R.id.point_add_new_ETgzone).setVisibility((cgs != 4326 && coordinate.hasZone()) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.point_add_new_ETgns).setVisibility((cgs != 4326 && coordinate.hasGeocentric()) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.point_add_new_TVgy).setVisibility((cgs != 4326) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.point_add_new_LL_ETgy).setVisibility((cgs != 4326) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.point_add_new_TVgz).setVisibility((cgs != 4326) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.point_add_new_LL_ETgz).setVisibility((cgs != 4326) ? View.VISIBLE : View.GONE);

            ((TextView)dialog.findViewById(R.id.point_add_new_TValtm))
                    .setText(MapUtils.getDistanceUnitName(getContext(), projection.units));
            ((TextView)dialog.findViewById(R.id.point_add_new_TVhm)).setText(MapUtils.getDistanceUnitName(getContext(), projection.units));
            ((TextView)dialog.findViewById(R.id.point_add_new_TVgxm)).setText(MapUtils.getDistanceUnitName(getContext(), projection.unitsEnz));
            ((TextView)dialog.findViewById(R.id.point_add_new_TVgym)).setText(MapUtils.getDistanceUnitName(getContext(), projection.unitsEnz));
            ((TextView)dialog.findViewById(R.id.point_add_new_TVgzm)).setText(MapUtils.getDistanceUnitName(getContext(), projection.unitsEnz));

        }
    }

    /**
     * Labels the button with WGS84 and mode 0 for cgs 4326, or with the system name from MapUtils
     * and mode 1 otherwise; nothing happens if the dialog or button is absent.
     */
    private void updateCgsButton(){
        if (dialog != null && dialog.findViewById(R.id.point_add_new_CGS_button) != null) {
            if (cgs == 4326) {
                ((CGSButtonView) dialog.findViewById(R.id.point_add_new_CGS_button)).setText(R.string.cwgs84);
                ((CGSButtonView) dialog.findViewById(R.id.point_add_new_CGS_button)).setCoordSystem(0, true);
            } else {
                ((CGSButtonView) dialog.findViewById(R.id.point_add_new_CGS_button)).setText(MapUtils.getCoordinateSystemName(getContext(), cgs));
                ((CGSButtonView) dialog.findViewById(R.id.point_add_new_CGS_button)).setCoordSystem(1, true);
            }
        }
    }

    /**
     * OK is shown only on the new-point page because the existing-point page submits by tapping a
     * list item; the coordinate views are refreshed in the same pass.
     */
    private void updateDialogButtons() {
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(selectedTab == 0 ? View.VISIBLE : View.GONE);
            updateCoordinateViews();
        }
    }

    /**
     * Validates and submits a typed-in point. The label is checked first, then focus is cleared so
     * a pending field edit is committed to coordinate, then the coordinate is checked against its
     * bounds, and only then are the fields read and the point submitted.
     */
    private void savePoint(AlertDialog dialog) {
        // An empty label shows the error on the label layout and stops here; nothing is sent to
        // the engine.
        if (((TextInputEditText)getDialog().findViewById(R.id.point_add_new_ETlabel)).getText().length() == 0) {
            ((TextInputLayout) getDialog().findViewById(R.id.point_add_new_TILlabel))
                    .setError(getString(R.string.labelcannotbeempty));
            return;
        }

        // Clear the focus from any focused EditTexts to update the EditText information
        getDialog().findViewById(R.id.point_add_new_ETlat).clearFocus();
        getDialog().findViewById(R.id.point_add_new_ETlatdeg).clearFocus();
        getDialog().findViewById(R.id.point_add_new_ETlatmin).clearFocus();
        getDialog().findViewById(R.id.point_add_new_ETlatsec).clearFocus();
        getDialog().findViewById(R.id.point_add_new_ETlon).clearFocus();
        getDialog().findViewById(R.id.point_add_new_ETlondeg).clearFocus();
        getDialog().findViewById(R.id.point_add_new_ETlonmin).clearFocus();
        getDialog().findViewById(R.id.point_add_new_ETlonsec).clearFocus();
        getDialog().findViewById(R.id.point_add_new_ETalt).clearFocus();
        getDialog().findViewById(R.id.point_add_new_ETheight).clearFocus();
        getDialog().findViewById(R.id.point_add_new_ETgx).clearFocus();
        getDialog().findViewById(R.id.point_add_new_ETgzone).clearFocus();
        getDialog().findViewById(R.id.point_add_new_ETgns).clearFocus();
        getDialog().findViewById(R.id.point_add_new_ETgy).clearFocus();
        getDialog().findViewById(R.id.point_add_new_ETgz).clearFocus();

        // Out-of-bounds coordinates show MapUtils' explanation and leave the dialog open for
        // correction.
        if (coordinate.isOutOfBounds()) {
            MapUtils.showOutOfBoundsDialog(getActivity(), coordinate);

        } else {
            String label = ((TextInputEditText) getDialog().findViewById(R.id.point_add_new_ETlabel)).getText().toString();

            // An empty field counts as 0. A non-numeric value reaching Double.valueOf leaves the
            // point unsaved.
            try {
            // Latitude and longitude always come from the decimal fields even when the DMS or grid
            // rows are shown, because populateFields rewrites the decimal fields after every edit
            // committed to coordinate; an empty field gives 0.
            double lat = ((EditText) getDialog().findViewById(R.id.point_add_new_ETlat)).getText().toString().isEmpty() ? 0f : Double.valueOf(((EditText) getDialog().findViewById(R.id.point_add_new_ETlat)).getText().toString());
            double lon = ((EditText) getDialog().findViewById(R.id.point_add_new_ETlon)).getText().toString().isEmpty() ? 0f : Double.valueOf(((EditText) getDialog().findViewById(R.id.point_add_new_ETlon)).getText().toString());
            // Altitude and height are typed in projection.units and converted to meters before
            // being stored in the point.
            double alt = MapUtils.convertToMeters(((EditText) getDialog().findViewById(R.id.point_add_new_ETalt)).getText().toString().isEmpty() ? 0f : Double.valueOf(((EditText) getDialog().findViewById(R.id.point_add_new_ETalt)).getText().toString()), getProjection().units);
            double height = MapUtils.convertToMeters(((EditText) getDialog().findViewById(R.id.point_add_new_ETheight)).getText().toString().isEmpty() ? 0f : Double.valueOf(((EditText) getDialog().findViewById(R.id.point_add_new_ETheight)).getText().toString()), getProjection().units);

            // Creation time in milliseconds since the epoch becomes the point's timestamp.
            long time = System.currentTimeMillis();
            Context context = getContext();
            // photo may be null, in which case the point carries no picture.
            Bitmap photoThumbnail = photo;
            String notes = ((EditText) getDialog().findViewById(R.id.point_add_new_ETnotes)).getText().toString();

            // The -1L, -1.0 and 0 arguments are passed as they stand; submitPoint reads the point
            // back through its getters when building the engine request.
            Point2 point = new Point2(-1L, label, lat, lon, alt, height, -1.0, -1.0, -1.0, -1.0, time, 0, 0, context, photoThumbnail, notes);

            // Wraps the point with the chosen insertion position; submitPoint decides between
            // creating, linking and copying.
            submitPoint(new ShapePoint(point, position, false));
            } catch (NumberFormatException e) {
                Log.d("MobileTopographerGIS", "AddPointFragment.savePoint(): " + e.getMessage());
            }
        }
    }

    /**
     * Fills the existing-point list and handles a selection. Link mode (0) calls requestPointLink
     * and full-copy mode (2) calls queueAddPointFullcopy, each with a new ShapePointLink at the
     * current position; any other mode does nothing. The result arrives later through
     * controllerListener.
     */
    private void setupCandidateList(){
        refreshCandidates();
        ((CandidateObjectView)dialog.findViewById(R.id.point_add_existing_COlist)).setData(candidates);
        ((CandidateObjectView)dialog.findViewById(R.id.point_add_existing_COlist))
                .setCandidateObjectViewListener(new CandidateObjectView.CandidateObjectViewListener() {
                    @Override
                    public void onObjectSelected(TreeNodeRecord group, Feature feature, SurveyUnit surveyHeader, Entity entity, Shape shape, int itemType) {
                        if (MyApplication.gisEngine != null) {
                            switch (getCopyLinkType()) {
                                case 0:
                                    // The selected feature is cast to Point2, both as the point to
                                    // attach and inside the link object built for it.
                                    MyApplication.gisEngine.requestPointLink(getDescriptor(), getShape(), (Point2) feature, new ShapePointLink(-1L, getShape(), (Point2) feature, getPosition()));
                                    break;
                                case 2:
                                    MyApplication.gisEngine.queueAddPointFullcopy(getDescriptor(), getShape(), (Point2) feature, new ShapePointLink(-1L, getShape(), (Point2) feature, getPosition()));
                                    break;
                                default:
                                    break;
                            }

                        } else if (getPointHost() != null) {
                            getPointHost().onPointResult(-1, null, null, getDescriptor());
                            dismiss();
                        }
                    }
        });
    }

    /**
     * Also wires the lat/lon labels: a tap flips decimal and updateDialogButtons swaps the decimal
     * and DMS rows. The photo button opens the photo menu.
     */
    private void setupPhotoButtons(){
        View.OnClickListener coordinateToggleClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decimal = !decimal;
                updateDialogButtons();
            }
        };

        dialog.findViewById(R.id.point_add_new_TVlat).setOnClickListener(coordinateToggleClick);
        dialog.findViewById(R.id.point_add_new_TVlon).setOnClickListener(coordinateToggleClick);

        dialog.findViewById(R.id.point_add_new_FAB_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoMenu(v);
            }
        });
    }

    /**
     * Checks the radio button that matches copyLinkType, with any value other than 0 checking full
     * copy. A change sets the mode to 0 or 2, fades in the matching help text over 200 ms and
     * rebuilds the candidate list, because link mode prunes hidden items that full copy keeps.
     */
    private void setupExistingRadio(){
        ((RadioGroup)dialog.findViewById(R.id.point_add_existing_RGExisting))
                .check(getCopyLinkType() == 0 ? R.id.point_add_existing_RBlink : R.id.point_add_existing_RBfull_copy);
        // Skip the check animation of the initial selection
        dialog.findViewById(R.id.point_add_existing_RGExisting).jumpDrawablesToCurrentState();
        ((RadioGroup)dialog.findViewById(R.id.point_add_existing_RGExisting))
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.point_add_existing_RBlink:
                                setCopyLinkType(0);
                                ((TextFadeView)getAlertDialog().findViewById(R.id.point_add_existing_TVHelp)).animateTextResource(R.string.add_point_link_message, 200);
                                break;
                            case R.id.point_add_existing_RBfull_copy:
                                setCopyLinkType(2);
                                ((TextFadeView)getAlertDialog().findViewById(R.id.point_add_existing_TVHelp)).animateTextResource(R.string.add_point_full_copy_message, 200);
                                break;
                            default:
                                break;
                        }
                        refreshCandidates();
                        if (getAlertDialog() != null && getAlertDialog().findViewById(R.id.point_add_existing_COlist) != null) {
                            ((CandidateObjectView) getAlertDialog().findViewById(R.id.point_add_existing_COlist)).setData(getCandidates());
                        }
                    }
                });
    }

    /**
     * Writes back any field texts captured in onSaveInstanceState, skipping those never captured,
     * then adds label listeners that show the "cannot be empty" error while the label is empty.
     */
    private void setupNewFields(){
        if (pointLabelValue != null) {
            ((TextInputEditText)dialog.findViewById(R.id.point_add_new_ETlabel)).setText(pointLabelValue);
        }
        if (pointNotesValue != null) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETnotes)).setText(pointNotesValue);
        }
        if (pointLatValue != null) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETlat)).setText(pointLatValue);
        }
        if (pointLatDegValue != null) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETlatdeg)).setText(pointLatDegValue);
        }
        if (pointLatMinValue != null) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETlatmin)).setText(pointLatMinValue);
        }
        if (pointLatSecValue != null) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETlatsec)).setText(pointLatSecValue);
        }
        if (pointLonValue != null) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETlon)).setText(pointLonValue);
        }
        if (pointLonDegValue != null) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETlondeg)).setText(pointLonDegValue);
        }
        if (pointLonMinValue != null) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETlonmin)).setText(pointLonMinValue);
        }
        if (pointLonSecValue != null) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETlonsec)).setText(pointLonSecValue);
        }
        if (pointAltValue != null) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETalt)).setText(pointAltValue);
        }
        if (pointHeightValue != null) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETheight)).setText(pointHeightValue);
        }
        if (pointGxValue != null) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETgx)).setText(pointGxValue);
        }
        if (pointGzoneValue != null) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETgzone)).setText(pointGzoneValue);
        }
        if (pointGnsValue != null) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETgns)).setText(pointGnsValue);
        }
        if (pointGyValue != null) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETgy)).setText(pointGyValue);
        }
        if (pointGzValue != null) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETgz)).setText(pointGzValue);
        }

        // Clear the 'Cannot be empty' error message once the label has text
        getDialog().findViewById(R.id.point_add_new_ETlabel).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Returning false leaves the key event to the field, so typing is unaffected; the
                // listener only shows or clears the error.
                if (((TextInputEditText)view).getText().length() == 0) {
                    ((TextInputLayout) getDialog().findViewById(R.id.point_add_new_TILlabel))
                            .setError(getString(R.string.labelcannotbeempty));
                } else {
                    ((TextInputLayout) getDialog().findViewById(R.id.point_add_new_TILlabel))
                            .setError(null);
                    ((TextInputLayout) getDialog().findViewById(R.id.point_add_new_TILlabel))
                            .setErrorEnabled(false);
                }
                return false;
            }
        });
        // Leaving an empty label shows the error without waiting for a save attempt.
        getDialog().findViewById(R.id.point_add_new_ETlabel).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (!isFocused && ((EditText) view).getText().length() == 0) {
                    ((TextInputLayout) getDialog().findViewById(R.id.point_add_new_TILlabel))
                            .setError(getString(R.string.labelcannotbeempty));
                }
            }
        });
    }

    /**
     * One listener serves all fifteen coordinate fields and finds the field by identity; empty
     * fields are ignored. On focus gain it stores the parsed value in the matching prev field; on
     * focus loss, if the parsed value differs, it rebuilds coordinate from that field plus the
     * coordinate's other components and calls populateFields so every other field shows the
     * converted values. For example, latitude 12.5 on focus and still 12.5 on leaving changes
     * nothing, while 12.6 triggers a recompute and refill.
     */
    private void setupFocusListeners(){
        View.OnFocusChangeListener coordinateFocusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // A text that fails to parse ends the handler through the outer catch; coordinate
                // and the other fields keep their previous values.
                try {
                // Latitude Decimal
                if (view == getAlertDialog().findViewById(R.id.point_add_new_ETlat) && !((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlat)).getText().toString().isEmpty()) {
                    // The decimal latitude branch catches NumberFormatException itself. The other
                    // branches rely on the catch around the whole listener.
                    if (hasFocus) {
                        // Remembers the value at focus time; the comparison below uses
                        // Double.equals on the boxed values.
                        setPrevLat(Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlat)).getText().toString()));
                    } else {
                        try {
                            if (!Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlat)).getText().toString()).equals(getPrevLat())) {
                                // A decimal latitude edit keeps the current longitude and altitude
                                // from coordinate and passes NaN in the height slot.
                                getCoordinate().setGeodeticForced(getProjection().crsCode, "", Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlat)).getText().toString()), getCoordinate().getLambda(), getCoordinate().getAlt(), Double.NaN, -1, "X");
                                populateFields();
                            }
                        } catch (NumberFormatException e) {
                            Log.d("MobileTopographerGIS", "AddPointFragment.prepareFocusChangedListeners().onFocusChange(): " + e.getMessage());
                        }
                    }
                }
                // Latitude Degrees
                if (view == getAlertDialog().findViewById(R.id.point_add_new_ETlatdeg) && !((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlatdeg)).getText().toString().isEmpty()) {
                    if (hasFocus) {
                        setPrevLatDeg(Integer.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlatdeg)).getText().toString()));
                    } else {
                        if (!Integer.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlatdeg)).getText().toString()).equals(getPrevLatDeg())) {
                            // A degree edit starts from the current latitude split into degrees,
                            // minutes and seconds, replaces only the degrees and rebuilds the
                            // decimal value, so the typed minutes and seconds fields are not read
                            // here.
                            DmsConverter dms = new DmsConverter(getCoordinate().getPhi());
                            dms.setDms(Integer.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlatdeg)).getText().toString()), dms.getMinutes(), dms.getSeconds());
                            getCoordinate().setGeodeticForced(getProjection().crsCode, "", dms.getDecimal(), getCoordinate().getLambda(), getCoordinate().getAlt(), Double.NaN, -1, "X");
                            populateFields();
                        }
                    }
                }
                // Latitude Minutes
                if (view == getAlertDialog().findViewById(R.id.point_add_new_ETlatmin) && !((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlatmin)).getText().toString().isEmpty()) {
                    if (hasFocus) {
                        setPrevLatMin(Integer.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlatmin)).getText().toString()));
                    } else {
                        if (!Integer.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlatmin)).getText().toString()).equals(getPrevLatMin())) {
                            // Only the minutes are replaced; degrees and seconds come from the
                            // current coordinate, not from the other two fields.
                            DmsConverter dms = new DmsConverter(getCoordinate().getPhi());
                            dms.setDms(dms.getDegrees(), Integer.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlatmin)).getText().toString()), dms.getSeconds());
                            getCoordinate().setGeodeticForced(getProjection().crsCode, "", dms.getDecimal(), getCoordinate().getLambda(), getCoordinate().getAlt(), Double.NaN, -1, "X");
                            populateFields();
                        }
                    }
                }
                // Latitude Seconds
                if (view == getAlertDialog().findViewById(R.id.point_add_new_ETlatsec) && !((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlatsec)).getText().toString().isEmpty()) {
                    if (hasFocus) {
                        setPrevLatSec(Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlatsec)).getText().toString()));
                    } else {
                        if (!Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlatsec)).getText().toString()).equals(getPrevLatSec())) {
                            // Seconds are parsed as a double, so fractional seconds are kept;
                            // degrees and minutes come from the current coordinate.
                            DmsConverter dms = new DmsConverter(getCoordinate().getPhi());
                            dms.setDms(dms.getDegrees(), dms.getMinutes(), Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlatsec)).getText().toString()));
                            getCoordinate().setGeodeticForced(getProjection().crsCode, "", dms.getDecimal(), getCoordinate().getLambda(), getCoordinate().getAlt(), Double.NaN, -1, "X");
                            populateFields();
                        }
                    }
                }
                // Longitude Decimal
                if (view == getAlertDialog().findViewById(R.id.point_add_new_ETlon) && !((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlon)).getText().toString().isEmpty()) {
                    if (hasFocus) {
                        setPrevLon(Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlon)).getText().toString()));
                    } else {
                        if (!Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlon)).getText().toString()).equals(getPrevLon())) {
                            // Longitude edits mirror the latitude edits, keeping the current
                            // latitude and altitude.
                            getCoordinate().setGeodeticForced(getProjection().crsCode, "", getCoordinate().getPhi(), Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlon)).getText().toString()), getCoordinate().getAlt(), Double.NaN, -1, "X");
                            populateFields();
                        }
                    }
                }
                // Longitude Degrees
                if (view == getAlertDialog().findViewById(R.id.point_add_new_ETlondeg) && !((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlondeg)).getText().toString().isEmpty()) {
                    if (hasFocus) {
                        setPrevLonDeg(Integer.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlondeg)).getText().toString()));
                    } else {
                        if (!Integer.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlondeg)).getText().toString()).equals(getPrevLonDeg())) {
                            // DMS longitude edits split the current longitude the same way the
                            // latitude branches split the latitude.
                            DmsConverter dms = new DmsConverter(getCoordinate().getLambda());
                            dms.setDms(Integer.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlondeg)).getText().toString()), dms.getMinutes(), dms.getSeconds());
                            getCoordinate().setGeodeticForced(getProjection().crsCode, "", getCoordinate().getPhi(), dms.getDecimal(), getCoordinate().getAlt(), Double.NaN, -1, "X");
                            populateFields();
                        }
                    }
                }
                // Longitude Minutes
                if (view == getAlertDialog().findViewById(R.id.point_add_new_ETlonmin) && !((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlonmin)).getText().toString().isEmpty()) {
                    if (hasFocus) {
                      setPrevLonMin(Integer.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlonmin)).getText().toString()));
                    } else {
                        if (!Integer.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlonmin)).getText().toString()).equals(getPrevLonMin())) {
                            DmsConverter dms = new DmsConverter(getCoordinate().getLambda());
                            dms.setDms(dms.getDegrees(), Integer.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlonmin)).getText().toString()), dms.getSeconds());
                            getCoordinate().setGeodeticForced(getProjection().crsCode, "", getCoordinate().getPhi(), dms.getDecimal(), getCoordinate().getAlt(), Double.NaN, -1, "X");
                            populateFields();
                        }
                    }
                }
                // Longitude Seconds
                if (view == getAlertDialog().findViewById(R.id.point_add_new_ETlonsec) && !((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlonsec)).getText().toString().isEmpty()) {
                    if (hasFocus) {
                        setPrevLonSec(Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlonsec)).getText().toString()));
                    } else {
                        if (!Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlonsec)).getText().toString()).equals(getPrevLonSec())) {
                            DmsConverter dms = new DmsConverter(getCoordinate().getLambda());
                            dms.setDms(dms.getDegrees(), dms.getMinutes(), Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETlonsec)).getText().toString()));
                            getCoordinate().setGeodeticForced(getProjection().crsCode, "", getCoordinate().getPhi(), dms.getDecimal(), getCoordinate().getAlt(), Double.NaN, -1, "X");
                            populateFields();
                        }
                    }
                }
                // Altitude
                if (view == getAlertDialog().findViewById(R.id.point_add_new_ETalt) && !((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETalt)).getText().toString().isEmpty()) {
                    if (hasFocus) {
                        setPrevAlt(Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETalt)).getText().toString()));
                    } else {
                        if (!Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETalt)).getText().toString()).equals(getPrevAlt())) {
                            // Altitude is typed in projection.units and converted to meters before
                            // it reaches the coordinate; NaN goes in the height slot.
                            getCoordinate().setGeodeticForced(getProjection().crsCode, "", getCoordinate().getPhi(), getCoordinate().getLambda(), MapUtils.convertToMeters(Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETalt)).getText().toString()), getProjection().units), Double.NaN, -1, "X");
                            populateFields();
                        }
                    }
                }
                // Height
                if (view == getAlertDialog().findViewById(R.id.point_add_new_ETheight) && !((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETheight)).getText().toString().isEmpty()) {
                    if (hasFocus) {
                        setPrevHeight(Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETheight)).getText().toString()));
                    } else {
                        if (!Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETheight)).getText().toString()).equals(getPrevHeight())) {
                            // A height edit passes NaN in the altitude slot and the converted
                            // height in the next slot.
                            getCoordinate().setGeodeticForced(getProjection().crsCode, "", getCoordinate().getPhi(), getCoordinate().getLambda(), Double.NaN, MapUtils.convertToMeters(Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETheight)).getText().toString()), getProjection().units), -1, "X");
                            populateFields();
                        }
                    }
                }
                // Grid-X
                if (view == getAlertDialog().findViewById(R.id.point_add_new_ETgx) && !((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgx)).getText().toString().isEmpty()) {
                    if (hasFocus) {
                        setPrevGx(Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgx)).getText().toString()));
                    } else {
                        if (!Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgx)).getText().toString()).equals(getPrevGx())) {
                            // Grid edits are converted from projection.unitsEnz to meters and
                            // combined with the current grid y and z; the zone is passed as -2 and
                            // the hemisphere as "NA" when the coordinate has none.
                            getCoordinate().setGeodeticWithZone(getProjection().crsCode, "", MapUtils.convertToMeters(Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgx)).getText().toString()), getProjection().unitsEnz), getCoordinate().getGy(), getCoordinate().getGz(), Double.NaN, getCoordinate().hasZone() ? getCoordinate().getZone() : -2, getCoordinate().hasGeocentric() ? getCoordinate().getUtmNs() : "NA");
                            populateFields();
                        }
                    }
                }
                // Grid-Y
                if (view == getAlertDialog().findViewById(R.id.point_add_new_ETgy) && !((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgy)).getText().toString().isEmpty()) {
                    if (hasFocus) {
                        setPrevGy(Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgy)).getText().toString()));
                    } else {
                        if (!Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgy)).getText().toString()).equals(getPrevGy())) {
                            // Same rebuild as grid x, replacing only the y component.
                            getCoordinate().setGeodeticWithZone(getProjection().crsCode, "", getCoordinate().getGx(), MapUtils.convertToMeters(Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgy)).getText().toString()), getProjection().unitsEnz), getCoordinate().getGz(), Double.NaN, getCoordinate().hasZone() ? getCoordinate().getZone() : -2, getCoordinate().hasGeocentric() ? getCoordinate().getUtmNs() : "NA");
                            populateFields();
                        }
                    }
                }
                // Grid-Z
                if (view == getAlertDialog().findViewById(R.id.point_add_new_ETgz) && !((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgz)).getText().toString().isEmpty()) {
                    if (hasFocus) {
                        setPrevGz(Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgz)).getText().toString()));
                    } else {
                        if (!Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgz)).getText().toString()).equals(getPrevGz())) {
                            // Same rebuild, replacing only the z component.
                            getCoordinate().setGeodeticWithZone(getProjection().crsCode, "", getCoordinate().getGx(), getCoordinate().getGy(), MapUtils.convertToMeters(Double.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgz)).getText().toString()), getProjection().unitsEnz), Double.NaN, getCoordinate().hasZone() ? getCoordinate().getZone() : -2, getCoordinate().hasGeocentric() ? getCoordinate().getUtmNs() : "NA");
                            populateFields();
                        }
                    }
                }
                // Grid Zone
                if (view == getAlertDialog().findViewById(R.id.point_add_new_ETgzone) && !((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgzone)).getText().toString().isEmpty()) {
                    if (hasFocus) {
                        setPrevGzone(Integer.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgzone)).getText().toString()));
                    } else {
                        if (!Integer.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgzone)).getText().toString()).equals(getPrevGzone())) {
                            // The zone is an integer, so a decimal or other non-integer text ends
                            // in the outer catch and leaves the coordinate unchanged.
                            getCoordinate().setGeodeticWithZone(getProjection().crsCode, "", getCoordinate().getGx(), getCoordinate().getGy(), getCoordinate().getGz(), Double.NaN, Integer.valueOf(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgzone)).getText().toString()), getCoordinate().hasGeocentric() ? getCoordinate().getUtmNs() : "NA");
                            populateFields();
                        }
                    }
                }
                // Grid Hemisphere text change
                if (view == getAlertDialog().findViewById(R.id.point_add_new_ETgns) && !((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgns)).getText().toString().isEmpty()) {
                    if (hasFocus) {
                        setPrevGns(((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgns)).getText().toString());
                    } else {
                        if (!((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgns)).getText().toString().equals(getPrevGns())) {
                            // The hemisphere text is passed as typed, without parsing, and
                            // compared with equals against the text seen at focus time.
                            getCoordinate().setGeodeticWithZone(getProjection().crsCode, "", getCoordinate().getGx(), getCoordinate().getGy(), getCoordinate().getGz(), Double.NaN, getCoordinate().hasZone() ? getCoordinate().getZone() : -2, ((EditText) getAlertDialog().findViewById(R.id.point_add_new_ETgns)).getText().toString());
                            populateFields();
                        }
                    }
                }
                } catch (NumberFormatException e) {
                    Log.d("MobileTopographerGIS", "AddPointFragment.prepareFocusChangedListeners().onFocusChange(): " + e.getMessage());
                }
            }
        };

        // The shared listener is attached to every coordinate field; a field left out here would
        // never commit its edits to coordinate.
        dialog.findViewById(R.id.point_add_new_ETlat).setOnFocusChangeListener(coordinateFocusListener);
        dialog.findViewById(R.id.point_add_new_ETlatdeg).setOnFocusChangeListener(coordinateFocusListener);
        dialog.findViewById(R.id.point_add_new_ETlatmin).setOnFocusChangeListener(coordinateFocusListener);
        dialog.findViewById(R.id.point_add_new_ETlatsec).setOnFocusChangeListener(coordinateFocusListener);
        dialog.findViewById(R.id.point_add_new_ETlon).setOnFocusChangeListener(coordinateFocusListener);
        dialog.findViewById(R.id.point_add_new_ETlondeg).setOnFocusChangeListener(coordinateFocusListener);
        dialog.findViewById(R.id.point_add_new_ETlonmin).setOnFocusChangeListener(coordinateFocusListener);
        dialog.findViewById(R.id.point_add_new_ETlonsec).setOnFocusChangeListener(coordinateFocusListener);
        dialog.findViewById(R.id.point_add_new_ETalt).setOnFocusChangeListener(coordinateFocusListener);
        dialog.findViewById(R.id.point_add_new_ETheight).setOnFocusChangeListener(coordinateFocusListener);
        dialog.findViewById(R.id.point_add_new_ETgx).setOnFocusChangeListener(coordinateFocusListener);
        dialog.findViewById(R.id.point_add_new_ETgy).setOnFocusChangeListener(coordinateFocusListener);
        dialog.findViewById(R.id.point_add_new_ETgz).setOnFocusChangeListener(coordinateFocusListener);
        dialog.findViewById(R.id.point_add_new_ETgzone).setOnFocusChangeListener(coordinateFocusListener);
        dialog.findViewById(R.id.point_add_new_ETgns).setOnFocusChangeListener(coordinateFocusListener);
    }

    /**
     * Each tap alternates cgs between 4326 and projection.crsCode; if crsCode is itself 4326 the
     * display stays on latitude and longitude. Only the views change, the coordinate is not
     * converted here.
     */
    private void setupCgsButton(){
        updateCgsButton();

        dialog.findViewById(R.id.point_add_new_CGS_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCgs((getCgs() == 4326) ? getProjection().crsCode : 4326);

                updateCgsButton();
                updateCoordinateViews();
            }
        });
    }

    /**
     * A tap on the position text opens the position chooser.
     */
    private void setupPositionClick() {
        getDialog().findViewById(R.id.point_add_TVposition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPositionChooser();
            }
        });
    }

    /**
     * Accepts only results tagged with the descriptor showPositionChooser sends. -1 keeps the
     * current position; any other value becomes the new insertion position, so a chooser result of
     * 2 sets position to 2 and the header shows "2".
     */
    @Override
    public void onResult(int requestCode, int resultCode, String callerDescriptor) {
        if (requestCode == 0 && callerDescriptor.equals("AddPointFragment.ChoosePosition")) {
            if (resultCode != -1) {
                position = resultCode;
                refreshHeader();
            }
        }
    }

    /**
     * Back from the position chooser needs no action here.
     */
    @Override
    public void onBack(DialogAction view, String callerDescriptor) {

    }

    /**
     * Shape and survey are not written here because onCreate always reads them from the arguments.
     * Field texts are also kept in the pointXValue fields so a retained instance can refill the
     * views in setupNewFields even without the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("addType", addType);
        outState.putInt("copyLinkType", copyLinkType);
        outState.putInt("position", position);
        outState.putInt("selectedTab", selectedTab);

        outState.putBoolean("decimal", decimal);
        outState.putInt("cgs", cgs);
        outState.putString("lastPhotoPath", lastImagePath);

        outState.putDouble("previous_ETlat", prevLat);
        outState.putInt("previous_ETlatdeg", prevLatDeg);
        outState.putInt("previous_ETlatmin", prevLatMin);
        outState.putDouble("previous_ETlatsec", prevLatSec);
        outState.putDouble("previous_ETlon", prevLon);
        outState.putInt("previous_ETlondeg", prevLonDeg);
        outState.putInt("previous_ETlonmin", prevLonMin);
        outState.putDouble("previous_ETlonsec", prevLonSec);
        outState.putDouble("previous_ETalt", prevAlt);
        outState.putDouble("previous_ETheight", prevHeight);
        outState.putDouble("previous_ETgx", prevGx);
        outState.putDouble("previous_ETgy", prevGy);
        outState.putDouble("previous_ETgz", prevGz);
        outState.putInt("previous_ETgzone", prevGzone);
        outState.putString("previous_ETgns", prevGns);

        // Reads the label view through dialog, so the current dialog must hold the new-point
        // page's views at this point.
        pointLabelValue = ((TextInputEditText)dialog.findViewById(R.id.point_add_new_ETlabel)).getText().toString();
        outState.putString("pointLabel", pointLabelValue);

        pointNotesValue = ((EditText)dialog.findViewById(R.id.point_add_new_ETnotes)).getText().toString();
        outState.putString("pointNotes", pointNotesValue);

        pointLatValue = ((EditText)dialog.findViewById(R.id.point_add_new_ETlat)).getText().toString();
        outState.putString("pointLat", pointLatValue);

        pointLatDegValue = ((EditText)dialog.findViewById(R.id.point_add_new_ETlatdeg)).getText().toString();
        outState.putString("pointLatdeg", pointLatDegValue);

        pointLatMinValue = ((EditText)dialog.findViewById(R.id.point_add_new_ETlatmin)).getText().toString();
        outState.putString("pointLatmin", pointLatMinValue);

        pointLatSecValue = ((EditText)dialog.findViewById(R.id.point_add_new_ETlatsec)).getText().toString();
        outState.putString("pointLatsec", pointLatSecValue);

        pointLonValue = ((EditText)dialog.findViewById(R.id.point_add_new_ETlon)).getText().toString();
        outState.putString("pointLon", pointLonValue);

        pointLonDegValue = ((EditText)dialog.findViewById(R.id.point_add_new_ETlondeg)).getText().toString();
        outState.putString("pointLondeg", pointLonDegValue);

        pointLonMinValue = ((EditText)dialog.findViewById(R.id.point_add_new_ETlonmin)).getText().toString();
        outState.putString("pointLonmin", pointLonMinValue);

        pointLonSecValue = ((EditText)dialog.findViewById(R.id.point_add_new_ETlonsec)).getText().toString();
        outState.putString("pointLonsec", pointLonSecValue);

        pointAltValue = ((EditText)dialog.findViewById(R.id.point_add_new_ETalt)).getText().toString();
        outState.putString("pointAlt", pointAltValue);

        pointHeightValue = ((EditText)dialog.findViewById(R.id.point_add_new_ETheight)).getText().toString();
        outState.putString("pointHeight", pointHeightValue);

        pointGxValue = ((EditText)dialog.findViewById(R.id.point_add_new_ETgx)).getText().toString();
        outState.putString("pointGx", pointGxValue);

        pointGzoneValue = ((EditText)dialog.findViewById(R.id.point_add_new_ETgzone)).getText().toString();
        outState.putString("pointGzone", pointGzoneValue);

        pointGnsValue = ((EditText)dialog.findViewById(R.id.point_add_new_ETgns)).getText().toString();
        outState.putString("pointGns", pointGnsValue);

        pointGyValue = ((EditText)dialog.findViewById(R.id.point_add_new_ETgy)).getText().toString();
        outState.putString("pointGy", pointGyValue);

        pointGzValue = ((EditText)dialog.findViewById(R.id.point_add_new_ETgz)).getText().toString();
        outState.putString("pointGz", pointGzValue);

        outState.putString("contentDescriptor", contentDescriptor);
    }

    private TabsAdapter pagerAdapter;
    private ViewPager pager;

    /**
     * Uses whichever pager container the inflated layout provides, portrait id first and the
     * landscape id otherwise. Page changes store the tab and update the buttons, and the saved tab
     * is restored without animation.
     */
    private void setupPager() {
        pagerAdapter = new TabsAdapter();
        if (dialog.findViewById(R.id.point_add_VPcontainer) != null) {
            pager = (ViewPager) dialog.findViewById(R.id.point_add_VPcontainer);

        } else {
            pager = (ViewPager) dialog.findViewById(R.id.point_add_VPcontainer_land);
        }
        pager.setAdapter(pagerAdapter);

        // Keeps selectedTab in step with the visible page, which decides whether OK is shown.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectedTab = position;
                updateDialogButtons();
            }


        });

        ((TabLayout)dialog.findViewById(R.id.point_add_TLmain)).setupWithViewPager(pager);
        // Restores the tab saved in instance state, 0 on a fresh start.
        pager.setCurrentItem(selectedTab, false);
    }

    /**
     * Width -1 and height -2 are MATCH_PARENT and WRAP_CONTENT, so the dialog spans the window
     * width and fits its content height.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = -1;
            int height = -2;
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Gives six containers a LayoutTransition with all five change types enabled and a 300 ms
     * start delay each, so the row swaps done by updateCoordinateViews animate. The first five
     * also animate their parent hierarchy; the existing-point container does not.
     */
    private void setupTransitions(){
        if (dialog != null) {
            ((LinearLayout) dialog.findViewById(R.id.point_add_new_LLdialog)).setLayoutTransition(new LayoutTransition());
            LayoutTransition transition = ((LinearLayout)dialog.findViewById(R.id.point_add_new_LLdialog)).getLayoutTransition();
            transition.enableTransitionType(LayoutTransition.CHANGING);
            transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            transition.enableTransitionType(LayoutTransition.APPEARING);
            transition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            transition.enableTransitionType(LayoutTransition.DISAPPEARING);
            transition.setStartDelay(LayoutTransition.CHANGING, 300);
            transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
            transition.setStartDelay(LayoutTransition.APPEARING, 300);
            transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
            transition.setStartDelay(LayoutTransition.DISAPPEARING, 300);
            transition.setAnimateParentHierarchy(true);

            ((CardView) dialog.findViewById(R.id.point_add_new_CV_content)).setLayoutTransition(new LayoutTransition());
            LayoutTransition transition2 = ((CardView)dialog.findViewById(R.id.point_add_new_CV_content)).getLayoutTransition();
            transition2.enableTransitionType(LayoutTransition.CHANGING);
            transition2.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            transition2.enableTransitionType(LayoutTransition.APPEARING);
            transition2.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            transition2.enableTransitionType(LayoutTransition.DISAPPEARING);
            transition2.setStartDelay(LayoutTransition.CHANGING, 300);
            transition2.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
            transition2.setStartDelay(LayoutTransition.APPEARING, 300);
            transition2.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
            transition2.setStartDelay(LayoutTransition.DISAPPEARING, 300);
            transition2.setAnimateParentHierarchy(true);

            ((GridLayout) dialog.findViewById(R.id.point_add_new_GL_content)).setLayoutTransition(new LayoutTransition());
            LayoutTransition transition3 = ((GridLayout) dialog.findViewById(R.id.point_add_new_GL_content)).getLayoutTransition();
            transition3.enableTransitionType(LayoutTransition.CHANGING);
            transition3.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            transition3.enableTransitionType(LayoutTransition.APPEARING);
            transition3.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            transition3.enableTransitionType(LayoutTransition.DISAPPEARING);
            transition3.setStartDelay(LayoutTransition.CHANGING, 300);
            transition3.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
            transition3.setStartDelay(LayoutTransition.APPEARING, 300);
            transition3.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
            transition3.setStartDelay(LayoutTransition.DISAPPEARING, 300);
            transition3.setAnimateParentHierarchy(true);

            ((CardView) dialog.findViewById(R.id.point_add_new_CV_data)).setLayoutTransition(new LayoutTransition());
            LayoutTransition transition4 = ((CardView)dialog.findViewById(R.id.point_add_new_CV_data)).getLayoutTransition();
            transition4.enableTransitionType(LayoutTransition.CHANGING);
            transition4.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            transition4.enableTransitionType(LayoutTransition.APPEARING);
            transition4.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            transition4.enableTransitionType(LayoutTransition.DISAPPEARING);
            transition4.setStartDelay(LayoutTransition.CHANGING, 300);
            transition4.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
            transition4.setStartDelay(LayoutTransition.APPEARING, 300);
            transition4.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
            transition4.setStartDelay(LayoutTransition.DISAPPEARING, 300);
            transition4.setAnimateParentHierarchy(true);

            ((GridLayout) dialog.findViewById(R.id.point_add_new_GL_data)).setLayoutTransition(new LayoutTransition());
            LayoutTransition transition5 = ((GridLayout) dialog.findViewById(R.id.point_add_new_GL_data)).getLayoutTransition();
            transition5.enableTransitionType(LayoutTransition.CHANGING);
            transition5.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            transition5.enableTransitionType(LayoutTransition.APPEARING);
            transition5.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            transition5.enableTransitionType(LayoutTransition.DISAPPEARING);
            transition5.setStartDelay(LayoutTransition.CHANGING, 300);
            transition5.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
            transition5.setStartDelay(LayoutTransition.APPEARING, 300);
            transition5.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
            transition5.setStartDelay(LayoutTransition.DISAPPEARING, 300);
            transition5.setAnimateParentHierarchy(true);

            ((LinearLayout) dialog.findViewById(R.id.point_add_existing_LLdialog)).setLayoutTransition(new LayoutTransition());
            LayoutTransition transition6 = ((LinearLayout)dialog.findViewById(R.id.point_add_existing_LLdialog)).getLayoutTransition();
            transition6.enableTransitionType(LayoutTransition.CHANGING);
            transition6.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            transition6.enableTransitionType(LayoutTransition.APPEARING);
            transition6.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            transition6.enableTransitionType(LayoutTransition.DISAPPEARING);
            transition6.setStartDelay(LayoutTransition.CHANGING, 300);
            transition6.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
            transition6.setStartDelay(LayoutTransition.APPEARING, 300);
            transition6.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
            transition6.setStartDelay(LayoutTransition.DISAPPEARING, 300);
            transition6.setAnimateParentHierarchy(false);
        }
    }

    /**
     * Runs once the dialog is shown, when getButton and the inflated views are available. The
     * pager is set up first and the button state and header refresh run last, after every view has
     * been wired.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        // A direct click listener replaces the builder's default, so the dialog stays open until
        // the engine replies or the user cancels.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePoint(getAlertDialog());
            }
        });

        // Force the back button to be black, but the other buttons remain themed
        this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));

        // Tapping the parent shape header returns to survey selection, but only when a host is
        // attached to receive it.
        this.dialog.findViewById(R.id.point_add_TVparent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getPointHost() != null) {
                    getPointHost().onSurveyPicked(getSurvey(), getDescriptor());
                    dismiss();
                }
            }
        });

        setupPager();
        setupTransitions();
        setupPositionClick();
        setupCgsButton();
        setupPhotoButtons();
        setupNewFields();
        setupFocusListeners();
        setupExistingRadio();
        setupCandidateList();
        updateDialogButtons();
        refreshHeader();
    }

    /**
     * Stores the bitmap as the point's photo, null included. For null a 200 by 200 placeholder is
     * shown instead: decoded directly when the drawable is a BitmapDrawable, otherwise drawn onto
     * a new ARGB_8888 canvas. The image fades in whenever the view exists.
     */
    private void setPhoto(Bitmap input) {
        photo = input;
        if (input == null) {
            // Show a placeholder without storing it as the point's photo
            Drawable drawable = DrawableResources.getDrawable(getContext(), R.drawable.no_photo);
            if (drawable instanceof BitmapDrawable) {
                input = BitmapUtils.decodeSampledResource(getContext().getResources(), R.drawable.no_photo, 200, 200);

            } else if (drawable != null) {
                input = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(input);
                drawable.setBounds(0, 0, 200, 200);
                drawable.setFilterBitmap(true);
                drawable.draw(canvas);
            }
        }

        if (dialog != null) {
            ImageView imageView = dialog.findViewById(R.id.point_add_new_IV_picture);
            if (imageView != null) {
                imageView.startAnimation(AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_in));
                imageView.setImageBitmap(input);
            }
        }
    }

    /**
     * Link-mode filter that removes hidden items in place. A hidden survey loses all its
     * subsurveys and entities. A shown survey is pruned bottom-up: subsurveys first, then hidden
     * points, then shapes that are hidden or left without points, then entities that are hidden or
     * left without shapes, then hidden subsurveys.
     */
    private void pruneTree(Survey tree) {
        if (!tree.isShow()) {
            tree.getSubsurveys().clear();
            tree.getEntities().clear();

        } else {
            // DFS tree from leaves
            for (int i = 0; i < tree.getSubsurveys().size(); i++) {
                pruneTree(tree.getSubsurveys().get(i));
            }

            // DFS single survey
            for (int i = 0; i < tree.countOwnEntities(); i++) {

                for (int j = 0; j < tree.getEntities().get(i).getShapeCount(); j++) {

                    for (int k = 0; k < tree.getEntities().get(i).getShapes().get(j).getNumPoints(); k++) {

                        if (!tree.getEntities().get(i).getShapes().get(j).getPoints().get(k).isShow()) {
                            // Each index is decremented after a removal because the next element
                            // shifts into the same slot; for points [hidden a, shown b], removing
                            // a at k = 0 sets k to -1, the loop increments it back to 0, and b is
                            // then checked.
                            tree.getEntities().get(i).getShapes().get(j).getPoints().remove(k);
                            k--;
                        }
                    }

                    // A shape is dropped when hidden or when every point in it was removed above.
                    if (!tree.getEntities().get(i).getShapes().get(j).isShow() || tree.getEntities().get(i).getShapes().get(j).getNumPoints() == 0) {
                        tree.getEntities().get(i).getShapes().remove(j);
                        j--;
                    }
                }

                // An entity is dropped when hidden or when all its shapes were removed.
                if (!tree.getEntities().get(i).isShow() || tree.getEntities().get(i).getShapeCount() == 0) {
                    tree.getEntities().remove(i);
                    i--;
                }
            }

            for (int i = 0; i < tree.countSubsurveys(); i++) {
                if (!tree.getSubsurveys().get(i).isShow() || tree.countSubsurveys() == 0) {
                    tree.getSubsurveys().remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Without an engine nothing is sent and the dialog stays open. addType 0 sends a create
     * request with every point field unpacked; any other addType links (0) or fully copies (2) the
     * point according to copyLinkType, and other copy modes send nothing.
     */
    private void submitPoint(ShapePoint point) {
        if (MyApplication.gisEngine != null) {
            if (addType == 0) {
                MyApplication.gisEngine.requestPointCreate(contentDescriptor, shape, point.getPoint().getLabel(), point.getPoint().getLatitude(), point.getPoint().getLongitude(), point.getPoint().getAltitude(), point.getPoint().getHeight(), point.getPoint().getHorizontalAccuracy(), point.getPoint().getVerticalAccuracy(), point.getPoint().getHdop(), point.getPoint().getVdop(),  point.getPoint().getTimestamp(), point.getPoint().getHMeasurements(), point.getPoint().getVMeasurements(), point.getPoint().getPicture(), point.getPoint().getNotes(), point.getPosition());
            } else {
                switch (copyLinkType) {
                    case 0:
                        MyApplication.gisEngine.requestPointLink(contentDescriptor, shape, point.getPoint(), new ShapePointLink(-1L, shape, point.getPoint(), point.getPosition()));
                        break;
                    case 2:
                        MyApplication.gisEngine.queueAddPointFullcopy(contentDescriptor, shape, point.getPoint(), new ShapePointLink(-1L, shape, point.getPoint(), point.getPosition()));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Both requests are tagged with contentDescriptor; onCandidatePointsLoaded and
     * onShapePointsLoaded are the handlers for replies carrying that tag.
     */
    private void notifyShapeChanged(){
        if (MyApplication.gisEngine != null) {
            MyApplication.gisEngine.requestCandidatePoints(contentDescriptor, shape.getId());
            MyApplication.gisEngine.requestShapePoints(contentDescriptor, shape.getId());
        }
    }

    /**
     * Request code 1 routes the chosen image to the gallery branch of onActivityResult.
     */
    private void pickImage() {
        // Get an image from the GALLERY
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,
                "Select Picture"), 1);
    }

    /**
     * Runs only when an activity can handle image capture. The camera writes into a new temp file
     * in the app's external pictures directory, addressed through a FileProvider URI whose
     * authority must match the provider declared for the app; request code 0 makes
     * onActivityResult decode that file from lastImagePath. If the file cannot be created only a
     * log entry is written.
     */
    private void takePhoto(){
        // Request an image to be taken with the CAMERA, stored in the app's pictures folder
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = File.createTempFile("MTP", ".jpg", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e("MobileTopographerGIS", "AddPointFragment.requestPhoto(): Error creating TMP file to store the photo!");
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                lastImagePath = photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), "com.velrinex.mobiletopographergis.fileprovider", photoFile));
                startActivityForResult(takePictureIntent, 0);
            }
        }
    }

    /**
     * Shown in the child fragment manager with the current group and position; its result comes
     * back through onResult with the "AddPointFragment.ChoosePosition" descriptor that onResult
     * checks.
     */
    private void showPositionChooser(){
        ChoosePositionDialogFragment.newInstance(candidateGroup, position, false, false, "AddPointFragment.ChoosePosition").show(getChildFragmentManager(), "AddPointFragment.ChoosePositionDialogFragment");
    }

    /**
     * Icons are forced on only where setForceShowIcon exists, API level Q and above. Taking a
     * photo requires the camera permission already granted; otherwise a toast asks for it and the
     * menu item still counts as handled. "No photo" clears the photo and shows the placeholder.
     */
    private void showPhotoMenu(View v) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            popup.setForceShowIcon(true);

        popup.getMenuInflater().inflate(R.menu.fab_photo_menu_no_map, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.fab_photo_action_take_photo:
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            takePhoto();
                        } else {
                            MapUtils.showToastText(getContext(), R.drawable.camera_dark, getString(R.string.grantcamerapermission), 1);
                        }
                        return true;
                    case R.id.fab_photo_action_gallery:
                        pickImage();
                        return true;
                    case R.id.fab_photo_action_no_photo:
                        setPhoto(null);
                        return true;

                    default:
                        return false;
                }
            }
        });

        popup.show();
    }

    /**
     * Rewrites every coordinate field from coordinate, so an edit in one representation appears in
     * all the others. An out-of-bounds coordinate leaves all fields as typed. DMS seconds are
     * written with 6 decimals, the zone only for a UTM converter, and the hemisphere only when the
     * coordinate has a zone.
     */
    private void populateFields() {
        if (!coordinate.isOutOfBounds()) {
            ((EditText)dialog.findViewById(R.id.point_add_new_ETlat)).setText(coordinate.formatPhi());
            ((EditText)dialog.findViewById(R.id.point_add_new_ETlatdeg)).setText((new DmsConverter(coordinate.getPhi())).degreesText());
            ((EditText)dialog.findViewById(R.id.point_add_new_ETlatmin)).setText((new DmsConverter(coordinate.getPhi())).minutesText());
            ((EditText)dialog.findViewById(R.id.point_add_new_ETlatsec)).setText((new DmsConverter(coordinate.getPhi())).secondsText(6));
            ((EditText)dialog.findViewById(R.id.point_add_new_ETlon)).setText(coordinate.formatLambda());
            ((EditText)dialog.findViewById(R.id.point_add_new_ETlondeg)).setText((new DmsConverter(coordinate.getLambda())).degreesText());
            ((EditText)dialog.findViewById(R.id.point_add_new_ETlonmin)).setText((new DmsConverter(coordinate.getLambda())).minutesText());
            ((EditText)dialog.findViewById(R.id.point_add_new_ETlonsec)).setText((new DmsConverter(coordinate.getLambda())).secondsText(6));
            ((EditText)dialog.findViewById(R.id.point_add_new_ETalt)).setText(coordinate.formatAlt(getContext(), getProjection().units, false));
            ((EditText)dialog.findViewById(R.id.point_add_new_ETheight)).setText(coordinate.formatHeight(getContext(), getProjection().units, false));
            ((EditText)dialog.findViewById(R.id.point_add_new_ETgx)).setText(coordinate.formatGx(getContext(), projection.unitsEnz, false, false));
            ((EditText)dialog.findViewById(R.id.point_add_new_ETgzone)).setText(coordinate.isUtmConverter() ? coordinate.getZone() + "" : "");
            ((EditText)dialog.findViewById(R.id.point_add_new_ETgns)).setText(coordinate.hasZone() ? coordinate.getUtmNs() : "");
            ((EditText)dialog.findViewById(R.id.point_add_new_ETgy)).setText(coordinate.formatGy(getContext(), projection.unitsEnz, false));
            ((EditText)dialog.findViewById(R.id.point_add_new_ETgz)).setText(coordinate.formatGz(getContext(), projection.unitsEnz, false));
        }
    }

    /**
     * Shows the parent shape as "label [id]" with its feature icon, the current insertion position
     * and the chosen photo. The placeholder is not re-applied here because photo stays null for
     * it.
     */
    private void refreshHeader() {
        if (dialog != null) {
            if (dialog.findViewById(R.id.point_add_TVparent) != null) {
                ((TextView) dialog.findViewById(R.id.point_add_TVparent)).setText(shape.getLabel() + " [" + shape.getId() + "]");
                ((TextView) dialog.findViewById(R.id.point_add_TVparent)).setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getFeatureDrawable(getContext(), shape, 0, false), null, null, null);
            }
            if (dialog.findViewById(R.id.point_add_TVposition) != null) {
                ((TextView) dialog.findViewById(R.id.point_add_TVposition)).setText(position + "");
            }
            if (dialog.findViewById(R.id.point_add_new_IV_picture) != null && photo != null) {
                ((ImageView) dialog.findViewById(R.id.point_add_new_IV_picture)).setImageBitmap(photo);
            }
        }
    }

    private double getPrevAlt() {
        return prevAlt;
    }

    private void setPrevAlt(double prevAlt) {
        this.prevAlt = prevAlt;
    }

    private double getPrevHeight() {
        return prevHeight;
    }

    private void setPrevHeight(double prevHeight) {
        this.prevHeight = prevHeight;
    }

    private double getPrevGx() {
        return prevGx;
    }

    private void setPrevGx(double prevGx) {
        this.prevGx = prevGx;
    }

    private double getPrevGy() {
        return prevGy;
    }

    private void setPrevGy(double prevGy) {
        this.prevGy = prevGy;
    }

    private double getPrevGz() {
        return prevGz;
    }

    private void setPrevGz(double prevGz) {
        this.prevGz = prevGz;
    }

    private int getPrevGzone() {
        return prevGzone;
    }

    private void setPrevGzone(int prevGzone) {
        this.prevGzone = prevGzone;
    }

    private String getPrevGns() {
        return prevGns;
    }

    private void setPrevGns(String prevGns) {
        this.prevGns = prevGns;
    }

    private int getCopyLinkType() {
        return copyLinkType;
    }

    private AppSettings getProjection() {
        return projection;
    }

    private void setCopyLinkType(int copyLinkType) {
        this.copyLinkType = copyLinkType;
    }

    private void setProjection(AppSettings projection) {
        this.projection = projection;
    }

    private Shape getShape() {
        return shape;
    }

    private FullPoint getCoordinate() {
        return coordinate;
    }

    private PointGroupItem getCandidateGroup() {
        return candidateGroup;
    }

    private String getDescriptor() {
        return contentDescriptor;
    }

    /**
     * Returns the group it stores, so a caller can set and use it in one expression.
     */
    private PointGroupItem setCandidateGroup(PointGroupItem candidateGroup) {
        this.candidateGroup = candidateGroup;
        return candidateGroup;
    }

    private int getPosition() {
        return position;
    }

    private Host getPointHost() {
        return host;
    }

    private AlertDialog getAlertDialog() {
        return dialog;
    }

    private SurveyUnit getSurvey() {
        return survey;
    }

    private Survey getCandidates() {
        return candidates;
    }

    private int getCgs() {
        return cgs;
    }

    private void setCgs(int cgs) {
        this.cgs = cgs;
    }

    private double getPrevLat() {
        return prevLat;
    }

    private void setPrevLat(double prevLat) {
        this.prevLat = prevLat;
    }

    private int getPrevLatDeg() {
        return prevLatDeg;
    }

    private void setPrevLatDeg(int prevLatDeg) {
        this.prevLatDeg = prevLatDeg;
    }

    private int getPrevLatMin() {
        return prevLatMin;
    }

    private void setPrevLatMin(int prevLatMin) {
        this.prevLatMin = prevLatMin;
    }

    private double getPrevLatSec() {
        return prevLatSec;
    }

    public void setPrevLatSec(double prevLatSec) {
        this.prevLatSec = prevLatSec;
    }

    private double getPrevLon() {
        return prevLon;
    }

    public void setPrevLon(double prevLon) {
        this.prevLon = prevLon;
    }

    private int getPrevLonDeg() {
        return prevLonDeg;
    }

    private void setPrevLonDeg(int prevLonDeg) {
        this.prevLonDeg = prevLonDeg;
    }

    private int getPrevLonMin() {
        return prevLonMin;
    }

    private void setPrevLonMin(int prevLonMin) {
        this.prevLonMin = prevLonMin;
    }

    private double getPrevLonSec() {
        return prevLonSec;
    }

    private void setPrevLonSec(double prevLonSec) {
        this.prevLonSec = prevLonSec;
    }
}
