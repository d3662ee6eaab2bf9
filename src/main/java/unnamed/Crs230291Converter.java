package unnamed;

// ED50 / UTM zone 29N for north-west Spain, shift ED50 to WGS 84 (29)
public class Crs230291Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("International 1924", "7022", 6378388.0, 0.0, 297.0);

    public Crs230291Converter() {
        this.coordinateSystem = new ProjectionParams("ED50/UTMZ29 NW", "230291", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -178.4, -83.2, -221.3, 0.54, -0.532, -0.126, 21.2,
                43.82, 41.5, -9.37, -6.0, 0.0, 0.0,
                469244.553, 4594479.992, 750525.706, 4856469.115, "N", 29, 29);
    }

    // One fixed zone: no zone range, split zone or designator.
    @Override
    public boolean hasZoneRange() {
        return false;
    }

    @Override
    public boolean hasMultiLetterDesignator() {
        return false;
    }

    @Override
    public boolean hasSplitZone() {
        return false;
    }

    @Override
    public boolean hasDesignator() {
        return false;
    }
}
