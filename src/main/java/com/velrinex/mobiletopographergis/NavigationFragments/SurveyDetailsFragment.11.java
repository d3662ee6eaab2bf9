/*
 * Holds the state of a survey details screen: the open survey, the current survey unit and entity,
 * selection markers, lists for subsurveys, entities, shapes, points and areas, and a search query.
 * It also implements the listener interfaces of the add, edit, remove, select, position, GNSS and
 * import dialog fragments and of WindowView. Its inner ImportTask turns one vertex of an imported
 * shape, together with the matching attribute row, into a ShapePoint. For each vertex,
 * processPoint reads every requested value either from the geometry (X/Y, Z or M values at the
 * vertex index) or from a numeric attribute column and stores it in the task's own fields. It then
 * passes the coordinates to the caller's FullPoint for conversion in the adapter's coordinate
 * system and builds the point from the converted values. A missing or non-numeric source makes it
 * return null, so callers must skip null results.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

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
import java.util.ArrayList;
import unnamed.DbfField;
import unnamed.DbfReader;
import unnamed.DoublePoint;
import unnamed.Entity;
import unnamed.FullPoint;
import unnamed.GeometryBuilder;
import unnamed.Point2;
import unnamed.Shape;
import unnamed.ShapePoint;
import unnamed.Survey;
import unnamed.SurveyUnit;

public class SurveyDetailsFragment extends Fragment implements
        AddSubsurveyFragment.SubsurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.ObjectRemoveListener, ChooseParentDialogFragment.ParentChooseListener,
        ChoosePositionDialogFragment.ChoosePositionListener,
        SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener,
        EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener,
        EditAreaFragment.AreaEditListener,
        GetGnssPointFragment.GnssPointListener, GetImportParametersFragment.ImportParametersListener,
        WindowView.WindowViewListener {

    public Survey survey;

    public LinearLayoutManager layoutManager2;

    public long selectedId = -1L;
    public boolean changed = false;
    public boolean loading = false;

    public SurveyUnit currentSurvey = null;
    public Entity currentEntity = null;

    public Shape measuringParentShape = null;

    public int selectedPosition = -1;

    /**
     * These are raw ArrayLists, so elements come back as Object and need a cast where they are
     * used; final fixes only the list references, not their contents.
     */
    public final ArrayList subsurveyList = new ArrayList<>();
    public final ArrayList entityList = new ArrayList<>();
    public final ArrayList shapeList = new ArrayList<>();
    public final ArrayList pointList = new ArrayList<>();
    public final ArrayList areaList = new ArrayList<>();

    public String searchQuery = null;


    /**
     * Raw AsyncTask, so its parameter and result types are plain Object. Its fields carry the
     * import options and, after each processPoint call, the values of the last point read.
     */
    public class ImportTask extends AsyncTask {

        public String fileName;
        public Bundle importParams;
        /**
         * Attribute field descriptions indexed by column number; processPoint looks up a column's
         * DbfField here to check its type before reading the cell.
         */
        public ArrayList columns2;
        public int firstRow = 1;
        public String separator = ",";
        public int rowOffset = 0;

        public boolean hasHeader = false;

        public boolean createNew = true;
        public Survey builder = new Survey();
        public int lastRowIndex = -1;
        public String labelPrefix;

        /**
         * Each flag turns on reading of the matching value; when it is off, processPoint stores a
         * default instead: NaN for the double values, 0 for timestamp and counts, -2 for zone,
         * "NA" for hemisphere, and the label falls back to row-vertex.
         */
        public boolean hasLabel;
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
        public boolean hasTimestamp;
        public boolean hasHMeasurements;
        public boolean hasVMeasurements;
        /**
         * In processPoint this flag sets the first setCoordinates argument (1 when set, 2
         * otherwise) and the order in which latitude and longitude are passed, and it turns any
         * hemisphere read from a cell into "NA".
         */
        public boolean hasHeaderSection;

        /**
         * Column indexes into columns2, or one of the codes listed above processPoint.
         */
        public int labelColumn;
        public int latitudeColumn;
        public int longitudeColumn;
        public int altitudeColumn;
        public int heightColumn;
        /**
         * The first character picks the source and the rest holds a number: "Z33" gives zone 33,
         * "M" takes the M value, and any other letter reads the column whose index follows, so
         * "C4" reads column 4. For hemisphereSpec, "N" or "S" fix the value, and any other letter
         * reads the column index after it.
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

        /**
         * Scratch values for the point being built; each processPoint call overwrites them, so
         * they hold only the last point.
         */
        public String label;
        public double latitude;
        public double longitude;
        public double altitude;
        public double height;
        public int zone;
        public String hemisphere;
        public double horizontalAccuracy;
        public double verticalAccuracy;
        public double hdop;
        public double vdop;
        public long timestamp;
        public int hMeasurements;
        public int vMeasurements;

        // Column codes: -99 = not set, -1 = taken from the shape geometry (M values / points), -2 = automatic or Z values
        public final ShapePoint processPoint(GeometryBuilder gb, int rmp, int z, DbfReader f, FullPoint p, String fname) {
            if(hasLabel) {
                // A label is requested but no source is set, so the point is rejected.
                if(labelColumn == -99) {
                    Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(rmp="+rmp+"): empty label!");
                    return null;
                }
                switch(labelColumn) {
                    case -2:
                        // Automatic label from row and vertex: row 3, vertex 5 gives "3-5".
                        label = rmp + "-" + z;
                        break;
                    case -1:
                        // This M value is looked up by the vertex index z, like the zone,
                        // accuracy, DOP, timestamp and count reads below.
                        label = gb.getMValues().get(z) + "";
                        break;
                    default:
                        // Any other value is a column index; the cell is turned into text with
                        // toString, so no type check is made here, unlike the numeric columns.
                        label = readCell(f,rmp, labelColumn).toString();
                }
                // The prefix goes only on labels taken from a source, not on the fallback below:
                // with prefix "P" and label "3-5" the result is "P3-5".
                label = "" + (hasPrefix ? labelPrefix : "") + label;
            } else {
                // Without hasLabel, the Point2 still gets this row-vertex label, but
                // setCoordinates below receives only the vertex index as text.
                label = rmp + "-" + z;
            }

            if(latitudeColumn == -99) {
                Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r="+rmp+" p="+z+"): empty .shpY!");
                return null;
            }

            // Code -1 takes the vertex's Y as latitude; the longitude block takes X the same way.
            if(latitudeColumn == -1) {
                latitude = ((DoublePoint)gb.getPoints().get(z)).getY();
            } else {
                // The field type must be 78, which the log message treats as numeric; otherwise
                // the point is dropped.
                if(((DbfField) columns2.get(latitudeColumn)).getType() != 78) {
                    Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r="+rmp+" df="+latitudeColumn+"): latitudeContent not numeric!");
                    return null;
                }
                latitude = (double) readCell(f, rmp, latitudeColumn);
            }

            if(longitudeColumn == -99) {
                Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r="+rmp+" p="+z+"): emmpty .shpX!");
                return null;
            }

            if(longitudeColumn == -1) {
                longitude = ((DoublePoint)gb.getPoints().get(z)).getX();
            } else {
                if(((DbfField) columns2.get(longitudeColumn)).getType() != 78) {
                    Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r="+rmp+" p="+z+" df="+longitudeColumn+"): longitudeContent not numeric!");
                    return null;
                }
                longitude = (double) readCell(f, rmp, longitudeColumn);
            }

            if(hasAltitude) {
                if(altitudeColumn == -99) {
                    Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r="+rmp+" p="+z+"): empty altitude!");
                    return null;
                }
                if(altitudeColumn == -1) {
                    // Code -1 uses the M value at the vertex, or NaN when the geometry has no M
                    // values; -2 reads the Z value at the vertex directly.
                    altitude = gb.hasM ? (double) gb.getMValues().get(z) : Double.NaN;
                } else if (altitudeColumn == -2) {
                        altitude = (double) gb.getZValues().get(z);
                } else {
                    if (((DbfField) columns2.get(altitudeColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + rmp + " p=" + z + " df=" + altitudeColumn + "): altitudeContent not numeric!");
                        return null;
                    }
                    altitude = (double) readCell(f, rmp, altitudeColumn);
                }
            } else {
                altitude = Double.NaN;
            }

            if(hasHeight) {
                if(heightColumn == -99) {
                    Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r="+rmp+" p="+z+"): empty height!");
                    return null;
                }
                if(heightColumn == -1) {
                    // Height follows the same three-way choice as altitude: M value or NaN, Z
                    // value, or a numeric column.
                    height = gb.hasM ? (double) gb.getMValues().get(z) : Double.NaN;
                } else if (heightColumn == -2) {
                    height = (double) gb.getZValues().get(z);
                } else {
                    if (((DbfField) columns2.get(heightColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + rmp + " p=" + z + " df=" + heightColumn + "): heightContent not numeric!");
                        return null;
                    }
                    height = (double) readCell(f, rmp, heightColumn);
                }
            } else {
                height = Double.NaN;
            }

            if(hasZone) {
                // With "M", an M value such as 33.7 truncates to zone 33 through intValue; a
                // geometry without M values gives zone 0.
                switch (zoneSpec.substring(0, 1)) {
                    case "Z":
                        zone = Integer.parseInt(zoneSpec.substring(1));
                        break;
                    case "M":
                        zone = gb.hasM ? ((Double) gb.getMValues().get(z)).intValue() : 0;
                        break;
                    default:
                        if(((DbfField) columns2.get(Integer.parseInt(zoneSpec.substring(1)))).getType() != 78) {
                            Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + rmp + " p=" + z +" df=" + Integer.parseInt(zoneSpec.substring(1)) + "): zoneContent not numeric!");
                            return null;
                        }
                        zone = (int) readCell(f, rmp, Integer.parseInt(zoneSpec.substring(1)));
                        break;
                }
            } else {
                // This -2 is stored in the zone field only; the zone argument to setCoordinates is
                // rebuilt from hasZone below.
                zone = -2;
            }
            if(hasHemisphere) {
                switch (hemisphereSpec.substring(0, 1)) {
                    case "N":
                        hemisphere = "N";
                        break;
                    case "S":
                        hemisphere = "S";
                        break;
                    default:
                        hemisphere = (String) readCell(f, rmp, Integer.parseInt(hemisphereSpec.substring(1)));
                        // A cell value is kept only when hasHeaderSection is false and the value
                        // is exactly "N" or "S"; anything else becomes "NA", including every cell
                        // value when hasHeaderSection is true.
                        if (!hasHeaderSection && (hemisphere.equals("N") || hemisphere.equals("S"))) {
                            break;
                        } else {
                            hemisphere = "NA";
                            break;
                        }
                }
            } else {
                hemisphere = "NA";
            }

            if(hasHAccuracy) {
                // An unset accuracy source returns null without a log entry, unlike the label and
                // coordinate checks; the same holds for the vertical accuracy, DOP, timestamp and
                // count sources below.
                if(haccuracyColumn == -99) return null;
                if(haccuracyColumn != -1) {
                    if(((DbfField) columns2.get(haccuracyColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + rmp + " p=" + z +" df=" + haccuracyColumn + "): haccuracyContent not numeric!");
                        return null;
                    }
                    horizontalAccuracy = (double) readCell(f, rmp, haccuracyColumn);
                } else {
                    // When the geometry has no M values, the accuracy becomes NaN instead of
                    // rejecting the point.
                    horizontalAccuracy = gb.hasM ? (double) gb.getMValues().get(z) : Double.NaN;
                }
            } else {
                horizontalAccuracy = Double.NaN;
            }
            if(hasVAccuracy) {
                if(vaccuracyColumn == -99) return null;
                if(vaccuracyColumn != -1) {
                    if(((DbfField) columns2.get(vaccuracyColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + rmp + " p=" + z +" df=" + vaccuracyColumn + "): vaccuracyContent not numeric!");
                        return null;
                    }
                    verticalAccuracy = (double) readCell(f, rmp, vaccuracyColumn);
                } else {
                    verticalAccuracy = gb.hasM ? (double) gb.getMValues().get(z) : Double.NaN;
                }
            } else {
                verticalAccuracy = Double.NaN;
            }
            if(hasHdop) {
                if(hdopColumn == -99) return null;
                if(hdopColumn != -1) {
                    if(((DbfField) columns2.get(hdopColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + rmp + " p=" + z +" df=" + hdopColumn + "): hdopContent not numeric!");
                        return null;
                    }
                    hdop = (double) readCell(f, rmp, hdopColumn);
                } else {
                    hdop = gb.hasM ? (double) gb.getMValues().get(z) : Double.NaN;
                }
            } else {
                hdop = Double.NaN;
            }
            if(hasVdop) {
                if(vdopColumn == -99) return null;
                if(vdopColumn != -1) {
                    if(((DbfField) columns2.get(vdopColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + rmp + " p=" + z +" df=" + vdopColumn + "): vdopContent not numeric!");
                        return null;
                    }
                    vdop = (double) readCell(f, rmp, vdopColumn);
                } else {
                    vdop = gb.hasM ? (double) gb.getMValues().get(z) : Double.NaN;
                }
            } else {
                vdop = Double.NaN;
            }
            if(hasTimestamp) {
                if(timestampColumn == -99) return null;
                if(timestampColumn != -1) {
                    if(((DbfField) columns2.get(timestampColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + rmp + " p=" + z +" df=" + timestampColumn + "): timestampContent not numeric!");
                        return null;
                    }
                    timestamp = (long) readCell(f, rmp, timestampColumn);
                } else {
                    // The M value is truncated to a whole long, so 1500.9 gives 1500; a geometry
                    // without M values gives 0.
                    timestamp = gb.hasM ? (long) ((Double) gb.getMValues().get(z)).doubleValue() : 0;
                }
            } else {
                timestamp = 0;
            }
            if(hasHMeasurements) {
                if(hMeasurementsColumn == -99) return null;
                if(hMeasurementsColumn != -1) {
                    if(((DbfField) columns2.get(hMeasurementsColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + rmp + " p=" + z +" df=" + hMeasurementsColumn + "): hmeasurementsContent not numeric!");
                        return null;
                    }
                    hMeasurements = (int) readCell(f, rmp, hMeasurementsColumn);
                } else {
                    // intValue truncates toward zero, so an M value of 4.9 gives 4 measurements;
                    // without M values the count is 0.
                    hMeasurements = gb.hasM ? ((Double) gb.getMValues().get(z)).intValue() : 0;
                }
            } else {
                hMeasurements = 0;
            }
            if(hasVMeasurements) {
                if(vMeasurementsColumn == -99) return null;
                if(vMeasurementsColumn != -1) {
                    if(((DbfField) columns2.get(vMeasurementsColumn)).getType() != 78) {
                        Log.e("MobileTopographerGIS", SurveyDetailsFragment.getLogTag() + " doImportFile_AT.proccesPoint(r=" + rmp + " p=" + z +" df=" + vMeasurementsColumn + "): vmeasurementsContent not numeric!");
                        return null;
                    }
                    vMeasurements = (int) readCell(f, rmp, vMeasurementsColumn);
                } else {
                    vMeasurements = gb.hasM ? ((Double) gb.getMValues().get(z)).intValue() : 0;
                }
            } else {
                vMeasurements = 0;
            }
            // The caller's FullPoint converts the raw values in the adapter's coordinate system.
            // The zone argument is the read zone (or -1 when none was read) only if p has a local
            // grid, and -2 otherwise. The hemisphere argument is the read value (or "X" when none
            // was read) only if p is geocentric, and "NA" otherwise.
            p.setCoordinates(hasHeaderSection ? 1 : 2,
                    SurveyDetailsFragment.getAdapter(SurveyDetailsFragment.this).coordinateSystem,
                    hasLabel ? label : String.format("%d", z),
                    hasHeaderSection ? latitude : longitude,
                    hasHeaderSection ? longitude : latitude,
                    altitude,
                    height,
                    p.hasLocalGrid() ? (hasZone ? zone : -1) : -2,
                    p.hasGeocentric() ? (hasHemisphere ? hemisphere : "X") : "NA");

            // The point takes the converted phi, lambda, altitude and height from p, not the raw
            // values read above, while label, accuracy, DOP, timestamp and counts come straight
            // from this call. It passes id -1L and a text made of the importedfrom string followed
            // by the file name; the vertex index z and true go to ShapePoint.
            return new ShapePoint(new Point2(-1L,
                    label,
                    p.getPhi(),
                    p.getLambda(),
                    p.getAlt(),
                    p.getHeight(),
                    horizontalAccuracy,
                    verticalAccuracy,
                    hdop,
                    vdop,
                    timestamp,
                    hMeasurements,
                    vMeasurements,
                    null,
                    SurveyDetailsFragment.this.getString(R.string.importedfrom) + fname), z, true);
        }
    }

}
