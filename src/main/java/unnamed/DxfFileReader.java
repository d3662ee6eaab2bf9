/*
 * Scans a DXF file once, reading group code/value pairs through DxfUtils.readDxfEntry and tracking
 * the current section. Layer entries are taken only from TABLES, and entity counts only from
 * ENTITIES. Results stay in the public fields after parse() returns, so callers read pointCount,
 * layers and so on afterwards. A status of 5 (empty file) takes precedence over 4 (no ENTITIES
 * section).
 */
package unnamed;

import android.net.Uri;
import android.util.Log;

import com.velrinex.mobiletopographergis.MyApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Looks through a DXF file before it is imported: counts the entities the import can take (POINT,
 * LINE, LWPOLYLINE and 3D POLYLINE, i.e. flag 70 with bit 8) and the others, and collects the
 * LAYER table. parse() returns the status codes of TextFileChecker.getStatusMessage().
 */
public class DxfFileReader {

    public Uri uri = null;
    public int pointCount = 0;
    public int lineCount = 0;
    public int polygonCount = 0;
    public int otherCount = 0;
    public final ArrayList<DxfLayerEntry> layers = new ArrayList<DxfLayerEntry>();

    public DxfFileReader(Uri uri) {
        this.uri = uri;
    }

    /**
     * 0 read, 1 no file given, 2 file cannot be opened, 3 a value cannot be read, 4 no ENTITIES
     * section, 5 empty file.
     */
    public int parse() {
        if (uri == null) {
            return 1;
        }
        BufferedReader reader;
        try {
            InputStream stream = MyApplication.getAppContext().getContentResolver().openInputStream(uri);
            reader = new BufferedReader(new InputStreamReader(stream));
        } catch (Exception e) {
            Log.e("MobileTopographerGIS", "DxfFileReader.parse(): cannot open " + uri + ": " + e.getMessage());
            return 2;
        }
        // The reset happens only after the file has opened, so on status 1 or 2 the counts and
        // layers from an earlier parse remain.
        pointCount = lineCount = polygonCount = otherCount = 0;
        layers.clear();
        boolean empty = true;
        boolean entitiesFound = false;
        // Holds the name taken from the group 2 pair after SECTION_START, or "" while outside any
        // section or in one whose name could not be read.
        String section = "";
        // 1 while a POLYLINE header is read, until its flags are known
        boolean polylineHeader = false;
        // The LAYER entry that the group 2 and 62 pairs that follow it fill in; any other group 0
        // pair in TABLES ends it.
        DxfLayerEntry layer = null;
        try {
            DxfEntry entry;
            while ((entry = DxfUtils.readDxfEntry(reader)) != null) {
                empty = false;
                if (entry.equals(DxfEntry.EOF_MARKER)) {
                    break;
                }
                if (entry.equals(DxfEntry.SECTION_START)) {
                    // The section name must be the very next pair. If that pair is not group 2,
                    // section becomes "" and everything up to the next SECTION_START is ignored.
                    entry = DxfUtils.readDxfEntry(reader);
                    section = (entry != null && entry.code.equals("2")) ? entry.value : "";
                    // Uses |= so that an ENTITIES section, once seen, stays recorded after later
                    // sections end.
                    entitiesFound |= section.equals("ENTITIES");
                    continue;
                }
                if (entry.equals(DxfEntry.SECTION_END)) {
                    section = "";
                    continue;
                }
                if (section.equals("TABLES")) {
                    if (entry.equals(DxfEntry.LAYER_TYPE)) {
                        layer = new DxfLayerEntry();
                        layers.add(layer);
                    } else if (entry.code.equals("0")) {
                        layer = null;
                    } else if (layer != null && entry.code.equals("2")) {
                        layer.name = entry.value;
                    } else if (layer != null && entry.code.equals("62")) {
                        // A non-numeric colour throws NumberFormatException, which is caught below
                        // as status 3. For example, -7 gives visible false and color 7.
                        int color = Integer.parseInt(entry.value);
                        layer.visible = color >= 0;
                        layer.color = Math.abs(color);
                    }
                } else if (section.equals("ENTITIES")) {
                    if (entry.code.equals("0")) {
                        // Any group 0 pair starts the next entity, so a POLYLINE whose header ends
                        // without a group 70 stays counted as other.
                        polylineHeader = false;
                        if (entry.equals(DxfEntry.POINT_TYPE)) {
                            pointCount++;
                        } else if (entry.equals(DxfEntry.LINE_TYPE)) {
                            lineCount++;
                        } else if (entry.equals(DxfEntry.LWPOLYLINE_TYPE)) {
                            polygonCount++;
                        } else if (entry.equals(DxfEntry.POLYLINE_TYPE)) {
                            // Counted as other for now, and moved to polygonCount only if its
                            // flags show bit 8.
                            polylineHeader = true;
                            otherCount++;
                        } else if (!entry.equals(DxfEntry.VERTEX_TYPE) && !entry.value.equals("SEQEND")) {
                            otherCount++;
                        }
                    } else if (polylineHeader && entry.code.equals("70")) {
                        // Only 3D polylines (flag 8) are imported; others stay counted as other.
                        if ((Integer.parseInt(entry.value) & 8) != 0) {
                            // For example, flags 9 give 9 & 8 = 8, so the polyline moves from
                            // other to polygon, while flags 1 leave it as other. Clearing
                            // polylineHeader afterwards stops a second group 70 from moving it
                            // twice.
                            otherCount--;
                            polygonCount++;
                        }
                        polylineHeader = false;
                    }
                }
            }
            reader.close();
        } catch (NumberFormatException e) {
            Log.e("MobileTopographerGIS", "DxfFileReader.parse(): " + e.getMessage());
            try { reader.close(); } catch (Exception ignore) { }
            return 3;
        } catch (Exception e) {
            Log.e("MobileTopographerGIS", "DxfFileReader.parse(): " + e.getMessage());
            try { reader.close(); } catch (Exception ignore) { }
            return 3;
        }
        // Checked before the ENTITIES test, so a file with no pairs at all returns 5 rather than
        // 4.
        if (empty) {
            return 5;
        }
        if (!entitiesFound) {
            return 4;
        }
        return 0;
    }

    /**
     * A 3D POLYLINE counts once, in polygonCount, because its place in otherCount was given back.
     */
    public long getEntityCount() {
        return pointCount + lineCount + polygonCount + otherCount;
    }

    public ArrayList<DxfLayerEntry> getLayers() {
        return layers;
    }
}
