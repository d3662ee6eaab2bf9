/*
 * Shows a weather report and live barometric pressure on an Android screen. Readings come in
 * through dataListener callbacks from MyApplication.locationTracker: onWeather goes through
 * applyWeatherData to setWeatherData, and onSensorPressure goes through applyBarometricData to
 * setBarometricData. Each of those stores the values in public fields and then redraws the
 * matching views. onCreate registers the listeners and onDestroy removes them, while onViewCreated
 * turns weather fetching and the pressure sensor on and onDestroyView turns them off. Field values
 * survive recreation through the Bundle keys written in onSaveInstanceState and read back in
 * onViewStateRestored, and onResume then redraws them.
 */
package com.velrinex.mobiletopographergis.Weather;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import unnamed.AppSettings;
import unnamed.LocationMonitor;
import unnamed.GnssConstellation;
import unnamed.LocationTracker;
import unnamed.MapUtils;

public class WeatherFragment extends Fragment {

    /**
     * Picks between filled-in values and dash placeholders in updateWeatherViews. setWeatherData
     * sets it to true, and in this class only a restored saved value can set it back to false.
     */
    public boolean weatherDataExists = false;
    public String city = "";
    /**
     * Seconds since the epoch; updateWeatherViews multiplies by 1000 to build a Date in
     * milliseconds, so 60 becomes 60000 ms.
     */
    public long updatedOn = 0;
    /**
     * NaN marks a value not yet received; it is only shown once weatherDataExists is true.
     */
    public double temperature = Double.NaN;
    public double minTemperature = Double.NaN;
    public double maxTemperature = Double.NaN;
    public String description = "";
    public int cod = 0;
    public int weatherId = 0;
    public double humidity = Double.NaN;
    public double pressureMSL = Double.NaN;
    public double cloudiness = Double.NaN;
    /**
     * rain and snow may stay NaN when a report carries no amount, and updateWeatherViews shows NaN
     * for them as "0".
     */
    public double rain = Double.NaN;
    public double snow = Double.NaN;
    public double windSpeed = Double.NaN;
    public double windDirection = Double.NaN;
    public long sunrise = 0;
    public long sunset = 0;
    /**
     * Android resource ids for the weather image and description text. They are only read when
     * weatherDataExists is true, so any report passed to setWeatherData must carry valid ids.
     */
    public int iconResource = 0;
    public int textResource = 0;

    /**
     * Latest barometer reading in hPa plus the height derived from it, both filled by
     * setBarometricData and shown by updatePressureView.
     */
    public double pressure = Double.NaN;
    public double barometricHeight = Double.NaN;

    /**
     * Host activity callback, set in onAttach only if the context implements WeatherListener and
     * cleared in onDetach, so it is null while detached.
     */
    public WeatherListener listener;

    public AppSettings appSettings;

    /**
     * Slides the header from one of its own heights above its final place (fromY -1.0) down to
     * where it belongs.
     */
    public final Animation headerAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

    /**
     * Slides the about block up from one of its own heights below (fromY 1.0) into place.
     */
    public final Animation aboutAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.0f);

    /**
     * The pressure row is shown only when the tracker reports a sensor, and the numbers only while
     * the sensor is registered; otherwise the pressure reads "-" and the height is blank. Nothing
     * runs without a view or an engine.
     */
    public final void updatePressureView() {
        if (MyApplication.gisEngine != null && getView() != null && getView().findViewById(R.id.TR_wPressure) != null && getView().findViewById(R.id.TV_wHeight) != null) {
            (getView().findViewById(R.id.TR_wPressure)).setVisibility(MyApplication.locationTracker.isSensorAvailable() ? View.VISIBLE : View.GONE);
            ((TextView)getView().findViewById(R.id.TV_wPressure)).setText((MyApplication.locationTracker.isSensorRegistered() ? String.format("%.2f", pressure) : "-") + " hPa" );
            ((TextView)getView().findViewById(R.id.TV_wHeight)).setText(MyApplication.locationTracker.isSensorRegistered() ? "(h=" + MapUtils.formatDistance(getContext(), appSettings.units, barometricHeight, 2, true) + ")" : " ");
        }
    }

    /**
     * Redraws every weather field from the stored values, but only when the view exists and all
     * fifteen target views are found. If any is missing, it skips straight to the pressure
     * refresh.
     */
    public final void updateWeatherViews() {
        if (getView() != null &&
            getView().findViewById(R.id.IV_wIcon) != null &&
            getView().findViewById(R.id.TV_wCity) != null &&
            getView().findViewById(R.id.TV_wUpdatedOn) != null &&
            getView().findViewById(R.id.TV_wTemperature) != null &&
            getView().findViewById(R.id.TV_wMinMaxTemperature) != null &&
            getView().findViewById(R.id.TV_wId) != null &&
            getView().findViewById(R.id.TV_wHumidity) != null &&
            getView().findViewById(R.id.TV_wPressureMSL) != null &&
            getView().findViewById(R.id.TV_wCloudiness) != null &&
            getView().findViewById(R.id.TV_wRain) != null &&
            getView().findViewById(R.id.TV_wSnow) != null &&
            getView().findViewById(R.id.TV_wWindSpeed) != null &&
            getView().findViewById(R.id.TV_wWindDirection) != null &&
            getView().findViewById(R.id.TV_wSunrise) != null &&
            getView().findViewById(R.id.TV_wSunset) != null
        ) {
            // The icon is hidden entirely until a report has arrived.
            getView().findViewById(R.id.IV_wIcon).setVisibility(weatherDataExists ? View.VISIBLE : View.GONE);

            if (weatherDataExists) {
                ((TextView) this.getView().findViewById(R.id.TV_wCity)).setText(city);
                // Uses the device's default locale and time zone for the last-updated stamp.
                DateFormat df = DateFormat.getDateTimeInstance();
                ((TextView) this.getView().findViewById(R.id.TV_wUpdatedOn)).setText(getResources().getString(R.string.lastupdated) + " " + df.format(new Date(updatedOn * 1000)));
                ((TextView) this.getView().findViewById(R.id.TV_wTemperature)).setText(MapUtils.formatTemperature(getContext(), 3, appSettings.tempUnits, temperature, 2, true));
                ((TextView) this.getView().findViewById(R.id.TV_wMinMaxTemperature)).setText("(" + MapUtils.formatTemperature(getContext(), 3, appSettings.tempUnits, minTemperature, 2, true) + " - " + MapUtils.formatTemperature(getContext(), 3, appSettings.tempUnits, maxTemperature, 2, true) + ")");
                ((TextView) this.getView().findViewById(R.id.TV_wId)).setText(getResources().getText(textResource));

                ((TextView) this.getView().findViewById(R.id.TV_wHumidity)).setText(String.format("%.0f", humidity) + " %");
                ((TextView) this.getView().findViewById(R.id.TV_wPressureMSL)).setText(String.format("%.2f", pressureMSL) + " hPa");
                ((TextView) this.getView().findViewById(R.id.TV_wCloudiness)).setText(String.format("%.0f", cloudiness) + " %");

                ((TextView) this.getView().findViewById(R.id.TV_wRain)).setText((Double.isNaN(rain) ? "0" : String.format("%.0f", rain)) + " " + getResources().getText(R.string.mm));
                ((TextView) this.getView().findViewById(R.id.TV_wSnow)).setText((Double.isNaN(snow) ? "0" : String.format("%.0f", snow)) + " " + getResources().getText(R.string.mm));

                ((TextView) this.getView().findViewById(R.id.TV_wWindSpeed)).setText(MapUtils.formatDistance(getActivity(), appSettings.units, windSpeed, 2, false) + " " + MapUtils.getVelocityUnitLabel(getActivity(), appSettings.units));
                ((TextView) this.getView().findViewById(R.id.TV_wWindDirection)).setText(String.format("%.0f", windDirection) + " " + getResources().getText(R.string.degrees));

                // Sunrise and sunset are in epoch seconds like updatedOn, so they are scaled by
                // 1000 and shown as time only.
                DateFormat tf = DateFormat.getTimeInstance();
                ((TextView) this.getView().findViewById(R.id.TV_wSunrise)).setText(tf.format(new Date(sunrise * 1000)));
                ((TextView) this.getView().findViewById(R.id.TV_wSunset)).setText(tf.format(new Date(sunset * 1000)));

                ((ImageView) this.getView().findViewById(R.id.IV_wIcon)).setImageResource(iconResource);
            } else {
                ((TextView) this.getView().findViewById(R.id.TV_wCity)).setText("-");
                ((TextView) this.getView().findViewById(R.id.TV_wUpdatedOn)).setText(getResources().getString(R.string.lastupdated) + " -");
                ((TextView) this.getView().findViewById(R.id.TV_wTemperature)).setText("-");
                ((TextView) this.getView().findViewById(R.id.TV_wMinMaxTemperature)).setText("( - )");
                ((TextView) this.getView().findViewById(R.id.TV_wId)).setText(R.string.no_weather_data);
                ((TextView) this.getView().findViewById(R.id.TV_wHumidity)).setText("- %");
                ((TextView) this.getView().findViewById(R.id.TV_wPressureMSL)).setText("- hPa");
                ((TextView) this.getView().findViewById(R.id.TV_wCloudiness)).setText("- %");
                ((TextView) this.getView().findViewById(R.id.TV_wRain)).setText("- " + getResources().getText(R.string.mm));
                ((TextView) this.getView().findViewById(R.id.TV_wSnow)).setText("- " + getResources().getText(R.string.mm));
                ((TextView) this.getView().findViewById(R.id.TV_wWindSpeed)).setText("- " + getResources().getText(R.string.ms));
                ((TextView) this.getView().findViewById(R.id.TV_wWindDirection)).setText("- " + getResources().getText(R.string.degrees));
                ((TextView) this.getView().findViewById(R.id.TV_wSunrise)).setText("-");
                ((TextView) this.getView().findViewById(R.id.TV_wSunset)).setText("-");
            }
        }
        // Runs whether or not the weather views were found, so the pressure row is refreshed on
        // every weather redraw.
        updatePressureView();
    }

    /**
     * Needs a non-null view, which holds when called from onViewCreated. The header starts after
     * 500 ms and runs 250 ms, ending at 750 ms, the moment the 100 ms about animation begins, so
     * the two play one after the other.
     */
    public final void startIntroAnimations() {
        headerAnimation.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
        headerAnimation.setStartOffset(500);
        headerAnimation.setDuration(250);
        getView().findViewById(R.id.LL_header).startAnimation(headerAnimation);
        aboutAnimation.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
        aboutAnimation.setStartOffset(750);
        aboutAnimation.setDuration(100);
        getView().findViewById(R.id.LL_about).startAnimation(aboutAnimation);
    }

    /**
     * Called for each pressure reading from the tracker; stores both values before redrawing so
     * the view never mixes old and new numbers.
     */
    public final void setBarometricData(double pressure, double barometricHeight) {
        this.pressure = pressure;
        this.barometricHeight = barometricHeight;
        updatePressureView();
    }

    public final void setWeatherData(String city,
                               long updatedOn,
                               double temperature,
                               double minTemperature,
                               double maxTemperature,
                               String description,
                               int cod,
                               int weatherId,
                               double humidity,
                               double pressureMSL,
                               double cloudiness,
                               double rain,
                               double snow,
                               double windSpeed,
                               double windDirection,
                               long sunrise,
                               long sunset,
                               int iconResource,
                               int textResource) {
        // Once any report is set, views switch from placeholders to real values for the rest of
        // this instance.
        if (!weatherDataExists) {
            weatherDataExists = true;
        }

        // A null city or description is stored as "-" so the text views and the saved Bundle get a
        // string.
        this.city = city != null ? city : "-";
        this.updatedOn = updatedOn;
        this.temperature = temperature;
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
        this.description = description != null ? description : "-";
        this.cod = cod;
        this.weatherId = weatherId;
        this.humidity = humidity;
        this.pressureMSL = pressureMSL;
        this.cloudiness = cloudiness;
        this.rain = rain;
        this.snow = snow;
        this.windSpeed = windSpeed;
        this.windDirection = windDirection;
        this.sunrise = sunrise;
        this.sunset = sunset;
        this.iconResource = iconResource;
        this.textResource = textResource;

        // Redraws at once; if the view is gone the call does nothing and onResume redraws later
        // from these fields.
        updateWeatherViews();
    }

    /**
     * Only onSensorPressure, onEvent and onWeather act; every other tracker callback is left
     * empty. It stays registered from onCreate to onDestroy, so callbacks can arrive while no view
     * exists, which the view code guards against.
     */
    public final LocationTracker.TrackerListener dataListener = new LocationTracker.TrackerListener() {
        @Override
        public void onFlagChanged(int flag, boolean enabled) {

        }

        @Override
        public void onNmea(String sentence) {

        }

        @Override
        public void onFixStatusChanged(int fixType, int fixSatellitesActive, int fixSatellitesVisible) {

        }

        @Override
        public void onLocation(Location location) {

        }

        @Override
        public void onEstimates(double latitude, double longitude, double altitude, double speed2d, double speed3d, double geoidSeparation, double accuracy, double accuracy2d, int fixCount, int convergeCount) {

        }

        @Override
        public void onConverged(double latitude, double longitude, double altitude, double speed2d, double speed3d, double geoidSeparation, double accuracy, double accuracy2d, int fixCount, int convergeCount) {

        }

        @Override
        public void onSensorPressure(double pressure, double barometricHeight) {
            // Routes through the static helper, which just forwards to setBarometricData on this
            // fragment.
            WeatherFragment.applyBarometricData(WeatherFragment.this, pressure, barometricHeight);
        }

        public void onSensorOrientation(double yaw, double pitch, double roll) {

        }

        @Override
        public void onEvent(int what) {
            // Show or hide the weather loading indicator
            if (what == 40) {
                // Checks both the view and the indicator so an event arriving before or after the
                // view exists is ignored; event codes other than 40 and 41 do nothing.
                if (getView() != null && getView().findViewById(R.id.LL_weatherloading) != null)
                    getView().findViewById(R.id.LL_weatherloading).setVisibility(View.VISIBLE);
            } else if (what == 41) {
                if (getView() != null && getView().findViewById(R.id.LL_weatherloading) != null)
                    getView().findViewById(R.id.LL_weatherloading).setVisibility(View.GONE);
            }
        }

        @Override
        public void onWeather(String city,
                              long updatedOn,
                              double temperature,
                              double minTemperature,
                              double maxTemperature,
                              String description,
                              int cod,
                              int weatherId,
                              double humidity,
                              double pressureMSL,
                              double cloudiness,
                              double rain,
                              double snow,
                              double windSpeed,
                              double windDirection,
                              long sunrise,
                              long sunset,
                              int iconResource,
                              int textResource) {
            // Forwards all nineteen report values unchanged to setWeatherData via the static
            // helper.
            WeatherFragment.applyWeatherData(WeatherFragment.this, city, updatedOn, temperature, minTemperature, maxTemperature, description, cod, weatherId, humidity, pressureMSL, cloudiness, rain, snow, windSpeed, windDirection, sunrise, sunset, iconResource, textResource);
        }

        @Override
        public void onConstellationFix(GnssConstellation constellation, boolean hasFix) {

        }

        @Override
        public void onSatellites(ArrayList satellites, int count, int fixSatellites, int[] prns, int[] types, int snrMin, int snrMax) {

        }

        @Override
        public void onLocationUpdate(double latitude, double longitude, double altitude, double latitudeError, double longitudeError, long fix_timestamp, double speed, double speed2d, double speed3d, int fixCount, int convergeCount) {

        }

        @Override
        public void onConstellationStats(int[] num, float[] avgCn0, float[] topCn0) {

        }
    };

    /**
     * Reacts to connectivity changes with a toast, and on reconnect asks the tracker to fetch
     * weather again when the engine exists.
     */
    public final LocationMonitor.Listener connectivityListener = new LocationMonitor.Listener() {
        @Override
        public void onNetworkChanged(boolean isConnected) {
            if (!isConnected) {
                MapUtils.showToastResource(getContext(), 0, R.string.nointernetaccess, Toast.LENGTH_LONG);
            } else {
                MapUtils.showToastResource(getContext(), 0, R.string.internetaccess, Toast.LENGTH_LONG);
                if (MyApplication.gisEngine != null) MyApplication.locationTracker.maybeFetchWeather(true);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements WeatherListener is told when the screen is shown.
        if (context instanceof WeatherListener) listener = (WeatherListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the options menu.
        setHasOptionsMenu(true);

        // Registration mirrors onDestroy: the same final listener objects are removed there, and
        // each step is skipped when its engine or monitor is null.
        if (MyApplication.gisEngine != null) MyApplication.locationTracker.addListener(dataListener);
        if (MyApplication.locationMonitor != null) {
            MyApplication.locationMonitor.addListener(connectivityListener);
            // Warns at once if there is no connection, since the connectivity listener only fires
            // on later changes.
            if (!MyApplication.locationMonitor.isConnected())
                MapUtils.showToastResource(getContext(), 0, R.string.nointernetaccess, Toast.LENGTH_LONG);
        }

        // Reloaded in onResume as well, so unit changes made elsewhere show on return.
        appSettings = MapUtils.loadSettings(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        appSettings = MapUtils.loadSettings(getContext());
        updateWeatherViews();
        updatePressureView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (MyApplication.gisEngine != null) {
            // Undoes what onViewCreated turned on, so weather fetching and the sensor stop once
            // the view is gone, even though the listener stays registered until onDestroy.
            MyApplication.locationTracker.setWeatherAllowed(false);
            MyApplication.locationTracker.setSensorEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must match the registrations in onCreate, or the tracker and monitor keep holding this
        // fragment after it is destroyed.
        if (MyApplication.gisEngine != null) MyApplication.locationTracker.removeListener(dataListener);
        if (MyApplication.locationMonitor != null) MyApplication.locationMonitor.removeListener(connectivityListener);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Every key written here must match the key read in onViewStateRestored; renaming one side
        // alone drops that value on recreation.
        outState.putBoolean("weatherDataExist", weatherDataExists);

        outState.putString("wCity", city);
        outState.putLong("wUpdatedOn", updatedOn);
        outState.putDouble("wTemperature", temperature);
        outState.putDouble("wMinTemperature", minTemperature);
        outState.putDouble("wMaxTemperature", maxTemperature);
        outState.putString("wDescription", description);
        outState.putInt("wCod", cod);
        outState.putInt("wId", weatherId);
        outState.putDouble("wHumidity", humidity);
        outState.putDouble("wPressureMSL", pressureMSL);
        outState.putDouble("wCloudiness", cloudiness);
        outState.putDouble("wRain", rain);
        outState.putDouble("wSnow", snow);
        outState.putDouble("wWindSpeed", windSpeed);
        outState.putDouble("wWindDirection", windDirection);
        outState.putLong("wSunrise", sunrise);
        outState.putLong("wSunset", sunset);
        outState.putInt("wIcon", iconResource);
        outState.putInt("wText", textResource);

        // Barometric values are saved too, so the last reading can be shown before the sensor
        // reports again.
        outState.putDouble("curPressure", pressure);
        outState.putDouble("curBarometricHeight", barometricHeight);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (MyApplication.gisEngine != null) {
            // Weather fetching and the sensor run only while the view exists, and onDestroyView
            // turns them off again.
            MyApplication.locationTracker.setWeatherAllowed(true);
            MyApplication.locationTracker.setSensorEnabled(true);
            MyApplication.locationTracker.requestFix(2, false);
        }

        // Runs here because the header and about views only exist after the layout is inflated.
        startIntroAnimations();

        // Tells the host the weather screen is up, when the host implements WeatherListener.
        if (listener != null) listener.onWeatherScreenShown();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so a detached fragment does not call a dead activity.
        listener = null;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The Bundle is null on first creation, leaving the field defaults. This runs after
        // onViewCreated and before onResume, so the updateWeatherViews call in onResume draws the
        // restored values.
        if (savedInstanceState != null) {
            weatherDataExists = savedInstanceState.getBoolean("weatherDataExist");

            city = savedInstanceState.getString("wCity");
            updatedOn = savedInstanceState.getLong("wUpdatedOn");
            temperature = savedInstanceState.getDouble("wTemperature");
            minTemperature = savedInstanceState.getDouble("wMinTemperature");
            maxTemperature = savedInstanceState.getDouble("wMaxTemperature");
            description = savedInstanceState.getString("wDescription");
            cod = savedInstanceState.getInt("wCod");
            weatherId = savedInstanceState.getInt("wId");
            humidity = savedInstanceState.getDouble("wHumidity");
            pressureMSL = savedInstanceState.getDouble("wPressureMSL");
            cloudiness = savedInstanceState.getDouble("wCloudiness");
            rain = savedInstanceState.getDouble("wRain");
            snow = savedInstanceState.getDouble("wSnow");
            windSpeed = savedInstanceState.getDouble("wWindSpeed");
            windDirection = savedInstanceState.getDouble("wWindDirection");
            sunrise = savedInstanceState.getLong("wSunrise");
            sunset = savedInstanceState.getLong("wSunset");
            iconResource = savedInstanceState.getInt("wIcon");
            textResource = savedInstanceState.getInt("wText");

            pressure = savedInstanceState.getDouble("curPressure");
            barometricHeight = savedInstanceState.getDouble("curBarometricHeight");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.weather, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Implemented by a host activity that wants to know when the weather screen is shown; onAttach
     * picks it up from the context.
     */
    public interface WeatherListener {

        void onWeatherScreenShown();
    }

    /**
     * Static entry used by dataListener.onWeather; it passes every argument straight to
     * setWeatherData on the given fragment, in the same order.
     */
    public static void applyWeatherData(WeatherFragment fragment,
                                       String city,
                                       long updatedOn,
                                       double temperature,
                                       double minTemperature,
                                       double maxTemperature,
                                       String description,
                                       int cod,
                                       int weatherId,
                                       double humidity,
                                       double pressureMSL,
                                       double cloudiness,
                                       double rain,
                                       double snow,
                                       double windSpeed,
                                       double windDirection,
                                       long sunrise,
                                       long sunset,
                                       int iconResource,
                                       int textResource) {
        fragment.setWeatherData(city, updatedOn, temperature, minTemperature, maxTemperature, description, cod, weatherId, humidity, pressureMSL, cloudiness, rain, snow, windSpeed, windDirection, sunrise, sunset, iconResource, textResource);
    }

    /**
     * Static entry used by dataListener.onSensorPressure; it forwards to setBarometricData on the
     * given fragment.
     */
    public static void applyBarometricData(WeatherFragment fragment, double pressure, double barometricHeight) {
        fragment.setBarometricData(pressure, barometricHeight);
    }
}
