/*
 * Declares the map fragment's public survey state and an inner adapter that builds the popup view
 * for a tapped map object. The adapter reads the object's info string. Its leading integer selects
 * one of eight layouts (0 to 7), and the rest is split on commas to fill the ten label/value rows
 * of a freshly inflated popup layout, hiding the rows a kind does not use. Several kinds pack the
 * names of a point's owners into one field and give the name lengths in earlier fields, so field
 * positions must match whatever built the string. Display settings, the selection mode and the
 * marker list are read from the enclosing fragment through helpers that take the fragment
 * instance.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import unnamed.BitmapLoader;
import unnamed.Entity;
import unnamed.FullPoint;
import unnamed.MapUtils;
import unnamed.ResponseSink;
import unnamed.Route2;
import unnamed.Survey;
import unnamed.VectorDrawableCompat;

// Map screen fragment. This part holds the survey data fields and the info-window adapter that
// fills the marker popup for each kind of map object.
public class SurveyMapFragment extends Fragment implements ResponseSink, BitmapLoader.DialogListener,
        AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener,
        AddShapeFragment.ShapeDialogListener, AddPointFragment.Host, AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.RemoveListener, SelectObjectFragment.OnObjectSelectedListener,
        EditSurveyFragment.SurveyListener, EditEntityFragment.EntityEditListener,
        EditShapeFragment.ShapeEditListener, EditPointFragment.PointEditListener, EditAreaFragment.AreaSaveListener, EditRouteFragment.Listener,
        ChooseParentDialogFragment.ParentChoiceListener, ChoosePositionDialogFragment.ChoosePositionListener,
        UniqueInstanceFragment.InstanceConfirmListener, GetImportParametersFragment.ImportParametersListener,
        IndirectTypeFragment.TypeSelectionListener, IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener {

    /**
     * Public and not initialised here, so it holds null until a survey is assigned; code reading
     * it must allow for that.
     */
    public Survey surveyData;
    /**
     * Starts at 0.0, the Java default for an unassigned double field.
     */
    public double savedDouble;
    /**
     * No entity is current at start; the explicit null matches the field default.
     */
    public Entity currentEntity = null;
    /**
     * These two public flags start as true and false, and any code holding the fragment can change
     * them.
     */
    public boolean displayAccPosition = true;
    public boolean crossViewMove = false;
    // spatial reference id, WGS 84 by default
    public int srid = 4326;
    /**
     * Six float slots (indexes 0 to 5), all zero at start; the field is public and not final, so
     * the whole array can also be replaced.
     */
    public float[] satsSignal = new float[] { 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F };

    // class to handle the information windows on the map
    public class MarkerInfoWindowAdapter implements BitmapLoader.InfoWindowAdapter {
        /**
         * Keeps the view built by the most recent getInfoContents call; each call inflates a new
         * view and overwrites this one, so it stays null until the first popup with info is built.
         */
        public View infoView = null;

        /**
         * Builds the popup for one map object from its title and info string. Returns null when
         * the object has no info or its type code is not 0 to 7; otherwise returns a newly
         * inflated view. The info must start with an integer code and a comma, and the remainder
         * is split on commas, so no field, including packed names, may contain a comma without
         * shifting every later index.
         */
        @Override
        public View getInfoContents(Route2 Polyline) {
            // Objects without info get no popup, and nothing is inflated for them.
            if (Polyline.getInfo() == null) {
                return null;
            }
            // Getting view from the layout file
            infoView = getLayoutInflater().inflate(R.layout.myinfowindow, null);

            ((TextView) infoView.findViewById(R.id.title)).setText(Polyline.getTitle());
            // the marker info holds the object type followed by its comma-separated data
            String[] parts = Polyline.getInfo().split(",", 2);

            // The limit of 2 in the split above keeps every comma after the first inside parts[1];
            // "3,12.5,1,..." gives code 3 and the rest untouched. Integer.valueOf throws
            // NumberFormatException if the leading text is not an integer.
            switch (Integer.valueOf(parts[0])) {
                // Point layout: fields 0 and 1 go with the title into FullPoint, 2 and 3 may be
                // the text NaN, 4 is a drawable resource id, 5 a tint colour, and 6 to 8 are the
                // lengths of the survey, entity and shape names joined without separators in field
                // 9.
                case 0:
                    // single point
                    String[] vals = parts[1].split(",");
                    // The exact text "NaN" becomes Double.NaN; any other text in fields 2 and 3
                    // goes to Double.valueOf, which throws on non-numeric input.
                    FullPoint fp = new FullPoint(1, getSettings(SurveyMapFragment.this).coordinateSystem, Polyline.getTitle(), Double.valueOf(vals[0]), Double.valueOf(vals[1]), vals[2].equals("NaN") ? Double.NaN : Double.valueOf(vals[2]), vals[3].equals("NaN") ? Double.NaN : Double.valueOf(vals[3]));
                    // The icon is a square whose side is the map marker dimension in pixels.
                    int iconSize = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);
                    // The drawable resource id is read from the info string, so the symbol varies
                    // per point instead of being fixed as in cases 1, 3, 4, 5 and 7.
                    Drawable icon = VectorDrawableCompat.create(getResources(), Integer.valueOf(vals[4]), null);
                    icon.setBounds(0, 0, iconSize, iconSize);
                    // The colour is parsed as a signed int, which is how opaque ARGB colours
                    // appear in decimal: -65536 is 0xFFFF0000.
                    icon.setTint(Integer.valueOf(vals[5]));
                    ((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(icon);
                    ((TextView) infoView.findViewById(R.id.TVl1l)).setText(R.string.lat);
                    ((TextView) infoView.findViewById(R.id.TVl1t)).setText(fp.formatPhi());
                    ((TextView) infoView.findViewById(R.id.TVl2l)).setText(R.string.lon);
                    ((TextView) infoView.findViewById(R.id.TVl2t)).setText(fp.formatLambda());
                    ((TextView) infoView.findViewById(R.id.TVl3l)).setText(R.string.alt);
                    ((TextView) infoView.findViewById(R.id.TVl3t)).setText(fp.formatAlt(N0(), getSettings(SurveyMapFragment.this).displayFormat, true));
                    ((TextView) infoView.findViewById(R.id.TVl4l)).setText(R.string.x);
                    ((TextView) infoView.findViewById(R.id.TVl4t)).setText(fp.formatFullCoordinate(N0(), getSettings(SurveyMapFragment.this).displayFormat, true));
                    ((TextView) infoView.findViewById(R.id.TVl5l)).setText(R.string.y);
                    ((TextView) infoView.findViewById(R.id.TVl5t)).setText(fp.formatGy(N0(), getSettings(SurveyMapFragment.this).displayFormat, true));
                    ((TextView) infoView.findViewById(R.id.TVl6l)).setText(R.string.z);
                    ((TextView) infoView.findViewById(R.id.TVl6t)).setText(fp.formatGz(N0(), getSettings(SurveyMapFragment.this).displayFormat, true));
                    ((TextView) infoView.findViewById(R.id.TVl7l)).setText(R.string.height);
                    ((TextView) infoView.findViewById(R.id.TVl7t)).setText(fp.formatHeight(N0(), getSettings(SurveyMapFragment.this).displayFormat, true));
                    ((TextView) infoView.findViewById(R.id.TVl8l)).setText(R.string.survey_sc);
                    ((TextView) infoView.findViewById(R.id.TVl8t)).setText(vals[9].substring(0, Integer.valueOf(vals[6])));
                    ((TextView) infoView.findViewById(R.id.TVl9l)).setText(R.string.entity_sc);
                    ((TextView) infoView.findViewById(R.id.TVl9t)).setText(vals[9].substring(Integer.valueOf(vals[6]), Integer.valueOf(vals[6]) + Integer.valueOf(vals[7])));
                    ((TextView) infoView.findViewById(R.id.TVl10l)).setText(R.string.shape_sc);
                    ((TextView) infoView.findViewById(R.id.TVl10t)).setText(vals[9].substring(Integer.valueOf(vals[6]) + Integer.valueOf(vals[7]), Integer.valueOf(vals[6]) + Integer.valueOf(vals[7]) + Integer.valueOf(vals[8])));
                    // The name rows above cut field 9 by cumulative lengths. With lengths 3, 4 and
                    // 2 and field 9 "AbcDefgHi", the survey is [0,3) "Abc", the entity [3,7)
                    // "Defg" and the shape [7,9) "Hi". The click hint row is hidden for this kind.
                    infoView.findViewById(R.id.TVclick).setVisibility(View.GONE);
                    break;
                // Measurement layout: field 0 is shown verbatim as the distance, field 1 is an
                // azimuth in degrees parsed as a float, and fields 2 and 3 are the lengths of the
                // two point names packed into field 4.
                case 1:
                    // distance/azimuth measurement
                    String[] msrm = parts[1].split(",");
                    // Fixed icon with no tint, so the drawable keeps its own colours.
                    Drawable iconMsrm = VectorDrawableCompat.create(getResources(), R.drawable.distazi, null);
                    // iconSize was declared in case 0 and is in scope across the whole switch
                    // block. It must be assigned here because case 0's initialiser does not run
                    // when the switch jumps straight to case 1.
                    iconSize = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);
                    // After the icon, the row 3 label and value get a top margin equal to the info
                    // divider dimension, which sets the distance and azimuth apart from the two
                    // point names.
                    iconMsrm.setBounds(0, 0, iconSize, iconSize);
                    ((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(iconMsrm);
                    ((TextView) infoView.findViewById(R.id.TVl1l)).setText(getString(R.string.surveymap_pointfromto, t1(R.string.surveymap_pointfrom)));
                    ((TextView) infoView.findViewById(R.id.TVl1t)).setText(isForward(SurveyMapFragment.this) ? msrm[4].substring(0, Integer.valueOf(msrm[2])) :
                            msrm[4].substring(Integer.valueOf(msrm[2]), Integer.valueOf(msrm[2]) + Integer.valueOf(msrm[3])));
                    ((TextView) infoView.findViewById(R.id.TVl2l)).setText(getString(R.string.surveymap_pointfromto, t1(R.string.surveymap_pointto)));
                    ((TextView) infoView.findViewById(R.id.TVl2t)).setText(isForward(SurveyMapFragment.this) ? msrm[4].substring(Integer.valueOf(msrm[2]), Integer.valueOf(msrm[2]) + Integer.valueOf(msrm[3])) :
                            msrm[4].substring(0, Integer.valueOf(msrm[2])));
                    ((ViewGroup.MarginLayoutParams) infoView.findViewById(R.id.TVl3l).getLayoutParams()).setMargins(0, getResources().getDimensionPixelSize(R.dimen.mapinfodivider), 0, 0);
                    ((TextView) infoView.findViewById(R.id.TVl3l)).setText(R.string.distance_sc);
                    ((ViewGroup.MarginLayoutParams) infoView.findViewById(R.id.TVl3t).getLayoutParams()).setMargins(0, getResources().getDimensionPixelSize(R.dimen.mapinfodivider), 0, 0);
                    ((TextView) infoView.findViewById(R.id.TVl3t)).setText(msrm[0]);
                    ((TextView) infoView.findViewById(R.id.TVl4l)).setText(R.string.azimuth_sc);
                    ((TextView) infoView.findViewById(R.id.TVl4t)).setText("" + normalizeAngle(SurveyMapFragment.this, Float.valueOf(msrm[1]) + (isForward(SurveyMapFragment.this) ? 0 : 180)) + "\u00b0");
                    // The from/to rows depend on isForward. In forward mode the first packed name
                    // is "from" and the second "to"; otherwise they swap and 180 is added to the
                    // azimuth before normalizeAngle. With lengths 2 and 3, field 4 "P1P22" and
                    // azimuth 30, forward mode shows P1 to P22 with 30 passed on, and reverse mode
                    // shows P22 to P1 with 210 passed on.
                    infoView.findViewById(R.id.TVl5l).setVisibility(View.GONE);
                    // Rows 5 to 10 are hidden. The click hint is not touched in this case, so it
                    // keeps whatever visibility the newly inflated layout gives it.
                    infoView.findViewById(R.id.TVl5t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl8l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl8t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl9l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl9t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl10l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl10t).setVisibility(View.GONE);
                    break;
                // Area-vertex layout: the same fields 0 to 5 as case 0. Fields 6 and 7 are the
                // lengths of the survey and area names packed into field 8; there is no shape
                // name.
                case 2:
                    // single point of an area
                    String[] vals_f = parts[1].split(",");
                    // Same NaN handling as case 0: only the exact text "NaN" maps to Double.NaN,
                    // and other text is parsed.
                    FullPoint fpf = new FullPoint(1, getSettings(SurveyMapFragment.this).coordinateSystem, Polyline.getTitle(), Double.valueOf(vals_f[0]), Double.valueOf(vals_f[1]), vals_f[2].equals("NaN") ? Double.NaN : Double.valueOf(vals_f[2]), vals_f[3].equals("NaN") ? Double.NaN : Double.valueOf(vals_f[3]));
                    int iconSizef = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);
                    // The drawable id and the tint colour come from fields 4 and 5, as in case 0.
                    Drawable iconf = VectorDrawableCompat.create(getResources(), Integer.valueOf(vals_f[4]), null);
                    iconf.setBounds(0, 0, iconSizef, iconSizef);
                    iconf.setTint(Integer.valueOf(vals_f[5]));
                    ((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(iconf);
                    ((TextView) infoView.findViewById(R.id.TVl1l)).setText(R.string.lat);
                    ((TextView) infoView.findViewById(R.id.TVl1t)).setText(fpf.formatPhi());
                    ((TextView) infoView.findViewById(R.id.TVl2l)).setText(R.string.lon);
                    ((TextView) infoView.findViewById(R.id.TVl2t)).setText(fpf.formatLambda());
                    ((TextView) infoView.findViewById(R.id.TVl3l)).setText(R.string.alt);
                    ((TextView) infoView.findViewById(R.id.TVl3t)).setText(fpf.formatAlt(N0(), getSettings(SurveyMapFragment.this).displayFormat, true));
                    ((TextView) infoView.findViewById(R.id.TVl4l)).setText(R.string.x);
                    ((TextView) infoView.findViewById(R.id.TVl4t)).setText(fpf.formatFullCoordinate(N0(), getSettings(SurveyMapFragment.this).displayFormat, true));
                    ((TextView) infoView.findViewById(R.id.TVl5l)).setText(R.string.y);
                    ((TextView) infoView.findViewById(R.id.TVl5t)).setText(fpf.formatGy(N0(), getSettings(SurveyMapFragment.this).displayFormat, true));
                    ((TextView) infoView.findViewById(R.id.TVl6l)).setText(R.string.z);
                    ((TextView) infoView.findViewById(R.id.TVl6t)).setText(fpf.formatGz(N0(), getSettings(SurveyMapFragment.this).displayFormat, true));
                    ((TextView) infoView.findViewById(R.id.TVl7l)).setText(R.string.height);
                    ((TextView) infoView.findViewById(R.id.TVl7t)).setText(fpf.formatHeight(N0(), getSettings(SurveyMapFragment.this).displayFormat, true));
                    ((TextView) infoView.findViewById(R.id.TVl8l)).setText(R.string.survey_sc);
                    ((TextView) infoView.findViewById(R.id.TVl8t)).setText(vals_f[8].substring(0, Integer.valueOf(vals_f[6])));
                    ((TextView) infoView.findViewById(R.id.TVl9l)).setText(R.string.area_sc);
                    ((TextView) infoView.findViewById(R.id.TVl9t)).setText(vals_f[8].substring(Integer.valueOf(vals_f[6]), Integer.valueOf(vals_f[6]) + Integer.valueOf(vals_f[7])));
                    // Only two names are packed for this kind, so row 10 is hidden along with the
                    // click hint. With lengths 4 and 2 and field 8 "SiteA1", the survey is "Site"
                    // and the area is "A1".
                    infoView.findViewById(R.id.TVl10l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl10t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVclick).setVisibility(View.GONE);
                    break;
                // Area layout: 0 is the enclosed area, 1 the hole count, 2 the area of the holes,
                // 3 the net area and 4 the tint. Fields 5 to 7 are the lengths of the survey,
                // polygon entity and ring shape names packed into field 8. Areas are formatted by
                // MapUtils.formatArea with 3 as the fourth argument.
                case 3:
                    // area
                    String[] areas = parts[1].split(",");
                    // A fixed area icon, tinted with the colour in field 4.
                    int iconArea = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);
                    Drawable iconArr = VectorDrawableCompat.create(getResources(), R.drawable.area, null);
                    iconArr.setBounds(0, 0, iconArea, iconArea);
                    iconArr.setTint(Integer.valueOf(areas[4]));
                    ((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(iconArr);
                    ((TextView) infoView.findViewById(R.id.TVl1l)).setText(R.string.surveymap_enclosedarea_sc);
                    ((TextView) infoView.findViewById(R.id.TVl1t)).setText(MapUtils.formatArea(N0(), getSettings(SurveyMapFragment.this).displayFormat, Double.valueOf(areas[0]), 3, true));
                    ((TextView) infoView.findViewById(R.id.TVl2l)).setText(R.string.surveymap_numberofholes_sc);
                    ((TextView) infoView.findViewById(R.id.TVl2t)).setText("" + Integer.valueOf(areas[1]));
                    ((TextView) infoView.findViewById(R.id.TVl3l)).setText(R.string.surveymap_areaofholes_sc);
                    ((TextView) infoView.findViewById(R.id.TVl3t)).setText(MapUtils.formatArea(N0(), getSettings(SurveyMapFragment.this).displayFormat, Double.valueOf(areas[2]), 3, true));
                    ((TextView) infoView.findViewById(R.id.TVl4l)).setText(R.string.surveymap_netareaofpolygon_sc);
                    ((TextView) infoView.findViewById(R.id.TVl4t)).setText(MapUtils.formatArea(N0(), getSettings(SurveyMapFragment.this).displayFormat, Double.valueOf(areas[3]), 3, true));
                    // Rows 5 to 7 are hidden. Rows 8 to 10 then hold the names, with labels built
                    // by joining resource texts, such as the entity text, " (", the polygon text
                    // and "):".
                    infoView.findViewById(R.id.TVl5l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl5t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7t).setVisibility(View.GONE);
                    ((TextView) infoView.findViewById(R.id.TVl8l)).setText(R.string.survey_sc);
                    ((TextView) infoView.findViewById(R.id.TVl8t)).setText(areas[8].substring(0, Integer.valueOf(areas[5])));
                    ((TextView) infoView.findViewById(R.id.TVl9l)).setText(getResources().getText(R.string.entity) + " (" + getResources().getText(R.string.polygon) + "):");
                    ((TextView) infoView.findViewById(R.id.TVl9t)).setText(areas[8].substring(Integer.valueOf(areas[5]), Integer.valueOf(areas[5]) + Integer.valueOf(areas[6])));
                    ((TextView) infoView.findViewById(R.id.TVl10l)).setText(getResources().getText(R.string.shape) + " (" + getResources().getText(R.string.ring) + "):");
                    ((TextView) infoView.findViewById(R.id.TVl10t)).setText(areas[8].substring(Integer.valueOf(areas[5]) + Integer.valueOf(areas[6]), Integer.valueOf(areas[5]) + Integer.valueOf(areas[6]) + Integer.valueOf(areas[7])));
                    // The names are cut from field 8 by cumulative lengths. With lengths 5, 2 and
                    // 3 and field 8 "SiteAP1R01", the survey is [0,5) "SiteA", the polygon [5,7)
                    // "P1" and the ring [7,10) "R01".
                    infoView.findViewById(R.id.TVclick).setVisibility(View.GONE);
                    break;
                // Polyline layout: 0 is the total length, 1 the number of legs, 2 the leg length,
                // 3 the leg start-to-end distance and 4 the tint. Fields 5 to 7 are the lengths of
                // the survey, polyline entity and leg shape names packed into field 8.
                case 4:
                    // polyline
                    String[] lines = parts[1].split(",");
                    int iconSizePl = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);
                    Drawable iconPl = VectorDrawableCompat.create(getResources(), R.drawable.polyline, null);
                    iconPl.setBounds(0, 0, iconSizePl, iconSizePl);
                    // The rows do not follow field order. Row 1 shows field 2, row 2 field 3, row
                    // 3 field 1 and row 4 field 0. Distances use MapUtils.formatDistance with 2 as
                    // the fourth argument.
                    iconPl.setTint(Integer.valueOf(lines[4]));
                    ((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(iconPl);
                    ((TextView) infoView.findViewById(R.id.TVl1l)).setText(R.string.surveymap_leglength_sc);
                    ((TextView) infoView.findViewById(R.id.TVl1t)).setText(MapUtils.formatDistance(N0(), getSettings(SurveyMapFragment.this).displayFormat, Double.valueOf(lines[2]), 2, true));
                    ((TextView) infoView.findViewById(R.id.TVl2l)).setText(R.string.surveymap_legstartend_sc);
                    ((TextView) infoView.findViewById(R.id.TVl2t)).setText(MapUtils.formatDistance(N0(), getSettings(SurveyMapFragment.this).displayFormat, Double.valueOf(lines[3]), 2, true));
                    ((TextView) infoView.findViewById(R.id.TVl3l)).setText(R.string.surveymap_numlegs_sc);
                    ((TextView) infoView.findViewById(R.id.TVl3t)).setText("" + Integer.valueOf(lines[1]));
                    ((TextView) infoView.findViewById(R.id.TVl4l)).setText(R.string.surveymap_polylinelength_sc);
                    ((TextView) infoView.findViewById(R.id.TVl4t)).setText(MapUtils.formatDistance(N0(), getSettings(SurveyMapFragment.this).displayFormat, Double.valueOf(lines[0]), 2, true));
                    // Rows 5 to 7 are hidden, and rows 8 to 10 take the packed names the same way
                    // as case 3.
                    infoView.findViewById(R.id.TVl5l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl5t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7t).setVisibility(View.GONE);
                    ((TextView) infoView.findViewById(R.id.TVl8l)).setText(R.string.survey_sc);
                    ((TextView) infoView.findViewById(R.id.TVl8t)).setText(lines[8].substring(0, Integer.valueOf(lines[5])));
                    ((TextView) infoView.findViewById(R.id.TVl9l)).setText(getResources().getText(R.string.entity) + " (" + getResources().getText(R.string.polyline) + "):");
                    ((TextView) infoView.findViewById(R.id.TVl9t)).setText(lines[8].substring(Integer.valueOf(lines[5]), Integer.valueOf(lines[5]) + Integer.valueOf(lines[6])));
                    ((TextView) infoView.findViewById(R.id.TVl10l)).setText(getResources().getText(R.string.shape) + " (" + getResources().getText(R.string.leg) + "):");
                    ((TextView) infoView.findViewById(R.id.TVl10t)).setText(lines[8].substring(Integer.valueOf(lines[5]) + Integer.valueOf(lines[6]), Integer.valueOf(lines[5]) + Integer.valueOf(lines[6]) + Integer.valueOf(lines[7])));
                    // No click hint for polylines.
                    infoView.findViewById(R.id.TVclick).setVisibility(View.GONE);
                    break;
                // Contour layout: 0 is the tint, 1 the Z value shown as raw text, 2 the survey
                // name and 3 the area name. Fields 0, 2 and 3 are trimmed, while field 1 keeps any
                // surrounding spaces.
                case 5:
                    // contour line
                    String[] contour = parts[1].split(",");
                    int iconSizeCt = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);
                    Drawable iconCt = VectorDrawableCompat.create(getResources(), R.drawable.contours_color, null);
                    iconCt.setBounds(0, 0, iconSizeCt, iconSizeCt);
                    // The trim is needed because Integer.valueOf does not accept whitespace: "
                    // -16777216" would throw, and "-16777216" parses.
                    iconCt.setTint(Integer.valueOf(contour[0].trim()));
                    ((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(iconCt);
                    ((TextView) infoView.findViewById(R.id.TVl1l)).setText("Z:");
                    ((TextView) infoView.findViewById(R.id.TVl1t)).setText(contour[1]);
                    // Rows 2 to 8 are hidden, so the Z row is followed directly by the survey and
                    // area names in rows 9 and 10.
                    infoView.findViewById(R.id.TVl2l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl2t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl3l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl3t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl4l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl4t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl5l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl5t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl8l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl8t).setVisibility(View.GONE);
                    ((TextView) infoView.findViewById(R.id.TVl9l)).setText(R.string.survey_sc);
                    ((TextView) infoView.findViewById(R.id.TVl9t)).setText(contour[2].trim());
                    ((TextView) infoView.findViewById(R.id.TVl10l)).setText(getResources().getText(R.string.area_sc));
                    ((TextView) infoView.findViewById(R.id.TVl10t)).setText(contour[3].trim());
                    // No click hint for contours.
                    infoView.findViewById(R.id.TVclick).setVisibility(View.GONE);
                    break;
                // Local point layout, with a field order unlike cases 0 and 2: 0 is the drawable
                // id, 1 the tint, 2 and 3 the coordinates, 4 and 5 may be NaN, 6 is a distance or
                // "-", and 7 an azimuth or "-". FullPoint gets an empty name here, not the title.
                case 6:
                    // single point in local coordinates
                    String[] valf = parts[1].split(",");
                    // Fields 2 and 3 are parsed for FullPoint, but rows 1 and 2 show them as the
                    // raw text from the info string, not formatted.
                    FullPoint flP = new FullPoint(1, getSettings(SurveyMapFragment.this).coordinateSystem, "", Double.valueOf(valf[2]), Double.valueOf(valf[3]), valf[4].equals("NaN") ? Double.NaN : Double.valueOf(valf[4]), valf[5].equals("NaN") ? Double.NaN : Double.valueOf(valf[5]));
                    int iconSizeX = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);
                    Drawable iconfX = VectorDrawableCompat.create(getResources(), Integer.valueOf(valf[0]), null);
                    iconfX.setBounds(0, 0, iconSizeX, iconSizeX);
                    // In the rows below, X, Y and Z use the local display format, while altitude
                    // and height use the general display format. X comes from formatZoneLabel,
                    // where cases 0 and 2 use formatFullCoordinate.
                    iconfX.setTint(Integer.valueOf(valf[1]));
                    ((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(iconfX);
                    ((TextView) infoView.findViewById(R.id.TVl1l)).setText(R.string.lat);
                    ((TextView) infoView.findViewById(R.id.TVl1t)).setText(valf[2]);
                    ((TextView) infoView.findViewById(R.id.TVl2l)).setText(R.string.lon);
                    ((TextView) infoView.findViewById(R.id.TVl2t)).setText(valf[3]);
                    ((TextView) infoView.findViewById(R.id.TVl3l)).setText(R.string.alt);
                    ((TextView) infoView.findViewById(R.id.TVl3t)).setText(flP.formatAlt(N0(), getSettings(SurveyMapFragment.this).displayFormat, true));
                    ((TextView) infoView.findViewById(R.id.TVl4l)).setText(R.string.x);
                    ((TextView) infoView.findViewById(R.id.TVl4t)).setText(flP.formatZoneLabel(N0(), getSettings(SurveyMapFragment.this).localDisplayFormat, true, true));
                    ((TextView) infoView.findViewById(R.id.TVl5l)).setText(R.string.y);
                    ((TextView) infoView.findViewById(R.id.TVl5t)).setText(flP.formatGy(N0(), getSettings(SurveyMapFragment.this).localDisplayFormat, true));
                    ((TextView) infoView.findViewById(R.id.TVl6l)).setText(R.string.z);
                    ((TextView) infoView.findViewById(R.id.TVl6t)).setText(flP.formatGz(N0(), getSettings(SurveyMapFragment.this).localDisplayFormat, true));
                    ((TextView) infoView.findViewById(R.id.TVl7l)).setText(R.string.height);
                    ((TextView) infoView.findViewById(R.id.TVl7t)).setText(flP.formatHeight(N0(), getSettings(SurveyMapFragment.this).displayFormat, true));
                    // "-" marks a missing distance and hides row 8. Otherwise the value is
                    // formatted with 8 as the fourth argument, where the polyline case passes 2.
                    if (!valf[6].equals("-")) {
                        ((TextView) infoView.findViewById(R.id.TVl8l)).setText(R.string.distance_sc);
                        ((TextView) infoView.findViewById(R.id.TVl8t)).setText(MapUtils.formatDistance(N0(), getSettings(SurveyMapFragment.this).displayFormat, Double.valueOf(valf[6]), 8, true));
                    } else {
                        infoView.findViewById(R.id.TVl8l).setVisibility(View.GONE);
                        infoView.findViewById(R.id.TVl8t).setVisibility(View.GONE);
                    }
                    // "-" marks a missing azimuth and hides row 9. Otherwise the text is shown as
                    // given with a degree sign, without the normalizeAngle step used in case 1.
                    if (!valf[7].equals("-")) {
                        ((TextView) infoView.findViewById(R.id.TVl9l)).setText(R.string.azimuth_sc);
                        ((TextView) infoView.findViewById(R.id.TVl9t)).setText(valf[7] + "\u00b0");
                    } else {
                        infoView.findViewById(R.id.TVl9l).setVisibility(View.GONE);
                        infoView.findViewById(R.id.TVl9t).setVisibility(View.GONE);
                    }
                    // Row 10 is always hidden for local points.
                    infoView.findViewById(R.id.TVl10l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl10t).setVisibility(View.GONE);
                    // The hint shows only in selection mode 5 and when the marker's position in
                    // the marker list is greater than 1. In mode 5 a marker at index 2 shows
                    // "click to select", while markers at index 0 and 1 never do.
                    if (getSelectionMode(SurveyMapFragment.this) == 5 && getMarkers(SurveyMapFragment.this).indexOf(Polyline) > 1) {
                        ((TextView) infoView.findViewById(R.id.TVclick)).setText(R.string.clicktoselect);
                        infoView.findViewById(R.id.TVclick).setVisibility(View.VISIBLE);
                    } else {
                        infoView.findViewById(R.id.TVclick).setVisibility(View.GONE);
                    }
                    break;
                // Parallel marker layout: only the icon and the title are shown; no field after
                // the code is read.
                case 7:
                    // parallel marker
                    parts[1].split(",");
                    // A fixed drawable with no tint, so its own colours are kept.
                    int iconSizeXP = getResources().getDimensionPixelSize(R.dimen.mapmarkersize);
                    Drawable iconfXP = VectorDrawableCompat.create(getResources(), R.drawable.ic_parallel_color, null);
                    iconfXP.setBounds(0, 0, iconSizeXP, iconSizeXP);
                    ((ImageView) infoView.findViewById(R.id.IV_marker)).setImageDrawable(iconfXP);
                    // All ten rows are hidden, leaving the title, the icon and possibly the click
                    // hint.
                    infoView.findViewById(R.id.TVl1l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl1t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl2l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl2t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl3l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl3t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl4l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl4t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl5l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl5t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl6t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl7t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl8l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl8t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl9l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl9t).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl10l).setVisibility(View.GONE);
                    infoView.findViewById(R.id.TVl10t).setVisibility(View.GONE);
                    // Unlike case 6, the hint depends only on selection mode 5, not on the
                    // marker's index.
                    if (getSelectionMode(SurveyMapFragment.this) == 5)
                    {
                        ((TextView) infoView.findViewById(R.id.TVclick)).setText(R.string.clicktoselect);
                        infoView.findViewById(R.id.TVclick).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        infoView.findViewById(R.id.TVclick).setVisibility(View.GONE);
                    }
                    break;
                // An unknown type code gives no popup, just like a missing info string; infoView
                // still refers to the layout inflated by this call.
                default:
                    return null;
            }
            // In every case that reaches here, the icon is set and each of the ten rows is either
            // filled or hidden. The title was set before the switch.
            return infoView;
        }
    }

}
