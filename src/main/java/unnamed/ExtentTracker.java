/*
 * Accumulates point samples for a shape file, one record at a time. Each added sample gets a
 * numbered record header, kept in a list parallel to the list of samples. Each sample also grows
 * the header's file length and widens the X/Y bounds, and for some sample types the measure and Z
 * ranges as well. The constructor must receive a supported shape type so that the header object
 * exists before addSample touches it.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Collects point records and keeps the extents of the shape file header up to date.
 */
public class ExtentTracker {

    // shape type of the records: 1, 11 or 21
    public int precision = 11;
    public ArrayList points;
    public ArrayList sources;
    public ShapeFileHeader bounds;

    /**
     * Both lists are created first. Any precision other than 1, 11 or 21 then returns early,
     * leaving precision at 11 and bounds null.
     */
    public ExtentTracker(int precision) {

        points = new ArrayList();
        sources = new ArrayList();

        if (precision != 1 && precision != 21 && precision != 11) {
            return;
        }

        this.precision = precision;
        bounds = new ShapeFileHeader(precision);

        // Type 1 zeroes both the Z and the measure ranges, and 21 zeroes only Z. Type 11 keeps
        // whatever the new header holds for all four.
        switch (precision) {
            case 1:
                bounds.maxZ = bounds.minZ = bounds.maxM = bounds.minM = 0.0;
                break;
            case 21:
                bounds.maxZ = bounds.minZ = 0.0;
                break;
            case 11:
                break;
        }
    }

    /**
     * The header and the sample are appended together, so index k of points always describes index
     * k of sources.
     */
    public void addSample(SampleRecord sample) {
        RecordHeader entry = new RecordHeader();
        points.add(entry);
        sources.add(sample);

        // Record numbers are 1-based and equal the list size after the add, so the first sample is
        // record 1.
        entry.recordNumber = sources.size();
        // Content length is half the type code, in 16-bit words; a type code of 28 gives 14.
        entry.contentLength = (sample.getTypeCode() / 2);

        // Each record adds 4 words for its own header plus its content; with content 14 the file
        // grows by 18 words.
        bounds.fileLengthWords += 4 + entry.contentLength;

        // Type 0 samples still count toward record numbering and file length but leave every
        // extent unchanged.
        if (sample.getType() == 0) {
            return;
        }

        double a = (sample.x < bounds.minX) ? sample.x : bounds.minX;
        double b = (sample.y < bounds.minY) ? sample.y : bounds.minY;
        double c = (!(sample.x > bounds.maxX)) ? bounds.maxX : sample.x;
        double d = (!(sample.y > bounds.maxY)) ? bounds.maxY : sample.y;

        bounds.minX = a;
        bounds.minY = b;
        bounds.maxX = c;
        bounds.maxY = d;

        // measure range, skipping the no-data value
        if (sample.type == 21 || sample.type == 11) {
            // The value -1E38 marks a missing measure and never widens the measure range.
            if (sample.value != -1E38) {
                a = (sample.value < bounds.minM) ? sample.value : bounds.minM;
                b = (!(sample.value > bounds.maxM)) ? bounds.maxM : sample.value;

                bounds.minM = a;
                bounds.maxM = b;
            }
        }

        // z range
        if (sample.type == 11) {
            a = (sample.z < bounds.minZ) ? sample.z : bounds.minZ;
            b = (!(sample.z > bounds.maxZ)) ? bounds.maxZ : sample.z;

            bounds.minZ = a;
            bounds.maxZ = b;
        }
    }
}
