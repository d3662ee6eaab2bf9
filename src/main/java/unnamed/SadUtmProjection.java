/*
 * Converter preset that fixes a modified 1967 ellipsoid and a full ProjectionParams set in its
 * constructor. Its overrides resolve a zone letter from latitude and a zone number from longitude.
 */
package unnamed;

public class SadUtmProjection extends CoordinateConverter {
   public final Ellipsoid ellipsoid;

   public SadUtmProjection() {
      Ellipsoid grs67 = new Ellipsoid("GRS 1967 mod.", "7050", 6378160.0D, 0.0D, 298.25D);
      this.ellipsoid = grs67;
      this.coordinateSystem = new ProjectionParams("SAD69(96)/UTMZ18-25", "5875", 3, 0.0D, 0.0D, 0.9996D, 500000.0D, 1.0E7D, 1.0D, 0.0D, 0.0D, grs67, CoordinateConverter.greenwich, -67.35D, 3.88D, -38.22D, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 7.04D, -35.71D, -74.01D, -30.0D, 0.0D, 0.0D, 166050.583D, 0.0D, 831515.929D, 9999927.664D, "NS", 18, 25);
   }

   @Override
   public synchronized String getZoneDesignator(double latitude, double longitude, String designator) {
      String result = designator;
      // Only "X" is replaced: negative latitude gives "S", and zero or positive gives "N". Any
      // other designator passes through unchanged.
      if (designator.equals("X")) {
         if (latitude < 0.0D) {
            result = "S";
         } else {
            result = "N";
         }
      }

      return result;
   }

   @Override
   public synchronized int resolveStatus(double latitude, double longitude, int zone) {
      // -1 asks for a zone derived from longitude in 6-degree bands; longitude -45 gives
      // floor(135/6) + 1 = 23.
      if (zone == -1) {
         zone = (int)(Math.floor((longitude + 180.0D) / 6.0D) + 1.0D);
      }

      return zone;
   }
}
