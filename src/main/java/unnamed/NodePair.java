package unnamed;

public class NodePair {
    public Route2 node;
    public Point2 first;
    public Point2 second;

    public NodePair(Route2 node, Point2 first, Point2 second) {
        this.node = node;
        this.first = first;
        this.second = second;
    }

    public boolean matchesAnyId(long testId){
        // True when either endpoint has the id; both endpoints must be non-null.
        return (first.getId() == testId) || second.getId() == testId;
    }

    public Point2 getFirst() {
        return first;
    }

    public Route2 getNode() {
        return node;
    }

    public Point2 getSecond() {
        return second;
    }

    public void setNode(Route2 node) {
        this.node = node;
    }
}
