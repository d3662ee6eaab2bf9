/*
 * Shows the points of one shape in a retained dialog as swipeable pages, one PointDetailsFragment
 * per point, and sends the edited list to the shared DataManager when OK is pressed. onCreate
 * reads the arguments from newInstance, or the saved state, and registers a data callback.
 * onCreateDialog and onCreateView build the AlertDialog and its layout, and onShow then wires the
 * OK button and the pager. Pages report edits back through the PointDetailsListener methods, which
 * pass SRID, lat/lon mode and offset on to the other pages and enable OK only when every point is
 * complete. The asynchronous result reaches surveyCallback, which forwards it to the parent
 * fragment's PointsListener and dismisses the dialog.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.velrinex.mobiletopographergis.CustomViews.TabLayoutViewPager;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.OtherFragments.PointDetailsFragment;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.DataManager;
import unnamed.DialogAction;
import unnamed.Entity;
import com.google.android.gms.maps.model.BitmapDescriptor;
import unnamed.Point2;
import unnamed.PointGroupItem;
import unnamed.Shape;
import unnamed.ShapePointLink;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.SurveyUnit;

public class EditPointsFragment extends AppCompatDialogFragment implements
        DialogInterface.OnShowListener, ChoosePositionDialogFragment.ChoosePositionListener,
        PointDetailsFragment.PointDetailsListener {

    private String dialogTitle = "";

    /**
     * Survey tree searched by id in findEntity and showChoosePositionDialog; it must be non-null
     * for either to work.
     */
    private Survey callingSurvey = null;
    private SurveyUnit dbrSurvey = null;
    private Entity dbrEntity = null;
    private Shape dbrShape = null;
    private ArrayList<Point2> dbrPoints = new ArrayList<>();
    /**
     * Insert position within the parent shape, -1 until set. onResult changes it, each page gets
     * it as its offset, and submitPoints sends it with the list.
     */
    private int parentPosition = -1;

    /**
     * Chooses the page-title scheme in getPageTitle; the default 5 gives titles numbered from 1.
     */
    private int pointType = 5;

    /**
     * Path shown on each page, built in onCreate as label[id] / label[id] / label[id] for survey,
     * entity and shape, for example "North[3] / Road[12] / Edge[40]".
     */
    private String parentDescriptor = "";
    private String contentDescriptor = "EditPointsFragment";

    /**
     * Last SRID chosen on any page, starting at 4326. It is applied to each page as it attaches,
     * so pages created later by the adapter match.
     */
    private int srid = 4326;
    /**
     * Doubles as the lat/lon mode given to pages in onAttachFragment and updated by
     * onLatLonModeChanged.
     */
    private boolean offerMapScreenshot = true;

    /**
     * Index of the visible page, kept by the pager listener; setScreenshot delivers a photo only
     * to the page with this position.
     */
    private int currentTabIndex = 0;

    private AlertDialog dialog;
    private View pointsView;
    /**
     * Set only when the parent fragment implements PointsListener, so a host activity receives no
     * callbacks; cleared in onDetach.
     */
    private EditPointsFragment.PointsListener listener;

    public EditPointsFragment() {
        // Required empty public constructor
    }

    /**
     * The argument keys written here must match the ones read in onCreate and written in
     * onSaveInstanceState, since all three share the same strings.
     */
    public static EditPointsFragment newInstance(int pointType,
                                                 Survey callingSurvey,
                                                 SurveyUnit dbrSurvey,
                                                 Entity dbrEntity,
                                                 Shape dbrShape,
                                                 ArrayList<Point2> dbrPoints,
                                                 int positionIntoParent, boolean offerMapScreenshot,
                                                 String title, String contentDescriptor) {
        EditPointsFragment fragment = new EditPointsFragment();
        Bundle args = new Bundle();
        args.putInt("type", pointType);
        args.putParcelable("callingSurvey", callingSurvey);
        args.putParcelable("dbrSurvey", dbrSurvey);
        args.putParcelable("dbrEntity", dbrEntity);
        args.putParcelable("dbrShape", dbrShape);
        args.putParcelableArrayList("dbrPoints", dbrPoints);
        args.putInt("positionIntoParent", positionIntoParent);
        args.putBoolean("offerMapScreenshoot", offerMapScreenshot);
        args.putString("title", title);
        args.putString("contentDescriptor", contentDescriptor);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The OK button gets a null listener here and its real handler in onShow. Cancel reports
     * selection -2 with null data and position -1, and the dialog then closes as usual.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.point_icon)
                .setTitle(dialogTitle)
                .setView(pointsView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onPointsCreated(-2, null, null,
                                    null, null, -1, contentDescriptor);
                    }
                });
        dialog = builder.create();
        // A touch outside the dialog does not close it, so edits are not lost by accident.
        dialog.setCanceledOnTouchOutside(false);
        // onShow needs the created buttons and content, so the wiring waits for the show event.
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the parent fragment is checked, so the dialog must be shown through a child
        // fragment manager for results to be delivered.
        if (getParentFragment() instanceof EditPointsFragment.PointsListener)
            listener = (EditPointsFragment.PointsListener) getParentFragment();
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Each new page is given the current offset, SRID and lat/lon mode. Pages that the state
        // adapter rebuilds after swiping therefore keep settings changed on other pages.
        if (childFragment instanceof PointDetailsFragment) {
            PointDetailsFragment pointDetailsFragment = (PointDetailsFragment) childFragment;
            pointDetailsFragment.setOffset(parentPosition);
            pointDetailsFragment.setSridAndRefresh(srid);
            pointDetailsFragment.setLatLonModeAndRefresh(offerMapScreenshot);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, with its fields, dialog and listener state, survives configuration
        // changes. The savedInstanceState branch covers recreation after the process is lost.
        setRetainInstance(true);
        if (savedInstanceState == null) {
            pointType = getArguments().getInt("type", pointType);
            dialogTitle = getArguments().getString("title", getString(R.string.edit_point));

            callingSurvey = getArguments().getParcelable("callingSurvey");
            dbrSurvey = getArguments().getParcelable("dbrSurvey");
            dbrEntity = getArguments().getParcelable("dbrEntity");
            dbrShape = getArguments().getParcelable("dbrShape");
            dbrPoints = getArguments().getParcelableArrayList("dbrPoints");

            parentPosition = getArguments().getInt("positionIntoParent", parentPosition);
            offerMapScreenshot = getArguments().getBoolean("offerMapScreenshoot", offerMapScreenshot);
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);

            // Requires dbrSurvey, dbrEntity and dbrShape to be present in the arguments; a missing
            // one throws here.
            parentDescriptor = dbrSurvey.getLabel() + "[" + dbrSurvey.getId() + "] / " +
                    dbrEntity.getLabel() + "[" + dbrEntity.getId() + "] / " +
                    dbrShape.getLabel() + "[" + dbrShape.getId() + "]";
        } else {
            pointType = savedInstanceState.getInt("type", pointType);
            dialogTitle = savedInstanceState.getString("title", dialogTitle);

            callingSurvey = savedInstanceState.getParcelable("callingSurvey");
            dbrSurvey = savedInstanceState.getParcelable("dbrSurvey");
            dbrEntity = savedInstanceState.getParcelable("dbrEntity");
            dbrShape = savedInstanceState.getParcelable("dbrShape");
            dbrPoints = savedInstanceState.getParcelableArrayList("dbrPoints");

            parentPosition = savedInstanceState.getInt("positionIntoParent", parentPosition);
            offerMapScreenshot = savedInstanceState.getBoolean("offerMapScreenshoot", offerMapScreenshot);

            // The descriptor is restored as built rather than rebuilt, under the separate "parent"
            // key.
            parentDescriptor = savedInstanceState.getString("parent");
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
        }

        // Points are read from the arguments or the saved state. With a null or empty list, dismiss() is called and
        // the data callback is never registered.
        if (dbrPoints == null || dbrPoints.isEmpty())
            dismiss();
        else {
            // The callback is registered only for a non-empty list and is removed in onDestroy.
            DataManager dataManager = MyApplication.gisEngine;
            if (dataManager != null)
                dataManager.addListener(surveyCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        pointsView = inflater.inflate(R.layout.points_edit, container, false);
        // Replaces whatever view the builder received with the freshly inflated layout, so the
        // dialog shows the current view.
        if (dialog != null)
            dialog.setView(pointsView);
        return pointsView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Stop receiving data results
        DataManager dataManager = MyApplication.gisEngine;
        if (dataManager != null)
            dataManager.removeListener(surveyCallback);
    }

    @Override
    public void onDestroyView() {
        //Keep a retained dialog from being dismissed when its view is destroyed
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Linear search by entity id across all survey entities. It returns null when no id matches,
     * and the screenshot request then carries no icon.
     */
    private SurveyEntity findEntity() {
        ArrayList<SurveyEntity> surveyEntities = callingSurvey.collectAllEntities();
        for (SurveyEntity surveyEntity : surveyEntities) {
            if (surveyEntity.getEntity().getId() == dbrEntity.getId())
                return surveyEntity;
        }
        return null;
    }

    private void submitPoints() {
        DataManager dataManager = MyApplication.gisEngine;
        if (dataManager != null) {
            // If MyApplication.gisEngine is null, nothing is submitted and the dialog stays
            // open.
            dataManager.requestPointsListCreate("EditPointsFragment.CreatePointsList", dbrShape, dbrPoints, parentPosition);
        }
    }

    private void setupViewPager() {
        // The pager is found through the dialog, so this can only run once the dialog is shown.
        // Using the child fragment manager makes the pages child fragments, which routes them
        // through onAttachFragment.
        viewPager = dialog.findViewById(R.id.points_edit_VPcontainer);
        pagerAdapter = new EditPointsFragment.PointsPagerAdapter(getChildFragmentManager());
        viewPager.clearDisappearingChildren();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {


            @Override
            public void onPageSelected(int position) {
                currentTabIndex = position;
            }
        });
    }

    /**
     * Called by the host with a map image. Only an attached page whose position equals
     * currentTabIndex receives it, so nothing happens if that page is not attached.
     */
    public void setScreenshot(Bitmap screenshot, boolean extractMapData) {
        List<Fragment> pointDetails = getChildFragmentManager().getFragments();
        for (Fragment fragment : pointDetails) {
            if (fragment instanceof PointDetailsFragment) {
                PointDetailsFragment pointDetailsFragment = (PointDetailsFragment) fragment;
                if (pointDetailsFragment.getPosition() == currentTabIndex) {
                    pointDetailsFragment.setPhoto(screenshot, extractMapData);
                }
            }
        }
    }

    private void showChoosePositionDialog() {
        // Looks for this shape among all survey shapes by id and opens the chooser for each match,
        // so no match shows nothing. The flag tells the chooser whether the first point already
        // has a stored id, meaning an id other than -1.
        ArrayList<PointGroupItem> pointGroupItems = callingSurvey.collectAllShapes();
        for (PointGroupItem pointGroupItem : pointGroupItems) {
            if (pointGroupItem.getShape().getId() == dbrShape.getId()) {
                ChoosePositionDialogFragment dialogFragment = ChoosePositionDialogFragment.
                        newInstance(pointGroupItem, parentPosition, dbrPoints.get(0).getId() != -1L,
                                false, "EditPointsFragment.ChoosePosition");
                dialogFragment.show(getChildFragmentManager(), "ChoosePositionDialogFragment");
            }
        }
    }

    @Override
    public void onResult(int resultCode, int selectedPosition, String resultContext) {
        // Only result code 0 from this fragment's own chooser is applied. The new position is
        // stored and pushed to every attached page; other codes leave everything unchanged.
        if (resultCode == 0 && resultContext.equals("EditPointsFragment.ChoosePosition")) {
            parentPosition = selectedPosition;
            List<Fragment> pointDetails = getChildFragmentManager().getFragments();
            for (Fragment fragment : pointDetails) {
                if (fragment instanceof PointDetailsFragment) {
                    PointDetailsFragment pointDetailsFragment = (PointDetailsFragment) fragment;
                    pointDetailsFragment.setOffset(selectedPosition);
                }
            }
        }
    }

    @Override
    public void onPositionOffsetChanged(int siteId, int requestedLeg) {
        // Any offset-change request from a page opens the chooser; the site and leg values are not
        // used.
        showChoosePositionDialog();
    }

    private final DataManager.DataCallback surveyCallback = new DataManager.DataCallback() {
        @Override
        public void onPointsLoaded(int status, Shape shape, ArrayList points,
                                        int position, String tag) {
            // Results with other tags belong to other requests and are skipped. For a match, the
            // status and data go to the host and the dialog closes whatever the status is.
            if (tag.equals("EditPointsFragment.CreatePointsList")) {
                if (listener != null)
                    listener.onPointsCreated(status, dbrSurvey, dbrEntity, shape, points,
                            position, contentDescriptor);
                dismiss();
            }
        }



    };

    @Override
    public void onBack(DialogAction dbrDialogAction, String resultContext) {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys that the savedInstanceState branch of onCreate reads back, plus "parent"
        // for the descriptor.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("type", pointType);

        savedInstanceState.putString("title", dialogTitle);

        savedInstanceState.putString("parent", parentDescriptor);
        savedInstanceState.putString("contentDescriptor", contentDescriptor);

        savedInstanceState.putParcelable("callingSurvey", callingSurvey);
        savedInstanceState.putParcelable("dbrSurvey", dbrSurvey);
        savedInstanceState.putParcelable("dbrEntity", dbrEntity);
        savedInstanceState.putParcelable("dbrShape", dbrShape);
        savedInstanceState.putParcelableArrayList("dbrPoints", dbrPoints);
        savedInstanceState.putInt("positionIntoParent", parentPosition);
        savedInstanceState.putBoolean("offerMapScreenshoot", offerMapScreenshot);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Stretches the dialog to full screen width while its height follows the content.
        if (dialog != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The OK button is given its own click listener here instead of in setPositiveButton, so a
        // click does not dismiss the dialog by itself; the dialog stays open until the data
        // callback reports the result and dismiss() runs.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPoints();
            }
        });

        // Runs on each show, so the pager gets a fresh adapter bound to the child fragment
        // manager.
        setupViewPager();
    }

    @Override
    public void onDataChanged() {
        // Scans every point. The first one with an empty label or a NaN latitude disables OK and
        // stops. For example, with three points where the second has no latitude, OK stays
        // disabled until it is filled in.
        for (Point2 dbrPoint : dbrPoints) {
            if (dbrPoint.getLabel().isEmpty() || Double.isNaN(dbrPoint.getLatitude())) {
                if (dialog != null)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                return;
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
    }

    @Override
    public void onSridChanged(int selectedSrid, int positionIntoDatabase) {
        // The page whose position equals positionIntoDatabase made the change, so only the other
        // attached pages are refreshed. Pages not yet attached pick up the stored srid in
        // onAttachFragment.
        this.srid = selectedSrid;
        List<Fragment> pointDetails = getChildFragmentManager().getFragments();
        for (Fragment fragment : pointDetails) {
            if (fragment instanceof PointDetailsFragment) {
                PointDetailsFragment pointDetailsFragment = (PointDetailsFragment) fragment;
                if (pointDetailsFragment.getPosition() != positionIntoDatabase)
                    pointDetailsFragment.setSridAndRefresh(selectedSrid);
            }
        }
    }

    @Override
    public void onScreenshotRequested(int requestId, Point2 dbrPoint) {
        if (listener != null) {
            // The icon comes from the survey entity with the same id as dbrEntity and is null when
            // none is found.
            SurveyEntity surveyEntity = findEntity();
            if (surveyEntity != null)
                listener.onPointSelected(requestId, dbrPoint, surveyEntity.getIcon(getResources()));
            else
                listener.onPointSelected(requestId, dbrPoint, null);
        }
    }

    @Override
    public void onLatLonModeChanged(boolean latLonMode, int positionIntoDatabase) {
        // Handled like onSridChanged: the mode is stored for future pages and pushed to every
        // other attached page.
        this.offerMapScreenshot = latLonMode;
        List<Fragment> pointDetails = getChildFragmentManager().getFragments();
        for (Fragment fragment : pointDetails) {
            if (fragment instanceof PointDetailsFragment) {
                PointDetailsFragment pointDetailsFragment = (PointDetailsFragment) fragment;
                if (pointDetailsFragment.getPosition() != positionIntoDatabase)
                    pointDetailsFragment.setLatLonModeAndRefresh(latLonMode);
            }
        }
    }


    //ViewPager Adapter
    private TabLayoutViewPager viewPager = null;
    /**
     * Created anew by setupViewPager on each show.
     */
    private EditPointsFragment.PointsPagerAdapter pagerAdapter;

    /**
     * As a state pager adapter, it may destroy pages that go off screen and recreate them through
     * getItem, which is why shared settings are reapplied in onAttachFragment.
     */
    public class PointsPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        public PointsPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is built for the point at the same index in dbrPoints, and its position is
            // that index.
            return PointDetailsFragment.newInstance(parentDescriptor,
                    dbrShape,
                    dbrPoints.get(position),
                    position);
        }

        @Override
        public int getCount() {
            // The page count equals the number of points; onCreate already dismisses the dialog
            // for an empty list.
            return dbrPoints.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // For example, type 5 at position 0 gives the divider text plus " 1". Type 7
            // alternates, giving the start suffix on even positions and the end suffix on odd
            // ones, with no number. Any other type gives the plain number, so position 2 gives
            // "3".
            switch (pointType) {
                case 5:
                    return getString(R.string.divider) + " " + (position + 1);
                case 6:
                    return getString(R.string.frompoint) + " " + (position + 1);
                case 7:
                    int mod = position % 2;
                    return getString(R.string.parallelline) + getString(mod == 0 ? R.string.spacestart : R.string.spaceend);
                case 1:
                    return getString(R.string.solution) + " " + (position + 1);
                default:
                    return (position + 1) + "";
            }
        }
    }

    //Callbacks for the hosting fragment
    public interface PointsListener {
        /**
         * Carries the page's request id, its point and the entity icon, or null when the entity
         * was not found, so the host can take a map screenshot.
         */
        void onPointSelected(int requestId, Point2 dbrPoint, BitmapDescriptor svgPoint);

        /**
         * selection is -2 when the user cancels. Otherwise it is the status from the data manager,
         * passed with the shape, points and position it returned.
         */
        void onPointsCreated(int selection, SurveyUnit dbrSurvey, Entity dbrEntity, Shape dbrShape,
                             ArrayList<Point2> points, int parentPosition, String resultContext);
    }
}
