package unnamed;

public abstract class GeoConstants {
    /** Height used when a correction is sampled without a height of its own. */
    public static final double defaultHeight = 0.0;
}
