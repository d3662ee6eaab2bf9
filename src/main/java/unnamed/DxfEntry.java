/*
 * Models one DXF group as a code string and a value string plus a length counter, and predefines
 * the marker pairs for sections, tables, layers and entity types so parsed input can be matched
 * with equals. Instances pass between Android components through a Parcel, which writes and reads
 * code, value and length in the same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents one tag / value pair
 *
 */
public class DxfEntry implements Parcelable {

    /**
     * Both default to empty strings so a no-argument instance can be compared at once; equals
     * calls code.equals and value.equals on this object, so neither may be null here.
     */
    public String code = "";
    public String value = "";
    /**
     * Neither field constructor sets this and equals ignores it; only toString and the Parcel
     * methods use it.
     */
    public long length = 0;


    public DxfEntry () {
    }



    public DxfEntry (String code, String value) {
        this.code = code;
        this.value= value;
    }

    public String toString () {
        return "DXFEntry{" +
                "code='" + code + '\'' +
                ", value='" + value + '\'' +
                ", length=" + length +
                '}';
    }

    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof DxfEntry)) return false;

        final DxfEntry other = (DxfEntry) o;

        // Matches on code and value only, so an entry read with any length still equals a
        // constant: ("0", "EOF") equals EOF_MARKER.
        return (
                this.code.equals(other.code) &&
                this.value.equals(other.value)
        );
    }

    // ------------------------------------------------------------------------
    // DXF fixed (and often used) entries
    // ------------------------------------------------------------------------
    public static final DxfEntry EOF_MARKER         = new DxfEntry("0", "EOF");
    /**
     * Most markers share code "0" and differ only in value, as SECTION and ENDSEC do, so a match
     * needs both fields; the code "2" entries carry a section or table name.
     */
    public static final DxfEntry SECTION_START      = new DxfEntry("0", "SECTION");
    public static final DxfEntry SECTION_END        = new DxfEntry("0", "ENDSEC");
    public static final DxfEntry TABLES_SECTION     = new DxfEntry("2", "TABLES");
    public static final DxfEntry ENTITIES_SECTION   = new DxfEntry("2", "ENTITIES");
    public static final DxfEntry TABLE_START        = new DxfEntry("0", "TABLE");
    public static final DxfEntry TABLE_END          = new DxfEntry("0", "ENDTAB");
    public static final DxfEntry LAYER_NAME_TAG 	= new DxfEntry("2", "LAYER");
    public static final DxfEntry LAYER_TYPE 		= new DxfEntry("0", "LAYER");
    public static final DxfEntry POINT_TYPE 		= new DxfEntry("0", "POINT");
    public static final DxfEntry LINE_TYPE 		    = new DxfEntry("0", "LINE");
    public static final DxfEntry LWPOLYLINE_TYPE 	= new DxfEntry("0", "LWPOLYLINE");
    public static final DxfEntry POLYLINE_TYPE 		= new DxfEntry("0", "POLYLINE");
    public static final DxfEntry VERTEX_TYPE 		= new DxfEntry("0", "VERTEX");



    // ------------------------------------------------------------------------
    // Parcelable interface
    // ------------------------------------------------------------------------
    public static final Parcelable.Creator<DxfEntry> CREATOR = new Parcelable.Creator() {
        public DxfEntry createFromParcel(Parcel in) {
            return new DxfEntry(in);
        }
        public DxfEntry[] newArray(int size) {
            return new DxfEntry[size];
        }
    };


    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor reads fields back in this exact order: code, value, then length.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.code);
        dest.writeString(this.value);
        dest.writeLong(this.length);
    }

    public DxfEntry (Parcel in) {
        this.code = in.readString();
        this.value = in.readString();
        this.length = in.readLong();
    }


}
