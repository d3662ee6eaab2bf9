/*
 * Shows a dialog that collects a new route's label, notes, marker icon, marker and line colors and
 * an optional photo, then asks the global GIS engine to create the route. onCreateDialog builds
 * the AlertDialog, and onShow replaces the OK button's click handler and wires each setup method,
 * so OK checks the label before doing anything and does not close the dialog itself. The engine
 * reports back through dataListener, which is registered in onCreate and removed in onDestroy.
 * When a report carries this dialog's tag, the result goes to listener and the dialog closes;
 * Cancel reports -1 instead. The fields hold the form state and are kept across recreation by the
 * retained instance and the saved-state Bundle.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.widget.PopupMenu;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.gridlayout.widget.GridLayout;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;

import unnamed.AlphaPatternDrawable;
import unnamed.MapUtils;
import unnamed.BitmapUtils;
import unnamed.DrawableResources;
import unnamed.AnimatedLayoutTransition;
import unnamed.DataManager;
import unnamed.DrawableSpinnerAdapter;
import unnamed.Route;
import androidx.core.content.ContextCompat;

public class CreateRouteFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener
{
    /**
     * Marks which route requests belong to this dialog: it is sent with requestRouteCreate,
     * compared with contentDescriptor in onRouteCreated and handed back to the listener. The class
     * name is only the default; onCreate replaces it from the arguments or from saved state.
     */
    public String tag = CreateRouteFragment.class.getSimpleName();

    /**
     * Filled from the label field only when state is saved, and restored in onCreate.
     */
    public String routeLabel = null;

    public String routeNotes = null;

    /**
     * One-based marker index, set to spinner position + 1. -1 means nothing was chosen yet, and
     * the spinner then shows its first entry.
     */
    public int routeMarker = -1;

    /**
     * Packed ARGB ints. Target 0 of the color picker writes routeMarkerColor and target 1 writes
     * routeLineColor; a long click on the line swatch copies the marker color over.
     */
    public int routeMarkerColor = Color.rgb(255, 49, 69);

    public int routeLineColor = Color.rgb(157, 255, 0);

    /**
     * Exactly what is passed to requestRouteCreate, so null means the route is created without a
     * photo.
     */
    public Bitmap photo = null;

    /**
     * File the camera app writes into. It is saved in the Bundle so that onActivityResult can
     * still decode it if the fragment was recreated while the camera was open.
     */
    public String tempPhotoPath = null;

    /**
     * Created in onCreateDialog; the setup methods, onShow and onSaveInstanceState all look views
     * up through it and assume it exists.
     */
    public AlertDialog dialog;

    /**
     * Receives -1 on Cancel, or the engine's status once a route report with this tag arrives.
     */
    public CreateRouteListener listener;

    /**
     * Create a new instance of the fragment
     */
    public static CreateRouteFragment newInstance(String tag)
    {
        CreateRouteFragment dialog = new CreateRouteFragment();
        Bundle args = new Bundle();
        // onCreate reads this key only on first creation; after recreation the saved-state copy
        // wins.
        args.putString("contentDescriptor", tag);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setIcon(R.drawable.route_color);
        builder.setTitle(R.string.createnewroute);
        builder.setView(R.layout.route_create);
        // A null listener here only makes the button appear. onShow later replaces its click
        // handler so that an empty label keeps the dialog open instead of closing it.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                /* User clicked cancel */
                if (listener != null)
                    listener.onDialogResult(-1, null, tag);
            }
        });
        dialog = builder.create();
        // A touch outside would close the dialog without running the Cancel handler, so the
        // listener would never get -1; this removes that path.
        dialog.setCanceledOnTouchOutside(false);
        // The handler must run on show because getButton returns the buttons only once the dialog
        // has been shown.
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes from requestPhoto (camera) and 1 from pickPhotoFromGallery. A
        // result other than RESULT_OK leaves the current photo unchanged.
        switch (requestCode) {
            case 0:
                // The camera wrote the full image to tempPhotoPath; it is decoded scaled to fit
                // 512 by 512 before display.
                if (resultCode == Activity.RESULT_OK)
                    showPhoto(MapUtils.decodeScaledBitmap(tempPhotoPath, 512, 512));
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery result without a URI is ignored, so the previous photo stays.
                    if (data == null || data.getData() == null)
                        break;
                    Uri selectedImage = data.getData();
                    showPhoto(MapUtils.decodeSampledBitmapFromUri(requireContext(), selectedImage, 512, 512));
                }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A listener that was assigned directly is kept; the parent fragment is used only when
        // none was set.
        if (getParentFragment() instanceof CreateRouteListener) {
            if (listener == null)
                listener = (CreateRouteListener)getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the fields across configuration changes, while the Bundle
        // branch below restores them whenever saved state is given.
        setRetainInstance(true);
        if (savedInstanceState == null) {
            tag = requireArguments().getString("contentDescriptor", tag);
        } else {
            tempPhotoPath = savedInstanceState.getString("tempPhotoPath", tempPhotoPath);
            routeLabel = savedInstanceState.getString("routeLabel", routeLabel);
            routeNotes = savedInstanceState.getString("routeNotes", routeNotes);
            routeMarker = savedInstanceState.getInt("routeMarker", routeMarker);
            routeMarkerColor = savedInstanceState.getInt("routeMarkerColor", routeMarkerColor);
            routeLineColor = savedInstanceState.getInt("routeLineColor", routeLineColor);
            tag = savedInstanceState.getString("contentDescriptor", tag);
        }
        // Registering here and unregistering in onDestroy ties the callback to the fragment rather
        // than to its view, so a report that arrives while the view is being rebuilt is still
        // handled.
        if (MyApplication.gisEngine != null)
            MyApplication.gisEngine.addListener(dataListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (MyApplication.gisEngine != null)
            MyApplication.gisEngine.removeListener(dataListener);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keep the retained dialog from being dismissed along with the view
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no result reaches a host the fragment has left; onAttach picks up a
        // parent listener again.
        listener = null;
    }

    public final void setupColorButtons()
    {
        Resources r = requireContext().getResources();
        // The checkerboard sits behind each swatch so that a translucent color shows as
        // translucent. SRC mode replaces the image pixels with the color, alpha included. One
        // drawable serves both swatches.
        int px = r.getDimensionPixelSize(R.dimen.colorpickerview_alphaRectSize);
        AlphaPatternDrawable checkers = new AlphaPatternDrawable(px);

        ((ImageView)dialog.findViewById(R.id.route_create_IVMarkercolor)).setColorFilter(routeMarkerColor, PorterDuff.Mode.SRC);
        dialog.findViewById(R.id.route_create_IVMarkercolor).setBackground(checkers);
        dialog.findViewById(R.id.route_create_IVMarkercolor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Target 0 is matched by the switch in showColorPicker and updates the marker
                // color.
                showColorPicker(0, routeMarkerColor);
            }
        });

        ((ImageView)dialog.findViewById(R.id.route_create_IVLinecolor)).setColorFilter(routeLineColor, PorterDuff.Mode.SRC);
        dialog.findViewById(R.id.route_create_IVLinecolor).setBackground(checkers);
        dialog.findViewById(R.id.route_create_IVLinecolor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Target 1 updates the line color.
                showColorPicker(1, routeLineColor);
            }
        });

        // Long-click copies the marker color to the line color
        dialog.findViewById(R.id.route_create_IVLinecolor).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                routeLineColor = routeMarkerColor;
                ((ImageView) dialog.findViewById(R.id.route_create_IVLinecolor)).setColorFilter(routeLineColor, PorterDuff.Mode.SRC);
                MapUtils.showToastText(requireContext(), R.drawable.route, getResources().getString(R.string.copiedfrommarker), Toast.LENGTH_LONG);
                return true;
            }
        });
    }

    public final void setupLabelValidation()
    {
        // Run a validation handler and add it to the label field as a text changed listener
        // Validate the text, only allowing positive on dialog when there's something in the field...
        // Check the initial state and interact accordingly
        TextInputEditText editText = dialog.findViewById(R.id.route_create_ETLabel);
        Editable text = editText.getEditableText();
        // This sets only the error hint for the current text; the OK button's starting state is
        // set separately in onShow.
        if (text.length() == 0)
            ((TextInputLayout)dialog.findViewById(R.id.route_create_TILlabel)).setError(getString(R.string.labelcannotbeempty));
        else {
            ((TextInputLayout) dialog.findViewById(R.id.route_create_TILlabel)).setError(null);
            ((TextInputLayout) dialog.findViewById(R.id.route_create_TILlabel)).setErrorEnabled(false);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                /* Don't need to do anything */
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                /* Don't need to do anything */
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit keeps the error text and the OK button in step: a non-empty label
                // clears and collapses the error and enables OK, and an empty label shows the
                // error and disables OK.
                if (s.length() != 0) {
                    ((TextInputLayout)dialog.findViewById(R.id.route_create_TILlabel)).setError(null);
                    ((TextInputLayout)dialog.findViewById(R.id.route_create_TILlabel)).setErrorEnabled(false);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
                else {
                    ((TextInputLayout)dialog.findViewById(R.id.route_create_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
    }

    public final void setupMarkerSpinner()
    {
        Spinner markerSpinner = dialog.findViewById(R.id.route_create_SPMarker);
        // Nine icons, where array index i stands for routeMarker value i + 1.
        Drawable[] markers = new Drawable[9];
        // Lollipop and later use Resources.getDrawable with a null theme; older versions go
        // through the DrawableResources helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            markers[0] = getResources().getDrawable(R.drawable.marker1, null);
            markers[1] = getResources().getDrawable(R.drawable.marker2, null);
            markers[2] = getResources().getDrawable(R.drawable.marker3b, null);
            markers[3] = getResources().getDrawable(R.drawable.marker4b, null);
            markers[4] = getResources().getDrawable(R.drawable.marker5b, null);
            markers[5] = getResources().getDrawable(R.drawable.marker6b, null);
            markers[6] = getResources().getDrawable(R.drawable.marker7b, null);
            markers[7] = getResources().getDrawable(R.drawable.marker8b, null);
            markers[8] = getResources().getDrawable(R.drawable.marker9b, null);
        } else {
            markers[0] = DrawableResources.getDrawable(requireContext(), R.drawable.marker1);
            markers[1] = DrawableResources.getDrawable(requireContext(), R.drawable.marker2);
            markers[2] = DrawableResources.getDrawable(requireContext(), R.drawable.marker3b);
            markers[3] = DrawableResources.getDrawable(requireContext(), R.drawable.marker4b);
            markers[4] = DrawableResources.getDrawable(requireContext(), R.drawable.marker5b);
            markers[5] = DrawableResources.getDrawable(requireContext(), R.drawable.marker6b);
            markers[6] = DrawableResources.getDrawable(requireContext(), R.drawable.marker7b);
            markers[7] = DrawableResources.getDrawable(requireContext(), R.drawable.marker8b);
            markers[8] = DrawableResources.getDrawable(requireContext(), R.drawable.marker9b);
        }
        DrawableSpinnerAdapter adapter = new DrawableSpinnerAdapter(requireContext(), R.layout.spinner_single_drawable_item, markers);
        markerSpinner.setAdapter(adapter);
        // The stored index is one-based. For example, routeMarker 3 selects position 2, and -1
        // selects position 0.
        markerSpinner.setSelection((routeMarker == -1) ? 0 : (routeMarker) - 1);
        markerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is stored as 1, so a chosen marker is never saved as -1.
                routeMarker = position + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public final void setupLayoutTransitions()
    {
        LayoutTransition transition = new LayoutTransition();
        // The data grid and the label container animate as their children change, for example when
        // the error line appears or collapses.
        transition = new AnimatedLayoutTransition(true);
        ((GridLayout)dialog.findViewById(R.id.route_create_GL_data)).setLayoutTransition(transition);
        transition = new AnimatedLayoutTransition(true);
        ((TextInputLayout)dialog.findViewById(R.id.route_create_TILlabel)).setLayoutTransition(transition);
    }

    public final void showPhoto(Bitmap photo)
    {
        // The field keeps the argument as given, so a null photo stays null and is what
        // requestRouteCreate receives; the placeholder below only goes into the local parameter and
        // is used for display.
        this.photo = photo;
        // Without a photo, a placeholder is built only for display. A BitmapDrawable is decoded,
        // sampled to about 512 by 512. Any other drawable, such as a vector, is drawn onto a new
        // 512 by 512 ARGB bitmap. If the drawable is null, the image view is cleared.
        if (photo == null) {
            /* Re-get the photo, which is the No Photo photo */
            Drawable drawable = DrawableResources.getDrawable(requireContext(), R.drawable.no_photo);
            if (drawable instanceof BitmapDrawable)
                photo = BitmapUtils.decodeSampledResource(requireContext().getResources(), R.drawable.no_photo, 512, 512);
            else if (drawable != null) {
                photo = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(photo);
                drawable.setBounds(0, 0, 512, 512);
                drawable.setFilterBitmap(true);
                drawable.draw(canvas);
            }
        }
        // When no dialog or picture view exists yet, only the field is updated and nothing is
        // displayed.
        if (dialog != null) {
            ImageView imageView = dialog.findViewById(R.id.route_create_IV_picture);
            if (imageView != null) {
                // The fade-in runs on every call, including when the placeholder is shown again.
                Animation fadeIn = AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_in);
                imageView.startAnimation(fadeIn);
                imageView.setImageBitmap(photo);
            }
        }
    }

    public final void pickPhotoFromGallery()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 1 sends the chosen URI to the gallery branch of onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    public final void requestPhoto()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure there's at least one camera application to use
        if (takePictureIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // The empty temp file goes into the app's external Pictures directory. The camera
                // app writes into it through the content URI built below, and the authority string
                // must match a FileProvider declared in the manifest.
                photoFile = File.createTempFile("MTP", ".jpg", requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException e) {
                Log.e("MobileTopographerGIS", "CreateRouteFragment.requestPhoto(): Error creating TMP file to store the photo!");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The path is stored before the camera launches so that the request-code-0 result
                // can decode it.
                tempPhotoPath = photoFile.getAbsolutePath();
                Uri photoURI = FileProvider.getUriForFile(requireContext(),
                        "com.velrinex.mobiletopographergis.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 0);
            }
        }
    }

    public final void showColorPicker(int typeOfColor, int oldColor)
    {
        // The picker receives the target (0 for marker, 1 for line) and the current color as
        // arguments, reports back with the same target, and drops its listener after the first
        // pick. It is shown on the parent fragment manager, not as a child of this dialog.
        final DialogFragment colorFragment = new ColorPickerFragment();
        ((ColorPickerFragment)colorFragment).setListener(new ColorPickerFragment.ColorPickedListener() {
            @Override
            public void onColorPicked(int target, int color) {
                if (colorFragment != null)
                    ((ColorPickerFragment)colorFragment).clearListener();
                switch (target)
                {
                    case 0:
                        routeMarkerColor = color;
                        ((ImageView)dialog.findViewById(R.id.route_create_IVMarkercolor)).setColorFilter(routeMarkerColor, PorterDuff.Mode.SRC);
                        break;
                    case 1:
                        routeLineColor = color;
                        ((ImageView)dialog.findViewById(R.id.route_create_IVLinecolor)).setColorFilter(routeLineColor, PorterDuff.Mode.SRC);
                        break;
                }
            }
        });
        Bundle args = new Bundle();
        args.putInt("picker", typeOfColor);
        args.putInt("oldColor", oldColor);
        colorFragment.setArguments(args);
        colorFragment.show(getParentFragmentManager(), "ColorPickerFragment");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tempPhotoPath", tempPhotoPath);
        // Label and notes are read from the views at save time, so this relies on the dialog and
        // its views still existing.
        routeLabel = ((TextInputEditText)dialog.findViewById(R.id.route_create_ETLabel)).getText().toString();
        outState.putString("routeLabel", routeLabel);
        routeNotes = ((EditText)dialog.findViewById(R.id.route_create_ETNotes)).getText().toString();
        outState.putString("routeNotes", routeNotes);
        outState.putInt("routeMarker", routeMarker);
        outState.putInt("routeMarkerColor", routeMarkerColor);
        outState.putInt("routeLineColor", routeLineColor);
        outState.putString("contentDescriptor", tag);
    }

    public final void showPhotoMenu(View anchor)
    {
        // Provide a choice to take a photo or get it from the gallery...
        PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
        // setForceShowIcon is only available from API 29 on, so older devices show the menu
        // without icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            popupMenu.setForceShowIcon(true);
        popupMenu.getMenuInflater().inflate(R.menu.fab_photo_menu_no_map, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.fab_photo_action_take_photo:
                        // Make sure permission is granted
                        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            requestPhoto();
                        } else {
                            MapUtils.showToastText(requireContext(), R.drawable.camera_dark, getString(R.string.grantcamerapermission), Toast.LENGTH_LONG);
                        }
                        return true;
                    case R.id.fab_photo_action_gallery:
                        pickPhotoFromGallery();
                        return true;
                    case R.id.fab_photo_action_no_photo:
                        // Clears the photo so the route is created without one, and displays the
                        // placeholder.
                        showPhoto(null);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onShow(DialogInterface dialogInterface)
    {
        Editable text = ((TextInputEditText)dialog.findViewById(R.id.route_create_ETLabel)).getEditableText();
        // Sets OK's starting state from the label that is already present, for example after
        // recreation.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(text.length() != 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* User clicked ok */
                Editable text = ((TextInputEditText)getDialog().findViewById(R.id.route_create_ETLabel)).getText();
                // Checked again on click, because the button can be reached while the text
                // changes.
                if (text.length() == 0)
                    ((TextInputLayout)getDialog().findViewById(R.id.route_create_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                else {
                    /* Create the photo-route with everything needed */
                    if (MyApplication.gisEngine != null) {
                        // The dialog stays open after this call and closes only when
                        // onRouteCreated reports back with this tag. The creation and modification
                        // times come from two separate clock reads.
                        MyApplication.gisEngine.requestRouteCreate(
                                tag,
                                ((EditText)getDialog().findViewById(R.id.route_create_ETLabel)).getText().toString(),
                                photo,
                                System.currentTimeMillis(),
                                System.currentTimeMillis(),
                                ((EditText)getDialog().findViewById(R.id.route_create_ETNotes)).getText().toString(),
                                routeMarker,
                                routeMarkerColor,
                                routeLineColor);
                    }
                    else {
                        // Without an engine the dialog closes with a toast and the listener is not
                        // called.
                        MapUtils.showToastText(requireContext(), R.drawable.route, getString(R.string.routenotcreatedretry), Toast.LENGTH_LONG);
                        getDialog().dismiss();
                    }
                }
            }
        });

        // Runs on every show. Transitions are set up first so that the later view changes animate.
        setupLayoutTransitions();

        setupPhotoButton();

        setupLabelValidation();

        setupMarkerSpinner();

        setupColorButtons();

        // Shown last so that a photo kept from before recreation, or the placeholder, appears in
        // the rebuilt view.
        showPhoto(photo);
    }

    public final void setupPhotoButton()
    {
        dialog.findViewById(R.id.route_create_FAB_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the button as the anchor for the popup menu.
                showPhotoMenu(v);
            }
        });
    }

    public final DataManager.DataCallback dataListener = new DataManager.DataCallback() {
        @Override
        public void onRouteCreated(int status, Route route, String contentDescriptor)
        {
            // Only save reports carrying this dialog's tag are handled, so routes saved by other
            // callers are ignored. Any status is passed on to the listener, and the dialog then
            // closes.
            if (tag.equals(contentDescriptor)) {
                if (status == 0) {
                    if (listener != null) {
                        listener.onDialogResult(status, route, tag);
                    }
                    if (dialog != null)
                        dialog.dismiss();
                } else {
                    if (listener != null) {
                        listener.onDialogResult(status, route, tag);
                    }
                    if (dialog != null)
                        dialog.dismiss();
                }
            }
        }

        @Override
        public void onStatusChanged(int status)
        {
        }
        public void onDataChanged()
        {
        }
    };


    /**
     * Implemented by the host to learn the outcome: requestID is -1 on Cancel and the engine's
     * status otherwise, and result is null on Cancel.
     */
    public interface CreateRouteListener
    {
        void onDialogResult(int requestID, Route result, String contentDescriptor);
    }
}
