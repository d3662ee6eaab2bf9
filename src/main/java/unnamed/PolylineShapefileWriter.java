package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An object of this class holds all of the elements needed to create a polyline type shapefile in
 * memory.
 */
public class PolylineShapefileWriter {

    /**
     * The shape type of the shapefile: 3, 13 or 23.
     */
    public int shapeType = 0;
    /**
     * Holds the data table to be written to a DBF file.
     */
    public ListPair dbfFileBlock;
    /**
     * Holds the geometries that will be written to a SHP file.
     */
    public ShpFileBlock shpFileBlock;
    /**
     * Holds the values of the file header that will be written to a SHX file.
     */
    public ShapeIndexWriter shxFileBlock;
    /**
     * Holds the offset at which the next SHP record starts, updated as records are added.
     */
    public int previousOffset;

    /**
     * Creates a new instance using the given parameters.
     *
     * @param shapeType the type of geometry to be included in the shpFileBlock. Polyline objects can only be one of the
     *                  following shapeTypes: 3, 13 or 23.
     * @throws ShapeTypeException Thrown if the given shape type is not one of the above listed values.
     */
    public PolylineShapefileWriter(int shapeType) throws ShapeTypeException {

        dbfFileBlock = new ListPair();
        // Shapefile offsets count 16-bit words, and the 100-byte SHP header takes 50 of them, so
        // the first record starts at word 50.
        previousOffset = 50;

        // Any type other than 3, 13 or 23 throws before any block is created.
        if ((shapeType != 3)
                && (shapeType != 23)
                && (shapeType != 13)) {
            throw new ShapeTypeException(1);
        } else {
            this.shapeType = shapeType;
            this.shpFileBlock = new ShpFileBlock(shapeType);
            this.shxFileBlock = new ShapeIndexWriter(shapeType);
        }
    }

    /**
     * Adds a new attribute {@link DbfField} to the data table. The {@link DbfField} name, type, length and number of
     * decimals
     * must be specified in the {@link DbfField} object.
     *
     * @param field a {@link DbfField} object containing the name, type, length and decimals of the field to be added to
     *              the table.
     * @throws DbfException Thrown if records have already been added to the table.
     */
    public void addField(DbfField field) throws DbfException {
        // Fields are frozen once a record exists, because every stored record must have one value
        // per field.
        if (this.dbfFileBlock.extras.size() != 0) {
            throw new DbfException(1);
        } else {
            this.dbfFileBlock.items.add(field);
        }
    }

    /**
     * Incrementally adds a new record of values to the data table. The values should be appended in the order of the
     * fields to which the values conform.
     *
     * @param values an ArrayList object containing the record values to be added to the {@link ListPair}.
     * @throws DbfException Thrown if no fields exist, a wrong number of values are included for
     *                      the number of existing fields in the table, or the type of value does not
     *                      match the type of field.
     */
    public final void addRecord(ArrayList values) throws DbfException {
        // A record needs at least one field and exactly one value per field, for example 3 values
        // for 3 fields.
        if (this.dbfFileBlock.items.size() == 0) {
            throw new DbfException(2);
        } else if (values.size() != this.dbfFileBlock.items.size()) {
            throw new DbfException(3);
        }

        ArrayList convertedValues = new ArrayList();
        //          We ensure here that every object in the list contains a value of the same dataType as its corresponding DbfField.type value
        for (int i = 0; i < this.dbfFileBlock.items.size(); i++) {
            // Each value must match its field's type and is formatted to the field's length and
            // decimals before it is stored.
            switch (((DbfField) this.dbfFileBlock.items.get(i)).type) {
                case 'C':
                    if (values.get(i) instanceof String) {
                        convertedValues.add(TextFormat.formatValue(values.get(i), ((DbfField) this.dbfFileBlock.items.get(i)).type, ((DbfField) this.dbfFileBlock.items.get(i)).length, ((DbfField) this.dbfFileBlock.items.get(i)).decimals));
                    } else if (values.get(i) instanceof CharSequence) {
                        convertedValues.add(TextFormat.formatValue(values.get(i).toString(), ((DbfField) this.dbfFileBlock.items.get(i)).type, ((DbfField) this.dbfFileBlock.items.get(i)).length, ((DbfField) this.dbfFileBlock.items.get(i)).decimals));
                    } else {
                        throw new DbfException(10);
                    }
                    break;
                case 'L':
                    if (values.get(i) instanceof Boolean) {
                        convertedValues.add(TextFormat.formatValue(values.get(i), ((DbfField) this.dbfFileBlock.items.get(i)).type, ((DbfField) this.dbfFileBlock.items.get(i)).length, ((DbfField) this.dbfFileBlock.items.get(i)).decimals));
                    } else {
                        throw new DbfException(14);
                    }
                    break;
                case 'N':
                    // Integer and Long values need a field with 0 decimals, while Float and Double
                    // need at least 1.
                    if (values.get(i) instanceof Integer) {
                        if (((DbfField) this.dbfFileBlock.items.get(i)).decimals != 0) {
                            throw new DbfException(11);
                        } else {
                            convertedValues.add(TextFormat.formatValue(values.get(i), ((DbfField) this.dbfFileBlock.items.get(i)).type, ((DbfField) this.dbfFileBlock.items.get(i)).length, ((DbfField) this.dbfFileBlock.items.get(i)).decimals));
                        }

                    } else if (values.get(i) instanceof Long) {
                        if (((DbfField) this.dbfFileBlock.items.get(i)).decimals != 0) {
                            throw new DbfException(11);
                        } else {
                            convertedValues.add(TextFormat.formatValue(values.get(i), ((DbfField) this.dbfFileBlock.items.get(i)).type, ((DbfField) this.dbfFileBlock.items.get(i)).length, ((DbfField) this.dbfFileBlock.items.get(i)).decimals));
                        }

                    } else if (values.get(i) instanceof Float) {
                        if (((DbfField) this.dbfFileBlock.items.get(i)).decimals == 0) {
                            throw new DbfException(12);
                        } else {
                            convertedValues.add(TextFormat.formatValue(values.get(i), ((DbfField) this.dbfFileBlock.items.get(i)).type, ((DbfField) this.dbfFileBlock.items.get(i)).length, ((DbfField) this.dbfFileBlock.items.get(i)).decimals));
                        }

                    } else if (values.get(i) instanceof Double) {
                        if (((DbfField) this.dbfFileBlock.items.get(i)).decimals == 0) {
                            throw new DbfException(12);
                        } else {
                            convertedValues.add(TextFormat.formatValue(values.get(i), ((DbfField) this.dbfFileBlock.items.get(i)).type, ((DbfField) this.dbfFileBlock.items.get(i)).length, ((DbfField) this.dbfFileBlock.items.get(i)).decimals));
                        }

                    } else {
                        throw new DbfException(13);
                    }
                    break;
            }
        }

        // The record is stored only after every value passed, so a rejected record leaves the
        // table unchanged.
        this.dbfFileBlock.extras.add(convertedValues);
    }

    /**
     * Incrementally adds a new record of values to all three of the data tables,
     * {@link ListPair}, {@link ShpFileBlock},
     * and shxFileBlock. The values should be appended in the order of the fields to which the values conform.
     *
     * @param values a list of the attribute values of the geometry to append
     * @param item   a {@link PolyLineShape} to append to the shapefile.
     * @throws DbfException Thrown if a problem exists with the file format parameters.
     */
    public void appendRecord(ArrayList values, PolyLineShape item) throws DbfException {
        // The item is only added if something is left after removing its degenerate parts.
        if (trimDegenerateParts(item)) {

            // The DBF record goes first so a DbfException is thrown before the SHP and SHX blocks
            // change, keeping all three blocks the same length.
            addRecord(values);
            this.shpFileBlock.add(item);
            // The index entry uses the start offset saved before this add and the content length
            // of the record just added.
            this.shxFileBlock.addRecord(new IndexRecord(previousOffset,
                    ((RecordHeader) shpFileBlock.records.get(shpFileBlock.records.size() - 1)).contentLength));
            // The SHP file length after the add is where the next record starts; for example, a
            // record at word 50 with a 4-word header and 20 words of content moves it to 74.
            previousOffset = shpFileBlock.header.fileLengthWords;
        }
    }

    /**
     * Removes the parts of a polyline whose points all lie at the same position, shifting the starts of the
     * following parts accordingly, and recalculates the bounds if anything was removed.
     *
     * @param mline the polyline to be trimmed
     * @return false if the polyline has no points or no parts left, true otherwise.
     */
    public final boolean trimDegenerateParts(PolyLineShape mline) {

        // The stored counts are reset to the list sizes first, since the loop below trusts them.
        if (mline.getNumPoints() != mline.getPoints().size()) {
            mline.setNumPoints(mline.getPoints().size());
        }
        if (mline.getNumParts() != mline.getPartIndices().size()) {
            mline.setNumParts(mline.getPartIndices().size());
        }
        boolean deadEndRemoved = false;
        int partMaxIndex;
        int firstNodeIndex;
        int lastNodeIndex;
        int n;
        int np;
        double minX;
        double minY;
        double maxX;
        double maxY;

        for (int part = 0; part < mline.getNumParts(); part++) {
            // Find the end of the given part.
            if (part != (mline.getNumParts() - 1)) {
                // partMaxIndex is exclusive: it is the next part's start, or the point count for
                // the last part.
                partMaxIndex = (Integer) mline.getPartIndices().get(part + 1);
            } else {
                partMaxIndex = mline.getNumPoints();
            }

            // Find the bounding box of the part's points.
            firstNodeIndex = ((Integer) mline.getPartIndices().get(part)).intValue();
            lastNodeIndex = partMaxIndex;

            // Starting at the infinities lets the first point set both bounds; a part with no
            // points keeps them unequal and so is never treated as degenerate.
            minX = Double.POSITIVE_INFINITY;
            minY = Double.POSITIVE_INFINITY;

            maxX = Double.NEGATIVE_INFINITY;
            maxY = Double.NEGATIVE_INFINITY;

            for (int i = firstNodeIndex; i < lastNodeIndex; i++) {
                if (((DoublePoint) mline.getPoints().get(i)).getX() < minX) {
                    minX = ((DoublePoint) mline.getPoints().get(i)).getX();
                }
                if (((DoublePoint) mline.getPoints().get(i)).getX() > maxX) {
                    maxX = ((DoublePoint) mline.getPoints().get(i)).getX();
                }
                if (((DoublePoint) mline.getPoints().get(i)).getY() < minY) {
                    minY = ((DoublePoint) mline.getPoints().get(i)).getY();
                }
                if (((DoublePoint) mline.getPoints().get(i)).getY() > maxY) {
                    maxY = ((DoublePoint) mline.getPoints().get(i)).getY();
                }
            }
            // Equal X and Y bounds mean every point of the part is at one position, including a
            // single-point part.
            if ((minX == maxX) && (minY == maxY)) {
                // It's a degenerate part: remove its points and the part itself,
                // then shift the starts of the following parts.
                n = ((Integer) mline.getPartIndices().get(part)).intValue();
                // Points are removed from the end backwards so the lower indices still to be
                // removed do not shift.
                for (int i = lastNodeIndex - 1; i >= n; i--) {
                    mline.getPoints().remove(i);
                    mline.setNumPoints(mline.getNumPoints() - 1);
                    // Z values exist only for type 13, and M values only for types 13 and 23 when
                    // the shape has measures, so each list shrinks only when present.
                    if (mline.getType() == 13) {
                        mline.getZValues().remove(i);
                    }
                    if (((mline.getType() == 13) ||
                            (mline.getType() == 23)) && mline.hasMValues()) {
                        mline.getMValues().remove(i);
                    }
                }
                // np is the number of points removed, which every later part start must drop by.
                np = lastNodeIndex - ((Integer) mline.getPartIndices().get(part)).intValue();
                mline.getPartIndices().remove(part);
                mline.setNumParts(mline.getNumParts() - 1);
                // Stepping back makes the loop revisit this index, which now holds the following
                // part.
                part--;
                // For example, with starts [0, 3, 5] and part 1 removed with np = 2, the starts
                // become [0, 3].
                for (int j = part + 1; j < mline.getNumParts(); j++) {
                    n = ((Integer) mline.getPartIndices().get(j)).intValue() - np;
                    mline.getPartIndices().remove(j);
                    mline.getPartIndices().add(j, Integer.valueOf(n));
                }
                deadEndRemoved = true;
            }
        }

        // A shape with no points or no parts left is rejected rather than written as an empty
        // record.
        if (mline.getNumPoints() == 0) {
            return false;
        }
        if (mline.getNumParts() == 0) {
            return false;
        }

        if (deadEndRemoved) {
            // The number of parts or points has changed.
            mline.recalculateBounds();
        }

        return true;
    }

    /**
     * Replaces infinite Z and M bounds with zero and copies the bounds of the SHP header to the SHX header.
     */
    public final void updateBounds() {
        // Update the file block header parameters:
        ShapeFileHeader header = shpFileBlock.header;
        // Infinite Z or M bounds mean no such value was ever seen, so 0 is written instead of the
        // infinities.
        if ((header.minZ == Double.POSITIVE_INFINITY) || (header.maxZ == Double.NEGATIVE_INFINITY)) {
            header.maxZ = 0;
            header.minZ = 0;
        }
        if ((header.minM == Double.POSITIVE_INFINITY) || (header.maxM == Double.NEGATIVE_INFINITY)) {
            header.maxM = 0;
            header.minM = 0;
        }

        // make sure all of the bounding boxes match in shxFileBlock.
        shxFileBlock.header.minX = header.minX;
        shxFileBlock.header.minY = header.minY;
        shxFileBlock.header.maxX = header.maxX;
        shxFileBlock.header.maxY = header.maxY;
        shxFileBlock.header.minM = header.minM;
        shxFileBlock.header.maxM = header.maxM;
        shxFileBlock.header.minZ = header.minZ;
        shxFileBlock.header.maxZ = header.maxZ;
    }

    /**
     * Writes the DBF, SHP and SHX files of the current instance of the PolylineShapefileWriter.
     *
     * @param path a String containing the file name and path of the Shapefile to be saved, without the file
     *             extension.
     * @throws AttributeException Thrown if there are no shapes or there is a problem writing the SHP file.
     * @throws IndexException     Thrown if there is a problem writing the SHX file.
     * @throws DbfException       Thrown if there is a problem writing the DBF file.
     */
    public void save(String path)
            throws AttributeException, IndexException, DbfException {

        // update the mbrs
        updateBounds();
        // Saving with no shapes throws before any directory or file is created.
        if (shpFileBlock.shapes.size() == 0) {
            throw new AttributeException(1);
        } else if (!MapUtils.createDirectories(new File(path).getParent())) {
            throw new DbfException(22);
        } else {
            // Files are written in the order DBF, SHP, SHX. A failure in a later file leaves the
            // earlier ones on disk.
            try {
                FileOutputStream dbf = new FileOutputStream(new File(path + ".dbf"));
                DbfWriter dbfWriter = new DbfWriter(dbf);
                dbfWriter.write(dbfFileBlock);

            } catch (FileNotFoundException fnfe) {
                throw new DbfException(20);

            } catch (IOException ioe) {
                throw new DbfException(21);
            }

            try {
                FileOutputStream shp = new FileOutputStream(new File(path + ".shp"));
                ShpWriter shpWriter = new ShpWriter(shp);
                shpWriter.write(shpFileBlock);

            } catch (FileNotFoundException fnfe) {
                throw new AttributeException(20);

            } catch (IOException ioe) {
                throw new AttributeException(21);
            }

            try {
                FileOutputStream shx = new FileOutputStream(new File(path + ".shx"));
                ShxWriter shxWriter = new ShxWriter(shx);
                shxWriter.write(shxFileBlock);

            } catch (FileNotFoundException fnfe) {
                throw new IndexException(20);

            } catch (IOException ioe) {
                throw new IndexException(21);

            }
        }
    }

    /**
     * @return String with the shape type, the record counts of the three file blocks and the previous offset.
     */
    @Override
    public String toString() {
        // Reports counts rather than contents, so the output stays short for large files.
        return "FileBlockPolylines{"
                + "shapeType=" + shapeType
                + ", dbfFileBlock=" + dbfFileBlock.extras.size()
                + ", shpFileBlockPolylines=" + shpFileBlock.shapes.size()
                + ", shxFileBlock=" + shxFileBlock.indexRecords.size()
                + ", previousOffset=" + previousOffset
                + '}';
    }

}
