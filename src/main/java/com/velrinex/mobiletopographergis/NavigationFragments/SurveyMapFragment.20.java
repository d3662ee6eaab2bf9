/*
 * Renders GNSS position, precision and declination into the status panel, shows or hides the
 * cross-hair, and carries each parent-chooser reply on to the next dialog of its workflow. The
 * position fields (positionReceived, firstFix, srid, decimal, accuracy2, the dop values,
 * declination) are only read by the methods here; updateStatusDisplay turns them into text and
 * then calls updateDegreesDisplay. onResult splits the content descriptor at dots and switches on
 * the request name after "SurveyMapFragment". Depending on the request, it opens an add dialog for
 * the chosen parent, or it stores the chosen unit, entity and shape and opens
 * ChoosePositionDialogFragment. The two toggle methods change their display flag only while
 * googleMap is non-null, and resetMapHelper sets googleMap to null.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import com.velrinex.mobiletopographergis.R;
import com.velrinex.mobiletopographergis.CustomViews.CrossView;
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
import com.google.android.gms.maps.model.LatLng;
import java.util.Locale;
import unnamed.AppSettings;
import unnamed.AreaStyle;
import unnamed.Area;
import unnamed.BitmapLoader;
import unnamed.Checker;
import unnamed.Entity;
import unnamed.Feature;
import unnamed.FullPoint;
import unnamed.MapUtils;
import unnamed.PointGroupItem;
import unnamed.ResponseSink;
import unnamed.SheetController;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyUnit;

/*
 * Survey map screen: it holds the map's state and status text, the
 * cross-hair view, and the callbacks that reopen dialogs after a parent is chosen.
 */
public class SurveyMapFragment extends Fragment implements
        ResponseSink,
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
  /**
   * The simple class name, "SurveyMapFragment"; onResult acts only on descriptors whose first
   * dot-separated segment equals it.
   */
  public    static final String     classPrefix = SurveyMapFragment.class.getSimpleName();
  /**
   * Both toggle methods set this to true just before calling redrawMap.
   */
  public           boolean          needsRedraw = false;
  /**
   * Supplies heightUnits and coordUnits to the status formatting, and is passed to
   * removeGoogleOffset when the cross-hair coordinates are computed.
   */
  public           AppSettings      mapSettings;
  /**
   * Written only by setCompassEnabled2.
   */
  public           boolean          displayDistances = false;
  /**
   * Written only by setTrackingEnabled2.
   */
  public           boolean          displayContours = false;
  public           boolean          displayRefpoints = false;
  /**
   * While null, the toggle methods do nothing and updateCrossView leaves the cross-hair
   * coordinates as they are.
   */
  public           BitmapLoader     googleMap;
  public           boolean          usingMapCalibration = false;
  /**
   * Looked up again from rootView on every updateCrossView call, so any value set elsewhere is
   * replaced.
   */
  public           CrossView        crossView;
  public           Survey           surveyData;
  public           int              currentMode;
  /**
   * These three fields are set together in each onResult branch that goes on to choose a position.
   */
  public           SurveyUnit       selectedObject = null;
  public           Entity           currentSurvey = null;
  public           Shape            activePoint = null;
  /**
   * When true, the pdop field shows pdop, hdop and vdop together, separated by slashes.
   */
  public           boolean          displayCondensed = false;
  public           boolean          crossViewMove = false;        //the cross view is shown while this or crossViewNew is set
  public           boolean          crossViewNew = false;
  /**
   * Passed to the cross view on every updateCrossView call.
   */
  public           int              mapPadding = 0;
  /**
   * When false, each status field shows "-" if firstFix is set, and the no-fix string if it is
   * not.
   */
  public           boolean          positionReceived = false;
  /**
   * Read only when srid is 4326, to choose between decimal and degrees-minutes-seconds latitude
   * and longitude.
   */
  public           boolean          decimal = true;
  public           int              srid = 4326;                  //4326 = WGS84 geographic coordinates
  /**
   * Shown in heightUnits with two decimals in the accuracy field.
   */
  public           double           accuracy2;
  public           double           pdop;
  public           double           hdop;
  public           double           vdop;
  /**
   * NaN means no known value, and updateDegreesDisplay then shows "-".
   */
  public           Float            declination = Float.NaN;
  public           boolean          firstFix = false;
  public SheetController mapHelper;
  public View rootView;
  /**
   * Handed to restoreState each time resetMapHelper builds a new SheetController.
   */
  public android.os.Bundle savedState = null;
  public SurveyUnit importDBRSurvey;
  /**
   * Read by the import branch of onResult: values 0 to 3 choose one entity type, and any other
   * value passes null.
   */
  public int importType = 0;
  /**
   * Fills every status TextView from coordinateFormatter and the dop fields, and does nothing when
   * rootView is null. Each field follows the same three-way rule: the formatted value once
   * positionReceived is set, "-" after a first fix, and the no-fix string before any fix.
   */
  public final void updateStatusDisplay() {
  	if (rootView != null) {
      Context japplcontext = N0();

      // With WGS84 the coordinates are geographic and the altitude uses heightUnits; any other
      // srid uses the projected formatters, and the projected altitude uses coordUnits instead.
      if (srid == 4326) {
        ((TextView) rootView.findViewById(R.id.mapview_TV_curlat)).setText(positionReceived ?
          (decimal ? coordinateFormatter.formatLatitudeDecimal() : coordinateFormatter.formatLatitudeDms()) : (firstFix ? "-" : j1().getString(R.string.nogpsfix)));
        ((TextView) rootView.findViewById(R.id.mapview_TV_curlon)).setText(positionReceived ?
          (decimal ? coordinateFormatter.formatLongitudeDecimal() : coordinateFormatter.formatLongitudeDms()) : (firstFix ? "-" : j1().getString(R.string.nogpsfix)));
        ((TextView) rootView.findViewById(R.id.mapview_TV_curalt)).setText(positionReceived ?
          (coordinateFormatter.formatAltitude(japplcontext, mapSettings.heightUnits, true) + " " + q1(R.string.altgeoid)) : (firstFix ? "-" : j1().getString(R.string.nogpsfix)));
  		} else {
        ((TextView) rootView.findViewById(R.id.mapview_TV_curlat)).setText(positionReceived ?
          (coordinateFormatter.formatProjectedLat(japplcontext, mapSettings.coordUnits, true)) : (firstFix ? "-" : j1().getString(R.string.nogpsfix)));
        ((TextView) rootView.findViewById(R.id.mapview_TV_curlon)).setText(positionReceived ?
          (coordinateFormatter.formatProjectedLon(japplcontext, mapSettings.coordUnits, true)) : (firstFix ? "-" : j1().getString(R.string.nogpsfix)));
        ((TextView) rootView.findViewById(R.id.mapview_TV_curalt)).setText(positionReceived ?
          (coordinateFormatter.formatProjectedAlt(japplcontext, mapSettings.coordUnits, true) + " " + q1(R.string.altgeoid)) : (firstFix ? "-" : j1().getString(R.string.nogpsfix)));
      }

      ((TextView) rootView.findViewById(R.id.mapview_TV_curhei)).setText(positionReceived ?
        (coordinateFormatter.formatHeightMsl(japplcontext, mapSettings.heightUnits, true) + " " + q1(R.string.altmsl)) : (firstFix ? "-" : j1().getString(R.string.nogpsfix)));
      ((TextView) rootView.findViewById(R.id.mapview_TV_curaccurracy)).setText(positionReceived ?
        (MapUtils.formatDistance(N0(), mapSettings.heightUnits, accuracy2, 2, true)) : (firstFix ? "-" : j1().getString(R.string.nogpsfix)));

      // Locale.US keeps the decimal point a dot on every device locale. Example: pdop 1.23, hdop
      // 0.87, vdop 1.04 show as "1.2/0.9/1.0" when condensed, and as "1.2" otherwise. After a
      // first fix with no current position, the condensed text is "-/-/-".
      if (displayCondensed) {
        ((TextView) rootView.findViewById(R.id.mapview_TV_curpdop)).setText(positionReceived ?
          (java.lang.String.format(Locale.US, "%.1f", pdop) + "/" + java.lang.String.format(Locale.US, "%.1f", hdop) + "/" + java.lang.String.format(Locale.US, "%.1f", vdop)) : (firstFix ? "-/-/-" : j1().getString(R.string.nogpsfix)));
      } else {
        ((TextView) rootView.findViewById(R.id.mapview_TV_curpdop)).setText(positionReceived ? (java.lang.String.format(Locale.US, "%.1f", pdop)) : (firstFix ? "-" : j1().getString(R.string.nogpsfix)));
      }
      ((TextView) rootView.findViewById(R.id.mapview_TV_curhdop)).setText(positionReceived ? (java.lang.String.format(Locale.US, "%.1f", hdop)) : (firstFix ? "-" : j1().getString(R.string.nogpsfix)));
      ((TextView) rootView.findViewById(R.id.mapview_TV_curvdop)).setText(positionReceived ? (java.lang.String.format(Locale.US, "%.1f", vdop)) : (firstFix ? "-" : j1().getString(R.string.nogpsfix)));

      // The declination field is refreshed on every status update.
      updateDegreesDisplay();
  	}
  }
  /**
   * Does nothing when rootView is null.
   */
  public final void updateCrossView() {
  	if (rootView != null) {
      crossView = (CrossView)rootView.findViewById(R.id.CV_Cross);
      crossView.setMapPadding(mapPadding);

      // The cross-hair shows while either a move or a new-point placement is active; when both
      // flags are false it is GONE, so it takes no layout space.
      if (crossViewMove || crossViewNew) {
        crossView.setVisibility(View.VISIBLE);
      } else {
        crossView.setVisibility(View.GONE);
      }

      if (googleMap != null) {
        // The camera target is copied into a new LatLng, and removeGoogleOffset receives
        // mapSettings and usingMapCalibration before the coordinates are shown.
        crossView.setDisplayCoords(MapUtils.removeGoogleOffset(new LatLng(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude), mapSettings, usingMapCalibration));
      }
    }
  }
  /**
   * Shows a toast for each result code: 0 means updated, -2 cancelled and -1 an error. Any other
   * code shows nothing.
   */
  @Override
  public void onAreaSavedWithResult(int i, Area area, AreaStyle parea1, String contentDescriptor) {
    if (i == 0) {
      MapUtils.showToastText(N0(), R.drawable.contours, q1(R.string.areaupdated), Toast.LENGTH_LONG);
    } else if (i == -2) {
      MapUtils.showToastText(N0(), R.drawable.contours, q1(R.string.areaupdatecancelled), Toast.LENGTH_LONG);
    } else if (i == -1) {
      MapUtils.showToastText(N0(), R.drawable.contours, q1(R.string.errorupdatingarea), Toast.LENGTH_LONG);
    }
  }

  /**
   * Built once with the fragment, and it is the only source of the coordinate, altitude and height
   * text in updateStatusDisplay.
   */
  public final FullPoint coordinateFormatter = new FullPoint();
  public final void updateDegreesDisplay() {
    // The declination view is checked for presence as well, so a layout without it is skipped.
    // Example: a declination of 3.456 shows as "3.46" followed by the degrees string.
    if ((rootView != null) && (rootView.findViewById(R.id.mapview_TV_curdec) != null)) {
      ((TextView) rootView.findViewById(R.id.mapview_TV_curdec)).setText(!declination.isNaN() ? (java.lang.String.format(Locale.US, "%.2f", declination) + q1(R.string.degrees)) : "-");
    }
  }
  /**
   * Clears googleMap first, so the toggle methods and the cross-hair coordinate update do nothing
   * until a map is assigned again. The new SheetController is built after Checker.reset and then
   * restored from savedState, which may still be null.
   */
  public final void resetMapHelper() {
  	googleMap = null;
    Checker.reset(N0());
  	mapHelper = new SheetController(N0());
  	mapHelper.restoreState(savedState);
  }
  /**
   * When googleMap is null the call is ignored, and displayDistances keeps its old value.
   */
  public final void setCompassEnabled2(boolean flag) {
    if (googleMap != null) {
      displayDistances = flag;
      needsRedraw = true;
      this.redrawMap();
    }
  }
  /**
   * As with setCompassEnabled2: without a map the flag is not changed and nothing is redrawn.
   */
  public final void setTrackingEnabled2(boolean flag) {
    if (googleMap != null) {
      displayContours = flag;
      needsRedraw = true;
      this.redrawMap();
    }
  }
  @Override
  public void onChooseParentRequested(SurveyUnit sunit, String cd) {
    // onResult handles a reply only if its descriptor reads classPrefix, a dot, then a known
    // request name, so cd needs that form for the reply to be handled here.
    ChooseParentDialogFragment.newInstance(sunit, 1, 0, false, cd).O3(M0(), "ChooseParentDialogFragment");
  }
  /**
   * A result of 0 means a parent was chosen; a non-zero result usually shows a cancellation toast
   * for that request. A null contentDescriptor throws NullPointerException at the split, and a
   * feature of the wrong subclass throws ClassCastException at the casts below.
   */
  @Override
  public void onResult(int result, SurveyUnit csur, Feature feature, SurveyUnit sub, Entity entity, Shape shape, int optionSelected, String contentDescriptor) {
    Log.d("MobileTopographerGIS", classPrefix + ".onChooseParentDialogFragmentFinished(): status=" + result + " callingSurvey=" + csur + " selectedRecord=" + feature + " dbrEntity=" + entity + " dbrShape=" + shape + "cd=" + contentDescriptor);
    // Example: "SurveyMapFragment.addNewShapeRequest" splits into two parts, passes the prefix
    // check and reaches the shape case. A descriptor with no dot or another class name is ignored.
    final String[] cdParts = contentDescriptor.split("\\.");
    if (cdParts.length >= 2 && cdParts[0].equals(classPrefix)) {
      // Request names not listed fall through with no action. Every dialog opened gets the
      // descriptor unchanged, so the next step still carries the same request name.
      switch (cdParts[1]) {
        case "addNewShapeRequest":
        {
          // For a shape the chosen feature is the parent Entity; subsurvey, entity and area
          // requests cast it to SurveyUnit instead.
          if (result == 0) {
            AddShapeFragment.newInstance(csur, (Entity) feature, 0, 0, contentDescriptor).O3(M0(), "AddShapeFragment");
          } else {
            MapUtils.showToastText(this.N0(), R.drawable.shape_icon, this.q1(R.string.surveyaddshapecancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "addNewSubsurveyRequest":
        {
          if (result == 0) {
            AddSubsurveyFragment.newInstance(csur, (SurveyUnit) feature, 0, 0, contentDescriptor).O3(M0(), "AddSubsurveyFragment");
          } else {
            MapUtils.showToastText(this.N0(), R.drawable.survey_dark, this.q1(R.string.surveyaddsubsurveycancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "addNewEntityRequest":
        {
          if (result == 0) {
            AddEntityFragment.newInstance(csur, (SurveyUnit) feature, 0, 0, null, contentDescriptor).O3(M0(), "AddEntityFragment");
          } else {
            MapUtils.showToastText(this.N0(), R.drawable.entity_icon, this.q1(R.string.surveyaddentitycancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "addNewAreaRequest":
        {
          if (result == 0) {
            AddAreaFragment.newInstance(csur, (SurveyUnit) feature, 0, 0, contentDescriptor).O3(M0(), "AddAreaFragment");
          } else {
            MapUtils.showToastText(this.N0(), R.drawable.shape_icon, this.q1(R.string.surveyaddareacancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "addNewPointRequest":
        {
          if (result == 0) {
            AddPointFragment.newInstance(csur, (Shape) feature, 0, 0, contentDescriptor).O3(M0(), "AddPointFragment");
          } else {
            MapUtils.showToastText(this.N0(), R.drawable.point_icon2, this.q1(R.string.surveyaddpointcancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "addNewPointOnMapRequest":
        {
          if (result == 0) {
            // selectedObject, currentSurvey and activePoint are set before the lookup and stay set
            // even when findSurveyEntity returns null. In that case no position dialog opens.
            this.selectedObject = sub;
            this.currentSurvey = entity;
            // activePoint is assigned inside the argument, so the lookup uses the shape just
            // chosen. The position dialog then starts at that item's current position.
            final PointGroupItem sloc = findSurveyEntity(this.activePoint = (Shape) feature);
            if (sloc != null) {
              ChoosePositionDialogFragment.newInstance(sloc, sloc.getPosition(), false,true, contentDescriptor).O3(M0(), "ChoosePositionDialogFragment");
            }
          }
        } break;
        case "perpendicularRequest":
        {
          if (result == 0) {
            this.selectedObject = sub;
            this.currentSurvey = entity;
            final PointGroupItem sloc = findSurveyEntity(this.activePoint = (Shape) feature);
            if (sloc != null) {
              ChoosePositionDialogFragment.newInstance(sloc, sloc.getPosition(), false, true, contentDescriptor).O3(M0(), "ChoosePositionDialogFragment");
            }
          } else {
            MapUtils.showToastText(this.N0(), R.drawable.ic_perpendicular, this.q1(R.string.perpendicularcancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "requestGNSSPointParent":
        {
          if (result == 0) {
            this.selectedObject = sub;
            this.currentSurvey = entity;
            final PointGroupItem sloc = findSurveyEntity(this.activePoint = (Shape) feature);
            if (sloc != null) {
              ChoosePositionDialogFragment.newInstance(sloc, sloc.getPosition(), false, true, contentDescriptor).O3(M0(), "ChoosePositionDialogFragment");
            }
          } else {
            // For a GNSS point, cancelling also calls setSurveyMode2(false) before the toast.
            this.setSurveyMode2(false);
            MapUtils.showToastText(this.N0(), R.drawable.point_icon2, this.q1(R.string.newgnsspointcancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "addImportEntityRequest":
        {
          if (result == 0) {
            // Kept in a field because the chosen survey is not passed on any other way than
            // through the dialog.
            importDBRSurvey = (SurveyUnit) feature;
            // the entity type offered for the import follows the chosen import type
            int[] importTypes;
            // Example: importType 2 offers only type 3. The value 3 passed to AddEntityFragment
            // below is distinct from these entity types.
            switch (importType) {
              case 0: importTypes = new int[] {1}; break;
              case 1: importTypes = new int[] {2}; break;
              case 2: importTypes = new int[] {3}; break;
              case 3: importTypes = new int[] {4}; break;
              default: importTypes = null; break;
            }
            AddEntityFragment.newInstance(csur, (SurveyUnit) feature, 3, 0, importTypes, contentDescriptor).O3(M0(), "AddEntityFragment");
          } else {
            MapUtils.showToastText(this.N0(), R.drawable.ic_import, this.q1(R.string.surveyimportcancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "addMidPointRequest":
        {
          if (result == 0) {
            this.selectedObject = sub;
            this.currentSurvey = entity;
            final PointGroupItem sloc = findSurveyEntity(this.activePoint = (Shape) feature);
            if (sloc != null) {
              ChoosePositionDialogFragment.newInstance(sloc, sloc.getPosition(), false,true, contentDescriptor).O3(M0(), "ChoosePositionDialogFragment");
            }
          } else {
            MapUtils.showToastText(this.N0(), R.drawable.ic_midpoint, this.q1(R.string.addmidpointcancelled), Toast.LENGTH_LONG);
          }
        } break;
        // The four indirect-point variants share one handler, and the variant survives only in the
        // forwarded descriptor.
        case "addIndirectPoint1PRequest":
        case "addIndirectPoint2PARequest":
        case "addIndirectPoint3PRequest":
        case "addIndirectPoint2PDRequest":
        {
          if (result == 0) {
            this.selectedObject = sub;
            this.currentSurvey = entity;
            final PointGroupItem sloc = findSurveyEntity(this.activePoint = (Shape) feature);
            if (sloc != null) {
              ChoosePositionDialogFragment.newInstance(sloc, sloc.getPosition(), false,true, contentDescriptor).O3(M0(), "ChoosePositionDialogFragment");
            }
          } else {
            MapUtils.showToastText(this.N0(), R.drawable.ic_indirect, this.q1(R.string.addindirectpointcancelled), Toast.LENGTH_LONG);
          }
        } break;
        case "addDivideLineRequest":
        {
          if (result == 0) {
            this.selectedObject = sub;
            this.currentSurvey = entity;
            final PointGroupItem sloc = findSurveyEntity(this.activePoint = (Shape) feature);
            if (sloc != null) {
              ChoosePositionDialogFragment.newInstance(sloc, sloc.getPosition(), false,true, contentDescriptor).O3(M0(), "ChoosePositionDialogFragment");
            }
          } else {
            MapUtils.showToastText(this.N0(), R.drawable.ic_divide, this.q1(R.string.dividelinecancelled), Toast.LENGTH_LONG);
          }
        } break;
        // Both parallel-line variants share one handler, told apart only by the forwarded
        // descriptor.
        case "addParallelLine2P":
        case "addParallelLine3P":
        {
          if (result == 0) {
            this.selectedObject = sub;
            this.currentSurvey = entity;
            final PointGroupItem sloc = findSurveyEntity(this.activePoint = (Shape) feature);
            if (sloc != null) {
              ChoosePositionDialogFragment.newInstance(sloc, sloc.getPosition(), false,true, contentDescriptor).O3(M0(), "ChoosePositionDialogFragment");
            }
          } else {
            MapUtils.showToastText(this.N0(), R.drawable.ic_parallel, this.q1(R.string.parallellinecancelled), Toast.LENGTH_LONG);
          }
        } break;
        // Same flow as the other geometry requests: store the selection, find the item for the
        // shape, and open the position dialog with its own cancellation toast.
        case "extendLineRequest":
        {
          if (result == 0) {
            this.selectedObject = sub;
            this.currentSurvey = entity;
            final PointGroupItem sloc = findSurveyEntity(this.activePoint = (Shape) feature);
            if (sloc != null) {
              ChoosePositionDialogFragment.newInstance(sloc, sloc.getPosition(), false,true, contentDescriptor).O3(M0(), "ChoosePositionDialogFragment");
            }
          } else {
            MapUtils.showToastText(this.N0(), R.drawable.ic_extend, this.q1(R.string.lineextensioncancelled), Toast.LENGTH_LONG);
          }
        } break;
      }
    }

  }
}
