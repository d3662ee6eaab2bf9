/*
 * Configures a fixed REGVEN/Z18-20 coordinate system on a GRS 80 datum and picks the zone from
 * longitude unless a zone is forced. resolveStatus maps longitude to a six-degree band number
 * capped at 20. Two designator capability flags are overridden to false.
 */
package unnamed;

public class RegvenZone18To20Projection extends CoordinateConverter {

   public final Ellipsoid datum;

   public RegvenZone18To20Projection() {
      datum = new Ellipsoid( "GRS 80", "7019", 6378137.0, 0, 298.2572221008827 );
      coordinateSystem = new ProjectionParams(
            "REGVEN/Z18-20",
            "2201",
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
            0.0, 0.0, 0.0, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
            12.2,
            0.65,
            -73.36,
            -57.38,
            0,
            0,
            166042.83,
            71844.561,
            1126336.999,
            1350476.815,
            "N", 18, 20 );
   }

   @Override
   public synchronized int resolveStatus( double latitude, double longitude, int forcedZone ) {
      // A forcedZone of -1 means the zone is computed, and any other value is returned unchanged.
      // Example: longitude -70 gives floor(110 / 6) + 1 = 19, while -60 gives 21, which is capped
      // to 20. No lower cap is applied.
      if( forcedZone == -1 ) {
         double tempVal = Math.floor( ( longitude + 180 ) / 6 );
         return Math.min( (int)( tempVal + 1 ), 20 );
      }
      return forcedZone;
   }

   @Override
   public boolean hasMultiLetterDesignator() {
      return false;
   }

   @Override
   public boolean hasDesignator() {
      return false;
   }
}
