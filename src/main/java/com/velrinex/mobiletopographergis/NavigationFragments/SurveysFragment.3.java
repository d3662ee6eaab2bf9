/*
 * Shows the survey list screen and acts as the callback target for the survey dialogs, handling
 * back-navigation from the choose-parent dialog itself. attachMenuListener connects the list
 * adapter's row menu to helper routines: each menu callback receives an action code and a row
 * index, and looks that index up in the shared surveys list. ExportTask writes one survey to a
 * chosen Uri on a background thread. Its constructor fixes the field separator, and doInBackground
 * picks the exporter from the format code. The adapter must be assigned before attachMenuListener
 * runs, and adapter positions must match indexes in surveys.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import unnamed.SurveyUnit;
import unnamed.Feature;
import unnamed.Survey;
import unnamed.ParentChoiceHelper;
import unnamed.FullPoint;
import unnamed.Entity;
import unnamed.SurveyItem;
import unnamed.SurveyListAdapter;
import unnamed.Shape;

public class SurveysFragment extends Fragment implements CreateSurveyFragment.SurveyCreateListener, DeleteSurveyFragment.DeleteConfirmListener,
        EditSurveyFragment.SurveyEditListener, AddSubsurveyFragment.SurveyAddListener, RemoveObjectFragment.ObjectRemoveListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, ChooseParentDialogFragment.ParentChooseListener, ExportFileTypeFragment.ExportListener
{

    /**
     * attachMenuListener calls a method on this field directly, so it must be non-null before that
     * call or a NullPointerException follows.
     */
    public SurveyListAdapter adapter;
    /**
     * This raw list is shared with the adapter's menu callbacks, which cast each element to
     * SurveyItem by position. A stale or out-of-range index throws IndexOutOfBoundsException, and
     * a non-SurveyItem element throws ClassCastException.
     */
    public ArrayList surveys = new ArrayList();

    /**
     * Callbacks for the host to act on survey taps, long presses, menu taps and list changes; the
     * terrain menu action reuses onSurveyLongClick.
     */
    public interface SurveyActionListener
    {
        public void onSurveyClick(long surveyUnitId, View anchorView);
        public void onSurveyLongClick(long surveyId, View anchorView);
        public void onSurveyMenuClick(long surveyUnitId, View anchorView);
        public void onListChanged();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment machinery, which adds it to the
        // container itself.
        return inflater.inflate(com.velrinex.mobiletopographergis.R.layout.surveys, container, false);
    }


    @Override
    public void Y1() {
        super.Y1();

    }

    @Override
    public void h2() {
        super.h2();

    }

    /**
     * Installs a single anonymous SurveyMenuListener on the adapter. Every callback except
     * onExport resolves the row index to its SurveyItem before handing off.
     */
    public final void attachMenuListener() {
        adapter.setMenuListener(new SurveyListAdapter.SurveyMenuListener() {
            @Override
            public void onAdd(int type, int index) {
                // Add codes: 1 subsurvey, 2 default-parent chooser, 3 shape, 4 point, 5 survey
                // details; any other code does nothing.
                switch (type) {
                    case 1:
                        addSubsurveyStatic(SurveysFragment.this, (SurveyItem) surveys.get(index));
                        break;
                    case 2:
                        chooseDefaultParent(SurveysFragment.this, (SurveyItem) surveys.get(index));
                        break;
                    case 3:
                        addShapeStatic(SurveysFragment.this, (SurveyItem) surveys.get(index));
                        break;
                    case 4:
                        addPointStatic(SurveysFragment.this, (SurveyItem) surveys.get(index));
                        break;
                    case 5:
                        showSurveyDetails(SurveysFragment.this, (SurveyItem) surveys.get(index));
                        break;
                }
            }

            @Override
            public void onRemove(int type, int index) {
                // Remove codes: 1 subsurvey, 2 entity, 3 shape, 4 point, 5 area; any other code
                // does nothing.
                switch (type) {
                    case 1:
                        removeSubsurveyStatic(SurveysFragment.this, (SurveyItem) surveys.get(index));
                        break;
                    case 2:
                        removeEntityStatic(SurveysFragment.this, (SurveyItem) surveys.get(index));
                        break;
                    case 3:
                        removeShapeStatic(SurveysFragment.this, (SurveyItem) surveys.get(index));
                        break;
                    case 4:
                        removePointStatic(SurveysFragment.this, (SurveyItem) surveys.get(index));
                        break;
                    case 5:
                        removeAreaStatic(SurveysFragment.this, (SurveyItem) surveys.get(index));
                        break;
                }
            }

            @Override
            public void onDelete(int index) {
                deleteSurveyStatic(SurveysFragment.this, (SurveyItem) surveys.get(index));
            }

            @Override
            public void onExport(int index) {
                // Unlike the other actions, export passes the raw row index rather than the
                // resolved item.
                showExportSurveyStatic(SurveysFragment.this, index);
            }

            @Override
            public void onEdit(int index) {
                editSurveyStatic(SurveysFragment.this, (SurveyItem) surveys.get(index));
            }

            @Override
            public void onTerrain(int index, View anchorView) {
                // Forwards only when a listener is returned and I1() is true. Otherwise the tap is
                // dropped without notice.
                if (getListener(SurveysFragment.this) != null && SurveysFragment.this.I1()) {
                    getListener(SurveysFragment.this).onSurveyLongClick(((SurveyItem) surveys.get(index)).getId(), anchorView);
                }
            }
        });
    }

    @Override
    public void requestMapScreenshot(SurveyUnit surveyUnit) {
    }

    @Override
    public void onBack(SurveyUnit su, Feature f, SurveyUnit s, Entity e, Shape sh, int area, String id) {
        // All seven chosen-parent values go unchanged to the shared helper, which decides what to
        // do with them.
        ParentChoiceHelper.handleChoice(this, su, f, s, e, sh, area, id);
    }

    /**
     * Exports one survey on a worker thread. The result is -1 for a null Uri or an unknown format
     * code; otherwise the chosen exporter's result is returned.
     */
    public class ExportTask extends AsyncTask<Uri, Integer, Integer> {

        public Survey survey;
        public Uri fileUri;
        /**
         * These initial values are placeholders; the constructor always overwrites exportType,
         * count and separator.
         */
        public int exportType = 1;
        public int count = 0;
        public String separator = ",";
        public int progress = 0;
        public FullPoint converter;
        public FullPoint areaPlacemarks;
        public FullPoint bearingConverter;
        public SimpleDateFormat dateFormat;
        public ProgressBar progressBar;

        public ExportTask(Survey survey, int exportType, int count) {
            this.converter = new FullPoint();
            this.areaPlacemarks = new FullPoint();
            this.bearingConverter = new FullPoint();
            // Pattern gives day, abbreviated month name, year and 24-hour time to the millisecond;
            // month names follow the default locale.
            this.dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");
            this.survey = survey;
            this.exportType = exportType;
            this.count = count;
            // The separator depends on count, not on exportType: 1 gives ";", 2 gives a tab, and
            // any other value, 0 included, gives ",". For example, count 2 yields tab-separated
            // fields.
            switch (count) {
                case 1: {
                    separator = ";";
                    break;
                }
                case 2: {
                    separator = "\t";
                    break;
                }
                default: {
                    separator = ",";
                }
            }
        }

        /**
         * Field initializers run before the constructor body, so entries is an empty list by the
         * time the constructor finishes.
         */
        public ArrayList entries = new ArrayList();

        @Override
        public Integer doInBackground(Uri... input) {
            // Only the first Uri is used; calling with no arguments throws
            // ArrayIndexOutOfBoundsException before the null check.
            fileUri = input[0];
            if (fileUri == null) return -1;
            // Export type codes: 1 TXT, 2 CSV, 3 KML, 4 GPX, 5 DXF, 6 Shapefile. Any other code
            // returns -1, the same result as a missing Uri.
            switch (exportType) {
                case 1: {
                    // input[0] is the same reference just stored in fileUri and already checked
                    // for null.
                    return exportTxt(input[0]);
                }
                case 2: {
                    return exportCsv(input[0]);
                }
                case 3: {
                    return exportKml(input[0]);
                }
                case 4: {
                    return exportGPX(input[0]);
                }
                case 5: {
                    return exportDXF(input[0]);
                }
                case 6: {
                    return exportShapefile(input[0]);

                }
                default: {
                    return -1;
                }
            }
        }

    }
}
