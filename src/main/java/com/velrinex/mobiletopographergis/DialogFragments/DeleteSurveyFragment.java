/*
 * Shows a confirmation dialog for deleting one survey, with a message giving how many entities,
 * shapes and points the survey holds, and passes the outcome to a parent fragment. newInstance
 * puts the survey and a descriptor tag into the arguments. onCreate restores them and registers
 * serviceListener with the shared data manager, and onCreateDialog builds the dialog and asks the
 * manager for the survey's children. Replies arrive later through serviceListener and are matched
 * by the descriptor tag. onShow wires the OK button so that it is enabled only while the checkbox
 * is ticked, and a click asks the manager to delete the survey.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import unnamed.DataManager;
import unnamed.Feature;
import unnamed.SurveyUnit;

public class DeleteSurveyFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener{

    public AlertDialog dialog;

    /**
     * Replaced in onCreate by the argument or saved value, and compared with every callback tag,
     * so two dialogs open at the same time need different descriptors.
     */
    public String contentDescriptor = "DeleteSurveyFragment";
    public DeleteConfirmListener deleteListener;
    public SurveyUnit survey;
    /**
     * These counts fill the message. They stay 0 until onUniqueChildrenLoaded reports results and
     * are saved across recreation.
     */
    public int numEntities = 0;
    public int numShapes = 0;
    public int numPoints = 0;

    /**
     * Values go into the argument bundle rather than fields so that they are still there when the
     * framework recreates the fragment with its no-argument constructor.
     */
    public static DeleteSurveyFragment newInstance(SurveyUnit survey, String contentDescriptor){

        Bundle args = new Bundle();
        args.putParcelable("survey", survey);
        args.putString("contentDescriptor", contentDescriptor);

        DeleteSurveyFragment surveyDialog = new DeleteSurveyFragment();
        surveyDialog.setArguments(args);
        return surveyDialog;
    }

    /**
     * Creates the user dialog
     * @return the dialog object
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The built dialog is kept until onDestroyView, so the builder runs and the survey content
        // is requested once per view; a retained instance builds a fresh dialog for a new activity.
        if(dialog == null) {

            //creating dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            //formatting dialog
            builder.setIcon(R.drawable.delete_color);
            builder.setTitle(R.string.deletesurvey);
            builder.setView(R.layout.survey_delete);
            // The null listener here is replaced in onShow by a View listener, which overrides the
            // default dismiss, so the dialog stays open until onSurveyDeleted closes it.
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancel reports result -1 together with the survey and descriptor.
                    if (deleteListener != null) {
                        deleteListener.onDeleteConfirmed(-1, survey, contentDescriptor);
                    }
                }
            });

            dialog = builder.create();
            // An outside tap would close the dialog without any result reaching the listener.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnShowListener(this);

            // The counts come back asynchronously in onUniqueChildrenLoaded, so the first message
            // may show zeros.
            loadSurveyContent();
        }

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a parent fragment is used as the listener. Without one, deleteListener stays null,
        // so no result is passed on and onSurveyDeleted never dismisses the dialog.
        if(getParentFragment() instanceof DeleteConfirmListener) {
            deleteListener = (DeleteConfirmListener)getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // With a retained instance, the fields and the registered serviceListener stay with this
        // object when the activity is recreated.
        setRetainInstance(true);



        //initialising state
        Bundle state;
        // On a fresh start the values come from the arguments. After recreation they come from the
        // saved state, which also holds the three counts.
        if(savedInstanceState == null){
            state = getArguments();
        }else{
            state = savedInstanceState;
        }

        if(savedInstanceState == null) {
            survey = state.getParcelable("survey");
            contentDescriptor = state.getString("contentDescriptor", contentDescriptor);
        }else{
            survey = state.getParcelable("survey");
            contentDescriptor = state.getString("contentDescriptor", contentDescriptor);
            numEntities = state.getInt("numEntities", numEntities);
            numShapes = state.getInt("numShapes", numShapes);
            numPoints = state.getInt("numPoints", numPoints);
        }

        // Without a survey there is nothing to show or delete, so the dialog closes at once and no
        // listener is registered.
        if(survey == null){
            dismiss();
        }else{
            DataManager manager = MyApplication.gisEngine;
            if(manager != null) {
                // This listener is removed again in onDestroy.
                manager.addListener(this.serviceListener);
            }
        }
    }

    public final void loadSurveyContent(){
        DataManager manager = MyApplication.gisEngine;
        if(manager != null) {
            // The request carries this dialog's descriptor so that onUniqueChildrenLoaded can
            // recognise its own reply.
            manager.requestUniqueChildren(survey, contentDescriptor);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        DataManager manager = MyApplication.gisEngine;
        if(manager != null) {
            manager.removeListener(this.serviceListener);
        }
    }

    /**
     * Deletes the survey
     * @param survey the survey unit to be deleted
     */
    public final void deleteSurvey(SurveyUnit survey){

        DataManager manager = MyApplication.gisEngine;
        if(manager != null) {
            // Only the id is sent. The outcome returns through onSurveyDeleted tagged with the
            // same descriptor.
            manager.requestSurveyDelete(contentDescriptor, survey.getId());
        }
    }

    //clears the dismiss message so a retained dialog is not dismissed with its view
    @Override
    public void onDestroyView(){
        Dialog dialog = getDialog();

        if(dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
        // Clearing the field makes the next onCreateDialog build a new dialog and request the
        // children again.
        this.dialog = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps callbacks from reaching a parent this fragment no longer
        // belongs to.
        deleteListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("survey", survey);
        outState.putString("contentDescriptor", contentDescriptor);
        outState.putInt("numEntities", numEntities);
        outState.putInt("numShapes", numShapes);
        outState.putInt("numPoints", numPoints);
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {

        //setting message
        Spanned text;

        // The two-argument fromHtml exists from API 24, and older versions use the single-argument
        // form. The string takes the label and the three counts as format arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(getString(R.string.surveydeletemessage,
                    survey.getLabel(), numEntities, numShapes, numPoints), Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(getString(R.string.surveydeletemessage,
                    survey.getLabel(), numEntities, numShapes, numPoints));
        }

        TextView message = dialog.findViewById(R.id.survey_delete_textview);
        message.setText(text);


        //positive button listener
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The enabled state is read from the checkbox each time the dialog is shown, so a box that
        // is already ticked leaves OK usable.
        ok.setEnabled(((CheckBox)dialog.findViewById(R.id.survey_delete_checkbox)).isChecked());
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does not close the dialog. onSurveyDeleted dismisses it once the
                // manager reports back.
                deleteSurvey(survey);
            }
        });

        ((CheckBox)dialog.findViewById(R.id.survey_delete_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The field is null between onDestroyView and the next onCreateDialog.
                if(DeleteSurveyFragment.this.dialog != null){
                    ((AlertDialog) DeleteSurveyFragment.this.dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked);
                }
            }
        });
    }


    /**
     * Interface through which this fragment passes the result of the delete dialog back
     */
    public interface DeleteConfirmListener {
        void onDeleteConfirmed(int result, SurveyUnit survey, String contentDescriptor);
    }

    /**
     * The listener that handles the data manager responses
     */
    public final DataManager.DataCallback serviceListener = new DataManager.DataCallback() {

        @Override
        public void onSurveyDeleted(int status, SurveyUnit survey, String tag) {
            // A result tagged with another descriptor belongs to a different dialog and is
            // ignored. Dismissal happens only when a listener is present to receive the status.
            if (tag.equals(DeleteSurveyFragment.this.contentDescriptor)) {

                if (deleteListener != null) {
                    deleteListener.onDeleteConfirmed(status, survey, tag);
                    dismiss();
                }
            }
        }



        @Override
        public void onUniqueChildrenLoaded(int status, Feature record, ArrayList entities, ArrayList shapes, ArrayList points, String tag) {

            // Counts change only on result 0 for this dialog's own descriptor. Otherwise they keep
            // their previous values, which start at 0.
            if(status == 0 && DeleteSurveyFragment.this.contentDescriptor.equals(tag)){

                // For example, lists of 3 entities, 5 shapes and 12 points put 3, 5 and 12 into
                // the message.
                numEntities = entities.size();
                numShapes = shapes.size();
                numPoints = points.size();

                // When no dialog exists, the counts are still stored, and onShow uses them once a
                // dialog is shown again.
                if(dialog != null){

                    //setting message
                    Spanned text;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        text = Html.fromHtml(getString(R.string.surveydeletemessage,
                                survey.getLabel(), numEntities, numShapes, numPoints), Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        text = Html.fromHtml(getString(R.string.surveydeletemessage,
                                survey.getLabel(), numEntities, numShapes, numPoints));
                    }

                    TextView message = dialog.findViewById(R.id.survey_delete_textview);
                    message.setText(text);
                }
            }
        }
    };
}
