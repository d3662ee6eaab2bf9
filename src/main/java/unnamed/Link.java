package unnamed;

/**
 * A link row read only for its ids and placement: the link id, the child id, the marker and
 * colours, and the position and container. Slots a table lacks hold -1.
 */
public class Link {

    public long id = -1;
    public long childId = -1;
    public int marker = -1;
    public int markerColor = -1;
    public int lineColor = -1;
    public int fillColor = -1;
    public int position = -1;
    public int container = -1;

    public Link() {
    }

    public Link(long id, long childId, int marker, int markerColor, int lineColor, int fillColor, int position, int container) {
        this.id = id;
        this.childId = childId;
        this.marker = marker;
        this.markerColor = markerColor;
        this.lineColor = lineColor;
        this.fillColor = fillColor;
        this.position = position;
        this.container = container;
    }

    public long getId() {
        return id;
    }

    public long getChildId() {
        return childId;
    }

    public int getMarker() {
        return marker;
    }

    public int getMarkerColor() {
        return markerColor;
    }

    public int getLineColor() {
        return lineColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getPosition() {
        return position;
    }

    public int getContainer() {
        return container;
    }
}
