/*
 * Reads DXF group pairs from a text stream, where each entry spans two lines: a group code
 * followed by its value.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;

public abstract class DxfUtils {
    // This method reads a DXF entry using the code and value pattern used in the DXF format.
    public static DxfEntry readDxfEntry(BufferedReader bufferedreader) {
        if (bufferedreader != null) {
            DxfEntry dxfentry = new DxfEntry();
            try {
                // Both lines must be read for an entry to be returned, so a stream that ends after
                // the code line, or is already at its end, yields null.
                if ((dxfentry.code = bufferedreader.readLine()) != null && (dxfentry.value = bufferedreader.readLine()) != null) {
                    // Length counts characters before trimming and without line terminators; for
                    // example, code "  10" and value "1.5" give 7.
                    dxfentry.length = dxfentry.code.length() + dxfentry.value.length();
                    dxfentry.code = dxfentry.code.trim();
                    dxfentry.value = dxfentry.value.trim();
                    return dxfentry;
                }
            } catch (IOException ioexception) {
                // An I/O error is logged and returned as null, the same result as end of input.
                Log.e("GeoSurveyApp", "DXFUtils.readDXFEntry(): " + ioexception.getMessage());
                return null;
            }
        }
        return null;
    }
}
