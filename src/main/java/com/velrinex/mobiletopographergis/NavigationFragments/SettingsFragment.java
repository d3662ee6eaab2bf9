/*
 * Builds the settings screen from R.xml.preferences, caches typed references to its preferences,
 * and keeps their summaries, visibility and enabled state in step with the stored values. onCreate
 * finds each preference inside its category and runs a first updateSummaries pass. onResume
 * registers the fragment as a SharedPreferences listener and refreshes again, and onPause
 * unregisters it, so onSharedPreferenceChanged runs only while the fragment is resumed. The bounds
 * preference calls onUpperLeftClick or onBottomRightClick, which open a GetPointFragment; its
 * answer comes back through onPointSelected, which writes the hidden corner fields and refreshes
 * the summaries. onDisplayPreferenceDialog picks the dialog class for each editable preference
 * type.
 */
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
 * Serves as the listener for three sources: shared-preference changes, the two corner buttons of
 * the bounds preference, and the point picker's result.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        BoundsPreference.BoundsListener,
        GetPointFragment.PointListener {

    /**
     * Every reference below is assigned once in onCreate. onSharedPreferenceChanged checks most of
     * them for null before use, while updateSummaries and the click handlers use them directly.
     */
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

    /**
     * Reloaded from MapUtils.loadSettings at the start of each updateSummaries call.
     */
    public AppSettings projectionHelper;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Runs from inside super.onCreate, so the hierarchy exists before onCreate starts looking
        // preferences up.
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Must come first: it inflates the preferences, and every findPreference call below would
        // return null before it.
        super.onCreate(savedInstanceState);

        // Child preferences are then searched inside these categories, so a key moved to a
        // different category in the XML would make its lookup return null and the next call on it
        // throw.
        mapCategory = (PreferenceCategory) findPreference("cat_map");
        unitsCategory = (PreferenceCategory) findPreference("cat_units");
        geodeticCategory = (PreferenceCategory) findPreference("cat_geodetic");
        measuringCategory = (PreferenceCategory) findPreference("cat_measuring");
        terrainCategory = (PreferenceCategory) findPreference("cat_terrain");

        mapBackground = (ListPreference) mapCategory.findPreference("mapBackground");

        imageOverlay = (SwitchPreference) mapCategory.findPreference("imageOverlay");
        filenamePicker = (UriPreference) mapCategory.findPreference("imageUri");
        imageBounds = (BoundsPreference) mapCategory.findPreference("imageBounds");

        // Each corner field gets setVisible(false), and imageBounds is seeded with its current text before
        // the first summary pass.
        ul_lat = (EditTextPreference) mapCategory.findPreference("ul_lat");
        ul_lat.setVisible(false);
        imageBounds.setUpperLeftLat(ul_lat.getText());
        ul_lon = (EditTextPreference) mapCategory.findPreference("ul_lon");
        ul_lon.setVisible(false);
        imageBounds.setUpperLeftLon(ul_lon.getText());
        br_lat = (EditTextPreference) mapCategory.findPreference("br_lat");
        br_lat.setVisible(false);
        imageBounds.setBottomRightLat(br_lat.getText());
        br_lon = (EditTextPreference) mapCategory.findPreference("br_lon");
        br_lon.setVisible(false);
        imageBounds.setBottomRightLon(br_lon.getText());
        imageTransparency = (SeekBarPreference) mapCategory.findPreference("imageTransparency");

        // The overlay switch, bounds and transparency all follow filenamePicker.hasValidUri().
        // Without a valid URI the switch also gets setChecked(false).
        if (filenamePicker.hasValidUri()) {
            imageOverlay.setEnabled(true);
            imageBounds.setEnabled(true);
            imageTransparency.setEnabled(true);
        } else {
            imageOverlay.setEnabled(false);
            imageOverlay.setChecked(false);
            imageBounds.setEnabled(false);
            imageTransparency.setEnabled(false);
        }

        wmsOverlay = (SwitchPreference) mapCategory.findPreference("wmsOverlay");
        wmsServer = (UrlPreference) mapCategory.findPreference("wmsServer");
        wmsTransparency = (SeekBarPreference) mapCategory.findPreference("wmsTransparency");

        if (wmsServer.isValidUrl()) {
            wmsOverlay.setEnabled(true);
            wmsTransparency.setEnabled(true);
        } else {
            wmsOverlay.setEnabled(false);
            wmsOverlay.setChecked(false);
            wmsTransparency.setEnabled(false);
        }

        units = (ListPreference) unitsCategory.findPreference("units");
        unitsENZ = (ListPreference) unitsCategory.findPreference("unitsENZ");
        tempUnits = (ListPreference) unitsCategory.findPreference("tempUnits");

        gsSetting = (ListPreference) geodeticCategory.findPreference("gs_setting");
        usZone = (ListPreference) geodeticCategory.findPreference("us_zone");
        // Each zone list is shown only when gs_setting holds its matching value; for example
        // "26929" shows usZone and hides caZone. A null gs_setting value would make equals throw
        // here.
        usZone.setVisible(gsSetting.getValue().equals("26929"));
        caZone = (ListPreference) geodeticCategory.findPreference("ca_zone");
        caZone.setVisible(gsSetting.getValue().equals("3154"));

        elevation = (EditTextPreference) measuringCategory.findPreference("elevation");
        maxDop = (SeekBarPreference) measuringCategory.findPreference("maxdop");
        maxAcc = (SeekBarPreference) measuringCategory.findPreference("maxacc");
        measuringDetails = (SwitchPreference) measuringCategory.findPreference("measuringdetails");
        accuracyThreshold = (SeekBarPreference) measuringCategory.findPreference("accthresh");

        // Set after all corner fields are assigned, because the click callbacks read them.
        imageBounds.setListener(this);

        updateSummaries();
    }


    public final void updateSummaries() {

        projectionHelper = MapUtils.loadSettings(getContext());

        // An empty elevation shows the default summary string; otherwise the text is followed
        // directly, with no separator, by the unit name chosen by the integer value of units. A
        // non-numeric units value makes Integer.parseInt throw.
        elevation.setSummary(elevation.getText().isEmpty() ? getResources().getText(R.string.defaultelevationsummary) : elevation.getText() +
                MapUtils.getDistanceUnitName(getContext(), Integer.parseInt(units.getValue())));

        mapBackground.setSummary(getResources().getText(R.string.preferences_summary_mapbackground) + " " + mapBackground.getEntry());
        filenamePicker.setSummary(filenamePicker.getFileName().isEmpty()?getResources().getText(R.string.preferences_summary_mapfilename):filenamePicker.getFileName());
        // Pushes the current corner texts into imageBounds again, so values written by
        // onPointSelected show up on the bounds preference.
        imageBounds.setUpperLeftLat(ul_lat.getText());
        imageBounds.setUpperLeftLon(ul_lon.getText());
        imageBounds.setBottomRightLat(br_lat.getText());
        imageBounds.setBottomRightLon(br_lon.getText());
        // Only the overlay switch's enabled state is refreshed here; bounds and transparency are
        // toggled in onCreate and onSharedPreferenceChanged.
        imageOverlay.setEnabled(filenamePicker.hasValidUri());
        wmsServer.setSummary(wmsServer.getText().isEmpty()?getResources().getText(R.string.preferences_summary_wmsserver):wmsServer.getText());
        wmsOverlay.setEnabled(wmsServer.isValidUrl());

        // Summaries show the list's display label from getEntry, not the stored value.
        units.setSummary(units.getEntry());
        unitsENZ.setSummary(unitsENZ.getEntry());
        tempUnits.setSummary(tempUnits.getEntry());
        gsSetting.setSummary(gsSetting.getEntry());
        usZone.setSummary(usZone.getEntry());
        caZone.setSummary(caZone.getEntry());

        // Overrides the zone summaries set just above: 26929 shows the US list with its label and
        // gives the hidden CA list the R.string.dca text; 3154 does the reverse with R.string.dus;
        // any other value hides both lists and gives each its default text.
        if (gsSetting.getValue().equals("26929")) {
            caZone.setVisible(false);
            caZone.setSummary(getResources().getText(R.string.dca));
            usZone.setSummary(usZone.getEntry());
            usZone.setVisible(true);
        }
        else if (gsSetting.getValue().equals("3154")) {
            usZone.setVisible(false);
            usZone.setSummary(getResources().getText(R.string.dus));
            caZone.setSummary(caZone.getEntry());
            caZone.setVisible(true);
        } else {
            usZone.setVisible(false);
            usZone.setSummary(getResources().getText(R.string.dus));
            caZone.setVisible(false);
            caZone.setSummary(getResources().getText(R.string.dca));
        }

        // Both seek bars label their values with the same distance unit name as the elevation
        // summary.
        maxAcc.setUnit(MapUtils.getDistanceUnitName(getContext(), Integer.parseInt(units.getValue())));
        accuracyThreshold.setUnit(MapUtils.getDistanceUnitName(getContext(), Integer.parseInt(units.getValue())));
    }

    @Override
    public Fragment getCallbackFragment() {
        // Returning null leaves dialog display to this fragment's own onDisplayPreferenceDialog.
        return null;
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        getCallbackFragment();
        getActivity();

        // check if dialog is already showing
        if (getParentFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") != null)
            return;

        // UrlPreference is excluded from the first test so that a URL preference reaches its own
        // UrlPreferenceDialogFragment branch instead of the plain text dialog. Any type not
        // matched by a branch throws IllegalArgumentException.
        final PreferenceDialogFragmentCompat f;
        if (preference instanceof EditTextPreference && !(preference instanceof UrlPreference)) {
            f = EditTextPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof ListPreference) {
            f = ListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof MultiSelectListPreference) {
            f = MultiSelectListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof UrlPreference) {
            f = UrlPreferenceDialogFragment.newInstance(preference.getKey());
        } else {
            throw new IllegalArgumentException("Tried to display dialog for unknown " +
                    "preference type. Did you forget to override onDisplayPreferenceDialog()?");
        }

        // The target fragment lets the dialog reach this fragment and find its preference by key;
        // the fixed tag is what the already-showing check above looks for.
        f.setTargetFragment(this, 0);
        f.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listener is dropped with the view and set again in onResume; the null check covers
        // the case where imageBounds was never assigned.
        if (imageBounds != null)
            imageBounds.clearListener();
    }

    @Override
    public void onUpperLeftClick() {
        Log.d("MobileTopographerGIS", "SettingsFragment.onFileNamePreferenceULButtonPressed()");

        // An empty corner text is passed as NaN; non-numeric text makes Double.valueOf throw
        // NumberFormatException. The last argument is the tag that onPointSelected uses to tell
        // the corners apart.
        GetPointFragment gpf = GetPointFragment.newInstance(
                ul_lat.getText().isEmpty() ? Double.NaN : Double.valueOf(ul_lat.getText()),
                ul_lon.getText().isEmpty() ? Double.NaN : Double.valueOf(ul_lon.getText()),
                false,
                getString(R.string.upperleftcorner),
                "SettingsFragment.UpperLeftCorner.GetPointFragment");

        // Shown through the child fragment manager under the same tag for both corners.
        gpf.show(getChildFragmentManager(), "GetPointFragment");
    }

    @Override
    public void onBottomRightClick() {
        Log.d("MobileTopographerGIS", "SettingsFragment.onFileNamePreferenceBRButtonPressed()");

        // Mirrors onUpperLeftClick for the bottom-right corner; onPointSelected sends any tag
        // other than the upper-left one to the bottom-right fields.
        GetPointFragment gpf = GetPointFragment.newInstance(
                br_lat.getText().isEmpty() ? Double.NaN : Double.valueOf(br_lat.getText()),
                br_lon.getText().isEmpty() ? Double.NaN : Double.valueOf(br_lon.getText()),
                false,
                getString(R.string.bottomrightcorner),
                "SettingsFragment.BottomRightCorner.GetPointFragment");

        gpf.show(getChildFragmentManager(), "GetPointFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so changes made while paused are caught up by
        // the updateSummaries call there.
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
        // The view may have been rebuilt since onDestroyView cleared the bounds listener.
        imageBounds.setListener(this);
        updateSummaries();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        switch (key) {
            case "mapBackground":
                if (mapBackground != null) {
                    mapBackground.setSummary(getResources().getText(R.string.preferences_summary_mapbackground) + " " + mapBackground.getEntry());
                }
                break;
            // Has no break, so a new image URI also falls through to the corner cases and
            // re-applies the overlay enablement rule.
            case "imageUri":
                if (filenamePicker != null) {
                    filenamePicker.setSummary(filenamePicker.getFileName().isEmpty()?getResources().getText(R.string.preferences_summary_mapfilename):filenamePicker.getFileName());
                    filenamePicker.updateErrorVisibility();
                }
            // A change to any corner field re-checks the image URI and enables or disables the
            // switch, bounds and transparency together.
            case "ul_lon":
            case "ul_lat":
            case "br_lon":
            case "br_lat":
                if (imageOverlay != null) {
                    if (filenamePicker.hasValidUri()) {
                        imageOverlay.setEnabled(true);

                        if (imageBounds != null)
                            imageBounds.setEnabled(true);
                        if (imageTransparency != null)
                            imageTransparency.setEnabled(true);
                    } else {
                        imageOverlay.setEnabled(false);
                        // Unchecking stores false for imageOverlay; that key has no case below, so
                        // a resulting callback only runs the trailing refresh at the end of this
                        // method.
                        imageOverlay.setChecked(false);

                        if (imageBounds != null)
                            imageBounds.setEnabled(false);
                        if (imageTransparency != null)
                            imageTransparency.setEnabled(false);
                    }
                }
                break;
            // Refreshes the summary and error display, then enables the WMS switch and
            // transparency only for a valid URL, unchecking the switch otherwise.
            case "wmsServer":
                if (wmsServer != null) {
                    wmsServer.setSummary(wmsServer.getText().isEmpty()?getResources().getText(R.string.preferences_summary_wmsserver):wmsServer.getText());
                    wmsServer.updateErrorVisibility();
                    if (wmsServer.isValidUrl()) {
                        if (wmsOverlay != null)
                            wmsOverlay.setEnabled(true);

                        if (wmsTransparency != null)
                            wmsTransparency.setEnabled(true);
                    } else {
                        if (wmsOverlay != null) {
                            wmsOverlay.setEnabled(false);
                            wmsOverlay.setChecked(false);
                        }

                        if (wmsTransparency != null)
                            wmsTransparency.setEnabled(false);
                    }
                }
                break;
            case "units":
                if (units != null)
                    units.setSummary(units.getEntry());
                break;
            case "unitsENZ":
                if (unitsENZ != null)
                    unitsENZ.setSummary(unitsENZ.getEntry());
                break;
            case "tempUnits":
                if (tempUnits != null) {
                    tempUnits.setSummary(tempUnits.getEntry());
                }
                break;
            // All three lists must be present, since each branch changes the summary or visibility
            // of both zone lists.
            case "gs_setting":
                if (gsSetting != null && caZone != null && usZone != null) {
                    gsSetting.setSummary(gsSetting.getEntry());

                    // Unlike updateSummaries, a real change of gs_setting also passes "0" through
                    // setValue to each zone list that does not match the new value.
                    if (gsSetting.getValue().equals("26929")) {
                        caZone.setVisible(false);
                        caZone.setValue("0");
                        caZone.setSummary(getResources().getText(R.string.dca));
                        usZone.setSummary(usZone.getEntry());
                        usZone.setVisible(true);
                    } else if (gsSetting.getValue().equals("3154")) {
                        usZone.setVisible(false);
                        usZone.setValue("0");
                        usZone.setSummary(getResources().getText(R.string.dus));
                        caZone.setSummary(caZone.getEntry());
                        caZone.setVisible(true);
                    } else {
                        usZone.setVisible(false);
                        usZone.setValue("0");
                        usZone.setSummary(getResources().getText(R.string.dus));
                        caZone.setVisible(false);
                        caZone.setValue("0");
                        caZone.setSummary(getResources().getText(R.string.dca));
                    }
                }
                break;
            case "us_zone":
                if (usZone != null)
                    usZone.setSummary(usZone.getEntry());
                break;
            case "ca_zone":
                if (caZone != null)
                    caZone.setSummary(caZone.getEntry());
                break;
        }

        // Runs after every key, including keys with no case above such as elevation or a seek bar,
        // so the elevation summary and seek-bar units always follow the current units value.
        if (elevation != null)
            elevation.setSummary(elevation.getText().isEmpty() ? getResources().getText(R.string.defaultelevationsummary) : elevation.getText() +
                    MapUtils.getDistanceUnitName(getContext(), Integer.parseInt(units.getValue())));
        if (maxAcc != null) {
            maxAcc.setUnit(MapUtils.getDistanceUnitName(getContext(), Integer.parseInt(units.getValue())));
        }
        if (accuracyThreshold != null)
            accuracyThreshold.setUnit(MapUtils.getDistanceUnitName(getContext(), Integer.parseInt(units.getValue())));
    }

    @Override
    public void onPointSelected(int result, double lat, double lon, String tag) {
        // Only a result of 0 changes the corners; any other result is ignored.
        if (result == 0) {
            if (tag.equals("SettingsFragment.UpperLeftCorner.GetPointFragment")) {
                // Eight decimals with Locale.US keep a '.' separator on every device locale, so
                // Double.valueOf in the click handlers can parse the text back; for example
                // 45.123456789 is stored as "45.12345679".
                ul_lat.setText(String.format(Locale.US,"%.8f", lat));
                ul_lon.setText(String.format(Locale.US,"%.8f", lon));
            } else {
                br_lat.setText(String.format(Locale.US,"%.8f", lat));
                br_lon.setText(String.format(Locale.US,"%.8f", lon));
            }

            // Refreshes so imageBounds picks up the new corner texts at once.
            updateSummaries();
        }
    }
}
