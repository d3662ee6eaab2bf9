/*
 * Imports position readings in the background from a delimited text file, and also parses the
 * entity section of a DXF drawing into points, lines and polylines. The nested AsyncTask's
 * importFile opens the file through the content resolver and splits each line. It takes latitude,
 * longitude and optional values from the column indices given in the options bundle and converts
 * each row through one reused FullPoint. It then appends a Reading to items and publishes a
 * running row count. parseEntitiesSection walks DXF group-code/value entries with a state number
 * that says which entity is open, fills the caller's lists and returns the updated progress total.
 * onProgressUpdate moves the optional progress bar, and onPostExecute hands the result code,
 * action type, collected items and file name back to the fragment; options and columnDefs must be
 * set before importFile runs.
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import unnamed.DbfReader;
import unnamed.DbfField;
import unnamed.DxfEntry;
import unnamed.FullPoint;
import unnamed.DxfLineEntity;
import unnamed.DxfPoint;
import unnamed.DxfPolylineEntity;
import unnamed.DxfUtils;
import unnamed.Reading;

/**
 * Receives results from the point-with-altitude, GNSS readings, export file type and import
 * parameter dialogs through the four listener interfaces it implements.
 */
public class AreaReadingsFragment extends Fragment implements GetPointWithAltitudeFragment.PointListener,
        CollectGnssReadingsFragment.ReadingsCallback,
        ExportFileTypeFragment.ExportListener,
        GetImportParametersFragment.ImportParametersListener
{
    /**
     * Starts at -1L, the same value importFile gives as the id of every Reading it builds.
     */
    public long selectedId = -1L;
    public boolean changed = false;

    /**
     * Background import job typed as Uri input, Integer progress and Integer result; importFile
     * yields 0 on success, -1 on failure and -2 on cancellation, and onPostExecute forwards
     * whatever result arrives unchanged.
     */
    public class FileImportTask extends AsyncTask<Uri, Integer, Integer>
    {
        /**
         * Not read by the shown import code; passed as it stands to onImportFinished so the
         * fragment can tell what the import was for.
         */
        public int actionType = 1;
        /**
         * Read only by importFile: "wgs84" is a boolean, "zone" and "NS" are strings with a prefix
         * letter, and every other key is an int column index where a missing key yields -99,
         * meaning that column is not configured.
         */
        public Bundle options;

        /**
         * Only forwarded to onImportFinished together with the result.
         */
        public String fileName;

        /**
         * Set from the "wgs84" option, defaulting to true; it picks coordinate mode 1 or 2 for
         * setCoordinates, the order of the two coordinate columns, and whether a hemisphere read
         * from a column is kept.
         */
        public boolean useWgs84;

        /**
         * Handed to String.split, so it is treated as a regular expression; characters such as "."
         * or "|" act as regex metacharacters, and trailing empty fields are dropped, giving a
         * shorter array for lines that end in empty columns.
         */
        public String separator = ",";
        /**
         * When true, exactly one line is read and discarded before rows are counted, so row 1 is
         * always the first data line.
         */
        public boolean hasColumnHeader = false;

        /**
         * Indexed with the same column numbers as each split line; a configured column whose
         * definition type is not 'N' aborts the import with -1 before any parse is tried.
         */
        public ArrayList<DbfField> columnDefs;
        /**
         * Each has-flag below is recomputed in importFile from its column option (column != -99,
         * or string != null), so values set on these fields before the import are overwritten.
         */
        public boolean hasLatitude;
        public int latitudeColumn;
        public boolean hasLongitude;
        public int longitudeColumn;
        public boolean hasAltitude;
        public int altitudeColumn;
        public boolean hasHeight;
        public int heightColumn;
        public boolean hasZone;
        /**
         * First character picks the mode: "Z" means a fixed zone follows, e.g. "Z33" gives zone 33
         * for every row; any other letter is skipped and the rest is a column index, e.g. "C4"
         * reads the zone from column 4.
         */
        public String zoneColumn;
        public boolean hasNs;
        /**
         * "N" or "S" as first character fixes the hemisphere for all rows, even when the rest has
         * digits, so "N12" still means hemisphere N; any other first letter makes the rest a
         * column index, e.g. "C5" reads column 5.
         */
        public String nsColumn;
        public boolean hasHaccuracy;
        public int haccuracyColumn;
        public boolean hasVaccuracy;
        public int vaccuracyColumn;
        public boolean hasHdop;
        public int hdopColumn;
        public boolean hasVdop;
        public int vdopColumn;
        public boolean hasTimestamp;
        public int timestampColumn;
        public boolean optionEnabled;
        public boolean extraOptionEnabled;

        /**
         * Number of rows turned into Readings so far; published after each row, so the bar shows
         * rows, not bytes.
         */
        public int processedCount = 0;
        /**
         * May be null; onProgressUpdate checks it before use, so the task also runs with no bar
         * attached.
         */
        public ProgressBar progressBar;

        /**
         * Gets one Reading per imported row and is passed to onImportFinished on every outcome, so
         * after a failure or cancel it holds the rows read before the stop.
         */
        public ArrayList<Reading> items = new ArrayList<>();

        /**
         * Per-row scratch values, overwritten on each row; values that are not configured become
         * NaN, zone -2, hemisphere "NA" and createdTime 0.
         */
        public int zone;
        public String hemisphere;
        public double latitude;
        public double longitude;
        public double altitude;
        public double height;
        public double haccuracy;
        public double vaccuracy;
        public double hdop;
        public double vdop;
        public long createdTime;

        /**
         * Reads every line after the optional header and converts it into a Reading. It returns -2
         * if cancellation is seen before any row, and -1 on the first row with a bad column type
         * or when anything throws, such as a failed open, a number that won't parse or a column
         * index past the end of the line. It returns 0 once all lines are read.
         */
        public final int importFile(Uri uri)
        {
            InputStream inputStream = null;
            InputStreamReader inputStreamReader;
            BufferedReader bufferedReader = null;
            String readerLine;
            String readerLines[];

            // Defaults to true when the key is absent, so a bundle without "wgs84" is handled as
            // latitude/longitude input in mode 1.
            useWgs84 = options.getBoolean("wgs84", true);

            // -99 is the marker for a column that was not configured; e.g. options holding only
            // latitude=0 and longitude=1 read those two columns and leave every optional value
            // NaN, zone -2 and hemisphere "NA".
            latitudeColumn = options.getInt("latitude", -99);
            hasLatitude = latitudeColumn!=-99;

            longitudeColumn = options.getInt("longitude", -99);
            hasLongitude = longitudeColumn!=-99;

            altitudeColumn = options.getInt("altitude", -99);
            hasAltitude  = altitudeColumn!=-99;

            heightColumn = options.getInt("height", -99);
            hasHeight  = heightColumn!=-99;

            // Zone and hemisphere are strings rather than ints because their first character picks
            // between a fixed value and a column.
            zoneColumn = options.getString("zone", null);
            hasZone = zoneColumn!=null;

            nsColumn = options.getString("NS", null);
            hasNs = nsColumn!=null;

            haccuracyColumn = options.getInt("haccuracy", -99);
            hasHaccuracy = haccuracyColumn!=-99;

            vaccuracyColumn = options.getInt("vaccuracy", -99);
            hasVaccuracy = vaccuracyColumn!=-99;

            hdopColumn = options.getInt("hdop", -99);
            hasHdop = hdopColumn!=-99;

            vdopColumn = options.getInt("vdop", -99);
            hasVdop = vdopColumn!=-99;

            timestampColumn = options.getInt("timestamp", -99);
            hasTimestamp = timestampColumn!=-99;

            ArrayList<Double> rowData = new ArrayList<>();
            // One FullPoint serves all rows; its conversion is set up once from the settings'
            // coordinate system before the loop, and each row overwrites its coordinates.
            FullPoint fullPoint = new FullPoint();
            fullPoint.updateConversion(getSettings(AreaReadingsFragment.this).coordinateSystem);

            try
            {
                // Opened through the application context's content resolver; if it throws, the
                // catch below logs it and the method returns -1.
                inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(uri);
                inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader);

                // Skipping the header before the loop keeps it out of both the row counter and the
                // column checks.
                if(hasColumnHeader) bufferedReader.readLine();
                // Closes the reader chain by hand before returning -2; the finally block then
                // closes the BufferedReader again, which does nothing on an already closed reader.
                if(isCancelRequested(AreaReadingsFragment.this))
                {
                    bufferedReader.close();
                    inputStreamReader.close();
                    inputStream.close();
                    return(-2);
                }

                readerLines = new String[columnDefs.size()];
                // 1-based row number, used in the log messages and, through String.format("%d"),
                // as the point name given to setCoordinates.
                int row = 0;

                while((readerLine = bufferedReader.readLine())!=null)
                {
                    // Checked before each line, so a cancel takes effect between rows and items
                    // keeps the rows already added.
                    if(isCancelRequested(AreaReadingsFragment.this))
                    {
                        bufferedReader.close();
                        inputStreamReader.close();
                        inputStream.close();
                        return(-2);
                    }

                    row++;

                    readerLines = readerLine.split(separator);

                    // Latitude is required: the check order is marker, then column type 'N', then
                    // Double.parseDouble, whose NumberFormatException is caught by the outer catch
                    // and also gives -1.
                    if(latitudeColumn==-99)
                    {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+"): empty latitude!");
                        return(-1);
                    }
                    else if(columnDefs.get(latitudeColumn).getType()!='N')
                    {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r="+row+" df="+latitudeColumn+"): latitudeContent not numeric!");
                        return(-1);
                    }
                    else
                    {
                        latitude = Double.parseDouble(readerLines[latitudeColumn]);
                    }

                    // Longitude is required too and checked in the same three steps as latitude.
                    if(longitudeColumn==-99)
                    {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+"): empty longitude!");
                        return(-1);
                    }
                    else if(columnDefs.get(longitudeColumn).getType()!='N')
                    {
                        Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r="+row+" df="+longitudeColumn+"): longitudeContent not numeric!");
                        return(-1);
                    }
                    else
                    {
                        longitude = Double.parseDouble(readerLines[longitudeColumn]);
                    }

                    // Optional: when no altitude column is configured, NaN is stored and later
                    // passed to setCoordinates instead of a value.
                    if(hasAltitude)
                    {
                        if(altitudeColumn==-99)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+"): empty altitude!");
                            return(-1);
                        }
                        else if(columnDefs.get(altitudeColumn).getType()!='N')
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r="+row+" df="+altitudeColumn+"): altitudeContent not numeric!");
                            return(-1);
                        }
                        else
                        {
                            altitude = Double.parseDouble(readerLines[altitudeColumn]);
                        }
                    }
                    else
                    {
                        altitude = Double.NaN;
                    }

                    // Same optional pattern as altitude, with NaN when no height column is
                    // configured.
                    if(hasHeight)
                    {
                        if(heightColumn==-99)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+"): empty height!");
                            return(-1);
                        }
                        else if(columnDefs.get(heightColumn).getType()!='N')
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r="+row+" df="+heightColumn+"): heightContent not numeric!");
                            return(-1);
                        }
                        else
                        {
                            height = Double.parseDouble(readerLines[heightColumn]);
                        }
                    }
                    else
                    {
                        height = Double.NaN;
                    }

                    if(hasZone)
                    {
                        // Only the first character picks the branch; in the default branch the
                        // rest is parsed as an int twice, once for the type check and once to
                        // index the split line.
                        switch(zoneColumn.substring(0, 1))
                        {
                            case "Z": // fixed zone number follows the prefix
                            {
                                zone = Integer.parseInt(zoneColumn.substring(1));
                                break;
                            }
                            default: // zone is read from the column whose index follows the prefix
                            {
                                if(columnDefs.get(Integer.parseInt(zoneColumn.substring(1))).getType()!='N')
                                {
                                    Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+" df="+Integer.parseInt(zoneColumn.substring(1))+"): zoneContent not numeric!");
                                    return(-1);
                                }
                                else
                                {
                                    // Integer.parseInt on the cell, so a value written as "33.0"
                                    // throws and ends the import with -1 even though its column
                                    // type is 'N'.
                                    zone = Integer.parseInt(readerLines[Integer.parseInt(zoneColumn.substring(1))]);
                                }
                                break;
                            }
                        }
                    }
                    else
                    {
                        // Only the field is set here; setCoordinates gets -1 or -2 from its own
                        // check on hasZone.
                        zone = -2;
                    }

                    if(hasNs)
                    {
                        // "N" and "S" keep their letter in every mode, while a hemisphere read
                        // from a column is kept only in mode 2.
                        switch(nsColumn.substring(0, 1))
                        {
                            case "N":
                            {
                                hemisphere = "N";
                                break;
                            }
                            case "S":
                            {
                                hemisphere = "S";
                                break;
                            }
                            default:
                            {
                                // The cell is compared exactly, case and spaces included, so "n"
                                // or " N" becomes "NA", and so does any cell when useWgs84 is
                                // true.
                                hemisphere = readerLines[Integer.parseInt(nsColumn.substring(1))];
                                if(useWgs84 || !(hemisphere.equals("N") || hemisphere.equals("S")))
                                {
                                    hemisphere = "NA";
                                }
                                break;
                            }
                        }
                    }
                    else
                    {
                        hemisphere = "NA";
                    }

                    // Horizontal accuracy, vertical accuracy, HDOP and VDOP below all follow the
                    // altitude pattern: parse as double when configured, NaN otherwise.
                    if(hasHaccuracy)
                    {
                        if(haccuracyColumn==-99)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+"): empty haccuracy!");
                            return(-1);
                        }
                        else if(columnDefs.get(haccuracyColumn).getType()!='N')
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r="+row+" df="+haccuracyColumn+"): haccuracyContent not numeric!");
                            return(-1);
                        }
                        else
                        {
                            haccuracy = Double.parseDouble(readerLines[haccuracyColumn]);
                        }
                    }
                    else
                    {
                        haccuracy = Double.NaN;
                    }

                    if(hasVaccuracy)
                    {
                        if(vaccuracyColumn==-99)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+"): empty vaccuracy!");
                            return(-1);
                        }
                        else if(columnDefs.get(vaccuracyColumn).getType()!='N')
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r="+row+" df="+vaccuracyColumn+"): vaccuracyContent not numeric!");
                            return(-1);
                        }
                        else
                        {
                            vaccuracy = Double.parseDouble(readerLines[vaccuracyColumn]);
                        }
                    }
                    else
                    {
                        vaccuracy = Double.NaN;
                    }

                    if(hasHdop)
                    {
                        if(hdopColumn==-99)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+"): empty hdop!");
                            return(-1);
                        }
                        else if(columnDefs.get(hdopColumn).getType()!='N')
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r="+row+" df="+hdopColumn+"): hdopContent not numeric!");
                            return(-1);
                        }
                        else
                        {
                            hdop = Double.parseDouble(readerLines[hdopColumn]);
                        }
                    }
                    else
                    {
                        hdop = Double.NaN;
                    }

                    if(hasVdop)
                    {
                        if(vdopColumn==-99)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r="+row+"): empty vdop!");
                            return(-1);
                        }
                        else if(columnDefs.get(vdopColumn).getType()!='N')
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r="+row+" df="+vdopColumn+"): vdopContent not numeric!");
                            return(-1);
                        }
                        else
                        {
                            vdop = Double.parseDouble(readerLines[vdopColumn]);
                        }
                    }
                    else
                    {
                        vdop = Double.NaN;
                    }

                    // Parsed with Long.parseLong, so a cell like "1.5" throws and gives -1 even
                    // when the column type is 'N'; without a timestamp column createdTime is 0.
                    if(hasTimestamp)
                    {
                        if (timestampColumn == -99)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + row + "): empty timestamp!");
                            return (-1);
                        } else if (columnDefs.get(timestampColumn).getType() != 'N')
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + row + " df=" + timestampColumn + "): timestampContent not numeric!");
                            return (-1);
                        } else
                        {
                            createdTime = Long.parseLong(readerLines[timestampColumn]);
                        }
                    }
                    else
                    {
                        createdTime = 0L;
                    }

                    // In mode 1 the latitude column is the first coordinate; in mode 2 the
                    // longitude column is first and the latitude column second. The zone argument
                    // is the zone when hasLocalGrid() and one is configured, -1 when not
                    // configured, and -2 without a local grid. The hemisphere is the value or "X"
                    // when hasGeocentric(), otherwise "NA".
                    fullPoint.setCoordinates(
                            useWgs84 ? 1 : 2,
                            getSettings(AreaReadingsFragment.this).coordinateSystem,
                            String.format("%d", row),
                            useWgs84 ? latitude : longitude,
                            useWgs84 ? longitude : latitude,
                            altitude,
                            height,
                            fullPoint.hasLocalGrid() ? (hasZone ? zone : -1) : -2,
                            fullPoint.hasGeocentric() ? (hasNs ? hemisphere : "X") : "NA");

                    // Coordinates come from the FullPoint after setCoordinates, while accuracies,
                    // DOPs and time are the values parsed from this row; the id is always -1L.
                    items.add(new Reading(-1L, fullPoint.getPhi(), fullPoint.getLambda(), fullPoint.getAlt(), fullPoint.getHeight(), haccuracy, vaccuracy, hdop, vdop, createdTime));

                    // Pre-increment, so the first published value is 1 and the last equals the
                    // number of rows imported.
                    publishProgress(++processedCount);
                }

                // Normal-path close; the finally block repeats the close on the reader, which is
                // then a no-op.
                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();
            }
            catch(Exception e)
            {
                // Any exception in the loop, parse and index errors included, ends the import here
                // with -1; rows already added stay in items.
                Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(): "+e.getMessage());
                return(-1);
            }
            finally
            {
                // Runs on every return path; closing the BufferedReader also closes the reader and
                // stream it wraps, and the stream alone is closed only when the reader was never
                // built.
                try
                {
                    if(bufferedReader!=null) bufferedReader.close();
                    else if(inputStream!=null) inputStream.close();
                }
                catch(Exception e)
                {
                    Log.e("MobileTopographerGIS", "AreaReadingsFragment doImportFile_AT.doInBackgroundTXT(): "+e.getMessage());
                }
            }

            // Reached only after the last line is read without a cancel or error.
            return(0);
        }

        /**
         * Looks up record r, column c through getRecords() and returns it only when it is an
         * Integer, Double, Boolean or String; any other type, or a null cell, gives null. An index
         * out of range throws from the list lookup.
         */
        public Object getCellValue(DbfReader reader, int r, int c)
        {
            Object cellValue = reader.getRecords().get(r).get(c);

            if(cellValue instanceof Integer)
            {
                return((Integer)cellValue);
            }
            if(cellValue instanceof Double)
            {
                return((Double)cellValue);
            }
            if(cellValue instanceof Boolean)
            {
                return((Boolean)cellValue);
            }
            if(cellValue instanceof String)
            {
                return((String)cellValue);
            }

            return(null);
        }

        /**
         * Runs on the main thread once the background work ends; the result code, actionType, the
         * items list and fileName go to onImportFinished before the superclass call.
         */
        @Override
        public void onPostExecute(Integer result)
        {
            onImportFinished(AreaReadingsFragment.this, result, actionType, items, fileName);
            super.onPostExecute(result);
        }

        /**
         * Only values[0] is used; in the shown code every publishProgress call passes a single
         * value, either a row count or a running DXF entry total.
         */
        @Override
        public void onProgressUpdate(Integer... values)
        {
            // Copied to a local first so the null check and the setProgress call use the same
            // reference.
            ProgressBar bar = progressBar;
            if(bar!=null)
            {
                bar.setProgress(values[0].intValue());
            }
            super.onProgressUpdate(values);
        }

        /**
         * Reads DXF entries until the section end or the end of input, keeping openEntityType as a
         * state number. Points, lines and LWPOLYLINE entities go into the caller's lists when
         * their type entry arrives, and later coordinate entries fill those same objects. It
         * returns the progress total plus the length of every entry read, or -1 on a bad number or
         * when input ends first.
         */
        public final int parseEntitiesSection(BufferedReader bufferedReader, int progress, ArrayList<DxfPoint> points, ArrayList<DxfLineEntity> lines, ArrayList<DxfPolylineEntity> polylines)
        {
            DxfPoint point = null;
            DxfLineEntity line = null;
            DxfPolylineEntity polyline = null;
            DxfPoint polylineVertex = null;
            // 0 none, 1 point, 2 line, 3 lwpolyline, 4 polyline header, 5 polyline awaiting vertex, 6 polyline vertex
            int openEntityType = 0;
            // Value from code 38 while an LWPOLYLINE is open; it is reset to 0.0 at each
            // LWPOLYLINE and given as the third DxfPoint argument of each vertex created
            // afterwards.
            double bulge = 0.0;

            DxfEntry entry;

            while((entry = DxfUtils.readDxfEntry(bufferedReader))!=null)
            {
                // Progress is published after every entry, including the one that ends the
                // section.
                progress += entry.length; // progress advances by the length of each entry read
                publishProgress(progress);

                // A code "0" entry starts a new entity: a known type sets the state, and any other
                // type resets it to 0, so its group codes are ignored until the next known type.
                if(entry.code.equals("0"))
                {
                    if(entry.equals(DxfEntry.SECTION_END))
                    {
                        break;
                    }
                    if(entry.equals(DxfEntry.POINT_TYPE))
                    {
                        point = new DxfPoint();
                        points.add(point);
                        openEntityType = 1;
                    }
                    else if(entry.equals(DxfEntry.LINE_TYPE))
                    {
                        line = new DxfLineEntity();
                        lines.add(line);
                        openEntityType = 2;
                    }
                    else if(entry.equals(DxfEntry.LWPOLYLINE_TYPE))
                    {
                        polyline = new DxfPolylineEntity();
                        polylines.add(polyline);
                        openEntityType = 3;
                        bulge = 0.0;
                    }
                    else if(entry.equals(DxfEntry.POLYLINE_TYPE))
                    {
                        // Unlike the other types, a POLYLINE is not added to the list here; it is
                        // added only once its flag entry moves the state from 4 to 5.
                        polyline = new DxfPolylineEntity();
                        openEntityType = 4;
                    }
                    else if(entry.equals(DxfEntry.VERTEX_TYPE))
                    {
                        // A VERTEX is accepted only in state 5, after the polyline was added;
                        // otherwise the state is left as it was.
                        if(openEntityType==5)
                        {
                            openEntityType = 6;
                        }
                    }
                    else
                    {
                        openEntityType = 0;
                    }
                    continue;
                }
                // Layer goes to whichever entity is open in states 1 to 4; layer entries in other
                // states are skipped.
                if(entry.code.equals("8"))
                {
                    switch(openEntityType)
                    {
                        case 1:
                            point.layer = entry.value;
                            break;
                        case 2:
                            line.layer = entry.value;
                            break;
                        case 3:
                        case 4:
                            polyline.layer = entry.value;
                            break;
                    }
                    continue;
                }
                // Only the exact flag value "8" on a POLYLINE header adds it and starts waiting
                // for vertices; a combined value such as "9" leaves it out of the list, and its
                // vertices are never collected.
                if(entry.code.equals("70") && entry.value.equals("8") && openEntityType==4)
                {
                    polylines.add(polyline);
                    openEntityType = 5;
                    continue;
                }
                // Only the exact vertex flag "32" appends the vertex built from codes 10, 20 and
                // 30 and returns to state 5 for the next VERTEX; a vertex with any other flag is
                // dropped.
                if(entry.code.equals("70") && entry.value.equals("32") && openEntityType==6)
                {
                    polyline.getVertices().add(polylineVertex);
                    openEntityType = 5;
                    continue;
                }
                // Code 38 is parsed only for an LWPOLYLINE and consumed without effect in every
                // other state.
                if(entry.code.equals("38"))
                {
                    if(openEntityType==3)
                    {
                        try
                        {
                            bulge = Double.parseDouble(entry.value);
                        }
                        catch(NumberFormatException e)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                            return(-1);
                        }
                    }
                    continue;
                }
                // For an LWPOLYLINE, each code 10 starts a new vertex holding the current bulge
                // and layer, and the code 20 that follows sets y on that last vertex; e.g. 10=1,
                // 20=2, 10=3, 20=4 gives vertices (1,2) and (3,4).
                if(entry.code.equals("10"))
                {
                    switch(openEntityType)
                    {
                        case 1:
                            try
                            {
                                point.x = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                        case 2:
                            try
                            {
                                line.start.x = Double.parseDouble(entry.value);
                                // A line's start takes the line's layer when x is read, so a layer
                                // entry that comes after the start coordinates does not reach the
                                // start point.
                                line.start.layer = line.layer;
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                        case 3:
                            polyline.vertices.add(new DxfPoint(Double.NaN, Double.NaN, bulge, polyline.layer));
                            try
                            {
                                polyline.vertices.get(polyline.vertices.size() - 1).x = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                        case 6:
                            // A new vertex object is made at each code 10 in state 6, so codes 20
                            // and 30 must follow it to fill the same vertex before the flag
                            // appends it.
                            polylineVertex = new DxfPoint(Double.NaN, Double.NaN, Double.NaN, polyline.layer);
                            try
                            {
                                polylineVertex.x = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                    }
                    continue;
                }
                if(entry.code.equals("20"))
                {
                    switch(openEntityType)
                    {
                        case 1:
                            try
                            {
                                point.y = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                        case 2:
                            try
                            {
                                line.start.y = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                        case 3:
                            try
                            {
                                polyline.vertices.get(polyline.vertices.size() - 1).y = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                        case 6:
                            try
                            {
                                polylineVertex.y = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                    }
                    continue;
                }
                if(entry.code.equals("30"))
                {
                    switch(openEntityType)
                    {
                        case 1:
                            try
                            {
                                point.z = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                        case 2:
                            try
                            {
                                line.start.z = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                        case 6:
                            try
                            {
                                polylineVertex.z = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                    }
                    continue;
                }
                // Codes 11, 21 and 31 give the end point and are used only for a LINE; the end
                // takes the line's layer when its x is read.
                if(entry.code.equals("11"))
                {
                    switch(openEntityType)
                    {
                        case 2:
                            try
                            {
                                line.end.x = Double.parseDouble(entry.value);
                                line.end.layer = line.layer;
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                    }
                    continue;
                }
                if(entry.code.equals("21"))
                {
                    switch(openEntityType)
                    {
                        case 2:
                            try
                            {
                                line.end.y = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                    }
                    continue;
                }
                if(entry.code.equals("31"))
                {
                    switch(openEntityType)
                    {
                        case 2:
                            try
                            {
                                line.end.z = Double.parseDouble(entry.value);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseEntitiesSection(): " + e.getMessage());
                                return(-1);
                            }
                            break;
                    }
                    continue;
                }
                // Reached only for entries whose code matched none of the branches above.
                if(entry.equals(DxfEntry.SECTION_END))
                {
                    break;
                }
            }

            // A null entry means the input ended before the section end, so the progress total is
            // dropped and -1 returned.
            if(entry==null)
            {
                return(-1);
            }

            // Running total of entry lengths, for the caller to pass back in when parsing
            // continues.
            return(progress);
        }
    }
}
