package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A sub grid of an NTv2 grid shift file, read from its header record.
 * The shifts are either held in memory or read from the file on demand.
 */
public class NTv2SubGrid implements Cloneable, Serializable {
	/**
	 * Each header field is 16 bytes, an 8-byte label then an 8-byte value, and the constructor
	 * reads them in file order. There are 11 fields, so the header is 11 * 16 = 176 bytes, which
	 * is the 176 that applyShifts skips.
	 */
	public final String name;
	public final String parentName;
	public final String created;
	public final String updated;
	public final double minLatitude;
	public final double maxLatitude;
	public final double minLongitude;
	public final double maxLongitude;
	public final double latitudeInterval;
	public final double longitudeInterval;
	public final int columns;
	public final int rows;
	public final int count;
	
	/**
	 * Null means no child grids, and findSubGrid then returns this grid.
	 */
	public NTv2SubGrid[] subGrids;
	
	/**
	 * When file is null, applyShifts reads the shift arrays. Otherwise it reads the four records
	 * around the point from file at offset.
	 */
	public transient RandomAccessFile file;
	public long offset;
	public boolean bigEndian;
	/**
	 * Arrays are row-major: index = column + columns * row.
	 */
	public float[] eastShifts;
	public float[] northShifts;
	public float[] lonAccuracies;
	public float[] latAccuracies;
	
	public NTv2SubGrid(RandomAccessFile file, long offset, boolean bigEndian) throws IOException {
		this.file = file;
		this.offset = offset;
		this.bigEndian = bigEndian;
		file.seek(offset);
		byte[] b = new byte[8];
		
		file.read(b); // Skip the record label
		file.read(b);
		name = new String(b).trim();
		
		file.read(b); // Skip the record label
		file.read(b);
		parentName = new String(b).trim();
		
		file.read(b); // Skip the record label
		file.read(b);
		// Unlike name and parentName, created and updated are not trimmed, so any padding stays.
		created = new String(b);
		
		file.read(b); // Skip the record label
		file.read(b);
		updated = new String(b);
		
		file.read(b); // Skip the record label
		file.read(b);
		minLatitude = NumberDecoder.getDouble(b, bigEndian);

		file.read(b); // Skip the record label
		file.read(b);
		maxLatitude = NumberDecoder.getDouble(b, bigEndian);

		file.read(b); // Skip the record label
		file.read(b);
		minLongitude = NumberDecoder.getDouble(b, bigEndian);

		file.read(b); // Skip the record label
		file.read(b);
		maxLongitude = NumberDecoder.getDouble(b, bigEndian);

		file.read(b); // Skip the record label
		file.read(b);
		latitudeInterval = NumberDecoder.getDouble(b, bigEndian);

		file.read(b); // Skip the record label
		file.read(b);
		longitudeInterval = NumberDecoder.getDouble(b, bigEndian);

		// Both edges count as grid nodes, hence the + 1. Example: min 0, max 10, interval 2.5
		// gives 4 + 1 = 5 columns. The cast truncates toward zero.
		columns = (int)((maxLongitude - minLongitude) / longitudeInterval) + 1;
		rows = (int)((maxLatitude - minLatitude) / latitudeInterval) + 1;
			
		file.read(b); // Skip the record label
		file.read(b);
		count = NumberDecoder.getInt(b, bigEndian);
		
		// The stored node count must equal columns * rows, for example 15 for 5 x 3, or
		// construction fails.
		if (count != columns * rows)
			throw new IllegalStateException("NTv2SubGrid " + name + " has inconsistent grid dimesions");
	}

	/**
	 * Recursively searches for the child-most subgrid that contains the given coordinates.
	 * Returns null if this subgrid does not contain them.
	 */
	public NTv2SubGrid findSubGrid(double longitudeInRadians, double latitudeInRadians) {
		// contains() excludes the max edges, so a point on a max edge is not in this grid.
		if (!contains(longitudeInRadians, latitudeInRadians))
			return null;
		
		if (subGrids == null)
			return this;
		
		for (@SuppressWarnings("unused") NTv2SubGrid subGrid : subGrids) {
			
		}
		
		// The first child that contains the point wins, so the order of subGrids matters. If no
		// child contains it, this grid is returned.
		for (NTv2SubGrid subGrid : subGrids) {
			if (subGrid.contains(longitudeInRadians, latitudeInRadians))
				return subGrid.findSubGrid(longitudeInRadians, latitudeInRadians);
		}
		
		return this;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone() copies references, so the clone shares file and the shift arrays. Only the
		// subGrids tree is copied.
		NTv2SubGrid clone = (NTv2SubGrid)super.clone();
		if (subGrids != null) {
			clone.subGrids = new NTv2SubGrid[subGrids.length];
			for (int i = 0; i < subGrids.length; i++)
				clone.subGrids[i] = (NTv2SubGrid)subGrids[i].clone();
		}
		return clone;
	}

	/**
	 * The point must satisfy contains(). The max edges are exclusive, so columnBelow + 1 and
	 * rowBelow + 1 still index inside the grid.
	 */
	public void applyShifts(GeoPoint pointWithRatios) throws IOException {
		// Cell of the grid that contains the point
		final int columnBelow = (int)((pointWithRatios.getLongitude()
			- minLongitude) / longitudeInterval);
		final int rowBelow = (int)((pointWithRatios.getLatitude()
			- minLatitude) / latitudeInterval);
		
		// So to get the ratios, we take true offset from the bottom-left corner of the box, divided by the interval:
		// longNormalized = (lon - (min + column * interval)) / interval;
		// latNormalized = (lat - (min + row * interval)) / interval;
		final double lonNormalized = (pointWithRatios.getLongitude()
			- (minLongitude + columnBelow * longitudeInterval)) / longitudeInterval;
		final double latNormalized = (pointWithRatios.getLatitude()
			- (minLatitude + rowBelow * latitudeInterval)) / latitudeInterval;
		
		int columnsPerRow = columns;
		// Example with 5 columns, column 1, row 2: leftBottom 11, rightBottom 12, leftTop 16,
		// rightTop 17.
		int leftBottom = columnBelow + (columnsPerRow * rowBelow);
		int rightBottom = leftBottom + 1;
		int leftTop = leftBottom + columnsPerRow; 
		int rightTop = leftTop + 1;

		// The file branch holds a lock on file because each seek and read pair shares the file
		// pointer. Other calls on the same file would otherwise move it between steps.
		if (file == null) {
			// Bilinear interpolation of the shifts held in memory
			// Do latitude.
			pointWithRatios.setLatitudeShift(bilinear(
				northShifts[leftBottom], northShifts[rightBottom],
				northShifts[leftTop], northShifts[rightTop],
				lonNormalized, latNormalized));
			
			// Do longitude
			pointWithRatios.setLongitudeShift(bilinear(
				eastShifts[leftBottom], eastShifts[rightBottom],
				eastShifts[leftTop], eastShifts[rightTop],
				lonNormalized, latNormalized));
			
			// When an accuracy array is null, only the flag is cleared, and the point's previous
			// accuracy value is left untouched.
			if (lonAccuracies == null)
				pointWithRatios.setHasLongitudeAccuracy(false);
			else {
				pointWithRatios.setHasLongitudeAccuracy(true);
				pointWithRatios.setLongitudeAccuracy(bilinear(
					lonAccuracies[leftBottom], lonAccuracies[rightBottom],
					lonAccuracies[leftTop], lonAccuracies[rightTop],
					lonNormalized, latNormalized));
			}
			
			if (latAccuracies == null)
				pointWithRatios.setHasLatitudeAccuracy(false);
			else {
				pointWithRatios.setHasLatitudeAccuracy(true);
				pointWithRatios.setLatitudeAccuracy(bilinear(
					latAccuracies[leftBottom], latAccuracies[rightBottom],
					latAccuracies[leftTop], latAccuracies[rightTop],
					lonNormalized, latNormalized));
			}
		}
		else synchronized(file) {
			// Reads the four shift records around the point from the file
			
			byte[] float4 = new byte[4];
			long pos;
			
			// 176-byte header, then 16 bytes per record
			pos = offset + 176L + leftBottom * 16;
			// Each record holds four floats in this order: north shift, east shift, latitude
			// accuracy, longitude accuracy. Example: leftBottom 11 is read at offset + 176 + 176.
			file.seek(pos);
			file.read(float4);
			float northShiftAtLeftBottom = NumberDecoder.getFloat(float4, bigEndian);
			file.read(float4);
			float eastShiftAtLeftBottom = NumberDecoder.getFloat(float4, bigEndian);
			file.read(float4);
			float latAccuracyAtLeftBottom = NumberDecoder.getFloat(float4, bigEndian);
			file.read(float4);
			float lonAccuracyAtLeftBottom = NumberDecoder.getFloat(float4, bigEndian);
			
			pos = offset + 176L + rightBottom * 16;
			file.seek(pos);
			file.read(float4);
			float northShiftAtRightBottom = NumberDecoder.getFloat(float4, bigEndian);
			file.read(float4);
			float eastShiftAtRightBottom = NumberDecoder.getFloat(float4, bigEndian);
			file.read(float4);
			float latAccuracyAtRightBottom = NumberDecoder.getFloat(float4, bigEndian);
			file.read(float4);
			float lonAccuracyAtRightBottom = NumberDecoder.getFloat(float4, bigEndian);
			
			pos = offset + 176L + leftTop * 16;
			file.seek(pos);
			file.read(float4);
			float northShiftAtLeftTop = NumberDecoder.getFloat(float4, bigEndian);
			file.read(float4);
			float eastShiftAtLeftTop = NumberDecoder.getFloat(float4, bigEndian);
			file.read(float4);
			float latAccuracyAtLeftTop = NumberDecoder.getFloat(float4, bigEndian);
			file.read(float4);
			float lonAccuracyAtLeftTop = NumberDecoder.getFloat(float4, bigEndian);
			
			pos = offset + 176L + rightTop * 16;
			file.seek(pos);
			file.read(float4);
			float northShiftAtRightTop = NumberDecoder.getFloat(float4, bigEndian);
			file.read(float4);
			float eastShiftAtRightTop = NumberDecoder.getFloat(float4, bigEndian);
			file.read(float4);
			float latAccuracyAtRightTop = NumberDecoder.getFloat(float4, bigEndian);
			file.read(float4);
			float lonAccuracyAtRightTop = NumberDecoder.getFloat(float4, bigEndian);
			
			pointWithRatios.setLatitudeShift(bilinear(
				northShiftAtLeftBottom, northShiftAtRightBottom,
				northShiftAtLeftTop, northShiftAtRightTop,
				lonNormalized, latNormalized));
			
			pointWithRatios.setLongitudeShift(bilinear(
				eastShiftAtLeftBottom, eastShiftAtRightBottom,
				eastShiftAtLeftTop, eastShiftAtRightTop,
				lonNormalized, latNormalized));
			
			// File records always carry both accuracies, so both flags are set.
			pointWithRatios.setHasLongitudeAccuracy(true);
			pointWithRatios.setLongitudeAccuracy(bilinear(
				lonAccuracyAtLeftBottom, lonAccuracyAtRightBottom,
				lonAccuracyAtLeftTop, lonAccuracyAtRightTop,
				lonNormalized, latNormalized));
			
			pointWithRatios.setHasLatitudeAccuracy(true);
			pointWithRatios.setLatitudeAccuracy(bilinear(
				latAccuracyAtLeftBottom, latAccuracyAtRightBottom,
				latAccuracyAtLeftTop, latAccuracyAtRightTop,
				lonNormalized, latNormalized));
		}
	}
	
	public int getCount() {
		return count;
	}
	
	/**
	 * Gets the name of the parent subgrid.
	 */
	public String getParentName() {
		return parentName;
	}

	/**
	 * Gets the name of this subgrid.
	 */
	public String getName() {
		return name;
	}
	
	/** 
	 * Bilinear interpolation 
	 */
	public final double bilinear(float leftBottomValue, float rightBottomValue,
			float leftTopValue, float rightTopValue, double longitudeFractionalDistance,
			double latitudeFractionalDistance) {
		// The formula is computed in double. At ratios (0,0), (1,0), (0,1) and (1,1) it returns
		// leftBottom, rightBottom, leftTop and rightTop exactly.
		return ((double) rightBottomValue - leftBottomValue) * longitudeFractionalDistance + leftBottomValue + 
			((double) leftTopValue - leftBottomValue) * latitudeFractionalDistance + 
			((double) leftBottomValue + rightTopValue - rightBottomValue - leftTopValue) * longitudeFractionalDistance * latitudeFractionalDistance;
	}

	/**
	 * Min is inclusive and max is exclusive, so neighbouring grids do not both claim a shared
	 * edge.
	 */
	public final boolean contains(double longitudeInRadians, double latitudeInRadians) {
		return (longitudeInRadians >= minLongitude && longitudeInRadians < maxLongitude)
			&& (latitudeInRadians >= minLatitude && latitudeInRadians < maxLatitude);
	}
	
	public void setSubGrids(NTv2SubGrid[] subGrids) {
		// Only the array is copied, so later changes to the caller's array do not reach this grid.
		// The child grids themselves are shared.
		this.subGrids = (subGrids == null) ? null : Arrays.copyOf(subGrids, subGrids.length);
	}
	
	@Override
	public String toString() {
		return name;
	}
}
