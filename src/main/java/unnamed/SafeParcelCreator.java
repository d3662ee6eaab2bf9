/*
 * Rebuilds a NamedVersion from a parcel holding a header-delimited record of tagged fields. Fields
 * are read until the data position reaches the end given by the header: field 1 is the name
 * string, 2 the int version and 3 the long value. Fields that are absent keep their defaults of
 * null, 0 and -1.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class SafeParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int header = ParcelReader.beginHeader(in);
        String name = null;
        int version = 0;
        long when = -1;
        while (in.dataPosition() < header) {
            int fieldHeader = ParcelReader.readFieldHeader(in);
            switch(ParcelReader.getFieldId(fieldHeader)) {
                case 1:
                    name = ParcelReader.readString(in, fieldHeader);
                    break;
                case 2:
                    version = ParcelReader.readInt(in, fieldHeader);
                    break;
                case 3:
                    when = ParcelReader.readLong(in, fieldHeader);
                    break;
                default:
                    // Unknown ids are skipped, so records carrying extra fields still parse.
                    ParcelReader.skipUnknownField(in, fieldHeader);
                    break;
            }
        }
        ParcelReader.finishHeader(in, header);
        return new NamedVersion(name, version, when);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NamedVersion[size];
    }
}
