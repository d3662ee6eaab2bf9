/*
 * Checks how FullPoint picks a converter. Each listed code, applied through setPrefags, must give
 * a converter whose coordinate system reports that same code. For zoned grids, a point built from
 * latitude and longitude must take its zone from its position, match the reference grid values and
 * convert back. For the Merchich Sahara zones, the converter's zone field must hold the parameter
 * code itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConverterCodesTest {
    // Every code of FullPoint.createConverter but 210001 and 2024801, whose converters carry a
    // blank code.
    private static final int[] CODES = {
            3003, 3004, 23781, 5456, 3114, 22391, 22392, 2088, 2056, 27700, 22780, 23035,
            23030, 23031, 5634, 3763, 20248, 20348, 22300, 2100, 2201, 3059, 3765, 5875,
            3950, 23029, 3116, 2932, 2169, 23782, 2939, 3346, 3350, 3046, 3844, 3944,
            3947, 3945, 2935, 3942, 3948, 3949, 3946, 3943, 22991, 22992, 22993, 22994,
            210002, 3106, 5367, 24378, 24381, 24379, 24380, 24383, 28992, 7300, 7392, 6760,
            230291, 230301, 230311, 32600, 2024802, 2024803, 2024804, 300401, 3115, 3117, 3118, 676001,
            26331, 5457, 29702, 29738, 29188, 30729, 31275, 31276, 31277, 6372, 2206, 31965,
            39420, 26393, 26392, 26391, 263931, 263921, 300301, 263311, 26191, 28348, 258280, 3057,
            7834, 23700, 5343, 263911, 5635, 3006, 22181, 4082, 22332, 312770,
    };

    @Test
    public void everyCaseCreatesTheConverterOfItsCode() {
        for (int code : CODES) {
            // A new FullPoint is used for each code, so no converter from an earlier code carries
            // into the next check.
            FullPoint point = new FullPoint();
            point.setPrefags(code);
            // The code is compared as text because coordinateSystem.code is a String.
            assertEquals(String.valueOf(code), point.getConverter().coordinateSystem.code);
        }
    }

    @Test
    public void zonedGridFollowsTheLongitudeBothWays() {
        // POSGAR 2007 / Argentina: Buenos Aires lies in zone 6 (central meridian 57 W).
        FullPoint point = new FullPoint(1, 5343, "", -34.6, -58.4, 0.0, Double.NaN);
        assertEquals(6, point.zone);
        assertEquals(6371573.173, point.gx, 0.01);
        assertEquals(6170856.526, point.gy, 0.01);

        // Converting the computed grid values back must return the start point to within 1e-7
        // degrees, about a centimetre on the ground.
        FullPoint back = new FullPoint(2, 5343, "", point.gx, point.gy, 0.0, Double.NaN);
        assertEquals(-34.6, back.phi, 1.0E-7);
        assertEquals(-58.4, back.lambda, 1.0E-7);

        // AGD66 / AMG: Sydney in zone 56 south.
        FullPoint amg = new FullPoint(1, 20248, "", -33.86, 151.21, 0.0, Double.NaN);
        assertEquals(56, amg.zone);
        // utmNs holds the hemisphere, here south because the latitude -33.86 is below the equator.
        assertEquals("S", amg.utmNs);
        assertEquals(334311.819, amg.gx, 0.01);
        assertEquals(6251735.291, amg.gy, 0.01);

        // NAD83(CSRS) / MTM zones 1-2: 56.9 W lies in zone 2 (central meridian 56 W).
        FullPoint mtm = new FullPoint(1, 26898, "", 47.6, -56.9, 0.0, Double.NaN);
        assertEquals(2, mtm.zone);
        assertEquals(237126.670, mtm.gx, 0.01);
        assertEquals(5273818.136, mtm.gy, 0.01);
    }

    @Test
    public void saharaZonesRecordTheCodeOfTheirParameters() {
        // Merchich: 26 N 12 W lies in zone 3 (Sahara Nord), 22 N 14 W in zone 4 (Sahara Sud).
        FullPoint nord = new FullPoint(1, 26194, "", 26.0, -12.0, 0.0, Double.NaN);
        assertEquals(3, nord.zone);
        assertEquals("26194", nord.getConverter().coordinateSystem.code);
        // The FullPoint's own zone is 3, while the converter's zone holds the parameter code 26194
        // instead of a zone number.
        assertEquals(26194, nord.getConverter().zone);

        FullPoint sud = new FullPoint(1, 26195, "", 22.0, -14.0, 0.0, Double.NaN);
        assertEquals(4, sud.zone);
        assertEquals("26195", sud.getConverter().coordinateSystem.code);
        assertEquals(26195, sud.getConverter().zone);
    }
}
