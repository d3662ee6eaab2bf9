/*
 * Rebuilds a SurveyOptions from a parcel made of a header followed by tagged fields.
 * validateObjectHeader returns the end position, and the loop reads each field header and switches
 * on its id to fill one local. Unknown ids are skipped, so fields may appear in any order, and a
 * missing field keeps its default. After the loop the end position goes to ensureAtEnd, and
 * newArray supplies typed arrays.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class SurveyOptionsCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        SurveyLocation surveyLocation = null;
        // Defaults used when a field id does not appear in the parcel.
        float fieldSpacing = 0.0f;
        int color = 0;
        int zIndex = 0;
        boolean visible = false;
        while(parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch(ParcelReader.getFieldId(header)) {
            case 2:
                fieldSpacing = ParcelReader.readFloat(parcel, header);
                break;
            case 3:
                color = ParcelReader.readInt(parcel, header);
                break;
            case 4:
                zIndex = ParcelReader.readInt(parcel, header);
                break;
            case 5:
                visible = ParcelReader.readBoolean(parcel, header);
                break;
            case 6:
                surveyLocation = (SurveyLocation) ParcelReader.createParcelable(parcel, header, SurveyLocation.CREATOR);
                break;
            default:
                // Skipping lets a parcel that carries extra field ids still be read.
                ParcelReader.skipUnknownField(parcel, header);
                break;
            }
        }

        ParcelReader.ensureAtEnd(parcel, end);
        // The constructor order differs from the field ids: the location, id 6, is passed last.
        return new SurveyOptions(fieldSpacing, color, zIndex, visible, surveyLocation);
    }

    public final Object[] newArray(int size) {
        return new SurveyOptions[size];
    }
}
