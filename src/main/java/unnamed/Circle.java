package unnamed;

/**
 * A circle on the grid plane: a centre and a radius in the same units.
 */
public class Circle {

    public DoublePoint center;
    public double radius;

    public Circle(DoublePoint center, double radius) {
        this.center = center;
        this.radius = radius;
    }
}
