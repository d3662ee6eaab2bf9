package unnamed;

/**
 * Reference ellipsoid: name, EPSG code, semi-major axis a in metres and either the semi-minor axis
 * b or the inverse flattening 1/f (pass 0 for the one not given; when both are given b is used).
 */
public class Ellipsoid {
    public final String name;
    public final String code;
    public final double semiMajorAxis;
    public final double semiMinorAxis;
    public final double inverseFlattening;
    public final double flattening;
    public final double eccentricitySquared;
    public final double eccentricity;

    public Ellipsoid(String name, String code, double semiMajorAxis, double semiMinorAxis, double inverseFlattening) {
        this.name = name;
        this.code = code;
        this.semiMajorAxis = semiMajorAxis;
        if (semiMinorAxis > 0.0) {
            this.semiMinorAxis = semiMinorAxis;
            this.flattening = (semiMajorAxis - semiMinorAxis) / semiMajorAxis;
            this.inverseFlattening = (this.flattening == 0.0) ? 0.0 : 1.0 / this.flattening;
        } else {
            this.inverseFlattening = inverseFlattening;
            this.flattening = (inverseFlattening == 0.0) ? 0.0 : 1.0 / inverseFlattening;
            this.semiMinorAxis = semiMajorAxis * (1.0 - this.flattening);
        }
        this.eccentricitySquared = this.flattening * (2.0 - this.flattening);
        this.eccentricity = Math.sqrt(this.eccentricitySquared);
    }

    @Override
    public String toString() {
        return name + " (" + code + ")";
    }
}
