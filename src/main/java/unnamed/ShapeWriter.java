package unnamed;

import java.util.ArrayList;

/**
 * Holds the multipoint geometries (types 8, 18, 28) of a .shp file, with one RecordHeader each,
 * and keeps the file header bounds and length up to date.
 */
public class ShapeWriter {
    public ShapeFileHeader header;
    public ArrayList<RecordHeader> records = new ArrayList<RecordHeader>();
    public ArrayList<GeometryBuilder> geometries = new ArrayList<GeometryBuilder>();

    public ShapeWriter(int shapeType) {
        header = new ShapeFileHeader(shapeType);
        // Plain multipoints carry neither Z nor M, MultiPointM no Z.
        if (shapeType == 8) {
            header.minZ = header.maxZ = header.minM = header.maxM = 0.0;
        } else if (shapeType == 28) {
            header.minZ = header.maxZ = 0.0;
        }
    }

    public void addGeometry(GeometryBuilder geometry) {
        RecordHeader record = new RecordHeader();
        records.add(record);
        geometries.add(geometry);
        record.recordNumber = geometries.size();
        record.contentLength = geometry.computeByteLength() / 2;
        header.fileLengthWords += record.contentLength + 4;
        if (geometry.type == 0) {
            return;
        }
        header.minX = Math.min(header.minX, geometry.minX);
        header.minY = Math.min(header.minY, geometry.minY);
        header.maxX = Math.max(header.maxX, geometry.maxX);
        header.maxY = Math.max(header.maxY, geometry.maxY);
        if ((geometry.type == 28 || geometry.type == 18) && geometry.hasM) {
            header.minM = Math.min(header.minM, geometry.minM);
            header.maxM = Math.max(header.maxM, geometry.maxM);
        }
        if (geometry.type == 18) {
            header.minZ = Math.min(header.minZ, geometry.minZ);
            header.maxZ = Math.max(header.maxZ, geometry.maxZ);
        }
    }
}
