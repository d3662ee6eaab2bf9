package unnamed;

/**
 * A DXF LINE: its start (groups 10/20/30) and end (groups 11/21/31) points and its layer.
 */
public class DxfLineEntity {
    public DxfPoint start = new DxfPoint();
    public DxfPoint end = new DxfPoint();
    public String layer = "0";

    @Override
    public String toString() {
        return "DxfLineEntity{" + start + " - " + end + ", layer='" + layer + "'}";
    }
}
