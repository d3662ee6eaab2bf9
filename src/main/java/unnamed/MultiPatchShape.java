/*
 * Holds the fields of one multipatch shapefile record, set by a reader through the setters and
 * read back through the getters. The lists start empty and untyped and are filled from outside;
 * numParts and numPoints are stored on their own and never derived from list sizes, so a reader
 * must keep them in step.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A multipatch record (type 31) as read from a .shp file: parts with their part types, points,
 * Z values and, when present, M values.
 */
public class MultiPatchShape {
    /**
     * Defaults to 31; setType can overwrite it with any value.
     */
    public int type = 31;
    /**
     * Bounding box in X and Y, followed by the Z and M ranges.
     */
    public double minX, minY, maxX, maxY;
    public double minZ, maxZ;
    public double minM, maxM;
    public int numParts = 0;
    public int numPoints = 0;
    /**
     * Raw lists: callers add and read elements as Object and must cast them themselves.
     */
    public ArrayList partIndices = new ArrayList();
    public ArrayList partTypes = new ArrayList();
    public ArrayList points = new ArrayList();
    public ArrayList zValues = new ArrayList();
    /**
     * Stays empty for a record that carries no M values.
     */
    public ArrayList mValues = new ArrayList();

    public void setType(int type) {
        this.type = type;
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

    public ArrayList getPartTypes() {
        return partTypes;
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
}
