package unnamed;

/**
 * A DXF point or vertex: its coordinates and the layer it lies on. Coordinates not given in the
 * file keep DXF's default of 0.
 */
public class DxfPoint {
    public double x = 0.0;
    public double y = 0.0;
    public double z = 0.0;
    public String layer = "0";

    public DxfPoint() {
    }

    public DxfPoint(double x, double y, double z, String layer) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.layer = layer;
    }

    @Override
    public String toString() {
        return "DxfPoint{" + x + ", " + y + ", " + z + ", layer='" + layer + "'}";
    }
}
