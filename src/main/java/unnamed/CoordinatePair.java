package unnamed;

/**
 * One vertex of a shape part as read back from a geometry: x, y and, where the type has them,
 * z and m. -1E38 stands for a missing z or m.
 */
public class CoordinatePair {
    public double x;
    public double y;
    public double z;
    public double m;

    public CoordinatePair(double x, double y, double z, double m) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.m = m;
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

    public double getM() {
        return m;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + ", " + z + ", " + m + "]";
    }
}
