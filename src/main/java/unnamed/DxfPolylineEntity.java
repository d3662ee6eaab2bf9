package unnamed;

import java.util.ArrayList;

/**
 * A DXF LWPOLYLINE or 3D POLYLINE: its vertices in order and its layer.
 */
public class DxfPolylineEntity {
    public ArrayList<DxfPoint> vertices = new ArrayList<DxfPoint>();
    public String layer = "0";

    public ArrayList<DxfPoint> getVertices() {
        return vertices;
    }

    @Override
    public String toString() {
        return "DxfPolylineEntity{" + vertices.size() + " vertices, layer='" + layer + "'}";
    }
}
