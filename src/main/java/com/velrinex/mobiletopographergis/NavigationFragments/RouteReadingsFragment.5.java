/*
 * Inflates the route readings layout and runs background tasks that write the fragment's loaded
 * route, leg by leg and reading by reading, to a content URI. FillPointsTask writes a plain
 * comma-separated dump, and ExportTask picks a format writer from a numeric type. Both tasks read
 * the fragment's shared route and appSettings fields, and call isImportPending between readings so
 * that a pending request stops the write with -2. They report progress as a running count of
 * readings written, and return 0 on success or -1 on failure.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import unnamed.AppSettings;
import unnamed.DataSourceCommon;
import unnamed.ExportWriter;
import unnamed.FullPoint;
import unnamed.MapUtils;
import unnamed.Reading;
import unnamed.RouteDetails;
import unnamed.RouteLeg;
import unnamed.UriResolver;
import unnamed.Route;

public class RouteReadingsFragment extends Fragment implements SelectRecordFragment.RecordSelectionListener,
        GetPointWithAltitudeFragment.PointListener, AddLegFragment.LegAddedListener, CollectGnssReadingsFragment.ReadingsCallback,
        ExportFileTypeFragment.ExportListener, GetImportParametersFragment.ImportParametersListener
{

    /**
     * Callback contract for a route chosen by its id and for a back request; nothing in this class
     * calls it.
     */
    public interface ProgressListener {
        void onRouteSelected(long routeId);

        void onBackRequested();
    }

    /**
     * Taken from the JVM system property, so FillPointsTask lines end with whatever separator the
     * runtime reports rather than a fixed "\r\n".
     */
    public static final String lineSeparator = System.getProperty("line.separator");
    public AppSettings appSettings;
    public RouteDetails route;

    public long routeId = -1;

    public boolean pendingRequestForData = false;

    //Export parameters---------------------------
    public Uri exportUri;
    /**
     * Computed once, when the fragment instance is constructed; %<t reuses the same Calendar
     * argument, so the result is year-month-day with month and day zero-padded to two digits,
     * followed by "R.pts".
     */
    public String defaultFileName = String.format("%1$tY-%<tm-%<td", Calendar.getInstance()) + "R.pts";
    //--------------------------------------------

    public final void updateFromRoute() {
        // Needs route to be non-null; only its modified flag is passed on.
        showClearConfirmation(route.isModified());
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.route_readings, container, false);
    }

    @Override
    public void Y1() {
        super.Y1();
    }

    @Override
    public void h2() {
        super.h2();
    }

    @Override
    public void o2() {
        super.o2();
    }

    @Override
    public void p2() {
        super.p2();
    }

    /**
     * Writes every leg and reading of the route as text lines; the Integer progress value is the
     * cumulative reading count, and the result is 0, -1 or -2. The stream fields are set in
     * doInBackground and closed in onPostExecute, so each instance serves a single run, as
     * AsyncTask allows only one execute per instance.
     */
    public class FillPointsTask extends AsyncTask <Uri,Integer,Integer> {

        public ArrayList createdFiles;
        public Uri targetUri;
        public OutputStream outputStream;
        public BufferedOutputStream bufferedStream;
        public ProgressBar progressBar;

        public FillPointsTask() {
            // Handed to DataSourceCommon.applyFileOperations on every abort and exception path of
            // doInBackground.
            createdFiles = new ArrayList<String>();
        }


        @Override
        public Integer doInBackground(Uri... myUri) {
            // Only the first URI passed to execute is used.
            targetUri = myUri[0];
            // get outputStream
            // get bufferedStream
            try {
                // The content resolver opens the target for writing; if it cannot, the method
                // returns -1 before any stream exists.
                outputStream = MyApplication.getAppContext().getContentResolver().openOutputStream(targetUri);
                bufferedStream = new BufferedOutputStream(outputStream);
            } catch (FileNotFoundException fne) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment.do_fillpts_AT.doInBackground(): " + fne.getMessage());
                return (-1);
            }

            try {
                //Export routes
                RouteLeg currentLeg;
                Reading currentLegReading;
                int readingsDone = 0;
                // Checked before the first leg, so a request already pending at start writes
                // nothing and returns -2.
                if (isImportPending(RouteReadingsFragment.this)) {
                    // Remember to clean up files with partial unfinished data.
                    DataSourceCommon.applyFileOperations(this.createdFiles);
                    return (-2);
                }
                // Each leg yields one line "1, id, name, description", followed by one "2, ..."
                // line per reading of that leg, so a reader can group readings under the most
                // recent leg line.
                for (int i = 0; i < RouteReadingsFragment.this.route.getLegCount(); i++) {
                    currentLeg = route.getLegs().get(i);
                    if (isImportPending(RouteReadingsFragment.this)) {
                        // Remember to clean up files with partial unfinished data.
                        DataSourceCommon.applyFileOperations(this.createdFiles);
                        return (-2);
                    }
                    //Write Route Line
                    bufferedStream.write("1, ".getBytes());
                    bufferedStream.write((currentLeg.getInfo().getId() + ", ").getBytes());
                    bufferedStream.write((currentLeg.getInfo().getName() + ", ").getBytes());
                    bufferedStream.write((currentLeg.getInfo().getDescription() + lineSeparator).getBytes());
                    // Flushing after each line pushes completed lines to the output stream, so a
                    // later abort leaves only whole lines behind.
                    bufferedStream.flush();
                    //Write Readings Lines
                    for (int j = 0; j < currentLeg.getReadingCount(); j++) {
                        currentLegReading = currentLeg.getReadings().get(j);
                        // Checked before every reading, so an abort happens mid-leg, at most one
                        // reading after the request appears.
                        if (isImportPending(RouteReadingsFragment.this)) {
                            // Remember to clean up files with partial unfinished data.
                            DataSourceCommon.applyFileOperations(this.createdFiles);
                            return (-2);
                        }
                        // Field order is id, latitude, longitude, altitude, ellipsoidal height,
                        // horizontal and vertical accuracy, HDOP, VDOP, then timestamp. Locale.US
                        // forces a dot as the decimal mark, so commas only ever separate fields; a
                        // latitude of 12.5 is written as 12.50000000.
                        bufferedStream.write("2, ".getBytes());
                        bufferedStream.write((currentLegReading.getId() + ", ").getBytes());
                        bufferedStream.write((String.format(Locale.US, "%.8f", currentLegReading.getLatitude()) + ", ").getBytes());
                        bufferedStream.write((String.format(Locale.US, "%.8f", currentLegReading.getLongitude()) + ", ").getBytes());
                        bufferedStream.write((String.format(Locale.US, "%.2f", currentLegReading.getAltitude()) + ", ").getBytes());
                        bufferedStream.write((String.format(Locale.US, "%.2f", currentLegReading.getEllipsoidalHeight()) + ", ").getBytes());
                        bufferedStream.write((String.format(Locale.US, "%.1f", currentLegReading.getHaccuracy()) + ", ").getBytes());
                        bufferedStream.write((String.format(Locale.US, "%.1f", currentLegReading.getVaccuracy()) + ", ").getBytes());
                        bufferedStream.write((String.format(Locale.US, "%.1f", currentLegReading.getHdop()) + ", ").getBytes());
                        bufferedStream.write((String.format(Locale.US, "%.1f", currentLegReading.getVdop()) + ", ").getBytes());
                        bufferedStream.write((currentLegReading.getTimestamp() + lineSeparator).getBytes());
                        bufferedStream.flush();
                        // The counter runs across all legs, not per leg, so it is compared against
                        // the maximum that onPreExecute sets from route.getReadingCount().
                        publishProgress(++readingsDone);
                    }
                }
            } catch (Exception e) {
                // Any exception, including an IOException from a write, lands here and yields -1
                // after the same cleanup call as the abort paths.
                Log.e("TAG", "RouteReadingsFragment.do_fillpts_AT.doInBackground(): " + e.getMessage());
                // Remember to clean up files with partial unfinished data.
                DataSourceCommon.applyFileOperations(this.createdFiles);
                return (-1);
            }
            return 0;
        }

        @Override
        public void onPostExecute(Integer result) {
            // Runs on the UI thread. The buffered stream is closed first so its remaining bytes
            // are flushed into outputStream before that stream is closed; if either close throws,
            // the result is reported as -1 in place of the background result.
            try {
                bufferedStream.close();
                outputStream.close();
                  onSaveListResult(result, targetUri);
            } catch (Exception e) {
                Log.e("TAG", "RouteReadingsFragment.do_fillpts_AT.onPostExecute():  " + e.getMessage());
                  onSaveListResult(-1, targetUri);
            }

            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            // getView() is null once the fragment's view is gone; progressBar then stays null,
            // which onProgressUpdate checks before using it.
            if (getView() != null) {
                setLoadOrSaveProgress(true, 2);
                progressBar = getView().findViewById(R.id.route_readings_PBloadorsave);
                // The bar's range is the route's total reading count, matching the cumulative
                // values published from doInBackground.
                progressBar.setMax(route.getReadingCount());
                progressBar.setProgress(0);
            }
            super.onPreExecute();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (progressBar != null) progressBar.setProgress(values[0]);
            super.onProgressUpdate(values);
        }
    }

    /**
     * Exports the route in the format chosen by exportType, using separator between columns;
     * progress is one counter shared by all the format methods of a run.
     */
    public class ExportTask extends AsyncTask <Uri,Integer,Integer> {
        public int exportType;
        public Uri outputUri;
        public Route callback;
        public ProgressBar progressBar;
        public int progress = 0;
        public int separatorType;

        public String separator = ",";

        public ExportTask(int type, int sepType, Route callback) {
            exportType = type;
            separatorType = sepType;
            // The separator code maps as follows: 1 gives ";", 2 gives a tab, and every other
            // value, including 0 and negatives, gives ",".
            switch (separatorType) {
                case 1:
                    separator = ";";
                    break;
                case 2:
                    separator = "\t";
                    break;
                default:
                    separator = ",";
                    break;
            }
            this.callback = callback;
        }

        @Override
        public Integer doInBackground(Uri... myUri) {
            outputUri = myUri[0];
            // A null URI fails with -1 before any output is opened.
            if (outputUri == null) return -1;
            // Type codes run 1 to 6 for TXT, CSV, KML, GPX, DXF and SHP in that order; any other
            // code returns -1 without writing.
            switch (exportType) {
                case 1:
                    return exportTxt(outputUri);
                case 2:
                    return exportCsv(outputUri);
                case 3:
                    return exportKml(outputUri);
                case 4:
                    return exportGpx(outputUri);
                case 5:
                    return exportDxf(outputUri);
                case 6:
                    return exportShp(outputUri);
                default:
                    return -1;
            }
        }

        /**
         * Writes the title rows, then a column header, then each leg's title row and reading rows.
         * Every row holds thirteen columns: twelve separators, with title rows padded by empty
         * cells, so spreadsheet columns line up.
         */
        public final int exportCsv(Uri outputUri) {
            BufferedOutputStream bos = null;
            try {
                bos = ExportWriter.open(outputUri);

                ExportWriter.writeLine(bos,
                        N0().getString(R.string.genby) + " " +
                                N0().getString(R.string.app_name) +
                                " " + N0().getString(R.string.copyright,
                                "" + Calendar.getInstance().get(Calendar.YEAR)) +
                                separator + separator + separator + separator +
                                separator + separator + separator + separator + separator +
                                separator + separator + separator);

                ExportWriter.writeLine(bos,
                        q1(R.string.route_sc) + " " + route.getSummary().getName() +
                                separator + separator + separator + separator +
                                separator + separator + separator + separator +
                                separator + separator + separator + separator);

                ExportWriter.writeLine(bos, q1(R.string.readings) +
                        separator + separator + separator + separator +
                        separator + separator + separator + separator +
                        separator + separator + separator + separator);

                // An empty route produces only the three title rows, with no column header and no
                // readings.
                if (route.getReadingCount() != 0) {

                    // One FullPoint is built from the first reading and then reused; each
                    // setGeodeticDefault call below overwrites its name and coordinates.
                    FullPoint tempPoint = new FullPoint(1, appSettings.coordinateSystem, route.getReadingCount() + "",
                            route.getAllReadings().get(0).getLatitude(), route.getAllReadings().get(0).getLongitude(),
                            route.getAllReadings().get(0).getAltitude(), route.getAllReadings().get(0).getEllipsoidalHeight());

                    ExportWriter.writeLine(bos,
                            q1(R.string.point_sc) + separator +
                                    q1(R.string.lat) + separator +
                                    q1(R.string.lon) + separator +
                                    q1(R.string.alt) + separator +
                                    "E:" + separator + "N:" + separator + "Z:" + separator +
                                    q1(R.string.height) + separator +
                                    q1(R.string.hdop_sc) + separator +
                                    q1(R.string.vdop_sc) + separator +
                                    q1(R.string.haccuracy) + separator +
                                    q1(R.string.vaccuracy) + separator +
                                    q1(R.string.timestamp_sc));

                    for (RouteLeg leg : route.getLegs()) {

                        ExportWriter.writeLine(bos,
                                q1(R.string.readings) + " - [" + leg.getInfo().getId() + "] " + leg.getInfo().getName() +
                                        separator + separator + separator + separator +
                                        separator + separator + separator + separator +
                                        separator + separator + separator + separator);

                        // The pending check runs before every row; on abort the stream is closed
                        // through ExportWriter and -2 is returned, leaving a partial file.
                        for (int i = 0; i < leg.getReadingCount(); i++) {
                            if (isImportPending(RouteReadingsFragment.this)) {
                                ExportWriter.close(bos);
                                return -2;
                            }

                            final Reading currentReading = leg.getReadings().get(i);

                            // The point name is the index within the leg, so numbering restarts at
                            // 0 for each leg: the third reading of any leg is named "2".
                            tempPoint.setGeodeticDefault(appSettings.coordinateSystem, String.valueOf(i),
                                    currentReading.getLatitude(),
                                    currentReading.getLongitude(),
                                    currentReading.getAltitude(),
                                    currentReading.getEllipsoidalHeight());

                            // Coordinates, altitude and height are formatted in the units chosen
                            // in appSettings, while HDOP and VDOP are fixed to one decimal with a
                            // dot, whatever the device locale.
                            ExportWriter.writeLine(bos,
                                    tempPoint.getName() + separator +
                                            tempPoint.formatPhiWithUnit(false) + separator +
                                            tempPoint.formatLambdaWithUnit(false) + separator +
                                            tempPoint.formatAlt(N0(), appSettings.distanceUnit, false) + separator +
                                            tempPoint.formatFullCoordinate(N0(), appSettings.coordinateUnit, false) + separator +
                                            tempPoint.formatGy(N0(), appSettings.coordinateUnit, false) + separator +
                                            tempPoint.formatGz(N0(), appSettings.coordinateUnit, false) + separator +
                                            tempPoint.formatHeight(N0(), appSettings.distanceUnit, false) + separator +
                                            String.format(Locale.US, "%.1f", currentReading.getHdop()) + separator +
                                            String.format(Locale.US, "%.1f", currentReading.getVdop()) + separator +
                                            MapUtils.formatDistance(N0(), appSettings.distanceUnit, currentReading.getHaccuracy(), 2, false) + separator +
                                            MapUtils.formatDistance(N0(), appSettings.distanceUnit, currentReading.getVaccuracy(), 2, false) + separator +
                                            currentReading.getTimestamp());
                            // Published after each row is written, so the last published value
                            // equals the number of rows written.
                            publishProgress(++progress);
                        }
                    }
                }
                ExportWriter.close(bos);
            } catch (IOException e) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment do_export_AT.exportCSV(): " + e.getMessage());
                // bos is null when ExportWriter.open itself failed, so only an opened stream is
                // closed here; a failure while closing is ignored and -1 is still returned.
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException ignored) {
                    }
                }
                return (-1);
            }
            return 0;
        }

        /**
         * Writes the whole route as one GPX track named "[id] name - readings", with one track
         * segment per leg and one track point per reading. The point name is the reading's
         * timestamp as text.
         */
        public final int exportGpx(Uri outputUri) {

            try {
                BufferedOutputStream bos = ExportWriter.open(outputUri);

                // get the file name from the URI
                String fileName = UriResolver.resolve(N0(), outputUri).getDisplayName();
                ExportWriter.writeGpxStart(bos, fileName);

                // a route is a track in the terminology of gpx
                ExportWriter.writeTrackName(bos, "[" + route.getSummary().getId() + "] " +
                        route.getSummary().getName() + " - " + q1(R.string.readings));

                for (RouteLeg leg : route.getLegs()) {

                    // A leg without readings still gets an empty begin/end segment pair.
                    ExportWriter.beginTrackSegment(bos);

                    for (Reading reading : leg.getReadings()) {
                        if (isImportPending(RouteReadingsFragment.this)) {
                            ExportWriter.close(bos);
                            return -2;
                        }

                        ExportWriter.writeTrackPoint(bos,
                                String.valueOf(reading.getTimestamp()),
                                reading.getLatitude(),
                                reading.getLongitude(),
                                reading.getAltitude(),
                                reading.getEllipsoidalHeight(),
                                reading.getHdop(),
                                reading.getVdop());
                        publishProgress(++progress);
                    }

                    // Segment, track and document must be closed in this order so the nested
                    // elements end in the reverse of the order they were opened.
                    ExportWriter.endTrackSegment(bos);
                }

                ExportWriter.endTrack(bos);

                ExportWriter.endGpx(bos);
                ExportWriter.close(bos);
            } catch (IOException e) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment do_export_AT.exportGPX(): " + e.getMessage());
                return (-1);
            }
            return 0;
        }

        /**
         * Picks one UTM zone and hemisphere letter for the whole route, then passes them to
         * setGeodeticForced for every reading. The file is written as a header section, a layer
         * table, an entity section and an end marker, in that order.
         */
        public final int exportDxf(Uri outputUri) {

            try {
                BufferedOutputStream bos = ExportWriter.open(outputUri);

                // These defaults stay in place when the route has no readings; utmZone also stays
                // -1 when the coordinate system is not a UTM converter.
                int utmZone = -1;
                String utmNorth = "X";
                FullPoint tempPoint = new FullPoint();
                if (route.getReadingCount() != 0) {
                    final Reading reading = route.getAllReadings().get(0);
                    tempPoint.setGeodeticDefault(appSettings.coordinateSystem, "",
                            reading.getLatitude(), reading.getLongitude(),
                            reading.getAltitude(), reading.getEllipsoidalHeight());

                    if (tempPoint.isUtmConverter()) {
                        int sum = 0;
                        // This loop revisits the first reading as well, so sum covers every
                        // reading once, matching the divisor below.
                        for (Reading synPoint : route.getAllReadings()) {
                            if (isImportPending(RouteReadingsFragment.this)) {
                                ExportWriter.close(bos);
                                return -2;
                            }

                            tempPoint.setGeodeticDefault(appSettings.coordinateSystem, "",
                                    synPoint.getLatitude(), synPoint.getLongitude(), synPoint.getAltitude(), synPoint.getEllipsoidalHeight());
                            sum += tempPoint.zone;
                        }
                        // The mean zone is rounded to the nearest zone: zones 33, 33 and 34 sum
                        // to 100, and 100 / 3 rounds to 33. It is only reached when there is at
                        // least one reading, so the divisor is never zero.
                        utmZone = Math.round((float) sum / route.getReadingCount());
                    }
                    // The hemisphere letter comes from the latitude of the first reading.
                    if (tempPoint.hasZone()) {
                        // tempPoint holds the last reading here if the zone loop ran, or the first
                        // one otherwise. A latitude of exactly 0 counts as north.
                        utmNorth = reading.getLatitude() < 0 ? "S" : "N";
                    } else utmNorth = "X";
                }

                ExportWriter.beginSection(bos);
                ExportWriter.writeHeader(bos);
                ExportWriter.endSection(bos);

                // The layer table lists the default layer "0" plus two layers per leg; the
                // entities below must use exactly these names.
                ExportWriter.beginSection(bos);
                ExportWriter.beginTable(bos);
                ExportWriter.writeTableName(bos, "LAYER");
                ExportWriter.writeLayer(bos, "0", "0", "7", "CONTINUOUS");

                for (int i = 0; i < route.getLegCount(); i++) {
                    // Layers are named by leg index, not leg id, so leg 0 gets LEG_0_READINGS for
                    // points and LEG_0_READING_LABELS for labels.
                    ExportWriter.writeLayer(bos, "LEG_" + i + "_READINGS", "0", "2",
                            "CONTINUOUS");
                    ExportWriter.writeLayer(bos, "LEG_" + i + "_READING_LABELS", "0", "3",
                            "CONTINUOUS");
                }

                ExportWriter.endTable(bos);
                ExportWriter.endSection(bos);

                ExportWriter.beginSection(bos);
                ExportWriter.beginEntities(bos);
                for (int i = 0; i < route.getLegCount(); i++) {
                    RouteLeg currentLeg = route.getLegs().get(i);

                    for (int j = 0; j < currentLeg.getReadingCount(); j++) {
                        if (isImportPending(RouteReadingsFragment.this)) {
                            ExportWriter.close(bos);
                            return -2;
                        }

                        final Reading reading = currentLeg.getReadings().get(j);
                        // Each point is named by its timestamp and projected with the route-wide
                        // zone and hemisphere, not with its own.
                        tempPoint.setGeodeticForced(appSettings.coordinateSystem, String.valueOf(reading.getTimestamp()),
                                reading.getLatitude(), reading.getLongitude(), reading.getAltitude(),
                                reading.getEllipsoidalHeight(), utmZone, utmNorth);
                        // Each point goes on its leg's points layer, and its label goes on the
                        // matching labels layer.
                        ExportWriter.writePoint(bos, tempPoint, "LEG_" + i + "_READINGS", appSettings, true, "LEG_" + i + "_READING_LABELS");
                        publishProgress(++progress);
                    }
                }
                ExportWriter.endSection(bos);

                // The end-of-file marker follows the closed entity section; an abort before this
                // point returns -2 and leaves a file without it.
                ExportWriter.writeEndOfFile(bos);

                ExportWriter.close(bos);
            } catch (IOException e) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment do_export_AT.exportDXF(): " + e.getMessage());
                return (-1);
            }
            return 0;
        }
    }
}
