/*
 * Holds one compile-time int constant, resourceId, and nothing else.
 */
package unnamed;

public abstract class ResourceIds2 {
    public static final int resourceId = 2131034115;
}
