/*
 * Parcelable creator that rebuilds a ParcelableDetails from a field-tagged parcel. It reads
 * headers until the object's end offset, mapping field 1 to type, 2 to visible, 3 to clickable, 4
 * to the stroke colour and 5 to the fill colour.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class SettingsCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        boolean visible = false;
        boolean clickable = false;

        int strokeColor = 0;
        int fillColor = 0;

        // validateObjectHeader yields the offset where this object's fields end, which bounds the
        // loop below.
        int end = ParcelReader.validateObjectHeader(parcel);
        int type = 0;
        while (parcel.dataPosition() < end)
        {
            int p = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(p))
            {
                case 1:
                    type = ParcelReader.readInt(parcel, p);
                    break;
                case 2:
                    visible = ParcelReader.readBoolean(parcel, p);
                    break;
                case 3:
                    clickable = ParcelReader.readBoolean(parcel, p);
                    break;
                case 4:
                    strokeColor = ParcelReader.readInt(parcel, p);
                    break;
                case 5:
                    fillColor = ParcelReader.readInt(parcel, p);
                    break;
                default:
                    // Unrecognised ids are skipped rather than rejected, so extra fields are
                    // passed over.
                    ParcelReader.skipUnknownField(parcel, p);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // Fields absent from the parcel keep 0 or false.
        return new ParcelableDetails(type, visible, clickable, strokeColor, fillColor);
    }

    @Override
    public final Object[] newArray(int size) { return new ParcelableDetails[size]; }

}
