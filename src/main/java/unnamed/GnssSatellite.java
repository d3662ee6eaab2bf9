package unnamed;

import android.location.GnssStatus;
import android.location.GpsSatellite;

import java.io.Serializable;

/**
 * Holds one satellite's position in the sky, signal strength and status flags, filled from a
 * legacy GpsSatellite, from another instance, or from per-satellite values such as those a
 * GnssStatus reports.
 */
public class GnssSatellite implements Serializable, Cloneable {
    public float elevation;
    public float azimuth;
    public float snr;
    public int prn;
    public GnssConstellation constellation = GnssConstellation.GNSS;
    /**
     * The almanac and ephemeris flags start false, and the per-value constructor keeps them false
     * for any non-GPS constellation.
     */
    public boolean hasAlmanac = false;
    public boolean hasEphemeris = false;
    public boolean usedInFix = false;

    public GnssSatellite(GpsSatellite gpsSatellite) {
        this.prn = gpsSatellite.getPrn();
        // The legacy object has no constellation type, so the constellation is derived from the
        // PRN alone.
        this.constellation = MapUtils.getSatelliteSystem(this.prn);

        this.snr = gpsSatellite.getSnr();
        this.azimuth = gpsSatellite.getAzimuth();
        this.elevation = gpsSatellite.getElevation();
        this.hasAlmanac = gpsSatellite.hasAlmanac();
        this.hasEphemeris = gpsSatellite.hasEphemeris();
        this.usedInFix = gpsSatellite.usedInFix();
    }

    public GnssSatellite(GnssSatellite o) {
        this.constellation = o.getConstellation();
        this.prn = o.getPrn();
        this.snr = o.getSnr();
        this.azimuth = o.getAzimuth();
        this.elevation = o.getElevation();
        this.hasAlmanac = o.getHasAlmanac();
        // There is no getter for the ephemeris flag, so the field is read directly.
        this.hasEphemeris = o.hasEphemeris;
        this.usedInFix = o.isUsedInFix();
    }

    @Override
    public GnssSatellite clone() { // 重写clone()
        try {
            super.clone();
            // The returned copy comes from the copy constructor, so it carries the same field
            // values as this object.
            return new GnssSatellite(this);
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Maps a GnssStatus constellation constant to the enum; for example CONSTELLATION_GLONASS
     * gives GLONASS.
     */
    public final GnssConstellation toConstellation(int svidOrSatRecType) {
        switch (svidOrSatRecType) {
            case GnssStatus.CONSTELLATION_BEIDOU:
                return GnssConstellation.BEIDOU;
            case GnssStatus.CONSTELLATION_GALILEO:
                return GnssConstellation.GALILEO;
            case GnssStatus.CONSTELLATION_GLONASS:
                return GnssConstellation.GLONASS;
            case GnssStatus.CONSTELLATION_QZSS:
                return GnssConstellation.QZSS;
            case GnssStatus.CONSTELLATION_GPS:
                return GnssConstellation.GPS;
        }
        // Any type not listed above, such as SBAS or an unknown value, is treated as GPS.
        return GnssConstellation.GPS;
    }

    public GnssSatellite(int svidType,
                         int svid,
                         float cn0DbHz,
                         float azimuthDegrees,
                         float elevationDegrees,
                         boolean hasAlmanac,
                         boolean hasEphemeris,
                         boolean usedInFix) {
        this.prn = svid;
        // On this path the snr field holds the carrier-to-noise density in dB-Hz.
        this.snr = cn0DbHz;
        // The constellation must be set before the GPS check below, which reads it.
        this.constellation = toConstellation(svidType);
        this.azimuth = azimuthDegrees;
        this.elevation = elevationDegrees;
        // Because unlisted types also map to GPS, those satellites keep their almanac and
        // ephemeris flags too.
        if (constellation == GnssConstellation.GPS) {
            this.hasAlmanac = hasAlmanac;
            this.hasEphemeris = hasEphemeris;
        }
        this.usedInFix = usedInFix;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public float getElevation() {
        return elevation;
    }

    public int getPrn() {
        return prn;
    }

    public float getSnr() {
        return snr;
    }

    public GnssConstellation getConstellation() {
        return this.constellation;
    }

    public boolean getHasAlmanac() {
        return this.hasAlmanac;
    }

    public boolean isUsedInFix() {
        return usedInFix;
    }
}
