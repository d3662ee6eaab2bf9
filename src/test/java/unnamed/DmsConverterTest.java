/*
 * Checks DmsConverter's conversion of degrees, minutes and seconds to decimal degrees, and its
 * range check on minutes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DmsConverterTest {
    @Test
    public void dmsEntryGivesDecimalDegrees() {
        // The sign of the degrees applies to the whole value: 12 + 30/60 + 36/3600 = 12.51,
        // negated to -12.51.
        DmsConverter dms = new DmsConverter(-12, 30, 36.0);
        assertFalse(dms.isInvalid());
        assertEquals(-12.51, dms.getDecimal(), 1.0E-12);
        assertEquals("-12.51000000", dms.decimalDegrees(8));
    }

    @Test
    public void minutesOutOfRangeAreInvalid() {
        assertTrue(new DmsConverter(45, 75, 0.0).isInvalid());
    }
}
