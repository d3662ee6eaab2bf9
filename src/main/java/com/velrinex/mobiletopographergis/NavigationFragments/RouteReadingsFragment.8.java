/*
 * Imports route readings in a background task owned by a fragment. parseFile reads a delimited
 * text file from a content URI, takes column indexes and zone and hemisphere settings from
 * m_bundle, checks each column's FieldDescriptor type, and turns each row into a Reading by
 * passing it through a FullPoint configured from the fragment's export options. parseEntities
 * walks a stream of DXF code/value pairs with a small state machine, filling the caller's lists of
 * points, lines and polylines and publishing the running byte position as progress. Progress
 * updates go to an optional ProgressBar, and onPostExecute hands the status, m_layerIndex, the
 * readings and m_filePath to onImportFinished.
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
import unnamed.FieldDescriptor;
import unnamed.DxfEntry;
import unnamed.FullPoint;
import unnamed.DxfLineEntity;
import unnamed.DxfPoint;
import unnamed.DxfPolylineEntity;
import unnamed.DxfUtils;
import unnamed.Reading;

/**
 * Fragment that serves as the listener for the record, point, leg, GNSS-readings, export and
 * import-parameter dialogs. Its inner import task reaches back to it through
 * RouteReadingsFragment.this for export options, the pending-import check and the finish callback.
 */
public class RouteReadingsFragment extends Fragment
        implements SelectRecordFragment.RecordSelectionListener, GetPointWithAltitudeFragment.PointListener,
                   AddLegFragment.LegAddedListener, CollectGnssReadingsFragment.ReadingsCallback,
                   ExportFileTypeFragment.ExportListener, GetImportParametersFragment.ImportParametersListener
{
    public long    m_routeId = -1L;
    public boolean m_pendingRequestForData = false;

    /**
     * Raw AsyncTask. onPostExecute casts its result to Integer and onProgressUpdate casts its
     * first progress value to Integer, so the status codes and progress values produced by the
     * parsing must be Integer objects.
     */
    public class RouteImportTask extends AsyncTask
    {
        /**
         * Column indexes into each split row, read from m_bundle at the start of parseFile. The
         * value -99 means the bundle had no entry for that key.
         */
        public int                 m_latitudeColumn;
        public int                 m_longitudeColumn;
        public int                 m_altitudeColumn;
        public int                 m_heightColumn;
        /**
         * Zone setting from the bundle key "zone". "Z" followed by a number gives a fixed zone,
         * and any other first character followed by a number names the column that holds the zone.
         */
        public String              m_prefix;
        /**
         * Hemisphere setting from the bundle key "NS". A leading "N" or "S" is fixed, and any
         * other first character followed by a number names the column to read.
         */
        public String              m_hemisphereText;
        public int                 m_haccuracyColumn;
        public int                 m_vaccuracyColumn;
        public int                 m_hdopColumn;
        public int                 m_vdopColumn;
        public int                 m_timestampColumn;
        /**
         * Values parsed from the current row. Each one is overwritten for every row, and optional
         * ones become NaN, or 0L for the timestamp, when their column is not configured.
         */
        public double              m_latitude;
        public double              m_longitude;
        public double              m_altitude;
        public double              m_height;
        public int                 m_zoneNumber;
        public String              m_hemisphere;
        public double              m_haccuracy;
        public double              m_vaccuracy;
        public double              m_hdop;
        public double              m_vdop;
        public long                m_timestamp;
        /**
         * May be null, in which case showProgress only forwards to the superclass.
         */
        public ProgressBar         m_progressBar;
        /**
         * Taken from the bundle key "wgs84" and true by default. When true, latitude is passed
         * first, r0 becomes 1 and a column-read hemisphere is always replaced by "NA".
         */
        public boolean             m_hasHeader3;
        public boolean             m_hasLatitude;
        public boolean             m_hasLongitude;
        public boolean             m_hasAltitude;
        public boolean             m_hasHeight;
        public boolean             m_hasZone;
        public boolean             m_hasHemisphere;
        public boolean             m_hasHaccuracy;
        public boolean             m_hasVaccuracy;
        public boolean             m_hasHdop;
        public boolean             m_hasVdop;
        public boolean             m_hasTimestamp;
        public boolean             m_hasSpeed;
        public boolean             m_hasBearing;
        /**
         * deliverResult passes this value to onImportFinished unchanged.
         */
        public int                 m_layerIndex = 1;
        /**
         * Passed to String.split, which reads it as a regular expression, so a separator such as
         * "|" or "." does not match literally.
         */
        public String              m_separator = ",";
        /**
         * When true, one line is read and discarded before any rows are parsed.
         */
        public boolean             m_hasHeader2 = false;
        /**
         * Counts the rows turned into readings. Each row's new count is published as progress, so
         * the first row reports 1.
         */
        public int                 m_layerIndex2 = 0;
        /**
         * Collects one Reading per parsed row, in file order.
         */
        public ArrayList           m_readings = new ArrayList<>();
        /**
         * FieldDescriptor per file column. The index of each configured column is used to look up
         * its type here before that column's text in the row is parsed.
         */
        public ArrayList           m_columns;
        public Bundle              m_bundle;
        public String              m_filePath;

        /**
         * Returns 0 after the last line has been read, -2 when isImportPending returns true
         * (checked before the first row and before each row), and -1 when a required column is
         * missing, a column type is not 'N', or any exception occurs. Readings added before a
         * failure stay in m_readings.
         */
        public final int parseFile(Uri shpURI){
            int     r0, r, tuples;
            String  wLine;
            String[] lines;

            // getInt returns -99 for a missing key, and each m_has flag records whether that
            // column was configured.
            m_hasHeader3 = m_bundle.getBoolean("wgs84", true);
            m_latitudeColumn = m_bundle.getInt("latitude", -99);
            m_hasLatitude = m_latitudeColumn != -99;
            m_longitudeColumn = m_bundle.getInt("longitude", -99);
            m_hasLongitude = m_longitudeColumn != -99;
            m_altitudeColumn = m_bundle.getInt("altitude", -99);
            m_hasAltitude = m_altitudeColumn != -99;
            m_heightColumn = m_bundle.getInt("height", -99);
            m_hasHeight = m_heightColumn != -99;
            // getString returns null for a missing key, so a missing zone or hemisphere setting
            // turns its flag off.
            m_prefix = m_bundle.getString("zone", null);
            m_hasZone = m_prefix != null;
            m_hemisphereText = m_bundle.getString("NS", null);
            m_hasHemisphere = m_hemisphereText != null;
            m_haccuracyColumn = m_bundle.getInt("haccuracy", -99);
            m_hasHaccuracy = m_haccuracyColumn != -99;
            m_vaccuracyColumn = m_bundle.getInt("vaccuracy", -99);
            m_hasVaccuracy = m_vaccuracyColumn != -99;
            m_hdopColumn = m_bundle.getInt("hdop", -99);
            m_hasHdop = m_hdopColumn != -99;
            m_vdopColumn = m_bundle.getInt("vdop", -99);
            m_hasVdop = m_vdopColumn != -99;
            m_timestampColumn = m_bundle.getInt("timestamp", -99);
            m_hasTimestamp = m_timestampColumn != -99;

            new ArrayList<>();

            // A single FullPoint is reused for every row. It is configured once here with the
            // export coordinate system before any rows are converted.
            FullPoint fp = new FullPoint();
            fp.updateConversion(getExportOptions(RouteReadingsFragment.this).coordinateSystem);
            InputStream inputStream = null;
            try
            {
            // The URI is opened through the application context's content resolver, so both
            // content and file URIs can be read. The finally block closes this stream on every
            // exit.
            inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(shpURI);
            InputStreamReader streamReader = new InputStreamReader(inputStream);
            BufferedReader wtr = new BufferedReader(streamReader);
            // Skips a header line so that it is not parsed as the first data row.
            if (m_hasHeader2)
                wtr.readLine();

            if (isImportPending(RouteReadingsFragment.this)) {
                wtr.close();
                streamReader.close();
                inputStream.close();
                return -2;
            }

            // Sized from the column list, but replaced by the array that split returns for each
            // row.
            lines = new String[m_columns.size()];
            tuples = 0;
            // Reads one line per pass and stops only by returning: 0 at end of file, -2 when an
            // import is pending, or -1 on bad data.
            while (true) {
                wLine = wtr.readLine();
                if (wLine == null) {
                    wtr.close();
                    streamReader.close();
                    inputStream.close();
                    return 0;
                }
                if (isImportPending(RouteReadingsFragment.this)) {
                    wtr.close();
                    streamReader.close();
                    inputStream.close();
                    return -2;
                }
                // tuples counts the data lines read so far. It appears in log messages and also
                // becomes the point name.
                tuples++;
                // String.split drops trailing empty fields, so a row such as "1,2,," yields two
                // entries. Indexing a configured column past the end then throws, which the catch
                // turns into -1.
                lines = wLine.split(m_separator);

              // Latitude and longitude are required. A missing index or a column whose type is not
              // 'N' aborts the whole import with -1 on the first row.
              if (m_latitudeColumn == -99) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + tuples + "): empty latitude!");
                return -1;
              } else if (((FieldDescriptor) m_columns.get(m_latitudeColumn)).getType() == 'N') {
                m_latitude = Double.parseDouble(lines[m_latitudeColumn]);
              } else {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + tuples + " df=" + m_latitudeColumn + "): latitudeContent not numeric!");
                return -1;
              }
              if (m_longitudeColumn == -99) {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + tuples + "): empty longitude!");
                return -1;
              } else if (((FieldDescriptor) m_columns.get(m_longitudeColumn)).getType() == 'N') {
                m_longitude = Double.parseDouble(lines[m_longitudeColumn]);
              } else {
                Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + tuples + " df=" + m_longitudeColumn + "): longitudeContent not numeric!");
                return -1;
              }
              // Optional numeric columns follow the same pattern: they are parsed when configured
              // and type 'N', they fail with -1 on any other type, and they are set to NaN when
              // not configured.
              if (m_hasAltitude) {
                if (m_altitudeColumn == -99) {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + tuples + "): empty altitude!");
                  return -1;
                } else if (((FieldDescriptor) m_columns.get(m_altitudeColumn)).getType() == 'N') {
                  m_altitude = Double.parseDouble(lines[m_altitudeColumn]);
                } else {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + tuples + " df=" + m_altitudeColumn + "): altitudeContent not numeric!");
                  return -1;
                }
              } else
                m_altitude = Double.NaN;

              if (m_hasHeight) {
                if (m_heightColumn == -99) {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + tuples + "): empty height!");
                  return -1;
                } else if (((FieldDescriptor) m_columns.get(m_heightColumn)).getType() == 'N') {
                  m_height = Double.parseDouble(lines[m_heightColumn]);
                } else {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + tuples + " df=" + m_heightColumn + "): heightContent not numeric!");
                  return -1;
                }
              } else
                m_height = Double.NaN;

              if (m_hasZone) {
                // "Z<n>" gives a fixed zone, anything else names the column holding it
                switch (m_prefix.substring(0, 1)) {
                  case "Z": {
                    // For example, "Z33" gives zone 33 for every row.
                    m_zoneNumber = Integer.parseInt(m_prefix.substring(1));
                    break;
                  }
                  default: {
                    // For example, "C4" makes column 4 the zone column. Its descriptor must have
                    // type 'N', and the row's text at index 4 is then parsed as an int, so "33.0"
                    // would throw and end the import with -1.
                    if (((FieldDescriptor) m_columns.get(Integer.parseInt(m_prefix.substring(1)))).getType() != 'N') {
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + tuples + " df=" + Integer.parseInt(m_prefix.substring(1)) + "): zoneContent not numeric!");
                      return -1;
                    }
                    m_zoneNumber = Integer.parseInt(lines[Integer.parseInt(m_prefix.substring(1))]);
                  }
                }
              } else
                m_zoneNumber = -2;
              if (m_hasHemisphere) {
                // Only the first character is inspected, so a column reference must start with a
                // letter other than N or S. For example, "C5" reads lines[5].
                switch (m_hemisphereText.substring(0, 1)) {
                  case "N": {
                    m_hemisphere = "N";
                    break;
                  }
                  case "S": {
                    m_hemisphere = "S";
                    break;
                  }
                  default: {
                    m_hemisphere = lines[Integer.parseInt(m_hemisphereText.substring(1))];
                    // A value from a column is kept only when the input is not WGS84 and the text
                    // is exactly "N" or "S". Otherwise it becomes "NA".
                    if (m_hasHeader3 || !m_hemisphere.equals("N") && !m_hemisphere.equals("S"))
                      m_hemisphere = "NA";
                  }
                }
              } else
                m_hemisphere = "NA";


              if (m_hasHaccuracy) {
                if (m_haccuracyColumn == -99) {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + tuples + "): empty haccuracy!");
                  return -1;
                } else if (((FieldDescriptor) m_columns.get(m_haccuracyColumn)).getType() == 'N') {
                  m_haccuracy = Double.parseDouble(lines[m_haccuracyColumn]);
                } else {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + tuples + " df=" + m_haccuracyColumn + "): haccuracyContent not numeric!");
                  return -1;
                }
              } else
                m_haccuracy = Double.NaN;

              if (m_hasVaccuracy) {
                if (m_vaccuracyColumn == -99) {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + tuples + "): empty vaccuracy!");
                  return -1;
                } else if (((FieldDescriptor) m_columns.get(m_vaccuracyColumn)).getType() == 'N') {
                  m_vaccuracy = Double.parseDouble(lines[m_vaccuracyColumn]);
                } else {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + tuples + " df=" + m_vaccuracyColumn + "): vaccuracyContent not numeric!");
                  return -1;
                }
              } else
                m_vaccuracy = Double.NaN;


              if (m_hasHdop) {
                if (m_hdopColumn == -99) {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + tuples + "): empty hdop!");
                  return -1;
                } else if (((FieldDescriptor) m_columns.get(m_hdopColumn)).getType() == 'N') {
                  m_hdop = Double.parseDouble(lines[m_hdopColumn]);
                } else {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + tuples + " df=" + m_hdopColumn + "): hdopContent not numeric!");
                  return -1;
                }
              } else
                m_hdop = Double.NaN;

              if (m_hasVdop) {
                if (m_vdopColumn == -99) {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + tuples + "): empty vdop!");
                  return -1;
                } else if (((FieldDescriptor) m_columns.get(m_vdopColumn)).getType() == 'N') {
                  m_vdop = Double.parseDouble(lines[m_vdopColumn]);
                } else {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + tuples + " df=" + m_vdopColumn + "): vdopContent not numeric!");
                  return -1;
                }
              } else
                m_vdop = Double.NaN;

              if (m_hasTimestamp) {
                if (m_timestampColumn == -99) {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(r=" + tuples + "): empty timestamp!");
                  return -1;
                } else if (((FieldDescriptor) m_columns.get(m_timestampColumn)).getType() == 'N') {
                  // Parsed with Long.parseLong, so the column must hold an integer in plain
                  // decimal text. A value such as "1.7e9" throws and returns -1.
                  m_timestamp = Long.parseLong(lines[m_timestampColumn]);
                } else {
                  Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT r=" + tuples + " df=" + m_timestampColumn + "): timestampContent not numeric!");
                  return -1;
                }
              } else
                m_timestamp = 0L;


              // The export coordinate system is read again for every row and passed to
              // setCoordinates along with this input mode.
              r0 = (m_hasHeader3 ? 1 : 2);
              r = getExportOptions(RouteReadingsFragment.this).coordinateSystem;
              // The row count becomes the point name, so the third data row is named "3".
              String pointName = String.format("%d", Integer.valueOf(tuples));

              // WGS84 input is latitude first, projected input is easting first
              double first = m_hasHeader3 ? m_latitude : m_longitude;
              double second = m_hasHeader3 ? m_longitude : m_latitude;

              // A zone is passed only when the FullPoint has a local grid. It is -1 when no zone
              // setting was given, and -2 when the point has no local grid at all.
              int zoneNumber;
              if (fp.hasLocalGrid())
                zoneNumber = m_hasZone ? m_zoneNumber : -1;
              else
                zoneNumber = -2;

              // The hemisphere is passed only when the FullPoint reports hasGeocentric. "X" marks
              // a missing setting and "NA" marks that no hemisphere applies.
              String hemisphere;
              if (fp.hasGeocentric())
                hemisphere = m_hasHemisphere ? m_hemisphere : "X";
              else
                hemisphere = "NA";

                // All conversion is left to the FullPoint. The Reading below takes phi, lambda,
                // altitude and height from it rather than from the raw parsed values.
                fp.setCoordinates(r0, r, pointName, first, second, m_altitude, m_height, zoneNumber, hemisphere);

                // Each Reading gets id -1L. The accuracy, DOP and timestamp values are copied from
                // the row as parsed, with NaN or 0L where the column is not configured.
                m_readings.add(new Reading(-1L, fp.getPhi(), fp.getLambda(), fp.getAlt(),
                        fp.getHeight(), m_haccuracy, m_vaccuracy, m_hdop,
                        m_vdop, m_timestamp));
                // Progress is published only after the reading has been added, so the reported
                // count matches the size of m_readings.
                publishProgress(new Integer[]{++m_layerIndex2});

            }
            }
            catch (Exception e){
              // Covers parse errors, out-of-range column indexes and I/O failures alike. Each is
              // logged with its message and reported as -1.
              Log.e("MobileTopographerGIS", "RouteReadingsFragment doImportFile_AT.doInBackgroundTXT(): "+e.getMessage());
              return -1;
            }
            finally {
              // An IOException from closing the stream is ignored, so the status already being
              // returned is kept.
              if (inputStream != null) {
                try {
                  inputStream.close();
                } catch (IOException e) {
                }
              }
            }
        }

        /**
         * Returns the value at column col of record number tuples in the DbfReader's records. It
         * is returned only when it is an Integer, Double, Boolean or String, and any other type or
         * a null value gives null.
         */
        public Object getCV(DbfReader dbf, int tuples, int col){
            Object data = ((ArrayList) dbf.getRecords().get(tuples)).get(col);
            if (data instanceof Integer){
                return data;
            } else if (data instanceof Double){
                return data;
            } else if (data instanceof Boolean){
                return data;
            } else if (data instanceof String){
                return data;
            } else
                return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the main thread after the background work and delegates to deliverResult.
            deliverResult((Integer) result);
        }

        public void deliverResult(Integer result)
        {
            // onImportFinished receives the status code together with the collected readings, so a
            // failed import can still pass on any readings added before the failure.
            onImportFinished(RouteReadingsFragment.this, result, m_layerIndex, m_readings, m_filePath);
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Object... values)
        {
            // Only the first progress value is used, for both row counts and DXF byte positions.
            showProgress((Integer) values[0]);
        }

        /**
         * The value is applied as is, so the bar's maximum must be set in the same units as the
         * values published, either rows or bytes.
         */
        public void showProgress(Integer... values)
        {
            ProgressBar progressBar = m_progressBar;
            if (progressBar != null)
                progressBar.setProgress(values[0].intValue());

            super.onProgressUpdate(values);
        }

        /**
         * Returns the running byte position when the section end marker is read, or -1 when the
         * input ends first or a coordinate fails to parse. Entities are added to the caller's
         * lists as soon as they start, so a failure can leave partly filled entries behind.
         */
        public final int parseEntities(BufferedReader reader, int position, ArrayList points, ArrayList lines, ArrayList polylineEntities){
          DxfEntry polylineTag;
          DxfPoint currentPoint = null;
          DxfLineEntity currentLine = null;
          DxfPolylineEntity currentPolyline = null;
          DxfPoint currentVertex = null;
          // 1 point, 2 line, 3 lwpolyline, 4 polyline header, 5 after flags, 6 polyline vertex
          int order = 0;
          // Elevation read from code 38 for the current LWPOLYLINE. It is reset to 0 when each
          // LWPOLYLINE starts and is copied into each vertex when that vertex is created.
          double elevation = 0;
          while (true){
            polylineTag = DxfUtils.readDxfEntry(reader);
            // Input that ends before the section end marker is treated as a failure.
            if (polylineTag == null)
              return -1;
            // position grows by the length of each entry read, so the value published is the
            // number of bytes consumed since the caller's starting position.
            position = (int) (position + polylineTag.length);
            this.publishProgress(new Integer[]{position});
            switch (polylineTag.code){
              // Code 0 starts a new entity and sets the state that tells the coordinate codes
              // which object to fill.
              case "0":
                if (polylineTag.equals(DxfEntry.SECTION_END)){
                  return position;
                }
                if (polylineTag.equals(DxfEntry.POINT_TYPE)) {
                  currentPoint = new DxfPoint();
                  points.add(currentPoint);
                  order =1;
                }else if (polylineTag.equals(DxfEntry.LINE_TYPE)) {
                  currentLine = new DxfLineEntity();
                  lines.add(currentLine);
                  order =2;
                }else if (polylineTag.equals(DxfEntry.LWPOLYLINE_TYPE)) {
                  currentPolyline = new DxfPolylineEntity();
                  polylineEntities.add(currentPolyline);
                  elevation = 0;
                  order =3;
                }else if (polylineTag.equals(DxfEntry.POLYLINE_TYPE)) {
                  currentPolyline =new DxfPolylineEntity();
                  // A POLYLINE is not added to polylineEntities here. It is added only once its
                  // code 70 flags with bit 8 set arrive.
                  order =4;
                }
                else if (polylineTag.equals(DxfEntry.VERTEX_TYPE)) {
                  // A VERTEX is accepted only in state 5, which is reached after a registered
                  // POLYLINE header or an added vertex. In any other state the tag leaves the
                  // state unchanged.
                  if (order == 5)
                    order = 6;
                }
                else
                  order = 0;
                break;
              // Layer names are stored only on points, lines and polyline headers. A vertex takes
              // the polyline's layer when it is created, so an 8 code in state 6 has no effect.
              case "8":
                switch (order){
                  case 1: {
                    currentPoint.layer = polylineTag.value;
                    break;
                  }
                  case 2: {
                    currentLine.layer = polylineTag.value;
                    break;
                  }
                  case 3: {
                    currentPolyline.layer = polylineTag.value;
                    break;
                  }
                  case 4:{
                    currentPolyline.layer = polylineTag.value;
                    break;
                  }
                }
              break;
              case "10":
                switch (order) {
                  case 1: {
                    try{
                    currentPoint.x =  Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }

                    break;
                  }
                  case 2: {
                    try{
                    currentLine.start.x = Double.parseDouble(polylineTag.value);
                    // The line's layer is copied at this moment. If the 8 code comes after the 10
                    // code, start.layer keeps whatever value it held before.
                    currentLine.start.layer = currentLine.layer;
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                  case 3: {
                    // In an LWPOLYLINE, each code 10 appends a new vertex with NaN x and y and the
                    // current elevation. The following code 20 then fills y on the last vertex,
                    // which relies on x and y arriving in pairs.
                    currentPolyline.vertices.add(new DxfPoint(Double.NaN, Double.NaN, elevation, currentPolyline.layer));
                    try{
                    ((DxfPoint) currentPolyline.vertices.get(currentPolyline.vertices.size()-1)).x = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }

                    break;
                  }
                  case 6: {
                    // Each code 10 in state 6 starts a fresh vertex. A vertex that never received
                    // its "32" flag is replaced here and is never added.
                    currentVertex = new DxfPoint(Double.NaN, Double.NaN, Double.NaN, currentPolyline.layer);
                    try{
                    currentVertex.x = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                }
                break;
              case "20":
                switch (order) {
                  case 1: {
                    try{
                    currentPoint.y = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                  case 2: {
                    try{
                    currentLine.start.y = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                  // A code 20 that arrives before any code 10 in an LWPOLYLINE finds no last
                  // vertex, and the resulting exception is not caught here.
                  case 3: {
                    try{
                      ((DxfPoint) currentPolyline.vertices.get(currentPolyline.vertices.size()-1)).y = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                  case 6: {
                    try{
                    currentVertex.y = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                }
                break;
              case "30":
                switch (order) {
                  case 1: {
                    try{
                    currentPoint.z = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                  case 2: {
                    try{
                    currentLine.start.z = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                  // LWPOLYLINE vertices take their z from code 38 and not from code 30, which is
                  // why state 3 has no case here.
                  case 6: {
                    try{
                    currentVertex.z = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                }
                break;
              case "11":
                switch (order) {
                  case 2: {
                    try{
                    currentLine.end.x = Double.parseDouble(polylineTag.value);
                    // As with the start point, the end point copies the line's layer only if the 8
                    // code came before this code 11.
                    currentLine.end.layer = currentLine.layer;
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                }
                break;
              case "21":
                switch (order) {
                  case 2: {
                    try{
                    currentLine.end.y = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                }
                break;
              case "31":
                switch (order) {
                  case 2: {
                    try{
                    currentLine.end.z = Double.parseDouble(polylineTag.value);
                    }
                    catch (NumberFormatException e){
                      Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                      return -1;
                    }
                    break;
                  }
                }
                break;
              case "38":
                if (order ==3){
                  try{
                  // Only vertices created after this tag get the new elevation. Vertices already
                  // added keep the earlier value, which starts at 0.
                  elevation = Double.parseDouble(polylineTag.value);
                  }
                  catch (NumberFormatException e){
                    Log.e("MobileTopographerGIS", "RouteReadingsFragment.parseEntitiesSection(): "+e.getMessage());
                    return -1;
                  }
                }

                break;
              case "70":
                // Flags with bit 8 set on the POLYLINE header register it, and the text "32" on
                // a vertex adds that vertex. Both return to state 5 for the next vertex.
                if ((order==4)&&(polylineTag.value.trim().matches("[0-9]+"))&&((Integer.parseInt(polylineTag.value.trim())&8)!=0)){
                  // For example, the value "9" gives 9 & 8 = 8, so the polyline is added and state
                  // 5 follows. The value "1" gives 0, so the state stays 4, later VERTEX tags are
                  // ignored, and the polyline is never added.
                  polylineEntities.add(currentPolyline);
                  order =5;
                }
                else if ((polylineTag.value.equals("32"))&&(order==6)){
                  // Only the exact text "32" is matched, without trimming, so " 32" or "33" leaves
                  // the vertex unadded and the state at 6.
                  currentPolyline.getVertices().add(currentVertex);
                  order =5;
                }
                else if (polylineTag.equals(DxfEntry.SECTION_END)){
                  return position;
                }
                  break;
              default:
                // Any code not handled above is ignored unless the entry is the section end
                // marker.
                if (polylineTag.equals(DxfEntry.SECTION_END)){
                  return position;
                }
                  break;
            }
          }
        }


    }
}
