/*
 * Holds the state of a survey map screen and receives callbacks from many add, edit, select,
 * import and position dialogs through the listener interfaces it implements. The inner ImportTask
 * stores the settings of one import and builds survey points from shapefile geometry together with
 * its DBF attribute table. Its processPoint fills a fixed series of scratch fields in order:
 * label, latitude, longitude, altitude, height, zone, hemisphere, accuracies, DOPs, timestamp and
 * measurement counts. It then runs the coordinates through a FullPoint conversion and wraps the
 * result in a ShapePoint. Each value comes from a chosen DBF column or from the geometry itself,
 * and an unset or non-numeric column makes the whole point fail with null.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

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
import java.util.ArrayList;
import unnamed.BitmapLoader;
import unnamed.DbfField;
import unnamed.DbfReader;
import unnamed.DoublePoint;
import unnamed.FullPoint;
import unnamed.GeometryBuilder;
import unnamed.ReferenceObject;
import unnamed.ResponseSink;
import unnamed.ShapePoint;
import unnamed.Survey;
import unnamed.SurveyPoint;

/**
 * All state fields are public, so dialogs and the import task can read and change them directly
 * instead of through accessors.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink, BitmapLoader.DialogListener, AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener, SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener, EditRouteFragment.Listener, ChooseParentDialogFragment.ParentChooseListener, ChoosePositionDialogFragment.ChoosePositionListener, UniqueInstanceFragment.InstanceConfirmListener, GetImportParametersFragment.ImportParametersListener, IndirectTypeFragment.TypeSelectionListener, IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener {
  public Survey surveyData;

  public ReferenceObject currentSurvey;

  public int unitsMode;

  /**
   * Starts at 0 before any edit action changes it.
   */
  public int editMode = 0;

  /**
   * The entity, area and route ids all start at -1 before anything is chosen.
   */
  public long selectedEntityId = -1L;

  public long areaId = -1L;

  public long routeId = -1L;

  /**
   * Flags start false and are only read or set by code outside this method.
   */
  public boolean hasSelection = false;
  public boolean needsRedraw = false;
  public boolean boundsDirty = false;
  /**
   * Bounds start at opposite infinities, so the first finite coordinate compared against them
   * replaces both the minimum and the maximum; until then the box holds no point.
   */
  public double minLatitude = Double.POSITIVE_INFINITY;
  public double maxLatitude = Double.NEGATIVE_INFINITY;
  public double minLongitude = Double.POSITIVE_INFINITY;
  public double maxLongitude = Double.NEGATIVE_INFINITY;

  /**
   * Starts true and is the only flag here that begins set.
   */
  public boolean isFirstShow = true;

  public boolean hasBeenMoved = false;

  /**
   * Holds the settings of one import plus scratch fields for the point being built; each
   * processPoint call overwrites the scratch values left by the previous call.
   */
  public class ImportTask extends AsyncTask {
    public Bundle arguments;
    public String fileName;
    /**
     * Defaults before the caller sets options: comma separator, no header row, clear before
     * import, and no group chosen (-1).
     */
    public int mode = 1;
    public String separator = ",";
    public int[] columnIndexes = null;
    public boolean hasHeader = false;
    public boolean clearBeforeImport = true;
    public int groupIndex = -1;
    public Survey converter = new Survey();
    /**
     * DbfField descriptors indexed the same way as the reader's columns; processPoint looks up a
     * column's type here before reading its value, so this list must be filled before any point is
     * processed.
     */
    public ArrayList columns;
    public boolean hasLabel;
    public boolean hasPrefix;
    public String labelPrefix;
    public int labelColumn;
    /**
     * Each has* flag turns a value on, and the matching *Column index says where to read it.
     */
    public boolean hasLatitude, hasAltitude, hasHeight;
    public int latitudeColumn, longitudeColumn, altitudeColumn, heightColumn;
    public double latitude, longitude, altitude, height;
    public boolean hasZone;
    /**
     * First character picks the zone source and the rest holds a number; see the zone step in
     * processPoint.
     */
    public String zoneSpec;
    public int zone;
    public boolean hasHemisphere;
    public String hemisphereSpec;
    public boolean hasHAccuracy, hasVAccuracy, hasHdop, hasVdop, hasTimestamp, hasHMeasurements, hasVMeasurements;
    public int hAccuracyColumn, vAccuracyColumn, hdopColumn, vdopColumn, timestampColumn, hMeasurementsColumn, vMeasurementsColumn;
    public double hAccuracy, vAccuracy, hdop, vdop;
    public long timestamp;
    public int hMeasurements, vMeasurements;
    public String hemisphere;
    public String label;
    public boolean swapAxes;

    /**
     * Builds the point {@code part} of shape record {@code row}. A column index of -99 means no column was chosen;
     * -1 and -2 take the value from the shape geometry instead of the DBF table.
     */
    public final ShapePoint processPoint(GeometryBuilder collection, int row, int part, DbfReader reader, FullPoint p, String importedFilePrefix) {
      // The label is resolved first, so a missing label column rejects the point before any
      // coordinate is read.
      if (hasLabel) {
        if (labelColumn == -99) {
          Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(rmp=" + row + "): empty label!");
          return null;
        }
        switch (labelColumn) {
          case -2:
            // Record 3, part 0 gives the label "3-0".
            label = row + "-" + part;
            break;
          case -1:
            // Uses the M value indexed by record, not by part, so every part of a record gets the
            // same label.
            label = "" + collection.getMValues().get(row);
            break;
          default:
            label = getValueAt(reader, row, labelColumn).toString();
            break;
        }
        // With prefix "P" and a label of "12" the result is "P12"; when hasPrefix is off nothing
        // is added.
        label = "" + (hasPrefix ? labelPrefix : "") + label;
      } else {
        // Without a label column, every point is named by record and part, e.g. "5-2".
        label = row + "-" + part;
      }
      // 78 is 'N', the numeric DBF field type
      switch (latitudeColumn) {
        case -99:
          Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + "): empty .shpY!");
          return null;
        case -1:
          latitude = ((DoublePoint) collection.getPoints().get(part)).getY();
          break;
        default:
          if (((DbfField) columns.get(latitudeColumn)).getType() != 78) {
            Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " df=" + latitudeColumn + "): latitudeContent not numeric!");
            return null;
          }
          // The cast unboxes the value, so getValueAt must return a Double for numeric fields.
          latitude = (double) getValueAt(reader, row, latitudeColumn);
          break;
      }
      switch (longitudeColumn) {
        case -99:
          Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + "): emmpty .shpX!");
          return null;
        case -1:
          longitude = ((DoublePoint) collection.getPoints().get(part)).getX();
          break;
        default:
          if (((DbfField) columns.get(longitudeColumn)).getType() != 78) {
            Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + longitudeColumn + "): longitudeContent not numeric!");
            return null;
          }
          longitude = (double) getValueAt(reader, row, longitudeColumn);
          break;
      }
      // For altitude, -2 reads the Z value of this part, and -1 reads the M value of this record,
      // giving NaN when the geometry has no M values.
      if (hasAltitude) {
        switch (altitudeColumn) {
          case -99:
            Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + "): empty altitude!");
            return null;
          case -2:
            altitude = (double) collection.getZValues().get(part);
            break;
          case -1:
            altitude = collection.hasM ? (double) collection.getMValues().get(row) : Double.NaN;
            break;
          default:
            if (((DbfField) columns.get(altitudeColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + altitudeColumn + "): altitudeContent not numeric!");
              return null;
            }
            altitude = (double) getValueAt(reader, row, altitudeColumn);
            break;
        }
      } else {
        // NaN marks an altitude that was not imported.
        altitude = Double.NaN;
      }

      // Height uses the same column scheme and NaN default as altitude.
      if (hasHeight) {
        switch (heightColumn) {
          case -99:
            Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + "): empty height!");
            return null;
          case -2:
            height = (double) collection.getZValues().get(part);
            break;
          case -1:
            height = collection.hasM ? (double) collection.getMValues().get(row) : Double.NaN;
            break;
          default:
            if (((DbfField) columns.get(heightColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + heightColumn + "): heightContent not numeric!");
              return null;
            }
            height = (double) getValueAt(reader, row, heightColumn);
            break;
        }
      } else {
        height = Double.NaN;
      }
      if (hasZone) {
        // A spec starting with "M" takes the M value of this part as the zone, or 0 without M
        // values. "Z33" sets zone 33 directly. Any other first letter treats the rest as a column
        // index, so a spec ending in "4" reads DBF column 4.
        switch (zoneSpec.substring(0, 1)) {
          case "M":
            zone = collection.hasM ? ((Double) collection.getMValues().get(part)).intValue() : 0;
            break;
          case "Z":
            zone = Integer.parseInt(zoneSpec.substring(1));
            break;
          default:
            if (((DbfField) columns.get(Integer.parseInt(zoneSpec.substring(1)))).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + Integer.parseInt(zoneSpec.substring(1)) + "): zoneContent not numeric!");
              return null;
            }
            zone = ((Number) getValueAt(reader, row, Integer.parseInt(zoneSpec.substring(1)))).intValue();
            break;
        }
      } else {
        // This -2 never reaches setCoordinates, which passes -1 for the zone whenever hasZone is
        // off.
        zone = -2;
      }
      if (hasHemisphere) {
        // "N" or "S" fixes the hemisphere for every point. Any other first letter reads the
        // hemisphere text from the column number that follows it.
        switch (hemisphereSpec.substring(0, 1)) {
          case "N":
            hemisphere = "N";
            break;
          case "S":
            hemisphere = "S";
            break;
          default:
            hemisphere = (String) getValueAt(reader, row, Integer.parseInt(hemisphereSpec.substring(1)));
            // The column value is kept only when it is exactly "N" or "S" and axes are not
            // swapped; "n", "South" or any value with swapAxes on becomes "NA".
            if (swapAxes || !hemisphere.equals("N") && !hemisphere.equals("S")) {
              hemisphere = "NA";
            }
            break;
        }
      } else {
        hemisphere = "NA";
      }
      // Unlike the earlier steps, -99 here returns null without logging. For -1 the M value is
      // read by part rather than by record, and the same holds for the vertical accuracy, DOP,
      // timestamp and count steps below.
      if (hasHAccuracy) {
        switch (hAccuracyColumn) {
          case -99:
            return null;
          case -1:
            hAccuracy = collection.hasM ? (double) collection.getMValues().get(part) : Double.NaN;
            break;
          default:
            if (((DbfField) columns.get(hAccuracyColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + hAccuracyColumn + "): haccuracyContent not numeric!");
              return null;
            }
            hAccuracy = (double) getValueAt(reader, row, hAccuracyColumn);
            break;
        }
      } else {
        hAccuracy = Double.NaN;
      }
      if (hasVAccuracy) {
        switch (vAccuracyColumn) {
          case -99:
            return null;
          case -1:
            vAccuracy = collection.hasM ? (double) collection.getMValues().get(part) : Double.NaN;
            break;
          default:
            if (((DbfField) columns.get(vAccuracyColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + vAccuracyColumn + "): vaccuracyContent not numeric!");
              return null;
            }
            vAccuracy = (double) getValueAt(reader, row, vAccuracyColumn);
            break;
        }
      } else {
        vAccuracy = Double.NaN;
      }
      // DOP values follow the same scheme as the accuracies, with NaN when not imported.
      if (hasHdop) {
        switch (hdopColumn) {
          case -99:
            return null;
          case -1:
            hdop = collection.hasM ? (double) collection.getMValues().get(part) : Double.NaN;
            break;
          default:
            if (((DbfField) columns.get(hdopColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + hdopColumn + "): hdopContent not numeric!");
              return null;
            }
            hdop = (double) getValueAt(reader, row, hdopColumn);
            break;
        }
      } else {
        hdop = Double.NaN;
      }
      if (hasVdop) {
        switch (vdopColumn) {
          case -99:
            return null;
          case -1:
            vdop = collection.hasM ? (double) collection.getMValues().get(part) : Double.NaN;
            break;
          default:
            if (((DbfField) columns.get(vdopColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + vdopColumn + "): vdopContent not numeric!");
              return null;
            }
            vdop = (double) getValueAt(reader, row, vdopColumn);
            break;
        }
      } else {
        vdop = Double.NaN;
      }
      // An M-based timestamp is truncated to a long, e.g. 1.7E9 gives 1700000000; 0 means no
      // timestamp.
      if (hasTimestamp) {
        switch (timestampColumn) {
          case -99:
            return null;
          case -1:
            timestamp = collection.hasM ? ((Double) collection.getMValues().get(part)).longValue() : 0;
            break;
          default:
            if (((DbfField) columns.get(timestampColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + timestampColumn + "): timestampContent not numeric!");
              return null;
            }
            timestamp = ((Number) getValueAt(reader, row, timestampColumn)).longValue();
            break;
        }
      } else {
        timestamp = 0;
      }
      // Measurement counts are truncated to int and default to 0 when absent.
      if (hasHMeasurements) {
        switch (hMeasurementsColumn) {
          case -99:
            return null;
          case -1:
            hMeasurements = collection.hasM ? ((Double) collection.getMValues().get(part)).intValue() : 0;
            break;
          default:
            if (((DbfField) columns.get(hMeasurementsColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + hMeasurementsColumn + "): hmeasurementsContent not numeric!");
              return null;
            }
            hMeasurements = ((Number) getValueAt(reader, row, hMeasurementsColumn)).intValue();
            break;
        }
      } else {
        hMeasurements = 0;
      }
      if (hasVMeasurements) {
        switch (vMeasurementsColumn) {
          case -99:
            return null;
          case -1:
            vMeasurements = collection.hasM ? ((Double) collection.getMValues().get(part)).intValue() : 0;
            break;
          default:
            if (((DbfField) columns.get(vMeasurementsColumn)).getType() != 78) {
              Log.e("MobileTopographerGIS", getLogPrefix() + " doImportFile_AT.proccesPoint(r=" + row + " p=" + part + " df=" + vMeasurementsColumn + "): vmeasurementsContent not numeric!");
              return null;
            }
            vMeasurements = ((Number) getValueAt(reader, row, vMeasurementsColumn)).intValue();
            break;
        }
      } else {
        vMeasurements = 0;
      }
      // When swapAxes is off, the mode is 2 and longitude goes first as x, then latitude as y;
      // when it is on, the mode is 1 and the order is reversed. The zone passed is zone or -1 when
      // the point has a local grid, and -2 when it does not. The hemisphere passed is the parsed
      // one or "X" when the point has a geocentric part, and "NA" when it does not. The name
      // passed is the label, or just the part number when no label column is set.
      p.setCoordinates(swapAxes ? 1 : 2, getMapLayer(SurveyMapFragment.this).coordinateSystem, hasLabel ? label : String.format("%d", part), swapAxes ? latitude : longitude, swapAxes ? longitude : latitude, altitude, height, p.hasLocalGrid() ? hasZone ? zone : -1 : -2, p.hasGeocentric() ? hasHemisphere ? hemisphere : "X" : "NA");
      // Coordinates are read back from p after conversion, while the accuracy, DOP, timestamp and
      // count values are stored as read. The id is -1, and the note joins the localized "imported
      // from" text with the file prefix.
      return new ShapePoint(new SurveyPoint(-1L, label, p.getLatitude(), p.getLongitude(), p.getAltitude(), p.getHeight(), hAccuracy, vAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements, null, SurveyMapFragment.this.getString(com.velrinex.mobiletopographergis.R.string.importedfrom) + importedFilePrefix), part, true);
    }
  }
}
