/*
 * Shows a dialog in which the user enters one point, either as latitude/longitude (decimal or
 * degree-minute-second fields) or as grid x/y with zone and hemisphere text, and reports the
 * result to a PointListener parent fragment. newInstance packs the starting point and options into
 * arguments. onCreate unpacks them, or the saved state, then loads settings into grid and seeds
 * the shared converter, whose formatted texts are cached in the pointXxx strings. onShow wires the
 * buttons, toggles, text watchers and focus handlers in a fixed order and then refills every field
 * from converter. Lat/lon, zone and hemisphere edits go into converter and are pushed to the other
 * fields at once; grid x/y edits are pushed only when their field loses focus or OK is pressed,
 * and the updating flag stops watchers from reacting to those programmatic writes.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.gridlayout.widget.GridLayout;

import com.velrinex.mobiletopographergis.CustomViews.CGSButtonView;
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import unnamed.AnimatedLayoutTransition;
import unnamed.AppSettings;
import unnamed.CoordinatePoint;
import unnamed.MapUtils;

/**
 * Implements OnShowListener so that every view lookup waits until onShow, after the AlertDialog
 * content has been laid out; onCreateDialog only builds the dialog.
 */
public class GetPointFragment  extends AppCompatDialogFragment implements DialogInterface.OnShowListener
{
    /**
     * Callback to the parent fragment. onAttach sets it only when the parent implements this
     * interface. The status codes listed below come from the Cancel and Stop handlers in
     * onCreateDialog and from onPositiveButtonClicked.
     */
    public interface PointListener
    {
        /**
         * Called when point is selected
         *
         * when the selection is cancelled with the negative button
         * statusCode = DialogInterface.BUTTON_NEGATIVE(== -2) is returned and phi & lambda are Double.NaN
         * when selection was successful statusCode == 0 is returned along with phi & lambda values
         * when selection was stopped statusCode == 0 is returned and phi & lambda are Double.NaN
         *
         * @param statusCode value DialogInterface.BUTTON_NEGATIVE(=-2) or 0
         * @param phi Latitude or Double.NaN if the point was not confirmed
         * @param lambda Longitude or Double.NaN if the point was not confirmed
         * @param contentDescription is string identifier
         */
        void onPointSelected(int statusCode, double phi, double lambda, String contentDescription);
    }
    /**
     * Starting point in degrees, read from the arguments in onCreate and NaN until then. Only
     * loadLocalVariables uses them, so after a restore they stay NaN and the cached strings are
     * used instead.
     */
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;

    /**
     * Set in onAttach and cleared in onDetach. Every handler checks it for null. OK only dismisses
     * inside that check, so with no listener a valid point leaves the dialog open.
     */
    public PointListener listener;

    /**
     * Dialog title. onCreate falls back to the R.string.enterpoint text when neither the arguments
     * nor the saved state supply one.
     */
    public String title;

    /**
     * Assigned in onCreateDialog and read by the prepare and update methods; it is null before
     * that, which is why several methods check it.
     */
    public AlertDialog dialog;

    /**
     * Flag indicating if stop button will be offered
     */
    public boolean offerStop;

    // Calculating and checking computed values
    public AppSettings grid = new AppSettings();
    /**
     * Shared converter for the whole dialog: every field listener writes into it and every
     * displayed value is read back from it. It is built with the initial grid instance; onCreate
     * replaces grid with the loaded settings and passes them to it again through setConfig.
     */
    public final CoordinatePoint converter = new CoordinatePoint(MyApplication.getAppContext(),grid);


    /**
     * Identifies content of the dialog view. It can be any string. Used to differentiate
     * between multiple buttons that can be pressed in the view
     */
    public String contentDescriptor = "GetPointFragment";


    /**
     * Factory method to create new instance of the dialog
     * @param latitude Is latitude
     * @param longitude Is longitude
     * @param offerStop Is flag to determine if stop button will be shown
     * @param title Title string
     * @param contentDescription Content description string
     * @return {GetPointFragment} instance of the dialog
     */
    static public GetPointFragment newInstance(double latitude, double longitude, boolean offerStop,
                                               String title,
                                               String contentDescription) {
        // Values travel through the argument Bundle so they survive the framework recreating the
        // fragment; onCreate reads them back by these same keys.
        GetPointFragment f = new GetPointFragment();
        Bundle args = new Bundle();
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putBoolean("offerStop", offerStop);
        args.putString("title", title);
        // The key is contentDescriptor while the parameter is contentDescription; onCreate reads
        // the key spelled this way, so the two must stay in step.
        args.putString("contentDescriptor", contentDescription);
        f.setArguments(args);
        return f;
    }

    /**
     * Builds the AlertDialog only. OK is given no handler here, Cancel reports at once, and Stop
     * is added only when offerStop is set.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(R.drawable.target);
        builder.setTitle(title);

        //the contents of this view are set up in onShow()
        builder.setView(R.layout.get_point);

        //on Click is created in onShow()
        builder.setPositiveButton(R.string.ok,null);

        // Cancel reports BUTTON_NEGATIVE with NaN coordinates; AlertDialog then dismisses the
        // dialog itself after this listener runs.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null)
                {
                    listener.onPointSelected(
                            DialogInterface.BUTTON_NEGATIVE, Double.NaN, Double.NaN, contentDescriptor);

                }
            }
        });

        // Stop exists only when offerStop is true. It reports status 0 with NaN coordinates, which
        // the listener tells apart from a confirmed point only by the NaN values.
        if (offerStop)
        {
            builder.setNeutralButton(R.string.stop, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                    {
                        listener.onPointSelected(
                                0,
                                Double.NaN, Double.NaN, contentDescriptor);
                    }
                }
            });
        }



        // setCanceledOnTouchOutside(false) keeps a stray tap from closing the dialog, since a
        // touch-outside cancel runs none of the button listeners above and would report nothing.
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // onShow replaces the positive button's click handler. Because of that, pressing OK does
        // not dismiss the dialog until onPositiveButtonClicked has validated the point.
        dialog.setOnShowListener(this);
        return dialog;
    }


    /**
     * Sets the coordinate-system button from coordSystem: for 4326, the WGS84 label and
     * setCoordSystem(0, true); otherwise the name MapUtils gives for the code and
     * setCoordSystem(1, true). Does nothing until the dialog and the button exist.
     */
    public final void fixStateOfGsButton()
    {
        Log.d("MobileTopographerGIS", "GetPointFragment.fixStateOfGSButton():...");
        if ((dialog != null) && (dialog.findViewById(R.id.get_point_CGS_button) != null))
        {
            if (coordSystem == 4326)
            {

                ((CGSButtonView) dialog.findViewById(R.id.get_point_CGS_button)).setText(R.string.cwgs84);
                ((CGSButtonView) dialog.findViewById(R.id.get_point_CGS_button)).setCoordSystem(0, true);

            }
            else
            {
                ((CGSButtonView) dialog.findViewById(R.id.get_point_CGS_button)).setText(MapUtils.getCoordinateSystemName(getContext(), coordSystem));
                ((CGSButtonView) dialog.findViewById(R.id.get_point_CGS_button)).setCoordSystem(1, true);
            }
        }
    }

    /**
     * Updates visibility and labels of the coordinate views
     * for the current coordinate system and format
     */
    public final void fixStatesOfCoordViews()
    {
        Log.d("MobileTopographerGIS","GetPointFragment.fixStatesOfCoordViews():..."+this.dialog);
        if (dialog != null)
        {
            // Tapping the lat/lon labels toggles decimal (see prepareCoordsAndFabClickListeners).
            // They are clickable only in 4326, so the format can be switched only while the
            // geographic fields are visible.
            dialog.findViewById(R.id.get_point_TVlat).setClickable(
                    coordSystem == 4326);

            dialog.findViewById(R.id.get_point_IV_lat).setVisibility(
                    (coordSystem == 4326) ? View.VISIBLE : View.GONE);

            ((TextView)dialog.findViewById(R.id.get_point_TVlat)).setText(
                    (coordSystem == 4326) ? R.string.lat : R.string.x);

            // Of the decimal and sexagesimal rows at most one is visible, and only in 4326. For
            // example, coordSystem 4326 with decimal false shows the deg/min/sec row and hides the
            // decimal row; any other code hides both.
            dialog.findViewById(R.id.get_point_LL_ETlatdec).setVisibility(
                    ((coordSystem == 4326) && decimal) ?
                            View.VISIBLE : View.GONE);

            dialog.findViewById(R.id.get_point_LL_ETlatsex).setVisibility(
                    ((coordSystem == 4326) && !decimal) ?
                            View.VISIBLE : View.GONE);

            dialog.findViewById(R.id.get_point_TVlon).setClickable(
                    coordSystem == 4326);

            dialog.findViewById(R.id.get_point_IV_lon).setVisibility(
                    (coordSystem == 4326) ? View.VISIBLE : View.GONE);

            ((TextView)dialog.findViewById(R.id.get_point_TVlon)).setText(
                    (coordSystem == 4326) ? R.string.lon : R.string.y);

            dialog.findViewById(R.id.get_point_LL_ETlondec).setVisibility(
                    ((coordSystem == 4326) && decimal) ?
                            View.VISIBLE : View.GONE);

            dialog.findViewById(R.id.get_point_LL_ETlonsex).setVisibility(
                    ((coordSystem == 4326) && !decimal) ?
                            View.VISIBLE : View.GONE);

            // The grid rows are the complement: visible exactly when coordSystem is not 4326.
            dialog.findViewById(R.id.get_point_TVgx).setVisibility(
                    (coordSystem != 4326) ? View.VISIBLE : View.GONE);

            dialog.findViewById(R.id.get_point_LL_ETgx).setVisibility(
                    (coordSystem != 4326) ? View.VISIBLE : View.GONE);

            dialog.findViewById(R.id.get_point_ETgx).setVisibility(
                    (coordSystem != 4326) ? View.VISIBLE : View.GONE);

            // In grid mode the zone field appears only when converter.isIncomplete() is true, and
            // the hemisphere field only when converter.isAltered() is true.
            // onPositiveButtonClicked reads them under the same two tests.
            dialog.findViewById(R.id.get_point_ETgzone).setVisibility(
                    ((coordSystem != 4326) && converter.isIncomplete()) ?
                            View.VISIBLE : View.GONE);

            dialog.findViewById(R.id.get_point_ETgns).setVisibility(
                    ((coordSystem != 4326) && converter.isAltered()) ?
                            View.VISIBLE : View.GONE);

            dialog.findViewById(R.id.get_point_TVgy).setVisibility(
                    (coordSystem != 4326) ? View.VISIBLE : View.GONE);

            // The operands are swapped, but the test matches the other grid rows: GONE for 4326,
            // VISIBLE otherwise.
            dialog.findViewById(R.id.get_point_LL_ETgy).setVisibility(
                    (coordSystem == 4326) ? View.GONE : View.VISIBLE);


            // Show distance unit
            ((TextView)dialog.findViewById(R.id.get_point_TVgxm)).setText(
                    MapUtils.getDistanceUnitName(getContext(),grid.unitsEnz));
            ((TextView)dialog.findViewById(R.id.get_point_TVgym)).setText(
                    MapUtils.getDistanceUnitName(getContext(),grid.unitsEnz));

        }

    }

    /**
     * Null or empty text gives NaN. For example "12.5" gives 12.5 and "" gives NaN. Text that is
     * not a valid Java double literal, such as "-" or "12,5", also gives NaN.
     */
    public final double parseDouble(String value){
        try {
            // Double.valueOf also accepts forms such as "NaN", "1e3" or a trailing d, and it
            // ignores surrounding whitespace; for example " 1e3 " gives 1000.0.
            return (value != null) && (!value.isEmpty()) ? Double.valueOf(value) : Double.NaN;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }


    /**
     * Calculates initial values of local variables from latitude and longitude
     */
    public final void loadLocalVariables()
    {
        Log.d("MobileTopographerGIS","GetPointFragment.loadLocalVariables():...");

        // Places the argument point into converter, passing 0 and NaN as the two trailing values,
        // and then caches each formatted text. These strings are what prepareEditTextViews writes
        // and what the text watchers compare against.
        converter.setNamedPoint("",latitude,longitude,0,Double.NaN);
        Log.i("MobileTopographerGIS","GetPointFragment.loadLocalVariables(): fpetw="+converter.toString());

        pointLat = converter.formatPhi();
        Log.i("MobileTopographerGIS","GetPointFragment.loadLocalVariables(): phi="+converter.formatPhi()+" lambda="+converter.formatLambda());
        pointLatDeg = converter.getPhiDeg();
        pointLatMin = converter.getPhiMin();
        pointLatSec = converter.getPhiSec();

        pointLon = converter.formatLambda();
        pointLonDeg = converter.getLambdaDeg();
        pointLonMin = converter.getLambdaMin();
        pointLonSec = converter.getLambdaSec();

        // The grid texts come from the same setNamedPoint call, so all twelve cached strings
        // describe one point. They are formatted before onCreate loads the settings;
        // updateViewContents rewrites the fields later.
        pointGx = converter.formatGx();
        pointGzone = converter.getZoneText();
        pointGns = converter.getUtmNSText();
        pointGy = converter.formatGy();

    }


    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);
        // The listener is set only if the object returned by getParentFragment() implements PointListener.
        // Otherwise it stays null and no button reports anything.
        if (getParentFragment() instanceof PointListener){
            listener = (PointListener) getParentFragment();}
    }

    /**
     * Reads the grid coordinates if they were edited, validates the point
     * and reports it to the listener.
     */
    public final void onPositiveButtonClicked(AlertDialog altDialog)
    {
        Log.d("MobileTopographerGIS","GetPointFragment.onPositiveButtonClicked():");

        // Grid x/y edits are pushed into converter only on focus loss. If OK is pressed while a
        // grid field still holds focus, the flags are still set and the grid values are applied
        // here all at once.
        if (gxEdited || gyEdited)
        {
            pointGx = readEditText(R.id.get_point_ETgx);
            pointGy = readEditText(R.id.get_point_ETgy);

            // Zone and hemisphere are re-read only under the same tests that make those fields
            // visible; otherwise the cached texts from converter are reused.
            if (converter.isIncomplete())
            {
                pointGzone = readEditText(R.id.get_point_ETgzone);
            }

            if (converter.isAltered())
            {
                pointGns = readEditText(R.id.get_point_ETgns);
            }

            try
            {
                // A blank zone becomes -1 and a blank hemisphere becomes "X". For example, pointGx
                // "500000", pointGy "" and pointGzone "" pass 500000.0, NaN and -1.
                // Integer.valueOf on text such as "3a" throws NumberFormatException, which is
                // caught below.
                converter.setPointValues("", this.parseDouble(pointGx), this.parseDouble(pointGy),
                        Double.NaN, (double) 0,
                        (int)((pointGzone != null) && !pointGzone.isEmpty() ?
                                Integer.valueOf(pointGzone) : -1),
                        (String)((pointGns != null) && !pointGns.isEmpty() ?
                                pointGns : "X") );
            }
            catch (NumberFormatException e)
            {
                // When the zone cannot be parsed, the out-of-bounds dialog is shown and nothing is
                // reported, so this dialog stays open for correction.
                MapUtils.showOutOfBoundsDialog(getActivity(), converter.getCalculator());
                return;
            }

            pointGns = readEditText(R.id.get_point_ETgns);
        }

        // The validity check runs on every path: after the grid branch above, and for points
        // already set by the lat/lon watchers.
        if(!converter.isValid())
        {
            MapUtils.showOutOfBoundsDialog(getActivity(), converter.getCalculator());
        }else
        {
            if (listener != null)
            {
                // Success reports status 0 with converter's phi and lambda, not the typed texts,
                // so the values are what converter derived from the latest edits.
                listener.onPointSelected(0,
                        converter.getPhi(), converter.getLambda(),contentDescriptor);
                // Dismissal happens only here, inside the listener check; no other code closes the
                // dialog on OK.
                this.dismiss();
            }
        }
    }

    /**
     * Lets a tap on either the latitude or the longitude label flip between decimal and
     * sexagesimal entry; fixStatesOfCoordViews then swaps which rows are shown. The values are not
     * touched, because updatePointCoordsValues keeps both row sets filled.
     */
    public final void prepareCoordsAndFabClickListeners(){
        Log.d("MobileTopographerGIS","GetPointFragment.prepareCoordsAndFabClickListeners():...");
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decimal = !decimal;
                fixStatesOfCoordViews();
            }
        };
        dialog.findViewById(R.id.get_point_TVlat).setOnClickListener(clickListener);
        dialog.findViewById(R.id.get_point_TVlon).setOnClickListener(clickListener);
    }



    /**
     * Fill in all edit text views from the local variables
     */
    public final void prepareEditTextViews(){
        Log.d("MobileTopographerGIS","GetPointFragment.prepareEditTextViews():...");
        // Each null check leaves the layout's own text in place when a cached string is null, for
        // example when a key is absent from the saved state. onShow calls this before
        // prepareTextChangedListeners, so these setText calls fire no watcher.
        if (pointLat != null) {
            ((EditText)dialog.findViewById(R.id.get_point_ETlat)).setText(pointLat);
        }
        if (pointLatDeg != null) {
            ((EditText)dialog.findViewById(R.id.get_point_ETlatdeg)).setText(pointLatDeg);
        }
        if (pointLatMin != null) {
            ((EditText)dialog.findViewById(R.id.get_point_ETlatmin)).setText(pointLatMin);
        }
        if (pointLatSec != null) {
            ((EditText)dialog.findViewById(R.id.get_point_ETlatsec)).setText(pointLatSec);
        }

        if (pointLon != null) {
            ((EditText)dialog.findViewById(R.id.get_point_ETlon)).setText(pointLon);
        }
        if (pointLonDeg != null) {
            ((EditText)dialog.findViewById(R.id.get_point_ETlondeg)).setText(pointLonDeg);
        }
        if (pointLonMin != null) {
            ((EditText)dialog.findViewById(R.id.get_point_ETlonmin)).setText(pointLonMin);
        }
        if (pointLonSec != null) {
            ((EditText)dialog.findViewById(R.id.get_point_ETlonsec)).setText(pointLonSec);
        }

        if (pointGx != null) {
            ((EditText)dialog.findViewById(R.id.get_point_ETgx)).setText(pointGx);
        }
        if (pointGzone != null) {
            ((EditText)dialog.findViewById(R.id.get_point_ETgzone)).setText(pointGzone);
        }
        if (pointGns != null) {
            ((EditText)dialog.findViewById(R.id.get_point_ETgns)).setText(pointGns);
        }
        if (pointGy != null) {
            ((EditText)dialog.findViewById(R.id.get_point_ETgy)).setText(pointGy);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("MobileTopographerGIS","GetPointFragment.onCreate("
                +((savedInstanceState == null)? "NULL" : "not NULL")+"):... ");

        super.onCreate(savedInstanceState);

        // A null bundle means a fresh start: the point comes from the arguments and the cached
        // strings are computed. After recreation, the cached strings, coordSystem and decimal come
        // from the saved state instead, so typed text survives even if it never formed a valid
        // point.
        if (savedInstanceState == null) {

            //retrieve current location
            latitude = getArguments().getDouble("latitude", latitude);

            longitude = getArguments().getDouble("longitude", longitude);

            //retrieve parameters
            offerStop = getArguments().getBoolean("offerStop", offerStop);

            title = getArguments().getString("title", title);

            this.contentDescriptor = getArguments().getString(
                    "contentDescriptor",
                    contentDescriptor);

            // Load values of local variables from passed parameters.
            this.loadLocalVariables();
        }
        else
        {
            // retrieve CGS system
            coordSystem = savedInstanceState.getInt("cgs", coordSystem);

            // retrieve decimal
            decimal = savedInstanceState.getBoolean("decimal", decimal);

            // attach local data from items saved in Bundle
            pointLat = savedInstanceState.getString("pointLat", pointLat);
            // These keys use lower-case suffixes (pointLatdeg, pointLatmin, ...) and must match
            // onSaveInstanceState exactly; a key that is not found leaves the null default.
            pointLatDeg = savedInstanceState.getString("pointLatdeg", pointLatDeg);
            pointLatMin = savedInstanceState.getString("pointLatmin", pointLatMin);
            pointLatSec = savedInstanceState.getString("pointLatsec", pointLatSec);

            pointLon = savedInstanceState.getString("pointLon", pointLon);
            pointLonDeg = savedInstanceState.getString("pointLondeg", pointLonDeg);
            pointLonMin = savedInstanceState.getString("pointLonmin", pointLonMin);
            pointLonSec = savedInstanceState.getString("pointLonsec", pointLonSec);

            pointGx = savedInstanceState.getString("pointGx", pointGx);
            pointGzone = savedInstanceState.getString("pointGzone", pointGzone);
            pointGns = savedInstanceState.getString("pointGns", pointGns);
            pointGy = savedInstanceState.getString("pointGy", pointGy);

            //retrieve parameters
            offerStop = savedInstanceState.getBoolean("offerStop", offerStop);

            title = savedInstanceState.getString("title", title);

            this.contentDescriptor = savedInstanceState.getString(
                    "contentDescriptor",
                    contentDescriptor);
        }

        // The fallback applies on both branches, after whichever source supplied the title.
        if (title == null)
            title = getText(R.string.enterpoint).toString();


        // load settings
        grid = MapUtils.loadSettings(getContext());
        // grid now refers to the loaded settings, so converter is given them again; it was
        // constructed with the default instance.
        converter.setConfig(grid);
        // Reseeds converter from the cached decimal lat/lon strings. On the restore path this is
        // how the saved point reaches converter; on a fresh start it repeats the argument point
        // under the loaded settings. Unparseable text becomes NaN through parseDouble.
        converter.setNamedPoint("",
                this.parseDouble(pointLat),this.parseDouble(pointLon),0,Double.NaN);

    }

    /**
     * Grid x and y are committed only when their field loses focus, so typing a multi-digit value
     * does not refresh every field on each keystroke. Their text watchers only store the value in
     * converter and mark it edited.
     */
    public final void prepareFocusChangedListeners(){
        Log.d("MobileTopographerGIS","GetPointFragment.prepareFocusChangedListeners():...");

        dialog.findViewById(R.id.get_point_ETgx).setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        Log.d("MobileTopographerGIS","GetPointFragment get_point_ETgx.onFocusChange ("+readEditText(R.id.get_point_ETgx)+")"+updating);
                        // process the edit only when the view loses focus
                        if (!hasFocus && gxEdited){
                            pointGx = readEditText(R.id.get_point_ETgx);
                            // While updating is true the text is cached but not applied and
                            // gxEdited stays set, so onPositiveButtonClicked will still pick it
                            // up.
                            if (!updating){ // if value is not changing automaticaly
                                Log.d("MobileTopographerGIS","GetPointFragment get_point_ETgx.onFocusChange (): entering fpetw="+converter.toString());
                                converter.setGx(pointGx);
                                converter.setGz((double)0);
                                Log.d("MobileTopographerGIS","GetPointFragment get_point_ETgx.onFocusChange (): exiting fpetw"+converter.toString());
                                // Clearing gxEdited means onPositiveButtonClicked will not re-read
                                // text already applied here. The refresh with 0 rewrites every
                                // field, this one included; updating is true during it, so the
                                // watcher does not set the flag again.
                                gxEdited = false;
                                // propagate change to other fields
                                updatePointCoordsValues(0);
                                // enable or disable ok button with respect to validity
                                updateOkButton();
                            }
                        }
                    }
                });

        // Mirror of the x handler for the y field. The two flags are independent, but when either
        // is set onPositiveButtonClicked re-reads both x and y.
        dialog.findViewById(R.id.get_point_ETgy).setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        Log.d("MobileTopographerGIS","GetPointFragment get_point_ETgy.onFocusChange ("+readEditText(R.id.get_point_ETgy)+")"+updating);
                        // process the edit only when the view loses focus
                        if (!hasFocus && gyEdited){
                            pointGy = readEditText(R.id.get_point_ETgy);
                            if (!updating){ // if value is not changing automaticaly
                                Log.d("MobileTopographerGIS","GetPointFragment get_point_ETgx.onFocusChange (): entering fpetw="+converter.toString());
                                converter.setGy(pointGy);
                                converter.setGz((double)0);
                                Log.d("MobileTopographerGIS","GetPointFragment get_point_ETgx.onFocusChange (): exiting fpetw"+converter.toString());
                                gyEdited = false;
                                // propagate change to other fields
                                updatePointCoordsValues(0);
                                // enable or disable ok button with respect to validity
                                updateOkButton();
                            }
                        }
                    }
                });
    }

    /**
     * Method to initialize CGS button on get_point dialog.
     * Define onClick action that toggles the coordinate system.
     */
    public final void prepareGsButton(){
        Log.d("MobileTopographerGIS","GetPointFragment.prepareGSButton():...");

        // Brings the button and rows in line with coordSystem first; after a restore it may
        // already be a grid code.
        fixStateOfGsButton();
        fixStatesOfCoordViews();

        dialog.findViewById(R.id.get_point_CGS_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // toggle between WGS84 and the configured coordinate system
                coordSystem = ((coordSystem == 4326) ? grid.crsCode : 4326);

                // Switching changes only which rows are shown; the point in converter is
                // unchanged. grid.crsCode comes from the settings loaded in onCreate, and if it is
                // itself 4326 both states show WGS84.
                fixStateOfGsButton();
                fixStatesOfCoordViews();

            }
        });
    }

    /**
     * Every watcher first compares the new text with its cached string, so setText with identical
     * text does nothing. When the text differs, the cache is updated and, unless updating marks a
     * programmatic refresh, the value goes into converter. Lat/lon parts, zone and hemisphere then
     * refresh the other fields at once, passing their own view id so the field being typed in is
     * not rewritten under the cursor.
     */
    public final void prepareTextChangedListeners(){
        Log.d("MobileTopographerGIS","GetPointFragment.prepareTextChangedListeners():...");

        ((EditText)dialog.findViewById(R.id.get_point_ETlat)).addTextChangedListener(new TextWatcher()
        {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}

            public void  afterTextChanged(Editable s)
            {
                if (!pointLat.equals(s.toString()))
                {
                    pointLat = readEditText(R.id.get_point_ETlat);
                    if (!updating)
                    {
                        // Each geographic watcher calls setAlt(0) before setting its part, then
                        // refreshes with its own id. For example, typing 45.5 here rewrites the
                        // deg/min/sec, longitude and grid fields but leaves this field as typed.
                        converter.setAlt((double)0);
                        converter.setPhi(pointLat);
                        updatePointCoordsValues(R.id.get_point_ETlat);
                        updateOkButton();
                    }
                }
            }
        });

        ((EditText)dialog.findViewById(R.id.get_point_ETlatdeg)).addTextChangedListener(new TextWatcher()
        {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}

            public void  afterTextChanged(Editable s)
            {
                if (!pointLatDeg.equals(s.toString()))
                {
                    pointLatDeg = readEditText(R.id.get_point_ETlatdeg);
                    if (!updating)
                    {
                        converter.setAlt((double)0);
                        // Degree, minute and second parts each go to their own converter setter;
                        // the decimal field is then rewritten from the combined value.
                        converter.setPhiDeg(pointLatDeg);
                        updatePointCoordsValues(R.id.get_point_ETlatdeg);
                        updateOkButton();
                    }
                }
            }
        });

        ((EditText)dialog.findViewById(R.id.get_point_ETlatmin)).addTextChangedListener(new TextWatcher()
        {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}

            public void  afterTextChanged(Editable s)
            {
                if (!pointLatMin.equals(s.toString()))
                {
                    pointLatMin = readEditText(R.id.get_point_ETlatmin);
                    if (!updating)
                    {
                        converter.setAlt((double)0);
                        converter.setPhiMin(pointLatMin);
                        updatePointCoordsValues(R.id.get_point_ETlatmin);
                        updateOkButton();
                    }
                }
            }
        });

        ((EditText)dialog.findViewById(R.id.get_point_ETlatsec)).addTextChangedListener(new TextWatcher()
        {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}

            public void  afterTextChanged(Editable s)
            {
                if (!pointLatSec.equals(s.toString()))
                {
                    pointLatSec = readEditText(R.id.get_point_ETlatsec);
                    if (!updating)
                    {
                        converter.setAlt((double)0);
                        converter.setPhiSec(pointLatSec);
                        updatePointCoordsValues(R.id.get_point_ETlatsec);
                        updateOkButton();
                    }
                }
            }
        });


        ((EditText)dialog.findViewById(R.id.get_point_ETlon)).addTextChangedListener(new TextWatcher()
        {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}

            public void  afterTextChanged(Editable s)
            {
                if (!pointLon.equals(s.toString()))
                {
                    // The longitude watchers mirror the latitude ones, using the lambda setters.
                    pointLon = readEditText(R.id.get_point_ETlon);
                    if (!updating)
                    {
                        converter.setAlt((double)0);
                        converter.setLambda(pointLon);
                        updatePointCoordsValues(R.id.get_point_ETlon);
                        updateOkButton();
                    }
                }
            }
        });

        ((EditText)dialog.findViewById(R.id.get_point_ETlondeg)).addTextChangedListener(new TextWatcher()
        {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}

            public void  afterTextChanged(Editable s)
            {
                if (!pointLonDeg.equals(s.toString()))
                {
                    pointLonDeg = readEditText(R.id.get_point_ETlondeg);
                    if (!updating)
                    {
                        converter.setAlt((double)0);
                        converter.setLambdaDeg(pointLonDeg);
                        updatePointCoordsValues(R.id.get_point_ETlondeg);
                        updateOkButton();
                    }
                }
            }
        });

        ((EditText)dialog.findViewById(R.id.get_point_ETlonmin)).addTextChangedListener(new TextWatcher()
        {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}

            public void  afterTextChanged(Editable s)
            {
                if (!pointLonMin.equals(s.toString()))
                {
                    pointLonMin = readEditText(R.id.get_point_ETlonmin);
                    if (!updating)
                    {
                        converter.setAlt((double)0);
                        converter.setLambdaMin(pointLonMin);
                        updatePointCoordsValues(R.id.get_point_ETlonmin);
                        updateOkButton();
                    }
                }
            }
        });

        ((EditText)dialog.findViewById(R.id.get_point_ETlonsec)).addTextChangedListener(new TextWatcher()
        {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}

            public void  afterTextChanged(Editable s)
            {
                if (!pointLonSec.equals(s.toString()))
                {
                    pointLonSec = readEditText(R.id.get_point_ETlonsec);
                    if (!updating)
                    {
                        converter.setAlt((double)0);
                        converter.setLambdaSec(pointLonSec);
                        updatePointCoordsValues(R.id.get_point_ETlonsec);
                        updateOkButton();
                    }
                }
            }
        });

        ((EditText)dialog.findViewById(R.id.get_point_ETgx)).addTextChangedListener(new TextWatcher()
        {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}

            public void  afterTextChanged(Editable s)
            {
                Log.d("MobileTopographerGIS","GetPointFragment get_point_ETgx.afterTextChanged ("+s.toString()+")"+updating);
                // Unlike the geographic watchers, the grid x and y watchers only update converter
                // and set their edited flag. They refresh no other field; that waits for focus
                // loss or OK.
                if (!pointGx.equals(s.toString()))
                {
                    pointGx = readEditText(R.id.get_point_ETgx);
                    if (!updating)
                    {
                        converter.setGz((double)0);
                        converter.setGx(pointGx);

                        // gxEdited marks text not yet propagated to the other fields;
                        // updateOkButton still reflects converter's validity for the partial
                        // value.
                        gxEdited = true;
                        updateOkButton();
                    }
                }
            }
        });

        ((EditText)dialog.findViewById(R.id.get_point_ETgy)).addTextChangedListener(new TextWatcher()
        {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}

            public void  afterTextChanged(Editable s)
            {
                Log.d("MobileTopographerGIS","GetPointFragment get_point_ETgy.afterTextChanged ("+s.toString()+")"+updating);
                if (!pointGy.equals(s.toString()))
                {
                    pointGy = readEditText(R.id.get_point_ETgy);
                    if (!updating)
                    {
                        converter.setGz((double)0);
                        converter.setGy(pointGy);

                        gyEdited = true;
                        updateOkButton();
                    }
                }
            }
        });

        ((EditText)dialog.findViewById(R.id.get_point_ETgzone)).addTextChangedListener(new TextWatcher()
        {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}

            public void  afterTextChanged(Editable s)
            {
                // Zone edits are propagated at once, unlike grid x/y.
                if (!pointGzone.equals(s.toString()))
                {
                    pointGzone = readEditText(R.id.get_point_ETgzone);
                    if (!updating)
                    {
                        converter.setAlt((double)0);
                        converter.setZone(pointGzone);

                        updatePointCoordsValues(R.id.get_point_ETgzone);
                        updateOkButton();
                    }
                }
            }
        });

        ((EditText)dialog.findViewById(R.id.get_point_ETgns)).addTextChangedListener(new TextWatcher()
        {
            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}

            public void  afterTextChanged(Editable s)
            {
                if (!pointGns.equals(s.toString()))
                {
                    pointGns = readEditText(R.id.get_point_ETgns);
                    if (!updating)
                    {
                        // The hemisphere watcher sets updating around its own work, so watchers
                        // fired by this work skip converter; updatePointCoordsValues also clears
                        // the flag at its end.
                        updating = true;

                        converter.setAlt((double)0);
                        converter.setUtmNS(pointGns);
                        updatePointCoordsValues(R.id.get_point_ETgns);
                        updateOkButton();

                        updating = false;
                    }
                }
            }
        });
    }


    /**
     * Attaches AnimatedLayoutTransition to the main layout and to the data grid, so the visibility
     * changes made by fixStatesOfCoordViews are animated.
     */
    public final void prepareTransitions(){
        Log.d("MobileTopographerGIS","GetPointFragment.prepareTransitions():...");

        ((RelativeLayout) dialog.findViewById(R.id.get_point_RL_main)).setLayoutTransition(
                new AnimatedLayoutTransition(true));

        ((GridLayout) dialog.findViewById(R.id.get_point_GL_data)).setLayoutTransition(
                new AnimatedLayoutTransition(true));
    }


    /**
     * Called after each converter change: OK is enabled exactly when converter.isValid() is true.
     */
    public final void updateOkButton(){
        Log.d("MobileTopographerGIS","GetPointFragment.updateOkButton():...");
        if (dialog != null) {dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(converter.isValid());}
    }

    /**
     * Fill all EditText views with new updated point values data
     * based on passed Id of just edited view.
     *
     * @param LastUpdatedViewId id of the view that was just edited, or 0 to update all views
     */
    public final void updatePointCoordsValues(int LastUpdatedViewId){
        Log.d("MobileTopographerGIS","GetPointFragment.updatePointCoordsValues(fpetw="+converter.toString()+"):...");
        Log.i("MobileTopographerGIS","GetPointFragment.updatePointCoordsValues(): phi="+converter.formatPhi()+" lambda="+converter.formatLambda());
        // updating stays set for the whole refresh, so each setText below, which fires that
        // field's watcher, caches the new text but skips converter. Without it, every write would
        // feed back into converter and start another refresh.
        if (dialog != null) {
            // Lock recursive calls to this method
            updating = true;
            // The view matching LastUpdatedViewId is skipped. 0 matches no resource id, so
            // updateViewContents and the focus handlers refresh every field.
            if (LastUpdatedViewId != R.id.get_point_ETlat){((EditText)dialog.findViewById(R.id.get_point_ETlat)).setText(converter.formatPhi());}
            if (LastUpdatedViewId != R.id.get_point_ETlatdeg){((EditText)dialog.findViewById(R.id.get_point_ETlatdeg)).setText(converter.getPhiDeg());}
            if (LastUpdatedViewId != R.id.get_point_ETlatmin){((EditText)dialog.findViewById(R.id.get_point_ETlatmin)).setText(converter.getPhiMin());}
            if (LastUpdatedViewId != R.id.get_point_ETlatsec){((EditText)dialog.findViewById(R.id.get_point_ETlatsec)).setText(converter.getPhiSec());}

            if (LastUpdatedViewId != R.id.get_point_ETlon){((EditText)dialog.findViewById(R.id.get_point_ETlon)).setText(converter.formatLambda());}
            if (LastUpdatedViewId != R.id.get_point_ETlondeg){((EditText)dialog.findViewById(R.id.get_point_ETlondeg)).setText(converter.getLambdaDeg());}
            if (LastUpdatedViewId != R.id.get_point_ETlonmin){((EditText)dialog.findViewById(R.id.get_point_ETlonmin)).setText(converter.getLambdaMin());}
            if (LastUpdatedViewId != R.id.get_point_ETlonsec){((EditText)dialog.findViewById(R.id.get_point_ETlonsec)).setText(converter.getLambdaSec());}

            // Grid x/y are rewritten even after a geographic edit, which is why their watchers
            // must see updating and leave gxEdited and gyEdited unset.
            if (LastUpdatedViewId != R.id.get_point_ETgx){((EditText)dialog.findViewById(R.id.get_point_ETgx)).setText(converter.formatGx());}
            if (LastUpdatedViewId != R.id.get_point_ETgzone){((EditText)dialog.findViewById(R.id.get_point_ETgzone)).setText(converter.getZoneText()); }
            if (LastUpdatedViewId != R.id.get_point_ETgns){((EditText)dialog.findViewById(R.id.get_point_ETgns)).setText(converter.getUtmNSText());}
            if (LastUpdatedViewId != R.id.get_point_ETgy){((EditText)dialog.findViewById(R.id.get_point_ETgy)).setText(converter.formatGy());}
            updating = false;
        }
    }

    /** Update View content from local parameter fields */
    public final void updateViewContents(){
        Log.d("MobileTopographerGIS","GetPointFragment.updateViewContents():..."+dialog);
        // Last step of onShow: replaces whatever prepareEditTextViews wrote with texts derived
        // from converter, so all fields agree with the point onCreate seeded.
        if (dialog != null) {
            updatePointCoordsValues(0);
        }
    }

    @Override
    public void onDestroyView() {

        Dialog dialog = getDialog();
        // For a retained instance the dismiss message is cleared before the view is destroyed, so
        // tearing down the view does not also dismiss the dialog; otherwise nothing changes.
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // After detach a late button callback reports nothing, instead of reaching a parent that
        // has gone.
        listener = null;
    }

    /**
     * Cached text of each field as last seen. loadLocalVariables, the saved state and the watchers
     * write them, and the watchers compare against them to detect real changes.
     * onSaveInstanceState carries them, including partial or invalid input, across recreation.
     */
    public String pointLat = null, pointLatDeg =null, pointLatMin =null, pointLatSec =null;
    public String pointLon = null, pointLonDeg =null, pointLonMin =null, pointLonSec =null;
    public String pointGx = null, pointGzone =null, pointGns =null, pointGy =null;


    /**
     * True while fields are written programmatically; watchers then cache the text but skip
     * converter. Set by updatePointCoordsValues and by the hemisphere watcher.
     */
    public boolean updating = false;
    /**
     * Set by the grid watchers and cleared by the focus handlers; when either is still set,
     * onPositiveButtonClicked re-reads the grid text.
     */
    public boolean gxEdited = false;
    public boolean gyEdited = false;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves only the cached strings and the mode, not latitude, longitude or converter;
        // onCreate rebuilds converter from pointLat and pointLon. The keys must match those read
        // in onCreate.
        super.onSaveInstanceState(outState);

        outState.putInt("cgs", coordSystem);
        outState.putBoolean("decimal", decimal);

        outState.putString("pointLat", pointLat);
        outState.putString("pointLatdeg", pointLatDeg);
        outState.putString("pointLatmin", pointLatMin);
        outState.putString("pointLatsec", pointLatSec);

        outState.putString("pointLon", pointLon);
        outState.putString("pointLondeg", pointLonDeg);
        outState.putString("pointLonmin", pointLonMin);
        outState.putString("pointLonsec", pointLonSec);

        outState.putString("pointGx", pointGx);
        outState.putString("pointGzone", pointGzone);
        outState.putString("pointGns", pointGns);
        outState.putString("pointGy", pointGy);

        outState.putBoolean("offerStop", offerStop);
        outState.putString("title", title);
        outState.putString("contentDescriptor",contentDescriptor);
    }


    /**
     * Coordinate system (EPSG code) of the displayed coordinates
     */

    public int coordSystem = 4326;

    /**
     * Flag determining coordinate format (decimal | sexagesimal)
     * - true value means decimal degrees format
     */
    public boolean decimal = true;

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        // The layout is set after super.onStart, once the dialog window exists, so the dialog
        // spans the full width with its height fitted to the content.
        if (dialog != null) {dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);}
    }

    @Override
    public void onShow(DialogInterface dialogInterface)
    {
        Log.d("MobileTopographerGIS","GetPointFragment.onShow()...");
        // dialog was just shown. we can modify postive button here
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the fragment's dialog field; the dialogInterface argument is not used.
                onPositiveButtonClicked(dialog);
            }
        });

        // Order matters: buttons and rows are set up first, then the cached texts are written
        // before any watcher exists, then watchers and focus handlers are attached, and only then
        // updateViewContents rewrites every field from converter under updating.
        prepareTransitions();

        prepareGsButton();
        prepareCoordsAndFabClickListeners();
        fixStatesOfCoordViews();

        //finally restore fields to whatever are they supposed to be like
        prepareEditTextViews();

        //now listen to text changes
        prepareTextChangedListeners();
        prepareFocusChangedListeners();

        //update view contents from local parameters attached to fragment
        updateViewContents();
    }

    /**
     * Returns contents of particular view as a string.
     *
     * @param id Id of requested view
     * @return String containing contends of requested view in String format
     */
    public final String readEditText(int id){
        // Reads through the dialog field, so it may be called only once the dialog exists; an
        // empty field gives "", never null.
        return (((EditText)dialog.findViewById(id)).getText().toString());
    }


    @Override
    public void onDestroy() {
        // Only defers to the superclass; listener cleanup happens in onDetach.
        super.onDestroy();
    }

}
