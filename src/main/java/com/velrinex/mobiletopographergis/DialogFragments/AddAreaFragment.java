package com.velrinex.mobiletopographergis.DialogFragments;

import androidx.core.content.ContextCompat;
import android.widget.PopupMenu;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewpager.widget.ViewPager;

import com.velrinex.mobiletopographergis.CustomViews.CandidateObjectView;
import com.velrinex.mobiletopographergis.CustomViews.TextFadeView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;

import unnamed.AlphaPatternDrawable;
import unnamed.DialogAction;
import unnamed.SurveyUnit;
import unnamed.Feature;
import unnamed.AbstractEntity;
import unnamed.MapUtils;
import unnamed.ArItem;
import unnamed.Survey;
import unnamed.BitmapUtils;
import unnamed.Entity;
import unnamed.DrawableResources;
import unnamed.TreeNodeRecord;
import androidx.viewpager.widget.PagerAdapter;
import unnamed.DataManager;
import unnamed.DrawableSpinnerAdapter;
import unnamed.SurveyPlan;
import unnamed.Shape;
import unnamed.AreaStyle;


/**
 * A simple {@link DialogFragment} subclass to add new Areas to a dataContainer.
 * Use the {@link AddAreaFragment#newInstance} factory method to create an instance of this fragment.
 */

public class AddAreaFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener
{
    public AreaAddListener listener;

    public SurveyUnit callingSurvey = null;        // The calling Survey is stored to return to it.
    public SurveyUnit survey = null;               // The currently displayed Survey.
    public String contentDescriptor = "AddAreaFragment";

    /**
     * The positive button only submits a new Area when this is 0. Any other value makes submitArea
     * link or copy, depending on copyLinkType.
     */
    public int addType = 0;             // Type of adding: 0 = add a new Area, otherwise copy or link an existing Area.
    /**
     * restoreExistingChoice checks the full copy button for any value other than 0. Only 0 and 2
     * trigger a request.
     */
    public int copyLinkType = 0;        // Type of copy: 0 = link, 2 = full copy.

    public AlertDialog dialog;
    public ViewPager viewPager;
    public AreaPagerAdapter pagerAdapter;
    public Survey sourceTree;      // The source tree where the search for Areas will be done.
    public Survey candidateTree;   // A subset of the sourceTree where the Areas that will be used will be filtered.
    public Survey fetchedTree;     // The Survey fetched from the datacontainer.

    public int selectedTab = 0;
    public String areaLabel = null;
    public String areaNotes = null;
    /**
     * -1 means "not chosen yet". The spinners then start from the settings month, and from step 10
     * for the step.
     */
    public int areaPrefmon = -1;
    public int areaPrefstep = -1;
    /**
     * Position in the marker spinner, 0 to 8. -1 selects the first marker.
     */
    public int markerIndex = -1;
    public int markerColor = Color.rgb(84,255,136);      // Marker color, default values for Area.
    public int lineColor = Color.rgb(84,255,136);       // Line color, default values for Area.

    /**
     * This path is kept in the saved state because the camera result can arrive after the fragment
     * has been recreated. onActivityResult decodes the photo from this path, not from the result
     * intent.
     */
    public String lastPhotoPath = null;    // Path of the last photo requested from the camera.
    public Bitmap photo = null;

    public String[] stepValues;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment AddAreaFragment.
     */
    public static AddAreaFragment newInstance(SurveyUnit callingSurvey, SurveyUnit survey, int addType, int copyLinkType, String contentDescriptor) {
        AddAreaFragment fragment = new AddAreaFragment();
        Bundle args = new Bundle();
        args.putParcelable("callingSurvey", callingSurvey);
        args.putParcelable("survey", survey);
        args.putInt("addType", addType);
        args.putInt("copyLinkType", copyLinkType);
        args.putString("contentDescriptor", contentDescriptor);
        fragment.setArguments(args);
        return fragment;
    }

    public AddAreaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);    //For all set the toolbar menu items.

        // The surveys always come from the arguments. After a recreation, the other listed
        // properties come from the saved state instead.
        if (savedInstanceState==null) {
            callingSurvey = getArguments().getParcelable("callingSurvey");
            survey = getArguments().getParcelable("survey");
            addType = getArguments().getInt("addType", addType);
            copyLinkType = getArguments().getInt("copyLinkType", copyLinkType);
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        }
        else {  // Some properties are kept during orientation changes.
            callingSurvey = getArguments().getParcelable("callingSurvey");
            survey = getArguments().getParcelable("survey");
            addType = savedInstanceState.getInt("addType", addType);
            copyLinkType = savedInstanceState.getInt("copyLinkType", copyLinkType);
            lastPhotoPath = savedInstanceState.getString("lastPhotoPath", lastPhotoPath);
            markerIndex = savedInstanceState.getInt("marker", markerIndex);
            markerColor = savedInstanceState.getInt("markerColor", markerColor);
            lineColor = savedInstanceState.getInt("lineColor", lineColor);
            selectedTab = savedInstanceState.getInt("selectedTab", selectedTab);
            areaLabel = savedInstanceState.getString("areaLabel", areaLabel);
            areaNotes = savedInstanceState.getString("areaNotes", areaNotes);
            areaPrefmon = savedInstanceState.getInt("areaPrefmon", areaPrefmon);
            areaPrefstep = savedInstanceState.getInt("areaPrefstep", areaPrefstep);
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
        }
        // Without a survey there is nothing to add to, so the dialog is closed before any listener
        // is registered.
        if (survey == null) {  // If there is no input, then try to close.
            dismiss();
            return;
        }

        if (MyApplication.gisEngine != null) {
            // The listener is registered before requestData, so the reply reaches
            // onAreaTreeFetched.
            MyApplication.gisEngine.addListener(databaseListener);
            // stepValues has to be loaded here, before onShow builds the step spinner from it.
            stepValues = getResources().getStringArray(R.array.stepValues);
            requestData();  // Request refreshing the data.
        }
        else
            dismiss();
    }

    /**
     * Replies from the data manager are delivered to every registered listener. Each callback
     * compares tag with contentDescriptor so that it only reacts to requests made by
     * this dialog. A result of 0 means success.
     */
    public final DataManager.DataCallback databaseListener=new DataManager.DataCallback(){

        @Override
        public void onCandidateAreasLoaded(int status, SurveyUnit survey, Survey contents, String tag) {
            // Verify the received data belongs to this content and was fetched, then rebuild the candidates.
            if (tag.equals(contentDescriptor) && status == 0) {
                // The fetched tree is kept unpruned as the source, and the candidates are always
                // rebuilt from it.
                sourceTree = contents;
                rebuildCandidateTree();
                if (dialog != null && dialog.findViewById(R.id.area_add_existing_COlist) != null)
                    ((CandidateObjectView) dialog.findViewById(R.id.area_add_existing_COlist)).setData(getCandidateTree());
            }
        }

        @Override
        public void onSurveyEntitiesLoaded(int status, SurveyUnit survey, Survey contents, String tag) {
            Log.d("MobileTopographerGIS", "AddAreaFragment DatabaseListener.onObjectFetched(): Survey's: " + survey.toString() + " areas fetched.");
            // Verify the received data belongs to this content and has been fetched.
            if (tag.equals(contentDescriptor) && status == 0) {
                Survey completeTree = (Survey) contents;
                fetchedTree = completeTree;
                refreshViews();
            }
        }

        @Override
        public void onAreaCreated(int status, ArItem area, AreaStyle style, String tag) {
            // Verify the received data belongs to this content and inform the listener.
            if (tag.equals(contentDescriptor)) {
                // The dialog is dismissed after both outcomes. On failure the listener gets -1
                // with null area and style.
                if (status == 0) {
                    // The Area has been correctly added.
                    if (getListener() != null)
                        getListener().onAddResult(0, area, style, getContentDescriptor());
                    dialog.dismiss();
                }
                else {
                    if (getListener() != null)
                        getListener().onAddResult(-1, null, null, getContentDescriptor());
                    dialog.dismiss();
                }
            }
        }

        @Override
        public void onAreaAdded(int status, ArItem area, AreaStyle style, String tag) {
            // Verify the received data belongs to this content and inform the listener.
            if (tag.equals(contentDescriptor)) {
                // Same handling as onAreaAdded. Both link and full copy report back through this
                // callback.
                if (status == 0) {
                    // The Area has been correctly added.
                    if (getListener() != null)
                        getListener().onAddResult(0, area, style, getContentDescriptor());
                    dialog.dismiss();
                }
                else {
                    if (getListener() != null)
                        getListener().onAddResult(-1, null, null, getContentDescriptor());
                    dialog.dismiss();
                }
            }
        }

        @Override
        public void onStatusChanged(int status) {
        }


    };

    /**
     * The onAttach is called when the Fragment is attached to an activity.
     * @param context The context from the activity where it is attached.
     */
    @Override
    public void onAttach(Context context)
    {
        // When getParentFragment() is not an AreaAddListener, listener stays null and no result or back action is
        // reported.
        super.onAttach(context);
        // Verify that it implements the needed callbacks.
        if (getParentFragment() instanceof AreaAddListener)
            listener = (AreaAddListener) getParentFragment();
    }

    /**
     * Clears the listener when the Fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /*
     * Stores the dialog state to restore it after a configuration change.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every key written here must match the key read back in onCreate. The marker index uses
        // the key "marker". The photo bitmap is not saved, only lastPhotoPath.
        outState.putInt("addType", addType);
        outState.putInt("copyLinkType", copyLinkType);
        outState.putInt("selectedTab", selectedTab);
        outState.putInt("marker", markerIndex);
        outState.putInt("markerColor", markerColor);
        outState.putInt("lineColor", lineColor);
        outState.putString("lastPhotoPath", lastPhotoPath);
        // Store the current values.
        areaLabel = ((TextInputEditText) dialog.findViewById(R.id.area_add_new_ETLabel)).getText().toString();
        outState.putString("areaLabel", areaLabel);
        // Current notes values.
        areaNotes = ((EditText) dialog.findViewById(R.id.area_add_new_ETNotes)).getText().toString();
        outState.putString("areaNotes", areaNotes);
        outState.putInt("areaPrefmon", areaPrefmon);
        outState.putInt("areaPrefstep", areaPrefstep);
        outState.putString("contentDescriptor", contentDescriptor);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog=getDialog();
        if (dialog != null) {
            // The width is set in onStart because the dialog window only exists once the dialog
            // has been created.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (MyApplication.gisEngine != null) {
            // Matches the registration in onCreate. Without it the shared data manager would keep
            // calling this destroyed fragment.
            MyApplication.gisEngine.removeListener(databaseListener);
        }
    }

    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();
        // Clears the dismiss message of a retained dialog.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (dialog == null) {
            AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.contours_color);
            builder.setTitle(getContext().getResources().getString(R.string.add_area));
            builder.setView(R.layout.area_add);
            builder.setPositiveButton(R.string.ok, null);        // Overriden in the showListener.
            builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (getListener() != null)
                        getListener().onAddResult(-1, null, null, getContentDescriptor());
                }
            });
            builder.setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (getListener() != null)
                        getListener().onBack(getCallingSurvey(), getContentDescriptor());
                }
            });
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            // The OK button's click handler is replaced in onShow, because AlertDialog only
            // creates its buttons when it is shown. This keeps the dialog open when the label is
            // empty.
            dialog.setOnShowListener(this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // The candidate list listener is cleared so that the list stops calling back
                    // into this fragment once the dialog is gone.
                    if (dialog != null && dialog.findViewById(R.id.area_add_existing_COlist)!=null)
                        ((CandidateObjectView) dialog.findViewById(R.id.area_add_existing_COlist)).clearListener();
                }
            });
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // DialogFragment puts its own dismiss listener on the dialog, so the list's listener is
        // cleared here.
        if (dialog != null && dialog.findViewById(R.id.area_add_existing_COlist) != null)
            ((CandidateObjectView) dialog.findViewById(R.id.area_add_existing_COlist)).clearListener();
        super.onDismiss(dialogInterface);
    }

    /*
     * Implement a custom viewPager PagerAdapter that will keep the needed positions.
     */
    public class AreaPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            // Page 0 adds a new Area and page 1 picks an existing one. The page index is also the
            // value stored in selectedTab.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0:
                    return getString(R.string.newstring);
                case 1:
                    return getString(R.string.existing);
            }
            return null;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is enough to match a view
            // to its page.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflate a new layout from our resources
            // according to the current page.
            ViewGroup result=null;
            LayoutInflater inflater=LayoutInflater.from(getContext());
            switch (position)
            {
                case 0:
                    result=(ViewGroup)inflater.inflate(R.layout.area_add_new, container, false);
                    break;
                case 1:
                    result=(ViewGroup)inflater.inflate(R.layout.area_add_existing, container, false);
                    break;
            }

            // Add the newly created View and itemID to the Container.
            container.addView(result);

            // Return the page view
            return result;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Remove the page from the container.
            container.removeView((View)object);
        }
    }

    /*
     * Initialize correctly the ViewPager contents.
     */
    public final void setupViewPager()
    {
        //Initialize the view.
        pagerAdapter=new AreaPagerAdapter();
        viewPager=(ViewPager)dialog.findViewById(R.id.area_add_VPcontainer);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {



            @Override
            public void onPageSelected(int position) {
                // The confirm button is only visible on page 0. On the existing tab, tapping a
                // candidate submits it directly.
                selectedTab=position;
                updateConfirmVisibility();
            }
        });
        // Give the TabLayout the ViewPager
        TabLayout tabLayout = (TabLayout) dialog.findViewById(R.id.area_add_TLmain);
        tabLayout.setupWithViewPager(viewPager);
        //Initialize the ViewPager at the selected page
        viewPager.setCurrentItem(selectedTab,false);
    }

    /**
     * Initialize all the animation transitions for this dialog.
     */
    public final void setupLayoutTransitions()
    {
        // Add new area mode
        ((LinearLayout) dialog.findViewById(R.id.area_add_new_LLdialog)).setLayoutTransition(new LayoutTransition());
        LayoutTransition transition=((LinearLayout)dialog.findViewById(R.id.area_add_new_LLdialog)).getLayoutTransition();
        transition.enableTransitionType(LayoutTransition.APPEARING);
        transition.enableTransitionType(LayoutTransition.DISAPPEARING);
        transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition.enableTransitionType(LayoutTransition.CHANGING);
        // Every transition type on every animated layout in this dialog uses the same 300 ms start
        // delay.
        transition.setStartDelay(LayoutTransition.APPEARING, 300);
        transition.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transition.setStartDelay(LayoutTransition.CHANGING, 300);
        // Parent containers are animated too.
        transition.setAnimateParentHierarchy(true);
        // Add photo gridview
        if (dialog.findViewById(R.id.area_add_new_GLnew) != null) {
            ((GridLayout) dialog.findViewById(R.id.area_add_new_GLnew)).setLayoutTransition(new LayoutTransition());
            // The photo grid is only set up when the layout contains it.
            LayoutTransition transitionLine = ((GridLayout) dialog.findViewById(R.id.area_add_new_GLnew)).getLayoutTransition();
            transitionLine.enableTransitionType(LayoutTransition.APPEARING);
            transitionLine.enableTransitionType(LayoutTransition.DISAPPEARING);
            transitionLine.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
            transitionLine.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            transitionLine.enableTransitionType(LayoutTransition.CHANGING);
            transitionLine.setStartDelay(LayoutTransition.APPEARING, 300);
            transitionLine.setStartDelay(LayoutTransition.DISAPPEARING, 300);
            transitionLine.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
            transitionLine.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
            transitionLine.setStartDelay(LayoutTransition.CHANGING, 300);
            // Parent containers are not animated.
            transitionLine.setAnimateParentHierarchy(false);
        }
        // Add name edittext
        ((TextInputLayout) dialog.findViewById(R.id.area_add_new_TILlabel)).setLayoutTransition(new LayoutTransition());
        LayoutTransition transitionName = ((TextInputLayout) dialog.findViewById(R.id.area_add_new_TILlabel)).getLayoutTransition();
        transitionName.enableTransitionType(LayoutTransition.APPEARING);
        transitionName.enableTransitionType(LayoutTransition.DISAPPEARING);
        transitionName.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transitionName.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transitionName.enableTransitionType(LayoutTransition.CHANGING);
        transitionName.setStartDelay(LayoutTransition.APPEARING, 300);
        transitionName.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transitionName.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transitionName.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transitionName.setStartDelay(LayoutTransition.CHANGING, 300);
        // Parent containers are animated too.
        transitionName.setAnimateParentHierarchy(true);
        // Add new settings layout.
        ((LinearLayout) dialog.findViewById(R.id.area_add_new_LLdialog)).setLayoutTransition(new LayoutTransition());
        LayoutTransition transitionSettings=((LinearLayout) dialog.findViewById(R.id.area_add_new_LLdialog)).getLayoutTransition();
        transitionSettings.enableTransitionType(LayoutTransition.APPEARING);
        transitionSettings.enableTransitionType(LayoutTransition.DISAPPEARING);
        transitionSettings.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transitionSettings.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transitionSettings.enableTransitionType(LayoutTransition.CHANGING);
        transitionSettings.setStartDelay(LayoutTransition.APPEARING, 300);
        transitionSettings.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transitionSettings.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transitionSettings.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transitionSettings.setStartDelay(LayoutTransition.CHANGING, 300);
        // Parent containers are not animated.
        transitionSettings.setAnimateParentHierarchy(false);
        // Add existing settings layout.
        ((LinearLayout) dialog.findViewById(R.id.area_add_existing_LLdialog)).setLayoutTransition(new LayoutTransition());
        LayoutTransition transitionExistingSettings=((LinearLayout) dialog.findViewById(R.id.area_add_existing_LLdialog)).getLayoutTransition();
        transitionExistingSettings.enableTransitionType(LayoutTransition.APPEARING);
        transitionExistingSettings.enableTransitionType(LayoutTransition.DISAPPEARING);
        transitionExistingSettings.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transitionExistingSettings.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transitionExistingSettings.enableTransitionType(LayoutTransition.CHANGING);
        transitionExistingSettings.setStartDelay(LayoutTransition.APPEARING, 300);
        transitionExistingSettings.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transitionExistingSettings.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transitionExistingSettings.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transitionExistingSettings.setStartDelay(LayoutTransition.CHANGING, 300);
        // Parent containers are not animated.
        transitionExistingSettings.setAnimateParentHierarchy(false);
    }

    public final void setupPhotoButton()
    {
        // Set up the FAB (click to show a menu with the choice).
        View fab=dialog.findViewById(R.id.area_add_new_FAB_photo);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoMenu(view);
            }
        });
    }

    public final void setupLabelFields()
    {
        // Save changes in fields.
        if (areaLabel != null)
            ((TextInputEditText)dialog.findViewById(R.id.area_add_new_ETLabel)).setText(areaLabel);
        if (areaNotes != null)
            ((EditText)dialog.findViewById(R.id.area_add_new_ETNotes)).setText(areaNotes);
        getDialog().findViewById(R.id.area_add_new_ETLabel).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (((TextInputEditText)view).getText().length() != 0) {
                    ((TextInputLayout) getDialog().findViewById(R.id.area_add_new_TILlabel)).setError(null);
                    ((TextInputLayout) getDialog().findViewById(R.id.area_add_new_TILlabel)).setErrorEnabled(false);
                }
                else
                    ((TextInputLayout) getDialog().findViewById(R.id.area_add_new_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                // Returning false lets the key event still reach the text field.
                return false;
            }
        });
        getDialog().findViewById(R.id.area_add_new_ETLabel).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    if (((EditText)view).getText().length() == 0)
                        ((TextInputLayout) getDialog().findViewById(R.id.area_add_new_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                }
            }
        });
    }

    public final void setupMonthSpinner()
    {
        // Initialize the spinner.
        Spinner spinner = (Spinner) dialog.findViewById(R.id.area_add_new_SPprefmon);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.spinner_single_item, getResources().getStringArray(R.array.monArray));
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        // Default month comes from the settings, spinner positions are zero based
        spinner.setSelection((areaPrefmon != -1) ? areaPrefmon - 1 : MapUtils.loadSettings(getContext()).defaultPrefMonth - 1);
        // Listener for changes
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner positions are zero based and months are one based, so position 2 is
                // stored as month 3.
                areaPrefmon = i + 1;
                refreshViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public final void setupStepSpinner()
    {
        // Initialize the spinner.
        Spinner spinner = (Spinner) dialog.findViewById(R.id.area_add_new_SPprefstep);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.spinner_single_item, getResources().getStringArray(R.array.stepArray));
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        // By default 0
        spinner.setSelection(0);
        // stepValues must have the same length and order as R.array.stepArray, because spinner
        // position i stands for stepValues[i]. With no saved step the value 10 is looked for. If
        // no entry matches, position 0 stays selected. Every entry must parse as an integer, or
        // Integer.valueOf throws.
        for (int i=0; i<stepValues.length; i++) {
            int foundValue=Integer.valueOf(stepValues[i]);
            if (foundValue==((areaPrefstep!=-1)?areaPrefstep:10)) {
                spinner.setSelection(i);
                break;
            }
        }
        // Listener for changes
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // areaPrefstep stores the step value itself, not the spinner position.
                areaPrefstep = Integer.valueOf(stepValues[i]);
                refreshViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public final void setupMarkerSpinner()
    {
        // Initialize the spinner. This is custom, not values but drawables
        Spinner spinner = (Spinner) dialog.findViewById(R.id.area_add_new_SPMarker);
        // Nine markers. Their order defines markerIndex, so reordering them changes the marker of
        // restored and submitted Areas.
        Drawable drawables[]={null,null,null,null,null,null,null,null,null};
        // On API 21 and above the drawables are loaded through Resources.getDrawable with a null
        // theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) //API 21
        {
            drawables[0] = getResources().getDrawable(R.drawable.marker1, null);
            drawables[1] = getResources().getDrawable(R.drawable.marker2, null);
            drawables[2] = getResources().getDrawable(R.drawable.marker3b, null);
            drawables[3] = getResources().getDrawable(R.drawable.marker4b, null);
            drawables[4] = getResources().getDrawable(R.drawable.marker5b, null);
            drawables[5] = getResources().getDrawable(R.drawable.marker6b, null);
            drawables[6] = getResources().getDrawable(R.drawable.marker7b, null);
            drawables[7] = getResources().getDrawable(R.drawable.marker8b, null);
            drawables[8] = getResources().getDrawable(R.drawable.marker9b, null);
        }
        else
        {
            drawables[0] = DrawableResources.getDrawable(getContext(), R.drawable.marker1);
            drawables[1] = DrawableResources.getDrawable(getContext(), R.drawable.marker2);
            drawables[2] = DrawableResources.getDrawable(getContext(), R.drawable.marker3b);
            drawables[3] = DrawableResources.getDrawable(getContext(), R.drawable.marker4b);
            drawables[4] = DrawableResources.getDrawable(getContext(), R.drawable.marker5b);
            drawables[5] = DrawableResources.getDrawable(getContext(), R.drawable.marker6b);
            drawables[6] = DrawableResources.getDrawable(getContext(), R.drawable.marker7b);
            drawables[7] = DrawableResources.getDrawable(getContext(), R.drawable.marker8b);
            drawables[8] = DrawableResources.getDrawable(getContext(), R.drawable.marker9b);
        }
        DrawableSpinnerAdapter arrayAdapter = new DrawableSpinnerAdapter(getContext(),
                R.layout.spinner_single_drawable_item, drawables);
        // Apply the adapter to the spinner
        spinner.setAdapter(arrayAdapter);
        // -1 (nothing chosen yet) shows the first marker.
        spinner.setSelection((markerIndex == -1) ? 0 : markerIndex);
        // Listener for changes
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                markerIndex=i;
                refreshViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    public final void setupColorPickers()
    {
        // Setup the selected colors and trigger a colorpicker whith a simple click.
        AlphaPatternDrawable alphaPattern = new AlphaPatternDrawable(getContext().getResources().getDimensionPixelSize(R.dimen.colorpickerview_alphaRectSize));
        ((ImageView)dialog.findViewById(R.id.area_add_new_IVMarkercolor)).setColorFilter(markerColor, PorterDuff.Mode.SRC);
        // The color filter uses SRC mode, so each preview shows only the picked color. The
        // checkered background shows through where the color is transparent.
        dialog.findViewById(R.id.area_add_new_IVMarkercolor).setBackground(alphaPattern);
        dialog.findViewById(R.id.area_add_new_IVMarkercolor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker(0, getMarkerColor());
            }
        });
        ((ImageView)dialog.findViewById(R.id.area_add_new_IVLinecolor)).setColorFilter(lineColor, PorterDuff.Mode.SRC);
        dialog.findViewById(R.id.area_add_new_IVLinecolor).setBackground(alphaPattern);
        dialog.findViewById(R.id.area_add_new_IVLinecolor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorPicker(1, getLineColor());
            }
        });
        // Long press to transfer the marker color.
        dialog.findViewById(R.id.area_add_new_IVLinecolor).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press copies the marker color into the line color.
                lineColor = getMarkerColor();
                ((ImageView) dialog.findViewById(R.id.area_add_new_IVLinecolor)).setColorFilter(lineColor, PorterDuff.Mode.SRC);
                MapUtils.showToastText(getContext(), R.drawable.contours, getResources().getString(R.string.copiedfrommarker), Toast.LENGTH_LONG);
                // Returning true consumes the long press, so the click that opens the color picker
                // does not also fire.
                return true;
            }
        });
    }

    /**
     * restoreExistingChoice runs before the listener is attached, so checking the saved button
     * does not rebuild the candidates or animate the help text.
     */
    public final void setupExistingModeListener()
    {
        // Restore the selection in the existing mode
        restoreExistingChoice();
        ((RadioGroup)dialog.findViewById(R.id.area_add_existing_RGExisting)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.RadioGroup radioGroup, int i) {
                switch (i)
                {
                    case R.id.area_add_existing_RBlink:
                        copyLinkType=0;
                        ((TextFadeView)dialog.findViewById(R.id.area_add_existing_TVHelp)).animateTextResource(R.string.add_entity_link_message, 200);
                        break;
                    case R.id.area_add_existing_RBfull_copy:
                        copyLinkType=2;
                        ((TextFadeView)dialog.findViewById(R.id.area_add_existing_TVHelp)).animateTextResource(R.string.add_entity_full_copy_message, 200);
                        break;
                }
                // Recreate the candidate tree with the different selection and prune it to show just available items.
                // NOTE: It does not need to be requested from the dataContainer again.
                rebuildCandidateTree();
                if (dialog != null && dialog.findViewById(R.id.area_add_existing_COlist)!=null)
                    ((CandidateObjectView)dialog.findViewById(R.id.area_add_existing_COlist)).setData(getCandidateTree());
            }
        });
    }

    /*
     * Restores the existing mode choice into the layout, according to the current local property.
     */
    public final void restoreExistingChoice()
    {
        if (dialog.findViewById(R.id.area_add_existing_RGExisting) != null)
        {
            ((RadioGroup)dialog.findViewById(R.id.area_add_existing_RGExisting)).check((copyLinkType==0)?R.id.area_add_existing_RBlink:R.id.area_add_existing_RBfull_copy);
            // Skips the radio button check animation when restoring the choice.
            dialog.findViewById(R.id.area_add_existing_RGExisting).jumpDrawablesToCurrentState();
        }
    }

    public final void setupCandidateList()
    {
        rebuildCandidateTree();
        ((CandidateObjectView)dialog.findViewById(R.id.area_add_existing_COlist)).setData(getCandidateTree());
        ((CandidateObjectView)dialog.findViewById(R.id.area_add_existing_COlist)).setCandidateObjectViewListener(new CandidateObjectView.CandidateObjectViewListener() {
            @Override
            public void onObjectSelected(TreeNodeRecord surveyItem, Feature feature, SurveyUnit parentSurvey, Entity entity, Shape shape, int itemType) {
                if (MyApplication.gisEngine != null) {
                    switch (copyLinkType) {
                        case 0:
                            // The candidate is submitted as soon as it is tapped, with the
                            // candidate's own marker and colors. -1L marks a style that has no id
                            // yet.
                            MyApplication.gisEngine.requestAreaLink(getContentDescriptor(), getSurvey(), (ArItem)feature,
                                    new AreaStyle(-1L, getSurvey(), (ArItem)feature, surveyItem.getMarker(), surveyItem.getMarkerColor(), surveyItem.getLineColor()));
                            break;
                        case 2:
                            MyApplication.gisEngine.requestAreaFullcopy(getContentDescriptor(), getSurvey(), (ArItem) feature,
                                    new AreaStyle(-1L, getSurvey(), (ArItem) feature, surveyItem.getMarker(), surveyItem.getMarkerColor(), surveyItem.getLineColor()));
                            break;
                    }
                }
                else
                {
                    // Without the data manager nothing can be added, so failure is reported to the
                    // listener and the dialog is closed.
                    if (getListener() != null) {
                        getListener().onAddResult(-1, null, null, getContentDescriptor());
                        dismiss();
                    }
                }
            }
        });
    }

    /**
     * Shows a new dialog to select a color when a color preview is clicked.
     * @param pickerType Type of the picker.
     * @param oldColor Color prior to the operation.
     */
    public final void showColorPicker(int pickerType, int oldColor)
    {
        // Shows a new Color Picker dialog fragment with the needed properties.
        ColorPickerFragment pickerDialog =new ColorPickerFragment();
        // pickerType 0 is the marker color and 1 is the line color. These values must match the
        // ones passed from setupColorPickers.
        pickerDialog.setListener(new ColorPickerFragment.ColorPickedListener() {
            @Override
            public void onColorPicked(int pickerType, int returnedColor) {
                // The listener is cleared after the first pick, so later calls from the picker are
                // not handled.
                if (pickerDialog != null)
                    pickerDialog.clearListener();
                switch (pickerType)
                {
                    case 0:
                        markerColor = returnedColor;
                        ((ImageView)dialog.findViewById(R.id.area_add_new_IVMarkercolor)).setColorFilter(getMarkerColor(), PorterDuff.Mode.SRC);
                        break;
                    case 1:
                        lineColor = returnedColor;
                        ((ImageView)dialog.findViewById(R.id.area_add_new_IVLinecolor)).setColorFilter(getLineColor(), PorterDuff.Mode.SRC);
                        break;
                }
            }
        });
        // Store the type on the arguments with the class properties.
        Bundle arguments=new Bundle();
        // The picker reads the type and the starting color from these argument keys.
        arguments.putInt("picker", pickerType);
        arguments.putInt("oldColor", oldColor);
        pickerDialog.setArguments(arguments);
        pickerDialog.show(getChildFragmentManager(), "ColorPickerFragment");
    }

    /**
     * Updates the UI according to the current tab and data.
     */
    public final void updateConfirmVisibility()
    {
        // Shows/Hide the confirmation button whenever the current tab changes, only shown in the add a new Area Tab.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility((selectedTab == 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * onShow listener needed to override positive button click to avoid automatic closure.
     * @param dialogInterface The dialog being shown.
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        // This setup runs on every show. It needs the dialog buttons, which only exist at this
        // point, so the confirm button can be hidden on the existing tab.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFromDialog(dialog);
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
        dialog.findViewById(R.id.area_add_TVparent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    listener.onBack(getCallingSurvey(), getContentDescriptor());
                    dismiss();
                }
            }
        });
        setupViewPager();
        setupLayoutTransitions();
        setupPhotoButton();
        setupLabelFields();
        setupMonthSpinner();
        setupStepSpinner();
        setupMarkerSpinner();
        setupColorPickers();
        setupExistingModeListener();
        setupCandidateList();
        updateConfirmVisibility();
        refreshViews();
    }

    /*
     * Apply changes to views.
     */
    public final void refreshViews()
    {
        if (dialog != null) {
            // The parent is shown as its name followed by its id, for example "Survey [12]".
            if (dialog.findViewById(R.id.area_add_TVparent) != null) {
                ((TextView) dialog.findViewById(R.id.area_add_TVparent)).setText(survey.getLabel() + " [" + survey.getId() + "]");
                ((TextView) dialog.findViewById(R.id.area_add_TVparent)).setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getFeatureDrawable(getContext(), survey, 0, false), null, null, null);
            }
            // Update the photo for the first page.
            if (dialog.findViewById(R.id.area_add_new_IV_picture) != null && photo != null)
                ((ImageView)dialog.findViewById(R.id.area_add_new_IV_picture)).setImageBitmap(photo);
        }
    }

    /*
     * Pick a new image from the gallery to add it to the Area.
     */
    public final void pickGalleryImage()
    {
        // Request code 1. The result is handled in onActivityResult.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    /**
     * Takes a picture with the camera.
     */
    public final void takePhoto()
    {
        // To capture the photo.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create a temporary image to load the result.
        File imageFile = null;
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                // The file goes in the app's external pictures directory, with the prefix "MTP"
                // and the suffix ".jpg". If it cannot be created, the error is logged, imageFile
                // stays null and the camera is not started.
                imageFile = File.createTempFile(
                        "MTP",  /* prefix */
                        ".jpg",         /* suffix */
                        getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
                );
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e("MobileTopographerGIS", "AddAreaFragment.requestPhoto(): Error creating TMP file to store the photo!");
            }
            // Continue only if the File was successfully created
            if (imageFile != null) {
                // Set this path as the last storage location.
                lastPhotoPath=imageFile.getAbsolutePath();
                // The authority string has to match the FileProvider declared for the app, or
                // getUriForFile throws. The camera app writes the full image to this URI, so the
                // result intent carries no image data.
                Uri photoURI = FileProvider.getUriForFile(getContext(), "com.velrinex.mobiletopographergis.fileprovider", imageFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The result will come in the onActivityResult with the assigned RC
                startActivityForResult(takePictureIntent, 0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 0 is the camera started by takePhoto, and 1 is the gallery chooser
        // started by pickGalleryImage.
        switch(requestCode) {
            // The photo is decoded from lastPhotoPath at a requested size of 512 x 512. A
            // cancelled capture leaves the current photo unchanged.
            case 0:
                // Picture taken, proceed.
                if (resultCode == Activity.RESULT_OK)
                    setPhoto(MapUtils.decodeScaledBitmap(lastPhotoPath, 512, 512));
                break;
            case 1:
                {
                    // Selected picture, proceed to check if successful and store.
                    if (resultCode==Activity.RESULT_OK && data!=null && data.getData()!=null) {
                        Uri selectedImageUri = data.getData();
                        Bitmap bitmap = MapUtils.decodeSampledBitmapFromUri(getContext(), selectedImageUri, 512, 512);
                        setPhoto(bitmap);
                    }
                }
                break;
        }
    }

    /**
     * Apply the photo to the Area.
     * @param photo The new photo, or null to show the placeholder image.
     */
    public final void setPhoto(Bitmap photo)
    {
        // The field holds null when the photo is cleared. Only the local variable receives the
        // placeholder, which is displayed but never stored or submitted.
        this.photo=photo;
        if (photo==null) {
            // The placeholder is only shown, it is not stored as the photo.
            Drawable drawable =DrawableResources.getDrawable(getContext(), R.drawable.no_photo);
            if (drawable instanceof BitmapDrawable)
                photo = BitmapUtils.decodeSampledResource(getContext().getResources(), R.drawable.no_photo, 512, 512);
            else if (drawable != null) {
                // A placeholder that is not a BitmapDrawable is drawn onto a new 512 x 512
                // ARGB_8888 bitmap so that the ImageView can still show it.
                photo = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(photo);
                drawable.setBounds(0, 0, 512, 512);
                drawable.setFilterBitmap(true);
                drawable.draw(canvas);
            }
        }
        // Update views.
        if (dialog != null) {
            ImageView picture = ((ImageView) dialog.findViewById(R.id.area_add_new_IV_picture));
            if (picture != null)
            {
                // The new picture fades in each time it is set, including when it is cleared to
                // the placeholder.
                Animation newAnimation = AnimationUtils.loadAnimation(picture.getContext(), android.R.anim.fade_in);
                picture.startAnimation(newAnimation);
                picture.setImageBitmap(photo);
            }
        }
    }

    /*
     * Shows the photo options menu.
     */
    public final void showPhotoMenu(View v)
    {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            popup.setForceShowIcon(true);
        popup.getMenuInflater().inflate(R.menu.fab_photo_menu_no_map, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId())
                {
                    case R.id.fab_photo_action_no_photo:
                        setPhoto(null);
                        break;
                    case R.id.fab_photo_action_take_photo:
                        // 0 is the value of PackageManager.PERMISSION_GRANTED. Without the
                        // permission only a toast is shown, and the permission is not requested.
                        if (ContextCompat.checkSelfPermission(getContext(), "android.permission.CAMERA") == 0)
                            takePhoto();
                        else
                        {
                            MapUtils.showToastText(getContext(), R.drawable.camera_dark, getString(R.string.grantcamerapermission), Toast.LENGTH_LONG);
                        }
                        break;
                    case R.id.fab_photo_action_gallery:
                        pickGalleryImage();
                        break;
                    default:
                        // Returning false leaves menu items not handled here to other handlers.
                        return false;
                }
                return true;
            }
        });
        popup.show();
    }

    /*
     * Prune a tree from data that is not associated with Areas.
     @param survey The tree to parse and prune.
    */
    public final void pruneTree(Survey survey)
    {
        // Remove from the tree every node that is not a candidate.
        if (!survey.isShow()) {
            // A node that is not a candidate loses all of its children and plans, and its subtree
            // is not visited.
            survey.getSubsurveys().clear();
            survey.getAreas().clear();
            return;
        }
        // Children are pruned first, then non-candidate children are removed from this node. A
        // non-candidate child has already been emptied by its own call before it is dropped here.
        for (int i=0;i<survey.getSubsurveys().size(); i++)
            pruneTree(survey.getSubsurveys().get(i));
        for (int i=0;i<survey.countOwnAreas(); i++)
        {
            if (!survey.getAreas().get(i).isShow())
            {
                survey.getAreas().remove(i);
                // A removal shifts the next plan down into index i, so i is stepped back to check
                // that index again. For example, removing index 1 of [a, b, c] moves c to index 1.
                i--;
            }
        }
        for (int i=0; i<survey.countSubsurveys(); i++)
        {
            if (!survey.getSubsurveys().get(i).isShow())
            {
                survey.getSubsurveys().remove(i);
                // Same step back as for plans, so a child that shifts into index i after a removal
                // is not skipped.
                i--;
            }
        }
    }

    /*
     * Submit the Areas.
     @param value The SurveyPlan to add.
    */
    public final void submitArea(SurveyPlan value)
    {
        // This only sends the request. The outcome arrives later through onAreaAdded or
        // onAreaAttached in databaseListener.
        if (addType==0)
            MyApplication.gisEngine.requestAreaCreate(getContentDescriptor(), getSurvey(), value.getArea().getLabel(), value.getArea().getNotes(),
                    value.getArea().loadIconBitmap(getContext()), value.getArea().getPrefMonth(), value.getArea().getPrefStep(), value.getMarker(), value.getMarkerColor(), value.getLineColor());
        else {
            switch (copyLinkType) {
                case 0:
                    MyApplication.gisEngine.requestAreaLink(getContentDescriptor(), getSurvey(), value.getArea(), new AreaStyle(-1L, getSurvey(), value.getArea(), value.getMarker(), value.getMarkerColor(), value.getLineColor()));
                    break;
                case 2:
                    MyApplication.gisEngine.requestAreaFullcopy(getContentDescriptor(), getSurvey(), value.getArea(), new AreaStyle(-1L, getSurvey(), value.getArea(), value.getMarker(), value.getMarkerColor(), value.getLineColor()));
                    break;
            }
        }
    }

    /**
     * Request the data this dialog needs to operate: the tree of Areas of the current Survey.
     */
    public final void requestData()
    {
        Log.d("MobileTopographerGIS", "AddAreaFragment.requestData():...");
        // The reply comes back through onAreaTreeFetched with this content descriptor.
        if (MyApplication.gisEngine!=null)
            MyApplication.gisEngine.requestCandidateAreas(getContentDescriptor(), getSurvey().getId());
    }

    /*
     * Rebuild the candidate list entirely from the source tree.
     */
    public final void rebuildCandidateTree()
    {
        if (sourceTree != null)
        {
            // Pruning works on this copy, so sourceTree stays whole. That lets switching from link
            // to full copy show every item again without fetching the tree a second time.
            candidateTree = new Survey(sourceTree);
            // Only linkable candidates are kept when linking.
            if (copyLinkType == 0)
                pruneTree(candidateTree);
        }
    }

    /**
     * @return contentDescriptor The current content filter for the dialog.
     */
    public String getContentDescriptor()
    {
        return contentDescriptor;
    }

    /**
     * @return listener The current listener.
     */
    public AreaAddListener getListener()
    {
        return listener;
    }

    /**
     * @return candidateTree The currently candidate tree to add.
     */
    public Survey getCandidateTree()
    {
        return candidateTree;
    }

    /**
     * @return callingSurvey The current callingSurvey of this dialog.
     */
    public SurveyUnit getCallingSurvey()
    {
        return callingSurvey;
    }

    /**
     * @return survey The survey base parent.
     */
    public SurveyUnit getSurvey()
    {
        return survey;
    }

    /**
     * @return markerColor The current markerColor.
     */
    public int getMarkerColor()
    {
        return markerColor;
    }

    /**
     * @return lineColor The current lineColor.
     */
    public int getLineColor()
    {
        return lineColor;
    }

    /**
     * Submit the result of valid elements on the dialog.
     * @param dialog The dialog holding the fields.
     */
    public final void submitFromDialog(AlertDialog dialog)
    {
        // Add a completely new Area, the label is mandatory.
        if (((TextInputEditText)getDialog().findViewById(R.id.area_add_new_ETLabel)).getText().length()==0)
            ((TextInputLayout)getDialog().findViewById(R.id.area_add_new_TILlabel)).setError(getString(R.string.labelcannotbeempty));
        else
            submitArea(new SurveyPlan(new ArItem(-1L, ((TextInputEditText) getDialog().findViewById(R.id.area_add_new_ETLabel)).getText().toString(), ((EditText) dialog.findViewById(R.id.area_add_new_ETNotes)).getText().toString(), getContext(), photo, areaPrefmon, areaPrefstep), null, null, null, null, markerIndex, markerColor, lineColor, true));
    }

    /*
     * Define a simple listener to return the selection.
    */
    public interface AreaAddListener {

        /**
         * result is 0 on success, and -1 on cancel or failure, in which case newArea and
         * addedEntity are null.
         */
        void onAddResult(int result, ArItem newArea, AbstractEntity addedEntity, String contentString);
        /**
         * Called with the survey the dialog was opened from, so that the caller can return to it.
         */
        void onBack(SurveyUnit activeSurvey, String contentString);

    }

}
