/*
 * Holds one polyline record for shapefile output: the points and the start index of each part,
 * kept in parallel lists with per-point Z and M values and running bounds. Callers call startPart
 * before each part's points and then addPoint for each point, which widens the XY bounds and,
 * depending on the type, the Z and M bounds. getLengthInBytes sizes the record from the counts.
 * getPartPoints and getPartLength read a part back by slicing between consecutive part starts.
 * recalculateBounds rebuilds the bounds after the lists are edited directly.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Multi-part polyline with XY bounds; type 13 also stores Z, types 13 and 23 store M. Type
 * defaults to 13, and bounds start at infinity so the first point sets them.
 */
public class PolyLineShape implements Cloneable {

    /**
     * Only 0, 3, 13 and 23 get through setType; any other value leaves the type unchanged.
     */
    public int type = 13;
    public double minX = Double.POSITIVE_INFINITY;
    public double minY = Double.POSITIVE_INFINITY;
    public double maxX = Double.NEGATIVE_INFINITY;
    public double maxY = Double.NEGATIVE_INFINITY;
    public int numParts = 0;
    public int numPoints = 0;
    /**
     * Start index of each part into points, stored as Integer; startPart adds one entry each time
     * it raises numParts, so the two stay in step.
     */
    public ArrayList partIndices = new ArrayList();
    public ArrayList points = new ArrayList();
    public double minZ = Double.POSITIVE_INFINITY;
    public double maxZ = Double.NEGATIVE_INFINITY;
    /**
     * Filled only for type 13, so index i lines up with points index i only in that type.
     */
    public ArrayList zValues = new ArrayList();
    /**
     * Turns true at the first real measure and never goes back to false; getLengthInBytes,
     * getPartPoints and recalculateBounds use it to decide whether an M block exists.
     */
    public boolean hasM = false;
    public double minM = Double.POSITIVE_INFINITY;
    public double maxM = Double.NEGATIVE_INFINITY;
    /**
     * One entry per point for types 13 and 23, with -1E38 standing in for a missing measure so the
     * indices stay aligned with points.
     */
    public ArrayList mValues = new ArrayList();

    public PolyLineShape() {
    }

    /**
     * An unsupported type leaves the default 13.
     */
    public PolyLineShape(int type) {
        setType(type);
    }

    /**
     * The next points added belong to a new part.
     */
    public void startPart() {
        // The new part begins at the current point count, so with 3 points already added the next
        // part starts at index 3.
        partIndices.add(Integer.valueOf(numPoints));
        ++numParts;
    }

    public void addPoint(DoublePoint xypoint, double z, double m) {
        // The infinite starting bounds make the first point set all four values outright; later
        // points only widen them.
        minX = xypoint.x < minX ? xypoint.x : minX;
        minY = xypoint.y < minY ? xypoint.y : minY;
        maxX = xypoint.x > maxX ? xypoint.x : maxX;
        maxY = xypoint.y > maxY ? xypoint.y : maxY;

        points.add(xypoint);
        ++numPoints;

        if (type == 13) {
            minZ = z < minZ ? z : minZ;
            maxZ = z > maxZ ? z : maxZ;
            zValues.add(Double.valueOf(z));
        }

        if (type == 23 || type == 13) {
            // NaN and -1E38 both stand for "no measure".
            if (Double.isNaN(m) || m == -1.0E38D) {
                mValues.add(Double.valueOf(-1.0E38D));
            } else {
                // Measures stored as -1E38 before the first real measure stay in the list; they do
                // not count towards the M bounds here or in recalculateBounds.
                hasM = true;
                minM = m < minM ? m : minM;
                maxM = m > maxM ? m : maxM;
                mValues.add(Double.valueOf(m));
            }
        }
    }

    /**
     * Record contents in bytes: type, box, counts, part starts and points, then the Z block for
     * type 13 and the M block when measures are present. Type 0 is the 4-byte null shape.
     */
    public int getLengthInBytes() {
        // The 44 is type, bounding box and the two counts. For example, type 3 with 1 part and 2
        // points is 44 + 4 + 32 = 80 bytes. Type 13 with the same points adds 16 + 16 for Z,
        // giving 112, and with measures another 16 + 16, giving 144. Unlisted types give 0.
        switch (type) {
            case 3:
                return 44 + numParts * 4 + 16 * numPoints;
            case 13:
                return 44 + numParts * 4 + 16 * numPoints + 16 + numPoints * 8 + (hasM ? 16 + numPoints * 8 : 0);
            case 23:
                return 44 + numParts * 4 + 16 * numPoints + (hasM ? 16 + numPoints * 8 : 0);
            case 0:
                return 4;
        }
        return 0;
    }

    public ArrayList getPartPoints(int part) {
        ArrayList xypoints = new ArrayList();
        // A part number at or beyond the number of recorded starts yields an empty list.
        if (part < partIndices.size()) {
            int startIndex = ((Integer) partIndices.get(part)).intValue();
            // The last part runs to numPoints and every other part ends where the next one starts:
            // with starts [0, 3] and 5 points, part 1 covers indices 3 and 4.
            int endIndex = part == numParts - 1 ? numPoints : ((Integer) partIndices.get(part + 1)).intValue();
            for (int i = startIndex; i < endIndex; ++i) {
                // Z is read only for type 13 and M only when hasM; -1E38 fills whichever value is
                // absent.
                xypoints.add(new CoordinatePair(((DoublePoint) points.get(i)).getX(), ((DoublePoint) points.get(i)).getY(),
                        type == 13 ? ((Double) zValues.get(i)).doubleValue() : -1.0E38D,
                        hasM ? ((Double) mValues.get(i)).doubleValue() : -1.0E38D));
            }
        }
        return xypoints;
    }

    public int getPartLength(int part) {
        // Same slicing as getPartPoints but without the range check: with starts [0, 3] and 5
        // points, part 0 has length 3 and part 1 has length 2.
        return (part == numParts - 1 ? numPoints : ((Integer) partIndices.get(part + 1)).intValue()) - ((Integer) partIndices.get(part)).intValue();
    }

    /**
     * Rebuilds the bounds from the stored lists, e.g. after parts were removed.
     */
    public void recalculateBounds() {
        // Starting again from infinity makes the bounds cover only what the lists hold now; an
        // empty points list leaves them infinite.
        minX = minY = Double.POSITIVE_INFINITY;
        maxX = maxY = Double.NEGATIVE_INFINITY;
        for (Object item : points) {
            DoublePoint point = (DoublePoint) item;
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
        }
        if (type == 13) {
            minZ = Double.POSITIVE_INFINITY;
            maxZ = Double.NEGATIVE_INFINITY;
            for (Object item : zValues) {
                minZ = Math.min(minZ, ((Double) item).doubleValue());
                maxZ = Math.max(maxZ, ((Double) item).doubleValue());
            }
        }
        // M bounds are rebuilt only once a real measure exists, and -1E38 placeholders are kept
        // out of them.
        if ((type == 13 || type == 23) && hasM) {
            minM = Double.POSITIVE_INFINITY;
            maxM = Double.NEGATIVE_INFINITY;
            for (Object item : mValues) {
                double m = ((Double) item).doubleValue();
                if (m != -1.0E38D) {
                    minM = Math.min(minM, m);
                    maxM = Math.max(maxM, m);
                }
            }
        }
    }

    @Override
    public Object clone() {
        // Going through the type constructor means setType is applied first, and the fields are
        // then overwritten one by one.
        PolyLineShape copy = new PolyLineShape(type);
        copy.minX = minX;
        copy.minY = minY;
        copy.maxX = maxX;
        copy.maxY = maxY;
        copy.numParts = numParts;
        copy.numPoints = numPoints;
        // ArrayList.clone copies the list but shares its elements, so both shapes refer to the
        // same DoublePoint objects.
        copy.partIndices = (ArrayList) partIndices.clone();
        copy.points = (ArrayList) points.clone();
        copy.minZ = minZ;
        copy.maxZ = maxZ;
        copy.zValues = (ArrayList) zValues.clone();
        copy.hasM = hasM;
        copy.minM = minM;
        copy.maxM = maxM;
        copy.mValues = (ArrayList) mValues.clone();
        return copy;
    }

    @Override
    public String toString() {
        return "" + TextFormat.geometryTypeName(type) + " BoundsXY [" + minX + "," + minY + "-" + maxX + "," + maxY + "] NumParts: " + numParts + " NumPoints: " + numPoints + " LengthInBytes: " + getLengthInBytes();
    }

    public void setType(int type) {
        // Type 0 is the 4-byte null shape; any other value is ignored without error.
        if (type == 3 || type == 13 || type == 23 || type == 0) {
            this.type = type;
        }
    }

    public int getType() {
        return type;
    }

    public void setMinX(double minX) {
        this.minX = minX;
    }

    public void setMinY(double minY) {
        this.minY = minY;
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
    }

    public void setMaxY(double maxY) {
        this.maxY = maxY;
    }

    public void setMinZ(double minZ) {
        this.minZ = minZ;
    }

    public void setMaxZ(double maxZ) {
        this.maxZ = maxZ;
    }

    public void setMinM(double minM) {
        this.minM = minM;
    }

    public void setMaxM(double maxM) {
        this.maxM = maxM;
    }

    public void setNumParts(int numParts) {
        this.numParts = numParts;
    }

    public void setNumPoints(int numPoints) {
        this.numPoints = numPoints;
    }

    public int getNumParts() {
        return numParts;
    }

    public int getNumPoints() {
        return numPoints;
    }

    public ArrayList getPartIndices() {
        return partIndices;
    }

    public ArrayList getPoints() {
        return points;
    }

    public ArrayList getZValues() {
        return zValues;
    }

    public ArrayList getMValues() {
        return mValues;
    }

    public boolean hasMValues() {
        return hasM;
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public double getMinZ() {
        return minZ;
    }

    public double getMaxZ() {
        return maxZ;
    }

    public double getMinM() {
        return minM;
    }

    public double getMaxM() {
        return maxM;
    }
}
