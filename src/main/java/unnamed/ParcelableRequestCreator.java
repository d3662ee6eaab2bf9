/*
 * Rebuilds a ParcelableRequest from a parcel written as a length-delimited run of tagged fields.
 * validateHeader yields the end position, each field header is read and dispatched on its id, and
 * ensureAtEnd checks that reading stopped exactly at that end.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {

        int end = ParcelFieldReader.validateHeader(parcel);
        ParcelableDetails details = null;
        int[] firstValues = null;
        int[] secondValues = null;
        boolean firstFlag = false;
        boolean secondFlag = false;
        int intValue = 0;

        // Fields may arrive in any order. Ids other than 1 to 6 are skipped, so a parcel with
        // extra fields still parses. A missing field keeps its default of null, false or 0, and a
        // repeated id overwrites the earlier value.
        while (parcel.dataPosition() < end) {
            int header = ParcelFieldReader.readHeader(parcel);
            switch (ParcelFieldReader.fieldId(header)) {
                case 1:
                    details = (ParcelableDetails) ParcelFieldReader.createParcelable(parcel, header, ParcelableDetails.CREATOR);
                    break;
                case 2:
                    firstFlag = ParcelFieldReader.readBoolean(parcel, header);
                    break;
                case 3:
                    secondFlag = ParcelFieldReader.readBoolean(parcel, header);
                    break;
                case 4:
                    firstValues = ParcelFieldReader.createIntArray(parcel, header);
                    break;
                case 5:
                    intValue = ParcelFieldReader.readInt(parcel, header);
                    break;
                case 6:
                    secondValues = ParcelFieldReader.createIntArray(parcel, header);
                    break;
                default:
                    ParcelFieldReader.skipField(parcel, header);
                    break;
            }
        }
        ParcelFieldReader.ensureAtEnd(parcel, end);

        // Constructor arguments follow field ids 1 to 6 in order.
        return new ParcelableRequest(details, firstFlag, secondFlag, firstValues, intValue, secondValues);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ParcelableRequest[i];
    }
}
