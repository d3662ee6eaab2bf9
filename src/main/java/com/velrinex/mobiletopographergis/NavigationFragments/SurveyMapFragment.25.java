/*
 * A map fragment that acts as the callback target for many dialogs and holds the open survey, a
 * mode value and a selected entity as public state. Its inner ImportFileTask runs on a background
 * thread: doInBackground passes the Uri arguments to importFiles, which chooses a reader from the
 * task's importType. The DXF path converts the points, lines and polylines it was given into
 * entities, shapes and points appended to the task's own importedSurvey. Each coordinate passes
 * through one shared FullPoint converter set to the coordinate system from the fragment's
 * settings.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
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
import com.velrinex.mobiletopographergis.DialogFragments.EditPointsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditRouteFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.IndirectPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.IndirectTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.UniqueInstanceFragment;
import java.util.ArrayList;
import java.util.Arrays;
import unnamed.BitmapLoader;
import unnamed.DxfLineEntity;
import unnamed.DxfPoint;
import unnamed.DxfPolylineEntity;
import unnamed.Entity;
import unnamed.FullPoint;
import unnamed.PointGroupItem;
import unnamed.Point2;
import unnamed.ResponseSink;
import unnamed.Route2;
import unnamed.Shape;
import unnamed.ShapePoint;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.UriResolver;

/**
 * The fragment implements every listed listener interface, so each dialog that is given this
 * fragment can report its result back to it.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink, BitmapLoader.DialogListener, AddSubsurveyFragment.SubsurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener, SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener, EditRouteFragment.Listener, ChooseParentDialogFragment.ParentChooseListener, ChoosePositionDialogFragment.ChoosePositionListener, UniqueInstanceFragment.InstanceConfirmListener, GetImportParametersFragment.ImportParametersListener, IndirectTypeFragment.TypeSelectionListener, IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener {

    public Survey surveyData;

    public int currentMode;

    public Entity currentSurvey = null;

    public boolean crossViewMove = false;

    /**
     * Holds an optional info view for map markers. It reports that view's height and supplies no
     * custom window for any Route2 marker.
     */
    public class MarkerInfoWindowAdapter implements BitmapLoader.Listener {
        public View infoView = null;

        /**
         * Returns the measured height of infoView, or 0 when no view has been set. On Android a
         * measured height only reflects the last measure pass, so a view that was never measured
         * reports 0 as well.
         */
        public int measuredHeight() {
            // The field is read once into a local, so the null check and the getMeasuredHeight
            // call use the same reference.
            View view = infoView;
            if (view != null) {
                return view.getMeasuredHeight();
            }
            return 0;
        }

        /**
         * Returns null for every marker, whatever its contents.
         */
        @Override
        public View getInfoWindow(Route2 marker) {
            return null;
        }
    }

    /**
     * The task uses the raw AsyncTask type, so its parameters arrive as Object[] and its result is
     * returned as a plain Object holding the Integer from importFiles.
     */
    public class ImportFileTask extends AsyncTask {
        public boolean readNames;
        public boolean readCodes;
        public boolean readDescriptions;
        public boolean keepPoints;
        public boolean linesAsPolylines;
        public boolean keepPolylines;
        public boolean linesToPoints;
        public boolean polylinesToPoints;
        public int zone;
        public String hemisphere;
        public boolean zIsAltitude;
        public boolean singleEntity;
        public int nameColumn;
        public int codeColumn;
        public int descriptionColumn;
        public int xColumn;
        public int yColumn;
        public String coordinateFormat;
        public String coordinateUnit;
        public int zColumn;
        public int hdopColumn;
        public int vdopColumn;
        public int hAccuracyColumn;
        public int vAccuracyColumn;
        public int timeColumn;
        public int satellitesColumn;
        public String pointName;
        public String pointCode;
        public double xValue;
        public double yValue;
        public double zValue;
        public double heightValue;
        public int satellites;
        public String pointDescription;
        public double hdop;
        public ProgressBar progressBar;
        public double vdop;
        public double hAccuracy;
        public double vAccuracy;
        public long time;
        public boolean readX;
        public int lineCount;
        public boolean readY;
        public int pointCount;
        public boolean readZ;
        public boolean readHdop;
        public boolean readVdop;
        public boolean readHAccuracy;
        public boolean readVAccuracy;
        public boolean readTime;
        public boolean readSatellites;
        public boolean degreesInput;
        public boolean minutesInput;
        public boolean gradsInput;
        public boolean radiansInput;
        /**
         * These defaults apply until the constructor overwrites importType, separator, firstLine,
         * columnOrder and hasHeader. The remaining fields keep the values set here or the Java
         * defaults of false, 0 or null.
         */
        public int importType = 1;
        public String separator = ",";
        public int firstLine = 0;
        public int[] columnOrder = null;
        public boolean hasHeader = false;
        public boolean firstRow = true;
        public int progress = 0;
        public int lastProgress = -1;
        /**
         * The destination for everything a conversion produces. Entities are only appended, and
         * the converter always finds its current target as the last entity, at getEntityCount() -
         * 1.
         */
        public Survey importedSurvey = new Survey();
        public ArrayList importList;
        public Bundle parameters;
        public String surveyName;

        /**
         * Sets only the eight fields passed in. The read, keep and convert flags, the zone, the
         * hemisphere and the column indexes stay at their defaults, so a DXF conversion with no
         * further setup keeps no points or polylines and converts nothing.
         */
        public ImportFileTask(int importType, String separator, int firstLine, int[] columnOrder, boolean hasHeader, ArrayList importList, Bundle parameters, String surveyName) {
            this.importType = importType;
            this.separator = separator;
            this.firstLine = firstLine;
            this.columnOrder = columnOrder;
            this.hasHeader = hasHeader;
            this.importList = importList;
            this.parameters = parameters;
            this.surveyName = surveyName;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Arrays.copyOf with Uri[].class builds a typed Uri array from the Object[] arguments.
            // It throws ArrayStoreException if any argument is not a Uri.
            return importFiles(Arrays.copyOf(params, params.length, Uri[].class));
        }

        // Turns the read DXF points, lines and polylines into survey entities, depending on the selected object type
        public final int convertDXFObjectsToGIS(ArrayList points, ArrayList lines, ArrayList polylines, Uri uri) {
            // One converter is created per call and reused for every vertex and point.
            // setCoordinates overwrites its state each time, and isInvalid is checked before any
            // result is read.
            FullPoint converter = new FullPoint();
            converter.setTransformFormat(SurveyMapFragment.getSettings(SurveyMapFragment.this).coordinateSystem);
            String fileName;
            // The file name is resolved before anything is added. On a null name or any exception
            // the method logs and returns -1 with importedSurvey unchanged.
            try {
                fileName = UriResolver.resolve(SurveyMapFragment.this.N0(), uri).getFileName();
                if (fileName == null) {
                    Log.e("MobileTopographerGIS",
                            SurveyMapFragment.getLogPrefix()
                            + " doImportFile_AT.convertDXFObjectsToGIS(): filename from uri is null!");
                    return -1;
                }
            } catch (Exception exception) {
                Log.e("MobileTopographerGIS",
                        SurveyMapFragment.getLogPrefix() + " doImportFile_AT.convertDXFObjectsToGIS(): " + exception.getMessage());
                return -1;
            }
            // The object type comes from the enclosing fragment, not from this task's importType
            // field. With 0, each valid point becomes its own entity of type 1. With 1, all points
            // go into one type 2 entity. With 2, polylines become type 3 shapes. Any other value
            // adds nothing and returns 0.
            int objectType = SurveyMapFragment.getImportType(SurveyMapFragment.this);
            if (objectType != 0) {
                if (objectType != 1) {
                    if (objectType == 2) {
                        // Without keepPolylines the caller's polyline list is emptied in place.
                        // When linesAsPolylines is also set, only the converted lines remain; for
                        // example, three DXF lines yield three polylines of two vertices each.
                        if (!keepPolylines) {
                            polylines.clear();
                        }
                        if (linesAsPolylines) {
                            // Each line becomes a new polyline with its start, its end and its
                            // layer. The polyline just appended is reached through
                            // polylines.size() - 1.
                            for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
                                polylines.add(new DxfPolylineEntity());
                                ((DxfPolylineEntity) polylines.get(polylines.size() - 1)).vertices.add(((DxfLineEntity) lines.get(lineIndex)).start);
                                ((DxfPolylineEntity) polylines.get(polylines.size() - 1)).vertices.add(((DxfLineEntity) lines.get(lineIndex)).end);
                                ((DxfPolylineEntity) polylines.get(polylines.size() - 1)).layer = ((DxfLineEntity) lines.get(lineIndex)).layer;
                            }
                        }
                        // In single-entity mode one type 3 entity, named exactly after the
                        // template entity, is created before the loop and receives every polyline
                        // as a separate shape. Otherwise the loop creates one entity per polyline.
                        if (singleEntity) {
                            ArrayList entities = importedSurvey.getEntities();
                            String entityName = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getEntity().getName();
                            String entityDescription = SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.importedfrom)
                                    + " " + fileName;
                            Entity entity = new Entity(-1L, 3, entityName, entityDescription);
                            int color = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getColor();
                            int fillColor = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getFillColor();
                            int lineWidth = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getLineWidth();
                            int pointSize = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getPointSize();
                            entities.add(new SurveyEntity(entity, null, color, fillColor, lineWidth, pointSize));
                        }
                        for (int polylineIndex = 0; polylineIndex < polylines.size(); polylineIndex++) {
                            if (!singleEntity) {
                                ArrayList entities = importedSurvey.getEntities();
                                // The polyline index is appended to the name, so polyline 2 gets
                                // the template name followed by " - 2".
                                String entityName = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getEntity().getName() + " - " + polylineIndex;
                                String entityDescription = SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.importedfrom)
                                        + " " + fileName;
                                Entity entity = new Entity(-1L, 3, entityName, entityDescription);
                                int color = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getColor();
                                int fillColor = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getFillColor();
                                int lineWidth = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getLineWidth();
                                int pointSize = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getPointSize();
                                entities.add(new SurveyEntity(entity, null, color, fillColor, lineWidth, pointSize));
                            }
                            // The last entity is always the target: the single entity created
                            // before the loop, or the per-polyline entity added just above.
                            ArrayList shapes = ((SurveyEntity) importedSurvey.getEntities().get(importedSurvey.getEntityCount() - 1)).getShapes();
                            // The polyline index is appended only in single-entity mode, where
                            // several shapes share one entity; polyline 2 gives the segment text
                            // followed by "-2". A per-polyline entity holds one shape, so its name
                            // is the segment text alone.
                            String shapeName = new StringBuilder()
                                    .append(SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.segment))
                                    .append(singleEntity ? "-" + polylineIndex : "").toString();
                            String shapeDescription = SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.importedfrom)
                                    + " " + fileName;
                            Shape shape = new Shape(-1L, 3, shapeName, shapeDescription);
                            // The shape's index matches its position in the entity's shape list:
                            // the polyline index when shapes share an entity, and 0 when each
                            // entity has only one shape.
                            int shapeIndex = singleEntity ? polylineIndex : 0;
                            shapes.add(new PointGroupItem(shape, null, shapeIndex, -1, true));
                            for (int vertexIndex = 0; vertexIndex < ((DxfPolylineEntity) polylines.get(polylineIndex)).getVertices().size(); vertexIndex++) {
                                // The coordinate system is read from settings again for every
                                // vertex, not cached before the loop.
                                int coordinateSystem = SurveyMapFragment.getSettings(SurveyMapFragment.this).coordinateSystem;
                                double x = ((DxfPoint) ((DxfPolylineEntity) polylines.get(polylineIndex)).getVertices().get(vertexIndex)).x;
                                double y = ((DxfPoint) ((DxfPolylineEntity) polylines.get(polylineIndex)).getVertices().get(vertexIndex)).y;
                                // The DXF z value goes to exactly one of altitude or height, and
                                // the other is NaN. With zIsAltitude true and z = 120, altitude is
                                // 120 and height is NaN; with it false, the reverse.
                                double inputAltitude = zIsAltitude ? ((DxfPoint) ((DxfPolylineEntity) polylines.get(polylineIndex)).getVertices().get(vertexIndex)).z : Double.NaN;
                                double inputHeight;
                                if (zIsAltitude) {
                                    inputHeight = Double.NaN;
                                } else {
                                    inputHeight = ((DxfPoint) ((DxfPolylineEntity) polylines.get(polylineIndex)).getVertices().get(vertexIndex)).z;
                                }
                                converter.setCoordinates(coordinateSystem, "", x, y, inputAltitude, inputHeight, zone, hemisphere);
                                // Vertices the converter rejects are skipped without logging. The
                                // vertex index still advances, so if vertex 1 of 0..2 is invalid,
                                // the shape holds points with order 0 and 2.
                                if (!converter.isInvalid()) {
                                    // The point goes into the last shape of the last entity, which
                                    // is always the shape added for this polyline.
                                    ArrayList shapePoints = ((PointGroupItem) ((SurveyEntity) importedSurvey.getEntities().get(importedSurvey.getEntityCount() - 1)).getShapes()
                                            .get(((SurveyEntity) importedSurvey.getEntities().get(importedSurvey.getEntityCount() - 1)).getShapeCount() - 1)).getPoints();
                                    // Names combine polyline and vertex index; vertex 4 of
                                    // polyline 1 is named with the point text followed by " 1-4".
                                    String pointName = SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.point)
                                            + " " + polylineIndex + "-" + vertexIndex;
                                    double latitude = converter.getLatitude();
                                    double longitude = converter.getLongitude();
                                    double altitude = converter.getAltitude();
                                    double height = converter.getHeight();
                                    long currentTimeMillis = System.currentTimeMillis();
                                    // The four -1.0 values, the two zeros and the current time are
                                    // the same for every imported vertex. Both trailing strings
                                    // are empty here, while the point branches pass the "imported
                                    // from" text as the last one.
                                    Point2 point = new Point2(-1L, pointName, latitude, longitude, altitude, height, -1.0, -1.0, -1.0, -1.0, currentTimeMillis,
                                            0, 0, "", "");
                                    shapePoints.add(new ShapePoint(point, vertexIndex, true));
                                }
                            }
                        }
                    }
                } else {
                    // Points are gathered in a fixed order: the caller's points, if kept, then
                    // each line's start and end, then all polyline vertices. The lines and
                    // polylines lists themselves are not cleared.
                    if (!keepPoints) {
                        points.clear();
                    }
                    if (linesToPoints) {
                        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
                            points.add(((DxfLineEntity) lines.get(lineIndex)).start);
                            points.add(((DxfLineEntity) lines.get(lineIndex)).end);
                        }
                    }
                    if (polylinesToPoints) {
                        for (int polylineIndex = 0; polylineIndex < polylines.size(); polylineIndex++) {
                            // Vertex objects are added to the points list as they are, without
                            // copying.
                            points.addAll(((DxfPolylineEntity) polylines.get(polylineIndex)).vertices);
                        }
                    }
                    // A single type 2 entity and a single type 2 shape, both named after the
                    // template entity, receive every valid point.
                    ArrayList entities = importedSurvey.getEntities();
                    String entityName = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getEntity().getName();
                    String entityDescription = SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.importedfrom)
                            + " " + fileName;
                    Entity entity = new Entity(-1L, 2, entityName, entityDescription);
                    int color = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getColor();
                    int fillColor = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getFillColor();
                    int lineWidth = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getLineWidth();
                    int pointSize = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getPointSize();
                    entities.add(new SurveyEntity(entity, null, color, fillColor, lineWidth, pointSize));
                    ArrayList shapes = ((SurveyEntity) importedSurvey.getEntities().get(importedSurvey.getEntityCount() - 1)).getShapes();
                    String shapeName = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getEntity().getName();
                    String shapeDescription = SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.importedfrom)
                            + " " + fileName;
                    Shape shape = new Shape(-1L, 2, shapeName, shapeDescription);
                    shapes.add(new PointGroupItem(shape, null, 0, -1, true));
                    // Points are named by their index in the combined list, so rejected points
                    // leave gaps in the numbering.
                    for (int pointIndex = 0; pointIndex < points.size(); pointIndex++) {
                        converter.setCoordinates(SurveyMapFragment.getSettings(SurveyMapFragment.this).coordinateSystem, "", ((DxfPoint) points.get(pointIndex)).x,
                                ((DxfPoint) points.get(pointIndex)).y, zIsAltitude ? ((DxfPoint) points.get(pointIndex)).z : Double.NaN,
                                zIsAltitude ? Double.NaN : ((DxfPoint) points.get(pointIndex)).z, zone, hemisphere);
                        // Points the converter rejects are skipped; no entry is added for them.
                        if (!converter.isInvalid()) {
                            ArrayList shapePoints = ((PointGroupItem) ((SurveyEntity) importedSurvey.getEntities().get(importedSurvey.getEntityCount() - 1)).getShapes()
                                    .get(((SurveyEntity) importedSurvey.getEntities().get(importedSurvey.getEntityCount() - 1)).getShapeCount() - 1)).getPoints();
                            String pointName = SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.point)
                                    + " - " + pointIndex;
                            double latitude = converter.getLatitude();
                            double longitude = converter.getLongitude();
                            double altitude = converter.getAltitude();
                            double height = converter.getHeight();
                            long currentTimeMillis = System.currentTimeMillis();
                            String pointDescriptionText = SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.importedfrom)
                                    + " " + fileName;
                            Point2 point = new Point2(-1L, pointName, latitude, longitude, altitude, height, -1.0, -1.0, -1.0, -1.0, currentTimeMillis, 0, 0,
                                    "", pointDescriptionText);
                            // Every point in this shape gets order 0, unlike the polyline and
                            // per-point branches, which store a running index.
                            shapePoints.add(new ShapePoint(point, 0, true));
                        }
                    }
                }
            } else {
                // The gathering of points is identical to the type 1 branch: the caller's points
                // are cleared unless keepPoints is set, then line ends and polyline vertices are
                // appended.
                if (!keepPoints) {
                    points.clear();
                }
                if (linesToPoints) {
                    for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
                        points.add(((DxfLineEntity) lines.get(lineIndex)).start);
                        points.add(((DxfLineEntity) lines.get(lineIndex)).end);
                    }
                }
                if (polylinesToPoints) {
                    for (int polylineIndex = 0; polylineIndex < polylines.size(); polylineIndex++) {
                        points.addAll(((DxfPolylineEntity) polylines.get(polylineIndex)).vertices);
                    }
                }
                // An entity is created only after the point converts successfully, so invalid
                // points leave no empty entity. Names still use the list index, so entity numbers
                // can have gaps.
                for (int pointIndex = 0; pointIndex < points.size(); pointIndex++) {
                    converter.setCoordinates(SurveyMapFragment.getSettings(SurveyMapFragment.this).coordinateSystem, "", ((DxfPoint) points.get(pointIndex)).x,
                            ((DxfPoint) points.get(pointIndex)).y, zIsAltitude ? ((DxfPoint) points.get(pointIndex)).z : Double.NaN,
                            zIsAltitude ? Double.NaN : ((DxfPoint) points.get(pointIndex)).z, zone, hemisphere);
                    if (!converter.isInvalid()) {
                        ArrayList entities = importedSurvey.getEntities();
                        String entityName = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getEntity().getName() + " - " + pointIndex;
                        String entityDescription = SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.importedfrom)
                                + " " + fileName;
                        Entity entity = new Entity(-1L, 1, entityName, entityDescription);
                        int color = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getColor();
                        int fillColor = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getFillColor();
                        int lineWidth = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getLineWidth();
                        int pointSize = SurveyMapFragment.getTemplateEntity(SurveyMapFragment.this).getPointSize();
                        entities.add(new SurveyEntity(entity, null, color, fillColor, lineWidth, pointSize));
                        // The new entity and its single shape are looked up as the last entry.
                        ArrayList shapes = ((SurveyEntity) importedSurvey.getEntities().get(importedSurvey.getEntityCount() - 1)).getShapes();
                        String shapeName = SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.shape)
                                + " - " + pointIndex;
                        String shapeDescription = SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.importedfrom)
                                + " " + fileName;
                        Shape shape = new Shape(-1L, 1, shapeName, shapeDescription);
                        shapes.add(new PointGroupItem(shape, null, 0, -1, true));
                        // Index 0 is used because the entity was just created and holds exactly
                        // the one shape added above.
                        ArrayList shapePoints = ((PointGroupItem) ((SurveyEntity) importedSurvey.getEntities().get(importedSurvey.getEntityCount() - 1)).getShapes().get(0)).getPoints();
                        String pointName = SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.point)
                                + " - " + pointIndex;
                        double latitude = converter.getLatitude();
                        double longitude = converter.getLongitude();
                        double altitude = converter.getAltitude();
                        double height = converter.getHeight();
                        long currentTimeMillis = System.currentTimeMillis();
                        String pointDescriptionText = SurveyMapFragment.this.q1(com.velrinex.mobiletopographergis.R.string.importedfrom)
                                + " " + fileName;
                        Point2 point = new Point2(-1L, pointName, latitude, longitude, altitude, height, -1.0, -1.0, -1.0, -1.0, currentTimeMillis, 0, 0, "",
                                pointDescriptionText);
                        // The point's order is its index in the combined point list, not its
                        // position within the new shape.
                        shapePoints.add(new ShapePoint(point, pointIndex, true));
                    }
                }
            }
            // 0 is returned whenever the file name resolved, even if no entity, shape or point was
            // added.
            return 0;
        }

        /**
         * importType 5 reads a DXF file from the first Uri. Types 6 and 7 read a shapefile from
         * the first three Uris, and fewer than three throws ArrayIndexOutOfBoundsException. Any
         * other value reads the first Uri as a text file. Extra Uris are ignored, and an empty
         * argument list throws.
         */
        public Integer importFiles(Uri... uris) {
            // The field is copied once, so all the comparisons below test the same value.
            int type = importType;
            if (type != 5) {
                if (type != 6 && type != 7) {
                    return readTextFile(uris[0]);
                }
                return importShp(uris[0], uris[1], uris[2]);
            }
            return importDxf(uris[0]);
        }
    }
}
