/*
 * Lets the user edit a route's label, notes, marker icon, marker and line colours and photo in an
 * AlertDialog, then sends a rebuilt Route to the shared DataManager. newInstance packs the inputs
 * into arguments, and onCreate reads them back (or the saved edits) and registers mapListener with
 * DataManager. onCreateDialog builds the dialog, and onShow wires every widget, using the fields
 * marker, markerColor, lineColor and photo as the state shared between the widgets and saveRoute.
 * A photo comes from the camera or gallery through onActivityResult, from the stored icon through
 * PhotoLoadTask, or from a map screenshot requested from the parent, and every path ends in
 * setPhoto. Pressing OK only sends the update request; the dialog closes when mapListener receives
 * an onRouteUpdated event tagged with this editor's contentDescriptor.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.widget.PopupMenu;

import static android.app.Activity.RESULT_OK;

import android.animation.LayoutTransition;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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

import unnamed.BitmapUtils;
import unnamed.DrawableSpinnerAdapter;
import unnamed.MapUtils;
import unnamed.Route;
import unnamed.DataManager;
import unnamed.AlphaPatternDrawable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

/**
 * Dialog that edits a route's label, notes, marker, colours and photo. It closes only when
 * DataManager reports a route change carrying this editor's contentDescriptor, or when the user
 * presses cancel.
 */
public class EditRouteFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener
{
    /**
     * Parent fragment that receives results and screenshot requests; it is set in onAttach only
     * when the parent implements Listener and cleared in onDetach, so every call on it is
     * null-checked first.
     */
    public Listener listener;
    /**
     * Dialog built in onCreateDialog; the setup methods, colour picker callbacks and preview
     * updates find their views through it, so they can only run once it has been created and
     * shown.
     */
    public AlertDialog dialog;
    public interface Listener {
        /**
         * status is -2 with a null route when the user cancels, otherwise the status and route
         * that DataManager passed to onRouteUpdated.
         */
        void onRouteSaved(int status, Route route, String contentDescriptor );
        /**
         * Called from the photo menu's map-screenshot item with the route being edited; this
         * fragment changes nothing itself on that path.
         */
        void onScreenshotRequested(Route route);
    }

    /**
     * Read from the arguments on every creation; when it is null, onCreate dismisses the dialog
     * straight away.
     */
    public Route route = null;
    /**
     * Tag sent with requestRouteUpdate and compared against the tag of onRouteUpdated, so only the
     * update this editor requested closes it.
     */
    public String contentDescriptor = "EditRouteFragment";
    /**
     * One-based index into the nine spinner drawables; -1 means none chosen and shows the first
     * drawable.
     */
    public int marker = -1;
    /**
     * Defaults apply only when the arguments or saved state lack the colour keys.
     */
    public int markerColor = Color.rgb(0x30,0x4F,0xFE);
    public int lineColor = Color.rgb(0xFF,0xD6,0x00);
    /**
     * Last known label and notes: taken from the route on first creation and from the text fields
     * in onSaveInstanceState, then written back into the fields by setupLabelField.
     */
    public String routeLabel = null;
    public String routeNotes = null;
    /**
     * Bitmap handed to the new Route in saveRoute; setPhoto is the only place that sets it, to
     * either a chosen image or the no_photo placeholder.
     */
    public Bitmap photo = null;
    /**
     * hasIcon is true only when photo holds a real image rather than the placeholder.
     */
    public boolean hasIcon = false;
    /**
     * Set true when the user picks or removes a photo; onShow then skips loading the stored icon
     * so it can't overwrite that choice.
     */
    public boolean hasNewIcon = false;
    /**
     * Absolute path of the camera output file; it is saved in instance state because the camera
     * activity may return to a recreated fragment, and onActivityResult deletes the file.
     */
    public String tempPhotoPath = null;

    /**
     * Selects which of the two photo menu resources showPhotoMenu inflates.
     */
    public boolean offerMapScreenshot = true;

    /**
     * The framework recreates fragments through this no-argument constructor, so all inputs travel
     * in the arguments bundle instead.
     */
    public EditRouteFragment(){
        //Required empty public constructor
    }

    /**
     * Keys written here must match those read in onCreate and onSaveInstanceState, including the
     * spelling "offerMapScreenshoot".
     */
    public static EditRouteFragment newInstance(Route editedRoute, int marker, int markerColor, int lineColor, boolean offerMapScreenshoot, String contentDescriptor){
        EditRouteFragment newFragment = new EditRouteFragment();
        Bundle args = new Bundle();
        args.putParcelable("route",editedRoute);
        args.putInt("marker",marker);
        args.putInt("markerColor",markerColor);
        args.putInt("lineColor",lineColor);
        args.putBoolean("offerMapScreenshoot",offerMapScreenshoot);
        args.putString("contentDescriptor",contentDescriptor);
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //obtener instancia del constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.route_color);
        builder.setTitle(getContext().getResources().getString(R.string.edit_route));
        builder.setView(R.layout.route_create);
        // The button gets no listener here; onShow installs the real handler, which replaces the
        // AlertDialog's default of dismissing on every click, so an empty label keeps the dialog
        // open.
        builder.setPositiveButton(R.string.ok,null);   //configurar boton ok
        // Cancel reports -2 with a null route, and the negative button's default behaviour then
        // closes the dialog.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onRouteSaved( -2, null, contentDescriptor);
                }
            }
        });
        dialog = builder.create();
        // A stray tap outside can't close the dialog and lose the edits; closing happens only
        // through cancel or the DataManager callback.
        dialog.setCanceledOnTouchOutside(false);
        // Widget setup waits for onShow because the views inflated from setView(layout) are only
        // found in the dialog once it is shown.
        dialog.setOnShowListener(this);
        return dialog;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the camera capture started by capturePhoto and 1 the gallery pick from
        // pickImage; both decode within 512x512 bounds and pass the bitmap to setPhoto as a new
        // icon.
        switch (requestCode){
            case 0:
                if (resultCode == RESULT_OK) {
                    setPhoto( MapUtils.decodeScaledBitmap(tempPhotoPath,512,512),true);

                }
                // The temp file is deleted whether or not the capture succeeded, since the image
                // has already been decoded into memory; failures to delete are ignored.
                if (tempPhotoPath != null) {
                    //borrar archivo temporal
                    try {
                        File f = new File(tempPhotoPath);
                        f.delete();
                    }
                    catch (Exception ignore){}
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    // A result without a data Uri leaves the current photo unchanged.
                    if (data != null && data.getData() != null) {
                        //obtener imagen de la galeria y configurarla como foto
                        Uri uri = data.getData();
                        Bitmap b = MapUtils.decodeSampledBitmapFromUri(getContext(), uri, 512, 512);
                        setPhoto(b,true);
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only the parent fragment is taken as listener, not the activity; when hosted directly by
        // an activity, no results are reported.
        if(getParentFragment() instanceof Listener)
            this.listener = (Listener)getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields, photo included, across configuration changes;
        // onDestroyView handles the dialog side of this.
        setRetainInstance(true);

        if(savedInstanceState == null){  //creacion de la instancia del Fragment
            this.route = getArguments().getParcelable("route");
            this.marker = getArguments().getInt("marker", marker);
            this.markerColor = getArguments().getInt("markerColor",markerColor);
            this.lineColor = getArguments().getInt("lineColor",lineColor);
            this.offerMapScreenshot = getArguments().getBoolean("offerMapScreenshoot",offerMapScreenshot);
            this.contentDescriptor = getArguments().getString("contentDescriptor",contentDescriptor);
        }else { //en caso de recreacion del Fragment
            // On recreation the route still comes from the arguments, while the user's edits come
            // from saved state so they override the route's original values.
            this.route = getArguments().getParcelable("route");
            this.tempPhotoPath = savedInstanceState.getString("tempPhotoPath", tempPhotoPath);
            this.hasIcon = savedInstanceState.getBoolean("hasIcon", hasIcon);
            this.hasNewIcon = savedInstanceState.getBoolean("hasNewIcon", hasNewIcon);
            this.marker = savedInstanceState.getInt("marker", marker);
            this.markerColor = savedInstanceState.getInt("markerColor", markerColor);
            this.lineColor = savedInstanceState.getInt("lineColor", lineColor);
            this.routeLabel = savedInstanceState.getString("routeLabel", routeLabel);
            this.routeNotes = savedInstanceState.getString("routeNotes", routeNotes);
            this.offerMapScreenshot = savedInstanceState.getBoolean("offerMapScreenshoot", offerMapScreenshot);
            this.contentDescriptor = savedInstanceState.getString("contentDescriptor",contentDescriptor);
        }
        if(this.route == null)
            dismiss();
        else {
            // Label and notes are taken from the route only on first creation so that restored
            // edits are not overwritten.
            if (savedInstanceState == null) {
                this.routeLabel = route.getLabel();
                this.routeNotes = route.getNotes();
            }

            // Registering here and removing in onDestroy ties the callback to the fragment's
            // lifetime; if gisEngine is null, no update event can arrive to close the dialog.
            DataManager topographer = MyApplication.gisEngine;  //obtener instancia de DataManager
            if(topographer != null)
                topographer.addListener(mapListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DataManager topographer = MyApplication.gisEngine;  //obtener instancia de DataManager
        if (topographer != null)
            topographer.removeListener(mapListener);
    }

    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();
        // For a retained instance the dismiss message is cleared, so tearing down the view on a
        // configuration change does not send a dismissal for the dialog being replaced.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach don't reach a parent that is gone.
        this.listener = null;

    }

    /**
     * Builds the updated Route and asks DataManager to store it; the dialog stays open until
     * mapListener sees the matching tag.
     */
    public final void saveRoute(AlertDialog dialog)
    {
        //obtener view en el que se realizo la consulta
        final TextInputEditText TIETLabel = getDialog().findViewById(R.id.route_create_ETLabel);

        // With an empty label the error is shown and nothing is sent to DataManager.
        if(TIETLabel.getText().length()==0)
            ((TextInputLayout)getDialog().findViewById(R.id.route_create_TILlabel)).setError(getString(R.string.labelcannotbeempty));
        else {
            // Keeps the route's id and creation time and sets the modification time to now; the
            // label and notes are read from the text fields, and photo, marker and both colours
            // come from the fields. Example: a route created earlier, renamed to "North ridge"
            // with marker 3, keeps its id and creation time and carries marker 3 and the current
            // colours.
            Route updatedRoute
                    = new Route(
                    this.route.getId(),
                    ((TextInputEditText) getDialog().findViewById(R.id.route_create_ETLabel)).getText().toString(),
                    getContext(),
                    this.photo,
                    this.route.getCreated(),
                    System.currentTimeMillis(),
                    ((EditText) dialog.findViewById(R.id.route_create_ETNotes)).getText().toString(),
                    this.marker,
                    this.markerColor,
                    this.lineColor
            );

            // Without a DataManager instance nothing is sent and the dialog stays open.
            DataManager topographer = MyApplication.gisEngine;
            if(topographer != null)
                topographer.requestRouteUpdate(this.contentDescriptor ,updatedRoute);
        }
    }

    /**
     * Each colour preview is the colour applied as a SRC filter over an AlphaPatternDrawable
     * background sized by colorpickerview_alphaRectSize; a tap opens the picker with key 0 for the
     * marker and 1 for the line.
     */
    public final void setupColorButtons() {
        Drawable background = new AlphaPatternDrawable( getContext().getResources().getDimensionPixelSize(R.dimen.colorpickerview_alphaRectSize) );
        ((ImageView) dialog.findViewById(R.id.route_create_IVMarkercolor)).setColorFilter(markerColor, PorterDuff.Mode.SRC );
        dialog.findViewById(R.id.route_create_IVMarkercolor).setBackground(background);
        dialog.findViewById(R.id.route_create_IVMarkercolor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Key 0 selects the case in onColorPicked that stores markerColor.
                showColorPicker(0,markerColor);
            }
        });


        ((ImageView) dialog.findViewById(R.id.route_create_IVLinecolor)).setColorFilter(lineColor, PorterDuff.Mode.SRC );
        dialog.findViewById(R.id.route_create_IVLinecolor).setBackground(background);
        dialog.findViewById(R.id.route_create_IVLinecolor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showColorPicker(1,lineColor);
            }
        });
        dialog.findViewById(R.id.route_create_IVLinecolor).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press copies the marker colour into the line colour without opening the
                // picker; a toast confirms it.
                lineColor = markerColor;
                ((ImageView) dialog.findViewById(R.id.route_create_IVLinecolor)).setColorFilter(lineColor, PorterDuff.Mode.SRC );
                MapUtils.showToastText(getContext(),R.drawable.route,getResources().getString(R.string.copiedfrommarker),Toast.LENGTH_LONG);
                return true;
            }
        });
    }

    /**
     * Refills the label and notes, then keeps the empty-label error in step through three
     * listeners: key presses, loss of focus and text changes. Each sets the error when the label
     * is empty and otherwise clears it and disables the error area.
     */
    public final void setupLabelField() {
        if(routeLabel != null){
            ((TextInputEditText) dialog.findViewById(R.id.route_create_ETLabel)).setText(routeLabel);


        }
        if(routeNotes != null){
            ((EditText) dialog.findViewById(R.id.route_create_ETNotes)).setText(routeNotes);
        }

        //configurar listener de pulsacion de teclas
        getDialog().findViewById(R.id.route_create_ETLabel).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                //obtener view en el que se realizo la consulta
                if(getDialog()!=null) {
                    TextInputEditText TIETLabel = (TextInputEditText) v;

                    if (TIETLabel.getText().length() == 0) {
                        ((TextInputLayout) getDialog().findViewById(R.id.route_create_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                    } else {
                        ((TextInputLayout) getDialog().findViewById(R.id.route_create_TILlabel)).setError(null);
                        ((TextInputLayout) getDialog().findViewById(R.id.route_create_TILlabel)).setErrorEnabled(false);
                    }
                }

                // Returning false lets the key be handled normally, so the text still changes.
                return false;
            }
        });

        getDialog().findViewById(R.id.route_create_ETLabel).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                //obtener view en el que se realizo la consulta
                if(!hasFocus){
                    EditText TIETLabel = (EditText) v;

                    if(TIETLabel.getText().length()==0)
                        ((TextInputLayout)getDialog().findViewById(R.id.route_create_TILlabel)).setError( getString(R.string.labelcannotbeempty) );
                    else{
                        ((TextInputLayout)getDialog().findViewById(R.id.route_create_TILlabel)).setError( null );
                        ((TextInputLayout)getDialog().findViewById(R.id.route_create_TILlabel)).setErrorEnabled(false);
                    }
                }
            }
        });

        ((TextInputEditText) getDialog().findViewById(R.id.route_create_ETLabel)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if( s.length()==0 )
                    ((TextInputLayout)getDialog().findViewById(R.id.route_create_TILlabel)).setError( getString(R.string.labelcannotbeempty) );
                else{
                    ((TextInputLayout)getDialog().findViewById(R.id.route_create_TILlabel)).setError( null );
                    ((TextInputLayout)getDialog().findViewById(R.id.route_create_TILlabel)).setErrorEnabled(false);
                }
            }
        });
    }

    public final void setupMarkerSpinner() {
        Spinner SPMarker = (Spinner) dialog.findViewById(R.id.route_create_SPMarker);

        // Index i holds the drawable for marker i+1: index 0 is marker1 and index 8 is marker9b.
        Drawable[] drawables = new Drawable[9];

        // API 21 and later use getDrawable with a null theme; older versions use
        // AppCompatResources, which can also load vector drawables there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) //if the API is 21 o later
        {
            drawables[0] = getResources().getDrawable(R.drawable.marker1,null);
            drawables[1] = getResources().getDrawable(R.drawable.marker2,null);
            drawables[2] = getResources().getDrawable(R.drawable.marker3b,null);
            drawables[3] = getResources().getDrawable(R.drawable.marker4b,null);
            drawables[4] = getResources().getDrawable(R.drawable.marker5b,null);
            drawables[5] = getResources().getDrawable(R.drawable.marker6b,null);
            drawables[6] = getResources().getDrawable(R.drawable.marker7b,null);
            drawables[7] = getResources().getDrawable(R.drawable.marker8b,null);
            drawables[8] = getResources().getDrawable(R.drawable.marker9b,null);
        } else {  //else if the API is older
            drawables[0] = AppCompatResources.getDrawable( getContext(), R.drawable.marker1 );
            drawables[1] = AppCompatResources.getDrawable( getContext(), R.drawable.marker2 );
            drawables[2] = AppCompatResources.getDrawable( getContext(), R.drawable.marker3b );
            drawables[3] = AppCompatResources.getDrawable( getContext(), R.drawable.marker4b );
            drawables[4] = AppCompatResources.getDrawable( getContext(), R.drawable.marker5b );
            drawables[5] = AppCompatResources.getDrawable( getContext(), R.drawable.marker6b );
            drawables[6] = AppCompatResources.getDrawable( getContext(), R.drawable.marker7b );
            drawables[7] = AppCompatResources.getDrawable( getContext(), R.drawable.marker8b );
            drawables[8] = AppCompatResources.getDrawable( getContext(), R.drawable.marker9b );
        }


        SPMarker.setAdapter(new DrawableSpinnerAdapter(getContext(),R.layout.spinner_single_drawable_item,drawables));
        // Converts the one-based marker to a spinner position: marker 3 selects position 2, and -1
        // selects position 0.
        SPMarker.setSelection( marker == -1 ? 0 : (marker-1) ); //Set the initial marker
        SPMarker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position back to one-based: position 4 gives marker 5; the preview is then
                // redrawn from the current photo.
                marker = position+1;
                updatePhotoPreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Gives three containers the same transitions, each change type enabled with a 300 ms start
     * delay; RLMain and the label layout also animate their parent hierarchy, GL_data does not.
     */
    public final void setupLayoutTransitions() {
        ((RelativeLayout) dialog.findViewById(R.id.route_create_RLMain)).setLayoutTransition(new LayoutTransition());
        LayoutTransition transition = ((RelativeLayout) dialog.findViewById(R.id.route_create_RLMain)).getLayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition.enableTransitionType(LayoutTransition.APPEARING);
        transition.enableTransitionType(LayoutTransition.DISAPPEARING);
        transition.setStartDelay(LayoutTransition.CHANGING, 300);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transition.setStartDelay(LayoutTransition.APPEARING, 300);
        transition.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transition.setAnimateParentHierarchy(true);

        ((GridLayout) dialog.findViewById(R.id.route_create_GL_data)).setLayoutTransition(new LayoutTransition());
        LayoutTransition transition2 = ((GridLayout) dialog.findViewById(R.id.route_create_GL_data)).getLayoutTransition();
        transition2.enableTransitionType(LayoutTransition.CHANGING);
        transition2.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition2.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition2.enableTransitionType(LayoutTransition.APPEARING);
        transition2.enableTransitionType(LayoutTransition.DISAPPEARING);
        transition2.setStartDelay(LayoutTransition.CHANGING, 300);
        transition2.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transition2.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transition2.setStartDelay(LayoutTransition.APPEARING, 300);
        transition2.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        // Unlike the other two containers, this grid doesn't animate its parent hierarchy.
        transition2.setAnimateParentHierarchy(false);

        ((TextInputLayout) dialog.findViewById(R.id.route_create_TILlabel)).setLayoutTransition(new LayoutTransition());
        LayoutTransition transition3 = ((TextInputLayout) dialog.findViewById(R.id.route_create_TILlabel)).getLayoutTransition();
        transition3.enableTransitionType(LayoutTransition.CHANGING);
        transition3.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transition3.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transition3.enableTransitionType(LayoutTransition.APPEARING);
        transition3.enableTransitionType(LayoutTransition.DISAPPEARING);
        transition3.setStartDelay(LayoutTransition.CHANGING, 300);
        transition3.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transition3.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transition3.setStartDelay(LayoutTransition.APPEARING, 300);
        transition3.setStartDelay(LayoutTransition.DISAPPEARING, 300);
        transition3.setAnimateParentHierarchy(true);
    }

    public final void setupPhotoButton() {
        //accessing  the menu button
        dialog.findViewById(R.id.route_create_FAB_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped button becomes the popup menu's anchor.
                showPhotoMenu(v);
            }
        });
    }

    public final void pickImage(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 1 routes the result to the gallery branch of onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    /**
     * Launches the camera only when some activity handles ACTION_IMAGE_CAPTURE; the output goes to
     * a temp file in the app's external Pictures directory, shared through FileProvider.
     */
    public final void capturePhoto(){
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Verify that the intent will resolve to an activity
        if (takePhotoIntent.resolveActivity( getActivity().getPackageManager() ) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // On failure photoFile stays null, a toast shows the message (or the exception
                // text if the message is null) and no camera is started.
                photoFile = File.createTempFile("MTP", ".jpg", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e("EditRouteFragment", "Could not create temporary photo file", ex);
                MapUtils.showToastText(getContext(),R.drawable.camera_dark,ex.getMessage() != null ? ex.getMessage() : ex.toString(),Toast.LENGTH_LONG);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                // Stored before launching so that the request-code-0 branch can decode and delete
                // the file.
                tempPhotoPath = photoFile.getAbsolutePath();
                // The authority string must match the FileProvider declared for the app, otherwise
                // getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(getContext(), "com.velrinex.mobiletopographergis.fileprovider", photoFile);
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePhotoIntent, 0);
            }
        }
    }

    public final void showPhotoMenu(View v) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        // setForceShowIcon exists only from API 29, so on older versions the menu shows without
        // icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            popup.setForceShowIcon(true);
        MenuInflater inflater = popup.getMenuInflater();
        if(offerMapScreenshot)
            inflater.inflate(R.menu.fab_photo_menu, popup.getMenu());
        else
            inflater.inflate(R.menu.fab_photo_menu_no_map, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()){
                    // The screenshot is delegated to the parent with the current route.
                    case R.id.fab_photo_action_map_screenshoot:
                        if(listener != null)
                            listener.onScreenshotRequested(route);
                        return true;
                    case R.id.fab_photo_action_gallery:
                        pickImage();
                        return true;
                    case R.id.fab_photo_action_take_photo:
                        // Camera permission is checked but not requested; without it, only a toast
                        // asks the user to grant it.
                        if (ContextCompat.checkSelfPermission( getContext(), android.Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED)
                            capturePhoto();
                        else
                            MapUtils.showToastText(getContext(),R.drawable.camera_dark,getString(R.string.grantcamerapermission),Toast.LENGTH_LONG);
                        return true;
                    case R.id.fab_photo_action_no_photo:
                        // Removing the photo installs the placeholder and marks the change as new,
                        // so onShow won't reload the stored icon.
                        setPhoto(null,true);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Decodes the route's stored icon path on the thread pool; the result reaches setPhoto as not
     * new.
     */
    public final void loadRoutePhoto() {

        PhotoLoadTask photoLoadTask = new PhotoLoadTask();
        photoLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, route.getIcon());
    }


    /**
     * A non-null bitmap becomes the photo with hasIcon true; null installs the no_photo
     * placeholder with hasIcon false. The preview then fades in when the dialog and its image view
     * exist; otherwise only the field changes, and onShow's updatePhotoPreview shows it later.
     */
    public void setPhoto(Bitmap bm, boolean hasNewIcon){

        this.hasNewIcon = hasNewIcon;

        if(bm != null) {

            this.photo = bm;
            this.hasIcon = true;

        }else {
            this.photo =null;
            //use default icon
            Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.no_photo);
            // A bitmap resource is decoded sampled to 512x512; any other drawable type, such as a
            // vector, is rasterised onto a 512x512 ARGB_8888 canvas. If the drawable can't be
            // loaded, photo stays null.
            if (drawable instanceof BitmapDrawable) {
                this.photo = BitmapUtils.decodeSampledResource(getContext().getResources(), R.drawable.no_photo, 512, 512);
            } else {
                if (drawable != null) {

                    this.photo = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.photo);
                    drawable.setBounds(0, 0, 512, 512);
                    drawable.setFilterBitmap(true);
                    drawable.draw(canvas);
                }
            }

            this.hasIcon =false;
        }

        if(this.dialog != null){
            ImageView  photoPreview = (ImageView) this.dialog.findViewById(R.id.route_create_IV_picture);
            if(photoPreview != null){
                photoPreview.startAnimation(AnimationUtils.loadAnimation(
                        photoPreview.getContext(),
                        android.R.anim.fade_in
                ));
                photoPreview.setImageBitmap(this.photo);
            }
        }
    }

    /**
     * Opens ColorPickerFragment as a child fragment, passing the key and current colour in its
     * arguments; the callback gets the key back to choose which colour to change.
     */
    public final void showColorPicker(final int key, int oldColor){

        ColorPickerFragment pickerDialog = new ColorPickerFragment();

        pickerDialog.setListener(new ColorPickerFragment.ColorPickedListener() {

            @Override
            public void onColorPicked(int picker, int newColor) {
                if(pickerDialog != null)
                    pickerDialog.clearListener();
                // Keys other than 0 and 1 are ignored.
                switch (picker){
                    case 0:
                        markerColor = newColor;
                        ((ImageView) dialog.findViewById(R.id.route_create_IVMarkercolor)).setColorFilter(markerColor, PorterDuff.Mode.SRC);
                        break;
                    case 1:
                        lineColor = newColor;
                        ((ImageView) dialog.findViewById(R.id.route_create_IVLinecolor)).setColorFilter(lineColor, PorterDuff.Mode.SRC);
                        break;
                }
            }
        });

        //append old color to arguments
        Bundle args = new Bundle();
        args.putInt("picker", key);
        args.putInt("oldColor", oldColor);
        pickerDialog.setArguments(args);
        pickerDialog.show(getChildFragmentManager(),"ColorPickerFragment");

    }


    /**
     * Saves every edit, reading label and notes from the text fields at save time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tempPhotoPath", tempPhotoPath);
        outState.putBoolean("hasIcon",hasIcon);
        outState.putBoolean("hasNewIcon", hasNewIcon);
        outState.putInt("marker", marker);
        outState.putInt("markerColor", markerColor);
        outState.putInt("lineColor", lineColor);
        // The assignment inside the call also stores the text in routeLabel, so setupLabelField
        // can refill the field when a retained instance is shown again; routeNotes on the next
        // line works the same way.
        outState.putString("routeLabel", this.routeLabel = ((TextInputEditText) this.dialog.findViewById(R.id.route_create_ETLabel)).getText().toString());
        outState.putString("routeNotes", this.routeNotes = ((EditText) this.dialog.findViewById(R.id.route_create_ETNotes)).getText().toString());
        outState.putBoolean("offerMapScreenshoot",offerMapScreenshot);
        outState.putString("contentDescriptor",contentDescriptor);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Widens the window to full width with a height that wraps the content; done in
            // onStart, once the dialog's window exists.
            dialog.getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {

        //Override the positive button listener here to avoid closing dialog when user input is wrong
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                saveRoute(dialog);

            }
        });

        // Order matters: transitions are installed before the views change, and the stored icon is
        // loaded before the setup methods. updatePhotoPreview runs last, so a photo already held,
        // such as one kept across rotation, appears before any async load finishes.
        setupLayoutTransitions();

        // A new photo chosen by the user must not be overwritten by the stored icon.
        if (!hasNewIcon)
            loadRoutePhoto();

        setupPhotoButton();

        setupLabelField();

        setupMarkerSpinner();

        setupColorButtons();

        updatePhotoPreview();
    }

    /**
     * Sets the preview without the fade that setPhoto uses; it is called on show and on marker
     * changes, and a null photo leaves the preview as it is.
     */
    public final void updatePhotoPreview() {

        if(dialog != null) {

            if(dialog.findViewById(R.id.route_create_IV_picture) != null) {

                if (photo != null)
                    ((ImageView) dialog.findViewById(R.id.route_create_IV_picture)).setImageBitmap(photo);
            }
        }
    }

    /**
     * An inner class so that onPostExecute, which runs on the main thread, can call setPhoto on
     * this fragment.
     */
    public class PhotoLoadTask extends AsyncTask<String, Void, Bitmap>
    {
        @Override   // Decodificación de bitmap de manera asincrona
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;

            // A null or empty path yields null, which setPhoto turns into the placeholder with
            // hasIcon false; a readable file decodes at full size as ARGB_8888.
            if( params[0] != null && !params[0].equals("") ) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig= Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeFile( params[0],options);  //decodificar bitmap

            }
            return bitmap;
        }

        @Override       // Al completar la tarea, mostrar la foto cargada
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            setPhoto(bitmap,false);
        }
    }

    // DataManager listener: closes the editor once the route update is reported
    public final DataManager.DataCallback mapListener = new DataManager.DataCallback() {

        @Override
        public void onRouteUpdated(int status, Route route, String tag) {

            // Only events carrying this editor's descriptor are handled, so other editors
            // listening to the same DataManager are left alone.
            if(tag.equals(EditRouteFragment.this.contentDescriptor)) {

                // The status and route from DataManager go to the parent unchanged.
                if (listener != null) {
                    if (status == 0)
                        listener.onRouteSaved(status, route, tag);
                    else
                        listener.onRouteSaved(status, route, tag);
                }
                // The dialog is dismissed whatever the status, even when no listener is attached.
                dismiss();
            }
        }
        // Load-completed and status events don't affect this editor.
        public void onLoadCompleted() {

        }

        @Override
        public void onStatusChanged(int status) {

        }
    };

}
