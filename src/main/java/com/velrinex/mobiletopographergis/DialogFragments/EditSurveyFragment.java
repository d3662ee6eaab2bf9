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
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

import unnamed.BitmapUtils;
import unnamed.DataManager;
import unnamed.DrawableResources;
import unnamed.MapUtils;
import unnamed.SurveyUnit;

/*
 * Dialog to add/modify labels and notes for a survey, as well as setting an icon for it.
 * Offers a photo to be taken from gallery, camera, or requesting a map screenshot (which is requested
 * through the listener)
 */
public class EditSurveyFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener  {
    public interface SurveyEditListener {
        void onDialogResult(int which, SurveyUnit modifiedSurvey, String surveyDescriptor);
        void requestMapScreenshot(SurveyUnit survey);
    }

    public AlertDialog surveyDialog;
    public SurveyEditListener listener;
    public SurveyUnit survey = null;
    public String surveyLabel = null;
    public String surveyNotes = null;
    public boolean offerMapScreenshot = true;
    public String contentDescriptor = "EditSurveyFragment";

    public String tempPhotoPath = null;
    public Bitmap photo = null;
    public boolean hasPhoto = false;
    public boolean hasNewPhoto = false;

    /*
     * Creates a new instance of this dialog with required survey data
     */
    public static EditSurveyFragment newInstance(SurveyUnit survey, boolean offerMapScreenshot,
                                                 String contentDescriptor) {
        EditSurveyFragment me = new EditSurveyFragment();

        Bundle args = new Bundle();

        args.putParcelable("dbrSurvey", survey);
        // The key is spelled "offerMapScreenshoot" here and must stay identical in every get and
        // put of this value. A mismatch silently falls back to the default instead of failing.
        args.putBoolean("offerMapScreenshoot", offerMapScreenshot);
        args.putString("contentDescriptor", contentDescriptor);

        me.setArguments(args);

        return me;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(R.drawable.ic_menu_survey_color);
        builder.setTitle(R.string.edit_survey);
        builder.setView(R.layout.survey_edit);
        // The positive button gets no listener here. onShow attaches one that validates first, so
        // an empty label keeps the dialog open.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null)
                    listener.onDialogResult(DialogInterface.BUTTON_NEGATIVE, null, contentDescriptor);
            }
        });
        surveyDialog = builder.create();

        surveyDialog.setCanceledOnTouchOutside(false);
        // This must be set before the dialog is shown, since onShow needs the buttons and views
        // that exist only then.
        surveyDialog.setOnShowListener(this);

        return surveyDialog;
    }

    // use the target fragment as the listener if it implements the listener interface
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getParentFragment() instanceof SurveyEditListener)
            listener = (SurveyEditListener) getParentFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        if (savedInstanceState == null) {
            survey = getArguments().getParcelable("dbrSurvey");
            // Arguments are read only on a fresh start. After recreation the values come from the
            // saved state instead, so edits in progress are not overwritten by the originals.
            offerMapScreenshot = getArguments().getBoolean("offerMapScreenshoot", offerMapScreenshot);
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        } else {
            if (survey == null)
                survey = getArguments().getParcelable("dbrSurvey");
            tempPhotoPath = savedInstanceState.getString("tempPhotoPath", tempPhotoPath);
            // The saved keys "hasIcon" and "hasNewIcon" hold hasPhoto and hasNewPhoto. Keep these
            // names paired with the ones written in onSaveInstanceState.
            hasPhoto = savedInstanceState.getBoolean("hasIcon", hasPhoto);
            hasNewPhoto = savedInstanceState.getBoolean("hasNewIcon", hasNewPhoto);
            surveyLabel = savedInstanceState.getString("surveyLabel", surveyLabel);
            surveyNotes = savedInstanceState.getString("surveyNotes", surveyNotes);
            offerMapScreenshot = savedInstanceState.getBoolean("offerMapScreenshoot", offerMapScreenshot);
            contentDescriptor = savedInstanceState.getString("contentDescriptor", contentDescriptor);
        }

        //No survey to edit, so just dismiss the dialog
        if(survey == null){
            dismiss();
        }else{
            // The label and notes are seeded from the survey only on a fresh start. After
            // recreation, the text the user had typed is kept.
            if(survey != null && savedInstanceState == null) {
                surveyLabel = survey.getLabel();
                surveyNotes = survey.getNotes();
            }

            // listen to the data manager for the result of our survey update requests
            if (MyApplication.gisEngine != null)
                MyApplication.gisEngine.addListener(dataListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This undoes the registration made in onCreate, so the data manager stops calling into a
        // finished fragment.
        if (MyApplication.gisEngine != null)
            MyApplication.gisEngine.removeListener(dataListener);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Clear the dismiss message so the retained dialog isn't dismissed when its view is destroyed
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Callbacks arriving after this point find listener null and skip the result, but the
        // dialog is still dismissed.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The camera path is saved because the hosting activity can be recreated while the camera
        // app is open. The result handler needs the same path to read the photo back.
        savedInstanceState.putString("tempPhotoPath", tempPhotoPath);
        savedInstanceState.putBoolean("hasIcon", hasPhoto);
        savedInstanceState.putBoolean("hasNewIcon", hasNewPhoto);

        // The label and notes are read from the fields, not the survey, so unsaved edits survive
        // recreation. The dialog's views must exist when this runs.
        surveyLabel = ((TextInputEditText) (surveyDialog.findViewById(R.id.survey_edit_ETlabel))).getText().toString();
        savedInstanceState.putString("surveyLabel", surveyLabel);
        surveyNotes = ((EditText) (surveyDialog.findViewById(R.id.survey_edit_ETnotes))).getText().toString();
        savedInstanceState.putString("surveyNotes", surveyNotes);
        savedInstanceState.putBoolean("offerMapScreenshoot", offerMapScreenshot);
        savedInstanceState.putString("contentDescriptor", contentDescriptor);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request codes 0 and 1 must match the codes passed in launchCamera and
            // launchGalleryPicker.
            case 0:  // photo
                if (resultCode == Activity.RESULT_OK) {
                    // The bitmap is decoded within 512x512 bounds. If decoding yields null,
                    // setPhoto shows the placeholder and marks the photo as new, so saving clears
                    // the icon.
                    Bitmap bitmap = MapUtils.decodeScaledBitmap(tempPhotoPath, 512, 512);
                    setPhoto(bitmap, true);
                }

                // delete the temporary photo file - no need to keep it once it's been read into the bitmap
                if (tempPhotoPath != null)
                    try {
                        new File(tempPhotoPath).delete();
                    } catch (Exception ex) {
                    }
                break;

            case 1: // select (gallery)
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        Uri uri = data.getData();
                        Bitmap bitmap = MapUtils.decodeSampledBitmapFromUri(getContext(), uri, 512, 512);
                        setPhoto(bitmap, true);
                    }
                }
                break;
        }
    }

    /*
     * Make sure they're entering text for the survey label, and then update the survey object, although the update
     * happens later through a callback from the data manager later (if all goes well)
     */
    public final void saveSurvey(AlertDialog dialog){
        TextInputEditText labelText = getDialog().findViewById(R.id.survey_edit_ETlabel);

        // They didn't enter a label, so show an error to indicate it's required for a survey
        if(labelText.getText().length() == 0)
            ((TextInputLayout)(getDialog().findViewById(R.id.survey_edit_TILlabel)))
                    .setError(getString(R.string.labelcannotbeempty));

        else {
            // The id and creation time are carried over and the modified time is set to now. The
            // icon is filled in below.
            SurveyUnit sItem = new SurveyUnit(survey.getId(),
                    ((TextInputEditText) getDialog().findViewById(R.id.survey_edit_ETlabel)).getText().toString(),
                    "",
                    survey.getCreated(),
                    System.currentTimeMillis(),
                    ((EditText) getDialog().findViewById(R.id.survey_edit_ETnotes)).getText().toString());

            // Three cases decide the icon. With no new photo, the existing icon is kept. With a
            // new real photo, the icon is built from the bitmap. With a new placeholder ("no
            // photo" chosen, or a failed decode), the icon is set to an empty string.
            if(hasNewPhoto){
                if(hasPhoto)
                    sItem.setIconFromBitmap(getContext(), photo);
                else
                    sItem.setIcon("");
            }else
                sItem.setIcon(survey.getIcon());

            // Don't modify the survey object ourselves - leave that to the data manager, which will notify us
            // All we do is send it an update request, which includes our data (and a callback descriptor)
            if (MyApplication.gisEngine != null)
                MyApplication.gisEngine.requestSurveyUpdate(contentDescriptor, sItem);
        }
    }

    public final DataManager.DataCallback dataListener = new DataManager.DataCallback() {
        // callbacks from the data manager when any survey is changed - we only react to the ones
        // we are the source of
        @Override
        public void onSurveyUpdated(int status, SurveyUnit originalSurvey, String tag) {
            // Each dialog instance uses its own contentDescriptor to pick out its own updates from
            // the shared data manager. tag must not be null.
            if (tag.equals(contentDescriptor)) {
                if (listener != null) {
                    // For status 0 the survey passed to the callback is forwarded. For any other
                    // status the survey this dialog was opened with is sent.
                    if (status == 0)
                            listener.onDialogResult(status, originalSurvey, contentDescriptor);

                    else
                        listener.onDialogResult(status, survey, contentDescriptor);
                }
                // The dialog is dismissed on any matching callback, even when no listener is
                // attached.
                dismiss();
            }
        }


    };

    /*
     * Make the view fit the screen width
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /*
     * Add a button click listener to the OK button so we can validate the entries before closing the dialog
     * (By default, positive buttons close the dialog regardless of whether content is valid or not)
     */
    @Override
    public void onShow(DialogInterface dialog) {
        Button saveButton = surveyDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSurvey(surveyDialog);
            }
        });

        // The transitions are installed first so later view changes animate. The photo load starts
        // before the details are filled in, but it finishes asynchronously.
        setupLayoutTransitions();
        loadSurveyPhoto();
        setupPhotoButton();
        setupLabelListeners();
        fillSurveyDetails();
    }

    /*
     * Fills in the label and notes, and sets up key and focus listeners on the label which set or clear the
     * error message on its TextInputLayout
     */
    public final void setupLabelListeners() {
        // The fields are filled from surveyLabel and surveyNotes, which hold either the original
        // values or the restored edits.
        if (surveyLabel != null)
            ((TextInputEditText)(surveyDialog.findViewById(R.id.survey_edit_ETlabel))).setText(surveyLabel);

        if (surveyNotes != null)
            ((EditText) (surveyDialog.findViewById(R.id.survey_edit_ETnotes))).setText(surveyNotes);

        getDialog().findViewById(R.id.survey_edit_ETlabel).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (getDialog() != null) {
                    if (((TextInputEditText) v).getText().length() != 0) {
                        ((TextInputLayout) getDialog().findViewById(R.id.survey_edit_TILlabel)).setError(null);
                        ((TextInputLayout) getDialog().findViewById(R.id.survey_edit_TILlabel)).setErrorEnabled(false);
                    } else
                        ((TextInputLayout) getDialog().findViewById(R.id.survey_edit_TILlabel)).setError(getString(R.string.labelcannotbeempty));
                }
                // Returning false lets the key event continue, so the typed character still
                // reaches the field.
                return false;
            }
        });

        getDialog().findViewById(R.id.survey_edit_ETlabel).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (getDialog() != null) {
                    // The error is set only when focus leaves an empty field. Clearing it is left
                    // to the key listener.
                    if (!hasFocus && ((EditText) v).getText().length() == 0)
                        ((TextInputLayout) (getDialog().findViewById(R.id.survey_edit_TILlabel))).setError(getString(R.string.labelcannotbeempty));

                }
            }
        });
    }

    public class PhotoLoadTask extends AsyncTask<String , Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;

            // A null or empty icon path yields a null bitmap, which setPhoto turns into the
            // placeholder with hasPhoto false.
            if (args[0] != null && !args[0].equals("")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeFile(args[0], options);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // isNew is false because loading the stored icon is not a change. Otherwise saving
            // would rewrite the icon from this bitmap.
            if (!hasNewPhoto || photo == null)
                setPhoto(bitmap, false);
        }
    }

    /*
     * create a photo object from BitmapFactory and paint it on the imageview, but on another thread, so we don't
     * block the UI.
     */
    public final void loadSurveyPhoto() {
        // This runs on the thread pool rather than the serial executor, so decoding does not wait
        // behind other tasks. survey must be non-null here.
        new PhotoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, survey.getIcon());
    }

    /*
     * The LayoutTransition animations for this form are customized (click the photo icon to see), so we add those
     * here on showing the dialog since only then do most of the views exist.
     */
    public final void setupLayoutTransitions() {
        ((RelativeLayout) (surveyDialog.findViewById(R.id.survey_edit_RL_main))).setLayoutTransition(new LayoutTransition());
        LayoutTransition transitions = ((RelativeLayout) (surveyDialog.findViewById(R.id.survey_edit_RL_main))).getLayoutTransition();

        transitions.enableTransitionType(LayoutTransition.CHANGING);
        transitions.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        transitions.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transitions.enableTransitionType(LayoutTransition.APPEARING);
        transitions.enableTransitionType(LayoutTransition.DISAPPEARING);

        transitions.setStartDelay(LayoutTransition.CHANGING, 300);
        transitions.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        transitions.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        transitions.setStartDelay(LayoutTransition.APPEARING, 300);
        transitions.setStartDelay(LayoutTransition.DISAPPEARING, 300);

        // The main layout animates its parents too. The grid below does not, so its changes stay
        // inside the grid.
        transitions.setAnimateParentHierarchy(true);

        ((GridLayout) (surveyDialog.findViewById(R.id.survey_edit_GL_content))).setLayoutTransition(new LayoutTransition());
        LayoutTransition gridTransitions = ((GridLayout) (surveyDialog.findViewById(R.id.survey_edit_GL_content))).getLayoutTransition();

        gridTransitions.enableTransitionType(LayoutTransition.CHANGING);
        gridTransitions.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        gridTransitions.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        gridTransitions.enableTransitionType(LayoutTransition.APPEARING);
        gridTransitions.enableTransitionType(LayoutTransition.DISAPPEARING);

        gridTransitions.setStartDelay(LayoutTransition.CHANGING, 300);
        gridTransitions.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
        gridTransitions.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
        gridTransitions.setStartDelay(LayoutTransition.APPEARING, 300);
        gridTransitions.setStartDelay(LayoutTransition.DISAPPEARING, 300);

        gridTransitions.setAnimateParentHierarchy(false);
    }

    /*
     * Stores a survey's photo (either the stored one, or a new one that's been added) as a bitmap, falling back
     * to a placeholder image when there is none
     */
    public void setPhoto(Bitmap newPhoto, boolean isNew) {
        // The flag is set before any other work, so choosing "no photo" (null, true) still counts
        // as a change and clears the icon on save.
        hasNewPhoto = isNew;

        if (newPhoto != null) {
            photo = newPhoto;
            hasPhoto = true;
        } else {
            photo = null;

            // A bitmap placeholder is decoded at a sampled size. Any other drawable is drawn onto
            // a 512x512 canvas. If no drawable is found, photo stays null.
            Drawable drawable = DrawableResources.getDrawable(getContext(), R.drawable.no_photo);
            if (drawable instanceof BitmapDrawable)
                photo = BitmapUtils.decodeSampledResource(getContext().getResources(), R.drawable.no_photo, 512, 512);
            else if (drawable != null) {
                photo = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(photo);
                drawable.setBounds(0, 0, 512, 512);
                drawable.setFilterBitmap(true);
                drawable.draw(canvas);
            }

            // hasPhoto stays false even though photo now holds the placeholder, so saveSurvey
            // never stores the placeholder as the survey icon.
            hasPhoto = false;
        }

        // This can run from the load task or an activity result while no dialog or view exists. In
        // that case only the fields are updated.
        if (surveyDialog != null) {
            ImageView imageView = (ImageView) (surveyDialog.findViewById(R.id.survey_edit_IV_picture));

            if (imageView != null) {
                imageView.startAnimation(AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_in));
                imageView.setImageBitmap(photo);
            }
        }
    }


    /*
     * System-provided action (to open the gallery picker) - simple!
     */
    public final void launchGalleryPicker() {
        Intent intent = new Intent();

        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,"Select Picture"), 1);
    }


    /*
     * System level action to open the camera app to get a photo, which is saved to a temporary file.
     */
    public final void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            File file = null;

            try {
                // If the file cannot be created, file stays null and the camera is not launched.
                // No message is shown.
                file = File.createTempFile("MTP", ".jpg", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException ex){
                Log.e("MobileTopographerGIS", "EditSurveyFragment.launchCamera(): Error creating TMP file to store the photo!");
            }

            if (file != null) {
                // The path is stored before the camera starts because the result handler reads it
                // to decode the photo.
                tempPhotoPath = file.getAbsolutePath();

                // The authority must equal the one the FileProvider is declared with, or
                // getUriForFile throws.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), "com.velrinex.mobiletopographergis.fileprovider", file));
                startActivityForResult(intent, 0);
            }
        }
    }

    /*
     * Show a popup menu to allow the user to add a photo - from camera, gallery, or to request a map screenshot.
     * A screenshot is requested through the listener.
     */
    public final void showPhotoMenu(View v){
        PopupMenu popup = new PopupMenu(v.getContext(), v);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            popup.setForceShowIcon(true);

        MenuInflater inflater = popup.getMenuInflater();

        if(offerMapScreenshot)
            inflater.inflate(R.menu.fab_photo_menu, popup.getMenu());
        else
            inflater.inflate(R.menu.fab_photo_menu_no_map, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.fab_photo_action_take_photo:
                        // The permission is only checked here, never requested. Without it the
                        // user just gets a toast.
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                            launchCamera();
                        else
                            MapUtils.showToastText(getContext(), R.drawable.camera_dark, getString(R.string.grantcamerapermission), Toast.LENGTH_LONG);
                        break;
                    case R.id.fab_photo_action_gallery:
                        launchGalleryPicker();
                        break;
                    case R.id.fab_photo_action_no_photo:
                        setPhoto(null, true);
                        break;

                    case R.id.fab_photo_action_map_screenshoot:
                        if (listener != null)
                                listener.requestMapScreenshot(survey);
                        break;

                    default:
                        return false;
                }
                return true;
            }
        });

        popup.show();
    }

    /*
     * Set up listener for the photo menu
     */
    public final void setupPhotoButton() {
        surveyDialog.findViewById(R.id.survey_edit_FAB_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                showPhotoMenu(v);
            }
        });
    }

    /*
     * Shows the photo and the created and modified dates of the survey
     */
    public final void fillSurveyDetails(){
        if(surveyDialog != null) {
            ((ImageView)surveyDialog.findViewById(R.id.survey_edit_IV_picture)).setImageBitmap(photo);

            //Survey info
            ((TextView) surveyDialog.findViewById(R.id.survey_edit_TVcreateddata)).setText("" + survey.getCreatedText());
            ((TextView) surveyDialog.findViewById(R.id.survey_edit_TVmodifieddata)).setText("" + survey.getModifiedText());
        }
    }
}
