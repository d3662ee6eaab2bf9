/*
 * A map fragment that also acts as the callback target for many add, edit, select, import and
 * positioning dialogs, so their results arrive on this one object. It keeps the shared map state
 * in public fields: the survey store, the current object and its type, the scale, a mode, ids of
 * the selected entity, route and area, readiness flags and a lat/lon extent. The inner ImportTask
 * is an AsyncTask. It is set up through its public fields, then builds one ShapePoint per vertex
 * from a polyline shape and its matching DBF record. Its doInBackground, onProgressUpdate and
 * onPostExecute hand off to importFiles, updateProgress and handleResult. DelayedUpdateTask is a
 * Runnable that forwards a redraw flag and delay to scheduleRedraw when it runs.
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
import java.io.BufferedReader;
import java.util.ArrayList;
import unnamed.BitmapLoader;
import unnamed.DbfField;
import unnamed.DbfReader;
import unnamed.DxfEntry;
import unnamed.DxfUtils;
import unnamed.CoordinatePair;
import unnamed.FullPoint;
import unnamed.PolyLineShape;
import unnamed.Point2;
import unnamed.ReferenceObject;
import unnamed.ResponseSink;
import unnamed.ShapePoint;
import unnamed.Survey;

public class SurveyMapFragment extends Fragment
   implements ResponseSink, 
              BitmapLoader.DialogListener, 
              AddSubsurveyFragment.SubsurveyAddListener, 
              AddEntityFragment.EntityAddListener, 
              AddShapeFragment.ShapeAddListener,
              AddPointFragment.PointAddListener,
              AddAreaFragment.AreaAddListener, 
              RemoveObjectFragment.ObjectRemoveListener, 
              SelectObjectFragment.ObjectSelectListener, 
              EditSurveyFragment.SurveyEditListener, 
              EditEntityFragment.EntityEditListener, 
              EditShapeFragment.ShapeEditListener, 
              EditPointFragment.PointEditListener,
              EditAreaFragment.AreaEditListener,
              EditRouteFragment.Listener, 
              ChooseParentDialogFragment.ParentChooseListener, 
              ChoosePositionDialogFragment.ChoosePositionListener,
              UniqueInstanceFragment.InstanceConfirmListener, 
              GetImportParametersFragment.ImportParametersListener,
              IndirectTypeFragment.TypeSelectionListener,
              IndirectPointFragment.IndirectPointListener,
              EditPointsFragment.PointsListener {
   public Survey surveyStore;
   public ReferenceObject currentSurvey2;
   public int currentObjectType;
   public double mapScale;
   public int mode = 0;
   /**
    * The entity, route and area selection ids all start at -1L before anything is selected.
    */
   public long selectedEntityId = -1L;
   public long selectedRouteId = -1L;
   public long selectedAreaId = -1L;
   /**
    * Three lifecycle flags start false and must be set elsewhere before code that checks them
    * treats the view or map as usable.
    */
   public boolean isViewCreated = false;
   public boolean mapIsReady = false;
   public boolean mapLoaded = false;
   /**
    * The bounds start at opposite infinities so any real coordinate compared with them replaces
    * them. While no coordinate has been taken in, min stays greater than max.
    */
   public double minLat = Double.POSITIVE_INFINITY;
   public double maxLat = Double.NEGATIVE_INFINITY;
   public double minLon = Double.POSITIVE_INFINITY;
   public double maxLon = Double.NEGATIVE_INFINITY;
   public boolean firstShow = true;
   public boolean crossViewMove = false;

   /**
    * Running the task needs its field-index and has* flags set before execute. Most per-point
    * values are rewritten on each proccesPoint call, so one instance must not process two points
    * at once.
    */
   public class ImportTask extends AsyncTask {
      public boolean hasTimestamp;
      public boolean hasHMeasurements;
      public boolean hasVMeasurements;
      // Column indices into the DBF fields; -99 means unset, negative values take data from the shape itself
      public int labelField;
      public int latitudeField;
      public int longitudeField;
      public int altitudeField;
      public int heightField;
      /**
       * The first character picks the zone source in proccesPoint: M for shape measures, Z for a
       * literal zone, anything else for a DBF field index given by the rest of the string.
       */
      public String zoneSpec;
      /**
       * The first character N or S fixes the hemisphere; any other first character means the rest
       * of the string is a DBF field index.
       */
      public String hemisphereSpec;
      public int hAcruracyField;
      public int vAcruracyField;
      public int hDopField;
      public int vDopField;
      public int timestampField;
      public int hMeasurementsField;
      public int vMeasurementsField;
      public String label;
      public String labelPrefix;
      public double latitude;
      public double longitude;
      public double altitude;
      public double auxHeight;
      public int zone;
      public String hemisphere;
      public double hAccuracy;
      public ProgressBar importProgress;
      public double vAccuracy;
      public double hdopVal;
      public double vdopVal;
      public long tstamp;
      public boolean swapLatLon;
      public int hMeasurements;
      public boolean hasLabel;
      public int vMeasurements;
      public boolean hasPrefix;
      public boolean autoDeleteDuplicates;
      public boolean hasAltitude;
      public boolean hasHeight;
      public boolean hasZone;
      public boolean hasHemisphere;
      public boolean hasHAccuracy;
      public boolean hasVAccuracy;
      public boolean hasHdop;
      public boolean hasVdop;
      /**
       * The defaults here are a type of 1, a comma delimiter, no header row, clearing existing
       * data, and an imported track id of -1.
       */
      public int type = 1;
      public String delim = ",";
      public int rowCount = 0;
      public int[] rowcolNames = null;
      public boolean hasHeaderRow = false;
      public boolean clearExisting = true;
      public int importedTrackId = -1;
      /**
       * Built fresh with the task. onPreExecute gives it the selected element's survey info before
       * the background work starts.
       */
      public Survey invStore = new Survey();
      /**
       * Holds DbfField entries, indexed by the same numbers as the *Field columns. Each numeric
       * column's type code is checked against 'N' here before its value is cast.
       */
      public ArrayList fieldList;
      public Bundle importExtras;
      public String originFileName;

      /**
       * Turns vertex pos of part iP of shape record i into a ShapePoint. It fills each attribute
       * from the DBF row, the shape's coordinates, Z values or measures, or a default. It returns
       * null as soon as any enabled attribute has an unset (-99) source or a non-numeric DBF
       * column, so callers must handle null.
       */
      public final ShapePoint proccesPoint(PolyLineShape polyline,
            int i, int iP, int pos, DbfReader reader, FullPoint fPoint,
            String shortFilename) {
         if (hasLabel) {
            if (labelField != -99) {
               // With -2 the label is synthetic: record 3, part 0, vertex 5 gives "3-0-5".
               if (labelField == -2) {
                  label = i + "-" + iP + "-" + pos;
               }
               else if (labelField != -1) {
                  label = getValueAt(reader, i, labelField).toString();

               }
               else {
                  // A measure index is the part's start offset plus pos. With part starts [0, 10],
                  // iP = 1 and pos = 2, this reads measure 12.
                  label = "" + polyline.getMeasures().get((Integer) polyline.getPartStarts().get(iP) + pos);
               }

               // The prefix is added after the label is chosen from any of the three sources, and
               // only when hasPrefix is set.
               label = "" + (hasPrefix ? labelPrefix : "") + label;
            }
            else {
               Log.e("MobileTopographerGIS", logTag()
                     + " doImportFile_AT.proccesPoint(r=" + i + " t=" + iP
                     + " p=" + pos + "): empty label!");
               return null;
            }
         }
         else {
            // With labels disabled the same synthetic record-part-vertex label is used. The later
            // Point2 still receives it, while setCoordinates gets only pos.
            label = i + "-" + iP + "-" + pos;
         }

         if (latitudeField != -99) {
            if (latitudeField != -1) {
               // The type code must be 'N' before the value is cast to Double. A column of any
               // other type stops the point here instead of failing at the cast.
               if (((DbfField) fieldList.get(latitudeField)).getType() != 'N') {
                  Log.e("MobileTopographerGIS", 
                        logTag()          + " doImportFile_AT.proccesPoint(r=" + i + " t=" + iP + " p="
                              + pos           + " df=" + latitudeField           + "): latitudeContent not numeric!");
                  return null;
               }
               latitude = (Double) getValueAt(reader, i, latitudeField);
            } else {
               // Index -1 takes the coordinate from the vertex itself: Y for latitude here and X
               // for longitude below.
               latitude = ((CoordinatePair) polyline.getPartPoints(iP).get(pos)).getY();
             }
         } else {
            Log.e("MobileTopographerGIS",
                  "" + logTag() + " doImportFile_AT.proccesPoint(r=" + i + " t="
                        + iP + " p=" + pos + "): emptpy .shpY!");
            return null;
         }

         if (longitudeField != -99) {
            if (longitudeField != -1) {
               if (((DbfField) fieldList.get(longitudeField)).getType() != 'N') {
                  Log.e("MobileTopographerGIS", logTag()
                        + " doImportFile_AT.proccesPoint(r=" + i + " t=" + iP
                        + " p=" + pos + " df=" + longitudeField
                        + "): longitudeContent not numeric!");
                  return null;
               }
               longitude = (Double) getValueAt(reader, i, longitudeField);
            } else {
               longitude = ((CoordinatePair) polyline.getPartPoints(iP).get(pos)).getX();
             }
         } else {
            Log.e("MobileTopographerGIS",
                  logTag() + " doImportFile_AT.proccesPoint(r=" + i + " t=" + iP
                        + " p=" + pos + "): emptyy .shpX!");
            return null;
         }

         if (hasAltitude) {
            if (altitudeField != -99) {
               // Unlike the other attributes, altitude and height accept -2 to read the shape's Z
               // values at the part-start-plus-pos index.
               if (altitudeField == -2) {
                  altitude =     (Double) polyline.getZValues().get((Integer) polyline.getPartStarts().get(iP) + pos);
               } else {
                  if (altitudeField != -1) {
                     if (((DbfField) fieldList.get(altitudeField)).getType() != 'N') {
                        Log.e("MobileTopographerGIS", logTag()
                              + " doImportFile_AT.proccesPoint(r=" + i + " t="
                              + iP + " p=" + pos + " df=" + altitudeField
                              + "): altitudeContent not numeric!");
                        return null;
                     }
                     altitude = (Double) getValueAt(reader, i, altitudeField);
                  } else {
                     // Index -1 means the measure value. A shape without measures yields NaN
                     // instead of failing.
                     altitude = polyline.hasMeasures
                           ? ((Double) polyline.getMeasures().get(
                                 (Integer) polyline.getPartStarts().get(iP) + pos)) : Double.NaN;
                   }
               }

            } else {
               Log.e("MobileTopographerGIS", logTag()    + " doImportFile_AT.proccesPoint(r=" + i + " t=" + iP    + " p="        + pos + "): empty altitude!");
               return null;
            }
         } else {
            // A disabled attribute gets a neutral value: NaN for doubles, 0 for counts and
            // timestamp, -2 for zone, "NA" for hemisphere.
            altitude = Double.NaN;
          }

         if (hasHeight) {
            if (heightField != -99) {
               if (heightField == -2) {
                  auxHeight =   (Double) polyline.getZValues().get((Integer) polyline.getPartStarts().get(iP) + pos);
               } else {
                  if (heightField != -1) {
                     if (((DbfField) fieldList.get(heightField)).getType() != 'N') {
                        Log.e("MobileTopographerGIS", logTag()
                              + " doImportFile_AT.proccesPoint(r=" + i + " t="
                              + iP + " p=" + pos + " df=" + heightField
                              + "): heightContent not numeric!");

                        return null;
                     }
                     auxHeight = (Double) getValueAt(reader, i, heightField);
                  } else {
                     auxHeight = polyline.hasMeasures
                           ? ((Double) polyline.getMeasures().get(
                                 (Integer) polyline.getPartStarts().get(iP) + pos)) : Double.NaN;
                  }
               }
            } else {
               Log.e("MobileTopographerGIS",
                     logTag()
                           + " doImportFile_AT.proccesPoint(r=" + i + " t=" + iP
                           + " p=" + pos + "): empty height!");

               return null;
            }
         } else {
            auxHeight = Double.NaN;
         }

         if (hasZone) {
            // Only the first character is switched on. For example, "Z33" sets zone 33 directly,
            // while a spec starting with another letter parses the rest as a DBF column number.
            switch (zoneSpec.substring(0, 1)) {
            case "M":
               zone = polyline.hasMeasures
                     ? ((Double) polyline.getMeasures().get(
                           (Integer) polyline.getPartStarts().get(iP) + pos)).intValue() : 0;
               break;
            case "Z":
               zone = Integer.parseInt(zoneSpec.substring(1));
               break;
            default:
               if (((DbfField) fieldList.get(Integer.parseInt(zoneSpec
                     .substring(1)))).getType() != 'N') {
                  Log.e("MobileTopographerGIS", logTag() + " doImportFile_AT.proccesPoint(r="
                        + i + " t=" + iP + " p=" + pos + " df=" + Integer.parseInt(zoneSpec.substring(1))
                        + "): zoneContent not numeric!");

                  return null;
               }
               // The DBF value is cast to Integer here, not Double as with the coordinate columns,
               // so the column must produce Integer values.
               zone = (Integer) getValueAt(
                     reader, i, Integer.parseInt(zoneSpec.substring(1)));
            }
         } else {
            zone = -2;
          }

         if (hasHemisphere) {
            switch (hemisphereSpec.substring(0, 1)) {
            case "N":
               hemisphere = "N";
               break;
            case "S":
               hemisphere = "S";
               break;
            default:
               hemisphere = (String) getValueAt(
                     reader, i, Integer
                           .parseInt(hemisphereSpec.substring(1)));
               // A field value other than exactly "N" or "S" becomes "NA". So does any value when
               // swapLatLon is set, whatever the column holds.
               if (swapLatLon || !hemisphere.equals("N") && !hemisphere.equals("S")) {
                  hemisphere = "NA";
                }
            }
         } else {
            hemisphere = "NA";
          }

         if (hasHAccuracy) {
            if (hAcruracyField != -99) {
               if (hAcruracyField != -1) {
                  if (((DbfField) fieldList.get(hAcruracyField)).getType() != 'N') {
                     Log.e("MobileTopographerGIS", logTag()
                           + " doImportFile_AT.proccesPoint(r=" + i + " t="
                           + iP + " p=" + pos + " df=" + hAcruracyField
                           + "): haccuracyContent not numeric!");

                     return null;
                  }
                  hAccuracy = (Double) getValueAt(reader, i, hAcruracyField);
               } else {
                  hAccuracy = polyline.hasMeasures
                        ? ((Double) polyline.getMeasures().get(
                              (Integer) polyline.getPartStarts().get(iP) + pos)) : Double.NaN;
                }
            } else {
               // From here on, an unset (-99) source returns null without a log line, unlike the
               // earlier attributes.
               return null;
             }
         } else {
            hAccuracy = Double.NaN;
          }

         if (hasVAccuracy) {
            if (vAcruracyField != -99) {
               if (vAcruracyField != -1) {
                  if (((DbfField) fieldList.get(vAcruracyField)).getType() != 'N') {
                     Log.e("MobileTopographerGIS", logTag()
                           + " doImportFile_AT.proccesPoint(r=" + i + " t="
                           + iP + " p=" + pos + " df=" + vAcruracyField
                           + "): vaccuracyContent not numeric!");

                     return null;
                  }
                  vAccuracy = (Double) getValueAt(reader, i, vAcruracyField);
               } else {
                  vAccuracy = polyline.hasMeasures
                        ? ((Double) polyline.getMeasures().get(
                              (Integer) polyline.getPartStarts().get(iP) + pos)) : Double.NaN;
                }
            } else {
               return null;
             }
         } else {
            vAccuracy = Double.NaN;
          }

         if (hasHdop) {
            if (hDopField != -99) {
               if (hDopField != -1) {
                  if (((DbfField) fieldList.get(hDopField)).getType() != 'N') {
                     Log.e("MobileTopographerGIS", logTag()
                           + " doImportFile_AT.proccesPoint(r=" + i + " t="
                           + iP + " p=" + pos + " df=" + hDopField
                           + "): hdopContent not numeric!");

                     return null;
                  }
                  hdopVal = (Double) getValueAt(reader, i, hDopField);
               } else {
                  hdopVal = polyline.hasMeasures
                        ? ((Double) polyline.getMeasures().get(
                              (Integer) polyline.getPartStarts().get(iP) + pos)) : Double.NaN;
                }
            } else {
               return null;
             }
         } else {
            hdopVal = Double.NaN;
          }

         if (hasVdop) {
            if (vDopField != -99) {
               if (vDopField != -1) {
                  if (((DbfField) fieldList.get(vDopField)).getType() != 'N') {
                     Log.e("MobileTopographerGIS", logTag()
                           + " doImportFile_AT.proccesPoint(r=" + i + " t="
                           + iP + " p=" + pos + " df=" + vDopField
                           + "): vdopContent not numeric!");

                     return null;
                  }
                  vdopVal = (Double) getValueAt(reader, i, vDopField);
               } else {
                  vdopVal = polyline.hasMeasures
                        ? ((Double) polyline.getMeasures().get(
                              (Integer) polyline.getPartStarts().get(iP) + pos)) : Double.NaN;
                }
            } else {
               return null;
             }
         } else {
            vdopVal = Double.NaN;
          }

         if (hasTimestamp) {
            if (timestampField != -99) {
               if (timestampField != -1) {
                  if (((DbfField) fieldList.get(timestampField)).getType() != 'N') {
                     Log.e("MobileTopographerGIS", logTag()
                           + " doImportFile_AT.proccesPoint(r=" + i + " t="
                           + iP + " p=" + pos + " df=" + timestampField
                           + "): timestampContent not numeric!");

                     return null;
                  }
                  // The numeric value is cast to long, which drops the fraction: 1700.9 becomes
                  // 1700.
                  tstamp = (long) ((double) ((Double) getValueAt(
                        reader, i, timestampField)));
               } else {
                  tstamp = polyline.hasMeasures
                        ? (long) ((double) ((Double) polyline.getMeasures()
                              .get((Integer) polyline.getPartStarts().get(iP) + pos)))
                        : 0L;
                }
            } else {
               return null;
             }
         } else {
            tstamp = 0L;
          }

         if (hasHMeasurements) {
            if (hMeasurementsField != -99) {
               if (hMeasurementsField != -1) {
                  if (((DbfField) fieldList.get(hMeasurementsField)).getType() != 'N') {
                     Log.e("MobileTopographerGIS", logTag()
                           + " doImportFile_AT.proccesPoint(r=" + i + " t="
                           + iP + " p=" + pos + " df=" + hMeasurementsField
                           + "): hmeasurementsContent not numeric!");

                     return null;
                  }
                  // Measurement counts from the DBF are cast to Integer, while measure values are
                  // truncated with intValue.
                  hMeasurements = (Integer) getValueAt(
                        reader, i, hMeasurementsField);
               } else {
                  hMeasurements = polyline.hasMeasures
                        ? ((Double) polyline.getMeasures().get(
                              (Integer) polyline.getPartStarts().get(iP) + pos)).intValue() : 0;
                }
            } else {
               return null;
             }
         } else {
            hMeasurements = 0;
          }

         if (hasVMeasurements) {
            if (vMeasurementsField != -99) {
               if (vMeasurementsField != -1) {
                  if (((DbfField) fieldList.get(vMeasurementsField)).getType() != 'N') {
                     Log.e("MobileTopographerGIS", logTag()
                           + " doImportFile_AT.proccesPoint(r=" + i + " t="
                           + iP + " p=" + pos + " df=" + vMeasurementsField
                           + "): vmeasurementsContent not numeric!");

                     return null;
                  }
                  vMeasurements = (Integer) getValueAt(
                        reader, i, vMeasurementsField);
               } else {
                  vMeasurements = polyline.hasMeasures
                        ? ((Double) polyline.getMeasures().get(
                              (Integer) polyline.getPartStarts().get(iP) + pos)).intValue() : 0;
                }
            } else {
               return null;
             }
         } else {
            vMeasurements = 0;
          }

         // swapLatLon picks rID 1 and passes latitude as the first coordinate. Otherwise rID is 2
         // and longitude comes first.
         int rID = swapLatLon ? 1 : 2;

         // The zone argument is the zone (or -1 when zones are off) only if fPoint has a local
         // grid, else -2. The hemisphere argument is the hemisphere (or "X" when off) only if it
         // has a geocentric form, else "NA".
         fPoint.setCoordinates(rID, SurveyMapFragment.getMapLayer(SurveyMapFragment.this).layerId,
                  hasLabel ? label : String.format("%d", Integer.valueOf(pos)),
                  swapLatLon ? latitude : longitude,
                  swapLatLon ? longitude : latitude,
                  altitude, auxHeight,
                  fPoint.hasLocalGrid() ? (hasZone ? zone : -1) : -2,
                  fPoint.hasGeocentric() ? (hasHemisphere ? hemisphere : "X")
                        : "NA");

         // The point reads phi, lambda, altitude and height back from fPoint after setCoordinates,
         // not from the raw values. The id is -1L and the description is the localized "imported
         // from" text plus the short file name.
         Point2 point2 = new Point2(-1L, label, fPoint.getPhi(),
               fPoint.getLambda(), fPoint.getAlt(), fPoint.getHeight(),
               hAccuracy, vAccuracy, hdopVal, vdopVal, tstamp, hMeasurements,
               vMeasurements, null,
               "" + getString(com.velrinex.mobiletopographergis.R.string.importedfrom) + shortFilename);

         // The vertex index pos is stored with the point, with the flag set to true.
         ShapePoint shapePoint2 = new ShapePoint(point2, pos, true);

         return shapePoint2;

      }

      @Override
      public void onPreExecute() {
         // This runs on the UI thread before doInBackground, so the store's survey info comes from
         // the selection as it is when the task starts.
         invStore.setSurveyInfo(SurveyMapFragment.getSelectedElement(SurveyMapFragment.this));

         // Without a view, the redraw call and the progress bar setup are skipped, and the import
         // still runs.
         if (getView() != null) {
            SurveyMapFragment.scheduleRedraw(SurveyMapFragment.this, true, 3);

            this.importProgress = ((ProgressBar) getView()
                  .findViewById(com.velrinex.mobiletopographergis.R.id.survey_map_PBloadorsave));
            if (importProgress != null) {
               // One extra step is counted for a header row: 100 rows plus a header give a maximum
               // of 101.
               importProgress.setMax(rowCount + (hasHeaderRow ? 1 : 0));
               importProgress.setProgress(0);
            }
         }

         super.onPreExecute();
      }

      /**
       * Reads DXF entries up to and including the section end marker. It adds each entry's length
       * to the running byte count and publishes it. It returns the new count, or -1 if the reader
       * runs out first.
       */
      public final int readUntilSectionEnd(BufferedReader reader, int readBytes) {
         DxfEntry sectionEntry;
         do {
            sectionEntry = DxfUtils.readDxfEntry(reader);
            if (sectionEntry == null) {
               return -1;
            }
            readBytes = (int) (readBytes + sectionEntry.length);
            // The count goes out as an Integer[], the form onProgressUpdate casts the values to.
            publishProgress(new Integer[]{readBytes});
         } while (!sectionEntry.equals(DxfEntry.SECTION_END));

         return readBytes;
      }

      /**
       * Same loop as readUntilSectionEnd, but it stops at the table end marker, so it can skip one
       * table inside a section.
       */
      public final int readUntilTableEnd(BufferedReader reader, int readBytes) {
         DxfEntry tablesEntry;
         do {
            tablesEntry = DxfUtils.readDxfEntry(reader);
            if (tablesEntry == null) {
               return -1;
            }
            readBytes = (int) (readBytes + tablesEntry.length);
            publishProgress(new Integer[]{readBytes});
         } while (!tablesEntry.equals(DxfEntry.TABLE_END));

         return readBytes;
      }

      @Override
      public Object doInBackground(Object[] args) {
         // The execute arguments must arrive as a Uri[] for this cast to succeed.
         return importFiles((Uri[]) args);
      }

      @Override
      public void onPostExecute(Object result) {
         // The background result is cast to Integer, so importFiles must yield an Integer.
         handleResult((Integer) result);
      }

      @Override
      public void onProgressUpdate(Object[] values) {
         // Progress values from the DXF readers arrive here as Integer[] and are forwarded
         // unchanged.
         updateProgress((Integer[]) values);
      }
   }

   /**
    * Captures a redraw flag and a delay so a later run can repeat the same scheduleRedraw call,
    * for example when posted to a handler.
    */
   public class DelayedUpdateTask implements Runnable {
      public final boolean redraw;
      public final int delay;

      public DelayedUpdateTask(boolean redraw, int delay) {
         this.redraw = redraw;
         this.delay = delay;
      }

      @Override
      public void run() {
         SurveyMapFragment.scheduleRedraw(SurveyMapFragment.this, redraw, delay);
      }

   }
}
