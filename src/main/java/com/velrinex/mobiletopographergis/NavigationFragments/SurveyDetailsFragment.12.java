/*
 * Holds the state of a survey details screen that receives results from many add, edit, remove,
 * select and import dialogs, and turns imported records into survey points. The fragment keeps the
 * current survey, the selection, edit and measuring flags, and five object lists. The nested
 * ImportTask carries a column mapping that is set before processPoint runs. For each record,
 * processPoint resolves every attribute from the shape record, a data column or a fixed value,
 * passes the coordinates through the given FullPoint, and wraps the result in a GFPoint and
 * ShapePoint. It returns null as soon as a required column is unset or not numeric.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import com.velrinex.mobiletopographergis.R;
import java.util.ArrayList;
import unnamed.DbfField;
import unnamed.DbfReader;
import unnamed.Entity;
import unnamed.FullPoint;
import unnamed.GFPoint;
import unnamed.SampleRecord;
import unnamed.Shape;
import unnamed.ShapePoint;
import unnamed.Survey;
import unnamed.SurveyUnit;

/**
 * Implements the listener interface of each listed dialog class and of WindowView, so one instance
 * can be handed to all of them as the receiver of their callbacks.
 */
public class SurveyDetailsFragment extends Fragment implements
        AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.ObjectRemoveListener, ChooseParentDialogFragment.ParentChooseListener,
        ChoosePositionDialogFragment.ChoosePositionListener, SelectObjectFragment.ObjectSelectListener,
        EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener,
        EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener, GetGnssPointFragment.GnssPointListener,
        GetImportParametersFragment.ImportParametersListener, WindowView.WindowViewListener {

    /* FIELDS */
    //data
    public Survey survey;
    public long selectedId = -1;
    public boolean editMode = false;
    public boolean measuring = false;
    public SurveyUnit currentSurvey = null;
    public Entity currentEntity = null;
    public Shape measuringParentShape = null;
    public int selectedPosition = -1;

    /**
     * The five lists are final, so their references stay fixed and only their contents can change;
     * their element type is Object, so readers must cast each entry.
     */
    public final ArrayList<Object> subsurveyList = new ArrayList<>();
    public final ArrayList<Object> entityList = new ArrayList<>();
    public final ArrayList<Object> shapeList = new ArrayList<>();
    public final ArrayList<Object> pointList = new ArrayList<>();
    public final ArrayList<Object> areaList = new ArrayList<>();
    public String searchQuery = null;

    //ui elements
    public LinearLayoutManager layoutManager2;


    /**
     * Raw AsyncTask subtype whose public fields hold the import configuration and also each
     * record's resolved values; processPoint writes those values into the fields, where they stay
     * until the next call overwrites them.
     */
    public class ImportTask extends AsyncTask {
        // column codes: -99 = not set, negative values = taken from the shape record or the row, otherwise a data column index
        public int labelColumn;
        /**
         * Longitude, latitude, altitude and height columns use the codes above; altitude and
         * height also accept -2 for the record's Z value, and the label column uses -2 for the row
         * number.
         */
        public int longitudeColumn;
        public int latitudeColumn;
        public int altitudeColumn;
        public int heightColumn;
        /**
         * Letter-prefixed codes rather than plain indexes; the first character is decoded in
         * processPoint.
         */
        public String zoneSpec;
        public String hemisphereSpec;
        public int horizontalAccuracyColumn;
        public int vaccuracyColumn;
        public int hdopColumn;
        public int vdopColumn;
        public int timestampColumn;
        public int hMeasurementsColumn;
        public int vMeasurementsColumn;
        public String labelPrefix, label, fileName, separator = ",";
        public double longitude, latitude, altitude, height, horizontalAccuracy, verticalAccuracy, hdop, vdop;
        public long timestamp;
        public int zone, hMeasurements, vMeasurements;
        public String hemisphere;
        public boolean hasLabel, hasPrefix, hasExtra, hasAltitude, hasHeight, hasZone, hasHemisphere, hasHAccuracy, hasVAccuracy,
                hasHdop, hasVdop, hasTimestamp, hasHMeasurements, hasVMeasurements, hasHeaderSection;
        public int rowOffset = 0;
        public boolean hasHeader = false;
        public Bundle arguments;
        /**
         * Field descriptors indexed by the same numbers as the column fields; processPoint checks
         * getType() on the matching entry before reading a numeric cell.
         */
        public ArrayList<DbfField> columns2;
        public boolean createNew = true;
        public Survey builder = new Survey();


        /**
         * Builds one ShapePoint for record rec at row rp, reading extra columns through reader.
         * Attributes are resolved in a fixed order and written into the task's fields, so a null
         * return can leave earlier fields holding this record's values. fp serves as a converter:
         * its coordinates are set from the resolved values and then read back.
         */
        public final ShapePoint processPoint(SampleRecord rec, int rp, DbfReader reader, FullPoint fp, String filename) {

            if (hasLabel) {
                // -99 means no label source was chosen, so the record is rejected.
                if (labelColumn == -99) {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(rp=" + rp + "): empty label!");
                    return null;
                }
                // Example: with labelColumn -2, rp 7 and prefix "P", the label becomes "P7". -1
                // turns the record value into text by string concatenation. Without hasLabel the
                // row number is used and no prefix is applied.
                if (labelColumn == -2)  label = String.valueOf(rp);
                else if (labelColumn == -1)  label = "" + rec.getValue();
                else  label = readCell(reader, rp, labelColumn).toString();
                if (hasPrefix)  label = labelPrefix + label;
            } else  label = String.valueOf(rp);


            // Latitude has no -2 code. -1 takes the record's Y, and any value other than -99 or -1
            // is used as an index into columns2 and reader.
            if (latitudeColumn == -99) {
                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + "): empty .shpY!");
                return null;
            } else if (latitudeColumn != -1) {
                // 78 is the numeric field type
                if (columns2.get(latitudeColumn).getType() != 78) {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + latitudeColumn +
                            "): latitudeContent not numeric!");
                    return null;
                }
                // The cast requires readCell to return a Double for a numeric column; any other
                // boxed type throws ClassCastException.
                latitude = (Double) readCell(reader, rp, latitudeColumn);
            } else  latitude = rec.getY();

            // Mirrors the latitude logic, with the record's X as the -1 source.
            if (longitudeColumn == -99) {
                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + "): empty .shpX!");
                return null;
            } else if (longitudeColumn != -1) {
                if (columns2.get(longitudeColumn).getType() != 78) {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + longitudeColumn +
                            "): longitudeContent not numeric!");
                    return null;
                } else  longitude = (Double) readCell(reader, rp, longitudeColumn);
            } else  longitude = rec.getX();

            // -2 takes the record's Z and -1 takes the record value. Without hasAltitude the value
            // is NaN, as are the unmapped accuracy and DOP values below.
            if (hasAltitude) {
                if (altitudeColumn == -99) {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + "): empty altitude!");
                    return null;
                } else if (altitudeColumn == -2) {
                    altitude = rec.getZ();
                } else if (altitudeColumn != -1) {
                    if (columns2.get(altitudeColumn).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + altitudeColumn +
                                "): altitudeContent not numeric!");
                        return null;
                    } else  altitude = (Double) readCell(reader, rp, altitudeColumn);
                } else  altitude = rec.getValue();
            } else  altitude = Double.NaN;

            // Uses the same codes as altitude, so both read the same Z or record value when they
            // are mapped alike.
            if (hasHeight) {
                if (heightColumn == -99) {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + "): empty height!");
                    return null;
                } else if (heightColumn == -2) {
                    height = rec.getZ();
                } else if (heightColumn != -1) {
                    if (columns2.get(heightColumn).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + heightColumn +
                                "): heightContent not numeric!");
                        return null;
                    } else  height = (Double) readCell(reader, rp, heightColumn);
                } else  height = rec.getValue();
            } else  height = Double.NaN;

            // the first character selects the source: "Z" fixed zone, "M" record value, otherwise a data column index
            if (hasZone) {
                // Example: "Z33" gives zone 33, "M" truncates the record value to int, and "C4"
                // reads column 4, which must be numeric. The default branch skips the first
                // character whatever it is. An empty zoneSpec makes substring(0, 1) throw
                // StringIndexOutOfBoundsException, and a non-numeric tail makes parseInt throw
                // NumberFormatException. Without hasZone the zone is -2.
                switch (zoneSpec.substring(0, 1)) {
                    case "Z": {
                        zone = Integer.parseInt(zoneSpec.substring(1));
                        break;
                    }
                    case "M": {
                        zone = (int) rec.getValue();
                        break;
                    }
                    default: {
                        if (columns2.get(Integer.parseInt(zoneSpec.substring(1))).getType() != 78) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" +
                                    Integer.parseInt(zoneSpec.substring(1)) + "): zoneContent not numeric!");
                            return null;
                        } else {
                            // The cell is cast to Integer here, unlike the Double cast used for
                            // coordinates.
                            zone = (Integer) readCell(reader, rp, Integer.parseInt(zoneSpec.substring(1)));
                        }
                        break;
                    }
                }
            } else  zone = -2;

            if (hasHemisphere) {
                // N and S set fixed hemispheres; any other leading character means the rest of the
                // string is a column index.
                switch (hemisphereSpec.substring(0, 1)) {
                    case "N": {
                        hemisphere = "N";
                        break;
                    }
                    case "S": {
                        hemisphere = "S";
                        break;
                    }
                    default: {
                        hemisphere = (String) readCell(reader, rp, Integer.parseInt(hemisphereSpec.substring(1)));
                        // A read value is kept only when it is exactly N or S and hasHeaderSection
                        // is false. With hasHeaderSection true the check short-circuits, so NA
                        // replaces the cell without comparing it.
                        if (hasHeaderSection || !hemisphere.equals("N") && !hemisphere.equals("S"))  hemisphere = "NA";
                        break;
                    }
                }
            } else  hemisphere = "NA";

            // From here on, an unset column (-99) returns null without a log entry, -1 takes the
            // record value, and a mapped column must be numeric.
            if (hasHAccuracy) {
                if (horizontalAccuracyColumn == -99) {
                    return null;
                } else if (horizontalAccuracyColumn != -1) {
                    if (columns2.get(horizontalAccuracyColumn).getType() == 78)
                        horizontalAccuracy = (Double) readCell(reader, rp, horizontalAccuracyColumn);
                    else {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + horizontalAccuracyColumn +
                                "): haccuracyContent not numeric!");
                        return null;
                    }
                } else horizontalAccuracy = rec.getValue();
            } else horizontalAccuracy = Double.NaN;

            if (hasVAccuracy) {
                if (vaccuracyColumn == -99) {
                    return null;
                } else if (vaccuracyColumn != -1) {
                    if (columns2.get(vaccuracyColumn).getType() == 78)
                        verticalAccuracy = (Double) readCell(reader, rp, vaccuracyColumn);
                    else {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + vaccuracyColumn +
                                "): vaccuracyContent not numeric!");
                        return null;
                    }
                } else verticalAccuracy = rec.getValue();
            } else verticalAccuracy = Double.NaN;

            if (hasHdop) {
                if (hdopColumn == -99) {
                    return null;
                } else if (hdopColumn != -1) {
                    if (columns2.get(hdopColumn).getType() == 78)
                        hdop = (Double) readCell(reader, rp, hdopColumn);
                    else {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + hdopColumn +
                                "): hdopContent not numeric!");
                        return null;
                    }
                } else hdop = rec.getValue();
            } else hdop = Double.NaN;

            if (hasVdop) {
                if (vdopColumn == -99) {
                    return null;
                } else if (vdopColumn != -1) {
                    if (columns2.get(vdopColumn).getType() == 78)
                        vdop = (Double) readCell(reader, rp, vdopColumn);
                    else {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + vdopColumn +
                                "): vdopContent not numeric!");
                        return null;
                    }
                } else vdop = rec.getValue();
            } else vdop = Double.NaN;

            // A mapped column is cast to Long, and the record value is truncated toward zero by
            // the long cast. Without a timestamp, 0 is used.
            if (hasTimestamp) {
                if (timestampColumn == -99) {
                    return null;
                } else if (timestampColumn != -1) {
                    if (columns2.get(timestampColumn).getType() == 78)
                        timestamp = (Long) readCell(reader, rp, timestampColumn);
                    else {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + timestampColumn +
                                "): timestampContent not numeric!");
                        return null;
                    }
                } else timestamp = (long) rec.getValue();
            } else timestamp = 0L;


            // Counts are cast to Integer from a column or truncated from the record value, and
            // default to 0 when not mapped; vertical counts below follow the same rule.
            if (hasHMeasurements) {
                if (hMeasurementsColumn == -99) {
                    return null;
                } else if (hMeasurementsColumn != -1) {
                    if (columns2.get(hMeasurementsColumn).getType() == 78)
                        hMeasurements = (Integer) readCell(reader, rp, hMeasurementsColumn);
                    else {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + hMeasurementsColumn +
                                "): hmeasurementsContent not numeric!");
                        return null;
                    }
                } else hMeasurements = (int) rec.getValue();
            } else hMeasurements = 0;
            if (hasVMeasurements) {
                if (vMeasurementsColumn == -99) {
                    return null;
                } else if (vMeasurementsColumn != -1) {
                    if (columns2.get(vMeasurementsColumn).getType() == 78)
                        vMeasurements = (Integer) readCell(reader, rp, vMeasurementsColumn);
                    else {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(r=" + rp + " df=" + vMeasurementsColumn +
                                "): vmeasurementsContent not numeric!");
                        return null;
                    }
                } else vMeasurements = (int) rec.getValue();
            } else vMeasurements = 0;


            // hasHeaderSection decides both the first argument and the coordinate order: true
            // passes 1 with latitude first, false passes 2 with longitude first.
            int icoord = hasHeaderSection ? 1 : 2;
            // The zone argument depends on fp: -2 when fp has no local grid, otherwise the
            // resolved zone, or -1 if none was mapped. The hemisphere argument is NA without
            // geocentric support, otherwise the resolved hemisphere, or X if none was mapped.
            fp.setCoordinates(icoord, getAdapter(SurveyDetailsFragment.this).coordinateSystem, hasLabel ? label : String.format("%d", rp),
                    hasHeaderSection ? latitude : longitude, hasHeaderSection ? longitude : latitude, altitude, height, fp.hasLocalGrid() ?
                    (hasZone ? zone : -1) : -2, fp.hasGeocentric() ? (hasHemisphere ? hemisphere : "X") : "NA");

            // Coordinates come back from fp after setCoordinates, not from the raw fields, while
            // accuracy, DOP, timestamp and counts are passed straight through. The id is -1, and
            // the description is the importedfrom string resource followed by the file name.
            GFPoint c = new GFPoint(-1L, label, fp.getPhi(), fp.getLambda(), fp.getAlt(), fp.getHeight(), horizontalAccuracy,
                    verticalAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, null,
                    getString(R.string.importedfrom) + filename);
            // The row number rp is stored in the ShapePoint alongside the point.
            return new ShapePoint(c, rp, true);
        }
    }
}
