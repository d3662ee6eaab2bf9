/*
 * Imports survey readings into a route on a background AsyncTask, from a DXF drawing, a shapefile
 * with its dBASE table, or a file handled by parseFile. doInBackground picks the reader from
 * layerIndex. The DXF path walks group-code entries section by section, collecting points, lines
 * and polylines, and buildReadings then turns them into Reading objects. The shapefile path loads
 * the dBASE table and the shape records, then maps each record to a Reading using column codes
 * taken from the options Bundle. Both paths append to the task's readings list, report progress
 * through publishProgress, and return 0 on success, -1 on error and -2 when the import is stopped.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.DialogFragments.AddLegFragment;
import com.velrinex.mobiletopographergis.DialogFragments.CollectGnssReadingsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetPointWithAltitudeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectRecordFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import unnamed.DbfReader;
import unnamed.DbfField;
import unnamed.SampleRecord;
import unnamed.DxfEntry;
import unnamed.FullPoint;
import unnamed.UriResolver;
import unnamed.DxfLineEntity;
import unnamed.DxfPoint;
import unnamed.DxfPolylineEntity;
import unnamed.DxfUtils;
import unnamed.Reading;
import unnamed.ShapefileReader;

/**
 * Receives results from the record-selection, point-with-altitude, add-leg, GNSS-readings,
 * export-type and import-parameter dialogs through the listener interfaces it implements; the
 * nested task converts imported files into readings.
 */
public class RouteReadingsFragment extends Fragment implements SelectRecordFragment.RecordSelectionListener,
        GetPointWithAltitudeFragment.PointListener, AddLegFragment.LegAddedListener,
        CollectGnssReadingsFragment.ReadingsCallback, ExportFileTypeFragment.ExportListener,
        GetImportParametersFragment.ImportParametersListener {

    public long routeId = -1L;
    public boolean pendingRequestForData = false;

    // Imports readings from a DXF file, a shapefile or a text file in the background.
    public class RouteImportTask extends AsyncTask<Uri, Integer, Integer> {
        public int layerIndex = 1;
        public String separator = ",";
        /**
         * Number of shapefile records that readShapefile loops over, indexed from 0. It is also
         * the first progress value published once both shapefile files are read.
         */
        public int lineCount = 0;
        public int[] columnIndexes;
        public boolean hasHeader = false;
        /**
         * DbfField descriptions indexed by dBASE column number. Before reading a cell,
         * readShapefile checks getType() on the entry that a column code points at.
         */
        public ArrayList columns;
        /**
         * Import settings keyed by name. At start, the DXF and shapefile readers each copy their
         * own keys from it into the fields below.
         */
        public Bundle options;
        public String filePath;
        public ProgressBar progressBar;

        /**
         * In the shapefile path each flag records whether its option named a source: the int code
         * is not -99, or the string option is not null.
         */
        public boolean hasLatitude, hasLongitude, hasAltitude, hasHeight, hasZone, hasHemisphere, hasHaccuracy, hasVaccuracy;
        /**
         * In the DXF path, hasSpeed is reused for the "points" option and hasBearing for the
         * "lines" option.
         */
        public boolean hasHdop, hasVdop, hasTimestamp, hasSpeed, hasBearing;
        /**
         * ellipsoidalHeight comes from "zellipsoidal" and decides whether buildReadings passes
         * each DXF z value as altitude or as height.
         */
        public boolean ellipsoidalHeight, includeTimestamp;
        public int latitudeColumn, longitudeColumn, altitudeColumn, heightColumn;
        public double latitude, longitude, altitude, height;
        /**
         * Holds the "wgs84" option. It defaults to false in the DXF path and to true in the
         * shapefile path, where it selects point type 1 and the latitude-first argument order.
         */
        public boolean hasHeader3;
        public int zone;
        public String prefix, hemisphereText, encoding;
        public int haccuracyColumn, vaccuracyColumn, hdopColumn, vdopColumn, timestampColumn;
        /**
         * For the record being converted, offset carries the vertical accuracy and threshold
         * carries the VDOP.
         */
        public double haccuracy, offset, hdop, threshold;
        /**
         * From "linePoints" and "polylinePoints"; each one adds line end points or polyline
         * vertices to the DXF point list.
         */
        public boolean linePointsFlag, allowDuplicates;
        public boolean importPolylines;

        /**
         * Hold "forcedZone" (default -2) and "forcedNs" (default "NA") and are passed unchanged to
         * FullPoint.setPoint for every DXF point.
         */
        public int fieldCount;
        public String delimiter;

        public long timestamp;
        /**
         * Running progress value for the shapefile path. It starts at lineCount and rises by one
         * per record, so 10 records publish 10 first and 20 last.
         */
        public int progress = 0;

        public int currentLayer = -1;

        /**
         * Output of the task; both readers append here and never clear it.
         */
        public ArrayList readings = new ArrayList<>();

        /**
         * Only stores the arguments. The many other fields are filled from options by the reader
         * that doInBackground selects.
         */
        public RouteImportTask(int _layerIndex, String _separator, int _lineCount, int[] _columnIndexes, boolean _hasHeader, ArrayList _columns, Bundle _options, String filePath) {
            layerIndex = _layerIndex;
            separator = _separator;
            lineCount = _lineCount;
            columnIndexes = _columnIndexes;
            hasHeader = _hasHeader;
            columns = _columns;
            options = _options;
            this.filePath = filePath;
        }

        /**
         * Turns the DXF geometry collected by parseEntities into readings. The three lists are
         * merged into one point list according to the options. Each point is then projected
         * through one reused FullPoint, and only valid results are kept. Always returns 0, which
         * readDxfFile passes on as success.
         */
        public final int buildReadings(ArrayList points, ArrayList lines, ArrayList polylines) {
            FullPoint transient2 = new FullPoint();

            // The coordinate system comes from the fragment's export options, so imported x/y
            // values are read in that system.
            transient2.setCoordinateSystem(RouteReadingsFragment.getExportOptions(RouteReadingsFragment.this).coordinateSystem);
            // Without the "points" option, stand-alone DXF points are dropped, so only line and
            // polyline points added below can produce readings.
            if (!hasSpeed) {
                points.clear();
            }

            // Each line adds two points, start then end. For example, 3 lines add 6 points, so a
            // shared end point may appear twice.
            if (linePointsFlag) {
                if (lines.size() > 0) {
                    for (int i = 0; i < lines.size(); i++) {
                        points.add(((DxfLineEntity) lines.get(i)).start);
                        points.add(((DxfLineEntity) lines.get(i)).end);
                    }
                }
            }

            // Vertices are appended polyline by polyline in stored order, after any line end
            // points.
            if (allowDuplicates) {
                if (polylines.size() > 0) {
                    for (int i = 0; i < polylines.size(); i++) {
                        points.addAll(((DxfPolylineEntity) polylines.get(i)).vertices);
                    }
                }
            }

            for (int i = 0; i < points.size(); i++) {
                // z goes either to altitude or to height, and the other slot gets NaN. For z =
                // 12.5 with ellipsoidalHeight true, the call passes altitude 12.5 and height NaN.
                transient2.setPoint(RouteReadingsFragment.getExportOptions(RouteReadingsFragment.this).coordinateSystem, "",
                        ((DxfPoint) points.get(i)).x, ((DxfPoint) points.get(i)).y,
                        ellipsoidalHeight ? ((DxfPoint) points.get(i)).z : Double.NaN,
                        ellipsoidalHeight ? Double.NaN : ((DxfPoint) points.get(i)).z, fieldCount, delimiter);
                // Points that FullPoint rejects for this coordinate system are skipped silently,
                // so the number of readings can be lower than points.size().
                if (!transient2.isInvalid()) {
                    // DXF has no accuracy or DOP data, so all four quality values are -1.0. Each
                    // reading is stamped with the current time at conversion.
                    readings.add(
                            new Reading(
                                    -1L, transient2.getLatitude(), transient2.getLongitude(),
                                    transient2.getAltitude(), transient2.getHeight(),
                                    -1.0, -1.0, -1.0, -1.0, System.currentTimeMillis()
                            )
                    );
                }
            }
            return 0;
        }

        @Override
        public Integer doInBackground(Uri... uris) {
            // 5: DXF file, 6 and 7: shapefile, anything else: text file
            switch (layerIndex) {
                case 5:
                    return readDxfFile(uris[0]);
                case 6:
                case 7:
                    // The shape file Uri comes first, the index Uri second and the dBASE Uri
                    // third; the caller must supply all three in that order.
                    return readShapefile(uris[0], uris[1], uris[2]);
                default:
                    return parseFile(uris[0]);
            }
        }

        /**
         * Reads a DXF text stream as pairs of group code and value. It expects a series of
         * "0"/"SECTION" entries, each followed by a section-name entry. TABLES goes to
         * parseTables, ENTITIES goes to parseEntities, and other sections are skipped. On the EOF
         * marker it converts what was collected. position adds up the size of each entry and
         * drives the progress bar. Every exit closes the reader, and any early exit returns -1 or
         * -2 without adding readings.
         */
        public final int readDxfFile(Uri fileUri) {
            ArrayList layers = new ArrayList<>();
            ArrayList points = new ArrayList<>();
            ArrayList lines = new ArrayList<>();
            ArrayList polylines = new ArrayList<>();
            InputStream inputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader;
            int position;

            // Every option has a default here, so a missing key means off. The exception is
            // "onePolyline", which defaults to true.
            hasHeader3 = options.getBoolean("wgs84", false);
            hasSpeed = options.getBoolean("points", false);
            hasBearing = options.getBoolean("lines", false);
            importPolylines = options.getBoolean("polylines", false);
            linePointsFlag = options.getBoolean("linePoints", false);
            allowDuplicates = options.getBoolean("polylinePoints", false);
            fieldCount = options.getInt("forcedZone", -2);
            delimiter = options.getString("forcedNs", "NA");
            ellipsoidalHeight = options.getBoolean("zellipsoidal", false);
            includeTimestamp = options.getBoolean("onePolyline", true);

            // A null Uri or a file that UriResolver reports as missing fails before any stream is
            // opened.
            if (fileUri == null) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): uri is NULL...");
                return -1;
            }
            if (!UriResolver.fromUri(MyApplication.getAppContext(), fileUri).exists()) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): file not found!");
                return -1;
            }

            try {
                inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(fileUri);
                inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader);
                position = 0;
            } catch (Exception e) {
                // If opening fails, the reader and stream may be partly created, so each non-null
                // one is closed before returning -1.
                Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): file [" + RouteReadingsFragment.getDefaultFileName(RouteReadingsFragment.this) + "] cannot be opened!");

                try {
                    if (inputStreamReader != null) inputStreamReader.close();
                    if (inputStream != null) inputStream.close();
                } catch (IOException ex) {
                    Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                }
                return -1;
            }

            // Each pass handles one whole section. The helper parsers return the updated position,
            // and the loop resumes at the next top-level entry.
            while (true) {
                DxfEntry entry = DxfUtils.readEntry(bufferedReader);
                // A null entry means the stream ended without the EOF marker. This is treated as a
                // truncated file and returns -1, discarding any collected geometry.
                if (entry == null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                    }
                    return -1;
                }
                position += entry.size;

                // Checked after each top-level entry, so a cancel or pending import stops the task
                // between sections with -2 and does not wait inside a section.
                if (isCancelled() || RouteReadingsFragment.isImportPending(RouteReadingsFragment.this)) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                    }
                    return -2;
                }

                publishProgress(position);

                // An entry with a missing code or value is malformed, and parsing cannot continue
                // in step.
                if (entry.code == null || entry.value == null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                    }
                    return -1;
                }

                // Only the EOF marker leads to success. If closing the reader fails at that point,
                // the result is still -1.
                if (entry.equals(DxfEntry.EOF_MARKER)) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                        return -1;
                    }
                    return buildReadings(points, lines, polylines);
                }

                // At top level only "0"/"SECTION" is accepted. Anything else leaves the loop for
                // the error log below.
                if (!entry.code.equals("0") || !entry.value.equals("SECTION")) {
                    break;
                }

                // The entry after SECTION names the section, and its size is added to position
                // before dispatch.
                DxfEntry section = DxfUtils.readEntry(bufferedReader);
                if (section != null) {
                    Log.d("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): section type line=" + section);
                    position += section.size;
                    publishProgress(position);
                    if (section.equals(DxfEntry.TABLES_SECTION)) {
                        Log.d("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): section is TABLES=" + section);
                        // parseTables fills layers. A negative position signals a parse failure,
                        // which aborts the import.
                        position = parseTables(bufferedReader, position, layers);
                        if (position < 0L) {
                            try {
                                bufferedReader.close();
                            } catch (IOException ex) {
                                Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                            }
                            return -1;
                        }
                        // After TABLES, this continue and the one after the if/else both lead back
                        // to reading the next top-level entry.
                        continue;
                    }
                    if (section.equals(DxfEntry.ENTITIES_SECTION)) {
                        Log.d("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): section is ENTITIES =" + section);
                        // Geometry is collected here into the three lists that buildReadings later
                        // merges.
                        position = parseEntities(bufferedReader, position, points, lines, polylines);
                        if (position < 0L) {
                            try {
                                bufferedReader.close();
                            } catch (IOException ex) {
                                Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                            }
                            return -1;
                        }
                    } else {
                        Log.d("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): section is non important =" + section);
                        // Sections other than TABLES and ENTITIES are passed over by
                        // skipToEndOfTable, which still advances position so progress keeps
                        // moving.
                        position = skipToEndOfTable(bufferedReader, position);
                        if (position < 0L) {
                            try {
                                bufferedReader.close();
                            } catch (IOException ex) {
                                Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                            }
                            return -1;
                        }
                    }
                    continue;
                }
                // Reached when no section-name entry follows SECTION; returns -1 whether or not
                // the close succeeds.
                try {
                    bufferedReader.close();
                    return -1;
                } catch (IOException ex) {
                    Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                    return -1;
                }
            }
            // Logged only after the break above, that is, when a top-level entry was not a section
            // start.
            Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): error in first line expected section start.");
            try {
                bufferedReader.close();
                return -1;
            } catch (IOException ex) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment.doInBackgroundDXF(): " + ex.getMessage());
                return -1;
            }
        }

        /**
         * Loads the dBASE table and then the shape records, closing each stream right after its
         * read. It then builds one reading per record. For each value, an int option code chooses
         * the source: -99 means none, -1 means the shape Y/X (coordinates) or M (other values), -2
         * means Z (altitude or height only), and a code of 0 or more is a numeric dBASE column.
         * Returns -1 on the first error, with readings from earlier records already added.
         */
        public final int readShapefile(Uri fileUri, Uri indexUri, Uri dbfUri) {
            ShapefileReader shpReader;
            boolean cancelled;
            DbfReader dbfReader;
            InputStream dbfStream = null;
            InputStream shpStream = null;

            try {
                dbfStream = MyApplication.getAppContext().getContentResolver().openInputStream(dbfUri);
                dbfReader = new DbfReader(dbfStream);

                // A pending import is checked between each expensive step, so a stop request
                // closes the open stream and returns -2 without reading further.
                if (isImportPending(RouteReadingsFragment.this)) {
                    dbfStream.close();
                    return -2;
                }
                dbfReader.read();
                if (isImportPending(RouteReadingsFragment.this)) {
                    dbfStream.close();
                    return -2;
                }
                // The dBASE stream is closed once read, so cell lookups later in the loop rely on
                // what dbfReader read() had already loaded.
                dbfStream.close();

                shpStream = MyApplication.getAppContext().getContentResolver().openInputStream(fileUri);
                shpReader = new ShapefileReader(shpStream);

                if (isImportPending(RouteReadingsFragment.this)) {
                    shpStream.close();
                    return -2;
                }
                // Both files are read before the record loop starts, so every record r is indexed
                // directly from getRecords() and the dBASE rows.
                shpReader.read(true);
                shpStream.close();

                // This last check is taken after the shp stream is closed. It is stored and acted
                // on outside the try block.
                cancelled = isImportPending(RouteReadingsFragment.this);
            } catch (Exception e) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(): " + e.getMessage());
                try {
                    if (dbfStream != null) dbfStream.close();
                    if (shpStream != null) shpStream.close();
                } catch (IOException ex) {
                    Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(): " + ex.getMessage());
                }
                return -1;
            }
            if (cancelled) {
                return -2;
            }

            // Progress jumps to lineCount here, then rises by one per converted record.
            progress = lineCount;
            publishProgress(progress);

            // -99 marks a value without a source column
            hasHeader3 = options.getBoolean("wgs84", true);
            // For latitude and longitude, -1 means the shape Y and X coordinates. Both are
            // required: -99 for either fails every record with -1.
            latitudeColumn = options.getInt("latitude", -99);
            hasLatitude = latitudeColumn != -99;
            longitudeColumn = options.getInt("longitude", -99);
            hasLongitude = longitudeColumn != -99;
            altitudeColumn = options.getInt("altitude", -99);
            hasAltitude = altitudeColumn != -99;
            heightColumn = options.getInt("height", -99);
            hasHeight = heightColumn != -99;
            prefix = options.getString("zone", null);
            hasZone = prefix != null;

            hemisphereText = options.getString("NS", null);
            hasHemisphere = hemisphereText != null;
            haccuracyColumn = options.getInt("haccuracy", -99);
            hasHaccuracy = haccuracyColumn != -99;
            vaccuracyColumn = options.getInt("vaccuracy", -99);
            hasVaccuracy = vaccuracyColumn != -99;

            hdopColumn = options.getInt("hdop", -99);
            hasHdop = hdopColumn != -99;
            vdopColumn = options.getInt("vdop", -99);
            hasVdop = vdopColumn != -99;

            timestampColumn = options.getInt("timestamp", -99);
            hasTimestamp = timestampColumn != -99;

            ArrayList<Reading> localReadings = new ArrayList<>();

            // One FullPoint is reused for all records; it is overwritten by setPointWithType on
            // each pass.
            FullPoint transient3 = new FullPoint();
            transient3.setCoordinateSystem(getExportOptions(RouteReadingsFragment.this).coordinateSystem);

            // a dbf field type of 78 ('N') is numeric
            for (int r = 0; r < lineCount; r++) {
                if (isImportPending(RouteReadingsFragment.this)) {
                    return -2;
                }

                if (latitudeColumn != -99) {
                    if (latitudeColumn == -1) {
                        latitude = ((SampleRecord) shpReader.getRecords().get(r)).getY();
                    } else {
                        // Only dBASE fields of type 78 are accepted. A text column for a
                        // coordinate stops the whole import with -1 instead of skipping the row.
                        if (((DbfField) columns.get(latitudeColumn)).getType() == 78) {
                            // The value from cellValue is cast to Number, so the cell must hold a
                            // numeric object for the cast to succeed.
                            latitude = ((Number) cellValue(dbfReader, r, latitudeColumn)).doubleValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + latitudeColumn + "): latitudeContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + "): empty .shpY!");
                    return -1;
                }

                if (longitudeColumn != -99) {
                    if (longitudeColumn == -1) {
                        longitude = ((SampleRecord) shpReader.getRecords().get(r)).getX();
                    } else {
                        if (((DbfField) columns.get(longitudeColumn)).getType() == 78) {
                            longitude = ((Number) cellValue(dbfReader, r, longitudeColumn)).doubleValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + longitudeColumn + "): longitudeContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + "): empty .shpX!");
                    return -1;
                }

                // Altitude and height accept a third source, -2 for the shape Z value, besides -1
                // for M. When no source is given, the value is NaN.
                if (hasAltitude) {
                    if (altitudeColumn == -99) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + "): empty altitude!");
                        return -1;
                    } else if (altitudeColumn == -2) {
                        altitude = ((SampleRecord) shpReader.getRecords().get(r)).getZ();
                    } else if (altitudeColumn == -1) {
                        altitude = ((SampleRecord) shpReader.getRecords().get(r)).getM();
                    } else {
                        if (((DbfField) columns.get(altitudeColumn)).getType() == 78) {
                            altitude = ((Number) cellValue(dbfReader, r, altitudeColumn)).doubleValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + altitudeColumn + "): altitudeContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    altitude = Double.NaN;
                }

                if (hasHeight) {
                    if (heightColumn == -99) {
                        Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + "): empty height!");
                        return -1;
                    } else if (heightColumn == -2) {
                        height = ((SampleRecord) shpReader.getRecords().get(r)).getZ();
                    } else if (heightColumn == -1) {
                        height = ((SampleRecord) shpReader.getRecords().get(r)).getM();
                    } else {
                        if (((DbfField) columns.get(heightColumn)).getType() == 78) {
                            height = ((Number) cellValue(dbfReader, r, heightColumn)).doubleValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + heightColumn + "): heightContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    height = Double.NaN;
                }

                // The zone option is a string. Its first letter chooses the source, and the rest,
                // where used, is a number.
                if (hasZone) {
                    switch (prefix.substring(0, 1)) {
                        // "M" takes the zone from each record's M value, truncated toward zero: M
                        // = 33.9 gives zone 33.
                        case "M":
                            zone = (int) ((SampleRecord) shpReader.getRecords().get(r)).getM();
                            break;
                        // "Z" fixes one zone for all records from the digits that follow: "Z33"
                        // gives zone 33 for every point.
                        case "Z":
                            zone = Integer.parseInt(prefix.substring(1));
                            break;
                        // Any other first letter makes the rest a dBASE column index: with "C4",
                        // column 4 must be numeric and its value becomes the zone.
                        default:
                            if (((DbfField) columns.get(Integer.parseInt(prefix.substring(1)))).getType() == 78) {
                                // The cast on cellValue requires it to return a String for a
                                // hemisphere column. A numeric column, this zone column among
                                // them, may hold any number.
                                zone = ((Number) cellValue(dbfReader, r, Integer.parseInt(prefix.substring(1)))).intValue();
                            } else {
                                Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + Integer.parseInt(prefix.substring(1)) + "): zoneContent not numeric!");
                                return -1;
                            }
                            break;
                    }
                } else {
                    zone = -2;
                }

                // The hemisphere option works the same way: "N" or "S" fixes it for all records,
                // and any other first letter reads it from the dBASE column named by the rest.
                if (hasHemisphere) {
                    switch (hemisphereText.substring(0, 1)) {
                        case "N":
                            encoding = "N";
                            break;
                        case "S":
                            encoding = "S";
                            break;
                        default:
                            // The cell value is cast to String, so the hemisphere column must hold
                            // text.
                            encoding = (String) cellValue(dbfReader, r, Integer.parseInt(hemisphereText.substring(1)));
                            // The || binds looser than &&, so with "wgs84" set the result is
                            // always "NA", even for a valid "S". Without it, only exact "N" or "S"
                            // survive; for example, "s" becomes "NA".
                            if (hasHeader3 || !encoding.equals("N") && !encoding.equals("S")) {
                                encoding = "NA";
                            }
                            break;
                    }
                } else {
                    encoding = "NA";
                }

                // For accuracy, DOP and timestamp values, only -1 (M) or a numeric dBASE column
                // are valid sources. When no source is given, the value is NaN, or 0 for the
                // timestamp.
                if (hasHaccuracy) {
                    if (haccuracyColumn == -99) {
                        return -1;
                    } else if (haccuracyColumn == -1) {
                        // M can be mapped to several values at once; each one then gets the same
                        // number.
                        haccuracy = ((SampleRecord) shpReader.getRecords().get(r)).getM();
                    } else {
                        if (((DbfField) columns.get(haccuracyColumn)).getType() == 78) {
                            haccuracy = ((Number) cellValue(dbfReader, r, haccuracyColumn)).doubleValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + haccuracyColumn + "): haccuracyContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    haccuracy = Double.NaN;
                }

                if (hasVaccuracy) {
                    if (vaccuracyColumn == -99) {
                        return -1;
                    } else if (vaccuracyColumn == -1) {
                        offset = ((SampleRecord) shpReader.getRecords().get(r)).getM();
                    } else {
                        if (((DbfField) columns.get(vaccuracyColumn)).getType() == 78) {
                            offset = ((Number) cellValue(dbfReader, r, vaccuracyColumn)).doubleValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + vaccuracyColumn + "): vaccuracyContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    offset = Double.NaN;
                }

                if (hasHdop) {
                    if (hdopColumn == -99) {
                        return -1;
                    } else if (hdopColumn == -1) {
                        hdop = ((SampleRecord) shpReader.getRecords().get(r)).getM();
                    } else {
                        if (((DbfField) columns.get(hdopColumn)).getType() == 78) {
                            hdop = ((Number) cellValue(dbfReader, r, hdopColumn)).doubleValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + hdopColumn + "): hdopContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    hdop = Double.NaN;
                }

                if (hasVdop) {
                    if (vdopColumn == -99) {
                        return -1;
                    } else if (vdopColumn == -1) {
                        threshold = ((SampleRecord) shpReader.getRecords().get(r)).getM();
                    } else {
                        if (((DbfField) columns.get(vdopColumn)).getType() == 78) {
                            threshold = ((Number) cellValue(dbfReader, r, vdopColumn)).doubleValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + vdopColumn + "): vdopContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    threshold = Double.NaN;
                }

                if (hasTimestamp) {
                    if (timestampColumn == -99) {
                        return -1;
                    } else if (timestampColumn == -1) {
                        // An M-based timestamp is cast to long, which drops any fraction.
                        timestamp = (long) ((SampleRecord) shpReader.getRecords().get(r)).getM();
                    } else {
                        if (((DbfField) columns.get(timestampColumn)).getType() == 78) {
                            // longValue() also truncates fractional numeric cells, so 1.5 becomes
                            // 1.
                            timestamp = ((Number) cellValue(dbfReader, r, timestampColumn)).longValue();
                        } else {
                            Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundSHP(r=" + r + " df=" + timestampColumn + "): timestampContent not numeric!");
                            return -1;
                        }
                    }
                } else {
                    timestamp = 0L;
                }

                // Point type 1 takes latitude then longitude; type 2 takes the x (longitude) then
                // y (latitude) arguments in that order. The zone argument is -2 when the
                // coordinate system needs no zone, and -1 when it needs one but none was given.
                // The hemisphere argument is "NA" when none is needed and "X" when one is needed
                // but not given. needsZone and needsHemisphere are evaluated before the call, on
                // the state left by setCoordinateSystem or the previous record. The record index,
                // for example "0", becomes the point name.
                transient3.setPointWithType(hasHeader3 ? 1 : 2, getExportOptions(RouteReadingsFragment.this).coordinateSystem, String.format("%d", r),
                        hasHeader3 ? latitude : longitude, hasHeader3 ? longitude : latitude,
                        altitude, height, !transient3.needsZone() ? -2 : hasZone ? zone : -1, !transient3.needsHemisphere() ? "NA" : hasHemisphere ? encoding : "X"
                );
                // Unlike the DXF path, there is no isInvalid check here, so every record adds a
                // reading with its accuracy, DOP and timestamp values as read.
                readings.add(
                        new Reading(
                                -1L, transient3.getLatitude(), transient3.getLongitude(),
                                transient3.getAltitude(), transient3.getHeight(),
                                haccuracy, offset, hdop, threshold, timestamp
                        )
                );

                progress++;
                publishProgress(progress);
            }
            // Reached only when all lineCount records have converted without error or stop
            // request.
            return 0;
        }
    }
}
