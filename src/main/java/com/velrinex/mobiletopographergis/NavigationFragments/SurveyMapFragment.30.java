/*
 * Holds the survey map screen's state and acts as the listener for the app's add, edit, select,
 * remove and import dialogs. Its inner ImportTask turns one shapefile record and its DBF attribute
 * row into a ShapePoint. The task's public fields must be set before processPoint runs: the flags
 * choose which attributes to read, and the column fields say where each one comes from.
 * processPoint also writes each record's label, coordinates and extras back into the same fields,
 * so every call overwrites the previous record's values. A missing or non-numeric required column
 * makes it log to Log.e and return null instead of a point.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import com.velrinex.mobiletopographergis.R;
import java.util.ArrayList;
import unnamed.BitmapLoader;
import unnamed.DbfField;
import unnamed.DbfReader;
import unnamed.FullPoint;
import unnamed.Point2;
import unnamed.ReferenceObject;
import unnamed.ResponseSink;
import unnamed.SampleRecord;
import unnamed.ShapePoint;
import unnamed.Survey;

/**
 * Implements one listener interface per dialog type, so each dialog can report its result back to
 * this single fragment.
 */
public class SurveyMapFragment extends Fragment  implements
        ResponseSink, BitmapLoader.DialogListener,
        AddSubsurveyFragment.SubsurveyAddListener,
        AddEntityFragment.EntityAddListener,
        AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener,
        AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.ObjectRemoveListener,
        SelectObjectFragment.ObjectSelectListener,
        EditSurveyFragment.SurveyEditListener,
        EditEntityFragment.EntityEditListener,
        EditShapeFragment.ShapeEditListener,
        EditPointFragment.PointEditListener,
        EditAreaFragment.AreaEditListener,
        EditRouteFragment.Listener,
        ChooseParentDialogFragment.ParentChooseListener,
        ChoosePositionDialogFragment.ChoosePositionListener,
        UniqueInstanceFragment.InstanceConfirmListener,
        GetImportParametersFragment.ImportParametersListener,
        IndirectTypeFragment.TypeSelectionListener,
        IndirectPointFragment.IndirectPointListener,
        EditPointsFragment.PointsListener {

    public Survey surveyData;
    public ReferenceObject currentSurvey;
    public int currentMode;
    public int mode = 0;
    public long selectedEntityId = -1L;
    public long areaId = -1L;
    public long routeId = -1L;
    public boolean hasSelection = false;
    public boolean needsRedraw = false;
    public boolean boundsDirty = false;
    /**
     * The bounds start empty: each minimum is positive infinity and each maximum is negative
     * infinity, so no coordinate range is held until they are updated.
     */
    public double minLatitude = Double.POSITIVE_INFINITY;
    public double maxLatitude = Double.NEGATIVE_INFINITY;
    public double minLongitude = Double.POSITIVE_INFINITY;
    public double maxLongitude = Double.NEGATIVE_INFINITY;
    public boolean firstShow = true;
    public boolean crossViewMove = false;


    /**
     * Import configuration and per-record scratch values live together in public fields; a task
     * instance is not reentrant, because processPoint overwrites those fields on every record.
     */
    public class ImportTask extends AsyncTask {

        /**
         * Entries are indexed by DBF column number; processPoint casts them to DbfField and checks
         * getType() before reading a numeric column.
         */
        public ArrayList columns;
        public String fileName;
        public Bundle arguments;
        public Survey survey = new Survey();
        public boolean hasHeader = false;
        public boolean clearBeforeImport = true;
        // column settings:
        public boolean hasLabel, hasPrefix, hasCoordinates, hasAltitude, hasHeight, hasZone;
        public boolean hasHemisphere;
        public boolean hasHAccuracy, hasVAccuracy, hasHdop, hasVdop;

        public boolean hasTimestamp;

        public String label, labelPrefix;
        public String separator = ",";
        /**
         * zone is a result, not a column index: processPoint stores the parsed zone here, or -2
         * when hasZone is false.
         */
        public int labelColumn, latitudeColumn, longitudeColumn, altitudeColumn,
                heightColumn, zone;
        public int[] columnIndexes = null;
        /**
         * The first character picks the source and the rest is a number. For zones, "Z33" gives
         * fixed zone 33, "M" takes the shape record value, and any other letter, as in "C4", reads
         * DBF column 4. For hemispheres, "N" and "S" are fixed, and any other letter reads the
         * column named by the rest.
         */
        public String zoneSpec, hemisphereSpec;
        public int hAccuracyColumn, vAccuracyColumn, hdopColumn, vdopColumn;

        public int timestampColumn;

        /**
         * When true, latitude and longitude swap places in the setCoordinates call, and a
         * hemisphere read from a column is discarded.
         */
        public boolean swapAxes;
        public String hemisphere;
        /**
         * Per-record results; each optional one is NaN when its flag is off.
         */
        public double latitude, longitude, altitude, height, hAccuracy, vAccuracy, hdop, vdop;
        public long timestamp;

        public boolean hasHMeasurements, hasVMeasurements;
        public int  hMeasurements, vMeasurements;
        public int hMeasurementsColumn, vMeasurementsColumn;

        // column index -99: not set, -1: value from the shape record, -2: record number / Z value
        public final ShapePoint processPoint(SampleRecord sampleRecord, int recordNumber, DbfReader reader,
                                        FullPoint point, String sourceName) {
            // process label:
            String id;
            // Label source codes: -2 takes the record number, -1 takes the shape record's value,
            // and any other index reads that DBF column. For example, prefix "P-", record 7 and
            // labelColumn -2 give "P-7".
            if (hasLabel) {
                // -99 means no label column was chosen; the record is skipped by returning null.
                if (labelColumn == -99) {
                    Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(rp=" + recordNumber + "): empty label!");
                    return null;
                }
                else if (labelColumn == -2) id = String.valueOf(recordNumber);
                else if (labelColumn == -1)
                    id = "" + sampleRecord.getValue();
                else
                    id = getValueAt(reader, recordNumber, labelColumn).toString();
                // The leading "" forces string concatenation; with hasPrefix false the label is
                // just the id.
                label = "" + (hasPrefix ? labelPrefix : "") + id;
            }
            else
                label = String.valueOf(recordNumber);

            // process latitude and longitude (78 is the numeric field type 'N'):
            if (latitudeColumn == -99) {
                Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + "): empty .shpY!");
                return null;
            }
            // For coordinates only -1 is special and means the shape's own Y. Any other index must
            // name a numeric DBF field (type 78), or the record is rejected.
            if (latitudeColumn != -1) {
                // .shpY
                if (((DbfField) columns.get(latitudeColumn)).getType() != 78) {
                    Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + latitudeColumn + "): latitudeContent not numeric!");
                    return null;
                }
                latitude = (double) getValueAt(reader, recordNumber, latitudeColumn);
            }
            else {
                // _shape
                latitude = sampleRecord.getY();
            }
            //
            if (longitudeColumn == -99) {
                Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + "): empty .shpX!");
                return null;
            }
            // Same scheme as latitude, except the shape fallback is the X value.
            if (longitudeColumn != -1) {
                // .shpX
                if (((DbfField) columns.get(longitudeColumn)).getType() != 78) {
                    Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + longitudeColumn + "): longitudeContent not numeric!");
                    return null;
                }
                longitude = (double) getValueAt(reader, recordNumber, longitudeColumn);
            }
            else {
                // _shape
                longitude = sampleRecord.getX();
            }

            // process altitude and height:
            if (hasAltitude) {
                // Altitude accepts three codes: -2 for the shape's Z value, -1 for its measure
                // value from getValue(), and otherwise a numeric DBF column.
                if (altitudeColumn == -99) {
                    Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + "): empty altitude!");
                    return null;
                }
                if (altitudeColumn == -2) {
                    // _shape
                    altitude = sampleRecord.getZ();
                }
                else if (altitudeColumn != -1) {
                    if (((DbfField) columns.get(altitudeColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + altitudeColumn + "): altitudeContent not numeric!");
                        return null;
                    }
                    altitude = (double) getValueAt(reader, recordNumber, altitudeColumn);
                }
                else {
                    // _shape
                    altitude = sampleRecord.getValue();
                }
            }
            else altitude = Double.NaN;
            // Height follows the same three-code scheme as altitude, so both can draw from the
            // same Z or measure value.
            if (hasHeight) {
                if (heightColumn == -99) {
                    Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + "): empty height!");
                    return null;
                }
                if (heightColumn == -2) {
                    // _shape
                    height = sampleRecord.getZ();
                }
                else if (heightColumn != -1) {
                    if (((DbfField) columns.get(heightColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + heightColumn + "): heightContent not numeric!");
                        return null;
                    }
                    height = (double) getValueAt(reader, recordNumber, heightColumn);
                }
                else {
                    // _shape
                    height = sampleRecord.getValue();
                }
            }
            else
                height = Double.NaN;

            // process zone:
            if (hasZone) {
                // If zoneSpec is "Z33", then substring(1) is "33" and the zone is 33. If it is
                // "M", the shape value is truncated to an int. Otherwise the digits after the
                // first character name a column that must be numeric.
                switch (zoneSpec.substring(0, 1)) {
                    case "Z":
                        // fixed zone
                        zone = Integer.parseInt(zoneSpec.substring(1));
                        break;
                    case "M":
                        // zone from the shape record
                        zone = (int) sampleRecord.getValue();
                        break;
                    default:
                        // zone from a column
                        if (((DbfField) columns.get(Integer.parseInt(zoneSpec.substring(1)))).getType() != 78) {
                            Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + Integer.parseInt(zoneSpec.substring(1)) + "): zoneContent not numeric!");
                            return null;
                        }
                        // The column value is truncated to an int, so a stored 33.7 becomes zone
                        // 33.
                        zone = (int) getValueAt(reader, recordNumber, Integer.parseInt(zoneSpec.substring(1)));
                        break;
                }
            }
            else
                zone = -2;

            // process hemisphere:
            if (hasHemisphere) {
                // A hemisphere read from a column is kept only if it is exactly "N" or "S" and
                // swapAxes is off; otherwise it becomes "NA", the same value used when
                // hasHemisphere is false.
                switch (hemisphereSpec.substring(0, 1)) {
                    case "N":
                        hemisphere = "N";
                        break;
                    case "S":
                        hemisphere = "S";
                        break;
                    default:
                        // hemisphere from a column
                        hemisphere = (String) getValueAt(reader, recordNumber, Integer.parseInt(hemisphereSpec.substring(1)));
                        if (swapAxes || (!hemisphere.equals("N") && !hemisphere.equals("S")))
                            hemisphere = "NA";
                        break;
                }
            }
            else
                hemisphere = "NA";

            // process horizontal accuracy:
            if (hasHAccuracy) {
                // Unlike latitude and the other required fields, -99 here returns null without
                // logging. -1 takes the shape value, and any other index must be a numeric column.
                if (hAccuracyColumn == -99) return null;
                if (hAccuracyColumn != -1) {
                    if (((DbfField) columns.get(hAccuracyColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + hAccuracyColumn + "): haccuracyContent not numeric!");
                        return null;
                    }
                    hAccuracy = (double) getValueAt(reader, recordNumber, hAccuracyColumn);
                }
                else {
                    // _shape
                    hAccuracy = sampleRecord.getValue();
                }
            }
            else
                hAccuracy = Double.NaN;

            // process vertical accuracy:
            if (hasVAccuracy) {
                // Vertical accuracy uses the same -99, -1 and column scheme as horizontal
                // accuracy, with NaN when the flag is off.
                if (vAccuracyColumn == -99) return null;
                if (vAccuracyColumn != -1) {
                    if (((DbfField) columns.get(vAccuracyColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + vAccuracyColumn + "): vaccuracyContent not numeric!");
                        return null;
                    }
                    vAccuracy = (double) getValueAt(reader, recordNumber, vAccuracyColumn);
                }
                else {
                    // _shape
                    vAccuracy = sampleRecord.getValue();
                }
            }
            else
                vAccuracy = Double.NaN;

            // process HDOP:
            if (hasHdop) {
                // HDOP follows the accuracy scheme: a silent null on -99, the shape value on -1,
                // and a numeric DBF column otherwise.
                if (hdopColumn == -99) return null;
                if (hdopColumn != -1) {
                    if (((DbfField) columns.get(hdopColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + hdopColumn + "): hdopContent not numeric!");
                        return null;
                    }
                    hdop = (double) getValueAt(reader, recordNumber, hdopColumn);
                }
                else {
                    // _shape
                    hdop = sampleRecord.getValue();
                }
            }
            else
                hdop = Double.NaN;

            // process VDOP:
            if (hasVdop) {
                // VDOP mirrors HDOP, with NaN when hasVdop is false.
                if (vdopColumn == -99) return null;
                if (vdopColumn != -1) {
                    if (((DbfField) columns.get(vdopColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + vdopColumn + "): vdopContent not numeric!");
                        return null;
                    }
                    vdop = (double) getValueAt(reader, recordNumber, vdopColumn);
                }
                else {
                    // _shape
                    vdop = sampleRecord.getValue();
                }
            }
            else
                vdop = Double.NaN;

            // process timestamp:
            if (hasTimestamp) {
                // The timestamp defaults to 0 rather than NaN because it is a long; column values
                // are cast to long.
                if (timestampColumn == -99) return null;
                if (timestampColumn != -1) {
                    if (((DbfField) columns.get(timestampColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + timestampColumn + "): timestampContent not numeric!");
                        return null;
                    }
                    this.timestamp = (long) getValueAt(reader, recordNumber, timestampColumn);
                }
                else {
                    // The shape value is a double, so casting it to long drops any fraction.
                    this.timestamp = (long) sampleRecord.getValue();
                }
            }
            else this.timestamp = 0;

            // process horizontal measurements:
            if (hasHMeasurements) {
                // Measurement counts are ints that default to 0 when absent; a column or shape
                // value is truncated by the int cast.
                if (hMeasurementsColumn == -99) return null;
                if (hMeasurementsColumn != -1) {
                    if (((DbfField) columns.get(hMeasurementsColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + hMeasurementsColumn + "): hmeasurementsContent not numeric!");
                        return null;
                    }
                    this.hMeasurements = (int) getValueAt(reader, recordNumber, hMeasurementsColumn);
                }
                else {
                    this.hMeasurements = (int) sampleRecord.getValue();
                }
            }
            else this.hMeasurements = 0;

            // process vertical measurements:
            if (hasVMeasurements) {
                // Same -99, -1 and column handling as the horizontal measurement count.
                if (vMeasurementsColumn == -99) return null;
                if (vMeasurementsColumn != -1) {
                    if (((DbfField) columns.get(vMeasurementsColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + recordNumber + " df=" + vMeasurementsColumn + "): vmeasurementsContent not numeric!");
                        return null;
                    }
                    this.vMeasurements = (int) getValueAt(reader, recordNumber, vMeasurementsColumn);
                }
                else {
                    this.vMeasurements = (int) sampleRecord.getValue();
                }
            }
            else this.vMeasurements = 0;

            // generate point internal coordinates after process
            point.setCoordinates(swapAxes ? 1 : 2, getMapLayer(SurveyMapFragment.this).coordinateSystem, hasLabel ? label : String.format("%d", recordNumber), swapAxes ? latitude : longitude, swapAxes ? longitude : latitude, altitude, height,
                    point.hasLocalGrid() ? hasZone ? zone : -1 : -2,
                    point.hasGeocentric() ? hasHemisphere ? hemisphere : "X" : "NA");

            // Before this, setCoordinates gets axis code 1 with (latitude, longitude) when
            // swapAxes is set, else code 2 with (longitude, latitude). For latitude 45.1 and
            // longitude 12.3 unswapped, that passes 12.3 then 45.1. The zone argument is zone, -1
            // or -2, depending on hasLocalGrid and hasZone, and the hemisphere argument is
            // hemisphere, "X" or "NA", depending on hasGeocentric and hasHemisphere. The new point
            // then takes phi, lambda, altitude and height from the converted point, id -1L, and a
            // note built from the importedfrom string plus sourceName.
            ShapePoint ret;
            // import point
            ret = new ShapePoint(new Point2(-1L, label, point.getPhi(), point.getLambda(), point.getAlt(), point.getHeight(), hAccuracy, vAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, null, getString(R.string.importedfrom) + sourceName), recordNumber, true);
            // A non-null result carries the record number and the flag true alongside the point;
            // every rejected record returned null earlier.
            return ret;
        }
    }
}
