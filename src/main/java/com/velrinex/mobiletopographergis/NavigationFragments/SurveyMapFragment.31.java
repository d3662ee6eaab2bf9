/*
 * Holds a survey map screen that receives results from many add, edit, select, import and position
 * dialogs, and an import task that turns shapefile geometry plus DBF attribute rows into survey
 * points. ImportTask's public fields are filled in as a column mapping before points are
 * processed. For each vertex, processPoint reads every attribute from the geometry, its M or Z
 * values, a DBF column or a fixed value. It then passes the coordinates through a FullPoint for
 * conversion and wraps the result in a ShapePoint. The outer fragment's fields hold map bounds,
 * selection ids and redraw flags.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import com.velrinex.mobiletopographergis.R;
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
import unnamed.FullPoint;
import unnamed.Point2;
import unnamed.ReferenceObject;
import unnamed.ResponseSink;
import unnamed.ShapeGeometry;
import unnamed.ShapePoint;
import unnamed.Survey;

/**
 * The fragment is the callback target for each listed dialog listener and for the bitmap loader,
 * so every dialog result returns to this one object.
 */
public class SurveyMapFragment extends Fragment implements ResponseSink, BitmapLoader.DialogListener, AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener,
		AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, RemoveObjectFragment.RemoveListener,
		SelectObjectFragment.OnObjectSelectedListener,

		EditSurveyFragment.SurveyListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener,

		EditAreaFragment.AreaSaveListener,

		EditRouteFragment.RouteEditListener, ChooseParentDialogFragment.ParentChoiceListener,

		ChoosePositionDialogFragment.ChoosePositionListener, UniqueInstanceFragment.InstanceConfirmListener,

		GetImportParametersFragment.ImportParametersListener, IndirectTypeFragment.TypeSelectionListener, IndirectPointFragment.IndirectPointListener,

		EditPointsFragment.PointsListener {

	/**
	 * Raw AsyncTask whose fields act as the import configuration; processPoint also overwrites the
	 * per-point value fields (label through vMeasurements) on every call.
	 */
	public class ImportTask extends AsyncTask {
		public ProgressBar progressBar;

		public String fileName;

		/**
		 * Scratch values for the vertex being processed; each processPoint call sets them all
		 * before building its point.
		 */
		public String label;
		public double latitude;
		public double longitude;
		public String zoneSpec;
		public String hemisphereSpec;
		public double altitude;
		public double height;
		public int zone;
		public String hemisphere;
		public double hAccuracy;
		public double vAccuracy;
		public double hdop;
		public double vdop;
		public long timestamp;
		public int hMeasurements;
		public int vMeasurements;

		public String labelPrefix;

		/**
		 * Each has* flag decides whether the matching *Column or *Spec field is consulted at all;
		 * when a flag is false, a default such as NaN, 0 or a generated label is used.
		 */
		public boolean hasLabel;
		public int labelColumn;
		public int latitudeColumn;
		public int longitudeColumn;
		public boolean hasAltitude;
		public boolean hasHeight;
		public int altitudeColumn;
		public int heightColumn;
		public boolean hasZone;
		public boolean hasHemisphere;
		public boolean swapAxes;
		public boolean hasPrefix;
		public boolean importOption;
		public boolean hasHAccuracy;
		public boolean hasVAccuracy;
		public boolean hasHdop;
		public boolean hasVdop;
		public boolean hasTimestamp;
		public boolean hasHMeasurements;
		public boolean hasVMeasurements;
		public int hAccuracyColumn;
		public int vAccuracyColumn;
		public int hdopColumn;
		public int vdopColumn;
		public int timestampColumn;
		public int hMeasurementsColumn;
		public int vMeasurementsColumn;

		/**
		 * Defaults for text-style imports: comma separator, no header row, no preselected column
		 * indexes.
		 */
		public int mode = 1;
		public String separator = ",";
		public int column = 0;
		public int[] columnIndexes = null;
		public boolean hasHeader = false;

		public boolean clearBeforeImport = true;

		public Survey converter = new Survey();
		/**
		 * Raw list of DbfField, indexed by the same column numbers stored in the *Column fields;
		 * processPoint checks each field's type code against 'N' before reading a number from it.
		 */
		public ArrayList dbfFields;
		public Bundle arguments;

		/**
		 * Returns null as soon as any enabled attribute is mapped to -99 or to a DBF column whose
		 * type is not 'N', so the caller must skip null results. Otherwise it fills acdd with the
		 * raw coordinates and returns a new point built from acdd's converted values.
		 */
		public final ShapePoint processPoint(ShapeGeometry shape, int record, int part, int index, DbfReader r, FullPoint acdd, String shpFilename) {
			// Negative column indexes select sources outside the DBF: -1 the shape geometry or its M values,
			// -2 its Z values (or a generated label), -99 a missing mapping
			if (hasLabel) {
				// M values are stored flat for the whole shape, so the part's start offset is
				// added to the vertex index; with part 1 starting at 10 and index 3, M value 13 is
				// used.
				if (labelColumn == -1)
					label = "" + shape.getMValues().get(shape.getPartIndices().get(part)+index);
				else if (labelColumn == -2)
					label = record + "-" + part + "-" + index;
				else if (labelColumn == -99) {
					// A label mapping of -99 aborts this vertex with a log entry instead of
					// importing an unnamed point.
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + "): empty label!");
					return null;
				}
				else
					label = getDbfValue(r, record, labelColumn).toString();

				// The prefix is applied to every label source, including the generated
				// record-part-index form.
				label = (hasPrefix ? labelPrefix : "")  + label;
			}
			else {
				// Without a label mapping, record 5, part 0, index 2 gives the label "5-0-2".
				label = record + "-" + part + "-" + index;
			}

			// -1 takes latitude from the vertex Y and, below, longitude from its X.
			if (latitudeColumn == -1)
				latitude = shape.getPartPoints(part).get(index).getY();
			else if (latitudeColumn == -99) {
				Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + "): emptpy .shpY!");
				return null;
			}
			else if (((DbfField) dbfFields.get(latitudeColumn)).getType() != 'N') {
				Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + latitudeColumn + "): latitudeContent not numeric!");
				return null;
			}
			else
				latitude = (double) getDbfValue(r, record, latitudeColumn);

			if (longitudeColumn == -1)
				longitude = shape.getPartPoints(part).get(index).getX();
			else if (longitudeColumn == -99) {
				Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + "): emptyy .shpX!");
				return null;
			}
			else if (((DbfField) dbfFields.get(longitudeColumn)).getType() != 'N') {
				Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + longitudeColumn + "): longitudeContent not numeric!");
				return null;
			}
			else
				longitude = (double) getDbfValue(r, record, longitudeColumn);

			// With -1, the value comes from the M array when the shape has M values and is NaN
			// otherwise; -2 reads the Z array at the same flat offset.
			if (hasAltitude) {
				if (altitudeColumn == -1)
					altitude = shape.hasM ? shape.getMValues().get(shape.getPartIndices().get(part)+index) : Double.NaN;
				else if (altitudeColumn == -2)
					altitude = shape.getZValues().get(shape.getPartIndices().get(part)+index);
				else if (altitudeColumn == -99) {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + "): empty altitude!");
					return null;
				}
				else if (((DbfField) dbfFields.get(altitudeColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + altitudeColumn + "): altitudeContent not numeric!");
					return null;
				}
				else
					altitude = (double) getDbfValue(r, record, altitudeColumn);
			}
			else
				altitude = Double.NaN;

			// Height follows the same source rules as altitude.
			if (hasHeight) {
				if (heightColumn == -1)
					height = shape.hasM ? shape.getMValues().get(shape.getPartIndices().get(part)+index) : Double.NaN;
				else if (heightColumn == -2)
					height = shape.getZValues().get(shape.getPartIndices().get(part)+index);
				else if (heightColumn == -99) {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + "): empty height!");
					return null;
				}
				else if (((DbfField) dbfFields.get(heightColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + heightColumn + "): heightContent not numeric!");
					return null;
				}
				else
					height = (double) getDbfValue(r, record, heightColumn);
			}
			else
				height = Double.NaN;

			// The first character picks the source ("M" M values, "Z" a fixed zone number), the rest is a number or a DBF column
			if (hasZone) {
				switch (zoneSpec.substring(0,1)) {
					case "M":
						// M values are truncated to an int zone, so 33.7 becomes 33; a shape
						// without M values gives zone 0.
						zone = shape.hasM ? shape.getMValues().get(shape.getPartIndices().get(part)+index).intValue() : 0;
						break;
					case "Z":
						// A spec such as "Z33" fixes zone 33 for every point.
						zone = Integer.parseInt(zoneSpec.substring(1));
						break;
					default:
						// For any other first character, the rest of the spec is a DBF column
						// number; "D4" reads column 4, which must be numeric.
						if (((DbfField) dbfFields.get(Integer.parseInt(zoneSpec.substring(1)))).getType() != 'N') {
							Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + Integer.parseInt(zoneSpec.substring(1)) + "): zoneContent not numeric!");
							return null;
						}
						zone = (int) getDbfValue(r, record, Integer.parseInt(zoneSpec.substring(1)));
				}
			}
			else
				zone = -2;

			// "N" or "S" is a fixed hemisphere, otherwise the rest names the DBF column to read it from
			if (hasHemisphere)
				switch (hemisphereSpec.substring(0,1)) {
					case "N":
						hemisphere = "N";
						break;
					case "S":
						hemisphere = "S";
						break;
					default:
						// A DBF hemisphere is kept only when it is exactly "N" or "S" and axes are
						// not swapped; otherwise it becomes "NA".
						hemisphere = (String) getDbfValue(r, record, Integer.parseInt(hemisphereSpec.substring(1)));
						if (swapAxes || !hemisphere.equals("N") && !hemisphere.equals("S"))
							hemisphere = "NA";
				}
			else
				hemisphere = "NA";

			// Quality attributes accept -1 (M values) and DBF columns; unlike the coordinate
			// mappings, -99 rejects the vertex without a log entry.
			if (hasHAccuracy) {
				if (hAccuracyColumn == -1)
					hAccuracy = shape.hasM ? shape.getMValues().get(shape.getPartIndices().get(part)+index) : Double.NaN;
				else if (hAccuracyColumn == -99) {
					return null;
				}
				else if (((DbfField) dbfFields.get(hAccuracyColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + hAccuracyColumn + "): haccuracyContent not numeric!");
					return null;
				}
				else
					hAccuracy = (double) getDbfValue(r, record, hAccuracyColumn);
			}
			else
				hAccuracy = Double.NaN;
			// Vertical accuracy uses the same rules as horizontal accuracy.
			if (hasVAccuracy) {
				if (vAccuracyColumn == -1)
					vAccuracy = shape.hasM ? shape.getMValues().get(shape.getPartIndices().get(part)+index) : Double.NaN;
				else if (vAccuracyColumn == -99) {
					return null;
				}
				else if (((DbfField) dbfFields.get(vAccuracyColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + vAccuracyColumn + "): vaccuracyContent not numeric!");
					return null;
				}
				else
					vAccuracy = (double) getDbfValue(r, record, vAccuracyColumn);
			}
			else
				vAccuracy = Double.NaN;
			// HDOP uses the same rules.
			if (hasHdop) {
				if (hdopColumn == -1)
					hdop = shape.hasM ? shape.getMValues().get(shape.getPartIndices().get(part)+index) : Double.NaN;
				else if (hdopColumn == -99) {
					return null;
				}
				else if (((DbfField) dbfFields.get(hdopColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + hdopColumn + "): hdopContent not numeric!");
					return null;
				}
				else
					hdop = (double) getDbfValue(r, record, hdopColumn);
			}
			else
				hdop = Double.NaN;
			// VDOP uses the same rules.
			if (hasVdop) {
				if (vdopColumn == -1)
					vdop = shape.hasM ? shape.getMValues().get(shape.getPartIndices().get(part)+index) : Double.NaN;
				else if (vdopColumn == -99) {
					return null;
				}
				else if (((DbfField) dbfFields.get(vdopColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + vdopColumn + "): vdopContent not numeric!");
					return null;
				}
				else
					vdop = (double) getDbfValue(r, record, vdopColumn);
			}
			else
				vdop = Double.NaN;
			// The timestamp is truncated to a long, whether it comes from an M value or a DBF
			// number; 0 means none.
			if (hasTimestamp) {
				if (timestampColumn == -1)
					timestamp = shape.hasM ? (long)((double) shape.getMValues().get(shape.getPartIndices().get(part)+index)) : 0;
				else if (timestampColumn == -99) {
					return null;
				}
				else if (((DbfField) dbfFields.get(timestampColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + timestampColumn + "): timestampContent not numeric!");
					return null;
				}
				else
					timestamp = (long)((double) getDbfValue(r, record, timestampColumn));
			}
			else
				timestamp = 0;
			// Measurement counts are truncated to ints, and 0 is used when the count is not mapped
			// or no M values exist.
			if (hasHMeasurements) {
				if (hMeasurementsColumn == -1)
					hMeasurements = shape.hasM ? shape.getMValues().get(shape.getPartIndices().get(part)+index).intValue() : 0;
				else if (hMeasurementsColumn == -99) {
					return null;
				}
				else if (((DbfField) dbfFields.get(hMeasurementsColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + hMeasurementsColumn + "): hmeasurementsContent not numeric!");
					return null;
				}
				else
					hMeasurements = (int) getDbfValue(r, record, hMeasurementsColumn);
			}
			else
				hMeasurements = 0;
			// Vertical measurement counts follow the same rules.
			if (hasVMeasurements) {
				if (vMeasurementsColumn == -1)
					vMeasurements = shape.hasM ? shape.getMValues().get(shape.getPartIndices().get(part)+index).intValue() : 0;
				else if (vMeasurementsColumn == -99) {
					return null;
				}
				else if (((DbfField) dbfFields.get(vMeasurementsColumn)).getType() != 'N') {
					Log.e("MobileTopographerGIS", logPrefix() + " doImportFile_AT.proccesPoint(r=" + record + " t=" + part + " p=" + index + " df=" + vMeasurementsColumn + "): vmeasurementsContent not numeric!");
					return null;
				}
				else
					vMeasurements = (int) getDbfValue(r, record, vMeasurementsColumn);
			}
			else
				vMeasurements = 0;

			// The first argument is 1 with swapped axes and 2 otherwise, and the two coordinates
			// are passed in the matching order. The zone is sent only when acdd has a local grid
			// (-1 if unmapped, -2 if there is no grid), and the hemisphere only when acdd has a
			// geocentric system ("X" if unmapped, "NA" if not geocentric).
			acdd.setCoordinates(swapAxes ? 1 : 2, getMapLayer(SurveyMapFragment.this).referenceSystem, hasLabel ? label : String.format("%d", index),
					swapAxes ? latitude : longitude, swapAxes ? longitude : latitude,
					altitude, height, acdd.hasLocalGrid() ? (hasZone ? zone : -1) : -2,
					acdd.hasGeocentric() ? (hasHemisphere ? hemisphere : "X") : "NA");

			// Latitude, longitude, altitude and height are taken back from acdd after conversion,
			// not from the raw column values. The point always carries the computed label and id
			// -1, with a note naming the source file.
			return new ShapePoint(new Point2(-1, label, acdd.getPhi(), acdd.getLambda(), acdd.getAlt(),
					acdd.getHeight(), hAccuracy, vAccuracy, hdop, vdop, timestamp, hMeasurements, vMeasurements,
					null, getString(R.string.importedfrom) + shpFilename), index, true);
		}

	}

	/**
	 * Minimums start at positive infinity and maximums at negative infinity, so the bounds
	 * describe an empty range until a point is counted.
	 */
	public double minLatitude = Double.POSITIVE_INFINITY;
	public double maxLatitude = Double.NEGATIVE_INFINITY;
	public double minLongitude = Double.POSITIVE_INFINITY;
	public double maxLongitude = Double.NEGATIVE_INFINITY;

	public Survey surveyData;

	/**
	 * Reference to the survey currently shown, alongside surveyData.
	 */
	public ReferenceObject currentSurvey2;

	public int currentMode;
	public int mode = 0;
	/**
	 * Entity, area and route ids start at -1.
	 */
	public long selectedEntityId = -1;
	public long areaId = -1;
	public long routeId = -1;

	/**
	 * Flags that track the selection, a pending redraw and whether the bounds need recomputing.
	 */
	public boolean hasSelection = false;
	public boolean needsRedraw = false;
	public boolean boundsDirty = false;

	/**
	 * Distinguishes the first display of the fragment and a move that crosses views.
	 */
	public boolean firstShow = true;
	public boolean crossViewMove = false;

}
