/*
 * ArItem is a parcelable area record holding a label, notes, an icon file path, two preference
 * ints and a statistics array. Every constructor but the Parcel one chains to the no-argument
 * constructor, so each of them sets typeId to 10. The bitmap constructor saves a thumbnail and
 * stores its path as the icon, and loadIconBitmap later reads that path back or falls back to a
 * placeholder. Parcel writing and reading use the same field order, after the superclass fields.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;

import java.util.Locale;

public class ArItem extends Feature {

  public String label = "";
  public String notes = "";
  public String icon = "";
  public int prefMonth = -1;
  // prefStep holds tenths (1.5 is stored as 15)
  public int prefStep = -1;
  /**
   * Counts from DbQueries.getAreaStatistics: measpoints, refpoints, faces, contours, lowest and
   * highest contour height in tenths (Integer.MIN_VALUE without contours) and linepoints. Not
   * parcelled.
   */
  public int[] statistics = {0, 0, 0, 0, Integer.MIN_VALUE, Integer.MIN_VALUE, 0};

  @Override
  public boolean matches(Object object) {
    if (object == null) return false;

    if (!(object instanceof ArItem)) return false;

    ArItem other = (ArItem) object;

    return other.id == id &&
        other.typeId == typeId &&
        other.label.equals(label) &&
        other.notes.equals(notes) &&
        other.icon.equals(icon) &&
        other.prefMonth == prefMonth &&
        other.prefStep == prefStep;
  }

  /**
   * With a non-empty path the file is decoded at full size, and decodeFile yields null if it
   * cannot be read. An empty path loads the no_photo placeholder instead: a BitmapDrawable is
   * decoded with sampling toward 512 pixels, and any other non-null drawable is drawn onto a new
   * 512×512 canvas.
   */
  public Bitmap loadIconBitmap(Context context) {
    Bitmap bitmap = null;

    if (!icon.equals("")) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      bitmap = BitmapFactory.decodeFile(icon, options);
    } else {
      Drawable drawable = DrawableResources.getDrawable(context, R.drawable.no_photo);
      if (drawable instanceof BitmapDrawable) {
        bitmap = BitmapUtils.decodeSampledResource(context.getResources(), R.drawable.no_photo, 512, 512);
      } else if (drawable != null) {
        int sizeBounds = 512;
        int w = sizeBounds;
        int h = sizeBounds;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, sizeBounds, sizeBounds);
        drawable.setFilterBitmap(true);
        drawable.draw(canvas);
      }
    }

    return bitmap;
  }

  public String getMonthName() {
    // prefMonth is the 1-based unit code (1 m, 2 ft, 3 US ft) of the 0-based monArray; the
    // default -1 is no code and would throw.
    return MyApplication.getAppContext().getResources().getStringArray(R.array.monArray)[prefMonth - 1];
  }

  /**
   * The passed bitmap is recycled after saving, so the caller must not draw it again. A null
   * bitmap stores an empty icon path, which makes loadIconBitmap fall back to the placeholder.
   */
  public void saveIconFromBitmap(Context context, Bitmap bitmap) {
    String filePath = "";
    if (bitmap != null) {
      filePath = BitmapUtils.saveThumbnail(context, bitmap, 512);
      bitmap.recycle();
    }
    setIcon(filePath);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The superclass must be written first because the Parcel constructor calls super(in) before
    // reading the five own fields, and both orders must stay identical.
    super.writeToParcel(dest, flags);
    dest.writeString(label);
    dest.writeString(notes);
    dest.writeString(icon);
    dest.writeInt(prefMonth);
    dest.writeInt(prefStep);
  }

  public ArItem() {
    typeId = 10;
  }

  public ArItem(ArItem other) {
    // Only the six stored fields are copied; the copy keeps the default statistics array, not the
    // counts of other.
    this(other.id, other.label, other.notes, other.icon, other.prefMonth, other.prefStep);
  }

  public ArItem(long id, String label, String notes, String icon, int prefMonth, int prefStep) {
    this();
    this.id = id;
    this.label = label;
    this.notes = notes;
    this.icon = icon;
    this.prefMonth = prefMonth;
    this.prefStep = prefStep;
  }

  /**
   * An area-list row with its counts: readings, reference points, faces, contours, the lowest and
   * highest contour heights and the contour line points, in the order of {@link #statistics}.
   */
  public ArItem(long id, String label, String notes, String icon, int prefMonth, int prefStep, int measPoints,
                int refPoints, int faces, int contours, double minHeight, double maxHeight, int linePoints) {
    this(id, label, notes, icon, prefMonth, prefStep);
    // Heights are stored in tenths and rounded, so 123.45 becomes 1234.5 and then 1235, which
    // getMinContourHeight reads back as 123.5. NaN becomes the Integer.MIN_VALUE marker.
    this.statistics = new int[]{measPoints, refPoints, faces, contours,
      Double.isNaN(minHeight) ? Integer.MIN_VALUE : (int) Math.round(minHeight * 10),
      Double.isNaN(maxHeight) ? Integer.MIN_VALUE : (int) Math.round(maxHeight * 10), linePoints};
  }

  public ArItem(long id, String label, String notes, Context context, Bitmap bitmap, int prefMonth, int prefStep) {
    // The icon starts empty, and saveIconFromBitmap then replaces it with the saved thumbnail
    // path, or leaves it empty when the bitmap is null.
    this(id, label, notes, "", prefMonth, prefStep);

    saveIconFromBitmap(context, bitmap);
  }

  public ArItem(Parcel in) {
    super(in);
    label = in.readString();
    notes = in.readString();
    icon = in.readString();
    prefMonth = in.readInt();
    prefStep = in.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getIcon() {
    return icon;
  }

  public String getLabel() {
    return label;
  }

  public String getNotes() {
    return notes;
  }

  public int getPrefMonth() {
    return prefMonth;
  }

  public int getPrefStep() {
    return prefStep;
  }

  public static final Parcelable.Creator<ArItem> CREATOR = new Parcelable.Creator<ArItem>() {
    @Override
    public ArItem createFromParcel(Parcel in) {
      return new ArItem(in);
    }

    @Override
    public ArItem[] newArray(int size) {
      return new ArItem[size];
    }
  };

  public String formatPrefStep() {
    double doubleStep = prefStep;
    // The step is shown whole when its tenths divide evenly by ten: 20 becomes 2.0 and prints as
    // "2", while 15 becomes 1.5 and prints as "1.5". Locale.US keeps a dot as the decimal
    // separator whatever the device locale is.
    boolean evenly = (doubleStep / 10d) % 1 == 0;
    String text;

    Locale locale = Locale.US;

    if (evenly) {
      text = String.format(locale, "%.0f", prefStep/10d);
    } else {
      text = String.format(locale, "%.1f", prefStep/10d);
    }

    return text;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  /**
   * The array is stored without copying, and the getters read indexes 0 to 6, so any array given
   * here needs at least seven entries.
   */
  public void setStatistics(int[] statistics) {
    this.statistics = statistics;
  }

  public int getMeasPointCount() {
    return statistics[0];
  }

  public int getRefPointCount() {
    return statistics[1];
  }

  public int getFaceCount() {
    return statistics[2];
  }

  public int getContourCount() {
    return statistics[3];
  }

  /**
   * The lowest contour height, NaN without contours.
   */
  public double getMinContourHeight() {
    return statistics[4] == Integer.MIN_VALUE ? Double.NaN : statistics[4] / 10d;
  }

  public double getMaxContourHeight() {
    return statistics[5] == Integer.MIN_VALUE ? Double.NaN : statistics[5] / 10d;
  }

  public int getLinePointCount() {
    return statistics[6];
  }

  @Override
  public String toString() {
    return "AR id:[" + id + "] label:[" + label + "] " +
      "notes:[" + notes + "] icon:[" + icon + "] " +
      "prefmon:[" + prefMonth + "] prefstep:[" + prefStep + "]";
  }
}
