/*
 * A mutable x/y pair of doubles that starts at the origin, and whose two-argument constructor
 * turns NaN coordinates into zero.
 */
package unnamed;

public class DoublePoint implements Cloneable {

    public double x = 0;
    public double y = 0;

    public DoublePoint() {

    }

    public DoublePoint(final double p_x, final double p_y) {
        // For example, new DoublePoint(NaN, 2.5) stores x as 0.0 and y as 2.5.
        this.x = Double.isNaN(p_x) ? 0.0D : p_x;
        this.y = Double.isNaN(p_y) ? 0.0D : p_y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public Object clone() {
        try {
            // The object from super.clone is discarded, and a new DoublePoint built from x and y
            // is returned instead.
            super.clone();
            return new DoublePoint(x, y);
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return x + ", " + y;
    }

}
