package unnamed;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Writes a dBase III table (.dbf): the 32-byte header, one 32-byte descriptor per field, the 0x0D
 * terminator, the fixed-width records (each behind a blank deletion flag) and the 0x1A end mark.
 * The fields come from ListPair.items (DbfField) and the records from ListPair.extras, each a list
 * of values already formatted to their field width. The stream is closed when done.
 */
public class DbfWriter {

    public OutputStream out;

    public DbfWriter(OutputStream out) {
        this.out = new BufferedOutputStream(out);
    }

    public void write(ListPair table) throws IOException {
        ArrayList fields = table.items;
        ArrayList records = table.extras;
        int recordLength = 1;
        for (Object item : fields) {
            recordLength += ((DbfField) item).length;
        }
        int headerLength = 32 + 32 * fields.size() + 1;

        byte[] header = new byte[32];
        Calendar now = Calendar.getInstance();
        header[0] = 0x03;
        header[1] = (byte) (now.get(Calendar.YEAR) - 1900);
        header[2] = (byte) (now.get(Calendar.MONTH) + 1);
        header[3] = (byte) now.get(Calendar.DAY_OF_MONTH);
        putIntLE(header, 4, records.size());
        header[8] = (byte) (headerLength & 0xff);
        header[9] = (byte) ((headerLength >> 8) & 0xff);
        header[10] = (byte) (recordLength & 0xff);
        header[11] = (byte) ((recordLength >> 8) & 0xff);
        try {
        out.write(header);

        for (Object item : fields) {
            DbfField field = (DbfField) item;
            byte[] descriptor = new byte[32];
            byte[] name = field.name.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, descriptor, 0, Math.min(name.length, 10));
            descriptor[11] = field.type;
            descriptor[16] = (byte) field.length;
            descriptor[17] = (byte) field.decimals;
            out.write(descriptor);
        }
        out.write(0x0D);

        for (Object item : records) {
            ArrayList values = (ArrayList) item;
            out.write(' ');
            for (int i = 0; i < fields.size(); i++) {
                out.write(fit(values.get(i) == null ? "" : values.get(i).toString(), ((DbfField) fields.get(i)).length));
            }
        }
        out.write(0x1A);
        } finally {
            out.close();
        }
    }

    /**
     * The value as UTF-8 bytes, cut or padded with blanks to exactly length bytes.
     */
    public static byte[] fit(String value, int length) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] cell = new byte[length];
        for (int i = 0; i < length; i++) {
            cell[i] = i < bytes.length ? bytes[i] : (byte) ' ';
        }
        return cell;
    }

    public static void putIntLE(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value & 0xff);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xff);
        buffer[offset + 2] = (byte) ((value >> 16) & 0xff);
        buffer[offset + 3] = (byte) ((value >> 24) & 0xff);
    }
}
