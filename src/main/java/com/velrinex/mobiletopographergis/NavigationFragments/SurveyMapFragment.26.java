/*
 * Imports survey geometry from DXF files and shapefiles in a background task nested inside the
 * survey map fragment. ImportTask first copies its options from the arguments Bundle into its
 * fields. importDxf then walks the DXF file section by section and hands the collected texts,
 * lines and points to doImportFile. importShp reads a DBF header and a shapefile, then builds one
 * SurveyEntity per record in converter. Both methods report progress through publishProgress and
 * return -1 on failure and -2 when the task is cancelled or the fragment is gone.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import unnamed.ShapePoint;
import unnamed.DbfReader;
import unnamed.PointGroupItem;
import unnamed.Survey;
import unnamed.GeometryBuilder;
import unnamed.SampleRecord;
import unnamed.DxfEntry;
import unnamed.ShapeGeometry;
import unnamed.FullPoint;
import unnamed.BitmapLoader;
import unnamed.Entity;
import unnamed.UriResolver;
import unnamed.PolyLineShape;
import unnamed.DxfUtils;
import unnamed.ShapefileReader;
import unnamed.SurveyEntity;
import unnamed.Shape;
import unnamed.ResponseSink;

public class SurveyMapFragment extends Fragment
        implements
        ResponseSink,
        BitmapLoader.DialogListener,
        AddSubsurveyFragment.SurveyAddListener,
        AddEntityFragment.EntityAddListener,
        AddShapeFragment.ShapeDialogListener,
        AddPointFragment.Host,
        AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.RemoveListener,
        SelectObjectFragment.OnObjectSelectedListener,
        EditSurveyFragment.SurveyListener,
        EditEntityFragment.EntityEditListener,
        EditShapeFragment.ShapeEditListener,
        EditPointFragment.PointEditListener,
        EditAreaFragment.AreaSaveListener,
        EditRouteFragment.Listener,
        ChooseParentDialogFragment.ParentChoiceListener,
        ChoosePositionDialogFragment.ChoosePositionListener,
        UniqueInstanceFragment.InstanceConfirmListener,
        GetImportParametersFragment.ImportParametersListener,
        IndirectTypeFragment.TypeSelectionListener,
        IndirectPointFragment.IndirectPointListener,
        EditPointsFragment.PointsListener
{
    public Survey surveyData;
    public int currentMode;
    public Entity currentSurvey = null;

    public boolean crossViewMove = false;

    /**
     * Raw AsyncTask, so progress values are passed as Integer arrays. Its import methods
     * communicate through int return codes rather than exceptions.
     */
    public class ImportTask extends AsyncTask {
        public Bundle arguments;
        public String fileName;
        public ArrayList resultItems;
        /**
         * The defaults below apply until an import method overwrites them from arguments. column
         * is also the starting value of the shapefile progress counter.
         */
        public int mode = 1;
        public String separator = ",";
        public int column = 0;
        public int progressBarValue = 0;
        public int groupIndex = -1;
        /**
         * Receives every entity built by importShp. Each record's entity is appended in record
         * order, which lets the loops address it with get(i).
         */
        public Survey converter = new Survey();
        public ProgressBar progressBar;

        /**
         * These column indexes and their has-flags are filled only by importShp. An index of -99
         * means the key was absent from arguments, and the matching flag is then false.
         */
        public int[] columnIndexes = null;
        public boolean hasHeader = false;
        public boolean clearBeforeImport = true;
        public boolean hasLabel;
        public int labelColumn;
        public boolean hasPrefix;
        public String labelPrefix;
        public boolean hasLatitude;
        public int latitudeColumn;
        public boolean hasLongitude;
        public int longitudeColumn;
        public boolean hasAltitude;
        public int altitudeColumn;
        public boolean hasHeight;
        public int heightColumn;
        public boolean hasZone;
        public String zoneSpec;
        public boolean hasHemisphere;
        public String hemisphereSpec;

        /**
         * Set from the "wgs84" key. importDxf defaults it to false when the key is missing, and
         * importShp defaults it to true.
         */
        public boolean swapAxes;
        public boolean importPoints;
        public boolean groupSegments;
        public boolean importPolylines;
        public boolean importLinePoints;
        /**
         * Read from the "polylinePoints" key, and only in importDxf.
         */
        public boolean hasUnusedFlag;
        /**
         * Read from "forcedZone" with default -2. coordinateUnit is read from "forcedNs" with
         * default "NA".
         */
        public int coordinateFormat;
        public String coordinateUnit;
        public boolean useZ;
        public boolean onePolyline;

        public boolean hasHAccuracy;
        public int hAccuracyColumn;
        public boolean hasVAccuracy;
        public int vAccuracyColumn;
        public boolean hasHdop;
        public int hdopColumn;
        public boolean hasVdop;
        public int vdopColumn;
        public boolean hasTimestamp;
        public int timestampColumn;
        public boolean hasHMeasurements;
        public int hMeasurementsColumn;
        public boolean hasVMeasurements;
        public int vMeasurementsColumn;

        /**
         * Parses a DXF stream as a sequence of sections, each opened by a 0/SECTION entry pair
         * followed by a name entry. TABLES goes to parseTables, ENTITIES goes to parseEntities,
         * and any other section goes to readPointsUntilI. Each helper returns the updated progress
         * or a negative value on error. On the end-of-file entry, the result of doImportFile
         * becomes the return value.
         */
        public final int importDxf(Uri dxfUri) {
            // layers is filled by parseTables. The other three lists are filled by parseEntities
            // and passed on to doImportFile once the file ends.
            ArrayList layers = new ArrayList<>();
            ArrayList textList = new ArrayList<>();
            ArrayList lines = new ArrayList<>();
            ArrayList avgPointList = new ArrayList<>();
            DxfEntry entry;

            DxfEntry sectionEntry;

            // Options are copied into the task fields before the uri checks, so they are set even
            // when the import fails right away.
            swapAxes = arguments.getBoolean("wgs84", false);
            importPoints = arguments.getBoolean("points", false);
            groupSegments = arguments.getBoolean("lines", false);
            importPolylines = arguments.getBoolean("polylines", false);
            importLinePoints = arguments.getBoolean("linePoints", false);
            hasUnusedFlag = arguments.getBoolean("polylinePoints", false);
            coordinateFormat = arguments.getInt("forcedZone", -2);
            coordinateUnit = arguments.getString("forcedNs", "NA");
            useZ = arguments.getBoolean("zellipsoidal", false);
            onePolyline = arguments.getBoolean("onePolyline", true);

            // A null uri or one whose resolved file does not exist ends the import with -1 before
            // any stream is opened.
            if (dxfUri == null) {
                Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): uri is NULL...");
                return -1;
            }

            if (!UriResolver.resolve(MyApplication.getAppContext(), dxfUri).exists()) {
                Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): uri not found!");
                return -1;
            }

            InputStream fileInput = null;
            InputStreamReader fileInputReader = null;
            BufferedReader reader;
            try {
                // If opening fails partway, whichever of the two streams was created is closed
                // before returning -1.
                fileInput = MyApplication.getAppContext().getContentResolver().openInputStream(dxfUri);
                fileInputReader = new InputStreamReader(fileInput);
                reader = new BufferedReader(fileInputReader);

            } catch (Exception ex) {
                Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): uri cannot be opened!");
                try {
                    if (fileInputReader != null)
                        fileInputReader.close();
                    if (fileInput != null)
                        fileInput.close();
                } catch (IOException e) {
                    Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                }
                return -1;
            }

            // Running total of entry lengths read so far, used as the published progress value.
            // The parse helpers receive it and return it advanced, or negative on error.
            int progress = 0;

            // reads the file section by section until the end-of-file entry
            while (true) {
                // A null entry means the stream ended before the end-of-file entry, which counts
                // as a failed import.
                entry = DxfUtils.readDxfEntry(reader);
                if (entry == null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                    }
                    return -1;
                }

                // The length is added before the cancellation check, so progress covers every
                // entry read so far.
                progress += entry.length;
                // Cancellation or a gone fragment yields -2 whether or not closing the reader
                // succeeds.
                if (isCancelled() || isFragmentGone(SurveyMapFragment.this)) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                        return -2;
                    }
                    return -2;
                }
                publishProgress(new Integer[]{progress});

                // An entry missing its code or its value is malformed and aborts with -1.
                if (entry.code == null || entry.value == null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                    }
                    return -1;
                }

                // The end-of-file entry finishes the import. A failure to close the reader turns
                // the result into -1 instead of the doImportFile result.
                if (entry.equals(DxfEntry.EOF_MARKER)) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                        return -1;
                    }

                    return doImportFile(textList, lines, avgPointList, dxfUri);
                }

                // At top level only a section start may follow. Any other code/value pair means
                // the file does not have the expected layout.
                if (!entry.code.equals("0") || !entry.value.equals("SECTION")) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                    }
                    return -1;
                }
                // The entry after SECTION carries the section name that picks the parser below.
                sectionEntry = DxfUtils.readDxfEntry(reader);
                if (sectionEntry == null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                    }
                    return -1;
                }

                progress += sectionEntry.length;
                publishProgress(new Integer[]{progress});

                // parsing TABLES
                if (sectionEntry.equals(DxfEntry.TABLES_SECTION)) {
                    // Parsing continues from the reader's current position, so the helper must
                    // consume the section up to its end.
                    progress = parseTables(reader, progress, layers);
                    if (progress < 0) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                            return -1;
                        }
                        return -1;
                    }

                } else if (sectionEntry.equals(DxfEntry.ENTITIES_SECTION)) {
                    // Fills textList, lines and avgPointList in place. A negative return aborts
                    // the whole import.
                    progress = parseEntities(reader, progress, textList, lines, avgPointList);
                    if (progress < 0) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                            return -1;
                        }
                        return -1;
                    }

                } else {
                    // Sections other than TABLES and ENTITIES go through readPointsUntilI, which
                    // must leave the reader at the next top-level entry.
                    progress = readPointsUntilI(reader, progress);
                    if (progress < 0) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e("MobileTopographerGIS", logTag() + ".doInBackgroundDXF(): " + e.getMessage());
                            return -1;
                        }
                        return -1;
                    }

                }
            }
        }

        /**
         * Reads the DBF header from uriDBF first, then the shapefile records from uriSHP, reusing
         * one stream variable for both. It then converts each record into a SurveyEntity in
         * converter according to the file's shape type. Returns 0 on success or for an unhandled
         * type, -1 on a read error or an unconvertible point, and -2 if the fragment goes away
         * between steps.
         */
        public final int importShp(Uri uriSHP, Uri uriSHX, Uri uriDBF) {
            InputStream doc = null;
            String fileName;
            ShapefileReader reader;
            DbfReader dbf;
            try {
                // The file name of the shapefile is used in every imported entity and shape
                // description. A null name aborts with -1.
                fileName = UriResolver.resolve(N0(), uriSHP).getName();
                if (fileName == null)
                    return -1;

                doc = MyApplication.getAppContext().getContentResolver().openInputStream(uriDBF);
                dbf = new DbfReader(doc);
                // The fragment is checked after each read step, so a gone fragment stops the
                // import before more I/O. The open stream is closed first.
                if (isFragmentGone(SurveyMapFragment.this)) {
                    doc.close();
                    return -2;
                }

                dbf.readHeader();

                if (isFragmentGone(SurveyMapFragment.this)) {
                    doc.close();
                    return -2;
                }

                // The DBF stream is closed only after readHeader. doc is then reused for the
                // shapefile, so only one stream is open at a time.
                doc.close();
                doc = MyApplication.getAppContext().getContentResolver().openInputStream(uriSHP);
                reader = new ShapefileReader(doc);
                if (isFragmentGone(SurveyMapFragment.this)) {
                    doc.close();
                    return -2;
                }

                // The whole shapefile is read into memory here, and all record lists below come
                // from this reader.
                reader.read(true);
                doc.close();
                if (isFragmentGone(SurveyMapFragment.this)) {
                    return -2;
                }

            } catch (Exception ex) {
                Log.e("MobileTopographerGIS", logTag() + " doImportFile_AT.doInBackgroundSHP(): " + ex.getMessage());
                try {
                    if (doc != null)
                        doc.close();
                } catch (IOException e) {
                    Log.e("MobileTopographerGIS", logTag() + " doImportFile_AT.doInBackgroundSHP(): " + e.getMessage());
                }
                return -1;
            }

            // The progress counter starts from column, which is 0 unless set elsewhere. It is then
            // advanced once per stored vertex. For example, three points give the published values
            // 1, 2 and 3.
            progressBarValue = column;
            publishProgress(new Integer[]{progressBarValue});

            // Each column key uses -99 as its "not given" sentinel, and the string keys use null.
            // For example, with no "label" key, labelColumn is -99 and hasLabel is false.
            swapAxes = arguments.getBoolean("wgs84", true);
            labelColumn = arguments.getInt("label", -99);
            hasLabel = labelColumn != -99;
            labelPrefix = arguments.getString("prefix", null);
            hasPrefix = labelPrefix != null;
            latitudeColumn = arguments.getInt("latitude", -99);
            hasLatitude = latitudeColumn != -99;
            longitudeColumn = arguments.getInt("longitude", -99);
            hasLongitude = longitudeColumn != -99;
            altitudeColumn = arguments.getInt("altitude", -99);
            hasAltitude = altitudeColumn != -99;
            heightColumn = arguments.getInt("height", -99);
            hasHeight = heightColumn != -99;
            zoneSpec = arguments.getString("zone", null);
            hasZone = zoneSpec != null;
            hemisphereSpec = arguments.getString("NS", null);
            hasHemisphere = hemisphereSpec != null;

            hAccuracyColumn = arguments.getInt("haccuracy", -99);
            hasHAccuracy = hAccuracyColumn != -99;
            vAccuracyColumn = arguments.getInt("vaccuracy", -99);
            hasVAccuracy = vAccuracyColumn != -99;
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

            ArrayList<FullPoint> pointsList = new ArrayList<>();
            // A single FullPoint, set to the map layer's coordinate system, is passed to every
            // process call below for the conversion of each vertex.
            FullPoint tempPoint = new FullPoint();
            tempPoint.updateConversion(getMapLayer(SurveyMapFragment.this).coordinateSystem);

            // shapefile shape types: point, polyline, polygon and multipoint, each also in its Z and M forms
            switch (reader.getShapeType()) {
                // Point shapes in their plain, M and Z codes. Each record becomes its own entity
                // of type 1, named after the survey plus " - i". Each entity gets the survey's
                // bounding box and a single group named "0".
                case 1:
                case 11:
                case 21:

                    for (int i = 0; i < reader.getPoints().size(); i++) {
                        converter.getEntities().add(new SurveyEntity(
                                new Entity(-1L, 1,
                                        getSurveyModel(SurveyMapFragment.this).getEntity().getName() + " - " + i,
                                        q1(R.string.importedfrom) + " " + fileName),
                                null,
                                getSurveyModel(SurveyMapFragment.this).getMinX(),
                                getSurveyModel(SurveyMapFragment.this).getMinY(),
                                getSurveyModel(SurveyMapFragment.this).getMaxX(),
                                getSurveyModel(SurveyMapFragment.this).getMaxY())
                        );
                        converter.getEntities()
                                .get(i)
                                .getGroups()
                                .add(new PointGroupItem(
                                        new Shape(-1L, 1, "0", q1(R.string.importedfrom) + " " + fileName),
                                        null, 0, -1, true)
                                );

                        // A null result abandons the import with -1. Entities already added to
                        // converter stay there.
                        ShapePoint shapePoint = processPoint(
                                (SampleRecord) reader.getPoints().get(i),
                                i,
                                dbf,
                                tempPoint,
                                fileName
                        );
                        if (shapePoint == null)
                            return -1;

                        converter.getEntities()
                                .get(i)
                                .getGroups()
                                .get(0)
                                .getPoints()
                                .add(shapePoint);

                        progressBarValue++;
                        publishProgress(new Integer[]{progressBarValue});
                    }
                    break;

                // Polyline shapes: one entity of type 3 per record and one group per part. For
                // example, record 2 with three parts gets groups "2-0", "2-1" and "2-2", with
                // group indexes 0 to 2.
                case 3:
                case 13:
                case 23:
                    for (int i = 0; i < reader.getPolyLines().size(); i++) {
                        converter.getEntities().add(new SurveyEntity(
                                new Entity(-1L, 3,
                                        getSurveyModel(SurveyMapFragment.this).getEntity().getName() + " - " + i,
                                        q1(R.string.importedfrom) + " " + fileName),
                                null,
                                getSurveyModel(SurveyMapFragment.this).getMinX(),
                                getSurveyModel(SurveyMapFragment.this).getMinY(),
                                getSurveyModel(SurveyMapFragment.this).getMaxX(),
                                getSurveyModel(SurveyMapFragment.this).getMaxY()
                        ));
                        // The group for part s is added before its vertices, so get(s) below
                        // addresses the group just created.
                        for (int s = 0; s < ((PolyLineShape) reader.getPolyLines().get(i)).getNumParts(); s++) {
                            converter.getEntities()
                                    .get(i)
                                    .getGroups()
                                    .add(new PointGroupItem(
                                            new Shape(-1L, 3, i + "-" + s, q1(R.string.importedfrom) + " " + fileName),
                                            null, s, -1, true)
                                    );
                            // Every vertex of the part is kept, including the last one, unlike
                            // polygon rings.
                            for (int c = 0; c < ((PolyLineShape) reader.getPolyLines().get(i)).getPartLength(s); c++) {

                                ShapePoint shapePoint = processPolyLinePoint(
                                        (PolyLineShape) reader.getPolyLines().get(i),
                                        i,
                                        s,
                                        c,
                                        dbf,
                                        tempPoint,
                                        fileName
                                );
                                if (shapePoint == null)
                                    return -1;

                                converter.getEntities()
                                        .get(i)
                                        .getGroups()
                                        .get(s)
                                        .getPoints()
                                        .add(shapePoint);

                                progressBarValue++;
                                publishProgress(new Integer[]{progressBarValue});
                            }
                        }
                    }
                    break;

                // Polygon shapes: one entity of type 4 per record and one group per ring.
                case 5:
                case 15:
                case 25:
                    for (int i = 0; i < reader.getPolygons().size(); i++) {
                        converter.getEntities().add(new SurveyEntity(
                                new Entity(-1L, 4,
                                        getSurveyModel(SurveyMapFragment.this).getEntity().getName() + " - " + i,
                                        q1(R.string.importedfrom) + " " + fileName),
                                null,
                                getSurveyModel(SurveyMapFragment.this).getMinX(),
                                getSurveyModel(SurveyMapFragment.this).getMinY(),
                                getSurveyModel(SurveyMapFragment.this).getMaxX(),
                                getSurveyModel(SurveyMapFragment.this).getMaxY()
                        ));
                        for (int s = 0; s < ((ShapeGeometry) reader.getPolygons().get(i)).getNumParts(); s++) {
                            // A false part flag on the first ring is rejected with -1, because a
                            // polygon must begin with an outer ring. A true flag gives the group a
                            // 0 in its fourth argument, and a false one gives it a 1.
                            if(s == 0 && !((ShapeGeometry) reader.getPolygons().get(i)).getPartFlags().get(s)){
                                Log.e("MobileTopographerGIS", logTag() + " doImportFile_AT.doInBackgroundSHP(): First ring cannot be a hole!");
                                return -1;
                            }
                            converter.getEntities()
                                    .get(i)
                                    .getGroups()
                                    .add(new PointGroupItem(
                                            new Shape(-1L, 4, i + "-" + s, q1(R.string.importedfrom) + " " + fileName),
                                            null, s, ((Boolean) ((ShapeGeometry) reader.getPolygons().get(i)).getPartFlags().get(s)) ? 0 : 1, true)
                                    );
                            // the last vertex of a ring repeats the first one
                            for (int c = 0; c < ((ShapeGeometry) reader.getPolygons().get(i)).getPartLength(s) - 1; c++) {

                                // For example, a ring stored with 5 vertices yields 4 points,
                                // since the loop stops one short of the part length.
                                ShapePoint shapePoint = processPolygonPoint(
                                        (ShapeGeometry) reader.getPolygons().get(i),
                                        i,
                                        s,
                                        c,
                                        dbf,
                                        tempPoint,
                                        fileName
                                );
                                if (shapePoint == null)
                                    return -1;

                                converter.getEntities()
                                        .get(i)
                                        .getGroups()
                                        .get(s)
                                        .getPoints()
                                        .add(shapePoint);

                                progressBarValue++;
                                publishProgress(new Integer[]{progressBarValue});
                            }
                        }
                    }

                    break;

                // Multipoint shapes: one entity of type 2 per record. All of the record's points
                // share a single group.
                case 8:
                case 18:
                case 28:
                    for (int i = 0; i < reader.getMultiPoints().size(); i++) {
                        converter.getEntities().add(new SurveyEntity(
                                new Entity(-1L, 2,
                                        getSurveyModel(SurveyMapFragment.this).getEntity().getName() + " - " + i,
                                        q1(R.string.importedfrom) + " " + fileName),
                                null,
                                getSurveyModel(SurveyMapFragment.this).getMinX(),
                                getSurveyModel(SurveyMapFragment.this).getMinY(),
                                getSurveyModel(SurveyMapFragment.this).getMaxX(),
                                getSurveyModel(SurveyMapFragment.this).getMaxY()
                        ));
                        // This loop runs once per point of the multipoint record, and the first
                        // pass adds the record's one group, named "<record>-0".
                        for (int s = 0; s < ((GeometryBuilder) reader.getMultiPoints().get(i)).getNumPoints(); s++) {
                            if (s == 0) converter.getEntities()
                                    .get(converter.countOwnEntities() - 1)
                                    .getGroups()
                                    .add(new PointGroupItem(
                                            new Shape(-1L, 2, i + "-" + s, q1(R.string.importedfrom) + " " + fileName),
                                            null, 0, -1, true)
                                    );

                            ShapePoint shapePoint = processMultiPointPoint(
                                    (GeometryBuilder) reader.getMultiPoints().get(i),
                                    i,
                                    s,
                                    dbf,
                                    tempPoint,
                                    fileName
                            );
                            // A point that cannot be converted ends the import with -1, leaving
                            // the earlier entities in converter.
                            if (shapePoint == null)
                                return -1;

                            // Points are appended to group 0 of entity i, which is the group
                            // created on the first pass.
                            converter.getEntities()
                                    .get(i)
                                    .getGroups()
                                    .get(0)
                                    .getPoints()
                                    .add(shapePoint);

                            progressBarValue++;
                            publishProgress(new Integer[]{progressBarValue});
                        }
                    }

                    break;

                // Any other shape type, such as the null shape, adds no entities and still returns
                // 0.
                default:
                    break;

            }

            // Success means converter now holds the imported entities, one per record, for use
            // after the task finishes.
            return 0;
        }
    }
}
