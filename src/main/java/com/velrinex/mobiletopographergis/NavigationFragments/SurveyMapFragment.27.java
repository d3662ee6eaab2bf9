/*
 * Reads a delimited text file into survey points and appends them to the import task's own Survey,
 * `converter`, in a layout chosen by the map's active tool. readTextFile first turns the entries
 * of `arguments` into column indexes and presence flags. It then reads the Uri line by line,
 * checks each assigned column against its DbfField in `columns`, and converts each row through one
 * reused FullPoint set to the map layer's coordinate system. It collects the results as Point2
 * objects and publishes a running count as progress. Only after every row has been read are the
 * points wrapped in SurveyEntity, PointGroupItem and ShapePoint objects. The result is 0 on
 * success, -1 on any bad row or exception, and -2 when cancelled or when the file name can't be
 * resolved.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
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
import com.velrinex.mobiletopographergis.DialogFragments.EditPointsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditRouteFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.IndirectPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.IndirectTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.UniqueInstanceFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import unnamed.BitmapLoader;
import unnamed.DbfField;
import unnamed.Entity;
import unnamed.FullPoint;
import unnamed.PointGroupItem;
import unnamed.Point2;
import unnamed.ReferenceObject;
import unnamed.ResponseSink;
import unnamed.Shape;
import unnamed.ShapePoint;
import unnamed.SurveyEntity;
import unnamed.Survey;
import unnamed.UriResolver;

/**
 * The fragment itself is the ResponseSink and the target of each listed dialog's callback
 * interface. Only its state fields and the text import path of ImportTask appear here.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink, BitmapLoader.DialogListener,
        AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener,
        SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener,
        EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener,
        EditRouteFragment.Listener, ChooseParentDialogFragment.ParentChooseListener, ChoosePositionDialogFragment.ChoosePositionListener,
        UniqueInstanceFragment.InstanceConfirmListener, GetImportParametersFragment.ImportParametersListener, IndirectTypeFragment.TypeSelectionListener,
        IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener {

    public Survey surveyData;
    public ReferenceObject referenceObject;
    public int currentMode;
    public int mode = 0;
    /**
     * This field and the two ids below start at -1L, the same value the import code passes as the
     * id of each Entity, Shape and Point2 it builds.
     */
    public long selectedEntityId = -1L;
    public long areaId = -1L;
    public long routeId = -1L;
    public boolean hasSelection = false;
    public boolean boundsDirty = false;
    public boolean boundariesAdjusted = false;
    /**
     * The bounds start at opposite infinities, so the first finite coordinate folded in with
     * Math.min or Math.max replaces each of them.
     */
    public double minLatitude = Double.POSITIVE_INFINITY;
    public double maxLatitude = Double.NEGATIVE_INFINITY;
    public double minLongitude = Double.POSITIVE_INFINITY;
    public double maxLongitude = Double.NEGATIVE_INFINITY;
    public boolean firstShow = true;
    public Entity currentSurvey = null;
    public boolean imageMapPopulated = false;
    public boolean surveyLoaded = false;

    /**
     * The caller must set `arguments` and `columns` before readTextFile runs, because the method
     * reads both without null checks. The caller may also change `separator` and `hasHeader`. The
     * remaining fields are per-row scratch values that each line overwrites.
     */
    public class ImportTask extends AsyncTask {
        public boolean hasTimestamp;
        public boolean hasHMeasurements;
        public boolean hasVMeasurements;
        public boolean completed;
        public int labelColumn;
        public int latitudeColumn;
        public int longitudeColumn;
        public int altitudeColumn;
        public int heightColumn;
        public String zoneSettings;
        public String hemisphereSettings;
        public int hAccuracyColumn;
        public int vAccuracyColumn;
        public int hdopColumn;
        public int vdopColumn;
        public int timestampColumn;
        public int hMeasurementsColumn;
        public int vMeasurementsColumn;
        public String label;
        public String labelPrefix;
        public double latitude;
        public double longitude;
        public double altitude;
        public double height;
        public int zone;
        public String hemisphere;
        public double hAccuracy;
        public ProgressBar progressBar;
        public double vAccuracy;
        public double hdop;
        public double vdop;
        public long timestamp;
        public boolean swapAxes;
        public int hMeasurements;
        public boolean hasLabel;
        public int vMeasurements;
        public boolean hasPrefix;
        public boolean hasLatitude;
        public boolean hasLongitude;
        public boolean hasAltitude;
        public boolean hasHeight;
        public boolean hasZone;
        public boolean hasHemisphere;
        public boolean hasHAccuracy;
        public boolean hasVAccuracy;
        public boolean hasHdop;
        public boolean hasVdop;
        public int fileType = 1;
        /**
         * The separator goes to String.split, so it is read as a regular expression: "," works as
         * written, but "|" or "." match differently from the literal character.
         */
        public String separator = ",";
        public int[] columnIndexes = null;
        /**
         * When true, readTextFile throws away the first line before counting rows. Nothing in
         * readTextFile sets it, so it keeps whatever the caller assigned.
         */
        public boolean hasHeader = false;
        /**
         * The count goes up once per converted row and is the value passed to publishProgress.
         * readTextFile does not reset it, so the count carries on from its current value.
         */
        public int importedCount = 0;
        public int groupIndex = -1;
        /**
         * Imported entities are appended here and never cleared by readTextFile. The switch at the
         * end assumes, in cases 1 to 3, that the entity just added sits at index 0.
         */
        public Survey converter = new Survey();
        /**
         * Holds DbfField column descriptors, indexed by the same column numbers stored in
         * `arguments`. Only getType() is consulted, to reject non-numeric columns.
         */
        public ArrayList columns;
        public Bundle arguments;
        public String filePath;

        // -99 marks a column that was not assigned, 78 ('N') is the numeric column type
        public final int readTextFile(Uri path) {
            // A missing "wgs84" key counts as true. This flag later picks which column feeds north
            // and east, sets coordinateType to 1 or 2, and forces hemisphere values read from a
            // column to "NA".
            swapAxes = arguments.getBoolean("wgs84", true);
            // Each assignment stores the index and derives the flag in one expression. For
            // example, "label" mapped to 3 gives labelColumn 3 and hasLabel true, while a missing
            // key gives -99 and false.
            hasLabel = (labelColumn = arguments.getInt("label", -99)) != -99;
            hasPrefix = (labelPrefix = arguments.getString("prefix", null)) != null;

            hasLatitude = (latitudeColumn = arguments.getInt("latitude", -99)) != -99;
            hasLongitude = (longitudeColumn = arguments.getInt("longitude", -99)) != -99;

            hasAltitude = (altitudeColumn = arguments.getInt("altitude", -99)) != -99;
            hasHeight = (heightColumn = arguments.getInt("height", -99)) != -99;

            // Zone and hemisphere are strings rather than ints because each encodes either a fixed
            // value or a column index, decoded per row further down.
            hasZone = (zoneSettings = arguments.getString("zone", null)) != null;
            hasHemisphere = (hemisphereSettings = arguments.getString("NS", null)) != null;

            hasHAccuracy = (hAccuracyColumn = arguments.getInt("haccuracy", -99)) != -99;
            hasVAccuracy = (vAccuracyColumn = arguments.getInt("vaccuracy", -99)) != -99;
            hasHdop = (hdopColumn = arguments.getInt("hdop", -99)) != -99;
            hasVdop = (vdopColumn = arguments.getInt("vdop", -99)) != -99;
            hasTimestamp = (timestampColumn = arguments.getInt("timestamp", -99)) != -99;
            hasHMeasurements = (hMeasurementsColumn = arguments.getInt("hmeasurements", -99)) != -99;
            hasVMeasurements = (vMeasurementsColumn = arguments.getInt("vmeasurements", -99)) != -99;

            // All rows are collected here before any entity is built. A row that fails with -1 or
            // -2 therefore returns before `converter` is touched.
            ArrayList<Point2> points = new ArrayList<>();
            FullPoint item = new FullPoint();
            // The conversion is set once, before the loop. Every row reuses the same FullPoint,
            // and its getters are read right after setCoordinates, before the next row overwrites
            // them.
            item.updateConversion(getMapLayer(SurveyMapFragment.this).coordinateSystem);

            String fileName;

            // Try-with-resources closes the stream, reader and buffered reader on every exit,
            // including the early returns and the exception path.
            try (InputStream is = MyApplication.getAppContext().getContentResolver().openInputStream(path);
                 InputStreamReader isr = new InputStreamReader(is);
                 BufferedReader br = new BufferedReader(isr)) {

                // The resolved name is later appended to the imported-from text of every point,
                // entity and shape. A null name ends the import with -2, the same code used for
                // cancellation.
                fileName = UriResolver.resolve(SurveyMapFragment.this.N0(), path).getFileName();

                if (fileName == null || isImportCancelled(SurveyMapFragment.this)) {
                    br.close();
                    isr.close();
                    is.close();

                    // -2 keeps "stopped before finishing" apart from the -1 used for parse and
                    // format errors.
                    return -2;
                }

                if (hasHeader) {
                    br.readLine();
                }

                String[] fields = new String[columns.size()];
                // Counts data lines from 1, so a skipped header line is never counted. The count
                // is used as a fallback label and in every log message.
                int ln = 0;
                String rawLine;

                while ((rawLine = br.readLine()) != null) {
                    // Cancellation is checked before each line. Cancelling mid-file stops at the
                    // next line, and the points collected so far are dropped.
                    if (isImportCancelled(SurveyMapFragment.this)) {
                        br.close();
                        isr.close();
                        is.close();

                        return -2;
                    }

                    ln++;

                    // String.split drops trailing empty strings, so "A,1.5,,," gives two cells.
                    // Any assigned column beyond that throws ArrayIndexOutOfBoundsException, which
                    // the catch below turns into -1.
                    String[] curLine = rawLine.split(separator);

                    if (!hasLabel) {
                        // Without a label column the row number is the label. For example, the
                        // third data line gets "3".
                        label = String.valueOf(ln);
                    } else {
                        if (labelColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty label!");

                            return -1;
                        }

                        // -2 means the row number is used as label
                        label = (labelColumn != -2 ? curLine[labelColumn] : String.valueOf(ln));
                        // The prefix is prepended when present: prefix "P" and cell "12" give
                        // "P12".
                        label = "" + (hasPrefix ? labelPrefix : "") + label;
                    }

                    // Latitude and longitude are the only required values. Leaving either
                    // unassigned fails on the first data line with -1.
                    if (latitudeColumn == -99) {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty latitude!");

                        return -1;
                    } else {
                        // The type check looks at the column's declared type only. A cell such as
                        // "abc" in a numeric column still throws NumberFormatException in
                        // parseDouble, which ends the import with -1.
                        if (((DbfField) columns.get(latitudeColumn)).getType() != 78) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + latitudeColumn + "): latitudeContent not numeric!");

                            return -1;
                        } else {
                            latitude = Double.parseDouble(curLine[latitudeColumn]);
                        }
                    }

                    if (longitudeColumn == -99) {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty longitude!");

                        return -1;
                    } else {
                        if (((DbfField) columns.get(longitudeColumn)).getType() != 78) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + longitudeColumn + "): longitudeContent not numeric!");

                            return -1;
                        } else {
                            longitude = Double.parseDouble(curLine[longitudeColumn]);
                        }
                    }

                    // Optional numeric values default to NaN when unassigned. Timestamps default
                    // to 0L and measurement counts to 0 further down.
                    if (!hasAltitude) {
                        altitude = Double.NaN;
                    } else {
                        if (altitudeColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty altitude!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(altitudeColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + altitudeColumn + "): altitudeContent not numeric!");

                                return -1;
                            } else {
                                altitude = Double.parseDouble(curLine[altitudeColumn]);
                            }
                        }
                    }

                    if (!hasHeight) {
                        height = Double.NaN;
                    } else {
                        if (heightColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty height!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(heightColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + heightColumn + "): heightContent not numeric!");

                                return -1;
                            } else {
                                height = Double.parseDouble(curLine[heightColumn]);
                            }
                        }
                    }

                    if (!hasZone) {
                        zone = -2;
                    } else {
                        // "Z<n>" is a fixed zone, otherwise the rest is the index of the zone column
                        switch (zoneSettings.substring(0, 1)) {
                            // For example, "Z33" fixes zone 33 for every row. A setting whose
                            // first character is anything else, such as "X4", reads an integer
                            // from column 4 of each row after checking that column's type.
                            case "Z": zone = Integer.parseInt(zoneSettings.substring(1)); break;
                            default:
                                if (((DbfField) columns.get(Integer.parseInt(zoneSettings.substring(1)))).getType() != 78) {
                                    Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + " df=" + Integer.parseInt(zoneSettings.substring(1)) + "): zoneContent not numeric!");

                                    return -1;
                                } else {
                                    zone = Integer.parseInt(curLine[Integer.parseInt(zoneSettings.substring(1))]);
                                }
                            break;
                        }
                    }

                    if (!hasHemisphere) {
                        hemisphere = "NA";
                    } else {
                        // "N" or "S" is a fixed hemisphere, otherwise the rest is the index of the hemisphere column
                        switch (hemisphereSettings.substring(0, 1)) {
                            case "N": hemisphere = "N"; break;
                            case "S": hemisphere = "S"; break;
                            // A hemisphere read from a column survives only when swapAxes is false
                            // and the cell is exactly "N" or "S". With swapAxes true, or a cell
                            // like "n", it becomes "NA".
                            default: hemisphere = curLine[Integer.parseInt(hemisphereSettings.substring(1))]; if (swapAxes || !hemisphere.equals("N") && !hemisphere.equals("S")) hemisphere = "NA";
                        }
                    }

                    if (!hasHAccuracy) {
                        hAccuracy = Double.NaN;
                    } else {
                        if (hAccuracyColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty haccuracy!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(hAccuracyColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + hAccuracyColumn + "): haccuracyContent not numeric!");

                                return -1;
                            } else {
                                hAccuracy = Double.parseDouble(curLine[hAccuracyColumn]);
                            }
                        }
                    }

                    if (!hasVAccuracy) {
                        vAccuracy = Double.NaN;
                    } else {
                        if (vAccuracyColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty vaccuracy!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(vAccuracyColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + vAccuracyColumn + "): vaccuracyContent not numeric!");

                                return -1;
                            } else {
                                vAccuracy = Double.parseDouble(curLine[vAccuracyColumn]);
                            }
                        }
                    }

                    if (!hasHdop) {
                        hdop = Double.NaN;
                    } else {
                        if (hdopColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty hdop!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(hdopColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + hdopColumn + "): hdopContent not numeric!");

                                return -1;
                            } else {
                                hdop = Double.parseDouble(curLine[hdopColumn]);
                            }
                        }
                    }

                    if (!hasVdop) {
                        vdop = Double.NaN;
                    } else {
                        if (vdopColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty vdop!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(vdopColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + vdopColumn + "): vdopContent not numeric!");

                                return -1;
                            } else {
                                vdop = Double.parseDouble(curLine[vdopColumn]);
                            }
                        }
                    }

                    if (!hasTimestamp) {
                        timestamp = 0L;
                    } else {
                        if (timestampColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty timestamp!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(timestampColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + timestampColumn + "): timestampContent not numeric!");

                                return -1;
                            } else {
                                // Long.parseLong rejects decimal text, so a cell like "1.0" ends
                                // the import with -1.
                                timestamp = Long.parseLong(curLine[timestampColumn]);
                            }
                        }
                    }

                    if (!hasHMeasurements) {
                        hMeasurements = 0;
                    } else {
                        if (hMeasurementsColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty hmeasurements!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(hMeasurementsColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + hMeasurementsColumn + "): hmeasurementsContent not numeric!");

                                return -1;
                            } else {
                                // Measurement counts go through Integer.parseInt, which rejects
                                // text such as "3.0" just as the timestamp parse does.
                                hMeasurements = Integer.parseInt(curLine[hMeasurementsColumn]);
                            }
                        }
                    }

                    if (!hasVMeasurements) {
                        vMeasurements = 0;
                    } else {
                        if (vMeasurementsColumn == -99) {
                            Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(r=" + ln + "): empty vmeasurements!");

                            return -1;
                        } else {
                            if (((DbfField) columns.get(vMeasurementsColumn)).getType() != 78) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT r=" + ln + " df=" + vMeasurementsColumn + "): vmeasurementsContent not numeric!");

                                return -1;
                            } else {
                                vMeasurements = Integer.parseInt(curLine[vMeasurementsColumn]);
                            }
                        }
                    }

                    // The coordinate type follows swapAxes: 1 when it is true, 2 when it is false.
                    int coordinateType = swapAxes ? 1 : 2;
                    int projectionSystem = getMapLayer(SurveyMapFragment.this).coordinateSystem;

                    // Both branches give the same text as `label`, since `label` already holds the
                    // row number when no label column is assigned.
                    String pointLabel = hasLabel ? label : String.format("%d", ln);

                    double lNorth, lEast, regHeight, lHeight;

                    // With swapAxes true, latitude 45.1 and longitude 9.2 give north 45.1 and east
                    // 9.2. With swapAxes false the two are swapped, so north comes from the
                    // longitude column.
                    lNorth = swapAxes ? latitude : longitude;
                    lEast = swapAxes ? longitude : latitude;
                    regHeight = altitude;
                    lHeight = height;

                    // The zone is -2 when the FullPoint reports no zones, -1 when it has zones but
                    // no setting was given, and otherwise the parsed zone. The hemisphere follows
                    // the same pattern with "NA", "X" or the row's value.
                    int pointZone = item.hasZones() ? (hasZone ? zone : -1) : -2;
                    String pointHemisphere = item.hasGeocentric() ? (hasHemisphere ? hemisphere : "X") : "NA";

                    item.setCoordinates(coordinateType, projectionSystem, pointLabel, lNorth, lEast, regHeight, lHeight, pointZone, pointHemisphere);

                    // The converted name, latitude, longitude, altitude and height come from the
                    // FullPoint. Accuracy, DOP, timestamp and measurement counts are the raw row
                    // values. The id is -1L, and the description is the imported-from text plus
                    // the file name.
                    points.add(new Point2(-1L, item.getName(), item.getPhi(), item.getLambda(), item.getAlt(), item.getHeight(), hAccuracy, vAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, null, "" + SurveyMapFragment.this.q1(R.string.importedfrom) + " " + fileName));

                    // The running count is published after every converted row, not as a
                    // percentage.
                    publishProgress(new Integer[]{++importedCount});
                }
            } catch (Exception ex) {
                // Any exception, including IO errors, bad numbers, bad indexes and a zone or
                // hemisphere setting too short for substring, is logged with its message and
                // returns -1 with no points kept.
                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundTXT(): " + ex.getMessage());

                return -1;
            }

            // The index walks `points` alongside the for-each loops, so labels and ShapePoints are
            // always taken through points.get(index).
            int index = 0;

            // The active tool picks the layout: 0 gives one entity per point, while 1, 2 and 3
            // each give a single entity with one group holding every point. Entity and Shape get
            // type 1 to 4 to match. Any other tool value adds nothing, yet the method still
            // returns 0.
            switch (getActiveTool(SurveyMapFragment.this)) {
                case 0:
                    for (Point2 point : points) {
                        // The code takes countOwnEntities() - 1 as the index of the entity it just
                        // added. Starting from an empty converter, the first point gives entity
                        // "<survey>-0", group "0-0" and label "0-0-0 <label>". The second gives
                        // "<survey>-1", "1-0" and "1-0-0 <label>".
                        converter.getEntities().add(new SurveyEntity(new Entity(-1L, 1, getSurveyModel(SurveyMapFragment.this).getEntity().getName() + "-" + converter.countOwnEntities(), SurveyMapFragment.this.q1(R.string.importedfrom) + " " + fileName), null, getSurveyModel(SurveyMapFragment.this).getLeft(), getSurveyModel(SurveyMapFragment.this).getTop(), getSurveyModel(SurveyMapFragment.this).getRight(), getSurveyModel(SurveyMapFragment.this).getBottom()));
                        ((SurveyEntity) converter.getEntities().get(converter.countOwnEntities() - 1)).getGroups().add(new PointGroupItem(new Shape(-1L, 1, (converter.countOwnEntities() - 1) + "-0", SurveyMapFragment.this.q1(R.string.importedfrom) + " " + fileName), null, ((SurveyEntity) converter.getEntities().get(converter.countOwnEntities() - 1)).getGroupCount(), -1, false));

                        points.get(index).setLabel((converter.countOwnEntities() - 1) + "-0-0 " + points.get(index).getLabel());

                        ((PointGroupItem) ((SurveyEntity) converter.getEntities().get(converter.countOwnEntities() - 1)).getGroups().get(((SurveyEntity) converter.getEntities().get(converter.countOwnEntities() - 1)).getGroupCount() - 1)).getPoints().add(new ShapePoint(points.get(index), 0, true));
                        index++;
                    }
                break;

                case 1:
                    // The single entity and its group both take the survey's own name, and the
                    // points keep their labels unchanged.
                    converter.getEntities().add(new SurveyEntity(new Entity(-1L, 2, getSurveyModel(SurveyMapFragment.this).getEntity().getName(), SurveyMapFragment.this.q1(R.string.importedfrom) + " " + fileName), null, getSurveyModel(SurveyMapFragment.this).getLeft(), getSurveyModel(SurveyMapFragment.this).getTop(), getSurveyModel(SurveyMapFragment.this).getRight(), getSurveyModel(SurveyMapFragment.this).getBottom()));
                    ((SurveyEntity) converter.getEntities().get(0)).getGroups().add(new PointGroupItem(new Shape(-1L, 2, getSurveyModel(SurveyMapFragment.this).getEntity().getName(), SurveyMapFragment.this.q1(R.string.importedfrom) + " " + fileName), null, 0, -1, false));

                    for (Point2 point : points) {
                        ((PointGroupItem) ((SurveyEntity) converter.getEntities().get(0)).getGroups().get(0)).getPoints().add(new ShapePoint(points.get(index), 0, true));
                        index++;
                    }
                break;

                case 2:
                    converter.getEntities().add(new SurveyEntity(new Entity(-1L, 3, getSurveyModel(SurveyMapFragment.this).getEntity().getName() + "-0", SurveyMapFragment.this.q1(R.string.importedfrom) + " " + fileName), null, getSurveyModel(SurveyMapFragment.this).getLeft(), getSurveyModel(SurveyMapFragment.this).getTop(), getSurveyModel(SurveyMapFragment.this).getRight(), getSurveyModel(SurveyMapFragment.this).getBottom()));
                    ((SurveyEntity) converter.getEntities().get(0)).getGroups().add(new PointGroupItem(new Shape(-1L, 3, "0-0", SurveyMapFragment.this.q1(R.string.importedfrom) + " " + fileName), null, 0, -1, false));

                    for (Point2 point : points) {
                        // Labels get the point's position, so the third point labelled "A" becomes
                        // "0-0-2 A".
                        points.get(index).setLabel("0-0-" + index + " " + points.get(index).getLabel());

                        ((PointGroupItem) ((SurveyEntity) converter.getEntities().get(0)).getGroups().get(0)).getPoints().add(new ShapePoint(points.get(index), 0, true));
                        index++;
                    }
                break;

                case 3:
                    converter.getEntities().add(new SurveyEntity(new Entity(-1L, 4, getSurveyModel(SurveyMapFragment.this).getEntity().getName() + "-0", SurveyMapFragment.this.q1(R.string.importedfrom) + " " + fileName), null, getSurveyModel(SurveyMapFragment.this).getLeft(), getSurveyModel(SurveyMapFragment.this).getTop(), getSurveyModel(SurveyMapFragment.this).getRight(), getSurveyModel(SurveyMapFragment.this).getBottom()));
                    ((SurveyEntity) converter.getEntities().get(0)).getGroups().add(new PointGroupItem(new Shape(-1L, 4, "0-0", SurveyMapFragment.this.q1(R.string.importedfrom) + " " + fileName), null, 0, 0, false));

                    for (Point2 point : points) {
                        points.get(index).setLabel("0-0-" + index + " " + points.get(index).getLabel());

                        ((PointGroupItem) ((SurveyEntity) converter.getEntities().get(0)).getGroups().get(0)).getPoints().add(new ShapePoint(points.get(index), 0, true));
                        index++;
                    }
                break;
            }

            // A file with no data lines still returns 0. Cases 1 to 3 then leave one entity with
            // an empty group in `converter`, and case 0 adds nothing.
            return 0;
        }
    }
}
