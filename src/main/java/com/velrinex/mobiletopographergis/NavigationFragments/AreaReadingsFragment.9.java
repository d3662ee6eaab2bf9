/*
 * Checks files chosen for import and loads comma-separated survey readings, each on a background
 * thread, and hands the results back to the fragment. FileInfoTask picks a reader from the file
 * extension, first unpacking a ZIP into MyApplication.storagePath and treating its contents as a
 * shapefile set, then reports the check result, URIs and counts through onImportChecked.
 * CsvLoadTask turns each line into a Reading inside a SurveyPlan and, on success, passes the plan
 * to MyApplication.topographer; otherwise it reports through onLoadListFinished. Both tasks share
 * the progress bar area_readings_PBloadorsave: onPreExecute resets it, background steps publish a
 * maximum and then progress, and onPostExecute finishes. ProgressUpdater lets background code show
 * or hide the progress display through runOnUiThread.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.DialogFragments.CollectGnssReadingsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetPointWithAltitudeFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import unnamed.DataManager;
import unnamed.DxfFileReader;
import unnamed.MapUtils;
import unnamed.Reading;
import unnamed.ShapefileGroup;
import unnamed.SurveyPlan;
import unnamed.TextFileChecker;
import unnamed.TextFormat;
import unnamed.UriResolver;

/**
 * Implements four dialog listener interfaces; the nested tasks below report back through
 * onImportChecked and onLoadListFinished.
 */
public class AreaReadingsFragment extends Fragment implements GetPointWithAltitudeFragment.PointListener
                                                           , CollectGnssReadingsFragment.ReadingsCallback
                                                           , ExportFileTypeFragment.ExportListener
                                                           , GetImportParametersFragment.ImportParametersListener

{
    /**
     * Runnable posted to the UI thread so background work can change the progress display. The
     * visible flag and mode are passed unchanged to showLoadOrSaveProgress.
     */
    public class ProgressUpdater implements Runnable {
        /**
         * True shows the progress display, false hides it.
         */
        public final boolean visible;
        /**
         * Passed through unchanged; FileInfoTask uses 6 while checking and 5 while unzipping, and
         * CsvLoadTask calls showLoadOrSaveProgress with 1 directly.
         */
        public final int mode;

        public ProgressUpdater(boolean visible, int mode) {
            this.visible = visible;
            this.mode = mode;
        }

        @Override
        public void run() {
            showLoadOrSaveProgress(visible, mode);
        }
    }

    /**
     * Checks a file chosen for import on a background thread, based on its extension, and reports
     * the result through onImportChecked on the UI thread. The task result is 0 on success and -1
     * on failure.
     */
    public class FileInfoTask extends AsyncTask<Uri, Integer, Integer> {
        /**
         * Only the reader that matches the extension is created; the others stay null. Each is
         * kept in a field so onPostExecute can read its counts and fields after the background
         * check.
         */
        public ShapefileGroup shapefileReader;
        public TextFileChecker csvReader;
        public DxfFileReader dxfReader;
        public ProgressBar progressBarLoadorsave;
        /**
         * Selects the branch in onPostExecute: 1 for TXT, 2 for CSV, 5 for DXF, 6 for SHP or a
         * successfully unzipped ZIP, 7 for a ZIP that failed to unzip, and -1 for any other
         * extension.
         */
        public int fileType = 1;
        public String delimiter=",";
        public boolean hasHeader=false;
        public int maxProgress = 0;
        public int recordCount=0;
        public SurveyPlan readings = new SurveyPlan();
        public int resultCode = -1;
        /**
         * Set by doInBackground or by unzipFile. The index and attribute URIs are only filled in
         * for shapefiles and otherwise stay null.
         */
        public Uri primaryUri = null;
        public Uri indexUri = null;
        public Uri attributeUri = null;
        public String myFileName;                                  // we need this as file name may conflict with shapefile name

        /**
         * Maps the import setting to the column delimiter: 1 gives a semicolon, 2 gives a tab, and
         * any other value gives a comma.
         */
        public FileInfoTask(int importSettings, String sourceFilespec) {
            switch (importSettings) {
                case 1:
                    delimiter=";";
                    break;
                case 2:
                    delimiter="\t";
                    break;
                default:
                    delimiter=",";
                    break;
            }
            myFileName = sourceFilespec;
        }

        /**
         * A null parent is skipped. The mkdirs result is not checked, so a directory that cannot
         * be created only shows up later, when FileOutputStream fails to open the file inside it.
         */
        public final void createDirectory(File file) {
            if ((file != null) && (!file.isDirectory())) {
                file.mkdirs();
            }
        }

        /* first parameter is the input/data/source file.
         * for shapefiles the second parameter is the index (shx) file
         * and the third parameter is the attribute database (dbf) file.
         */
        @Override
        public Integer doInBackground(Uri... params) {
            // The extension is upper-cased so "shp" and "SHP" both match. The SHP branch also
            // reads params[1] and params[2], so a shapefile check needs all three URIs.
            String fileExtentionType = MapUtils.getFileExtension(N0(), params[0]).toUpperCase();

            switch (fileExtentionType) {
                case "ZIP":
                    fileType = 7;
                    // On success the task switches to fileType 6 and checks the extracted URIs as
                    // a shapefile. On failure it returns -1 with fileType still 7, and
                    // onPostExecute finds shapefileReader null and reports status -1.
                    if (0==unzipFile(params[0])) {
                        fileType = 6;
                        G0().runOnUiThread(new ProgressUpdater(true, 6));
                        resultCode = readShapefile(primaryUri, indexUri, attributeUri);
                        break;
                    }
                    Log.e("MobileTopographerGIS", "AreaReadingsFragment doGetInfoFromFile_AT.doInBackground(" + params[0].toString() + "): Error unzipping file...");
                    return -1;
                case "SHP":
                    fileType = 6;
                    primaryUri = params[0];
                    indexUri = params[1];
                    attributeUri = params[2];
                    G0().runOnUiThread(new ProgressUpdater(true, 6));
                    resultCode = readShapefile(primaryUri, indexUri, attributeUri);
                    break;
                case "DXF":
                    fileType = 5;
                    primaryUri = params[0];
                    G0().runOnUiThread(new ProgressUpdater(true, 6));
                    resultCode = readDxf(primaryUri);
                    break;
                case "CSV":
                    fileType = 2;
                    primaryUri = params[0];
                    G0().runOnUiThread(new ProgressUpdater(true, 6));
                    resultCode = readCsv(primaryUri, delimiter);
                    break;
                case "TXT":
                    fileType = 1;
                    primaryUri = params[0];
                    G0().runOnUiThread(new ProgressUpdater(true, 6));
                    resultCode = readCsv(primaryUri, delimiter);
                    break;
                default:
                    // An unknown extension falls through to the default branch in onPostExecute.
                    fileType = -1;
                    resultCode = -1;
                    break;
            }
            return resultCode;
        }

        /**
         * Returns the reader's check code unchanged; onPostExecute treats 0 as success and any
         * other value as failure.
         */
        public final int readDxf(Uri primaryTranspiredUri) {
            dxfReader = new DxfFileReader(primaryTranspiredUri);
            int returnCode = dxfReader.check();
            return returnCode;
        }

        public final int readShapefile(Uri... transpiredUris) {
            shapefileReader = new ShapefileGroup(transpiredUris);
            int returnCode = shapefileReader.check();
            return returnCode;
        }

        public final int readCsv(Uri primaryTranspiredUri, String delimiter) {
            csvReader = new TextFileChecker(primaryTranspiredUri, delimiter);
            int returnCode = csvReader.check();
            return returnCode;
        }

        @Override
        public void onPreExecute() {
            // The bar starts at max 0 and progress 0, so the first publishProgress call with a
            // nonzero second value sets the real maximum. Here unzipFile is the step that
            // publishes progress.
            if (u1() != null) {
                G0().runOnUiThread(new ProgressUpdater(true, 6));
                progressBarLoadorsave = (ProgressBar) u1().findViewById(R.id.area_readings_PBloadorsave);
                if (progressBarLoadorsave != null) {
                    progressBarLoadorsave.setMax(0);
                    progressBarLoadorsave.setProgress(0);
                }
            }
            super.onPreExecute();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // values[0] is the progress and values[1] is a new maximum, where 0 keeps the current
            // one. For example, (0, 4) sets the max to 4, and a later (2, 4) shows half.
            if (progressBarLoadorsave != null) {
                if (values[1] != 0) {
                    maxProgress = values[1];
                    progressBarLoadorsave.setMax(maxProgress);
                }
                progressBarLoadorsave.setProgress(values[0]);
            }
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(Integer returnCodeCollection) {
            // Calling (1, 1) sets the max to 1 and the progress to 1, so the bar shows full just
            // before it is hidden.
            onProgressUpdate(1, 1);
            G0().runOnUiThread(new ProgressUpdater(false, 6));
            Integer resultStatus;
            switch (fileType) {
                case 1:
                case 2: {
                    int returnCode = returnCodeCollection;
                    // Only a reader code of 0 gives status 0. Any other code, for example 3, gives
                    // status -1, but the raw 3 is still passed on as the second argument.
                    resultStatus = returnCode != 0 ? -1 : 0;
                    onImportChecked(resultStatus, returnCode, primaryUri, null, null, fileType, delimiter, csvReader.isCheckPending(), csvReader.getLineCount(), null, 0, csvReader.getFields(), myFileName);
                    break;
                }
                case 5: {
                    int returnCode = returnCodeCollection;
                    resultStatus = returnCode == 0 ? 0 : -1;
                    // The four DXF counters are passed as one array in a fixed order. hasHeader
                    // keeps its default of false here.
                    onImportChecked(resultStatus, returnCode, primaryUri, null, null, fileType, delimiter, hasHeader, (int) dxfReader.getEntityCount(), new int[]{dxfReader.firstCount, dxfReader.secondCount, dxfReader.thirdCount, dxfReader.fourthCount}, 0, new ArrayList<>(), myFileName);
                    break;
                }
                case 6:
                case 7: {
                    int returnCode = returnCodeCollection;
                    if (shapefileReader == null) {
                        resultStatus = -1;
                        onImportChecked(resultStatus, returnCode, primaryUri, indexUri, attributeUri, fileType, delimiter, hasHeader, 0, null, 0, new ArrayList<>(), myFileName);
                        break;
                    }
                    // any other shape type is reported as unsupported
                    if ((returnCodeCollection.intValue() == 0) && (shapefileReader.getShapeType() != 1)
                                                               && (shapefileReader.getShapeType() != 21)
                                                               && (shapefileReader.getShapeType() != 11)) {
                        Log.w("MobileTopographerGIS", "AreaReadingsFragment doGetInfoFromFile_AT.onPostExecute(): Unexpected shapeType " + TextFormat.geometryTypeName(shapefileReader.getShapeType()));
                        // onImportChecked is still called with the record count and records, but
                        // with status -1.
                        returnCode = 10;
                    }
                    resultStatus = returnCode != 0 ? -1 : 0;
                    onImportChecked(resultStatus, returnCode, primaryUri, indexUri, attributeUri, fileType, delimiter, hasHeader, shapefileReader.getRecordCount(), null, shapefileReader.getShapeType(), shapefileReader.getRecords(), myFileName);
                    break;
                }
                default:
                    // An unknown type returns the raw code and never calls onImportChecked.
                    resultStatus = returnCodeCollection;
                    break;
            }

            // For the known file types resultStatus is the status passed to onImportChecked; for
            // fileType -1 it is the raw background result.
            super.onPostExecute(resultStatus);
        }

        public final int unzipFile(Uri params) {
            G0().runOnUiThread(new ProgressUpdater(true, 5));

            // Clears the extraction folder first so that the shapefile set looked up after
            // extraction can only come from this archive.
            MapUtils.deleteRecursive(new File(MyApplication.storagePath));

            ZipInputStream zipInputStream = null;
            ZipInputStream zis = null;
            FileOutputStream fout = null;
            try {
                // First open the zip file to get the count
                InputStream inputStream = N0().getContentResolver().openInputStream(params);
                BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
                zipInputStream = new ZipInputStream(bufferedStream);
                int fileCount = 0;
                ZipEntry ze;
                // The counting pass only tallies non-directory entries. ZipInputStream gives no
                // entry count up front, so the archive is read once for the total and opened again
                // to extract.
                while ((ze = zipInputStream.getNextEntry()) != null) {
                    if (!ze.isDirectory()) {
                        Log.d("MobileTopographerGIS", "AreaReadingsFragment doGetInfoFromFile_AT.unzipFile(): parsing: " + ze.getName());
                        fileCount++;
                        zipInputStream.closeEntry();
                    } else {
                        Log.d("MobileTopographerGIS", "AreaReadingsFragment doGetInfoFromFile_AT.unzipFile(): directory found: " + ze.getName());
                    }
                }
                // The counting streams are closed here because extraction reopens the URI from the
                // start.
                zipInputStream.close();
                bufferedStream.close();
                inputStream.close();

                // Sets the bar maximum to the number of files; an archive with 3 files gives a max
                // of 3.
                publishProgress(0, fileCount);

                // Then open the zip file again to actually read/expand the files
                InputStream is = N0().getContentResolver().openInputStream(params);
                BufferedInputStream bis = new BufferedInputStream(is);
                zis = new ZipInputStream(bis);
                int count = 0;
                while ((ze = zis.getNextEntry()) != null) {
                    if (!ze.isDirectory()) {
                        count++;
                        Log.i("MobileTopographerGIS", "exploding: " + ze.getName());
                        // The target path joins the extraction folder and the entry name, which
                        // may contain subfolders.
                        File target = new File(MyApplication.storagePath + File.separator + ze.getName());
                        // refuse entries that would be written outside the extraction folder
                        if (!target.getCanonicalPath().startsWith(new File(MyApplication.storagePath).getCanonicalPath() + File.separator)) {
                            // Example: with storagePath /data/x, the entry "../a.shp" resolves to
                            // /data/a.shp and is rejected. The appended separator also rejects a
                            // sibling folder such as /data/x2. The exception is caught below, so
                            // the method returns -1.
                            throw new SecurityException("Zip entry outside target folder: " + ze.getName());
                        }
                        createDirectory(target.getParentFile());
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        ze.getName();
                        fout = new FileOutputStream(MyApplication.storagePath + File.separator + ze.getName());

                        // Each read of up to 1024 bytes is written to the file through baos. The
                        // reset keeps baos to a single chunk instead of the whole entry.
                        while ((len = zis.read(buffer)) != -1) {
                            baos.write(buffer, 0, len);
                            fout.write(baos.toByteArray());
                            baos.reset();
                        }

                        fout.close();
                    } else {
                        Log.i("MobileTopographerGIS", "exploding: " + ze.getName() + " isDirectory");
                        createDirectory(new File(MyApplication.storagePath + File.separator + ze.getName()));
                    }
                    zis.closeEntry();
                    // Progress counts only files, so directory entries repeat the current count.
                    // If fileCount is 0, the second value is 0 and the max is left unchanged.
                    publishProgress(count, fileCount);
                }
                zis.close();
                G0().runOnUiThread(new ProgressUpdater(false, 5));

                // Looks for three files with the same base name, built from MapUtils.getFileName
                // of the archive plus .shp, .shx and .dbf. If it yields "roads", all of roads.shp,
                // roads.shx and roads.dbf must exist; otherwise the three URIs stay null, yet the
                // method still returns 0.
                File shp = new File(MyApplication.storagePath + File.separator + MapUtils.getFileName(params,false) + ".shp");
                File indx = new File(MyApplication.storagePath + File.separator + MapUtils.getFileName(params,false) + ".shx");
                File dbase = new File(MyApplication.storagePath + File.separator + MapUtils.getFileName(params,false) + ".dbf");
                if (shp.exists() && indx.exists() && dbase.exists()) {
                    primaryUri = Uri.fromFile(shp);
                    indexUri = Uri.fromFile(indx);
                    attributeUri = Uri.fromFile(dbase);
                }
            } catch (Exception e) {
                // Any failure, including a rejected entry path, hides the progress display and
                // returns -1. The finally block still closes whichever streams were open.
                Log.e("MobileTopographerGIS", "AreaReadingsFragment doGetInfoFromFile_AT.unzipFile(): Error unzipping " + params.getLastPathSegment() + " --> " + e.getMessage());
                G0().runOnUiThread(new ProgressUpdater(false, 5));
                return -1;
            } finally {
                closeQuietly(fout);
                closeQuietly(zis);
                closeQuietly(zipInputStream);
            }
            G0().runOnUiThread(new ProgressUpdater(false, 5));
            return 0;
        }
    }

    /**
     * Loads a comma-separated readings file into a SurveyPlan in the background. The result code
     * is 0 on success, -1 on any read or parse error, and -2 when the load is cancelled.
     */
    public class CsvLoadTask extends AsyncTask<Uri, Integer, Integer> {
        public InputStream inputStream;                            // used for CSV files
        public ProgressBar progressBarLoadorsave;
        public String textLine;
        public String[] cells;
        public int maxProgress = 0;
        /**
         * Adds up the characters of each line, without line terminators, and is published as the
         * progress value.
         */
        public int charactersRead = 0;
        public SurveyPlan readings = new SurveyPlan();

        public CsvLoadTask() {
        }

        @Override
        public Integer doInBackground(Uri... params) {
            BufferedReader bufferedReader = null;
            try {
                // The length reported by UriResolver, cast to int, becomes the bar maximum before
                // any line is read.
                publishProgress(0, (int) UriResolver.forUri(MyApplication.getAppContext(), params[0]).getLength());
                inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(params[0]);
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                while ((textLine = bufferedReader.readLine()) != null) {
                    // Cancellation is checked once per line, and -2 is passed on to
                    // onLoadListFinished.
                    if (cancelRequested) {
                        return -2;
                    }
                    // The split is always on commas, whatever delimiter was chosen for the check.
                    // Cell 0 is ignored and cells 1 to 9 fill the Reading, so each line needs at
                    // least 10 cells. A shorter line or a non-numeric cell throws, and the whole
                    // load returns -1. Example: "0,1,2,3,4,5,6,7,8,99" gives a Reading with id -1,
                    // the values 1.0 to 8.0, and 99.
                    cells = textLine.split(",");
                    readings.getMeasPoints().add(new Reading(-1L,
                            Double.valueOf(cells[1]).doubleValue(),
                            Double.valueOf(cells[2]).doubleValue(),
                            Double.valueOf(cells[3]).doubleValue(),
                            Double.valueOf(cells[4]).doubleValue(),
                            Double.valueOf(cells[5]).doubleValue(),
                            Double.valueOf(cells[6]).doubleValue(),
                            Double.valueOf(cells[7]).doubleValue(),
                            Double.valueOf(cells[8]).doubleValue(),
                            Long.valueOf(cells[9].trim()).longValue()
                    ));
                    charactersRead += textLine.length();
                    // The second value is 0 so the maximum set at the start is kept.
                    publishProgress(charactersRead, 0);
                }
                // These closes cover normal completion; the finally block covers the early returns
                // and exceptions, and closeQuietly ignores the second close.
                bufferedReader.close();
                inputStream.close();
            } catch (Exception e2) {
                Log.e("TAG", "AreaReadingsFragment " + e2.getMessage());
                return -1;
            } finally {
                closeQuietly(bufferedReader);
                closeQuietly(inputStream);
            }
            return 0;
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread, so showLoadOrSaveProgress is called directly rather than
            // posted through a ProgressUpdater.
            if (AreaReadingsFragment.this.u1() != null) {
                showLoadOrSaveProgress(true, 1);
                progressBarLoadorsave = (ProgressBar) AreaReadingsFragment.this.u1().findViewById(R.id.area_readings_PBloadorsave);
                if (progressBarLoadorsave != null) {
                    progressBarLoadorsave.setMax(0);
                    progressBarLoadorsave.setProgress(0);
                }
            }
            super.onPreExecute();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (values[1] != 0) {
                maxProgress = values[1];
                if (progressBarLoadorsave != null) {
                    progressBarLoadorsave.setMax(maxProgress);
                }
            }
            if (progressBarLoadorsave != null) {
                progressBarLoadorsave.setProgress(values[0]);
            }
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(Integer returnCode) {
            // On success the readings are added to the area only when MyApplication.topographer is
            // not null. Failure (-1) and cancellation (-2) both go to onLoadListFinished with the
            // code.
            if (returnCode.intValue() == 0) {
                DataManager topographer = MyApplication.topographer;
                if (topographer != null) {
                    topographer.addFaceToArea("AreaReadingsFragment.LoadList", area.getArea(), readings);
                }
            } else {
                onLoadListFinished(returnCode);
            }
            super.onPostExecute(returnCode);
        }
    }

    /**
     * Accepts null and ignores IOException, so cleanup in finally blocks cannot replace an earlier
     * return value or exception.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

}
