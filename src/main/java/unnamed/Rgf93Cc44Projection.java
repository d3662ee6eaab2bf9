/*
 * Defines one fixed projection. The constructor fills the inherited coordinateSystem with literal
 * ProjectionParams built on the GRS 80 ellipsoid and the inherited greenwich value. The four
 * overrides all report false.
 */
package unnamed;

public class Rgf93Cc44Projection extends CoordinateConverter {
    /**
     * GRS 80
     */
    public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.0, 0.0, 298.2572221008827);

    public Rgf93Cc44Projection() {
        // The field initializer for ellipsoid runs before this constructor body, so the value
        // passed here is already set.
        this.coordinateSystem = new ProjectionParams("RGF93 / CC44", "3944", 2, 44.0d, 3, 1.0d, 1700000.0d, 3200000.0d, 1d, 43.25d, 44.75d, this.ellipsoid, greenwich, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 45.0d, 43.0d, -1.79d, 7.71d, 0.0d, 0.0d, 1309612.509d, 3099865.137d, 2083874.599d, 3322082.757d, "NA", 44, 44);
    }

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
