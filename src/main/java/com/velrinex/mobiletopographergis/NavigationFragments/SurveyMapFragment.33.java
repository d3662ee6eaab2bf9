/*
 * Hosts the survey map, acts as the listener for many add, edit, select and import dialogs, and
 * loads survey data from text, CSV, DXF, shapefile and zipped shapefile files. The Add runnables
 * build map objects through googleMap and append overlay wrappers to lists reached through static
 * accessors, doing nothing when the map or the target list is null. Several of them index back
 * from the end of the route overlay list, so their order of execution matters. FileInfoTask picks
 * a parser by file extension on a worker thread, reports progress to a ProgressBar, and passes
 * parser results to applyArguments on the UI thread. DelayedUpdateTask carries a flag and a number
 * to scheduleRedraw so the worker thread can post that call through runOnUiThread.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import unnamed.ArItem;
import unnamed.BitmapLoader;
import unnamed.Contour;
import unnamed.ContoursePolyline;
import unnamed.DxfFileReader;
import unnamed.Entity;
import unnamed.FeatureKey;
import unnamed.MapUtils;
import unnamed.MeasureLabel;
import unnamed.NodePair;
import unnamed.PointGroupItem;
import unnamed.Point2;
import unnamed.PointKey;
import unnamed.PolygonOptions;
import unnamed.PolygonOverlay;
import unnamed.Polyline;
import unnamed.PolylineOverlay;
import unnamed.ProjectionHelper;
import unnamed.ResponseSink;
import unnamed.Route2;
import unnamed.ShapefileGroup;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.SurveyPlan;
import unnamed.SurveyUnit;
import unnamed.TextFileChecker;

/**
 *  Main mapping fragment:
 * handles the map and the import of text, csv, dxf and shapefile data.
 *
 */
@SuppressWarnings({"RedundantCast", "unchecked"})
public class SurveyMapFragment extends Fragment implements ResponseSink,
        BitmapLoader.DialogListener, AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener,
        AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.RemoveListener, SelectObjectFragment.OnObjectSelectedListener,
        EditSurveyFragment.SurveyListener, EditEntityFragment.EntityEditListener,
        EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaSaveListener,
        EditRouteFragment.Listener, ChooseParentDialogFragment.ParentChoiceListener, ChoosePositionDialogFragment.ChoosePositionListener,
        UniqueInstanceFragment.InstanceConfirmListener, GetImportParametersFragment.ImportParametersListener, IndirectTypeFragment.TypeSelectionListener,
        IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener
{
    public boolean tiltEnabled = false;

    public double boundsTop;

    // Stores, as final fields, every value needed for one MeasureLabel, so the label is built when
    // run() executes rather than when the runnable is created.
    public class AddFeatureRunnable implements Runnable
    {
        public final FeatureKey key;
        public final LatLng latLng;
        public final SurveyUnit surveyUnit;
        public final Entity entity;
        public final int index;

        public final Shape shape;
        public final int shapeIndex;
        public final Point2 point;

        public final Polyline polyline;
        public final int lineIndex;

        public final ProjectionHelper polygon;
        public final int polygonIndex;

        public final int pointIndex;

        /**
         * Used only when isTouchActive is true; otherwise the label gets null in that position.
         */
        public final FeatureKey labelKey;

        public AddFeatureRunnable(FeatureKey key, LatLng latLng, SurveyUnit surveyUnit, Entity entity, int index,
                           Shape shape, int shapeIndex,
                           Point2 point, Polyline polyline, int lineIndex,
                           ProjectionHelper polygon, int polygonIndex,
                           int pointIndex, FeatureKey labelKey)
        {
            this.key = key;
            this.latLng = latLng;
            this.surveyUnit = surveyUnit;
            this.entity = entity;
            this.index = index;
            this.shape = shape;
            this.shapeIndex = shapeIndex;
            this.point = point;
            this.polyline = polyline;
            this.lineIndex = lineIndex;
            this.polygon = polygon;
            this.polygonIndex = polygonIndex;
            this.pointIndex = pointIndex;
            this.labelKey = labelKey;
        }

        @Override
        public void run() {
            // Both the map and the route overlay list must exist, otherwise the runnable does
            // nothing and the queued feature is dropped.
            if((googleMap != null) && (SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this) != null))
            {
                Route2 point = googleMap.getRoute(key);
                // The label goes on the end of the route overlay list. AddIndirectRunnable and
                // AddRouteRunnable later count back from that end, so these labels must be
                // appended before those runnables run.
                SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).add(new MeasureLabel(point, latLng, surveyUnit, entity, index, shape, shapeIndex, this.point,
                        polyline, lineIndex,
                        polygon, polygonIndex,
                        pointIndex,
                        SurveyMapFragment.isTouchActive(SurveyMapFragment.this) ? googleMap.getRoute(labelKey) : null));
            }
        }
    }

    // Pairs the route for key with two points in a NodePair and appends it to the measure overlay
    // list, provided the map and that list exist.
    public class AddLayerRunnable implements Runnable
    {
        public final FeatureKey key;
        public final Point2 first, second;

        public AddLayerRunnable(FeatureKey key,
                         Point2 first, Point2 second)
        {
            this.key = key;
            this.first = first;
            this.second = second;
        }

        @Override
        public void run() {
            if((googleMap != null) && (SurveyMapFragment.getMeasureOverlays(SurveyMapFragment.this) != null))
            {
                Route2 point = googleMap.getRoute(key);
                SurveyMapFragment.getMeasureOverlays(SurveyMapFragment.this).add(new NodePair(point, first, second));
            }
        }
    }

    // Creates a visible polygon from polygonOptions, records it in the label overlay list as a
    // PolygonOverlay, then attaches the same polygon to the last count MeasureLabels in the route
    // overlay list.
    public class AddIndirectRunnable implements Runnable
    {
        public final PolygonOptions polygonOptions;
        public final SurveyUnit surveyUnit;
        public final SurveyEntity surveyEntity;
        public final PointGroupItem pointGroup;
        public final int index, count;

        public AddIndirectRunnable(PolygonOptions polygonOptions, SurveyUnit surveyUnit, SurveyEntity surveyEntity, PointGroupItem pointGroup,
                            int index, int count)
        {
            this.polygonOptions = polygonOptions;
            this.surveyUnit = surveyUnit;
            this.surveyEntity = surveyEntity;
            this.pointGroup = pointGroup;
            this.index = index;
            this.count = count;
        }

        @Override
        public void run() {
            if((googleMap != null) && (SurveyMapFragment.getLabelOverlays(SurveyMapFragment.this) != null))
            {
                ProjectionHelper line = googleMap.getPolygon(polygonOptions);
                line.setVisible(true);
                SurveyMapFragment.getLabelOverlays(SurveyMapFragment.this).add(new PolygonOverlay(line, surveyUnit, surveyEntity, pointGroup, index));
                // Counts back from the newest route overlay. For example, with count 3 and 10
                // route overlays it reads entries 9, 8 and 7, so those entries must be
                // MeasureLabels for the cast to work. A lookup that throws
                // ArrayIndexOutOfBoundsException is caught, that label is skipped, and the loop
                // continues.
                for(int i = 0; i < count; i++) {
                    //hang the polygon off a corresponding measurelabel
                    try {
                        ((MeasureLabel) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this)
                                .get(SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).size() - 1 - i)).addPolygon(line);
                    } catch (ArrayIndexOutOfBoundsException e) { }
                }
            }
        }
    }

    // Creates a visible polyline for pointKey, records it in the marker overlay list as a
    // PolylineOverlay, and may also attach it to recent MeasureLabels.
    public class AddRouteRunnable implements Runnable
    {
        public final PointKey pointKey;
        public final SurveyUnit surveyUnit;
        public final SurveyEntity surveyEntity;
        public final PointGroupItem pointGroup;
        public final int index;

        public AddRouteRunnable(PointKey pointKey, SurveyUnit surveyUnit,
                         SurveyEntity surveyEntity, PointGroupItem pointGroup, int index)
        {
            this.pointKey = pointKey;
            this.surveyUnit = surveyUnit;
            this.surveyEntity = surveyEntity;
            this.pointGroup = pointGroup;
            this.index = index;
        }

        @Override
        public void run() {
            if((googleMap != null) && (SurveyMapFragment.getMarkerOverlays(SurveyMapFragment.this) != null))
            {
                Polyline line = googleMap.getPolyline(pointKey);
                line.setVisible(true);
                SurveyMapFragment.getMarkerOverlays(SurveyMapFragment.this).add(new PolylineOverlay(line, surveyUnit, surveyEntity,pointGroup, index));
                // The polyline is attached to labels only when tilt is enabled. The number of
                // labels equals the group's point count, so a group of 4 points attaches the line
                // to the last 4 route overlays, using the same backward indexing as
                // AddIndirectRunnable.
                if(SurveyMapFragment.isTiltEnabled(SurveyMapFragment.this)) {
                    for(int i = 0; i < pointGroup.getPoints().size(); i++)
                    {
                        //hang the polyline off a corresponding measurelabel
                        try {
                            ((MeasureLabel) SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this)
                                    .get(SurveyMapFragment.getRouteOverlays(SurveyMapFragment.this).size() - 1 - i)).addPolyline(line);
                        } catch (ArrayIndexOutOfBoundsException e) { }
                    }
                }
            }
        }
    }

    // Creates a visible polyline for pointKey and appends it, wrapped with its area and contour,
    // to the polyline overlay list.
    public class AddElementRunnable implements Runnable
    {
        public final PointKey pointKey;
        public final SurveyUnit surveyUnit;
        public final ArItem area;
        public final Contour contour;
        public final int index;

        public AddElementRunnable(PointKey pointKey, SurveyUnit surveyUnit, ArItem area, Contour contour, int index) {
            this.pointKey = pointKey;
            this.surveyUnit = surveyUnit;
            this.area = area;
            this.contour = contour;
            this.index = index;
        }

        @Override
        public void run() {
            if((googleMap != null) && (SurveyMapFragment.getPolylineOverlays(SurveyMapFragment.this) != null))
            {
                Polyline line = googleMap.getPolyline(pointKey);
                line.setVisible(true);
                SurveyMapFragment.getPolylineOverlays(SurveyMapFragment.this).add(new ContoursePolyline(line, surveyUnit, area, contour, index));
            }
        }
    }

    public class RemoveLayerRunnable implements Runnable
    {
        public final FeatureKey key;

        public RemoveLayerRunnable(FeatureKey key)
        {
            this.key = key;
        }

        @Override
        public void run() {
            if(googleMap != null)
                googleMap.getRoute(key);
        }
    }

    // Background import task. Its input is one or more Uris, progress arrives as (current, max)
    // pairs, and its result is a status code. onPreExecute finds the progress bar, doInBackground
    // delegates to processFile, onProgressUpdate goes to updateProgress, and onPostExecute goes to
    // finishLoad. The Uri and parser fields are written on the worker thread and read later in
    // finishLoad.
    public class FileInfoTask extends AsyncTask<Uri, Integer, Integer>
    {
        /**
         * shxUri and dbfUri are set only for shapefile input, either passed in directly or found
         * after unzipping.
         */
        public Uri mainUri = null, shxUri = null, dbfUri = null;
        /**
         * processFile overwrites this with the branch it takes: 1 for TXT, 2 for CSV, 5 for DXF, 6
         * for SHP, 7 for ZIP (changed to 6 after a successful unzip), or -1 for anything else.
         * finishLoad switches on this value.
         */
        public int fileType = 1;
        public String delimiter = ",";

        public boolean skipHeader = false;

        /**
         * maxProgress keeps the last nonzero maximum given to updateProgress.
         */
        public int maxProgress = 0, count = 0;
        public ProgressBar progressBar;

        public TextFileChecker textParser;
        public ShapefileGroup shapeParser;
        public DxfFileReader dxfParser;

        public SurveyPlan buffer = new SurveyPlan();

        /**
         * Stays -1 until a parser returns a status.
         */
        public int resultCode = -1;

        public String layerName = null;

        /**
         * The delimiter is chosen from the type passed here: 1 gives a semicolon, 2 gives a tab,
         * and any other value gives a comma. processFile changes fileType but not delimiter, so
         * this choice is what parseText receives.
         */
        public FileInfoTask(int fileType, String layerName)
        {
            switch(fileType)
            {
                case 1:
                    this.delimiter = ";";
                    break;
                case 2:
                    this.delimiter = "\t";
                    break;
                default:
                    this.delimiter = ",";
                    break;
            }
            this.layerName = layerName;
        }

        /**
         * Makes two passes over the archive because a ZipInputStream cannot rewind. The first pass
         * counts files to set the progress maximum, and the second extracts them into
         * MyApplication.zipDir. That directory is emptied first, so the shapefile check at the end
         * sees only this archive's contents. Returns 0 on success and -1 if any exception occurs.
         */
        public final int unzipArchive(Uri zipUri)
        {
            SurveyMapFragment.this.G0().runOnUiThread(
                    new DelayedUpdateTask(true, 5));
            MapUtils.deleteRecursive(new File(MyApplication.zipDir));
            InputStream is = null;
            ZipInputStream zis = null;
            try
            {
                is = SurveyMapFragment.this.N0().getContentResolver().openInputStream(zipUri);
                BufferedInputStream bis = new BufferedInputStream(is);
                zis = new ZipInputStream(bis);
                ZipEntry ze;
                int files = 0;
                //parse the zipfile: iterate through till you run out of entries
                while ((ze = zis.getNextEntry()) != null)
                {
                    if (!ze.isDirectory()) {
                        Log.d("MobileTopographerGIS", SurveyMapFragment.getLogPrefix() + " doGetInfoFromFile_AT.unzipFile(): parsing: " + ze.getName());
                        files++;
                        zis.closeEntry();
                    }
                    else
                    {
                        Log.d("MobileTopographerGIS", SurveyMapFragment.getLogPrefix() + " doGetInfoFromFile_AT.unzipFile(): directory found: " + ze.getName());
                    }
                }
                zis.close();
                bis.close();
                is.close();

                //update the progressbar: the maximum is the number of files in the archive
                publishProgress(0, files);

                //reopen the archive for the extracting pass
                is = SurveyMapFragment.this.N0().getContentResolver().openInputStream(zipUri);
                bis = new BufferedInputStream(is);
                zis = new ZipInputStream(bis);

                int i = 0;
                while((ze = zis.getNextEntry()) != null)
                {
                    if (!ze.isDirectory()) {
                        i++;
                        Log.i("MobileTopographerGIS", "exploding: " + ze.getName());
                        // resolveEntry throws for any name that resolves outside zipDir. That
                        // sends control to the outer catch, which stops extraction partway and
                        // returns -1.
                        File file = resolveEntry(ze.getName());
                        // The parent directory is created before writing, because a file entry can
                        // come before its directory entry or without one.
                        dirChecker(file.getParentFile());
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        byte[] bytes = new byte[1024];
                        ze.getName();
                        FileOutputStream fos = new FileOutputStream(file);
                        try
                        {
                            int read;
                            // Each chunk of up to 1024 bytes passes through outputStream into fos,
                            // and the reset keeps outputStream from holding more than one chunk at
                            // a time.
                            while(((read = zis.read(bytes)) != -1))
                            {
                                outputStream.write(bytes, 0, read);
                                fos.write(outputStream.toByteArray());
                                outputStream.reset();
                            }
                        }
                        finally
                        {
                            // The file stream is closed even when a read fails; the exception then
                            // reaches the outer catch.
                            fos.close();
                        }
                    }
                    else
                    {
                        Log.i("MobileTopographerGIS", "exploding: " + ze.getName() + " isDirectory");
                        File file = resolveEntry(ze.getName());
                        dirChecker(file);
                    }
                    zis.closeEntry();
                    //update the progressbar
                    publishProgress(i, files);
                }
                zis.close();
                SurveyMapFragment.this.G0().runOnUiThread(
                        new DelayedUpdateTask(false, 5));

                //unzip successful: now check for shapefile components and update file reference
                String baseName = MapUtils.getFileName(zipUri, false);
                File testShape = new File(MyApplication.zipDir + File.separator + baseName + ".shp");
                File testShx = new File(MyApplication.zipDir + File.separator + baseName + ".shx");
                File testDbf = new File(MyApplication.zipDir + File.separator + baseName + ".dbf");
                if(testShape.exists() && testShx.exists() && testDbf.exists())
                {
                    mainUri = Uri.fromFile(testShape);
                    shxUri = Uri.fromFile(testShx);
                    dbfUri = Uri.fromFile(testDbf);
                }
            }
            catch(Exception e)
            {
                Log.e("MobileTopographerGIS", SurveyMapFragment.getLogPrefix() + " doGetInfoFromFile_AT.unzipFile(): Error unzipping "
                        + zipUri.getLastPathSegment() + " --> " + e.getMessage());
                SurveyMapFragment.this.G0().runOnUiThread(
                        new DelayedUpdateTask(false, 5));
                // The finally block below still runs after this return and closes the streams,
                // ignoring any close error.
                return -1;
            }
            finally
            {
                try
                {
                    if(zis != null) zis.close();
                    if(is != null) is.close();
                }
                catch(IOException e) { }
            }
            SurveyMapFragment.this.G0().runOnUiThread(
                    new DelayedUpdateTask(false, 5));
            return 0;
        }

        //map an archive entry name to a file inside the extraction directory
        private File resolveEntry(String name) throws IOException
        {
            String base = new File(MyApplication.zipDir + File.separator).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            File file = new File(MyApplication.zipDir + File.separator + name);
            if(!file.getCanonicalPath().startsWith(prefix))
            {
                throw new IOException("Entry is outside the target directory: " + name);
            }
            return file;
        }

        //create a directory if one isn't already found
        public final void dirChecker(File dir)
        {
            Log.d("MobileTopographerGIS", SurveyMapFragment.getLogPrefix() + " doGetInfoFromFile_AT.dirChecker(" + dir + "):...");
            if(dir != null && !dir.isDirectory())
            {
                boolean created = dir.mkdirs();
                Log.d("MobileTopographerGIS", SurveyMapFragment.getLogPrefix() + " doGetInfoFromFile_AT.dirChecker(" + dir + "): created=" + created);
            }
        }

        /**
         * The parser is kept in a field so finishLoad can read its skip-header flag, line count
         * and fields. Its check() status becomes the task's result code.
         */
        public final int parseText(Uri mainUri, String delim)
        {
            textParser = new TextFileChecker(mainUri, delim);
            return textParser.check();
        }

        /**
         * The Uris must be given in the order main, shx, dbf. The parser is kept for its feature
         * count, shape type and fields.
         */
        public final int parseShapefile(Uri ... files)
        {
            shapeParser = new ShapefileGroup(files);
            return shapeParser.check2();
        }

        /**
         * The parser is kept so finishLoad can read its count and its minX, minY, maxX and maxY
         * bounds.
         */
        public final int parseDxf(Uri mainUri)
        {
            dxfParser = new DxfFileReader(mainUri);
            return dxfParser.parse();
        }

        /**
         * The branch is chosen by the first Uri's extension in upper case. Each recognised branch
         * stores its Uri or Uris, sets fileType, posts a DelayedUpdateTask(true, 6) and runs a
         * parser. A failed unzip returns the local -1 and leaves resultCode untouched. An unknown
         * extension sets both fileType and resultCode to -1, so finishLoad reaches its default
         * branch.
         */
        public Integer processFile(Uri ... files) {
            Integer result = -1;
            switch(MapUtils.getFileExtension(SurveyMapFragment.this.N0(), files[0]).toUpperCase())
            {
                case ".CSV":
                    //set the filetype
                    fileType = 2;
                    mainUri = files[0];
                    SurveyMapFragment.this.G0().runOnUiThread(
                            new DelayedUpdateTask(true, 6));

                    //parse the file
                    resultCode = parseText(mainUri, delimiter);

                    break;
                case "TXT":
                    //set the filetype
                    fileType = 1;
                    mainUri = files[0];
                    SurveyMapFragment.this.G0().runOnUiThread(
                            new DelayedUpdateTask(true, 6));

                    //parse the file
                    resultCode = parseText(mainUri, delimiter);

                    break;
                // This branch reads files[1] and files[2], so the caller must pass the .shx and
                // .dbf Uris after the .shp one.
                case ".SHP":
                    //set the filetype
                    fileType = 6;
                    mainUri = files[0];
                    shxUri = files[1];
                    dbfUri = files[2];
                    SurveyMapFragment.this.G0().runOnUiThread(
                            new DelayedUpdateTask(true, 6));

                    //parse the shapefile
                    resultCode = parseShapefile(mainUri, shxUri, dbfUri);

                    break;
                // Once unzipping succeeds, fileType becomes 6 so finishLoad takes the shapefile
                // branch. The Uris passed to parseShapefile are whatever unzipArchive found, and
                // they remain null if the archive lacked a matching set of parts.
                case ".ZIP":
                    //set the filetype
                    fileType = 7;

                    int result2 = unzipArchive(files[0]);
                    if(result2 == 0)
                    {
                        Log.d("MobileTopographerGIS", SurveyMapFragment.getLogPrefix()
                                + " doGetInfoFromFile_AT.doInBackground(" + files[0].toString() + "): File unzipped...");
                        //load the shapefile
                        fileType = 6;
                        SurveyMapFragment.this.G0().runOnUiThread(
                                new DelayedUpdateTask(true, 6));
                        //parse the shapefile
                        resultCode = parseShapefile(mainUri, shxUri, dbfUri);
                    }
                    else
                    {
                        Log.e("MobileTopographerGIS", SurveyMapFragment.getLogPrefix()
                                + " doGetInfoFromFile_AT.doInBackground(" + files[0].toString() + "): Error unzipping file...");
                        return result;
                    }

                    break;
                case ".DXF":
                    //set the filetype
                    fileType = 5;
                    mainUri = files[0];
                    SurveyMapFragment.this.G0().runOnUiThread(
                            new DelayedUpdateTask(true, 6));

                    //parse the file
                    resultCode = parseDxf(mainUri);

                    break;
                default:
                    fileType = -1;
                    resultCode = -1;
                    break;
            }

            return resultCode;
        }

        /**
         * Runs on the UI thread. It fills the bar by passing 1 of 1, posts the end-of-phase
         * update, and reduces the parser status to 0 or -1. The original status is also passed to
         * applyArguments, so a parser returning 3 gives result -1 and original 3.
         */
        public void finishLoad(Integer result)
        {
            updateProgress(1, 1);
            //force UI thread to check status
            SurveyMapFragment.this.G0().runOnUiThread(
                    new DelayedUpdateTask(false, 6));
            int original;
            switch(fileType)
            {
                case 1:
                // For types 1 and 2, processFile always calls parseText first, so textParser is
                // set when this branch runs.
                case 2:
                    //update the interface and wrap up
                    original = result;
                    result = (result != 0) ? -1 : 0;

                    SurveyMapFragment.applyArguments(SurveyMapFragment.this, result, original, mainUri, null, null,
                            fileType, delimiter,
                            textParser.getSkipHeader(), textParser.getLineCount(), null, 0,
                            textParser.getFields(), layerName);
                    break;
                case 6:
                case 7:
                    //update the interface and wrap up
                    original = result;
                    result = (result != 0) ? -1 : 0;

                    SurveyMapFragment.applyArguments(SurveyMapFragment.this, result, original, mainUri, shxUri, dbfUri,
                            fileType, delimiter,
                            skipHeader, shapeParser != null ? shapeParser.getFeatureCount() : 0, null,
                            shapeParser != null ? shapeParser.getShapeType() : 0,
                            shapeParser != null ? shapeParser.getFields() : new ArrayList(), layerName);
                    break;
                case 5:
                    //update the interface and wrap up
                    original = result;
                    result = (result != 0) ? -1 : 0;

                    // The bounds array is passed in the order minX, minY, maxX, maxY. The DXF
                    // count is narrowed to int.
                    SurveyMapFragment.applyArguments(SurveyMapFragment.this, result, original, mainUri, null, null,
                            fileType, delimiter,
                            skipHeader, (int)dxfParser.count(),
                            new int[]{dxfParser.minX, dxfParser.minY, dxfParser.maxX, dxfParser.maxY}, 0,
                            new ArrayList(), layerName);
                    break;
                default:
                    break;
            }
            super.onPostExecute(result);
        }

        /**
         * progress[0] is the current value and progress[1] the maximum, so both must be present. A
         * maximum of 0 keeps the previous one. For example, (0, 3) sets the maximum to 3, and
         * finishLoad's (1, 1) resets the maximum to 1 and fills the bar. Nothing happens when no
         * bar was found.
         */
        public void updateProgress(Integer... progress)
        {
            if(progressBar != null)
            {
                if(progress[1] != 0)
                {
                    maxProgress = progress[1];
                    progressBar.setMax(maxProgress);
                }
                progressBar.setProgress(progress[0]);
            }
            super.onProgressUpdate(progress);
        }

        /**
         * Runs on the UI thread before doInBackground. If the fragment has no view, progressBar
         * stays null and every later progress update is ignored.
         */
        @Override
        public void onPreExecute() {
            if(SurveyMapFragment.this.getView() != null)
            {
                SurveyMapFragment.this.G0().runOnUiThread(
                        new DelayedUpdateTask(true, 6));
                progressBar = SurveyMapFragment.this.getView().findViewById(R.id.survey_map_PBloadorsave);
                if(progressBar != null)
                {
                    progressBar.setMax(0);
                    progressBar.setProgress(0);
                }
            }
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread, which is why processFile and unzipArchive post their UI updates
         * through runOnUiThread instead of calling scheduleRedraw directly.
         */
        @Override
        public Integer doInBackground(Uri ... files) {
            return processFile(files);
        }

        @Override
        public void onPostExecute(Integer result) {
            finishLoad(result);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }
    }

    public Entity currentSurvey = null;

    // Carries a flag and a number unchanged to scheduleRedraw, so a worker thread can queue that
    // call on the UI thread. The import task posts true when a phase starts and false when it
    // ends.
    public class DelayedUpdateTask implements Runnable
    {
        public final boolean enabled;
        public final int position;

        public DelayedUpdateTask(boolean enabled, int position)
        {
            super();
            this.enabled = enabled;
            this.position = position;
        }

        @Override
        public void run() {
            SurveyMapFragment.scheduleRedraw(SurveyMapFragment.this, enabled, position);
        }
    }

    public boolean crossViewMove = false;
    /** The map that the overlays are added to */
    public BitmapLoader googleMap;

    public Survey surveyData;

}
