/*
 * Exports a survey hierarchy from the surveys screen. ExportTask walks a Survey tree recursively
 * with writeSurveyTree and sends nested folders, placemarks, line strings and polygons to
 * ExportWriter. exportShp estimates a zone and hemisphere from every survey point, has
 * exportSurvey write files into a temporary directory, zips them, and streams the zip to the
 * chosen Uri. Both methods share the task's reusable converter and its progress counter, and both
 * poll isExportInProgress so a cancel returns -2 part way through.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.DialogFragments.AddAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddSubsurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChooseParentDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.CreateSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.DeleteSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ExportFileTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import unnamed.ShapePoint;
import unnamed.PointGroupItem;
import unnamed.MapUtils;
import unnamed.Survey;
import unnamed.FullPoint;
import unnamed.UriResolver;
import unnamed.Face;
import unnamed.ExportWriter;
import unnamed.Reading;
import unnamed.ReferencePoint;
import unnamed.SurveyPlan;
import unnamed.Contour2;
import unnamed.SurveyEntity;
import unnamed.ContourPoint;

/**
 * Implements the callback interfaces of the dialog fragments it opens, so each dialog reports its
 * result straight back to this fragment.
 */
public class SurveysFragment extends Fragment implements CreateSurveyFragment.SurveyCreateListener,
        DeleteSurveyFragment.DeleteConfirmListener, EditSurveyFragment.SurveyEditListener, AddSubsurveyFragment.SurveyAddListener,
        RemoveObjectFragment.ObjectRemoveListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, ChooseParentDialogFragment.ParentChoiceListener,
        ExportFileTypeFragment.ExportListener { 
    public int state = 0;

    /**
     * Callbacks carry the long id of the item involved and the view it was shown in; onUpdate
     * takes no arguments.
     */
    public interface SurveyListener {
        void onItemClick(long id, View view);

        void onItemLongClick(long id, View view);

        void onItemAction(long id, View view);

        void onUpdate();
    }

    /**
     * Raw AsyncTask that holds the survey to export and pushes a running item count to
     * publishProgress while writing.
     */
    public class ExportTask extends AsyncTask {

        public Survey survey;
        /**
         * progress is pre-incremented before each publishProgress call, so the first value
         * published is 1 and each later value is one higher.
         */
        public int count = 0, progress = 0;
        public ProgressBar progressBar;
        /**
         * A single FullPoint reused for every point: setGeodeticDefault overwrites it, so its
         * name, phi, lambda and height are read into writePoint before the next point replaces
         * them.
         */
        public FullPoint converter = new FullPoint();
        public FullPoint areaPlacemarks = new FullPoint();
        public FullPoint bearingConverter = new FullPoint();
        public SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm:ss.SSS");
        public ArrayList entries = new ArrayList<>();

        // Writes the survey, its entities, plans and child surveys as nested folders; returns -2 when cancelled.
        public final int writeSurveyTree(BufferedOutputStream out, Survey currentFolder, int indent) throws IOException {
            // Opens this survey's folder as "[id] name" at the given indent; the writeEnd at the
            // end of the method closes it.
            ExportWriter.writeLine(out,
                    "[" + currentFolder.getInfo().getId() + "] " + currentFolder.getInfo().getName(), indent);

            for (SurveyEntity entity : currentFolder.getEntities()) {
                // The same cancel check appears before every entity, group, point, reading and
                // reference point, so a cancel stops the export within one item; the writer is
                // aborted and -2 is returned without closing the open folders.
                if (isExportInProgress(SurveysFragment.this)) {
                    ExportWriter.abort(out);
                    return -2;
                }

                // Entities sit one indent level below their survey, groups two, group points
                // three, and points inside a points sub-folder four.
                ExportWriter.writeLine(out,
                        "[" + entity.getInfo().getId() + "] " + entity.getInfo().getName(), indent + 1);

                for (PointGroupItem groupItem : entity.getGroups()) {
                    if (isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.abort(out);
                        return -2;
                    }

                    ExportWriter.writeLine(out,
                            "[" + groupItem.getInfo().getId() + "] " + groupItem.getInfo().getName(), indent + 2);

                    // Group type decides the output: types 1 and 2 write only placemarks, type 3
                    // adds a line string, type 4 adds a closed polygon, and any other type writes
                    // just the group folder.
                    switch (groupItem.getInfo().getType()) {
                        case 1:
                        case 2:
                            for (ShapePoint shapePoint : groupItem.getPoints()) {
                                if (isExportInProgress(SurveysFragment.this)) {
                                    ExportWriter.abort(out);
                                    return -2;
                                }

                                // Placemark names here take the form "[id] name(tag)", for example
                                // "[12] Corner(fence)"; types 3 and 4 leave out the tag.
                                converter.setGeodeticDefault(getSettings(SurveysFragment.this).coordinateSystem, "[" + shapePoint.getPoint().getId() + "] " + shapePoint.getPoint().getName() + "(" + shapePoint.getPoint().getTag() + ")",
                                        shapePoint.getPoint().getLatitude(), shapePoint.getPoint().getLongitude(), shapePoint.getPoint().getHeight(), shapePoint.getPoint().getAltitude());
                                // Each placemark gets a description of X, Y and Z formatted in the
                                // user's coordinate format, height in the user's length unit, DOP
                                // values to one decimal with Locale.US (0.84 gives "0.8"), both
                                // accuracies to two decimals, timestamp and notes.
                                ExportWriter.writePoint(out, "myPointGreen", converter.getName(), converter.getPhi(), converter.getLambda(), converter.getHeight(), new String[]{
                                        "X=" + converter.formatFullCoordinate(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).coordinateFormat, true),
                                        "Y=" + converter.formatGy(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).coordinateFormat, true),
                                        "Z=" + converter.formatGz(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).coordinateFormat, true),
                                        "h=" + converter.formatHeight(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).lengthUnit, true),
                                        "HDOP=" + String.format(Locale.US, "%.1f", shapePoint.getPoint().getHdop()),
                                        "VDOP=" + String.format(Locale.US, "%.1f", shapePoint.getPoint().getVdop()),
                                        t1(R.string.haccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).lengthUnit, shapePoint.getPoint().getHorizontalAccuracy(), 2, false),
                                        t1(R.string.vaccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).lengthUnit, shapePoint.getPoint().getVerticalAccuracy(), 2, false),
                                        t1(R.string.timestamp) + "=" + shapePoint.getPoint().getTimestamp(),
                                        "Notes=" + shapePoint.getPoint().getNotes()
                                }, indent + 3);
                                // One progress step per point, on top of the steps added when each
                                // group and entity is closed.
                                publishProgress(new Integer[]{++progress});
                            }
                            break;
                        case 3:
                            // An empty group skips its points sub-folder and shape, but the group
                            // folder itself is still closed below.
                            if (groupItem.getPointCount() == 0) {
                                break;
                            }

                            // Opens a points sub-folder at indent+3 so the vertices are listed
                            // apart from the line string written beside it.
                            ExportWriter.writeLine(out, SurveysFragment.this.N0().getString(R.string.points_sc), indent + 3);
                            // Coordinates are appended longitude first as "lon,lat,alt " with a
                            // trailing space; points (10.0, 45.0, 100.0) and (10.1, 45.1, 101.0)
                            // build "10.0,45.0,100.0 10.1,45.1,101.0 ".
                            String line = "";
                            for (ShapePoint p : groupItem.getPoints()) {
                                line += p.getPoint().getLongitude() + "," + p.getPoint().getLatitude() + "," + p.getPoint().getAltitude() + " ";
                                converter.setGeodeticDefault(getSettings(SurveysFragment.this).coordinateSystem, "[" + p.getPoint().getId() + "] " + p.getPoint().getName(),
                                        p.getPoint().getLatitude(), p.getPoint().getLongitude(), p.getPoint().getHeight(), p.getPoint().getAltitude());
                                // Vertices are written in red at indent+4, inside the sub-folder
                                // opened above.
                                ExportWriter.writePoint(out, "myPointRed", converter.getName(), converter.getPhi(), converter.getLambda(), converter.getHeight(), new String[]{
                                        "X=" + converter.formatFullCoordinate(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).coordinateFormat, true),
                                        "Y=" + converter.formatGy(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).coordinateFormat, true),
                                        "Z=" + converter.formatGz(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).coordinateFormat, true),
                                        "h=" + converter.formatHeight(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).lengthUnit, true),
                                        "HDOP=" + String.format(Locale.US, "%.1f", p.getPoint().getHdop()),
                                        "VDOP=" + String.format(Locale.US, "%.1f", p.getPoint().getVdop()),
                                        t1(R.string.haccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).lengthUnit, p.getPoint().getHorizontalAccuracy(), 2, false),
                                        t1(R.string.vaccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).lengthUnit, p.getPoint().getVerticalAccuracy(), 2, false),
                                        t1(R.string.timestamp) + "=" + p.getPoint().getTimestamp(),
                                        "Notes=" + p.getPoint().getNotes()
                                }, indent + 4);
                                publishProgress(new Integer[]{++progress});
                            }
                            // The points sub-folder is closed first, so the line string that
                            // follows is its sibling at indent+3 rather than a child of it.
                            ExportWriter.writeEnd(out, indent + 3);
                            // The line string reuses the group's "[id] name" label with the
                            // accumulated coordinate string.
                            ExportWriter.writeLineString(out, "[" + groupItem.getInfo().getId() + "] " + groupItem.getInfo().getName(), line, indent + 3);
                            break;
                        case 4:
                            if (groupItem.getPointCount() == 0) {
                                break;
                            }

                            ExportWriter.writeLine(out, SurveysFragment.this.N0().getString(R.string.points_sc), indent + 3);
                            // Built the same way as the type 3 line; the polygon written below
                            // adds the first point again to close the ring.
                            String polyLine = "";
                            for (ShapePoint p : groupItem.getPoints()) {
                                polyLine += p.getPoint().getLongitude() + "," + p.getPoint().getLatitude() + "," + p.getPoint().getAltitude() + " ";
                                converter.setGeodeticDefault(getSettings(SurveysFragment.this).coordinateSystem, "[" + p.getPoint().getId() + "] " + p.getPoint().getName(),
                                        p.getPoint().getLatitude(), p.getPoint().getLongitude(), p.getPoint().getHeight(), p.getPoint().getAltitude());
                                ExportWriter.writePoint(out, "myPointRed", converter.getName(), converter.getPhi(), converter.getLambda(), converter.getHeight(), new String[]{
                                        "X=" + converter.formatFullCoordinate(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).coordinateFormat, true),
                                        "Y=" + converter.formatGy(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).coordinateFormat, true),
                                        "Z=" + converter.formatGz(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).coordinateFormat, true),
                                        "h=" + converter.formatHeight(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).lengthUnit, true),
                                        "HDOP=" + String.format(Locale.US, "%.1f", p.getPoint().getHdop()),
                                        "VDOP=" + String.format(Locale.US, "%.1f", p.getPoint().getVdop()),
                                        t1(R.string.haccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).lengthUnit, p.getPoint().getHorizontalAccuracy(), 2, false),
                                        t1(R.string.vaccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).lengthUnit, p.getPoint().getVerticalAccuracy(), 2, false),
                                        t1(R.string.timestamp) + "=" + p.getPoint().getTimestamp(),
                                        "Notes=" + p.getPoint().getNotes()
                                }, indent + 4);
                                publishProgress(new Integer[]{++progress});
                            }
                            // Closes the vertex sub-folder before the polygon, matching the layout
                            // of type 3.
                            ExportWriter.writeEnd(out, indent + 3);
                            if (groupItem.getPointCount() != 0) {
                                // The polygon ring is closed by repeating the first point.
                                ExportWriter.writePolygon(out, "[" + groupItem.getInfo().getId() + "] " + groupItem.getInfo().getName(), polyLine +
                                        groupItem.getPoints().get(0).getPoint().getLongitude() + "," + groupItem.getPoints().get(0).getPoint().getLatitude() + "," + groupItem.getPoints().get(0).getPoint().getAltitude() + " ", indent + 3);
                            }
                            break;
                        default:
                            break;
                    }
                    // Closes the group folder opened at indent+2 and counts the group as one
                    // progress step.
                    ExportWriter.writeEnd(out, indent + 2);
                    publishProgress(new Integer[]{++progress});
                }
                // Closes the entity folder and counts the entity as one more progress step.
                ExportWriter.writeEnd(out, indent + 1);
                publishProgress(new Integer[]{++progress});
            }

            // Each plan folder holds four sub-folders, written in this order: readings, points,
            // faces and contours, each closed again at indent+2.
            for (SurveyPlan tsPlan : currentFolder.getPlans()) {
                ExportWriter.writeLine(out, "[" + tsPlan.getInfo().getId() + "] " + tsPlan.getInfo().getName(), indent + 1);
                ExportWriter.writeLine(out, SurveysFragment.this.q1(R.string.readings), indent + 2);
                for (Reading r1 : tsPlan.getReadings()) {
                    if (isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.abort(out);
                        return -2;
                    }

                    // A reading's placemark name is its number turned into a string.
                    converter.setGeodeticDefault(getSettings(SurveysFragment.this).coordinateSystem, r1.getNumber() + "",
                            r1.getLatitude(), r1.getLongitude(), r1.getHeight(), r1.getAltitude());
                    // Reading placemarks carry the coordinate, DOP and accuracy lines but no
                    // timestamp or notes.
                    ExportWriter.writePoint(out, "myPointGreen", converter.getName(), converter.getPhi(), converter.getLambda(), converter.getHeight(), new String[]{
                            "X=" + converter.formatFullCoordinate(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).coordinateFormat, true),
                            "Y=" + converter.formatGy(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).coordinateFormat, true),
                            "Z=" + converter.formatGz(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).coordinateFormat, true),
                            "h=" + converter.formatHeight(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).lengthUnit, true),
                            "HDOP=" + String.format(Locale.US, "%.1f", r1.getHdop()),
                            "VDOP=" + String.format(Locale.US, "%.1f", r1.getVdop()),
                            t1(R.string.haccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).lengthUnit, r1.getHorizontalAccuracy(), 2, false),
                            t1(R.string.vaccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).lengthUnit, r1.getVerticalAccuracy(), 2, false)
                            }, indent + 3);
                    publishProgress(new Integer[]{++progress});
                }
                ExportWriter.writeEnd(out, indent + 2);

                ExportWriter.writeLine(out, SurveysFragment.this.q1(R.string.points), indent + 2);
                // Reference points are walked by index; the zero-based index becomes the placemark
                // name, so the first point is named "0".
                for (int p = 0; p < tsPlan.getReferencePointCount(); p++) {
                    ReferencePoint point = tsPlan.getReferencePoints().get(p);
                    if (isExportInProgress(SurveysFragment.this)) {
                        ExportWriter.abort(out);
                        return -2;
                    }

                    converter.setGeodeticDefault(getSettings(SurveysFragment.this).coordinateSystem, p + "",
                            point.getLatitude(), point.getLongitude(), point.getHeight(), point.getAltitude());
                    ExportWriter.writePoint(out, "myPointRed", converter.getName(), converter.getPhi(), converter.getLambda(), converter.getHeight(), new String[]{
                            "X=" + converter.formatFullCoordinate(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).coordinateFormat, true),
                            "Y=" + converter.formatGy(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).coordinateFormat, true),
                            "Z=" + converter.formatGz(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).coordinateFormat, true),
                            "h=" + converter.formatHeight(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).lengthUnit, true),
                            "HDOP=" + String.format(Locale.US, "%.1f", point.getHdop()),
                            "VDOP=" + String.format(Locale.US, "%.1f", point.getVdop()),
                            t1(R.string.haccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).lengthUnit, point.getHorizontalAccuracy(), 2, false),
                            t1(R.string.vaccuracy) + "=" + MapUtils.formatDistance(SurveysFragment.this.N0(), getSettings(SurveysFragment.this).lengthUnit, point.getVerticalAccuracy(), 2, false)
                            }, indent + 3);

                    publishProgress(new Integer[]{++progress});
                }
                ExportWriter.writeEnd(out, indent + 2);

                ExportWriter.writeLine(out, SurveysFragment.this.q1(R.string.faces), indent + 2);
                // Faces are written without a cancel check or progress step, one polygon per face
                // named by its zero-based index.
                for (int f = 0; f < tsPlan.getFaceCount(); f++) {
                    Face face = tsPlan.getFaces().get(f);
                    // Each triangle is written as A, B, C and then A again so the ring ends where
                    // it starts; unlike the group strings this one has no trailing space.
                    ExportWriter.writePolygon(out, f + "", face.getLongitudeA() + "," + face.getLatitudeA() + "," + face.getAltitudeA() + " " + face.getLongitudeB() + "," + face.getLatitudeB() + "," + face.getAltitudeB() + " " + face.getLongitudeC() + "," + face.getLatitudeC() + "," + face.getAltitudeC() + " " + face.getLongitudeA() + "," + face.getLatitudeA() + "," + face.getAltitudeA(), indent + 3);
                }
                ExportWriter.writeEnd(out, indent + 2);

                ExportWriter.writeLine(out, SurveysFragment.this.q1(R.string.contours), indent + 2);
                // Contours are also written without a cancel check or progress step, one line
                // string per contour.
                for (int c = 0; c < tsPlan.getContourCount(); c++) {
                    Contour2 contour = tsPlan.getContours().get(c);
                    String line = "";
                    for (ContourPoint p : contour.getPoints()) {
                        // Every vertex takes its altitude from the contour's level height rather
                        // than from its own position, so the whole line lies at one height.
                        line += p.getPosition().getLongitude() + "," + p.getPosition().getLatitude() + "," + contour.getLevel().getHeight() + " ";
                    }
                    // The label is the contour index plus its level formatted to one decimal in
                    // the plan's own length unit, not the user's setting, for example "2 (150.0
                    // m)".
                    ExportWriter.writeLineString(out, c + " (" + MapUtils.formatDistance(SurveysFragment.this.N0(), tsPlan.getInfo().getLengthUnit(), contour.getLevel().getHeight(), 1, false) + ")", line, indent + 3);
                }
                ExportWriter.writeEnd(out, indent + 2);
                ExportWriter.writeEnd(out, indent + 1);
            }

            // Child surveys are written recursively one level deeper, inside this survey's folder
            // and after its entities and plans.
            for (Survey child : currentFolder.getChildren()) {
                int result = writeSurveyTree(out, child, indent + 1);
                // Any nonzero result from a child (so far only -2) is returned at once, leaving
                // this folder unclosed because the writer was already aborted.
                if (result != 0) {
                    return result;
                }
            }

            // Closes the folder opened at the top; 0 means this survey and all of its children
            // were written in full.
            ExportWriter.writeEnd(out, indent);
            return 0;
        }

        /**
         * Returns -2 on cancel, -1 when an exception is thrown, and otherwise whatever
         * exportSurvey returns; only a 0 from exportSurvey leads to the zip being copied to dest.
         */
        public final int exportShp(Uri dest) {
            // Starts at -1 and is replaced only by exportSurvey's result, so -1 stands until that
            // call returns.
            int errorResult=-1;
            int zoneEstimate = 0;
            FullPoint fp = new FullPoint();
            // First pass sums the zone of each point built in the user's coordinate system; fp
            // ends up holding the last point built, or the default FullPoint when the survey has
            // no points.
            for (final ShapePoint sp : survey.getAllPoints()) {
                if (isExportInProgress(SurveysFragment.this))
                    return -2;
                fp = new FullPoint(
                        1,
                        getSettings(SurveysFragment.this).coordinateSystem,
                        sp.getPoint().getName(),
                        sp.getPoint().getLatitude(), sp.getPoint().getLongitude(), sp.getPoint().getHeight(),
                        sp.getPoint().getAltitude()
                );
                zoneEstimate += fp.zone;
            }
            // The average zone is the sum of all point zones divided by the point count. For
            // example, zones 34, 34 and 35 give 103 / 3 = 34.
            if (survey.getAllPointCount() > 0)
                zoneEstimate = Math.round(zoneEstimate / survey.getAllPointCount());

            // "N" if any point lies in a northern zone, otherwise "S"; "X" when the system has no zones.
            String hemisphere;
            // Whether the coordinate system uses zones is read from fp, which is the last point
            // built above.
            if (fp.hasZone()) {
                hemisphere = "S";
                String zoneLetters = "S";
                // Second pass appends each point's utmNs to a string seeded with "S"; for letters
                // "S", "S" and "N" the string becomes "SSSN", which contains N, so the hemisphere
                // is "N".
                for (final ShapePoint sp : survey.getAllPoints()) {
                    if (isExportInProgress(SurveysFragment.this))
                        return -2;
                    zoneLetters += new FullPoint(
                            1,
                            getSettings(SurveysFragment.this).coordinateSystem,
                            sp.getPoint().getName(),
                            sp.getPoint().getLatitude(), sp.getPoint().getLongitude(), sp.getPoint().getHeight(),
                            sp.getPoint().getAltitude()
                    ).utmNs;
                }
                if (zoneLetters.indexOf("N") != -1)
                    hemisphere = "N";
            } else {
                hemisphere = "X";
            }

            try {
                // The temporary export directory is cleared first so files from an earlier export
                // cannot end up in this zip.
                MapUtils.deleteRecursive(new File(MyApplication.tempExportPath));
                // Output files are named after the destination's resolved file name with its
                // extension removed, placed inside the temporary export directory.
                String baseName = MyApplication.tempExportPath +
                        File.separator +
                        MapUtils.removeFileExtension(UriResolver.resolve(SurveysFragment.this.N0(), dest).getName());
                // exportSurvey receives the averaged zone and the hemisphere letter worked out
                // above.
                errorResult = exportSurvey(baseName, survey, zoneEstimate, hemisphere);

                // Zipping and copying happen only when exportSurvey returned 0; any other result
                // skips straight to the cleanup and is returned.
                if (errorResult == 0) {
                    ExportWriter.zipFile(baseName, baseName + ".zip");

                    // The destination stream comes from the content resolver, so dest may be any
                    // Uri the user picked, not just a file path.
                    try (OutputStream ous = SurveysFragment.this.N0().getContentResolver().openOutputStream(dest);
                         final InputStream ins = new FileInputStream(baseName + ".zip")) {
                        // Copies in chunks of up to 1024 bytes, writing only the count each read
                        // returned; a 2500-byte zip goes out as 1024, 1024 and 452 bytes before
                        // read returns -1.
                        final byte[] buffer = new byte[1024];
                        int count;
                        while ((count = ins.read(buffer)) != -1) {
                            ous.write(buffer, 0, count);
                        }
                        ins.close();
                        ous.flush();
                        ous.close();
                    }
                }
            } catch (Exception e) {
                // Any exception while clearing, writing, zipping or copying is logged with its
                // message and reported as -1.
                Log.e("MobileTopographerGIS",
                        "SurveysFragment.do_export_AT.exportSHP(): " + e.getMessage());
                return -1;
            }

            // On the normal path the temporary directory is deleted again after copying, so only
            // the copy at dest remains.
            MapUtils.deleteRecursive(new File(MyApplication.tempExportPath));
            return errorResult;
        }
    }
}
