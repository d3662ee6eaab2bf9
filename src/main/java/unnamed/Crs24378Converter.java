package unnamed;

// Kalianpur 1975 / India zone I (EPSG:24378), shift Kalianpur 1975 to WGS 84 (1)
public class Crs24378Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("Everest 1830 (1975 Definition)", "7045", 6377299.151, 0.0, 300.8017255);

    public Crs24378Converter() {
        // The latitude of origin, 32.5, is passed again as the tenth argument, and the slot after
        // it is NaN, as in the other India zones.
        this.coordinateSystem = new ProjectionParams("Kalianpur 1975 / India zone I", "24378", 2, 32.5, 68.0, 0.99878641,
                2743195.5, 914398.5, 1.0, 32.5, Double.NaN, this.ellipsoid, greenwich,
                295.0, 736.0, 257.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                35.51, 28.0, 70.35, 81.64, 0.0, 0.0,
                2956401.921, 418236.2, 4083618.608, 1327112.122, "NA", -2, -2);
    }
}
