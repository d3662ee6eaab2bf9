package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects attribute records and points (types 1, 11, 21) and writes them as the .dbf, .shp and
 * .shx files that share one base path.
 */
public class PointShapefileWriter {

    public int shapeType = 0;
    public ListPair attributes = new ListPair();
    public ExtentTracker shapes;
    public ShapeIndexWriter shapeIndex;
    /**
     * Offsets count 16-bit words; the first record follows the 100-byte header at word 50.
     */
    public int offset = 50;

    public PointShapefileWriter(int shapeType) throws ShapeTypeException {
        // Only the point types are accepted: 1 plain, 11 with Z, 21 with M.
        if (shapeType == 1 || shapeType == 11 || shapeType == 21) {
            this.shapeType = shapeType;
            shapes = new ExtentTracker(shapeType);
            shapeIndex = new ShapeIndexWriter(shapeType);
        } else {
            throw new ShapeTypeException(1);
        }
    }

    public void addField(DbfField field) throws DbfException {
        // Fields may be added only before the first record; after that the schema is fixed.
        if (attributes.extras.size() != 0) {
            throw new DbfException(1);
        }
        attributes.items.add(field);
    }

    /**
     * Adds the attribute values (in field order) and the point as one record. Throws the same
     * DbfException codes as the other shapefile writers when the values do not fit the fields.
     */
    public void addRecord(List<?> values, SampleRecord point) throws DbfException {
        if (attributes.items.size() == 0) throw new DbfException(2);
        if (values.size() != attributes.items.size()) throw new DbfException(3);
        ArrayList<Object> record = new ArrayList<>();
        for (int i = 0; i < attributes.items.size(); i++) {
            DbfField field = (DbfField) attributes.items.get(i);
            Object value = values.get(i);
            switch (field.type) {
                case 'C':
                    if (!(value instanceof CharSequence)) throw new DbfException(10);
                    value = value.toString();
                    break;
                case 'N':
                    if (value instanceof Integer || value instanceof Long) {
                        if (field.decimals != 0) throw new DbfException(11);
                    } else if (value instanceof Float || value instanceof Double) {
                        if (field.decimals == 0) throw new DbfException(12);
                    } else throw new DbfException(13);
                    break;
                case 'L':
                    if (!(value instanceof Boolean)) throw new DbfException(14);
                    break;
            }
            record.add(TextFormat.formatValue(value, field.type, field.length, field.decimals));
        }
        attributes.extras.add(record);
        shapes.addSample(point);
        // The index entry needs the new record's length, so it is added after the point.
        shapeIndex.addRecord(new IndexRecord(offset, ((RecordHeader) shapes.points.get(shapes.points.size() - 1)).contentLength));
        offset = shapes.bounds.fileLengthWords;
    }

    public final void updateBounds() {
        ShapeFileHeader header = shapes.bounds;
        // Z and M ranges never set are written as 0.
        if (header.minZ == Double.POSITIVE_INFINITY || header.maxZ == Double.NEGATIVE_INFINITY) {
            header.minZ = header.maxZ = 0;
        }
        if (header.minM == Double.POSITIVE_INFINITY || header.maxM == Double.NEGATIVE_INFINITY) {
            header.minM = header.maxM = 0;
        }
        shapeIndex.header.minX = header.minX;
        shapeIndex.header.minY = header.minY;
        shapeIndex.header.maxX = header.maxX;
        shapeIndex.header.maxY = header.maxY;
        shapeIndex.header.minZ = header.minZ;
        shapeIndex.header.maxZ = header.maxZ;
        shapeIndex.header.minM = header.minM;
        shapeIndex.header.maxM = header.maxM;
    }

    /**
     * Writes path.dbf, path.shp and path.shx. Needs at least one point (AttributeException 1) and
     * a parent folder that exists or can be made (DbfException 22); 20 means a file could not be
     * opened, 21 that writing it failed.
     */
    public void save(String path) throws AttributeException, IndexException, DbfException {
        updateBounds();
        if (shapes.sources.size() == 0) throw new AttributeException(1);
        if (!MapUtils.createDirectories(new File(path).getParent())) throw new DbfException(22);
        try {
            new DbfWriter(new FileOutputStream(new File(path + ".dbf"))).write(attributes);
        } catch (FileNotFoundException e) {
            throw new DbfException(20);
        } catch (IOException e) {
            throw new DbfException(21);
        }
        try {
            new ShpWriter(new FileOutputStream(new File(path + ".shp"))).write(shapes);
        } catch (FileNotFoundException e) {
            throw new AttributeException(20);
        } catch (IOException e) {
            throw new AttributeException(21);
        }
        try {
            new ShxWriter(new FileOutputStream(new File(path + ".shx"))).write(shapeIndex);
        } catch (FileNotFoundException e) {
            throw new IndexException(20);
        } catch (IOException e) {
            throw new IndexException(21);
        }
    }
}
