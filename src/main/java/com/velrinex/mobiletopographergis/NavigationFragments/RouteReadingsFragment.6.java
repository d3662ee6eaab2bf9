/*
 * Writes the readings of the fragment's route, grouped by leg, to a Uri as KML, as a zipped
 * shapefile, or as a column-aligned text table, all from a background AsyncTask. onPreExecute
 * sizes a progress bar to the route's reading count. doInBackground hands the Uri array to
 * runExport, and each exporter then walks getRouteLegs() and each leg's readings, raising the
 * task's shared progress counter and publishing it as it goes. The exporters return 0 on success,
 * -1 when an exception is caught and -2 when isImportPending reports true mid-export.
 * onPostExecute passes that code and outputUri to notifyExport. RouteImportTask only carries
 * import settings and results as public fields.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
import android.net.Uri;
import android.os.AsyncTask;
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
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import unnamed.DbfField;
import unnamed.DoublePoint;
import unnamed.ExportWriter;
import unnamed.FullPoint;
import unnamed.GeometryBuilder;
import unnamed.MapUtils;
import unnamed.Reading;
import unnamed.Route;
import unnamed.RouteLeg;
import unnamed.ShapefileWriter;
import unnamed.UriResolver;

/**
 * Fragment that acts as the listener for six dialog fragments and runs route exports through its
 * inner ExportTask, whose methods reach the fragment's state through RouteReadingsFragment.this.
 */
public class RouteReadingsFragment extends Fragment
        implements SelectRecordFragment.RecordSelectionListener
        , AddLegFragment.LegAddedListener
        , GetPointWithAltitudeFragment.PointListener
        , CollectGnssReadingsFragment.ReadingsCallback
        , ExportFileTypeFragment.ExportListener
        , GetImportParametersFragment.ImportParametersListener {
    public RouteReadingsCallbacks callbacks;
    public long selectedRecordId = -1L;

    /**
     * Null-safe close that swallows IOException, so error and finally paths can release a stream
     * without a second exception hiding the first one.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Background export of the current route: the Uri goes in, Integer progress values come out
     * through publishProgress, and the Integer result code reaches onPostExecute on the UI thread.
     */
    public class ExportTask extends AsyncTask<Uri,Integer,Integer> {
        public Uri outputUri;
        public ProgressBar progressBar;
        public String separator = ",";
        /**
         * Shared running count behind every publishProgress call; it lives on the task instance,
         * so each new task starts again from 0.
         */
        public int progress = 0;
        public int separatorType;
        public Route callback;

        @Override
        public void onPreExecute() {
            // The progress bar is only set up while the fragment still has a view; otherwise
            // progressBar stays null and onProgressUpdate ignores updates.
            if (RouteReadingsFragment.this.getView() != null) {
                setProgressVisible(RouteReadingsFragment.this, true, 4);
                // The bar is looked up only once, and its maximum is the route's total reading
                // count, so progress values are measured in readings.
                if (progressBar == null) {
                    progressBar = (ProgressBar) RouteReadingsFragment.this.getView().findViewById(R.id.route_readings_PBloadorsave);
                    progressBar.setMax(getRoute(RouteReadingsFragment.this).getNumReadings());
                    progressBar.setProgress(progress);
                }
            }
            super.onPreExecute();
        }

        @Override
        public Integer doInBackground(Uri... params) {
            // All format selection happens inside runExport; this method only forwards the Uri
            // array and returns its result code.
            return runExport(params);
        }

        @Override
        public void onPostExecute(Integer result) {
            // Runs on the UI thread with the exporter's code (0, -1 or -2) together with
            // outputUri, which must be set on the task before it finishes.
            notifyExport(RouteReadingsFragment.this, result, outputUri);
            super.onPostExecute(result);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Guarded because the bar is never found when the view was null in onPreExecute.
            if (progressBar != null)
                progressBar.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        /**
         * Builds a KML document of nested folders, route at level 1, each leg at level 2 and a
         * readings folder at level 3, with one placemark per reading at level 4; each
         * writeFolderStart is closed by a writeFolderEnd of the same level in reverse order.
         */
        public final int exportKml(Uri fileUri) {
            String name;
            ArrayList<RouteLeg> routeLegs;
            ArrayList<Reading> readings;
            FullPoint point = new FullPoint();
            BufferedOutputStream bos = null;

            try {
                // The stream is opened first and is closed on every exit path: success, the -2
                // early return, or closeQuietly in the IOException handler.
                bos = ExportWriter.openStream(fileUri);
                // The KML document is named after the display name resolved for the target Uri.
                ExportWriter.writeDocumentName(bos, UriResolver.resolve(N0(), fileUri).getDisplayName());
                ExportWriter.writeKmlHeader(bos);
                ExportWriter.writeKmlStyles(bos);
                // Folder labels take the form "[id] name", for example "[7] North loop"; legs use
                // the same pattern.
                name = "[" + getRoute(RouteReadingsFragment.this).getRouteInfo().getId() + "] " + getRoute(RouteReadingsFragment.this).getRouteInfo().getName();
                ExportWriter.writeFolderStart(bos, name, 1);
                routeLegs = getRoute(RouteReadingsFragment.this).getRouteLegs();
                for (RouteLeg et : routeLegs) {
                    // Checked once per leg, so an export cancelled this way stops at a leg
                    // boundary; the partly written file is closed and -2 is returned.
                    if (isImportPending(RouteReadingsFragment.this)) {
                        ExportWriter.close(bos);
                        return (-2);
                    }
                    name = "[" + et.getLeg().getId() + "] " + et.getLeg().getName();
                    ExportWriter.writeFolderStart(bos, name, 2);
                    // Progress counts each reading twice, once in bulk when its leg starts and
                    // once as it is written, and is halved on publish. Example: a leg of 3
                    // readings gives progress 3 (published 1), then 4, 5 and 6 (published 2, 2,
                    // 3), which ends on the bar's maximum when the leg counts add up to the
                    // route's reading count.
                    progress += et.getReadingCount();
                    publishProgress(progress / 2);
                    ExportWriter.writeFolderStart(bos, N0().getString(R.string.readings), 3);
                    readings = et.getReadings();
                    for (Reading reading : readings) {
                        // One FullPoint is reused for every reading; each call resets it from the
                        // reading, named by its timestamp string, with Y given before X in the
                        // same order exportTxt uses.
                        point.setGeodeticDefault(getExportOptions(RouteReadingsFragment.this).datum, "" + reading.getTimestamp(), reading.getY(), reading.getX(), reading.getAltitude(), reading.getHeight());
                        name = point.getName();
                        double latitude = point.getPhi();
                        double longitude = point.getLambda();
                        double altitude = point.getHeight();
                        // The eight description lines hold the reading's X, Y and Z coordinates,
                        // height, HDOP and VDOP to one decimal with a US locale, and the
                        // horizontal and vertical accuracies to two decimals in the chosen
                        // distance unit.
                        String[] description = new String[8];
                        description[0] = "X=" + point.formatFullCoordinate(N0(), getExportOptions(RouteReadingsFragment.this).coordinateFormat, true);
                        description[1] = "Y=" + point.formatGy(N0(), getExportOptions(RouteReadingsFragment.this).coordinateFormat, true);
                        description[2] = "Z=" + point.formatGz(N0(), getExportOptions(RouteReadingsFragment.this).coordinateFormat, true);
                        description[3] = "h=" + point.formatHeight(N0(), getExportOptions(RouteReadingsFragment.this).distanceUnit, true);
                        description[4] = "HDOP=" + String.format(Locale.US, "%.1f", reading.getHdop());
                        description[5] = "VDOP=" + String.format(Locale.US, "%.1f", reading.getVdop());
                        description[6] = getString(R.string.haccuracy) + "=" + MapUtils.formatDistance(N0(), getExportOptions(RouteReadingsFragment.this).distanceUnit, reading.getHaccuracy(), 2, false);
                        description[7] = getString(R.string.vaccuracy) + "=" + MapUtils.formatDistance(N0(), getExportOptions(RouteReadingsFragment.this).distanceUnit, reading.getVaccuracy(), 2, false);
                        // Placemarks are written at depth 4 inside the level-3 readings folder,
                        // each with the style id "myPointGreen".
                        ExportWriter.writePlacemark(bos, "myPointGreen", name, latitude, longitude, altitude, description, 4);
                        ++progress;
                        publishProgress(progress / 2);
                    }
                    ExportWriter.writeFolderEnd(bos, 3);
                    ExportWriter.writeFolderEnd(bos, 2);
                }
                // The route folder is closed after all legs, then the footer goes out, so the
                // document stays well nested only if every leg's two folders were already closed.
                ExportWriter.writeFolderEnd(bos, 1);
                ExportWriter.writeKmlFooter(bos);
                ExportWriter.close(bos);
                return (0);
            } catch (IOException e) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment do_export_AT.exportKML(): " + e.getMessage());
                // On an IOException the error is logged and the stream released, and the method
                // falls through to return -1.
                closeQuietly(bos);
            }
            return (-1);
        }

        /**
         * Builds one shapefile record per leg, a line of that leg's readings with a LEG_ID,
         * LEG_NAME and NUMREADINGS row. It saves the .shp, .shx and .dbf under the temporary
         * directory, zips them, and copies the zip bytes to the target Uri.
         */
        public final int exportShp(Uri fileUri) {
            try {
                // The same constructor value is passed to each per-leg GeometryBuilder, so the
                // writer and its geometries stay of one kind.
                ShapefileWriter shp = new ShapefileWriter(18);
                DbfField field;
                // Three attribute columns are declared, and each record below supplies values in
                // the same order: leg id, leg name, reading count.
                field = new DbfField("LEG_ID", (byte) 78, 20, 0);
                shp.addField(field);
                field = new DbfField("LEG_NAME", (byte) 67, 254, 0);
                shp.addField(field);
                field = new DbfField("NUMREADINGS", (byte) 78, 10, 0);
                shp.addField(field);
                ArrayList<RouteLeg> legs = getRoute(RouteReadingsFragment.this).getRouteLegs();
                // One attribute list is cleared and refilled for every leg before it goes to
                // addRecordWithGeometry.
                ArrayList<Object> attrs = new ArrayList<>();
                for (RouteLeg leg : legs) {
                    // isImportPending is checked both per leg and per reading, so this export can
                    // stop inside a leg; it returns -2 before anything is written to disk.
                    if (isImportPending(RouteReadingsFragment.this))
                        return (-2);
                    // A fresh geometry for each leg keeps every leg's readings in its own record.
                    GeometryBuilder legGeom = new GeometryBuilder(18);
                    attrs.clear();
                    attrs.add(leg.getLeg().getId());
                    attrs.add(leg.getLeg().getName());
                    attrs.add(leg.getReadingCount());
                    ArrayList<Reading> readings = leg.getReadings();
                    for (Reading reading : readings) {
                        if (isImportPending(RouteReadingsFragment.this))
                            return (-2);
                        // Each vertex is the reading's X and Y with its height as the third value
                        // and NaN as the fourth, which is left empty.
                        legGeom.addPoint(new DoublePoint(reading.getX(), reading.getY())
                                , reading.getHeight(), Double.NaN);
                        ++progress;
                        publishProgress(progress);
                    }
                    // A leg with no readings still becomes a record, with an empty geometry and a
                    // count of 0.
                    shp.addRecordWithGeometry(attrs, legGeom);
                }

                // Save the file into a temporary directory and then copy its contents from the
                //   latter to the original output
                File folder = new File(MyApplication.tempDirectory);
                // The temporary directory is emptied first so that files left by an earlier export
                // cannot end up in this zip; if this export fails, its own files stay until the
                // next export clears them here.
                MapUtils.deleteRecursive(folder);

                // Component files take the target's display name without its extension, for
                // example "route.zip" gives tempDirectory/route.shp, .shx and .dbf.
                String fileName = MyApplication.tempDirectory + File.separator + MapUtils.removeFileExtension(UriResolver.resolve(N0(), fileUri).getDisplayName());
                // With no legs there are no records, so nothing is saved or copied to the Uri, yet
                // the method still reaches the cleanup and returns 0.
                if (shp.shapes.records.size() != 0) {
                    shp.save(fileName);
                    ArrayList<String> inFiles = new ArrayList<>();
                    inFiles.add(fileName + ".shp");
                    inFiles.add(fileName + ".shx");
                    inFiles.add(fileName + ".dbf");
                    // The three component files are bundled into one zip beside them, because only
                    // a single stream can be written to the target Uri.
                    ExportWriter.zipFiles(inFiles.toArray(new String[0]), fileName + ".zip");
                    // The output stream comes from the content resolver, so the target can be any
                    // writable Uri, not only a file path.
                    OutputStream os = N0().getContentResolver().openOutputStream(fileUri);
                    InputStream is = null;
                    try {
                        is = new FileInputStream(fileName + ".zip");
                        int byteCount;
                        byte[] buffer = new byte[1024];
                        // Copies in 1024-byte chunks until read returns -1; only the byteCount
                        // bytes actually read are written from the buffer each time.
                        while ((byteCount = is.read(buffer)) != -1) {
                            os.write(buffer, 0, byteCount);
                        }
                        is.close();
                        os.flush();
                        os.close();
                    } finally {
                        // The finally block also closes both streams when the copy throws; closing
                        // them again after the normal close is harmless.
                        closeQuietly(is);
                        closeQuietly(os);
                    }
                }
                // Clean up the temporary directory
                MapUtils.deleteRecursive(new File(MyApplication.tempDirectory));
                // Success is reported only after the temporary files have been deleted.
                return (0);
            } catch (Exception e) {
                // Any exception, not only IOException, is logged and turns into -1.
                Log.e("MobileTopographerGIS", "RouteReadingsFragment do_export_AT.exportSHP(): " + e.getMessage());
            }
            return (-1);
        }

        /**
         * Writes a title and then, for each leg, a fixed-width table: a group header row, a dashed
         * rule, a column header row, another rule, and one right-aligned row per reading.
         */
        public final int exportTxt(Uri fileUri) {
            BufferedOutputStream bos = null;
            try {
                // Progress here goes up once per written reading and is published without halving,
                // unlike exportKml.
                bos = ExportWriter.openStream(fileUri);
                ExportWriter.writeTxtHeader(bos);
                ExportWriter.writeTxtLine(bos, "");

                ExportWriter.writeTxtLine(bos, getText(R.string.route_sc) + " " + getRoute(RouteReadingsFragment.this).getRouteInfo().getName());
                ExportWriter.writeTxtLine(bos, "" + getText(R.string.readings));
                ExportWriter.writeTxtLine(bos, "");

                // This guard keeps readings.get(0) below from failing; a route with no readings
                // gets only the title lines.
                if (getRoute(RouteReadingsFragment.this).getNumReadings() != 0) {
                    // First find the maximum length of each displayable element
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");
                    // Column widths are taken from the first reading of the whole route, since
                    // every table shares the same widths.
                    ArrayList<Reading> readings = getRoute(RouteReadingsFragment.this).getReadings();
                    // The sizing point is named with the route's total reading count, which is at
                    // least as long as any row name. Example: 250 readings size the name column
                    // for "250", and rows "0" to "249" fit.
                    FullPoint point = new FullPoint(1, getExportOptions(RouteReadingsFragment.this).datum, "" + getRoute(RouteReadingsFragment.this).getNumReadings(), readings.get(0).getY(), readings.get(0).getX(), readings.get(0).getAltitude(), readings.get(0).getHeight());

                    // Each of the 13 widths is the larger of the header label and the first
                    // reading's formatted value. The E, N and Z columns use 2 because their labels
                    // "E:", "N:" and "Z:" have two characters.
                    int[] maxFieldLength = new int[13];
                    maxFieldLength[0] = Math.max(getText(R.string.point_sc).length(), point.getName().length());
                    maxFieldLength[1] = Math.max(getText(R.string.lat).length(), point.formatPhiWithUnit(true).length());
                    maxFieldLength[2] = Math.max(getText(R.string.lon).length(), point.formatLambdaWithUnit(true).length());
                    maxFieldLength[3] = Math.max(getText(R.string.alt).length(), point.formatAlt(N0(), getExportOptions(RouteReadingsFragment.this).distanceUnit, true).length());
                    maxFieldLength[4] = Math.max(2, point.formatFullCoordinate(N0(), getExportOptions(RouteReadingsFragment.this).coordinateFormat, true).length());
                    maxFieldLength[5] = Math.max(2, point.formatGy(N0(), getExportOptions(RouteReadingsFragment.this).coordinateFormat, true).length());
                    maxFieldLength[6] = Math.max(2, point.formatGz(N0(), getExportOptions(RouteReadingsFragment.this).coordinateFormat, true).length());
                    maxFieldLength[7] = Math.max(getText(R.string.height).length(), point.formatHeight(N0(), getExportOptions(RouteReadingsFragment.this).distanceUnit, true).length());
                    maxFieldLength[8] = Math.max(getText(R.string.hdop_sc).length(), String.format(Locale.US, "%.1f", readings.get(0).getHdop()).length());
                    maxFieldLength[9] = Math.max(getText(R.string.vdop_sc).length(), String.format(Locale.US, "%.1f", readings.get(0).getVdop()).length());
                    maxFieldLength[10] = Math.max(getText(R.string.haccuracy).length(), MapUtils.formatDistance(N0(), getExportOptions(RouteReadingsFragment.this).distanceUnit, readings.get(0).getHaccuracy(), 2, true).length());
                    maxFieldLength[11] = Math.max(getText(R.string.vaccuracy).length(), MapUtils.formatDistance(N0(), getExportOptions(RouteReadingsFragment.this).distanceUnit, readings.get(0).getVaccuracy(), 2, true).length());
                    // "%Ns" only pads, so a later value longer than the first reading's version
                    // widens its own cell rather than being cut.
                    maxFieldLength[12] = Math.max(getText(R.string.timestamp_sc).length(), sdf.format(readings.get(0).getTimestamp()).length());

                    ArrayList<RouteLeg> legs = getRoute(RouteReadingsFragment.this).getRouteLegs();

                    // Write all the separately collected legs, each with its own header
                    for (RouteLeg leg : legs) {
                        // Each leg is set off by a blank line and a "[id] name" title.
                        ExportWriter.writeTxtLine(bos, "");
                        ExportWriter.writeTxtLine(bos, " [" + leg.getLeg().getId() + "] " + leg.getLeg().getName());
                        // The group header starts with a space padded to the name column's width
                        // so its bars line up with the rows below. Each group spans three columns
                        // plus 2 for the two inner bars, for example widths 10, 11 and 6 give a
                        // span of 29.
                        ExportWriter.writeTxtLine(bos, " " + String.format("%-" + "" + maxFieldLength[0] + "s", " ")
                                + "|" + String.format("%-" + "" + (maxFieldLength[1] + maxFieldLength[2] + maxFieldLength[3] + 2) + "s", getText(R.string.cwgs84))
                                + "|" + String.format("%-" + "" + (maxFieldLength[4] + maxFieldLength[5] + maxFieldLength[6] + 2) + "s", MapUtils.getConstellationName(N0(), getExportOptions(RouteReadingsFragment.this).datum))
                                + "|"
                        );

                        // Dashed rules are built by zero-padding 0 to the column width and
                        // replacing every '0' with '-', so a width of 5 yields "-----".
                        ExportWriter.writeTxtLine(bos, "|"
                                + String.format("%0" + "" + maxFieldLength[0] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[1] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[2] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[3] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[4] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[5] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[6] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[7] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[8] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[9] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[10] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[11] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[12] + "d", 0).replace("0", "-")
                                + "|");

                        // Column labels are left-justified with "%-Ns", while the data rows below
                        // are right-justified with "%Ns".
                        ExportWriter.writeTxtLine(bos, "|" + String.format("%-" + "" + maxFieldLength[0] + "s", getText(R.string.point_sc))
                                + "|" + String.format("%-" + "" + maxFieldLength[1] + "s", getText(R.string.lat))
                                + "|" + String.format("%-" + "" + maxFieldLength[2] + "s", getText(R.string.lon))
                                + "|" + String.format("%-" + "" + maxFieldLength[3] + "s", getText(R.string.alt))
                                + "|" + String.format("%-" + "" + maxFieldLength[4] + "s", "E:")
                                + "|" + String.format("%-" + "" + maxFieldLength[5] + "s", "N:")
                                + "|" + String.format("%-" + "" + maxFieldLength[6] + "s", "Z:")
                                + "|" + String.format("%-" + "" + maxFieldLength[7] + "s", getText(R.string.height))
                                + "|" + String.format("%-" + "" + maxFieldLength[8] + "s", getText(R.string.hdop_sc))
                                + "|" + String.format("%-" + "" + maxFieldLength[9] + "s", getText(R.string.vdop_sc))
                                + "|" + String.format("%-" + "" + maxFieldLength[10] + "s", getText(R.string.haccuracy))
                                + "|" + String.format("%-" + "" + maxFieldLength[11] + "s", getText(R.string.vaccuracy))
                                + "|" + String.format("%-" + "" + maxFieldLength[12] + "s", getText(R.string.timestamp_sc))
                                + "|");

                        // The same dashed rule closes the header, so each table has a rule above
                        // and below its column labels.
                        ExportWriter.writeTxtLine(bos, "|"
                                + String.format("%0" + "" + maxFieldLength[0] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[1] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[2] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[3] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[4] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[5] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[6] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[7] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[8] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[9] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[10] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[11] + "d", 0).replace("0", "-")
                                + "|" + String.format("%0" + "" + maxFieldLength[12] + "d", 0).replace("0", "-")
                                + "|");
                        // Now write all points included into the current set
                        for (int j = 0; j < leg.getReadingCount(); j++) {
                            // Checked before every row; the file is closed and -2 returned,
                            // leaving a partly written table.
                            if (isImportPending(RouteReadingsFragment.this)) {
                                ExportWriter.close(bos);
                                return (-2);
                            }

                            // Rows are read by index, and the loop bound comes from
                            // getReadingCount(), so that count must not exceed the size of
                            // getReadings().
                            Reading reading = leg.getReadings().get(j);
                            // Unlike exportKml, rows are named by their 0-based index within the
                            // leg, so numbering restarts at 0 for each leg.
                            point.setGeodeticDefault(getExportOptions(RouteReadingsFragment.this).datum, String.valueOf(j), reading.getY(), reading.getX(), reading.getAltitude(), reading.getHeight());

                            // Cells follow the same order as the header: name, the three columns
                            // grouped under the cwgs84 label, E, N and Z, height, HDOP, VDOP, both
                            // accuracies and the timestamp with milliseconds.
                            ExportWriter.writeTxtLine(bos, "|" + String.format("%" + "" + maxFieldLength[0] + "s", point.getName())
                                    + "|" + String.format("%" + "" + maxFieldLength[1] + "s", point.formatPhiWithUnit(true))
                                    + "|" + String.format("%" + "" + maxFieldLength[2] + "s", point.formatLambdaWithUnit(true))
                                    + "|" + String.format("%" + "" + maxFieldLength[3] + "s", point.formatAlt(N0(), getExportOptions(RouteReadingsFragment.this).distanceUnit, true))
                                    + "|" + String.format("%" + "" + maxFieldLength[4] + "s", point.formatFullCoordinate(N0(), getExportOptions(RouteReadingsFragment.this).coordinateFormat, true))
                                    + "|" + String.format("%" + "" + maxFieldLength[5] + "s", point.formatGy(N0(), getExportOptions(RouteReadingsFragment.this).coordinateFormat, true))
                                    + "|" + String.format("%" + "" + maxFieldLength[6] + "s", point.formatGz(N0(), getExportOptions(RouteReadingsFragment.this).coordinateFormat, true))
                                    + "|" + String.format("%" + "" + maxFieldLength[7] + "s", point.formatHeight(N0(), getExportOptions(RouteReadingsFragment.this).distanceUnit, true))
                                    + "|" + String.format("%" + "" + maxFieldLength[8] + "s", String.format(Locale.US, "%.1f", reading.getHdop()))
                                    + "|" + String.format("%" + "" + maxFieldLength[9] + "s", String.format(Locale.US, "%.1f", reading.getVdop()))
                                    + "|" + String.format("%" + "" + maxFieldLength[10] + "s", MapUtils.formatDistance(N0(), getExportOptions(RouteReadingsFragment.this).distanceUnit, reading.getHaccuracy(), 2, true))
                                    + "|" + String.format("%" + "" + maxFieldLength[11] + "s", MapUtils.formatDistance(N0(), getExportOptions(RouteReadingsFragment.this).distanceUnit, reading.getVaccuracy(), 2, true))
                                    + "|" + String.format("%" + "" + maxFieldLength[12] + "s", sdf.format(reading.getTimestamp()))
                                    + "|");
                            // Counted once per written row, so the final value equals the number
                            // of rows written across all legs.
                            ++progress;
                            publishProgress(progress);
                        }
                    }
                }
                // Reached both after the tables and when the route has no readings, so the stream
                // is closed either way.
                ExportWriter.close(bos);
                return (0);
            } catch (IOException e) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment do_export_AT.exportTXT(): " + e.getMessage());
                closeQuietly(bos);
            }
            // Only the IOException path gets here; the stream has already been released by
            // closeQuietly.
            return (-1);
        }
    }

    /**
     * Extends the raw AsyncTask type, so its parameter, progress and result types are unchecked;
     * all its state is public fields set directly by other code.
     */
    public class RouteImportTask extends AsyncTask {
        public boolean skipHeader;
        public boolean readAltitude;
        public boolean readTimestamp;
        /**
         * importResult and errorMessage are plain fields with no synchronisation, so code on
         * another thread has no guarantee of seeing their latest values.
         */
        public int importResult;
        public String errorMessage;
        public boolean appendToLeg;
        public boolean createNewLeg;
        public int fileType;
        public int idColumn;
        public int xColumn;
        public int yColumn;
        public String fieldSeparator;
        public String decimalSeparator;
        public int zColumn;
        public int hdopColumn;
        public int vdopColumn;
        public int hAccuracyColumn;
        public int vAccuracyColumn;
        public double minLatitude;
        public double minLongitude;
        public double maxLatitude;
        public double maxLongitude;
        public int coordinateSystem;
        public String legName;
        public double originX;
        public double originY;
        public double originZ;
        public double rotation;
        public long legId;
        public ProgressBar progressBar;
        /**
         * A plain boolean separate from AsyncTask's own cancellation state; nothing shown here
         * reads it.
         */
        public boolean cancelled;
    }
}
