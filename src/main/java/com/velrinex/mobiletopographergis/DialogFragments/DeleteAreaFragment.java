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
import unnamed.AreaStatistics;
import unnamed.Bounds;
import unnamed.Contour;
import unnamed.DataManager;
import unnamed.DataManagerCallbacks;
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
import unnamed.AreaStyle;
import unnamed.SurveyUnit;
import unnamed.Track;
import unnamed.TrackPoint;
import unnamed.Vertex;

/**
 * Confirmation dialog for deleting one area. It shows the area's feature counts and keeps OK
 * disabled until the checkbox is ticked. The delete request goes through the shared data manager,
 * and the dialog reacts only to deletion results tagged with its own content descriptor.
 */
public class DeleteAreaFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener {

    /**
     * Both values travel in the arguments bundle, so they survive recreation. A null descriptor is
     * stored as null, but the restore path reads it with a default, so the fragment ends up with
     * "DeleteAreaFragment".
     */
    public static DeleteAreaFragment newInstance(ArItem area, String contentDescriptor){
        DeleteAreaFragment deleteAreaFragment = new DeleteAreaFragment();
        Bundle args = new Bundle();
        args.putParcelable("area", area);
        args.putString("contentDescriptor", contentDescriptor);
        deleteAreaFragment.d3(args);
        return deleteAreaFragment;
    }

    /**
     * Called with the data manager's request id after a matching deletion completes. The cancel
     * button also calls it, with request id -1.
     */
    public interface AreaDeleteListener{
        void onDeleteConfirmed(int requestId, ArItem area, String contentDescriptor);
    }

    private AlertDialog dialog;
    /**
     * This default applies when the arguments or saved state hold no descriptor or a null one. It
     * is also the tag compared in onAreaDeleted.
     */
    private String contentDescriptor = "DeleteAreaFragment";
    private ArItem area;
    /**
     * These start at zero, so a freshly shown dialog reads 0 for every count until the statistics
     * arrive.
     */
    private int numMeasPoints = 0, numRefPoints=0,numFaces = 0, numContours = 0, numLinePoints =0;

    private DeleteAreaFragment.AreaDeleteListener listener;

    //region Lifecycle
    @Override
    public Dialog G3(Bundle savedInstanceState){
        // The dialog is built once per instance and reused on later calls, so the statistics
        // request is sent only when a new dialog is built. After recreation the field is null
        // again, and a fresh request goes out.
        if(dialog==null){
            //create the alert dialog builder
            AlertDialog.Builder builder = new AlertDialog.Builder(G0());

            //setup the alert builder
            builder.f(R.drawable.delete_color); //icon
            builder.u(R.string.deletearea); //title
            builder.w(R.layout.area_delete);
            // The OK button gets no click handler here. onShow attaches its own View listener to
            // it instead.
            builder.p(R.string.ok, null);
            builder.k(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no listener attached, cancelling reports nothing.
                    if(listener!=null)
                        listener.onDeleteConfirmed(-1, area, contentDescriptor);
                }
            });

            //get the alert dialog
            dialog = builder.a();

            // Only the buttons close the dialog; touches outside it do not.
            dialog.setCanceledOnTouchOutside(false);
            // The message view, checkbox and buttons are looked up in onShow because they exist
            // only once the dialog is shown.
            dialog.setOnShowListener(this);

            //request the area stats
            requestAreaStatistics();
        }

        return dialog;
    }

    @Override
    public void O1(Context activity) {
        super.O1(activity);
        // The listener is taken only when the object implements AreaDeleteListener. Otherwise it
        // stays null, and neither confirm nor cancel reaches anyone.
        if(c1() instanceof DeleteAreaFragment.AreaDeleteListener)
            listener = (DeleteAreaFragment.AreaDeleteListener) c1();
    }

    @Override
    public void R1(Bundle savedInstance) {
        super.R1(savedInstance);
        o3(true);

        // A fresh start reads only the arguments. A restored start takes everything from the saved
        // bundle, including the counts, so the message can show the last known numbers before new
        // statistics arrive.
        if(savedInstance==null) {
            area = L0().getParcelable("area");
            contentDescriptor = L0().getString("contentDescriptor", contentDescriptor);
        }else{
            area = savedInstance.getParcelable("area");
            contentDescriptor = savedInstance.getString("contentDescriptor", contentDescriptor);
            // These keys must match the ones written in the save method exactly, including the
            // lowercase "p" in "numMeaspoints" and "numRefpoints".
            numMeasPoints = savedInstance.getInt("numMeaspoints", numMeasPoints);
            numRefPoints = savedInstance.getInt("numRefpoints", numRefPoints);
            numFaces = savedInstance.getInt("numFaces", numFaces);
            numContours = savedInstance.getInt("numContours", numContours);
            numLinePoints = savedInstance.getInt("numLinepoints", numLinePoints);
        }

        // With no area there is nothing to show, and the data manager listener is never
        // registered.
        if(area == null) //no area to delete
            B3();
        else if(MyApplication.gisEngine!=null)
            MyApplication.gisEngine.addListener(mapListener);
    }

    private void requestAreaStatistics(){
        // Without a data manager no request is sent, and the counts keep their zero or restored
        // values. area must be non-null here, because its id is read.
        if(MyApplication.gisEngine!=null)
            MyApplication.gisEngine.requestSurveyFeatures(contentDescriptor, area.getId(),
                    true, true, true,true,true);
    }

    private void deleteAreaFromServer(ArItem area){
        // Only the request is sent here; the result comes back through onAreaDeleted.
        if(MyApplication.gisEngine!=null)
            MyApplication.gisEngine.queryDataset(contentDescriptor, area.getId());
    }

    // callbacks not handled here fall back to the listener's default implementations
    private final DataManager.DataManagerListener mapListener = new DataManager.DataManagerListener() {
        @Override
        public void onAreaDeleted(int requestId, ArItem area, String contentDescriptor) {
            // Several screens share the data manager, so deletions whose descriptor differs from
            // this fragment's are ignored.
            if(contentDescriptor.equals(DeleteAreaFragment.this.contentDescriptor)) {
                if (listener != null) {
                    listener.onDeleteConfirmed(requestId, area, contentDescriptor);
                    B3();
                }
            }
        }

        @Override
        public void onAreaStatisticsLoaded(AreaStatistics area, String contentDescriptor){
            if(area!=null){
                numMeasPoints = area.getMeasPointCount();
                numRefPoints = area.getRefPointCount();
                numFaces = area.getFaceCount();
                numContours = area.getContourCount();
                numLinePoints = area.getTotalContourPoints();

                if(dialog!=null) { //update the area delete message
                    Spanned spannedString;
                    // The flag form of fromHtml needs API 24 (N). Older devices use the
                    // one-argument form, which parses the same legacy way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The format arguments are, in order: name, reference points, measurement
                        // points, faces, contours. The string resource must use the same
                        // positions. Example: 3 reference and 12 measurement points fill the
                        // second and third placeholders.
                        spannedString = Html.fromHtml(getString(R.string.areadeletemessage, area.getArea().getName(),
                                numRefPoints, numMeasPoints, numFaces, numContours), Html.FROM_HTML_MODE_LEGACY);
                    } else
                        spannedString = Html.fromHtml(getString(R.string.areadeletemessage, area.getArea().getName(),
                                numRefPoints, numMeasPoints, numFaces, numContours));

                    TextView areaName = (TextView) dialog.findViewById(R.id.area_delete_textview);
                    areaName.setText(spannedString);
                }
            }
        }

        // Progress and reload events have no effect on this dialog.
        @Override
        public void onProgressChanged(int requestId) {}

        @Override
        public void onDataReloaded() {}

        // The remaining callbacks only forward to DataManagerCallbacks with this listener and do
        // nothing specific to this dialog.
        @Override
        public void onRouteAdded(int requestId, Route route, String contentDescriptor){
            DataManagerCallbacks.onRouteAdded(this, requestId, route, contentDescriptor);
        }
        @Override
        public void onShapePointAdded(int requestId, Point2 point, ShapePointLink link, String contentDescriptor){
            DataManagerCallbacks.onShapePointAdded(this, requestId, point, link, contentDescriptor);
        }
        @Override
        public void onSampleAdded(int requestId, SurveyUnit survey, Survey sample, String contentDescriptor){
            DataManagerCallbacks.onSampleAdded(this, requestId, survey, sample, contentDescriptor);
        }
        @Override
        public void onAreaAdded(int requestId, ArItem area, String contentDescriptor){
            DataManagerCallbacks.onAreaAdded(this, requestId, area, contentDescriptor);
        }
        @Override
        public void onShapePointsLoaded(int requestId, Shape shape, ArrayList points, int count, String contentDescriptor){
            DataManagerCallbacks.onShapePointsLoaded(this, requestId, shape, points, count, contentDescriptor);
        }
        @Override
        public void onMarkBoundsLoaded(int requestId, Reading mark, Bounds bounds, String contentDescriptor){
            DataManagerCallbacks.onMarkBoundsLoaded(this, requestId, mark, bounds, contentDescriptor);
        }
        @Override
        public void onRefpointOptionsLoaded(int requestId, ReferencePoint refpoint, AreaReferenceLink options, String contentDescriptor){
            DataManagerCallbacks.onRefpointOptionsLoaded(this, requestId, refpoint, options, contentDescriptor);
        }
        @Override
        public void onAreasLoaded(ArrayList areas, String contentDescriptor){
            DataManagerCallbacks.onAreasLoaded(this, areas, contentDescriptor);
        }
        @Override
        public void onAreaNoteAdded(int requestId, ArItem area, AreaStyle note, String contentDescriptor){
            DataManagerCallbacks.onAreaNoteAdded(this, requestId, area, note, contentDescriptor);
        }
        @Override
        public void onRouteUpdated(int requestId, Route route, String contentDescriptor){
            DataManagerCallbacks.onRouteUpdated(this, requestId, route, contentDescriptor);
        }
        @Override
        public void onSurveyStyleLoaded(int requestId, SurveyUnit survey, AreaStyle style, String contentDescriptor){
            DataManagerCallbacks.onSurveyStyleLoaded(this, requestId, survey, style, contentDescriptor);
        }
        @Override
        public void onSurveyAdded(int requestId, SurveyUnit survey, String contentDescriptor){
            DataManagerCallbacks.onSurveyAdded(this, requestId, survey, contentDescriptor);
        }
        @Override
        public void onEntityAdded(int requestId, Entity entity, Attribute entityHolder, String contentDescriptor){
            DataManagerCallbacks.onEntityAdded(this, requestId, entity, entityHolder, contentDescriptor);
        }
        @Override
        public void onRoutesLoaded(ArrayList routes, String contentDescriptor){
            DataManagerCallbacks.onRoutesLoaded(this, routes, contentDescriptor);
        }
        @Override
        public void onDataChanged(){
            DataManagerCallbacks.onDataChanged(this);
        }
        @Override
        public void onLayerAdded(int requestId, AreaFaceLink layer, String contentDescriptor){
            DataManagerCallbacks.onLayerAdded(this, requestId, layer, contentDescriptor);
        }
        @Override
        public void onShapePointUpdated(int requestId, Point2 point, ShapePointLink link, String contentDescriptor){
            DataManagerCallbacks.onShapePointUpdated(this, requestId, point, link, contentDescriptor);
        }
        @Override
        public void onSettingsLoaded(int requestId, Bundle bundle, String contentDescriptor){
            DataManagerCallbacks.onSettingsLoaded(this, requestId, bundle, contentDescriptor);
        }
        @Override
        public void onPointAddedToShape(int requestId, Point2 point, Shape shape, int surveyTag,
                      int shapeTag, String contentDescriptor){
            DataManagerCallbacks.onPointAddedToShape(this, requestId, point, shape, surveyTag, shapeTag, contentDescriptor);
        }
        @Override
        public void onSampleUpdated(int requestId, SurveyUnit survey, Survey sample, String contentDescriptor){
            DataManagerCallbacks.onSampleUpdated(this, requestId, survey, sample, contentDescriptor);
        }
        @Override
        public void onShapePointDeleted(int requestId, Point2 point, ShapePointLink link, String contentDescriptor){
            DataManagerCallbacks.onShapePointDeleted(this, requestId, point, link, contentDescriptor);
        }
        @Override
        public void onSurveyUpdated(int requestId, SurveyUnit survey, String contentDescriptor){
            DataManagerCallbacks.onSurveyUpdated(this, requestId, survey, contentDescriptor);
        }
        @Override
        public void onShapeLinkAdded(int requestId, Shape shape, PlacedEntity link, String contentDescriptor){
            DataManagerCallbacks.onShapeLinkAdded(this, requestId, shape, link, contentDescriptor);
        }
        @Override
        public void onSampleDeleted(int requestId, SurveyUnit survey, Survey sample, String contentDescriptor){
            DataManagerCallbacks.onSampleDeleted(this, requestId, survey, sample, contentDescriptor);
        }
        @Override
        public void onShapePointMoved(int requestId, Point2 point, ShapePointLink link, String contentDescriptor){
            DataManagerCallbacks.onShapePointMoved(this, requestId, point, link, contentDescriptor);
        }
        @Override
        public void onRequestFailed(int requestId){
            DataManagerCallbacks.onRequestFailed(this, requestId);
        }
        @Override
        public void onShapeLinkUpdated(int requestId, Shape shape, PlacedEntity link, String contentDescriptor){
            DataManagerCallbacks.onShapeLinkUpdated(this, requestId, shape, link, contentDescriptor);
        }
        @Override
        public void onShapeSampleLoaded(int requestId, Shape shape, Survey sample, String contentDescriptor){
            DataManagerCallbacks.onShapeSampleLoaded(this, requestId, shape, sample, contentDescriptor);
        }
        @Override
        public void onSurveyDeleted(int requestId, SurveyUnit survey, String contentDescriptor){
            DataManagerCallbacks.onSurveyDeleted(this, requestId, survey, contentDescriptor);
        }
        @Override
        public void onRefpointLocationLoaded(int requestId, ReferencePoint refpoint, LocationPoint location, String contentDescriptor){
            DataManagerCallbacks.onRefpointLocationLoaded(this, requestId, refpoint, location, contentDescriptor);
        }
        @Override
        public void onRecordItemsLoaded(int requestId, Feature record, int count, ArrayList items, String contentDescriptor){
            DataManagerCallbacks.onRecordItemsLoaded(this, requestId, record, count, items, contentDescriptor);
        }
        @Override
        public void onEntityUpdated(int requestId, Entity entity, Attribute entityHolder, String contentDescriptor){
            DataManagerCallbacks.onEntityUpdated(this, requestId, entity, entityHolder, contentDescriptor);
        }
        @Override
        public void onShapeLinkDeleted(int requestId, Shape shape, PlacedEntity link, String contentDescriptor){
            DataManagerCallbacks.onShapeLinkDeleted(this, requestId, shape, link, contentDescriptor);
        }
        @Override
        public void onContourLinked(int requestId, Contour contour, AreaContourLink link, String contentDescriptor){
            DataManagerCallbacks.onContourLinked(this, requestId, contour, link, contentDescriptor);
        }
        @Override
        public void onAreaNoteLoaded(int requestId, ArItem area, AreaStyle note, String contentDescriptor){
            DataManagerCallbacks.onAreaNoteLoaded(this, requestId, area, note, contentDescriptor);
        }
        @Override
        public void onAreaUpdated(int requestId, ArItem area, String contentDescriptor){
            DataManagerCallbacks.onAreaUpdated(this, requestId, area, contentDescriptor);
        }
        @Override
        public void onEntityDeleted(int requestId, Entity entity, Attribute entityHolder, String contentDescriptor){
            DataManagerCallbacks.onEntityDeleted(this, requestId, entity, entityHolder, contentDescriptor);
        }
        @Override
        public void onTrackPointAdded(int requestId, Track track, TrackPoint trackPoint, String contentDescriptor){
            DataManagerCallbacks.onTrackPointAdded(this, requestId, track, trackPoint, contentDescriptor);
        }
        @Override
        public void onRouteDeleted(int requestId, Route route, String contentDescriptor){
            DataManagerCallbacks.onRouteDeleted(this, requestId, route, contentDescriptor);
        }
        @Override
        public void onLayerDeleted(int requestId, AreaFaceLink layer, String contentDescriptor){
            DataManagerCallbacks.onLayerDeleted(this, requestId, layer, contentDescriptor);
        }
        @Override
        public void onLayerOptionsLoaded(int requestId, AreaFaceLink layer, SurveyItem options, String contentDescriptor){
            DataManagerCallbacks.onLayerOptionsLoaded(this, requestId, layer, options, contentDescriptor);
        }
        @Override
        public void onEntityLoaded(int requestId, Entity entity, Attribute entityHolder, String contentDescriptor){
            DataManagerCallbacks.onEntityLoaded(this, requestId, entity, entityHolder, contentDescriptor);
        }
        @Override
        public void onAreaNoteUpdated(int requestId, ArItem area, AreaStyle note, String contentDescriptor){
            DataManagerCallbacks.onAreaNoteUpdated(this, requestId, area, note, contentDescriptor);
        }
        @Override
        public void onRouteLoaded(int requestId, Route route, String contentDescriptor){
            DataManagerCallbacks.onRouteLoaded(this, requestId, route, contentDescriptor);
        }
        @Override
        public void onSurveyStyleUpdated(int requestId, SurveyUnit survey, AreaStyle style, String contentDescriptor){
            DataManagerCallbacks.onSurveyStyleUpdated(this, requestId, survey, style, contentDescriptor);
        }
        @Override
        public void onAreaNoteDeleted(int requestId, ArItem area, AreaStyle note, String contentDescriptor){
            DataManagerCallbacks.onAreaNoteDeleted(this, requestId, area, note, contentDescriptor);
        }
        @Override
        public void onAreaIndexChanged(int requestId, ArItem area, int index, String contentDescriptor){
            DataManagerCallbacks.onAreaIndexChanged(this, requestId, area, index, contentDescriptor);
        }
        @Override
        public void onEntitiesLoaded(ArrayList entities, String contentDescriptor){
            DataManagerCallbacks.onEntitiesLoaded(this, entities, contentDescriptor);
        }
        @Override
        public void onRecordMeshLoaded(int requestId, Feature record, ArrayList firstList,
                      ArrayList secondList, ArrayList thirdList, String contentDescriptor){
            DataManagerCallbacks.onRecordMeshLoaded(this, requestId, record, firstList, secondList, thirdList, contentDescriptor);
        }
        @Override
        public void onFaceVertexLoaded(int requestId, Face face, Vertex vertex, String contentDescriptor){
            DataManagerCallbacks.onFaceVertexLoaded(this, requestId, face, vertex, contentDescriptor);
        }
        @Override
        public void onRequestCancelled(int requestId){
            DataManagerCallbacks.onRequestCancelled(this, requestId);
        }
        @Override
        public void onShapeLinkLoaded(int requestId, Shape shape, PlacedEntity link, String contentDescriptor){
            DataManagerCallbacks.onShapeLinkLoaded(this, requestId, shape, link, contentDescriptor);
        }
        @Override
        public void onLegLoaded(Leg leg, String contentDescriptor){
            DataManagerCallbacks.onLegLoaded(this, leg, contentDescriptor);
        }
        @Override
        public void onRecordPositioned(int requestId, Feature record, PositionedRecord positionedRecord, String contentDescriptor){
            DataManagerCallbacks.onRecordPositioned(this, requestId, record, positionedRecord, contentDescriptor);
        }
        @Override
        public void onEntitySampleLoaded(int requestId, Entity entity, Survey sample, String contentDescriptor){
            DataManagerCallbacks.onEntitySampleLoaded(this, requestId, entity, sample, contentDescriptor);
        }
        @Override
        public void onRefpointOptionsUpdated(int requestId, ReferencePoint refpoint, AreaReferenceLink options, String contentDescriptor){
            DataManagerCallbacks.onRefpointOptionsUpdated(this, requestId, refpoint, options, contentDescriptor);
        }
        @Override
        public void onRefpointLocationUpdated(int requestId, ReferencePoint refpoint, LocationPoint location, String contentDescriptor){
            DataManagerCallbacks.onRefpointLocationUpdated(this, requestId, refpoint, location, contentDescriptor);
        }
        @Override
        public void onAreaLoaded(int requestId, ArItem area, String contentDescriptor){
            DataManagerCallbacks.onAreaLoaded(this, requestId, area, contentDescriptor);
        }
        @Override
        public void onRouteStarted(int requestId, Route route, String contentDescriptor){
            DataManagerCallbacks.onRouteStarted(this, requestId, route, contentDescriptor);
        }
        @Override
        public void onSampleReceived(Survey sample, String contentDescriptor){
            DataManagerCallbacks.onSampleReceived(this, sample, contentDescriptor);
        }
        @Override
        public void onSampleLoaded(int requestId, SurveyUnit survey, Survey sample, String contentDescriptor){
            DataManagerCallbacks.onSampleLoaded(this, requestId, survey, sample, contentDescriptor);
        }
        @Override
        public void onRecordReplaced(int requestId, Feature oldRecord, Feature newRecord, long timestamp, String contentDescriptor){
            DataManagerCallbacks.onRecordReplaced(this, requestId, oldRecord, newRecord, timestamp, contentDescriptor);
        }
        @Override
        public void onRouteStopped(int requestId, Route route, String contentDescriptor){
            DataManagerCallbacks.onRouteStopped(this, requestId, route, contentDescriptor);
        }
    };
    //endregion

    //region Instance state and Cleanup
    @Override
    public void W1(){
        super.W1();

        // mapListener is an inner class that holds this fragment. While it stays registered, the
        // data manager keeps the fragment reachable and keeps calling into it.
        if(MyApplication.gisEngine!=null)
            MyApplication.gisEngine.removeListener(mapListener);
    }

    @Override
    public void Y1 () {
        // Clearing the dismiss message before the parent call means that dismissing this dialog
        // during teardown posts no dismiss message back, while the dialog itself stays in the
        // field for reuse.
        Dialog dialog = D3();

        if (dialog != null && k1())
            dialog.setDismissMessage(null);

        super.Y1();
    }

    @Override
    public void Z1(){
        super.Z1();

        // Dropping the reference stops callbacks from reaching the object taken as listener and
        // lets it be collected.
        listener = null;
    }

    @Override
    public void n2(Bundle bundle) {
        super.n2(bundle);

        // Every key written here is read back in the restore branch. Renaming one on either side
        // silently resets that value to its default.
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
        Spanned spannedString;
        // This uses the Area passed in, not the statistics. On a fresh show every count is still
        // 0, for example "0 reference points, 0 measurement points".
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            spannedString = Html.fromHtml(getString(R.string.areadeletemessage, area.getLabel(),
                numRefPoints, numMeasPoints, numFaces, numContours), Html.FROM_HTML_MODE_LEGACY);
        else
            spannedString = Html.fromHtml(getString(R.string.areadeletemessage, area.getLabel(),
                    numRefPoints, numMeasPoints, numFaces, numContours));

        TextView areaName = (TextView) dialog.findViewById(R.id.area_delete_textview);
        areaName.setText(spannedString);
        // OK starts out matching the checkbox's current state. From then on the change listener
        // below keeps the two in step.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(((CheckBox)dialog.findViewById(R.id.area_delete_checkbox)).isChecked());
        // A View listener set directly on the button replaces AlertDialog's own handling, so
        // tapping OK does not dismiss the dialog. It stays open until a matching onAreaDeleted
        // arrives.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                deleteAreaFromServer(area);
            }
        });

        ((CheckBox)dialog.findViewById(R.id.area_delete_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The check only guards against the field being null; the button is looked up on
                // each change.
                if(dialog!=null)
                    dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(isChecked);
            }
        });
    }
}
