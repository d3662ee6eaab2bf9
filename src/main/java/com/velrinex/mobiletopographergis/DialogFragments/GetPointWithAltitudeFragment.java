/*
 * Shows a dialog where the user enters one point, either as WGS84 latitude, longitude and altitude
 * (decimal or degrees/minutes/seconds) or as grid x, y, z in the configured coordinate system,
 * plus a height. Every field is a view of the single CoordinatePoint in pointConverter: a field's
 * TextWatcher pushes its text into the converter, then updateFields rewrites every other field
 * from it, and the updating flag stops those rewrites from feeding back in. The caller creates it
 * with newInstance. onCreate reads the arguments or saved strings, onCreateDialog builds the
 * AlertDialog and onShow wires the views, so the view helpers assume onShow has run. Results go to
 * PointListener.onPointResult: -2 on Cancel or Back, 0 with NaNs on Stop, and 0 with the
 * converter's values on a valid OK.
 */
package com.velrinex.mobiletopographergis.DialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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

public class GetPointWithAltitudeFragment extends AppCompatDialogFragment implements DialogInterface.OnShowListener {

    /**
     * Starting point in degrees; NaN until onCreate copies it from the arguments, and left NaN
     * when restoring from saved state, because these doubles are never saved.
     */
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    public double altitude = Double.NaN;
    public double height = Double.NaN;
    /**
     * Passed back unchanged as the last argument of every onPointResult call, whatever the result
     * code.
     */
    public String contentDescriptor = "GetPointWithAltitudeFragment";
    public String title;
    /**
     * When true, onCreateDialog adds a neutral Stop button.
     */
    public boolean offerStop;
    /**
     * Result codes used below: -2 for Cancel or Back, and 0 both for Stop (all four values NaN)
     * and for an accepted point (the converter's values).
     */
    public interface PointListener {
        void onPointResult(int result, double phi, double lambda, double alt, double height, String contentDescriptor);
    }
    /**
     * Set in onAttach only when the parent fragment implements PointListener, and cleared in
     * onDetach. While it is null, no result is reported and OK does not dismiss.
     */
    public PointListener listener;

    // 4326: WGS84 geographic coordinates
    public int cgs = 4326;
    /**
     * Replaced in onCreate by the settings from MapUtils.loadSettings. The CGS toggle reads
     * crsCode from it, and updateVisibility reads units and unitsEnz.
     */
    public AppSettings point = new AppSettings();
    /**
     * Built when the instance is created, before the fragment has a context, so it takes the
     * application context. It starts with the default AppSettings and receives the loaded ones
     * through setConfig in onCreate.
     */
    public final CoordinatePoint pointConverter = new CoordinatePoint(MyApplication.getAppContext(), point);

    /**
     * Chooses between the decimal rows and the degree/minute/second rows for latitude and
     * longitude. Tapping either label flips it, and it is saved across recreation.
     */
    public boolean decimal = true;

    /**
     * Null until onCreateDialog runs, which is why the update helpers check it.
     */
    public AlertDialog dialog;
    /**
     * Re-entrancy guard. It is true while a watcher is updating the converter and rewriting other
     * fields, so the watchers those rewrites fire only record their text.
     */
    public boolean updating = false;

    /**
     * Each string mirrors the current text of one EditText. The watchers compare against it to
     * ignore unchanged text, and the strings, not the converter, are what onSaveInstanceState
     * keeps.
     */
    public String pointLat = null;
    public String pointLatdeg = null;
    public String pointLatmin = null;
    public String pointLatsec = null;

    public String pointLon = null;
    public String pointLondeg = null;
    public String pointLonmin = null;
    public String pointLonsec = null;

    public String pointAlt = null;
    public String pointHeight = null;

    /**
     * Grid-side strings: x, zone, north/south text, y and z, as formatted by the converter.
     */
    public String pointGx = null;
    public String pointGzone = null;
    public String pointGns = null;
    public String pointGy = null;

    public String pointGz = null;

    /**
     * Packs every value into the argument bundle so that onCreate can read them. onCreate reads
     * getArguments() without a null check, so instances must come from here.
     */
    public static GetPointWithAltitudeFragment newInstance(double latitude, double longitude, double altitude, double height, boolean offerStop, String title, String contentDescriptor) {
        GetPointWithAltitudeFragment fragment = new GetPointWithAltitudeFragment();
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putDouble("altitude", altitude);
        bundle.putDouble("height", height);
        bundle.putBoolean("offerStop", offerStop);
        bundle.putString("title", title);
        bundle.putString("contentDescriptor", contentDescriptor);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The positive button gets a null listener here so that onShow can install its own. Cancel and
     * Back report -2 with NaN values. Outside touches are disabled, so only the buttons and Back
     * end the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.target);
        builder.setTitle(title);
        builder.setView(R.layout.get_point_withaltitude);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onPointResult(-2, Double.NaN, Double.NaN, Double.NaN, Double.NaN, contentDescriptor);
                }
            }
        });
        // Stop reports result 0, the same code as an accepted point, but with all four values NaN.
        if (offerStop) {
            builder.setNeutralButton(R.string.stop, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPointResult(0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, contentDescriptor);
                    }
                }
            });
        }
        // Kept in the field so that the update helpers and onShow work on this same instance.
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(this);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Fires only on ACTION_UP, so one press of Back reports once, even though both the
                // down and up events reach onKey. Returning false leaves Back to the dialog's
                // default handling.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (listener != null) {
                        listener.onPointResult(-2, Double.NaN, Double.NaN, Double.NaN, Double.NaN, contentDescriptor);
                    }
                }
                return false;
            }
        });
        return dialog;
    }

    /**
     * Labels the coordinate-system button: the WGS84 string and mode 0 for 4326, otherwise the
     * name that MapUtils gives for cgs, with mode 1. Does nothing before the dialog's views exist.
     */
    public final void updateCgsButton() {
        if ((dialog != null) && (dialog.findViewById(R.id.get_pointwa_CGS_button) != null)) {
            if (cgs == 4326) {
                ((CGSButtonView) dialog.findViewById(R.id.get_pointwa_CGS_button)).setText(R.string.cwgs84);
                ((CGSButtonView) dialog.findViewById(R.id.get_pointwa_CGS_button)).setCoordSystem(0, true);
            } else {
                ((CGSButtonView) dialog.findViewById(R.id.get_pointwa_CGS_button)).setText(MapUtils.getCoordinateSystemName(getContext(), cgs));
                ((CGSButtonView) dialog.findViewById(R.id.get_pointwa_CGS_button)).setCoordSystem(1, true);
            }
        }
    }

    /**
     * Shows the latitude, longitude and altitude rows when cgs is 4326, and the grid x, y, z rows
     * otherwise. Within the geographic rows, decimal picks the decimal or the degree/minute/second
     * layout. It also sets the unit labels: altitude and height use point.units, and the grid rows
     * use point.unitsEnz.
     */
    public final void updateVisibility() {
        if (dialog != null) {
            // The labels are clickable only in geographic mode, so the decimal/sexagesimal toggle
            // cannot be used while the grid rows are shown.
            dialog.findViewById(R.id.get_pointwa_TVlat).setClickable(cgs == 4326);
            dialog.findViewById(R.id.get_pointwa_TVlat).setVisibility((cgs == 4326) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.get_pointwa_IV_lat).setVisibility((cgs == 4326) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.get_pointwa_LL_ETlatdec).setVisibility(((cgs == 4326) && decimal) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.get_pointwa_LL_ETlatsex).setVisibility(((cgs == 4326) && !decimal) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.get_pointwa_TVlon).setClickable(cgs == 4326);
            dialog.findViewById(R.id.get_pointwa_TVlon).setVisibility((cgs == 4326) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.get_pointwa_IV_lon).setVisibility((cgs == 4326) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.get_pointwa_LL_ETlondec).setVisibility(((cgs == 4326) && (decimal)) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.get_pointwa_LL_ETlonsex).setVisibility(((cgs == 4326) && (!decimal)) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.get_pointwa_TValt).setVisibility((cgs == 4326) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.get_pointwa_LL_ETalt).setVisibility((cgs == 4326) ? View.VISIBLE : View.GONE);

            dialog.findViewById(R.id.get_pointwa_TVgx).setVisibility((cgs != 4326) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.get_pointwa_LL_ETgx).setVisibility((cgs != 4326) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.get_pointwa_ETgx).setVisibility((cgs != 4326) ? View.VISIBLE : View.GONE);
            // Even in grid mode, the zone field appears only while the converter reports
            // isIncomplete(), and the north/south field only while it reports isAltered().
            dialog.findViewById(R.id.get_pointwa_ETgzone).setVisibility((cgs != 4326) && (pointConverter.isIncomplete()) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.get_pointwa_ETgns).setVisibility((cgs != 4326) && (pointConverter.isAltered()) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.get_pointwa_TVgy).setVisibility((cgs != 4326) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.get_pointwa_LL_ETgy).setVisibility((cgs != 4326) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.get_pointwa_TVgz).setVisibility((cgs != 4326) ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.get_pointwa_LL_ETgz).setVisibility((cgs != 4326) ? View.VISIBLE : View.GONE);

            ((TextView) dialog.findViewById(R.id.get_pointwa_TValtm)).setText(MapUtils.getDistanceUnitName(getContext(), point.units));
            ((TextView) dialog.findViewById(R.id.get_pointwa_TVheightm)).setText(MapUtils.getDistanceUnitName(getContext(), point.units));
            ((TextView) dialog.findViewById(R.id.get_pointwa_TVgxm)).setText(MapUtils.getDistanceUnitName(getContext(), point.unitsEnz));
            ((TextView) dialog.findViewById(R.id.get_pointwa_TVgym)).setText(MapUtils.getDistanceUnitName(getContext(), point.unitsEnz));
            ((TextView) dialog.findViewById(R.id.get_pointwa_TVgzm)).setText(MapUtils.getDistanceUnitName(getContext(), point.unitsEnz));
        }
    }

    /**
     * Null or empty text gives NaN. Text that is not a Java decimal literal, such as "12,5", also
     * gives NaN.
     */
    public final double parseCoordinate(String s) {
        if ((s == null) || s.isEmpty()) {
            return Double.NaN;
        }
        try {
            // Double.valueOf also trims surrounding whitespace and accepts "NaN", "Infinity" and
            // exponent forms such as "1e3", so those pass through as values.
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a parent fragment is used. If the host is an activity, listener stays null unless a
        // caller assigns the public field.
        if (getParentFragment() instanceof PointListener) {
            listener = (PointListener) getParentFragment();
        }
    }

    /**
     * Seeds the converter from the four doubles with an empty name, then fills all fifteen strings
     * from its formatters. In onCreate this runs before setConfig, so the strings use the default
     * AppSettings until refreshAllFields in onShow rewrites the fields from the configured
     * converter.
     */
    public final void loadPoint() {
        pointConverter.setNamedPoint("", latitude, longitude, altitude, height);
        pointLat = pointConverter.formatPhi();
        pointLatdeg = pointConverter.getPhiDeg();
        pointLatmin = pointConverter.getPhiMin();
        pointLatsec = pointConverter.getPhiSec();
        pointLon = pointConverter.formatLambda();
        pointLondeg = pointConverter.getLambdaDeg();
        pointLonmin = pointConverter.getLambdaMin();
        pointLonsec = pointConverter.getLambdaSec();
        pointAlt = pointConverter.formatAlt();
        pointHeight = pointConverter.formatHeight();
        pointGx = pointConverter.formatGx();
        pointGzone = pointConverter.getZoneText();
        pointGns = pointConverter.getUtmNSText();
        pointGy = pointConverter.formatGy();
        pointGz = pointConverter.formatGz();
    }

    /**
     * Checks validity again even though updateOkButton disables OK, because OK is not disabled on
     * show and is only updated after an edit.
     */
    public final void submitPoint(AlertDialog dialog) {
        if (!pointConverter.isValid()) {
            // An out-of-range point shows MapUtils' bounds dialog and leaves this dialog open for
            // correction.
            MapUtils.showOutOfBoundsDialog(getActivity(), pointConverter.getCalculator());
        } else {
            if (listener != null) {
                // dismiss() sits inside the listener check, so with no listener a valid OK reports
                // nothing and the dialog stays open.
                listener.onPointResult(0, pointConverter.getPhi(), pointConverter.getLambda(), pointConverter.getAlt(), pointConverter.getHeight(), contentDescriptor);
                dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, and onCreate is not called again for
        // it then. The savedInstanceState branch below therefore serves recreation after the
        // instance is lost.
        setRetainInstance(true);

        Bundle bundle = savedInstanceState;
        if (savedInstanceState == null) {
            // First creation: take every value from the arguments, keeping the field default for
            // any missing key, then format the strings from them.
            latitude = getArguments().getDouble("latitude", latitude);
            longitude = getArguments().getDouble("longitude", longitude);

            altitude = getArguments().getDouble("altitude", altitude);

            height = getArguments().getDouble("height", height);
            offerStop = getArguments().getBoolean("offerStop", offerStop);
            title = getArguments().getString("title", title);
            contentDescriptor = getArguments().getString("contentDescriptor", contentDescriptor);
            loadPoint();
        } else {
            // Restore path: cgs, decimal and the typed strings come back. The latitude, longitude,
            // altitude and height doubles stay NaN, because they are never saved.
            cgs = bundle.getInt("cgs", cgs);
            decimal = bundle.getBoolean("decimal", decimal);
            pointLat = bundle.getString("pointLat", pointLat);
            pointLatdeg = bundle.getString("pointLatdeg", pointLatdeg);
            pointLatmin = bundle.getString("pointLatmin", pointLatmin);
            pointLatsec = bundle.getString("pointLatsec", pointLatsec);
            pointLon = bundle.getString("pointLon", pointLon);
            pointLondeg = bundle.getString("pointLondeg", pointLondeg);
            pointLonmin = bundle.getString("pointLonmin", pointLonmin);
            pointLonsec = bundle.getString("pointLonsec", pointLonsec);
            pointAlt = bundle.getString("pointAlt", pointAlt);
            pointHeight = bundle.getString("pointHeight", pointHeight);
            pointGx = bundle.getString("pointGx", pointGx);
            pointGzone = bundle.getString("pointGzone", pointGzone);
            pointGns = bundle.getString("pointGns", pointGns);
            pointGy = bundle.getString("pointGy", pointGy);
            pointGz = bundle.getString("pointGz", pointGz);
            // offerStop, title and contentDescriptor come from the saved state here, not from the
            // arguments.
            offerStop = bundle.getBoolean("offerStop", offerStop);
            title = bundle.getString("title", title);
            contentDescriptor = bundle.getString("contentDescriptor", contentDescriptor);
        }

        // Fall back to the default title
        if (title == null) {
            // getText needs an attached fragment, which holds here because onAttach runs before
            // onCreate.
            title = getText(R.string.enterpoint).toString();
        }

        // Must precede the seeding below, so that the converter is configured before its point is
        // set.
        point = MapUtils.loadSettings(getContext());
        pointConverter.setConfig(point);
        // On first creation the converter is seeded from the exact doubles. On recreation it is
        // rebuilt only from the decimal latitude, longitude, altitude and height strings. The
        // deg/min/sec and grid strings are not parsed here. A null or empty string gives NaN.
        if (savedInstanceState == null) {
            pointConverter.setNamedPoint("", latitude, longitude, altitude, height);
        } else {
            pointConverter.setNamedPoint("",
                    parseCoordinate(pointLat),
                    parseCoordinate(pointLon),
                    parseCoordinate(pointAlt),
                    parseCoordinate(pointHeight));
        }

    }

    public final void setupToggleListeners() {
        // The local name hides the PointListener field inside this method. One click listener
        // serves both labels.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: with decimal true, a tap makes it false, so updateVisibility hides
                // LL_ETlatdec and LL_ETlondec and shows LL_ETlatsex and LL_ETlonsex. Their values
                // were already kept in step by updateFields.
                decimal = !decimal;
                updateVisibility();
            }
        };
        dialog.findViewById(R.id.get_pointwa_TVlat).setOnClickListener(listener);
        dialog.findViewById(R.id.get_pointwa_TVlon).setOnClickListener(listener);
    }

    public final void populateFields() {
        // A null string leaves whatever text the layout gave the field. These setText calls run
        // before setupTextListeners, so they fire no watcher.
        if (pointLat != null) {
            ((EditText) dialog.findViewById(R.id.get_pointwa_ETlat)).setText(pointLat);
        }
        if (pointLatdeg != null) {
            ((EditText) dialog.findViewById(R.id.get_pointwa_ETlatdeg)).setText(pointLatdeg);
        }
        if (pointLatmin != null) {
            ((EditText) dialog.findViewById(R.id.get_pointwa_ETlatmin)).setText(pointLatmin);
        }
        if (pointLatsec != null) {
            ((EditText) dialog.findViewById(R.id.get_pointwa_ETlatsec)).setText(pointLatsec);
        }
        if (pointLon != null) {
            ((EditText) dialog.findViewById(R.id.get_pointwa_ETlon)).setText(pointLon);
        }
        if (pointLondeg != null) {
            ((EditText) dialog.findViewById(R.id.get_pointwa_ETlondeg)).setText(pointLondeg);
        }
        if (pointLonmin != null) {
            ((EditText) dialog.findViewById(R.id.get_pointwa_ETlonmin)).setText(pointLonmin);
        }
        if (pointLonsec != null) {
            ((EditText) dialog.findViewById(R.id.get_pointwa_ETlonsec)).setText(pointLonsec);
        }
        if (pointAlt != null) {
            ((EditText) dialog.findViewById(R.id.get_pointwa_ETalt)).setText(pointAlt);
        }
        if (pointHeight != null) {
            ((EditText) dialog.findViewById(R.id.get_pointwa_ETheight)).setText(pointHeight);
        }
        if (pointGx != null) {
            ((EditText) dialog.findViewById(R.id.get_pointwa_ETgx)).setText(pointGx);
        }
        if (pointGzone != null) {
            ((EditText) dialog.findViewById(R.id.get_pointwa_ETgzone)).setText(pointGzone);
        }
        if (pointGns != null) {
            ((EditText) dialog.findViewById(R.id.get_pointwa_ETgns)).setText(pointGns);
        }
        if (pointGy != null) {
            ((EditText) dialog.findViewById(R.id.get_pointwa_ETgy)).setText(pointGy);
        }
        if (pointGz != null) {
            ((EditText) dialog.findViewById(R.id.get_pointwa_ETgz)).setText(pointGz);
        }
    }

    /**
     * Labels the button and sets visibility for the current cgs before wiring the toggle.
     */
    public final void setupCgsListener() {
        updateCgsButton();
        updateVisibility();
        dialog.findViewById(R.id.get_pointwa_CGS_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between 4326 and point.crsCode. If crsCode is itself 4326, the button
                // stays on geographic mode. The field strings are not changed here, because
                // updateFields keeps both sets current.
                cgs = (cgs == 4326) ? point.crsCode : 4326;
                updateCgsButton();
                updateVisibility();
            }
        });
    }

    public final void setupTextListeners() {
        ((EditText) dialog.findViewById(R.id.get_pointwa_ETlat)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Text equal to the stored string is ignored, so re-setting an identical value
                // does nothing. The new text is always stored, even during a nested update, so the
                // saved strings stay equal to the fields.
                if (!pointLat.equals(s.toString())) {
                    pointLat = readFieldText(R.id.get_pointwa_ETlat);
                    if (!updating) {
                        // Set before updateFields, because each setText there fires the target
                        // field's watcher synchronously. Those watchers see updating and only
                        // store their text. Example: typing "45.5" in ETlat calls setPhi("45.5"),
                        // then the degree, grid and other fields are rewritten without reaching
                        // the converter again.
                        updating = true;
                        pointConverter.setPhi(pointLat);
                        updateFields(R.id.get_pointwa_ETlat);
                        updateOkButton();
                        updating = false;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ((EditText) dialog.findViewById(R.id.get_pointwa_ETlatdeg)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!pointLatdeg.equals(s.toString())) {
                    pointLatdeg = readFieldText(R.id.get_pointwa_ETlatdeg);
                    if (!updating) {
                        updating = true;
                        pointConverter.setPhiDeg(pointLatdeg);
                        updateFields(R.id.get_pointwa_ETlatdeg);
                        updateOkButton();
                        updating = false;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ((EditText) dialog.findViewById(R.id.get_pointwa_ETlatmin)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!pointLatmin.equals(s.toString())) {
                    pointLatmin = readFieldText(R.id.get_pointwa_ETlatmin);
                    if (!updating) {
                        updating = true;
                        pointConverter.setPhiMin(pointLatmin);
                        updateFields(R.id.get_pointwa_ETlatmin);
                        updateOkButton();
                        updating = false;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ((EditText) dialog.findViewById(R.id.get_pointwa_ETlatsec)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!pointLatsec.equals(s.toString())) {
                    pointLatsec = readFieldText(R.id.get_pointwa_ETlatsec);
                    if (!updating) {
                        updating = true;
                        pointConverter.setPhiSec(pointLatsec);
                        updateFields(R.id.get_pointwa_ETlatsec);
                        updateOkButton();
                        updating = false;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ((EditText) dialog.findViewById(R.id.get_pointwa_ETlon)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!pointLon.equals(s.toString())) {
                    pointLon = readFieldText(R.id.get_pointwa_ETlon);
                    if (!updating) {
                        updating = true;
                        pointConverter.setLambda(pointLon);
                        updateFields(R.id.get_pointwa_ETlon);
                        updateOkButton();
                        updating = false;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ((EditText) dialog.findViewById(R.id.get_pointwa_ETlondeg)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!pointLondeg.equals(s.toString())) {
                    pointLondeg = readFieldText(R.id.get_pointwa_ETlondeg);
                    if (!updating) {
                        updating = true;
                        pointConverter.setLambdaDeg(pointLondeg);
                        updateFields(R.id.get_pointwa_ETlondeg);
                        updateOkButton();
                        updating = false;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ((EditText) dialog.findViewById(R.id.get_pointwa_ETlonmin)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!pointLonmin.equals(s.toString())) {
                    pointLonmin = readFieldText(R.id.get_pointwa_ETlonmin);
                    if (!updating) {
                        updating = true;
                        pointConverter.setLambdaMin(pointLonmin);
                        updateFields(R.id.get_pointwa_ETlonmin);
                        updateOkButton();
                        updating = false;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ((EditText) dialog.findViewById(R.id.get_pointwa_ETlonsec)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!pointLonsec.equals(s.toString())) {
                    pointLonsec = readFieldText(R.id.get_pointwa_ETlonsec);
                    if (!updating) {
                        updating = true;
                        pointConverter.setLambdaSec(pointLonsec);
                        updateFields(R.id.get_pointwa_ETlonsec);
                        updateOkButton();
                        updating = false;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ((EditText) dialog.findViewById(R.id.get_pointwa_ETalt)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!pointAlt.equals(s.toString())) {
                    pointAlt = readFieldText(R.id.get_pointwa_ETalt);
                    if (!updating) {
                        updating = true;
                        pointConverter.setAlt(pointAlt);
                        updateFields(R.id.get_pointwa_ETalt);
                        updateOkButton();
                        updating = false;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ((EditText) dialog.findViewById(R.id.get_pointwa_ETheight)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!pointHeight.equals(s.toString())) {
                    pointHeight = readFieldText(R.id.get_pointwa_ETheight);
                    if (!updating) {
                        updating = true;
                        pointConverter.setHeight(pointHeight);
                        updateFields(R.id.get_pointwa_ETheight);
                        updateOkButton();
                        updating = false;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ((EditText) dialog.findViewById(R.id.get_pointwa_ETgx)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!pointGx.equals(s.toString())) {
                    pointGx = readFieldText(R.id.get_pointwa_ETgx);
                    if (!updating) {
                        updating = true;
                        pointConverter.setGx(pointGx);
                        updateFields(R.id.get_pointwa_ETgx);
                        updateOkButton();
                        updating = false;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ((EditText) dialog.findViewById(R.id.get_pointwa_ETgy)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!pointGy.equals(s.toString())) {
                    pointGy = readFieldText(R.id.get_pointwa_ETgy);
                    if (!updating) {
                        updating = true;
                        pointConverter.setGy(pointGy);
                        updateFields(R.id.get_pointwa_ETgy);
                        updateOkButton();
                        updating = false;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ((EditText) dialog.findViewById(R.id.get_pointwa_ETgz)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!pointGz.equals(s.toString())) {
                    pointGz = readFieldText(R.id.get_pointwa_ETgz);
                    if (!updating) {
                        updating = true;
                        pointConverter.setGz(pointGz);
                        updateFields(R.id.get_pointwa_ETgz);
                        updateOkButton();
                        updating = false;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ((EditText) dialog.findViewById(R.id.get_pointwa_ETgzone)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!pointGzone.equals(s.toString())) {
                    pointGzone = readFieldText(R.id.get_pointwa_ETgzone);
                    if (!updating) {
                        updating = true;
                        pointConverter.setZone(pointGzone);
                        updateFields(R.id.get_pointwa_ETgzone);
                        updateOkButton();
                        updating = false;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ((EditText) dialog.findViewById(R.id.get_pointwa_ETgns)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!pointGns.equals(s.toString())) {
                    pointGns = readFieldText(R.id.get_pointwa_ETgns);
                    if (!updating) {
                        updating = true;
                        pointConverter.setUtmNS(pointGns);
                        updateFields(R.id.get_pointwa_ETgns);
                        updateOkButton();
                        updating = false;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Reads the view and not the Editable passed to the watcher. Both hold the same text, because
     * only that view's own watcher calls this.
     */
    public final String readFieldText(int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Installs AnimatedLayoutTransition on the main layout and the data grid. onShow calls this
     * before the first visibility change.
     */
    public final void setupLayoutTransitions() {
        ((RelativeLayout) dialog.findViewById(R.id.get_pointwa_RL_main)).setLayoutTransition(new AnimatedLayoutTransition(true));
        ((GridLayout) dialog.findViewById(R.id.get_pointwa_GL_data)).setLayoutTransition(new AnimatedLayoutTransition(true));
    }

    public final void updateOkButton() {
        if (dialog != null) {
            // Enables OK exactly when the converter holds a valid point. It is called after every
            // user edit.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(pointConverter.isValid());
        }
    }

    /**
     * Rewrites all fifteen fields from the converter except the one whose id equals exclude.
     * Skipping the field being typed in keeps the user's partial text, such as "45.", from being
     * replaced by a formatted value.
     */
    public final void updateFields(int exclude) {
        if (dialog != null) {
            if (exclude != R.id.get_pointwa_ETlat) {
                ((EditText) dialog.findViewById(R.id.get_pointwa_ETlat)).setText(pointConverter.formatPhi());
            }
            if (exclude != R.id.get_pointwa_ETlatdeg) {
                ((EditText) dialog.findViewById(R.id.get_pointwa_ETlatdeg)).setText(pointConverter.getPhiDeg());
            }
            if (exclude != R.id.get_pointwa_ETlatmin) {
                ((EditText) dialog.findViewById(R.id.get_pointwa_ETlatmin)).setText(pointConverter.getPhiMin());
            }
            if (exclude != R.id.get_pointwa_ETlatsec) {
                ((EditText) dialog.findViewById(R.id.get_pointwa_ETlatsec)).setText(pointConverter.getPhiSec());
            }
            if (exclude != R.id.get_pointwa_ETlon) {
                ((EditText) dialog.findViewById(R.id.get_pointwa_ETlon)).setText(pointConverter.formatLambda());
            }
            if (exclude != R.id.get_pointwa_ETlondeg) {
                ((EditText) dialog.findViewById(R.id.get_pointwa_ETlondeg)).setText(pointConverter.getLambdaDeg());
            }
            if (exclude != R.id.get_pointwa_ETlonmin) {
                ((EditText) dialog.findViewById(R.id.get_pointwa_ETlonmin)).setText(pointConverter.getLambdaMin());
            }
            if (exclude != R.id.get_pointwa_ETlonsec) {
                ((EditText) dialog.findViewById(R.id.get_pointwa_ETlonsec)).setText(pointConverter.getLambdaSec());
            }
            if (exclude != R.id.get_pointwa_ETalt) {
                ((EditText) dialog.findViewById(R.id.get_pointwa_ETalt)).setText(pointConverter.formatAlt());
            }
            if (exclude != R.id.get_pointwa_ETheight) {
                ((EditText) dialog.findViewById(R.id.get_pointwa_ETheight)).setText(pointConverter.formatHeight());
            }

            if (exclude != R.id.get_pointwa_ETgx) {
                ((EditText) dialog.findViewById(R.id.get_pointwa_ETgx)).setText(pointConverter.formatGx());
            }
            if (exclude != R.id.get_pointwa_ETgzone) {
                ((EditText) dialog.findViewById(R.id.get_pointwa_ETgzone)).setText(pointConverter.getZoneText());
            }
            if (exclude != R.id.get_pointwa_ETgns) {
                ((EditText) dialog.findViewById(R.id.get_pointwa_ETgns)).setText(pointConverter.getUtmNSText());
            }
            if (exclude != R.id.get_pointwa_ETgy) {
                ((EditText) dialog.findViewById(R.id.get_pointwa_ETgy)).setText(pointConverter.formatGy());
            }
            if (exclude != R.id.get_pointwa_ETgz) {
                ((EditText) dialog.findViewById(R.id.get_pointwa_ETgz)).setText(pointConverter.formatGz());
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Clear the dismiss message of a retained dialog
        Dialog dialog = getDialog();
        // A retained DialogFragment would otherwise be dismissed and removed when its view is torn
        // down on a configuration change. Clearing the message keeps it.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public final void refreshAllFields() {
        if (dialog != null) {
            // Resource ids are never 0, so passing 0 excludes nothing and all fifteen fields are
            // rewritten.
            updateFields(0);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Prevents callbacks to a parent that is going away. A re-attach sets the listener again
        // in onAttach.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The converter itself is not saved. On restore, onCreate rebuilds it from pointLat,
        // pointLon, pointAlt and pointHeight only.
        outState.putInt("cgs", cgs);
        outState.putBoolean("decimal", decimal);
        // These hold exactly what the fields showed, including partial or invalid text, and are
        // put back into the fields by populateFields.
        outState.putString("pointLat", pointLat);
        outState.putString("pointLatdeg", pointLatdeg);
        outState.putString("pointLatmin", pointLatmin);
        outState.putString("pointLatsec", pointLatsec);
        outState.putString("pointLon", pointLon);
        outState.putString("pointLondeg", pointLondeg);
        outState.putString("pointLonmin", pointLonmin);
        outState.putString("pointLonsec", pointLonsec);
        outState.putString("pointAlt", pointAlt);
        outState.putString("pointHeight", pointHeight);
        outState.putString("pointGx", pointGx);
        outState.putString("pointGzone", pointGzone);
        outState.putString("pointGns", pointGns);
        outState.putString("pointGy", pointGy);
        outState.putString("pointGz", pointGz);
        outState.putBoolean("offerStop", offerStop);
        outState.putString("title", title);
        outState.putString("contentDescriptor", contentDescriptor);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Widens the dialog window to the full width and lets its height wrap the content.
            // This is done in onStart, when the dialog and its window exist.
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Wires the views once the dialog is shown, in a fixed order. populateFields runs before the
     * watchers are added, so filling the fields is silent. refreshAllFields runs after, so
     * rewritten text that differs from a stored string goes through that field's watcher with
     * updating false, feeding the converter and triggering a nested update.
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Replacing the button's click listener stops AlertDialog's automatic dismiss, so
        // submitPoint decides whether the dialog closes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPoint(dialog);
            }
        });
        setupLayoutTransitions();
        setupCgsListener();
        setupToggleListeners();
        // Runs again because setupToggleListeners' setOnClickListener made the labels clickable.
        // This call sets clickable back to cgs == 4326.
        updateVisibility();
        populateFields();
        setupTextListeners();
        refreshAllFields();
    }

    @Override
    public void onDestroy() {
        // Nothing beyond the base teardown. For this retained instance it does not run across
        // configuration changes.
        super.onDestroy();
    }
}
