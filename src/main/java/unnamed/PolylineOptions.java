/*
 * Constructor takes geodesic, visibility and z-index arguments but keeps none of them.
 */
package unnamed;

public final class PolylineOptions {
    public PolylineOptions(boolean geodesic, boolean visible, PolylineConfig zIndex) {
    }
}
