/*
 * Holds one sample as a type, three coordinates and a value. It keeps the type to one of four
 * accepted codes, swaps NaN coordinates for 0 and a NaN value for the -1E38 no-data sentinel, and
 * prints that sentinel as NO_DATA.
 */
package unnamed;

public class SampleRecord implements Cloneable {

    public int type;
    public double x;
    public double y;
    public double z;
    public double value;

    public SampleRecord() {
        // Defaults match the fallbacks of the full constructor: type 11 and the no-data sentinel
        // value.
        this.type = 11;
        this.x = 0;
        this.y = 0;
        this.z = 0;
        this.value = -1E38;
    }

    /**
     * Each of the four accepted types maps to a fixed code. Any other value, which can only arrive
     * through the public field, gives 0.
     */
    public int getTypeCode() {
        switch (type) {
            case 0:
                return 0x0000_0004;
            case 1:
                return 0x0000_0014;
            case 11:
                return 0x0000_0024;
            case 21:
                return 0x0000_001C;
            default:
                return 0x0000_0000;
        }
    }

    /**
     * Unsupported types fall back to 11. Example: (5, NaN, 2, 3, NaN) becomes type 11, x 0, y 2, z
     * 3 and value -1E38.
     */
    public SampleRecord(int type, double x, double y, double z, double value) {
        this.type = 11;
        if (type == 0 || type == 21 || type == 1 || type == 11)
            this.type = type;
        this.x = Double.isNaN(x) ? 0 : x;
        this.y = Double.isNaN(y) ? 0 : y;
        this.z = Double.isNaN(z) ? 0 : z;
        this.value = Double.isNaN(value) ? -1E38 : value;
    }

    public double getValue() {
        return value;
    }

    public int getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public Object clone() {
        SampleRecord result = null;
        try {
            super.clone();
            // The copy is built through the constructor, so its fields pass the type and NaN
            // checks again.
            result = new SampleRecord(this.type, this.x, this.y, this.z, this.value);
        }
        catch (CloneNotSupportedException e) {
        }
        return result;
    }

    @Override
    public String toString() {
        // Only a value exactly equal to the sentinel prints as NO_DATA.
        return "" + TextFormat.geometryTypeName(type) + "[" + x + ", " + y + ", " + z + ", " + (value != -1E38 ? value + "]" : "NO_DATA]");
    }
}
