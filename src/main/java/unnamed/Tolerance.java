package unnamed;

/**
 * The smallest difference the geometry code still tells apart.
 */
public final class Tolerance {

    public static final double epsilon = 1.0E-9;

    private Tolerance() {
    }

    public static boolean isEqual(double first, double second) {
        return Math.abs(first - second) < epsilon;
    }
}
