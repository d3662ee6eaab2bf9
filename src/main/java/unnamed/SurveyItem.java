/*
 * Links a parent and a child SurveyUnit under an id, leaving storage and parceling of all three to
 * AbstractEntity, so the Parcel constructor and writeToParcel add no fields of their own.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sur_hie row: a subsurvey (child) of a survey (parent).
 */
public class SurveyItem extends AbstractEntity {

    public SurveyItem() {
    }

    public SurveyItem(long id, SurveyUnit parent, SurveyUnit child) {
        super(id, parent, child);
    }

    public SurveyItem(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<SurveyItem> CREATOR = new Parcelable.Creator<SurveyItem>() {
        @Override
        public SurveyItem createFromParcel(Parcel in) {
            return new SurveyItem(in);
        }

        @Override
        public SurveyItem[] newArray(int size) {
            return new SurveyItem[size];
        }
    };

    @Override
    public String toString() {
        // A missing parent or child prints as null instead of throwing, e.g. id:[3] parent:[7]
        // child:[null].
        return "id:[" + id + "] parent:[" + (parentFeature != null ? parentFeature.getId() : null)
                + "] child:[" + (childFeature != null ? childFeature.getId() : null) + "]";
    }
}
