/*
 * Tests CoordinateTransform.transform directly on hand-built ProjectionParams, without FullPoint.
 * Geographic WGS 84 coordinates are projected to UTM and to a two-parallel Lambert conic and then
 * transformed back. The zone and designator passed with each call give the UTM zone and
 * hemisphere.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Reference values: PROJ cs2cs (EPSG:32633, EPSG:3942). */
public class CoordinateTransformTest {
    private static final Datum GREENWICH = new Datum("Greenwich", "8901", 0.0);
    private static final Ellipsoid WGS84 = new Ellipsoid("WGS 84", "7030", 6378137.0, 0.0, 298.257223563);
    private static final Ellipsoid GRS80 = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);
    /**
     * This is the geographic end of every transform in the class, with no scale, offsets or datum
     * shift.
     */
    private static final ProjectionParams GEOGRAPHIC = new ProjectionParams("WGS 84", "4326", 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, WGS84, GREENWICH,
            0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 90.0, -90.0, -180.0, 180.0, 0.0, 0.0, -180.0, -90.0, 180.0, 90.0, "NA", -2, -2);

    private static void assertBothWays(ProjectionParams system, double lat, double lon, int zone, String designator, double east, double north) {
        // On the geographic side a Coordinate carries latitude in x and longitude in y; on the
        // grid side it carries easting in x and northing in y, as the assertions read them.
        Coordinate grid = CoordinateTransform.transform(GEOGRAPHIC, system, new Coordinate(lat, lon, 0.0), zone, designator);
        assertEquals(east, grid.x, 0.01);
        assertEquals(north, grid.y, 0.01);
        Coordinate back = CoordinateTransform.transform(system, GEOGRAPHIC, new Coordinate(east, north, 0.0), zone, designator);
        // 1e-7 degrees is roughly a centimetre, the same as the 0.01 m grid tolerance.
        assertEquals(lat, back.x, 1.0E-7);
        assertEquals(lon, back.y, 1.0E-7);
    }

    @Test
    public void utmZoneAndHemisphereSetTheOrigin() {
        ProjectionParams utm = new ProjectionParams("WGS 84 / UTM", "32600", 3, 0.0, 0.0, 0.9996, 500000.0, 0.0, 1.0, 0.0, 0.0, WGS84, GREENWICH,
                0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 84.0, -80.0, -180.0, 180.0, 0.0, 0.0, 0.0, 0.0, 1000000.0, 10000000.0, "NS", 1, 60);
        assertBothWays(utm, 52.5, 13.4, 33, "N", 391390.7313, 5817855.2408);
        // With designator S the northing is measured from a false northing of 10,000,000 m, so the
        // latitude -33.9 gives about 6.25 million instead of a negative value.
        assertBothWays(utm, -33.9, 18.4, 34, "S", 259583.2217, 6245888.0454);
    }

    @Test
    public void lambertConicTwoParallels() {
        ProjectionParams cc42 = new ProjectionParams("RGF93 / CC42", "3942", 2, 42.0, 3.0, 1.0, 1700000.0, 1200000.0, 1.0, 41.25, 42.75, GRS80, GREENWICH,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 43.07, 41.31, -1.06, 9.63, 0.0, 0.0, 1360148.436, 1131427.489, 2254632.683, 1339754.14, "NA", 42, 42);
        // Zone 42 matches the 42 stored in both zone fields of the CC42 parameters, and "NA"
        // matches their designator.
        assertBothWays(cc42, 42.5, 2.9, 42, "NA", 1691780.4915, 1255539.8271);
    }
}
