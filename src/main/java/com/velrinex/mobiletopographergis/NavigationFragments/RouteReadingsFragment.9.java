/*
 * Loads and imports route data for a fragment that edits route legs and their readings.
 * LoadListTask reads a comma-separated file of leg and reading lines into a new RouteDetails. It
 * hands the route to storeLoadedContents only when every line parsed; otherwise it reports its -1
 * or -2 code to onLoadListResult. ImportFileTask picks a reader by file extension, unzipping a ZIP
 * into MyApplication.unzipDirectory first, and passes the reader's counts, fields and both a raw
 * and a collapsed 0 or -1 result to onGetInfoFromFileFinished. RouteImportTask holds DXF table
 * parsers that pass a running line count from call to call and return -1 when the file ends early.
 * Each task shows a busy state through setLoadOrSaveProgress with its own stage number and drives
 * the same progress bar.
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
import com.velrinex.mobiletopographergis.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import unnamed.DxfEntry;
import unnamed.DxfFileReader;
import unnamed.DxfLayerEntry;
import unnamed.DxfUtils;
import unnamed.Leg;
import unnamed.MapUtils;
import unnamed.ReferenceObject;
import unnamed.Reading;
import unnamed.RouteDetails;
import unnamed.RouteLeg;
import unnamed.ShapefileGroup;
import unnamed.SurveyPlan;
import unnamed.TextFileChecker;
import unnamed.TextFormat;
import unnamed.UriResolver;

public class RouteReadingsFragment extends Fragment
        implements SelectRecordFragment.RecordSelectionListener,
        GetPointWithAltitudeFragment.PointListener,
        AddLegFragment.LegAddedListener,
        CollectGnssReadingsFragment.ReadingsCallback,
        ExportFileTypeFragment.ExportListener,
        GetImportParametersFragment.ImportParametersListener {

    /**
     * Wraps setLoadOrSaveProgress so it can be posted through runOnUiThread from background work. The
     * stage values used here are 1 for list loading, 3 for RouteImportTask, 5 for unzipping and 6
     * for reading an import file.
     */
    public class LoadingStateRunnable implements Runnable {
    
        public final boolean busy;
        public final int stage;
        /**
         * Both values are fixed at construction, so one instance can be posted later and still
         * apply the state it was built with.
         */
        public LoadingStateRunnable(final boolean busy, final int stage) {
    
            this.busy = busy;
            this.stage = stage;
            
        }
    
        /**
         * Runs on whatever thread executes it. ImportFileTask posts it through G0().runOnUiThread
         * so that setLoadOrSaveProgress is reached from doInBackground without touching views off
         * that thread.
         */
        @Override public void run() {
    
            setLoadOrSaveProgress(busy, stage);
            
        }
        
    }

/******************************* Task classes ********************************/

    /**AsyncTask to load a list of legs and their readings from a text file. Files are formatted as follows:
     * <ol>
     *  <li>A line starting with "1," adds a new leg, labelled with the values in columns 2 and 3.</li>
     *  <li>A line starting with "2," adds a reading to the last leg: eight numeric values in columns 2 to 9,
     *  followed by a time in milliseconds in column 10.</li>
     * </ol>
     *
     */
    public class LoadListTask extends AsyncTask<Uri, Integer, Integer> {

        /**
         * Kept as a field rather than a local so the finally block can close the stream when
         * parsing throws partway through.
         */
        public InputStream input;
        public String line;
        public String[] fields;


        /**
         * Holds the last maximum taken from onProgressUpdate; it stays 0 when the file length was
         * reported as zero.
         */
        public int maxProgress = 0;
        /**
         * Running total of characters on the lines that added a leg or a reading. Other lines are
         * not counted.
         */
        public int progressCount = 0;

        /**
         * Built entirely in the background and only passed to the fragment in onPostExecute, so a
         * failed or cancelled load leaves the fragment's current route untouched.
         */
        public RouteDetails route = new RouteDetails();

        public ProgressBar progressBar;

        @Override
        public void onPreExecute() {

            // The progress bar is looked up only when u1() returns a view. Otherwise progressBar
            // stays null and every later progress update is skipped.
            if ((u1() != null)) {
                setLoadOrSaveProgress(true, 1);
                progressBar = (ProgressBar) u1().findViewById(R.id.route_readings_PBloadorsave);
                if (progressBar != null) {
                    // Starts at max 0 until doInBackground publishes the file length as the second
                    // progress value.
                    progressBar.setMax(0);
                    progressBar.setProgress(0);
                }
            }

            // Runs on the calling thread before the background work. The new route receives a
            // ReferenceObject built from the fragment's current route reference data, so loaded
            // legs share that reference.
            route.setReference(new ReferenceObject(
                    RouteReadingsFragment.this.route.getReferenceData()));

            super.onPreExecute();

        }

        @Override
        public Integer doInBackground(Uri... uri) {

            try {
                // First progress message: 0 done, with the file length as the maximum. For a
                // 2400-long file, onProgressUpdate sees progress[1] = 2400 and sets the bar's max
                // to 2400.
                publishProgress(0, (int) UriResolver.fromUri(MyApplication.getAppContext(), uri[0]).length());

                input = MyApplication.getAppContext().getContentResolver().openInputStream(uri[0]);
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));

                // line and fields are overwritten on every pass, so after the loop they hold only
                // the last line read.
                while ((line = reader.readLine()) != null) {

                    // Checked once per line, so a pending import stops the load within one line.
                    // The -2 result is passed on to onLoadListResult in onPostExecute.
                    if (RouteReadingsFragment.isImportPending(RouteReadingsFragment.this)) {
                        return -2;
                    }

                    fields = line.split(",");

                    // Any line whose first column is not an integer throws NumberFormatException,
                    // which ends the whole load with -1. Integer lines other than 1 or 2 are
                    // skipped without counting progress.
                    if (Integer.valueOf(fields[0]) == 1) {    // New leg

                        // The leg label comes from the values at split indices 2 and 3, trimmed.
                        // The id -1L and the trailing true are fixed for every leg read from a
                        // file.
                        route.getLegs().add(
                              new RouteLeg(
                                      new Leg(-1L, fields[2].trim(), fields[3].trim()),
                                      null,
                                            null,
                                      true
                              )
                        );

                        // Sends the cumulative character count with 0 as the second value, so the
                        // maximum set earlier is kept. After a 20-character line and then a
                        // 35-character line, the bar shows 55.
                        publishProgress(progressCount += line.length(), 0);

                    } else if (Integer.valueOf(fields[0]) == 2) {    // New reading in the last leg

                        ((RouteLeg) route.getLegs().get(route.getLegCount() - 1)).getReadings().add(
                                new Reading(
                                        -1L,
                                        Double.valueOf(fields[2]),
                                        Double.valueOf(fields[3]),
                                        Double.valueOf(fields[4]),
                                        Double.valueOf(fields[5]),
                                        Double.valueOf(fields[6]),
                                        Double.valueOf(fields[7]),
                                        Double.valueOf(fields[8]),
                                        Double.valueOf(fields[9]),
                                        Long.valueOf(fields[10].trim())
                                )
                        );

                        // A reading line needs at least 11 split fields (indices 0 to 10). With
                        // fewer, the index access throws and the load returns -1. Index 10 is
                        // trimmed before Long.valueOf so a trailing space or carriage return does
                        // not break the parse, while the Double.valueOf fields are not trimmed.
                        publishProgress(progressCount += line.length(), 0);

                    }

                }

                // Reached only when the loop finishes normally. The finally block covers the
                // exception and early-return paths, including the -2 return.
                reader.close();
                input.close();

            } catch (Exception e) {
                // Any exception, whether a bad number, a missing column or an open failure, is
                // logged and turned into the single code -1, so the cause is only visible in the
                // log.
                Log.e("TAG", "RouteReadingsFragment.doLoadListFromFile_AT.doInBackground(): " + e.getMessage());
                return -1;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return 0;
        }

        @Override
        public void onPostExecute(Integer result) {

            // The loaded route is stored only on full success. Both -1 (read error) and -2
            // (import pending) go to onLoadListResult instead.
            if (result == 0) {
                storeLoadedContents(route);
            } else {
                onLoadListResult(result);
            }

            super.onPostExecute(result);

        }

        @Override
        public void onProgressUpdate(Integer... progress) {

            // Progress is ignored when onPreExecute found no bar, for example when u1() was null.
            if (progressBar != null) {

                // Assume that if progress[1] != 0, this is the max number
                // of records in the file.
                if (progress[1] != 0) {
                    // A second value of 0 means "keep the current max", which is why the per-line
                    // updates pass 0 there.
                    progressBar.setMax(maxProgress = progress[1]);
                }
                progressBar.setProgress(progress[0]);

            }


            super.onProgressUpdate(progress);

        }

    }

    /**AsyncTask to import data from a file; the methods below read the TABLES section of a DXF file
     * and collect its layers.
     *
     */
    public class RouteImportTask extends AsyncTask<Uri, Integer, Integer> {

        /**
         * Only separator, lineCount and progressBar are read by the code shown here; the remaining
         * fields keep their initial values.
         */
        public String filePath;
        public String separator = ",";

        public ProgressBar progressBar;
        public int lineCount = 0;
        public int recordCount;
        public boolean hasHeader2 = false;
        public boolean hasHdop;
        public boolean hasSpeed;
        public boolean hasHeader3;

        public int layerIndex2 = 0;
        public int currentLayer = -1;
        public ArrayList readings = new ArrayList<>();
        public Bundle importParameters;

        @Override
        public void onPreExecute() {

            if ((u1() != null)) {
                setLoadOrSaveProgress(true, 3);
                progressBar = (ProgressBar) u1().findViewById(R.id.route_readings_PBloadorsave);
                if (progressBar != null) {
                    // With the initial lineCount of 0 and hasHeader2 false, this sets a maximum of
                    // 0.
                    progressBar.setMax(lineCount + (hasHeader2 ? 1 : 0));
                    progressBar.setProgress(0);
                }
            }
            super.onPreExecute();

        }

        /**
         * Reads layer entries after a LAYER table tag and adds one DxfLayerEntry to layerList for
         * each LAYER_TYPE entry. It returns the updated line count at TABLE_END, or -1 if the
         * reader runs out first.
         */
        public final int parseLayers(final BufferedReader rdr, int lineCount, final ArrayList<DxfLayerEntry> layerList) {

            DxfEntry dxfEntryType;
            DxfLayerEntry lastLayer = null;
            while ((dxfEntryType = DxfUtils.readDxfEntry(rdr)) != null) {

                // Each entry adds its own length to the running line count, so the value returned
                // to parseTables already includes every line read here.
                publishProgress(lineCount += dxfEntryType.length);

                // End of table
                if (dxfEntryType.equals(DxfEntry.TABLE_END)) {
                    return lineCount;

                } else {

                    // Initialize for each new layer
                    if (dxfEntryType.equals(DxfEntry.LAYER_TYPE)) {

                        // Later name and color entries are written into this most recent layer.
                        // That relies on a LAYER_TYPE entry coming before the layer's other codes.
                        layerList.add(lastLayer = new DxfLayerEntry());

                    } else {

                        switch (dxfEntryType.code) {

                            case "2":       // Layer name
                                lastLayer.name = dxfEntryType.value;
                                break;

                            case "62":      // Layer color index
                                // Colors less than zero mean layer is off
                                try {

                                    // A negative color index marks the layer as hidden, and its
                                    // absolute value is kept as the color: "-7" gives visible
                                    // false and color 7, while "3" gives visible true and color 3.
                                    lastLayer.visible = Integer.valueOf(dxfEntryType.value) >= 0;
                                    lastLayer.color = Math.abs(Integer.valueOf(dxfEntryType.value));

                                } catch (NumberFormatException e) {
                                    Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseTableLayers(): " + e.getMessage());
                                    // A color value that is not an integer leaves the layer hidden
                                    // with color 0 instead of ending the parse.
                                    lastLayer.visible = false;
                                    lastLayer.color = 0;
                                }

                                break;

                        }

                    }

                }
            }

            // Ran out of entries without finding the end of the table
            return -1;

        }

        /**
         * Walks the TABLES section until SECTION_END and returns the line count reached there.
         * Each TABLE_START is followed by one entry that names the table. A layer table is handed
         * to parseLayers and any other table to skipToEndOfBlock. A -1 from either helper, or
         * running out of entries, returns -1.
         */
        public final int parseTables(final BufferedReader rdr, int lineCount, final ArrayList<DxfLayerEntry> layerList) {

            DxfEntry dxfEntryType;
            while ((dxfEntryType = DxfUtils.readDxfEntry(rdr)) != null) {

                publishProgress(lineCount += dxfEntryType.length);

                // The only table we care about is LAYERS
                if (dxfEntryType.equals(DxfEntry.TABLE_START)) {

                    // Reads the entry right after TABLE_START. If the file ends here, the parse
                    // fails with -1 instead of looping again.
                    dxfEntryType = DxfUtils.readDxfEntry(rdr);
                    if (dxfEntryType != null) {

                        publishProgress(lineCount += dxfEntryType.length);
                        if (dxfEntryType.equals(DxfEntry.LAYER_NAME_TAG)) {

                            // Parse layers
                            if ((lineCount = parseLayers(rdr, lineCount, layerList)) < 0)
                                return -1;

                        } else {

                            // Skip other tables
                            if ((lineCount = skipToEndOfBlock(rdr, lineCount)) < 0)
                                return -1;

                        }

                    } else
                        return -1;

                } else {
                    if (dxfEntryType.equals(DxfEntry.SECTION_END))
                        return lineCount;        // End of tables section
                }
            }

            return -1;

        }

        /**
         * Skips to the end of the current section, not just the current table, and returns the
         * line count there or -1 at end of file.
         */
        public final int skipToEndOfTable(final BufferedReader rdr, int lineCount) {

            DxfEntry dxfEntryType;
            while ((dxfEntryType = DxfUtils.readDxfEntry(rdr)) != null) {

                publishProgress(lineCount += dxfEntryType.length);

                // End tables section
                if (dxfEntryType.equals(DxfEntry.SECTION_END)) {
                    return lineCount;
                }

            }

            // Return error if we ran out of file without finding section end
            return -1;

        }

        /**
         * Skips one table, returning at the first TABLE_END with the updated count or -1 if the
         * file ends first.
         */
        public final int skipToEndOfBlock(final BufferedReader rdr, int lineCount) {

            DxfEntry dxfEntry;
            while ((dxfEntry = DxfUtils.readDxfEntry(rdr)) != null) {
                publishProgress(lineCount += dxfEntry.length);
                if (dxfEntry.equals(DxfEntry.TABLE_END)) {
                    return lineCount;
                }
            }

            return -1;

        }

    }

    /**AsyncTask to read information from a file to be imported (*.txt, *.csv, *.dxf, *.shp, or a
     * zipped Shapefile).
    */
    public class ImportFileTask extends AsyncTask<Uri, Integer, Integer> {

        public String fileName;

        /**
         * Type codes set in doInBackground: 1 TXT, 2 CSV, 5 DXF, 6 SHP, and 7 for a ZIP until its
         * contents unzip, after which it becomes 6.
         */
        public int fileType = 1;
        public String separator = ",";
        public boolean replaceExisting = false;
        public int maxProgress = 0;
        public int progress = 0;

        public SurveyPlan layerList = new SurveyPlan();
        /**
         * Stays -1 for an unknown extension. Otherwise it holds whatever the chosen reader
         * returned.
         */
        public int resultCode = -1;
        public TextFileChecker csvReader;
        public DxfFileReader dxfReader;
        /**
         * Only the reader matching fileType is created. onPostExecute reads that one, and it
         * checks shapeReader for null in the 6 and 7 branch.
         */
        public ShapefileGroup shapeReader;

        /**
         * Set straight from the parameters, or for a ZIP by unzipImport only when all three
         * extracted component files exist.
         */
        public Uri sourceUri = null, shxUri = null, dbfUri = null;

        public ProgressBar progressBar;

        @Override
        public void onPreExecute() {

            if ((u1() != null)) {
                // Stage 6 is set here and again before each reader runs, so the stage 5 shown
                // during unzipping is replaced once reading starts.
                G0().runOnUiThread(new LoadingStateRunnable(true, 6));
                progressBar = (ProgressBar) u1().findViewById(R.id.route_readings_PBloadorsave);
                if (progressBar != null) {
                    progressBar.setMax(0);
                    progressBar.setProgress(0);
                }
            }
            super.onPreExecute();

        }

        public ImportFileTask(final int separatorType, final String fileName) {

            // Maps the separator type to a delimiter: 1 to semicolon, 2 to tab, and any other
            // value to comma. The separator is only used by the TXT and CSV readers.
            switch (separatorType) {

                case 1:
                    separator = ";";
                    break;

                case 2:
                    separator = "\t";
                    break;

                default:

                    // Assume data files use a comma (,) to separate fields.
                    separator = ",";
                    break;

            }

            this.fileName = fileName;

        }

        @Override
        public Integer doInBackground(Uri... params) {

            Log.d("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.doInBackground(" + params[0] + "." + MapUtils.getFileExtension(N0(), params[0]).toUpperCase() + "):...");

            // Determine type from file extension
            switch (MapUtils.getFileExtension(N0(), params[0]).toUpperCase()) {

                // The extension is upper-cased before matching, so "dxf" and "Dxf" both select
                // this branch.
                case "DXF":

                    fileType = 5;

                    sourceUri = params[0];
                    G0().runOnUiThread(new LoadingStateRunnable(true, 6));
                    resultCode = readDxf(sourceUri);

                    break;


                case "ZIP":

                    // Set to 7 before unzipping so that a failed unzip, which returns -1
                    // immediately, still reaches onPostExecute's ZIP branch and is reported
                    // through onImportResult.
                    fileType = 7;

                    if (unzipImport(params[0]) == 0) {

                        fileType = 6;
                        G0().runOnUiThread(new LoadingStateRunnable(true, 6));
                        // sourceUri, shxUri and dbfUri were filled by unzipImport rather than
                        // taken from params.
                        resultCode = readShapefile(sourceUri, shxUri, dbfUri);

                    } else {

                        return -1;

                    }

                    break;

                case "CSV":

                    fileType = 2;

                    sourceUri = params[0];
                    G0().runOnUiThread(new LoadingStateRunnable(true, 6));
                    resultCode = readCsv(sourceUri, separator);

                    break;

                case "TXT":

                    fileType = 1;

                    sourceUri = params[0];
                    G0().runOnUiThread(new LoadingStateRunnable(true, 6));
                    resultCode = readCsv(sourceUri, separator);

                    break;

                case "SHP":

                    fileType = 6;

                    sourceUri = params[0];
                    // A SHP import expects three URIs in order: .shp, .shx, then .dbf.
                    shxUri = params[1];
                    dbfUri = params[2];
                    G0().runOnUiThread(new LoadingStateRunnable(true, 6));
                    resultCode = readShapefile(sourceUri, shxUri, dbfUri);

                    break;

                default:

                    // Unknown extensions fall to the default branch of onPostExecute, which
                    // reports nothing beyond ending the loading state.
                    fileType = -1;
                    resultCode = -1;

            }

            return resultCode;
        }

        @Override
        public void onPostExecute(Integer result) {

            Log.d("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.onPostExecute(result = " + result + ")");

            // Called directly on the UI thread with (1, 1), so the bar shows full (max 1, progress
            // 1) whatever the reader reported.
            onProgressUpdate(1, 1);

            G0().runOnUiThread(new LoadingStateRunnable(false, 6));

            int resultValue;
            switch (fileType) {

                case 1:

                case 2:

                    // The raw reader code is kept as resultValue, and result is reduced to 0 or
                    // -1. For example, a reader returning 3 gives resultValue 3 and result -1, and
                    // both are passed on.
                    resultValue = result;
                    result = (resultValue == 0 ? 0 : -1);

                    // csvReader is set here because fileType is 1 or 2 only in the branches that
                    // call readCsv.
                    onGetInfoFromFileFinished(
                            result,
                            resultValue,
                            sourceUri,
                            null,
                            null,
                            fileType,
                            separator,
                            csvReader.isCheckPending(),
                            csvReader.getLineCount(),
                            null,
                            0,
                            csvReader.getFields(),
                            fileName
                    );
                    break;

                case 5:

                    resultValue = result;
                    result = (resultValue == 0 ? 0 : -1);

                    onGetInfoFromFileFinished(
                            result,
                            resultValue,
                            sourceUri,
                            null,
                            null,
                            fileType,
                            separator,
                            replaceExisting,
                            (int) dxfReader.getLineCount(),
                            new int[]{dxfReader.colorRed, dxfReader.colorGreen, dxfReader.colorBlue, dxfReader.colorAlpha},
                            0,
                            new ArrayList<>(),
                            fileName
                    );
                    break;

                case 6:

                case 7:

                    resultValue = result;
                    // A failed extraction leaves no shapefile to describe, so the import ends
                    // with -1 here.
                    if (shapeReader == null) {
                        onImportResult(-1, true, 0, fileName);
                        break;
                    }

                    // Accept only shape types 1, 11 and 21
                    if ((result == 0) &&
                            (shapeReader.getShapeType() != 1) &&
                            (shapeReader.getShapeType() != 21) &&
                            (shapeReader.getShapeType() != 11)) {

                        // A shapefile that read without error but has a shape type other than 1,
                        // 11 or 21 gets resultValue 10. The listener still receives the real shape
                        // type and records.
                        Log.w("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.onPostExecute(): Unexpected shapeType " + TextFormat.geometryTypeName(shapeReader.getShapeType()));
                        resultValue = 10;

                    }
                    // Collapses to 0 only when neither the reader nor the shape-type check
                    // produced a nonzero code.
                    result = (resultValue == 0 ? 0 : -1);

                    onGetInfoFromFileFinished(
                            result,
                            resultValue,
                            sourceUri,
                            shxUri,
                            dbfUri,
                            fileType,
                            separator,
                            replaceExisting,
                            shapeReader.getRecordCount(),
                            null,
                            shapeReader.getShapeType(),
                            shapeReader.getRecords(),
                            fileName
                    );
                    break;

                default:    // Bad file type, abort
                    break;
            }

            super.onPostExecute(result);

        }

        @Override
        public void onProgressUpdate(Integer... progress) {

            if (progressBar != null) {

                // Assume that if progress[1] != 0, this is the max number
                // of records in the file.
                if (progress[1] != 0) {
                    progressBar.setMax(maxProgress = progress[1]);
                }
                progressBar.setProgress(progress[0]);

            }

            super.onProgressUpdate(progress);
        }

        /**
         * Creates the directory and any missing parents. A null argument or an existing directory
         * is left alone, and a failed mkdirs is only logged.
         */
        public final void ensureDirectory(final File directoryToCheck) {

            Log.d("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.dirChecker(" + directoryToCheck + "):...");

            if ((directoryToCheck != null) && (!directoryToCheck.isDirectory())) {

                // Create any missing directories in the file path
                final boolean created = directoryToCheck.mkdirs();

                Log.d("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.dirChecker(" + directoryToCheck + "): created=" + created);

            }

        }

        /**
         * Stores the reader in a field so onPostExecute can read its line count and colors after
         * the background work returns.
         */
        public final int readDxf(final Uri dxfFileUri) {

            // Read DXF file
            dxfReader = new DxfFileReader(dxfFileUri);
            return dxfReader.read();

        }

        /**
         * All given URIs go to ShapefileGroup in the order received. check() supplies the result
         * code, and the group stays available for shape type, record count and records.
         */
        public final int readShapefile(final Uri... shpFileUri) {

            shapeReader = new ShapefileGroup(shpFileUri);
            return shapeReader.check();

        }

        /**
         * The checker is kept for onPostExecute, which reads its pending flag, line count and
         * fields.
         */
        public final int readCsv(final Uri surveyFile, final String csvSeparator) {

            csvReader = new TextFileChecker(surveyFile, csvSeparator);
            return csvReader.check();

        }

        /**
         * Extracts a ZIP into MyApplication.unzipDirectory in two passes over fresh streams. The
         * first pass counts file entries to size the progress bar; the second writes each file.
         * Afterwards the three shapefile components named by MapUtils.getFileName(zipUri, false)
         * with .shp, .shx and .dbf are looked up. It returns 0 after extraction even if those
         * components are missing, and -1 on any exception.
         */
        public final int unzipImport(final Uri zipUri) {

            Log.d("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.unzipFile(" + zipUri + "):...");

            // Stage 5 covers unzipping. Before extraction the target directory is deleted so files
            // from an earlier import cannot be picked up.
            G0().runOnUiThread(new LoadingStateRunnable(true, 5));

            // Make certain we have a vacant directory
            MapUtils.deleteRecursive(new File(MyApplication.unzipDirectory));

            int fileCount = 0;
            ZipEntry zipEntry;
            ZipInputStream zis = null;
            try {

                // Traverse entries to count files, in zIP file.
                InputStream inputStream = N0().getContentResolver().openInputStream(zipUri);
                // First pass over a separate stream, used only for counting, because a
                // ZipInputStream cannot be rewound.
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                zis = new ZipInputStream(bufferedInputStream);
                while ((zipEntry = zis.getNextEntry()) != null) {

                    if (!zipEntry.isDirectory()) {
                        Log.d("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.unzipFile(): parsing: " + zipEntry.getName());
                        // Only file entries are counted. Directory entries are logged and left out
                        // of the progress maximum.
                        fileCount++;
                        zis.closeEntry();
                    } else {
                        Log.d("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.unzipFile(): directory found: " + zipEntry.getName());
                    }

                }
                zis.close();

                bufferedInputStream.close();
                inputStream.close();

                // Sets the bar's maximum to the file count. An archive with no files sends 0,
                // which leaves the maximum unchanged.
                publishProgress(0, fileCount);

                // Traverse entries in file and collect unzipped files
                inputStream = N0().getContentResolver().openInputStream(zipUri);
                // Second pass on a newly opened stream, since the first one was read to the end
                // and closed.
                zis = new ZipInputStream(new BufferedInputStream(inputStream));
                int unzippedCount = 0;
                while ((zipEntry = zis.getNextEntry()) != null) {

                    if (!zipEntry.isDirectory()) {

                        unzippedCount++;

                        Log.i("MobileTopographerGIS", "exploding: " + zipEntry.getName());

                        // Refuse entries that would be written outside the target directory
                        if (!new File(MyApplication.unzipDirectory + File.separator + zipEntry.getName()).getCanonicalPath()
                                .startsWith(new File(MyApplication.unzipDirectory).getCanonicalPath() + File.separator)) {
                            // An entry whose resolved canonical path is not under the unzip
                            // directory throws. The catch block turns this into a -1 result, so
                            // the whole unzip stops.
                            throw new SecurityException("Zip entry outside target directory: " + zipEntry.getName());
                        }

                        // Let's exploit information on where we're working
                        // and make sure necessary directory structure exists.
                        ensureDirectory(new File(MyApplication.unzipDirectory + File.separator + zipEntry.getName()).getParentFile());

                        // Each chunk passes through this buffer and is written out, then the
                        // buffer is reset, so its size stays at one 1024-byte chunk at most.
                        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        final byte[] buffer = new byte[1024];

                        final String zipName = zipEntry.getName();
                        FileOutputStream fileOutputStream = new FileOutputStream(
                                MyApplication.unzipDirectory + File.separator + zipName);

                        int bytesRead;
                        try {
                        while ((bytesRead = zis.read(buffer)) != -1) {

                            byteArrayOutputStream.write(buffer, 0, bytesRead);

                            fileOutputStream.write(byteArrayOutputStream.toByteArray());

                            // Don't forget to reset the ByteArrayOutputStream so we can re-use it!
                            byteArrayOutputStream.reset();

                        }

                        } finally {
                            // The output file is closed even if a read or write throws, before the
                            // exception reaches the outer catch.
                            fileOutputStream.close();
                        }

                    } else {

                        Log.i("MobileTopographerGIS", "exploding: " + zipEntry.getName() + " isDirectory");

                        // Create sub-directory structure
                        ensureDirectory(new File(MyApplication.unzipDirectory + File.separator + zipEntry.getName()));

                    }

                    // Closed for directories and files alike, which moves the stream past any
                    // unread bytes before getNextEntry.
                    zis.closeEntry();

                    // Publish number of files processed, which is currently only used for progress reporting
                    publishProgress(unzippedCount, fileCount);

                }
                zis.close();

                G0().runOnUiThread(new LoadingStateRunnable(false, 5));

                // Point to shapefile found
                final File shpFile = new File(MyApplication.unzipDirectory + File.separator + MapUtils.getFileName(zipUri, false) + ".shp");
                // The components are found by the ZIP's own name, so an archive whose shapefile
                // has a different base name leaves the three URIs null.
                final File shxFile = new File(MyApplication.unzipDirectory + File.separator + MapUtils.getFileName(zipUri, false) + ".shx");
                final File dbfFile = new File(MyApplication.unzipDirectory + File.separator + MapUtils.getFileName(zipUri, false) + ".dbf");

                // All three parts must exist before any URI is set, so the URIs are never partly
                // filled from one unzip.
                if (shpFile.exists() && shxFile.exists() && dbfFile.exists()) {
                    sourceUri = Uri.fromFile(shpFile);
                    shxUri = Uri.fromFile(shxFile);
                    dbfUri = Uri.fromFile(dbfFile);
                }

            } catch (Exception se) {
                // Every failure path, including the out-of-directory check, closes the stream,
                // clears stage 5 and returns -1.
                Log.e("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.unzipFile(): Error unzipping " + zipUri.getLastPathSegment());
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (Exception ignored) {
                    }
                }
                G0().runOnUiThread(new LoadingStateRunnable(false, 5));
                return -1;
            }

            Log.d("MobileTopographerGIS", "RouteReadingsFragment doGetInfoFromFile_AT.unzipFile(): Successfully unzipped: " + zipUri);

            // Stage 5 is cleared on success as well; it was already cleared after the second pass,
            // before the shapefile lookup.
            G0().runOnUiThread(new LoadingStateRunnable(false, 5));

            return 0;

        }

    }

}
