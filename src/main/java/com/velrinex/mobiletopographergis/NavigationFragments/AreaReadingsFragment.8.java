/*
 * Exports the readings of one area on a background AsyncTask, either as a zipped shapefile set or
 * as a fixed-width text table, and writes the result to a Uri the caller supplies. onPreExecute
 * shows the progress bar and sets its maximum to the reading count. doInBackground keeps the Uri
 * and returns whatever export returns. Each export loop publishes progress once per reading, and
 * onPostExecute passes the integer result and the Uri to handleExportResult. Both export paths
 * reuse one FullPoint, reset for each reading, and use the status codes 0 for success, -1 for a
 * caught exception and -2 for a cancel seen inside a loop.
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
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import unnamed.DbfField;
import unnamed.DbfWriter;
import unnamed.ExportWriter;
import unnamed.FullPoint;
import unnamed.MapUtils;
import unnamed.Reading;
import unnamed.SampleRecord;
import unnamed.UriResolver;

/**
 * Takes results from the point, GNSS readings, export type and import parameter dialogs through
 * the four listener interfaces it implements, and its nested task and runnable reach its state
 * through AreaReadingsFragment.this.
 */
public class AreaReadingsFragment extends Fragment implements GetPointWithAltitudeFragment.PointListener, CollectGnssReadingsFragment.ReadingsCallback, ExportFileTypeFragment.ExportListener, GetImportParametersFragment.ImportParametersListener {

    /**
     * Holds -1 until an area id is assigned.
     */
    public long areaId = -1;

    /**
     * Takes the target Uri as its parameter, publishes Integer progress counts and returns an
     * Integer status code.
     */
    public class ExportTask extends AsyncTask<Uri, Integer, Integer> {
        public String separator = ",";
        /**
         * Set only in onPreExecute when u1() is non-null, so it can stay null, which is why
         * updateExportProgress checks it.
         */
        public ProgressBar progressBarSM;
        /**
         * Stored on the worker thread so that finishExport, on the UI thread, can hand the same
         * Uri to handleExportResult.
         */
        public Uri fileUri;
        public int readingsProgress;

        @Override
        public void onPreExecute() {
            // When u1() returns null the whole progress setup is skipped and the export still
            // runs.
            if (u1() != null) {
                setProgressVisible(AreaReadingsFragment.this, true, 4);
                progressBarSM = u1().findViewById(R.id.area_readings_PBloadorsave);
                // The maximum equals the reading count because both loops publish a 1-based count,
                // so with 5 readings the last update is 5 and fills the bar.
                progressBarSM.setMax(getArea(AreaReadingsFragment.this).getReadingCount());
                progressBarSM.setProgress(0);
            }
            super.onPreExecute();
        }

        @Override
        public Integer doInBackground(Uri... params) {
            // Only the first Uri is kept here, although export receives the whole array.
            fileUri = params[0];
            return export(params);
        }

        /**
         * Runs from onPostExecute on the UI thread and hands the status code (0, -1 or -2) with
         * the stored Uri to handleExportResult.
         */
        public void finishExport(Integer result) {
            handleExportResult(AreaReadingsFragment.this, result, fileUri);
            super.onPostExecute(result);
        }

        /**
         * values[0] is the number of readings written so far.
         */
        public void updateExportProgress(Integer[] values) {
            if (progressBarSM != null) progressBarSM.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(Integer result) {
            finishExport(result);
        }

        @Override
        public void onProgressUpdate(Integer[] values) {
            updateExportProgress(values);
        }

        /**
         * Builds a DBF table with six attribute fields and one record per reading, saves it
         * through DbfWriter into the cache directory as .shp, .shx and .dbf files, zips those
         * three and copies the zip to the Uri. It returns 0 on success or for an empty area, -2 on
         * cancel and -1 for any exception.
         */
        public final int exportSHP(Uri ftUri) {
            try {
                //Analise the fulpoint. If it has zone, proceed to use all of them to determine the dominant one.
                // The dominant zone will be used to project all utm coordinates
                int zone = -1;
                // Returns before get(0) below, which needs at least one reading.
                if (getArea(AreaReadingsFragment.this).getReadingCount() == 0) return 0;
                // Seeded from the first reading so the datum can be tested for UTM conversion,
                // then reused and reset for every reading.
                FullPoint fp_p = new FullPoint(1, getSettings(AreaReadingsFragment.this).datum, "" + getArea(AreaReadingsFragment.this).getReadingCount(), getArea(AreaReadingsFragment.this).getReadings().get(0).getLatitude(), getArea(AreaReadingsFragment.this).getReadings().get(0).getLongitude(), getArea(AreaReadingsFragment.this).getReadings().get(0).getAltitude(), getArea(AreaReadingsFragment.this).getReadings().get(0).getHeight());
                // For datums without UTM conversion the zone stays -1 and is passed as such to
                // setGeodeticForced.
                if (fp_p.isUtmConverter()) {
                    int zsum = 0;
                    for (Reading r : getArea(AreaReadingsFragment.this).getReadings()) {
                        // Cancel is checked in the zone pass as well, so a long area can be
                        // stopped before any record is built.
                        if (isCancelRequested(AreaReadingsFragment.this)) return -2;
                        // Each call recomputes fp_p.zone for this reading, and that value feeds
                        // the sum.
                        fp_p.setGeodeticDefault(getSettings(AreaReadingsFragment.this).datum, "", r.getLatitude(), r.getLongitude(), r.getAltitude(), r.getHeight());
                        zsum += fp_p.zone;
                    }
                    // Averages the zone numbers of all readings, rounded to the nearest zone, and applies
                    // that one zone to every point. For example, zones 23, 23 and 24 sum to 70,
                    // and 70 / 3 rounds to 23.
                    zone = Math.round((float) zsum / getArea(AreaReadingsFragment.this).getReadingCount());
                }
                // In the UTM case hasZone is evaluated after the zone pass, so it reflects the
                // last reading; otherwise it reflects the first.
                String hz = fp_p.hasZone() ? "N" : "X";

                DbfWriter writer = new DbfWriter(11);

                // field types: 'C' character, 'N' numeric
                writer.addField(new DbfField("NAME", (byte) 'C', 254, 0));
                // The fields are added in the same order as the row values below, and the row must
                // keep that order: name, X, Y, Z, altitude, height.
                writer.addField(new DbfField("X", (byte) 'N', 14, 3));
                writer.addField(new DbfField("Y", (byte) 'N', 14, 3));
                writer.addField(new DbfField("Z", (byte) 'N', 14, 3));
                writer.addField(new DbfField("ALTITUDE", (byte) 'N', 9, 3));
                writer.addField(new DbfField("HEIGHT", (byte) 'N', 9, 3));
                int point_id;

                // One list is reused for every record and cleared before it is filled.
                List row = new ArrayList();
                for (point_id = 0; point_id < getArea(AreaReadingsFragment.this).getReadingCount(); point_id++) {

                    if (isCancelRequested(AreaReadingsFragment.this))
                        return -2;

                    Reading pr = getArea(AreaReadingsFragment.this).getReadings().get(point_id);
                    // Forces the averaged zone and the hz flag, so every point is projected into
                    // the same zone. Names are 1-based, so the first reading is named "1".
                    fp_p.setGeodeticForced(getSettings(AreaReadingsFragment.this).datum, "" + (point_id + 1), pr.getLatitude(), pr.getLongitude(), pr.getAltitude(), pr.getHeight(), zone, hz);

                    row.clear();
                    row.add(fp_p.getName() + "");
                    // Grid coordinates use the grid unit setting, while altitude and height below
                    // use the distance unit setting.
                    row.add(MapUtils.convertDistance(fp_p.getGx(), getSettings(AreaReadingsFragment.this).gridUnit));
                    row.add(MapUtils.convertDistance(fp_p.getGy(), getSettings(AreaReadingsFragment.this).gridUnit));
                    row.add(MapUtils.convertDistance(fp_p.getGz(), getSettings(AreaReadingsFragment.this).gridUnit));
                    row.add(MapUtils.convertDistance(fp_p.getAlt(), getSettings(AreaReadingsFragment.this).distanceUnit));
                    row.add(MapUtils.convertDistance(fp_p.getHeight(), getSettings(AreaReadingsFragment.this).distanceUnit));

                    // The record geometry takes lambda before phi, then height, with NaN as the
                    // fourth value.
                    writer.addRecord(row, new SampleRecord(11, fp_p.getLambda(), fp_p.getPhi(), fp_p.getHeight(), Double.NaN));

                    publishProgress(point_id + 1);

                }
                // Clearing the cache first leaves only this export's files under the base name
                // before they are zipped.
                MapUtils.deleteRecursive(new File(MyApplication.cacheDirectory));
                // The base name is the target file name without its extension, so a target named
                // site.zip produces site.shp, site.shx, site.dbf and site.zip in the cache
                // directory.
                String dbf_fname = MyApplication.cacheDirectory + File.separator + MapUtils.removeFileExtension(UriResolver.fromUri(N0(), ftUri).getFileName());
                // When no record was added, nothing is saved or written to the Uri, and the method
                // still returns 0.
                if (writer.records.entries.size() != 0) {
                    writer.save(dbf_fname);

                    ExportWriter.zipFiles(new String[]{dbf_fname + ".shp",dbf_fname + ".shx",dbf_fname + ".dbf"}, dbf_fname + ".zip");
                    // Both streams are closed by try-with-resources, and the zip is copied to the
                    // Uri in chunks of up to 1024 bytes.
                    try (OutputStream newFileOutputStream = N0().getContentResolver().openOutputStream(ftUri);
                         InputStream in = new FileInputStream(dbf_fname + ".zip")) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            newFileOutputStream.write(buf, 0, len);
                        }
                        in.close();
                        newFileOutputStream.flush();
                        newFileOutputStream.close();
                    }
                }
                // The cache is cleared again once the zip has been copied out.
                MapUtils.deleteRecursive(new File(MyApplication.cacheDirectory));//clear cache
            } catch (Exception ex) {
                // Any exception from projection, saving, zipping or copying ends the export with
                // -1.
                Log.e("MobileTopographerGIS", "AreaReadingsFragment do_export_AT.exportSHP(): " + ex.getMessage());
                return -1;
            }
            return 0;
        }

        /**
         * Writes a header and the area name, then, when readings exist, a pipe-delimited
         * fixed-width table with a group header, separator, column titles, separator and one row
         * per reading. It returns 0 on success, -2 on cancel and -1 on IOException; other
         * exception types are not caught.
         */
        public final int exportTxt(Uri ftUri) {

            // Declared outside the try so finally can close it. Each normal close sets it to null
            // so finally does not close it a second time.
            BufferedOutputStream writer = null;
            try {

                int c;

                writer = ExportWriter.openWriter(ftUri);

                ExportWriter.writeHeader(writer);
                ExportWriter.writeLine(writer, "");
                ExportWriter.writeLine(writer, q1(R.string.area_sc) + " " + getArea(AreaReadingsFragment.this).getMetadata().getName());
                ExportWriter.writeLine(writer, q1(R.string.readings) + "");
                ExportWriter.writeLine(writer, "");
                ExportWriter.writeLine(writer, "");
                // With no readings only the header lines are written and the method returns 0.
                if (getArea(AreaReadingsFragment.this).getReadingCount() != 0) {
                    // No Locale is passed, so month abbreviations follow the device default
                    // locale.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");

                    // Seeded from the first reading only, so column widths are measured from that
                    // reading and the titles.
                    FullPoint fp_sh = new FullPoint(1, getSettings(AreaReadingsFragment.this).datum, "" + getArea(AreaReadingsFragment.this).getReadingCount(), getArea(AreaReadingsFragment.this).getReadings().get(0).getLatitude(), getArea(AreaReadingsFragment.this).getReadings().get(0).getLongitude(), getArea(AreaReadingsFragment.this).getReadings().get(0).getAltitude(), getArea(AreaReadingsFragment.this).getReadings().get(0).getHeight());

                    //measure each column längth to make room for it
                    int[] colLengths = new int[]{0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 0, 0};//order must follow used sstring length return functions
                    // Each width is the larger of the title length and the first reading's
                    // formatted value, so a 5-character title over a 12-character value gives
                    // width 12.
                    colLengths[0] = Math.max(q1(R.string.point_sc).length(), fp_sh.getName().length());
                    colLengths[1] = Math.max(q1(R.string.lat).length(), fp_sh.formatPhiWithUnit(true).length());
                    colLengths[2] = Math.max(q1(R.string.lon).length(), fp_sh.formatLambdaWithUnit(true).length());
                    colLengths[3] = Math.max(q1(R.string.alt).length(), fp_sh.formatAlt(N0(), getSettings(AreaReadingsFragment.this).distanceUnit, true).length());
                    colLengths[4] = Math.max(colLengths[4], fp_sh.formatFullCoordinate(N0(),  getSettings(AreaReadingsFragment.this).gridUnit, true).length());
                    colLengths[5] = Math.max(colLengths[5], fp_sh.formatGy(N0(), getSettings(AreaReadingsFragment.this).gridUnit, true).length());
                    colLengths[6] = Math.max(colLengths[6], fp_sh.formatGz(N0(), getSettings(AreaReadingsFragment.this).gridUnit, true).length());
                    colLengths[7] = Math.max(q1(R.string.height).length(), fp_sh.formatHeight(N0(), getSettings(AreaReadingsFragment.this).distanceUnit, true).length());
                    // HDOP and VDOP use Locale.US with one decimal, so the decimal mark is always
                    // a dot, for example 0.9.
                    colLengths[8] = Math.max(q1(R.string.hdop_sc).length(), String.format(Locale.US, "%.1f", getArea(AreaReadingsFragment.this).getReadings().get(0).getHdop()).length());
                    colLengths[9] = Math.max(q1(R.string.vdop_sc).length(), String.format(Locale.US, "%.1f", getArea(AreaReadingsFragment.this).getReadings().get(0).getVdop()).length());
                    colLengths[10] = Math.max(q1(R.string.haccuracy).length(), MapUtils.formatDistance(N0(), getSettings(AreaReadingsFragment.this).distanceUnit, getArea(AreaReadingsFragment.this).getReadings().get(0).getHaccuracy(),2, true).length());
                    colLengths[11] = Math.max(q1(R.string.vaccuracy).length(), MapUtils.formatDistance(N0(), getSettings(AreaReadingsFragment.this).distanceUnit, getArea(AreaReadingsFragment.this).getReadings().get(0).getVaccuracy(),2, true).length());
                    colLengths[12] = Math.max(q1(R.string.timestamp_sc).length(), dateFormat.format(getArea(AreaReadingsFragment.this).getReadings().get(0).getTimestamp()).length());

                    //Descriptive columns
                    String ll_desc_col = " ";
                    // Starts with a space instead of a pipe so the group cells stay aligned with
                    // rows that start with a pipe. The first cell is blank over the point column,
                    // and each group title spans three columns plus 2 for the two inner pipes;
                    // widths 10, 11 and 8 give a span of 31.
                    ll_desc_col += String.format("%-" + colLengths[0] + "s", " ");
                    ll_desc_col += "|";
                    ll_desc_col += String.format("%-" + (colLengths[1] + colLengths[2] + colLengths[3] + 2) + "s", q1(R.string.cwgs84));
                    ll_desc_col += "|";
                    ll_desc_col += String.format("%-" + (colLengths[4] + colLengths[5] + colLengths[6] + 2) + "s", MapUtils.getConstellationName(N0(),getSettings(AreaReadingsFragment.this).datum));
                    ll_desc_col += "|";
                    ExportWriter.writeLine(writer, ll_desc_col);
                    //Separator line
                    String separator_line = "|" + String.format("%0" + colLengths[0] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[1] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[2] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[3] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[4] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[5] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[6] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[7] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[8] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[9] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[10] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[11] + "d", 0).replace("0", "-");
                    separator_line += "|" + String.format("%0" + colLengths[12] + "d", 0).replace("0", "-");
                    separator_line += "|";

                    ExportWriter.writeLine(writer, separator_line);

                    // Titles are left-justified, while data rows below are right-justified.
                    String data_desc_col = "|" + String.format("%-" + colLengths[0] + "s", q1(R.string.point_sc));
                    data_desc_col += "|" + String.format("%-" + colLengths[1] + "s", q1(R.string.lat));
                    data_desc_col += "|" + String.format("%-" + colLengths[2] + "s", q1(R.string.lon));
                    data_desc_col += "|" + String.format("%-" + colLengths[3] + "s", q1(R.string.alt));
                    data_desc_col += "|" + String.format("%-" + colLengths[4] + "s", "E:");
                    data_desc_col += "|" + String.format("%-" + colLengths[5] + "s", "N:");
                    data_desc_col += "|" + String.format("%-" + colLengths[6] + "s", "Z:");
                    data_desc_col += "|" + String.format("%-" + colLengths[7] + "s", q1(R.string.height));
                    data_desc_col += "|" + String.format("%-" + colLengths[8] + "s", q1(R.string.hdop_sc));
                    data_desc_col += "|" + String.format("%-" + colLengths[9] + "s", q1(R.string.vdop_sc));
                    data_desc_col += "|" + String.format("%-" + colLengths[10] + "s", q1(R.string.haccuracy));
                    data_desc_col += "|" + String.format("%-" + colLengths[11] + "s", q1(R.string.vaccuracy));
                    data_desc_col += "|" + String.format("%-" + colLengths[12] + "s", q1(R.string.timestamp_sc));
                    data_desc_col += "|";

                    ExportWriter.writeLine(writer, data_desc_col);

                    ExportWriter.writeLine(writer, separator_line);

                    for (c = 0; c < getArea(AreaReadingsFragment.this).getReadingCount(); c++) {
                        // Closes through ExportWriter and nulls the writer before returning -2, so
                        // finally skips it.
                        if (isCancelRequested(AreaReadingsFragment.this)) {
                            ExportWriter.closeWriter(writer);
                            writer = null;
                            return -2;
                        }

                        Reading r = getArea(AreaReadingsFragment.this).getReadings().get(c);

                        // Point names here come from String.valueOf(c) and so start at 0.
                        fp_sh.setGeodeticDefault(getSettings(AreaReadingsFragment.this).datum, String.valueOf(c), r.getLatitude(), r.getLongitude(), r.getAltitude(), r.getHeight());

                        //write each field
                        String line = "";
                        // Values are right-justified to the measured width, and %Ns pads but never
                        // truncates, so a longer value widens its row.
                        line += "|" + String.format("%" + colLengths[0] + "s", fp_sh.getName());
                        line += "|" + String.format("%" + colLengths[1] + "s", fp_sh.formatPhiWithUnit(true));
                        line += "|" + String.format("%" + colLengths[2] + "s", fp_sh.formatLambdaWithUnit(true));
                        line += "|" + String.format("%" + colLengths[3] + "s", fp_sh.formatAlt(N0(), getSettings(AreaReadingsFragment.this).distanceUnit, true));
                        line += "|" + String.format("%" + colLengths[4] + "s", fp_sh.formatFullCoordinate(N0(), getSettings(AreaReadingsFragment.this).gridUnit, true));
                        line += "|" + String.format("%" + colLengths[5] + "s", fp_sh.formatGy(N0(), getSettings(AreaReadingsFragment.this).gridUnit, true));
                        line += "|" + String.format("%" + colLengths[6] + "s", fp_sh.formatGz(N0(), getSettings(AreaReadingsFragment.this).gridUnit, true));
                        line += "|" + String.format("%" + colLengths[7] + "s", fp_sh.formatHeight(N0(), getSettings(AreaReadingsFragment.this).distanceUnit, true));
                        line += "|" + String.format("%" + colLengths[8] + "s", String.format(Locale.US, "%.1f", r.getHdop()));
                        line += "|" + String.format("%" + colLengths[9] + "s", String.format(Locale.US, "%.1f", r.getVdop()));
                        line += "|" + String.format("%" + colLengths[10] + "s", MapUtils.formatDistance(N0(), getSettings(AreaReadingsFragment.this).distanceUnit, r.getHaccuracy(), 2, true));
                        line += "|" + String.format("%" + colLengths[11] + "s", MapUtils.formatDistance(N0(), getSettings(AreaReadingsFragment.this).distanceUnit, r.getVaccuracy(), 2, true));
                        line += "|" + String.format("%" + colLengths[12] + "s", dateFormat.format(r.getTimestamp()));
                        line += "|";

                        ExportWriter.writeLine(writer, line);

                        // Publishes a 1-based count after each row, so the last value equals the
                        // reading count.
                        publishProgress(c + 1);
                    }
                }


                // Closing here and nulling the reference keeps finally from closing the stream
                // again.
                ExportWriter.closeWriter(writer);
                writer = null;

            } catch (IOException ex) {
                // An IOException from opening, writing or closing ends the export with -1, and
                // finally still closes a writer that is open.
                Log.e("MobileTopographerGIS", "AreaReadingsFragment do_export_AT.exportSHP(): " + ex.getMessage());
                return -1;
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Holds a visibility flag and an operation code so that setProgressVisible can be run later as
     * a Runnable, for example from the UI thread.
     */
    public class ProgressUpdater implements Runnable {
        public final boolean enable;
        public final int operation;

        public ProgressUpdater(boolean enable, int operation) {
            this.enable = enable;
            this.operation = operation;
        }

        @Override
        public void run() {
            // Passes the values captured at construction unchanged to setProgressVisible.
            setProgressVisible(AreaReadingsFragment.this, enable, operation);
        }
    }
}
