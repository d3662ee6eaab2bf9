/*
 * Edits an existing area item: its label, notes, preferred month and step, a photo, and, when a
 * survey unit is supplied, a marker symbol plus marker and line colors. Values arrive through
 * newInstance arguments, are read in onCreate or restored from saved state, and onShow wires up
 * the views once the AlertDialog is showing, because its content views exist only then. The OK
 * button checks the label and passes a new ArItem, and an AreaStyle when there is a survey, to the
 * application's DataManager with requestUpdateArea. The result returns asynchronously through
 * surveyListener, which forwards it to the parent fragment's AreaSaveListener and dismisses the
 * dialog. Photos come from a background file load, the camera through a temporary file, or the
 * gallery, and all of them pass through setPhoto.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.widget.PopupMenu;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.FileProvider;
import androidx.gridlayout.widget.GridLayout;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;

import unnamed.AlphaPatternDrawable;
import unnamed.ArItem;
import unnamed.AreaStyle;
import unnamed.BitmapUtils;
import unnamed.DataManager;
import unnamed.DrawableResources;
import unnamed.DrawableSpinnerAdapter;
import unnamed.MapUtils;
import unnamed.Survey;
import unnamed.SurveyUnit;
import androidx.core.content.ContextCompat;

public class EditAreaFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener {

    /**
     * The AlertDialog built in onCreateDialog; every setup method finds its views through it, so
     * those methods may only run once it has been created and shown.
     */
    public AlertDialog dialog;
    /**
     * When null, hideSurveyViews hides the marker and color controls, onShow skips their setup,
     * and saveArea sends a null survey and a null style.
     */
    public SurveyUnit survey = null;

    public ArItem area = null;

    /**
     * Tag sent with each update request and compared with the tag of each onAreaUpdated callback,
     * so this editor only reacts to its own results.
     */
    public String contentDescriptor = "EditAreaFragment";

    public Survey callingSurvey;
    /**
     * Marker number equal to the marker spinner position plus one; -1 means unset and is shown as
     * the first entry.
     */
    public int marker = -1;
    public int markerColor = Color.rgb(0x54, 0xff, 0x88);
    public int lineColor = Color.rgb(0x54, 0xff, 0x88);

    /**
     * Working copy of the label; filled from the area on a fresh start and refreshed from the text
     * field in onSaveInstanceState.
     */
    public String areaLabel = null;
    public String areaNotes = null;
    /**
     * Preferred month, 1-based like the spinner mapping in setupMonSpinner; -1 means the default
     * month from the settings is shown.
     */
    public int areaPrefmon = -1;
    /**
     * Preferred step as a number taken from stepValues, not a spinner position; -1 makes
     * setupStepSpinner look for the value 10.
     */
    public int areaPrefstep = -1;
    /**
     * Numeric strings indexed by step spinner position, so the entry at position i must belong to
     * the i-th label of R.array.stepArray.
     */
    public String[] stepValues;

    public Bitmap photo = null;         // For the photo icon
    /**
     * True only while photo holds a real image; false while it holds the placeholder drawn by
     * setPhoto.
     */
    public boolean hasIcon = false;
    /**
     * True once the user picks a photo or no photo in this dialog; PhotoLoadTask then does not
     * replace that choice with the stored icon.
     */
    public boolean hasNewIcon = false;
    /**
     * Path of the camera's output file, kept between launchCamera and onActivityResult and in the
     * saved state.
     */
    public String tempPhotoPath = null;

    /**
     * Selects which popup menu showPhotoMenu inflates, with or without the map screenshot entry.
     */
    public boolean offerMapScreenshoot = true;

    /**
     * Set in onAttach only when the parent fragment implements AreaSaveListener and cleared in
     * onDetach, so each use checks it for null.
     */
    public AreaSaveListener listener;


    /**
     * The framework recreates fragments through this no-argument constructor; data is passed
     * through newInstance arguments instead of constructor parameters.
     */
    public EditAreaFragment() {
        super();
    }

    public static EditAreaFragment newInstance(Survey callingSurvey, SurveyUnit Survey, ArItem area, int marker, int markerColor, int lineColor, boolean offerMapScreenshoot, String contentDescriptor) {
        EditAreaFragment fragment = new EditAreaFragment();

        // These keys must match those read in onCreate on a fresh start.
        Bundle args = new Bundle();
        args.putParcelable("callingSurvey", callingSurvey);
        args.putParcelable("survey", Survey);
        args.putParcelable("area", area);
        args.putInt("marker", marker);
        args.putInt("markerColor", markerColor);
        args.putInt("lineColor", lineColor);
        args.putBoolean("offerMapScreenshoot", offerMapScreenshoot);
        args.putString("contentDescriptor", contentDescriptor);
        
        // Arguments are set before the fragment is attached so onCreate can read them on both
        // fresh starts and restores.
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The positive button gets a null listener here and a real one in onShow, which keeps the
     * dialog open when the label is empty.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(R.drawable.contours_color);

        builder.setTitle(getContext().getResources().getString(R.string.edit_area));
        builder.setView(R.layout.area_edit);
        builder.setPositiveButton(R.string.ok, null);
        // Cancel reports status -2 with no item and no style, using this editor's descriptor as
        // the tag.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null)
                    listener.onAreaEdited(-2, null, null, contentDescriptor);
            }
        });

        dialog = builder.create();
        // A tap outside the dialog does not close it, so edits are kept until OK or Cancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(this);

        return dialog;
    }

    /**
     * Request code 0 comes from launchCamera and 1 from launchGalleryPicker; any other code is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote its image into tempPhotoPath, which is decoded here with
                    // 512 by 512 as the target size and marked as a new choice.
                    photo = MapUtils.decodeScaledBitmap(tempPhotoPath, 512, 512);
                    setPhoto(photo, true);
                }
                // The temporary file is removed whatever the result code, including a cancelled
                // capture, because the decoded bitmap is already in memory; failures during
                // deletion are ignored.
                if (tempPhotoPath != null) {
                    // Delete temporary file
                    try {
                        File tempPhoto = new File(tempPhotoPath);
                        tempPhoto.delete();
                    } catch (Exception ex) {
                    }
                }
                break;
            case 1:
                // A cancelled or empty gallery pick gives no data or no URI and leaves the current
                // photo alone.
                if ((resultCode == Activity.RESULT_OK) && (data != null) && (data.getData() != null)) {
                    Uri uri = data.getData();
                    setPhoto(MapUtils.decodeSampledBitmapFromUri(getContext(), uri, 512, 512), true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only a parent fragment can become the listener; an activity host leaves listener null, and
     * then results and screenshot requests go nowhere.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getParentFragment() instanceof AreaSaveListener) {
            listener = (AreaSaveListener) getParentFragment();
        }

    }

    /**
     * setRetainInstance keeps this object and its fields through configuration changes, and the
     * saved bundle covers process recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // On a restore the parcelable items still come from the arguments, since
        // onSaveInstanceState does not store them; the edited values come from the saved bundle,
        // with the current field values as fallbacks.
        if (savedInstanceState != null) {
            callingSurvey = getArguments().getParcelable("callingSurvey");
            survey = getArguments().getParcelable("survey");
            area = getArguments().getParcelable("area");
            tempPhotoPath = savedInstanceState.getString("tempPhotoPath", tempPhotoPath);
            hasIcon = savedInstanceState.getBoolean("hasIcon", hasIcon);
            hasNewIcon = savedInstanceState.getBoolean("hasNewIcon", hasNewIcon);
            marker = savedInstanceState.getInt("marker", marker);
            markerColor = savedInstanceState.getInt("markerColor", markerColor);
            lineColor = savedInstanceState.getInt("lineColor", lineColor);
            areaLabel = savedInstanceState.getString("areaLabel", areaLabel);
            areaNotes = savedInstanceState.getString("areaNotes", areaNotes);
            areaPrefmon = savedInstanceState.getInt("areaPrefmon", areaPrefmon);
            areaPrefstep = savedInstanceState.getInt("areaPrefstep", areaPrefstep);
            offerMapScreenshoot = savedInstanceState.getBoolean("offerMapScreenshoot", offerMapScreenshoot);
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
        } else {
            // Fresh start: only the values passed to newInstance are read, and the rest keep their
            // field defaults.
            callingSurvey = getArguments().getParcelable("callingSurvey");
            survey = getArguments().getParcelable("survey");
            area = getArguments().getParcelable("area");
            marker = getArguments().getInt("marker", marker);
            markerColor = getArguments().getInt("markerColor", markerColor);
            lineColor = getArguments().getInt("lineColor", lineColor);
            offerMapScreenshoot = getArguments().getBoolean("offerMapScreenshoot", offerMapScreenshoot);
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        }

        // Without an area, dismiss() is called and neither stepValues nor the data listener are set up.
        if (area == null) {
            dismiss();
        } else {
            // Copying the area's values only on a fresh start lets restored edits win over the
            // stored ones.
            if ((area != null) && (savedInstanceState == null)) {
                areaLabel = area.getLabel();
                areaNotes = area.getNotes();
                areaPrefmon = area.getPrefMonth();
                areaPrefstep = area.getPrefStep();
            }

            stepValues = getResources().getStringArray(R.array.stepValues);

            DataManager dm = MyApplication.gisEngine;
            // Registered here and removed in onDestroy, so save results only arrive while the fragment is
            // alive.
            if (dm != null)
                dm.addListener(surveyListener);
        }
    }

    /**
     * Unregisters the callback added in onCreate so a late save result no longer reaches this
     * fragment.
     */
    @Override    public void onDestroy() {
        super.onDestroy();

        DataManager dm = MyApplication.gisEngine;
        if (dm != null)
            dm.removeListener(surveyListener);
    }

    /**
     * With a retained instance, clearing the dismiss message keeps the view teardown during a
     * configuration change from dismissing the dialog.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if ((dialog != null) && (getRetainInstance()))
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * Dropping the reference stops callbacks reaching a parent the fragment has left.
     */
    @Override
    public void onDetach(){
        super.onDetach();
        listener = null;
    }

    /**
     * Validates and submits the edit without closing the dialog; dismissal happens in
     * surveyListener when the matching result arrives. The local areaLabel shadows the field,
     * which keeps its earlier value. An empty label only sets an error on its input layout and
     * returns.
     */
    public final void saveArea(final AlertDialog dialog){
            if (getDialog() != null) {
                String areaLabel = ((TextInputEditText) getDialog().findViewById(R.id.area_edit_ETLabel)).getText().toString();

                // Only a length of zero is rejected, so a label made only of spaces passes.
                if (areaLabel.length() == 0) {
                    ((TextInputLayout) getDialog().findViewById(R.id.area_edit_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                } else {
                    String notes = ((EditText) dialog.findViewById(R.id.area_edit_ETNotes)).getText().toString();

                    // The new item keeps the original id so the request targets the same area, and
                    // carries the current photo, month and step.
                    ArItem area = new ArItem(this.area.getId(), areaLabel, notes, getContext(), photo, areaPrefmon, areaPrefstep);

                    if (survey != null) {
                        // The style id is -1L, and the style holds the marker number and both
                        // colors chosen in this dialog.
                        AreaStyle style = new AreaStyle(-1L, survey, area, marker, markerColor, lineColor);

                        DataManager dm = MyApplication.gisEngine;
                        if (dm != null)
                            dm.requestUpdateArea(contentDescriptor, survey, area, style);
                    } else {
                        DataManager dm = MyApplication.gisEngine;
                        if (dm != null)
                            dm.requestUpdateArea(contentDescriptor, null, area, null);
                    }
                }
            }
    }

    /**
     * Shows both colors with PorterDuff SRC over the same pattern drawable, and sends picker type
     * 0 or 1, which openColorPicker's callback uses to decide which color to change.
     */
    public final void setupColorPickers(){
        AlphaPatternDrawable alphaDrawable = new AlphaPatternDrawable(getContext().getResources().getDimensionPixelSize
                (R.dimen.colorpickerview_alphaRectSize));
        ((ImageView) dialog.findViewById(R.id.area_edit_IVMarkercolor)).setColorFilter(markerColor, PorterDuff.Mode.SRC);
        dialog.findViewById(R.id.area_edit_IVMarkercolor).setBackground(alphaDrawable);
        dialog.findViewById(R.id.area_edit_IVMarkercolor).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openColorPicker(0, markerColor);
            }
        });

        ((ImageView) dialog.findViewById(R.id.area_edit_IVLinecolor)).setColorFilter(lineColor, PorterDuff.Mode.SRC);
        dialog.findViewById(R.id.area_edit_IVLinecolor).setBackground(alphaDrawable);
        dialog.findViewById(R.id.area_edit_IVLinecolor).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openColorPicker(1, lineColor);
            }
        });
        // A long press copies the marker color into the line color and confirms with a toast;
        // returning true stops the normal click from also opening the picker.
        dialog.findViewById(R.id.area_edit_IVLinecolor).setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                lineColor = markerColor;
                if (dialog != null)
                    ((ImageView) dialog.findViewById(R.id.area_edit_IVLinecolor)).setColorFilter(lineColor, PorterDuff.Mode.SRC);
                MapUtils.showToastText(getContext(), R.drawable.area, getResources().getString(R.string.copiedfrommarker), Toast.LENGTH_LONG);
                return true;
            }
        });
    }

    /**
     * Restores saved label and notes text, then keeps the label's error state current: each key
     * event clears or sets the error, and losing focus with an empty label sets it.
     */
    public final void setupLabelValidation(){
        if (areaLabel != null)
            ((TextInputEditText) dialog.findViewById(R.id.area_edit_ETLabel)).setText(areaLabel);
        if (areaNotes != null)
            ((EditText) dialog.findViewById(R.id.area_edit_ETNotes)).setText(areaNotes);

        getDialog().findViewById(R.id.area_edit_ETLabel).setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (getDialog() != null) {
                    int labelLength = ((TextInputEditText) v).getText().length();
                    if (labelLength != 0) {
                        ((TextInputLayout) getDialog().findViewById(R.id.area_edit_TILlabel)).setError(null);
                        ((TextInputLayout) getDialog().findViewById(R.id.area_edit_TILlabel)).setErrorEnabled(false);
                    } else
                        ((TextInputLayout) getDialog().findViewById(R.id.area_edit_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                }
                // Returning false lets the key event continue to the text field so typing is not
                // blocked.
                return false;
            }
        });

        getDialog().findViewById(R.id.area_edit_ETLabel).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if ((!hasFocus) && (getDialog() != null)) {           // On losing focus
                    int labelLength = ((EditText) v).getText().length();

                    if (labelLength == 0)
                        ((TextInputLayout) getDialog().findViewById(R.id.area_edit_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                }
            }
        });
    }

    /**
     * Nine marker drawables are shown in order, and spinner position p stands for marker p + 1.
     * For example, marker 3 selects position 2, and picking position 4 stores marker 5.
     */
    public final void setupMarkerSpinner(){
        // setup the marker spinner...
        Spinner markerSpinner = (Spinner) dialog.findViewById(R.id.area_edit_SPMarker);
        Drawable[] mdrawables = new Drawable[9];
        // From API 21 Resources.getDrawable takes a theme argument, passed as null here; older
        // versions load through DrawableResources.
        if (Build.VERSION.SDK_INT >= 21) {
            mdrawables[0] = getResources().getDrawable(R.drawable.marker1, null);
            mdrawables[1] = getResources().getDrawable(R.drawable.marker2, null);
            mdrawables[2] = getResources().getDrawable(R.drawable.marker3b, null);
            mdrawables[3] = getResources().getDrawable(R.drawable.marker4b, null);
            mdrawables[4] = getResources().getDrawable(R.drawable.marker5b, null);
            mdrawables[5] = getResources().getDrawable(R.drawable.marker6b, null);
            mdrawables[6] = getResources().getDrawable(R.drawable.marker7b, null);
            mdrawables[7] = getResources().getDrawable(R.drawable.marker8b, null);
            mdrawables[8] = getResources().getDrawable(R.drawable.marker9b, null);
        } else {
            mdrawables[0] = DrawableResources.getDrawable(getContext(), R.drawable.marker1);
            mdrawables[1] = DrawableResources.getDrawable(getContext(), R.drawable.marker2);
            mdrawables[2] = DrawableResources.getDrawable(getContext(), R.drawable.marker3b);
            mdrawables[3] = DrawableResources.getDrawable(getContext(), R.drawable.marker4b);
            mdrawables[4] = DrawableResources.getDrawable(getContext(), R.drawable.marker5b);
            mdrawables[5] = DrawableResources.getDrawable(getContext(), R.drawable.marker6b);
            mdrawables[6] = DrawableResources.getDrawable(getContext(), R.drawable.marker7b);
            mdrawables[7] = DrawableResources.getDrawable(getContext(), R.drawable.marker8b);
            mdrawables[8] = DrawableResources.getDrawable(getContext(), R.drawable.marker9b);
        }
        markerSpinner.setAdapter(new DrawableSpinnerAdapter(getContext(), R.layout.spinner_single_drawable_item, mdrawables));
        // An unset marker of -1 shows position 0.
        markerSpinner.setSelection((marker == -1) ? 0 : (marker - 1));
        markerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                marker = position + 1;      // Store the current marker
                updateHeader();
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Label and notes are read from the views at save time, so the text typed so far survives
     * recreation; this needs dialog and both views to exist.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tempPhotoPath", tempPhotoPath);
        outState.putBoolean("hasIcon", hasIcon);
        outState.putBoolean("hasNewIcon", hasNewIcon);
        outState.putInt("marker", marker);
        outState.putInt("markerColor", markerColor);
        outState.putInt("lineColor", lineColor);
        areaLabel = ((TextInputEditText)dialog.findViewById(R.id.area_edit_ETLabel)).getText().toString();
        outState.putString("areaLabel", areaLabel);
        areaNotes = ((EditText)dialog.findViewById(R.id.area_edit_ETNotes)).getText().toString();
        outState.putString("areaNotes", areaNotes);
        outState.putBoolean("offerMapScreenshoot", offerMapScreenshoot);
        outState.putString("contentDescriptor", contentDescriptor);
    }

    /**
     * Makes the dialog window span the full width, with height following its content.
     */
    @Override
    public void onStart() {
        super.onStart();

        final Dialog dialog = getDialog();

        if (dialog != null) {
            // Runs after super.onStart() so the full-width layout replaces the window's default size.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Maps month values to positions by subtracting one. With areaPrefmon 5 the spinner starts at
     * position 4, and with -1 it starts at the settings' defaultPrefMonth minus one; choosing
     * position 0 stores month 1.
     */
    public final void setupMonSpinner(){
        final Spinner monSpinner = (Spinner) dialog.findViewById(R.id.area_edit_SPprefmon);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_single_item,
                getResources().getStringArray(R.array.monArray));

        monSpinner.setAdapter(adapter);

        int initialSpinPos = 0;
        if (areaPrefmon == -1)
            initialSpinPos = MapUtils.loadSettings(getContext()).defaultPrefMonth - 1;
        else
            initialSpinPos = areaPrefmon - 1;
        monSpinner.setSelection(initialSpinPos);

        monSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                areaPrefmon = position + 1;         // Store the current month
                updateHeader();
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Runs once the dialog is showing, when its views and buttons can be found. Survey-only views
     * are hidden first, the photo load starts before the remaining views are wired, marker and
     * color controls are set up only with a survey, and the header is filled last.
     */
    @Override
    public void onShow(DialogInterface arg) {
        // Replacing the positive button's listener here overrides the automatic dismissal, so
        // saveArea can leave the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View onclickview) {
                saveArea(dialog);
            }
        });

        hideSurveyViews();

        setupLayoutTransitions();

        loadPhoto();

        setupPhotoButton();

        setupLabelValidation();

        setupMonSpinner();

        setupStepSpinner();

        // Marker, marker color and line color only apply with a survey
        if (survey != null) {
            setupMarkerSpinner();

            setupColorPickers();
        }

        // Display the header and the photo
        updateHeader();
    }

    /**
     * Gives the main layout, the data grid and the label input layout each a LayoutTransition with
     * all five transition types enabled and 300 ms start delays. The main and label layouts also
     * animate their parent hierarchy, while the grid does not.
     */
    public final void setupLayoutTransitions() {
        // Enable layout transitions
        RelativeLayout mainParent = (RelativeLayout) dialog.findViewById(R.id.area_edit_RLMain);
        LayoutTransition transition = new LayoutTransition();
        mainParent.setLayoutTransition(transition);

        // The same layout is fetched again and its transition read back from it, which is the
        // object just set.
        mainParent = (RelativeLayout) dialog.findViewById(R.id.area_edit_RLMain);
        transition = mainParent.getLayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.enableTransitionType(LayoutTransition.APPEARING);
        transition.enableTransitionType(LayoutTransition.DISAPPEARING);
        transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition.setStartDelay(LayoutTransition.CHANGING, 300);
        transition.setStartDelay(LayoutTransition.APPEARING, 300);
        transition.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transition.setAnimateParentHierarchy(true);

        GridLayout gridLayout = (GridLayout) dialog.findViewById(R.id.area_edit_GL_data);
        gridLayout.setLayoutTransition(new LayoutTransition());
        transition = gridLayout.getLayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.enableTransitionType(LayoutTransition.APPEARING);
        transition.enableTransitionType(LayoutTransition.DISAPPEARING);
        transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition.setStartDelay(LayoutTransition.CHANGING, 300);
        transition.setStartDelay(LayoutTransition.APPEARING, 300);
        transition.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transition.setAnimateParentHierarchy(false);

        TextInputLayout layout = (TextInputLayout) dialog.findViewById(R.id.area_edit_TILlabel);
        layout.setLayoutTransition(new LayoutTransition());
        transition = layout.getLayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.enableTransitionType(LayoutTransition.APPEARING);
        transition.enableTransitionType(LayoutTransition.DISAPPEARING);
        transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition.setStartDelay(LayoutTransition.CHANGING, 300);
        transition.setStartDelay(LayoutTransition.APPEARING, 300);
        transition.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transition.setAnimateParentHierarchy(true);
    }

    /**
     * Hides the grid parent and every marker and color view that only applies with a survey.
     */
    public final void hideSurveyViews() {
        // Without a survey, hide the marker spinner and the color views
        if (survey == null) {
            dialog.findViewById(R.id.area_edit_GLparent).setVisibility(View.GONE);
            dialog.findViewById(R.id.area_edit_TVMarker).setVisibility(View.GONE);
            dialog.findViewById(R.id.area_edit_SPMarker).setVisibility(View.GONE);
            dialog.findViewById(R.id.area_edit_IVMarkercolor).setVisibility(View.GONE);
            dialog.findViewById(R.id.area_edit_TVLinecolor).setVisibility(View.GONE);
            dialog.findViewById(R.id.area_edit_IVLinecolor).setVisibility(View.GONE);
        }
    }

    /**
     * The thread pool executor lets this load run alongside other AsyncTasks instead of waiting in
     * the default serial queue.
     */
    public final void loadPhoto() {
        // Load the photo
        new PhotoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, area.getIcon());
    }

    public final void setupPhotoButton() {
        dialog.findViewById(R.id.area_edit_FAB_photo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPhotoMenu(view);
            }
        });
    }

    /**
     * Decodes the stored icon file into an ARGB_8888 bitmap off the main thread; a null or empty
     * path gives null, which setPhoto turns into the placeholder.
     */
    public class PhotoLoadTask extends AsyncTask {
        protected Bitmap doInBackground(Object... params) {
            String path = (String) params[0];
            Bitmap icon = null;

            if ((path != null) && (!path.equals(""))) {
                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                icon = BitmapFactory.decodeFile(path, options);
            }

            return icon;
        }

        protected void onPostExecute(Object obj) {
            super.onPostExecute(obj);

            // A photo chosen in this dialog is kept, so reloading the stored one does not replace it.
            Bitmap p = (Bitmap) obj;
            // The loaded image is also applied when photo is still null, even if a new-icon flag
            // is set.
            if (!hasNewIcon || photo == null)
                setPhoto(p, false);
        }
    }

    /**
     * Central path for changing the photo. pendingConfirmed sets hasNewIcon. A null icon is
     * replaced by the no_photo resource: a BitmapDrawable is decoded with a 512 by 512 target, and
     * any other drawable type is drawn onto a new 512 by 512 ARGB_8888 canvas. photo is then
     * non-null but hasIcon is false. The image view is updated with a fade-in only if the dialog
     * and view exist.
     */
    public void setPhoto(Bitmap icon, boolean pendingConfirmed) {
        hasNewIcon = pendingConfirmed;

        if (icon != null) {
            photo = icon;
            hasIcon = true;
        } else {
            photo = null;
            Drawable placeholder = DrawableResources.getDrawable(getContext(), R.drawable.no_photo);

            if (placeholder instanceof BitmapDrawable)
                photo = BitmapUtils.decodeSampledResource(getContext().getResources(), R.drawable.no_photo, 512, 512);
            else if (placeholder != null) {
                photo = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(photo);
                placeholder.setBounds(0, 0, 512, 512);
                placeholder.setFilterBitmap(true);
                placeholder.draw(canvas);
            }

            hasIcon = false;
        }

        if (dialog != null) {
            ImageView v = (ImageView) dialog.findViewById(R.id.area_edit_IV_picture);
            if (v != null) {
                v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in));
                v.setImageBitmap(photo);
            }
        }
    }

    public final void launchGalleryPicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    /**
     * Does nothing unless some activity handles image capture. The photo goes to a temporary file
     * with prefix MTP in the app's external pictures directory and is shared through a
     * FileProvider URI, so the authority string must match the provider declared for the app.
     */
    public final void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = File.createTempFile("MTP", ".jpg", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException ex) {
                Log.e("MobileTopographerGIS", "EditAreaFragment.launchCamera(): Error creating TMP file to store the photo!");
            }

            if (photoFile != null) {
                // The path is stored before the camera starts so onActivityResult can find the
                // file. onSaveInstanceState also saves it, which keeps it if the fragment is recreated while the
                // camera is open.
                tempPhotoPath = photoFile.getAbsolutePath();

                try {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                            getContext(),
                            "com.velrinex.mobiletopographergis.fileprovider",
                            photoFile));
                    startActivityForResult(intent, 0);
                } catch (IllegalArgumentException ex) {
                    Log.e("MobileTopographerGIS", "EditAreaFragment.requestPhoto(): " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Shows a ColorPickerFragment as a child fragment, with the picker type and starting color in
     * its arguments. The callback clears the picker's listener after the first pick, then stores
     * the new color and tints the matching view by picker type 0 or 1; other types change nothing.
     */
    public final void openColorPicker(int pickerType, int oldColor) {
        final ColorPickerFragment fragment = new ColorPickerFragment();

        fragment.setListener(new ColorPickerFragment.ColorPickedListener() {
            @Override
            public void onColorPicked(int picker, int newColor) {
                if (fragment != null)
                    fragment.clearListener();

                switch (picker) {
                    case 0:     // Marker color
                        markerColor = newColor;
                        if (dialog != null)
                            ((ImageView) dialog.findViewById(R.id.area_edit_IVMarkercolor)).setColorFilter(markerColor, PorterDuff.Mode.SRC);
                        break;
                    case 1:     // Line color
                        lineColor = newColor;
                        if (dialog != null)
                            ((ImageView) dialog.findViewById(R.id.area_edit_IVLinecolor)).setColorFilter(lineColor, PorterDuff.Mode.SRC);
                        break;
                }
            }
        });

        Bundle args = new Bundle();
        args.putInt("picker", pickerType);
        args.putInt("oldColor", oldColor);
        fragment.setArguments(args);
        fragment.show(getChildFragmentManager(), "ColorPickerFragment");
    }

    /**
     * Icons are forced visible from API 29, where setForceShowIcon is available. The taking photo
     * entry only checks the camera permission and shows a toast when it is missing; no permission
     * request is made here. The no photo entry calls setPhoto with null and marks it as a new
     * choice, and the map entry hands the area to the listener.
     */
    public final void showPhotoMenu(View view) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        if (Build.VERSION.SDK_INT >= 29)
            popup.setForceShowIcon(true);
        MenuInflater inflater = popup.getMenuInflater();

        if (offerMapScreenshoot)
            inflater.inflate(R.menu.fab_photo_menu, popup.getMenu());
        else
            inflater.inflate(R.menu.fab_photo_menu_no_map, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.fab_photo_action_take_photo:
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                            launchCamera();
                        else {
                            MapUtils.showToastText(getContext(), R.drawable.camera_dark,
                                    getString(R.string.grantcamerapermission), Toast.LENGTH_LONG);
                        }
                        return true;
                    case R.id.fab_photo_action_no_photo:
                        setPhoto(null, true);
                        return true;
                    case R.id.fab_photo_action_gallery:
                        launchGalleryPicker();
                        return true;
                    case R.id.fab_photo_action_map_screenshoot:
                        if (listener != null)
                            listener.onMapScreenshotRequested(area);
                        return true;
                    default:
                        break;
                }

                // Returning false for unknown item ids leaves the click unhandled.
                return false;
            }
        });

        popup.show();
    }

    /**
     * Fills the parent line as the survey label followed by its id in brackets, for example a
     * label Survey A with id 12 reads "Survey A [12]", with the survey's feature drawable at the
     * start. It then reapplies the current photo. The spinners call this on each selection, so it
     * must tolerate missing views.
     */
    @SuppressWarnings("RedundantCast")
    public final void updateHeader() {
        if (dialog != null) {
            // Update the parent field...
            if ((dialog.findViewById(R.id.area_edit_TVparent) != null) && (survey != null)) {
                ((TextView) dialog.findViewById(R.id.area_edit_TVparent)).setText(survey.getLabel() + " [" + survey.getId() + "]");
                ((TextView) dialog.findViewById(R.id.area_edit_TVparent))
                        .setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getFeatureDrawable(getContext(), survey, 0, false), null, null, null);
            }

            if (dialog.findViewById(R.id.area_edit_IV_picture) != null) {
                // Set photo...
                if (photo != null)
                    ((ImageView) dialog.findViewById(R.id.area_edit_IV_picture)).setImageBitmap(photo);
            }
        }
    }

    /**
     * Receives results from this editor: onAreaEdited gets -2 on cancel or the status from
     * DataManager, and onMapScreenshotRequested gets the area being edited.
     */
    public interface AreaSaveListener {
        void onMapScreenshotRequested(ArItem item);
        void onAreaEdited(int arg0, ArItem arg1, AreaStyle style, String arg3);
    }

    /**
     * Registered with DataManager in onCreate and removed in onDestroy; only onAreaUpdated acts,
     * and the other callbacks are empty.
     */
    public final DataManager.DataCallback surveyListener = new DataManager.DataCallback() {
        @Override
        public void onAreaUpdated(int status, ArItem area, AreaStyle style, String tag) {
            // Results are matched by contentDescriptor, so a result for another editor's request
            // is ignored. Two editors open at once need different descriptors, and tag must not
            // be null.
            if (tag.equals(contentDescriptor)) {
                if (listener != null) {
                    // Only status 0 passes the style through; every other status forwards a null
                    // style with the item.
                    switch (status) {
                        case 0:
                            listener.onAreaEdited(status, area, style, tag);
                            break;
                        default:
                            listener.onAreaEdited(status, area, null, tag);
                            break;
                    }
                }

                // dismiss() runs after any matching result, whatever its code, so a failed save also
                // ends the edit.
                dismiss();
            }
        }

        @Override
        public void onStatusChanged(int status) {
        }
        public void onRefresh() {
        }
    };

    /**
     * Starts at position 0, then selects the first position whose stepValues entry equals
     * areaPrefstep, or 10 when it is -1. If stepValues were "5", "10", "20" and areaPrefstep were
     * -1, position 1 would be chosen; with no match position 0 stays. Integer.valueOf is unboxed,
     * so the comparison is by value.
     */
    public final void setupStepSpinner(){
        int initialSpinPos;
        final Spinner stepSpinner = (Spinner) dialog.findViewById(R.id.area_edit_SPprefstep);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_single_item,
                getResources().getStringArray(R.array.stepArray));

        stepSpinner.setAdapter(adapter);

        initialSpinPos = 0;
        stepSpinner.setSelection(initialSpinPos);

        for (int i = 0; i < stepValues.length; i++){
            if (Integer.valueOf(stepValues[i]) == ((areaPrefstep == -1) ? 10 : areaPrefstep)){
                stepSpinner.setSelection(i);
                break;
            }
        }

        stepSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The stored step is the numeric value at the chosen position, not the position
                // itself, matching how the initial selection is searched.
                areaPrefstep = Integer.valueOf(stepValues[position]);         // Store the current step
                updateHeader();
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

    }
}
