/*
 * Exports a survey, with all its entities, areas and subsurveys, to a DXF or GPX file from a
 * background AsyncTask that belongs to the surveys fragment. For DXF, exportDXF first picks one
 * zone (the rounded mean of every point's zone) and one hemisphere for the whole file. It then
 * writes the header, a LAYER table filled by writeLayers, and an entities section filled by
 * writeEntities, which hands each area to writeAreas and recurses into subsurveys. All writers
 * reuse the single converter field, reconverting each coordinate just before writing it, and they
 * share one running progress counter. Every writer returns 0 on success and -2 when
 * isExportInProgress reports true, and passes up the first non-zero status it receives; the two
 * export entry points also return -1 on an IOException.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.net.Uri;
import android.os.AsyncTask;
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
import com.velrinex.mobiletopographergis.DialogFragments.CreateSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.DeleteSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import unnamed.ShapePoint;
import unnamed.PointGroupItem;
import unnamed.MapUtils;
import unnamed.Survey;
import unnamed.FullPoint;
import unnamed.UriResolver;
import unnamed.Face;
import unnamed.ExportWriter;
import unnamed.Reading;
import unnamed.Point2;
import unnamed.ReferencePoint;
import unnamed.SurveyPlan;
import unnamed.Contour2;
import unnamed.SurveyEntity;
import unnamed.ContourPoint;

/**
 * The fragment implements the listener interface of each of these dialog fragments, so it can
 * serve as the callback target for all of them.
 */
public class SurveysFragment extends Fragment implements CreateSurveyFragment.SurveyCreateListener,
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
     * Starts at 0, the first entry.
     */
    public int selectedSurvey = 0;

    /**
     * Callbacks keyed by survey id, which also pass the view that was touched, plus one notice
     * that the list changed.
     */
    public interface SurveyActionListener {
        public void onSurveyClick(long id, View v);
        public void onSurveyLongClick(long id, View v);
        public void onSurveyMenuClick(long id, View v);
        public void onListChanged();
    }

    /**
     * Raw AsyncTask whose writers report progress through publishProgress with a one-element
     * Integer array, so progress updates arrive as Integer values.
     */
    public class ExportTask extends AsyncTask {

        public Survey survey;
        public int count = 0;

        public ProgressBar progressBar;
        public String separator = ",";
        /**
         * Running count of steps reported so far, shared by every writer in one export; it is
         * pre-incremented before each publishProgress call, so the first value sent is 1. It is a
         * count, not a percentage.
         */
        public int progress = 0;
        /**
         * One reusable conversion target: every write call reads the easting, northing and height
         * left by the setGeodeticForced call just before it, so the two calls must stay adjacent.
         */
        public FullPoint converter = new FullPoint();
        public FullPoint areaPlacemarks = new FullPoint();
        public FullPoint bearingConverter = new FullPoint();
        /**
         * Pattern of day, abbreviated month, year, 12-hour clock time and milliseconds.
         */
        public SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm:ss.SSS");
        public ArrayList entries = new ArrayList();

        /**
         * Returns 0 when the whole DXF is written, -1 on an IOException after closing the stream,
         * and -2 or another non-zero status from writeLayers or writeEntities when the export
         * stops early.
         */
        public final int exportDXF(Uri exportPath) {
            //Write DXF file
            int centralMeridian;
            String hemisphere;
            BufferedOutputStream buffer = null;
            try {
                // Opening the stream is inside the try block, so an IOException from
                // openOutputStream also ends in the -1 path with buffer still null.
                buffer = ExportWriter.openOutputStream(exportPath);
                // Scratch converter used only to decide the zone and the hemisphere. Later code
                // reads whatever state the last setGeodeticDefault call left in it.
                FullPoint point = new FullPoint();
                // These values stay in place when the survey has no points, or when the first
                // point's conversion does not report UTM or a zone, and they are then passed
                // unchanged to every setGeodeticForced call.
                centralMeridian = -1;
                hemisphere = "X";

                //Set Central Meridian and hemisphere
                if (survey.countPoints() != 0) {
                    // Only the first collected point is converted here, to learn whether the
                    // configured coordinate system converts through UTM zones.
                    Point2 firstPoint = ((ShapePoint) survey.collectAllPoints().get(0)).getPoint();
                    point.setGeodeticDefault(getSettings(SurveysFragment.this).coordinateSystem, "", firstPoint.getLatitude(), firstPoint.getLongitude(),
                            firstPoint.getAccuracy(), firstPoint.getElevation());
                    if (point.isUtmConverter()) {
                        // Holds the sum of the zone numbers of all collected points.
                        int temp2 = 0;
                        for (ShapePoint shapePoint : (ArrayList<ShapePoint>) survey.collectAllPoints()) {
                            // The check runs once per point, so a long point list can stop in the
                            // middle of the scan and return -2.
                            if (isExportInProgress(SurveysFragment.this)) {
                                return -2;
                            }
                            point.setGeodeticDefault(getSettings(SurveysFragment.this).coordinateSystem, "", shapePoint.getPoint().getLatitude(),
                                    shapePoint.getPoint().getLongitude(), shapePoint.getPoint().getAccuracy(), shapePoint.getPoint().getElevation());
                            temp2 += point.zone;
                        }
                        // Averages the zone of every point to pick one zone for the whole file.
                        // The division is done in floating point, so Math.round rounds the mean.
                        // For example, zones 33 and 34 sum to 67, and 67 / 2 rounds to 34. The if
                        // above ensures countPoints is not zero here.
                        centralMeridian = Math.round((float) temp2 / survey.countPoints());
                    }
                }

                // hasZone reads the state left by the last conversion: the last point of the loop
                // above, the first point when the system is not UTM, or a fresh FullPoint when the
                // survey has no points.
                if (point.hasZone()) {
                    // Starts with S and then appends each point's utmNs. For example, points
                    // reporting S, N and S build the string SSNS, which holds an N, so the whole
                    // file is written as north.
                    hemisphere = "S";
                    for (ShapePoint shapePoint : (ArrayList<ShapePoint>) survey.collectAllPoints()) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            return -2;
                        }
                        point.setGeodeticDefault(getSettings(SurveysFragment.this).coordinateSystem, "", shapePoint.getPoint().getLatitude(),
                                shapePoint.getPoint().getLongitude(), shapePoint.getPoint().getAccuracy(), shapePoint.getPoint().getElevation());
                        hemisphere += point.utmNs;
                    }
                    // A single northern point is enough to choose N; S is chosen only when no
                    // point reports N.
                    if (hemisphere.indexOf("N") != -1) {
                        hemisphere = "N";
                    } else {
                        hemisphere = "S";
                    }
                }

                //Section
                ExportWriter.writeSectionStart(buffer);
                //Header
                ExportWriter.writeHeaderSection(buffer);
                ExportWriter.writeSectionEnd(buffer);
                //Tables
                ExportWriter.writeSectionStart(buffer);
                ExportWriter.writeTablesSection(buffer);
                // Layers are declared in the tables section before any entity refers to them, so
                // writeLayers must finish before writeEntities starts.
                ExportWriter.writeTableStart(buffer, "LAYER");
                //Write default layer
                ExportWriter.writeLayer(buffer, "0", "0", "7", "CONTINUOUS");
                //Write all layer details
                int writeLayersStatus = writeLayers(buffer, survey);
                if (writeLayersStatus != 0) {
                    return writeLayersStatus;
                }
                // One progress step marks the end of the layer table.
                publishProgress(new Integer[]{++progress});
                ExportWriter.writeTableEnd(buffer);
                ExportWriter.writeSectionEnd(buffer);
                //Entities
                ExportWriter.writeSectionStart(buffer);
                ExportWriter.writeEntitiesSection(buffer);
                // Every entity, area and subsurvey is written with the same central meridian and
                // hemisphere, so all coordinates in the file share one projection zone.
                int writeEntitiesStatus = writeEntities(buffer, survey, centralMeridian, hemisphere);
                if (writeEntitiesStatus != 0) {
                    return writeEntitiesStatus;
                }

                //End
                ExportWriter.writeSectionEnd(buffer);
                ExportWriter.writeEndOfFile(buffer);
                // Reached only when every section has been written. Any early return above leaves
                // the section and file end markers unwritten.
                ExportWriter.closeStream(buffer);
            } catch (IOException e2) {
                Log.e("MobileTopographerGIS", "SurveysFragment do_export_AT.exportDXF(): " + e2.getMessage());
                if (buffer != null) {
                    try {
                        buffer.close();
                    } catch (IOException ignored) {
                    }
                }
                return -1;
            }
            return 0;
        }

        /**
         * Writes one area plan under layers named from the survey id and area id: measured
         * readings, reference points, triangular faces, contour lines and contour labels, in that
         * order. Returns -2 after closing the stream when isExportInProgress reports true, and 0
         * otherwise.
         */
        public final int writeAreas(BufferedOutputStream buffer, Survey survey, SurveyPlan plan, int centralMeridian, String hemisphere) throws IOException {
            //Write measured points
            for (int i = 0; i < plan.getMeasPointCount(); i++) {
                // The stream is closed here before -2 is returned, and this pattern repeats in
                // every loop of the writers.
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                Reading reading = (Reading) plan.getMeasPoints().get(i);
                // A reading is labelled with its own number, while a reference point below is
                // labelled with its position in the list.
                converter.setGeodeticForced(getSettings(SurveysFragment.this).coordinateSystem, String.valueOf(reading.getNumber()),
                        reading.getLatitude(), reading.getLongitude(), reading.getAccuracy(), reading.getElevation(), centralMeridian, hemisphere);
                // Unlike the reference points, readings use the same layer name for the point and
                // for its label.
                ExportWriter.writePoint(buffer, converter,
                        "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_REA",
                        getSettings(SurveysFragment.this), true,
                        "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_REA");
                publishProgress(new Integer[]{++progress});
            }

            //Write reference points
            for (int i = 0; i < plan.getRefPointCount(); i++) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                ReferencePoint referencePoint = (ReferencePoint) plan.getRefPoints().get(i);
                // The loop index becomes the point name, so reference points are named 0, 1, 2 and
                // so on within each area.
                converter.setGeodeticForced(getSettings(SurveysFragment.this).coordinateSystem, String.valueOf(i),
                        referencePoint.getLatitude(), referencePoint.getLongitude(), referencePoint.getAccuracy(),
                        referencePoint.getElevation(), centralMeridian, hemisphere);
                ExportWriter.writePoint(buffer, converter, "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_RFP",
                        getSettings(SurveysFragment.this), true, "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_RFPL");
                publishProgress(new Integer[]{++progress});
            }

            //Write face triangles
            for (int i = 0; i < plan.getFaceCount(); i++) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                // Each face becomes one polyline with exactly three vertices. No progress is
                // published per face, so the counter does not move while faces are written.
                Face f = (Face) plan.getFaces().get(i);
                // The face id is cast from a long to an int for the polyline id.
                ExportWriter.writePolylineStart(buffer,
                        "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_FAC",
                        (int) f.getId(), true, true);
                //Write all three face vertices to file
                converter.setGeodeticForced(getSettings(SurveysFragment.this).coordinateSystem, String.valueOf(i),
                        f.getLatitude1(), f.getLongitude1(), Double.NaN, f.getElevation1(), centralMeridian, hemisphere);
                ExportWriter.writeVertex(buffer, getSettings(SurveysFragment.this), "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_FAC", converter, true);
                converter.setGeodeticForced(getSettings(SurveysFragment.this).coordinateSystem, String.valueOf(i), f.getLatitude2(),
                        f.getLongitude2(), Double.NaN, f.getElevation2(), centralMeridian, hemisphere);
                ExportWriter.writeVertex(buffer, getSettings(SurveysFragment.this), "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_FAC", converter, true);
                converter.setGeodeticForced(getSettings(SurveysFragment.this).coordinateSystem, String.valueOf(i), f.getLatitude3(),
                        f.getLongitude3(), Double.NaN, f.getElevation3(), centralMeridian, hemisphere);
                ExportWriter.writeVertex(buffer, getSettings(SurveysFragment.this), "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_FAC", converter, true);
                ExportWriter.writeSequenceEnd(buffer);
            }

            //Write contours
            for (int i = 0; i < plan.getContourCount(); i++) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                // Contours are identified by their index in the plan, which is used both as the
                // polyline id and as the point name.
                Contour2 c = (Contour2) plan.getContours().get(i);
                //Write only lines (including closed), not points
                if (c.getPointCount() >= 2) {
                    ExportWriter.writePolylineStart(buffer,
                            "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_CON",
                            i, false, true);
                    for (ContourPoint cp : (ArrayList<ContourPoint>) c.getPoints()) {
                        // Every vertex takes its height from the contour level, not from the
                        // stored coordinate, so the whole polyline sits at one elevation.
                        converter.setGeodeticForced(getSettings(SurveysFragment.this).coordinateSystem, String.valueOf(i),
                                cp.getCoordinate().getLatitude(), cp.getCoordinate().getLongitude(), Double.NaN, c.getLevel().getValue(), centralMeridian, hemisphere);
                        ExportWriter.writeVertex(buffer, getSettings(SurveysFragment.this),
                                "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_CON", converter, true);
                        publishProgress(new Integer[]{++progress});
                    }
                    // The polyline is closed with writeSequenceEnd before the label texts are
                    // written, because texts are separate entities.
                    ExportWriter.writeSequenceEnd(buffer);

                    //Label the contour at its first and its last point
                    if (c.getPointCount() >= 2) {
                        converter.setGeodeticForced(getSettings(SurveysFragment.this).coordinateSystem, "",
                                ((ContourPoint) c.getPoints().get(0)).getCoordinate().getLatitude(),
                                ((ContourPoint) c.getPoints().get(0)).getCoordinate().getLongitude(), Double.NaN,
                                c.getLevel().getValue(), centralMeridian, hemisphere);
                        // The label text is the converted height formatted in the area's distance
                        // unit and wrapped in parentheses, placed at the converted easting,
                        // northing and height.
                        ExportWriter.writeText(buffer, "(" + MapUtils.formatDistance(
                                SurveysFragment.this.N0(), plan.getArea().getDistanceUnit(), converter.getHeight(), 1, true) + ")",
                                "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_CONL",
                                converter.getEasting(), converter.getNorthing(), converter.getHeight());

                        // Moving the converter to the last point means the writeText call below
                        // places the second copy of the label at the other end of the contour.
                        converter.setGeodeticForced(getSettings(SurveysFragment.this).coordinateSystem, "",
                                ((ContourPoint) c.getPoints().get(c.getPointCount() - 1)).getCoordinate().getLatitude(),
                                ((ContourPoint) c.getPoints().get(c.getPointCount() - 1)).getCoordinate().getLongitude(),
                                Double.NaN, c.getLevel().getValue(), centralMeridian, hemisphere);
                    }
                    ExportWriter.writeText(buffer, "(" + MapUtils.formatDistance(SurveysFragment.this.N0(), plan.getArea().getDistanceUnit(), converter.getHeight(), 1, true) + ")",
                            "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_CONL",
                            converter.getEasting(), converter.getNorthing(), converter.getHeight());
                }
            }
            return 0;
        }

        /**
         * Writes the points and shapes of each entity, then each area through writeAreas, then
         * recurses into each subsurvey with the same zone and hemisphere. The first non-zero
         * status from a cancel check, an area or a subsurvey is returned at once.
         */
        public final int writeEntities(BufferedOutputStream buffer, Survey survey, int centralMeridian, String hemisphere) throws IOException {
            for (SurveyEntity surveyEntity : (ArrayList<SurveyEntity>) survey.getEntities()) {
                //Write all measured points
                int entityGeomType = surveyEntity.getInfo().getGeometryType();
                if (entityGeomType == 1 || entityGeomType == 2) {
                    for (PointGroupItem measPointGroupItem : (ArrayList<PointGroupItem>) surveyEntity.getGroups()) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(buffer);
                            return -2;
                        }
                        for (ShapePoint measPoint : (ArrayList<ShapePoint>) measPointGroupItem.getPoints()) {
                            if (isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(buffer);
                                return -2;
                            }
                            // The point name combines the id and the name, for example id 12 and
                            // name Well give "[12] Well".
                            converter.setGeodeticForced(getSettings(SurveysFragment.this).coordinateSystem,
                                    "[" + measPoint.getPoint().getId() + "] " + measPoint.getPoint().getName(),
                                    measPoint.getPoint().getLatitude(), measPoint.getPoint().getLongitude(), measPoint.getPoint().getAccuracy(),
                                    measPoint.getPoint().getElevation(), centralMeridian, hemisphere);
                            ExportWriter.writePoint(buffer, converter,
                                    "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getInfo().getId() + "_POI",
                                    getSettings(SurveysFragment.this), true,
                                    "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getInfo().getId() + "_POIL");
                            publishProgress(new Integer[]{++progress});
                        }
                        // A second step is published after each group, so progress grows by the
                        // number of points plus the number of groups.
                        publishProgress(new Integer[]{++progress});
                    }
                } else if (entityGeomType == 3) {
                    for (PointGroupItem measShapeEntry : (ArrayList<PointGroupItem>) surveyEntity.getGroups()) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(buffer);
                            return -2;
                        }
                        //Write out shape lines
                        ExportWriter.writePolylineStart(buffer,
                                "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getInfo().getId() + "_SHP",
                                (int) measShapeEntry.getInfo().getId(), false, true);
                        for (ShapePoint measPoint : (ArrayList<ShapePoint>) measShapeEntry.getPoints()) {
                            if (isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(buffer);
                                return -2;
                            }
                            converter.setGeodeticForced(getSettings(SurveysFragment.this).coordinateSystem, measPoint.getPoint().getName(), measPoint.getPoint().getLatitude(),
                                    measPoint.getPoint().getLongitude(), measPoint.getPoint().getAccuracy(), measPoint.getPoint().getElevation(),
                                    centralMeridian, hemisphere);
                            ExportWriter.writeVertex(buffer, getSettings(SurveysFragment.this), "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getInfo().getId() + "_SHP",
                                    converter, true);
                            publishProgress(new Integer[]{++progress});
                        }
                        ExportWriter.writeSequenceEnd(buffer);
                        //Write out shape points
                        for (ShapePoint measPoint : (ArrayList<ShapePoint>) measShapeEntry.getPoints()) {
                            if (isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(buffer);
                                return -2;
                            }
                            converter.setGeodeticForced(getSettings(SurveysFragment.this).coordinateSystem, measPoint.getPoint().getName(),
                                    measPoint.getPoint().getLatitude(), measPoint.getPoint().getLongitude(), measPoint.getPoint().getAccuracy(),
                                    measPoint.getPoint().getElevation(), centralMeridian, hemisphere);
                            ExportWriter.writePoint(buffer, converter,
                                    "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getInfo().getId() + "_POI",
                                    getSettings(SurveysFragment.this), true,
                                    "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getInfo().getId() + "_POIL");
                        }
                        publishProgress(new Integer[]{++progress});
                    }
                } else if (entityGeomType == 4) {
                    for (PointGroupItem measShapeEntry : (ArrayList<PointGroupItem>) surveyEntity.getGroups()) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(buffer);
                            return -2;
                        }
                        //Write out shape lines
                        ExportWriter.writePolylineStart(buffer,
                                "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getInfo().getId() + "_SHP",
                                (int) measShapeEntry.getInfo().getId(), true, true);
                        for (ShapePoint measPoint : (ArrayList<ShapePoint>) measShapeEntry.getPoints()) {
                            if (isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(buffer);
                                return -2;
                            }
                            converter.setGeodeticForced(getSettings(SurveysFragment.this).coordinateSystem, measPoint.getPoint().getName(),
                                    measPoint.getPoint().getLatitude(), measPoint.getPoint().getLongitude(), measPoint.getPoint().getAccuracy(),
                                    measPoint.getPoint().getElevation(), centralMeridian, hemisphere);
                            ExportWriter.writeVertex(buffer, getSettings(SurveysFragment.this), "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getInfo().getId() + "_SHP", converter, true);
                            publishProgress(new Integer[]{++progress});
                        }
                        ExportWriter.writeSequenceEnd(buffer);
                        //Write out shape points
                        for (ShapePoint measPoint : (ArrayList<ShapePoint>) measShapeEntry.getPoints()) {
                            if (isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(buffer);
                                return -2;
                            }
                            converter.setGeodeticForced(getSettings(SurveysFragment.this).coordinateSystem, measPoint.getPoint().getName(),
                                    measPoint.getPoint().getLatitude(), measPoint.getPoint().getLongitude(), measPoint.getPoint().getAccuracy(),
                                    measPoint.getPoint().getElevation(), centralMeridian, hemisphere);
                            ExportWriter.writePoint(buffer, converter,
                                    "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getInfo().getId() + "_POI",
                                    getSettings(SurveysFragment.this), true,
                                    "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getInfo().getId() + "_POIL");
                        }
                        publishProgress(new Integer[]{++progress});
                    }
                }
                // Runs for every entity, including those whose type matched no branch.
                publishProgress(new Integer[]{++progress});
            }
            //Write out areas
            for (SurveyPlan plan : (ArrayList<SurveyPlan>) survey.getAreas()) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                // writeAreas closes the stream itself before returning -2, so the status is only
                // passed up here.
                int status = writeAreas(buffer, survey, plan, centralMeridian, hemisphere);
                if (status != 0) {
                    return status;
                }
                publishProgress(new Integer[]{++progress});
            }

            // Recursion goes as deep as the subsurvey tree, and each level also writes its own
            // areas.
            for (Survey subsurvey : (ArrayList<Survey>) survey.getSubsurveys()) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                int status = writeEntities(buffer, subsurvey, centralMeridian, hemisphere);
                if (status != 0) {
                    return status;
                }
            }
            return 0;
        }

        /**
         * Declares every layer name that writeEntities and writeAreas write to, recursing into
         * subsurveys the same way. A new layer name used in a writer must also be added here, or
         * entities will refer to a layer missing from the table.
         */
        public final int writeLayers(BufferedOutputStream buffer, Survey survey) throws IOException {
            for (SurveyEntity surveyEntity : (ArrayList<SurveyEntity>) survey.getEntities()) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                // Only types 3 and 4 write polylines, so only they get a _SHP layer; every entity
                // gets its _POI and _POIL layers.
                if (surveyEntity.getInfo().getGeometryType() == 3 || surveyEntity.getInfo().getGeometryType() == 4) {
                    ExportWriter.writeLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getInfo().getId() + "_SHP",
                            "0", "6", "CONTINUOUS");
                }
                ExportWriter.writeLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getInfo().getId() + "_POI", "0", "2", "CONTINUOUS");
                ExportWriter.writeLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ENT_" + surveyEntity.getInfo().getId() + "_POIL", "0", "3", "CONTINUOUS");
            }

            // Each area declares the six layer names writeAreas can write to.
            for (SurveyPlan plan : (ArrayList<SurveyPlan>) survey.getAreas()) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                //Write measurement points
                ExportWriter.writeLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_REA", "0", "2", "CONTINUOUS");
                //Write reference point
                ExportWriter.writeLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_RFP", "0", "4", "CONTINUOUS");
                //Write reference point labels
                ExportWriter.writeLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_RFPL", "0", "5", "CONTINUOUS");
                //Write face triangles
                ExportWriter.writeLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_FAC", "0", "6", "CONTINUOUS");
                //Write contours
                ExportWriter.writeLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_CON", "0", "7", "CONTINUOUS");
                //Write contour labels
                ExportWriter.writeLayer(buffer, "SUR_" + survey.getSurveyInfo().getId() + "_ARE_" + plan.getArea().getId() + "_CONL", "0", "8", "CONTINUOUS");
            }
            // Recurses in the same order as writeEntities, so each subsurvey's layers are declared
            // using that subsurvey's own id.
            for (Survey subsurvey : (ArrayList<Survey>) survey.getSubsurveys()) {
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.closeStream(buffer);
                    return -2;
                }
                int status = writeLayers(buffer, subsurvey);
                if (status != 0) {
                    return status;
                }
            }
            return 0;
        }

        /**
         * Returns 0 on success, -1 on an IOException, or the non-zero status from writeSurvey, in
         * which case the footer is not written.
         */
        public final int exportGPX(Uri exportPath) {
            //Write to GPX file
            try {
                BufferedOutputStream buffer = ExportWriter.openOutputStream(exportPath);
                // The resolved target's name is written into the GPX header.
                UriResolver info = UriResolver.fromUri(N0(), exportPath);

                //Write file header
                ExportWriter.writeGpxHeader(buffer, info.getName());

                //Write the survey to file
                int writeSurveyStatus = writeSurvey(buffer, survey);
                if (writeSurveyStatus != 0) {
                    return writeSurveyStatus;
                }
                ExportWriter.writeGpxFooter(buffer);
                ExportWriter.closeStream(buffer);

            } catch (IOException e2) {
                Log.e("MobileTopographerGIS", "SurveysFragment do_export_AT.exportGPX(): " + e2.getMessage());
                return -1;
            }
            return 0;
        }
    }
}
