/*
 * Solves the direct geodesic problem on an ellipsoid by Vincenty's iterative method: from a start
 * latitude and longitude, an azimuth and a distance, it finds the destination and, on request, the
 * azimuth on arrival. The single static method reads only the ellipsoid's semi-major axis and
 * flattening and keeps no state between calls.
 */
package unnamed;

/**
 * Geodesic problems on an ellipsoid.
 */
public final class GeodesicUtils {

    /**
     * No instances are made; every use goes through the static method.
     */
    private GeodesicUtils() {
    }

    /**
     * Direct problem (Vincenty): the point at a distance in metres along an azimuth in degrees from
     * latitude/longitude in degrees. Returns x = latitude and y = longitude in degrees; when
     * finalAzimuth is not null its first slot gets the azimuth at the destination.
     */
    public static DoublePoint destinationPoint(Ellipsoid ellipsoid, double latitude, double longitude,
                                               double distance, double azimuth, double[] finalAzimuth) {
        double a = ellipsoid.semiMajorAxis;
        double f = ellipsoid.flattening;
        // b is the semi-minor axis; for example a = 6378137 and f = 1/298.257223563 give b ≈
        // 6356752.314 m.
        double b = a * (1 - f);
        double alpha1 = Math.toRadians(azimuth);
        double sinAlpha1 = Math.sin(alpha1);
        double cosAlpha1 = Math.cos(alpha1);
        // Reduced latitude on the auxiliary sphere; its cosine and sine come straight from the
        // tangent, as cos = 1/√(1 + tan²), without taking an arctangent.
        double tanU1 = (1 - f) * Math.tan(Math.toRadians(latitude));
        double cosU1 = 1 / Math.sqrt(1 + tanU1 * tanU1);
        double sinU1 = tanU1 * cosU1;
        double sigma1 = Math.atan2(tanU1, cosAlpha1);
        // The geodesic's azimuth where it crosses the equator; sinAlpha stays the same along the
        // whole geodesic.
        double sinAlpha = cosU1 * sinAlpha1;
        double cosSqAlpha = 1 - sinAlpha * sinAlpha;
        double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
        double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        // First guess treats the path as an arc on a sphere of radius b·A.
        double sigma = distance / (b * bigA);
        double sigmaP;
        double cos2SigmaM;
        double sinSigma;
        double cosSigma;
        int iterations = 0;
        // Refines the arc length until it changes by no more than 1e-12 radians, or stops after
        // 200 passes.
        do {
            cos2SigmaM = Math.cos(2 * sigma1 + sigma);
            sinSigma = Math.sin(sigma);
            cosSigma = Math.cos(sigma);
            double deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                    - bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
            sigmaP = sigma;
            sigma = distance / (b * bigA) + deltaSigma;
        } while (Math.abs(sigma - sigmaP) > 1e-12 && ++iterations < 200);
        // The trigonometric values left by the loop belong to the previous sigma, so they are
        // taken again for the final one.
        cos2SigmaM = Math.cos(2 * sigma1 + sigma);
        sinSigma = Math.sin(sigma);
        cosSigma = Math.cos(sigma);
        double tmp = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1;
        double lat2 = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1,
                (1 - f) * Math.sqrt(sinAlpha * sinAlpha + tmp * tmp));
        // lambda is the longitude difference on the auxiliary sphere; l then corrects it to the
        // ellipsoid.
        double lambda = Math.atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1);
        double c = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
        double l = lambda - (1 - c) * f * sinAlpha
                * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        if (finalAzimuth != null && finalAzimuth.length > 0) {
            // Adding 360 before the remainder keeps the result in [0, 360): an atan2 result of
            // -90° becomes 270°.
            finalAzimuth[0] = (Math.toDegrees(Math.atan2(sinAlpha, -tmp)) + 360) % 360;
        }
        // The longitude is the start plus the difference and is not wrapped to ±180, so starting
        // at 179 and gaining 2 degrees returns 181.
        return new DoublePoint(Math.toDegrees(lat2), longitude + Math.toDegrees(l));
    }
}
