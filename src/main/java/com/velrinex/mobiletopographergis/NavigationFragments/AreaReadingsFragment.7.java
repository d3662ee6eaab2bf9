package com.velrinex.mobiletopographergis.NavigationFragments;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.R;
import com.velrinex.mobiletopographergis.DialogFragments.CollectGnssReadingsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetPointWithAltitudeFragment;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import unnamed.DxfEntry;
import unnamed.DxfLayerEntry;
import unnamed.DxfUtils;
import unnamed.ExportWriter;
import unnamed.FullPoint;
import unnamed.MapUtils;
import unnamed.Reading;
import unnamed.UriResolver;

/**
 * <b>AreaReadingsFragment: Fragment to show an area's readings</b>
 *
 */
public class AreaReadingsFragment extends Fragment
        implements GetPointWithAltitudeFragment.PointListener,
        CollectGnssReadingsFragment.ReadingsCallback,
        ExportFileTypeFragment.ExportListener,
        GetImportParametersFragment.ImportParametersListener {

    /* Members */
    public long areaId = -1L;

    /* Data processing */
    /** Async task to import from file asynchronously */
    public class ImportTask extends AsyncTask
    {
        public int importType;
        public ProgressBar progressBar;
        public boolean hasHeader;
        public boolean replaceExisting;
        public boolean withAltitude;
        public String separator = ","; /* Separator for CSV files */
        public int fileSize = 0; /* Progress bar maximum */
        public boolean extraStep = false; /* Adds one step to the progress bar maximum */
        public int importedCount = 0;
        public int selectedIndex = -1;
        public ArrayList layers = new ArrayList<>();
        public Bundle parameters;
        public String fileName;

        /**
         * parseTableLayers: Read the entries of a DXF layer table
         * @param reader: The file reader
         * @param position: Bytes read so far
         * @param layers: List receiving the layers found
         * @return int: Bytes read at the end of the table, -1: error
         */
        public final int parseTableLayers(BufferedReader reader, int position, ArrayList layers)
        {
            // layer refers to the entry opened by the most recent LAYER marker. Group codes 2 and
            // 62 are applied to it, and every other code is ignored.
            DxfLayerEntry layer = null;
            while (true)
            {
                DxfEntry entry = DxfUtils.readEntry(reader);
                if (entry == null) return -1;

                /* Increment progress bar */
                position = (int) (position + entry.length);
                // position counts the bytes consumed. This is the same unit as fileSize, which
                // sets the progress bar maximum.
                publishProgress(new Integer[]{position});

                /* End of table */
                if (entry.equals(DxfEntry.END_TABLE)) return position;

                /* New layer */
                if (entry.equals(DxfEntry.LAYER))
                {
                    // The layer is added to the list before its name and colour are read, so the
                    // codes that follow fill it in place.
                    layer = new DxfLayerEntry();
                    layers.add(layer);
                    continue;
                }

                switch (entry.code)
                {
                    case "2":
                        /* Layer name */
                        layer.name = entry.value;
                        break;
                    case "62":
                        /* Colour number, negative when the layer is off */
                        try
                        {
                            // A negative colour number marks the layer as off. For example, "-5"
                            // gives visible false and color 5, while "5" gives visible true and
                            // color 5.
                            layer.visible = Integer.parseInt(entry.value) >= 0;
                            layer.color = Math.abs(Integer.parseInt(entry.value));
                        }
                        catch (NumberFormatException e)
                        {
                            Log.e("MobileTopographerGIS", "AreaReadingsFragment.parseTableLayers(): " + e.getMessage());
                            // An unreadable colour value leaves the layer hidden with colour 0,
                            // and the import carries on.
                            layer.visible = false;
                            layer.color = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        } /* parseTableLayers */

        /**
         * parseTables: Read the tables of a DXF tables section
         * @param reader: The file reader
         * @param position: Bytes read so far
         * @param layers: List receiving the layers found
         * @return int: Bytes read at the end of the section, -1: error
         */
        public final int parseTables(BufferedReader reader, int position, ArrayList layers)
        {
            // Entries other than TABLE and END_SECTION are counted for progress and otherwise
            // passed over.
            while (true)
            {
                DxfEntry entry = DxfUtils.readEntry(reader);
                if (entry == null) return -1;

                /* Increment progress bar */
                position = (int) (position + entry.length);
                publishProgress(new Integer[]{position});

                if (entry.equals(DxfEntry.TABLE))
                {
                    /* Table type follows */
                    DxfEntry tableType = DxfUtils.readEntry(reader);
                    // If the stream ends between TABLE and its type, the whole parse stops with
                    // -1.
                    if (tableType == null) return -1;

                    // The group right after TABLE names the table type. Its bytes are added to the
                    // progress before the table body is read.
                    int next = (int) (position + tableType.length);
                    publishProgress(new Integer[]{next});

                    /* Only layer tables are read, the others are skipped */
                    if (tableType.equals(DxfEntry.LAYER_TABLE))
                        position = parseTableLayers(reader, next, layers);
                    else
                        position = skipTable(reader, next);

                    // A -1 from the table reader is passed straight up, so the import stops at the
                    // first truncated table.
                    if (position < 0) return -1;
                    continue;
                }

                /* End of section */
                if (entry.equals(DxfEntry.END_SECTION)) return position;
            }
        } /* parseTables */

        /**
         * skipSection: Read up to the end of the current DXF section
         * @param reader: The file reader
         * @param position: Bytes read so far
         * @return int: Bytes read at the end of the section, -1: error
         */
        public final int skipSection(BufferedReader reader, int position)
        {
            DxfEntry entry;
            // The do-while also consumes the END_SECTION entry, so the next read after return
            // starts past the section. If the stream ends before that marker, the result is -1.
            do
            {
                entry = DxfUtils.readEntry(reader);
                if (entry == null) return -1;

                position = (int) (position + entry.length);
                publishProgress(new Integer[]{position});
            } while (!entry.equals(DxfEntry.END_SECTION));
            return position;
        } /* skipSection */

        /**
         * skipTable: Read up to the end of the current DXF table
         * @param reader: The file reader
         * @param position: Bytes read so far
         * @return int: Bytes read at the end of the table, -1: error
         */
        public final int skipTable(BufferedReader reader, int position)
        {
            DxfEntry entry;
            // The do-while also consumes the END_TABLE entry, so the caller resumes right after
            // the table. If the stream ends before that marker, the result is -1.
            do
            {
                entry = DxfUtils.readEntry(reader);
                if (entry == null) return -1;

                position = (int) (position + entry.length);
                publishProgress(new Integer[]{position});
            } while (!entry.equals(DxfEntry.END_TABLE));
            return position;
        } /* skipTable */

        @Override
        public void onPreExecute()
        {
            /* Enable progress bar */
            if (u1() != null)
            {
                // This runs on the UI thread before doInBackground. The bar is set up only when
                // u1() is non-null; otherwise progressBar stays null.
                setBusyState(AreaReadingsFragment.this, true, 3);
                (progressBar = (ProgressBar) u1().findViewById(R.id.area_readings_PBloadorsave))
                        .setMax(fileSize + (extraStep ? 1 : 0));
                // The maximum is fileSize plus one when extraStep is set. For example, 1200
                // becomes 1201, leaving one step beyond the byte count.
                progressBar.setProgress(0);
            }
            super.onPreExecute();
        } /* onPreExecute */

        @Override
        public Object doInBackground(Object[] params)
        {
            // This runs on a worker thread. The array passed to execute() must really be a Uri[],
            // because casting a plain Object[] throws ClassCastException.
            return runImport((Uri[]) params);
        } /* doInBackground */

        @Override
        public void onPostExecute(Object result)
        {
            // This runs on the UI thread with the value returned by runImport, which must be an
            // Integer.
            finishImport((Integer) result);
        } /* onPostExecute */

        @Override
        public void onProgressUpdate(Object[] step)
        {
            // Every publishProgress call in this task passes an Integer[], which matches this
            // cast.
            showImportProgress((Integer[]) step);
        } /* onProgressUpdate */

    } /* ImportTask */

    /** Async task to export to file asynchronously */
    public class ExportTask extends AsyncTask
    {
        public int formatType; /* Format type (text, CSV, KML, etc.) */
        public int separatorType;  /* CSV separator choice */
        public ProgressBar progressBar;
        public String separator = ","; /* Separator for CSV files */
        public Uri exportUri;

        /**
         * ExportTask: Constructor
         * @param formatType: Format type (text, CSV, KML, etc)
         * @param separatorType: CSV separator (1: semicolon, 2: tab, other: comma)
         */
        public ExportTask(int formatType, int separatorType) {
            this.formatType = formatType;
            this.separatorType = separatorType;
            // Any separatorType other than 1 or 2, including zero or negative values, falls back
            // to comma.
            switch (separatorType)
            {
                case 1:
                    /* Semicolon as CSV field separator */
                    this.separator = ";";
                    break;
                case 2:
                    /* Tab as CSV field separator */
                    this.separator = "\t";
                    break;
                default:
                    /* Comma as CSV field separator */
                    this.separator = ",";
                    break;
            }
        } /* ExportTask constructor */

        /**
         * runExport: Write the file in the chosen format
         * @param params: The file uri to be written
         * @return Integer: 0 = OK, -1: error, -2: canceled
         */
        public Integer runExport(Uri... params)
        {
            this.exportUri = params[0];
            // -1 is returned both for a null uri and for a formatType outside 1 to 6.
            Integer result = -1;

            /* Ensure URI is good */
            if (this.exportUri == null) return result;

            /* Check export type */
            switch (this.formatType) {
                // Each exporter's 0, -1 or -2 is returned unchanged as the task result.
                case 1: return exportTxt(this.exportUri);
                case 2: return exportCSV(this.exportUri);
                case 3: return exportKML(this.exportUri);
                case 4: return exportGPX(this.exportUri);
                case 5: return exportDXF(this.exportUri);
                case 6: return exportShp(this.exportUri);
                default: return result;
            }
        } /* runExport */

        /**
         * exportCSV: Export to CSV file
         * @param uri: The file uri to be written
         * @return Integer: 0 = OK, -1: error, -2: canceled
         */
        public final int exportCSV(Uri uri)
        {
            BufferedOutputStream stream = null;
            try
            {
                // Each of the three preamble lines ends with 12 separators, giving it the same 13
                // fields as the header and data rows. HDOP and VDOP are formatted with Locale.US
                // so their decimal mark is a point. A locale comma would otherwise split the field
                // when comma is the separator.
                stream = ExportWriter.openStream(uri);

                /* Record general info */
                ExportWriter.writeLine(
                        stream,
                        N0().getString(R.string.genby) + " "
                                + N0().getString(R.string.app_name) + " "
                                + N0().getString(R.string.copyright, "" + Calendar.getInstance().get(Calendar.YEAR))
                                + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);

                /* Record area */
                ExportWriter.writeLine(
                        stream,
                        q1(R.string.area_sc) + " "
                                + getAreaReadings(AreaReadingsFragment.this).getArea().getName() + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);

                /* Record readings */
                ExportWriter.writeLine(
                        stream,
                        q1(R.string.readings) + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator + separator);

                /* Check if readings exist */
                if (getAreaReadings(AreaReadingsFragment.this).getReadingCount() != 0)
                {
                    /* Initialize for point conversions */
                    FullPoint point = new FullPoint(1,
                            getSettings(AreaReadingsFragment.this).coordinateSystem,
                            String.valueOf(getAreaReadings(AreaReadingsFragment.this).getReadingCount()),
                            ((Reading) getAreaReadings(AreaReadingsFragment.this).getReadings().get(0)).getLatitude(),
                            ((Reading) getAreaReadings(AreaReadingsFragment.this).getReadings().get(0)).getLongitude(),
                            ((Reading) getAreaReadings(AreaReadingsFragment.this).getReadings().get(0)).getAltitude(),
                            ((Reading) getAreaReadings(AreaReadingsFragment.this).getReadings().get(0)).getUndulation());


                    /* Write header */
                    ExportWriter.writeLine(
                            stream,
                            q1(R.string.point_sc) + separator
                                    + q1(R.string.lat) + separator
                                    + q1(R.string.lon) + separator
                                    + q1(R.string.alt) + separator
                                    + "E:" + separator
                                    + "N:" + separator
                                    + "Z:" + separator
                                    + q1(R.string.height) + separator
                                    + q1(R.string.hdop_sc) + separator
                                    + q1(R.string.vdop_sc) + separator
                                    + q1(R.string.haccuracy) + separator
                                    + q1(R.string.vaccuracy) + separator
                                    + q1(R.string.timestamp_sc));

                    /* Iterate on readings */
                    for (int i = 0; i< getAreaReadings(AreaReadingsFragment.this).getReadingCount(); i++)
                    {
                        /* Check if user has cancelled the operation */
                        if (isCancelRequested(AreaReadingsFragment.this))
                        {
                            // On cancel the stream is still closed, and the rows written so far
                            // remain in the file. The result is -2.
                            ExportWriter.close(stream);
                            return -2;
                        }

                        /* Get reading pointed by cursor */
                        Reading reading = (Reading) getAreaReadings(AreaReadingsFragment.this).getReadings().get(i);

                        /* Create point */
                        point.set(
                                getSettings(AreaReadingsFragment.this).coordinateSystem,
                                String.valueOf(i),
                                reading.getLatitude(),
                                reading.getLongitude(),
                                reading.getAltitude(),
                                reading.getUndulation());

                        /* Write point to file */
                        ExportWriter.writeLine(
                                stream,
                                point.getName() + separator
                                        + point.formatLatitude(false) + separator
                                        + point.formatLongitude(false) + separator
                                        + point.formatAltitude(N0(),getSettings(AreaReadingsFragment.this).lengthUnits,false) + separator
                                        + point.formatX(N0(),getSettings(AreaReadingsFragment.this).coordinateUnits,false) + separator
                                        + point.formatY(N0(),getSettings(AreaReadingsFragment.this).coordinateUnits,false) + separator
                                        + point.formatZ(N0(),getSettings(AreaReadingsFragment.this).coordinateUnits,false) + separator
                                        + point.formatHeight(N0(),getSettings(AreaReadingsFragment.this).lengthUnits,false) + separator
                                        + String.format(Locale.US, "%.1f", reading.getHdop()) + separator
                                        + String.format(Locale.US, "%.1f", reading.getVdop()) + separator
                                        + MapUtils.formatDistance(N0(),getSettings(AreaReadingsFragment.this).lengthUnits,reading.getHorizontalAccuracy(),2,false) + separator
                                        + MapUtils.formatDistance(N0(),getSettings(AreaReadingsFragment.this).lengthUnits,reading.getVerticalAccuracy(),2,false) + separator
                                        + reading.getTimestamp());

                        /* Increment progress bar */
                        publishProgress(new Integer[]{i + 1});
                    } /* for each reading*/
                } /* if readings count <> 0 */

                ExportWriter.close(stream);
                // Progress runs from 1 to the reading count, one step per written row. With no
                // readings, only the preamble lines are written and 0 is still returned.
                return 0;
            }
            catch(IOException e)
            {
                /* Error writing file */
                Log.e("MobileTopographerGIS", "AreaReadingsFragment do_export_AT.exportCSV(): " + e.getMessage());
                if (stream != null)
                {
                    try { stream.close(); } catch (IOException ignored) { }
                }
                // Any IOException, including one raised while opening the stream, yields -1.
                return -1;
            }
        } /* exportCSV */

        /**
         * exportDXF: Export to DXF file
         * @param uri: The file uri to be written
         * @return Integer: 0 = OK, -1: error, -2: canceled
         */
        public final int exportDXF(Uri uri)
        {
            try
            {
                BufferedOutputStream stream = ExportWriter.openStream(uri);

                /* Initialize for point conversions */
                FullPoint point = new FullPoint();

                /* Calculate zone */
                int zone = -1;
                if (point.isZoned() && getAreaReadings(AreaReadingsFragment.this).getReadingCount() > 0)
                {
                    // zoneSum is divided by the reading count as a float and then passed to
                    // Math.round. So zones 18, 19 and 19 give 56 / 3 = 18.67, rounded to 19. zone stays -1 when the
                    // point is not zoned or there are no readings.
                    int zoneSum = 0;
                    Iterator iterator = getAreaReadings(AreaReadingsFragment.this).getReadings().iterator();
                    while (iterator.hasNext())
                    {
                        Reading reading = (Reading) iterator.next();

                        /* Check if user has cancelled the operation */
                        if (isCancelRequested(AreaReadingsFragment.this))
                        {
                            ExportWriter.close(stream);
                            return -2;
                        }

                        // set is used here only to obtain the zone of each reading. The name is
                        // left empty because nothing from this pass is written.
                        point.set(
                                getSettings(AreaReadingsFragment.this).coordinateSystem,
                                "",
                                reading.getLatitude(),
                                reading.getLongitude(),
                                reading.getAltitude(),
                                reading.getUndulation());
                        // Each reading adds its own zone, so the sum grows with the reading count.
                        zoneSum+=point.zone;

                    }

                    /* Extract average */
                    zone = Math.round(((float) zoneSum/ getAreaReadings(AreaReadingsFragment.this).getReadingCount()));
                }

                /* Extract hemisphere */
                String axis = "X";
                if (point.usesNorthingAxis())
                    axis = "N";


                /* Write the header section */
                ExportWriter.dxfSectionStart(stream);
                ExportWriter.dxfHeader(stream);
                ExportWriter.dxfSectionEnd(stream);

                /* Write the tables section */
                ExportWriter.dxfSectionStart(stream);
                ExportWriter.dxfTablesStart(stream);
                // dxfPoint below places points on POINTS and labels on POINT_LABELS, so both names
                // are declared in this LAYER table. Layer 0 is written as well, since every DXF
                // drawing has it.
                ExportWriter.dxfTableStart(stream, "LAYER");

                /* Write the layer used */
                ExportWriter.dxfLayer(stream, "0", "0", "7", "CONTINUOUS");
                ExportWriter.dxfLayer(stream, "POINTS", "0", "2", "CONTINUOUS");
                ExportWriter.dxfLayer(stream, "POINT_LABELS", "0", "3", "CONTINUOUS");

                ExportWriter.dxfTableEnd(stream);
                ExportWriter.dxfSectionEnd(stream);

                /* Write the entities section */
                ExportWriter.dxfSectionStart(stream);
                ExportWriter.dxfEntitiesStart(stream);

                /* Iterate through readings */
                for (int i = 0; i< getAreaReadings(AreaReadingsFragment.this).getReadingCount(); i++)
                {
                    /* Check if user has cancelled the operation */
                    if (isCancelRequested(AreaReadingsFragment.this))
                    {
                        // As in the other exporters, cancelling closes the stream and returns -2,
                        // leaving the entities written so far.
                        ExportWriter.close(stream);
                        return -2;
                    }

                    /* Get reading pointed by cursor */
                    Reading reading = (Reading) getAreaReadings(AreaReadingsFragment.this).getReadings().get(i);

                    // Every point is set with the same averaged zone and the same axis. All
                    // entities in the drawing therefore use one zone, even when readings fall in
                    // different ones.
                    point.setWithZone(
                            getSettings(AreaReadingsFragment.this).coordinateSystem,
                            String.valueOf(i),
                            reading.getLatitude(),
                            reading.getLongitude(),
                            reading.getAltitude(),
                            reading.getUndulation(),
                            zone,
                            axis);

                    /* Write point */
                    ExportWriter.dxfPoint(stream, point, "POINTS", getSettings(AreaReadingsFragment.this), true, "POINT_LABELS");

                    /* Increase progress bar */
                    publishProgress(new Integer[]{i + 1});
                } /* for each reading*/

                /* Write bottom of file */
                ExportWriter.dxfSectionEnd(stream);
                // The entities section is closed before the end-of-file marker, matching the
                // nesting opened above.
                ExportWriter.dxfEndOfFile(stream);
                ExportWriter.close(stream);
                return 0;
            }
            catch(IOException e)
            {
                /* Error writing file */
                Log.e("MobileTopographerGIS", "AreaReadingsFragment do_export_AT.exportDXF(): " +  e.getMessage());
                return -1;
            }
        } /* exportDXF */

        /**
         * exportGPX: Export to GPX file
         * @param uri: The file uri to be written
         * @return Integer: 0 = OK, -1: error, -2: canceled
         */
        public final int exportGPX(Uri uri)
        {
            try
            {
                // The GPX header takes the display name resolved from the uri, not the uri text.
                BufferedOutputStream stream = ExportWriter.openStream(uri);

                /* Initialize for point conversions */
                FullPoint point = new FullPoint();

                /* Write top of file */
                ExportWriter.gpxHeader(stream, UriResolver.from(N0(), uri).getName());

                /* Iterate through readings */
                for (int i = 0; i< getAreaReadings(AreaReadingsFragment.this).getReadingCount(); i++)
                {
                    /* Check if user has cancelled the operation */
                    if (isCancelRequested(AreaReadingsFragment.this))
                    {
                        ExportWriter.close(stream);
                        return -2;
                    }

                    /* Get reading pointed by cursor */
                    Reading reading = (Reading) getAreaReadings(AreaReadingsFragment.this).getReadings().get(i);

                    // Point names are 0-based indices, so the first reading is written as point 0.
                    point.set(
                            getSettings(AreaReadingsFragment.this).coordinateSystem,
                            String.valueOf(i),
                            reading.getLatitude(),
                            reading.getLongitude(),
                            reading.getAltitude(),
                            reading.getUndulation());

                    /* Write point */
                    ExportWriter.gpxWaypoint(stream, point);

                    /* Increase progress bar */
                    publishProgress(new Integer[]{i + 1});
                } /* for each reading*/

                /* Write bottom of file */
                ExportWriter.gpxFooter(stream);
                // The footer must be written before close, or the GPX document is left
                // unterminated.
                ExportWriter.close(stream);
                return 0;
            }
            catch(IOException e)
            {
                /* Error writing file */
                Log.e("MobileTopographerGIS", "AreaReadingsFragment do_export_AT.exportGPX(): " + e.getMessage());
                return -1;
            }
        } /* exportGPX */

        /**
         * exportKML: Export to KML file
         * @param uri: The file uri to be written
         * @return Integer: 0 = OK, -1: error, -2: canceled
         */
        public final int exportKML(Uri uri)
        {
            try
            {
                // The KML header also takes the display name resolved from the uri.
                BufferedOutputStream stream = ExportWriter.openStream(uri);

                /* Write top of file */
                ExportWriter.kmlHeader(stream, UriResolver.from(N0(), uri).getName());

                /* Write folder start */
                ExportWriter.kmlFolderStart(stream);

                /* Initialize for point conversions */
                FullPoint point = new FullPoint();

                /* Iterate through point readings array */
                for (int i = 0; i< getAreaReadings(AreaReadingsFragment.this).getReadingCount(); i++)
                {
                    /* Check if user has cancelled the operation */
                    if (isCancelRequested(AreaReadingsFragment.this))
                    {
                        // Cancelling closes the stream without writing the folder end or footer,
                        // so the partial file is not complete KML.
                        ExportWriter.close(stream);
                        return -2;
                    }

                    /* Get reading pointed by cursor */
                    Reading reading = (Reading) getAreaReadings(AreaReadingsFragment.this).getReadings().get(i);

                    /* Write to kml file */
                    point.set(
                            getSettings(AreaReadingsFragment.this).coordinateSystem,
                            String.valueOf(i),
                            reading.getLatitude(),
                            reading.getLongitude(),
                            reading.getAltitude(),
                            reading.getUndulation());

                    // Longitude is passed before latitude here, in line with KML's
                    // longitude,latitude,altitude coordinate order. HDOP and VDOP use Locale.US,
                    // so the description always shows a decimal point.
                    ExportWriter.kmlPlacemark(
                            stream,
                            "myPoint",
                            point.name,
                            point.getLongitude(),
                            point.getLatitude(),
                            point.getAltitude(),
                            new String[]{
                                    "X=" + point.formatX(N0(),getSettings(AreaReadingsFragment.this).coordinateUnits,true),
                                    "Y=" + point.formatY(N0(),getSettings(AreaReadingsFragment.this).coordinateUnits,true),
                                    "Z=" + point.formatZ(N0(),getSettings(AreaReadingsFragment.this).coordinateUnits,true),
                                    "h=" + point.formatHeight(N0(),getSettings(AreaReadingsFragment.this).lengthUnits,true),
                                    "HDOP=" + String.format(Locale.US, "%.1f", reading.getHdop()),
                                    "VDOP=" + String.format(Locale.US, "%.1f", reading.getVdop()),
                                    t1(R.string.haccuracy) + "=" + MapUtils.formatDistance(N0(),getSettings(AreaReadingsFragment.this).lengthUnits,reading.getHorizontalAccuracy(),2,false),
                                    t1(R.string.vaccuracy) + "=" + MapUtils.formatDistance(N0(),getSettings(AreaReadingsFragment.this).lengthUnits,reading.getVerticalAccuracy(),2,false)},
                            1);

                    /* Increase progress bar */
                    publishProgress(new Integer[]{i + 1});
                } /* for each reading*/

                /* Write bottom of file */
                ExportWriter.kmlFooter(stream);
                // The footer is written before close so the folder and document opened above are
                // terminated.
                ExportWriter.close(stream);
                return 0;
            }
            catch(IOException e)
            {
                /* Error writing file */
                Log.e("MobileTopographerGIS", "AreaReadingsFragment do_export_AT.exportKML(): " + e.getMessage());
                return -1;
            }
        } /* exportKML */

    } /* ExportTask */


} /* AreaReadingsFragment */
