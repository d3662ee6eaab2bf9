package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class ReversibleAction implements Parcelable {
    public static final Creator<ReversibleAction> CREATOR = new Creator<ReversibleAction>() {
        /**
         * Method to recreate object
         * @param in Parcel object that the action was written to
         */
        @Override
        public ReversibleAction createFromParcel(Parcel in) {
            return new ReversibleAction(in);
        }

        /**
         * Method to initialize an array of the given size
         * @param size size of the array to be initialized
         */
        @Override
        public ReversibleAction[] newArray(int size) {
            return new ReversibleAction[size];
        }
    };

    public int type = 0;
    public Feature dbRecord = null;
    public Bundle bundle;


    /**
     * Creates an action of the given type for a database record
     */
    public ReversibleAction(int type, Feature dbRecord, Bundle bundle) {
        this.type = type;
        this.dbRecord = dbRecord;
        this.bundle = bundle;
    }

    /**
     * Method to compare that given object with object that called it, if both are equal, returns true else false
     * @param obj object to which object that called this is compared
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ReversibleAction)) return false;

        ReversibleAction action = (ReversibleAction) obj;
        return (!(type != action.type || !dbRecord.equals(action.dbRecord))) && bundle.equals(action.bundle);
    }

    /**
     * Writes the type, the record type code, the record and the bundle.
     *
     * @param dest  Parcel object that the action is written to
     * @param flags for writeToParcel method
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(this.dbRecord.getRecordType());
        switch (this.dbRecord.getRecordType()) {
            case 4:
                dest.writeParcelable(this.dbRecord, 0);
                break;
            case 10:
                dest.writeParcelable(this.dbRecord, 0);
                break;
            case 12:
                dest.writeParcelable(this.dbRecord, 0);
                break;
            case 14:
                dest.writeParcelable(this.dbRecord, 0);
                break;
            case 16:
                dest.writeParcelable(this.dbRecord, 0);
                break;
            case 18:
                dest.writeParcelable(this.dbRecord, 0);
                break;
            case 20:
                dest.writeParcelable(this.dbRecord, 0);
                break;
            case 1:
                dest.writeParcelable(this.dbRecord, 0);
                break;
            case 2:
                dest.writeParcelable(this.dbRecord, 0);
                break;
            case 3:
                dest.writeParcelable(this.dbRecord, 0);
                break;
        }
        dest.writeBundle(bundle);

    }

    /**
     * Reads the action back; the record type code selects the record's class loader.
     *
     * @param in Parcel object that the action was written to
     */
    public ReversibleAction(Parcel in) {
        type = in.readInt();
        switch (in.readInt()) {
            case 4:
                this.dbRecord = in.readParcelable(Point2.class.getClassLoader());
                break;
            case 10:
                this.dbRecord = in.readParcelable(ArItem.class.getClassLoader());
                break;
            case 12:
                this.dbRecord = in.readParcelable(Reading.class.getClassLoader());
                break;
            case 14:
                this.dbRecord = in.readParcelable(ReferencePoint.class.getClassLoader());
                break;
            case 16:
                this.dbRecord = in.readParcelable(Face.class.getClassLoader());
                break;
            case 18:
                this.dbRecord = in.readParcelable(Contour.class.getClassLoader());
                break;
            case 20:
                this.dbRecord =  in.readParcelable(LocationPoint.class.getClassLoader());
                break;
            case 1:
                this.dbRecord = in.readParcelable(SurveyUnit.class.getClassLoader());
                break;
            case 2:
                this.dbRecord =  in.readParcelable(Entity.class.getClassLoader());
                break;
            case 3:
                this.dbRecord = in.readParcelable(Shape.class.getClassLoader());
                break;
        }
        bundle = in.readBundle();
    }

    /**
     * Method to return bundle object
     */
    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Method to return database record object
     */
    public Feature getDbRecord() {
        return dbRecord;
    }

    /**
     * Method to return the bitmask of special contents, always 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Method to return type
     */
    public int getType() {
        return type;
    }

    /**
     * Method to return reversible action in the form of string
     */
    @Override
    public String toString() {
        return "reversibleAction{" +
                "type=" + type +
                ", dbRecord=" + dbRecord +
                ", bundle=" + bundle +
                '}';
    }
}
