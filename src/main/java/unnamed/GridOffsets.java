/*
 * Runs a forward or inverse projection with a per-zone copy of the given ProjectionParams: both
 * methods rebuild the params with identical zone-dependent values and hand them, with the
 * coordinate, to Projections.
 */
package unnamed;

public abstract class GridOffsets {
    /**
     * Copies every field except the value after latitudeOfOrigin, set to 21.95 + 3*zone, the one
     * after scaleFactor, set to 250000 + zone*1000000, the next one and the two after
     * maxLongitude, all set to 0.0. For zone 2 that gives 27.95 and 2,250,000; the offset is int
     * arithmetic and overflows for zone above 2147.
     */
    public static Coordinate applyForward(ProjectionParams kosova, Coordinate coord, int zone) {
        return Projections.forward(new ProjectionParams(
                kosova.name,
                kosova.code,
                kosova.kind,
                kosova.latitudeOfOrigin,
                21.95 + (3 * zone),
                kosova.scaleFactor,
                250000 + (zone * 1000000),
                0.0,
                kosova.unitFactor,
                kosova.standardParallel1,
                kosova.standardParallel2,
                kosova.ellipsoid,
                kosova.primeMeridian,
                kosova.dx,
                kosova.dy,
                kosova.dz,
                kosova.rx,
                kosova.ry,
                kosova.rz,
                kosova.ds,
                kosova.maxLatitude,
                kosova.minLatitude,
                kosova.minLongitude,
                kosova.maxLongitude,
                0.0,
                0.0,
                kosova.minEasting,
                kosova.minNorthing,
                kosova.maxEasting,
                kosova.maxNorthing,
                kosova.designators,
                kosova.minZone,
                kosova.maxZone
        ), coord);
    }

    /**
     * Builds the same zone-adjusted params as applyForward, so a forward then inverse call with
     * one zone uses matching parameters.
     */
    public static Coordinate applyInverse(ProjectionParams kosova, Coordinate coord, int zone) {
        return Projections.inverse(new ProjectionParams(
                kosova.name,
                kosova.code,
                kosova.kind,
                kosova.latitudeOfOrigin,
                21.95 + (3 * zone),
                kosova.scaleFactor,
                250000 + (zone * 1000000),
                0.0,
                kosova.unitFactor,
                kosova.standardParallel1,
                kosova.standardParallel2,
                kosova.ellipsoid,
                kosova.primeMeridian,
                kosova.dx,
                kosova.dy,
                kosova.dz,
                kosova.rx,
                kosova.ry,
                kosova.rz,
                kosova.ds,
                kosova.maxLatitude,
                kosova.minLatitude,
                kosova.minLongitude,
                kosova.maxLongitude,
                0.0,
                0.0,
                kosova.minEasting,
                kosova.minNorthing,
                kosova.maxEasting,
                kosova.maxNorthing,
                kosova.designators,
                kosova.minZone,
                kosova.maxZone
        ), coord);
    }
}
