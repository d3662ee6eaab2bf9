/*
 * Survey detail screen that implements the listener interfaces of many add, edit, remove, select,
 * position, GNSS and import dialogs, and holds the open survey, the current selection and lists of
 * subsurveys, entities, shapes, points and areas as public fields. Its inner ImportTask, an
 * AsyncTask, carries the import settings as fields: on/off flags, column indexes or spec strings,
 * and the DBF column list. The task turns each vertex of a shapefile geometry into a ShapePoint
 * through processPoint. Each value comes from a DBF column, the vertex coordinates, M or Z values,
 * or a generated label, is stored in the task's own fields and is passed through a caller-supplied
 * FullPoint. A missing or non-numeric required value ends the vertex with null.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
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
import java.util.ArrayList;
import unnamed.CoordinatePair;
import unnamed.DbfField;
import unnamed.DbfReader;
import unnamed.Entity;
import unnamed.FullPoint;
import unnamed.Point2;
import unnamed.ShapeGeometry;
import unnamed.ShapePoint;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyUnit;

/**
 * The listener interfaces are all answered by this one fragment, so every dialog that reports back
 * to it shares the same survey, selection and list state declared below.
 */
public class SurveyDetailsFragment extends Fragment
    implements AddSubsurveyFragment.SubsurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener, ChooseParentDialogFragment.ParentChooseListener,
            ChoosePositionDialogFragment.ChoosePositionListener, SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener,
            GetGnssPointFragment.GnssPointListener, GetImportParametersFragment.ImportParametersListener, WindowView.WindowViewListener {
    public Survey survey;
    public LinearLayoutManager layoutManager2;
    /**
     * Starts at -1 and is a long, so it can hold a database-style id; -1 is the starting "nothing
     * chosen yet" value.
     */
    public long currentId = -1L;
    public boolean editMode = false;
    public boolean measuring = false;
    public SurveyUnit currentSurvey = null;
    public Entity currentEntity = null;
    public Shape measuringParentShape = null;
    /**
     * Starts at -1, outside any valid list index, until a row is chosen.
     */
    public int selectedPosition = -1;
    /**
     * The five lists are final, so code that changes their contents must clear and refill the same
     * list objects rather than replace them.
     */
    public final ArrayList subsurveyList = new ArrayList<>();
    public final ArrayList entityList = new ArrayList<>();
    public final ArrayList shapeList = new ArrayList<>();
    public final ArrayList pointList = new ArrayList<>();
    public final ArrayList areaList = new ArrayList<>();
    public String searchQuery = null;

    /**
     * Holds one import's configuration and the values of the vertex being processed as plain
     * fields, so processPoint overwrites them on every call and calls on one task must run one
     * after another.
     */
    public class ImportTask extends AsyncTask {
        /**
         * Each has-flag turns one optional value on; when a flag is off, processPoint ignores the
         * matching column setting and writes a fixed default instead (NaN, 0, -2 or "NA").
         */
        public boolean hasTimestamp;
        public boolean hasHMeasurements;
        public boolean hasVMeasurements;
        /**
         * Column settings are indexes into columns, or the sentinels -99, -1 and -2 described on
         * processPoint.
         */
        public int labelColumn;
        public int latitudeColumn;
        public int longitudeColumn;
        public int altitudeColumn;
        public int heightColumn;
        /**
         * Spec strings whose first character picks the mode; the rest is a number. For a zone,
         * "Z33" gives a fixed zone 33. Any other first letter except M reads the column named by
         * the digits, so "C4" reads column 4.
         */
        public String zoneSpec;
        public String hemisphereSpec;
        public int haccuracyColumn;
        public int vaccuracyColumn;
        public int hdopColumn;
        public int vdopColumn;
        public int timestampColumn;
        public int hMeasurementsColumn;
        public int vMeasurementsColumn;
        public String label;
        public String prefix;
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
        /**
         * Decides how the coordinate pair is ordered and labelled when it is handed to
         * FullPoint.setPoint, and makes a hemisphere read from a column always become "NA".
         */
        public boolean geographic;
        public int hMeasurements;
        public boolean hasLabel;
        public int vMeasurements;
        public boolean hasPrefix;
        public boolean hasExtra;
        public boolean hasAltitude;
        public boolean hasHeight;
        public boolean hasZone;
        public boolean hasHemisphere;
        public boolean hasHAccuracy;
        public boolean hasVAccuracy;
        public boolean hasHdop;
        public boolean hasVdop;
        public int firstRow = 1;
        public String separator = ",";
        public int rowOffset = 0;
        public boolean hasHeader = false;
        public boolean createNew = true;
        public Survey builder = new Survey();
        /**
         * DBF field descriptors, looked up with the same indexes as the column settings so the
         * type code of a column can be checked before its cell is read.
         */
        public ArrayList columns;
        public Bundle arguments;
        public String fileName;

        /**
         * Builds one imported point from a shapefile geometry and its DBF record.
         * A column index of -99 means "not set", -1 takes the value from the shape
         * itself (coordinates or M values) and -2 takes a generated label or the Z value.
         * Returns null when a required value is missing or a DBF column is not numeric.
         */
        public final ShapePoint processPoint(ShapeGeometry geometry, int record, int part, int index, DbfReader dbf, FullPoint point, String sourceName) {
            // The label is worked out first, so a missing label ends the vertex before any
            // coordinate is read.
            if (hasLabel) {
                int labelSource = labelColumn;
                if (labelSource == -99) {
                    Log.e("MobileTopographerGIS",
                            SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p="
                            + index + "): empty label!");
                    return null;
                }
                String emptyPrefix = "";
                // With -2 the label is built from record, part and vertex index. With -1 it is the
                // vertex's M value as text, so 3.0 becomes "3.0". Any other index reads that DBF
                // cell.
                if (labelSource != -2) {
                    if (labelSource != -1) {
                        label = readCell(dbf, record, labelSource).toString();
                    } else {
                        // M values are stored in one flat list for all parts, so the part's start
                        // offset is added to the vertex index. With offsets [0, 5], part 1 vertex
                        // 2 reads entry 7.
                        label = "" + geometry.getMValues().get(((Integer) geometry.getPartOffsets().get(part)).intValue() + index);
                    }
                } else {
                    label = record + "-" + part + "-" + index;
                }
                // The prefix is added to every labelled source, including generated and M-value
                // labels. Prefix "P" and cell "12" give "P12".
                label = new StringBuilder().append("").append(hasPrefix ? prefix : emptyPrefix).append(label).toString();
            } else {
                // With labels off, the generated record-part-index text is still kept in label,
                // because the Point2 built at the end always takes label as its name.
                label = record + "-" + part + "-" + index;
            }
            // Latitude is resolved first; -99 for latitude skips everything below and falls
            // through to the final log and null return.
            int latSource = latitudeColumn;
            if (latSource != -99) {
                if (latSource != -1) {
                    // A column whose type code is not 78 is refused and logged as not numeric. A
                    // non-numeric coordinate ends the whole vertex, not just this value.
                    if (((DbfField) columns.get(latSource)).getType() != 78) {
                        Log.e("MobileTopographerGIS",
                                SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part
                                + " p=" + index + " df=" + latitudeColumn + "): latitudeContent not numeric!");
                        return null;
                    }
                    latitude = (Double) readCell(dbf, record, latitudeColumn);
                } else {
                    // With -1, latitude is the vertex's Y and longitude, below, its X. Coordinates
                    // come from the per-part point list, not from the flat M/Z lists.
                    latitude = ((CoordinatePair) geometry.getPoints(part).get(index)).getY();
                }
                // Longitude is resolved only once latitude has a source; -99 here ends at the log
                // and null return after this block.
                int lonSource = longitudeColumn;
                if (lonSource != -99) {
                    if (lonSource != -1) {
                        if (((DbfField) columns.get(lonSource)).getType() != 78) {
                            Log.e("MobileTopographerGIS",
                                    SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part
                                    + " p=" + index + " df=" + longitudeColumn + "): longitudeContent not numeric!");
                            return null;
                        }
                        longitude = (Double) readCell(dbf, record, longitudeColumn);
                    } else {
                        longitude = ((CoordinatePair) geometry.getPoints(part).get(index)).getX();
                    }
                    // Altitude and height each accept -99 (missing, so the vertex fails), -2 (the
                    // Z value), -1 (the M value) or a numeric column.
                    if (hasAltitude) {
                        int columnIndex = altitudeColumn;
                        if (columnIndex == -99) {
                            Log.e("MobileTopographerGIS",
                                    SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part
                                    + " p=" + index + "): empty altitude!");
                            return null;
                        }
                        if (columnIndex != -2) {
                            if (columnIndex != -1) {
                                if (((DbfField) columns.get(columnIndex)).getType() != 78) {
                                    Log.e("MobileTopographerGIS",
                                            SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                            + part + " p=" + index + " df=" + altitudeColumn + "): altitudeContent not numeric!");
                                    return null;
                                }
                                altitude = (Double) readCell(dbf, record, altitudeColumn);
                            } else {
                                // Without M values, -1 gives NaN instead of failing. The same NaN
                                // fallback is used for height, accuracies and DOPs.
                                altitude = geometry.hasMValues
                                        ? ((Double) geometry.getMValues().get(((Integer) geometry.getPartOffsets().get(part)).intValue() + index))
                                        .doubleValue() : Double.NaN;
                            }
                        } else {
                            // -2 reads the flat Z list at part offset plus vertex index, with no
                            // check that the geometry has Z values.
                            altitude = (Double) geometry.getZValues().get(((Integer) geometry.getPartOffsets().get(part)).intValue() + index);
                        }
                    } else {
                        // NaN marks an altitude that was not imported; height does the same below.
                        altitude = Double.NaN;
                    }
                    if (hasHeight) {
                        int columnIndex = heightColumn;
                        if (columnIndex == -99) {
                            Log.e("MobileTopographerGIS",
                                    SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part
                                    + " p=" + index + "): empty height!");
                            return null;
                        }
                        if (columnIndex != -2) {
                            if (columnIndex != -1) {
                                if (((DbfField) columns.get(columnIndex)).getType() != 78) {
                                    Log.e("MobileTopographerGIS",
                                            SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                            + part + " p=" + index + " df=" + heightColumn + "): heightContent not numeric!");
                                    return null;
                                }
                                height = (Double) readCell(dbf, record, heightColumn);
                            } else {
                                height = geometry.hasMValues
                                        ? ((Double) geometry.getMValues().get(((Integer) geometry.getPartOffsets().get(part)).intValue() + index))
                                        .doubleValue() : Double.NaN;
                            }
                        } else {
                            height = (Double) geometry.getZValues().get(((Integer) geometry.getPartOffsets().get(part)).intValue() + index);
                        }
                    } else {
                        height = Double.NaN;
                    }
                    // The zone is needed only by some coordinate systems; whether it is passed on
                    // is decided later by point.requiresZone().
                    if (hasZone) {
                        // "M" takes the zone from M values, "Z<n>" is a fixed zone, otherwise a DBF column index
                        String zoneMode = zoneSpec.substring(0, 1);
                        if (!zoneMode.equals("M")) {
                            if (!zoneMode.equals("Z")) {
                                // The column index is parsed from the spec again on each use, so a
                                // spec whose tail is not an integer makes parseInt throw.
                                if (((DbfField) columns.get(Integer.parseInt(zoneSpec.substring(1)))).getType() != 78) {
                                    Log.e("MobileTopographerGIS",
                                            SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                            + part + " p=" + index + " df=" + Integer.parseInt(zoneSpec.substring(1))
                                            + "): zoneContent not numeric!");
                                    return null;
                                }
                                // A numeric cell is cut to an int, so 33.7 becomes zone 33.
                                zone = ((Number) readCell(dbf, record, Integer.parseInt(zoneSpec.substring(1)))).intValue();
                            } else {
                                zone = Integer.parseInt(zoneSpec.substring(1));
                            }
                        } else {
                            // M-value zones are cut to int, and a geometry without M values gives
                            // zone 0.
                            zone = geometry.hasMValues ? ((Double) geometry.getMValues().get(((Integer) geometry.getPartOffsets().get(part)).intValue() + index)).intValue() : 0;
                        }
                    } else {
                        // -2 is stored when zones are off. It is the same value setPoint receives
                        // when the point needs no zone.
                        zone = -2;
                    }
                    boolean hemisphereEnabled = hasHemisphere;
                    String noHemisphere = "NA";
                    // In column mode the cell is kept only in projected mode and only when it is
                    // exactly "N" or "S"; "n", "North" or any value in geographic mode becomes
                    // "NA".
                    if (hemisphereEnabled) {
                        // "N" or "S" is a fixed hemisphere, otherwise a DBF column index
                        String hemisphereMode = hemisphereSpec.substring(0, 1);
                        if (!hemisphereMode.equals("N")) {
                            if (!hemisphereMode.equals("S")) {
                                String hemisphereValue = hemisphere = (String) readCell(dbf, record, Integer.parseInt(hemisphereSpec.substring(1)));
                                if (geographic || !hemisphereValue.equals("N") && !hemisphere.equals("S")) {
                                    hemisphere = "NA";
                                }
                            } else {
                                hemisphere = "S";
                            }
                        } else {
                            hemisphere = "N";
                        }
                    } else {
                        hemisphere = "NA";
                    }
                    if (hasHAccuracy) {
                        int columnIndex = haccuracyColumn;
                        // For accuracies, DOPs, timestamp and measurement counts, -99 returns null
                        // without a log entry. These settings take only -1 (M value) or a column;
                        // -2 is not a mode for them.
                        if (columnIndex == -99) {
                            return null;
                        }
                        if (columnIndex != -1) {
                            if (((DbfField) columns.get(columnIndex)).getType() != 78) {
                                Log.e("MobileTopographerGIS",
                                        SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                        + part + " p=" + index + " df=" + haccuracyColumn + "): haccuracyContent not numeric!");
                                return null;
                            }
                            hAccuracy = (Double) readCell(dbf, record, haccuracyColumn);
                        } else {
                            // Horizontal accuracy falls back to NaN when the geometry has no M
                            // values. The same rule holds for vertical accuracy, HDOP and VDOP.
                            hAccuracy = geometry.hasMValues ? ((Double) geometry.getMValues().get(((Integer) geometry.getPartOffsets().get(part)).intValue() + index)).doubleValue()
                                    : Double.NaN;
                        }
                    } else {
                        // NaN marks each disabled accuracy or DOP, so later code can tell "not
                        // imported" from a real zero.
                        hAccuracy = Double.NaN;
                    }
                    if (hasVAccuracy) {
                        int columnIndex = vaccuracyColumn;
                        if (columnIndex == -99) {
                            return null;
                        }
                        if (columnIndex != -1) {
                            if (((DbfField) columns.get(columnIndex)).getType() != 78) {
                                Log.e("MobileTopographerGIS",
                                        SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                        + part + " p=" + index + " df=" + vaccuracyColumn + "): vaccuracyContent not numeric!");
                                return null;
                            }
                            vAccuracy = (Double) readCell(dbf, record, vaccuracyColumn);
                        } else {
                            vAccuracy = geometry.hasMValues ? ((Double) geometry.getMValues().get(((Integer) geometry.getPartOffsets().get(part)).intValue() + index)).doubleValue()
                                    : Double.NaN;
                        }
                    } else {
                        vAccuracy = Double.NaN;
                    }
                    if (hasHdop) {
                        int columnIndex = hdopColumn;
                        if (columnIndex == -99) {
                            return null;
                        }
                        if (columnIndex != -1) {
                            if (((DbfField) columns.get(columnIndex)).getType() != 78) {
                                Log.e("MobileTopographerGIS",
                                        SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                        + part + " p=" + index + " df=" + hdopColumn + "): hdopContent not numeric!");
                                return null;
                            }
                            hdop = (Double) readCell(dbf, record, hdopColumn);
                        } else {
                            hdop = geometry.hasMValues ? ((Double) geometry.getMValues().get(((Integer) geometry.getPartOffsets().get(part)).intValue() + index)).doubleValue()
                                    : Double.NaN;
                        }
                    } else {
                        hdop = Double.NaN;
                    }
                    if (hasVdop) {
                        int columnIndex = vdopColumn;
                        if (columnIndex == -99) {
                            return null;
                        }
                        if (columnIndex != -1) {
                            if (((DbfField) columns.get(columnIndex)).getType() != 78) {
                                Log.e("MobileTopographerGIS",
                                        SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                        + part + " p=" + index + " df=" + vdopColumn + "): vdopContent not numeric!");
                                return null;
                            }
                            vdop = (Double) readCell(dbf, record, vdopColumn);
                        } else {
                            vdop = geometry.hasMValues ? ((Double) geometry.getMValues().get(((Integer) geometry.getPartOffsets().get(part)).intValue() + index)).doubleValue()
                                    : Double.NaN;
                        }
                    } else {
                        vdop = Double.NaN;
                    }
                    // Unlike the double values, a missing timestamp is 0, not NaN, because the
                    // field is a long.
                    boolean timestampEnabled = hasTimestamp;
                    long noTimestamp = 0L;
                    if (timestampEnabled) {
                        int columnIndex = timestampColumn;
                        if (columnIndex == -99) {
                            return null;
                        }
                        if (columnIndex != -1) {
                            if (((DbfField) columns.get(columnIndex)).getType() != 78) {
                                Log.e("MobileTopographerGIS",
                                        SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                        + part + " p=" + index + " df=" + timestampColumn + "): timestampContent not numeric!");
                                return null;
                            }
                            // The cell is read as a double and cut to a long, so 1700.9 becomes
                            // 1700.
                            timestamp = (long) ((Double) readCell(dbf, record, timestampColumn)).doubleValue();
                        } else {
                            // An M-value timestamp is cut the same way, and a geometry without M
                            // values gives 0.
                            timestamp = geometry.hasMValues
                                    ? (long) ((Double) geometry.getMValues().get(((Integer) geometry.getPartOffsets().get(part)).intValue() + index))
                                    .doubleValue() : noTimestamp;
                        }
                    } else {
                        timestamp = 0L;
                    }
                    // Measurement counts are ints: column values and M values are cut with
                    // intValue(), and an absent or disabled count is 0.
                    if (hasHMeasurements) {
                        int columnIndex = hMeasurementsColumn;
                        if (columnIndex == -99) {
                            return null;
                        }
                        if (columnIndex != -1) {
                            if (((DbfField) columns.get(columnIndex)).getType() != 78) {
                                Log.e("MobileTopographerGIS",
                                        SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                        + part + " p=" + index + " df=" + hMeasurementsColumn + "): hmeasurementsContent not numeric!");
                                return null;
                            }
                            hMeasurements = ((Number) readCell(dbf, record, hMeasurementsColumn)).intValue();
                        } else {
                            hMeasurements = geometry.hasMValues ? ((Double) geometry.getMValues().get(((Integer) geometry.getPartOffsets().get(part)).intValue() + index)).intValue() : 0;
                        }
                    } else {
                        hMeasurements = 0;
                    }
                    if (hasVMeasurements) {
                        int columnIndex = vMeasurementsColumn;
                        if (columnIndex == -99) {
                            return null;
                        }
                        if (columnIndex != -1) {
                            if (((DbfField) columns.get(columnIndex)).getType() != 78) {
                                Log.e("MobileTopographerGIS",
                                        SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t="
                                        + part + " p=" + index + " df=" + vMeasurementsColumn + "): vmeasurementsContent not numeric!");
                                return null;
                            }
                            vMeasurements = ((Number) readCell(dbf, record, vMeasurementsColumn)).intValue();
                        } else {
                            vMeasurements = geometry.hasMValues ? ((Double) geometry.getMValues().get(((Integer) geometry.getPartOffsets().get(part)).intValue() + index)).intValue() : 0;
                        }
                    } else {
                        vMeasurements = 0;
                    }
                    // Type 1 is passed in geographic mode and 2 otherwise; the coordinate system
                    // comes from the fragment's adapter, so all points of one import share it.
                    int coordinateType = geographic ? 1 : 2;
                    int coordinateSystem = SurveyDetailsFragment.getAdapter(SurveyDetailsFragment.this).coordinateSystem;
                    // With labels on, FullPoint gets the prefixed label; with labels off it gets
                    // only the vertex index, e.g. "4", while Point2 still gets the
                    // record-part-index label.
                    String pointName = hasLabel ? label : String.format("%d", Integer.valueOf(index));
                    boolean geographicMode = geographic;
                    // Geographic mode passes (latitude, longitude); projected mode passes
                    // (longitude, latitude), which for -1 sources is X then Y. Zone is the
                    // resolved zone, -1 if zones are off but needed, or -2 if not needed.
                    // Hemisphere is the resolved value, "X" if off but needed, or "NA".
                    point.setPoint(coordinateType, coordinateSystem, pointName, geographicMode ? latitude : longitude, geographicMode ? longitude : latitude, altitude, height, point.requiresZone() ? hasZone ? zone : -1 : -2,
                            point.requiresHemisphere() ? hasHemisphere ? hemisphere : "X" : noHemisphere);
                    // The Point2 takes coordinates back from the FullPoint getters after setPoint,
                    // not from the raw fields. Its id is -1, its note is the "imported from" text
                    // plus sourceName, and the ShapePoint keeps the vertex index with a true flag.
                    return new ShapePoint(new Point2(-1L, label, point.getLatitude(), point.getLongitude(), point.getAltitude(), point.getHeight(), hAccuracy, vAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, null,
                            SurveyDetailsFragment.this.getString(com.velrinex.mobiletopographergis.R.string.importedfrom)
                            + sourceName), index, true);
                }
                // Reached when longitude is -99 after a valid latitude.
                Log.e("MobileTopographerGIS",
                        SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index
                        + "): emptyy .shpX!");
                return null;
            }
            // Reached when latitude is -99; no other value is read for this vertex.
            Log.e("MobileTopographerGIS",
                    SurveyDetailsFragment.logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index
                    + "): emptpy .shpY!");
            return null;
        }
    }
}
