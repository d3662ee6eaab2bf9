/*
 * SurveysFragment holds an inner ExportTask that writes a survey and the data nested under it as
 * pipe-delimited, fixed-width text tables. The tables cover subsurveys, entities, shapes, points,
 * areas, readings, reference points, faces and contours. ExportTask is a raw AsyncTask:
 * onPreExecute sizes the progress bar from the survey's counts, doInBackground hands the Uri array
 * to doExport, and onPostExecute and onProgressUpdate forward to onExportFinished and
 * onProgressChanged. exportSHP builds each table in two passes over the same data, first widening
 * a col array to the longest cell, then writing padded header, separator and data rows. The task
 * fields share state across all tables: the FullPoint converters, the date formatter, the progress
 * counter and the entries list.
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
 * The fragment implements the listener interfaces of the dialog fragments it works with, so it can
 * be handed to them as their callback target. The export code below relies on the fragment in
 * several ways: getString, getView and getSettings are called on it. It is also passed as
 * SurveysFragment.this to the cancellation, UI-state and result helpers.
 */
public class SurveysFragment extends Fragment implements CreateSurveyFragment.SurveyCreateListener, DeleteSurveyFragment.DeleteConfirmListener,
        EditSurveyFragment.SurveyEditListener, AddSubsurveyFragment.SubsurveyAddListener, RemoveObjectFragment.ObjectRemoveListener,
        AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, ChooseParentDialogFragment.ParentChooseListener, ExportFileTypeFragment.ExportListener {

    /**
     * Status codes returned by exportSHP and boxed into the AsyncTask result. They reach
     * onExportFinished as an Integer, which forwards them to handleExportResult. The three values
     * are distinct (0, -1, -2), so a caller can tell a completed export, an IOException and a
     * cancellation apart.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = -1;
    /**
     * Returned from each cancellation check in exportSHP. In every one of those checks,
     * ExportWriter.close(os) is called before this value is returned, so a cancelled export does
     * not leave the stream open.
     */
    private static final int RESULT_CANCELLED = -2;

    public int selectedSurvey = 0;

    /**
     * Callbacks carrying a survey id and the view that was touched: one each for click, long click
     * and menu click, plus a no-argument notification when the survey list changes.
     */
    public interface SurveyActionListener {
        void onSurveyClick(long surveyID, View view);
        void onSurveyLongClick(long surveyID, View view);
        void onSurveyMenuClick(long surveyID, View view);
        void onListChanged();
    }

    /**
     * Inner, non-static AsyncTask, so it can call the enclosing fragment's getString, getView and
     * helper methods through SurveysFragment.this. It is used as a raw type, so the
     * doInBackground, onPostExecute and onProgressUpdate overrides take Object and Object[] and
     * cast to Uri[] and Integer. The fields below must be set on the instance before execute is
     * called. In particular, survey and exportType are read by onPreExecute on the UI thread and
     * by exportSHP on the worker thread.
     */
    public class ExportTask extends AsyncTask {

        /**
         * exportSHP takes a Uri parameter of the same name, which shadows this field inside that
         * method. Within exportSHP, only the argument is used to open the stream.
         */
        public Uri fileUri;
        /**
         * Looked up from the fragment's view in onPreExecute. It stays null when there is no view
         * or the id is not found. onProgressChanged checks for null before each update, so a
         * missing bar only disables progress display.
         */
        public ProgressBar progressBar;
        /**
         * Picks the formula for the progress bar maximum in onPreExecute. Values 1 and 2 count
         * section headers as well as items; values 3 through 6 count items only. Any other value
         * leaves the bar's maximum untouched. exportSHP does not read this field.
         */
        public int exportType = 1;
        public int itemCounter = 0;
        /**
         * Running counter incremented before every publishProgress call in exportSHP. Each header
         * block and each data row add one. It is also used to set the bar's starting position in
         * onPreExecute. It is never reset in this class, so a task instance is meant for one
         * export.
         */
        public int progress = 0;

        // coordinate converters
        public FullPoint globConverter = new FullPoint();
        /**
         * Second of the three reusable converters, used only by the faces table to hold the second
         * vertex of each Face. globConverter holds the first vertex and globEndBearing the third.
         * All three are reloaded with setGeodeticDefault before each face is measured or written.
         */
        public FullPoint globEndPlacemarks = new FullPoint();
        /**
         * Third-vertex converter for the faces table. Its formatted strings fill cols 16 to 22 of
         * each face row, after the first vertex (globConverter, cols 2 to 8) and the second vertex
         * (globEndPlacemarks, cols 9 to 15).
         */
        public FullPoint globEndBearing = new FullPoint();
        /**
         * Created without a Locale, so the month abbreviation follows the device default locale.
         * That is why timestamp widths are measured from the formatted text instead of being
         * fixed. With a three-letter month the pattern yields 24 characters: 2+1+3+1+4+1+12.
         */
        public SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");
        /**
         * List handed to survey.setSubsurveyLinks before the subsurvey rows are written. The row
         * loop then reads its SubsurveyNode items for the parent id and the nested Survey. It is a
         * task field, so a second call on the same task would start with whatever the first left
         * in it.
         */
        public ArrayList<SubsurveyNode> entries = new ArrayList<>();
        /**
         * The survey being exported. It must be non-null before execute: onPreExecute calls its
         * count methods to size the progress bar, and exportSHP reads from it throughout.
         */
        public Survey survey;

        /**
         * Writes the whole survey report to fileUri and returns RESULT_OK, RESULT_ERROR or
         * RESULT_CANCELLED. The steps run in a fixed order: open the stream, write the header,
         * write the survey summary table. After that, each non-empty section is written in turn:
         * subsurveys, entities, shapes, points, areas, readings, reference points, then faces
         * followed by contours. A section whose count is zero is skipped entirely. It calls
         * getString and getSettings on the fragment, so the fragment must stay attached while this
         * runs on the worker thread.
         */
        public final int exportSHP(Uri fileUri){
            BufferedOutputStream os = null;

            try {
                // os stays null until openStream returns. The catch block tests for null before
                // closing, so a failure inside openStream itself does not trigger a second error.
                os = ExportWriter.openStream(fileUri);

                ExportWriter.writeHeader(os);

                // Cancellation pattern repeated throughout. Whenever isExportInProgress returns
                // true for this fragment, the stream is closed and RESULT_CANCELLED is returned at
                // once. Rows written so far stay in the output, so a cancelled file holds a prefix
                // of the report.
                if(isExportInProgress(SurveysFragment.this)){
                    ExportWriter.close(os);
                    return RESULT_CANCELLED;
                }

                // blank line for align
                ExportWriter.writeLine(os, "");

                // survey heading
                ExportWriter.writeLine(os, getString(R.string.survey_sc) + " [" + survey.getSurveyInfo().getId() + "] " + survey.getSurveyInfo().getLabel());

                // blank line for align
                ExportWriter.writeLine(os, "");

                if(isExportInProgress(SurveysFragment.this)){
                    ExportWriter.close(os);
                    return RESULT_CANCELLED;
                }

                // Width of each summary column is the longer of its heading and its single value.
                // For example, a heading of 2 characters and a survey id of 1234 give a width of
                // 4. Every width must be at least 1, because the %-Ns and %0Nd patterns built from
                // it need a positive width to be valid format specifiers.
                int[] col = new int[]{
                        Math.max(getString(R.string.id_sc).length(), ("" + survey.getSurveyInfo().getId()).length()),
                        Math.max(getString(R.string.label_sc).length(), survey.getSurveyInfo().getLabel().length()),
                        Math.max(getString(R.string.notes_sc).length(), survey.getSurveyInfo().getNotes().length()),
                        Math.max(getString(R.string.subsurveys_sc).length(), ("" + survey.countSubsurveysDeep()).length()),
                        Math.max(getString(R.string.entities_sc).length(), ("" + survey.countEntities()).length()),
                        Math.max(getString(R.string.shapes_sc).length(), ("" + survey.countShapes()).length()),
                        Math.max(getString(R.string.points_sc).length(), ("" + survey.countPoints()).length()),
                        Math.max(getString(R.string.contours_areas_sc).length(), ("" + survey.countAreas()).length())
                };

                // Heading row. %-Ns left-aligns each heading and pads it with spaces to the column
                // width; for instance "%-4s" turns "ID" into "ID  ". Every cell is wrapped in "|",
                // so a row with n columns has n+1 pipes.
                ExportWriter.writeLine(os,
                        "|" + String.format("%-" + col[0] + "s", getString(R.string.id_sc)) + "|"
                                + String.format("%-" + col[1] + "s", getString(R.string.label_sc)) + "|"
                                + String.format("%-" + col[2] + "s", getString(R.string.notes_sc)) + "|"
                                + String.format("%-" + col[3] + "s", getString(R.string.subsurveys_sc)) + "|"
                                + String.format("%-" + col[4] + "s", getString(R.string.entities_sc)) + "|"
                                + String.format("%-" + col[5] + "s", getString(R.string.shapes_sc)) + "|"
                                + String.format("%-" + col[6] + "s", getString(R.string.points_sc)) + "|"
                                + String.format("%-" + col[7] + "s", getString(R.string.contours_areas_sc))
                                + "|"
                );
                // Separator row built by formatting zero with zero padding to the column width and
                // swapping each "0" for "-". For example, "%04d" gives "0000", which becomes
                // "----". This gives a dash run exactly as wide as the column without a loop.
                ExportWriter.writeLine(os,
                        "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                                + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                                + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                                + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                                + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                                + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                                + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                                + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                );
                // main survey info table entries
                ExportWriter.writeLine(os, "|"
                        + String.format("%" + col[0] + "s", "" + survey.getSurveyInfo().getId()) + "|"
                        + String.format("%-" + col[1] + "s", survey.getSurveyInfo().getLabel()) + "|"
                        + String.format("%-" + col[2] + "s", survey.getSurveyInfo().getNotes()) + "|"
                        + String.format("%" + col[3] + "s", "" + survey.countSubsurveysDeep()) + "|"
                        + String.format("%" + col[4] + "s", "" + survey.countEntities()) + "|"
                        + String.format("%" + col[5] + "s", "" + survey.countShapes()) + "|"
                        + String.format("%" + col[6] + "s", "" + survey.countPoints()) + "|"
                        + String.format("%" + col[7] + "s", "" + survey.countAreas()) + "|"
                );
                // First progress step, covering the summary table. The explicit Integer[] array is
                // passed through publishProgress unchanged, which is what lets onProgressUpdate
                // cast its Object[] argument back to Integer[].
                publishProgress(new Integer[]{++progress});

                // subsurveys table
                if(survey.countSubsurveys() != 0) {
                    if(isExportInProgress(SurveysFragment.this)){
                        ExportWriter.close(os);
                        return RESULT_CANCELLED;
                    }

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // subsurveys heading
                    ExportWriter.writeLine(os, "" + getString(R.string.subsurveys_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // Widths for the subsurvey table start from the heading lengths. Only col[0]
                    // is also widened by the root survey's id, because that id can appear as a
                    // parent in the rows below.
                    col = new int[]{
                            Math.max(getString(R.string.parent_sc).length(), ("" + survey.getSurveyInfo().getId()).length()),
                            getString(R.string.id_sc).length(),
                            getString(R.string.label_sc).length(),
                            getString(R.string.notes_sc).length(),
                            getString(R.string.subsurveys_sc).length(),
                            getString(R.string.entities_sc).length(),
                            getString(R.string.shapes_sc).length(),
                            getString(R.string.points_sc).length(),
                            getString(R.string.contours_areas_sc).length()
                    };

                    // Width pass over the survey's subsurvey list, widening each column to its
                    // longest value. The counts measured here are each subsurvey's direct
                    // subsurveys and its own entities, shapes, points and areas, matching the
                    // values the row loop writes.
                    for (Survey sub : (ArrayList<Survey>) survey.getSubsurveysList()) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.close(os);
                            return RESULT_CANCELLED;
                        }

                        col[0] = Math.max(col[0], ("" + sub.getSurveyInfo().getId()).length());
                        col[1] = Math.max(col[1], ("" + sub.getSurveyInfo().getId()).length());
                        col[2] = Math.max(col[2], sub.getSurveyInfo().getLabel().length());
                        col[3] = Math.max(col[3], sub.getSurveyInfo().getNotes().length());
                        col[4] = Math.max(col[4], ("" + sub.countSubsurveys()).length());
                        col[5] = Math.max(col[5], ("" + sub.countOwnEntities()).length());
                        col[6] = Math.max(col[6], ("" + sub.countOwnShapes()).length());
                        col[7] = Math.max(col[7], ("" + sub.countOwnPoints()).length());
                        col[8] = Math.max(col[8], ("" + sub.countOwnAreas()).length());
                    }

                    // Heading row for the subsurvey table, padded to the widths measured above. It
                    // has nine columns, so the separator row below must also have nine dash cells
                    // for the pipes to line up.
                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.parent_sc)) + "|"
                                    + String.format("%-" + col[1] + "s", getString(R.string.id_sc)) + "|"
                                    + String.format("%-" + col[2] + "s", getString(R.string.label_sc)) + "|"
                                    + String.format("%-" + col[3] + "s", getString(R.string.notes_sc)) + "|"
                                    + String.format("%-" + col[4] + "s", getString(R.string.subsurveys_sc)) + "|"
                                    + String.format("%-" + col[5] + "s", getString(R.string.entities_sc)) + "|"
                                    + String.format("%-" + col[6] + "s", getString(R.string.shapes_sc)) + "|"
                                    + String.format("%-" + col[7] + "s", getString(R.string.points_sc)) + "|"
                                    + String.format("%-" + col[8] + "s", getString(R.string.contours_areas_sc))
                                    + "|"
                    );
                    ExportWriter.writeLine(os,
                            "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|"
                    );
                    // One progress step for the subsurvey table header. The rows below add one
                    // more step each.
                    publishProgress(new Integer[]{++progress});

                    // write data rows
                    survey.setSubsurveyLinks(entries); // get recursive list
                    // Rows come from entries after setSubsurveyLinks has filled it. Each node
                    // gives the parent id for the first column and the nested Survey for the rest.
                    // Numeric cells use %Ns (right-aligned) and text cells use %-Ns
                    // (left-aligned).
                    for (SubsurveyNode s : entries) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.close(os);
                            return RESULT_CANCELLED;
                        }

                        ExportWriter.writeLine(os, "|"
                                + String.format("%" + col[0] + "s", "" + s.getParentId()) + "|"
                                + String.format("%" + col[1] + "s", "" + s.getSurvey().getSurveyInfo().getId()) + "|"
                                + String.format("%-" + col[2] + "s", s.getSurvey().getSurveyInfo().getLabel()) + "|"
                                + String.format("%-" + col[3] + "s", s.getSurvey().getSurveyInfo().getNotes()) + "|"
                                + String.format("%" + col[4] + "s", "" + s.getSurvey().countSubsurveys()) + "|"
                                + String.format("%" + col[5] + "s", "" + s.getSurvey().countOwnEntities()) + "|"
                                + String.format("%" + col[6] + "s", "" + s.getSurvey().countOwnShapes()) + "|"
                                + String.format("%" + col[7] + "s", "" + s.getSurvey().countOwnPoints()) + "|"
                                + String.format("%" + col[8] + "s", "" + s.getSurvey().countOwnAreas()) + "|"
                        );
                        // One progress step per subsurvey row written.
                        publishProgress(new Integer[]{++progress});
                    }
                }

                // entities table
                if(survey.countEntities() != 0) {
                    if (isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.close(os);
                        return RESULT_CANCELLED;
                    }

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // entities heading
                    ExportWriter.writeLine(os, "" + getString(R.string.entities_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // Entity table widths start from the eleven heading lengths. col[0] is the
                    // parent column; rows for the survey's own entities leave it blank, and rows
                    // for subsurvey entities fill it with the subsurvey id.
                    col = new int[]{
                            getString(R.string.parent_sc).length(),
                            getString(R.string.id_sc).length(),
                            getString(R.string.label_sc).length(),
                            getString(R.string.notes_sc).length(),
                            getString(R.string.type_sc).length(),
                            getString(R.string.marker_sc).length(),
                            getString(R.string.marker_color_sc).length(),
                            getString(R.string.line_color_sc).length(),
                            getString(R.string.fill_color_sc).length(),
                            getString(R.string.shapes_sc).length(),
                            getString(R.string.points_sc).length()
                    };

                    // Widens only the parent column, using the ids of the subsurveys whose
                    // entities are listed later. The cancellation check runs after each widening
                    // step.
                    for (Survey sub : (ArrayList<Survey>) survey.getSubsurveysList()) {
                        col[0] = Math.max(col[0], ("" + sub.getSurveyInfo().getId()).length());

                        if(isExportInProgress(SurveysFragment.this)){
                            ExportWriter.close(os);
                            return RESULT_CANCELLED;
                        }
                    }

                    // collectAllEntities supplies every entity that will appear in the rows. All
                    // value columns are sized from it, so the width pass and the write pass must
                    // cover the same entities or the cells will not line up.
                    for (SurveyEntity ent : (ArrayList<SurveyEntity>) survey.collectAllEntities()) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.close(os);
                            return RESULT_CANCELLED;
                        }

                        col[1] = Math.max(col[1], ("" + ent.getInfo().getId()).length());
                        col[2] = Math.max(col[2], ent.getInfo().getName().length());
                        col[3] = Math.max(col[3], ent.getInfo().getComment().length());
                        col[4] = Math.max(col[4], BitmapUtils.getEntityTypeName(ent.getInfo().getType()).length());
                        // A marker value of -1 is shown as "-", and the width is measured on that
                        // same substitute. For example, a marker of 12 needs width 2, while -1
                        // needs only 1.
                        col[5] = Math.max(col[5], (ent.getMarker() != -1 ? "" + ent.getMarker() : "-").length());
                        // Colours are measured through MapUtils.formatColor, the same call used
                        // when writing. The column therefore fits whatever text that method
                        // produces.
                        col[6] = Math.max(col[6], MapUtils.formatColor(ent.getMarkerColor()).length());
                        col[7] = Math.max(col[7], MapUtils.formatColor(ent.getLineColor()).length());
                        col[8] = Math.max(col[8], MapUtils.formatColor(ent.getFillColor()).length());
                        col[9] = Math.max(col[9], ("" + ent.countShapes()).length());
                        col[10] = Math.max(col[10], ("" + ent.countPoints()).length());
                    }

                    // Entity heading row with eleven cells. The separator row that follows uses
                    // the same widths, so changing a width changes both rows alike.
                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.parent_sc)) + "|"
                                    + String.format("%-" + col[1] + "s", getString(R.string.id_sc)) + "|"
                                    + String.format("%-" + col[2] + "s", getString(R.string.label_sc)) + "|"
                                    + String.format("%-" + col[3] + "s", getString(R.string.notes_sc)) + "|"
                                    + String.format("%-" + col[4] + "s", getString(R.string.type_sc)) + "|"
                                    + String.format("%-" + col[5] + "s", getString(R.string.marker_sc)) + "|"
                                    + String.format("%-" + col[6] + "s", getString(R.string.marker_color_sc)) + "|"
                                    + String.format("%-" + col[7] + "s", getString(R.string.line_color_sc)) + "|"
                                    + String.format("%-" + col[8] + "s", getString(R.string.fill_color_sc)) + "|"
                                    + String.format("%-" + col[9] + "s", getString(R.string.shapes_sc)) + "|"
                                    + String.format("%-" + col[10] + "s", getString(R.string.points_sc)) + "|"
                    );
                    ExportWriter.writeLine(os,
                            "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[9] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[10] + "d", 0).replace("0", "-") + "|"
                    );
                    publishProgress(new Integer[]{++progress});

                    // write data rows - own entities
                    for (SurveyEntity ent : (ArrayList<SurveyEntity>) survey.getEntities()) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.close(os);
                            return RESULT_CANCELLED;
                        }

                        ExportWriter.writeLine(os, "|" +
                                String.format("%" + col[0] + "s", " ") + "|" +
                                String.format("%" + col[1] + "s", "" + ent.getInfo().getId()) + "|" +
                                String.format("%-" + col[2] + "s", "" + ent.getInfo().getName()) + "|" +
                                String.format("%-" + col[3] + "s", "" + ent.getInfo().getComment()) + "|" +
                                String.format("%-" + col[4] + "s", "" + BitmapUtils.getEntityTypeName(ent.getInfo().getType())) + "|" +
                                String.format("%" + col[5] + "s", (ent.getMarker() != -1 ? "" + ent.getMarker() : "-")) + "|" +
                                String.format("%-" + col[6] + "s", MapUtils.formatColor(ent.getMarkerColor())) + "|" +
                                String.format("%-" + col[7] + "s", MapUtils.formatColor(ent.getLineColor())) + "|" +
                                String.format("%-" + col[8] + "s", MapUtils.formatColor(ent.getFillColor())) + "|" +
                                String.format("%" + col[9] + "s", "" + ent.countShapes()) + "|" +
                                String.format("%" + col[10] + "s", "" + ent.countPoints()) + "|"
                        );
                        publishProgress(new Integer[]{++progress});
                    }
                    // write data rows - subsurveys' entities
                    for (Survey sub : (ArrayList<Survey>) survey.getSubsurveysList()) {
                        for (SurveyEntity ent : (ArrayList<SurveyEntity>) sub.getEntities()) {
                            if (isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.close(os);
                                return RESULT_CANCELLED;
                            }

                            ExportWriter.writeLine(os, "|" +
                                    String.format("%" + col[0] + "s", "" + sub.getSurveyInfo().getId()) + "|" +
                                    String.format("%" + col[1] + "s", "" + ent.getInfo().getId()) + "|" +
                                    String.format("%-" + col[2] + "s", "" + ent.getInfo().getName()) + "|" +
                                    String.format("%-" + col[3] + "s", "" + ent.getInfo().getComment()) + "|" +
                                    String.format("%-" + col[4] + "s", "" + BitmapUtils.getEntityTypeName(ent.getInfo().getType())) + "|" +
                                    String.format("%" + col[5] + "s", (ent.getMarker() != -1 ? "" + ent.getMarker() : "-")) + "|" +
                                    String.format("%-" + col[6] + "s", MapUtils.formatColor(ent.getMarkerColor())) + "|" +
                                    String.format("%-" + col[7] + "s", MapUtils.formatColor(ent.getLineColor())) + "|" +
                                    String.format("%-" + col[8] + "s", MapUtils.formatColor(ent.getFillColor())) + "|" +
                                    String.format("%" + col[9] + "s", "" + ent.countShapes()) + "|" +
                                    String.format("%" + col[10] + "s", "" + ent.countPoints()) + "|"
                            );
                            publishProgress(new Integer[]{++progress});
                        }
                    }
                }

                // shapes table
                if(survey.countShapes() != 0) {
                    if (isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.close(os);
                        return RESULT_CANCELLED;
                    }

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // shapes heading
                    ExportWriter.writeLine(os, "" + getString(R.string.shapes_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // Shape table widths: parent, id, label, notes, position, type and point
                    // count. Here the parent column holds the owning entity's id, not a survey id.
                    col = new int[]{
                            getString(R.string.parent_sc).length(),
                            getString(R.string.id_sc).length(),
                            getString(R.string.label_sc).length(),
                            getString(R.string.notes_sc).length(),
                            getString(R.string.position_sc).length(),
                            getString(R.string.type_sc).length(),
                            getString(R.string.points_sc).length()
                    };

                    // Widens the parent column by every entity id. Shape rows below print
                    // ent.getInfo().getId() in that column.
                    for (SurveyEntity ent : (ArrayList<SurveyEntity>) survey.collectAllEntities()) {
                        col[0] = Math.max(col[0], ("" + ent.getInfo().getId()).length());

                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.close(os);
                            return RESULT_CANCELLED;
                        }
                    }

                    // Sizes the value columns from collectAllShapes. The rows below reach the same
                    // shapes through survey.getEntities() and through each subsurvey's entities.
                    for (PointGroupItem shp : (ArrayList<PointGroupItem>) survey.collectAllShapes()) {
                        if (isExportInProgress(SurveysFragment.this)) {
                            ExportWriter.close(os);
                            return RESULT_CANCELLED;
                        }

                        col[1] = Math.max(col[1], ("" + shp.getInfo().getId()).length());
                        col[2] = Math.max(col[2], shp.getInfo().getName().length());
                        col[3] = Math.max(col[3], shp.getInfo().getComment().length());
                        // A position of -1 is shown as "-", the same substitution used for markers
                        // and for point positions.
                        col[4] = Math.max(col[4], (shp.getPosition() != -1 ? "" + shp.getPosition() : "-").length());
                        // The type cell comes from BitmapUtils.getShapeTypeName, which takes both
                        // the info type and the shape kind. Both arguments must match what the row
                        // loop passes for the width to fit.
                        col[5] = Math.max(col[5], BitmapUtils.getShapeTypeName(shp.getInfo().getType(), shp.getShapeKind()).length());
                        col[6] = Math.max(col[6], ("" + shp.countPoints()).length());
                    }

                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.parent_sc)) + "|"
                                    + String.format("%-" + col[1] + "s", getString(R.string.id_sc)) + "|"
                                    + String.format("%-" + col[2] + "s", getString(R.string.label_sc)) + "|"
                                    + String.format("%-" + col[3] + "s", getString(R.string.notes_sc)) + "|"
                                    + String.format("%-" + col[4] + "s", getString(R.string.position_sc)) + "|"
                                    + String.format("%-" + col[5] + "s", getString(R.string.type_sc)) + "|"
                                    + String.format("%-" + col[6] + "s", getString(R.string.points_sc)) + "|"
                    );
                    ExportWriter.writeLine(os,
                            "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                    );
                    publishProgress(new Integer[]{++progress});

                    // write data rows - own entities
                    for (SurveyEntity ent : (ArrayList<SurveyEntity>) survey.getEntities()) {
                        // Rows are written per entity, then per shape, so shapes stay grouped
                        // under their entity. The cancellation check runs before each shape row.
                        for (PointGroupItem shp : (ArrayList<PointGroupItem>) ent.getShapes()) {
                            if (isExportInProgress(SurveysFragment.this)) {
                                ExportWriter.close(os);
                                return RESULT_CANCELLED;
                            }

                            ExportWriter.writeLine(os, "|" +
                                    String.format("%" + col[0] + "s", "" + ent.getInfo().getId()) + "|" +
                                    String.format("%" + col[1] + "s", "" + shp.getInfo().getId()) + "|" +
                                    String.format("%-" + col[2] + "s", shp.getInfo().getName()) + "|" +
                                    String.format("%-" + col[3] + "s", shp.getInfo().getComment()) + "|" +
                                    String.format("%" + col[4] + "s", "" + (shp.getPosition() != -1 ? "" + shp.getPosition() : "-")) + "|" +
                                    String.format("%-" + col[5] + "s", BitmapUtils.getShapeTypeName(shp.getInfo().getType(), shp.getShapeKind())) + "|" +
                                    String.format("%" + col[6] + "s", "" + shp.countPoints()) + "|"
                            );
                            publishProgress(new Integer[]{++progress});
                        }
                    }
                    // write data rows - subsurveys' entities
                    for (Survey sub : (ArrayList<Survey>) survey.getSubsurveysList()) {
                        for (SurveyEntity ent : (ArrayList<SurveyEntity>) sub.getEntities()) {
                            for (PointGroupItem shp : (ArrayList<PointGroupItem>) ent.getShapes()) {
                                if (isExportInProgress(SurveysFragment.this)) {
                                    ExportWriter.close(os);
                                    return RESULT_CANCELLED;
                                }

                                ExportWriter.writeLine(os, "|" +
                                        String.format("%" + col[0] + "s", "" + ent.getInfo().getId()) + "|" +
                                        String.format("%" + col[1] + "s", "" + shp.getInfo().getId()) + "|" +
                                        String.format("%-" + col[2] + "s", "" + shp.getInfo().getName()) + "|" +
                                        String.format("%-" + col[3] + "s", "" + shp.getInfo().getComment()) + "|" +
                                        String.format("%" + col[4] + "s", "" + (shp.getPosition() != -1 ? "" + shp.getPosition() : "-")) + "|" +
                                        String.format("%-" + col[5] + "s", BitmapUtils.getShapeTypeName(shp.getInfo().getType(), shp.getShapeKind())) + "|" +
                                        String.format("%" + col[6] + "s", "" + shp.countPoints()) + "|"
                                );
                                publishProgress(new Integer[]{++progress});
                            }
                        }
                    }
                }

                // points table
                if(survey.countPoints() != 0){
                    if(isExportInProgress(SurveysFragment.this)){
                        ExportWriter.close(os);
                        return RESULT_CANCELLED;
                    }

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // points heading
                    ExportWriter.writeLine(os, "" + getString(R.string.points_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // Point table: 19 columns. Indexes 5 to 7 hold the values in the lat, lon and
                    // alt columns; 8 to 10 hold the grid values headed E:, N: and Z:; 11 holds
                    // height; 12 to 18 hold quality fields and the timestamp. The three grid
                    // columns start at width 2 because their headings are the two-character
                    // strings "E:", "N:" and "Z:".
                    col = new int[]{
                            getString(R.string.parent_sc).length(),
                            getString(R.string.id_sc).length(),
                            getString(R.string.label_sc).length(),
                            getString(R.string.notes_sc).length(),
                            getString(R.string.position_sc).length(),
                            getString(R.string.lat).length(),
                            getString(R.string.lon).length(),
                            getString(R.string.alt).length(),
                            2,  // short "E" coordinate value length
                            2, // short "N" coordinate value length
                            2,  // short "Z" coordinate value length
                            getString(R.string.height).length(),
                            getString(R.string.hdop_sc).length(),
                            getString(R.string.vdop_sc).length(),
                            getString(R.string.haccuracy).length(),
                            getString(R.string.vaccuracy).length(),
                            getString(R.string.hmeas_sc).length(),
                            getString(R.string.vmeas_sc).length(),
                            getString(R.string.timestamp_sc).length()
                    };

                    // The parent column of a point row holds the shape id, so widths are taken
                    // from every shape's id.
                    for(PointGroupItem shp : (ArrayList<PointGroupItem>) survey.collectAllShapes()){
                        col[0] = Math.max(col[0], ("" + shp.getInfo().getId()).length());

                        if(isExportInProgress(SurveysFragment.this)){
                            ExportWriter.close(os);
                            return RESULT_CANCELLED;
                        }
                    }

                    // Width pass over collectAllPoints. Each point is loaded into globConverter
                    // first, because the converter's formatting methods read the values set by
                    // setGeodeticDefault, not the point directly.
                    for(ShapePoint pt : (ArrayList<ShapePoint>) survey.collectAllPoints()){
                        if(isExportInProgress(SurveysFragment.this)){
                            ExportWriter.close(os);
                            return RESULT_CANCELLED;
                        }

                        // Reloads the shared converter with this point's label, lat, lon, altitude
                        // and height under the coordinate system from settings. Every format call
                        // below depends on this state, so it must come before them for the same
                        // point. Otherwise the strings would belong to the previous point.
                        globConverter.setGeodeticDefault(
                                getSettings(SurveysFragment.this).coordinateSystem,
                                pt.getData().getLabel(),
                                pt.getData().getLatitude(),
                                pt.getData().getLongitude(),
                                pt.getData().getAltitude(),
                                pt.getData().getHeight()
                        );

                        col[1] = Math.max(col[1], ("" + pt.getData().getId()).length());
                        col[2] = Math.max(col[2], pt.getData().getLabel().length());
                        col[3] = Math.max(col[3], pt.getData().getNotes().length());
                        col[4] = Math.max(col[4], (pt.getPosition() != -1 ? "" + pt.getPosition() : "-").length());

                        // Each converter string is measured here with exactly the arguments used
                        // in the row loop: the same true flag, and the same distance or grid units
                        // from settings. Otherwise the cells could outgrow their columns.
                        col[5] = Math.max(col[5], globConverter.formatPhiWithUnit(true).length());
                        col[6] = Math.max(col[6], globConverter.formatLambdaWithUnit(true).length());
                        col[7] = Math.max(col[7], globConverter.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true).length());
                        col[8] = Math.max(col[8], globConverter.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                        col[9] = Math.max(col[9], globConverter.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                        col[10] = Math.max(col[10], globConverter.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                        col[11] = Math.max(col[11], globConverter.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true).length());

                        // HDOP and VDOP are printed with Locale.US and one decimal, so the decimal
                        // separator is "." whatever the device locale is. For example, 0.84
                        // becomes "0.8".
                        col[12] = Math.max(col[12], String.format(Locale.US, "%.1f", pt.getData().getHdop()).length());
                        col[13] = Math.max(col[13], String.format(Locale.US, "%.1f", pt.getData().getVdop()).length());
                        // Accuracies go through MapUtils.formatDistance with the distance units
                        // from settings and 2 as the precision argument. The row loop repeats the
                        // identical call, so the measured width fits.
                        col[14] = Math.max(col[14], MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, pt.getData().getHorizontalAccuracy(), 2, true).length());
                        col[15] = Math.max(col[15], MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, pt.getData().getVerticalAccuracy(), 2, true).length());
                        col[16] = Math.max(col[16], ("" + pt.getData().getHorizontalMeasurements()).length());
                        col[17] = Math.max(col[17], ("" + pt.getData().getVerticalMeasurements()).length());

                        // Timestamp widths come from the shared dateFormatter. That formatter is
                        // not thread-safe, but it is only used from this task.
                        col[18] = Math.max(col[18], dateFormatter.format(pt.getData().getTimestamp()).length());
                    }

                    // write heading rows
                    String headerWGS84 = getString(R.string.cwgs84);
                    // Group heading texts: the cwgs84 string for the first coordinate block and
                    // the configured coordinate system's name for the grid block.
                    String headerUTM = MapUtils.getCoordinateSystemName(N0(), getSettings(SurveysFragment.this).coordinateSystem);

                    // Total widths of the leading identity columns (0 to 4), the geodetic block (5
                    // to 7) and the grid block (8 to 10). They are used to centre each group
                    // heading over its block.
                    int colLenDEF = col[0] + col[1] + col[2] + col[3] + col[4];
                    int colLenX1 = col[5] + col[6] + col[7];
                    int colLenX2 = col[8] + col[9] + col[10];
                    // Group heading row. The leading space sits under a row's first "|". The first
                    // padded cell spans colLenDEF plus the 4 pipes between five columns, so its
                    // closing "|" falls on the pipe after col[4]. For example, widths 6, 3, 5, 5
                    // and 8 give colLenDEF 27; the pad is 31, and the "|" lands at index 32 in
                    // both rows. The other two cells add 2 for the two inner pipes of their
                    // three-column blocks.
                    ExportWriter.writeLine(os,
                            " " + String.format("%-" + (colLenDEF + 4) + "s", " ") + "|"
                                    + String.format("%-" + (colLenX1 + 2) + "s", headerWGS84) + "|"
                                    + String.format("%-" + (colLenX2 + 2) + "s", headerUTM) + "|"
                    );
                    // Separator row kept in nTurn because the same line is written twice: above
                    // and below the column heading row.
                    String nTurn = "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[9] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[10] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[11] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[12] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[13] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[14] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[15] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[16] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[17] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[18] + "d", 0).replace("0", "-") + "|";
                    ExportWriter.writeLine(os, nTurn);

                    // Column heading row. The grid columns use the literal labels "E:", "N:" and
                    // "Z:", which is why their starting widths were 2.
                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.parent_sc)) + "|"
                                    + String.format("%-" + col[1] + "s", getString(R.string.id_sc)) + "|"
                                    + String.format("%-" + col[2] + "s", getString(R.string.label_sc)) + "|"
                                    + String.format("%-" + col[3] + "s", getString(R.string.notes_sc)) + "|"
                                    + String.format("%-" + col[4] + "s", getString(R.string.position_sc)) + "|"
                                    + String.format("%-" + col[5] + "s", getString(R.string.lat)) + "|"
                                    + String.format("%-" + col[6] + "s", getString(R.string.lon)) + "|"
                                    + String.format("%-" + col[7] + "s", getString(R.string.alt)) + "|"
                                    + String.format("%-" + col[8] + "s", "E:") + "|"
                                    + String.format("%-" + col[9] + "s", "N:") + "|"
                                    + String.format("%-" + col[10] + "s", "Z:") + "|"
                                    + String.format("%-" + col[11] + "s", getString(R.string.height)) + "|"
                                    + String.format("%-" + col[12] + "s", getString(R.string.hdop_sc)) + "|"
                                    + String.format("%-" + col[13] + "s", getString(R.string.vdop_sc)) + "|"
                                    + String.format("%-" + col[14] + "s", getString(R.string.haccuracy)) + "|"
                                    + String.format("%-" + col[15] + "s", getString(R.string.vaccuracy)) + "|"
                                    + String.format("%-" + col[16] + "s", getString(R.string.hmeas_sc)) + "|"
                                    + String.format("%-" + col[17] + "s", getString(R.string.vmeas_sc)) + "|"
                                    + String.format("%-" + col[18] + "s", getString(R.string.timestamp_sc)) + "|"
                    );
                    // The second copy of the separator closes the heading block. Then one progress
                    // step covers the whole header.
                    ExportWriter.writeLine(os, nTurn);
                    publishProgress(new Integer[]{++progress});

                    // write data lines - own shapes
                    for (PointGroupItem shp : (ArrayList<PointGroupItem>) survey.getLayers()) {
                        for (ShapePoint pt : (ArrayList<ShapePoint>) shp.getPoints()) {
                            if(isExportInProgress(SurveysFragment.this)){
                                ExportWriter.close(os);
                                return RESULT_CANCELLED;
                            }

                            globConverter.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).coordinateSystem,
                                    pt.getData().getLabel(),
                                    pt.getData().getLatitude(),
                                    pt.getData().getLongitude(),
                                    pt.getData().getAltitude(),
                                    pt.getData().getHeight()
                            );

                            // Data row for one point. Text cells (label, notes) are left-aligned.
                            // All numeric and coordinate cells are right-aligned to the widths
                            // found in the width pass.
                            ExportWriter.writeLine(os, "|" +
                                            String.format("%" + col[0] + "s", "" + shp.getInfo().getId()) + "|" +
                                            String.format("%" + col[1] + "s", "" + pt.getData().getId()) + "|" +
                                            String.format("%-" + col[2] + "s", "" + pt.getData().getLabel()) + "|" +
                                            String.format("%-" + col[3] + "s", "" + pt.getData().getNotes()) + "|" +
                                            String.format("%" + col[4] + "s", "" + (pt.getPosition() != -1 ? "" + pt.getPosition() : "-")) + "|" +
                                            String.format("%" + col[5] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                            String.format("%" + col[6] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                            String.format("%" + col[7] + "s", globConverter.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                            String.format("%" + col[8] + "s", globConverter.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                            String.format("%" + col[9] + "s", globConverter.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                            String.format("%" + col[10] + "s", globConverter.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                            String.format("%" + col[11] + "s", globConverter.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                            String.format("%" + col[12] + "s", String.format(Locale.US, "%.1f", pt.getData().getHdop())) + "|" +
                                            String.format("%" + col[13] + "s", String.format(Locale.US, "%.1f", pt.getData().getVdop())) + "|" +
                                            String.format("%" + col[14] + "s", MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, pt.getData().getHorizontalAccuracy(), 2, true)) + "|" +
                                            String.format("%" + col[15] + "s", MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, pt.getData().getVerticalAccuracy(), 2, true)) + "|" +
                                            String.format("%" + col[16] + "s", "" + pt.getData().getHorizontalMeasurements()) + "|" +
                                            String.format("%" + col[17] + "s", "" + pt.getData().getVerticalMeasurements()) + "|" +
                                            String.format("%" + col[18] + "s", dateFormatter.format(pt.getData().getTimestamp())) + "|"
                            );
                            publishProgress(new Integer[]{++progress});
                        }
                    }
                    // write data lines - subsurveys' shapes
                    for (Survey sub : (ArrayList<Survey>) survey.getSubsurveysList()) {
                        for (SurveyEntity ent : (ArrayList<SurveyEntity>) sub.getEntities()) {
                            for (PointGroupItem shp : (ArrayList<PointGroupItem>) ent.getShapes()) {
                                for (ShapePoint pt : (ArrayList<ShapePoint>) shp.getPoints()) {
                                    if(isExportInProgress(SurveysFragment.this)){
                                        ExportWriter.close(os);
                                        return RESULT_CANCELLED;
                                    }

                                    globConverter.setGeodeticDefault(
                                            getSettings(SurveysFragment.this).coordinateSystem,
                                            pt.getData().getLabel(),
                                            pt.getData().getLatitude(),
                                            pt.getData().getLongitude(),
                                            pt.getData().getAltitude(),
                                            pt.getData().getHeight()
                                    );

                                    ExportWriter.writeLine(os, "|" +
                                                    String.format("%" + col[0] + "s", "" + shp.getInfo().getId()) + "|" +
                                                    String.format("%" + col[1] + "s", "" + pt.getData().getId()) + "|" +
                                                    String.format("%-" + col[2] + "s", "" + pt.getData().getLabel()) + "|" +
                                                    String.format("%-" + col[3] + "s", "" + pt.getData().getNotes()) + "|" +
                                                    String.format("%" + col[4] + "s", "" + (pt.getPosition() != -1 ? "" + pt.getPosition() : "-")) + "|" +
                                                    String.format("%" + col[5] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                                    String.format("%" + col[6] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                                    String.format("%" + col[7] + "s", globConverter.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                                    String.format("%" + col[8] + "s", globConverter.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                                    String.format("%" + col[9] + "s", globConverter.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                                    String.format("%" + col[10] + "s", globConverter.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                                    String.format("%" + col[11] + "s", globConverter.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                                    String.format("%" + col[12] + "s", String.format(Locale.US, "%.1f", pt.getData().getHdop())) + "|" +
                                                    String.format("%" + col[13] + "s", String.format(Locale.US, "%.1f", pt.getData().getVdop())) + "|" +
                                                    String.format("%" + col[14] + "s", MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, pt.getData().getHorizontalAccuracy(), 2, true)) + "|" +
                                                    String.format("%" + col[15] + "s", MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, pt.getData().getVerticalAccuracy(), 2, true)) + "|" +
                                                    String.format("%" + col[16] + "s", "" + pt.getData().getHorizontalMeasurements()) + "|" +
                                                    String.format("%" + col[17] + "s", "" + pt.getData().getVerticalMeasurements()) + "|" +
                                                    String.format("%" + col[18] + "s", dateFormatter.format(pt.getData().getTimestamp())) + "|"
                                    );
                                    publishProgress(new Integer[]{++progress});
                                }
                            }
                        }
                    }
                }

                // areas table
                if(survey.countAreas() != 0){
                    if(isExportInProgress(SurveysFragment.this)){
                        ExportWriter.close(os);
                        return RESULT_CANCELLED;
                    }

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // areas heading
                    ExportWriter.writeLine(os, "" + getString(R.string.contours_areas_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // Area table widths for eleven columns. The value columns are filled, in
                    // order, by type, details, units, notes and five counts. Those counts are
                    // reading, reference point, face, contour and total contour point.
                    col = new int[]{
                            getString(R.string.parent_sc).length(),
                            getString(R.string.id_sc).length(),
                            getString(R.string.label_sc).length(),
                            getString(R.string.notes_sc).length(),
                            getString(R.string.units_sc).length(),
                            getString(R.string.step_sc).length(),
                            getString(R.string.readings_sc).length(),
                            getString(R.string.points_sc).length(),
                            getString(R.string.faces_sc).length(),
                            getString(R.string.contours_sc).length(),
                            getString(R.string.linepoints_sc).length()
                    };

                    // The parent column takes the root id and every subsurvey id, because area
                    // rows are written under both.
                    col[0] = Math.max(col[0], ("" + survey.getSurveyInfo().getId()).length());
                    for(Survey sub : (ArrayList<Survey>) survey.getSubsurveysList()){
                        col[0] = Math.max(col[0], ("" + sub.getSurveyInfo().getId()).length());
                    }

                    // Widens the value columns from collectAllAreas using the same getters the
                    // rows print. Text widths come from the info strings; count widths come from
                    // the decimal length of each count.
                    for(SurveyPlan ar : (ArrayList<SurveyPlan>) survey.collectAllAreas()){
                        col[1] = Math.max(col[1], ("" + ar.getInfo().getId()).length());
                        col[2] = Math.max(col[2], ar.getInfo().getType().length());
                        col[3] = Math.max(col[3], ar.getInfo().getDetails().length());
                        col[4] = Math.max(col[4], ar.getInfo().getUnits().length());
                        col[5] = Math.max(col[5], ar.getInfo().getNotes().length());

                        col[6] = Math.max(col[6], ("" + ar.getMeasPointCount()).length());
                        col[7] = Math.max(col[7], ("" + ar.getRefPointCount()).length());
                        col[8] = Math.max(col[8], ("" + ar.getFaceCount()).length());
                        col[9] = Math.max(col[9], ("" + ar.getContourCount()).length());
                        col[10] = Math.max(col[10], ("" + ar.getTotalContourPoints()).length());
                    }

                    // Area heading row, written with the same eleven widths as the separator that
                    // follows.
                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.parent_sc)) + "|"
                                    + String.format("%-" + col[1] + "s", getString(R.string.id_sc)) + "|"
                                    + String.format("%-" + col[2] + "s", getString(R.string.label_sc)) + "|"
                                    + String.format("%-" + col[3] + "s", getString(R.string.notes_sc)) + "|"
                                    + String.format("%-" + col[4] + "s", getString(R.string.units_sc)) + "|"
                                    + String.format("%-" + col[5] + "s", getString(R.string.step_sc)) + "|"
                                    + String.format("%-" + col[6] + "s", getString(R.string.readings_sc)) + "|"
                                    + String.format("%-" + col[7] + "s", getString(R.string.points_sc)) + "|"
                                    + String.format("%-" + col[8] + "s", getString(R.string.faces_sc)) + "|"
                                    + String.format("%-" + col[9] + "s", getString(R.string.contours_sc)) + "|"
                                    + String.format("%-" + col[10] + "s", getString(R.string.linepoints_sc)) + "|"
                    );
                    ExportWriter.writeLine(os,
                            "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[9] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[10] + "d", 0).replace("0", "-") + "|"
                    );
                    publishProgress(new Integer[]{++progress});

                    // write data lines - own areas
                    for (SurveyPlan ar : (ArrayList<SurveyPlan>) survey.getAreas()) {
                        // Row for an area owned by the root survey, with the root id as parent.
                        // The first five cells are left-aligned and the remaining six
                        // right-aligned.
                        ExportWriter.writeLine(os, "|" +
                                String.format("%-" + col[0] + "s", "" + survey.getSurveyInfo().getId()) + "|" +
                                String.format("%-" + col[1] + "s", "" + ar.getInfo().getId()) + "|" +
                                String.format("%-" + col[2] + "s", ar.getInfo().getType()) + "|" +
                                String.format("%-" + col[3] + "s", ar.getInfo().getDetails()) + "|" +
                                String.format("%-" + col[4] + "s", ar.getInfo().getUnits()) + "|" +
                                String.format("%" + col[5] + "s", ar.getInfo().getNotes()) + "|" +
                                String.format("%" + col[6] + "s", "" + ar.getMeasPointCount()) + "|" +
                                String.format("%" + col[7] + "s", "" + ar.getRefPointCount()) + "|" +
                                String.format("%" + col[8] + "s", "" + ar.getFaceCount()) + "|" +
                                String.format("%" + col[9] + "s", "" + ar.getContourCount()) + "|" +
                                String.format("%" + col[10] + "s", "" + ar.getTotalContourPoints()) + "|"
                        );
                        publishProgress(new Integer[]{++progress});
                    }
                    // write data lines - subsurveys' areas
                    for(Survey sub : (ArrayList<Survey>) survey.getSubsurveysList()){
                        for(SurveyPlan ar : (ArrayList<SurveyPlan>) sub.getAreas()){
                            ExportWriter.writeLine(os, "|" +
                                    String.format("%-" + col[0] + "s", "" + sub.getSurveyInfo().getId()) + "|" +
                                    String.format("%-" + col[1] + "s", "" + ar.getInfo().getId()) + "|" +
                                    String.format("%-" + col[2] + "s", ar.getInfo().getType()) + "|" +
                                    String.format("%-" + col[3] + "s", ar.getInfo().getDetails()) + "|" +
                                    String.format("%-" + col[4] + "s", ar.getInfo().getUnits()) + "|" +
                                    String.format("%" + col[5] + "s", ar.getInfo().getNotes()) + "|" +
                                    String.format("%" + col[6] + "s", "" + ar.getMeasPointCount()) + "|" +
                                    String.format("%" + col[7] + "s", "" + ar.getRefPointCount()) + "|" +
                                    String.format("%" + col[8] + "s", "" + ar.getFaceCount()) + "|" +
                                    String.format("%" + col[9] + "s", "" + ar.getContourCount()) + "|" +
                                    String.format("%" + col[10] + "s", "" + ar.getTotalContourPoints()) + "|"
                            );
                            publishProgress(new Integer[]{++progress});
                        }
                    }
                }

                // readings table
                if(survey.countReadings() != 0){
                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // readings heading
                    ExportWriter.writeLine(os, "" + getString(R.string.readings_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // Readings table, with 14 columns. It keeps the geodetic, grid and quality
                    // layout of the points table but has only two identity columns (parent and
                    // point) and no counts.
                    col = new int[]{
                            getString(R.string.parent_sc).length(),
                            getString(R.string.point_sc).length(),
                            getString(R.string.lat).length(),
                            getString(R.string.lon).length(),
                            getString(R.string.alt).length(),
                            2,  // short "E" coordinate value length
                            2, // short "N" coordinate value length
                            2,  // short "Z" coordinate value length
                            getString(R.string.height).length(),
                            getString(R.string.hdop_sc).length(),
                            getString(R.string.vdop_sc).length(),
                            getString(R.string.haccuracy).length(),
                            getString(R.string.vaccuracy).length(),
                            getString(R.string.timestamp_sc).length()
                    };

                    // The parent column is sized from the root and subsurvey ids, which are the
                    // values the row loops print.
                    col[0] = Math.max(col[0], ("" + survey.getSurveyInfo().getId()).length());
                    for(Survey sub : (ArrayList<Survey>) survey.getSubsurveysList()){
                        col[0] = Math.max(col[0], ("" + sub.getSurveyInfo().getId()).length());
                    }

                    // Width pass over every area's measurement points. Each Reading is loaded into
                    // globConverter with its id as the name, so getName returns the text printed
                    // in the point column.
                    for(SurveyPlan ar : (ArrayList<SurveyPlan>) survey.collectAllAreas()){
                        for(Reading rd : (ArrayList<Reading>) ar.getMeasPoints()){
                            globConverter.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).coordinateSystem,
                                    "" + rd.getId(),
                                    rd.getLatitude(),
                                    rd.getLongitude(),
                                    rd.getAltitude(),
                                    rd.getHeight()
                            );

                            // The point column width comes from the converter's name, which was
                            // set from "" + rd.getId() just above.
                            col[1] = Math.max(col[1], globConverter.getName().length());
                            col[2] = Math.max(col[2], globConverter.formatPhiWithUnit(true).length());
                            col[3] = Math.max(col[3], globConverter.formatLambdaWithUnit(true).length());
                            col[4] = Math.max(col[4], globConverter.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true).length());
                            col[5] = Math.max(col[5], globConverter.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                            col[6] = Math.max(col[6], globConverter.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                            col[7] = Math.max(col[7], globConverter.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                            col[8] = Math.max(col[8], globConverter.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true).length());

                            col[9] = Math.max(col[9], String.format(Locale.US,"%.1f", rd.getHdop()).length());
                            col[10] = Math.max(col[10], String.format(Locale.US,"%.1f", rd.getVdop()).length());
                            col[11] = Math.max(col[11], MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, rd.getHorizontalAccuracy(), 2, true).length());
                            col[12] = Math.max(col[12], MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, rd.getVerticalAccuracy(), 2, true).length());

                            col[13] = Math.max(col[13], dateFormatter.format(rd.getTimestamp()).length());
                        }
                    }

                    // write heading rows
                    String headerWGS84 = getString(R.string.cwgs84);
                    String headerUTM = MapUtils.getCoordinateSystemName(N0(), getSettings(SurveysFragment.this).coordinateSystem);

                    // With two identity columns there is one inner pipe, so the group row pads
                    // colLenDEF+1. For example, widths 6 and 5 put the closing "|" at index 13 in
                    // both the group row and the data rows.
                    int colLenDEF = col[0] + col[1];
                    int colLenX1 = col[2] + col[3] + col[4];
                    int colLenX2 = col[5] + col[6] + col[7];
                    ExportWriter.writeLine(os,
                            " " + String.format("%-" + (colLenDEF + 1) + "s", " ") + "|"
                                    + String.format("%-" + (colLenX1 + 2) + "s", headerWGS84) + "|"
                                    + String.format("%-" + (colLenX2 + 2) + "s", headerUTM) + "|"
                    );
                    // Separator shared by the lines above and below the column headings, with 14
                    // dash cells.
                    String nTurn = "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[9] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[10] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[11] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[12] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[13] + "d", 0).replace("0", "-") + "|";
                    ExportWriter.writeLine(os, nTurn);

                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.parent_sc)) + "|"
                                    + String.format("%-" + col[1] + "s", getString(R.string.point_sc)) + "|"
                                    + String.format("%-" + col[2] + "s", getString(R.string.lat)) + "|"
                                    + String.format("%-" + col[3] + "s", getString(R.string.lon)) + "|"
                                    + String.format("%-" + col[4] + "s", getString(R.string.alt)) + "|"
                                    + String.format("%-" + col[5] + "s", "E:") + "|"
                                    + String.format("%-" + col[6] + "s", "N:") + "|"
                                    + String.format("%-" + col[7] + "s", "Z:") + "|"
                                    + String.format("%-" + col[8] + "s", getString(R.string.height)) + "|"
                                    + String.format("%-" + col[9] + "s", getString(R.string.hdop_sc)) + "|"
                                    + String.format("%-" + col[10] + "s", getString(R.string.vdop_sc)) + "|"
                                    + String.format("%-" + col[11] + "s", getString(R.string.haccuracy)) + "|"
                                    + String.format("%-" + col[12] + "s", getString(R.string.vaccuracy)) + "|"
                                    + String.format("%-" + col[13] + "s", getString(R.string.timestamp_sc)) + "|"
                    );
                    ExportWriter.writeLine(os, nTurn);

                    // write data lines - own
                    for (SurveyPlan ar : (ArrayList<SurveyPlan>) survey.getAreas()) {
                        // Own readings are walked by index up to getMeasPointCount. The Reading is
                        // taken from getMeasPoints() at that index, so the count and the list must
                        // agree.
                        for(int i = 0; i < ar.getMeasPointCount(); i++){
                            if(isExportInProgress(SurveysFragment.this)){
                                ExportWriter.close(os);
                                return RESULT_CANCELLED;
                            }

                            // Cast to Reading because getMeasPoints is used as a raw list here.
                            Reading rd = (Reading) ar.getMeasPoints().get(i);

                            globConverter.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).coordinateSystem,
                                    "" + rd.getId(),
                                    rd.getLatitude(),
                                    rd.getLongitude(),
                                    rd.getAltitude(),
                                    rd.getHeight()
                            );

                            // Reading row. The converter was just loaded for this reading, and its
                            // name supplies the point cell. Every cell is right-aligned.
                            ExportWriter.writeLine(os, "|" +
                                    String.format("%" + col[0] + "s", "" + survey.getSurveyInfo().getId()) + "|" +
                                    String.format("%" + col[1] + "s", globConverter.getName()) + "|" +
                                    String.format("%" + col[2] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                    String.format("%" + col[3] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                    String.format("%" + col[4] + "s", globConverter.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                    String.format("%" + col[5] + "s", globConverter.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                    String.format("%" + col[6] + "s", globConverter.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                    String.format("%" + col[7] + "s", globConverter.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                    String.format("%" + col[8] + "s", globConverter.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                    String.format("%" + col[9] + "s", String.format(Locale.US,"%.1f", rd.getHdop())) + "|" +
                                    String.format("%" + col[10] + "s", String.format(Locale.US,"%.1f", rd.getVdop())) + "|" +
                                    String.format("%" + col[11] + "s", MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, rd.getHorizontalAccuracy(), 2, true)) + "|" +
                                    String.format("%" + col[12] + "s", MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, rd.getVerticalAccuracy(), 2, true)) + "|" +
                                    String.format("%" + col[13] + "s", dateFormatter.format(rd.getTimestamp())) + "|"
                            );
                            publishProgress(new Integer[]{++progress});
                        }
                    }
                    // write data lines - subsurveys
                    for(Survey sub : (ArrayList<Survey>) survey.getSubsurveysList()){
                        for(SurveyPlan ar : (ArrayList<SurveyPlan>) sub.getAreas()){
                            for(int i = 0; i < ar.getMeasPointCount(); i++){
                                if(isExportInProgress(SurveysFragment.this)){
                                    ExportWriter.close(os);
                                    return RESULT_CANCELLED;
                                }

                                Reading rd = (Reading) ar.getMeasPoints().get(i);

                                globConverter.setGeodeticDefault(
                                        getSettings(SurveysFragment.this).coordinateSystem,
                                        "" + rd.getId(),
                                        rd.getLatitude(),
                                        rd.getLongitude(),
                                        rd.getAltitude(),
                                        rd.getHeight()
                                );

                                ExportWriter.writeLine(os, "|" +
                                        String.format("%" + col[0] + "s", "" + sub.getSurveyInfo().getId()) + "|" +
                                        String.format("%" + col[1] + "s", globConverter.getName()) + "|" +
                                        String.format("%" + col[2] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                        String.format("%" + col[3] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                        String.format("%" + col[4] + "s", globConverter.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                        String.format("%" + col[5] + "s", globConverter.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[6] + "s", globConverter.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[7] + "s", globConverter.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[8] + "s", globConverter.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                        String.format("%" + col[9] + "s", String.format(Locale.US, "%.1f", rd.getHdop())) + "|" +
                                        String.format("%" + col[10] + "s", String.format(Locale.US, "%.1f", rd.getVdop())) + "|" +
                                        String.format("%" + col[11] + "s", MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, rd.getHorizontalAccuracy(), 2, true)) + "|" +
                                        String.format("%" + col[12] + "s", MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, rd.getVerticalAccuracy(), 2, true)) + "|" +
                                        String.format("%" + col[13] + "s", dateFormatter.format(rd.getTimestamp())) + "|"
                                );
                                publishProgress(new Integer[]{++progress});
                            }
                        }
                    }
                }

                // reference points table
                if(survey.countRefPoints() != 0){
                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // reference points heading
                    ExportWriter.writeLine(os, "" + getString(R.string.refpoints_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // Reference point table with 13 columns. It is the reading layout without the
                    // timestamp column.
                    col = new int[]{
                            getString(R.string.parent_sc).length(),
                            getString(R.string.point_sc).length(),
                            getString(R.string.lat).length(),
                            getString(R.string.lon).length(),
                            getString(R.string.alt).length(),
                            2,  // short "E" coordinate value length
                            2, // short "N" coordinate value length
                            2,  // short "Z" coordinate value length
                            getString(R.string.height).length(),
                            getString(R.string.hdop_sc).length(),
                            getString(R.string.vdop_sc).length(),
                            getString(R.string.haccuracy).length(),
                            getString(R.string.vaccuracy).length()
                    };

                    // Parent widths come from the root and subsurvey ids, which match the values
                    // printed by the row loops below.
                    col[0] = Math.max(col[0], ("" + survey.getSurveyInfo().getId()).length());
                    for(Survey sub : (ArrayList<Survey>) survey.getSubsurveysList()){
                        col[0] = Math.max(col[0], ("" + sub.getSurveyInfo().getId()).length());
                    }

                    // Width pass over every area's reference points. Each point loads
                    // globConverter with its id as name before any format call.
                    for(SurveyPlan ar : (ArrayList<SurveyPlan>) survey.collectAllAreas()){
                        for(ReferencePoint rt : (ArrayList<ReferencePoint>) ar.getRefPoints()){
                            globConverter.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).coordinateSystem,
                                    "" + rt.getId(),
                                    rt.getLatitude(),
                                    rt.getLongitude(),
                                    rt.getAltitude(),
                                    rt.getHeight()
                            );

                            col[1] = Math.max(col[1], globConverter.getName().length());
                            col[2] = Math.max(col[2], globConverter.formatPhiWithUnit(true).length());
                            col[3] = Math.max(col[3], globConverter.formatLambdaWithUnit(true).length());
                            col[4] = Math.max(col[4], globConverter.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true).length());
                            col[5] = Math.max(col[5], globConverter.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                            col[6] = Math.max(col[6], globConverter.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                            col[7] = Math.max(col[7], globConverter.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                            col[8] = Math.max(col[8], globConverter.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true).length());

                            col[9] = Math.max(col[9], String.format(Locale.US,"%.1f", rt.getHdop()).length());
                            col[10] = Math.max(col[10], String.format(Locale.US,"%.1f", rt.getVdop()).length());
                            col[11] = Math.max(col[11], MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, rt.getHorizontalAccuracy(), 2, true).length());
                            col[12] = Math.max(col[12], MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, rt.getVerticalAccuracy(), 2, true).length());
                        }
                    }

                    // write heading rows
                    String headerWGS84 = getString(R.string.cwgs84);
                    String headerUTM = MapUtils.getCoordinateSystemName(N0(), getSettings(SurveysFragment.this).coordinateSystem);

                    // Same group-row arithmetic as the readings table: two identity columns, plus
                    // one inner pipe.
                    int colLenDef = col[0] + col[1];
                    int colLenX1 = col[2] + col[3] + col[4];
                    int colLenX2 = col[5] + col[6] + col[7];
                    ExportWriter.writeLine(os,
                            " " + String.format("%-" + (colLenDef + 1) + "s", " ") + "|"
                                    + String.format("%-" + (colLenX1 + 2) + "s", headerWGS84) + "|"
                                    + String.format("%-" + (colLenX2 + 2) + "s", headerUTM) + "|"
                    );
                    String nTurn = "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[9] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[10] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[11] + "d", 0).replace("0", "-") + "|"
                            + String.format("%0" + col[12] + "d", 0).replace("0", "-") + "|";
                    ExportWriter.writeLine(os, nTurn);

                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.parent_sc)) + "|"
                                    + String.format("%-" + col[1] + "s", getString(R.string.point_sc)) + "|"
                                    + String.format("%-" + col[2] + "s", getString(R.string.lat)) + "|"
                                    + String.format("%-" + col[3] + "s", getString(R.string.lon)) + "|"
                                    + String.format("%-" + col[4] + "s", getString(R.string.alt)) + "|"
                                    + String.format("%-" + col[5] + "s", "E:") + "|"
                                    + String.format("%-" + col[6] + "s", "N:") + "|"
                                    + String.format("%-" + col[7] + "s", "Z:") + "|"
                                    + String.format("%-" + col[8] + "s", getString(R.string.height)) + "|"
                                    + String.format("%-" + col[9] + "s", getString(R.string.hdop_sc)) + "|"
                                    + String.format("%-" + col[10] + "s", getString(R.string.vdop_sc)) + "|"
                                    + String.format("%-" + col[11] + "s", getString(R.string.haccuracy)) + "|"
                                    + String.format("%-" + col[12] + "s", getString(R.string.vaccuracy)) + "|"
                    );
                    ExportWriter.writeLine(os, nTurn);

                    // write data lines - own
                    for (SurveyPlan ar : (ArrayList<SurveyPlan>) survey.getAreas()) {
                        // Indexed walk bounded by getRefPointCount. Each item comes from
                        // getRefPoints() and is cast to ReferencePoint.
                        for(int i = 0; i < ar.getRefPointCount(); i++){
                            if(isExportInProgress(SurveysFragment.this)){
                                ExportWriter.close(os);
                                return RESULT_CANCELLED;
                            }

                            ReferencePoint rt = (ReferencePoint) ar.getRefPoints().get(i);

                            globConverter.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).coordinateSystem,
                                    "" + rt.getId(),
                                    rt.getLatitude(),
                                    rt.getLongitude(),
                                    rt.getAltitude(),
                                    rt.getHeight()
                            );

                            // Reference point row for the root survey's areas. The layout matches
                            // the headings column for column.
                            ExportWriter.writeLine(os, "|" +
                                    String.format("%" + col[0] + "s", "" + survey.getSurveyInfo().getId()) + "|" +
                                    String.format("%" + col[1] + "s", globConverter.getName()) + "|" +
                                    String.format("%" + col[2] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                    String.format("%" + col[3] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                    String.format("%" + col[4] + "s", globConverter.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                    String.format("%" + col[5] + "s", globConverter.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                    String.format("%" + col[6] + "s", globConverter.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                    String.format("%" + col[7] + "s", globConverter.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                    String.format("%" + col[8] + "s", globConverter.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                    String.format("%" + col[9] + "s", String.format(Locale.US,"%.1f", rt.getHdop())) + "|" +
                                    String.format("%" + col[10] + "s", String.format(Locale.US,"%.1f", rt.getVdop())) + "|" +
                                    String.format("%" + col[11] + "s", MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, rt.getHorizontalAccuracy(), 2, true)) + "|" +
                                    String.format("%" + col[12] + "s", MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, rt.getVerticalAccuracy(), 2, true)) + "|"
                            );
                            publishProgress(new Integer[]{++progress});
                        }
                    }
                    // write data lines - subsurveys
                    for(Survey sub : (ArrayList<Survey>) survey.getSubsurveysList()){
                        for(SurveyPlan ar : (ArrayList<SurveyPlan>) sub.getAreas()){
                            for(int i = 0; i < ar.getRefPointCount(); i++){
                                if(isExportInProgress(SurveysFragment.this)){
                                    ExportWriter.close(os);
                                    return RESULT_CANCELLED;
                                }

                                ReferencePoint rt = (ReferencePoint) ar.getRefPoints().get(i);

                                globConverter.setGeodeticDefault(
                                        getSettings(SurveysFragment.this).coordinateSystem,
                                        "" + rt.getId(),
                                        rt.getLatitude(),
                                        rt.getLongitude(),
                                        rt.getAltitude(),
                                        rt.getHeight()
                                );

                                ExportWriter.writeLine(os, "|" +
                                        String.format("%" + col[0] + "s", "" + sub.getSurveyInfo().getId()) + "|" +
                                        String.format("%" + col[1] + "s", globConverter.getName()) + "|" +
                                        String.format("%" + col[2] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                        String.format("%" + col[3] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                        String.format("%" + col[4] + "s", globConverter.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                        String.format("%" + col[5] + "s", globConverter.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[6] + "s", globConverter.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[7] + "s", globConverter.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[8] + "s", globConverter.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                        String.format("%" + col[9] + "s", String.format(Locale.US, "%.1f", rt.getHdop())) + "|" +
                                        String.format("%" + col[10] + "s", String.format(Locale.US, "%.1f", rt.getVdop())) + "|" +
                                        String.format("%" + col[11] + "s", MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, rt.getHorizontalAccuracy(), 2, true)) + "|" +
                                        String.format("%" + col[12] + "s", MapUtils.formatDistance(N0(), getSettings(SurveysFragment.this).distanceUnits, rt.getVerticalAccuracy(), 2, true)) + "|"
                                );
                                publishProgress(new Integer[]{++progress});
                            }
                        }
                    }
                }

                // faces table, followed by the contours table
                if(survey.countFaces() != 0){
                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // faces heading
                    ExportWriter.writeLine(os, "" + getString(R.string.faces_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // Faces table: 23 columns. A face has three vertices, and each vertex gets
                    // seven columns: lat, lon, alt, E, N, Z and height. Those come after the
                    // parent and face columns, as groups 2 to 8, 9 to 15 and 16 to 22.
                    col = new int[]{
                            getString(R.string.parent_sc).length(),
                            getString(R.string.face_sc).length(),
                            getString(R.string.lat).length(),
                            getString(R.string.lon).length(),
                            getString(R.string.alt).length(),
                            2,  // short "E" coordinate value length
                            2, // short "N" coordinate value length
                            2,  // short "Z" coordinate value length
                            getString(R.string.height).length(),

                            getString(R.string.lat).length(),
                            getString(R.string.lon).length(),
                            getString(R.string.alt).length(),
                            2,  // short "E" coordinate value length
                            2, // short "N" coordinate value length
                            2,  // short "Z" coordinate value length
                            getString(R.string.height).length(),

                            getString(R.string.lat).length(),
                            getString(R.string.lon).length(),
                            getString(R.string.alt).length(),
                            2,  // short "E" coordinate value length
                            2, // short "N" coordinate value length
                            2,  // short "Z" coordinate value length
                            getString(R.string.height).length()
                    };

                    // Parent widths start from survey ids, but the face rows print the area id in
                    // this column. The loop below therefore also widens it by each area id.
                    col[0] = Math.max(col[0], ("" + survey.getSurveyInfo().getId()).length());
                    for(Survey sub : (ArrayList<Survey>) survey.getSubsurveysList()){
                        col[0] = Math.max(col[0], ("" + sub.getSurveyInfo().getId()).length());
                    }

                    for(SurveyPlan ar : (ArrayList<SurveyPlan>) survey.collectAllAreas()){
                        // Area ids go into col[0] because each face row uses ar.getInfo().getId()
                        // as its parent cell.
                        col[0] = Math.max(col[0], ("" + ar.getInfo().getId()).length());
                        for(Face fc : (ArrayList<Face>) ar.getFaces()) {
                            // Loads the three converters with the three vertices. Altitude is
                            // passed as Double.NaN and each vertex height as the last argument.
                            // All three take the face id as name; globConverter's name fills the
                            // face column.
                            globConverter.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).coordinateSystem,
                                    "" + fc.getId(),
                                    fc.getLat1(),
                                    fc.getLon1(),
                                    Double.NaN,
                                    fc.getHeight1()
                            );
                            globEndPlacemarks.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).coordinateSystem,
                                    "" + fc.getId(),
                                    fc.getLat2(),
                                    fc.getLon2(),
                                    Double.NaN,
                                    fc.getHeight2()
                            );
                            globEndBearing.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).coordinateSystem,
                                    "" + fc.getId(),
                                    fc.getLat3(),
                                    fc.getLon3(),
                                    Double.NaN,
                                    fc.getHeight3()
                            );

                            // Face column width, taken from the first converter's name, which is
                            // the face id as text.
                            col[1] = Math.max(col[1], globConverter.getName().length());

                            col[2] = Math.max(col[2], globConverter.formatPhiWithUnit(true).length());
                            col[3] = Math.max(col[3], globConverter.formatLambdaWithUnit(true).length());
                            col[4] = Math.max(col[4], globConverter.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true).length());
                            col[5] = Math.max(col[5], globConverter.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                            col[6] = Math.max(col[6], globConverter.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                            col[7] = Math.max(col[7], globConverter.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                            col[8] = Math.max(col[8], globConverter.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true).length());

                            col[9] = Math.max(col[9], globEndPlacemarks.formatPhiWithUnit(true).length());
                            col[10] = Math.max(col[10], globEndPlacemarks.formatLambdaWithUnit(true).length());
                            col[11] = Math.max(col[11], globEndPlacemarks.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true).length());
                            col[12] = Math.max(col[12], globEndPlacemarks.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                            col[13] = Math.max(col[13], globEndPlacemarks.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                            col[14] = Math.max(col[14], globEndPlacemarks.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                            col[15] = Math.max(col[15], globEndPlacemarks.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true).length());

                            col[16] = Math.max(col[16], globEndBearing.formatPhiWithUnit(true).length());
                            col[17] = Math.max(col[17], globEndBearing.formatLambdaWithUnit(true).length());
                            col[18] = Math.max(col[18], globEndBearing.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true).length());
                            col[19] = Math.max(col[19], globEndBearing.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                            col[20] = Math.max(col[20], globEndBearing.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                            col[21] = Math.max(col[21], globEndBearing.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                            col[22] = Math.max(col[22], globEndBearing.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true).length());
                        }
                    }

                    // write heading rows
                    String headerWGS84 = getString(R.string.cwgs84);
                    String headerUTM = MapUtils.getCoordinateSystemName(N0(), getSettings(SurveysFragment.this).coordinateSystem);

                    // Spans for the six coordinate groups. Height columns 8 and 15 sit between
                    // them outside any span, so they get their own blank cells in the group row.
                    int colLenDef = col[0] + col[1];
                    int colLenX1 = col[2] + col[3] + col[4];
                    int colLenX2 = col[5] + col[6] + col[7];
                    int colLenX3 = col[9] + col[10] + col[11];
                    int colLenX4 = col[12] + col[13] + col[14];
                    int colLenX5 = col[16] + col[17] + col[18];
                    int colLenX6 = col[19] + col[20] + col[21];

                    // Group row labelling the three vertices with the prefixes "X1 - ", "X2 - "
                    // and "X3 - " in front of the two coordinate headings. The blank cells of
                    // width col[8] and col[15] keep the later groups aligned over the second and
                    // third vertex blocks.
                    ExportWriter.writeLine(os,
                            " " + String.format("%-" + (colLenDef + 1) + "s", " ") + "|"
                                    + String.format("%-" + (colLenX1 + 2) + "s", "X1 - " + headerWGS84) + "|"
                                    + String.format("%-" + (colLenX2 + 2) + "s", "X1 - " + headerUTM) + "|"
                                    + String.format("%-" + col[8] + "s", " ") + "|"

                                    + String.format("%-" + (colLenX3 + 2) + "s", "X2 - " + headerWGS84) + "|"
                                    + String.format("%-" + (colLenX4 + 2) + "s", "X2 - " + headerUTM) + "|"
                                    + String.format("%-" + col[15] + "s", " ") + "|"

                                    + String.format("%-" + (colLenX5 + 2) + "s", "X3 - " + headerWGS84) + "|"
                                    + String.format("%-" + (colLenX6 + 2) + "s", "X3 - " + headerUTM) + "|"
                    );
                    // The trailing numbers count the dash cells, 1 to 23, matching the numbered
                    // heading cells below.
                    String nTurn = "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|" // 1
                            + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|" // 2
                            + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|" // 3
                            + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|" // 4
                            + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|" // 5
                            + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|" // 6
                            + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|" // 7
                            + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|" // 8
                            + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|" // 9

                            + String.format("%0" + col[9] + "d", 0).replace("0", "-") + "|" // 10
                            + String.format("%0" + col[10] + "d", 0).replace("0", "-") + "|" // 11
                            + String.format("%0" + col[11] + "d", 0).replace("0", "-") + "|" // 12
                            + String.format("%0" + col[12] + "d", 0).replace("0", "-") + "|" // 13
                            + String.format("%0" + col[13] + "d", 0).replace("0", "-") + "|" // 14
                            + String.format("%0" + col[14] + "d", 0).replace("0", "-") + "|" // 15
                            + String.format("%0" + col[15] + "d", 0).replace("0", "-") + "|" // 16

                            + String.format("%0" + col[16] + "d", 0).replace("0", "-") + "|" // 17
                            + String.format("%0" + col[17] + "d", 0).replace("0", "-") + "|" // 18
                            + String.format("%0" + col[18] + "d", 0).replace("0", "-") + "|" // 19
                            + String.format("%0" + col[19] + "d", 0).replace("0", "-") + "|" // 20
                            + String.format("%0" + col[20] + "d", 0).replace("0", "-") + "|" // 21
                            + String.format("%0" + col[21] + "d", 0).replace("0", "-") + "|" // 22
                            + String.format("%0" + col[22] + "d", 0).replace("0", "-") + "|"; // 23
                    ExportWriter.writeLine(os, nTurn);

                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.parent_sc)) + "|" // 1
                                    + String.format("%-" + col[1] + "s", getString(R.string.face_sc)) + "|" // 2

                                    + String.format("%-" + col[2] + "s", getString(R.string.lat)) + "|" // 3
                                    + String.format("%-" + col[3] + "s", getString(R.string.lon)) + "|" // 4
                                    + String.format("%-" + col[4] + "s", getString(R.string.alt)) + "|" // 5
                                    + String.format("%-" + col[5] + "s", "E:") + "|" // 6
                                    + String.format("%-" + col[6] + "s", "N:") + "|" // 7
                                    + String.format("%-" + col[7] + "s", "Z:") + "|" // 8
                                    + String.format("%-" + col[8] + "s", getString(R.string.height)) + "|" // 9

                                    + String.format("%-" + col[9] + "s", getString(R.string.lat)) + "|" // 10
                                    + String.format("%-" + col[10] + "s", getString(R.string.lon)) + "|" // 11
                                    + String.format("%-" + col[11] + "s", getString(R.string.alt)) + "|" // 12
                                    + String.format("%-" + col[12] + "s", "E:") + "|" // 13
                                    + String.format("%-" + col[13] + "s", "N:") + "|" // 14
                                    + String.format("%-" + col[14] + "s", "Z:") + "|" // 15
                                    + String.format("%-" + col[15] + "s", getString(R.string.height)) + "|" // 16

                                    + String.format("%-" + col[16] + "s", getString(R.string.lat)) + "|" // 17
                                    + String.format("%-" + col[17] + "s", getString(R.string.lon)) + "|" // 18
                                    + String.format("%-" + col[18] + "s", getString(R.string.alt)) + "|" // 19
                                    + String.format("%-" + col[19] + "s", "E:") + "|" // 20
                                    + String.format("%-" + col[20] + "s", "N:") + "|" // 21
                                    + String.format("%-" + col[21] + "s", "Z:") + "|" // 22
                                    + String.format("%-" + col[22] + "s", getString(R.string.height)) + "|" // 23
                    );
                    ExportWriter.writeLine(os, nTurn);

                    // write data lines - own
                    for (SurveyPlan ar : (ArrayList<SurveyPlan>) survey.getAreas()) {
                        // Own faces are walked by index up to getFaceCount, and each face reloads
                        // all three converters before its row is built.
                        for(int i = 0; i < ar.getFaceCount(); i++) {
                            if(isExportInProgress(SurveysFragment.this)){
                                ExportWriter.close(os);
                                return RESULT_CANCELLED;
                            }

                            // Cast needed because getFaces is used as a raw list.
                            Face fc = (Face) ar.getFaces().get(i);

                            globConverter.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).coordinateSystem,
                                    "" + fc.getId(),
                                    fc.getLat1(),
                                    fc.getLon1(),
                                    Double.NaN,
                                    fc.getHeight1()
                            );
                            globEndPlacemarks.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).coordinateSystem,
                                    "" + fc.getId(),
                                    fc.getLat2(),
                                    fc.getLon2(),
                                    Double.NaN,
                                    fc.getHeight2()
                            );
                            globEndBearing.setGeodeticDefault(
                                    getSettings(SurveysFragment.this).coordinateSystem,
                                    "" + fc.getId(),
                                    fc.getLat3(),
                                    fc.getLon3(),
                                    Double.NaN,
                                    fc.getHeight3());

                            // Face row: area id, face name, then seven cells per vertex. Each
                            // vertex's cells come from its own converter, so the three
                            // setGeodeticDefault calls above must all precede this line.
                            ExportWriter.writeLine(os, "|" +
                                    String.format("%" + col[0] + "s", "" + ar.getInfo().getId()) + "|" +
                                    String.format("%" + col[1] + "s", globConverter.getName()) + "|" +
                                    String.format("%" + col[2] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                    String.format("%" + col[3] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                    String.format("%" + col[4] + "s", globConverter.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                    String.format("%" + col[5] + "s", globConverter.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                    String.format("%" + col[6] + "s", globConverter.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                    String.format("%" + col[7] + "s", globConverter.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                    String.format("%" + col[8] + "s", globConverter.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +

                                    String.format("%" + col[9] + "s", globEndPlacemarks.formatPhiWithUnit(true)) + "|" +
                                    String.format("%" + col[10] + "s", globEndPlacemarks.formatLambdaWithUnit(true)) + "|" +
                                    String.format("%" + col[11] + "s", globEndPlacemarks.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                    String.format("%" + col[12] + "s", globEndPlacemarks.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                    String.format("%" + col[13] + "s", globEndPlacemarks.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                    String.format("%" + col[14] + "s", globEndPlacemarks.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                    String.format("%" + col[15] + "s", globEndPlacemarks.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +

                                    String.format("%" + col[16] + "s", globEndBearing.formatPhiWithUnit(true)) + "|" +
                                    String.format("%" + col[17] + "s", globEndBearing.formatLambdaWithUnit(true)) + "|" +
                                    String.format("%" + col[18] + "s", globEndBearing.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                    String.format("%" + col[19] + "s", globEndBearing.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                    String.format("%" + col[20] + "s", globEndBearing.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                    String.format("%" + col[21] + "s", globEndBearing.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                    String.format("%" + col[22] + "s", globEndBearing.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|"
                            );
                            publishProgress(new Integer[]{++progress});
                        }
                    }
                    // write data lines - subsurveys
                    for(Survey sub : (ArrayList<Survey>) survey.getSubsurveysList()){
                        for(SurveyPlan ar : (ArrayList<SurveyPlan>) sub.getAreas()){
                            for(int i = 0; i < ar.getFaceCount(); i++) {
                                if(isExportInProgress(SurveysFragment.this)){
                                    ExportWriter.close(os);
                                    return RESULT_CANCELLED;
                                }

                                Face fc = (Face) ar.getFaces().get(i);

                                globConverter.setGeodeticDefault(
                                        getSettings(SurveysFragment.this).coordinateSystem,
                                        "" + fc.getId(),
                                        fc.getLat1(),
                                        fc.getLon1(),
                                        Double.NaN,
                                        fc.getHeight1()
                                );
                                globEndPlacemarks.setGeodeticDefault(
                                        getSettings(SurveysFragment.this).coordinateSystem,
                                        "" + fc.getId(),
                                        fc.getLat2(),
                                        fc.getLon2(),
                                        Double.NaN,
                                        fc.getHeight2()
                                );
                                globEndBearing.setGeodeticDefault(
                                        getSettings(SurveysFragment.this).coordinateSystem,
                                        "" + fc.getId(),
                                        fc.getLat3(),
                                        fc.getLon3(),
                                        Double.NaN,
                                        fc.getHeight3());

                                ExportWriter.writeLine(os, "|" +
                                        String.format("%" + col[0] + "s", "" + ar.getInfo().getId()) + "|" +
                                        String.format("%" + col[1] + "s", globConverter.getName()) + "|" +
                                        String.format("%" + col[2] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                        String.format("%" + col[3] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                        String.format("%" + col[4] + "s", globConverter.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                        String.format("%" + col[5] + "s", globConverter.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[6] + "s", globConverter.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[7] + "s", globConverter.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[8] + "s", globConverter.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +

                                        String.format("%" + col[9] + "s", globEndPlacemarks.formatPhiWithUnit(true)) + "|" +
                                        String.format("%" + col[10] + "s", globEndPlacemarks.formatLambdaWithUnit(true)) + "|" +
                                        String.format("%" + col[11] + "s", globEndPlacemarks.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                        String.format("%" + col[12] + "s", globEndPlacemarks.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[13] + "s", globEndPlacemarks.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[14] + "s", globEndPlacemarks.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[15] + "s", globEndPlacemarks.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +

                                        String.format("%" + col[16] + "s", globEndBearing.formatPhiWithUnit(true)) + "|" +
                                        String.format("%" + col[17] + "s", globEndBearing.formatLambdaWithUnit(true)) + "|" +
                                        String.format("%" + col[18] + "s", globEndBearing.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                        String.format("%" + col[19] + "s", globEndBearing.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[20] + "s", globEndBearing.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[21] + "s", globEndBearing.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[22] + "s", globEndBearing.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|"
                                );
                                publishProgress(new Integer[]{++progress});
                            }
                        }
                    }

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // contours heading
                    ExportWriter.writeLine(os, "" + getString(R.string.contour_sc));

                    // blank line for align
                    ExportWriter.writeLine(os, "");

                    // The contour table follows the faces table inside the same section, so it is
                    // written only when countFaces is non-zero. It has ten columns: survey, area,
                    // contour label and one seven-column coordinate group.
                    col = new int[]{
                            getString(R.string.survey_sc).length(),
                            getString(R.string.area_sc).length(),
                            getString(R.string.contour_sc).length(),
                            getString(R.string.lat).length(),
                            getString(R.string.lon).length(),
                            getString(R.string.alt).length(),
                            2,  // short "E" coordinate value length
                            2, // short "N" coordinate value length
                            2,  // short "Z" coordinate value length
                            getString(R.string.height).length()
                    };

                    // Widths are built separately for the root survey's areas and for each
                    // subsurvey's areas. In both cases the survey id goes in col[0] and the area
                    // id in col[1].
                    col[0] = Math.max(col[0], ("" + survey.getSurveyInfo().getId()).length());
                    for (SurveyPlan ar : (ArrayList<SurveyPlan>) survey.getAreas()) {
                        col[1] = Math.max(col[1], ("" + ar.getInfo().getId()).length());
                        for (int i = 0; i < ar.getContourCount(); i++) {
                            if(isExportInProgress(SurveysFragment.this)){
                                ExportWriter.close(os);
                                return RESULT_CANCELLED;
                            }

                            // The contour label joins the loop index with the contour level,
                            // formatted through formatDistance with the area's label as the units
                            // argument. For example, index 0 and a formatted level of "12.50" give
                            // "0(12.50)". The same expression is rebuilt for the converter name
                            // and for the printed cell.
                            Contour2 cc = (Contour2) ar.getContours().get(i);
                            // contour label: index followed by the formatted contour level
                            col[2] = Math.max(col[2],
                                    (i + "(" + MapUtils.formatDistance(N0(), ar.getInfo().getLabel(), cc.getLevel().getValue(), 2, false) + ")").length());
                            // Every point on the contour loads globConverter. The location
                            // supplies lat and lon, altitude is NaN, and the contour level is the
                            // height, so all points of one contour share that height.
                            for (ContourPoint cp : (ArrayList<ContourPoint>) cc.getPoints()) {
                                globConverter.setGeodeticDefault(
                                        getSettings(SurveysFragment.this).coordinateSystem,
                                        i + "(" + MapUtils.formatDistance(N0(), ar.getInfo().getLabel(), cc.getLevel().getValue(), 2, false) + ")",
                                        cp.getLocation().getLatitude(),
                                        cp.getLocation().getLongitude(),
                                        Double.NaN,
                                        cc.getLevel().getValue()
                                );
                                col[3] = Math.max(col[3], globConverter.formatPhiWithUnit(true).length());
                                col[4] = Math.max(col[4], globConverter.formatLambdaWithUnit(true).length());
                                col[5] = Math.max(col[5], globConverter.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true).length());
                                col[6] = Math.max(col[6], globConverter.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                                col[7] = Math.max(col[7], globConverter.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                                col[8] = Math.max(col[8], globConverter.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                                col[9] = Math.max(col[9], globConverter.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true).length());
                            }
                        }
                    }
                    // Same width pass for subsurvey areas. Here a progress step is published once
                    // per subsurvey during the width pass, not per row.
                    for (Survey sub : (ArrayList<Survey>) survey.getSubsurveysList()) {
                        col[0] = Math.max(col[0], ("" + sub.getSurveyInfo().getId()).length());
                        for (SurveyPlan ar : (ArrayList<SurveyPlan>) sub.getAreas()) {
                            col[1] = Math.max(col[1], ("" + ar.getInfo().getId()).length());
                            for (int i = 0; i < ar.getContourCount(); i++) {
                                if(isExportInProgress(SurveysFragment.this)){
                                    ExportWriter.close(os);
                                    return RESULT_CANCELLED;
                                }

                                Contour2 cc = (Contour2) ar.getContours().get(i);
                                col[2] = Math.max(col[2],
                                        (i + "(" + MapUtils.formatDistance(N0(), ar.getInfo().getLabel(), cc.getLevel().getValue(), 2, false) + ")").length());
                                for (ContourPoint cp : (ArrayList<ContourPoint>) cc.getPoints()) {
                                    globConverter.setGeodeticDefault(
                                            getSettings(SurveysFragment.this).coordinateSystem,
                                            i + "(" + MapUtils.formatDistance(N0(), ar.getInfo().getLabel(), cc.getLevel().getValue(), 2, false) + ")",
                                            cp.getLocation().getLatitude(),
                                            cp.getLocation().getLongitude(),
                                            Double.NaN,
                                            cc.getLevel().getValue()
                                    );
                                    col[3] = Math.max(col[3], globConverter.formatPhiWithUnit(true).length());
                                    col[4] = Math.max(col[4], globConverter.formatLambdaWithUnit(true).length());
                                    col[5] = Math.max(col[5], globConverter.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true).length());
                                    col[6] = Math.max(col[6], globConverter.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                                    col[7] = Math.max(col[7], globConverter.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                                    col[8] = Math.max(col[8], globConverter.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true).length());
                                    col[9] = Math.max(col[9], globConverter.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true).length());
                                }
                            }
                        }
                        publishProgress(new Integer[]{++progress});
                    }

                    // Group row spanning the three identity columns plus their two inner pipes,
                    // then the geodetic and grid blocks. It recomputes the heading strings inline
                    // instead of reusing earlier locals.
                    ExportWriter.writeLine(os,
                            " " + String.format("%-" + (col[0] + col[1] + col[2] + 2) + "s", " ") + "|"
                                    + String.format("%-" + (col[3] + col[4] + col[5] + 2) + "s", "X1 - " + getString(R.string.cwgs84)) + "|"
                                    + String.format("%-" + (col[6] + col[7] + col[8] + 2) + "s",
                                    "X1 - " + MapUtils.getCoordinateSystemName(N0(), getSettings(SurveysFragment.this).coordinateSystem)) + "|"
                    );
                    // Separator above the column headings. It is written out in full here and
                    // again after the heading row, rather than kept in a variable.
                    ExportWriter.writeLine(os,
                            "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[9] + "d", 0).replace("0", "-") + "|"
                    );
                    ExportWriter.writeLine(os,
                            "|" + String.format("%-" + col[0] + "s", getString(R.string.survey_sc)) + "|"
                                    + String.format("%-" + col[1] + "s", getString(R.string.area_sc)) + "|"
                                    + String.format("%-" + col[2] + "s", getString(R.string.contour_sc)) + "|"
                                    + String.format("%-" + col[3] + "s", getString(R.string.lat)) + "|"
                                    + String.format("%-" + col[4] + "s", getString(R.string.lon)) + "|"
                                    + String.format("%-" + col[5] + "s", getString(R.string.alt)) + "|"
                                    + String.format("%-" + col[6] + "s", "E:") + "|"
                                    + String.format("%-" + col[7] + "s", "N:") + "|"
                                    + String.format("%-" + col[8] + "s", "Z:") + "|"
                                    + String.format("%-" + col[9] + "s", getString(R.string.height)) + "|"
                    );
                    ExportWriter.writeLine(os,
                            "|" + String.format("%0" + col[0] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[1] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[2] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[3] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[4] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[5] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[6] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[7] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[8] + "d", 0).replace("0", "-") + "|"
                                    + String.format("%0" + col[9] + "d", 0).replace("0", "-") + "|"
                    );

                    // write data lines - own
                    for (SurveyPlan ar : (ArrayList<SurveyPlan>) survey.getAreas()) {
                        // Own-area contour rows, walked by contour index so that i can be reused
                        // in the label.
                        for (int i = 0; i < ar.getContourCount(); i++) {
                            if(isExportInProgress(SurveysFragment.this)){
                                ExportWriter.close(os);
                                return RESULT_CANCELLED;
                            }

                            Contour2 cc = (Contour2) ar.getContours().get(i);
                            for (ContourPoint cp : (ArrayList<ContourPoint>) cc.getPoints()) {
                                // Reloads the converter for each contour point. The label argument
                                // is rebuilt with the same index and level so that getName would
                                // match the printed cell.
                                globConverter.setGeodeticDefault(
                                        getSettings(SurveysFragment.this).coordinateSystem,
                                        i + "(" + MapUtils.formatDistance(N0(), ar.getInfo().getLabel(), cc.getLevel().getValue(), 2, false) + ")",
                                        cp.getLocation().getLatitude(),
                                        cp.getLocation().getLongitude(),
                                        Double.NaN,
                                        cc.getLevel().getValue()
                                );

                                // Every contour cell is right-aligned, including the survey and
                                // area ids. The height column uses the distance units from
                                // settings.
                                ExportWriter.writeLine(os, "|" +
                                        String.format("%" + col[0] + "s", "" + survey.getSurveyInfo().getId()) + "|" +
                                        String.format("%" + col[1] + "s", "" + ar.getInfo().getId()) + "|" +
                                        String.format("%" + col[2] + "s",
                                                i + "(" + MapUtils.formatDistance(N0(), ar.getInfo().getLabel(), cc.getLevel().getValue(), 2, false) + ")") + "|" +
                                        String.format("%" + col[3] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                        String.format("%" + col[4] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                        String.format("%" + col[5] + "s", globConverter.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                        String.format("%" + col[6] + "s", globConverter.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[7] + "s", globConverter.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[8] + "s", globConverter.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                        String.format("%" + col[9] + "s", globConverter.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|"
                                );
                                publishProgress(new Integer[]{++progress});
                            }
                        }
                    }
                    // write data lines - subsurveys
                    for (Survey sub : (ArrayList<Survey>) survey.getSubsurveysList()) {
                        for (SurveyPlan ar : (ArrayList<SurveyPlan>) sub.getAreas()) {
                            for (int i = 0; i < ar.getContourCount(); i++) {
                                if(isExportInProgress(SurveysFragment.this)){
                                    ExportWriter.close(os);
                                    return RESULT_CANCELLED;
                                }

                                Contour2 cc = (Contour2) ar.getContours().get(i);
                                for (ContourPoint cp : (ArrayList<ContourPoint>) cc.getPoints()) {
                                    globConverter.setGeodeticDefault(
                                            getSettings(SurveysFragment.this).coordinateSystem,
                                            i + "(" + MapUtils.formatDistance(N0(), ar.getInfo().getLabel(), cc.getLevel().getValue(), 2, false) + ")",
                                            cp.getLocation().getLatitude(),
                                            cp.getLocation().getLongitude(),
                                            Double.NaN,
                                            cc.getLevel().getValue()
                                    );

                                    // Subsurvey contour row, identical to the own-area row except
                                    // that the subsurvey id is in the first cell.
                                    ExportWriter.writeLine(os, "|" +
                                            String.format("%" + col[0] + "s", "" + sub.getSurveyInfo().getId()) + "|" +
                                            String.format("%" + col[1] + "s", "" + ar.getInfo().getId()) + "|" +
                                            String.format("%" + col[2] + "s",
                                                    i + "(" + MapUtils.formatDistance(N0(), ar.getInfo().getLabel(), cc.getLevel().getValue(), 2, false) + ")") + "|" +
                                            String.format("%" + col[3] + "s", globConverter.formatPhiWithUnit(true)) + "|" +
                                            String.format("%" + col[4] + "s", globConverter.formatLambdaWithUnit(true)) + "|" +
                                            String.format("%" + col[5] + "s", globConverter.formatAlt(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|" +
                                            String.format("%" + col[6] + "s", globConverter.formatFullCoordinate(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                            String.format("%" + col[7] + "s", globConverter.formatGy(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                            String.format("%" + col[8] + "s", globConverter.formatGz(N0(), getSettings(SurveysFragment.this).gridUnits, true)) + "|" +
                                            String.format("%" + col[9] + "s", globConverter.formatHeight(N0(), getSettings(SurveysFragment.this).distanceUnits, true)) + "|"
                                    );
                                    publishProgress(new Integer[]{++progress});
                                }
                            }
                        }
                    }
                }

                // Normal completion: the stream is closed only after every non-empty section has
                // been written.
                ExportWriter.close(os);

                return RESULT_OK;
            } catch (IOException e){
                // Only IOException reaches this handler. The message is logged under the app tag
                // with the method context.
                Log.e("MobileTopographerGIS", "SurveysFragment do_export_AT.exportSHP(): " + e.getMessage());
                // The close is attempted only when the stream was opened. Any exception from it is
                // swallowed, so the IOException outcome is what is reported.
                if(os != null){
                    try {
                        ExportWriter.close(os);
                    } catch (Exception ignored){
                    }
                }
                // The caller receives RESULT_ERROR for any I/O failure, whether during opening,
                // writing or the final close.
                return RESULT_ERROR;
            }
        }

        /**
         * Passes the export status to handleExportResult on the fragment, then to AsyncTask's base
         * onPostExecute. It runs on the UI thread because onPostExecute calls it.
         */
        public void onExportFinished(Integer result) {
            handleExportResult(SurveysFragment.this, result);
            super.onPostExecute(result);
        }

        /**
         * Runs on the UI thread before the background work starts. It does nothing to the UI when
         * the fragment has no view, but it still calls the base implementation.
         */
        @Override
        public void onPreExecute() {
            if(getView() != null){
                // Passes true and 3 to setExportUiState for this fragment before the progress bar
                // is prepared.
                setExportUiState(SurveysFragment.this, true, 3);

                // prepare progress bar
                if(getView() != null){
                    // The progress bar is taken from the fragment's layout by id. It stays null if
                    // the view lacks it, which switches off all later progress updates.
                    progressBar = (ProgressBar) getView().findViewById(R.id.surveys_PBloadorsave);
                }
                if(progressBar != null) {
                    // adjust progress bar max to number of elements to be exported
                    switch (exportType){
                        // Types 1 and 2 count one step for the summary row and one for each
                        // section header that will be written, plus one per item. For example,
                        // take a survey with direct and deep subsurvey counts of 2, and 3
                        // entities, 4 shapes, 10 points, 1 area, 2 reference points and no
                        // readings, faces or contour points. That gives 1 + 5 +
                        // (2+3+4+10+1+0+2+0+0), which is 28.
                        case 1:
                        case 2:
                            progressBar.setMax(
                                    1 /* survey row */

                                    + (survey.countSubsurveys() != 0 ? 1 : 0) /* subsurveys section header */
                                    + (survey.countEntities() != 0 ? 1 : 0) /* entities section header */
                                    + (survey.countShapes() != 0 ? 1 : 0) /* shapes section header */
                                    + (survey.countPoints() != 0 ? 1 : 0) /* points section header */
                                    + (survey.countAreas() != 0 ? 1 : 0) /* areas section header */

                                    + survey.countSubsurveysDeep()
                                    + survey.countEntities()
                                    + survey.countShapes()
                                    + survey.countPoints()
                                    + survey.countAreas()
                                    + survey.countReadings()
                                    + survey.countRefPoints()
                                    + survey.countFaces()
                                    + survey.countContourPoints()
                            );
                            break;
                        // Types 3 to 6 count items plus the survey row, with no section headers.
                        // For the same example survey the maximum is 2+1+3+4+10+1+0+2+0, which is
                        // 23.
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            progressBar.setMax(
                                    survey.countSubsurveysDeep()
                                    + 1 /* survey row */
                                    + survey.countEntities()
                                    + survey.countShapes()
                                    + survey.countPoints()
                                    + survey.countAreas()
                                    + survey.countReadings()
                                    + survey.countRefPoints()
                                    + survey.countContourPoints()
                            );
                            break;
                        // Unknown export types keep the bar's existing maximum.
                        default:
                            break;
                    }
                    // Starts the bar at the task's current progress, which is 0 on a fresh task.
                    progressBar.setProgress(progress);
                }
            }
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread. It copies the first published value into the progress bar when
         * there is one.
         */
        public void onProgressChanged(Integer... values) {
            if(progressBar != null){
                // Only values[0] is read. exportSHP always publishes a one-element array holding
                // the incremented counter.
                progressBar.setProgress(values[0].intValue());
            }
            super.onProgressUpdate(values);
        }

        /**
         * Worker-thread entry point. Its result becomes the argument of onPostExecute.
         */
        @Override
        public Object doInBackground(Object[] args) {
            // The cast to Uri[] holds only if execute received an actual Uri array. A varargs call
            // through the raw type would create an Object[] instead, and the cast would fail.
            return doExport((Uri[]) args);
        }

        /**
         * The base class hands in the value returned by doInBackground, which is cast to Integer
         * here.
         */
        @Override
        public void onPostExecute(Object result) {
            // Unboxing relies on the background result being an Integer, as the RESULT_ codes are
            // once boxed.
            onExportFinished((Integer) result);
        }

        /**
         * Receives the arrays passed to publishProgress.
         */
        @Override
        public void onProgressUpdate(Object[] values) {
            // The cast works because exportSHP passes Integer[] arrays, not raw varargs.
            onProgressChanged((Integer[]) values);
        }
    }
}
