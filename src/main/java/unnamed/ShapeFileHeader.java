/*
 * Holds a shapefile header: the geometry type, a file length counted in 16-bit words that starts
 * at 50, and bounding-box extents. Each min starts at positive infinity and each max at negative
 * infinity.
 */
package unnamed;

public class ShapeFileHeader {
    public int shapeType;
    public int fileLengthWords = 50;
    public double minX = Double.POSITIVE_INFINITY;
    public double minY = Double.POSITIVE_INFINITY;
    public double maxX = Double.NEGATIVE_INFINITY;
    public double maxY = Double.NEGATIVE_INFINITY;
    public double minZ = Double.POSITIVE_INFINITY;
    public double maxZ = Double.NEGATIVE_INFINITY;
    public double minM = Double.POSITIVE_INFINITY;
    public double maxM = Double.NEGATIVE_INFINITY;

    public ShapeFileHeader(int shapeType) {
        this.shapeType = shapeType;
    }

    @Override
    public String toString() {
        // The Z and M ranges are printed only when minZ or minM is not NaN; the infinite defaults
        // are not NaN, so they print unless set to NaN.
        return "FileHeader of " + TextFormat.geometryTypeName(shapeType) + ", fileLength: " + fileLengthWords + " (16 bit words) Bounding Box: X,Y[" + minX + "," + minY + ":" + maxX + "," + maxY + "]" + (Double.isNaN(minZ) ? "" : " Z[" + minZ + ":" + maxZ + "]") + (Double.isNaN(minM) ? "" : " M[" + minM + ":" + maxM + "]");
    }
}
