package unnamed;

/**
 * Holds one static resource identifier, which is assigned in a static initializer.
 */
public abstract class MapResources {
    public static final int resId;

    static {
        resId = 2131820625;
    }
}
