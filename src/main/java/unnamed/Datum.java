package unnamed;

/** Prime meridian: name, EPSG code and longitude east of Greenwich in degrees. */
public class Datum {
    public final String name;
    public final String code;
    public final double longitude;

    public Datum(String name, String code, double longitude) {
        this.name = name;
        this.code = code;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return name;
    }
}
