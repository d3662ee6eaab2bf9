/*
 * Defines a converter whose MAGNA-SIRGAS/West projection is built once in the constructor from
 * fixed parameters and a GRS 80 ellipsoid.
 */
package unnamed;

public class MagnaSirgasWestCrs extends CoordinateConverter {

	/**
	 * Field initializers run before the constructor body, so the ellipsoid exists when it is
	 * passed below.
	 */
	public final Ellipsoid ellipsoid = new Ellipsoid("GRS 80","7019",6378137.0,0,298.2572221008827);
	
	
	public MagnaSirgasWestCrs(){
		
		// Sets the inherited coordinateSystem field; greenwich also comes from the base class.
		coordinateSystem = new ProjectionParams("MAGNA-SIRGAS/West",
				"3115",
				1,
				4.596200416666666,
				-77.07750791666666,
				1.0,
				1000000,  
				1000000,
				1.0, 
				0.0, 
				0.0,
				ellipsoid, 
				greenwich, 
				0,
				0,
				0,
				Double.NaN, 
				Double.NaN, 
				Double.NaN, 
				Double.NaN, 
				10.21,
				0.03,
				-78.58,
				-75.58,
				0,0,
				832724.067,
				495084.763,
				1166720.907,
				1621232.864,
				"NA",
				-2,
				-2);

	}
	
}
