package unnamed;

import java.util.ArrayList;

/**
 * Builds a multi-part point geometry and keeps running X/Y bounds and, depending on the type code,
 * per-point Z and M values with their bounds. addPart records the current point count as the start
 * index of a new part, and points added afterwards belong to that part until the next addPart.
 * getPartPoints and getPartLength read those start indices back. The type code decides which extra
 * lists addPoint fills and how getLengthInBytes sizes the record. A value of -1.0E38 marks a
 * missing M, and also a missing Z when points are read back. clone and the full constructor copy
 * the lists shallowly.
 */
public class ShapeGeometry implements Cloneable {

    /**
     * Type code: 15 collects Z and M, 25 collects M only, and 5 and 0 collect neither. The
     * constructors accept only 5, 25, 15 and 0.
     */
    public int type = 15;
    /**
     * The bounds start at opposite infinities so that the first point sets both min and max; with
     * no points, each min stays above its max.
     */
    public double minX = Double.POSITIVE_INFINITY;
    public double minY = Double.POSITIVE_INFINITY;
    public double maxX = Double.NEGATIVE_INFINITY;
    public double maxY = Double.NEGATIVE_INFINITY;
    public int numParts = 0;
    public int numPoints = 0;
    /**
     * Integer start index of each part in points.
     */
    public ArrayList partIndices = new ArrayList();
    /**
     * One Boolean per part, exactly as passed to addPart.
     */
    public ArrayList partFlags = new ArrayList();
    public ArrayList points = new ArrayList();
    public double minZ = Double.POSITIVE_INFINITY;
    public double maxZ = Double.NEGATIVE_INFINITY;
    /**
     * Filled only when type is 15, one entry per point.
     */
    public ArrayList zValues = new ArrayList();
    public boolean hasM = false;
    public double minM = Double.POSITIVE_INFINITY;
    public double maxM = Double.NEGATIVE_INFINITY;
    /**
     * Filled for types 15 and 25, with -1.0E38 in place of a missing value, so it stays
     * index-aligned with points.
     */
    public ArrayList mValues = new ArrayList();

    public ShapeGeometry() {
    }

    public void addPart(boolean clockwise) {
        // The start index is the point count at the time of the call: after 4 points, the next
        // part starts at 4.
        partIndices.add(Integer.valueOf(numPoints));
        partFlags.add(Boolean.valueOf(clockwise));
        ++numParts;
    }

    public void addPoint(DoublePoint xypoint, double z, double m) {
        // hasM is set here for every type, including 5 and 0, which store no M values.
        if (!Double.isNaN(m) && m != -1.0E38D) {
            hasM = true;
        }

        minX = xypoint.x < minX ? xypoint.x : minX;
        minY = xypoint.y < minY ? xypoint.y : minY;
        maxX = xypoint.x > maxX ? xypoint.x : maxX;
        maxY = xypoint.y > maxY ? xypoint.y : maxY;

        points.add(xypoint);
        ++numPoints;

        // For other types, z is ignored and zValues does not grow.
        if (type == 15) {
            minZ = z < minZ ? z : minZ;
            maxZ = z > maxZ ? z : maxZ;
            zValues.add(Double.valueOf(z));
        }

        if (type == 25 || type == 15) {

            // Both NaN and the sentinel are stored as -1.0E38, so each point still gets an entry
            // and recalculateBounds can skip it.
            if (Double.isNaN(m) || m == -1.0E38D) {
                mValues.add(Double.valueOf(-1.0E38D));
            } else {
                hasM = true;
                minM = m < minM ? m : minM;
                maxM = m > maxM ? m : maxM;
                mValues.add(Double.valueOf(m));
            }
        }

    }

    public int getLengthInBytes() {
        int bytes = 0;
        // Each record costs 44 bytes, plus 4 per part and 16 per point for X/Y, plus 16 and 8 per
        // point for each Z or M range. For example, type 5 with 2 parts and 10 points gives 44 + 8
        // + 160 = 212, and type 15 with M adds 96 + 96 for 404. Type 0 gives 4, and any other code
        // gives 0.
        switch (this.type) {
            case 5:
                bytes = 44 + this.numParts * 4 +
                        16 * this.numPoints;
                break;
            case 15:
                bytes = 44 + this.numParts * 4 +
                        16 * this.numPoints +
                        (hasM ? 16 + this.numPoints * 8 : 0) +
                        16 + this.numPoints * 8;
                break;
            case 25:
                bytes = 44 + this.numParts * 4 +
                        16 * this.numPoints +
                        (hasM ? 16 + this.numPoints * 8 : 0);
                break;
            case 0:
                bytes = 4;
                break;
        }

        return bytes;
    }

    @Override
    public Object clone() {
        try {
            super.clone();
            // The full constructor clones partIndices, points and zValues. partFlags is cloned
            // here because that constructor leaves it untouched. mValues is cloned again because
            // the constructor skips it when hasM is false. The point objects themselves are
            // shared.
            ShapeGeometry copy = new ShapeGeometry(this.type, minX, minY, maxX, maxY, numParts, numPoints, partIndices, points,
                    minZ, maxZ, zValues, hasM, minM, maxM, mValues);
            copy.partFlags = (ArrayList) partFlags.clone();
            copy.mValues = (ArrayList) mValues.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
        }

        // Reached only if super.clone throws, which Object.clone does not do for a class that
        // implements Cloneable.
        return null;
    }

    public ArrayList getPartPoints(int part) {
        ArrayList xypoints = new ArrayList();
        // A part index at or beyond the number of recorded parts yields an empty list.
        if (part < this.partIndices.size()) {
            int startIndex = ((Integer) this.partIndices.get(part)).intValue();
            // The last part ends at numPoints and every other part ends where the next one starts.
            // With partIndices [0, 4] and 10 points, part 0 covers 0 to 3 and part 1 covers 4 to
            // 9.
            int endIndex = part == this.numParts - 1 ? this.numPoints : ((Integer) this.partIndices.get(part + 1)).intValue();

            for (int i = startIndex; i < endIndex; ++i) {
                // Z is -1.0E38 unless the type is 15; M is -1.0E38 unless hasM and the type is 15 or 25.
                xypoints.add(new CoordinatePair(((DoublePoint) this.points.get(i)).getX(), ((DoublePoint) this.points.get(i)).getY(), this.type == 15 ? (( Double) this.zValues.get(i)).doubleValue() : -1.0E38D, (this.type == 15 || this.type == 25) && this.hasM ? (( Double) this.mValues.get(i)).doubleValue() : -1.0E38D));
            }
        }
        return xypoints;
    }

    @Override
    public String toString() {
        // Z bounds appear only for type 15, and M bounds only when hasM is set and the type is 15
        // or 25, matching what addPoint collects.
        return "" + TextFormat.geometryTypeName(this.type) + " BoundsXY [" + this.minX + "," + this.minY + "-" + this.maxX + "," + this.maxY + "] " + "NumParts: " + this.numParts + " NumPoints: " + this.numPoints + " LengthInBytes: " + this.getLengthInBytes() + (this.type == 15 ? " BoundsZ [" + this.minZ + "-" + this.maxZ + "] " : "") + ((this.type == 25 || this.type == 15) && this.hasM ? " BoundsM [" + this.minM + "-" + this.maxM + "] " : "");
    }

    /**
     * Rebuilds the bounds from the stored lists, so the result reflects edits made through the
     * live lists that the getters return.
     */
    public void recalculateBounds() {
        this.minX = Double.POSITIVE_INFINITY;
        this.minY = Double.POSITIVE_INFINITY;
        this.maxX = Double.NEGATIVE_INFINITY;
        this.maxY = Double.NEGATIVE_INFINITY;

        for (Object item : this.points) {
            DoublePoint point = (DoublePoint) item;
            this.minX = point.x < this.minX ? point.x : this.minX;
            this.minY = point.y < this.minY ? point.y : this.minY;
            this.maxX = point.x > this.maxX ? point.x : this.maxX;
            this.maxY = point.y > this.maxY ? point.y : this.maxY;
        }

        if (this.type == 15) {
            this.minZ = Double.POSITIVE_INFINITY;
            this.maxZ = Double.NEGATIVE_INFINITY;

            for (Object item : this.zValues) {
                double z = ((Double) item).doubleValue();
                this.minZ = z < this.minZ ? z : this.minZ;
                this.maxZ = z > this.maxZ ? z : this.maxZ;
            }
        }

        // When hasM is false, the M bounds keep their current values.
        if ((this.type == 15 || this.type == 25) && this.hasM) {
            this.minM = Double.POSITIVE_INFINITY;
            this.maxM = Double.NEGATIVE_INFINITY;

            for (Object item : this.mValues) {
                double m = ((Double) item).doubleValue();
                // Missing-M sentinels are skipped so they cannot become the minimum; if every M is
                // missing, the bounds end at the infinities.
                if (m == -1.0E38D) {
                    continue;
                }
                this.minM = m < this.minM ? m : this.minM;
                this.maxM = m > this.maxM ? m : this.maxM;
            }
        }

    }

    public ShapeGeometry(int type) {
        // Any other code leaves the default 15.
        if (type == 5 || type == 25 || type == 15 || type == 0) {
            this.type = type;
        }

    }

    public ShapeGeometry(int type, double minX, double minY, double maxX, double maxY, int numParts, int numPoints, ArrayList partIndices, ArrayList points, double minZ, double maxZ, ArrayList zValues, boolean hasM, double minM, double maxM, ArrayList mValues) {
        if (type == 5 || type == 25 || type == 15 || type == 0) {
            this.type = type;
        }

        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.numParts = numParts;
        this.numPoints = numPoints;
        // The copied lists keep later changes to this instance away from the caller's lists.
        // numParts and numPoints are taken as given and are not checked against the list sizes.
        this.partIndices = (ArrayList) partIndices.clone();
        this.points = (ArrayList) points.clone();
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.zValues = (ArrayList) zValues.clone();
        this.hasM = hasM;
        // When hasM is false, the M bounds stay infinite and mValues stays empty, whatever was
        // passed.
        if (hasM) {
            this.minM = minM;
            this.maxM = maxM;
            this.mValues = (ArrayList) mValues.clone();
        }

    }

    public void setType(int type) {
        // Unlike the constructors, this rejects 0. Existing Z and M lists are left as they are.
        if (type == 5 || type == 25 || type == 15) {
            this.type = type;
        }
    }

    public void setMaxM(double maxM) {
        this.maxM = maxM;
    }

    public void setMinM(double minM) {
        this.minM = minM;
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
    }

    public void setMinX(double minX) {
        this.minX = minX;
    }

    public void setMaxY(double maxY) {
        this.maxY = maxY;
    }

    public void setMinY(double minY) {
        this.minY = minY;
    }

    public void setMaxZ(double maxZ) {
        this.maxZ = maxZ;
    }

    public void setMinZ(double minZ) {
        this.minZ = minZ;
    }

    /**
     * This count is used by getPartPoints, getPartLength and getLengthInBytes without touching the
     * lists.
     */
    public void setNumParts(int numParts) {
        this.numParts = numParts;
    }

    public void setNumPoints(int numPoints) {
        this.numPoints = numPoints;
    }

    public int getNumParts() {
        return this.numParts;
    }

    public int getNumPoints() {
        return this.numPoints;
    }

    /**
     * This and the other list getters return the live lists, so changes affect this instance.
     */
    public ArrayList getPartFlags() {
        return this.partFlags;
    }

    public ArrayList getPartIndices() {
        return this.partIndices;
    }

    public ArrayList getPoints() {
        return this.points;
    }

    public int getType() {
        return this.type;
    }

    public int getPartLength(int part) {
        // With partIndices [0, 4] and 10 points, part 0 has length 4 and part 1 has length 6. A
        // part index out of range throws from get instead of returning an empty result.
        return (part == this.numParts - 1 ? this.numPoints : (( Integer) this.partIndices.get(part + 1)).intValue()) - (( Integer) this.partIndices.get(part)).intValue();
    }

    public ArrayList getMValues() {
        return this.mValues;
    }

    public double getMaxM() {
        return this.maxM;
    }

    public double getMinM() {
        return this.minM;
    }

    public double getMaxX() {
        return this.maxX;
    }

    public double getMinX() {
        return this.minX;
    }

    public double getMaxY() {
        return this.maxY;
    }

    public double getMinY() {
        return this.minY;
    }

    public ArrayList getZValues() {
        return this.zValues;
    }

    public double getMaxZ() {
        return this.maxZ;
    }

    public double getMinZ() {
        return this.minZ;
    }

    public boolean hasMValues() {
        return this.hasM;
    }
}
