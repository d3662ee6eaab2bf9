package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads a dBase III table (.dbf) into memory: the field descriptors as DbfField and every record
 * as a list of values, one per field: String for C and D fields, Integer (or Double when it does
 * not fit) for N fields without decimals, Double for other N and F fields, Boolean for L fields,
 * null for blank or unknown values.
 */
public class DbfReader {

    public DataInputStream stream;
    public int version = 0;
    public int recordCount = 0;
    public int headerLength = 0;
    public int recordLength = 0;
    public final ArrayList<DbfField> fields = new ArrayList<DbfField>();
    public final ArrayList<ArrayList<Object>> records = new ArrayList<ArrayList<Object>>();

    public DbfReader(InputStream inputStream) {
        stream = new DataInputStream(new BufferedInputStream(inputStream));
    }

    /**
     * Reads the header, the field descriptors and all records. Throws DbfException(30) when the
     * header is not a dBase table and an IOException when the file ends early.
     */
    public void read() throws IOException, DbfException {
        byte[] header = new byte[32];
        stream.readFully(header);
        version = header[0] & 0xff;
        recordCount = (header[4] & 0xff) | ((header[5] & 0xff) << 8) | ((header[6] & 0xff) << 16) | ((header[7] & 0xff) << 24);
        headerLength = (header[8] & 0xff) | ((header[9] & 0xff) << 8);
        recordLength = (header[10] & 0xff) | ((header[11] & 0xff) << 8);
        if (recordCount < 0 || headerLength < 33 || recordLength < 1) {
            throw new DbfException(30);
        }

        int read = 32;
        fields.clear();
        while (read < headerLength) {
            int first = stream.readUnsignedByte();
            read++;
            if (first == 0x0D) {
                break;
            }
            byte[] descriptor = new byte[32];
            descriptor[0] = (byte) first;
            stream.readFully(descriptor, 1, 31);
            read += 31;
            int nameLength = 0;
            while (nameLength < 11 && descriptor[nameLength] != 0) {
                nameLength++;
            }
            DbfField field = new DbfField(new String(descriptor, 0, nameLength, StandardCharsets.ISO_8859_1).trim(), descriptor[11], descriptor[16] & 0xff, descriptor[17] & 0xff);
            // The table's own sizes stand as they are, without the writer's normalizing.
            field.type = descriptor[11];
            field.length = descriptor[16] & 0xff;
            field.decimals = descriptor[17] & 0xff;
            fields.add(field);
        }
        if (read < headerLength) {
            stream.skipBytes(headerLength - read);
        }

        records.clear();
        byte[] row = new byte[recordLength];
        for (int r = 0; r < recordCount; r++) {
            stream.readFully(row);
            ArrayList<Object> values = new ArrayList<Object>();
            int offset = 1;
            for (DbfField field : fields) {
                int length = Math.min(field.length, recordLength - offset);
                values.add(parseValue(field, new String(row, offset, Math.max(length, 0), StandardCharsets.UTF_8).trim()));
                offset += field.length;
            }
            records.add(values);
        }
    }

    public static Object parseValue(DbfField field, String text) {
        switch (field.type) {
            case 'N':
            case 'F':
                if (text.isEmpty() || text.startsWith("*")) {
                    return null;
                }
                try {
                    if (field.decimals == 0 && text.indexOf('.') == -1) {
                        try {
                            return Integer.valueOf(text);
                        } catch (NumberFormatException tooLong) {
                            return Double.valueOf(text);
                        }
                    }
                    return Double.valueOf(text);
                } catch (NumberFormatException e) {
                    return null;
                }
            case 'L':
                if (text.equalsIgnoreCase("T") || text.equalsIgnoreCase("Y")) {
                    return Boolean.TRUE;
                }
                if (text.equalsIgnoreCase("F") || text.equalsIgnoreCase("N")) {
                    return Boolean.FALSE;
                }
                return null;
            default:
                return text;
        }
    }

    public ArrayList<DbfField> getFields() {
        return fields;
    }

    public ArrayList<ArrayList<Object>> getRecords() {
        return records;
    }

    public int getRecordCount() {
        return recordCount;
    }
}
