/*
 * Displays one survey's details and receives results from the add, edit, remove, select, choose
 * and import dialogs and from the window view. Slow work runs in two inner AsyncTasks.
 * IconLoadTask reads the icon of the survey in the survey field, or a placeholder when that field
 * is null, and fades it into the details image view. ImportTask takes file URIs and routes them by
 * format to a reader. For DXF data it turns points, lines and polylines into entities, which it
 * collects in its own builder Survey. Static accessor methods expose fragment members and the log
 * tag to code outside the instance.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.velrinex.mobiletopographergis.CustomViews.ConstrainedHeightRecyclerView;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.DialogFragments.AddAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddSubsurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChooseParentDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChoosePositionDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetGnssPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectObjectFragment;
import com.velrinex.mobiletopographergis.R;
import java.util.ArrayList;
import unnamed.ActivityLauncher;
import unnamed.ArItem;
import unnamed.ChooseListenerDefaults;
import unnamed.DxfLineEntity;
import unnamed.DxfPoint;
import unnamed.DxfPolylineEntity;
import unnamed.Entity;
import unnamed.Feature;
import unnamed.FullPoint;
import unnamed.Point2;
import unnamed.PointGroupItem;
import unnamed.PointIcon;
import unnamed.Shape;
import unnamed.ShapePoint;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.SurveyUnit;
import unnamed.UriResolver;
import unnamed.WindowViewListenerDefaults;

/**
 * Each implemented interface lets a dialog or the window view call back into this fragment. Some
 * callbacks below are empty, and others pass this fragment to a shared defaults helper instead of
 * handling the event here.
 */
public class SurveyDetailsFragment extends Fragment implements AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener,
        AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener,
        AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.ObjectRemoveListener, ChooseParentDialogFragment.ParentChooseListener,
        ChoosePositionDialogFragment.ChoosePositionListener, SelectObjectFragment.ObjectSelectListener,
        EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener,
        EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener,
        GetGnssPointFragment.GnssPointListener,
        GetImportParametersFragment.ImportParametersListener,
        WindowView.WindowViewListener {
    public static final String TAG = "SurveyDetailsFragment";

    /**
     * Outside code reaches the implementation held in the listener field through the static
     * getListener accessor.
     */
    public interface Callback {
        void onBack();

        void onItemSelected(long id);
    }

    public Callback listener;

    public LinearLayoutManager layoutManager2;
    public ConstrainedHeightRecyclerView subsurveysRecycler;
    public Survey survey;
    public long selectedId = -1;

    public SurveyUnit currentSurvey = null;

    public ActivityLauncher filePicker = null;

    // Static accessors used by the nested tasks
    public static void accessHandleSurveyResult(SurveyDetailsFragment fragment, int action, int result, Survey survey, String message) {
        fragment.handleSurveyResult(action, result, survey, message);
    }

    public static void accessUpdateSurveyViews(SurveyDetailsFragment fragment) {
        fragment.updateSurveyViews();
    }

    public static void accessUpdateSurveyList(SurveyDetailsFragment fragment) {
        fragment.updateSurveyList();
    }

    public static void accessReloadSurveyData(SurveyDetailsFragment fragment) {
        fragment.reloadSurveyData();
    }

    public static Callback getListener(SurveyDetailsFragment fragment) {
        return fragment.listener;
    }

    public static Survey getSurvey(SurveyDetailsFragment fragment) {
        return fragment.survey;
    }

    public static void accessShowSurveyDetails(SurveyDetailsFragment fragment) {
        fragment.showSurveyDetails();
    }

    /**
     * The importer's log messages build their prefix from this tag, so a message reads as the tag
     * followed by the name of the failing step.
     */
    public static String getLogTag() {
        return TAG;
    }

    /**
     * Loads the survey icon on a worker thread and shows it on the main thread. The task takes a
     * single Survey and reads only params[0], so any further arguments are ignored.
     */
    public class IconLoadTask extends AsyncTask<Survey, Integer, Bitmap> {

        public IconLoadTask() {}

        @Override
        public Bitmap doInBackground(final Survey... params) {
            Bitmap surveyIcon = null;
            final Survey selectedSurvey = params[0];
            // A null survey falls back to the bundled no_photo drawable. The image view therefore
            // always receives a bitmap from this path rather than keeping its previous image.
            if (selectedSurvey != null)
                surveyIcon = selectedSurvey.getSurveyInfo().loadBitmap(N0());
            else
                surveyIcon = BitmapFactory.decodeResource(j1(), R.drawable.no_photo);
            return surveyIcon;
        }

        @Override
        public void onPostExecute(final Bitmap result) {
            super.onPostExecute(result);
            // The lookup can return null when the layout holds no icon view, and in that case the
            // result is dropped silently.
            final ImageView surveyIV = u1().findViewById(R.id.survey_details_IVicon);
            if (surveyIV != null) {
                // The fade-in animation starts before the bitmap is swapped in, so the new image
                // appears through the animation instead of popping in.
                surveyIV.startAnimation(AnimationUtils.loadAnimation(surveyIV.getContext(), android.R.anim.fade_in));
                surveyIV.setImageBitmap(result);
            }
        }
    }

    /**
     * Runs on the thread pool executor, so several icon loads may overlap. Each load captures
     * whatever the survey field holds at call time.
     */
    public final void loadIcon() {
        new IconLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Survey[]{survey});
    }

    /**
     * A raw AsyncTask that holds every import option as a public field. Only part of these fields
     * is read by the DXF conversion shown here.
     */
    public class ImportTask extends AsyncTask {
        public boolean hasHeader, createNew, hasHeaderSection, keepExistingPoints, includeGroups, keepExisting, includeSubsets, hasDescription;
        public int zone;
        public String forcedNs;
        public boolean ellipsoidal, labelSegments;
        public int labelColumn, latitudeColumn, longitudeColumn, altitudeColumn, heightColumn;
        public String labelPrefix, label;
        public int timestampColumn, vdopColumn, hdopColumn, vMeasurementsColumn, hMeasurementsColumn, vaccuracyColumn, haccuracyColumn;
        public String description, extraText;
        public double latitude, longitude, altitude, height;
        public int hemisphere;
        public String code;
        public double vdop;
        public ProgressBar progressBar;
        public double hdop, vAccuracy, hAccuracy;
        public long timestamp;
        public boolean hasZone;
        public int vMeasurements;
        public boolean hasHemisphere;
        public int hMeasurements;
        public boolean hasAltitude, hasHeight, hasTimestamp, hasVMeasurements, hasHMeasurements, hasHdop, hasVdop, hasVAccuracy, hasHAccuracy,
                hasLabel, hasPrefix;
        /**
         * The constructor overwrites this default. In dispatchImport, firstRow picks the file
         * format: 5 is DXF, 6 and 7 are shapefile triples, and any other value is treated as text.
         */
        public int firstRow = 1;
        public String separator = ",";
        public int rowOffset = 0;
        public int[] columns = null;
        public boolean points = false;
        public boolean columns2 = true;
        public int lastIndex = 0;
        public int lastRowIndex = -1;
        /**
         * A fresh Survey that collects every imported entity. It is separate from the fragment's
         * survey, so nothing is added to that survey during conversion.
         */
        public Survey builder = new Survey();
        public ArrayList columns3;
        public Bundle arguments;
        public String fileName;

        /**
         * Copies the arguments straight into fields. The first argument becomes firstRow, which
         * also decides the reader used in dispatchImport.
         */
        public ImportTask(int f_row, String t_separator,
                   int one, int[] one2,
                   boolean pnts, ArrayList wlanTaskSetups,
                   Bundle bData, String f_name) {
            firstRow = f_row; separator = t_separator; rowOffset = one; columns = one2;
            points = pnts;
            columns3 = wlanTaskSetups; arguments = bData; fileName = f_name;
        }

        /**
         * Converts parsed DXF geometry into entities on builder. xs holds points, lines holds line
         * entities and arcs holds polylines. The method returns -1 when the file name cannot be
         * resolved and 0 otherwise, even when nothing was added.
         */
        public final int importFile(ArrayList xs, ArrayList lines, ArrayList arcs, Uri params) {
            // A single converter is set up once for the adapter's coordinate system and then
            // reused for every vertex. Each setGeodeticWithZone call replaces its previous result.
            FullPoint conv = new FullPoint(); conv.updateConversion(getAdapter(SurveyDetailsFragment.this).coordinateSystem);
            String filename = "";
            // The file name is needed for the "imported from" descriptions. A null name or any
            // exception ends the import before builder is touched.
            try {
                filename = UriResolver.fromUri(SurveyDetailsFragment.this.N0(), params).getFileName();
                if (filename == null) {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.convertDXFObjectsToGIS(): filename from uri is null!");
                    return -1;
                }
            } catch (Exception e2) {
                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.convertDXFObjectsToGIS(): " + e2.getMessage());
                return -1;
            }
            // The import type chooses the result layout: 0 makes one entity per point, 1 makes one
            // line entity, and 2 makes area entities. Any other value adds nothing but still
            // returns 0.
            switch (getImportType(SurveyDetailsFragment.this)) {
                case 0: {//point import
                    // For example, with keepExistingPoints false, includeSubsets true and two
                    // lines, xs is cleared and then holds four points: start then end of each
                    // line.
                    if (!keepExistingPoints) xs.clear();
                    if (includeSubsets) { for (int i = 0; i < lines.size(); i++) { xs.add(((DxfLineEntity) lines.get(i)).start); xs.add(((DxfLineEntity) lines.get(i)).end); } }
                    if (hasDescription) for (int i = 0; i < arcs.size(); i++) { xs.addAll(((DxfPolylineEntity) arcs.get(i)).points); }
                    // Point i becomes its own entity named "<entity name> - i". That entity holds
                    // one shape, and the shape holds one point.
                    for (int i = 0; i < xs.size(); i++) {
                        // When ellipsoidal is set, z fills the first vertical argument and NaN the
                        // second. Otherwise the order is swapped, so only one vertical value is
                        // ever passed.
                        conv.setGeodeticWithZone(getAdapter(SurveyDetailsFragment.this).coordinateSystem, "", ((DxfPoint) xs.get(i)).x, ((DxfPoint) xs.get(i)).y, ellipsoidal ? ((DxfPoint) xs.get(i)).z : Double.NaN, ellipsoidal ? Double.NaN : ((DxfPoint) xs.get(i)).z, zone, forcedNs);
                        // Out-of-bounds points are skipped, but the index keeps counting. If point
                        // 1 fails, the entities are named "- 0" and "- 2".
                        if (!conv.isOutOfBounds()) {
                            builder.getEntities().add(new SurveyEntity(new Entity(-1, 1, getRepository(SurveyDetailsFragment.this).getEntity().getName() + " - " + i, q1(R.string.importedfrom) + " " + filename), null, getRepository(SurveyDetailsFragment.this).getColor(), getRepository(SurveyDetailsFragment.this).getLineWidth(), getRepository(SurveyDetailsFragment.this).getFillColor(), getRepository(SurveyDetailsFragment.this).getOpacity()));
                            ((SurveyEntity) builder.getEntities().get(builder.getEntities().size() - 1)).getShapes().add(new PointGroupItem(new Shape(-1, 1, q1(R.string.shape) + " - " + i, q1(R.string.importedfrom) + " " + filename), null, 0, -1, true));
                            ((PointGroupItem) ((SurveyEntity) builder.getEntities().get(builder.getEntities().size() - 1)).getShapes().get(0)).getPoints().add(new ShapePoint(new Point2(-1, q1(R.string.point) + " - " + i, conv.getPhi(), conv.getLambda(), conv.getAlt(), conv.getHeight(), -1, -1, -1, -1, System.currentTimeMillis(), 0, 0, "", q1(R.string.importedfrom) + " " + filename), i, true));
                        }
                    }
                    break;
                }
                case 1: {//line import
                    // Point collection works as in case 0, except that polyline vertices are
                    // appended when includeSubsets is set.
                    if (!keepExistingPoints) xs.clear();
                    if (includeSubsets) { for (int i = 0; i < lines.size(); i++) { xs.add(((DxfLineEntity) lines.get(i)).start); xs.add(((DxfLineEntity) lines.get(i)).end); } }
                    if (includeSubsets) for (int i = 0; i < arcs.size(); i++) { xs.addAll(((DxfPolylineEntity) arcs.get(i)).points); }
                    // Exactly one entity with one shape is created before the loop. Every
                    // converted point goes into that shape at position 0, in xs order.
                    builder.getEntities().add(new SurveyEntity(new Entity(-1, 2, getRepository(SurveyDetailsFragment.this).getEntity().getName(), q1(R.string.importedfrom) + " " + filename), null, getRepository(SurveyDetailsFragment.this).getColor(), getRepository(SurveyDetailsFragment.this).getLineWidth(), getRepository(SurveyDetailsFragment.this).getFillColor(), getRepository(SurveyDetailsFragment.this).getOpacity()));
                    ((SurveyEntity) builder.getEntities().get(builder.countOwnEntities() - 1)).getShapes().add(new PointGroupItem(new Shape(-1, 2, getRepository(SurveyDetailsFragment.this).getEntity().getName(), q1(R.string.importedfrom) + " " + filename), null, 0, -1, true));
                    for (int i = 0; i < xs.size(); i++) {
                        conv.setGeodeticWithZone(getAdapter(SurveyDetailsFragment.this).coordinateSystem, "", ((DxfPoint) xs.get(i)).x, ((DxfPoint) xs.get(i)).y, ellipsoidal ? ((DxfPoint) xs.get(i)).z : Double.NaN, ellipsoidal ? Double.NaN : ((DxfPoint) xs.get(i)).z, zone, forcedNs);
                        if (!conv.isOutOfBounds()) {
                            ((PointGroupItem) ((SurveyEntity)builder.getEntities().get(builder.countOwnEntities() - 1)).getShapes().get(((SurveyEntity)builder.getEntities().get(builder.countOwnEntities() - 1)).getShapeCount() - 1)).getPoints().add(new ShapePoint(new Point2(-1, q1(R.string.point) + " - " + i, conv.getPhi(), conv.getLambda(), conv.getAlt(), conv.getHeight(), -1, -1, -1, -1, System.currentTimeMillis(), 0, 0, "", q1(R.string.importedfrom) + " " + filename), 0, true));
                        }
                    }
                    break;
                }
                case 2: {//area import
                    // Lines are each wrapped as a two-vertex polyline that keeps the line's layer,
                    // so areas and lines pass through the same vertex loop.
                    if (!keepExisting) arcs.clear();
                    if (includeGroups)
                        for (int i = 0; i < lines.size(); i++) {
                            arcs.add(new DxfPolylineEntity());
                            ((DxfPolylineEntity) arcs.get(arcs.size() - 1)).points.add(((DxfLineEntity) lines.get(i)).start);
                            ((DxfPolylineEntity) arcs.get(arcs.size() - 1)).points.add(((DxfLineEntity) lines.get(i)).end);
                            ((DxfPolylineEntity) arcs.get(arcs.size() - 1)).layer = ((DxfLineEntity) lines.get(i)).layer;
                        }
                    // With labelSegments set, all polylines become shapes of one shared entity,
                    // and shape i is named "segment-i" at position i. Without it, each polyline
                    // gets its own entity, named "<entity name> - i".
                    if (labelSegments)
                        builder.getEntities().add(new SurveyEntity(new Entity(-1, 3, getRepository(SurveyDetailsFragment.this).getEntity().getName(), q1(R.string.importedfrom) + " " + filename), null, getRepository(SurveyDetailsFragment.this).getColor(), getRepository(SurveyDetailsFragment.this).getLineWidth(), getRepository(SurveyDetailsFragment.this).getFillColor(), getRepository(SurveyDetailsFragment.this).getOpacity()));
                    for (int i = 0; i < arcs.size(); i++) {
                        if (!labelSegments)
                            builder.getEntities().add(new SurveyEntity(new Entity(-1, 3, getRepository(SurveyDetailsFragment.this).getEntity().getName() + " - " + i, q1(R.string.importedfrom) + " " + filename), null, getRepository(SurveyDetailsFragment.this).getColor(), getRepository(SurveyDetailsFragment.this).getLineWidth(), getRepository(SurveyDetailsFragment.this).getFillColor(), getRepository(SurveyDetailsFragment.this).getOpacity()));
                        ((SurveyEntity) builder.getEntities().get(builder.countOwnEntities() - 1)).getShapes().add(new PointGroupItem(new Shape(-1, 3, q1(R.string.segment) + (labelSegments ? ("-" + i) : ""), q1(R.string.importedfrom) + " " + filename), null, labelSegments ? i : 0, -1, true));
                        // Vertices that fall out of bounds are dropped. The surviving points keep
                        // their original index ix as both their name suffix and their position.
                        for (int ix = 0; ix < ((DxfPolylineEntity) arcs.get(i)).getVertices().size(); ix++) {
                            conv.setGeodeticWithZone(getAdapter(SurveyDetailsFragment.this).coordinateSystem, "", ((DxfPoint) ((DxfPolylineEntity) arcs.get(i)).getVertices().get(ix)).x, ((DxfPoint) ((DxfPolylineEntity) arcs.get(i)).getVertices().get(ix)).y, ellipsoidal ? ((DxfPoint) ((DxfPolylineEntity) arcs.get(i)).getVertices().get(ix)).z : Double.NaN, ellipsoidal ? Double.NaN : ((DxfPoint) ((DxfPolylineEntity) arcs.get(i)).getVertices().get(ix)).z, zone, forcedNs);
                            if (!conv.isOutOfBounds()) {
                                ((PointGroupItem) ((SurveyEntity) builder.getEntities().get(builder.countOwnEntities() - 1)).getShapes().get(((SurveyEntity) builder.getEntities().get(builder.countOwnEntities() - 1)).getShapeCount() - 1)).getPoints().add(new ShapePoint(new Point2(-1, q1(R.string.point) + " " + i + "-" + ix, conv.getPhi(), conv.getLambda(), conv.getAlt(), conv.getHeight(), -1, -1, -1, -1, System.currentTimeMillis(), 0, 0, "", ""), ix, true));
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Reaching here means the file name was resolved. An unrecognised import type, or
            // input whose points all fall out of bounds, still reports success.
            return 0;
        }

        @Override
        public Object doInBackground(Object... params) {
            // Every parameter is cast to Uri, so a non-Uri argument fails here with a
            // ClassCastException on the worker thread.
            Uri[] uris = new Uri[params.length];
            for (int i = 0; i < params.length; i++) uris[i] = (Uri) params[i];
            return dispatchImport(uris);
        }

        public Integer dispatchImport(Uri... params) {
            // For formats 6 and 7 at least three URIs must be supplied, because params[1] and
            // params[2] are read directly.
            switch (firstRow) {
                case 5: return readDxf(params[0]);
                case 6: return readShp(params[0],params[1],params[2]);
                case 7: return readShp(params[0],params[1],params[2]);
                default: return importTextFile(params[0]);
            }
        }
    }

    @Override
    public void onAttachFragment(final Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    /**
     * Hands the chosen object and its context to the shared ChooseListenerDefaults helper, passing
     * this fragment as the target.
     */
    @Override
    public void onObjectChosen(SurveyUnit survey, Feature feature, SurveyUnit parent, Entity entity, Shape shape, int position, String tag) {
        ChooseListenerDefaults.onObjectChosen(this, survey, feature, parent, entity, shape, position, tag);
    }

    /**
     * Inflates with attachToRoot false because the fragment machinery adds the returned view to
     * the container itself.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.survey_details, container, false);
    }

    /**
     * Reload requests from dialogs are ignored here.
     */
    @Override
    public void onSurveyReloadRequest(SurveyUnit id) {}

    @Override
    public void Y1() {
        super.Y1();
    }

    /**
     * Whatever the tag, backing out of a dialog leads into choosing a position for a point.
     */
    @Override
    public void onDialogBack(String tag) {
        choosePositionForPoint();
    }

    @Override
    public void h2() {
        super.h2();
    }

    /**
     * Icon selection results are not used by this fragment.
     */
    @Override
    public void onPointIconSelected(Point2 originalData, PointIcon icon) {}

    /**
     * Expansion changes are handled by WindowViewListenerDefaults with this fragment as the
     * listener.
     */
    @Override
    public void onExpandedChanged(WindowView wnd, int height) {WindowViewListenerDefaults.onExpandedChanged(this, wnd, height);}

    /**
     * Saved areas reported by dialogs are ignored here.
     */
    @Override
    public void onAreaSaved(ArItem selectedArea) {}

    @Override
    public void o2() {
        super.o2();
    }

    @Override
    public void p2() {
        super.p2();
    }

}
