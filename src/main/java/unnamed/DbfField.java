/*
 * Describes one column of a dBase table through its name, type byte, length and decimal count. It
 * can be copied, cloned and sent through a Parcel. The four-argument constructor and setAll pass
 * the values through normalize so they fit the type's limits. The copy constructor, the Parcel
 * constructor and setName store values exactly as given.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class DbfField implements Cloneable, Parcelable {

    public String name = "";
    public byte type = 0;
    public int length = 0;
    public int decimals = 0;

    /**
     * Copies the four fields without calling normalize, so a copy matches its source even when the
     * source was never normalized.
     */
    public DbfField(DbfField field) {
        this.name = field.name;
        this.type = field.type;
        this.length = field.length;
        this.decimals = field.decimals;
    }

    public DbfField(String name, byte type, int length, int decimals) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.decimals = decimals;
        this.normalize();
    }

    /**
     * Cuts the name to 11 characters: "TEMPERATURE_C" becomes "TEMPERATURE". Each type then gets
     * its own length and decimals rules.
     */
    public final void normalize() {
        if (this.name.length() > 11)
            this.name = this.name.substring(0, 11);
        switch (this.type) {
            case 'L':
                // A logical field is always one character wide, whatever length was requested.
                this.length = 1;
                this.decimals = 0;
                break;
            case 'N':
                // Decimals are capped at two below the length, leaving room for the digits and the
                // separator. Length 8 with decimals 10 becomes 6; any length below 3 forces 0.
                if (this.length < 3)
                    decimals = 0;
                else
                    this.decimals = Math.min(this.decimals, this.length - 2);
                break;
            case 'C':
                // Math.min only ever lowers the length. Length 10 stays 10, and 300 becomes 254.
                this.length = Math.min(254, this.length);
                this.decimals = 0;
                break;
            // Any unknown type becomes C with decimals 0. The length is kept as given, without the
            // 254 maximum that case C applies.
            default:
                this.type = 'C';
                this.decimals = 0;
                break;
        }
    }

    /**
     * super.clone() runs only for its exception check; its result is discarded. The returned copy
     * comes from the copy constructor. The class implements Cloneable, so the catch is not reached
     * and null is not returned in practice.
     */
    @Override
    public Object clone() {
        Object obj = null;
        try {
            super.clone();
            obj = new DbfField(this);
        } catch (CloneNotSupportedException e) {
            ;
        }
        return obj;
    }

    /**
     * Unlike the individual setters, this normalizes, so setAll("x", (byte) 'L', 5, 2) stores
     * length 1 and decimals 0.
     */
    public void setAll(String name, byte type, int length, int decimals) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.decimals = decimals;
        normalize();
    }


    /**
     * The creator
     */
    public static final Parcelable.Creator<DbfField> CREATOR = new Parcelable.Creator<DbfField>() {
        public DbfField createFromParcel(Parcel in) {
            return new DbfField(in);
        }

        public DbfField[] newArray(int size) {
            return new DbfField[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: name, type, length, decimals. It does not
     * normalize.
     */
    public DbfField(Parcel in) {
        name = in.readString();
        type = in.readByte();
        length = in.readInt();
        decimals = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte(type);
        dest.writeInt(length);
        dest.writeInt(decimals);
    }

    /**
     * @return the decimals
     */
    public int getDecimals() {
        return decimals;
    }

    /**
     * @return the length
     */
    public int getLength() {
        return length;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the type
     */
    public byte getType() {
        return type;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // No normalize call, so a name longer than 11 characters stays until normalize or setAll
        // runs.
        this.name = name;
    }

    @Override
    public String toString() {
        return "DbfField{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", length=" + length +
                ", decimals=" + decimals +
                '}';
    }
}
