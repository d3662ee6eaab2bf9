package com.velrinex.mobiletopographergis.NavigationFragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;
import androidx.preference.ListPreference;
import androidx.preference.ListPreferenceDialogFragmentCompat;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.velrinex.mobiletopographergis.DialogFragments.GetPointFragment;
import com.velrinex.mobiletopographergis.R;
import com.velrinex.mobiletopographergis.Various.BoundsPreference;
import com.velrinex.mobiletopographergis.Various.SeekBarPreference;
import com.velrinex.mobiletopographergis.Various.UriPreference;
import com.velrinex.mobiletopographergis.Various.UrlPreference;
import com.velrinex.mobiletopographergis.Various.UrlPreferenceDialogFragment;

import java.util.Locale;

import unnamed.AppSettings;
import unnamed.MapUtils;

/**
 * Preferences screen that keeps summaries and dependent controls in step with stored values, and
 * opens the corner picker for the image bounds.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        BoundsPreference.BoundsListener,
        GetPointFragment.PointListener {

    public PreferenceCategory mapCategory;
    public PreferenceCategory unitsCategory;
    public PreferenceCategory geodeticCategory;
    public PreferenceCategory measuringCategory;
    public PreferenceCategory terrainCategory;
    public ListPreference mapBackground;
    public EditTextPreference ul_lat;
    public EditTextPreference ul_lon;
    public EditTextPreference br_lat;
    public EditTextPreference br_lon;
    public UriPreference filenamePicker;
    public UrlPreference wmsServer;
    public SwitchPreference imageOverlay;
    public SwitchPreference wmsOverlay;
    public SeekBarPreference imageTransparency;
    public BoundsPreference imageBounds;
    public SeekBarPreference wmsTransparency;
    public ListPreference units;
    public ListPreference unitsENZ;
    public ListPreference tempUnits;
    public ListPreference gsSetting;
    public EditTextPreference elevation;
    public ListPreference usZone;
    public ListPreference caZone;
    public SeekBarPreference maxDop;
    public SeekBarPreference maxAcc;
    public SwitchPreference measuringDetails;
    public SeekBarPreference accuracyThreshold;

    public AppSettings projectionHelper;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        y3(R.xml.preferences);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super.onCreate runs onCreatePreferences, so the lookups below must come after it. Each
        // key must exist in the preferences XML with the cast type, or the next call fails.
        super.onCreate(savedInstanceState);

        mapCategory = (PreferenceCategory) findPreference("cat_map");
        unitsCategory = (PreferenceCategory) findPreference("cat_units");
        geodeticCategory = (PreferenceCategory) findPreference("cat_geodetic");
        measuringCategory = (PreferenceCategory) findPreference("cat_measuring");
        terrainCategory = (PreferenceCategory) findPreference("cat_terrain");

        mapBackground = (ListPreference) mapCategory.findPreference("mapBackground");

        imageOverlay = (SwitchPreference) mapCategory.findPreference("imageOverlay");
        filenamePicker = (UriPreference) mapCategory.findPreference("imageUri");
        imageBounds = (BoundsPreference) mapCategory.findPreference("imageBounds");

        // Each corner field gets x0(false), and imageBounds is seeded with its current text before
        // the first summary pass.
        ul_lat = (EditTextPreference) mapCategory.findPreference("ul_lat");
        ul_lat.x0(false);
        imageBounds.setUpperLeftLat(ul_lat.R0());
        ul_lon = (EditTextPreference) mapCategory.findPreference("ul_lon");
        ul_lon.x0(false);
        imageBounds.setUpperLeftLon(ul_lon.R0());
        br_lat = (EditTextPreference) mapCategory.findPreference("br_lat");
        br_lat.x0(false);
        imageBounds.setBottomRightLat(br_lat.R0());
        br_lon = (EditTextPreference) mapCategory.findPreference("br_lon");
        br_lon.x0(false);
        imageBounds.setBottomRightLon(br_lon.R0());
        imageTransparency = (SeekBarPreference) mapCategory.findPreference("imageTransparency");

        // The overlay switch, bounds and transparency all follow filenamePicker.hasValidUri().
        // Without a valid URI the switch also gets E0(false).
        if (filenamePicker.hasValidUri()) {
            imageOverlay.k0(true);
            imageBounds.k0(true);
            imageTransparency.k0(true);
        } else {
            imageOverlay.k0(false);
            imageOverlay.E0(false);
            imageBounds.k0(false);
            imageTransparency.k0(false);
        }

        wmsOverlay = (SwitchPreference) mapCategory.findPreference("wmsOverlay");
        wmsServer = (UrlPreference) mapCategory.findPreference("wmsServer");
        wmsTransparency = (SeekBarPreference) mapCategory.findPreference("wmsTransparency");

        // Same rule for the WMS controls, keyed on wmsServer.isValidUrl().
        if (wmsServer.isValidUrl()) {
            wmsOverlay.k0(true);
            wmsTransparency.k0(true);
        } else {
            wmsOverlay.k0(false);
            wmsOverlay.E0(false);
            wmsTransparency.k0(false);
        }

        units = (ListPreference) unitsCategory.findPreference("units");
        unitsENZ = (ListPreference) unitsCategory.findPreference("unitsENZ");
        tempUnits = (ListPreference) unitsCategory.findPreference("tempUnits");

        gsSetting = (ListPreference) geodeticCategory.findPreference("gs_setting");
        usZone = (ListPreference) geodeticCategory.findPreference("us_zone");
        // Of the two zone lists, only the one matching gs_setting gets true. Any other value gives
        // both false.
        usZone.x0(gsSetting.U0().equals("26929"));
        caZone = (ListPreference) geodeticCategory.findPreference("ca_zone");
        caZone.x0(gsSetting.U0().equals("3154"));

        elevation = (EditTextPreference) measuringCategory.findPreference("elevation");
        maxDop = (SeekBarPreference) measuringCategory.findPreference("maxdop");
        maxAcc = (SeekBarPreference) measuringCategory.findPreference("maxacc");
        measuringDetails = (SwitchPreference) measuringCategory.findPreference("measuringdetails");
        accuracyThreshold = (SeekBarPreference) measuringCategory.findPreference("accthresh");

        imageBounds.setListener(this);

        updateSummaries();
    }


    /**
     * Rebuilds every summary from current values. It runs on create, on resume and after a corner
     * is picked.
     */
    public final void updateSummaries() {

        projectionHelper = MapUtils.loadSettings(N0());

        // An empty value shows the default text. Otherwise the unit name is appended with no
        // space, so "120" becomes "120" followed by that name. The units value must parse as an
        // int, or parseInt throws NumberFormatException.
        elevation.t0(elevation.R0().isEmpty() ? j1().getText(R.string.defaultelevationsummary) : elevation.R0() +
                MapUtils.getDistanceUnitName(N0(), Integer.parseInt(units.U0())));

        mapBackground.t0(j1().getText(R.string.preferences_summary_mapbackground) + " " + mapBackground.S0());
        filenamePicker.t0(filenamePicker.getFileName().isEmpty()?j1().getText(R.string.preferences_summary_mapfilename):filenamePicker.getFileName());
        imageBounds.setUpperLeftLat(ul_lat.R0());
        imageBounds.setUpperLeftLon(ul_lon.R0());
        imageBounds.setBottomRightLat(br_lat.R0());
        imageBounds.setBottomRightLon(br_lon.R0());
        imageOverlay.k0(filenamePicker.hasValidUri());
        wmsServer.t0(wmsServer.R0().isEmpty()?j1().getText(R.string.preferences_summary_wmsserver):wmsServer.R0());
        wmsOverlay.k0(wmsServer.isValidUrl());

        units.t0(units.S0());
        unitsENZ.t0(unitsENZ.S0());
        tempUnits.t0(tempUnits.S0());
        gsSetting.t0(gsSetting.S0());
        usZone.t0(usZone.S0());
        caZone.t0(caZone.S0());

        // Mirrors the zone rule in onCreate. The zone that does not apply shows its placeholder
        // text instead of an entry.
        if (gsSetting.U0().equals("26929")) {
            caZone.x0(false);
            caZone.t0(j1().getText(R.string.dca));
            usZone.t0(usZone.S0());
            usZone.x0(true);
        }
        else if (gsSetting.U0().equals("3154")) {
            usZone.x0(false);
            usZone.t0(j1().getText(R.string.dus));
            caZone.t0(caZone.S0());
            caZone.x0(true);
        } else {
            usZone.x0(false);
            usZone.t0(j1().getText(R.string.dus));
            caZone.x0(false);
            caZone.t0(j1().getText(R.string.dca));
        }

        maxAcc.setUnit(MapUtils.getDistanceUnitName(N0(), Integer.parseInt(units.U0())));
        accuracyThreshold.setUnit(MapUtils.getDistanceUnitName(N0(), Integer.parseInt(units.U0())));
    }

    @Override
    public Fragment getCallbackFragment() {
        return null;
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        getCallbackFragment();
        G0();

        // check if dialog is already showing
        if (V0().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") != null)
            return;

        final PreferenceDialogFragmentCompat f;
        if (preference instanceof EditTextPreference) {
            f = EditTextPreferenceDialogFragmentCompat.newInstance(preference.o());
        } else if (preference instanceof ListPreference) {
            f = ListPreferenceDialogFragmentCompat.newInstance(preference.o());
        } else if (preference instanceof MultiSelectListPreference) {
            f = MultiSelectListPreferenceDialogFragmentCompat.newInstance(preference.o());
        } else if (preference instanceof UrlPreference) {
            f = UrlPreferenceDialogFragment.newInstance(preference.o());
        } else {
            // Only the four types above are handled here. Any other preference that reaches this
            // method throws.
            throw new IllegalArgumentException("Tried to display dialog for unknown " +
                    "preference type. Did you forget to override onDisplayPreferenceDialog()?");
        }

        // The target lets the dialog report its result back to this fragment.
        f.setTargetFragment(this, 0);
        f.O3(V0(), "android.support.v7.preference.PreferenceFragment.DIALOG");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the listener set in onCreate so imageBounds keeps no reference to this fragment's
        // view.
        if (imageBounds != null)
            imageBounds.clearListener();
    }

    @Override
    public void onUpperLeftClick() {
        Log.d("MobileTopographerGIS", "SettingsFragment.onFileNamePreferenceULButtonPressed()");

        // An empty corner is passed as NaN. A non-numeric corner makes Double.valueOf throw
        // NumberFormatException.
        GetPointFragment gpf = GetPointFragment.newInstance(
                ul_lat.R0().isEmpty() ? Double.NaN : Double.valueOf(ul_lat.R0()),
                ul_lon.R0().isEmpty() ? Double.NaN : Double.valueOf(ul_lon.R0()),
                false,
                q1(R.string.upperleftcorner),
                "SettingsFragment.UpperLeftCorner.GetPointFragment");

        // Its result comes back through onPointSelected, and the tag tells the two corners apart.
        gpf.O3(M0(), "GetPointFragment");
    }

    @Override
    public void onBottomRightClick() {
        Log.d("MobileTopographerGIS", "SettingsFragment.onFileNamePreferenceBRButtonPressed()");

        GetPointFragment gpf = GetPointFragment.newInstance(
                br_lat.R0().isEmpty() ? Double.NaN : Double.valueOf(br_lat.R0()),
                br_lon.R0().isEmpty() ? Double.NaN : Double.valueOf(br_lon.R0()),
                false,
                q1(R.string.upperleftcorner),
                "SettingsFragment.BottomRightCorner.GetPointFragment");

        gpf.O3(M0(), "GetPointFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is registered only while resumed.
        PreferenceManager.getDefaultSharedPreferences(N0()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(N0()).registerOnSharedPreferenceChangeListener(this);
        // Changes made while paused raised no callback, so the summaries are rebuilt here.
        updateSummaries();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Keys with no case skip straight to the unit-dependent refresh at the end, which runs for
        // every key.
        switch (key) {
            case "mapBackground":
                if (mapBackground != null) {
                    mapBackground.t0(j1().getText(R.string.preferences_summary_mapbackground) + " " + mapBackground.S0());
                }
                break;
            // With no break, an image URI change also runs the overlay checks of the corner cases
            // below.
            case "imageUri":
                if (filenamePicker != null) {
                    filenamePicker.t0(filenamePicker.getFileName().isEmpty()?j1().getText(R.string.preferences_summary_mapfilename):filenamePicker.getFileName());
                    filenamePicker.refresh();
                }
            case "ul_lonPref":
            case "ul_latPref":
            case "br_lonPref":
            case "br_latPref":
                if (imageOverlay != null) {
                    if (filenamePicker.hasValidUri()) {
                        imageOverlay.k0(true);

                        if (imageBounds != null)
                            imageBounds.k0(true);
                        if (imageTransparency != null)
                            imageTransparency.k0(true);
                    } else {
                        imageOverlay.k0(false);
                        imageOverlay.E0(false);

                        if (imageBounds != null)
                            imageBounds.k0(false);
                        if (imageTransparency != null)
                            imageTransparency.k0(false);
                    }
                }
                break;
            case "wmsServer":
                if (wmsServer != null) {
                    wmsServer.t0(wmsServer.R0().isEmpty()?j1().getText(R.string.preferences_summary_wmsserver):wmsServer.R0());
                    wmsServer.refresh();
                    if (wmsServer.isValidUrl()) {
                        if (wmsOverlay != null)
                            wmsOverlay.k0(true);

                        if (wmsTransparency != null)
                            wmsTransparency.k0(true);
                    } else {
                        if (wmsOverlay != null) {
                            wmsOverlay.k0(false);
                            wmsOverlay.E0(false);
                        }

                        if (wmsTransparency != null)
                            wmsTransparency.k0(false);
                    }
                }
                break;
            case "units":
                if (units != null)
                    units.t0(units.S0());
                break;
            case "unitsENZ":
                if (unitsENZ != null)
                    unitsENZ.t0(unitsENZ.S0());
                break;
            case "tempUnits":
                if (tempUnits != null) {
                    tempUnits.t0(tempUnits.S0());
                }
                break;
            case "gs_setting":
                if (gsSetting != null && caZone != null && usZone != null) {
                    gsSetting.t0(gsSetting.S0());

                    // Unlike updateSummaries, a real change of gs_setting also passes "0" through
                    // W0 to each zone list that does not match the new value.
                    if (gsSetting.U0().equals("26929")) {
                        caZone.x0(false);
                        caZone.W0("0");
                        caZone.t0(j1().getText(R.string.dca));
                        usZone.t0(usZone.S0());
                        usZone.x0(true);
                    } else if (gsSetting.U0().equals("3154")) {
                        usZone.x0(false);
                        usZone.W0("0");
                        usZone.t0(j1().getText(R.string.dus));
                        caZone.t0(caZone.S0());
                        caZone.x0(true);
                    } else {
                        usZone.x0(false);
                        usZone.W0("0");
                        usZone.t0(j1().getText(R.string.dus));
                        caZone.x0(false);
                        caZone.W0("0");
                        caZone.t0(j1().getText(R.string.dca));
                    }
                }
                break;
            case "us_zone":
                if (usZone != null)
                    usZone.t0(usZone.S0());
                break;
            case "ca_zone":
                if (caZone != null)
                    caZone.t0(caZone.S0());
                break;
        }

        // Unit labels are redone on every change, so a change to "units" reaches the elevation,
        // max accuracy and threshold labels.
        if (elevation != null)
            elevation.t0(elevation.R0().isEmpty() ? j1().getText(R.string.defaultelevationsummary) : elevation.R0() +
                    MapUtils.getDistanceUnitName(N0(), Integer.parseInt(units.U0())));
        if (maxAcc != null) {
            maxAcc.setUnit(MapUtils.getDistanceUnitName(N0(), Integer.parseInt(units.U0())));
        }
        if (accuracyThreshold != null)
            accuracyThreshold.setUnit(MapUtils.getDistanceUnitName(N0(), Integer.parseInt(units.U0())));
    }

    @Override
    public void onPointSelected(int result, double lat, double lon, String tag) {
        // Only result 0 writes the corners. Any other result leaves the stored values unchanged.
        if (result == 0) {
            // Any tag other than the upper-left one writes the bottom-right corner.
            if (tag.equals("SettingsFragment.UpperLeftCorner.GetPointFragment")) {
                // Locale.US keeps a dot as the decimal separator, so Double.valueOf can read the
                // value back on any device locale. Eight decimals turn 37.9715432123 into
                // "37.97154321".
                ul_lat.S0(String.format(Locale.US,"%.8f", lat));
                ul_lon.S0(String.format(Locale.US,"%.8f", lon));
            } else {
                br_lat.S0(String.format(Locale.US,"%.8f", lat));
                br_lon.S0(String.format(Locale.US,"%.8f", lon));
            }

            updateSummaries();
        }
    }
}
