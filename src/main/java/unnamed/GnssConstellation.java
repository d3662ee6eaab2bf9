/*
 * Satellite constellations, each carrying an integer code equal to its declaration position, from
 * 0 through 5.
 */
package unnamed;

public enum GnssConstellation {
    GNSS(0),
    GPS(1),
    GLONASS(2),
    QZSS(3),
    BEIDOU(4),
    GALILEO(5);

    public final int code;

    GnssConstellation(int code) {
        this.code = code;
    }

    public static GnssConstellation[] getAll() {
        // Returns a new array on each call.
        return new GnssConstellation[] {GNSS, GPS, GLONASS, QZSS, BEIDOU, GALILEO};
    }

    public int getCode() {
        return code;
    }

}
