/*
 * Surveys and their entities are shown and edited through the listener interfaces of many dialogs,
 * and the nested ImportTask builds new entities from files off the main thread. readDxf checks and
 * opens a URI, then walks the DXF file one section at a time: table and entity sections go to
 * their own parsers, and at the end-of-file marker the collected rows go to importFile. readShp
 * reads the DBF header and then the shape geometry, takes column settings from the task's
 * arguments Bundle, and fills the task's Survey builder with one entity per shape. Both methods
 * share the task's flag, column and progress fields, and both publish progress as they go. Each
 * returns -1 on error and -2 when the task is cancelled or a refresh is pending.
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import unnamed.DbfReader;
import unnamed.DxfEntry;
import unnamed.DxfUtils;
import unnamed.Entity;
import unnamed.EntityShapeNode;
import unnamed.FullPoint;
import unnamed.GeometryBuilder;
import unnamed.PointGroupItem;
import unnamed.PolyLineShape;
import unnamed.SampleRecord;
import unnamed.ShapeGeometry;
import unnamed.ShapePoint;
import unnamed.ShapefileReader;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyObject;
import unnamed.UriResolver;

/**
 * Each implemented interface is a callback from a dialog or from WindowView, so those dialogs
 * report their results back to this fragment.
 */
public class SurveyDetailsFragment extends Fragment implements AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener,
        AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener, ChooseParentDialogFragment.ParentChooseListener,
        ChoosePositionDialogFragment.ChoosePositionListener, SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener,
        EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener, GetGnssPointFragment.GnssPointListener,
        GetImportParametersFragment.ImportParametersListener, WindowView.WindowViewListener {
    public SurveyDetailsListener listener;
    public LinearLayoutManager layoutManager;
    /**
     * Nothing starts selected: the id is -1 and the object is null.
     */
    public long selectedId = -1L;
    public SurveyObject selectedObject = null;

    // Background task that imports DXF files and shapefiles into the survey
    public class ImportTask extends AsyncTask<Uri, Integer, Integer> {

        public ProgressBar progressBar;
        /**
         * readDxf stores its Bundle flags in the first six of these and in ellipsoidal and
         * labelSegments, under keys that differ from the field names (for example "lines" goes
         * into includeGroups). readShp sets hasHeaderSection and the has* flags that mark which
         * columns were given.
         */
        public boolean hasHeaderSection, points, includeGroups, keepExisting, includeSubsets, hasDescription,
            hasLabel, hasPrefix, hasExtra, hasLongitude, hasAltitude, hasHeight, hasZone, hasHemisphere, hasHAccuracy, hasVAccuracy,
            hasHdop, hasVdop, hasTimestamp, hasHMeasurements, hasVMeasurements, ellipsoidal, labelSegments;
        /**
         * Column indices for readShp, where -99 means the column was not given; forcedZone is read
         * only by readDxf and defaults to -2.
         */
        public int labelColumn, latitudeColumn, longitudeColumn, altitudeColumn, heightColumn, hAccuracyColumn,
                vAccuracyColumn, hdopColumn, vdopColumn, timestampColumn, hMeasurementsColumn, vMeasurementsColumn, forcedZone;
        public String zoneSpec, hemisphereSpec, labelPrefix, forcedNs;
        public double factor;
        public int firstRow = 1;
        public String separator = ",";
        /**
         * readShp takes rowOffset as its first progress value and as the number of records its
         * point branch imports.
         */
        public int rowOffset = 0;

        public int[] columns = null;
        public boolean hasHeader = false;
        public boolean createNew = true;
        /**
         * lastIndex is the running progress count that readShp publishes after each imported
         * vertex.
         */
        public int lastIndex = 0;
        public int lastRowIndex = -1;
        /**
         * Collects the entities that readShp builds, one EntityShapeNode per imported shape.
         */
        public Survey builder = new Survey();
        public Bundle arguments;
        public String fileName;
        public ArrayList columns2;

        /**
         * Returns -1 for a missing, unreadable or malformed file, -2 on cancellation, and
         * otherwise whatever importFile returns once the end-of-file marker is reached. The three
         * row lists are filled by parseEntitiesSection2 and handed to importFile, and layers is
         * filled by parseTablesSection.
         */
        public final int readDxf(Uri uri) {
            ArrayList layers = new ArrayList<>();
            ArrayList entityRows = new ArrayList<>();
            ArrayList lineRows = new ArrayList<>();
            ArrayList pointRows = new ArrayList<>();
            InputStream rawStream = null;
            InputStreamReader dataStream = null;
            BufferedReader reader;
            DxfEntry entry;
            int cumulativePosition;

            // Any key missing from arguments takes its default here: "onePolyline" defaults to
            // true, "forcedZone" to -2, "forcedNs" to "NA", and every other flag to false.
            hasHeaderSection = arguments.getBoolean("wgs84", false);
            points = arguments.getBoolean("points", false);
            includeGroups = arguments.getBoolean("lines", false);
            keepExisting = arguments.getBoolean("polylines", false);
            includeSubsets = arguments.getBoolean("linePoints", false);
            hasDescription = arguments.getBoolean("polylinePoints", false);
            forcedZone = arguments.getInt("forcedZone", -2);
            forcedNs = arguments.getString("forcedNs", "NA");
            ellipsoidal = arguments.getBoolean("zellipsoidal", false);
            labelSegments = arguments.getBoolean("onePolyline", true);

            cumulativePosition = 0;

            // A null URI, or one that does not resolve to an existing file, fails with -1 before
            // any stream is opened.
            if (uri != null) {
                if (!UriResolver.resolve(MyApplication.getAppContext(), uri).exists()) {
                    Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): uri not found!");
                    return -1;
                }
            } else {
                Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): uri is NULL...");
                return -1;
            }

            //open the file
            try {
                // If opening fails partway, only the streams that were already created get closed;
                // the reader is never assigned in that case, so it is left alone.
                rawStream = MyApplication.getAppContext().getContentResolver().openInputStream(uri);
                dataStream = new InputStreamReader(rawStream);
                reader = new BufferedReader(dataStream);
            } catch (Exception e) {
                Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): uri cannot be opened!");
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                    if (rawStream != null) {
                        rawStream.close();
                    }
                } catch (IOException e2) {
                    Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e2.getMessage());
                }
                return -1;
            }

            // At the top level each pass expects either the end-of-file marker or the start of a
            // section, and anything else ends the read with -1. The reader is closed before every
            // return.
            while(true) {
                //read the first entry
                entry = DxfUtils.readDxfEntry(reader);

                //first entry can't be null
                if (entry == null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                    }
                    return -1;
                }

                //update cumulative position
                cumulativePosition += entry.length;

                //check cancellation
                if (isCancelled() || isRefreshPending(SurveyDetailsFragment.this)) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                        return -2;
                    }
                    return -2;
                }

                publishProgress(cumulativePosition);

                //entry code and value shouldn't ever be null
                if (entry.code == null || entry.value == null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                        return -1;
                    }
                    return -1;
                }

                //stop as soon as the end of file marker is reached
                if (entry.equals(DxfEntry.EOF_MARKER)) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                        return -1;
                    }
                    return importFile(entityRows, lineRows, pointRows, uri);
                }

                //continue only if a section starts here
                if (entry.code.equals("0") && entry.value.equals("SECTION")) {
                    //read the section name entry
                    entry = DxfUtils.readDxfEntry(reader);

                    //section name shouldn't be null
                    if (entry != null) {
                        cumulativePosition += entry.length;
                        publishProgress(cumulativePosition);
                    } else {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                            return -1;
                        }
                        return -1;
                    }

                    //difference between known sections and unknown ones
                    if (entry.equals(DxfEntry.TABLES_SECTION)) {
                        cumulativePosition = parseTablesSection(reader, cumulativePosition, layers);
                        if (cumulativePosition < 0) {
                            //return error
                            try {
                                reader.close();
                            } catch (IOException e) {
                                Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                                return -1;
                            }
                            return -1;
                        }
                    } else if (entry.equals(DxfEntry.ENTITIES_SECTION)) {
                        cumulativePosition = parseEntitiesSection2(reader, cumulativePosition, entityRows, lineRows, pointRows);
                        if (cumulativePosition < 0) {
                            //return error
                            try {
                                reader.close();
                            } catch (IOException e) {
                                Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                                return -1;
                            }
                            return -1;
                        }
                    } else {
                        cumulativePosition = readUntilKindI(reader, cumulativePosition);
                        if (cumulativePosition < 0) {
                            //return error
                            try {
                                reader.close();
                            } catch (IOException e) {
                                Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                                return -1;
                            }
                            return -1;
                        }
                    }
                } else {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("MobileTopographerGIS", getLogTag() + ".doInBackgroundDXF(): " + e.getMessage());
                        return -1;
                    }
                    return -1;
                }//end of section check
            }//end of file reading loop
        }

        /**
         * The DBF attributes header is read completely before the shape geometry, and a pending
         * refresh is checked between each step, returning -2. Any exception while reading gives
         * -1, and so does a main file that resolves to no path.
         */
        public final int readShp(Uri mainFile, Uri indexFile, Uri attributesFile) {
            ShapefileReader renderer = null;
            DbfReader dbfReader = null;
            InputStream inputStream = null;
            String file;

            try {
                // The resolved path is also used in every imported entity's description, after the
                // imported-from text.
                file = UriResolver.resolve(SurveyDetailsFragment.this.N0(), mainFile).getPath();
                if (file != null) {
                    inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(attributesFile);
                    dbfReader = new DbfReader(inputStream);
                    if (isRefreshPending(SurveyDetailsFragment.this)) {
                        inputStream.close();
                        return -2;
                    }
                    dbfReader.readHeader();
                    if (isRefreshPending(SurveyDetailsFragment.this)) {
                        inputStream.close();
                        return -2;
                    }
                    // inputStream is reused for the main file, so the catch block closes whichever
                    // stream is open when the exception happens.
                    inputStream.close();

                    inputStream = MyApplication.getAppContext().getContentResolver().openInputStream(mainFile);
                    renderer = new ShapefileReader(inputStream);
                    if (isRefreshPending(SurveyDetailsFragment.this)) {
                        inputStream.close();
                        return -2;
                    }
                    // The whole geometry is loaded here, before the stream closes, so the loops
                    // below work only on data held in memory.
                    renderer.read(true);
                    inputStream.close();
                    if (isRefreshPending(SurveyDetailsFragment.this)) {
                        return -2;
                    }
                } else {
                    return -1;
                }
            } catch (Exception e) {
                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundSHP(): " + e.getMessage());
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e2) {
                        Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundSHP(): " + e2.getMessage());
                    }
                }
                return -1;
            }

            // Progress starts at rowOffset, and one more is published for each imported vertex.
            lastIndex = rowOffset;
            publishProgress(lastIndex);

            // Each column key defaults to -99, and its has* flag is true only when the key was
            // given; for example "label" set to 3 makes labelColumn 3 and hasLabel true. Here
            // "wgs84" defaults to true, while readDxf defaults it to false.
            hasHeaderSection = arguments.getBoolean("wgs84", true);
            labelColumn = arguments.getInt("label", -99);
            hasLabel = labelColumn != -99;
            labelPrefix = arguments.getString("prefix", null);
            hasPrefix = labelPrefix != null;
            latitudeColumn = arguments.getInt("latitude", -99);
            hasExtra = latitudeColumn != -99;
            longitudeColumn = arguments.getInt("longitude", -99);
            hasLongitude = longitudeColumn != -99;
            altitudeColumn = arguments.getInt("altitude", -99);
            hasAltitude = altitudeColumn != -99 ;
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

            // One FullPoint, set once to the adapter's conversion mode, is passed to every
            // processPoint call and reused for each vertex.
            ArrayList<FullPoint> vertices = new ArrayList<>();
            FullPoint vertex = new FullPoint();
            vertex.updateConversion(getAdapter(SurveyDetailsFragment.this).conversionMode);
            // The cases follow the standard shapefile shape type codes, with plain, Z and M
            // variants: 1/11/21 point, 3/13/23 polyline, 5/15/25 polygon and 8/18/28 multipoint.
            // Any other type adds nothing and still returns 0.
            switch (renderer.getShapeType()) {
                case 1:
                case 11:
                case 21:
                    //Point
                    SampleRecord point;
                    // Each record becomes its own entity of kind 1, named after the repository
                    // entity's name plus its index (for example "Name - 0"). That entity gets one
                    // point group holding its single point.
                    for (int i = 0; i < rowOffset; i++) {
                        builder.getEntities().add(new EntityShapeNode(new Entity(-1L, 1, getRepository(SurveyDetailsFragment.this).getEntity().getName() + " - " + i, q1(R.string.importedfrom) + " " + file), null,
                                getRepository(SurveyDetailsFragment.this).getTypeId(), getRepository(SurveyDetailsFragment.this).getParentId(), getRepository(SurveyDetailsFragment.this).getOrder(), getRepository(SurveyDetailsFragment.this).getDepth()));
                        builder.getEntities().get(i).getChildren().add(new PointGroupItem(new Shape(-1L, 1, "0", q1(R.string.importedfrom) + " " + file), null, 0, -1, true));
                        point = (SampleRecord) renderer.getPoints().get(i);
                        // A null result from processPoint aborts the import with -1, and the
                        // entities added so far stay in builder.
                        ShapePoint currentPoint = processPoint(point, i, dbfReader, vertex, file);
                        if (currentPoint != null) {
                            ((PointGroupItem) builder.getEntities().get(i).getChildren().get(0)).getPoints().add(currentPoint);
                        } else {
                            return -1;
                        }
                        lastIndex++;
                        publishProgress(lastIndex);
                    }
                    break;
                case 3:
                case 13:
                case 23:
                    //PolyLine
                    for (int i = 0; i < renderer.getPolyLines().size(); i++) {
                        builder.getEntities().add(new EntityShapeNode(new Entity(-1L, 3, getRepository(SurveyDetailsFragment.this).getEntity().getName() + " - " + i, q1(R.string.importedfrom) + " " + file), null,
                                getRepository(SurveyDetailsFragment.this).getTypeId(), getRepository(SurveyDetailsFragment.this).getParentId(), getRepository(SurveyDetailsFragment.this).getOrder(), getRepository(SurveyDetailsFragment.this).getDepth()));
                        // The part index j is also given to the point group as its order within
                        // the entity.
                        for (int j = 0; j < renderer.getPolyLines().get(i).getNumParts(); j++) {
                            builder.getEntities().get(i).getChildren().add(new PointGroupItem(new Shape(-1L, 3, String.valueOf(i) + "-" + String.valueOf(j), q1(R.string.importedfrom) + " " + file), null, j, -1, true));
                            for (int k = 0; k < renderer.getPolyLines().get(i).getPartPoints(j); k++) {
                                ShapePoint currentPoint = processPoint((PolyLineShape) renderer.getPolyLines().get(i), i, j, k, dbfReader, vertex, file);
                                if (currentPoint != null) {
                                    ((PointGroupItem) builder.getEntities().get(i).getChildren().get(j)).getPoints().add(currentPoint);
                                } else {
                                    return -1;
                                }
                                lastIndex++;
                                publishProgress(lastIndex);
                            }
                        }
                    }
                    break;
                case 5:
                case 15:
                case 25:
                    //Polygon
                    for (int i = 0; i < renderer.getPolygons().size(); i++) {
                        builder.getEntities().add(new EntityShapeNode(new Entity(-1L, 4, getRepository(SurveyDetailsFragment.this).getEntity().getName() + " - " + i, q1(R.string.importedfrom) + " " + file), null,
                                getRepository(SurveyDetailsFragment.this).getTypeId(), getRepository(SurveyDetailsFragment.this).getParentId(), getRepository(SurveyDetailsFragment.this).getOrder(), getRepository(SurveyDetailsFragment.this).getDepth()));
                        for (int j = 0; j < ((ShapeGeometry) renderer.getPolygons().get(i)).getNumParts(); j++) {
                            // The first part of a polygon must not be flagged as a hole. Later
                            // parts whose flag is false get 1 as the group's fourth value, and all
                            // other parts get 0.
                            if (j == 0 && !((ShapeGeometry) renderer.getPolygons().get(i)).getPartFlags().get(j)) {
                                Log.e("MobileTopographerGIS", getLogTag() + " doImportFile_AT.doInBackgroundSHP(): First ring cannot be a hole!");
                                return -1;
                            } else {
                                builder.getEntities().get(i).getChildren().add(new PointGroupItem(new Shape(-1L, 4, String.valueOf(i) + "-" + String.valueOf(j), q1(R.string.importedfrom) + " " + file), null, j, !((ShapeGeometry) renderer.getPolygons().get(i)).getPartFlags().get(j) ? 1 : 0, true));
                                // Shapefile rings repeat their first vertex at the end, so the
                                // last vertex is skipped; a part of length 5 yields 4 points.
                                for (int k = 0; k < ((ShapeGeometry) renderer.getPolygons().get(i)).getPartLength(j) - 1; k++) {
                                    ShapePoint currentPoint = processPoint((ShapeGeometry) renderer.getPolygons().get(i), i, j, k, dbfReader, vertex, file);
                                    if (currentPoint != null) {
                                        ((PointGroupItem) builder.getEntities().get(i).getChildren().get(j)).getPoints().add(currentPoint);
                                    } else {
                                        return -1;
                                    }
                                    lastIndex++;
                                    publishProgress(lastIndex);
                                }
                            }
                        }
                    }
                    break;
                case 8:
                case 18:
                case 28:
                    //MultiPoint
                    for (int i = 0; i < renderer.getMultiPoints().size(); i++) {
                        builder.getEntities().add(new EntityShapeNode(new Entity(-1L, 2, getRepository(SurveyDetailsFragment.this).getEntity().getName() + " - " + i, q1(R.string.importedfrom) + " " + file), null,
                                getRepository(SurveyDetailsFragment.this).getTypeId(), getRepository(SurveyDetailsFragment.this).getParentId(), getRepository(SurveyDetailsFragment.this).getOrder(), getRepository(SurveyDetailsFragment.this).getDepth()));
                        for (int j = 0; j < ((GeometryBuilder) renderer.getMultiPoints().get(i)).getNumPoints(); j++) {
                            if (j == 0) builder.getEntities().get(builder.countOwnEntities() - 1).getChildren().add(new PointGroupItem(new Shape(-1L, 2, String.valueOf(i) + "-" + String.valueOf(j), q1(R.string.importedfrom) + " " + file), null, 0, -1, true));
                            ShapePoint currentPoint = processPoint((GeometryBuilder) renderer.getMultiPoints().get(i), i, j, dbfReader, vertex, file);
                            if (currentPoint != null) {
                                ((PointGroupItem) builder.getEntities().get(i).getChildren().get(0)).getPoints().add(currentPoint);
                            } else {
                                return -1;
                            }
                            lastIndex++;
                            publishProgress(lastIndex);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Reaching this line means every shape was read, and 0 is returned even when the shape
            // type matched no case.
            return 0;
        }
    }
}
