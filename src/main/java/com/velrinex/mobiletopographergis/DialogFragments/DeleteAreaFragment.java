/*
 * Shows a confirmation dialog for deleting one area through the shared GIS engine in
 * MyApplication. newInstance packs the area and a tag into the arguments, and onCreate restores
 * them and registers mapListener with the engine. Building the dialog sends a statistics request,
 * and the answer fills the count fields and rewrites the message. onShow gates the OK button on a
 * checkbox and sends the delete request. The engine's reply is forwarded to the parent fragment,
 * which then sees the dialog dismissed. Engine callbacks are matched to this dialog only by
 * comparing their tag with contentDescriptor.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import unnamed.ArItem;
import unnamed.AreaContourLink;
import unnamed.Bounds;
import unnamed.Contour;
import unnamed.DataManager;
import unnamed.SurveyPlan;
import unnamed.Entity;
import unnamed.Attribute;
import unnamed.PlacedEntity;
import unnamed.Face;
import unnamed.AreaFaceLink;
import unnamed.Leg;
import unnamed.LocationPoint;
import unnamed.Reading;
import unnamed.AreaStyle;
import unnamed.SurveyItem;
import unnamed.Point2;
import unnamed.PositionedRecord;
import unnamed.Feature;
import unnamed.ReferencePoint;
import unnamed.AreaReferenceLink;
import unnamed.Route;
import unnamed.Survey;
import unnamed.Shape;
import unnamed.ShapePointLink;
import unnamed.SurveyUnit;

public class DeleteAreaFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener {

    /**
     * The arguments are read back in onCreate only when there is no saved state, and
     * contentDescriptor becomes the tag on every engine request this fragment sends.
     */
    public static DeleteAreaFragment newInstance(ArItem area, String contentDescriptor){
        DeleteAreaFragment deleteAreaFragment = new DeleteAreaFragment();
        Bundle args = new Bundle();
        args.putParcelable("area", area);
        args.putString("contentDescriptor", contentDescriptor);
        deleteAreaFragment.setArguments(args);
        return deleteAreaFragment;
    }

    /**
     * requestId carries the engine's deletion status, or -1 when the user pressed cancel.
     */
    public interface AreaDeleteListener{
        void onAreaDeleted(int requestId, ArItem area, String contentDescriptor);
    }

    private AlertDialog dialog;
    /**
     * Kept as the tag when the arguments or the saved bundle hold no descriptor.
     */
    private String contentDescriptor = "DeleteAreaFragment";
    private ArItem area;
    /**
     * The counts start at zero and are filled by onAreaDetailsLoaded. They are saved with the
     * instance state, so a recreated dialog shows the last known numbers before fresh statistics
     * arrive.
     */
    private int numMeasPoints = 0, numRefPoints=0,numFaces = 0, numContours = 0, numLinePoints =0;

    private DeleteAreaFragment.AreaDeleteListener listener;

    //region Lifecycle
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // The dialog is built once per view and dropped in onDestroyView, so the statistics
        // request is sent only when a new dialog is built. After a rotation or a recreation the
        // field is null again, and a fresh request goes out.
        if(dialog==null){
            //create the alert dialog builder
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            //setup the alert builder
            builder.setIcon(R.drawable.delete_color); //icon
            builder.setTitle(R.string.deletearea); //title
            builder.setView(R.layout.area_delete);
            // No listener is set here because onShow replaces the button's click handler, so
            // pressing OK does not close the dialog on its own; it stays open until the engine
            // reports the deletion.
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reports -1 instead of an engine status; the negative button closes the
                    // dialog by itself.
                    if(listener!=null)
                        listener.onAreaDeleted(-1, area, contentDescriptor);
                }
            });

            //get the alert dialog
            dialog = builder.create();

            // A touch outside cannot close the dialog half-way through the statistics or deletion
            // round trip.
            dialog.setCanceledOnTouchOutside(false);
            // The message, checkbox and button wiring waits for onShow because the dialog's views
            // and buttons are only reachable once it is shown.
            dialog.setOnShowListener(this);

            //request the area stats
            requestAreaStatistics();
        }

        return dialog;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only a parent fragment is taken as the listener; the hosting activity is never checked,
        // so the dialog must be shown as a child fragment to report anything.
        if(getParentFragment() instanceof DeleteAreaFragment.AreaDeleteListener)
            listener = (DeleteAreaFragment.AreaDeleteListener) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The retained instance keeps its fields and mapListener registration across configuration
        // changes, while the dialog itself is rebuilt.
        setRetainInstance(true);

        // These keys must match the ones written in onSaveInstanceState, including the mixed case
        // of "numMeaspoints" and the others.
        if(savedInstance==null) {
            area = getArguments().getParcelable("area");
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
        }else{
            area = savedInstance.getParcelable("area");
            contentDescriptor = savedInstance.getString("contentDescriptor", contentDescriptor);
            numMeasPoints = savedInstance.getInt("numMeaspoints", numMeasPoints);
            numRefPoints = savedInstance.getInt("numRefpoints", numRefPoints);
            numFaces = savedInstance.getInt("numFaces", numFaces);
            numContours = savedInstance.getInt("numContours", numContours);
            numLinePoints = savedInstance.getInt("numLinepoints", numLinePoints);
        }

        // mapListener is registered once per fragment instance here and removed in onDestroy.
        if(area == null) //no area to delete
            dismiss();
        else if(MyApplication.gisEngine!=null)
            MyApplication.gisEngine.addListener(mapListener);
    }

    /**
     * The reply arrives asynchronously through mapListener.onAreaDetailsLoaded, tagged with
     * contentDescriptor.
     */
    private void requestAreaStatistics(){
        if(MyApplication.gisEngine!=null)
            MyApplication.gisEngine.requestAreaDetails(contentDescriptor, area.getId(),
                    true, true, true,true,true);
    }

    /**
     * The dialog stays open; its result comes back through mapListener.onAreaDeleted.
     */
    private void requestAreaDeletion(ArItem area){
        if(MyApplication.gisEngine!=null)
            MyApplication.gisEngine.requestAreaDelete(contentDescriptor, area.getId());
    }

    // callbacks not handled here fall back to the listener's default implementations
    private final DataManager.DataCallback mapListener = new DataManager.DataCallback() {
        @Override
        public void onAreaDeleted(int status, ArItem area, String tag) {
            // Other users of the shared engine get the same callbacks, so only replies carrying
            // this dialog's tag are handled.
            if(tag.equals(DeleteAreaFragment.this.contentDescriptor)) {
                if (listener != null) {
                    listener.onAreaDeleted(status, area, tag);
                    dismiss();
                }
            }
        }

        @Override
        public void onAreaDetailsLoaded(SurveyPlan surveyPlan, String tag){
            // For example, a plan with 3 reference points, 12 measured points, 2 faces and 4
            // contours replaces the zeros shown by onShow, and the message is rebuilt with the
            // plan's own area label.
            if(surveyPlan!=null && DeleteAreaFragment.this.contentDescriptor.equals(tag)){
                numMeasPoints = surveyPlan.getMeasPointCount();
                numRefPoints = surveyPlan.getRefPointCount();
                numFaces = surveyPlan.getFaceCount();
                numContours = surveyPlan.getContourCount();
                numLinePoints = surveyPlan.getTotalContourPoints();

                if(dialog!=null) { //update the area delete message
                    Spanned spannedString;
                    // From Android N on, the flag form is used. Older versions take the
                    // one-argument form. The format arguments are, in order: label, reference
                    // points, measured points, faces, contours.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        spannedString = Html.fromHtml(getString(R.string.areadeletemessage, surveyPlan.getArea().getLabel(),
                                numRefPoints, numMeasPoints, numFaces, numContours), Html.FROM_HTML_MODE_LEGACY);
                    } else
                        spannedString = Html.fromHtml(getString(R.string.areadeletemessage, surveyPlan.getArea().getLabel(),
                                numRefPoints, numMeasPoints, numFaces, numContours));

                    TextView areaName = (TextView) dialog.findViewById(R.id.area_delete_textview);
                    areaName.setText(spannedString);
                }
            }
        }

        @Override
        public void onStatusChanged(int status) {}
    };
    //endregion

    //region Instance state and Cleanup
    @Override
    public void onDestroy(){
        super.onDestroy();

        // Matches the registration in onCreate, so the engine holds no reference to a destroyed
        // fragment.
        if(MyApplication.gisEngine!=null)
            MyApplication.gisEngine.removeListener(mapListener);
    }

    @Override
    public void onDestroyView () {
        // Clearing the dismiss message before the parent call means that dismissing this dialog
        // during teardown posts no dismiss message back. The field is dropped, because the dialog
        // belongs to the old activity.
        Dialog dialog = getDialog();

        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
        this.dialog = null;
    }

    @Override
    public void onDetach(){
        super.onDetach();

        // Dropped so that no callback reaches a detached parent; onAttach sets it again on the
        // next attach.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Written on every save, so a restore from the bundle overrides the original arguments.
        bundle.putParcelable("area", area);
        bundle.putString("contentDescriptor", contentDescriptor);

        bundle.putInt("numMeaspoints", numMeasPoints);
        bundle.putInt("numRefpoints", numRefPoints);
        bundle.putInt("numFaces", numFaces);
        bundle.putInt("numContours", numContours);
        bundle.putInt("numLinepoints", numLinePoints);
    }
    //endregion

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // On the first show the counts are usually still zero; onAreaDetailsLoaded later rewrites
        // the same TextView.
        Spanned spannedString;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            spannedString = Html.fromHtml(getString(R.string.areadeletemessage, area.getLabel(),
                numRefPoints, numMeasPoints, numFaces, numContours), Html.FROM_HTML_MODE_LEGACY);
        else
            spannedString = Html.fromHtml(getString(R.string.areadeletemessage, area.getLabel(),
                    numRefPoints, numMeasPoints, numFaces, numContours));

        TextView areaName = (TextView) dialog.findViewById(R.id.area_delete_textview);
        areaName.setText(spannedString);
        // OK starts enabled only if the checkbox is already checked, which keeps a restored
        // checked state consistent.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(((CheckBox)dialog.findViewById(R.id.area_delete_checkbox)).isChecked());
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The request is sent without dismissing; pressing again sends another request
                // with the same tag.
                requestAreaDeletion(area);
            }
        });

        ((CheckBox)dialog.findViewById(R.id.area_delete_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling the checkbox switches OK on and off while this fragment still holds the
                // dialog.
                if(dialog!=null)
                    dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(isChecked);
            }
        });
    }
}
