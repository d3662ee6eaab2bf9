package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.velrinex.mobiletopographergis.R;

/**
 * Record model of a survey unit with label, icon, timestamps and notes.
 */
public class SurveyUnit extends Feature {

    /**
     * matches and loadBitmap call equals on label, icon and notes, so these fields must not be set
     * to null.
     */
    public String label = "";
    public String icon = "";
    public long created = 0;
    public long modified = 0;
    public String notes = "";
    /**
     * Counts from DbQueries.getSurveyStatistics: entities, shapes, points, subsurveys and areas
     * with all nested levels, then the same five of this survey alone. Not parcelled.
     */
    public int[] statistics = new int[10];

    public SurveyUnit(long id, String label, String icon, long created, long modified, String notes) {
        this();
        this.id = id;
        this.label = label;
        this.icon = icon;
        this.created = created;
        this.modified = modified;
        this.notes = notes;
    }

    /**
     * A survey-list row with its ten counts, in the order of {@link #statistics}.
     */
    public SurveyUnit(long id, String label, String icon, long created, long modified, String notes,
                      int s0, int s1, int s2, int s3, int s4, int s5, int s6, int s7, int s8, int s9) {
        this(id, label, icon, created, modified, notes);
        this.statistics = new int[]{s0, s1, s2, s3, s4, s5, s6, s7, s8, s9};
    }

    public SurveyUnit(SurveyUnit copy) {
        this(copy.id, copy.label, copy.icon, copy.created, copy.modified, copy.notes);
    }

    /**
     * Constructor
     *
     * @param bitmap will be converted to a file and saved, and then the URI set on the object
     */
    public SurveyUnit(long id, String label, Context context, Bitmap bitmap, long created, long modified, String notes) {
        this(id, label, "", created, modified, notes);
        // The caller's bitmap is recycled here and must not be used afterwards.
        setIconFromBitmap(context, bitmap);
    }

    public SurveyUnit() {
        super();
        // Type 1 marks a survey unit, and matches compares it. The Parcel constructor does not
        // chain here, so there the type comes from the parcel.
        typeId = 1;
    }

    @Override
    public boolean matches(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof SurveyUnit)) {
            return false;
        }

        SurveyUnit r = (SurveyUnit) other;

        // Every field takes part, including id and both timestamps, so copies made with the copy
        // constructor match.
        return ((r.id == id) && (r.typeId == typeId) &&
                (r.label.equals(label)) &&
                (r.icon.equals(icon)) &&
                (r.created == created) &&
                (r.modified == modified) &&
                (r.notes.equals(notes)));
    }

    public String getCreatedText() {
        // created is taken as milliseconds since the epoch and shown day first.
        return DateFormat.format("dd/MM/yyyy HH:mm:ss", created).toString();
    }

    /**
     * Loads the icon bitmap, or draws the placeholder resource when no icon is set
     */
    public Bitmap loadBitmap(Context context) {
        Bitmap bitmap = null;
        // An empty icon means there is no icon file, so the no_photo placeholder is used instead.
        if (!icon.equals("")) {
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeFile returns null when the file cannot be decoded, so the result may be null.
            bitmap = BitmapFactory.decodeFile(icon, op);
        } else {
            final Drawable d = DrawableResources.getDrawable(context, R.drawable.no_photo);
            // A bitmap resource is decoded sampled toward 512 x 512. Other drawables are drawn
            // onto a 512 x 512 canvas. A null drawable leaves the result null.
            if (d instanceof BitmapDrawable) {
                bitmap = BitmapUtils.decodeSampledResource(context.getResources(), R.drawable.no_photo, 512, 512);
            } else if (d != null) {
                bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                d.setBounds(0, 0, 512, 512);
                d.setFilterBitmap(true);
                d.draw(canvas);
            }
        }
        return bitmap;
    }

    public String getModifiedText() {
        return DateFormat.format("dd/MM/yyyy HH:mm:ss", modified).toString();
    }

    public void setIconFromBitmap(Context context, Bitmap bitmap) {
        String uri = "";
        // A null bitmap sets icon to "", which loadBitmap treats as no icon.
        if (bitmap != null) {
            uri = BitmapUtils.saveThumbnail(context, bitmap, 512);
            bitmap.recycle();
        }
        setIcon(uri);
    }

    /**
     * Constructor
     * <p>
     * used for parceling
     *
     */
    public SurveyUnit(Parcel in) {
        // Fields must be read in the same order writeToParcel writes them, after the fields of
        // super.
        super(in);
        label = in.readString();
        icon = in.readString();
        created = in.readLong();
        modified = in.readLong();
        notes = in.readString();
    }

    public static final Parcelable.Creator<SurveyUnit> CREATOR = new Parcelable.Creator<SurveyUnit>() {

        @Override
        public SurveyUnit createFromParcel(Parcel in) {
            return new SurveyUnit(in);
        }

        @Override
        public SurveyUnit[] newArray(int size) {
            return new SurveyUnit[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the Parcel constructor.
        super.writeToParcel(out, flags);
        out.writeString(label);
        out.writeString(icon);
        out.writeLong(created);
        out.writeLong(modified);
        out.writeString(notes);
    }

    /**
     * Getter
     */
    public long getCreated() {
        return created;
    }

    /**
     * Getter
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Getter
     */
    public String getLabel() {
        return label;
    }

    /**
     * Getter
     */
    public long getModified() {
        return modified;
    }

    /**
     * Getter
     */
    public String getNotes() {
        return notes;
    }

    /**
     * Setter
     */
    public void setCreated(long created) {
        this.created = created;
    }

    /**
     * Setter
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Setter
     */
    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setStatistics(int[] statistics) {
        this.statistics = statistics;
    }

    public int getNestedEntityCount() {
        return statistics[0];
    }

    public int getNestedShapeCount() {
        return statistics[1];
    }

    public int getNestedPointCount() {
        return statistics[2];
    }

    public int getNestedSurveyCount() {
        return statistics[3];
    }

    public int getNestedAreaCount() {
        return statistics[4];
    }

    public int getEntityCount() {
        return statistics[5];
    }

    public int getShapeCount() {
        return statistics[6];
    }

    public int getPointCount() {
        return statistics[7];
    }

    public int getSurveyCount() {
        return statistics[8];
    }

    public int getAreaCount() {
        return statistics[9];
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SU id:[").append(id).append("] label:[").append(label).append("] icon:[").append(icon).append("] created:[").append(created).append("] modified:[").append(modified).append("] notes:[").append(notes).append("]");

        return buffer.toString();
    }
}
