/*
 * Coordinate converter built with fixed ellipsoid and projection parameters. It derives zone
 * numbers from the coordinates when it is given a sentinel status.
 */
package unnamed;

public class ProjectedCoordinateSystem extends CoordinateConverter {
	public final Ellipsoid ellipsoid;
	
	public ProjectedCoordinateSystem() {
		super();
		ellipsoid = new Ellipsoid("International 1924 (Hayford 1909)", "7022", 6378388.0, 0.0, 297.0000000000);
		this.coordinateSystem = new ProjectionParams("ED50/Gauss Kruger 3degrees", "2206", 8, 0.0, 27.0, 1.0, 9500000.0, 0.0, 1.0, 0.0, 0.0, ellipsoid, 
    		  greenwich, -84.1, -101.8, -129.7, 0.0, 0.0, 0.4680000000, 1.050000000, 42.10, 35.7, 25.5, 46.4999999999, 0.0000000000, 0.0000000000, 
    		  9364278.884000000, 3952434.041000000, 15635762.4440000, 4664022.2350000, "NA", 9, 15);
	}

	@Override
	public synchronized int resolveStatus(double latitude, double longitude, int status) {
		// With status -1 the zone is floor((longitude - 25.5) / 3) + 9; for example, longitude
		// 28.0 gives floor(0.83) + 9 = 9. Any other status is returned unchanged.
		if (status == -1) {
			// 3-degree zone derived from the current longitude
			return (int) (Math.floor((longitude - 25.5)/3) + 9);
        } else {
    	    return status;    	
        }
	}
	
	@Override
	public synchronized int resolveZoneStatus(double latitude, double longitude, int status) {
		// Statuses -3 and -1 both divide the latitude argument by one million and truncate toward
		// zero; for example, 9500000.0 gives 9.
		if (status == -3 || status == -1) {
			// zone number is the millions digit of the coordinate
	       return (int) (latitude / 1000000);		
		} else {
		   return status;	       
        } 	
	}
	
	@Override
    public boolean hasSplitZone() {
	   return false;
    }
}
