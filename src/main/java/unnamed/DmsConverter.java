package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * An angle held both as decimal degrees and as degrees, minutes and seconds. A DMS entry whose
 * minutes or seconds lie outside 0..60, or whose degrees lie outside -180..180, is invalid, and so
 * is a decimal value that is not a number.
 */
public class DmsConverter implements Parcelable {
    public double decimal = 0.0;
    public int degrees = 0;
    public int minutes = 0;
    public double seconds = 0.0;
    public boolean negative = false;
    public boolean invalid = false;

    public DmsConverter() {
    }

    public DmsConverter(double decimal) {
        setDecimal(decimal);
    }

    public DmsConverter(int degrees, int minutes, double seconds) {
        setDms(degrees, minutes, seconds);
    }

    public void setDecimal(double decimal) {
        this.decimal = decimal;
        this.invalid = Double.isNaN(decimal) || Double.isInfinite(decimal);
        if (this.invalid) {
            return;
        }
        this.negative = decimal < 0.0;
        double abs = Math.abs(decimal);
        // Seconds of arc, rounded to 1e-9; for example, 4.1 degrees gives 14760 seconds.
        double total = Math.round(abs * 3.6E12) / 1.0E9;
        this.degrees = (int) Math.floor(total / 3600.0);
        double rest = total - this.degrees * 3600.0;
        this.minutes = (int) Math.floor(rest / 60.0);
        this.seconds = rest - this.minutes * 60.0;
    }

    /** The sign of the degrees applies to the whole angle. */
    public void setDms(int degrees, int minutes, double seconds) {
        this.negative = degrees < 0;
        this.degrees = Math.abs(degrees);
        this.minutes = minutes;
        this.seconds = seconds;
        this.invalid = this.degrees > 180 || minutes < 0 || minutes >= 60 || !(seconds >= 0.0 && seconds < 60.0);
        double abs = this.degrees + minutes / 60.0 + seconds / 3600.0;
        this.decimal = this.negative ? -abs : abs;
    }

    public double getDecimal() {
        return decimal;
    }

    /** Signed whole degrees. */
    public int getDegrees() {
        return negative ? -degrees : degrees;
    }

    public int getMinutes() {
        return minutes;
    }

    public double getSeconds() {
        return seconds;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public String degreesText() {
        return (negative ? "-" : "") + degrees;
    }

    public String minutesText() {
        return String.valueOf(minutes);
    }

    public String secondsText(int digits) {
        return String.format(Locale.US, "%." + digits + "f", seconds);
    }

    /** Decimal degrees with the given number of decimals, e.g. "45.50000000". */
    public String decimalDegrees(int digits) {
        return String.format(Locale.US, "%." + digits + "f", decimal);
    }

    /** Degrees, minutes and seconds, e.g. 45°30'15.123456". */
    public String dmsText(int digits) {
        return degreesText() + "°" + minutesText() + "'" + secondsText(digits) + "\"";
    }

    public String toDmsString(int digits) {
        return dmsText(digits);
    }

    @Override
    public String toString() {
        return dmsText(5);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(decimal);
        dest.writeInt(degrees);
        dest.writeInt(minutes);
        dest.writeDouble(seconds);
        dest.writeByte(negative ? (byte) 1 : (byte) 0);
        dest.writeByte(invalid ? (byte) 1 : (byte) 0);
    }

    public DmsConverter(Parcel in) {
        decimal = in.readDouble();
        degrees = in.readInt();
        minutes = in.readInt();
        seconds = in.readDouble();
        negative = in.readByte() != 0;
        invalid = in.readByte() != 0;
    }

    public static final Parcelable.Creator<DmsConverter> CREATOR = new Parcelable.Creator<DmsConverter>() {
        public DmsConverter createFromParcel(Parcel source) {
            return new DmsConverter(source);
        }

        public DmsConverter[] newArray(int size) {
            return new DmsConverter[size];
        }
    };
}
