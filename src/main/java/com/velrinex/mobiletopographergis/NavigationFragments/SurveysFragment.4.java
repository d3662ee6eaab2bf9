/*
 * Exports a survey and its nested subsurveys to a CSV file from a background AsyncTask nested
 * inside the fragment. exportCSV opens the target through ExportWriter and writes a header and
 * summary block. It then writes one titled section for each kind of data: subsurveys, entities,
 * shapes, points, areas, readings, reference points, faces and contours. Each section is written
 * only when a count or sum on the root survey is non-zero, and lists the root survey's objects
 * before those of its subsurveys. Every data row advances a shared progress counter through
 * publishProgress, and most rows first poll the fragment so the export can end early.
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
import com.velrinex.mobiletopographergis.R;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import unnamed.ShapePoint;
import unnamed.PointGroupItem;
import unnamed.MapUtils;
import unnamed.SubsurveyNode;
import unnamed.Survey;
import unnamed.BitmapUtils;
import unnamed.FullPoint;
import unnamed.Face;
import unnamed.ExportWriter;
import unnamed.Reading;
import unnamed.ReferencePoint;
import unnamed.SurveyPlan;
import unnamed.Contour2;
import unnamed.SurveyEntity;
import unnamed.ContourPoint;

/**
 * Declares itself as the listener for eleven dialog callback interfaces, so each of those dialog
 * fragments can hand its result back to this one fragment.
 */
public class SurveysFragment extends Fragment implements CreateSurveyFragment.SurveyCreateListener, DeleteSurveyFragment.DeleteConfirmListener, EditSurveyFragment.SurveyListener,
        AddSubsurveyFragment.SubsurveyAddListener, RemoveObjectFragment.ObjectRemoveListener, AddEntityFragment.EntityAddListener,
        AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener,
        ChooseParentDialogFragment.ParentChooseListener, ExportFileTypeFragment.ExportListener {

    /**
     * Callback contract for survey list events; the three click methods pass the survey id
     * together with the View the event came from, while onListChanged carries no data.
     */
    public interface SurveyActionListener {
        void onListChanged();
        void onSurveyClick(long surveyId, View caller);
        void onSurveyLongClick(long surveyId, View caller);
        void onSurveyMenuClick(long surveyId, View caller);
    }

    /**
     * Public and mutable, starting at 0; the export code below neither reads nor writes it.
     */
    public int selectedSurvey = 0;

    /**
     * A non-static inner class, so every instance holds the enclosing fragment and reaches it
     * through SurveysFragment.this. Per the AsyncTask generics it takes no input parameters,
     * publishes Integer progress values and returns an Integer result. publishProgress calls in
     * exportCSV are delivered by AsyncTask to onProgressUpdate on the main thread.
     */
    public class ExportTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * These public fields are set from outside the task; exportCSV takes its destination as a
         * parameter rather than reading fileUri.
         */
        public int exportType = 1;
        public ProgressBar progressBar;
        public Uri fileUri;

        public int count = 0;
        /**
         * Placed between every pair of cells and also used by csvCell to decide when a cell must
         * be quoted, so changing it changes both the layout and the quoting test.
         */
        public String separator = ",";
        /**
         * Running row counter shared by every section; it is pre-incremented before each
         * publishProgress, so the first value published is 1 and it never resets inside exportCSV.
         */
        public int progress = 0;
        /**
         * Must be assigned before exportCSV runs: the summary rows dereference it straight away,
         * and the NullPointerException a null value would raise is not caught by the IOException
         * handler.
         */
        public Survey survey = null;
        /**
         * Three reusable coordinate holders. Before any row is formatted, setPoint loads fresh
         * values into them. The face rows need all three at once, one per vertex; the other
         * sections only use converter.
         */
        public FullPoint converter = new FullPoint(), areaPlacemarks = new FullPoint(), bearingConverter = new FullPoint();
        /**
         * No locale is given, so the abbreviated month name follows the device's default locale;
         * the pattern yields day, month, year and a time down to milliseconds.
         */
        public SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");
        /**
         * Filled by collectSubsurveyLinks in the subsurvey section and read only by the loop right
         * after it; each SubsurveyNode pairs a subsurvey with its parent id.
         */
        public ArrayList<SubsurveyNode> entries = new ArrayList<>();

        /**
         * Quotes one CSV cell only when it needs it, doubling any inner double quotes as in RFC
         * 4180.
         */
        private String csvCell(String value) {
            // A value needs quotes only if it holds the current separator, a double quote, a line
            // feed or a carriage return; null skips the test and goes to the plain branch.
            if (value == null || !(value.contains(separator) || value.contains("\"") || value.contains("\n") || value.contains("\r"))) {
                // The concatenation turns null into the text "null", so a missing label never
                // yields an empty cell. A value such as plain comes back unchanged.
                return value + "";
            }
            // Example: a,b becomes "a,b" with quotes, and say "hi" becomes "say ""hi""", so a
            // reader sees one cell with the original text.
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }

        /**
         * Writes the survey and everything below it as CSV rows.
         * Returns 0 when done, -1 on a write error and -2 when stopped early.
         */
        public final int exportCSV(Uri uri) {

            // Declared outside the try so the catch block can close whatever was opened before a
            // write failed; it stays null if opening itself throws.
            BufferedOutputStream stream = null;
            try {
                // All writes go to this buffered stream; it must be closed on each exit path,
                // which the early returns and the catch block both do.
                stream = ExportWriter.openOutputStream(uri);
                // Credit line built from string resources plus the current year. The trailing
                // separators pad it to 23 cells, the width shared by the summary rows below.
                ExportWriter.writeLine(stream, SurveysFragment.this.N0().getString(R.string.genby) + " " + SurveysFragment.this.N0().getString(R.string.app_name) + " " + SurveysFragment.this.N0().getString(R.string.copyright, Calendar.getInstance().get(Calendar.YEAR) + "") + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                // Title row: the survey id in square brackets, followed by its label.
                ExportWriter.writeLine(stream, q1(R.string.survey_sc) + " [" + survey.getSurveyInfo().getId() + "] " + survey.getSurveyInfo().getLabel() + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                // Column heads for the summary row below. The eight labelled cells plus 15 empty
                // ones give 23 cells, e.g. 7 inner separators + 15 trailing = 22 separators.
                ExportWriter.writeLine(stream, q1(R.string.id_sc) + separator + q1(R.string.label_sc) + separator + q1(R.string.notes_sc) + separator + q1(R.string.subsurveys_sc) + separator + q1(R.string.entities_sc) + separator + q1(R.string.shapes_sc) + separator + q1(R.string.points_sc) + separator + q1(R.string.contours_areas_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                // Root summary row. It uses the deep or total counters (getSubsurveyCountDeep,
                // countEntities, countShapes, countPoints, countAreas), while the subsurvey rows
                // below use per-survey getters. Label and notes are not passed through csvCell
                // here.
                ExportWriter.writeLine(stream, survey.getSurveyInfo().getId() + separator + survey.getSurveyInfo().getLabel() + separator + survey.getSurveyInfo().getNotes() + separator + survey.getSubsurveyCountDeep() + separator + survey.countEntities() + separator + survey.countShapes() + separator + survey.countPoints() + separator + survey.countAreas() + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                // Counts the whole header block as a single progress step.
                publishProgress(++progress);

                // The subsurvey section, including its heading and blank lines, is skipped
                // entirely when the deep subsurvey count is zero.
                if (survey.getSubsurveyCountDeep() != 0) {
                    // The export polls the fragment before writing. When isExportInProgress
                    // reports true, the stream is closed and -2 is returned, leaving a partly
                    // written file.
                    if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(stream);
                        return -2;
                    }
                    // Blank lines surround the section title here; the other sections are written
                    // without them.
                    ExportWriter.writeLine(stream, "");
                    ExportWriter.writeLine(stream, q1(R.string.subsurveys_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    ExportWriter.writeLine(stream, "");
                    // Column heads start with the parent id, because subsurveys can be nested and
                    // each row must name the survey it hangs under.
                    ExportWriter.writeLine(stream, q1(R.string.parent_sc) + separator + q1(R.string.id_sc) + separator + q1(R.string.label_sc) + separator + q1(R.string.notes_sc) + separator + q1(R.string.subsurveys_sc) + separator + q1(R.string.entities_sc) + separator + q1(R.string.shapes_sc) + separator + q1(R.string.points_sc) + separator + q1(R.string.contours_areas_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    publishProgress(++progress);
                    // Appends one SubsurveyNode per subsurvey to the entries field; the rows below
                    // come out in the order this call produces.
                    survey.collectSubsurveyLinks(entries);

                    // The stop check runs once per subsurvey row, so a stop request takes effect
                    // within one row.
                    for (SubsurveyNode sub : entries) {
                        if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(stream);
                            return -2;
                        }
                        // The first cell is the parent id taken from the node, and the second is
                        // the subsurvey's own id. Its counts come from the subsurvey itself rather
                        // than the deep totals.
                        ExportWriter.writeLine(stream, sub.getParentId() + separator + sub.getSurvey().getSurveyInfo().getId() + separator + sub.getSurvey().getSurveyInfo().getLabel() + separator + sub.getSurvey().getSurveyInfo().getNotes() + separator + sub.getSurvey().getSubsurveyCount() + separator + sub.getSurvey().getEntityCount() + separator + sub.getSurvey().getShapeCount() + separator + sub.getSurvey().getPointCount() + separator + sub.getSurvey().getAreaCount() + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                        publishProgress(++progress);
                    }
                }
                // Gated by the total entity count; if only subsurveys hold entities, this sum is
                // still non-zero and the section is written.
                if (survey.countEntities() != 0) {
                    if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(stream);
                        return -2;
                    }
                    ExportWriter.writeLine(stream, q1(R.string.entities_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Eleven labelled columns, padded with trailing separators to match the other
                    // wide rows.
                    ExportWriter.writeLine(stream, q1(R.string.parent_sc) + separator + q1(R.string.id_sc) + separator + q1(R.string.label_sc) + separator + q1(R.string.notes_sc) + separator + q1(R.string.type_sc) + separator + q1(R.string.marker_sc) + separator + q1(R.string.marker_color_sc) + separator + q1(R.string.line_color_sc) + separator + q1(R.string.fill_color_sc) + separator + q1(R.string.shapes_sc) + separator + q1(R.string.points_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    publishProgress(++progress);

                    // Entities attached directly to the root survey come first.
                    for (SurveyEntity e : survey.getEntities()) {
                        if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.closeStream(stream);
                            return -2;
                        }
                        // The parent cell is a single space, which marks these as root entities.
                        // Label and notes pass through csvCell, so embedded commas or quotes in
                        // them stay inside one cell. Colours go through MapUtils.formatColor and
                        // the type through BitmapUtils.entityTypeName.
                        ExportWriter.writeLine(stream, " " + separator + e.getInfo().getId() + separator + csvCell(e.getInfo().getLabel()) + separator + csvCell(e.getInfo().getNotes()) + separator + BitmapUtils.entityTypeName(e.getInfo().getType()) + separator + e.getMarker() + separator + MapUtils.formatColor(e.getMarkerColor()) + separator + MapUtils.formatColor(e.getLineColor()) + separator + MapUtils.formatColor(e.getFillColor()) + separator + e.getShapeCount() + separator + e.getPointCount() + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                        publishProgress(++progress);
                    }
                    // Then the entities of every subsurvey, grouped by subsurvey in the order
                    // collectAllSubsurveys returns them.
                    for (Survey sub : survey.collectAllSubsurveys()) {
                        for (SurveyEntity e : sub.getEntities()) {
                            if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(stream);
                                return -2;
                            }
                            // Here the parent cell holds the subsurvey id instead of a blank, and
                            // label and notes are written as-is without csvCell.
                            ExportWriter.writeLine(stream, sub.getSurveyInfo().getId() + separator + e.getInfo().getId() + separator + e.getInfo().getLabel() + separator + e.getInfo().getNotes() + separator + BitmapUtils.entityTypeName(e.getInfo().getType()) + separator + e.getMarker() + separator + MapUtils.formatColor(e.getMarkerColor()) + separator + MapUtils.formatColor(e.getLineColor()) + separator + MapUtils.formatColor(e.getFillColor()) + separator + e.getShapeCount() + separator + e.getPointCount() + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                            publishProgress(++progress);
                        }
                    }
                }
                // Shape rows are grouped under the entity that owns them.
                if (survey.countShapes() != 0) {
                    if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(stream);
                        return -2;
                    }
                    ExportWriter.writeLine(stream, q1(R.string.shapes_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Column heads for the shape rows; the position column is filled from
                    // PointGroupItem.getPosition.
                    ExportWriter.writeLine(stream, q1(R.string.parent_sc) + separator + q1(R.string.id_sc) + separator + q1(R.string.label_sc) + separator + q1(R.string.notes_sc) + separator + q1(R.string.position_sc) + separator + q1(R.string.type_sc) + separator + q1(R.string.points_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    publishProgress(++progress);

                    // Root shapes are reached through the root survey's entities, and each row
                    // names its entity id as the parent.
                    for (SurveyEntity e : survey.getEntities()) {
                        for (PointGroupItem p : e.getShapes()) {
                            if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(stream);
                                return -2;
                            }
                            // A position of -1 is written as "-", and any other value is written
                            // as its number. Example: position 4 gives "4", -1 gives "-". The type
                            // name depends on both the info type and the shape type.
                            ExportWriter.writeLine(stream, "" + e.getInfo().getId() + separator + "" + p.getInfo().getId() + separator + p.getInfo().getLabel() + separator + p.getInfo().getNotes() + separator + ((p.getPosition() != -1) ? (p.getPosition() + "") : "-") + separator + BitmapUtils.shapeTypeName(p.getInfo().getType(), p.getShapeType()) + separator + "" + p.getPointCount() + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                            publishProgress(++progress);
                        }
                    }
                    // Shapes of subsurvey entities follow, with the same row layout as the root
                    // rows.
                    ArrayList<Survey> subs = survey.collectAllSubsurveys();
                    for (Survey s : subs) {
                        for (SurveyEntity e : s.getEntities()) {
                            for (PointGroupItem p : e.getShapes()) {
                                if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                    ExportWriter.closeStream(stream);
                                    return -2;
                                }
                                ExportWriter.writeLine(stream, "" + e.getInfo().getId() + separator + "" + p.getInfo().getId() + separator + p.getInfo().getLabel() + separator + p.getInfo().getNotes() + separator + ((p.getPosition() != -1) ? (p.getPosition() + "") : "-") + separator + BitmapUtils.shapeTypeName(p.getInfo().getType(), p.getShapeType()) + separator + "" + p.getPointCount() + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                                publishProgress(++progress);
                            }
                        }
                    }
                }
                // Point rows carry full coordinate and accuracy data.
                if (survey.countPoints() != 0) {
                    if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(stream);
                        return -2;
                    }
                    // Section title for the point rows below.
                    ExportWriter.writeLine(stream, q1(R.string.points_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Sub-header that places the WGS84 caption and the name of the datum chosen in
                    // settings above the coordinate column groups.
                    ExportWriter.writeLine(stream, separator + separator + separator + separator + separator + q1(R.string.cwgs84) + separator + separator + separator + MapUtils.getDatumName(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).datumCode) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Nineteen column heads with no padding: ids and text, position, lat/lon/alt,
                    // E/N/Z, height, DOP values, accuracies, measurement counts and timestamp.
                    ExportWriter.writeLine(stream, q1(R.string.parent_sc) + separator + q1(R.string.id_sc) + separator + q1(R.string.label_sc) + separator + q1(R.string.notes_sc) + separator + q1(R.string.position_sc) + separator + q1(R.string.lat) + separator + q1(R.string.lon) + separator + q1(R.string.alt) + separator + "E:" + separator + "N:" + separator + "Z:" + separator + q1(R.string.height) + separator + q1(R.string.hdop_sc) + separator + q1(R.string.vdop_sc) + separator + q1(R.string.haccuracy) + separator + q1(R.string.vaccuracy) + separator + q1(R.string.hmeas_sc) + separator + q1(R.string.vmeas_sc) + separator + q1(R.string.timestamp_sc));
                    publishProgress(++progress);

                    // Root points are taken from survey.getShapes() directly, not through entities
                    // as in the shape section, and each row names its shape id as parent.
                    for (PointGroupItem p : survey.getShapes()) {
                        for (ShapePoint readings : p.getPoints()) {
                            if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(stream);
                                return -2;
                            }
                            // Loads this reading into the shared converter; every format call in
                            // the next row reads from it, so this call must come first for each
                            // point.
                            converter.setPoint(SurveysFragment.getSettings(SurveysFragment.this).datumCode, readings.getData().getLabel(), readings.getData().getLatitude(), readings.getData().getLongitude(), readings.getData().getAltitude(), readings.getData().getHeight());
                            // The false flag goes to every converter formatter and to
                            // formatDistance for point rows. HDOP and VDOP use Locale.US with one
                            // decimal, so 0.84 becomes 0.8 with a dot that cannot clash with the
                            // comma separator. The timestamp is written as getTimestamp returns
                            // it, without dateFormat.
                            ExportWriter.writeLine(stream, "" + p.getInfo().getId() + separator + "" + readings.getData().getId() + separator + readings.getData().getLabel() + separator + readings.getData().getNotes() + separator + ((readings.getPosition() != -1) ? (readings.getPosition() + "") : "-") + separator + converter.formatLatitude(false) + separator + converter.formatLongitude(false) + separator + converter.formatAltitude(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, false) + separator + converter.formatEasting(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, false) + separator + converter.formatNorthing(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, false) + separator + converter.formatZ(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, false) + separator + converter.formatHeight(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, false) + separator + String.format(Locale.US, "%.1f", readings.getData().getHdop()) + separator + String.format(Locale.US, "%.1f", readings.getData().getVdop()) + separator + MapUtils.formatDistance(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, readings.getData().getHorizontalAccuracy(), 2, false) + separator + MapUtils.formatDistance(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, readings.getData().getVerticalAccuracy(), 2, false) + separator + "" + readings.getData().getHorizontalMeasurements() + separator + "" + readings.getData().getVerticalMeasurements() + separator + readings.getData().getTimestamp());
                            publishProgress(++progress);
                        }
                    }
                    // Subsurvey points are reached through subsurvey, entity, shape, then point,
                    // four loops deep, with one stop check per point.
                    ArrayList<Survey> subs = survey.collectAllSubsurveys();
                    for (Survey sub : subs) {
                        for (SurveyEntity e : sub.getEntities()) {
                            for (PointGroupItem p : e.getShapes()) {
                                for (ShapePoint readings : p.getPoints()) {
                                    if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                        ExportWriter.closeStream(stream);
                                        return -2;
                                    }
                                    converter.setPoint(SurveysFragment.getSettings(SurveysFragment.this).datumCode, readings.getData().getLabel(), readings.getData().getLatitude(), readings.getData().getLongitude(), readings.getData().getAltitude(), readings.getData().getHeight());
                                    ExportWriter.writeLine(stream, "" + p.getInfo().getId() + separator + "" + readings.getData().getId() + separator + readings.getData().getLabel() + separator + readings.getData().getNotes() + separator + ((readings.getPosition() != -1) ? (readings.getPosition() + "") : "-") + separator + converter.formatLatitude(false) + separator + converter.formatLongitude(false) + separator + converter.formatAltitude(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, false) + separator + converter.formatEasting(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, false) + separator + converter.formatNorthing(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, false) + separator + converter.formatZ(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, false) + separator + converter.formatHeight(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, false) + separator + String.format(Locale.US, "%.1f", readings.getData().getHdop()) + separator + String.format(Locale.US, "%.1f", readings.getData().getVdop()) + separator + MapUtils.formatDistance(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, readings.getData().getHorizontalAccuracy(), 2, false) + separator + MapUtils.formatDistance(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, readings.getData().getVerticalAccuracy(), 2, false) + separator + "" + readings.getData().getHorizontalMeasurements() + separator + "" + readings.getData().getVerticalMeasurements() + separator + readings.getData().getTimestamp());
                                    publishProgress(++progress);
                                }
                            }
                        }
                    }
                }
                // Area summary rows; these loops contain no stop check of their own, only the
                // single check before the title.
                if (survey.countAreas() != 0) {
                    if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.closeStream(stream);
                        return -2;
                    }
                    ExportWriter.writeLine(stream, q1(R.string.contours_areas_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Column heads for the area rows: the counts of readings, reference points,
                    // faces, contours and line points of each area.
                    ExportWriter.writeLine(stream, q1(R.string.parent_sc) + separator + q1(R.string.id_sc) + separator + q1(R.string.label_sc) + separator + q1(R.string.notes_sc) + separator + q1(R.string.units_sc) + separator + q1(R.string.step_sc) + separator + q1(R.string.readings_sc) + separator + q1(R.string.points_sc) + separator + q1(R.string.faces_sc) + separator + q1(R.string.contours_sc) + separator + q1(R.string.linepoints_sc) + separator + separator + separator + separator + separator + separator + separator + separator);
                    publishProgress(++progress);

                    // The parent cell is the root survey id for these rows.
                    for (SurveyPlan p : survey.getAreas()) {
                        // Units and step are read from the area's info; the counts come from the
                        // area itself.
                        ExportWriter.writeLine(stream, survey.getSurveyInfo().getId() + separator + p.getInfo().getId() + separator + p.getInfo().getLabel() + separator + p.getInfo().getNotes() + separator + p.getInfo().getUnits() + separator + p.getInfo().getStep() + separator + p.getReadingCount() + separator + p.getRefPointCount() + separator + p.getFaceCount() + separator + p.getContourCount() + separator + p.getLinePointCount() + separator + separator + separator + separator + separator + separator + separator + separator);
                        publishProgress(++progress);
                    }
                    // Areas of the subsurveys follow, each naming its own subsurvey id as parent.
                    ArrayList<Survey> subs = survey.collectAllSubsurveys();
                    for (Survey s : subs) {
                        for (SurveyPlan p : s.getAreas()) {
                            ExportWriter.writeLine(stream, s.getSurveyInfo().getId() + separator + p.getInfo().getId() + separator + p.getInfo().getLabel() + separator + p.getInfo().getNotes() + separator + p.getInfo().getUnits() + separator + p.getInfo().getStep() + separator + p.getReadingCount() + separator + p.getRefPointCount() + separator + p.getFaceCount() + separator + p.getContourCount() + separator + p.getLinePointCount() + separator + separator + separator + separator + separator + separator + separator + separator);
                            publishProgress(++progress);
                        }
                    }
                }
                // Readings, and the reference point section after them, are gated by sumAreaA on
                // the root survey rather than by a count of readings.
                if (survey.sumAreaA() != 0) {
                    ExportWriter.writeLine(stream, q1(R.string.readings_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Sub-header placing the WGS84 caption and the datum name from settings over
                    // the coordinate columns.
                    ExportWriter.writeLine(stream, separator + separator + q1(R.string.cwgs84) + separator + separator + separator + MapUtils.getDatumName(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).datumCode) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Readings have no label, notes or measurement counts, so the layout differs
                    // from the point rows: parent, point name, coordinates, DOPs, accuracies and
                    // the timestamp.
                    ExportWriter.writeLine(stream, q1(R.string.parent_sc) + separator + q1(R.string.point_sc) + separator + q1(R.string.lat) + separator + q1(R.string.lon) + separator + q1(R.string.alt) + separator + "E:" + separator + "N:" + separator + "Z:" + separator + q1(R.string.height) + separator + q1(R.string.hdop_sc) + separator + q1(R.string.vdop_sc) + separator + q1(R.string.haccuracy) + separator + q1(R.string.vaccuracy) + separator + q1(R.string.timestamp_sc) + separator + separator + separator + separator + separator);
                    for (SurveyPlan p : survey.getAreas()) {
                        // Index-based loop bounded by getReadingCount, reading each element
                        // through getReadings().get(i), so the count must not exceed that list's
                        // size.
                        for (int i = 0; i < p.getReadingCount(); i++) {
                            if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(stream);
                                return -2;
                            }
                            Reading r = p.getReadings().get(i);
                            // The reading id, converted to text, serves as the converter name; the
                            // next row writes it back through converter.getName().
                            converter.setPoint(SurveysFragment.getSettings(SurveysFragment.this).datumCode, "" + r.getId(), r.getLatitude(), r.getLongitude(), r.getAltitude(), r.getHeight());
                            // The true flag goes to every formatter here, unlike the point rows.
                            // The timestamp is treated as epoch milliseconds, wrapped in a Date
                            // and rendered with dateFormat.
                            ExportWriter.writeLine(stream, survey.getSurveyInfo().getId() + separator + converter.getName() + separator + converter.formatLatitude(true) + separator + converter.formatLongitude(true) + separator + converter.formatAltitude(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + converter.formatEasting(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatNorthing(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatZ(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatHeight(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + String.format(Locale.US, "%.1f", r.getHdop()) + separator + String.format(Locale.US, "%.1f", r.getVdop()) + separator + MapUtils.formatDistance(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, r.getHorizontalAccuracy(), 2, true) + separator + MapUtils.formatDistance(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, r.getVerticalAccuracy(), 2, true) + separator + dateFormat.format(new Date(r.getTimestamp())) + separator + separator + separator + separator + separator);
                            publishProgress(++progress);
                        }
                    }
                    // Readings of subsurvey areas follow, naming the subsurvey id as parent.
                    ArrayList<Survey> subs = survey.collectAllSubsurveys();
                    for (Survey s : subs) {
                        for (SurveyPlan p : s.getAreas()) {
                            for (int i = 0; i < p.getReadingCount(); i++) {
                                if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                    ExportWriter.closeStream(stream);
                                    return -2;
                                }
                                Reading r = p.getReadings().get(i);
                                converter.setPoint(SurveysFragment.getSettings(SurveysFragment.this).datumCode, "" + r.getId(), r.getLatitude(), r.getLongitude(), r.getAltitude(), r.getHeight());
                                ExportWriter.writeLine(stream, s.getSurveyInfo().getId() + separator + converter.getName() + separator + converter.formatLatitude(true) + separator + converter.formatLongitude(true) + separator + converter.formatAltitude(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + converter.formatEasting(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatNorthing(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatZ(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatHeight(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + String.format(Locale.US, "%.1f", r.getHdop()) + separator + String.format(Locale.US, "%.1f", r.getVdop()) + separator + MapUtils.formatDistance(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, r.getHorizontalAccuracy(), 2, true) + separator + MapUtils.formatDistance(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, r.getVerticalAccuracy(), 2, true) + separator + dateFormat.format(new Date(r.getTimestamp())) + separator + separator + separator + separator + separator);
                                publishProgress(++progress);
                            }
                        }
                    }
                }
                // The same sumAreaA test gates the reference points, so they appear exactly when
                // the readings section above does.
                if (survey.sumAreaA() != 0) {
                    ExportWriter.writeLine(stream, q1(R.string.refpoints_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    ExportWriter.writeLine(stream, " " + separator + separator + q1(R.string.cwgs84) + separator + separator + separator + MapUtils.getDatumName(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).datumCode) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Same coordinate layout as the readings, but without a timestamp column, so
                    // the header ends in padding.
                    ExportWriter.writeLine(stream, q1(R.string.parent_sc) + separator + q1(R.string.point_sc) + separator + q1(R.string.lat) + separator + q1(R.string.lon) + separator + q1(R.string.alt) + separator + "E:" + separator + "N:" + separator + "Z:" + separator + q1(R.string.height) + separator + q1(R.string.hdop_sc) + separator + q1(R.string.vdop_sc) + separator + q1(R.string.haccuracy) + separator + q1(R.string.vaccuracy) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    for (SurveyPlan p : survey.getAreas()) {
                        // Bounded by getRefPointCount and read through getRefPoints().get(i).
                        for (int i = 0; i < p.getRefPointCount(); i++) {
                            if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(stream);
                                return -2;
                            }
                            ReferencePoint r = p.getRefPoints().get(i);
                            converter.setPoint(SurveysFragment.getSettings(SurveysFragment.this).datumCode, "" + r.getId(), r.getLatitude(), r.getLongitude(), r.getAltitude(), r.getHeight());
                            // Row mirrors the reading row minus the timestamp; the trailing
                            // separators keep the column count equal to its header.
                            ExportWriter.writeLine(stream, survey.getSurveyInfo().getId() + separator + converter.getName() + separator + converter.formatLatitude(true) + separator + converter.formatLongitude(true) + separator + converter.formatAltitude(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + converter.formatEasting(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatNorthing(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatZ(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatHeight(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + String.format(Locale.US, "%.1f", r.getHdop()) + separator + String.format(Locale.US, "%.1f", r.getVdop()) + separator + MapUtils.formatDistance(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, r.getHorizontalAccuracy(), 2, true) + separator + MapUtils.formatDistance(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, r.getVerticalAccuracy(), 2, true) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                            publishProgress(++progress);
                        }
                    }
                    // Reference points of subsurvey areas follow, naming the subsurvey id as
                    // parent.
                    ArrayList<Survey> subs = survey.collectAllSubsurveys();
                    for (Survey s : subs) {
                        for (SurveyPlan p : s.getAreas()) {
                            for (int i = 0; i < p.getRefPointCount(); i++) {
                                if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                    ExportWriter.closeStream(stream);
                                    return -2;
                                }
                                ReferencePoint r = p.getRefPoints().get(i);
                                converter.setPoint(SurveysFragment.getSettings(SurveysFragment.this).datumCode, "" + r.getId(), r.getLatitude(), r.getLongitude(), r.getAltitude(), r.getHeight());
                                ExportWriter.writeLine(stream, s.getSurveyInfo().getId() + separator + converter.getName() + separator + converter.formatLatitude(true) + separator + converter.formatLongitude(true) + separator + converter.formatAltitude(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + converter.formatEasting(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatNorthing(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatZ(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatHeight(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + String.format(Locale.US, "%.1f", r.getHdop()) + separator + String.format(Locale.US, "%.1f", r.getVdop()) + separator + MapUtils.formatDistance(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, r.getHorizontalAccuracy(), 2, true) + separator + MapUtils.formatDistance(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, r.getVerticalAccuracy(), 2, true) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                                publishProgress(++progress);
                            }
                        }
                    }
                }
                // Faces and contours are both gated by sumAreaY, so neither appears unless that
                // sum is non-zero.
                if (survey.sumAreaY() != 0) {
                    ExportWriter.writeLine(stream, q1(R.string.faces_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    ExportWriter.writeLine(stream, separator + separator + q1(R.string.cwgs84) + separator + separator + separator + MapUtils.getDatumName(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).datumCode) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Parent and face id, followed by three identical seven-column groups, one per
                    // vertex, for 23 cells in all.
                    ExportWriter.writeLine(stream, q1(R.string.parent_sc) + separator + q1(R.string.face_sc) + separator + q1(R.string.lat) + separator + q1(R.string.lon) + separator + q1(R.string.alt) + separator + "E:" + separator + "N:" + separator + "Z:" + separator + q1(R.string.height) + separator + q1(R.string.lat) + separator + q1(R.string.lon) + separator + q1(R.string.alt) + separator + "E:" + separator + "N:" + separator + "Z:" + separator + q1(R.string.height) + separator + q1(R.string.lat) + separator + q1(R.string.lon) + separator + q1(R.string.alt) + separator + "E:" + separator + "N:" + separator + "Z:" + separator + q1(R.string.height));
                    for (SurveyPlan p : survey.getAreas()) {
                        for (int i = 0; i < p.getFaceCount(); i++) {
                            if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(stream);
                                return -2;
                            }
                            // The three setPoint calls must all run before the row is built, since
                            // the row reads all three converters together.
                            Face f = p.getFaces().get(i);
                            // Altitude is passed as Double.NaN for every vertex; only latitude,
                            // longitude and height come from the face.
                            converter.setPoint(SurveysFragment.getSettings(SurveysFragment.this).datumCode, "" + f.getId(), f.getLatitude1(), f.getLongitude1(), Double.NaN, f.getHeight1());
                            areaPlacemarks.setPoint(SurveysFragment.getSettings(SurveysFragment.this).datumCode, "" + f.getId(), f.getLatitude2(), f.getLongitude2(), Double.NaN, f.getHeight2());
                            bearingConverter.setPoint(SurveysFragment.getSettings(SurveysFragment.this).datumCode, "" + f.getId(), f.getLatitude3(), f.getLongitude3(), Double.NaN, f.getHeight3());
                            // Unlike readings, the parent cell here is the area id. The face name
                            // comes from converter.getName(), which holds the face id given to
                            // setPoint just above.
                            ExportWriter.writeLine(stream, p.getInfo().getId() + separator + converter.getName() + separator + converter.formatLatitude(true) + separator + converter.formatLongitude(true) + separator + converter.formatAltitude(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + converter.formatEasting(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatNorthing(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatZ(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatHeight(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + areaPlacemarks.formatLatitude(true) + separator + areaPlacemarks.formatLongitude(true) + separator + areaPlacemarks.formatAltitude(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + areaPlacemarks.formatEasting(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + areaPlacemarks.formatNorthing(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + areaPlacemarks.formatZ(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + areaPlacemarks.formatHeight(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + bearingConverter.formatLatitude(true) + separator + bearingConverter.formatLongitude(true) + separator + bearingConverter.formatAltitude(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + bearingConverter.formatEasting(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + bearingConverter.formatNorthing(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + bearingConverter.formatZ(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + bearingConverter.formatHeight(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true));
                            publishProgress(++progress);
                        }
                    }
                    // Faces of subsurvey areas follow with the same layout; the parent is still
                    // the area id, not the subsurvey id.
                    ArrayList<Survey> subs = survey.collectAllSubsurveys();
                    for (Survey s : subs) {
                        for (SurveyPlan p : s.getAreas()) {
                            for (int i = 0; i < p.getFaceCount(); i++) {
                                if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                    ExportWriter.closeStream(stream);
                                    return -2;
                                }
                                Face f = p.getFaces().get(i);
                                converter.setPoint(SurveysFragment.getSettings(SurveysFragment.this).datumCode, "" + f.getId(), f.getLatitude1(), f.getLongitude1(), Double.NaN, f.getHeight1());
                                areaPlacemarks.setPoint(SurveysFragment.getSettings(SurveysFragment.this).datumCode, "" + f.getId(), f.getLatitude2(), f.getLongitude2(), Double.NaN, f.getHeight2());
                                bearingConverter.setPoint(SurveysFragment.getSettings(SurveysFragment.this).datumCode, "" + f.getId(), f.getLatitude3(), f.getLongitude3(), Double.NaN, f.getHeight3());
                                ExportWriter.writeLine(stream, p.getInfo().getId() + separator + converter.getName() + separator + converter.formatLatitude(true) + separator + converter.formatLongitude(true) + separator + converter.formatAltitude(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + converter.formatEasting(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatNorthing(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatZ(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatHeight(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + areaPlacemarks.formatLatitude(true) + separator + areaPlacemarks.formatLongitude(true) + separator + areaPlacemarks.formatAltitude(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + areaPlacemarks.formatEasting(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + areaPlacemarks.formatNorthing(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + areaPlacemarks.formatZ(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + areaPlacemarks.formatHeight(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + bearingConverter.formatLatitude(true) + separator + bearingConverter.formatLongitude(true) + separator + bearingConverter.formatAltitude(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + bearingConverter.formatEasting(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + bearingConverter.formatNorthing(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + bearingConverter.formatZ(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + bearingConverter.formatHeight(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true));
                                publishProgress(++progress);
                            }
                        }
                    }
                    // The contour title is written inside the sumAreaY block, straight after the
                    // faces, so contours never appear without the faces section.
                    ExportWriter.writeLine(stream, q1(R.string.contours_sc) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Sub-header placing the WGS84 caption and the settings datum name over the
                    // coordinate columns.
                    ExportWriter.writeLine(stream, separator + separator + separator + q1(R.string.cwgs84) + separator + separator + separator + MapUtils.getDatumName(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).datumCode) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    //contours
                    ExportWriter.writeLine(stream, q1(R.string.survey_sc) + separator + q1(R.string.area_sc) + separator + q1(R.string.contour_sc) + separator + q1(R.string.lat) + separator + q1(R.string.lon) + separator + q1(R.string.alt) + separator + "E:" + separator + "N:" + separator + "Z:" + separator + q1(R.string.height) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                    // Root areas first; each contour's points become one row apiece.
                    for (SurveyPlan p : survey.getAreas()) {
                        // The stop check runs once per contour, not per point, so a contour with
                        // many points is written in full before the next check.
                        for (int i = 0; i < p.getContourCount(); i++) {
                            if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.closeStream(stream);
                                return -2;
                            }
                            Contour2 con = p.getContours().get(i);
                            for (ContourPoint spt : con.getPoints()) {
                                // The label joins the contour index within its area with the level
                                // elevation in brackets, formatted in the area's own unit code
                                // rather than the settings unit. Example: index 2 gives "2(" +
                                // formatted elevation + ")". Altitude is NaN and the elevation is
                                // passed as height.
                                converter.setPoint(SurveysFragment.getSettings(SurveysFragment.this).datumCode, "" + i + "(" + MapUtils.formatDistance(SurveysFragment.this.N0(), p.getInfo().getUnitCode(), con.getLevel().getElevation(), 2, false) + ")", spt.getLocation().getLatitude(), spt.getLocation().getLongitude(), Double.NaN, con.getLevel().getElevation());
                                // The height column is formatted with the area's unit code, while
                                // altitude and projected coordinates use the settings.
                                ExportWriter.writeLine(stream, survey.getSurveyInfo().getId() + separator + p.getInfo().getId() + separator + i + "(" + MapUtils.formatDistance(SurveysFragment.this.N0(), p.getInfo().getUnitCode(), con.getLevel().getElevation(), 2, false) + ")" + separator + converter.formatLatitude(true) + separator + converter.formatLongitude(true) + separator + converter.formatAltitude(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + converter.formatEasting(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatNorthing(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatZ(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatHeight(SurveysFragment.this.N0(), p.getInfo().getUnitCode(), true) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                                publishProgress(++progress);
                            }
                        }
                    }
                    // Contours of subsurvey areas follow, with the subsurvey id in the survey
                    // column.
                    for (Survey s : survey.collectAllSubsurveys()) {
                        for (SurveyPlan p : s.getAreas()) {
                            for (int i = 0; i < p.getContourCount(); i++) {
                                if (SurveysFragment.isExportInProgress(SurveysFragment.this)) {
                                    ExportWriter.closeStream(stream);
                                    return -2;
                                }
                                Contour2 con = p.getContours().get(i);
                                for (ContourPoint spt : con.getPoints()) {
                                    converter.setPoint(SurveysFragment.getSettings(SurveysFragment.this).datumCode, "" + i + "(" + MapUtils.formatDistance(SurveysFragment.this.N0(), p.getInfo().getUnitCode(), con.getLevel().getElevation(), 2, false) + ")", spt.getLocation().getLatitude(), spt.getLocation().getLongitude(), Double.NaN, con.getLevel().getElevation());
                                    ExportWriter.writeLine(stream, s.getSurveyInfo().getId() + separator + p.getInfo().getId() + separator + i + "(" + MapUtils.formatDistance(SurveysFragment.this.N0(), p.getInfo().getUnitCode(), con.getLevel().getElevation(), 2, false) + ")" + separator + converter.formatLatitude(true) + separator + converter.formatLongitude(true) + separator + converter.formatAltitude(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).distanceUnit, true) + separator + converter.formatEasting(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatNorthing(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatZ(SurveysFragment.this.N0(), SurveysFragment.getSettings(SurveysFragment.this).coordinateFormat, true) + separator + converter.formatHeight(SurveysFragment.this.N0(), p.getInfo().getUnitCode(), true) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);
                                    publishProgress(++progress);
                                }
                            }
                        }
                    }
                }
                // Normal completion: the stream is closed before returning 0, so the buffered rows
                // are flushed.
                ExportWriter.closeStream(stream);
                return 0;
            } catch (IOException e) {
                // The log line carries the exception message so a failed write can be traced.
                Log.e("MobileTopographerGIS", "SurveysFragment.do_export_AT.exportCSV(): " + e.getMessage());
                // Closes the stream directly, and a second failure while closing is ignored so
                // that -1 is still returned.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
                return -1;
            }
        }
    }
}
