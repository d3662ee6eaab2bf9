/*
 * Builds a fixed coordinate setup. It creates the named GRS 80 ellipsoid and stores a
 * ProjectionParams in the inherited coordinateSystem field, using the inherited greenwich value.
 * Local constants are passed by position, with the zero-valued conversion filling every slot that
 * has no constant of its own. Any change must keep the argument order that ProjectionParams
 * expects.
 */
package unnamed;

public class Lks92Projection extends CoordinateConverter{
	public final Ellipsoid ellipsoid;
	
	public Lks92Projection() {
		ellipsoid = new Ellipsoid("GRS 80", "7019", 6378137.000, 00.000000000, 298.2572221008827);
		String name = "LKS92/TM";
		String gridConversionConstant ="3059";
		int projectionType = 1;
		double longitudeOfOrigin = 24.0;
		double latitudeOfOrigin = 0.0;
		double latitudeOfTrueScale = 0.9996;
		double conversion = 0.0;
		double false_easting = 500000;
		double false_northing = -6000000;
		double scaleFactor = 1.0;
		double lonMax = 58.08;
		double lonMin = 55.67;
		double latMin = 19.07;
		double latMax = 28.24;
		double lonStart = 766599.759;
		double latStart = 448238.89;
		double lonCenter = 190051.274;
		double latCenter = 169352.472;
		String crs = "NA";
		int azimuth = -2;
		int P = -2;
		
		coordinateSystem = new ProjectionParams(name, gridConversionConstant, projectionType, latitudeOfOrigin, longitudeOfOrigin, latitudeOfTrueScale, false_easting, false_northing, scaleFactor, conversion, conversion, ellipsoid, greenwich, conversion, conversion, conversion, conversion, conversion, conversion, conversion, lonMax, lonMin, latMin, latMax, conversion, conversion, lonCenter, latCenter, lonStart, latStart, crs, azimuth, P);
	}

}
