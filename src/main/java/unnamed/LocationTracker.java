/*
 * Tracks device position through the Android location service. Location fixes, satellite status
 * reports, NMEA sentences, barometric pressure and a periodic weather lookup are folded into
 * shared public fields, and registered TrackerListener objects hear about changes through
 * callbacks. Callers ask for continuous GPS by requester name, and listening stops once
 * removeRequester empties that list. Continuous fixes can feed a weighted-mean position estimator
 * that reports convergence. GSA and GGA sentences supply DOP values and sea-level altitude, and
 * weather results supply the temperature and sea-level pressure used by the barometric altitude
 * formula. Requests that fail for lack of permission leave pending flags that resumeRequests
 * replays.
 */
package unnamed;

import static unnamed.GnssConstellation.BEIDOU;
import static unnamed.GnssConstellation.GALILEO;
import static unnamed.GnssConstellation.GLONASS;
import static unnamed.GnssConstellation.GNSS;
import static unnamed.GnssConstellation.GPS;
import static unnamed.GnssConstellation.QZSS;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Location service callbacks, the pressure sensor and the weather task all write to the same
 * public fields without locks. Implementing the preference listener lets any preference change
 * reload the settings.
 */
@SuppressWarnings("unused")
public class LocationTracker implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Loaded through MapUtils.loadSettings and replaced whole on any preference change.
	 * updateEstimates reads units, maxAcc, maxDop, measThresh and accThresh from it.
	 */
	public AppSettings settings;

	//Flags
	public boolean gnssAvailable, hasFix, fineLocationGranted, gpsActive, firstFixReceived, accumulating, locationEnabled = true,
			sensorEnabled, sensorAvailable, sensorRegistered, convergenceEnabled, gpsPending, singleFixPending, fixRequested,
			networkActive, multiConstellation, nmeaActive, positionReady, seaLevelKnown, historyEnabled;
	/**
	 * lastFixTime is in milliseconds from Location.getTime and lastWeatherFetch is in milliseconds
	 * from the clock. sunrise, sunset and weatherTime are seconds, as sent by the weather service,
	 * and getWeatherIcons compares them with the current time in seconds.
	 */
	public long lastFixTime, sunrise, sunset, weatherTime, lastWeatherFetch;
	/**
	 * fixStatus0 to fixStatus2 come from MapUtils.getPositionQuality, and fixType stays -1 until
	 * setFixType changes it. accuracyLevel and criteriaAccuracy hold Criteria accuracy constants
	 * for the one-shot and last-known paths. sampleCountA counts horizontal samples and
	 * sampleCountB vertical ones.
	 */
	public int fixStatus0, fixStatus1, fixStatus2, visibleTotal, usedTotal, fixType = -1, accuracyLevel,
			criteriaAccuracy, sampleCountA, sampleCountB;
	/**
	 * These six-slot arrays are all indexed by GnssConstellation.getCode(). A constellation fix
	 * type of 1 is the reset value, and status processing raises it to 2 or 3.
	 */
	public final boolean[] constellationUsed = {true, false, false, false, false, false};
	/**
	 * The GNSS slot of usedSatCounts is filled from the location extras, not from satellite status
	 * reports, which zero only the five named constellations.
	 */
	public final int[] constellationFixType = {1, 1, 1, 1, 1, 1}, usedSatCounts = {0, 0, 0, 0, 0, 0},
			visibleSatCounts = {0, 0, 0, 0, 0, 0};
	/**
	 * After each status pass, ephemerisCounts holds half the ephemeris-plus-almanac count of the
	 * used satellites. snrSums holds the signal sum of the used satellites divided by the visible
	 * count.
	 */
	public final float[] ephemerisCounts = {0f, 0f, 0f, 0f, 0f, 0f}, snrSums = {0f, 0f, 0f, 0f, 0f, 0f};
	public Context context;
	/**
	 * GPS stays on while this list holds any name. Duplicates are rejected by addRequesterName,
	 * and the name "FORCED" is what isForced looks for.
	 */
	public final ArrayList<String> requesters = new ArrayList<>();
	/**
	 * Starts as a Location with an empty provider, so the field is not null before the first fix
	 * arrives.
	 */
	public Location lastLocation = new Location("");
	public boolean weatherAllowed, altitudeRequested, requireAltitude, weatherInProgress;
	public LocationManager locationManager;
	public SensorManager sensorManager;
	public Sensor pressureSensor;
	/**
	 * CopyOnWriteArrayList iterates over a snapshot, so a callback may add or remove listeners
	 * during dispatch without a ConcurrentModificationException.
	 */
	public final CopyOnWriteArrayList<TrackerListener> listeners;
	/**
	 * Cleared and rebuilt on each status report. Listeners receive this same list object, so a
	 * list they keep changes with later reports.
	 */
	public final ArrayList<GnssSatellite> satellites = new ArrayList<>();
	/**
	 * NaN marks "not known yet" for nmeaAltitude, pressureFiltered, temperature, seaLevelPressure,
	 * meanNmeaAlt and sumNmeaAlt. Each of these falls back or stays NaN in the formulas below.
	 */
	public double latitude, longitude, altitude, nmeaAltitude = Double.NaN, pressureFiltered = Double.NaN, accuracy, pdop, hdop, vdop,
			temperature = Double.NaN, seaLevelPressure = Double.NaN, barometricAltitude, meanLat, meanLon, meanAlt, meanNmeaAlt = Double.NaN,
			accuracyEstimate, combinedEstimate, latLonEstimate, altEstimate, sumLat, sumLon, sumAlt, sumNmeaAlt = Double.NaN,
			accuracyWeightSum, weightSum, altWeightSum;
	/**
	 * Only written when historyEnabled is set: by onLocationChanged for altitudes and by
	 * estimateBarometricAltitude for barometric values.
	 */
	public final PressureHistory history = new PressureHistory();

	//GNSS API callback
	public GnssStatus.Callback gnssStatusCallback;
	// From API 24 NMEA arrives through OnNmeaMessageListener; newer systems never call the
	// GpsStatus.NmeaListener.
	public OnNmeaMessageListener nmeaMessageListener;

	//Listeners

	public final LocationListener locationListener = new LocationListener() {
		// Each fix first updates the shared position fields. It then takes one of two branches: a
		// one-shot answer when networkActive is set, or the continuous reporting path.
		public void onLocationChanged(Location location) {

			if (location == null)
				return;

			// Stored before any filtering, so lastLocation reflects every fix, including one-shot
			// answers.
			lastLocation = location;

			// A delivered fix counts as proof that the receiver works. setGnssState(true) sends
			// event 20 and also sets firstFixReceived if no first fix was recorded.
			if (!gnssAvailable) {
				setGnssState(true);
			}

			// firstFix is passed to maybeFetchWeather so that the first fix forces a weather
			// lookup past the 15-minute limit.
			boolean firstFix = false;
			if (!firstFixReceived) {
				firstFixReceived = firstFix = true;
				for (TrackerListener callback : listeners)
					if (callback != null)
						callback.onEvent(22);
			}

			//Store the new fix as latitude, longitude and altitude
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			altitude = location.getAltitude() - 0;

			//Store the GPS accuracy
			accuracy = location.getAccuracy();

			lastFixTime = location.getTime();

			// Bundle.getInt returns 0 for a missing key, so extras without "satellites" set the
			// GNSS used count to 0. That count is what getUsedSatelliteCount returns until
			// multiConstellation becomes true.
			if (location.getExtras() != null && !location.getExtras().isEmpty()) {
				usedSatCounts[GNSS.getCode()] = location.getExtras().getInt("satellites");
			}

			// networkActive is set by requestSingleFix, so this fix answers a one-shot request.
			// Only position and time are reported (NaN for the rest) with event 37. Clearing the
			// flag sends later fixes down the continuous path.
			if (networkActive) {
				networkActive = false;

				for (TrackerListener callback : listeners) {
					if (callback != null) {
						callback.onLocationUpdate(latitude, longitude, altitude, Double.NaN, Double.NaN, lastFixTime, Double.NaN, Double.NaN, Double.NaN, 0, 0);
						callback.onEvent(37);
					}
				}
				// With no continuous requesters, listening is shut down. stopGpsListening also
				// clears the satellite and NMEA state through resetState.
				if (requesters.size() == 0)
					stopGpsListening();
				// Fix quality is evaluated only here and in loadLastKnownLocation, not for
				// continuous fixes.
				updateFixStatus(location);
			} else {
				// The history gets the NMEA sea-level altitude once a GGA sentence has supplied
				// one, and otherwise the Location altitude.
				if (historyEnabled) {
					history.addAltitude(seaLevelKnown ? nmeaAltitude : altitude);
				}
				for (TrackerListener callback : listeners) {
					if (callback != null) {
						// DOP values and nmeaAltitude come from the latest NMEA sentences, which
						// can be older than this fix. nmeaAltitude is NaN until the first GGA.
						callback.onLocationUpdate(latitude, longitude, altitude, nmeaAltitude, accuracy, lastFixTime, pdop, hdop, vdop, getUsedSatelliteCount(), getVisibleSatelliteCount());
						callback.onSatellites(satellites, getUsedSatelliteCount(), getVisibleSatelliteCount(), usedSatCounts, visibleSatCounts, visibleTotal, usedTotal);
					}
				}
				// The estimator runs only while accumulating, and only on the continuous path.
				if (accumulating)
					updateEstimates();
			}

			maybeFetchWeather(firstFix);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Any status other than AVAILABLE, such as a temporary outage, marks GNSS unavailable
			// through the same transition method.
			setGnssState(status == LocationProvider.AVAILABLE);
		}

		public void onProviderEnabled(String provider) {

			// Only the GPS provider matters. The GNSS slot is marked used again because
			// onProviderDisabled cleared it through resetConstellations.
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				locationEnabled = true;
				constellationUsed[GNSS.getCode()] = true;

				for (TrackerListener callback : listeners)
					if (callback != null)
						callback.onEvent(5);
			}
		}

		public void onProviderDisabled(String provider) {

			if (provider.equals(LocationManager.GPS_PROVIDER)) {

				// resetConstellations also clears firstFixReceived. setGnssState(false) then sends
				// event 21 only if GNSS was marked available.
				locationEnabled = false;
				resetConstellations();
				setGnssState(false);

				for (TrackerListener callback : listeners)
					if (callback != null)
						callback.onEvent(-5);

			}
		}
	};

	/**
	 * Satellite status path for API levels below 24. It keeps the same counters as
	 * onSatelliteStatusChanged in initGnssCallback, but finds the constellation from the PRN.
	 */
	public final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			// On API 24 and above the GnssStatus callback does this work, so this listener returns
			// at once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || locationManager == null)
				return;

			GpsStatus gpsstatus;
			try {
				// Passing null makes getGpsStatus create a new GpsStatus object on each event.
				gpsstatus = locationManager.getGpsStatus(null);
			} catch (SecurityException e) {
				return;
			}

			// More than 2000 ms since the last fix's timestamp marks GNSS unavailable. After
			// resetState, lastFixTime is 0, so this holds until a new fix arrives.
			if (Calendar.getInstance().getTimeInMillis() - lastFixTime > 2000 && gnssAvailable) {
				setGnssState(false);
			}

			if (gpsstatus == null) {
				return;
			}

			Iterator<GpsSatellite> iterator;
			GpsSatellite gpsSatellite;
			boolean used;

			switch (event) {
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					if (!firstFixReceived) {
						firstFixReceived = true;
						for (TrackerListener callback : listeners)
							if (callback != null)
								callback.onEvent(22);
					}

					break;
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					iterator = gpsstatus.getSatellites().iterator();

					// The GNSS slot of usedSatCounts is left alone here because it comes from the
					// location extras. Every other counter restarts for this report.
					used = false;
					usedSatCounts[GPS.getCode()] = 0;
					usedSatCounts[GLONASS.getCode()] = 0;
					usedSatCounts[QZSS.getCode()] = 0;
					usedSatCounts[BEIDOU.getCode()] = 0;
					usedSatCounts[GALILEO.getCode()] = 0;
					visibleSatCounts[GNSS.getCode()] = 0;
					visibleSatCounts[GPS.getCode()] = 0;
					visibleSatCounts[GLONASS.getCode()] = 0;
					visibleSatCounts[QZSS.getCode()] = 0;
					visibleSatCounts[BEIDOU.getCode()] = 0;
					visibleSatCounts[GALILEO.getCode()] = 0;
					ephemerisCounts[GPS.getCode()] = 0f;
					ephemerisCounts[GLONASS.getCode()] = 0f;
					ephemerisCounts[QZSS.getCode()] = 0f;
					ephemerisCounts[BEIDOU.getCode()] = 0f;
					ephemerisCounts[GALILEO.getCode()] = 0f;
					snrSums[GPS.getCode()] = 0f;
					snrSums[GLONASS.getCode()] = 0f;
					snrSums[QZSS.getCode()] = 0f;
					snrSums[BEIDOU.getCode()] = 0f;
					snrSums[GALILEO.getCode()] = 0f;
					visibleTotal = 0;
					usedTotal = 0;

					// multiConstellation turns true the first time any satellite is reported and
					// stays true until resetState. From then on, used counts are summed over the
					// five constellations.
					if (!multiConstellation && iterator.hasNext()) {
						multiConstellation = true;
						for (TrackerListener callback : listeners)
							if (callback != null)
								callback.onEvent(91);
					}

					satellites.clear();
					while (iterator.hasNext()) {
						gpsSatellite = iterator.next();

						satellites.add(new GnssSatellite(gpsSatellite));

						visibleSatCounts[GNSS.getCode()]++;

						// MapUtils.getSatelliteSystem maps the PRN to a constellation. A satellite
						// outside the five cases counts only toward the GNSS visible total.
						switch (MapUtils.getSatelliteSystem(gpsSatellite.getPrn())) {
							case GPS:
								visibleSatCounts[GPS.getCode()]++;
								// Each used satellite adds 1 for ephemeris and 1 for almanac, and
								// the sum is halved later. For GPS only, usedTotal counts used
								// satellites with ephemeris and visibleTotal counts used
								// satellites with almanac.
								if (gpsSatellite.usedInFix()) {
									usedSatCounts[GPS.getCode()]++;
									if (gpsSatellite.hasEphemeris()) {
										ephemerisCounts[GPS.getCode()]++;
										usedTotal++;
									}
									if (gpsSatellite.hasAlmanac()) {
										ephemerisCounts[GPS.getCode()]++;
										visibleTotal++;
									}
									// Only used satellites add their SNR, but the sum is later
									// divided by the visible count of the constellation.
									snrSums[GPS.getCode()] += gpsSatellite.getSnr();
									used = true;
								}
								// The flag turns true once per constellation when any of its
								// satellites is seen, even if none is used in the fix. It is
								// cleared only by resetState or resetConstellations.
								if (!constellationUsed[GPS.getCode()]) {
									constellationUsed[GPS.getCode()] = true;

									for (TrackerListener callback :
											listeners) {
										if (callback != null)
											callback.onConstellationFix(GPS, true);
									}
								}
								break;
							case GLONASS:
								visibleSatCounts[GLONASS.getCode()]++;
								if (gpsSatellite.usedInFix()) {
									usedSatCounts[GLONASS.getCode()]++;
									if (gpsSatellite.hasEphemeris()) {
										ephemerisCounts[GLONASS.getCode()]++;
									}
									if (gpsSatellite.hasAlmanac()) {
										ephemerisCounts[GLONASS.getCode()]++;
									}
									snrSums[GLONASS.getCode()] += gpsSatellite.getSnr();
									used = true;
								}
								if (!constellationUsed[GLONASS.getCode()]) {
									constellationUsed[GLONASS.getCode()] = true;

									for (TrackerListener callback :
											listeners) {
										if (callback != null)
											callback.onConstellationFix(GLONASS, true);
									}
								}
								break;
							case QZSS:
								visibleSatCounts[QZSS.getCode()]++;
								if (gpsSatellite.usedInFix()) {
									usedSatCounts[QZSS.getCode()]++;
									if (gpsSatellite.hasEphemeris()) {
										ephemerisCounts[QZSS.getCode()]++;
									}
									if (gpsSatellite.hasAlmanac()) {
										ephemerisCounts[QZSS.getCode()]++;
									}
									snrSums[QZSS.getCode()] += gpsSatellite.getSnr();
									used = true;
								}
								if (!constellationUsed[QZSS.getCode()]) {
									constellationUsed[QZSS.getCode()] = true;

									for (TrackerListener callback :
											listeners) {
										if (callback != null)
											callback.onConstellationFix(QZSS, true);
									}
								}
								break;
							case BEIDOU:
								visibleSatCounts[BEIDOU.getCode()]++;
								if (gpsSatellite.usedInFix()) {
									usedSatCounts[BEIDOU.getCode()]++;
									if (gpsSatellite.hasEphemeris()) {
										ephemerisCounts[BEIDOU.getCode()]++;
									}
									if (gpsSatellite.hasAlmanac()) {
										ephemerisCounts[BEIDOU.getCode()]++;
									}
									snrSums[BEIDOU.getCode()] += gpsSatellite.getSnr();
									used = true;
								}
								if (!constellationUsed[BEIDOU.getCode()]) {
									constellationUsed[BEIDOU.getCode()] = true;

									for (TrackerListener callback :
											listeners) {
										if (callback != null)
											callback.onConstellationFix(BEIDOU, true);
									}
								}
								break;
							case GALILEO:
								visibleSatCounts[GALILEO.getCode()]++;
								if (gpsSatellite.usedInFix()) {
									usedSatCounts[GALILEO.getCode()]++;
									if (gpsSatellite.hasEphemeris()) {
										ephemerisCounts[GALILEO.getCode()]++;
									}
									if (gpsSatellite.hasAlmanac()) {
										ephemerisCounts[GALILEO.getCode()]++;
									}
									snrSums[GALILEO.getCode()] += gpsSatellite.getSnr();
									used = true;
								}
								if (!constellationUsed[GALILEO.getCode()]) {
									constellationUsed[GALILEO.getCode()] = true;

									for (TrackerListener callback :
											listeners) {
										if (callback != null)
											callback.onConstellationFix(GALILEO, true);
									}
								}
								break;
						}
					}
					if (multiConstellation) {
						for (GnssConstellation system :
								GnssConstellation.values()) {
							// Halving folds the two per-satellite flags together. For example, 4
							// used GPS satellites, all with ephemeris and almanac, give 8/2 = 4,
							// which equals the used count, so GPS gets fix type 3. If 2 of them
							// lack almanac, the result is 6/2 = 3 and GPS gets type 2.
							ephemerisCounts[system.getCode()] /= 2;
							// For example, used satellites at 30, 40 and 50 with 5 visible give
							// 120/5 = 24. A constellation with no visible satellite gets 0 instead
							// of a division by zero.
							snrSums[system.getCode()] = visibleSatCounts[system.getCode()] == 0 ? 0 : (snrSums[system.getCode()] / visibleSatCounts[system.getCode()]);

							if (usedSatCounts[system.getCode()] == 0) {
								constellationFixType[system.getCode()] = 1;
							} else {
								// Only GPS can reach fix type 2. Any other constellation with a
								// used satellite gets 3.
								if (system.getCode() == GPS.getCode()) {
									if (usedSatCounts[system.getCode()] == (int) ephemerisCounts[system.getCode()]) {
										constellationFixType[system.getCode()] = 3;
									} else {
										constellationFixType[system.getCode()] = 2;
									}
								} else {
									constellationFixType[system.getCode()] = 3;
								}
							}
						}
						// While NMEA is arriving, availability follows whether any satellite was
						// used in the fix during this report.
						if (nmeaActive) {
							if (!gnssAvailable && used)
								setGnssState(true);
							if (gnssAvailable && !used)
								setGnssState(false);
						}
						// Without NMEA and without availability, the per-constellation stats are
						// zeroed before they are reported, so listeners do not see counts for an
						// absent fix.
						if (!nmeaActive && !gnssAvailable) {
							for (GnssConstellation system :
								GnssConstellation.values()) {
								constellationFixType[system.getCode()] = 1;
								usedSatCounts[system.getCode()] = 0;
								ephemerisCounts[system.getCode()] = 0f;
								snrSums[system.getCode()] = 0f;
							}
						}

						// Listeners get satellite and stats updates only once multiConstellation
						// is set, which the check above makes true for any non-empty report.
						for (TrackerListener callback : listeners) {
							if (callback != null) {
								callback.onSatellites(satellites, getUsedSatelliteCount(), getVisibleSatelliteCount(), usedSatCounts, visibleSatCounts, visibleTotal, usedTotal);
								callback.onConstellationStats(constellationFixType, ephemerisCounts, snrSums);
							}
						}
					}

					break;
			}
		}
	};

	public final GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener(){
		public void onNmeaReceived(long timestamp, String nmea){
			// Sentences shorter than 6 characters are dropped because the type is read from
			// characters 3 to 5.
			if (nmea == null || nmea.isEmpty() || nmea.length() < 6)
				return;

			// The checksum after '*' is cut off, so the last split field is the final data value.
			// A '*' at index 0 or no '*' at all keeps the whole sentence.
			int starPos = nmea.indexOf("*");
			String messages;
			try {
				messages = starPos > 0 ? nmea.substring(0, starPos) : nmea;
			} catch (IndexOutOfBoundsException e) {
				messages = nmea;
			}

			// Keep trailing empty fields
			String[] nmeas = messages.split(",", -1);

			// Event 90 is sent on the first sentence after construction or after resetState.
			if (!nmeaActive) {
				nmeaActive = true;
				for (TrackerListener callback : listeners) {
					if (callback != null) {
						callback.onEvent(90);
					}
				}
			}

			String messageType = null;
			try {
				// Skipping the talker ID means "$GPGGA", "$GNGGA" and the like all give "GGA". A
				// sentence cut short by an early '*' leaves messageType null.
				messageType = messages.substring(3, 6);
			} catch (IndexOutOfBoundsException ignored) {
			}
			if (messageType != null) {
				if (messageType.equals("GGA")) {
					// In GGA, field 9 is the antenna altitude above mean sea level. The first
					// parsed value sets seaLevelKnown and sends event 92, and unparseable text is
					// ignored.
					if (nmeas.length > 9 && nmeas[9] != null && !nmeas[9].isEmpty()) {
						try {
							nmeaAltitude = Double.parseDouble(nmeas[9]) - 0;

							if (!seaLevelKnown) {
								seaLevelKnown = true;
								for (TrackerListener callback : listeners) {
									if (callback != null) {
										callback.onEvent(92);
									}
								}
							}
						} catch (NumberFormatException ignored) {
						}
					}

				} else if (messageType.equals("GSA")) {
					// GSA field 2 is the fix mode, and after the checksum is cut the last three
					// fields are PDOP, HDOP and VDOP. They are counted from the end because the
					// satellite ID fields in between may be empty. For example,
					// "$GPGSA,A,3,04,05,,,,,,,,,,,2.5,1.3,2.1*39" gives mode 3, PDOP 2.5, HDOP 1.3
					// and VDOP 2.1.
					if (nmeas.length > 6 && nmeas[2] != null && !nmeas[2].isEmpty()
							&& nmeas[nmeas.length - 3] != null && !nmeas[nmeas.length - 3].isEmpty()
							&& nmeas[nmeas.length - 2] != null && !nmeas[nmeas.length - 2].isEmpty()
							&& nmeas[nmeas.length - 1] != null && !nmeas[nmeas.length - 1].isEmpty()) {
						try {
							// Mode 1 means no fix, so DOP values are taken only from 2D or 3D
							// fixes.
							if (Integer.parseInt(nmeas[2]) > 1) {
								pdop = Double.parseDouble(nmeas[nmeas.length - 3]);
								hdop = Double.parseDouble(nmeas[nmeas.length - 2]);
								vdop = Double.parseDouble(nmeas[nmeas.length - 1]);

								// The first time all three DOP values are non-zero,
								// updateEstimates switches from accuracy weighting to DOP
								// weighting. A running estimate is therefore restarted so the two
								// kinds of sums are not mixed.
								if (!positionReady && pdop != 0 && hdop != 0 && vdop != 0) {
									positionReady = true;
									for (TrackerListener callback : listeners) {
										if (callback != null) {
											callback.onEvent(93);
										}
									}

									if (accumulating) {
										resetEstimates();

										for (TrackerListener callback : listeners) {
											if (callback != null) {
												callback.onEvent(35);
											}
										}
									}
								}

								for (TrackerListener callback : listeners)
									if (callback != null) {
										callback.onNmeaDop(pdop, hdop, vdop);
									}
							}
						} catch (NumberFormatException ignored) {
						}
					}
				}
			}

			// Every sentence is passed on raw, with its checksum, whether or not it was parsed.
			for (TrackerListener callback : listeners) {
				if (callback != null) {
					callback.onNmea(nmea);
				}
			}
		}
	};

	public final SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {

			// This is exponential smoothing. For example, a filtered 1000.0 and a new reading of
			// 1010.0 give 1000 + 0.847 × 10 = 1008.47.
			final double sensorAlpha = 0.847;

			// The first reading seeds the filter, because the field starts as NaN and arithmetic
			// with NaN would stay NaN.
			if (Double.isNaN(pressureFiltered)) {
				pressureFiltered = sensorEvent.values[0];
			} else {
				pressureFiltered += sensorAlpha * (sensorEvent.values[0] - pressureFiltered);
			}

			for (TrackerListener callback : listeners)
				if (callback != null) {
					// The pressure sensor reports hPa. Each reading also runs the altitude
					// formula, with the NMEA sea-level altitude as the height reference.
					callback.onSensorPressure(pressureFiltered, estimateBarometricAltitude(pressureFiltered, seaLevelPressure, temperature, nmeaAltitude));
				}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracyLevel) {

		}
	};

	//Constructors

	public LocationTracker() {
		super();
		// The list must exist before initialize, which goes on to requestFix and can dispatch
		// listener callbacks.
		listeners = new CopyOnWriteArrayList<>();

		initialize();
	}

	//Class getters and setters

	public void removeListener(TrackerListener listener) {
		if (listener != null)
			listeners.remove(listener);
	}

	public boolean isGnssAvailableFlag() {
		return gnssAvailable;
	}

	public boolean isLocationEnabled() {
		return locationEnabled;
	}

	public boolean isFineLocationGranted() {
		return fineLocationGranted;
	}

	public boolean isGpsActive() {
		return gpsActive;
	}

	public boolean isForced() {
		// A requester registered under the name "FORCED" is what makes this true.
		return requesters.contains("FORCED");
	}

	public boolean isSensorAvailable() {
		return sensorAvailable;
	}

	public boolean isSensorRegistered() {
		return sensorRegistered;
	}

	public boolean isFirstFixReceived() {
		return firstFixReceived;
	}

	public boolean hasFix() {
		return hasFix;
	}

	public int getFixType() {
		return fixType;
	}

	public int getFixStatus0() {
		return fixStatus0;
	}

	public int getFixStatus1() {
		return fixStatus1;
	}

	public int getFixStatus2() {
		return fixStatus2;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public double getHdop() {
		return hdop;
	}

	public double getPdop() {
		return pdop;
	}

	public double getVdop() {
		return vdop;
	}

	public float[] getSnrSums() {
		// This and the array getters below return the live arrays, not copies. A caller that
		// writes into them changes tracker state.
		return snrSums;
	}

	public int[] getConstellationFixType() {
		return constellationFixType;
	}

	public boolean[] getConstellationUsed() {
		return constellationUsed;
	}

	public ArrayList<GnssSatellite> getSatellites() {
		return satellites;
	}

	public int getVisibleTotal() {
		return visibleTotal;
	}

	public int getUsedTotal() {
		return usedTotal;
	}

	public int[] getUsedSatCounts() {
		return usedSatCounts;
	}

	public int[] getVisibleSatCounts() {
		return visibleSatCounts;
	}

	public void setConvergenceEnabled(boolean convergenceEnabled) {
		this.convergenceEnabled = convergenceEnabled;
	}

	public void setWeatherAllowed(boolean weatherAllowed) {
		this.weatherAllowed = weatherAllowed;
	}

	//Methods
	public boolean checkFinePermission() {
		// The cached flag is refreshed on each call, so the permission is re-checked whenever a
		// request path runs.
		fineLocationGranted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
		return fineLocationGranted;
	}

	@SuppressWarnings("deprecation")
	public void requestDefaultLocation() {
		// Takes the last-known-location path at medium accuracy without altitude, not a fresh
		// one-shot fix.
		requestLocationFix(Criteria.ACCURACY_MEDIUM, false);
	}

	@SuppressWarnings("deprecation")
	public final void requestSingleFix() {
		// Asks for one fix from whichever provider the criteria select. The answer arrives in
		// onLocationChanged, which sees networkActive and handles it as a one-shot result.
		if (locationManager != null) {
			Criteria criteria = new Criteria();

			try {
				// Criteria.setAccuracy throws IllegalArgumentException for values other than its
				// accuracy constants, so a bad accuracyLevel falls back to medium.
				criteria.setAccuracy(accuracyLevel);
			} catch (Exception e) {
				criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
			}
			criteria.setAltitudeRequired(altitudeRequested);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setSpeedRequired(false);

			try {
				if (checkFinePermission()) {
					// A null Looper delivers the callback on the calling thread's looper.
					locationManager.requestSingleUpdate(criteria, locationListener, null);
				}
			} catch (Exception e) {
				// A failed request returns before singleFixPending is cleared, so resumeRequests
				// tries again.
				return;
			}

			// Each one-shot request also forces a weather lookup, if weather is allowed and none
			// is running.
			maybeFetchWeather(true);

			singleFixPending = false;
			networkActive = true;

			for (TrackerListener callback : listeners)
				if (callback != null)
					callback.onEvent(36);
		}
	}

	/**
	 * singleFixPending is set before the permission check, so a denied request stays pending for
	 * resumeRequests.
	 */
	public void requestFix(int accuracy, boolean altitude) {
		accuracyLevel = accuracy;
		altitudeRequested = altitude;

		singleFixPending = true;

		if (checkFinePermission())
			requestSingleFix();
		else
			MapUtils.showToastText(context, MapUtils.cachedUnitCode, context.getString(R.string.grantlocationpermission), Toast.LENGTH_LONG);
	}

	public void requestLocationFix(int accuracy, boolean altitude) {
		criteriaAccuracy = accuracy;
		requireAltitude = altitude;

		// Set before the permission check, so a denied request is replayed by resumeRequests
		// through loadLastKnownLocation.
		fixRequested = true;

		if (checkFinePermission())
			loadLastKnownLocation();
		else
			MapUtils.showToastText(context, MapUtils.cachedUnitCode, context.getString(R.string.grantlocationpermission), Toast.LENGTH_LONG);
	}

	public void cancelLocationRequest() {
		// Drops fix requests still waiting for resumeRequests.
		singleFixPending = false;
		fixRequested = false;
	}

	@SuppressWarnings("deprecation")
	public void setSensorEnabled(boolean enabled) {
		// The wanted state is stored even without a sensor. The listener is registered or
		// unregistered only when its registration state changes, and events 3 and 4 report those
		// changes.
		sensorEnabled = enabled;

		if (sensorEnabled) {
			if (sensorAvailable && !sensorRegistered) {
				sensorManager.registerListener(sensorListener, pressureSensor, SensorManager.SENSOR_DELAY_UI);
				sensorRegistered = true;

				for (TrackerListener callback : listeners)
					if (callback != null)
						callback.onEvent(3);
			}
		} else {
			if (sensorAvailable && sensorRegistered) {
				sensorManager.unregisterListener(sensorListener);
				sensorRegistered = false;

				for (TrackerListener callback : listeners)
					if (callback != null)
						callback.onEvent(4);
			}
		}
	}

	@SuppressWarnings("deprecation")
	public final void startGpsUpdates() {
		if (locationManager != null) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					locationManager.addNmeaListener(nmeaMessageListener, null);
				else
					locationManager.addNmeaListener(nmeaListener);

				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					locationManager.registerGnssStatusCallback(gnssStatusCallback);
				else
					locationManager.addGpsStatusListener(gpsStatusListener);
			} catch (SecurityException e) {
				gpsPending = true;
				return;
			} catch (IllegalArgumentException e) {
				gpsPending = true;
				return;
			}

			// Starting GPS forces a weather lookup, subject to weatherAllowed and any fetch
			// already running.
			maybeFetchWeather(true);

			gpsActive = true;
			gpsPending = false;

			for (TrackerListener callback : listeners)
				if (callback != null)
					callback.onEvent(1);
		}
	}

	/**
	 * The requester is recorded first, so removeRequester can later balance it even when GPS could
	 * not start.
	 */
	public void requestGps(String requesterName) {
		if (!requesters.contains(requesterName))
			addRequesterName(requesterName);

		if (checkFinePermission()) {
			if (isLocationEnabled() && !gpsActive) {
				startGpsUpdates();
				return;
			}
		} else {
			MapUtils.showToastText(context, MapUtils.cachedUnitCode, context.getString(R.string.grantlocationpermission), Toast.LENGTH_LONG);
		}
		// Every path except a successful start ends here. That includes the case where updates are
		// already active, or where location is disabled.
		gpsPending = true;
	}

	public final void addRequesterName(String requesterName) {
		if (!requesters.contains(requesterName)) {
			requesters.add(requesterName);
		}
	}

	public final void removeRequesterName(String requesterName) {
		requesters.remove(requesterName);
	}

	/**
	 * An empty name drops all requesters at once.
	 */
	public void removeRequester(String requesterName) {
		if (requesterName.equals("")) {
			requesters.clear();
		} else
			removeRequesterName(requesterName);

		if (requesters.size() == 0) {
			// While a one-shot request is in flight, onLocationChanged stops GPS itself when no
			// requesters remain, so nothing is stopped here.
			if (!networkActive) {
				gpsPending = false;

				if (isGpsActive()) {
					if (checkFinePermission()) {
						if (isLocationEnabled())
							stopGpsListening();
					}
				}
			}
		}
	}

	/**
	 * enableConvergence is applied even when an estimate is already running. Sums are reset and
	 * event 31 is sent only on the start transition.
	 */
	public void startEstimation(boolean enableConvergence) {
		convergenceEnabled = enableConvergence;

		if (!accumulating) {
			resetEstimates();

			accumulating = true;

			for (TrackerListener callback : listeners)
				if (callback != null)
					callback.onEvent(31);
		}
	}

	/**
	 * Resetting sends zeroed estimates to listeners before event 34.
	 */
	public void stopEstimation() {
		if (accumulating) {
			accumulating = false;

			resetEstimates();

			for (TrackerListener callback : listeners)
				if (callback != null)
					callback.onEvent(34);
		}
	}

	/**
	 * Stops accumulating but keeps the sums, so onConverged carries the final means and estimates.
	 * Event 32 comes first, then event 33 only if notifyCallbacks is set.
	 */
	public void notifyConverged(boolean notifyCallbacks) {
		if (accumulating) {
			accumulating = false;

			for (TrackerListener callback : listeners)
				if (callback != null) {
					callback.onEvent(32);
					callback.onConverged(meanLat, meanLon, meanAlt, meanNmeaAlt, accuracyEstimate, combinedEstimate, latLonEstimate, altEstimate, sampleCountA, sampleCountB);
				}

			if (notifyCallbacks)
				for (TrackerListener callback : listeners)
					if (callback != null)
						callback.onEvent(33);
		}
	}

	public final void updateEstimates() {
		boolean update;
		double weight;

		// Samples are only accumulated when the reported accuracy, converted to the settings unit,
		// is within maxAcc.
		update = MapUtils.convertMetersToUnit(accuracy, settings.units) <= settings.maxAcc;

		if (update) {
			// With DOP values known, horizontal and vertical samples are weighted separately by
			// inverse cubed DOP. Without them, every sample is weighted by inverse cubed reported
			// accuracy.
			if (positionReady) {
				//Position estimate: use HDOP^3 as weight
				if (hdop <= settings.maxDop && hdop != 0) {
					weight = 1 / (hdop * hdop * hdop);
					sumLat += weight * latitude;
					sumLon += weight * longitude;
					weightSum += weight;
					meanLat = sumLat / weightSum;
					meanLon = sumLon / weightSum;
					latLonEstimate = Math.pow(1 / weightSum, 1. / 3);
					// The accuracy estimate is weighted by reported accuracy instead of DOP, with
					// zero accuracy treated as 1: accuracy 5 gives 1/125, and five such samples
					// give (1/0.04)^(1/3), about 2.92.
					weight = 1 / Math.pow(accuracy == 0 ? 1 : accuracy, 3);
					accuracyWeightSum += weight;
					accuracyEstimate = Math.pow(1 / accuracyWeightSum, 1. / 3);
					sampleCountA++;
				}

				//Altitude estimate: use VDOP^3 as weight
				if (vdop <= settings.maxDop && vdop != 0) {
					weight = 1 / (vdop * vdop * vdop);
					sumAlt += weight * altitude;
					if (seaLevelKnown)
						sumNmeaAlt += weight * nmeaAltitude;
					altWeightSum += weight;
					meanAlt = sumAlt / altWeightSum;
					if (seaLevelKnown)
						meanNmeaAlt = sumNmeaAlt / altWeightSum;
					altEstimate = Math.pow(1 / altWeightSum, 1. / 3);
					sampleCountB++;
				}

				// This is the cube root of the sum of squares. For example, latLonEstimate 2 and
				// altEstimate 2 give 8^(1/3) = 2.
				combinedEstimate = Math.pow(latLonEstimate * latLonEstimate + altEstimate * altEstimate, 1. / 3);
			} else {
				//Without DOP values, weight by the reported accuracy
				weight = 1 / Math.pow(accuracy == 0 ? 1 : accuracy, 3);
				sumLat += weight * latitude;
				sumLon += weight * longitude;
				sumAlt += weight * altitude;
				if (seaLevelKnown)
					sumNmeaAlt += weight * nmeaAltitude;
				weightSum = accuracyWeightSum = altWeightSum = weightSum + weight;
				meanLat = sumLat / weightSum;
				meanLon = sumLon / weightSum;
				meanAlt = sumAlt / weightSum;
				if (seaLevelKnown)
					meanNmeaAlt = sumNmeaAlt / weightSum;
				latLonEstimate = altEstimate = 0;
				accuracyEstimate = Math.pow(1 / weightSum, 1. / 3);
				sampleCountB = ++sampleCountA;
			}
		}

		// The convergence test runs even when this sample failed the accuracy gate. Both counts
		// must reach measThresh, and the accuracy estimate, converted to the display unit, must
		// fall below the threshold.
		if (convergenceEnabled
				&& sampleCountA >= settings.measThresh && sampleCountB >= settings.measThresh
				&& MapUtils.convertMetersToUnit(accuracyEstimate, settings.units) <= settings.accThresh) {
			// On convergence, listeners get onConverged (through notifyConverged) instead of
			// onEstimates for this sample.
			notifyConverged(true);
		} else
			for (TrackerListener callback :
					listeners) {
				if (callback != null)
					callback.onEstimates(meanLat, meanLon, meanAlt, meanNmeaAlt, accuracyEstimate, combinedEstimate, latLonEstimate, altEstimate, sampleCountA, sampleCountB);
			}
	}

	/**
	 * GeomagneticField is evaluated at the fix's position and altitude but at the current time,
	 * not the fix time. A null location gives NaN.
	 */
	public float getMagneticDeclination(Location location) {
		if (location != null) {
			GeomagneticField field = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
			return field.getDeclination();
		}

		return Float.NaN;
	}

	@SuppressWarnings("deprecation")
	public final void stopGpsListening() {
		if (locationManager != null) {
			try {
				// A SecurityException here returns before any other listener is removed, so
				// gpsActive stays true.
				locationManager.removeUpdates(locationListener);
			} catch (SecurityException e) {
				return;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				locationManager.removeNmeaListener(nmeaMessageListener);
			else
				locationManager.removeNmeaListener(nmeaListener);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
			} else
				locationManager.removeGpsStatusListener(gpsStatusListener);

			gpsActive = false;
			// resetState clears satellite, NMEA and estimation state, so the next session sends
			// events 90, 91, 92 and 93 again.
			resetState();
			for (TrackerListener callback : listeners) {
				if (callback != null)
					callback.onEvent(-1);
			}
		}
	}

	/**
	 * Works only when location is enabled. With a network, it deletes the aiding data, then asks
	 * for XTRA and time injection, and sends event 10. Without a network it changes nothing and
	 * sends event 11.
	 */
	public void injectAidingData() {
		if (locationManager != null && isLocationEnabled()) {
			Bundle bundle;
			if (isNetworkConnected()) {
				bundle = new Bundle();
				locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
				locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", bundle);
				locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", bundle);

				for (TrackerListener callback : listeners)
					if (callback != null)
						callback.onEvent(10);
			} else
				for (TrackerListener callback : listeners)
					if (callback != null)
						callback.onEvent(11);
		}
	}

	// Altitude from the measured and sea level pressure (barometric formula), smoothed
	public final double estimateBarometricAltitude(double measured, double sea, double temp, double alt) {
		final double sensorAlpha = 0.847;
		if (Double.isNaN(sea))
			sea = 1013.25;
		// A NaN alt makes h the previous barometricAltitude, so the last fitted altitude feeds the
		// temperature term. A NaN temperature falls back to 288.15 and a NaN sea level pressure to
		// 1013.25.
		double T0 = Double.isNaN(temp) ? 288.15 : temp, h = Double.isNaN(alt) ? barometricAltitude : alt, TLR = -0.00649, currentMeasuredPressure, P0 = sea;

		// A zero or NaN reading is replaced by P0, so the ratio is 1 and the target altitude is 0.
		currentMeasuredPressure = Double.isNaN(measured) || measured == 0 ? P0 : measured;
		// With TLR negative, this adds 0.00649 per meter of h to T0. For example, T0 288.15 and h
		// 100 give 288.799.
		double temperatureAtAltitude = T0 - h * TLR;
		// The result is smoothed toward the formula's value. For example, a reading equal to P0
		// targets 0, so a previous 100 becomes 100 − 100 × 0.847 = 15.3.
		barometricAltitude += (temperatureAtAltitude / TLR * (Math.pow(currentMeasuredPressure / P0, 0.1899705238) - 1) - barometricAltitude) * sensorAlpha;

		if (historyEnabled)
			history.addBarometricAltitude(barometricAltitude);

		return barometricAltitude;
	}

	public final boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as connected.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	@SuppressWarnings("deprecation")
	public void resumeRequests() {
		if (gpsPending)
			startGpsUpdates();
		if (singleFixPending)
			requestSingleFix();
		if (fixRequested) {
			loadLastKnownLocation();
		}
	}

	public final void initialize() {
		// Without an application context nothing is set up. locationManager then stays null, and
		// the methods that check it do nothing.
		if ((context = MyApplication.getAppContext()) != null) {

			reloadSettings();

			// SharedPreferences keeps only weak references to change listeners, so reloads keep
			// arriving only while this tracker is referenced elsewhere.
			PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);

			//Retrieve system services
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
			// Devices without a pressure sensor leave sensorAvailable false, and setSensorEnabled
			// then registers nothing.
			sensorAvailable = pressureSensor != null;

			// On API 24 and above, the callbacks must exist before startGpsUpdates registers them.
			// Below that level those fields stay null and the older listeners are used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				initGnssCallback();
			}

			// Construction ends with a one-shot medium-accuracy fix, or a pending one if
			// permission is missing.
			requestFix(Criteria.ACCURACY_MEDIUM, false);
		}
	}

	public final void initGnssCallback () {
		// Adapts the newer NMEA callback to the older listener, swapping the argument order, so
		// both API levels share one parser.
		nmeaMessageListener = new OnNmeaMessageListener() {
			@Override
			public void onNmeaMessage(String message, long timestamp) {
				nmeaListener.onNmeaReceived(timestamp, message);
			}
		};

		// API 24+ counterpart of gpsStatusListener. It keeps the same counters, but takes the
		// constellation from the status report instead of the PRN and uses C/N0 in dB-Hz instead
		// of SNR.
		gnssStatusCallback = new GnssStatus.Callback() {
			@Override
			public void onFirstFix(int ttffMillis) {
				super.onFirstFix(ttffMillis);
				if (!firstFixReceived) {
					firstFixReceived = true;
					for (TrackerListener callback : listeners)
						if (callback != null)
							callback.onEvent(22);
				}
			}

			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				super.onSatelliteStatusChanged(status);

				int nsat = status.getSatelliteCount();

				usedSatCounts[GPS.getCode()] = 0;
				usedSatCounts[GLONASS.getCode()] = 0;
				usedSatCounts[QZSS.getCode()] = 0;
				usedSatCounts[BEIDOU.getCode()] = 0;
				usedSatCounts[GALILEO.getCode()] = 0;
				visibleSatCounts[GNSS.getCode()] = 0;
				visibleSatCounts[GPS.getCode()] = 0;
				visibleSatCounts[GLONASS.getCode()] = 0;
				visibleSatCounts[QZSS.getCode()] = 0;
				visibleSatCounts[BEIDOU.getCode()] = 0;
				visibleSatCounts[GALILEO.getCode()] = 0;
				ephemerisCounts[GPS.getCode()] = 0f;
				ephemerisCounts[GLONASS.getCode()] = 0f;
				ephemerisCounts[QZSS.getCode()] = 0f;
				ephemerisCounts[BEIDOU.getCode()] = 0f;
				ephemerisCounts[GALILEO.getCode()] = 0f;
				snrSums[GPS.getCode()] = 0f;
				snrSums[GLONASS.getCode()] = 0f;
				snrSums[QZSS.getCode()] = 0f;
				snrSums[BEIDOU.getCode()] = 0f;
				snrSums[GALILEO.getCode()] = 0f;
				visibleTotal = 0;
				usedTotal = 0;

				// As in the older listener, any non-empty report sets multiConstellation and sends
				// event 91 once.
				if (status.getSatelliteCount() != 0 && !multiConstellation) {
					multiConstellation = true;

					for (TrackerListener callback : listeners)
						if (callback != null)
							callback.onEvent(91);
				}

				satellites.clear();

				// Records whether any satellite is used in the fix, which drives the availability
				// switch below while NMEA is arriving.
				boolean usedInFix = false;
				for (int index = 0; index < nsat; index++) {
					satellites.add(new GnssSatellite(status.getConstellationType(index),
							status.getSvid(index), status.getCn0DbHz(index), status.getAzimuthDegrees(index),
							status.getElevationDegrees(index), status.hasAlmanacData(index), status.hasEphemerisData(index),
							status.usedInFix(index)));

					visibleSatCounts[GNSS.getCode()]++;

					// SBAS, IRNSS and unknown constellation types match no case and count only
					// toward the GNSS visible total.
					switch (status.getConstellationType(index)) {
						case GnssStatus.CONSTELLATION_GPS:
							visibleSatCounts[GPS.getCode()]++;

							if (status.usedInFix(index)) {
								usedInFix = true;
								usedSatCounts[GPS.getCode()]++;
								if (status.hasEphemerisData(index)) {
									ephemerisCounts[GPS.getCode()]++;
									usedTotal++;
								}
								if (status.hasAlmanacData(index)) {
									ephemerisCounts[GPS.getCode()]++;
									visibleTotal++;
								}
								snrSums[GPS.getCode()] += status.getCn0DbHz(index);
							}

							if (!constellationUsed[GPS.getCode()]) {
								constellationUsed[GPS.getCode()] = true;

								for (TrackerListener callback :
										listeners) {
									if (callback != null)
										callback.onConstellationFix(GPS, true);
								}
							}

							break;
						case GnssStatus.CONSTELLATION_GLONASS:
							visibleSatCounts[GLONASS.getCode()]++;

							if (status.usedInFix(index)) {
								usedInFix = true;
								usedSatCounts[GLONASS.getCode()]++;
								if (status.hasEphemerisData(index)) {
									ephemerisCounts[GLONASS.getCode()]++;
								}
								if (status.hasAlmanacData(index)) {
									ephemerisCounts[GLONASS.getCode()]++;
								}
								snrSums[GLONASS.getCode()] += status.getCn0DbHz(index);
							}

							if (!constellationUsed[GLONASS.getCode()]) {
								constellationUsed[GLONASS.getCode()] = true;

								for (TrackerListener callback :
										listeners) {
									if (callback != null)
										callback.onConstellationFix(GLONASS, true);
								}
							}

							break;
						case GnssStatus.CONSTELLATION_QZSS:
							visibleSatCounts[QZSS.getCode()]++;

							if (status.usedInFix(index)) {
								usedInFix = true;
								usedSatCounts[QZSS.getCode()]++;
								if (status.hasEphemerisData(index)) {
									ephemerisCounts[QZSS.getCode()]++;
								}
								if (status.hasAlmanacData(index)) {
									ephemerisCounts[QZSS.getCode()]++;
								}
								snrSums[QZSS.getCode()] += status.getCn0DbHz(index);
							}

							if (!constellationUsed[QZSS.getCode()]) {
								constellationUsed[QZSS.getCode()] = true;

								for (TrackerListener callback :
										listeners) {
									if (callback != null)
										callback.onConstellationFix(QZSS, true);
								}
							}

							break;
						case GnssStatus.CONSTELLATION_BEIDOU:

							visibleSatCounts[BEIDOU.getCode()]++;

							if (status.usedInFix(index)) {
								usedInFix = true;
								usedSatCounts[BEIDOU.getCode()]++;
								if (status.hasEphemerisData(index)) {
									ephemerisCounts[BEIDOU.getCode()]++;
								}
								if (status.hasAlmanacData(index)) {
									ephemerisCounts[BEIDOU.getCode()]++;
								}
								snrSums[BEIDOU.getCode()] += status.getCn0DbHz(index);
							}

							if (!constellationUsed[BEIDOU.getCode()]) {
								constellationUsed[BEIDOU.getCode()] = true;

								for (TrackerListener callback :
										listeners) {
									if (callback != null)
										callback.onConstellationFix(BEIDOU, true);
								}
							}

							break;
						case GnssStatus.CONSTELLATION_GALILEO:
							visibleSatCounts[GALILEO.getCode()]++;

							if (status.usedInFix(index)) {
								usedInFix = true;
								usedSatCounts[GALILEO.getCode()]++;
								if (status.hasEphemerisData(index)) {
									ephemerisCounts[GALILEO.getCode()]++;
								}
								if (status.hasAlmanacData(index)) {
									ephemerisCounts[GALILEO.getCode()]++;
								}
								snrSums[GALILEO.getCode()] += status.getCn0DbHz(index);
							}

							if (!constellationUsed[GALILEO.getCode()]) {
								constellationUsed[GALILEO.getCode()] = true;

								for (TrackerListener callback :
										listeners) {
									if (callback != null)
										callback.onConstellationFix(GALILEO, true);
								}
							}

							break;
					}
				}
				// Same post-processing as the older listener: halve the ephemeris counts, average
				// the signal over visible satellites, set fix types, and update availability.
				if (multiConstellation) {
					for (GnssConstellation system :
							GnssConstellation.values()) {
						ephemerisCounts[system.getCode()] /= 2;
						snrSums[system.getCode()] = visibleSatCounts[system.getCode()] == 0 ? 0 : (snrSums[system.getCode()] / visibleSatCounts[system.getCode()]);

						if (usedSatCounts[system.getCode()] == 0) {
							constellationFixType[system.getCode()] = 1;
						} else {
							if (system.getCode() == GPS.getCode()) {
								if (usedSatCounts[system.getCode()] == (int) ephemerisCounts[system.getCode()]) {
									constellationFixType[system.getCode()] = 3;
								} else {
									constellationFixType[system.getCode()] = 2;
								}
							} else {
								constellationFixType[system.getCode()] = 3;
							}
						}
					}
					if (nmeaActive) {
						if (!gnssAvailable && usedInFix)
							setGnssState(true);
						if (gnssAvailable && !usedInFix)
							setGnssState(false);
					}
					if (!nmeaActive && !gnssAvailable) {
						for (GnssConstellation system :
							GnssConstellation.values()) {
							constellationFixType[system.getCode()] = 1;
							usedSatCounts[system.getCode()] = 0;
							ephemerisCounts[system.getCode()] = 0f;
							snrSums[system.getCode()] = 0f;
						}
					}

					for (TrackerListener callback : listeners) {
						if (callback != null) {
							callback.onSatellites(satellites, getUsedSatelliteCount(), getVisibleSatelliteCount(), usedSatCounts, visibleSatCounts, visibleTotal, usedTotal);
							callback.onConstellationStats(constellationFixType, ephemerisCounts, snrSums);
						}
					}
				}
			}

			@Override
            public void onStarted() {
                super.onStarted();

            }

            @Override
            public void onStopped() {
                super.onStopped();

            }
        };
	}

	public void reloadSettings() {
		// Also called by onSharedPreferenceChanged's equivalent logic, so settings always reflect
		// the stored preferences after any change.
		settings = MapUtils.loadSettings(context);
	}

	/**
	 * Unlike resetState, this clears the GNSS slot of constellationUsed as well. It leaves
	 * visibleTotal, usedTotal, multiConstellation and the NMEA flags untouched.
	 */
	public final void resetConstellations () {
		for (GnssConstellation system :
				GnssConstellation.values()) {
			satellites.clear();
			constellationUsed[system.getCode()] = false;
			constellationFixType[system.getCode()] = 1;
			usedSatCounts[system.getCode()] = 0;
			visibleSatCounts[system.getCode()] = 0;
			ephemerisCounts[system.getCode()] = 0f;
			snrSums[system.getCode()] = 0f;

			firstFixReceived = false;
		}
	}

	/**
	 * Run by stopGpsListening. It also stops accumulation without sending an estimation event, and
	 * puts slot 0 of constellationUsed back to its initial true.
	 */
	public final void resetState () {
		gnssAvailable = false;
		firstFixReceived = false;
		lastFixTime = 0;

		accumulating = false;
		multiConstellation = false;
		nmeaActive = false;
		positionReady = false;
		seaLevelKnown = false;

		constellationUsed[0] = true;
		constellationUsed[1] = false;
		constellationUsed[2] = false;
		constellationUsed[3] = false;
		constellationUsed[4] = false;
		constellationUsed[5] = false;

		constellationFixType[0] = 1;
		constellationFixType[1] = 1;
		constellationFixType[2] = 1;
		constellationFixType[3] = 1;
		constellationFixType[4] = 1;
		constellationFixType[5] = 1;

		ephemerisCounts[0] = 0;
		ephemerisCounts[1] = 0;
		ephemerisCounts[2] = 0;
		ephemerisCounts[3] = 0;
		ephemerisCounts[4] = 0;
		ephemerisCounts[5] = 0;

		snrSums[0] = 0;
		snrSums[1] = 0;
		snrSums[2] = 0;
		snrSums[3] = 0;
		snrSums[4] = 0;
		snrSums[5] = 0;

		usedSatCounts[0] = 0;
		usedSatCounts[1] = 0;
		usedSatCounts[2] = 0;
		usedSatCounts[3] = 0;
		usedSatCounts[4] = 0;
		usedSatCounts[5] = 0;

		visibleSatCounts[0] = 0;
		visibleSatCounts[1] = 0;
		visibleSatCounts[2] = 0;
		visibleSatCounts[3] = 0;
		visibleSatCounts[4] = 0;
		visibleSatCounts[5] = 0;

		visibleTotal = 0;
		usedTotal = 0;

		satellites.clear();
	}

	public final void resetEstimates() {
		sumLat = sumLon = sumAlt = 0;
		// A NaN start keeps the sea-level sum and mean NaN for this whole estimate when no GGA
		// altitude was known at reset time. Adding to NaN stays NaN.
		sumNmeaAlt = seaLevelKnown ? 0 : Double.NaN;
		accuracyWeightSum = weightSum = altWeightSum = 0;

		meanLat = meanLon = meanAlt = 0;
		meanNmeaAlt = seaLevelKnown ? 0 : Double.NaN;

		accuracyEstimate = combinedEstimate = latLonEstimate = altEstimate = 0;

		sampleCountA = sampleCountB = 0;

		// Listeners receive the zeroed values at once, so displays restart from zero.
		for (TrackerListener callback : listeners)
			if (callback != null)
				callback.onEstimates(meanLat, meanLon, meanAlt, meanNmeaAlt, accuracyEstimate, combinedEstimate, latLonEstimate, altEstimate, sampleCountA, sampleCountB);
	}

	/**
	 * Reports the new fixType value as the flag type with true. setHasFix uses type 0 with its
	 * boolean, and both report only on change.
	 */
	public void setFixType(int fixType) {
		if (fixType != this.fixType) {
			this.fixType = fixType;
			for (TrackerListener callback :
					listeners) {
				if (callback != null)
                    callback.onFlagChanged(fixType, true);
			}
		}
	}

	public void setHasFix(boolean hasFix) {
		if (hasFix != this.hasFix) {
			this.hasFix = hasFix;
			for (TrackerListener callback :
					listeners) {
				if (callback != null)
                    callback.onFlagChanged(0, hasFix);
			}
		}
	}

	/**
	 * Acts only on transitions. Repeated calls with the same value send nothing.
	 */
	public final void setGnssState(boolean available) {
		if (available) {
			if (!gnssAvailable) {
				gnssAvailable = true;
				for (TrackerListener callback :
						listeners) {
					if (callback != null)
                        callback.onEvent(20);
				}

				// The GNSS slot's fix type is 3 while available and 1 otherwise, and the stats are
				// sent right after the change.
				constellationFixType[GNSS.getCode()] = 3;

				for (TrackerListener callback : listeners)
					if (callback != null)
                        callback.onConstellationStats(constellationFixType, ephemerisCounts, snrSums);

				// Availability implies a fix, so event 22 is sent here if no first fix was
				// recorded yet.
				if (!firstFixReceived) {
					firstFixReceived = true;
					for (TrackerListener callback :
							listeners) {
						if (callback != null)
							callback.onEvent(22);
					}
				}
			}
		} else {
			if (gnssAvailable) {
				gnssAvailable = false;
				for (TrackerListener callback :
						listeners) {
					if (callback != null)
                        callback.onEvent(21);
				}

				constellationFixType[GNSS.getCode()] = 1;

				for (TrackerListener callback : listeners)
					if (callback != null)
						callback.onConstellationStats(constellationFixType, ephemerisCounts, snrSums);

				// The GNSS used count is zeroed after listeners have already received the stats.
				usedSatCounts[GNSS.getCode()] = 0;
			}
		}
	}

	public void maybeFetchWeather(boolean force) {
		// At most one fetch every 15 minutes (900000 ms) unless force is true, and never while a
		// fetch is running.
		if (weatherAllowed && !weatherInProgress && (Calendar.getInstance().getTimeInMillis() - lastWeatherFetch > 1000 * 60 * 15 || force)) {
			// Uses the last known location of the best coarse provider. enabledOnly follows
			// gpsActive, and the lookup uses a local location rather than the lastLocation field.
			try {
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(true);
				criteria.setSpeedRequired(false);
				if (locationManager.getBestProvider(criteria, gpsActive) != null) {
					LocationProvider provider = locationManager.getProvider(locationManager.getBestProvider(criteria, gpsActive));
					Location lastLocation = locationManager.getLastKnownLocation(provider.getName());
					if (lastLocation != null) {
						new WeatherFetchTask().execute(lastLocation.getLatitude(), lastLocation.getLongitude());
						// The timestamp is set only when a location was found, so a lookup with no
						// location is retried on the next call.
						lastWeatherFetch = Calendar.getInstance().getTimeInMillis();
					}
				}
			} catch (SecurityException e) {

			}
		}
	}

	public final void loadLastKnownLocation() {
		if (locationManager != null) {
			LocationProvider provider;
			Location location;

			Criteria criteria = new Criteria();
			criteria.setAccuracy(criteriaAccuracy);
			criteria.setAltitudeRequired(requireAltitude);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setSpeedRequired(false);

			try {
				// If no provider matches, the provider lookup throws IllegalArgumentException,
				// which is ignored below.
				provider = locationManager.getProvider(locationManager.getBestProvider(criteria, gpsActive));
				location = locationManager.getLastKnownLocation(provider.getName());
				// The last known location can be null, and listeners and updateFixStatus receive
				// it as is.
				for (TrackerListener callback : listeners)
					if (callback != null)
						callback.onLocation(location);
				updateFixStatus(location);
			} catch (SecurityException e) {
				MapUtils.showToastText(context, MapUtils.cachedUnitCode, context.getString(R.string.grantlocationpermission), Toast.LENGTH_LONG);
			} catch (IllegalArgumentException e) {
			}
			// Cleared after any outcome except a null locationManager, so a failed lookup is not
			// replayed by resumeRequests.
			fixRequested = false;
		}
	}

	public void updateFixStatus(Location location) {
		// Packs the three statuses into one number for a single change test. For example, 2, 3 and
		// 1 give 2 + 30 + 100 = 132.
		int oldStatus = fixStatus0 + fixStatus1 * 10 + fixStatus2 * 100;

		fixStatus0 = MapUtils.getPositionQuality(0, location, settings);
		fixStatus1 = MapUtils.getPositionQuality(1, location, settings);
		fixStatus2 = MapUtils.getPositionQuality(2, location, settings);

		// This only lowers flags: a status of 1 or less clears hasFix, or drops fixType 1 or 2
		// back to -1. Nothing here raises them.
		if (fixStatus0 <= 1)
			setHasFix(false);

		if (fixStatus1 <= 1)
			if (fixType == 1)
				setFixType(-1);

		if (fixStatus2 <= 1)
			if (fixType == 2)
				setFixType(-1);

		if (fixStatus0 + fixStatus1 * 10 + fixStatus2 * 100 != oldStatus) {
			for (TrackerListener callback : listeners)
				if (callback != null) {
					callback.onFixStatusChanged(fixStatus0, fixStatus1, fixStatus2);
				}
		}
	}

	/**
	 * A null result from the fetch or any missing required key throws inside the try, so no
	 * onWeather is sent. Fields assigned before the throw, such as temperature, keep their new
	 * values.
	 */
	public final void parseWeather(JSONObject jsonObject) {
		try {
			JSONObject details = jsonObject.getJSONArray("weather").getJSONObject(0);
			JSONObject sys = jsonObject.getJSONObject("sys");
			JSONObject main = jsonObject.getJSONObject("main");
			JSONObject wind = jsonObject.getJSONObject("wind");
			JSONObject clouds = jsonObject.getJSONObject("clouds");
			JSONObject rain = jsonObject.optJSONObject("rain");
			JSONObject snow = jsonObject.optJSONObject("snow");
			String name = jsonObject.getString("name") + ", " + sys.getString("country");
			weatherTime = jsonObject.getLong("dt");
			// Stored temperature feeds estimateBarometricAltitude; NaN there means the standard 288.15 is
			// used.
			temperature = main.optDouble("temp");
			double tempMin = main.optDouble("temp_min");
			double tempMax = main.optDouble("temp_max");
			String condition = details.getString("description").toUpperCase(Locale.US);
			int cod = jsonObject.getInt("cod");
			int weatherId = details.optInt("id");
			double humidity = main.optDouble("humidity");
			// optDouble returns NaN for a missing key, so the station "pressure" value is used
			// instead. getDouble throws if that is missing too.
			seaLevelPressure = main.optDouble("sea_level");
			if (Double.isNaN(seaLevelPressure))
				seaLevelPressure = main.getDouble("pressure");
			// clouds comes from getJSONObject and cannot be null here. rain and snow are optional
			// and give 0 when absent, but NaN when present without "3h".
			double cloudCover = clouds != null ? clouds.optDouble("all") : 0;
			double rainLevel = rain != null ? rain.optDouble("3h") : 0;
			double snowLevel = snow != null ? snow.optDouble("3h") : 0;
			double windSpeed = wind.optDouble("speed");
			double windDeg = wind.optDouble("deg");
			sunrise = sys.optLong("sunrise");
			sunset = sys.optLong("sunset");

			int[] icons = getWeatherIcons(weatherId);

			for (TrackerListener callback : listeners)
				if (callback != null)
					callback.onWeather(name, weatherTime, temperature, tempMin, tempMax, condition, cod, weatherId, humidity, seaLevelPressure, cloudCover, rainLevel, snowLevel, windSpeed, windDeg, sunrise, sunset, icons[0], icons[1]);
		} catch (Exception e) {
		}
	}

	public final int getUsedSatelliteCount() {
		// Before any satellite status report, the count comes from the location extras. After one,
		// it is the sum of the five constellation slots.
		return multiConstellation ? usedSatCounts[GPS.getCode()] + usedSatCounts[GLONASS.getCode()]
				+ usedSatCounts[QZSS.getCode()] + usedSatCounts[BEIDOU.getCode()] + usedSatCounts[GALILEO.getCode()] :
				usedSatCounts[GNSS.getCode()];
	}

	public final int getVisibleSatelliteCount() {

		// The GNSS slot counts every satellite in the last status report, including constellations
		// outside the five named ones.
		return visibleSatCounts[GNSS.getCode()];
	}

	public int[] getWeatherIcons(int weatherCode) {
		// The current time is converted to seconds to compare with sunrise and sunset. Both bounds
		// are inclusive, and without weather data both are 0, so the moon icon is used.
		long recordTime = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);
		boolean day = recordTime >= sunrise && recordTime <= sunset;
		int icon = day ? R.drawable.sun : R.drawable.moon;
		int condition = R.string.empty;

		// Codes without a case keep the day or night default icon and R.string.empty. The 900 to
		// 962 cases change only the condition text.
		switch (weatherCode) {
			case 200:
				icon = R.drawable.clouds_thunders;
				condition = R.string.wc200;
				break;
			case 201:
				icon = R.drawable.clouds_thunders;
				condition = R.string.wc201;
				break;
			case 202:
				icon = R.drawable.clouds_thunders;
				condition = R.string.wc202;
				break;
			case 210:
				icon = R.drawable.clouds_thunders;
				condition = R.string.wc210;
				break;
			case 211:
				icon = R.drawable.clouds_thunders;
				condition = R.string.wc211;
				break;
			case 212:
				icon = R.drawable.clouds_thunders;
				condition = R.string.wc212;
				break;
			case 221:
				icon = R.drawable.clouds_thunders;
				condition = R.string.wc221;
				break;
			case 230:
				icon = R.drawable.clouds_thunders;
				condition = R.string.wc230;
				break;
			case 231:
				icon = R.drawable.clouds_thunders;
				condition = R.string.wc231;
				break;
			case 232:
				icon = R.drawable.clouds_thunders;
				condition = R.string.wc232;
				break;
			case 300:
				icon = R.drawable.clouds_rain;
				condition = R.string.wc300;
				break;
			case 301:
				icon = R.drawable.clouds_rain;
				condition = R.string.wc301;
				break;
			case 302:
				icon = R.drawable.clouds_rain;
				condition = R.string.wc302;
				break;
			case 310:
				icon = R.drawable.clouds_rain;
				condition = R.string.wc310;
				break;
			case 311:
				icon = R.drawable.clouds_rain;
				condition = R.string.wc311;
				break;
			case 312:
				icon = R.drawable.clouds_rain;
				condition = R.string.wc312;
				break;
			case 313:
				icon = R.drawable.clouds_rain;
				condition = R.string.wc313;
				break;
			case 314:
				icon = R.drawable.clouds_rain;
				condition = R.string.wc314;
				break;
			case 321:
				icon = R.drawable.clouds_rain;
				condition = R.string.wc321;
				break;
			case 500:
				icon = day ? R.drawable.clouds_sun_rain : R.drawable.cloud_moon_rain;
				condition = R.string.wc500;
				break;
			case 501:
				icon = day ? R.drawable.clouds_sun_rain : R.drawable.cloud_moon_rain;
				condition = R.string.wc501;
				break;
			case 502:
				icon = day ? R.drawable.clouds_sun_rain : R.drawable.cloud_moon_rain;
				condition = R.string.wc502;
				break;
			case 503:
				icon = day ? R.drawable.clouds_sun_rain : R.drawable.cloud_moon_rain;
				condition = R.string.wc503;
				break;
			case 504:
				icon = day ? R.drawable.clouds_sun_rain : R.drawable.cloud_moon_rain;
				condition = R.string.wc504;
				break;
			case 511:
				icon = R.drawable.clouds_snow;
				condition = R.string.wc511;
				break;
			case 520:
				icon = R.drawable.clouds_rain;
				condition = R.string.wc520;
				break;
			case 521:
				icon = R.drawable.clouds_rain;
				condition = R.string.wc521;
				break;
			case 522:
				icon = R.drawable.clouds_rain;
				condition = R.string.wc522;
				break;
			case 531:
				icon = R.drawable.clouds_rain;
				condition = R.string.wc531;
				break;
			case 600:
				icon = R.drawable.clouds_snow;
				condition = R.string.wc600;
				break;
			case 601:
				icon = R.drawable.clouds_snow;
				condition = R.string.wc601;
				break;
			case 602:
				icon = R.drawable.clouds_snow;
				condition = R.string.wc602;
				break;
			case 611:
				icon = R.drawable.clouds_snow;
				condition = R.string.wc611;
				break;
			case 612:
				icon = R.drawable.clouds_snow;
				condition = R.string.wc612;
				break;
			case 620:
				icon = R.drawable.clouds_snow;
				condition = R.string.wc620;
				break;
			case 621:
				icon = R.drawable.clouds_snow;
				condition = R.string.wc621;
				break;
			case 622:
				icon = R.drawable.clouds_snow;
				condition = R.string.wc622;
				break;
			case 701:
				icon = R.drawable.fog;
				condition = R.string.wc701;
				break;
			case 711:
				icon = R.drawable.fog;
				condition = R.string.wc711;
				break;
			case 721:
				icon = R.drawable.fog;
				condition = R.string.wc721;
				break;
			case 731:
				icon = R.drawable.fog;
				condition = R.string.wc731;
				break;
			case 741:
				icon = R.drawable.fog;
				condition = R.string.wc741;
				break;
			case 751:
				icon = R.drawable.fog;
				condition = R.string.wc751;
				break;
			case 761:
				icon = R.drawable.fog;
				condition = R.string.wc761;
				break;
			case 762:
				icon = R.drawable.fog;
				condition = R.string.wc762;
				break;
			case 771:
				icon = R.drawable.fog;
				condition = R.string.wc771;
				break;
			case 781:
				icon = R.drawable.fog;
				condition = R.string.wc781;
				break;
			case 800:
				icon = day ? R.drawable.sun : R.drawable.moon;
				condition = R.string.wc800;
				break;
			case 801:
				icon = day ? R.drawable.cloud_sun : R.drawable.cloud_moon;
				condition = R.string.wc801;
				break;
			case 802:
				icon = R.drawable.cloud;
				condition = R.string.wc802;
				break;
			case 803:
				icon = R.drawable.clouds;
				condition = R.string.wc803;
				break;
			case 804:
				icon = R.drawable.clouds;
				condition = R.string.wc804;
				break;
			case 900:
				condition = R.string.wc900;
				break;
			case 901:
				condition = R.string.wc901;
				break;
			case 902:
				condition = R.string.wc902;
				break;
			case 903:
				condition = R.string.wc903;
				break;
			case 904:
				condition = R.string.wc904;
				break;
			case 905:
				condition = R.string.wc905;
				break;
			case 906:
				condition = R.string.wc906;
				break;
			case 951:
				condition = R.string.wc951;
				break;
			case 952:
				condition = R.string.wc952;
				break;
			case 953:
				condition = R.string.wc953;
				break;
			case 954:
				condition = R.string.wc954;
				break;
			case 955:
				condition = R.string.wc955;
				break;
			case 956:
				condition = R.string.wc956;
				break;
			case 957:
				condition = R.string.wc957;
				break;
			case 958:
				condition = R.string.wc958;
				break;
			case 959:
				condition = R.string.wc959;
				break;
			case 960:
				condition = R.string.wc960;
				break;
			case 961:
				condition = R.string.wc961;
				break;
			case 962:
				condition = R.string.wc962;
				break;
		}
		// Index 0 is a drawable resource and index 1 a string resource. onWeather passes them as
		// icon and condition2.
		return new int[]{icon, condition};
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		// Any key reloads the whole settings object, whether or not it affects this class.
		settings = MapUtils.loadSettings(context);
	}

	/**
	 * CopyOnWriteArrayList accepts duplicates, so a listener added twice gets each callback twice.
	 * removeListener removes one occurrence.
	 */
	public void addListener(TrackerListener listener) {
		if (listener != null)
			listeners.add(listener);
	}

	/**
	 * Every method has an empty default body, so a listener implements only the events it uses.
	 */
	public interface TrackerListener {
		default void onLocation(Location location) {}
		default void onLocationUpdate(double latitude, double longitude, double altitude, double nmeaAltitude, double accuracy, long fixTime, double pdop, double hdop, double vdop, int usedSatellites, int visibleSatellites) {}
		default void onWeather(String name, long weatherTime, double temperature, double tempMin, double tempMax, String condition, int cod, int weatherId, double humidity, double seaLevelPressure, double cloudCover, double rainLevel, double snowLevel, double windSpeed, double windDeg, long sunrise, long sunset, int icon, int condition2) {}
        /**
         * The arrays passed here are the live fields, changed in place by later status reports.
         */
        default void onSatellites(ArrayList<GnssSatellite> satellites, int usedSatellites, int visibleSatellites, int[] usedSatCounts, int[] visibleSatCounts, int visibleTotal, int usedTotal) {}
		default void onNmeaDop(double pdop, double hdop, double vdop) {}
		default void onNmea(String data) {}
		default void onEvent(int event) {}
		default void onConstellationStats(int[] constellationFixType, float[] ephemerisCounts, float[] snrSums) {}
		default void onEstimates(double meanLat, double meanLon, double meanAlt, double meanNmeaAlt, double accuracyEstimate, double combinedEstimate, double latLonEstimate, double altEstimate, int sampleCountA, int sampleCountB) {}
		/**
		 * type 0 carries the hasFix value. Any other type is a new fixType sent with true.
		 */
		default void onFlagChanged (int type, boolean enabled) {}
		default void onConstellationFix(GnssConstellation constellation, boolean hasFix) {}
		default void onSensorPressure (double pressure, double height) {}
		default void onFixStatusChanged (int quality0, int quality1, int quality2) {}
		default void onConverged(double latitude, double longitude, double altitude, double nmeaAltitude, double accuracyEstimate, double combinedEstimate, double latLonEstimate, double altEstimate, int sampleCountA, int sampleCountB) {}
	}

	public class WeatherFetchTask extends AsyncTask<Double, Object, JSONObject> {

		@Override
		public JSONObject doInBackground(Double... coordinates) {
			try {
				// Coordinates are rounded to 3 decimals with Locale.US so the decimal separator is
				// always a dot.
				// The system property "weather.url" replaces the service's base URL (runs and tests
				// point it at the stand-in in stubs/weatherstub).
				URL url = new URL(String.format(System.getProperty("weather.url", "https://api.openweathermap.org") + "/data/2.5/weather?%s", "lat=" + String.format(Locale.US, "%.3f", coordinates[0]) + "&lon=" + String.format(Locale.US, "%.3f", coordinates[1])) + "&APPID=" + context.getString(R.string.open_weather_maps_app_id));
				HttpURLConnection hc = (HttpURLConnection) url.openConnection();
				StringBuffer buff = new StringBuffer(1024); //set capacity
				try {
					InputStream in = hc.getInputStream();
					InputStreamReader isr = new InputStreamReader(in);
					BufferedReader br = new BufferedReader(isr);
					String line;

					try {
						while ((line = br.readLine()) != null) {
							buff.append(line);
							// Lines are joined with newlines before parsing, which JSON treats as
							// whitespace.
							buff.append("\n");
						}
					} finally {
						br.close();
					}
				} finally {
					hc.disconnect();
				}
				JSONObject jsonObject = new JSONObject(buff.toString());
				// A body whose "cod" is not 200 is discarded as null, and parseWeather then sends
				// nothing.
				if (jsonObject.getInt("cod") != 200) {
					return null;
				}

				return jsonObject;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread before the fetch. The flag blocks maybeFetchWeather from
			// starting a second fetch until onPostExecute.
			weatherInProgress = true;
			for (TrackerListener callback : listeners) {
				if (callback != null) {
					callback.onEvent(40);
				}
			}
		}

		@Override
		public void onPostExecute(JSONObject json) {
			// The flag is cleared and event 41 sent even when the fetch failed, so the next
			// maybeFetchWeather call may try again.
			weatherInProgress = false;
			for (TrackerListener callback : listeners) {
				if (callback != null) {
					callback.onEvent(41);
				}
			}

			parseWeather(json);

			super.onPostExecute(json);
		}
	}

	/**
	 * Keeps newest-first lists of altitudes, smoothed barometric altitudes and paired samples.
	 * Their add methods and the averaging run under the instance lock.
	 */
	public class PressureHistory {
		/**
		 * pointsP caps the barometric list at 30. The 100 limits written as literals in
		 * addAltitude and addPosition match positions.
		 */
		public final int pointsM = 10, pointsP = 30, positions = 100;
		public final ArrayList<Double> aHistory, barometricHistory;
		public final ArrayList<PositionSample> posHistory;

		public PressureHistory () {
			aHistory = new ArrayList<>();
			barometricHistory = new ArrayList<>();
			posHistory = new ArrayList<>();
		}

		public synchronized void addAltitude (double altitude) {
			// Each altitude also records a paired sample with the current barometric average,
			// which is NaN while the barometric list is empty.
			aHistory.add(0, altitude);
			if (aHistory.size() > 100)
				aHistory.remove(aHistory.size() - 1);

			addPosition(altitude, avgBarometricAltitude());
		}

		public synchronized void addBarometricAltitude (double altitude) {
			barometricHistory.add(0, altitude);
			// Removing index pointsP drops the oldest value once a 31st arrives.
			if (barometricHistory.size() > pointsP)
				barometricHistory.remove(pointsP);
		}

		public final double avgBarometricAltitude () {
			double sum = 0;

			synchronized (this) {
				for (int i = 0; i < barometricHistory.size(); i++) {
					sum += barometricHistory.get(i);
				}

				// An empty list gives 0/0, which is NaN.
				sum /= barometricHistory.size();
			}

			return sum;
		}

		public final synchronized void addPosition (double altitude, double barometricAverage) {
			posHistory.add(0, new PositionSample(altitude, barometricAverage));
			// Removing index 100 keeps the 100 newest samples.
			if (posHistory.size() > 100)
				posHistory.remove(100);
		}
	}

	public class PositionSample {
		public double altitude, barometricAverage, difference;

		/**
		 * addAltitude passes the altitude and the barometric-history average; difference is
		 * altitude - barometricAverage.
		 */
		public PositionSample (double altitude, double barometricAverage) {
			this.altitude = altitude;
			this.barometricAverage = barometricAverage;
			difference = altitude - barometricAverage;
		}
	}
}
