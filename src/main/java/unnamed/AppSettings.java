package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The app's settings, read from the default SharedPreferences by MapUtils.loadSettings. The
 * defaults here are the ones loadSettings uses when a preference is not set.
 */
public class AppSettings implements Parcelable, Serializable {

    // map background and image overlay (corners as entered, in degrees)
    public int mapBackground = 4;
    public boolean imageOverlay = false;
    public String imageUri = "";
    public String ulLat = "";
    public String ulLon = "";
    public String brLat = "";
    public String brLon = "";
    public float imageTransparency = 0f;

    // WMS tile overlay
    public boolean wmsOverlay = false;
    public String wmsServer = "";
    public float wmsTransparency = 0f;

    // coordinate system code, length units, grid (E/N/Z) units and temperature units
    public int crsCode = 32600;
    public int units = 1;
    public int unitsEnz = 1;
    public int tempUnits = 1;

    // the month the area dialogs start from when none is chosen (1 = January)
    public int defaultPrefMonth = 1;

    // the three position calibrations: Google offset, point on map, known point
    public double googleCenterLat = 0.0;
    public double googleCenterLon = 0.0;
    public double googleLat = 0.0;
    public double googleLon = 0.0;
    public double pointOnMapCenterLat = 0.0;
    public double pointOnMapCenterLon = 0.0;
    public double pointOnMapLat = 0.0;
    public double pointOnMapLon = 0.0;
    public long pointOnMapTime = 0;
    public double knownPointCenterLat = 0.0;
    public double knownPointCenterLon = 0.0;
    public double knownPointLat = 0.0;
    public double knownPointLon = 0.0;
    public long knownPointTime = 0;

    // measuring
    public boolean measuringDetails = true;
    public float maxDop = 3.0f;
    public int maxAcc = 100;
    public double accThresh = 1.0;
    public int measThresh = 100;
    public double elevation = 0;

    public float skyDomeZoomP = 600;
    public float skyDomeZoomL = 600;
    public String appFolder = "";

    public AppSettings() {
    }

    public AppSettings(AppSettings other) {
        mapBackground = other.mapBackground;
        imageOverlay = other.imageOverlay;
        imageUri = other.imageUri;
        ulLat = other.ulLat;
        ulLon = other.ulLon;
        brLat = other.brLat;
        brLon = other.brLon;
        imageTransparency = other.imageTransparency;
        wmsOverlay = other.wmsOverlay;
        wmsServer = other.wmsServer;
        wmsTransparency = other.wmsTransparency;
        crsCode = other.crsCode;
        units = other.units;
        unitsEnz = other.unitsEnz;
        tempUnits = other.tempUnits;
        defaultPrefMonth = other.defaultPrefMonth;
        googleCenterLat = other.googleCenterLat;
        googleCenterLon = other.googleCenterLon;
        googleLat = other.googleLat;
        googleLon = other.googleLon;
        pointOnMapCenterLat = other.pointOnMapCenterLat;
        pointOnMapCenterLon = other.pointOnMapCenterLon;
        pointOnMapLat = other.pointOnMapLat;
        pointOnMapLon = other.pointOnMapLon;
        pointOnMapTime = other.pointOnMapTime;
        knownPointCenterLat = other.knownPointCenterLat;
        knownPointCenterLon = other.knownPointCenterLon;
        knownPointLat = other.knownPointLat;
        knownPointLon = other.knownPointLon;
        knownPointTime = other.knownPointTime;
        measuringDetails = other.measuringDetails;
        maxDop = other.maxDop;
        maxAcc = other.maxAcc;
        accThresh = other.accThresh;
        measThresh = other.measThresh;
        elevation = other.elevation;
        skyDomeZoomP = other.skyDomeZoomP;
        skyDomeZoomL = other.skyDomeZoomL;
        appFolder = other.appFolder;
    }

    /** True when an overlay image has been chosen. */
    public boolean hasOverlayImage() {
        return !imageUri.isEmpty();
    }

    /** True when a WMS server has been entered. */
    public boolean hasWmsServer() {
        return !wmsServer.isEmpty();
    }

    // CoordinatePoint carries its settings in its Parcel.
    public static final Creator<AppSettings> CREATOR = new Creator<AppSettings>() {
        @Override
        public AppSettings createFromParcel(Parcel in) {
            return new AppSettings((AppSettings) in.readSerializable());
        }

        @Override
        public AppSettings[] newArray(int size) {
            return new AppSettings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }
}
