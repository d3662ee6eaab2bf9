/*
 * Associates a map Marker with two Point2 values. matchesAnyId finds a pair by either point's id,
 * and setNode replaces the marker while keeping the points.
 */
package unnamed;

import com.google.android.gms.maps.model.Marker;

public class NodePair {
    public Marker node;
    public Point2 first;
    public Point2 second;

    public NodePair(Marker node, Point2 first, Point2 second) {
        this.node = node;
        this.first = first;
        this.second = second;
    }

    public boolean matchesAnyId(long testId){
        // True if either point carries testId; both points must be non-null when this is called.
        return (first.getId() == testId) || second.getId() == testId;
    }

    public Point2 getFirst() {
        return first;
    }

    public Marker getNode() {
        return node;
    }

    public Point2 getSecond() {
        return second;
    }

    public void setNode(Marker node) {
        this.node = node;
    }
}
