/*
 * Shows a dialog for entering a new area's label, notes, optional photo, preferred month and
 * preferred step, and sends the values to the shared DataManager, which answers asynchronously.
 * onCreateDialog builds the AlertDialog, and onShow wires the positive button, photo menu, label
 * validation and both spinners once the views exist. A photo comes back through onActivityResult,
 * either from the camera (request code 0, read from tempPhotoPath) or from the gallery (request
 * code 1), and is kept in photo. callbackListener is registered with DataManager in onCreate and
 * removed in onDestroy. It reports to the parent-fragment listener only when the reply's tag
 * equals contentDescriptor, then dismisses the dialog.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.widget.PopupMenu;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import unnamed.AnimatedLayoutTransition;
import unnamed.ArItem;
import unnamed.AreaStyle;
import unnamed.BitmapUtils;
import unnamed.DataManager;
import unnamed.DrawableResources;
import unnamed.MapUtils;
import androidx.core.content.ContextCompat;

/**
 * Creates a new Area dialog fragment with the following settings section:
 * - label
 * - notes
 * - photo
 * - preferred step
 * - preferred month
 *
 */
public class CreateAreaFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener {

    /**
     * Implemented by the parent fragment and picked up in onAttach. The result is -1 with a null
     * area on cancel; otherwise it is the DataManager status. contentDescr lets the parent tell
     * several such dialogs apart.
     */
    public interface ResultListener {
        void onAreaCreated(int result, ArItem area, String contentDescr);
    }

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; DESCRIPTOR is also the
     * argument key set by newInstance.
     */
    private static final String TMP_PHOTOPATH = "tempPhotoPath";
    private static final String DESCRIPTOR = "contentDescriptor";
    private static final String LABEL = "areaLabel";
    private static final String NOTES = "areaNotes";
    private static final String PREF_MON = "areaPrefmon";
    private static final String PREF_STEP = "areaPrefstep";

    /**
     * Passed as the tag of requestAreaCreate and compared with the tag in callbackListener, so
     * only the reply to this dialog's own request closes it.
     */
    public String contentDescriptor = "CreateAreaFragment"; // Name of holder
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public String areaLabel = null;
    @SuppressWarnings("FieldCanBeLocal")
    public String areaNotes = null;
    /**
     * -1 means nothing chosen yet. setupPrefMonSpinner then uses the default month from the
     * settings, and setupPrefStepSpinner uses a step of 10. Months are stored one higher than the
     * spinner position.
     */
    public int prefMonth = -1;
    public int prefStep = -1;
    /**
     * Holds the chosen photo and stays null when none is chosen; it is handed unchanged to
     * requestAreaCreate.
     */
    public Bitmap photo = null;
    /**
     * Numeric strings matched by index to the labels of stepArray shown in the step spinner.
     */
    public String[] stepValues;
    /**
     * Path of the file the camera writes into. It is saved in the bundle so that it is still known
     * when the camera result arrives after recreation.
     */
    public String tempPhotoPath = null;
    public ResultListener listener = null;

    /**
     * Assigned in onCreateDialog. The setup methods find views through it, so they only work after
     * the dialog has been shown.
     */
    public AlertDialog dialog = null;

    /**
     * Stores the descriptor in the arguments, where onCreate reads it on a fresh start.
     */
    public static CreateAreaFragment newInstance(@NonNull String contentDescriptor){
        CreateAreaFragment fragment = new CreateAreaFragment();
        Bundle b = new Bundle();
        b.putString(DESCRIPTOR, contentDescriptor);

        fragment.setArguments(b);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.contours_color);
        builder.setTitle(R.string.createnewarea);
        builder.setView(R.layout.area_create);
        // A null listener here is replaced in onShow, so clicking OK does not close the dialog by
        // itself; it stays open until DataManager answers.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // The user cancelled the creation. Notify the listener so that it can deal with this.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null)
                    listener.onAreaCreated(-1, null, contentDescriptor);
                // The dialog does not need to be dismissed. It will dismiss itself.
            }
        });
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false); // Required for preventing the dismissal of the dialog by tapping outside the actual dialog

        // onShow carries all view setup; without this listener the button, spinners and photo
        // would stay unwired.
        dialog.setOnShowListener(this);
        return dialog;
    }

    /* Receives the result from the camera or the gallery picker
    * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 0 comes from takePhoto. The camera wrote the image to the EXTRA_OUTPUT file, so it
        // is decoded from tempPhotoPath rather than from the intent.
        if(requestCode == 0) {
            if (resultCode == Activity.RESULT_OK){
                // Decoded with a 512 by 512 target; a result other than RESULT_OK leaves the
                // current photo unchanged.
                Bitmap bmp = MapUtils.decodeScaledBitmap(tempPhotoPath, 512, 512);
                showPhoto(bmp);
            }
        } else if(requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Code 1 comes from pickFromGallery and carries the image as the intent's data
                // URI; a missing intent or URI keeps the current photo.
                if (data == null) return;
                Uri selectedImage = data.getData();
                if(selectedImage == null) return;
                // Set the photo to be the selected photo
                Bitmap bmp = MapUtils.decodeSampledBitmapFromUri(getContext(), selectedImage, 512, 512);
                showPhoto(bmp);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only a parent fragment is considered. When the dialog is hosted directly by an activity,
        // listener stays null and no results are reported.
        if(getParentFragment() instanceof ResultListener) {
            listener = (ResultListener) getParentFragment();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // The fragment instance should be kept. This requires getDialog().setDismissMessage(null) in onDestroyView()

        // On a fresh start only the descriptor is read from the arguments. After recreation every
        // input is read from the saved bundle, each falling back to the field's current value when
        // its key is absent.
        if(savedInstanceState == null) {
            Bundle b = getArguments();
            contentDescriptor = b.getString(DESCRIPTOR, contentDescriptor);
        } else {
            // Restore the saved state
            tempPhotoPath = savedInstanceState.getString(TMP_PHOTOPATH, tempPhotoPath);
            areaLabel = savedInstanceState.getString(LABEL, areaLabel);
            areaNotes = savedInstanceState.getString(NOTES, areaNotes);
            prefMonth = savedInstanceState.getInt(PREF_MON, prefMonth);
            prefStep = savedInstanceState.getInt(PREF_STEP, prefStep);
            contentDescriptor = savedInstanceState.getString(DESCRIPTOR, contentDescriptor);
        }

        stepValues = getResources().getStringArray(R.array.stepValues);

        // Registered here and removed in onDestroy, so the callback lives as long as the retained
        // instance, across configuration changes. If gisEngine is null nothing is registered, and
        // the OK button shows a retry toast instead.
        DataManager dm = MyApplication.gisEngine;
        if(dm != null)
            dm.addListener(callbackListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DataManager dm = MyApplication.gisEngine;
        if(dm != null)
            dm.removeListener(callbackListener);
    }

    /**
     * Called when the view of the fragment is destroyed.
     *
     * In order to keep the retained dialog, its dismiss message is cleared.
     */
    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();

        // Clearing the dismiss message keeps the retained dialog from being dismissed when its
        // view is torn down during recreation.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    /**
     * Called when the fragment is no longer connected to its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the callback cannot call into a detached parent; onAttach sets it again on
        // the next attach.
        listener = null;
    }

    /**
     * First shows or clears the empty-label error for the current text. It then adds a watcher
     * that toggles the error and the OK button while the user types. For example, deleting the
     * last character disables OK, and typing one character enables it again.
     */
    public final void validateLabelInput(){
        // BEWARE! When assigning a variable with a reference to a view, make sure the view is already shown, otherwise you get lots of NullPointerException
        final TextInputEditText inputField = (TextInputEditText) dialog.findViewById(R.id.area_create_ETLabel);

        Editable s = inputField.getEditableText();
        if(s.length() == 0){
            ((TextInputLayout) dialog.findViewById(R.id.area_create_TILlabel)).setError(getString(R.string.labelcannotbeempty));
        } else {
            ((TextInputLayout) dialog.findViewById(R.id.area_create_TILlabel)).setError(null);
            ((TextInputLayout) dialog.findViewById(R.id.area_create_TILlabel)).setErrorEnabled(false);
        }

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() != 0) {
                    ((TextInputLayout) dialog.findViewById(R.id.area_create_TILlabel)).setError(null);
                    ((TextInputLayout) dialog.findViewById(R.id.area_create_TILlabel)).setErrorEnabled(false);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    ((TextInputLayout) dialog.findViewById(R.id.area_create_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
    }

    public final void setupPhotoButton(){
        // Without a dialog there is no button to wire, so nothing happens.
        if(dialog != null) {
            View fabPhoto = dialog.findViewById(R.id.area_create_FAB_photo);
            fabPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPhotoMenu(view);
                }
            });
        }
    }

    public final void setupPrefMonSpinner(){
        final Spinner spinner = (Spinner) dialog.findViewById(R.id.area_create_SPprefmon);

        spinner.setAdapter(new ArrayAdapter<>(getContext(),
                R.layout.spinner_single_item,
                getResources().getStringArray(R.array.monArray)));
        // Set the value of the preferred month
        int mon;
        // For example, prefMonth 3 selects position 2. Picking position 4 later stores prefMonth
        // 5.
        if (prefMonth == -1) {
            mon = MapUtils.loadSettings(getContext()).defaultPrefMonth;
        } else mon = prefMonth;
        spinner.setSelection(mon - 1);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefMonth = position + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing to do
            }
        });
    }

    public final void setupPrefStepSpinner(){
        // Fill the spinners with the proper step options
        final Spinner spinner = (Spinner) dialog.findViewById(R.id.area_create_SPprefstep);
        spinner.setAdapter(new ArrayAdapter<>(getContext(),
                R.layout.spinner_single_item, getResources().getStringArray(R.array.stepArray)));

        // Position 0 stays selected when no entry of stepValues equals the wanted step.
        spinner.setSelection(0);
        // Set the value of the preferred step
        for(int i = 0; i < stepValues.length; i++){
            // With prefStep -1 the target is 10, and the first index whose number is 10 gets
            // selected; the loop stops at the first match.
            int n = Integer.valueOf(stepValues[i]);
            int step = prefStep == -1 ? 10 : prefStep;
            if( n == step ){
                spinner.setSelection(i);
                break;
            }
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes stepValues, so the stored step is the number behind the
                // chosen label, not the label text.
                prefStep = Integer.valueOf(stepValues[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Animates layout changes in the data grid and in the label layout, such as the error text
     * appearing or disappearing.
     */
    public final void setupLayoutTransitions(){
        GridLayout mainLL = (GridLayout) dialog.findViewById(R.id.area_create_GL_data);
        mainLL.setLayoutTransition(new AnimatedLayoutTransition(true));

        TextInputLayout labelTILL = ((TextInputLayout) dialog.findViewById(R.id.area_create_TILlabel));
        labelTILL.setLayoutTransition(new AnimatedLayoutTransition(true));
    }

    /**
     * Stores the bitmap first. A null bitmap is kept as null, and a placeholder is only drawn into
     * the image view.
     */
    public final void showPhoto(Bitmap bitmap){
        // The stored photo stays null when no photo is chosen, so requestAreaCreate receives null.
        // The placeholder below is only displayed, never stored.
        photo = bitmap;
        if(bitmap == null) {
            Drawable drawable = DrawableResources.getDrawable(getContext(), R.drawable.no_photo);

            // A bitmap placeholder is decoded from the resource with a 512 by 512 target. Any
            // other drawable is rendered onto a new 512 by 512 ARGB canvas. If the drawable is
            // null, bitmap stays null and the image view is cleared.
            if(drawable instanceof BitmapDrawable) {
                // Get the bitmap from the drawable in order to downsample the image
                bitmap = BitmapUtils.decodeSampledResource(getContext().getResources(), R.drawable.no_photo, 512, 512);
            } else
                if(drawable != null) {
                    bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, 512, 512);
                    drawable.setFilterBitmap(true);
                    drawable.draw(canvas);
                }
        }
        // If the dialog or image view is unavailable, only the field changes; onShow later calls
        // showPhoto(photo), which displays it.
        if(dialog != null) {
            ImageView imageView = (ImageView) dialog.findViewById(R.id.area_create_IV_picture);
            if(imageView != null) {
                imageView.startAnimation(AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_in));
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    public final void pickFromGallery(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT); // Start the system's default image browser with a quick intent
        // Request code 1 routes the result to the gallery branch of onActivityResult.
        startActivityForResult(Intent.createChooser(intent,"Select Picture"), 1);
    }

    public final void takePhoto(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can handle the capture intent, nothing is started and no message is shown.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // The file is created in the app-specific external pictures folder. If creation
                // fails, the error is logged and no camera is launched.
                photoFile = File.createTempFile("MTP", ".jpg", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException ex){
                // Error occurred while creating the File
                Log.e("MobileTopographerGIS", "CreateAreaFragment.requestPhoto(): Error creating TMP file to store the photo!");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Set before launching, because onActivityResult decodes the photo from this path.
                tempPhotoPath = photoFile.getAbsolutePath();
                // The camera app gets a content URI from the FileProvider so it can write into
                // this file.
                Uri photoURI = FileProvider.getUriForFile(getContext(), "com.velrinex.mobiletopographergis.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 0);
            }
        }
    }

    public final void showPhotoMenu(View v){
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        // setForceShowIcon exists only from API 29, so older devices show the menu without icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            popup.setForceShowIcon(true);
        popup.getMenuInflater().inflate(R.menu.fab_photo_menu_no_map, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.fab_photo_action_take_photo:
                        // The permission is not requested here; without it, only a toast asks the
                        // user to grant it.
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            takePhoto();
                        } else {
                            MapUtils.showToastText(getContext(), R.drawable.camera_dark, getString(R.string.grantcamerapermission), Toast.LENGTH_LONG);
                        }
                        return true;
                    case R.id.fab_photo_action_gallery:
                        pickFromGallery();
                        return true;
                    case R.id.fab_photo_action_no_photo:
                        showPhoto(null);
                        return true;
                }
                // Unknown items return false so that other handlers may process them.
                return false;
            }
        });
        popup.show();
    }

    /**
     * Saves the current inputs of the dialog so that they can be restored in {@link #onCreate(Bundle)}.
     *
     * @param bundle Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString(TMP_PHOTOPATH, tempPhotoPath);
        // Label and notes are read from the views at save time because nothing tracks them while
        // typing. Month, step and photo path are already kept in fields by their listeners.
        areaLabel = ((TextInputEditText) dialog.findViewById(R.id.area_create_ETLabel)).getText().toString();
        bundle.putString(LABEL, areaLabel);
        areaNotes = ((EditText) dialog.findViewById(R.id.area_create_ETNotes)).getText().toString();
        bundle.putString(NOTES, areaNotes);
        bundle.putInt(PREF_MON, prefMonth);
        bundle.putInt(PREF_STEP, prefStep);
        bundle.putString(DESCRIPTOR, contentDescriptor);
    }


    /**
     * Updates the dialog layout to match the parent's width.
     */
    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();

        // The window spans the parent's width and wraps its content's height.
        if(dialog != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * This callback function is called when we can guarantee that the dialog is completely initialized,
     * without the need to change the view in the window before showing the dialog.
     * @param dialog Shown dialog
     */
    @Override
    public void onShow(DialogInterface dialog) {
        // The button is enabled only while the label is not empty.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                ((TextInputEditText) this.dialog.findViewById(R.id.area_create_ETLabel)).getEditableText().length() != 0);

        // Validates the label again and sends the request. The dialog is not closed here;
        // callbackListener closes it when DataManager replies for this descriptor.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // We avoid automatically closing the window by explicitly set the onClickListener
                boolean canDismiss = true;

                TextInputEditText inputEditText = getDialog().findViewById(R.id.area_create_ETLabel);
                if (inputEditText.getText().length() == 0) {
                    ((TextInputLayout) getDialog().findViewById(R.id.area_create_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                    canDismiss = false;
                }
                if (canDismiss) { // All values are valid

                    DataManager dm = MyApplication.gisEngine;
                    if (dm != null) {
                        dm.requestAreaCreate(
                                contentDescriptor,
                                -1L,
                                ((EditText) getDialog().findViewById(R.id.area_create_ETLabel)).getText().toString(),
                                ((EditText) getDialog().findViewById(R.id.area_create_ETNotes)).getText().toString(),
                                photo,
                                prefMonth,
                                prefStep,
                                -1,
                                -1,
                                -1);
                    } else {
                        // Without a DataManager the dialog just closes with a toast, and the
                        // parent listener is not notified.
                        MapUtils.showToastText(getContext(), R.drawable.area, getString(R.string.areanotcreatedretry), Toast.LENGTH_LONG);
                        CreateAreaFragment.this.dialog.dismiss();
                    }
                }
            }
        });

        // Wiring runs here because the views exist only once the dialog is shown. showPhoto(photo)
        // comes last to redisplay a photo kept by the retained instance, or the placeholder.
        setupLayoutTransitions();
        setupPhotoButton();
        validateLabelInput();
        setupPrefMonSpinner();
        setupPrefStepSpinner();
        showPhoto(photo);
    }

    /**
     * Replies with another tag belong to other requests and are ignored. The area may be null, and
     * it is passed on as is.
     */
    public final DataManager.DataCallback callbackListener = new DataManager.DataCallback() {
        @Override
        public void onAreaCreated(int status, ArItem area, AreaStyle style, String tag) {
            // Area could be null!
            if(contentDescriptor.equals(tag)) {
                // Success (status 0) and failure take the same path: the status goes to the
                // listener, which decides what to do, and the dialog is dismissed.
                if(status == 0) {
                    if(listener != null)
                        listener.onAreaCreated(status, area, contentDescriptor);
                    if(dialog != null)
                        dialog.dismiss();
                } else { // Something wrong happened
                    if(listener != null)
                        listener.onAreaCreated(status, area, contentDescriptor);
                    if(dialog != null)
                        dialog.dismiss();
                }
            }
        }

        // Status changes and data changes are not used by this dialog.
        @Override
        public void onStatusChanged(int status) {

        }
        public void onDataChanged() {

        }
    };
}
