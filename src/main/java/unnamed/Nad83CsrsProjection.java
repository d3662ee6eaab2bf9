/*
 * Holds one NAD83 (CSRS) projection setup at a time in the inherited coordinateSystem field, all
 * built on a single GRS 80 ellipsoid. The constructor installs a UTM z7N-22N setup as the default.
 * updateNoShift then swaps in another ProjectionParams chosen by a numeric code. resolveStatus
 * derives a status from n for the entries whose names span several zones. resolveStatus branches
 * on the inherited zone field rather than on its arguments, so its result depends on whatever that
 * field holds when it is called; resolveStatus is synchronized and updateNoShift is not.
 */
package unnamed;

// NAD83 (CSRS) coordinate systems, selected by their code.
public class Nad83CsrsProjection extends CoordinateConverter {

    /**
     * Created once in the constructor and passed to every ProjectionParams built here, so all
     * systems share the same ellipsoid instance.
     */
    public final Ellipsoid ellipsoid;

    /**
     * The ellipsoid must be built before the default coordinateSystem, because that
     * ProjectionParams call reads it. The default takes its code from the inherited zone field.
     * Its name and range 7 to 22 match case 3154 of updateNoShift, but its other numbers differ,
     * so switching to 3154 does change the values.
     */
    public Nad83CsrsProjection() {
        // GRS 80
        ellipsoid = new Ellipsoid("GRS 80","7019", 6378137.0, 0.0, 298.2572221008827);

        // CSRS NAD-83/UTM Z7-22 N
        coordinateSystem = new ProjectionParams("CSRS NAD83/UTM z7N-22N", String.valueOf(zone), 3,
                0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0,
                0.0, 0.0, ellipsoid,
                greenwich, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, 0.0,
                62.65, 41.67, -95.16, -52.54,
                0.0, 0.0, 108635.9019, 55812.367, 290090.676,
                499449.4104, "N", 7, 22);

    }

    /**
     * Only shiftNumber is read; zone, e, n, u and name have no effect. Each known code replaces
     * coordinateSystem with a new ProjectionParams whose code string is that same number, so 3153
     * gives "3153". Any other code leaves the current coordinateSystem untouched, since the switch
     * has no default.
     */
    @Override
    public void updateNoShift(int zone, int shiftNumber, double e, double n, int u, String name) {
        switch (shiftNumber) {
            // CSRS NAD83/MTM z3-11
            case 2945:
                // The last two arguments repeat the zone range in the name, 3 and 11 here, as the
                // other MTM and UTM entries also do; entries naming a single system pass -2, -2
                // instead.
                coordinateSystem = new ProjectionParams("CSRS NAD83/MTM z3-11", String.valueOf(shiftNumber), 14, 0.0, -58.5, 0.9999,
                        304800.0, 0.0, 1.0,
                        0.0, 0.0, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        62.65, 41.67, -83.6, -57.1,
                        0.0, 0.0, 179894.641, 4614522.255, 429705.359,
                        6949573.254, "NA", 3, 11);
                break;

            // CSRS NAD83/MTM z12-17
            case 26891:
                // Laid out like case 2945, with the same third argument 14 that every MTM entry
                // uses; the fifth argument (-82.5 against -58.5), the later numbers and the range
                // 12 to 17 change.
                coordinateSystem = new ProjectionParams("CSRS NAD83/MTM z12-17", String.valueOf(shiftNumber), 14, 0.0, -82.5, 0.9999,
                        304800.0, 0.0, 1.0,
                        0.0, 0.0, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        56.9, 46.0, -95.16, -79.5,
                        0.0, 0.0, 188617.115, 5095576.318, 420982.885,
                        6309149.351, "NA", 12, 17);
                break;

            // CSRS NAD83/MTM z1-2
            case 26898:
                coordinateSystem = new ProjectionParams("CSRS NAD83/MTM z1-2", String.valueOf(shiftNumber), 14, 0.0, -53.0, 0.9999,
                        304800.0, 0.0, 1.0,
                        0.0, 0.0, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        54.71, 46.56, -57.5, -52.54,
                        0.0, 0.0, 189795.031, 5157817.894, 419804.969,
                        6065373.732, "NA", 1, 2);
                break;

            // CSRS NAD83/New Brunswick Stereographic
            case 2953:
                // Both stereographic entries pass 5 as the third argument and set a non-zero
                // fourth argument (46.5 here, 47.25 for 2954), where the MTM and UTM entries pass
                // 0.0.
                coordinateSystem = new ProjectionParams("CSRS NAD83/New Brunswick Stereographic", String.valueOf(shiftNumber), 5, 46.5, -66.5, 0.999912,
                        2500000.0, 7500000.0, 1.0,
                        0.0, 0.0, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        48.07, 44.56, -69.05, -63.7,
                        0.0, 0.0, 2297385.279, 7284382.702, 2714891.659,
                        7678289.704, "NA", -2, -2);
                break;

            // CSRS NAD83/Prince Edward Isl. Stereographic
            case 2954:
                coordinateSystem = new ProjectionParams("CSRS NAD83/Prince Edward Isl. Stereographic", String.valueOf(shiftNumber), 5, 47.25, -63.0, 0.999912,
                        400000.0, 800000.0, 1.0,
                        0.0, 0.0, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        47.09, 45.9, -64.49, -61.9,
                        0.0, 0.0, 284369.899, 649936.849, 483512.251,
                        782801.324, "NA", -2, -2);
                break;

            // CSRS NAD83/BC Albers
            case 3153:
                // Unlike the MTM and UTM entries, this one sets the tenth and eleventh arguments
                // (50.0 and 58.5); the ProjectionParams constructor decides how they are used.
                coordinateSystem = new ProjectionParams("CSRS NAD83/BC Albers",String.valueOf(shiftNumber), 15, 45.0, -126.0, 1.0,
                        1000000.0, 0.0, 1.0,
                        50.0, 58.5, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        60.01, 48.25, -139.04, -114.08,
                        0.0, 0.0, 34758.749, 359384.361, 1669647.846,
                        1725647.109, "NA", -2, -2);
                break;

            // CSRS NAD83/UTM Z7-22 N
            case 3154:
                // Selecting this code replaces the constructor's default with a setup of the same
                // name and range 7 to 22 but different numbers, for example 71.0 and -144.0
                // instead of 62.65 and -95.16.
                coordinateSystem = new ProjectionParams("CSRS NAD83/UTM z7N-22N", String.valueOf(shiftNumber), 3, 0.0, 0.0, 0.9996,
                        500000.0, 0.0, 1.0,
                        0.0, 0.0, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        71.0, 41.5, -144.0, -48.0,
                        0.0, 0.0, 249597.546, 4594264.222, 750402.453,
                        7880094.922, "N", 7, 22);
                break;

            // CSRS NAD83/Alberta 3TM ref merid 120 W
            case 3802:
                // The four Alberta 3TM entries (3802, 3779, 3780, 3781) share third argument 1 and
                // scale 0.9999, and differ in the fifth argument (-120.0, -111.0, -114.0, -117.0)
                // and in the later numbers.
                coordinateSystem = new ProjectionParams("CSRS NAD83/Alberta 3TM ref merid 120 W", String.valueOf(shiftNumber), 1, 0.0, -120.0, 0.9999,
                        0.0, 0.0, 1.0,
                        62.0, 70.0, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        60.0, 52.88, -120.0, -118.5,
                        0.0, 0.0, 0.0, 5860680.033, 100971.61,
                        6654356.189, "NA", -2, -2);
                break;

            // Ontario MNR Lambert
            case 3162:
                // Every Lambert entry (3162, 3348, 3979, 3581, 3799, 5321) passes 2 as the third
                // argument together with a pair of values in the tenth and eleventh positions,
                // here 44.5 and 53.5.
                coordinateSystem = new ProjectionParams("CSRS NAD83/Ontario MNR Lambert", String.valueOf(shiftNumber), 2, 0.0, -85.0, 1.0,
                        930000.0, 6430000.0, 1.0,
                        44.5, 53.5, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        56.9, 41.67, -95.16, -74.35,
                        0.0, 0.0, 82306.08, 11728968.376, 1774208.717,
                        13411520.074, "NA", -2, -2);
                break;

            // CSRS NAD83/Statistics Canada Lambert
            case 3348:
                // The four values 86.46, 40.04, -141.01 and -47.74 recur unchanged in cases 3979
                // and 5321.
                coordinateSystem = new ProjectionParams("CSRS NAD83/Statistics Canada Lambert", String.valueOf(shiftNumber), 2, 63.390675, -91.86666666666666, 1.0,
                        6200000.0, 3000000.0, 1.0,
                        49.0, 77.0, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        86.46, 40.04, -141.01, -47.74,
                        0.0, 0.0, 2242013.411, 412803.463, 8171447.854,
                        5703849.897, "NA", -2, -2);
                break;

            // CSRS NAD83/Canada Atlas Lambert
            case 3979:
                coordinateSystem = new ProjectionParams("CSRS NAD83/Canada Atlas Lambert", String.valueOf(shiftNumber), 2, 49.0, -95.0, 1.0,
                        0.0, 0.0, 1.0,
                        49.0, 77.0, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        86.46, 40.04, -141.01, -47.74,
                        0.0, 0.0, -3753241.795, -1016184.565, 3836041.94,
                        4290850.46, "NA", -2, -2);
                break;

            // CSRS NAD83/NWT Lambert (Resource)
            case 3581:
                coordinateSystem = new ProjectionParams("CSRS NAD83/NWT Lambert (Resource)", String.valueOf(shiftNumber), 2, 0.0, -112.0, 1.0,
                        0.0, 0.0, 1.0,
                        62.0, 70.0, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        78.81, 59.98, -136.46, -102.0,
                        0.0, 0.0, -1335122.527, 8119701.543, 557575.849,
                        10335355.211, "NA", -2, -2);
                break;

            // CSRS NAD83/MTQ Lambert
            case 3799:
                coordinateSystem = new ProjectionParams("CSRS NAD83/MTQ Lambert", String.valueOf(shiftNumber), 2, 44.0, -70.0, 1.0,
                        800000.0, 0.0, 1.0,
                        50.0, 46.0, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        62.62, 44.99, -79.85, -57.1,
                        0.0, 0.0, 24751.162, 110147.569, 1813323.428,
                        2148077.321, "NA", -2, -2);
                break;

            // CSRS NAD83/Alberta 3TM ref merid 111 W
            case 3779:
                coordinateSystem = new ProjectionParams("CSRS NAD83/Alberta 3TM ref merid 111 W", String.valueOf(shiftNumber), 1, 0.0, -111.0, 0.9999,
                        0.0, 0.0, 1.0,
                        62.0, 70.0, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        60.0, 48.99, -112.5, -109.98,
                        0.0, 0.0, -109766.957, 5427972.685, 74642.162,
                        6654356.189, "NA", -2, -2);
                break;

            // CSRS NAD83/Alberta 3TM ref merid 114 W
            case 3780:
                coordinateSystem = new ProjectionParams("CSRS NAD83/Alberta 3TM ref merid 114 W", String.valueOf(shiftNumber), 1, 0.0, -114.0, 0.9999,
                        0.0, 0.0, 1.0,
                        0.0, 0.0, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        60.0, 48.99, -115.5, -112.5,
                        0.0, 0.0, -109766.957, 5427972.685, 109766.957,
                        6654356.189, "NA", -2, -2);
                break;

            // CSRS NAD83/Alberta 3TM ref merid 117 W
            case 3781:
                coordinateSystem = new ProjectionParams("CSRS NAD83/Alberta 3TM ref merid 117 W", String.valueOf(shiftNumber), 1, 0.0, -117.0, 0.9999,
                        0.0, 0.0, 1.0,
                        62.0, 70.0, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        60.0, 50.77, -118.5, -115.5,
                        0.0, 0.0, -105803.257, 5625936.476, 105803.257,
                        6654356.189, "NA", -2, -2);
                break;

            // CSRS NAD83/Alberta 10-TM (Resource)
            case 3403:
                coordinateSystem = new ProjectionParams("CSRS NAD83/Alberta 10-TM (Resource)", String.valueOf(shiftNumber), 1, 0.0, -115.0, 0.9992,
                        0.0, 0.0, 1.0,
                        0.0, 0.0, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        60.0, 48.99, -120.0, -109.98,
                        0.0, 0.0, -365575.047, 5424172.724, 367036.824,
                        6659371.69, "NA", -2, -2);
                break;

            // CSRS NAD83/Alberta 10-TM (Forest)
            case 3402:
                // Identical to case 3403 except that the seventh argument is 500000.0 instead of
                // 0.0. The first and third of the later large numbers are higher by exactly that
                // amount: -365575.047 + 500000 = 134424.953 and 367036.824 + 500000 = 867036.824.
                coordinateSystem = new ProjectionParams("CSRS NAD83/Alberta 10-TM (Forest)", String.valueOf(shiftNumber), 1, 0.0, -115.0, 0.9992,
                        500000.0, 0.0, 1.0,
                        0.0, 0.0, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        60.0, 48.99, -120.0, -109.98,
                        0.0, 0.0, 134424.953, 5424172.724, 867036.824,
                        6659371.69, "NA", -2, -2);
                break;

            // CSRS NAD83/Teranet Ontario Lambert
            case 5321:
                coordinateSystem = new ProjectionParams("CSRS NAD83/Teranet Ontario Lambert", String.valueOf(shiftNumber), 2, 0.0, -84.0, 1.0,
                        1000000.0, 0.0, 1.0,
                        44.5, 54.5, ellipsoid,
                        greenwich, 0.0, 0.0,
                        0.0, 0.0, 0.0, 0.0, 0.0,
                        86.46, 40.04, -141.01, -47.74,
                        0.0, 0.0, -3454415.914, 5075414.463, 4003988.506,
                        10959774.81, "NA", -2, -2);
                break;
        }
    }

    /**
     * Never reads e. For zone values other than the four listed, status is returned as passed. The
     * first three cases compute a value only when status is -1, so any other incoming status
     * passes through them untouched.
     */
    @Override
    public synchronized int resolveStatus(double e, double n, int status) {
        switch (zone) {
            // MTM z3-11
            case 2945:
                // Example: n = -60 gives floor(-20) = -20, plus 17 is -3, negated 3; n = -75 gives
                // floor(-25) + 17 = -8, negated 8. The cast comes after floor, so it drops
                // nothing.
                if (status == -1)
                    status = (int) ((Math.floor((n / 3)) + 17) * -1);
                break;

            // UTM z7N-22N
            case 3154:
                // Splits n into bands six wide counted from -180: n = -123 gives floor(57 / 6) =
                // 9, plus 1 is 10; n = -75 gives floor(105 / 6) + 1 = 18.
                if (status == -1)
                    status = (int) (Math.floor(((n + 180)/6)) + 1);
                break;

            // MTM z12-17
            case 26891:
                // Math.max keeps the result at 12 or more: n = -90 gives floor(-88.5 / 3) = -30,
                // plus 15 is -15, negated 15; n = -75 gives floor(-73.5 / 3) = -25, so 10, which
                // is raised to 12.
                if (status == -1)
                    status = Math.max((int) ((Math.floor(((n + 1.5)/3)) + 15) * -1), 12);
                break;

            // MTM z1-2
            case 26898:
                // The incoming status is overwritten: 1 when n >= -54.5, else 2; n = -53 gives 1,
                // n = -57 gives 2.
                status = n >= -54.5 ? 1 : 2;
                break;
        }
        return status;
    }
}
