package unnamed;

import java.util.ArrayList;

/**
 * Holds the polyline geometries (types 3, 13, 23) of a .shp file, with one RecordHeader each, and
 * keeps the file header bounds and length up to date.
 */
public class ShpFileBlock {
    public ShapeFileHeader header;
    public ArrayList<RecordHeader> records = new ArrayList<RecordHeader>();
    public ArrayList<PolyLineShape> shapes = new ArrayList<PolyLineShape>();

    public ShpFileBlock(int shapeType) {
        header = new ShapeFileHeader(shapeType);
        // Plain polylines carry neither Z nor M, PolyLineM no Z.
        if (shapeType == 3) {
            header.minZ = header.maxZ = header.minM = header.maxM = 0.0;
        } else if (shapeType == 23) {
            header.minZ = header.maxZ = 0.0;
        }
    }

    public void add(PolyLineShape shape) {
        RecordHeader record = new RecordHeader();
        records.add(record);
        shapes.add(shape);
        record.recordNumber = shapes.size();
        record.contentLength = shape.getLengthInBytes() / 2;
        header.fileLengthWords += record.contentLength + 4;
        if (shape.type == 0) {
            return;
        }
        header.minX = Math.min(header.minX, shape.minX);
        header.minY = Math.min(header.minY, shape.minY);
        header.maxX = Math.max(header.maxX, shape.maxX);
        header.maxY = Math.max(header.maxY, shape.maxY);
        if ((shape.type == 23 || shape.type == 13) && shape.hasM) {
            header.minM = Math.min(header.minM, shape.minM);
            header.maxM = Math.max(header.maxM, shape.maxM);
        }
        if (shape.type == 13) {
            header.minZ = Math.min(header.minZ, shape.minZ);
            header.maxZ = Math.max(header.maxZ, shape.maxZ);
        }
    }
}
