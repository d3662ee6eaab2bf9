package unnamed;

/**
 * A position handed between converters and the transform. Geographic: x latitude, y longitude
 * (degrees; radians inside the projection formulas), z ellipsoidal height. Projected: x easting,
 * y northing, z ellipsoidal height. height is the orthometric height or the height correction a
 * converter carries along (the fourth constructor argument; some files read it as correction,
 * offset or m). zone and designator are the zone number and letter, -2 and "NA" for none (some
 * files read them as zoneNumber/zoneDesignator or option/tag).
 */
public class Coordinate {
    public double x;
    public double y;
    public double z;
    public double height;
    public int zone;
    public String designator;

    public Coordinate() {
        this(0.0, 0.0, 0.0, 0.0, -2, "NA");
    }

    public Coordinate(double x, double y) {
        this(x, y, 0.0, Double.NaN, -2, "NA");
    }

    public Coordinate(double x, double y, double z) {
        this(x, y, z, Double.NaN, -2, "NA");
    }

    public Coordinate(double x, double y, double z, double height) {
        this(x, y, z, height, -2, "NA");
    }

    public Coordinate(double x, double y, double z, double height, int zone, String designator) {
        set(x, y, z, height, zone, designator);
    }

    public void set(double x, double y, double z, double height, int zone, String designator) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.height = height;
        this.zone = zone;
        this.designator = designator;
    }

    /** Adds another shift: x, y and height. */
    public void add(Coordinate other) {
        this.x += other.x;
        this.y += other.y;
        this.height += other.height;
    }

    @Override
    public String toString() {
        return "Coordinate{x=" + x + ", y=" + y + ", z=" + z + ", height=" + height + ", zone=" + zone + ", designator=" + designator + '}';
    }
}
