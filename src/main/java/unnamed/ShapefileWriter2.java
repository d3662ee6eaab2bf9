/*
 * Collects polygon features of one shapefile type, each made of a geometry plus one attribute row,
 * and saves them as matching .shp, .shx and .dbf files. addField defines the attribute columns
 * before any row exists. addFeature then prepares each feature in turn: normalizeParts cleans the
 * geometry with closePart and removePart, fixOrientation orients its rings through reversePart,
 * addRecord checks and formats the row, and the shape and its index entry are appended. save runs
 * finalizeBounds and writes the three files from the shared shapes, index and dataset state.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShapefileWriter2 {
    /**
     * Holds the shape records and the main file header with its running bounds and length; both
     * the index entries and save read from it.
     */
    public BoundsAccumulator shapes;
    public ShapeIndexWriter index;
    public int geometryType = 0;
    /**
     * items holds the DbfField column definitions, and extras holds the formatted attribute rows,
     * one per added feature.
     */
    public ListPair dataset = new ListPair();
    /**
     * Offset of the next shape record in 16-bit words. It starts at 50, which is the 100-byte
     * shapefile header, and after each shape it is taken from the header's file length.
     */
    public int nextRecordOffset = 50;

    /**
     * Any other type throws ShapeTypeException(1) before the shape and index writers are created.
     */
    public ShapefileWriter2(int i) throws ShapeTypeException {
        // Only shape types 5, 15 and 25 are accepted
        if (i == 5 || i == 25 || i == 15) {
            this.geometryType = i;
            this.shapes = new BoundsAccumulator(i);
            this.index = new ShapeIndexWriter(i);
            return;
        }
        throw new ShapeTypeException(1);
    }

    /**
     * Columns can only be added while no row exists, because every row needs one value per column.
     * Once a row exists, this throws DbfException(1).
     */
    public void addField(DbfField fieldDescriptor) throws DbfException {
        if (this.dataset.extras.size() == 0) {
            this.dataset.items.add(fieldDescriptor);
            return;
        }
        throw new DbfException(1);
    }

    /**
     * Throws 2 when no column exists and 3 when the number of values differs from the number of
     * columns. Each value is checked against its column and formatted by TextFormat.formatValue.
     * The row is stored only after the loop finishes, so a value that fails leaves the dataset
     * unchanged.
     */
    public final void addRecord(ArrayList values) throws DbfException {
        if (this.dataset.items.size() != 0) {
            if (values.size() == this.dataset.items.size()) {
                ArrayList record = new ArrayList();
                for (int i = 0; i < this.dataset.items.size(); i++) {
                    DbfField field = (DbfField) this.dataset.items.get(i);
                    byte type = field.type;
                    // dBase field types: 'C' character, 'L' logical, 'N' numeric
                    if (type != 67) {
                        if (type != 76) {
                            if (type == 78) {
                                // Numeric columns accept Integer or Long only when the column has
                                // no decimals (otherwise 11), and Float or Double only when it has
                                // decimals (otherwise 12). Any other value type throws 13. For
                                // example, a Double 3.5 sent to a column with 0 decimals fails
                                // with 12.
                                if (values.get(i) instanceof Integer) {
                                    if (field.decimals == 0) {
                                        record.add(TextFormat.formatValue(values.get(i), field.type, field.length, field.decimals));
                                    } else {
                                        throw new DbfException(11);
                                    }
                                } else if (values.get(i) instanceof Long) {
                                    if (field.decimals == 0) {
                                        record.add(TextFormat.formatValue(values.get(i), field.type, field.length, field.decimals));
                                    } else {
                                        throw new DbfException(11);
                                    }
                                } else if (values.get(i) instanceof Float) {
                                    if (field.decimals != 0) {
                                        record.add(TextFormat.formatValue(values.get(i), field.type, field.length, field.decimals));
                                    } else {
                                        throw new DbfException(12);
                                    }
                                } else if (!(values.get(i) instanceof Double)) {
                                    throw new DbfException(13);
                                } else if (field.decimals != 0) {
                                    record.add(TextFormat.formatValue(values.get(i), field.type, field.length, field.decimals));
                                } else {
                                    throw new DbfException(12);
                                }
                            }
                        } else if (values.get(i) instanceof Boolean) {
                            record.add(TextFormat.formatValue(values.get(i), field.type, field.length, field.decimals));
                        } else {
                            throw new DbfException(14);
                        }
                    } else if (values.get(i) instanceof String) {
                        record.add(TextFormat.formatValue(values.get(i), field.type, field.length, field.decimals));
                    } else if (values.get(i) instanceof CharSequence) {
                        record.add(TextFormat.formatValue(values.get(i).toString(), field.type, field.length, field.decimals));
                    } else {
                        throw new DbfException(10);
                    }
                }
                this.dataset.extras.add(record);
                return;
            }
            throw new DbfException(3);
        }
        throw new DbfException(2);
    }

    /**
     * Does nothing when normalizeParts leaves no usable ring. The row is added before the shape,
     * so a DbfException from bad attributes leaves the shapes and the index untouched. By that
     * point, however, the geometry may already have been closed, trimmed and reoriented.
     */
    public void addFeature(ArrayList values, ShapeGeometry shapeGeometry) throws DbfException {
        if (normalizeParts(shapeGeometry)) {
            fixOrientation(shapeGeometry);
            addRecord(values);
            this.shapes.add(shapeGeometry);
            ShapeIndexWriter indexWriter = this.index;
            int offset = this.nextRecordOffset;
            ArrayList elements = this.shapes.elements;
            // The index entry pairs the offset where this record starts with the content length of
            // the record header just appended.
            indexWriter.addRecord(new IndexRecord(offset, ((RecordHeader) elements.get(elements.size() - 1)).contentLength));
            // The header's file length after this shape is the position where the next record will
            // begin.
            this.nextRecordOffset = this.shapes.bounds.fileLengthWords;
        }
    }

    /**
     * Returns false, meaning the feature is skipped, when no part or no point remains. The stored
     * counts are first synced to the list sizes because the loops below rely on them.
     */
    public final boolean normalizeParts(ShapeGeometry shapeGeometry) {
        boolean changed = false;
        if (shapeGeometry.getNumPoints() != shapeGeometry.getPoints().size()) {
            shapeGeometry.setNumPoints(shapeGeometry.getPoints().size());
        }
        if (shapeGeometry.getNumParts() != shapeGeometry.getPartIndices().size()) {
            shapeGeometry.setNumParts(shapeGeometry.getPartIndices().size());
        }
        int i = 0;
        while (i < shapeGeometry.getNumParts()) {
            // A part ends where the next part starts, or at the total point count for the last
            // part.
            int end = i == shapeGeometry.getNumParts() - 1 ? shapeGeometry.getNumPoints() : ((Integer) shapeGeometry.getPartIndices().get(i + 1)).intValue();
            int count = end - ((Integer) shapeGeometry.getPartIndices().get(i)).intValue();
            DoublePoint first = (DoublePoint) shapeGeometry.getPoints().get(((Integer) shapeGeometry.getPartIndices().get(i)).intValue());
            DoublePoint last = (DoublePoint) shapeGeometry.getPoints().get((((Integer) shapeGeometry.getPartIndices().get(i)).intValue() + count) - 1);
            // Close the ring by repeating its first point
            if (!(first.x == last.x && first.y == last.y)) {
                closePart(shapeGeometry, i);
                count++;
            }
            // A closed ring needs at least four points
            if (count < 4) {
                // Stepping i back makes the loop revisit the same index, which now holds the
                // following part. For example, a closed ring A,B,A counts 3 and is removed. An
                // open ring A,B,C becomes A,B,C,A, counts 4 and is kept.
                removePart(shapeGeometry, i);
                i--;
                changed = true;
            }
            i++;
        }
        // Parts are dropped from the front until the first part's flag is true, so any geometry
        // that is kept starts with a true-flagged part.
        while (shapeGeometry.getNumParts() != 0 && !((Boolean) shapeGeometry.getPartFlags().get(0)).booleanValue()) {
            removePart(shapeGeometry, 0);
            changed = true;
        }
        if (shapeGeometry.getNumParts() == 0 || shapeGeometry.getNumPoints() == 0) {
            return false;
        }
        // Bounds are recomputed only after removals, because closing a ring repeats an existing
        // point and cannot change them.
        if (changed) {
            shapeGeometry.recalculateBounds();
        }
        return true;
    }

    /**
     * Removing at start again and again deletes the whole part, since each removal shifts the rest
     * of the list down. Z values go along for type 15, and M values go along for types 15 and 25
     * when present, which keeps those lists aligned with the points.
     */
    public final void removePart(ShapeGeometry shapeGeometry, int i) {
        int end;
        int start = ((Integer) shapeGeometry.getPartIndices().get(i)).intValue();
        if (i != shapeGeometry.getNumParts() - 1) {
            end = ((Integer) shapeGeometry.getPartIndices().get(i + 1)).intValue();
        } else {
            end = shapeGeometry.getNumPoints();
        }
        int count = end - ((Integer) shapeGeometry.getPartIndices().get(i)).intValue();
        for (int j = start; j < end; j++) {
            shapeGeometry.points.remove(start);
            if (shapeGeometry.getType() == 15) {
                shapeGeometry.zValues.remove(start);
            }
            if ((shapeGeometry.getType() == 25 || shapeGeometry.getType() == 15) && shapeGeometry.hasMValues()) {
                shapeGeometry.mValues.remove(start);
            }
        }
        shapeGeometry.setNumPoints(shapeGeometry.getNumPoints() - count);
        shapeGeometry.getPartIndices().remove(i);
        shapeGeometry.getPartFlags().remove(i);
        shapeGeometry.setNumParts(shapeGeometry.getNumParts() - 1);
        // Shift the start index of every following part
        while (i < shapeGeometry.getNumParts()) {
            ArrayList partIndices = shapeGeometry.getPartIndices();
            // Each later start index is replaced by itself minus count. For example, starts [0, 5,
            // 9] become [0, 5] after part 1, which has 4 points, is removed.
            partIndices.add(i, Integer.valueOf(((Integer) partIndices.get(i)).intValue() - count));
            shapeGeometry.getPartIndices().remove(i + 1);
            i++;
        }
    }

    /**
     * Must run before writing, because both headers are written out. Z or M ranges still at their
     * infinite start values are replaced with zero, and the main header's bounds are copied into
     * the index header.
     */
    public final void finalizeBounds() {
        ShapeFileHeader shapeFileHeader = this.shapes.bounds;
        // Unset Z and M ranges are written as zero
        if (shapeFileHeader.minZ == Double.POSITIVE_INFINITY || shapeFileHeader.maxZ == Double.NEGATIVE_INFINITY) {
            shapeFileHeader.minZ = 0.0d;
            shapeFileHeader.maxZ = 0.0d;
        }
        if (shapeFileHeader.minM == Double.POSITIVE_INFINITY || shapeFileHeader.maxM == Double.NEGATIVE_INFINITY) {
            shapeFileHeader.minM = 0.0d;
            shapeFileHeader.maxM = 0.0d;
        }
        ShapeFileHeader indexHeader = this.index.header;
        indexHeader.minX = shapeFileHeader.minX;
        indexHeader.minY = shapeFileHeader.minY;
        indexHeader.maxX = shapeFileHeader.maxX;
        indexHeader.maxY = shapeFileHeader.maxY;
        indexHeader.minM = shapeFileHeader.minM;
        indexHeader.maxM = shapeFileHeader.maxM;
        indexHeader.minZ = shapeFileHeader.minZ;
        indexHeader.maxZ = shapeFileHeader.maxZ;
    }

    // Reverses every part whose winding does not match its part flag
    public final void fixOrientation(ShapeGeometry shapeGeometry) {
        // A part is reversed when Geometry.isConvexTurn over its first through last point returns
        // the same value as the part's flag. This method runs after normalizeParts, so every part
        // is already closed and has at least four points.
        for (int i = 0; i < shapeGeometry.getNumParts(); i++) {
            int count = (i == shapeGeometry.getNumParts() - 1 ? shapeGeometry.getNumPoints() : ((Integer) shapeGeometry.getPartIndices().get(i + 1)).intValue()) - ((Integer) shapeGeometry.getPartIndices().get(i)).intValue();
            if (Geometry.isConvexTurn(shapeGeometry.getPoints(), ((Integer) shapeGeometry.getPartIndices().get(i)).intValue(), (((Integer) shapeGeometry.getPartIndices().get(i)).intValue() + count) - 1) ^ (!((Boolean) shapeGeometry.getPartFlags().get(i)).booleanValue())) {
                reversePart(shapeGeometry, i);
            }
        }
    }

    public final void closePart(ShapeGeometry shapeGeometry, int i) {
        int end = i == shapeGeometry.getNumParts() - 1 ? shapeGeometry.getNumPoints() : ((Integer) shapeGeometry.getPartIndices().get(i + 1)).intValue();
        // Inserts a clone of the part's first point, so the new point is a separate object. The Z
        // and M lists receive the matching first values under the same type rules as removePart.
        shapeGeometry.getPoints().add(end, (DoublePoint) ((DoublePoint) shapeGeometry.getPoints().get(((Integer) shapeGeometry.getPartIndices().get(i)).intValue())).clone());
        if (shapeGeometry.getType() == 15) {
            shapeGeometry.getZValues().add(end, (Double) shapeGeometry.getZValues().get(((Integer) shapeGeometry.getPartIndices().get(i)).intValue()));
        }
        if ((shapeGeometry.getType() == 25 || shapeGeometry.getType() == 15) && shapeGeometry.hasMValues()) {
            shapeGeometry.getMValues().add(end, (Double) shapeGeometry.getMValues().get(((Integer) shapeGeometry.getPartIndices().get(i)).intValue()));
        }
        shapeGeometry.setNumPoints(shapeGeometry.getNumPoints() + 1);
        // Shift the start index of every following part
        for (int j = i + 1; j < shapeGeometry.getNumParts(); j++) {
            ArrayList partIndices = shapeGeometry.getPartIndices();
            int next = j + 1;
            // Each later start index grows by one. For example, starts [0, 4, 8] become [0, 5, 9]
            // after part 0 is closed.
            partIndices.add(next, Integer.valueOf(((Integer) partIndices.get(j)).intValue() + 1));
            shapeGeometry.getPartIndices().remove(j);
        }
    }

    public final void reversePart(ShapeGeometry shapeGeometry, int i) {
        int end;
        int start = ((Integer) shapeGeometry.getPartIndices().get(i)).intValue();
        if (i == shapeGeometry.getNumParts() - 1) {
            end = shapeGeometry.getNumPoints();
        } else {
            end = ((Integer) shapeGeometry.getPartIndices().get(i + 1)).intValue();
        }
        int last = end - 1;
        // Swaps points in pairs from both ends, with Z and M values moving alongside their points.
        // For n points the loop runs (int)((n - 1) / 2 + 0.5) times, which is 2 swaps for both n =
        // 4 and n = 5 and leaves the middle point alone when n is odd. Because the first and last
        // points trade places, a closed ring stays closed.
        for (int j = 0; j < (int) (((double) (last - start)) / 2.0d + 0.5d); j++) {
            DoublePoint doublePoint = (DoublePoint) shapeGeometry.getPoints().get(start + j);
            shapeGeometry.getPoints().set(start + j, (DoublePoint) shapeGeometry.getPoints().get(last - j));
            shapeGeometry.getPoints().set(last - j, doublePoint);
            if (shapeGeometry.getType() == 15) {
                Double value = (Double) shapeGeometry.getZValues().get(start + j);
                shapeGeometry.getZValues().set(start + j, (Double) shapeGeometry.getZValues().get(last - j));
                shapeGeometry.getZValues().set(last - j, value);
            }
            if ((shapeGeometry.getType() == 25 || shapeGeometry.getType() == 15) && shapeGeometry.hasMValues()) {
                Double value = (Double) shapeGeometry.getMValues().get(start + j);
                shapeGeometry.getMValues().set(start + j, (Double) shapeGeometry.getMValues().get(last - j));
                shapeGeometry.getMValues().set(last - j, value);
            }
        }
    }

    /**
     * Requires at least one shape (otherwise AttributeException 1) and a parent directory that can
     * be created (otherwise DbfException 22). The files are written in the order .dbf, .shp, .shx.
     * A missing-file error maps to code 20 and any other I/O error to 21, raised as DbfException,
     * AttributeException or IndexException for the respective file. If a later file fails, the
     * earlier ones stay written.
     */
    public void save(String path) throws AttributeException, IndexException, DbfException {
        finalizeBounds();
        if (this.shapes.sources.size() != 0) {
            if (MapUtils.createDirectories(new File(path).getParent())) {
                try {
                    FileOutputStream stream = new FileOutputStream(new File(path + ".dbf"));
                    new DbfWriter(stream).write(this.dataset);
                } catch (FileNotFoundException e) {
                    throw new DbfException(20);
                } catch (IOException e) {
                    throw new DbfException(21);
                }
            } else {
                throw new DbfException(22);
            }
        } else {
            throw new AttributeException(1);
        }
        try {
            FileOutputStream stream = new FileOutputStream(new File(path + ".shp"));
            new ShpWriter(stream).write(this.shapes);
        } catch (FileNotFoundException e) {
            throw new AttributeException(20);
        } catch (IOException e) {
            throw new AttributeException(21);
        }
        try {
            FileOutputStream stream = new FileOutputStream(new File(path + ".shx"));
            new ShxWriter(stream).write(this.index);
        } catch (FileNotFoundException e) {
            throw new IndexException(20);
        } catch (IOException e) {
            throw new IndexException(21);
        }
    }
}
