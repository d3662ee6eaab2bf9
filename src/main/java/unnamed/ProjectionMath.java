/*
 * Forward and inverse formulas for a conformal projection. The ellipsoid is mapped onto a sphere,
 * the sphere is rotated by an angle derived from the origin latitude, and a Mercator-style stretch
 * follows. Both methods recompute the same radius, alpha and constant from the parameters, so
 * those lines must stay identical for the inverse to undo forward.
 */
package unnamed;

public abstract class ProjectionMath {
   // Projects a geographic point (radians) onto the plane via a conformal sphere, in place.
   public static Coordinate forward(ProjectionParams params, Coordinate point) {
      double latOrigin = Math.toRadians(params.latitudeOfOrigin);
      double centralMeridian = Math.toRadians(params.centralMeridian);
      double sinLatOrigin = Math.sin(latOrigin);
      double semiMajorAxis = params.ellipsoid.semiMajorAxis;
      double semiMinorAxis = params.ellipsoid.semiMinorAxis;
      double eccentricitySquared = params.ellipsoid.eccentricitySquared;
      double eccentricity = params.ellipsoid.eccentricity;
      // Sphere radius = scale × a × √(1−e²) / (1 − e² sin²φ0), so it depends on the origin
      // latitude φ0.
      double radius = params.scaleFactor * semiMajorAxis * Math.sqrt(1.0D - eccentricitySquared) / (1.0D - Math.pow(sinLatOrigin, 2.0D) * eccentricitySquared);
      double ratio = eccentricitySquared / (1.0D - eccentricitySquared);
      double cosPow4 = Math.pow(Math.cos(latOrigin), 4.0D);
      // alpha = √(1 + e²/(1−e²)·cos⁴φ0) scales longitudes between ellipsoid and sphere; with e² =
      // 0 it is exactly 1.
      double alpha = Math.sqrt(ratio * cosPow4 + 1.0D);
      // This constant combines the origin's sphere and ellipsoid terms. It is computed once per
      // call and reused in the point formulas.
      double constant = Math.log(Math.tan(Math.asin(sinLatOrigin / alpha) / 2.0D + 0.7853981633974483D)) - alpha * Math.log(Math.tan(latOrigin / 2.0D + 0.7853981633974483D));
      constant += eccentricity * alpha / 2.0D * Math.log((eccentricity * sinLatOrigin + 1.0D) / (1.0D - sinLatOrigin * eccentricity));
      // Latitude is read from x and longitude from y, in radians since no conversion is applied,
      // while the origin and central meridian parameters are converted from degrees.
      double lat = point.x;
      double lon = point.y;
      double sphereLat = (Math.atan(Math.exp(-alpha * (Math.log(Math.tan(0.7853981633974483D - lat / 2.0D)) + eccentricity / 2.0D * Math.log((Math.sin(lat) * eccentricity + 1.0D) / (1.0D - eccentricity * Math.sin(lat)))) + constant)) - 0.7853981633974483D) * 2.0D;
      double sphereLon = alpha * (lon - centralMeridian);
      // The rotation angle asin(sin φ0 / alpha) is recomputed inline each time it appears.
      double rotatedLon = Math.atan(Math.sin(sphereLon) / (Math.cos(Math.asin(sinLatOrigin / alpha)) * Math.cos(sphereLon) + Math.sin(Math.asin(sinLatOrigin / alpha)) * Math.tan(sphereLat)));
      double rotatedLat = Math.asin(Math.cos(Math.asin(sinLatOrigin / alpha)) * Math.sin(sphereLat) - Math.sin(Math.asin(sinLatOrigin / alpha)) * Math.cos(sphereLat) * Math.cos(sphereLon));
      // Northing is written to y and easting to x, overwriting the input point's latitude and
      // longitude.
      point.y = radius / 2.0D * Math.log((Math.sin(rotatedLat) + 1.0D) / (1.0D - Math.sin(rotatedLat))) + params.falseNorthing;
      point.x = radius * rotatedLon + params.falseEasting;
      return point;
   }

   // Inverse of forward; the latitude is found iteratively and all zeros are returned if it does not converge.
   public static Coordinate inverse(ProjectionParams params, Coordinate point) {
      double latOrigin = Math.toRadians(params.latitudeOfOrigin);
      double centralMeridian = Math.toRadians(params.centralMeridian);
      double sinLatOrigin = Math.sin(latOrigin);
      double semiMajorAxis = params.ellipsoid.semiMajorAxis;
      double semiMinorAxis = params.ellipsoid.semiMinorAxis;
      double eccentricitySquared = params.ellipsoid.eccentricitySquared;
      double eccentricity = params.ellipsoid.eccentricity;
      double radius = params.scaleFactor * semiMajorAxis * Math.sqrt(1.0D - eccentricitySquared) / (1.0D - Math.pow(sinLatOrigin, 2.0D) * eccentricitySquared);
      double ratio = eccentricitySquared / (1.0D - eccentricitySquared);
      double cosPow4 = Math.pow(Math.cos(latOrigin), 4.0D);
      double alpha = Math.sqrt(ratio * cosPow4 + 1.0D);
      double constant = Math.log(Math.tan(Math.asin(sinLatOrigin / alpha) / 2.0D + 0.7853981633974483D)) - alpha * Math.log(Math.tan(latOrigin / 2.0D + 0.7853981633974483D));
      constant += eccentricity * alpha / 2.0D * Math.log((eccentricity * sinLatOrigin + 1.0D) / (1.0D - sinLatOrigin * eccentricity));
      double easting = point.x - params.falseEasting;
      double northing = point.y - params.falseNorthing;
      // Undoes the stretch: the rotated longitude is easting over radius, and the rotated latitude
      // comes back through atan(exp(northing/radius)).
      double rotatedLon = easting / radius;
      double rotatedLat = (Math.atan(Math.exp(northing / radius)) - 0.7853981633974483D) * 2.0D;
      double sphereLat = Math.asin(Math.cos(Math.asin(sinLatOrigin / alpha)) * Math.sin(rotatedLat) + Math.sin(Math.asin(sinLatOrigin / alpha)) * Math.cos(rotatedLat) * Math.cos(rotatedLon));
      // Dividing by alpha returns the sphere longitude to the ellipsoid before adding the central
      // meridian.
      double lon = centralMeridian + Math.atan(Math.sin(rotatedLon) / (Math.cos(Math.asin(sinLatOrigin / alpha)) * Math.cos(rotatedLon) - Math.sin(Math.asin(sinLatOrigin / alpha)) * Math.tan(rotatedLat))) / alpha;
      int iterations = 0;
      double lat = sphereLat;
      double next;

      // previous starts at -1000, so the loop body always runs at least once. The loop stops when
      // two successive estimates differ by at most 1e-7. The counter allows 20 updates, and the
      // 21st attempt gives up.
      for(double previous = -1000.0D; Math.abs(lat - previous) > 1.0E-7D; previous = lat, lat = next) {
         if (++iterations > 20) {
            return new Coordinate(0.0D, 0.0D, 0.0D, 0.0D);
         }

         // The sphere term stays fixed, while the ellipsoid correction is re-evaluated with the
         // latest latitude estimate.
         next = Math.atan(Math.exp(1.0D / alpha * (Math.log(Math.tan(sphereLat / 2.0D + 0.7853981633974483D)) - constant) + Math.log(Math.tan(Math.asin(Math.sin(lat) * eccentricity) / 2.0D + 0.7853981633974483D)) * eccentricity)) * 2.0D - 1.5707963267948966D;
      }

      // The result is a new Coordinate in latitude, longitude order, copying z and height from the
      // input; the input point is not modified.
      return new Coordinate(lat, lon, point.z, point.height);
   }
}
