package unnamed;

/**
 * Definition of one coordinate system, handed by position to the constructor (33 arguments):
 * <pre>
 *  1 name, 2 code (EPSG or app code, as text), 3 kind (projection method, below),
 *  4 latitudeOfOrigin, 5 centralMeridian (degrees), 6 scaleFactor,
 *  7 falseEasting, 8 falseNorthing (metres), 9 unitFactor (metres per grid unit, 1 for metres),
 * 10 standardParallel1, 11 standardParallel2 (degrees),
 * 12 ellipsoid, 13 primeMeridian (CoordinateConverter.greenwich or .paris),
 * 14 dx, 15 dy, 16 dz (metres), 17 rx, 18 ry, 19 rz (arc-seconds), 20 ds (ppm): the shift of this
 *    datum to WGS 84, Helmert position-vector convention (the signs of a PROJ towgs84 list;
 *    coordinate-frame parameters have rx, ry, rz negated). NaN rotations and scale = 3 parameters.
 * 21 maxLatitude (north), 22 minLatitude (south), 23 minLongitude (west), 24 maxLongitude (east):
 *    the geographic bounds of the system,
 * 25 centerLongitude, 26 azimuth (degrees; oblique Mercator only, else 0),
 * 27 minEasting, 28 minNorthing, 29 maxEasting, 30 maxNorthing: the grid bounds,
 * 31 designators ("NA" none, one letter fixed, several letters: the choices, e.g. "NS"),
 * 32 minZone, 33 maxZone (-2, -2 without zones).
 * </pre>
 * Kinds (see Projections and CoordinateTransform):
 * <pre>
 *  0 geographic
 *  1 transverse Mercator (EPSG 9807)
 *  2 Lambert conformal conic: one standard parallel (EPSG 9801: latitudeOfOrigin + scaleFactor)
 *    when standardParallel2 is NaN or equals standardParallel1, else two (EPSG 9802:
 *    latitudeOfOrigin = latitude of false origin)
 *  3 UTM: the zone sets the central meridian (6 * zone - 183); designator "S" uses false northing
 *    10000000 and "N" 0 (any other designator keeps falseNorthing)
 *  4 Hotine oblique Mercator variant A (EPSG 9812): latitudeOfOrigin = latitude of the centre,
 *    centerLongitude, azimuth (= rectified grid angle), false origin at the natural origin
 *  5, 6 oblique stereographic (EPSG 9809); polar stereographic (EPSG 9810) when latitudeOfOrigin
 *    is +-90
 *  7 Swiss oblique Mercator (EPSG 9814, ProjectionMath)
 *  8 Gauss-Krüger 3-degree zones: zone z gives central meridian 3 * z and false easting
 *    z * 1000000 + 500000 (without zones the given values)
 *  9 transverse Mercator in CS63-style zones (GridOffsets): central meridian centralMeridian + 3 * z
 *    and false easting falseEasting + z * 1000000, from the zone-0 values
 * 10 Hotine oblique Mercator variant B (EPSG 9815): as 4, false origin at the centre
 * 11 Cassini-Soldner (EPSG 9806)
 * 13 Lambert conformal conic CC zones (France): zone z gives latitudeOfOrigin z, parallels
 *    z -+ 0.75 and false northing (z - 41) * 1000000 + 200000 (without zones the given values)
 * 14 MTM (Canada) transverse Mercator zones: zone 1, 2 central meridian -53, -56; zones 3 to 11
 *    -58.5 - 3 * (z - 3); zones 12 to 17 -81 - 3 * (z - 12); without zones the given values
 * 15 Albers equal area (EPSG 9822)
 * 16 Tunisia Mining Grid (EPSG 9816): latitudeOfOrigin and centralMeridian of the false origin in
 *    degrees, false easting and northing in metres; the grid counts 0.012185 grads of longitude
 *    and 0.010015 (north of the origin) or 0.01002 (south) grads of latitude per kilometre
 * 17 Lambert azimuthal equal area (EPSG 9820, AzimuthalProjection)
 * </pre>
 */
public class ProjectionParams {
    public final String name;
    public final String code;
    public final int kind;
    public final double latitudeOfOrigin;
    public final double centralMeridian;
    public final double scaleFactor;
    public final double falseEasting;
    public final double falseNorthing;
    public final double unitFactor;
    public final double standardParallel1;
    public final double standardParallel2;
    public final Ellipsoid ellipsoid;
    public final Datum primeMeridian;
    public final double dx;
    public final double dy;
    public final double dz;
    public final double rx;
    public final double ry;
    public final double rz;
    public final double ds;
    public final double maxLatitude;
    public final double minLatitude;
    public final double minLongitude;
    public final double maxLongitude;
    public final double centerLongitude;
    public final double azimuth;
    public final double minEasting;
    public final double minNorthing;
    public final double maxEasting;
    public final double maxNorthing;
    public final String designators;
    public final int minZone;
    public final int maxZone;

    public ProjectionParams(String name, String code, int kind, double latitudeOfOrigin, double centralMeridian, double scaleFactor,
                            double falseEasting, double falseNorthing, double unitFactor, double standardParallel1, double standardParallel2,
                            Ellipsoid ellipsoid, Datum primeMeridian, double dx, double dy, double dz, double rx, double ry, double rz, double ds,
                            double maxLatitude, double minLatitude, double minLongitude, double maxLongitude, double centerLongitude, double azimuth,
                            double minEasting, double minNorthing, double maxEasting, double maxNorthing, String designators, int minZone, int maxZone) {
        this.name = name;
        this.code = code;
        this.kind = kind;
        this.latitudeOfOrigin = latitudeOfOrigin;
        this.centralMeridian = centralMeridian;
        this.scaleFactor = scaleFactor;
        this.falseEasting = falseEasting;
        this.falseNorthing = falseNorthing;
        this.unitFactor = unitFactor;
        this.standardParallel1 = standardParallel1;
        this.standardParallel2 = standardParallel2;
        this.ellipsoid = ellipsoid;
        this.primeMeridian = primeMeridian;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.rx = rx;
        this.ry = ry;
        this.rz = rz;
        this.ds = ds;
        this.maxLatitude = maxLatitude;
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLongitude = maxLongitude;
        this.centerLongitude = centerLongitude;
        this.azimuth = azimuth;
        this.minEasting = minEasting;
        this.minNorthing = minNorthing;
        this.maxEasting = maxEasting;
        this.maxNorthing = maxNorthing;
        this.designators = designators;
        this.minZone = minZone;
        this.maxZone = maxZone;
    }

    /** A copy with another central meridian, false easting/northing, latitude of origin and parallels. */
    public ProjectionParams withOrigin(double latitudeOfOrigin, double centralMeridian, double falseEasting, double falseNorthing,
                                       double standardParallel1, double standardParallel2) {
        return new ProjectionParams(name, code, kind, latitudeOfOrigin, centralMeridian, scaleFactor, falseEasting, falseNorthing, unitFactor,
                standardParallel1, standardParallel2, ellipsoid, primeMeridian, dx, dy, dz, rx, ry, rz, ds, maxLatitude, minLatitude,
                minLongitude, maxLongitude, centerLongitude, azimuth, minEasting, minNorthing, maxEasting, maxNorthing, designators, minZone, maxZone);
    }

    @Override
    public String toString() {
        return name + " (" + code + ")";
    }
}
