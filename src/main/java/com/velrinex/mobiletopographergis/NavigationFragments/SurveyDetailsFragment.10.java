/*
 * Holds a survey-details fragment that receives callbacks from many add, edit, remove, select,
 * import and window dialogs, plus an inner background task used for importing files. The task
 * reads group-code/value entries one at a time through DxfUtils.readDxfEntry and fills
 * caller-supplied lists with points, lines, polylines and layer records. Every parse method takes
 * a running total of entry lengths, adds each entry's length, reports the total through
 * publishProgress and returns the new total, or -1 when input ends early or a number cannot be
 * parsed. parseTablesSection hands each layer table to parseTableLayers and passes every other
 * table to readUntilTableEnd, while parseEntitiesSection handles the entities section on its own.
 * When the import finishes, onImportFinished closes window 3 and passes the result, firstRow, the
 * Survey builder and the file name to updateItem.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import java.io.BufferedReader;
import java.util.ArrayList;
import unnamed.DbfReader;
import unnamed.DxfEntry;
import unnamed.DxfLayerEntry;
import unnamed.DxfLineEntity;
import unnamed.DxfPoint;
import unnamed.DxfPolylineEntity;
import unnamed.DxfUtils;
import unnamed.Survey;
import unnamed.SurveyUnit;

/**
 * Fragment that implements every dialog and window listener interface named here, so each of those
 * dialogs can report back to the same instance.
 */
public class SurveyDetailsFragment extends Fragment implements AddSubsurveyFragment.SubsurveyAddListener,
        AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener,
        AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener,
        ChooseParentDialogFragment.ParentChooseListener, ChoosePositionDialogFragment.ChoosePositionListener,
        SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener,
        EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener,
        EditAreaFragment.AreaEditListener, GetGnssPointFragment.GnssPointListener,
        GetImportParametersFragment.ImportParametersListener, WindowView.WindowViewListener {

    public LinearLayoutManager layoutManager;
    public long selectedId = -1L;
    public SurveyUnit surveyUnit = null;

    /**
     * Raw AsyncTask whose public fields hold the import options and the Survey being built; the
     * task's methods read through these fields rather than taking them as parameters.
     */
    public class ImportTask extends AsyncTask {

        public String labelPrefix;
        public double altitude;
        /**
         * May be null; onProgressChanged then updates nothing.
         */
        public ProgressBar progressBar;
        public boolean hasHeaderSection;
        public boolean hasLabel;
        public boolean hasPrefix;
        public boolean hasUtm;
        public boolean hasWgs;
        public boolean hasExtra;
        public boolean hasLongitude;
        public boolean hasAltitude;
        /**
         * Starts at 1 and is passed unchanged to updateItem when the import finishes.
         */
        public int firstRow = 1;
        public int rowOffset = 0;
        public int[] columns = null;
        public boolean hasHeader = false;
        public boolean createNew = true;
        public int lastIndex = 0;
        /**
         * Each task starts with a fresh Survey, which onImportFinished passes to updateItem.
         */
        public Survey builder = new Survey();
        public ArrayList columns2;
        public Bundle arguments;
        public String fileName;

        /**
         * Looks up the row list and then the column inside it, and returns the cell only when it
         * is an Integer, Double, Boolean or String; a null cell or any other type yields null, so
         * callers have to handle null.
         */
        public Object readCell(DbfReader TableReader, final int row, final int column) {
            Object value = ((ArrayList) TableReader.getRows().get(row)).get(column);
            if (value instanceof Integer) {
                return value;
            } else if (value instanceof Double) {
                return value;
            } else if (value instanceof Boolean) {
                return value;
            } else if (value instanceof String) {
                return value;
            } else {
                return null;
            }
        }

        /**
         * Closes window 3 before updateItem receives the result, so the window is already hidden
         * while the imported item is being applied.
         */
        public void onImportFinished(Integer result) {
            SurveyDetailsFragment.toggleWindow(SurveyDetailsFragment.this, false, 3);
            SurveyDetailsFragment.updateItem(SurveyDetailsFragment.this, result, firstRow, builder, fileName);
            super.onPostExecute(result);
        }

        /**
         * Only the first value is shown, which matches the single running total that the parse
         * methods publish.
         */
        public void onProgressChanged(Integer... values) {
            ProgressBar bar = progressBar;
            if (bar != null) {
                bar.setProgress(values[0].intValue());
            }
            super.onProgressUpdate(values);
        }

        // state: 1 point, 2 line, 3 lwpolyline, 4 polyline header, 5 waiting for a vertex, 6 inside a vertex
        public final int parseEntitiesSection(final BufferedReader FileReader, int n, final ArrayList pointsList,
                final ArrayList linesList, final ArrayList polylineList) {
            // These references point at the objects that later group codes fill. Points, lines and
            // LWPOLYLINEs are already in their lists when this happens, so writes made through
            // these references change the stored objects.
            DxfPoint currentPoint = null;
            DxfLineEntity currentLineEntity = null;
            DxfPolylineEntity currentPolyline = null;
            DxfPoint vertex = null;
            // State 0 covers entity types that are not handled, so their codes are skipped until
            // the next code "0" entry.
            int state = 0;
            // Elevation for the current LWPOLYLINE, taken from code 38. It is reset to 0 for each
            // LWPOLYLINE and copied into each vertex when that vertex is created, so a 38 entry
            // only affects vertices whose code 10 comes after it.
            double altitude = 0.0;

            while (true) {
                // A null entry means the input ended before the section end, which is reported as
                // -1 in the same way as a number that cannot be parsed.
                final DxfEntry entry = DxfUtils.readDxfEntry(FileReader);
                if (entry == null) {
                    return -1;
                }
                // n carries the running total of entry lengths passed in from earlier sections. It
                // is published after every entry and returned so the caller can go on counting
                // from it.
                n += entry.length;
                publishProgress(new Integer[]{n});
                if (entry.code.equals("0")) {
                    if (entry.equals(DxfEntry.SECTION_END)) {
                        return n;
                    }
                    // POINT, LINE and LWPOLYLINE are added to their lists as soon as their type
                    // entry is read, before any coordinates arrive, so an entity cut short keeps
                    // whatever fields had been read.
                    if (entry.equals(DxfEntry.POINT_TYPE)) {
                        currentPoint = new DxfPoint();
                        pointsList.add(currentPoint);
                        state = 1;
                    } else if (entry.equals(DxfEntry.LINE_TYPE)) {
                        currentLineEntity = new DxfLineEntity();
                        linesList.add(currentLineEntity);
                        state = 2;
                    } else if (entry.equals(DxfEntry.LWPOLYLINE_TYPE)) {
                        currentPolyline = new DxfPolylineEntity();
                        polylineList.add(currentPolyline);
                        state = 3;
                        altitude = 0.0;
                    } else if (entry.equals(DxfEntry.POLYLINE_TYPE)) {
                        currentPolyline = new DxfPolylineEntity();
                        state = 4;
                    } else if (entry.equals(DxfEntry.VERTEX_TYPE)) {
                        if (state == 5) {
                            state = 6;
                        }
                    } else {
                        // Any other entity type resets to state 0, so its codes cannot write into
                        // the previous entity.
                        state = 0;
                    }
                } else if (entry.code.equals("8")) {
                    if (state == 1) {
                        currentPoint.layer = entry.value;
                    } else if (state == 2) {
                        currentLineEntity.layer = entry.value;
                    } else if (state == 3) {
                        currentPolyline.layer = entry.value;
                    } else if (state == 4) {
                        currentPolyline.layer = entry.value;
                    }
                } else if (entry.code.equals("70") && entry.value.equals("8") && state == 4) {
                    polylineList.add(currentPolyline);
                    state = 5;
                } else if (entry.code.equals("70") && entry.value.equals("32") && state == 6) {
                    currentPolyline.getVertices().add(vertex);
                    state = 5;
                } else if (entry.code.equals("38")) {
                    if (state == 3) {
                        try {
                            altitude = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    }
                } else if (entry.code.equals("10")) {
                    if (state == 1) {
                        try {
                            currentPoint.x = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    } else if (state == 2) {
                        try {
                            currentLineEntity.start.x = Double.parseDouble(entry.value);
                            currentLineEntity.start.layer = currentLineEntity.layer;
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    } else if (state == 3) {
                        currentPolyline.vertices.add(new DxfPoint(Double.NaN, Double.NaN, altitude, currentPolyline.layer));
                        try {
                            ArrayList vertices = currentPolyline.vertices;
                            ((DxfPoint) vertices.get(vertices.size() - 1)).x = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    } else if (state == 6) {
                        vertex = new DxfPoint(Double.NaN, Double.NaN, Double.NaN, currentPolyline.layer);
                        try {
                            vertex.x = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    }
                } else if (entry.code.equals("20")) {
                    if (state == 1) {
                        try {
                            currentPoint.y = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    } else if (state == 2) {
                        try {
                            currentLineEntity.start.y = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    } else if (state == 3) {
                        try {
                            ArrayList vertices = currentPolyline.vertices;
                            ((DxfPoint) vertices.get(vertices.size() - 1)).y = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    } else if (state == 6) {
                        try {
                            vertex.y = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    }
                } else if (entry.code.equals("30")) {
                    if (state == 1) {
                        try {
                            currentPoint.z = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    } else if (state == 2) {
                        try {
                            currentLineEntity.start.z = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    } else if (state == 6) {
                        try {
                            vertex.z = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    }
                } else if (entry.code.equals("11")) {
                    if (state == 2) {
                        try {
                            currentLineEntity.end.x = Double.parseDouble(entry.value);
                            currentLineEntity.end.layer = currentLineEntity.layer;
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    }
                } else if (entry.code.equals("21")) {
                    if (state == 2) {
                        try {
                            currentLineEntity.end.y = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    }
                } else if (entry.code.equals("31")) {
                    if (state == 2) {
                        try {
                            currentLineEntity.end.z = Double.parseDouble(entry.value);
                        } catch (NumberFormatException e) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseEntitiesSection(): " + e.getMessage());
                            return -1;
                        }
                    }
                } else if (entry.equals(DxfEntry.SECTION_END)) {
                    return n;
                }
            }
        }

        /**
         * Fills layersList from one layer table and returns the updated running total when the
         * table end entry is reached, or -1 if the input runs out first.
         */
        public final int parseTableLayers(final BufferedReader FileReader, int n, final ArrayList layersList) {
            DxfLayerEntry currentEntry = null;
            while (true) {
                final DxfEntry entry = DxfUtils.readDxfEntry(FileReader);
                if (entry != null) {
                    n += entry.length;
                    publishProgress(new Integer[]{n});
                } else {
                    return -1;
                }
                if (entry.equals(DxfEntry.TABLE_END)) {
                    return n;
                }
                // Each layer type entry starts a new record that is added at once; later codes 62
                // and 2 fill the latest record. This relies on a layer type entry coming before
                // the first 62 or 2 entry.
                if (entry.equals(DxfEntry.LAYER_TYPE)) {
                    currentEntry = new DxfLayerEntry();
                    layersList.add(currentEntry);
                } else {
                    switch (entry.code) {
                        case "62":
                            // a negative color number marks a layer that is switched off
                            try {
                                // For example, "-7" gives a hidden layer with colour 7, and "3"
                                // gives a visible layer with colour 3.
                                currentEntry.visible = (Integer.valueOf(entry.value) >= 0);
                                currentEntry.color = Math.abs(Integer.valueOf(entry.value));
                                break;
                            } catch (NumberFormatException e) {
                                // An unparseable colour is logged and the layer is marked hidden
                                // with colour 0; parsing then continues, whereas a bad number in
                                // the entities section aborts the parse.
                                Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + ".parseTableLayers(): " + e.getMessage());
                                currentEntry.visible = false;
                                currentEntry.color = 0;
                                break;
                            }
                        case "2":
                            // If a record has more than one code 2 entry, the last one read sets
                            // the name.
                            currentEntry.name = entry.value;
                            break;
                    }
                }
            }
        }

        /**
         * entityCount is the same running total of entry lengths as n in the other parse methods;
         * it is added to, published after each entry and returned. The method walks through tables
         * until the section end entry.
         */
        public final int parseTablesSection(final BufferedReader FileReader, int entityCount, final ArrayList layersList) {
            while (true) {
                final DxfEntry entry = DxfUtils.readDxfEntry(FileReader);
                if (entry != null) {
                    entityCount += entry.length;
                    publishProgress(new Integer[]{entityCount});
                } else {
                    return -1;
                }
                if (entry.equals(DxfEntry.TABLE_START)) {
                    // The entry after a table start gives the table type, and its length is
                    // counted like every other entry.
                    final DxfEntry dxfEntry = DxfUtils.readDxfEntry(FileReader);
                    if (dxfEntry != null) {
                        entityCount += dxfEntry.length;
                        publishProgress(new Integer[]{entityCount});
                    } else {
                        return -1;
                    }
                    // Layer tables go to parseTableLayers, and any other table goes to
                    // readUntilTableEnd. Both return the updated total, and a negative result is
                    // passed on as -1.
                    if (dxfEntry.equals(DxfEntry.LAYER_NAME_TAG)) {
                        entityCount = parseTableLayers(FileReader, entityCount, layersList);
                        if ((long) entityCount < 0L) {
                            return -1;
                        }
                    } else {
                        entityCount = readUntilTableEnd(FileReader, entityCount);
                        if ((long) entityCount < 0L) {
                            return -1;
                        }
                    }
                } else if (entry.equals(DxfEntry.SECTION_END)) {
                    return entityCount;
                }
            }
        }
    }
}
