package unnamed;

// ED50 / UTM zone 31N for mainland Spain, shift ED50 to WGS 84 (28)
public class Crs230311Converter extends CoordinateConverter {

    public final Ellipsoid ellipsoid = new Ellipsoid("International 1924", "7022", 6378388.0, 0.0, 297.0);

    public Crs230311Converter() {
        this.coordinateSystem = new ProjectionParams("ED50/UTMZ31 Spain", "230311", 3, 0.0, 0.0, 0.9996,
                500000.0, 0.0, 1.0, 0.0, 0.0, this.ellipsoid, greenwich,
                -131.0, -100.3, -163.4, -1.244, -0.02, -1.144, 9.39,
                43.56, 35.26, 0.0, 3.39, 0.0, 0.0,
                227171.306, 3902080.974, 535575.496, 4827581.442, "N", 31, 31);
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
