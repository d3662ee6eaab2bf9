package unnamed;

/**
 * One entry of the DXF LAYER table: its name (group 2), its colour index (group 62, made positive)
 * and whether it is on (a negative colour index means the layer is off).
 */
public class DxfLayerEntry {
    public String name = "";
    public int color = 0;
    public boolean visible = true;

    @Override
    public String toString() {
        return "DxfLayerEntry{name='" + name + "', color=" + color + ", visible=" + visible + "}";
    }
}
