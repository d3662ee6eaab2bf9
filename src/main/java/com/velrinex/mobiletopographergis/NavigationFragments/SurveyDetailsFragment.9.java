/*
 * Holds the state of a survey details screen and, through its nested ImportTask, turns a delimited
 * text file of points into a tree of entities, shapes and points inside a Survey.
 * ImportTask.importTextFile first copies the column choices from its arguments Bundle into fields.
 * It then reads the file row by row, splits each row and parses the chosen columns. Each row goes
 * through one reused FullPoint set to the adapter's coordinate system, and the resulting Point2 is
 * kept in a list while a running row count is published as progress. Once the whole file is read,
 * the points are grouped into builder according to the fragment's import type. Callers must set
 * arguments, columns, separator and hasHeader before the call.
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
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import unnamed.DbfField;
import unnamed.Entity;
import unnamed.FullPoint;
import unnamed.Point2;
import unnamed.PointGroupItem;
import unnamed.Shape;
import unnamed.ShapePoint;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.SurveyUnit;
import unnamed.UriResolver;

/**
 * Implements the listener interface of each dialog fragment it works with, so one fragment
 * instance can be handed to any of those dialogs as the object they report back to.
 */
public class SurveyDetailsFragment extends Fragment implements
        AddSubsurveyFragment.SubsurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener,
        ChooseParentDialogFragment.ParentChooseListener, ChoosePositionDialogFragment.ChoosePositionListener,
        SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener,
        EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener,
        GetGnssPointFragment.GnssPointListener, GetImportParametersFragment.ImportParametersListener,
        WindowView.WindowViewListener {

    /**
     * Public mutable state shared with the nested task and other classes in the package;
     * ImportTask reaches the fragment only through the static helpers getAdapter, getRepository,
     * getImportType and isRefreshPending, passing SurveyDetailsFragment.this.
     */
    public SurveyDetailsPresenter listener;
    public Survey survey;
    public LinearLayoutManager layoutManager2;

    public long selectedId = -1L;
    public boolean editMode = false;
    public boolean measuring = false;
    public SurveyUnit currentSurvey = null;
    public Entity currentEntity = null;
    public Shape measuringParentShape = null;
    public int selectedPosition = -1;
    /**
     * The five lists are final, so their references stay fixed for the fragment's lifetime and
     * only their contents may change.
     */
    public final ArrayList subsurveyList = new ArrayList();
    public final ArrayList entityList = new ArrayList();
    public final ArrayList shapeList = new ArrayList();
    public final ArrayList pointList = new ArrayList();
    public final ArrayList areaList = new ArrayList();
    public String searchQuery = null;

    // Background task that imports points from a delimited text file into the survey
    public class ImportTask extends AsyncTask {

        public ProgressBar progressBar;
        public int firstRow = 1;
        /**
         * Passed to String.split, which treats it as a regular expression, so a separator such as
         * "|" or "." acts as a regex and not as a literal character.
         */
        public String separator = ",";
        public int fileFormat = 0;
        /**
         * When true, the first line of the file is read and dropped before any row is parsed, so
         * it never counts toward r.
         */
        public boolean hasHeader = false;
        /**
         * Zero-based indexes into both the split row and columns. Each is -99 when its key is
         * absent from arguments, and labelColumn may also be -2, which makes the label the row
         * number.
         */
        public int latitudeColumn, longitudeColumn, altitudeColumn, labelColumn, heightColumn;
        /**
         * Per-row values, overwritten on every row. Absent optional values fall back to NaN for
         * the doubles, 0 for timestamp and the measurement counts, -2 for zone and "NA" for
         * hemisphere.
         */
        public double latitude, longitude, altitude, height;
        public int zone;
        public String hemisphere;
        public String label, labelPrefix;
        public int horizontalAccuracyColumn, verticalAccuracyColumn, hdopColumn, vdopColumn, timestampColumn, hMeasurementsColumn, vMeasurementsColumn;
        public double horizontalAccuracy, verticalAccuracy, hdop, vdop;
        public long timestamp;
        public int hMeasurements, vMeasurements;
        /**
         * Presence flags derived once in importTextFile from the -99 sentinels or from null
         * strings; hasExtra tracks the latitude column, and hasHeaderSection holds the "wgs84"
         * argument.
         */
        public boolean hasHeaderSection, hasLabel, hasPrefix, hasExtra, hasLongitude, hasAltitude, hasHeight, hasZone, hasHemisphere,
                hasHAccuracy, hasVAccuracy, hasHdop, hasVdop, hasTimestamp, hasHMeasurements, hasVMeasurements, statusFlag;
        /**
         * One-character source code followed by a number: for zoneSpec a leading "Z" means the
         * number is the zone itself, and for hemisphereSpec a leading "N" or "S" fixes the
         * hemisphere. Any other leading character means the number is the column index holding the
         * value.
         */
        public String zoneSpec, hemisphereSpec;
        /**
         * DbfField descriptions indexed the same way as the split row; every column index used
         * must be within its size, and only fields whose getType() returns 78 are accepted for
         * numeric values.
         */
        public ArrayList columns;
        /**
         * Must be set before importTextFile runs, since its first statements read it without a
         * null check.
         */
        public Bundle arguments;
        public String fileName;

        /**
         * lastIndex counts rows published as progress. It is a field, so it is not reset by
         * importTextFile and keeps counting if the same task imports more than once.
         */
        public int lastIndex = 0, lastRowIndex = -1;

        /**
         * Receives the grouped result of the import; importTextFile only appends to it, so the
         * caller reads the entities from here after a 0 result.
         */
        public Survey builder = new Survey();

        // Returns 0 on success, -1 on a read or format error and -2 when the import is aborted.
        public final int importTextFile(Uri uri) {

            // Defaults to true when the "wgs84" key is missing. When true, latitude and longitude
            // are passed in that order with mode 1; when false they are swapped and mode 2 is
            // used, and a hemisphere read from a column is always replaced by "NA".
            hasHeaderSection = arguments.getBoolean("wgs84", true);

            // -99 is the sentinel for "no label column"; any other value, including -2, turns
            // labelling on.
            labelColumn = arguments.getInt("label", -99);
            hasLabel = labelColumn != -99;

            // A null prefix means none; any non-null string, even an empty one, sets hasPrefix.
            labelPrefix = arguments.getString("prefix", null);
            hasPrefix = labelPrefix != null;

            // Latitude and longitude are required in practice: a -99 for either makes every row
            // fail with -1.
            latitudeColumn = arguments.getInt("latitude", -99);
            hasExtra = latitudeColumn != -99;
            longitudeColumn = arguments.getInt("longitude", -99);
            hasLongitude = longitudeColumn != -99;

            altitudeColumn = arguments.getInt("altitude", -99);
            hasAltitude = altitudeColumn != -99;
            heightColumn = arguments.getInt("height", -99);
            hasHeight = heightColumn != -99;

            // Zone and hemisphere are given as coded strings and not as plain column indexes; see
            // zoneSpec and hemisphereSpec.
            zoneSpec = arguments.getString("zone", null);
            hasZone = zoneSpec != null;
            hemisphereSpec = arguments.getString("NS", null);
            hasHemisphere = hemisphereSpec != null;

            horizontalAccuracyColumn = arguments.getInt("haccuracy", -99);
            hasHAccuracy = horizontalAccuracyColumn != -99;
            verticalAccuracyColumn = arguments.getInt("vaccuracy", -99);
            hasVAccuracy = verticalAccuracyColumn != -99;
            hdopColumn = arguments.getInt("hdop", -99);
            hasHdop = hdopColumn != -99;
            vdopColumn = arguments.getInt("vdop", -99);
            hasVdop = vdopColumn != -99;
            timestampColumn = arguments.getInt("timestamp", -99);
            hasTimestamp = timestampColumn != -99;
            hMeasurementsColumn = arguments.getInt("hmeasurements", -99);
            hasHMeasurements = hMeasurementsColumn != -99;
            vMeasurementsColumn = arguments.getInt("vmeasurements", -99);
            hasVMeasurements = vMeasurementsColumn != -99;

            // Collects every parsed row before any grouping, so a failure on any row returns -1
            // and leaves builder untouched by this call.
            ArrayList points = new ArrayList();
            // One FullPoint is reused for all rows; each row's converted values are copied out
            // through its getters into a new Point2 before the next row's setCoordinates
            // overwrites them.
            FullPoint fullPoint = new FullPoint();
            fullPoint.updateConversion(SurveyDetailsFragment.getAdapter(SurveyDetailsFragment.this).coordinateSystem);
            String header_ez_name;
            // Try-with-resources closes the input stream, the reader and the buffered reader on
            // every exit, including the early returns and exceptions below.
            try (InputStream inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(uri);
                 InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                 BufferedReader bR = new BufferedReader(inputStreamReader)) {
                // The resolved file name becomes the "imported from" note on every point, entity
                // and shape. A null name aborts with -2 before any row is read.
                header_ez_name = UriResolver.fromUri(SurveyDetailsFragment.this.N0(), uri).getName();
                if (header_ez_name == null) {
                    bR.close();
                    inputStreamReader.close();
                    inputStream.close();
                    return -2;
                }
                // Checked once before reading and again before every row, so a pending refresh
                // stops the import with -2 after the current row at the latest, with builder
                // unchanged.
                if (SurveyDetailsFragment.isRefreshPending(SurveyDetailsFragment.this)) {
                    bR.close();
                    inputStreamReader.close();
                    inputStream.close();
                    return -2;
                }
                String line = "";
                if (hasHeader) {
                    line = bR.readLine();
                }
                // This array is only a placeholder; each row's split result replaces it, so the
                // row length is whatever split yields. String.split drops trailing empty fields,
                // so a row with too few fields throws when indexed, and the catch turns that into
                // -1.
                String[] contents = new String[columns.size()];
                int r = 0;
                while ((line = bR.readLine()) != null) {
                    if (SurveyDetailsFragment.isRefreshPending(SurveyDetailsFragment.this)) {
                        bR.close();
                        inputStreamReader.close();
                        inputStream.close();
                        return -2;
                    }
                    // r is the one-based data row number, counted after any skipped header line,
                    // so the first data row has r = 1; it also serves as the default label.
                    r++;
                    contents = line.split(separator);
                    if (hasLabel) {
                        if (labelColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty label!");
                            return -1;
                        }
                        // With labelColumn -2 the label is the row number; for example, the third
                        // data row gets "3".
                        if (labelColumn != -2) {
                            label = contents[labelColumn];
                        } else {
                            label = String.valueOf(r);
                        }
                        // The prefix is prepended to the label whether it came from a column or
                        // from the row number; for example, prefix "P" and column text "12" give
                        // "P12".
                        label = "" + (hasPrefix ? labelPrefix : "") + label;
                    } else {
                        // Without a label column the label is the row number, the same text that
                        // setCoordinates receives through String.format when hasLabel is false.
                        label = String.valueOf(r);
                    }
                    if (latitudeColumn == -99) {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty latitude!");
                        return -1;
                    } else if (((DbfField) columns.get(latitudeColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(latitudeColumn).append("): latitudeContent not numeric!").toString());
                        return -1;
                    }
                    // Each numeric column is type-checked against columns first and parsed second,
                    // and the same order is repeated for every field below.
                    latitude = Double.parseDouble(contents[latitudeColumn]);

                    if (longitudeColumn != -99) {
                        if (((DbfField) columns.get(longitudeColumn)).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(longitudeColumn).append("): longitudeContent not numeric!").toString());
                            return -1;
                        }
                        longitude = Double.parseDouble(contents[longitudeColumn]);
                    } else {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty longitude!");
                        return -1;
                    }
                    // Altitude and height are optional; without a column they become NaN and are
                    // still passed on to setCoordinates and Point2.
                    if (hasAltitude) {
                        if (altitudeColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty altitude!");
                            return -1;
                        }
                        if (((DbfField) columns.get(altitudeColumn)).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(altitudeColumn).append("): altitudeContent not numeric!").toString());
                            return -1;
                        }
                        altitude = Double.parseDouble(contents[altitudeColumn]);
                    } else {
                        altitude = Double.NaN;
                    }
                    if (hasHeight) {
                        if (heightColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty height!");
                            return -1;
                        }
                        if (((DbfField) columns.get(heightColumn)).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(heightColumn).append("): heightContent not numeric!").toString());
                            return -1;
                        }
                        height = Double.parseDouble(contents[heightColumn]);
                    } else {
                        height = Double.NaN;
                    }
                    // "Z<n>" gives a fixed zone, any other prefix names the column holding the zone
                    if (hasZone) {
                        // Only the first character selects the source; everything after it is
                        // parsed as an integer by Integer.parseInt, so "Z33" gives zone 33 and
                        // "C4" reads the zone from column 4.
                        String zoneParam = zoneSpec.substring(0, 1);
                        // "Z".hashCode() is 90, so together with the equals check this branch runs
                        // exactly when the first character is not "Z" and the zone is read from a
                        // column.
                        if (zoneParam.hashCode() != 90 || !zoneParam.equals("Z")) {
                            // The zone column must also be type 78, and its text must parse as an
                            // int, so a value such as "33.0" throws and ends the import with -1.
                            if (((DbfField) columns.get(Integer.parseInt(zoneSpec.substring(1)))).getType() != 78) {
                                Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT(r=").append(r).append(" df=").append(Integer.parseInt(zoneSpec.substring(1))).append("): zoneContent not numeric!").toString());
                                return -1;
                            }
                            zone = Integer.parseInt(contents[Integer.parseInt(zoneSpec.substring(1))]);
                        } else {
                            zone = Integer.parseInt(zoneSpec.substring(1));
                        }
                    } else {
                        // -2 marks "no zone given"; the zone actually passed to setCoordinates is
                        // chosen again there from usesZone() and hasZone.
                        zone = -2;
                    }
                    // "N" or "S" gives a fixed hemisphere, any other prefix names the column holding it
                    if (hasHemisphere) {
                        String hemisphereParam = hemisphereSpec.substring(0, 1);
                        byte hemisphereSource = -1;
                        // Maps the first character to 0 for "N", 1 for "S" and leaves -1
                        // otherwise; the equals checks back up the hashCode match, as a string
                        // switch does.
                        switch (hemisphereParam.hashCode()) {
                            case 78: // 'N'
                                if (hemisphereParam.equals("N")) {
                                    hemisphereSource = 0;
                                }
                                break;

                            case 83: // 'S'
                                if (hemisphereParam.equals("S")) {
                                    hemisphereSource = 1;
                                }
                                break;
                        }
                        switch (hemisphereSource) {
                            case 0:
                                hemisphere = "N";
                                break;

                            case 1:
                                hemisphere = "S";
                                break;

                            default:
                                // Any other first character means the rest of hemisphereSpec is a
                                // column index, so "C5" reads the hemisphere text from column 5 of
                                // the row.
                                String hemisphereParam2 = hemisphere = contents[Integer.parseInt(hemisphereSpec.substring(1))];
                                // The column value is kept only when hasHeaderSection is false and
                                // the text is exactly "N" or "S"; for example, "s" or "North"
                                // becomes "NA", and with hasHeaderSection true every value becomes
                                // "NA".
                                if (hasHeaderSection || !hemisphereParam2.equals("N") && !hemisphere.equals("S")) {
                                    hemisphere = "NA";
                                }
                                break;
                        }
                    } else {
                        hemisphere = "NA";
                    }
                    // The accuracy, dilution, timestamp and measurement fields all follow the same
                    // pattern: type check, parse, or a neutral default when the column is absent.
                    if (hasHAccuracy) {
                        if (horizontalAccuracyColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty haccuracy!");
                            return -1;
                        }
                        if (((DbfField) columns.get(horizontalAccuracyColumn)).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(horizontalAccuracyColumn).append("): haccuracyContent not numeric!").toString());
                            return -1;
                        }
                        horizontalAccuracy = Double.parseDouble(contents[horizontalAccuracyColumn]);
                    } else {
                        horizontalAccuracy = Double.NaN;
                    }
                    if (hasVAccuracy) {
                        if (verticalAccuracyColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty vaccuracy!");
                            return -1;
                        }
                        if (((DbfField) columns.get(verticalAccuracyColumn)).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(verticalAccuracyColumn).append("): vaccuracyContent not numeric!").toString());
                            return -1;
                        }
                        verticalAccuracy = Double.parseDouble(contents[verticalAccuracyColumn]);
                    } else {
                        verticalAccuracy = Double.NaN;
                    }
                    if (hasHdop) {
                        if (hdopColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty hdop!");
                            return -1;
                        }
                        if (((DbfField) columns.get(hdopColumn)).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(hdopColumn).append("): hdopContent not numeric!").toString());
                            return -1;
                        }
                        hdop = Double.parseDouble(contents[hdopColumn]);
                    } else {
                        hdop = Double.NaN;
                    }
                    if (hasVdop) {
                        if (vdopColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty vdop!");
                            return -1;
                        }
                        if (((DbfField) columns.get(vdopColumn)).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(vdopColumn).append("): vdopContent not numeric!").toString());
                            return -1;
                        }
                        vdop = Double.parseDouble(contents[vdopColumn]);
                    } else {
                        vdop = Double.NaN;
                    }
                    if (hasTimestamp) {
                        if (timestampColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty timestamp!");
                            return -1;
                        }
                        if (((DbfField) columns.get(timestampColumn)).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(timestampColumn).append("): timestampContent not numeric!").toString());
                            return -1;
                        }
                        // Long.parseLong accepts only integer text, so a timestamp written with a
                        // decimal point or a date format throws and ends the import with -1.
                        timestamp = Long.parseLong(contents[timestampColumn]);
                    } else {
                        timestamp = 0L;
                    }
                    if (hasHMeasurements) {
                        if (hMeasurementsColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty hmeasurements!");
                            return -1;
                        }
                        if (((DbfField) columns.get(hMeasurementsColumn)).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(hMeasurementsColumn).append("): hmeasurementsContent not numeric!").toString());
                            return -1;
                        }
                        // Measurement counts must be integer text; "5.0" throws
                        // NumberFormatException and the catch returns -1.
                        hMeasurements = Integer.parseInt(contents[hMeasurementsColumn]);
                    } else {
                        hMeasurements = 0;
                    }
                    if (hasVMeasurements) {
                        if (vMeasurementsColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + r + "): empty vmeasurements!");
                            return -1;
                        }
                        if (((DbfField) columns.get(vMeasurementsColumn)).getType() != 78) {
                            Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT r=").append(r).append(" df=").append(vMeasurementsColumn).append("): vmeasurementsContent not numeric!").toString());
                            return -1;
                        }
                        vMeasurements = Integer.parseInt(contents[vMeasurementsColumn]);
                    } else {
                        vMeasurements = 0;
                    }

                    // Mode 1 with latitude first when hasHeaderSection is true, otherwise mode 2
                    // with the two values swapped. Zone is passed only if usesZone() holds (the
                    // parsed zone, or -1 when none was configured), else -2. Hemisphere is passed
                    // only if hasGeocentric() holds (the parsed value, or "X" when none was
                    // configured), else "NA".
                    fullPoint.setCoordinates(hasHeaderSection ? 1 : 2, SurveyDetailsFragment.getAdapter(SurveyDetailsFragment.this).coordinateSystem,
                            hasLabel ? label : String.format("%d", new Object[]{r}),
                            hasHeaderSection ? latitude : longitude, hasHeaderSection ? longitude : latitude, altitude, height,
                            fullPoint.usesZone() ? (hasZone ? zone : -1) : -2,
                            fullPoint.hasGeocentric() ? (hasHemisphere ? hemisphere : "X") : "NA");
                    // Builds each Point2 with id -1 from the converted name, coordinates and
                    // heights plus the raw accuracy and count fields. Its note is the importedfrom
                    // string resource passed through q1, a space, and the file name.
                    points.add(new Point2(-1L, fullPoint.getName(), fullPoint.getPhi(), fullPoint.getLambda(), fullPoint.getAlt(), fullPoint.getHeight(), horizontalAccuracy, verticalAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, null, (new StringBuilder()).append(SurveyDetailsFragment.this.q1(R.string.importedfrom)).append(" ").append(header_ez_name).toString()));
                    // Progress is published after the point is stored, and lastIndex is
                    // pre-incremented, so the first row reports 1.
                    Integer[] values = new Integer[1];
                    values[0] = ++lastIndex;
                    publishProgress(values);
                }
            } catch (Exception ex) {
                // Any exception in opening, reading, splitting or parsing, including index errors
                // from short rows or too few columns, is logged with its message and ends the
                // import with -1.
                Log.e("MobileTopographerGIS", (new StringBuilder()).append(getLogTag()).append(" doImportFile_AT.doInBackgroundTXT(): ").append(ex.getMessage()).toString());
                return -1;
            }

            // Group the imported points into entities and shapes according to the chosen import type
            int i = 0;
            // Import types 0 to 3 give entity and shape type codes 1 to 4. Any other import type
            // adds nothing to builder yet still returns 0. Names, colour, line width, fill colour
            // and opacity for new entities all come from getRepository.
            switch (SurveyDetailsFragment.getImportType(SurveyDetailsFragment.this)) {
                // One entity, one shape and one point for each imported point. The entity name
                // suffix uses countOwnEntities() from before the add, while the shape and point
                // name prefixes use countOwnEntities() - 1 from after it. Constructor arguments,
                // including getShapeCount(), are evaluated before the shape is added.
                case 0:
                    for (Iterator iterator = points.iterator(); iterator.hasNext(); i++) {
                        Point2 point = (Point2) iterator.next();
                        // Adding the entity first is required, because the lines that follow
                        // locate it through countOwnEntities() - 1 and reach its shape through
                        // getShapeCount() - 1.
                        builder.getEntities().add(new SurveyEntity(new Entity(-1L, 1, SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getEntity().getName() + "-" + builder.countOwnEntities(),
                                SurveyDetailsFragment.this.q1(R.string.importedfrom) + " " + header_ez_name), null,
                                SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getColor(), SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getLineWidth(),
                                SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getFillColor(), SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getOpacity()));
                        ((SurveyEntity) builder.getEntities().get(builder.countOwnEntities() - 1)).getShapes().add(new PointGroupItem(new Shape(-1L, 1, builder.countOwnEntities() - 1 + "-0",
                                SurveyDetailsFragment.this.q1(R.string.importedfrom) + " " + header_ez_name), null, ((SurveyEntity) builder.getEntities().get(builder.countOwnEntities() - 1)).getShapeCount(), -1, false));
                        // Renames the Point2 already stored in points in place by prefixing its
                        // entity index and "-0-0 ", before it is wrapped in a ShapePoint.
                        point.setName(builder.countOwnEntities() - 1 + "-0-0 " + point.getName());
                        ((PointGroupItem) ((SurveyEntity) builder.getEntities().get(builder.countOwnEntities() - 1)).getShapes().get(((SurveyEntity) builder.getEntities().get(builder.countOwnEntities() - 1)).getShapeCount() - 1)).getPoints().add(new ShapePoint(point, 0, true));
                    }
                    break;

                // A single entity holding one shape that gets every point in file order; unlike
                // types 2 and 3, point names are left unchanged.
                case 1:
                    // For types 1 to 3 the entity and its empty shape are created even when the
                    // file had no data rows, so an empty file still yields one entity with no
                    // points.
                    builder.getEntities().add(new SurveyEntity(new Entity(-1L, 2, SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getEntity().getName(),
                            SurveyDetailsFragment.this.q1(R.string.importedfrom) + " " + header_ez_name), null,
                            SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getColor(), SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getLineWidth(),
                            SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getFillColor(), SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getOpacity()));
                    ((SurveyEntity) builder.getEntities().get(0)).getShapes().add(new PointGroupItem(new Shape(-1L, 2, SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getEntity().getName(),
                            SurveyDetailsFragment.this.q1(R.string.importedfrom) + " " + header_ez_name), null, 0, -1, false));
                    // i advances with the iterator in the loop update, so points.get(i) is always
                    // the same element the iterator just returned.
                    for (Iterator iterator1 = points.iterator(); iterator1.hasNext(); i++) {
                        Point2 point = (Point2) iterator1.next();
                        ((PointGroupItem) ((SurveyEntity) builder.getEntities().get(0)).getShapes().get(0)).getPoints().add(new ShapePoint((Point2) points.get(i), 0, true));
                    }

                    break;

                // Same grouping as type 1, but the entity name gets "-0", the shape is named
                // "0-0", and each point is renamed "0-0-" plus its zero-based position; for
                // example, the third point labelled "7" becomes "0-0-2 7".
                case 2:
                    builder.getEntities().add(new SurveyEntity(new Entity(-1L, 3, SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getEntity().getName() + "-0",
                            SurveyDetailsFragment.this.q1(R.string.importedfrom) + " " + header_ez_name), null,
                            SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getColor(), SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getLineWidth(),
                            SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getFillColor(), SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getOpacity()));
                    ((SurveyEntity) builder.getEntities().get(0)).getShapes().add(new PointGroupItem(new Shape(-1L, 3, "0-0",
                            SurveyDetailsFragment.this.q1(R.string.importedfrom) + " " + header_ez_name), null, 0, -1, false));
                    for (Iterator iterator2 = points.iterator(); iterator2.hasNext(); i++) {
                        Point2 point = (Point2) iterator2.next();
                        ((Point2) points.get(i)).setName("0-0-" + i + " " + ((Point2) points.get(i)).getName());
                        ((PointGroupItem) ((SurveyEntity) builder.getEntities().get(0)).getShapes().get(0)).getPoints().add(new ShapePoint((Point2) points.get(i), 0, true));
                    }

                    break;

                // Same naming and grouping as type 2, but with type code 4 and a 0 in the
                // PointGroupItem argument where types 1 and 2 pass -1.
                case 3:
                    builder.getEntities().add(new SurveyEntity(new Entity(-1L, 4, SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getEntity().getName() + "-0",
                            SurveyDetailsFragment.this.q1(R.string.importedfrom) + " " + header_ez_name), null,
                            SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getColor(), SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getLineWidth(),
                            SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getFillColor(), SurveyDetailsFragment.getRepository(SurveyDetailsFragment.this).getOpacity()));
                    ((SurveyEntity) builder.getEntities().get(0)).getShapes().add(new PointGroupItem(new Shape(-1L, 4, "0-0",
                            SurveyDetailsFragment.this.q1(R.string.importedfrom) + " " + header_ez_name), null, 0, 0, false));
                    for (Iterator iterator3 = points.iterator(); iterator3.hasNext(); i++) {
                        Point2 point = (Point2) iterator3.next();
                        ((Point2) points.get(i)).setName("0-0-" + i + " " + ((Point2) points.get(i)).getName());
                        ((PointGroupItem) ((SurveyEntity) builder.getEntities().get(0)).getShapes().get(0)).getPoints().add(new ShapePoint((Point2) points.get(i), 0, true));
                    }

                    break;
            }

            // Reached only after every row parsed and grouping finished; the caller reads the
            // result from builder.
            return 0;
        }
    }
}
