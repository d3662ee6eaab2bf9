/*
 * Static helpers with no shared state: transform is the entry point and calls inverse and forward,
 * which send kind 9 with a zone to GridOffsets and everything else through zoned and Projections.
 * The geocentric and Helmert helpers are public and can be used on their own. Linear values are
 * multiplied by unitFactor before unprojecting and divided by it after projecting, so Projections
 * works on the scaled values. A NaN z is treated as 0 during the shift and set back to NaN at the
 * end.
 */
package unnamed;

/**
 * Transforms a Coordinate from one system to another: inverse projection of the source (kind 0
 * = geographic degrees, x latitude, y longitude), prime meridian, datum shift through geocentric
 * coordinates (each system's Helmert parameters lead to WGS 84), then the forward projection of
 * the target. Zoned kinds take the zone passed in (and the designator for UTM). The result is a
 * new Coordinate carrying the input height, zone and designator. (Some converters call this
 * class ProjectionTransformer.)
 */
public abstract class CoordinateTransform {
    /**
     * Helmert rotations are given in arc seconds; one second is pi / 648000, about 4.848e-6
     * radians.
     */
    private static final double SECONDS_TO_RADIANS = Math.PI / (180.0 * 3600.0);

    public static Coordinate transform(ProjectionParams source, ProjectionParams target, Coordinate point, int zone, String designator) {
        // A missing height enters the datum shift as 0, and the result's z is set back to NaN at
        // the end.
        double z = Double.isNaN(point.z) ? 0.0 : point.z;
        double lat;
        double lon;
        if (source.kind == 0) {
            lat = point.x;
            lon = point.y;
        } else {
            // Source values are scaled by unitFactor before the inverse projection; a unitFactor
            // of 0 or NaN counts as 1.
            double unit = unitOf(source);
            Coordinate geographic = inverse(source, new Coordinate(point.x * unit, point.y * unit, z, point.height), zone, designator);
            // inverse returns radians, while the shift and kind 0 work in degrees.
            lat = Math.toDegrees(geographic.x);
            lon = Math.toDegrees(geographic.y);
        }
        // Adding the source prime meridian gives a Greenwich longitude; the target's prime
        // meridian is subtracted again below.
        lon += meridianOf(source);
        // Skipped when neither system has Helmert parameters and both ellipsoids match, so
        // conversions within one datum only run the projections.
        if (needsShift(source, target)) {
            double[] xyz = toGeocentric(source.ellipsoid, lat, lon, z);
            xyz = helmertToWgs84(source, xyz);
            xyz = helmertFromWgs84(target, xyz);
            double[] llh = fromGeocentric(target.ellipsoid, xyz);
            lat = llh[0];
            lon = llh[1];
            // The height on the target ellipsoid replaces z for the result.
            z = llh[2];
        }
        // Example: a Greenwich longitude of 190 with a Greenwich target becomes -170.
        lon = normalizeLongitude(lon - meridianOf(target));
        Coordinate result;
        if (target.kind == 0) {
            result = new Coordinate(lat, lon, z, point.height, zone, designator);
        } else {
            Coordinate projected = forward(target, new Coordinate(Math.toRadians(lat), Math.toRadians(lon), z, point.height), zone, designator);
            double unit = unitOf(target);
            result = new Coordinate(projected.x / unit, projected.y / unit, z, point.height, zone, designator);
        }
        if (Double.isNaN(point.z)) {
            result.z = Double.NaN;
        }
        return result;
    }

    /** Forward projection (radians in, metres out) with the zone applied. */
    public static Coordinate forward(ProjectionParams params, Coordinate point, int zone, String designator) {
        // Kind 9 with a zone of 0 or more goes to GridOffsets; a negative zone falls through to
        // the plain projection.
        if (params.kind == 9 && zone >= 0) {
            return GridOffsets.applyForward(params, point, zone);
        }
        return Projections.forward(zoned(params, zone, designator), point);
    }

    public static Coordinate inverse(ProjectionParams params, Coordinate point, int zone, String designator) {
        if (params.kind == 9 && zone >= 0) {
            return GridOffsets.applyInverse(params, point, zone);
        }
        return Projections.inverse(zoned(params, zone, designator), point);
    }

    /** The parameters of one zone of a zoned kind; other kinds and unknown zones are returned as given. */
    public static ProjectionParams zoned(ProjectionParams p, int zone, String designator) {
        switch (p.kind) {
            case 3: {
                // Example: zone 33 gives 33 * 6 - 183 = 15 degrees; zones outside 1-60 keep the
                // configured meridian.
                double lon0 = zone >= 1 && zone <= 60 ? zone * 6.0 - 183.0 : p.centralMeridian;
                // S gives a false northing of 10000000 and N gives 0; any other designator keeps
                // the configured one.
                double fn = "S".equals(designator) ? 10000000.0 : "N".equals(designator) ? 0.0 : p.falseNorthing;
                return p.withOrigin(p.latitudeOfOrigin, lon0, p.falseEasting, fn, p.standardParallel1, p.standardParallel2);
            }
            case 8:
                if (zone > 0) {
                    // Example: zone 4 gives central meridian 12 and false easting 4500000, so the
                    // millions of the easting hold the zone.
                    return p.withOrigin(p.latitudeOfOrigin, zone * 3.0, zone * 1000000.0 + 500000.0, p.falseNorthing, p.standardParallel1, p.standardParallel2);
                }
                return p;
            case 13:
                if (zone > 0) {
                    // The zone number becomes the latitude of origin, with standard parallels 0.75
                    // degrees on either side; zone 45 gives a false northing of (45 - 41) *
                    // 1000000 + 200000 = 4200000.
                    return p.withOrigin(zone, p.centralMeridian, p.falseEasting, (zone - 41) * 1000000.0 + 200000.0, zone - 0.75, zone + 0.75);
                }
                return p;
            case 14:
                if (zone > 0) {
                    // Zone 1 gives -53 and zone 2 gives -56; zones 3-11 step west by 3 degrees
                    // from -58.5 (zone 5 gives -64.5), and zones 12 and up step west by 3 degrees
                    // from -81.
                    double lon0 = zone == 1 ? -53.0 : zone == 2 ? -56.0 : zone <= 11 ? -58.5 - 3.0 * (zone - 3) : -81.0 - 3.0 * (zone - 12);
                    return p.withOrigin(p.latitudeOfOrigin, lon0, p.falseEasting, p.falseNorthing, p.standardParallel1, p.standardParallel2);
                }
                return p;
            default:
                return p;
        }
    }

    private static double unitOf(ProjectionParams p) {
        return (p.unitFactor == 0.0 || Double.isNaN(p.unitFactor)) ? 1.0 : p.unitFactor;
    }

    private static double meridianOf(ProjectionParams p) {
        // A system with no prime meridian counts as Greenwich.
        return p.primeMeridian == null ? 0.0 : p.primeMeridian.longitude;
    }

    private static double normalizeLongitude(double lon) {
        // Loops instead of taking a single step, so values several turns out of range still end in
        // [-180, 180].
        while (lon > 180.0) {
            lon -= 360.0;
        }
        while (lon < -180.0) {
            lon += 360.0;
        }
        return lon;
    }

    private static double valueOf(double v) {
        // Unset Helmert parameters are NaN in some systems; they count as 0 here.
        return Double.isNaN(v) ? 0.0 : v;
    }

    public static boolean hasShift(ProjectionParams p) {
        return valueOf(p.dx) != 0.0 || valueOf(p.dy) != 0.0 || valueOf(p.dz) != 0.0 || valueOf(p.rx) != 0.0
                || valueOf(p.ry) != 0.0 || valueOf(p.rz) != 0.0 || valueOf(p.ds) != 0.0;
    }

    private static boolean needsShift(ProjectionParams source, ProjectionParams target) {
        // Compared exactly, so two ellipsoids that differ only by rounding still trigger a shift.
        return hasShift(source) || hasShift(target)
                || source.ellipsoid.semiMajorAxis != target.ellipsoid.semiMajorAxis
                || source.ellipsoid.eccentricitySquared != target.ellipsoid.eccentricitySquared;
    }

    public static double[] toGeocentric(Ellipsoid ellipsoid, double latDeg, double lonDeg, double h) {
        double lat = Math.toRadians(latDeg);
        double lon = Math.toRadians(lonDeg);
        double e2 = ellipsoid.eccentricitySquared;
        double sin = Math.sin(lat);
        // nu is the prime vertical radius of curvature at this latitude.
        double nu = ellipsoid.semiMajorAxis / Math.sqrt(1.0 - e2 * sin * sin);
        return new double[]{(nu + h) * Math.cos(lat) * Math.cos(lon), (nu + h) * Math.cos(lat) * Math.sin(lon), (nu * (1.0 - e2) + h) * sin};
    }

    /** Latitude, longitude (degrees) and height from geocentric X, Y, Z, by iteration. */
    public static double[] fromGeocentric(Ellipsoid ellipsoid, double[] xyz) {
        double a = ellipsoid.semiMajorAxis;
        double e2 = ellipsoid.eccentricitySquared;
        double p = Math.sqrt(xyz[0] * xyz[0] + xyz[1] * xyz[1]);
        double lon = Math.atan2(xyz[1], xyz[0]);
        // Starting guess for latitude; the loop refines it until a step moves less than 1e-14
        // radians or 20 passes are done.
        double lat = Math.atan2(xyz[2], p * (1.0 - e2));
        double h = 0.0;
        for (int i = 0; i < 20; i++) {
            double sin = Math.sin(lat);
            double nu = a / Math.sqrt(1.0 - e2 * sin * sin);
            // Near the poles cos(lat) is about 0, so the height is taken as |Z| minus the
            // semi-minor axis instead of dividing by cos(lat).
            h = Math.abs(Math.cos(lat)) > 1.0E-12 ? p / Math.cos(lat) - nu : Math.abs(xyz[2]) - ellipsoid.semiMinorAxis;
            double next = Math.atan2(xyz[2], p * (1.0 - e2 * nu / (nu + h)));
            if (Math.abs(next - lat) < 1.0E-14) {
                lat = next;
                break;
            }
            lat = next;
        }
        return new double[]{Math.toDegrees(lat), Math.toDegrees(lon), h};
    }

    /** Position-vector Helmert of the system's datum to WGS 84. */
    public static double[] helmertToWgs84(ProjectionParams p, double[] xyz) {
        double rx = valueOf(p.rx) * SECONDS_TO_RADIANS;
        double ry = valueOf(p.ry) * SECONDS_TO_RADIANS;
        double rz = valueOf(p.rz) * SECONDS_TO_RADIANS;
        // ds is in parts per million: ds = 2 gives a scale of 1.000002.
        double m = 1.0 + valueOf(p.ds) * 1.0E-6;
        // Rotation and scale are applied to the input and the translation is added last, so
        // helmertFromWgs84 must subtract the translation first.
        return new double[]{
                valueOf(p.dx) + m * (xyz[0] - rz * xyz[1] + ry * xyz[2]),
                valueOf(p.dy) + m * (rz * xyz[0] + xyz[1] - rx * xyz[2]),
                valueOf(p.dz) + m * (-ry * xyz[0] + rx * xyz[1] + xyz[2])};
    }

    /** Exact inverse of helmertToWgs84. */
    public static double[] helmertFromWgs84(ProjectionParams p, double[] xyz) {
        double rx = valueOf(p.rx) * SECONDS_TO_RADIANS;
        double ry = valueOf(p.ry) * SECONDS_TO_RADIANS;
        double rz = valueOf(p.rz) * SECONDS_TO_RADIANS;
        double m = 1.0 + valueOf(p.ds) * 1.0E-6;
        // Removes the translation, then the scale, which is the reverse of helmertToWgs84's order.
        double x = (xyz[0] - valueOf(p.dx)) / m;
        double y = (xyz[1] - valueOf(p.dy)) / m;
        double z = (xyz[2] - valueOf(p.dz)) / m;
        // Solve [1 -rz ry; rz 1 -rx; -ry rx 1] v = (x, y, z).
        double[][] r = {{1.0, -rz, ry}, {rz, 1.0, -rx}, {-ry, rx, 1.0}};
        // Cramer's rule: det is the determinant of r, and each component replaces one column with
        // (x, y, z); with zero rotations det is 1 and the vector passes through unchanged.
        double det = r[0][0] * (r[1][1] * r[2][2] - r[1][2] * r[2][1]) - r[0][1] * (r[1][0] * r[2][2] - r[1][2] * r[2][0]) + r[0][2] * (r[1][0] * r[2][1] - r[1][1] * r[2][0]);
        double vx = (x * (r[1][1] * r[2][2] - r[1][2] * r[2][1]) - r[0][1] * (y * r[2][2] - r[1][2] * z) + r[0][2] * (y * r[2][1] - r[1][1] * z)) / det;
        double vy = (r[0][0] * (y * r[2][2] - r[1][2] * z) - x * (r[1][0] * r[2][2] - r[1][2] * r[2][0]) + r[0][2] * (r[1][0] * z - y * r[2][0])) / det;
        double vz = (r[0][0] * (r[1][1] * z - y * r[2][1]) - r[0][1] * (r[1][0] * z - y * r[2][0]) + x * (r[1][0] * r[2][1] - r[1][1] * r[2][0])) / det;
        return new double[]{vx, vy, vz};
    }
}
