/*
 * Configures a fixed ED50/UTMZ30 NW coordinate system. The constructor builds the datum ellipsoid
 * and a ProjectionParams record from constants and stores the record in the inherited
 * coordinateSystem field. Four capability overrides all return false, and instances hold no other
 * state.
 */
package unnamed;

public class Ed50Utm30NwProjection extends CoordinateConverter {

   public final Ellipsoid datum;

   public Ed50Utm30NwProjection() {
      datum = new Ellipsoid( "International 1924 (Hayford 1909)", "7022", 6378388.0, 0, 297.0 );
      // The positional constants are interpreted by ProjectionParams. The datum has to be assigned
      // first because it is passed in, and greenwich comes from the superclass.
      coordinateSystem = new ProjectionParams(
            "ED50/UTMZ30 NW",
            "230301",
            3,
            0.0,
            0.0,
            0.9996,
            500000.0,
            0.0,
            1.0,
            0.0,
            0.0,
            datum,
            greenwich,
            -178.4,
            -83.2,
            -221.3,
            0.54,
            -0.532,
            -0.126,
            21.2,
            43.8,
            41.5,
            -6.0,
            -4.5,
            0.0,
            0.0,
            249730.216,
            4595556.91,
            379465.97,
            4850956.913,
            "N",
            30,
            30 );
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
