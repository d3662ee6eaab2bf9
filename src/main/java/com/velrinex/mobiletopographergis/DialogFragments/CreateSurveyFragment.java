/*
 * Shows a dialog where the user enters a label, notes and an optional photo for a new survey, then
 * asks the shared MyApplication.gisEngine to add it under this fragment's contentDescriptor tag.
 * onCreateDialog builds the AlertDialog, and onShow then wires the OK button, the photo button,
 * label validation and the photo preview. The photo comes from a camera capture into a temporary
 * file or from a gallery pick, is scaled to 512 pixels and is kept in the photo field. After OK,
 * the dialog stays open until eventListener receives an onSurveyAdded callback with a matching
 * tag, reports the status to the parent fragment if it implements SurveyCreateListener, and
 * dismisses itself.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import androidx.core.content.ContextCompat;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.FileProvider;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;

import unnamed.AnimatedLayoutTransition;
import unnamed.BitmapUtils;
import unnamed.DataManager;
import unnamed.DrawableResources;
import unnamed.MapUtils;
import unnamed.SurveyUnit;

public class CreateSurveyFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener {

    /**
     * Set in onAttach only when the parent fragment implements SurveyCreateListener, and cleared
     * in onDetach, so every use checks it for null first.
     */
    private SurveyCreateListener resultListener;

    /**
     * Request codes let onActivityResult tell the camera result apart from the gallery result.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 0;
    private static final int REQUEST_IMAGE_PICK = 1;

    /**
     * Passed as the tag to addSurvey and compared with the tag in onSurveyAdded, so this dialog
     * only reacts to its own request; the default applies when no argument was given.
     */
    private String contentDescriptor = "CreateSurveyFragment";

    /**
     * Absolute path of the temporary file the camera app writes into; it is saved in
     * onSaveInstanceState so it survives recreation while the camera is in front.
     */
    private String lastPhotoPath = null;

    /**
     * Scaled bitmap handed to addSurvey; null means no photo. It is not put in the bundle and
     * relies on setRetainInstance to survive configuration changes.
     */
    private Bitmap photo = null;

    /**
     * Built in onCreateDialog; the helpers that look up views or buttons dereference it and only
     * work once the dialog has been shown.
     */
    private AlertDialog dialog;

    /**
     * The descriptor travels in the arguments bundle, which onCreate reads on first creation.
     */
    public static CreateSurveyFragment newInstance(String contentDescriptor) {
        CreateSurveyFragment newFragment = new CreateSurveyFragment();
        Bundle data = new Bundle();
        data.putString("contentDescriptor", contentDescriptor);
        newFragment.setArguments(data);
        return newFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(R.drawable.ic_menu_survey_color);
        builder.setTitle(R.string.createnewsurvey);
        builder.setView(R.layout.survey_create);

        // Leave Positive button for "out of the box" disabling. Will use custom OnClick listener for same reason.
        builder.setPositiveButton(R.string.ok, null);

        // AlertDialog dismisses itself after this click, so the listener only has to report the
        // cancel.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (resultListener != null) {
                    resultListener.onSurveyCreateResult(SurveyCreateListener.SURVEY_CREATE_CANCEL, null, contentDescriptor);
                }
            }
        });

        dialog = builder.create();
        // The Cancel button and the back key report SURVEY_CREATE_CANCEL. Outside taps are blocked so they
        // cannot close the dialog without notifying the listener.
        dialog.setCanceledOnTouchOutside(false);
        // Buttons and inflated views are available only once the dialog is shown, so the OK
        // handler and all view setup are deferred to onShow.
        dialog.setOnShowListener(this);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps photo and dialog across configuration changes; onDestroyView
        // clears the dismiss message for the same reason.
        setRetainInstance(true);

        // A fresh fragment reads the descriptor from its arguments; a recreated one restores both
        // values from saved state, keeping the current values as fallbacks.
        if (savedInstanceState == null) {
            contentDescriptor = this.getArguments().getString("contentDescriptor", contentDescriptor);
        } else {
            lastPhotoPath = savedInstanceState.getString("lastPhotoPath", lastPhotoPath);
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
        }
        // Paired with removeListener in onDestroy; because the instance is retained, onCreate does
        // not run again on rotation and the listener is not registered twice.
        if (MyApplication.gisEngine != null) {
            MyApplication.gisEngine.addListener(eventListener);
        }
    }

    /**
     * Called from onShow, when the grid and label layout exist; their child changes, such as the
     * label error line appearing, then use AnimatedLayoutTransition.
     */
    private void enableLayoutTransitions() {
        GridLayout gl = dialog.findViewById(R.id.survey_create_GLcontent);
        gl.setLayoutTransition(new AnimatedLayoutTransition(true));

        TextInputLayout til = dialog.findViewById(R.id.survey_create_TILlabel);
        til.setLayoutTransition(new AnimatedLayoutTransition(true));
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        // With outside touches disabled, this path is reached from the back key; the survey
        // argument is null because nothing was created.
        super.onCancel(dialogInterface);
        if (resultListener != null) {
            resultListener.onSurveyCreateResult(SurveyCreateListener.SURVEY_CREATE_CANCEL, null, contentDescriptor);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (MyApplication.gisEngine != null) {
            // Unregisters so the engine no longer calls into a destroyed fragment.
            MyApplication.gisEngine.removeListener(eventListener);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the temp path and tag go into the bundle; the bitmap is carried by the retained
        // instance.
        outState.putString("lastPhotoPath", lastPhotoPath);
        outState.putString("contentDescriptor", contentDescriptor);
    }

    @Override
    public void onDestroyView() {
        //Dialog.setDismissMessage(null) - needed only when using setRetainInstance(true)
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Prevents results from being delivered to a parent that is no longer attached.
        this.resultListener = null;
    }

    /**
     * The field keeps the caller's bitmap, possibly null, while the local b is replaced by a
     * placeholder only for display, so addSurvey never receives the placeholder. Example: the "no
     * photo" item calls setPhoto(null), photo becomes null and the image view shows no_photo at
     * 512 by 512.
     */
    public void setPhoto(Bitmap b) {
        int dimens = 512;
        this.photo = b;

        if (b == null) {
            Drawable placeholder = DrawableResources.getDrawable(getContext(), R.drawable.no_photo);
            // Bitmap resources are decoded downsampled; any other drawable is drawn onto a new 512
            // by 512 ARGB canvas. If the placeholder is null, b stays null and the image is
            // cleared.
            if (placeholder instanceof BitmapDrawable) {
                b = BitmapUtils.decodeSampledResource(getContext().getResources(), R.drawable.no_photo, dimens, dimens);
            } else if (placeholder != null) {
                b = Bitmap.createBitmap(dimens, dimens, Bitmap.Config.ARGB_8888);
                Canvas can = new Canvas(b);
                placeholder.setBounds(0, 0, dimens, dimens);
                placeholder.setFilterBitmap(true);
                placeholder.draw(can);
            }
        }

        // The dialog or its image view may not exist yet; the field is still set, and onShow calls
        // setPhoto(photo) to display it later.
        if (dialog != null) {
            ImageView iv = dialog.findViewById(R.id.survey_create_IV_icon);
            if(iv != null) {
                Animation myAnim = AnimationUtils.loadAnimation(iv.getContext(), R.anim.fade_in);
                iv.startAnimation(myAnim);
                iv.setImageBitmap(b);
            }

        }
    }

    private void startGalleryPicker() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(i, "Select Picture"), REQUEST_IMAGE_PICK);
    }

    private void requestPhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Does nothing when no app can handle image capture.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // The temporary file sits in the app-specific external Pictures directory; if it
                // cannot be created, the error is logged and no camera is started.
                photoFile = File.createTempFile("MTP", ".jpg", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException ex) {
                Log.e("MobileTopographerGIS", "CreateSurveyFragment.requestPhoto(): Error creating TMP file to store the photo!");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                lastPhotoPath = photoFile.getAbsolutePath();
                // The camera app gets a FileProvider content URI for the file instead of a raw
                // path, and the path is kept so onActivityResult can decode and delete it.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), "com.velrinex.mobiletopographergis.fileprovider", photoFile));
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful capture is decoded scaled from the temp file; the file is then deleted
        // whether or not the capture succeeded, since only the bitmap is kept.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                int dimens = 512;

                setPhoto(MapUtils.decodeScaledBitmap(lastPhotoPath, dimens, dimens));
            }
            if (lastPhotoPath != null) {
                new File(lastPhotoPath).delete();
            }
        } else if (requestCode == REQUEST_IMAGE_PICK) {
            // A cancelled pick or a missing URI leaves the current photo unchanged.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                int dimens = 512;

                setPhoto(MapUtils.decodeSampledBitmapFromUri(getContext(), data.getData(), dimens, dimens));
            }
        }
    }

    private void showPhotoMenu(View v) {
        // Create the popup menu with menu items
        final PopupMenu popup = new PopupMenu(v.getContext(), v);
        // setForceShowIcon exists only from Android Q, so older versions show the menu without
        // icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            popup.setForceShowIcon(true);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.fab_photo_menu_no_map, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.fab_photo_action_take_photo:
                        // The permission is only checked here; without it, a toast asks the user
                        // to grant camera access and no capture starts.
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            requestPhoto();
                        } else {
                            MapUtils.showToastText(getContext(), R.drawable.camera_dark, getString(R.string.grantcamerapermission), Toast.LENGTH_LONG);
                        }
                        return true;
                    case R.id.fab_photo_action_gallery:
                        startGalleryPicker();
                        return true;
                    case R.id.fab_photo_action_no_photo:
                        setPhoto(null);
                        return true;
                }
                // Items this menu does not know are left unhandled.
                return false;
            }
        });
        popup.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Let the dialog use the full screen width
        Dialog currentDialog = getDialog();
        if (currentDialog != null) {
            currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getParentFragment() instanceof SurveyCreateListener) {
            // The result listener is the fragment that showed this dialog on its child fragment
            // manager, and only when it implements SurveyCreateListener.
            resultListener = (SurveyCreateListener) getParentFragment();
        }
    }

    private void setupPhotoButton() {
        // The button only opens the popup menu; all photo changes go through its items.
        View fab = dialog.findViewById(R.id.survey_create_FAB_photo);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoMenu(view);
            }
        });
    }

    /**
     * Sets the initial error state from the current label, then a watcher keeps it current.
     * Example: clearing the label gives length 0, showing the error and disabling OK; typing "A"
     * clears the error and enables OK.
     */
    private void setupLabelValidation() {
        //Set "label cannot be empty" error only if label is really empty
        if (((TextInputEditText) dialog.findViewById(R.id.survey_create_ETlabel)).getEditableText().length() == 0) {
            ((TextInputLayout) dialog.findViewById(R.id.survey_create_TILlabel)).setError(getString(R.string.labelcannotbeempty));
        } else {
            ((TextInputLayout) dialog.findViewById(R.id.survey_create_TILlabel)).setError(null);
            ((TextInputLayout) dialog.findViewById(R.id.survey_create_TILlabel)).setErrorEnabled(false);
        }

        ((TextInputEditText) dialog.findViewById(R.id.survey_create_ETlabel)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Enable OK button and remove error if label is not empty. Disable OK. Set "label cannot be empty" error
                if (s.length() != 0) {
                    ((TextInputLayout) dialog.findViewById(R.id.survey_create_TILlabel)).setError(null);
                    ((TextInputLayout) dialog.findViewById(R.id.survey_create_TILlabel)).setErrorEnabled(false);
                    // OK is enabled exactly when the label is non-empty, matching the check in
                    // onShow.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    ((TextInputLayout) dialog.findViewById(R.id.survey_create_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onShow(DialogInterface dialog) {
        //Disable OK button if Label empty
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(((TextInputEditText) this.dialog.findViewById(R.id.survey_create_ETlabel)).getEditableText().length() != 0);
        // Replacing the button's click listener stops AlertDialog from dismissing on OK, so the
        // dialog stays open while the survey is added.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //If label really empty (if not, OK button will be active)
                if (((TextInputEditText) getDialog().findViewById(R.id.survey_create_ETlabel)).getText().length() == 0) {
                    ((TextInputLayout) getDialog().findViewById(R.id.survey_create_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                } else {
                    if (MyApplication.gisEngine != null) {
                        // Disabling OK blocks a second submission while waiting for onSurveyAdded.
                        view.setEnabled(false);
                        MyApplication.gisEngine.addSurvey(contentDescriptor, ((EditText) getDialog().findViewById(R.id.survey_create_ETlabel)).getText().toString(), getContext(), photo, ((EditText) getDialog().findViewById(R.id.survey_create_ETnotes)).getText().toString());
                    } else {
                        // Without an engine the survey cannot be added, so the user is told to
                        // retry and the dialog closes.
                        MapUtils.showToastText(getContext(), R.drawable.survey, getString(R.string.surveynotcreatedretry), Toast.LENGTH_LONG);
                        CreateSurveyFragment.this.dialog.dismiss();
                    }
                }
            }
        });
        // The order matters only in that setPhoto(photo) runs last, after the views exist, to show
        // a retained photo or the placeholder.
        enableLayoutTransitions();
        setupPhotoButton();
        setupLabelValidation();
        setPhoto(photo);
    }

    /**
     * Ignores events whose tag differs from contentDescriptor. Success passes the new survey and
     * any other status passes null; both notify the listener and dismiss, and dismiss does not
     * trigger onCancel, so no cancel follows.
     */
    private final DataManager.DataCallback eventListener = new DataManager.DataCallback() {



        @Override
        public void onSurveyAdded(int status, SurveyUnit survey, String tag) {
            if (CreateSurveyFragment.this.contentDescriptor.equals(tag)) {
                if (status == SurveyCreateListener.SURVEY_CREATE_OK) {
                    if (resultListener != null) {
                        resultListener.onSurveyCreateResult(status, survey, CreateSurveyFragment.this.contentDescriptor);
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } else {
                    if (resultListener != null) {
                        resultListener.onSurveyCreateResult(status, null, CreateSurveyFragment.this.contentDescriptor);
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        }
    };

    /**
     * Implemented by the parent fragment that shows this dialog on its child fragment manager.
     */
    public interface SurveyCreateListener {

        int SURVEY_CREATE_OK = 0;
        /**
         * Cancel is sent by the Cancel button or the back key. Other non-zero codes come from onSurveyAdded.
         */
        int SURVEY_CREATE_CANCEL = -1;

        /**
         * newSurvey is non-null only when resultCode is SURVEY_CREATE_OK; contentDescriptor echoes
         * the tag given to newInstance.
         */
        void onSurveyCreateResult(int resultCode, SurveyUnit newSurvey, String contentDescriptor);

    }
}
