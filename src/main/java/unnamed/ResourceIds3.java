/*
 * Holds one compile-time int constant, resourceId, and nothing else.
 */
package unnamed;

public abstract class ResourceIds3 {
    public static final int resourceId = 2131887247;
}
