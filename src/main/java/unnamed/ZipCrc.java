/*
 * Computes a CRC32 over a zip file's central directory. findEndOfCentralDirectory scans backward
 * for the end-of-central-directory record and reads the directory's size and offset. computeCrc
 * then checksums exactly those bytes. computeZipCrc opens the file read-only, runs both steps on
 * one handle, closes it, and rethrows IOException unchecked.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

public abstract class ZipCrc {
    public static class CentralDirectoryInfo {

        public long size;
        public long offset;
    }

    public static long computeCrc(RandomAccessFile file, CentralDirectoryInfo info) throws IOException {
        CRC32 crc = new CRC32();
        int bufSize = 16384;
        long remaining = info.size;
        file.seek(info.offset);
        byte[] buffer = new byte[bufSize];
        // Math.min keeps reads inside the directory; the cast is sound because the value never
        // exceeds 16384.
        int len = file.read(
            buffer,
            0,
            (int) Math.min(bufSize, remaining)
        );
        // The loop ends when remaining reaches zero or on end of file. With size 0, the read
        // length is 0, read returns 0, nothing is added and the loop breaks, giving the CRC of no
        // bytes.
        while (len != -1) {
            crc.update(buffer, 0, len);
            remaining -= len;
            if (remaining == 0) {
                break;
            }
            len = file.read(
                buffer,
                0,
                (int)Math.min(bufSize, remaining)
            );
        }
        return crc.getValue();
    }

    public static CentralDirectoryInfo findEndOfCentralDirectory(RandomAccessFile file) throws IOException {

        // 22 is the record's fixed size without its trailing comment, so length minus 22 is the
        // last place it can start.
        int endOfCentralDirSize = 22;
        int maxSize = 65536;

        CentralDirectoryInfo info = new CentralDirectoryInfo();
        long index = file.length() - endOfCentralDirSize;
        if (index < 0) {
            throw new ZipException("File too short to be a zip file: " + file.length());
        }
        long stopAt = Math.max(0, index - maxSize);
        // readInt reads big-endian while zip fields are little-endian, so the signature is
        // byte-reversed once here instead of on every probe.
        int endOfCentralDirSignatureReverse = Integer.reverseBytes(101010256);

        long endOfCentralDir = -1;
        do {
            file.seek(index);
            if (file.readInt() == endOfCentralDirSignatureReverse) {
                endOfCentralDir = index;
                break;
            }
            index--;
        } while (index >= stopAt);

        if (endOfCentralDir == -1) {
            throw new ZipException("End Of Central Directory signature not found");
        }

        // After the signature the pointer is 4 bytes into the record; skipping four 2-byte fields
        // lands on the directory size at byte 12, with the offset following at byte 16.
        int diskNumber = 2;
        file.skipBytes(diskNumber);

        int centralDirDisk = 2;
        file.skipBytes(centralDirDisk);

        int numEntries = 2;
        file.skipBytes(numEntries);

        int totalNumEntries = 2;
        file.skipBytes(totalNumEntries);

        // reverseBytes restores little-endian order, and the mask keeps the value unsigned, so a
        // stored size with the top bit set becomes a large positive long.
        long centralDirSize = Integer.reverseBytes(file.readInt()) & 0xFFFFFFFFL;
        info.size = centralDirSize;

        long centralDirOffset = Integer.reverseBytes(file.readInt()) & 0xFFFFFFFFL;
        info.offset = centralDirOffset;

        return info;
    }

    public static long computeZipCrc(File file) {
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                CentralDirectoryInfo centralDirInfo = findEndOfCentralDirectory(raf);
                return computeCrc(raf, centralDirInfo);
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            // rethrown unchanged without declaring it
            throw sneakyThrow(e);
        }
    }

    /**
     * The cast to T is erased at runtime, so the checked exception is thrown unchanged without a
     * throws clause; the RuntimeException return type only lets callers write throw, and the
     * method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
