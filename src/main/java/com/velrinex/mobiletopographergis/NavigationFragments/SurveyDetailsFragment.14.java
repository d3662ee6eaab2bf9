/*
 * Holds the state of a survey-details screen and reacts to the add, edit, remove, select,
 * GNSS-point, import-parameter and window-view dialogs it listens to. The nested ImportTask reads
 * a file from a Uri on a worker thread, pushes a running position into a progress bar, and hands
 * its result to outer helpers. Its processPoint method turns one vertex of a polyline shape, plus
 * that record's attribute-table row, into a ShapePoint. ProgressRunnable packages a
 * window-expansion call so it can run later. The task's flags, column indices, spec strings and
 * columns2 must be set before execute, because onPreExecute and processPoint read them without
 * checks.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.DialogFragments.AddAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddSubsurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChooseParentDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChoosePositionDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetGnssPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectObjectFragment;
import com.velrinex.mobiletopographergis.R;
import java.io.BufferedReader;
import java.util.ArrayList;
import unnamed.DbfField;
import unnamed.DbfReader;
import unnamed.DxfEntry;
import unnamed.DxfUtils;
import unnamed.CoordinatePair;
import unnamed.Entity;
import unnamed.FullPoint;
import unnamed.PolyLineShape;
import unnamed.Point2;
import unnamed.Shape;
import unnamed.ShapePoint;
import unnamed.Survey;
import unnamed.SurveyUnit;

/**
 * Implements the callback interfaces of every dialog it opens, so each dialog reports back here.
 * All state is in public fields so that the nested task and runnable, and outside helpers, can
 * read and change it directly.
 */
public class SurveyDetailsFragment extends Fragment implements
        AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener,
        AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.ObjectRemoveListener, ChooseParentDialogFragment.ParentChooseListener,
        ChoosePositionDialogFragment.ChoosePositionListener, SelectObjectFragment.ObjectSelectListener,
        EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener,
        EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener,
        GetGnssPointFragment.GnssPointListener, GetImportParametersFragment.ImportParametersListener,
        WindowView.WindowViewListener {
    /**
     * -1L means no object is selected.
     */
    public long selectedId = -1L;
    public boolean editMode = false;
    public boolean measuring = false;

    /**
     * Both stay null until a survey unit or entity is chosen. measuringParentShape likewise stays
     * null outside a measurement.
     */
    public SurveyUnit currentSurvey = null;
    public Entity currentEntity = null;
    public Shape measuringParentShape = null;
    /**
     * -1 means no list position is chosen.
     */
    public int selectedPosition = -1;

    public Survey survey;
    /**
     * These are raw ArrayLists, so the compiler does not check element types; callers cast on
     * read. The references are final, so the lists are cleared and refilled in place rather than
     * replaced.
     */
    public final ArrayList subsurveyList = new ArrayList<>();
    public final ArrayList entityList = new ArrayList<>();
    public final ArrayList shapeList = new ArrayList<>();
    public final ArrayList pointList = new ArrayList<>();
    public final ArrayList areaList = new ArrayList<>();

    public LinearLayoutManager layoutManager2;
    public String searchQuery = null;
    public boolean cancelling = false;

    /**
     * Takes a Uri, reports Integer progress and returns an Integer result. Each AsyncTask stage
     * delegates to an outer helper, and an AsyncTask instance can be executed only once, so a new
     * task is needed for each import.
     */
    public class ImportTask extends AsyncTask<Uri, Integer, Integer> {
        /**
         * Receives its survey info in onPreExecute, before the background work starts.
         */
        public Survey builder = new Survey();
        public ProgressBar progressBar;
        /**
         * Set by processPoint for each point to "N", "S" or "NA", so it holds only the latest
         * point's value.
         */
        public String hemisphere;
        public String fileName;

        /**
         * In processPoint this flag chooses the coordinate mode passed to setCoordinates (1 when
         * true, 2 when false). It also swaps which of latitude and longitude is passed first, and
         * makes a hemisphere read from a column fall back to "NA".
         */
        public boolean hasHeaderSection;
        public String separator = ",";

        /**
         * When a flag is false, processPoint never reads that column and stores a default instead:
         * NaN for the measured doubles, 0 for the timestamp and counts, -2 for the zone, "NA" for
         * the hemisphere.
         */
        public boolean hasLabel;
        public boolean hasPrefix;
        public boolean hasAltitude;
        public boolean hasHeight;
        public boolean hasZone;
        public boolean hasHemisphere;
        public boolean hasHAccuracy;
        public boolean hasVAccuracy;
        public boolean hasHdop;
        public boolean hasVdop;
        public boolean hasTimestamp;
        public boolean hasHMeasurements;
        public boolean hasVMeasurements;
        public boolean hasExtra;

        /**
         * Scratch values overwritten for each point, so after a call they describe only the last
         * point processed.
         */
        public String label;
        public String labelPrefix;
        public double latitude;
        public double longitude;
        public double altitude;
        public double height;
        public int zone;
        public double horizontalAccuracy;
        public double verticalAccuracy;
        public double hdop;
        public double vdop;
        public long timestamp;
        public int hMeasurements;
        public int vMeasurements;

        // Column indices; -99 marks a missing column, -1 and -2 take the value from the shape itself
        public int labelColumn;
        public int latitudeColumn;
        public int longitudeColumn;
        public int altitudeColumn;
        public int heightColumn;
        public int haccuracyColumn;
        public int vaccuracyColumn;
        public int hdopColumn;
        public int vdopColumn;
        public int timestampColumn;
        public int hMeasurementsColumn;
        public int vMeasurementsColumn;
        /**
         * The first character picks the source: "M" uses the shape's measure value, and "Z" takes
         * the rest as a fixed zone, so "Z33" gives 33. Any other first character makes the rest a
         * column index, so "X4" reads column 4.
         */
        public String zoneSpec;
        /**
         * "S" or "N" as the first character fixes the hemisphere. Any other first character makes
         * the rest of the string a column index.
         */
        public String hemisphereSpec;
        /**
         * Used only to size the progress bar, together with hasHeader.
         */
        public int rowOffset = 0;

        public boolean hasHeader = false;
        /**
         * Describes the attribute-table columns. processPoint indexes it with the column numbers
         * and requires type 'N' before any numeric read.
         */
        public ArrayList<DbfField> columns2;
        public int firstRow = 1;
        public boolean createNew = true;
        public Bundle importParameters;
        public int lastRowIndex = -1;

        @Override
        public void onPreExecute() {
            // Runs before the view checks, so the import parent is set even when the fragment has
            // no view.
            builder.setSurveyInfo(getImportParent(SurveyDetailsFragment.this));
            // Without a view there is neither a progress bar nor a window expansion, and the
            // import still proceeds.
            if (getView() != null) {
                dispatchApplyWindowExpansion(SurveyDetailsFragment.this, true, 3);

                progressBar = getView().findViewById(R.id.survey_details_PBloadorsave);
                if (progressBar != null) {
                    // With rowOffset 250 and a header, the maximum is 251; without a header it is
                    // 250.
                    progressBar.setMax(rowOffset + (hasHeader ? 1 : 0));
                    progressBar.setProgress(0);
                }
            }
            // super.onPreExecute is called only after the bar is prepared.
            super.onPreExecute();
        }

        @Override
        public Integer doInBackground(Uri... uris) {
            // Runs on the worker thread, so everything reached from here must not touch views
            // directly; progress goes through publishProgress.
            return dispatchImport(uris);
        }

        @Override
        public void onPostExecute(Integer result) {
            // Runs on the UI thread with the value returned from doInBackground.
            finishImport(result);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Receives the values given to publishProgress, such as the running positions from the
            // two read-until methods.
            reportProgress(values);
        }

        /**
         * Reads DXF entries until the section-end marker and returns the running position, or -1
         * if input ends first. The position starts at startCode and adds each entry's length, so
         * calls can be chained. Starting at 100 with entries of lengths 10 and 12, the last being
         * the marker, it publishes 110 and 122 and returns 122.
         */
        public final int readUntilSectionEnd(BufferedReader fileReader, int startCode) {
            int code = startCode;
            DxfEntry e = null;
            do {
                e = DxfUtils.readDxfEntry(fileReader);
                // A null entry means the reader ran out before the marker. Callers must test for
                // -1 before using the result as a position.
                if (e == null) return -1;
                code += e.length;
                publishProgress(code);
            } while (!e.equals(DxfEntry.SECTION_END));
            return code;
        }

        /**
         * Works like readUntilSectionEnd, but stops at the table-end marker. It shares the same -1
         * result on early end of input.
         */
        public final int readUntilTableEnd(BufferedReader fileReader, int startCode) {
            int code = startCode;
            DxfEntry e = null;
            do {
                e = DxfUtils.readDxfEntry(fileReader);
                if (e == null) return -1;
                code += e.length;
                publishProgress(code);
            } while (!e.equals(DxfEntry.TABLE_END));
            return code;
        }

        /**
         * cycle is the record index used for attribute-table reads, longer is the part index, and
         * coord is the vertex index within that part. Returns null and leaves the point unset
         * whenever a required column is missing or not numeric.
         */
        public final ShapePoint processPoint(PolyLineShape shape,
                                             int cycle, int longer, int coord, DbfReader reader,
                                             FullPoint point, String label) {
            // Without labels the name is built from the three indices: record 3, part 0, vertex 7
            // gives "3-0-7". No prefix is added in this case.
            if (!hasLabel) {
                this.label = cycle + "-" + longer + "-" + coord;
            } else if (labelColumn == -99) {
                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                        "r=" + cycle + " t=" + longer + " p=" + coord + "): empty label!");
                return null;
            } else {
                if (labelColumn == -2) {
                    this.label = cycle + "-" + longer + "-" + coord;
                } else if (labelColumn != -1) {
                    this.label = readCell(reader, cycle, labelColumn).toString();
                } else {
                    // Measure values are stored in one flat list, so the index is the part's start
                    // offset plus the vertex index. With part offsets [0, 5], part 1 and vertex 2,
                    // this reads measure 7.
                    this.label = "" + shape.getMeasures().get((int) shape.getPartOffsets().get(longer) + coord);
                }
                // The prefix is added on all three label sources, so "P" and "3-0-7" give
                // "P3-0-7".
                this.label = "" + (hasPrefix ? labelPrefix : "") + this.label;
            }

            // Latitude and longitude have no has-flag and are always required. -1 takes the
            // vertex's Y (or X) coordinate from the shape.
            if (latitudeColumn == -99) {
                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                        "r=" + cycle + " t=" + longer + " p=" + coord + "): emptpy .shpY!");
                return null;
            }
            if (latitudeColumn != -1) {
                // The type check comes before the read, so the cast to double below is applied
                // only to columns marked numeric.
                if (columns2.get(latitudeColumn).getType() != 'N') {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                            "r=" + cycle + " t=" + longer + " p=" + coord +
                            " df=" + latitudeColumn + "): latitudeContent not numeric!");
                    return null;
                }
                latitude = (double) readCell(reader, cycle, latitudeColumn);
            } else {
                latitude = ((CoordinatePair) shape.getPartPoints(longer).get(coord)).getY();
            }
            if (longitudeColumn == -99) {
                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                        "r=" + cycle + " t=" + longer + " p=" + coord + "): emptyy .shpX!");
                return null;
            }
            if (longitudeColumn != -1) {
                if (columns2.get(longitudeColumn).getType() != 'N') {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                            "r=" + cycle + " t=" + longer + " p=" + coord
                            + " df=" + longitudeColumn + "): longitudeContent not numeric!");
                    return null;
                }
                longitude = (double) readCell(reader, cycle, longitudeColumn);
            } else {
                longitude = ((CoordinatePair) shape.getPartPoints(longer).get(coord)).getX();
            }
            if (hasAltitude) {
                if (altitudeColumn == -99) {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                            "r=" + cycle + " t=" + longer + " p=" + coord + "): empty altitude!");
                    return null;
                }
                // -2 takes the shape's Z value, -1 takes its measure value (NaN when the shape has
                // no measures), and any other value is a column index.
                if (altitudeColumn != -2) {
                    if (altitudeColumn != -1) {
                        if (columns2.get(altitudeColumn).getType() != 'N') {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                    "r=" + cycle + " t=" + longer + " p=" + coord +
                                    " df=" + altitudeColumn + "): altitudeContent not numeric!");
                            return null;
                        }
                        altitude = (double) readCell(reader, cycle, altitudeColumn);
                    } else {
                        altitude = shape.hasMeasures
                                ? (double) shape.getMeasures().get((int) shape.getPartOffsets().get(longer) + coord)
                                : Double.NaN;
                    }
                } else {
                    // Z values use the same flat part-offset-plus-vertex index as the measures.
                    altitude = (double) shape.getZValues().get((int) shape.getPartOffsets().get(longer) + coord);
                }
            } else {
                altitude = Double.NaN;
            }
            if (hasHeight) {
                if (heightColumn == -99) {
                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                            "r=" + cycle + " t=" + longer + " p=" + coord + "): empty height!");
                    return null;
                }
                if (heightColumn != -2) {
                    if (heightColumn != -1) {
                        if (columns2.get(heightColumn).getType() != 'N') {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                    "r=" + cycle + " t=" + longer + " p=" + coord +
                                    " df=" + heightColumn + "): heightContent not numeric!");
                            return null;
                        }
                        height = (double) readCell(reader, cycle, heightColumn);
                    } else {
                        // Height uses the same -2, -1 and column scheme as altitude.
                        height = shape.hasMeasures
                                ? (double) shape.getMeasures().get((int) shape.getPartOffsets().get(longer) + coord)
                                : Double.NaN;
                    }
                } else {
                    height = (double) shape.getZValues().get((int) shape.getPartOffsets().get(longer) + coord);
                }
            } else {
                height = Double.NaN;
            }
            if (hasZone) {
                // Only the first character of zoneSpec selects the case. An empty zoneSpec throws
                // here rather than returning null.
                switch (zoneSpec.substring(0, 1)) {
                    case "M":
                        // The measure value is truncated to an int, so 33.9 becomes zone 33. A
                        // shape without measures gives zone 0.
                        zone = shape.hasMeasures
                                ? ((Double) shape.getMeasures().get((int) shape.getPartOffsets().get(longer) + coord)).intValue()
                                : 0;
                        break;
                    case "Z":
                        zone = Integer.parseInt(zoneSpec.substring(1));
                        break;
                    default:
                        if (columns2.get(Integer.parseInt(zoneSpec.substring(1))).getType() != 'N') {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                    "r=" + cycle + " t=" + longer + " p=" + coord +
                                    " df=" + Integer.parseInt(zoneSpec.substring(1)) + "): zoneContent not numeric!");
                            return null;
                        }
                        zone = ((Number) readCell(reader, cycle, Integer.parseInt(zoneSpec.substring(1)))).intValue();
                        break;
                }
            } else {
                // -2 marks that no zone was requested.
                zone = -2;
            }
            if (hasHemisphere) {
                switch (hemisphereSpec.substring(0, 1)) {
                    case "S":
                        hemisphere = "S";
                        break;
                    case "N":
                        hemisphere = "N";
                        break;
                    default:
                        hemisphere = (String)
                                readCell(reader, cycle, Integer.parseInt(hemisphereSpec.substring(1)));
                        // A hemisphere column is kept only when hasHeaderSection is false and the
                        // cell is exactly "N" or "S". Every other case falls through to "NA".
                        if (!hasHeaderSection && (hemisphere.equals("N") || hemisphere.equals("S"))) break;
                        hemisphere = "NA";
                }
            } else hemisphere = "NA";
            if (hasHAccuracy) {
                // Unlike the earlier fields, the accuracy, DOP, timestamp and count fields reject
                // a missing column without logging anything.
                if (haccuracyColumn == -99) return null;
                if (haccuracyColumn != -1) {
                    if (columns2.get(haccuracyColumn).getType() != 'N') {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                "r=" + cycle + " t=" + longer + " p=" + coord +
                                " df=" + haccuracyColumn + "): haccuracyContent not numeric!");
                        return null;
                    }
                    horizontalAccuracy = (double) readCell(reader, cycle, haccuracyColumn);
                } else {
                    horizontalAccuracy = shape.hasMeasures
                            ? (double) shape.getMeasures().get((int) shape.getPartOffsets().get(longer) + coord)
                            : Double.NaN;
                }
            } else {
                horizontalAccuracy = Double.NaN;
            }
            if (hasVAccuracy) {
                if (vaccuracyColumn == -99) return null;
                if (vaccuracyColumn != -1) {
                    if (columns2.get(vaccuracyColumn).getType() != 'N') {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                "r=" + cycle + " t=" + longer + " p=" + coord +
                                " df=" + vaccuracyColumn + "): vaccuracyContent not numeric!");
                        return null;
                    }
                    verticalAccuracy = (double) readCell(reader, cycle, vaccuracyColumn);
                } else {
                    verticalAccuracy = shape.hasMeasures
                            ? (double) shape.getMeasures().get((int) shape.getPartOffsets().get(longer) + coord)
                            : Double.NaN;
                }
            } else {
                verticalAccuracy = Double.NaN;
            }
            if (hasHdop) {
                if (hdopColumn == -99) return null;
                if (hdopColumn != -1) {
                    if (columns2.get(hdopColumn).getType() != 'N') {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                "r=" + cycle + " t=" + longer + " p=" + coord +
                                " df=" + hdopColumn + "): hdopContent not numeric!");
                        return null;
                    }
                    hdop = (double) readCell(reader, cycle, hdopColumn);
                } else {
                    hdop = shape.hasMeasures
                            ? (double) shape.getMeasures().get((int) shape.getPartOffsets().get(longer) + coord)
                            : Double.NaN;
                }
            } else {
                hdop = Double.NaN;
            }
            if (hasVdop) {
                if (vdopColumn == -99) return null;
                if (vdopColumn != -1) {
                    if (columns2.get(vdopColumn).getType() != 'N') {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                "r=" + cycle + " t=" + longer + " p=" + coord +
                                " df=" + vdopColumn + "): vdopContent not numeric!");
                        return null;
                    }
                    vdop = (double) readCell(reader, cycle, vdopColumn);
                } else {
                    vdop = shape.hasMeasures
                            ? (double) shape.getMeasures().get((int) shape.getPartOffsets().get(longer) + coord)
                            : Double.NaN;
                }
            } else {
                vdop = Double.NaN;
            }
            if (hasTimestamp) {
                if (timestampColumn == -99) return null;
                if (timestampColumn != -1) {
                    if (columns2.get(timestampColumn).getType() != 'N') {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                "r=" + cycle + " t=" + longer + " p=" + coord +
                                " df=" + timestampColumn + "): timestampContent not numeric!");
                        return null;
                    }
                    // The cell is read as a double and truncated toward zero, so 1500.9 becomes
                    // 1500.
                    timestamp = (long) (double) (double) readCell(reader, cycle, timestampColumn);
                } else {
                    timestamp = shape.hasMeasures
                            ? (long) (double) (double) shape.getMeasures().get((int) shape.getPartOffsets().get(longer) + coord)
                            : 0L;
                }
            } else {
                timestamp = 0L;
            }
            if (hasHMeasurements) {
                if (hMeasurementsColumn == -99) return null;
                if (hMeasurementsColumn != -1) {
                    if (columns2.get(hMeasurementsColumn).getType() != 'N') {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                "r=" + cycle + " t=" + longer + " p=" + coord +
                                " df=" + hMeasurementsColumn + "): hmeasurementsContent not numeric!");
                        return null;
                    }
                    // Going through Number accepts any numeric boxed type and keeps only the
                    // integer part.
                    hMeasurements = ((Number) readCell(reader, cycle, hMeasurementsColumn)).intValue();
                } else {
                    hMeasurements = shape.hasMeasures
                            ? (int) (double) (double) shape.getMeasures().get((int) shape.getPartOffsets().get(longer) + coord)
                            : 0;
                }
            } else {
                hMeasurements = 0;
            }
            if (hasVMeasurements) {
                if (vMeasurementsColumn == -99) return null;
                if (vMeasurementsColumn != -1) {
                    if (columns2.get(vMeasurementsColumn).getType() != 'N') {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.proccesPoint(" +
                                "r=" + cycle + " t=" + longer + " p=" + coord +
                                " df=" + vMeasurementsColumn + "): vmeasurementsContent not numeric!");
                        return null;
                    }
                    vMeasurements = (int) readCell(reader, cycle, vMeasurementsColumn);
                } else {
                    vMeasurements = shape.hasMeasures
                            ? (int) (double) (double) shape.getMeasures().get((int) shape.getPartOffsets().get(longer) + coord)
                            : 0;
                }
            } else {
                vMeasurements = 0;
            }
            // When a local grid is present, the zone is the read value, or -1 if no zone was
            // requested; without one it is -2. The hemisphere is the read value, or "X" if none
            // was requested, when a geocentric system is present, and "NA" otherwise.
            point.setCoordinates(hasHeaderSection ? 1 : 2, getAdapter(SurveyDetailsFragment.this).coordinateSystem,
                    hasLabel ? this.label : String.format("%d", coord),
                    hasHeaderSection ? latitude : longitude,
                    hasHeaderSection ? longitude : latitude,
                    altitude, height,
                    point.hasLocalGrid() ? (hasZone ? zone : -1) : -2,
                    point.hasGeocentric() ? (hasHemisphere ? hemisphere : "X") : "NA");

            // The point's name uses the computed field this.label, while the note after the
            // imported-from text uses the label parameter, which shadows it. The accuracy, DOP,
            // timestamp and count values come from the fields set above, not from the converted
            // point.
            return new ShapePoint(new Point2(-1L, this.label, point.getPhi(), point.getLambda(),
                    point.getAlt(), point.getHeight(), horizontalAccuracy,
                    verticalAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, null,
                    getString(R.string.importedfrom) + label), coord, true);
        }
    }

    /**
     * Captures an expansion flag and index at construction, so the window-expansion call can be
     * posted and run later with those fixed values.
     */
    public class ProgressRunnable implements Runnable {
        public final boolean expand;
        public final int index;

        public ProgressRunnable(boolean expand, int index) {
            this.expand = expand;
            this.index = index;
        }

        @Override
        public void run() {
            // Makes the same expansion call as onPreExecute, which passes true and 3, but with the
            // values stored at construction.
            dispatchApplyWindowExpansion(SurveyDetailsFragment.this, expand, index);
        }
    }
}
