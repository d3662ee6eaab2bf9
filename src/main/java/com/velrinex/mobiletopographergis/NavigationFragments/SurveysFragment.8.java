/*
 * Exports a survey tree to zipped shapefile sets from a background task. exportSurvey fills four
 * writers from the survey's entities, one per entity type. It writes and zips each writer that
 * received records, then calls exportArea for every area and recurses into every subsurvey.
 * exportArea writes up to four zips per area: readings, reference points, faces and contours.
 * exportArea polls the fragment's cancel flag and returns -2, and exportSurvey passes that up at
 * once, so no later area or subsurvey is exported. Both methods share the task's progress counter
 * and publish each new value.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.DialogFragments.AddAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddSubsurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChooseParentDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.CreateSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.DeleteSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import unnamed.AttributeException;
import unnamed.ShapePoint;
import unnamed.IndexException;
import unnamed.PointGroupItem;
import unnamed.DbfField;
import unnamed.MapUtils;
import unnamed.Survey;
import unnamed.DbfException;
import unnamed.GeometryBuilder;
import unnamed.SampleRecord;
import unnamed.ShapeGeometry;
import unnamed.FullPoint;
import unnamed.PolyLineShape;
import unnamed.ShapeTypeException;
import unnamed.Face;
import unnamed.ShapefileWriter;
import unnamed.PointShapefileWriter;
import unnamed.ShapefileWriter2;
import unnamed.PolylineShapefileWriter;
import unnamed.LocationPoint;
import unnamed.DoublePoint;
import unnamed.ExportWriter;
import unnamed.Reading;
import unnamed.ReferencePoint;
import unnamed.SurveyPlan;
import unnamed.Contour2;
import unnamed.SurveyEntity;
import unnamed.ContourPoint;

/**
 * Implements the callback interfaces of each listed dialog fragment. The export task reaches the
 * fragment only through the static getSettings and isExportCancelled helpers, which are called
 * with the fragment instance.
 */
public class SurveysFragment extends Fragment implements
        CreateSurveyFragment.SurveyCreateListener,
        DeleteSurveyFragment.DeleteConfirmListener,
        EditSurveyFragment.SurveyEditListener,
        AddSubsurveyFragment.SurveyAddListener,
        RemoveObjectFragment.ObjectRemoveListener,
        AddEntityFragment.EntityAddListener,
        AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener,
        AddAreaFragment.AreaAddListener,
        ChooseParentDialogFragment.ParentChooseListener,
        ExportFileTypeFragment.ExportListener {

    /**
     * Each callback except onListChanged receives a survey id together with a View; onListChanged
     * takes no arguments.
     */
    public interface SurveyActionListener {
        void onSurveyClick(long surveyId, View convertView);

        void onSurveyLongClick(long surveyId, View convertView);

        void onSurveyMenuClick(long surveyId, View convertView);

        void onListChanged();
    }

    /**
     * Raw AsyncTask whose export methods report through publishProgress, which AsyncTask delivers
     * to onProgressUpdate on the UI thread. Under the AsyncTask contract, the methods that call it
     * are meant to run inside doInBackground.
     */
    public class ExportTask extends AsyncTask {
        public Uri uri;
        public ProgressBar progressBar;
        public int exportType = 1;
        public int count = 0;
        public String separator = ",";
        /**
         * One counter for the whole export tree. Each step pre-increments it before publishing, so
         * the first value sent is 1. It keeps growing across areas and recursive subsurvey calls.
         */
        public int progress = 0;
        /**
         * Reused by exportSurvey for every point conversion. Each convertInZone call overwrites
         * the values left by the previous one.
         */
        public FullPoint convertedPoint = new FullPoint();
        public FullPoint workPoint = new FullPoint();
        public FullPoint extraPoint = new FullPoint();
        /**
         * Built with the device's default locale, so month abbreviations follow that locale.
         */
        public SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm:ss.SSS");
        public ArrayList items = new ArrayList<>();
        public Survey survey;

        /**
         * Writes the readings, reference points, faces and contours of an area to zipped shapefiles.
         *
         * @return 0 on success, -2 if the export was cancelled
         */
        public final int exportArea(String path, Survey owner, SurveyPlan area, int zone, String hemisphere)
                throws IOException, AttributeException, IndexException, DbfException, ShapeTypeException {
            // Each of the four blocks runs only when its collection is non-empty. Each block
            // writes its own file set by appending r, p, f or c to path, so path is a file-name
            // prefix, not a directory.
            if (area.getReadingCount() != 0) {
                // Scratch point for this block. The coordinate system is set first so that
                // usesZones and usesHemisphere answer for the configured system.
                FullPoint point = new FullPoint();
                point.setCoordinateSystem(SurveysFragment.getSettings(SurveysFragment.this).coordinateSystem);
                // When the system has no zones, zone keeps the value the caller passed in.
                if (point.usesZones()) {
                    // use the average zone of all readings
                    int zoneSum = 0;
                    for (Reading reading : (ArrayList<Reading>) area.getReadings()) {
                        // Cancellation is checked once per reading, in every pass over the
                        // readings.
                        if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                            return -2;
                        }
                        // A plain convert with an empty name, used only to read this reading's
                        // zone, which is added to zoneSum.
                        point.convert(SurveysFragment.getSettings(SurveysFragment.this).coordinateSystem, "",
                                reading.getLatitude(), reading.getLongitude(), reading.getAltitude(), reading.getHeight());
                        zoneSum += point.zone;
                    }
                    // The sum is divided as a float, so Math.round rounds the mean: zones 33, 34
                    // and 34 sum to 101 and give 101 / 3 = 33.67, rounded to 34. Reassigning the zone
                    // parameter affects only this call, since Java passes it by value, so the next
                    // area starts again from the caller's zone.
                    zone = Math.round((float) zoneSum / area.getReadingCount());
                }
                // The hemisphere choice also needs a full pass over the readings.
                String pointHemisphere;
                if (point.usesHemisphere()) {
                    // northern hemisphere as soon as one reading lies north
                    String hemispheres = "S";
                    for (Reading reading : (ArrayList<Reading>) area.getReadings()) {
                        if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                            return -2;
                        }
                        point.convert(SurveysFragment.getSettings(SurveysFragment.this).coordinateSystem, "",
                                reading.getLatitude(), reading.getLongitude(), reading.getAltitude(), reading.getHeight());
                        hemispheres = hemispheres + point.hemisphere;
                    }
                    pointHemisphere = hemispheres.indexOf("N") != -1 ? "N" : "S";
                } else {
                    // Without hemispheres, the caller's hemisphere is used unchanged.
                    pointHemisphere = hemisphere;
                }
                // Field order here must match the order in which values are added for each record:
                // name, X, Y, Z, altitude, height.
                PointShapefileWriter writer = new PointShapefileWriter(11);
                writer.addField(new DbfField("NAME", (byte) 67, 254, 0));
                writer.addField(new DbfField("X", (byte) 78, 14, 3));
                writer.addField(new DbfField("Y", (byte) 78, 14, 3));
                writer.addField(new DbfField("Z", (byte) 78, 14, 3));
                writer.addField(new DbfField("ALTITUDE", (byte) 78, 9, 3));
                writer.addField(new DbfField("HEIGHT", (byte) 78, 9, 3));
                ArrayList<Object> values = new ArrayList<>();
                int index = 0;
                // Index access, because the 1-based name is built after index is incremented.
                while (index < area.getReadingCount()) {
                    if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                        return -2;
                    }
                    Reading reading = (Reading) area.getReadings().get(index);
                    int coordinateSystem = SurveysFragment.getSettings(SurveysFragment.this).coordinateSystem;
                    // Incrementing before the conversion makes names 1-based: the first reading is
                    // named "1".
                    index++;
                    // Forces every reading into the averaged zone and the chosen hemisphere, so
                    // all points of the area share one projection. This includes readings whose
                    // own zone differs.
                    point.convertInZone(coordinateSystem, "" + index, reading.getLatitude(), reading.getLongitude(),
                            reading.getAltitude(),
                            reading.getHeight(),
                            zone, pointHemisphere);
                    // The same list is cleared and refilled for each record.
                    values.clear();
                    values.add(point.getName());
                    // X, Y and Z use the distance unit from settings. Altitude and height use the
                    // height unit.
                    values.add(Double.valueOf(MapUtils.convertUnit(point.getX(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit)));
                    values.add(Double.valueOf(MapUtils.convertUnit(point.getY(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit)));
                    values.add(Double.valueOf(MapUtils.convertUnit(point.getZ(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit)));
                    values.add(Double.valueOf(MapUtils.convertUnit(point.getAltitude(), SurveysFragment.getSettings(SurveysFragment.this).heightUnit)));
                    values.add(Double.valueOf(MapUtils.convertUnit(point.getHeight(), SurveysFragment.getSettings(SurveysFragment.this).heightUnit)));
                    // The geometry takes the point's longitude and latitude with its height, not
                    // the projected X and Y written to the attributes.
                    writer.addRecord(values, new SampleRecord(11, point.getLongitude(), point.getLatitude(), point.getHeight(), Double.NaN));
                    publishProgress(new Integer[]{++progress});
                }
                // Files are written only when records exist. writeFiles creates the .shp, .shx and
                // .dbf under the "r" prefix, and those three are then packed into one zip.
                if (writer.data.records.size() != 0) {
                    writer.writeFiles(path + "r");
                    ExportWriter.zipFiles(new String[]{path + "r.shp", path + "r.shx", path + "r.dbf"}, path + "r.zip");
                }
            }
            // Same pattern as the readings block, but the zone and hemisphere are local. When the
            // system lacks them, -1 and "X" are passed instead of the caller's values.
            if (area.getReferencePointCount() != 0) {
                FullPoint point = new FullPoint();
                // Fresh scratch point, so nothing from the readings block carries over.
                point.setCoordinateSystem(SurveysFragment.getSettings(SurveysFragment.this).coordinateSystem);
                int pointZone;
                if (point.usesZones()) {
                    // use the average zone of all reference points
                    int zoneSum = 0;
                    for (ReferencePoint referencePoint : (ArrayList<ReferencePoint>) area.getReferencePoints()) {
                        if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                            return -2;
                        }
                        point.convert(SurveysFragment.getSettings(SurveysFragment.this).coordinateSystem, "",
                                referencePoint.getLatitude(), referencePoint.getLongitude(),
                                referencePoint.getAltitude(), referencePoint.getHeight());
                        zoneSum += point.zone;
                    }
                    // This is also a float division rounded to the nearest zone, so two reference
                    // points in zones 33 and 34 give 67 / 2 = 33.5, rounded to 34.
                    pointZone = Math.round((float) zoneSum / area.getReferencePointCount());
                } else {
                    // -1 is the zone handed to convertInZone when the system uses no zones.
                    pointZone = -1;
                }
                String pointHemisphere;
                if (point.usesHemisphere()) {
                    // northern hemisphere as soon as one reference point lies north
                    String hemispheres = "S";
                    for (ReferencePoint referencePoint : (ArrayList<ReferencePoint>) area.getReferencePoints()) {
                        if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                            return -2;
                        }
                        point.convert(SurveysFragment.getSettings(SurveysFragment.this).coordinateSystem, "",
                                referencePoint.getLatitude(), referencePoint.getLongitude(),
                                referencePoint.getAltitude(), referencePoint.getHeight());
                        hemispheres = hemispheres + point.hemisphere;
                    }
                    pointHemisphere = hemispheres.indexOf("N") != -1 ? "N" : "S";
                } else {
                    // "X" is the hemisphere handed to convertInZone when the system uses no
                    // hemispheres.
                    pointHemisphere = "X";
                }
                PointShapefileWriter writer = new PointShapefileWriter(11);
                writer.addField(new DbfField("NAME", (byte) 67, 254, 0));
                writer.addField(new DbfField("X", (byte) 78, 14, 3));
                writer.addField(new DbfField("Y", (byte) 78, 14, 3));
                writer.addField(new DbfField("Z", (byte) 78, 14, 3));
                writer.addField(new DbfField("ALTITUDE", (byte) 78, 9, 3));
                writer.addField(new DbfField("HEIGHT", (byte) 78, 9, 3));
                ArrayList<Object> values = new ArrayList<>();
                // Numbering restarts here, so the first reference point is also named "1".
                int index = 0;
                while (index < area.getReferencePointCount()) {
                    if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                        return -2;
                    }
                    ReferencePoint referencePoint = (ReferencePoint) area.getReferencePoints().get(index);
                    int coordinateSystem = SurveysFragment.getSettings(SurveysFragment.this).coordinateSystem;
                    index++;
                    // Every reference point is converted with the block's shared pointZone and
                    // pointHemisphere.
                    point.convertInZone(coordinateSystem, "" + index, referencePoint.getLatitude(), referencePoint.getLongitude(),
                            referencePoint.getAltitude(),
                            referencePoint.getHeight(),
                            pointZone, pointHemisphere);
                    values.clear();
                    // String concatenation turns a null name into the text "null" rather than
                    // passing null to the writer.
                    values.add("" + point.getName());
                    values.add(Double.valueOf(MapUtils.convertUnit(point.getX(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit)));
                    values.add(Double.valueOf(MapUtils.convertUnit(point.getY(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit)));
                    values.add(Double.valueOf(MapUtils.convertUnit(point.getZ(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit)));
                    values.add(Double.valueOf(MapUtils.convertUnit(point.getAltitude(), SurveysFragment.getSettings(SurveysFragment.this).heightUnit)));
                    values.add(Double.valueOf(MapUtils.convertUnit(point.getHeight(), SurveysFragment.getSettings(SurveysFragment.this).heightUnit)));
                    writer.addRecord(values, new SampleRecord(11, point.getLongitude(), point.getLatitude(), point.getHeight(), Double.NaN));
                    publishProgress(new Integer[]{++progress});
                }
                // Written and zipped under the "p" prefix only when at least one record was added.
                if (writer.data.records.size() != 0) {
                    writer.writeFiles(path + "p");
                    ExportWriter.zipFiles(new String[]{path + "p.shp", path + "p.shx", path + "p.dbf"}, path + "p.zip");
                }
            }
            // Faces are not projected. Latitudes and longitudes go out as stored, and heights are
            // converted with the area's own height unit, not the global setting.
            if (area.getFaceCount() != 0) {
                // Ten fields, matching the ten values added per face: name, then latitude,
                // longitude and height for each of three vertices.
                ShapefileWriter2 polygonWriter = new ShapefileWriter2(15);
                polygonWriter.addField(new DbfField("NAME", (byte) 67, 254, 0));
                polygonWriter.addField(new DbfField("Lat1", (byte) 78, 14, 3));
                polygonWriter.addField(new DbfField("Lon1", (byte) 78, 14, 3));
                polygonWriter.addField(new DbfField("Height1", (byte) 78, 14, 3));
                polygonWriter.addField(new DbfField("Lat2", (byte) 78, 14, 3));
                polygonWriter.addField(new DbfField("Lon2", (byte) 78, 14, 3));
                polygonWriter.addField(new DbfField("Height2", (byte) 78, 14, 3));
                polygonWriter.addField(new DbfField("Lat3", (byte) 78, 14, 3));
                polygonWriter.addField(new DbfField("Lon3", (byte) 78, 14, 3));
                polygonWriter.addField(new DbfField("Height3", (byte) 78, 14, 3));
                ArrayList<Object> values = new ArrayList<>();
                for (int i = 0; i < area.getFaceCount(); i++) {
                    if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                        return -2;
                    }
                    Face face = (Face) area.getFaces().get(i);
                    values.clear();
                    // Face names are the zero-based loop index, so the first face is "0", unlike
                    // the 1-based point names above.
                    values.add("" + i);
                    values.add(Double.valueOf(face.getLatitude1()));
                    values.add(Double.valueOf(face.getLongitude1()));
                    values.add(Double.valueOf(MapUtils.convertUnit(face.getHeight1(), area.getArea().getHeightUnit())));
                    values.add(Double.valueOf(face.getLatitude2()));
                    values.add(Double.valueOf(face.getLongitude2()));
                    values.add(Double.valueOf(MapUtils.convertUnit(face.getHeight2(), area.getArea().getHeightUnit())));
                    values.add(Double.valueOf(face.getLatitude3()));
                    values.add(Double.valueOf(face.getLongitude3()));
                    values.add(Double.valueOf(MapUtils.convertUnit(face.getHeight3(), area.getArea().getHeightUnit())));
                    // each face is written as a triangle
                    ShapeGeometry geometry = new ShapeGeometry(15);
                    // true is the same ring flag that exportSurvey passes for parts with ring type
                    // 0.
                    geometry.startRing(true);
                    // DoublePoint takes longitude first, then latitude. Each vertex repeats the
                    // converted height written to its attribute column.
                    geometry.addPoint(new DoublePoint(face.getLongitude1(), face.getLatitude1()),
                            MapUtils.convertUnit(face.getHeight1(), area.getArea().getHeightUnit()), Double.NaN);
                    geometry.addPoint(new DoublePoint(face.getLongitude2(), face.getLatitude2()),
                            MapUtils.convertUnit(face.getHeight2(), area.getArea().getHeightUnit()), Double.NaN);
                    geometry.addPoint(new DoublePoint(face.getLongitude3(), face.getLatitude3()),
                            MapUtils.convertUnit(face.getHeight3(), area.getArea().getHeightUnit()), Double.NaN);
                    polygonWriter.addRecord(values, geometry);
                    // One progress step per face.
                    publishProgress(new Integer[]{++progress});
                }
                if (polygonWriter.data.records.size() != 0) {
                    // Polygon writers use writePolygonFiles, not writeFiles.
                    polygonWriter.writePolygonFiles(path + "f");
                    ExportWriter.zipFiles(new String[]{path + "f.shp", path + "f.shx", path + "f.dbf"}, path + "f.zip");
                }
            }
            if (area.getContourCount() != 0) {
                // Only two attributes, ID and HEIGHT, with HEIGHT kept to two decimals.
                PolylineShapefileWriter contourWriter = new PolylineShapefileWriter(13);
                ArrayList<Object> values = new ArrayList<>();
                contourWriter.addField(new DbfField("ID", (byte) 78, 20, 0));
                contourWriter.addField(new DbfField("HEIGHT", (byte) 78, 14, 2));
                for (int i = 0; i < area.getContourCount(); i++) {
                    if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                        return -2;
                    }
                    Contour2 contour = (Contour2) area.getContours().get(i);
                    values.clear();
                    // ID is the zero-based position of the contour in the area's list.
                    values.add(Integer.valueOf(i));
                    values.add(Double.valueOf(contour.getLevel().getHeight()));
                    // One part per contour, so each contour becomes a single-part line record.
                    PolyLineShape line = new PolyLineShape(13);
                    line.startPart();
                    for (int j = 0; j < contour.getPointCount(); j++) {
                        // Cancellation is also checked per contour point, so a long contour can be
                        // abandoned partway without adding its record.
                        if (SurveysFragment.isExportCancelled(SurveysFragment.this)) {
                            return -2;
                        }
                        LocationPoint location = ((ContourPoint) contour.getPoints().get(j)).getLocation();
                        // The location's X and Y are used as they stand, and the level height is
                        // the z value of every point on the line.
                        line.addPoint(new DoublePoint(location.getX(), location.getY()), contour.getLevel().getHeight(), Double.NaN);
                        // Progress advances per contour point, not per contour.
                        publishProgress(new Integer[]{++progress});
                    }
                    // The record is added only after all of the contour's points are in the line.
                    contourWriter.addRecord(values, line);
                }
                if (contourWriter.data.records.size() != 0) {
                    contourWriter.writePolylineFiles(path + "c");
                    ExportWriter.zipFiles(new String[]{path + "c.shp", path + "c.shx", path + "c.dbf"}, path + "c.zip");
                }
            }
            // 0 is returned even when all four collections were empty and nothing was written.
            return 0;
        }

        /**
         * Writes the entities of a survey to zipped shapefiles, then exports its areas and subsurveys.
         *
         * @return 0 on success, otherwise the first non-zero result of an area or subsurvey
         */
        public final int exportSurvey(String path, Survey currentSurvey, int zone, String hemisphere)
                throws IOException, AttributeException, IndexException, DbfException, ShapeTypeException {
            // The directory for this survey's files, its areas and its subsurveys. For example,
            // path "/exp" and survey id 7 give "/exp/7".
            String surveyPath = path + File.separator + currentSurvey.getSurveyInfo().getId();
            // All four writers collect across every entity of this survey only. Subsurveys get
            // their own writers through the recursive call.
            PointShapefileWriter pointWriter = new PointShapefileWriter(11);
            pointWriter.addField(new DbfField("SURVEY", (byte) 78, 20, 0));
            pointWriter.addField(new DbfField("ENTITY", (byte) 78, 20, 0));
            pointWriter.addField(new DbfField("SHAPE", (byte) 78, 20, 0));
            pointWriter.addField(new DbfField("ID", (byte) 78, 20, 0));
            pointWriter.addField(new DbfField("NAME", (byte) 67, 254, 0));
            pointWriter.addField(new DbfField("X", (byte) 78, 14, 3));
            pointWriter.addField(new DbfField("Y", (byte) 78, 14, 3));
            pointWriter.addField(new DbfField("Z", (byte) 78, 14, 3));
            pointWriter.addField(new DbfField("ALTITUDE", (byte) 78, 9, 3));
            pointWriter.addField(new DbfField("HEIGHT", (byte) 78, 9, 3));
            pointWriter.addField(new DbfField("NOTES", (byte) 67, 254, 0));
            ArrayList<Object> pointValues = new ArrayList<>();
            // Multipoint records carry the part's id, name and notes, and its point count.
            ShapefileWriter multipointWriter = new ShapefileWriter(18);
            multipointWriter.addField(new DbfField("SURVEY", (byte) 78, 20, 0));
            multipointWriter.addField(new DbfField("ENTITY", (byte) 78, 20, 0));
            multipointWriter.addField(new DbfField("ID", (byte) 78, 20, 0));
            multipointWriter.addField(new DbfField("NAME", (byte) 67, 254, 0));
            multipointWriter.addField(new DbfField("NOTES", (byte) 67, 254, 0));
            multipointWriter.addField(new DbfField("NUMPOINTS", (byte) 78, 14, 0));
            ArrayList<Object> multipointValues = new ArrayList<>();
            // There is no ENTITY field here: the entity id goes into the ID column.
            PolylineShapefileWriter polylineWriter = new PolylineShapefileWriter(13);
            polylineWriter.addField(new DbfField("SURVEY", (byte) 78, 20, 0));
            polylineWriter.addField(new DbfField("ID", (byte) 78, 20, 0));
            polylineWriter.addField(new DbfField("NAME", (byte) 67, 254, 0));
            polylineWriter.addField(new DbfField("NOTES", (byte) 67, 254, 0));
            polylineWriter.addField(new DbfField("NUMPARTS", (byte) 78, 14, 0));
            polylineWriter.addField(new DbfField("NUMPOINTS", (byte) 78, 14, 0));
            ArrayList<Object> polylineValues = new ArrayList<>();
            // The polygon fields are NUMRINGS, NUMCONTAINERS, NUMHOLES and NUMPOINTS, filled from
            // the entity's part, container, hole and point counts.
            ShapefileWriter2 polygonWriter = new ShapefileWriter2(15);
            polygonWriter.addField(new DbfField("SURVEY", (byte) 78, 20, 0));
            polygonWriter.addField(new DbfField("ID", (byte) 78, 20, 0));
            polygonWriter.addField(new DbfField("NAME", (byte) 67, 254, 0));
            polygonWriter.addField(new DbfField("NOTES", (byte) 67, 254, 0));
            polygonWriter.addField(new DbfField("NUMRINGS", (byte) 78, 14, 0));
            polygonWriter.addField(new DbfField("NUMCONTAINERS", (byte) 78, 14, 0));
            polygonWriter.addField(new DbfField("NUMHOLES", (byte) 78, 14, 0));
            polygonWriter.addField(new DbfField("NUMPOINTS", (byte) 78, 14, 0));
            ArrayList<Object> polygonValues = new ArrayList<>();
            // The branch is chosen by entity type. Types other than 1 to 4 add no record but still
            // get one progress step at the loop's end.
            for (SurveyEntity entity : (ArrayList<SurveyEntity>) currentSurvey.getEntities()) {
                int entityType = entity.getEntity().getType();
                if (entityType == 1) {
                    // points
                    for (PointGroupItem part : (ArrayList<PointGroupItem>) entity.getParts()) {
                        for (ShapePoint shapePoint : (ArrayList<ShapePoint>) part.getPoints()) {
                            // Unlike exportArea, there is no averaging here: every point is
                            // projected into the zone and hemisphere the caller passed.
                            convertedPoint.convertInZone(SurveysFragment.getSettings(SurveysFragment.this).coordinateSystem,
                                    shapePoint.getPoint().getName(), shapePoint.getPoint().getLatitude(),
                                    shapePoint.getPoint().getLongitude(), shapePoint.getPoint().getAltitude(),
                                    shapePoint.getPoint().getHeight(), zone, hemisphere);
                            pointValues.clear();
                            // Eleven values in field order: survey, entity, part (SHAPE), point
                            // (ID), name, X, Y, Z, altitude, height, notes.
                            pointValues.add(Long.valueOf(currentSurvey.getSurveyInfo().getId()));
                            pointValues.add(Long.valueOf(entity.getEntity().getId()));
                            pointValues.add(Long.valueOf(part.getInfo().getId()));
                            pointValues.add(Long.valueOf(shapePoint.getPoint().getId()));
                            pointValues.add(shapePoint.getPoint().getName());
                            pointValues.add(Double.valueOf(MapUtils.convertUnit(convertedPoint.getX(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit)));
                            pointValues.add(Double.valueOf(MapUtils.convertUnit(convertedPoint.getY(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit)));
                            pointValues.add(Double.valueOf(MapUtils.convertUnit(convertedPoint.getZ(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit)));
                            pointValues.add(Double.valueOf(MapUtils.convertUnit(convertedPoint.getAltitude(), SurveysFragment.getSettings(SurveysFragment.this).heightUnit)));
                            pointValues.add(Double.valueOf(MapUtils.convertUnit(convertedPoint.getHeight(), SurveysFragment.getSettings(SurveysFragment.this).heightUnit)));
                            pointValues.add(shapePoint.getPoint().getNotes());
                            // Point geometry uses the converted longitude and latitude with the
                            // altitude, whereas exportArea uses the height.
                            pointWriter.addRecord(pointValues, new SampleRecord(11, convertedPoint.getLongitude(),
                                    convertedPoint.getLatitude(), convertedPoint.getAltitude(), Double.NaN));
                            publishProgress(new Integer[]{++progress});
                        }
                        publishProgress(new Integer[]{++progress});
                    }
                } else if (entityType == 2) {
                    // multipoints, one record per part
                    for (PointGroupItem part : (ArrayList<PointGroupItem>) entity.getParts()) {
                        // A new builder for each part, so each part becomes a separate multipoint
                        // record.
                        GeometryBuilder multipoint = new GeometryBuilder(18);
                        for (ShapePoint shapePoint : (ArrayList<ShapePoint>) part.getPoints()) {
                            convertedPoint.convertInZone(SurveysFragment.getSettings(SurveysFragment.this).coordinateSystem,
                                    shapePoint.getPoint().getName(), shapePoint.getPoint().getLatitude(),
                                    shapePoint.getPoint().getLongitude(), shapePoint.getPoint().getAltitude(),
                                    shapePoint.getPoint().getHeight(), zone, hemisphere);
                            // The geometry takes the stored point's own longitude, latitude and
                            // altitude.
                            multipoint.addPoint(new DoublePoint(shapePoint.getPoint().getLongitude(),
                                    shapePoint.getPoint().getLatitude()), shapePoint.getPoint().getAltitude(), Double.NaN);
                            publishProgress(new Integer[]{++progress});
                        }
                        multipointValues.clear();
                        multipointValues.add(Long.valueOf(currentSurvey.getSurveyInfo().getId()));
                        multipointValues.add(Long.valueOf(entity.getEntity().getId()));
                        multipointValues.add(Long.valueOf(part.getInfo().getId()));
                        multipointValues.add(part.getInfo().getName());
                        multipointValues.add(part.getInfo().getNotes());
                        // NUMPOINTS is the part's point count.
                        multipointValues.add(Integer.valueOf(part.getPointCount()));
                        multipointWriter.addRecord(multipointValues, multipoint);
                        publishProgress(new Integer[]{++progress});
                    }
                } else if (entityType == 3) {
                    // polylines, one record per entity
                    PolyLineShape line = new PolyLineShape(13);
                    for (PointGroupItem part : (ArrayList<PointGroupItem>) entity.getParts()) {
                        line.startPart();
                        // This branch publishes no per-point or per-part progress.
                        for (ShapePoint shapePoint : (ArrayList<ShapePoint>) part.getPoints()) {
                            convertedPoint.convertInZone(SurveysFragment.getSettings(SurveysFragment.this).coordinateSystem,
                                    shapePoint.getPoint().getName(), shapePoint.getPoint().getLatitude(),
                                    shapePoint.getPoint().getLongitude(), shapePoint.getPoint().getAltitude(),
                                    shapePoint.getPoint().getHeight(), zone, hemisphere);
                            line.addPoint(new DoublePoint(shapePoint.getPoint().getLongitude(),
                                    shapePoint.getPoint().getLatitude()), shapePoint.getPoint().getAltitude(), Double.NaN);
                        }
                    }
                    polylineValues.clear();
                    polylineValues.add(Long.valueOf(currentSurvey.getSurveyInfo().getId()));
                    polylineValues.add(Long.valueOf(entity.getEntity().getId()));
                    polylineValues.add(entity.getEntity().getName());
                    polylineValues.add(entity.getEntity().getNotes());
                    // NUMPARTS and NUMPOINTS come from the entity's totals, not from a count made
                    // during the loop.
                    polylineValues.add(Integer.valueOf(entity.getPartCount()));
                    polylineValues.add(Integer.valueOf(entity.getPointCount()));
                    polylineWriter.addRecord(polylineValues, line);
                } else if (entityType == 4) {
                    // polygons, one record per entity
                    ShapeGeometry geometry = new ShapeGeometry(15);
                    for (PointGroupItem part : (ArrayList<PointGroupItem>) entity.getParts()) {
                        // The ring flag is true only for parts whose ring type is 0.
                        geometry.startRing(part.getRingType() == 0);
                        for (ShapePoint shapePoint : (ArrayList<ShapePoint>) part.getPoints()) {
                            convertedPoint.convertInZone(SurveysFragment.getSettings(SurveysFragment.this).coordinateSystem,
                                    shapePoint.getPoint().getName(), shapePoint.getPoint().getLatitude(),
                                    shapePoint.getPoint().getLongitude(), shapePoint.getPoint().getAltitude(),
                                    shapePoint.getPoint().getHeight(), zone, hemisphere);
                            geometry.addPoint(new DoublePoint(shapePoint.getPoint().getLongitude(),
                                    shapePoint.getPoint().getLatitude()), shapePoint.getPoint().getAltitude(), Double.NaN);
                        }
                    }
                    polygonValues.clear();
                    polygonValues.add(Long.valueOf(currentSurvey.getSurveyInfo().getId()));
                    polygonValues.add(Long.valueOf(entity.getEntity().getId()));
                    polygonValues.add(entity.getEntity().getName());
                    polygonValues.add(entity.getEntity().getNotes());
                    polygonValues.add(Integer.valueOf(entity.getPartCount()));
                    polygonValues.add(Integer.valueOf(entity.getContainerCount()));
                    polygonValues.add(Integer.valueOf(entity.getHoleCount()));
                    polygonValues.add(Integer.valueOf(entity.getPointCount()));
                    polygonWriter.addRecord(polygonValues, geometry);
                }
                // One step per entity, whatever its type.
                publishProgress(new Integer[]{++progress});
            }
            // The file prefix repeats the id inside the survey directory. For id 7 the point files
            // become "/exp/7/7_SP.shp" and "/exp/7/7_SP.zip".
            String filePrefix = surveyPath + File.separator + currentSurvey.getSurveyInfo().getId();
            // Each writer is written only if it received records. A survey with only polylines
            // therefore produces just the _PL files.
            if (pointWriter.data.records.size() != 0) {
                pointWriter.writeFiles(filePrefix + "_SP");
                ExportWriter.zipFiles(new String[]{filePrefix + "_SP.shp", filePrefix + "_SP.shx", filePrefix + "_SP.dbf"}, filePrefix + "_SP.zip");
            }
            if (multipointWriter.data.records.size() != 0) {
                multipointWriter.writeFiles(filePrefix + "_MP");
                ExportWriter.zipFiles(new String[]{filePrefix + "_MP.shp", filePrefix + "_MP.shx", filePrefix + "_MP.dbf"}, filePrefix + "_MP.zip");
            }
            if (polylineWriter.data.records.size() != 0) {
                polylineWriter.writePolylineFiles(filePrefix + "_PL");
                ExportWriter.zipFiles(new String[]{filePrefix + "_PL.shp", filePrefix + "_PL.shx", filePrefix + "_PL.dbf"}, filePrefix + "_PL.zip");
            }
            if (polygonWriter.data.records.size() != 0) {
                polygonWriter.writePolygonFiles(filePrefix + "_PG");
                ExportWriter.zipFiles(new String[]{filePrefix + "_PG.shp", filePrefix + "_PG.shx", filePrefix + "_PG.dbf"}, filePrefix + "_PG.zip");
            }
            // Entity files are finished before any area is exported. Area 3 of survey 7 gets the
            // prefix "/exp/7/AR_3/3", so its readings zip becomes "/exp/7/AR_3/3r.zip".
            for (SurveyPlan area : (ArrayList<SurveyPlan>) currentSurvey.getAreas()) {
                int result = exportArea(surveyPath + "/AR_" + area.getArea().getId() + "/" + area.getArea().getId(),
                        currentSurvey, area, zone, hemisphere);
                // Progress advances even when the area returns a non-zero result.
                publishProgress(new Integer[]{++progress});
                // A non-zero result, -2 on cancellation, stops at once. Files already written by
                // earlier steps stay, and later areas and subsurveys are skipped.
                if (result != 0) {
                    return result;
                }
            }
            for (Survey subsurvey : (ArrayList<Survey>) currentSurvey.getSubsurveys()) {
                // Recursion passes the same zone and hemisphere down. A subsurvey's directory sits
                // inside its parent's, so subsurvey 9 of survey 7 writes under "/exp/7/9".
                int result = exportSurvey(surveyPath, subsurvey, zone, hemisphere);
                publishProgress(new Integer[]{++progress});
                if (result != 0) {
                    return result;
                }
            }
            // 0 is returned only after every area and every subsurvey has returned 0.
            return 0;
        }
    }
}
