/*
 * Rebuilds PolygonOptions from a Parcel. It reads tagged fields until the end offset obtained from
 * ParcelReader.readObjectEnd, dispatches on each field id and skips unknown ids. It then passes
 * the end offset back to ParcelReader for a final check and hands every value to the
 * PolygonOptions constructor. Fields absent from the parcel keep their defaults: zero, false, null
 * for points and pattern, and an empty list for holes.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public final class PolygonOptionsCreator implements Parcelable.Creator {


    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The returned value is the parcel position where this object ends, and it bounds the loop
        // below.
        int validateObjectHeader = ParcelReader.readObjectEnd(parcel);
        // holes starts as an empty list because readList fills a list that already exists. The
        // other two lists are created by readTypedList and stay null when their fields are absent.
        ArrayList holes = new ArrayList();
        ArrayList points = null;
        ArrayList pattern = null;
        float strokeWidth = 0.0F;
        int strokeColor = 0;
        int fillColor = 0;
        float zIndex = 0.0F;
        boolean visible = false;
        boolean geodesic = false;
        boolean clickable = false;
        int jointType = 0;

        while (parcel.dataPosition() < validateObjectHeader) {
            int fieldHeader = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(fieldHeader)) {
                case 2:
                    points = ParcelReader.readTypedList(parcel, fieldHeader, LatLng.CREATOR);
                    break;
                case 3:
                    ParcelReader.readList(parcel, fieldHeader, holes, PolygonOptionsCreator.class.getClassLoader());
                    break;
                case 4:
                    strokeWidth = ParcelReader.readFloat(parcel, fieldHeader);
                    break;
                case 5:
                    strokeColor = ParcelReader.readInt(parcel, fieldHeader);
                    break;
                case 6:
                    fillColor = ParcelReader.readInt(parcel, fieldHeader);
                    break;
                case 7:
                    zIndex = ParcelReader.readFloat(parcel, fieldHeader);
                    break;
                case 8:
                    visible = ParcelReader.readBoolean(parcel, fieldHeader);
                    break;
                case 9:
                    geodesic = ParcelReader.readBoolean(parcel, fieldHeader);
                    break;
                case 10:
                    clickable = ParcelReader.readBoolean(parcel, fieldHeader);
                    break;
                case 11:
                    jointType = ParcelReader.readInt(parcel, fieldHeader);
                    break;
                case 12:
                    pattern = ParcelReader.readTypedList(parcel, fieldHeader, PatternItem.CREATOR);
                    break;
                // Unknown field ids are skipped rather than rejected, so parcels carrying extra
                // fields still parse.
                default:
                    ParcelReader.skipField(parcel, fieldHeader);
                    break;
            }
        }

        ParcelReader.validateObjectEnd(parcel, validateObjectHeader);

        return new PolygonOptions(
                points,
                holes,
                strokeWidth,
                strokeColor,
                fillColor,
                zIndex,
                visible,
                geodesic,
                clickable,
                jointType,
                pattern);
    }

    /**
     * Supplies a typed PolygonOptions array for the Parcelable array protocol.
     */
    @Override
    public final Object[] newArray(int size) {
        return new PolygonOptions[size];
    }
}
