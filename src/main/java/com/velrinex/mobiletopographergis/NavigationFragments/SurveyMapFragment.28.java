/*
 * Holds the current Survey and acts as the callback target for many add, edit, select, remove and
 * import dialogs, through the listener interfaces it implements. Its inner ImportTask runs an
 * import on a background thread and parses DXF text from a BufferedReader: parseTables finds the
 * LAYER table and hands it to parseTableLayers3, while parseEntities fills point, line and
 * polyline lists supplied by the caller. Each parse method takes the running offset, adds the
 * length of every entry it reads, publishes that total as progress, and returns it on success or
 * -1 on failure, so the calls can be chained. The task also keeps import options and column
 * settings for DbfReader records, which it reads through getValueAt. When the task finishes, it
 * schedules a redraw of the fragment and shows a dialog built from the result, mode, converter and
 * fileName.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import java.io.BufferedReader;
import java.util.ArrayList;
import unnamed.BitmapLoader;
import unnamed.DbfReader;
import unnamed.DxfEntry;
import unnamed.DxfLayerEntry;
import unnamed.DxfLineEntity;
import unnamed.DxfPoint;
import unnamed.DxfPolylineEntity;
import unnamed.DxfUtils;
import unnamed.ResponseSink;
import unnamed.Survey;

/**
 * Implements the callback interfaces of the dialog fragments, ResponseSink and
 * BitmapLoader.DialogListener, so one instance receives the results of all those dialogs; the
 * nested ImportTask is an inner class and reaches this instance through SurveyMapFragment.this.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink,
    BitmapLoader.DialogListener, AddSubsurveyFragment.SubsurveyAddListener, AddEntityFragment.EntityAddListener,
    AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener,
    RemoveObjectFragment.ObjectRemoveListener, SelectObjectFragment.ObjectSelectListener,
    EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener,
    EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener, EditRouteFragment.Listener,
    ChooseParentDialogFragment.ParentChooseListener, ChoosePositionDialogFragment.ChoosePositionListener,
    UniqueInstanceFragment.InstanceConfirmListener, GetImportParametersFragment.ImportParametersListener,
    IndirectTypeFragment.TypeSelectionListener, IndirectPointFragment.IndirectPointListener,
    EditPointsFragment.PointsListener {

    /**
     * Public and not set at declaration, so it stays null until something assigns it.
     */
    public Survey survey;
    public boolean surveyFlag = false;

    /**
     * Non-static inner AsyncTask whose Integer progress values are running entry-length offsets
     * and whose Integer result goes to showDialog; being inner, it keeps a reference to the
     * enclosing fragment for as long as it runs.
     */
    public class ImportTask extends AsyncTask<Object, Integer, Integer> {

        /**
         * Runs on the UI thread after the background work, and forwards the result integer
         * unchanged.
         */
        public void onPostExecute(Integer integer) {

            // The redraw is scheduled before the dialog is shown; both calls go through static
            // helpers that take the enclosing fragment as their first argument.
            SurveyMapFragment.scheduleRedraw(SurveyMapFragment.this, false, 3);
            // mode, converter and fileName are read from this task's fields only at completion, so
            // the dialog sees whatever values they hold when the import ends.
            SurveyMapFragment.showDialog(SurveyMapFragment.this, integer, mode, converter, fileName);
            super.onPostExecute(integer);
        }

        public void onProgressUpdate(Integer... values) {

            // Each update carries one value, the cumulative offset published by a parse method, so
            // the bar's maximum has to be on the same scale for the position to be meaningful; the
            // null check lets the task run with no bar attached.
            if (progressBar != null) progressBar.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        /**
         * Reads one LAYER table up to TABLE_END. Each LAYER_TYPE entry appends a new DxfLayerEntry
         * to layerList; code 2 sets its name, and code 62 sets its visibility and colour. Returns
         * the offset after TABLE_END, or -1 if the reader runs out first, and any layers already
         * added stay in layerList.
         */
        public final int parseTableLayers3(BufferedReader reader, int offset, ArrayList layerList) {

            DxfEntry row;
            DxfLayerEntry layer = null;

            while ((row = DxfUtils.readDxfEntry(reader)) != null) {

                // The length is added before any test, so the returned offset includes the
                // TABLE_END entry itself.
                offset = (int) (offset + row.length);
                publishProgress(new Integer[]{offset});

                if (row.equals(DxfEntry.TABLE_END)) return offset;
                else if (row.equals(DxfEntry.LAYER_TYPE)) {

                    // The layer is listed at once and filled in by the entries that follow, which
                    // always apply to the most recently started layer.
                    layer = new DxfLayerEntry();
                    layerList.add(layer);
                }
                else {

                    // Codes other than 2 and 62 are read and counted but change nothing.
                    switch (row.code) {

                        case "2":
                            layer.name = row.value;
                            break;

                        case "62":
                            try {

                                // A negative colour number marks a hidden layer: the sign becomes
                                // visibility and the magnitude becomes colour, so -7 gives visible
                                // false and colour 7, while 0 or 5 give visible true.
                                layer.visible = (Integer.valueOf(row.value) >= 0);

                                layer.colour = Math.abs(Integer.valueOf(row.value));
                            }
                            //Could not parse
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseTableLayers(): " + exc.getMessage());

                                // An unparseable colour hides the layer and resets its colour to
                                // 0, rather than failing the whole table.
                                layer.visible = false;
                                layer.colour = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // The stream ended inside the table, which is reported as -1.
            return -1;
        }

        //Parses the TABLES section looking for the LAYER table
        public final int parseTables(BufferedReader reader, int offset, ArrayList layerList) {

            // Scans entries until SECTION_END and returns that offset. Only TABLE_START entries
            // matter, and the entry right after each one names the table; entries between tables
            // are counted but otherwise ignored. Both branches pass the offset through a
            // sub-parser and turn its failure into -1, so a failure inside any table aborts the
            // whole section.
            DxfEntry row;

            while ((row = DxfUtils.readDxfEntry(reader)) != null) {

                offset = (int) (offset + row.length);

                publishProgress(new Integer[]{offset});

                if (row.equals(DxfEntry.TABLE_START)) {

                    //Get the next table name
                    if ((row = DxfUtils.readDxfEntry(reader)) != null) {

                        // The name entry is counted as well, so the offset stays equal to the
                        // total length of everything consumed from the reader.
                        offset = (int) (offset + row.length);
                        publishProgress(new Integer[]{offset});

                        //Check if it is the LAYER table
                        if (row.equals(DxfEntry.LAYER_NAME_TAG)) {

                            // Several LAYER tables would all append to the same layerList.
                            offset = parseTableLayers3(reader, offset, layerList);
                            if (offset < 0) return -1;
                        }
                        //Skip any other table
                        else {

                            offset = readPointsUntilM(reader, offset);
                            // Any negative result counts as failure, not only -1.
                            if (offset < 0) return -1;
                        }
                    }
                    else return -1;
                }
                else if (row.equals(DxfEntry.SECTION_END)) return offset;
            }
            // The stream ended before SECTION_END.
            return -1;
        }

        //Returns the number of bytes read from the file, or -1 on failure
        public final int parseEntities(BufferedReader reader, int offset, ArrayList pointList, ArrayList lineList, ArrayList polyList) {

            //The point being read, if any
            DxfPoint currentPoint = null;
            //The line being read, if any
            DxfLineEntity currentLine = null;
            //The polyline being read, if any
            DxfPolylineEntity currentPolyline = null;
            //The vertex being read, if any
            DxfPoint currentVertex = null;
            //Indicates the type of the entity that is currently being parsed:
            //1 point, 2 line, 3 lwpolyline, 4 polyline, 5 polyline awaiting vertices, 6 vertex
            int entityType = 0;
            //The default elevation of a polyline
            double polyElevation = 0;

            // Works as a state machine driven by entityType. Each code 0 entry picks the entity
            // kind, and later coded entries fill in fields of the entity that is current for that
            // state, so a value is applied only if it arrives after its entity's type entry and
            // before the next one. Points, lines and LWPOLYLINEs are listed as soon as their type
            // entry is seen, and later values are written into the listed object. Returns the
            // offset after SECTION_END, or -1 at end of stream or at the first number that fails
            // to parse; entities collected before a failure stay in the lists.
            DxfEntry row;

            //Get the next row in the file
            while ((row = DxfUtils.readDxfEntry(reader)) != null) {

                offset = (int) (offset + row.length);
                publishProgress(new Integer[]{offset});

                //Check if it is an entity type tag
                if (row.code.equals("0")) {

                    //If it is end of section then finish
                    if (row.equals(DxfEntry.SECTION_END)) return offset;
                    //If it is a point then initialise a new point and add to the list
                    else if (row.equals(DxfEntry.POINT_TYPE)) {

                        currentPoint = new DxfPoint();
                        pointList.add(currentPoint);
                        // Code 0 entries of unlisted types set the state to 0, so the codes that
                        // follow them are skipped until the next recognised type.
                        entityType = 1;
                    }
                    //If it is a line then initialise a new line and add to the list
                    else if (row.equals(DxfEntry.LINE_TYPE)) {

                        currentLine = new DxfLineEntity();
                        lineList.add(currentLine);
                        entityType = 2;
                    }
                    //If it is a lwpolyline then initialise a new lwpolyline and add to the list
                    else if (row.equals(DxfEntry.LWPOLYLINE_TYPE)) {

                        currentPolyline = new DxfPolylineEntity();
                        polyList.add(currentPolyline);
                        // The elevation is reset for each LWPOLYLINE, so if code 38 is missing its
                        // vertices get z = 0 rather than the previous polyline's value.
                        polyElevation = 0;
                        entityType = 3;
                    }
                    //If it is a polyline then initialise a new polyline
                    else if (row.equals(DxfEntry.POLYLINE_TYPE)) {

                        // A POLYLINE is not listed yet. It joins polyList only if its code 70
                        // value is exactly 8, so polylines with any other flag, along with all
                        // their vertices, are dropped.
                        currentPolyline = new DxfPolylineEntity();
                        entityType = 4;
                    }
                    //If it is a vertex of an accepted polyline then start reading the vertex
                    else if (row.equals(DxfEntry.VERTEX_TYPE)) {

                        // Vertex reading starts only from state 5, the state of an accepted
                        // polyline.
                        if (entityType == 5) entityType = 6;
                    }
                    //Any other entity is ignored
                    else entityType = 0;
                }
                //Check if it is a layer tag
                else if (row.code.equals("8")) {

                    // Layer names are taken only in states 1 to 4. A polyline vertex copies its
                    // polyline's layer when it is created, so the polyline's code 8 must come
                    // before its vertex coordinates.
                    switch (entityType) {

                        case 1:
                            currentPoint.layer = row.value;
                            break;
                        case 2:
                            currentLine.layer = row.value;
                            break;
                        case 3:
                            currentPolyline.layer = row.value;
                            break;
                        case 4:
                            currentPolyline.layer = row.value;
                            break;
                        default:
                            break;
                    }
                }
                //Check if it is a lwpolyline elevation tag
                else if (row.code.equals("38")) {

                    //Get the default elevation value if it is a lwpolyline
                    if (entityType == 3) {

                        // Code 38 must come before the first code 10 of the LWPOLYLINE, because
                        // each vertex copies polyElevation when it is created.
                        try { polyElevation = Double.parseDouble(row.value); }
                        catch (NumberFormatException exc) {

                            Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                            return -1;
                        }
                    }
                }
                //Check if it is X0 tag
                else if (row.code.equals("10")) {

                    switch (entityType) {

                        case 1:

                            try { currentPoint.x = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;

                        case 2:

                            try {

                                currentLine.start.x = Double.parseDouble(row.value);
                                // The line's layer is copied when the start X is read, so a code 8
                                // that arrives after code 10 updates the line but not its start
                                // point; the end point copies the layer the same way at code 11.
                                currentLine.start.layer = currentLine.layer;
                            }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;

                        case 3:

                            //Create a new vertex after the elevation value has already been read
                            currentPolyline.vertices.add(new DxfPoint(Double.NaN, Double.NaN, polyElevation, currentPolyline.layer));

                            // In a LWPOLYLINE, each code 10 opens a new vertex with NaN x and y
                            // and z equal to the elevation, and the next code 20 writes y into
                            // that last vertex; code 30 is never applied in state 3. For example,
                            // 38=2.5, 10=1, 20=2, 10=3, 20=4 gives (1,2,2.5) and (3,4,2.5).
                            try {

                                ((DxfPoint) currentPolyline.vertices.get(currentPolyline.vertices.size() - 1)).x = Double.parseDouble(row.value);
                            }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;

                        case 6:

                            //Initialise a new vertex of the polyline
                            currentVertex = new DxfPoint(Double.NaN, Double.NaN, Double.NaN, currentPolyline.layer);

                            // Each code 10 in state 6 replaces currentVertex, so only the last
                            // X/Y/Z group before the code 70 flag is kept; z starts as NaN and
                            // stays NaN if no code 30 follows.
                            try { currentVertex.x = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                //Check if it is Y0 tag
                else if (row.code.equals("20")) {

                    switch (entityType) {

                        case 1:

                            try { currentPoint.y = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;
                        case 2:

                            try { currentLine.start.y = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;
                        case 3:
                            // y goes to the vertex opened by the most recent code 10 of this
                            // LWPOLYLINE.
                            try { ((DxfPoint) currentPolyline.vertices.get(currentPolyline.vertices.size() - 1)).y = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;
                        case 6:

                            try { currentVertex.y = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                //Check if it is Z0 tag
                else if (row.code.equals("30")) {

                    switch (entityType) {

                        case 1:

                            // A point's coordinates keep whatever DxfPoint() gives them unless
                            // codes 10, 20 and 30 follow the POINT entry.
                            try { currentPoint.z = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;

                        case 2:

                            try { currentLine.start.z = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;

                        case 6:

                            try { currentVertex.z = Double.parseDouble(row.value); }
                            catch (NumberFormatException exc) {

                                Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                                return -1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                //Check if it is X1 tag
                else if (row.code.equals("11")) {

                    //Add the X1 coordinate to the current line
                    if (entityType == 2) {

                        try {

                            // The end coordinates are read only in state 2, so codes 11, 21 and 31
                            // on any other entity are ignored.
                            currentLine.end.x = Double.parseDouble(row.value);
                            currentLine.end.layer = currentLine.layer;
                        }
                        catch (NumberFormatException exc) {

                            Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                            return -1;
                        }
                    }
                }
                //Check if it is Y1 tag
                else if (row.code.equals("21")) {

                    //Add the Y1 coordinate to the current line
                    if (entityType == 2) {

                        try { currentLine.end.y = Double.parseDouble(row.value); }
                        catch (NumberFormatException exc) {

                            Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                            return -1;
                        }
                    }
                }
                //Check if it is Z1 tag
                else if (row.code.equals("31")) {

                    //Add the Z1 coordinate to the current line
                    if (entityType == 2) {

                        try { currentLine.end.z = Double.parseDouble(row.value); }
                        catch (NumberFormatException exc) {

                            Log.e("MobileTopographerGIS", logTag() + ".parseEntitiesSection(): " + exc.getMessage());
                            return -1;
                        }
                    }
                }
                //A polyline flagged 8 is accepted and added to the list
                else if (row.code.equals("70") && row.value.equals("8") && entityType == 4) {

                    // The polyline is listed only here. A second code 70 of 8 does not add it
                    // again, because the test also requires state 4.
                    polyList.add(currentPolyline);
                    entityType = 5;
                }
                //A vertex flagged 32 is added to the current polyline
                else if (row.code.equals("70") && row.value.equals("32") && entityType == 6) {

                    // After a flagged vertex is added, the state returns to 5 so the next VERTEX
                    // can be read; a vertex whose code 70 value is anything other than 32, or
                    // missing, is never added.
                    currentPolyline.getVertices().add(currentVertex);
                    entityType = 5;
                }
                //End of section
                else if (row.equals(DxfEntry.SECTION_END)) return offset;
            }
            // The stream ended before SECTION_END.
            return -1;
        }

        /**
         * These import options have no initial value, so each flag starts false and labelPrefix
         * starts null until assigned.
         */
        public boolean hasPrefix;
        public String labelPrefix;
        public boolean hasLabel;
        public boolean hasLatitude;
        public boolean hasLongitude;
        public boolean hasAltitude;
        public boolean hasHeight;
        public boolean hasZone;
        public boolean swapAxes;

        /**
         * mode starts at 1 and is passed to showDialog when the task completes.
         */
        public int mode = 1;
        public int column = 0;
        /**
         * Starts null until assigned.
         */
        public int[] columnIndexes = null;
        public String fileName;
        public boolean hasHeader = false;
        /**
         * Starts true, while hasHeader starts false.
         */
        public boolean clearBeforeImport = true;

        /**
         * Returns field i of record n only if it is an Integer, Double, Boolean or String; any
         * other type, and a null field, gives null, so a Long value, for example, comes back as
         * null.
         */
        public Object getValueAt(DbfReader reader, int n, int i) {

            // The record is cast to ArrayList and its field read by index, so an i outside the
            // record throws IndexOutOfBoundsException instead of returning null.
            Object tmp = ((ArrayList) reader.getRecords().get(n)).get(i);

            if (tmp instanceof Integer) return tmp;
            if (tmp instanceof Double) return tmp;
            if (tmp instanceof Boolean) return tmp;
            if (tmp instanceof String) return tmp;

            return null;
        }

        /**
         * The parse methods' offset parameters shadow this field, so their running totals never
         * change it.
         */
        public int offset = 0;
        public Bundle arguments;

        public ArrayList columns;
        /**
         * Optional; onProgressUpdate skips updates while it is null.
         */
        public ProgressBar progressBar;
        /**
         * A new Survey is created for each task and passed to showDialog at completion.
         */
        public Survey converter = new Survey();

    }
}
