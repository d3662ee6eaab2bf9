/*
 * Reads coordinate readings from DXF drawings, and from shapefiles with their dBASE attribute
 * tables, inside a background task of the area readings screen. Both readers take their settings
 * from the options Bundle, report progress through publishProgress, and check for cancellation
 * between steps. The DXF path walks top-level SECTION entries and hands TABLES and ENTITIES
 * sections to helper parsers that fill point lists, which become readings at the EOF marker. The
 * shapefile path loads both files fully, then builds one Reading per record from shape geometry or
 * attribute columns. Both readers return -1 on failure and -2 on cancellation.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.DialogFragments.CollectGnssReadingsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetPointWithAltitudeFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import unnamed.DbfField;
import unnamed.DbfReader;
import unnamed.DxfEntry;
import unnamed.DxfUtils;
import unnamed.FullPoint;
import unnamed.Reading;
import unnamed.ShapefileReader;
import unnamed.UriResolver;

/**
 * Fragment that also acts as listener for the point, GNSS readings, export type and import
 * parameters dialogs; the shown part holds the file import task.
 */
public class AreaReadingsFragment extends Fragment implements GetPointWithAltitudeFragment.PointListener,
        CollectGnssReadingsFragment.ReadingsCallback, ExportFileTypeFragment.ExportListener,
        GetImportParametersFragment.ImportParametersListener {

    public long areaId = -1L;

    public boolean importRunning = false;

    // Imports readings from DXF files and shapefiles in the background.
    public class FileImportTask extends AsyncTask<Uri, Integer, Integer> {

        public String fileName;
        public int importMode = 1;
        /**
         * In readShapefile this value is both the number of records looped over and the starting
         * progress value.
         */
        public int actionType = 0;
        /**
         * Settings Bundle read by both readers; it must be set before either one runs, since both
         * dereference it before any other check.
         */
        public Bundle options;

        public String separator = ",";
        public int[] columnIndexes = null;
        public boolean hasColumnHeader = false;

        /**
         * Set by readShapefile from the options. A column index of -99 means not configured, -1
         * takes the value from the shape point, -2 (altitude and height only) takes the point's Z,
         * and any other value is an attribute table column whose type must be 'N'.
         */
        public boolean useWgs84;
        public int latitudeColumn;
        public int longitudeColumn;
        public int altitudeColumn;
        public int heightColumn;
        public String zoneColumn;
        public String nsColumn;
        public boolean hasLatitude;
        public boolean hasLongitude;
        public boolean hasAltitude;
        public boolean hasHeight;
        public boolean hasZone;
        public boolean hasNs;
        public boolean hasHaccuracy;
        public boolean hasVaccuracy;
        public boolean hasHdop;
        public boolean hasVdop;
        public boolean hasTimestamp;
        /**
         * Holds the column index read from the "haccuracy" option, with the same sentinel values
         * as the other column indexes.
         */
        public int epochYear;
        public int vaccuracyColumn;
        public int hdopColumn;
        public int vdopColumn;
        public int timestampColumn;

        /**
         * Values of the record being converted; readShapefile overwrites them on each pass, using
         * NaN, 0L, -2 or "NA" for fields that are not configured. offsetY receives the vaccuracy
         * value, originY the vdop value, scaleFactor the zone and headerText the hemisphere
         * letter.
         */
        public double latitude;
        public double longitude;
        public double altitude;
        public double height;
        public int scaleFactor;
        public String headerText;
        public double haccuracy;
        public double offsetY;
        public double hdop;
        public double originY;
        public long createdTime;
        /**
         * Field definitions indexed by attribute column; readShapefile checks that a column's type
         * is 'N' before reading its cell as a Number.
         */
        public ArrayList<DbfField> columnDefs;

        public ProgressBar progressBar;

        /**
         * Progress counter for the shapefile import: it starts at actionType and grows by one per
         * record.
         */
        public int processedCount = 0;
        public int lastIndex = -1;

        /**
         * Readings built by readShapefile, one per shape record and each with id -1L; records
         * added before a cancellation or failure stay in the list.
         */
        public ArrayList<Reading> items = new ArrayList<>();

        /**
         * Set by readDxfFile from the option keys points, lines and polylines; the polylines key
         * goes into appendMode.
         */
        public boolean importPoints;
        public boolean importLines;
        public boolean appendMode;
        public boolean includeMetadata;
        /**
         * Set by readDxfFile from the forcedNs, forcedZone and zellipsoidal keys respectively.
         */
        public String altitudeUnit;
        public int altitudeMode;
        public boolean useSecondaryAltitude;

        /**
         * Set by readDxfFile from the linePoints and polylinePoints keys.
         */
        public boolean importLinePoints;
        public boolean importPolylinePoints;

        /**
         * Streams the DXF file one group entry at a time, tracking the position reached so far as
         * the running sum of entry lengths. Layer names, line end points, polyline vertices and
         * single points are gathered in local lists by the section helpers and passed to
         * buildReadings at EOF. Returns buildReadings' result on success, -1 on any read, format
         * or close error, and -2 when cancelled.
         */
        public final int readDxfFile(Uri uri) {
            final ArrayList<String> dxfLayers = new ArrayList<>();
            final ArrayList<FullPoint> dxfLineEndPoints = new ArrayList<>();
            final ArrayList<FullPoint> dxfPolyVertices = new ArrayList<>();
            final ArrayList<FullPoint> dxfPointList = new ArrayList<>();

            // Options are read before the uri check, so these fields are updated even when the
            // call then fails; missing keys fall back to the defaults shown, e.g. -2 for
            // forcedZone, "NA" for forcedNs and true for onePolyline.
            useWgs84 = options.getBoolean("wgs84", false);
            importPoints = options.getBoolean("points", false);
            importLines = options.getBoolean("lines", false);
            appendMode = options.getBoolean("polylines", false);

            importLinePoints = options.getBoolean("linePoints", false);
            importPolylinePoints = options.getBoolean("polylinePoints", false);

            altitudeMode = options.getInt("forcedZone", -2);
            altitudeUnit = options.getString("forcedNs", "NA");

            useSecondaryAltitude = options.getBoolean("zellipsoidal", false);

            includeMetadata = options.getBoolean("onePolyline", true);

            if (uri == null) {
                Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): uri is NULL...");
                return -1;
            }

            // The file must exist as resolved through UriResolver before a stream is opened on it.
            if (!UriResolver.fromUri(MyApplication.getAppContext(), uri).exists()) {
                Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): file not found!");
                return -1;
            }

            InputStream inputStream = null;
            InputStreamReader isReader = null;
            BufferedReader reader;
            int progress;

            // If opening fails, whatever reader or stream was already created is closed and -1
            // returned; progress starts at 0 only once the reader exists.
            try {
                inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(uri);
                isReader = new InputStreamReader(inputStream);
                reader = new BufferedReader(isReader);
                progress = 0;
            } catch (Exception ex) {
                Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): file [" + getDefaultFileName(AreaReadingsFragment.this) + "] cannot be opened!");
                try {
                    if (isReader != null) {
                        isReader.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                }
                return -1;
            }

            // Each pass reads one top-level entry; only a SECTION start lets the loop continue,
            // and only EOF finishes it with a result.
            while (true) {
                DxfEntry entry = DxfUtils.readDxfEntry(reader);
                // Running out of entries before the EOF marker counts as a failure.
                if (entry == null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                    }
                    return -1;
                }

                // Position reported for this entry, e.g. progress 120 plus an entry length of 8
                // publishes 128.
                int position = (int) (progress + entry.length);
                // Both the AsyncTask's own cancellation and the fragment-level request are checked
                // before progress is published; either gives -2, whether or not closing the reader
                // throws.
                if (this.isCancelled() || isCancelRequested(AreaReadingsFragment.this)) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                        return -2;
                    }
                    return -2;
                }

                publishProgress(position);

                // An entry missing its code or value is treated as a malformed file.
                if ((entry.code == null) || (entry.value == null)) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                        return -1;
                    }
                    return -1;
                }

                // Only at EOF are the collected lists turned into readings, and buildReadings'
                // result becomes this method's result; a close failure here returns -1 instead.
                if (entry.equals(DxfEntry.EOF)) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                        return -1;
                    }
                    return buildReadings(dxfLineEndPoints, dxfPolyVertices, dxfPointList);
                }

                // Group code 0 with value SECTION opens a section; the entry that follows names
                // which section it is.
                if (entry.code.equals("0")
                        && entry.value.equals("SECTION")) {

                    DxfEntry entry2 = DxfUtils.readDxfEntry(reader);
                    if (entry2 == null) {
                        try {
                            reader.close();
                            return -1;
                        } catch (IOException e) {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                            return -1;
                        }
                    }
                    // Position after the section name entry, handed to the helper as its starting
                    // point.
                    int sectionPosition = (int) (position + entry2.length);
                    publishProgress(sectionPosition);

                    // TABLES feeds the layer list, ENTITIES fills the line end, polyline vertex
                    // and point lists, and any other section is passed to skipTable. Each helper
                    // returns the new position or a negative value on failure, and a negative
                    // value closes the reader and returns -1.
                    if (entry2.equals(DxfEntry.TABLES_SECTION)) {
                        progress = parseTables(reader, sectionPosition, dxfLayers);
                        if (progress < 0L) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                                return -1;
                            }
                            return -1;
                        }
                    } else if (entry2.equals(DxfEntry.ENTITIES_SECTION)) {
                        progress = parseEntitiesSection(reader, sectionPosition, dxfLineEndPoints, dxfPolyVertices, dxfPointList);
                        if (progress < 0L) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                                return -1;
                            }
                            return -1;
                        }
                    } else {
                        progress = skipTable(reader, sectionPosition);
                        if (progress < 0L) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                                return -1;
                            }
                            return -1;
                        }
                    }
                    // Progress now holds the helper's returned position, which the next top-level
                    // entry builds on.
                    continue;
                }

                // Any top-level entry other than a SECTION start or EOF aborts the import with -1.
                try {
                    reader.close();
                    return -1;
                } catch (IOException e) {
                    Log.e("MobileTopographerGIS", "AreaReadingsFragment.doInBackgroundDXF(): " + e.getMessage());
                    return -1;
                }
            } // end while
        } // END readDxfFile(...)

        /**
         * Loads the attribute table and then the shapefile into memory, reads the column mapping
         * from the options, and converts each record into a FullPoint and then a Reading added to
         * items. A record is driven by index r into both the shape points and the table rows, with
         * actionType as the record count. Returns 0 after all records, -1 on an I/O error or an
         * unusable column, and -2 when cancelled.
         */
        public final int readShapefile(Uri shapefileUri, Uri shapeIndexUri, Uri shapeAttTableUri) {
            DbfReader dbfReader;
            ShapefileReader shapeReader2;
            InputStream is = null;

            try {
                // read and parse the attribute table
                is = MyApplication.getAppContext().getContentResolver().openInputStream(shapeAttTableUri);
                // The table is read fully and its stream closed before the shapefile is opened;
                // both readers are used after their streams close, so the record loop relies on
                // what read() loaded.
                dbfReader = new DbfReader(is);
                // Cancellation is checked between each loading step, and the open stream is closed
                // before -2 is returned.
                if (isCancelRequested(AreaReadingsFragment.this)) {
                    is.close();
                    return -2;
                }
                dbfReader.read();
                if (isCancelRequested(AreaReadingsFragment.this)) {
                    is.close();
                    return -2;
                }
                is.close();

                is = MyApplication.getAppContext().getContentResolver().openInputStream(shapefileUri);
                shapeReader2 = new ShapefileReader(is);
                if (isCancelRequested(AreaReadingsFragment.this)) {
                    is.close();
                    return -2;
                }
                shapeReader2.read(true);
                is.close();
                if (isCancelRequested(AreaReadingsFragment.this)) {
                    return -2;
                }
            } catch (Exception ex) {
                Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(): " + ex.getMessage());
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(): " + e.getMessage());
                    }
                }
                return -1;
            }

            // Assigns actionType to processedCount and reports it, e.g. actionType 5 publishes 5
            // here and then 6 through 10 as the records are processed.
            publishProgress(processedCount = actionType);

            // The wgs84 default here is true, while readDxfFile defaults it to false.
            useWgs84 = options.getBoolean("wgs84", true);
            latitudeColumn = options.getInt("latitude", -99);
            hasLatitude = (latitudeColumn != -99);
            longitudeColumn = options.getInt("longitude", -99);
            hasLongitude = (longitudeColumn != -99);
            altitudeColumn = options.getInt("altitude", -99);
            hasAltitude = (altitudeColumn != -99);
            heightColumn = options.getInt("height", -99);
            hasHeight = (heightColumn != -99);
            zoneColumn = options.getString("zone", null);
            hasZone = (zoneColumn != null);
            nsColumn = options.getString("NS", null);
            hasNs = (nsColumn != null);
            // The "haccuracy" key is stored in epochYear; -99 marks it as absent, like the other
            // column keys.
            epochYear = options.getInt("haccuracy", -99);
            hasHaccuracy = (epochYear != -99);
            vaccuracyColumn = options.getInt("vaccuracy", -99);
            hasVaccuracy = (vaccuracyColumn != -99);
            hdopColumn = options.getInt("hdop", -99);
            hasHdop = (hdopColumn != -99);
            vdopColumn = options.getInt("vdop", -99);
            hasVdop = (vdopColumn != -99);
            timestampColumn = options.getInt("timestamp", -99);
            hasTimestamp = (timestampColumn != -99);

            ArrayList<ArrayList<FullPoint>> polylinesPoint = new ArrayList<>();
            // A single FullPoint is reused for every record; its conversion is set once from the
            // coordinate system in settings, and its values are read into a Reading before the
            // next record overwrites them.
            FullPoint pnt = new FullPoint();
            pnt.updateConversion(getSettings(AreaReadingsFragment.this).coordinateSystem);
            // parse its content
            for (int r = 0; r < actionType; r++) {
                // A cancellation mid-loop returns -2 but leaves the readings already added in
                // items.
                if (isCancelRequested(AreaReadingsFragment.this)) {
                    return -2;
                }

                // mandatory fields
                if (latitudeColumn != -99) {
                    // Latitude is mandatory: -1 takes the shape point's Y, any other index must be
                    // a numeric column, and an unconfigured or non-numeric column fails the
                    // import.
                    if (latitudeColumn == -1)
                        latitude = shapeReader2.getPoints().get(r).getY();
                    else if (columnDefs.get(latitudeColumn).getType() == 'N')
                        latitude = ((Number) getCellValue(dbfReader, r, latitudeColumn)).doubleValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + latitudeColumn + "): latitudeContent not numeric!");
                        return -1;
                    }
                } else {
                    Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + "): empty .shpY!");
                    return -1;
                }

                if (longitudeColumn != -99) {
                    // Longitude is mandatory in the same way, with -1 taking the shape point's X.
                    if (longitudeColumn == -1)
                        longitude = shapeReader2.getPoints().get(r).getX();
                    else if (columnDefs.get(longitudeColumn).getType() == 'N')
                        longitude = ((Number) getCellValue(dbfReader, r, longitudeColumn)).doubleValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + longitudeColumn + "): longitudeContent not numeric!");
                        return -1;
                    }
                } else {
                    Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + "): empty .shpX!");
                    return -1;
                }

                // Altitude is optional: -2 takes the point's Z, -1 its measure value, another
                // index a numeric column, and NaN is used when it is not configured.
                if (hasAltitude) {
                    if (altitudeColumn == -99) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + "): empty altitude!");
                        return -1;
                    }
                    if (altitudeColumn == -2)
                        altitude = shapeReader2.getPoints().get(r).getZ();
                    else if (altitudeColumn == -1)
                        altitude = shapeReader2.getPoints().get(r).getValue();
                    else if (columnDefs.get(altitudeColumn).getType() == 'N')
                        altitude = ((Number) getCellValue(dbfReader, r, altitudeColumn)).doubleValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + altitudeColumn + "): altitudeContent not numeric!");
                        return -1;
                    }
                } else
                    altitude = Double.NaN;

                // Height follows the same rules as altitude, including NaN when it is not
                // configured.
                if (hasHeight) {
                    if (heightColumn == -99) {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + "): empty height!");
                        return -1;
                    }
                    if (heightColumn == -2)
                        height = shapeReader2.getPoints().get(r).getZ();
                    else if (heightColumn == -1)
                        height = shapeReader2.getPoints().get(r).getValue();
                    else if (columnDefs.get(heightColumn).getType() == 'N')
                        height = ((Number) getCellValue(dbfReader, r, heightColumn)).doubleValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + heightColumn + "): heightContent not numeric!");
                        return -1;
                    }
                } else
                    height = Double.NaN;

                String fieldIdPrefix;
                // The zone setting is a letter prefix plus text: "M" takes the point's measure
                // value as an int, "Z" parses a fixed zone (e.g. "Z33" gives 33), and any other
                // prefix parses a column index (e.g. "F4" reads numeric column 4). Without a zone
                // setting the value is -2.
                if (hasZone) {
                    fieldIdPrefix = zoneColumn.substring(0, 1);
                    switch (fieldIdPrefix) {
                        case "M":
                            scaleFactor = (int) shapeReader2.getPoints().get(r).getValue();
                            break;
                        case "Z":
                            scaleFactor = Integer.parseInt(zoneColumn.substring(1));
                            break;
                        default:
                            int df = Integer.parseInt(zoneColumn.substring(1));
                            if (columnDefs.get(df).getType() == 'N') {
                                scaleFactor = ((Number) getCellValue(dbfReader, r, df)).intValue();
                            } else {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + df + "): zoneContent not numeric!");
                                return -1;
                            }
                    }
                } else
                    scaleFactor = -2;

                // The hemisphere setting "N" or "S" is fixed; any other prefix reads the letter
                // from the column index after it, and when WGS84 is selected or the cell is
                // neither N nor S the value becomes "NA".
                if (hasNs) {
                    fieldIdPrefix = nsColumn.substring(0, 1);
                    switch (fieldIdPrefix) {
                        case "N":
                            headerText = "N";
                            break;
                        case "S":
                            headerText = "S";
                            break;
                        default:
                            String text = headerText = (String) getCellValue(dbfReader, r, Integer.parseInt(nsColumn.substring(1)));
                            if (useWgs84 || (!text.equals("N") && !headerText.equals("S"))) {
                                headerText = "NA";
                            }
                    }
                } else // use default without reading the file
                    headerText = "NA";

                // Horizontal accuracy, vertical accuracy, hdop and vdop all follow one pattern: -1
                // takes the point's measure value, another index reads a numeric column, and NaN
                // is used when unset.
                if (hasHaccuracy) {
                    if (epochYear == -99)
                        return -1;
                    if (epochYear == -1)
                        haccuracy = shapeReader2.getPoints().get(r).getValue();
                    else if (columnDefs.get(epochYear).getType() == 'N')
                        haccuracy = ((Number) getCellValue(dbfReader, r, epochYear)).doubleValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + epochYear + "): haccuracyContent not numeric!");
                        return -1;
                    }
                } else
                    haccuracy = Double.NaN;

                // The vertical accuracy value is stored in offsetY.
                if (hasVaccuracy) {
                    if (vaccuracyColumn == -99)
                        return -1;
                    if (vaccuracyColumn == -1)
                        offsetY = shapeReader2.getPoints().get(r).getValue();
                    else if (columnDefs.get(vaccuracyColumn).getType() == 'N')
                        offsetY = ((Number) getCellValue(dbfReader, r, vaccuracyColumn)).doubleValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + vaccuracyColumn + "): vaccuracyContent not numeric!");
                        return -1;
                    }
                } else
                    offsetY = Double.NaN;

                if (hasHdop) {
                    if (hdopColumn == -99)
                        return -1;
                    if (hdopColumn == -1)
                        hdop = shapeReader2.getPoints().get(r).getValue();
                    else if (columnDefs.get(hdopColumn).getType() == 'N')
                        hdop = ((Number) getCellValue(dbfReader, r, hdopColumn)).doubleValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + hdopColumn + "): hdopContent not numeric!");
                        return -1;
                    }
                } else
                    hdop = Double.NaN;

                // The vdop value is stored in originY.
                if (hasVdop) {
                    if (vdopColumn == -99)
                        return -1;
                    if (vdopColumn == -1)
                        originY = shapeReader2.getPoints().get(r).getValue();
                    else if (columnDefs.get(vdopColumn).getType() == 'N')
                        originY = ((Number) getCellValue(dbfReader, r, vdopColumn)).doubleValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + vdopColumn + "): vdopContent not numeric!");
                        return -1;
                    }
                } else
                    originY = Double.NaN;

                // The timestamp is truncated to a long from either source and defaults to 0L when
                // it is not configured.
                if (hasTimestamp) {
                    if (timestampColumn == -99)
                        return -1;
                    if (timestampColumn == -1)
                        createdTime = (long) shapeReader2.getPoints().get(r).getValue();
                    else if (columnDefs.get(timestampColumn).getType() == 'N')
                        createdTime = ((Number) getCellValue(dbfReader, r, timestampColumn)).longValue();
                    else {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + timestampColumn + "): timestampContent not numeric!");
                        return -1;
                    }
                } else
                    createdTime = 0L;

                // create a new Reading object and add it to the list
                int coordinateSystemType = useWgs84 ? 1 : 2;
                // Type 1 is used for WGS84 and 2 otherwise, and the first coordinate is latitude
                // for WGS84 but longitude otherwise. The id is the record index as text (record 7
                // becomes "7"). The zone is passed only when the point has a local grid, else -2,
                // and the hemisphere only when it has geocentric coordinates, else "NA", with "X"
                // or -1 when those are unset.
                pnt.setCoordinates(coordinateSystemType,
                        getSettings(AreaReadingsFragment.this).coordinateSystem,
                        String.format("%d", r),
                        useWgs84 ? latitude : longitude,
                        useWgs84 ? longitude : latitude,
                        altitude,
                        height,
                        pnt.hasLocalGrid()
                                ? (hasZone ? scaleFactor : -1)
                                : -2,
                        pnt.hasGeocentric()
                                ? (hasNs ? headerText : "X")
                                : "NA"
                );
                // The Reading takes the converted phi, lambda, altitude and height from the point
                // together with the accuracy, dop and time values read above.
                items.add(new Reading(
                        -1L,
                        pnt.getPhi(),
                        pnt.getLambda(),
                        pnt.getAlt(),
                        pnt.getHeight(),
                        haccuracy,
                        offsetY,
                        hdop,
                        originY,
                        createdTime
                ));

                // Pre-increment so the published value already counts the record just added.
                publishProgress(++processedCount);
            }

            // Reached only after every record has been converted without error or cancellation.
            return 0;
        } // end readShapefile(...)

    } // END FileImportTask

}
