/*
 * Writes a survey and all its nested content to a KML stream from a background task, and acts as
 * the callback target for the survey dialogs. exportKml opens the destination and writes the
 * header, titled with the destination file's name, then icon and style blocks. It passes the
 * survey to writeSurveyTree, then writes the footer and closes the stream. writeSurvey walks
 * entity shapes, area readings, reference points and contour points. For each point it refills one
 * shared converter, writes one placemark and publishes progress, then recurses into sub-surveys. A
 * stop check before each point makes the walk close the stream and return -2.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.R;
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
import unnamed.LocationPoint;
import unnamed.ExportWriter;
import unnamed.Reading;
import unnamed.ReferencePoint;
import unnamed.SurveyPlan;
import unnamed.Contour;
import unnamed.SurveyEntity;
import unnamed.ContourPoint;

/**
 * Receives results from the create, edit, delete, add, remove, choose-parent and export dialogs
 * through the listener interfaces it implements.
 */
public class SurveysFragment extends Fragment implements CreateSurveyFragment.SurveyCreateListener,
        DeleteSurveyFragment.DeleteConfirmListener, EditSurveyFragment.SurveyEditListener,
        AddSubsurveyFragment.SurveyAddListener, RemoveObjectFragment.ObjectRemoveListener,
        AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener,
        ChooseParentDialogFragment.ParentChooseListener, ExportFileTypeFragment.ExportListener {
    public int selectedSurvey = 0;

    /**
     * Row callbacks identify a survey by its plan id and pass the clicked view as an anchor;
     * onListChanged carries no data.
     */
    public interface SurveyActionListener {
        void onSurveyClick(long surveyPlanId, View anchor);

        void onSurveyLongClick(long surveyPlanId, View anchor);

        void onSurveyMenuClick(long surveyPlanId, View anchor);

        void onListChanged();
    }

    /**
     * Declared as a non-static inner class so the export can call the fragment's
     * isExportInProgress and getSettings through SurveysFragment.this.
     */
    public class ExportTask extends AsyncTask {
        public int count = 0;
        /**
         * Progress is a task field rather than a local, so recursive writeSurvey calls keep
         * counting from where the parent stopped instead of restarting at zero.
         */
        public int progress = 0;

        public Survey survey;
        /**
         * One converter is refilled by setGeodeticDefault before every placemark, so each write
         * uses only the values set just before it.
         */
        public FullPoint converter = new FullPoint();
        public FullPoint areaPlacemarks = new FullPoint();
        public FullPoint bearingConverter = new FullPoint();

        public SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm:ss.SSS");

        public ProgressBar progressBar;
        public ArrayList entries = new ArrayList<>();

        /**
         * Returns 0 when the whole subtree was written and -2 as soon as a stop check fires; on -2
         * the stream is already closed and the caller must not write to it again.
         */
        public final int writeSurvey(BufferedOutputStream kmlWriter, Survey survey) throws IOException {
            SurveyEntity entity;
            PointGroupItem shape;
            ShapePoint point;
            LocationPoint contourAreaPoint;
            Contour contour;
            Reading reading;
            ReferencePoint refPoint;
            SurveyPlan area;
            Survey subSurvey;

            //check if the export has to stop
            if (isExportInProgress(SurveysFragment.this)) {
                ExportWriter.close(kmlWriter);    //close the Output Stream
                return -2;  //we return -2 because we broke from the loop programmatically
            }
            // Entity shapes come first, with their placemarks labelled by the survey, entity and
            // shape path. With ids 3, 5 and 7 the label reads as the survey_sc string followed by
            // " [3] " and the survey name, then the entity_sc string with " [5] ", then the
            // shape_sc string with " [7] ".
            for (int i = 0; i < survey.getEntities().size(); i++) {
                entity = (SurveyEntity) survey.getEntities().get(i);
                for (int j = 0; j < entity.getShapes().size(); j++) {
                    shape = (PointGroupItem) entity.getShapes().get(j);
                    for (int k = 0; k < shape.getPoints().size(); k++) {
                        point = (ShapePoint) shape.getPoints().get(k);

                        //check if the export has to stop
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.close(kmlWriter);    //close the Output Stream
                            return -2;  //we return -2 because we broke from the loop programmatically
                        }

                        // The coordinate system is read from settings on every point, so each
                        // placemark uses the setting current at the moment it is written. A point
                        // with id 12 named Corner gets the name "[12] Corner".
                        converter.setGeodeticDefault(getSettings(SurveysFragment.this).coordinateSystem,
                                "[" + point.getLocation().getId() + "] " + point.getLocation().getName(),
                                point.getLocation().getLatitude(), point.getLocation().getLongitude(),
                                point.getLocation().getAccuracy(), point.getLocation().getAltitude());
                        //write the point to the Output Stream
                        ExportWriter.writeKmlPlacemark(kmlWriter, converter, N0().getString(R.string.survey_sc) + " [" + survey.getInfo().getId() + "] " +
                            survey.getInfo().getName() + ", " + N0().getString(R.string.entity_sc) + " [" + entity.getInfo().getId() + "] " +
                            entity.getInfo().getName() + ", " + N0().getString(R.string.shape_sc) + " [" + shape.getInfo().getId() + "] " + shape.getInfo().getName());

                        //publish the progress
                        publishProgress(++progress);
                    }
                }
            }
            // Each area writes its readings, then its reference points, then its contour points,
            // using the survey and area path as the label prefix.
            for (int i = 0; i < survey.getAreas().size(); i++) {
                area = (SurveyPlan) survey.getAreas().get(i);
                for (int j = 0; j < area.getReadingCount(); j++) {
                    //check if the export has to stop
                    if (isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.close(kmlWriter);    //close the Output Stream
                        return -2;  //we return -2 because we broke from the loop programmatically
                    }

                    reading = (Reading) area.getReadings().get(j);
                    // A reading's placemark name is only its name, without the id prefix used for
                    // shape points; the id still appears in the description.
                    converter.setGeodeticDefault(getSettings(SurveysFragment.this).coordinateSystem, String.valueOf(reading.getName()),
                            reading.getLatitude(), reading.getLongitude(), reading.getAccuracy(), reading.getAltitude());
                    //write the reading to the Output Stream
                    ExportWriter.writeKmlPlacemark(kmlWriter, converter, N0().getString(R.string.survey_sc) + " [" +
                            survey.getInfo().getId() + "] " + survey.getInfo().getName() + ", " + N0().getString(R.string.area_sc) +
                            " [" + area.getInfo().getId() + "] " + area.getInfo().getName() + ", " + N0().getString(R.string.reading_sc) +
                            " [" + reading.getId() + "] " + reading.getName());
                    //publish the progress
                    publishProgress(++progress);
                }
                for (int j = 0; j < area.getReferencePointCount(); j++) {
                    //check if the export has to stop
                    if (isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.close(kmlWriter);    //close the Output Stream
                        return -2;  //we return -2 because we broke from the loop programmatically
                    }

                    refPoint = (ReferencePoint) area.getReferencePoints().get(j);
                    // Reference points are named by id plus their index within the area, since no
                    // other name is used here; id 40 at index 2 gives "[40] 2".
                    converter.setGeodeticDefault(getSettings(SurveysFragment.this).coordinateSystem, "[" + refPoint.getId() + "] " + j,
                            refPoint.getLatitude(), refPoint.getLongitude(), refPoint.getAccuracy(), refPoint.getAltitude());
                    //write the point to the Output Stream
                    ExportWriter.writeKmlPlacemark(kmlWriter, converter, N0().getString(R.string.survey_sc) + " [" +
                            survey.getInfo().getId() + "] " + survey.getInfo().getName() + ", " + N0().getString(R.string.area_sc) +
                            " [" + area.getInfo().getId() + "] " + area.getInfo().getName() + ", " + N0().getString(R.string.point_sc) +
                            " [" + refPoint.getId() + "]");
                    //publish the progress
                    publishProgress(++progress);
                }
                // Contour descriptions include the contour's elevation, formatted by MapUtils in
                // the area's units, so contour points are distinguishable by level.
                for (int j = 0; j < area.getContours().size(); j++) {
                    contour = (Contour) area.getContours().get(j);
                    for (int k = 0; k < contour.getPointCount(); k++) {
                        //check if the export has to stop
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.close(kmlWriter);    //close the Output Stream
                            return -2;  //we return -2 because we broke from the loop programmatically
                        }

                        contourAreaPoint = ((ContourPoint) contour.getPoints().get(k)).getLocation();
                        //contour points carry no accuracy; the contour elevation is used as altitude
                        converter.setGeodeticDefault(getSettings(SurveysFragment.this).coordinateSystem, "[" + contourAreaPoint.getId() + "] " + k,
                                contourAreaPoint.getLatitude(), contourAreaPoint.getLongitude(), Double.NaN, contour.getInfo().getElevation());
                        //write the point to the Output Stream
                        ExportWriter.writeKmlPlacemark(kmlWriter, converter, N0().getString(R.string.survey_sc) + " [" +
                                survey.getInfo().getId() + "] " + survey.getInfo().getName() + ", " + N0().getString(R.string.area_sc) +
                                " [" + area.getInfo().getId() + "] " + area.getInfo().getName() + ", " + N0().getString(R.string.contour_sc) +
                                " [" + contour.getInfo().getId() + "] " + MapUtils.formatDistance(N0(), area.getInfo().getUnits(), contour.getInfo().getElevation(), 1, true)
                                + ", " + N0().getString(R.string.point_sc) + " [" + contourAreaPoint.getId() + "]");
                        //publish the progress
                        publishProgress(++progress);
                    }
                }
                // Each area adds one extra tick after its points. An area with 2 readings, 1
                // reference point and a 3-point contour advances progress by 7, not 6.
                publishProgress(++progress);
            }

            // Sub-surveys are written depth-first after the parent's own points, into the same
            // stream.
            for (int i = 0; i < survey.getSubsurveys().size(); i++) {
                subSurvey = (Survey) survey.getSubsurveys().get(i);
                int res = writeSurvey(kmlWriter, subSurvey);
                // Any nonzero result from a child, such as -2 after a stop, ends the walk at once
                // and is passed up unchanged, so no sibling or later content is written.
                if (res != 0) {
                    return res;
                }
            }
            return 0;
        }

        /**
         * Returns whatever nonzero value writeSurveyTree reports, -1 for any IOException, and
         * otherwise 0.
         */
        public final int exportKml(Uri exportDestination) {
            int result;
            BufferedOutputStream kmlWriter = null;

            try {
                // The header, icons and line, vertex and polygon styles must precede the
                // placemarks, because placemarks written later refer to the styles declared here.
                kmlWriter = ExportWriter.openKml(exportDestination);
                String fileName = UriResolver.fromUri(N0(), exportDestination).getName();
                ExportWriter.writeKmlHeader(kmlWriter, fileName);
                ExportWriter.writeKmlIcons(kmlWriter);
                ExportWriter.writeKmlLineStyle(kmlWriter);
                ExportWriter.writeKmlVertexStyle(kmlWriter);
                ExportWriter.writeKmlPolyStyle(kmlWriter);
                // A nonzero result returns before the footer is written; on a -2 stop the stream
                // has already been closed inside the walk.
                result = writeSurveyTree(kmlWriter, survey, 1);
                if (result != 0) {
                    return result;
                }
                //write the KML tail to the Output Stream
                ExportWriter.writeKmlFooter(kmlWriter);
                // Closing happens only after the footer, so a completed file always ends with the
                // KML tail.
                ExportWriter.close(kmlWriter);
            } catch (IOException ex) {
                Log.e("MobileTopographerGIS", "SurveysFragment do_export_AT.exportKML(): " + ex.getMessage());
                // Every IOException from opening, writing or closing maps to -1. The stream is
                // closed on this path if it was opened.
                if (kmlWriter != null) {
                    try {
                        ExportWriter.close(kmlWriter);
                    } catch (Exception closeEx) {
                        Log.e("MobileTopographerGIS", "SurveysFragment do_export_AT.exportKML(): " + closeEx.getMessage());
                    }
                }
                // Failures at any stage, from opening through closing, collapse to the single code
                // -1; the message is only logged.
                result = -1;
            }

            return result;
        }
    }
}
