/*
 * Feature subclass for a stored route with type id 21. It holds a label, an icon file path,
 * created and modified times, notes, and codes for the marker, marker colour and line colour. It
 * travels as a Parcelable, writing these fields after Feature's own in a fixed order that
 * Route(Parcel) reads back. loadPhoto turns the icon path into a bitmap and falls back to a
 * default drawable. setIconFromBitmap saves a bitmap as a thumbnail file and keeps its path. The
 * summary field is runtime-only: it is not parcelled, copied or compared.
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

import com.velrinex.mobiletopographergis.R;

public class Route extends Feature
{
    /**
     * The strings default to empty rather than null, which loadPhoto's and matches' equals calls
     * depend on.
     */
    public String label = "";
    public String icon = "";
    public long created = 0;
    public long modified = 0;
    public String notes = "";
    public int marker = -1;
    public int markerColor = -1;
    public int lineColor = -1;
    /**
     * The statistics the routes list shows, set by the data manager after loading. Not parcelled.
     */
    public RouteSummary summary = null;

    public Route() {
        // The field-based constructors chain here through this(), so they also get type id 21;
        // Route(Parcel) does not pass through here.
        typeId = 21;
    }

    @Override
    public boolean matches(Object obj){
        if(obj==null) {
            return false;
        }
        if(!(obj instanceof Route)) {
            return false;
        }
        boolean equal = false;
        Route testObj = (Route)obj;
        if (testObj.id == this.id
        &&  testObj.typeId == this.typeId
        &&  testObj.label.equals(this.label)
        &&  testObj.icon.equals(this.icon)
        &&  testObj.created == this.created
        &&  testObj.modified == this.modified
        &&  testObj.notes.equals(this.notes)
        &&  testObj.marker == this.marker
        &&  testObj.markerColor == this.markerColor
        &&  testObj.lineColor == this.lineColor) equal = true;

        return equal;
    }

    public Bitmap loadPhoto(Context context)
    {
        Bitmap b = null;
        // A non-empty icon is treated as a file path and decoded at 32-bit ARGB colour; decodeFile
        // yields null when the file can't be decoded, and that null is returned.
        if(!icon.equals(""))
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            b = BitmapFactory.decodeFile(icon, options);
        }
        else
        {
            Drawable defaultPhoto = DrawableResources.getDrawable(context, R.drawable.no_photo);
            // With no icon, the no_photo drawable is used. A bitmap drawable is decoded from the
            // resource, sampled to 512 by 512. Any other drawable is drawn into a new 512 by 512
            // canvas. A missing drawable leaves the result null.
            if (defaultPhoto instanceof BitmapDrawable)
            {
                b = BitmapUtils.decodeSampledResource(context.getResources(), R.drawable.no_photo, 512, 512);
            }

            else if (defaultPhoto != null) {

                b = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);

                defaultPhoto.setBounds(0, 0, 512, 512);

                defaultPhoto.setFilterBitmap(true);
                defaultPhoto.draw(canvas);
            }
        }
        return b;
    }

    public void setIconFromBitmap(Context context, Bitmap bitmap)
    {
        String iconPath = "";
        // A null bitmap clears the icon to an empty string. Otherwise the bitmap is saved as a
        // 512-pixel thumbnail and then recycled, so the caller must not use it afterwards.
        if (bitmap != null)
        {
            iconPath = BitmapUtils.saveThumbnail(context, bitmap, 512);
            bitmap.recycle();
        }
        setIcon(iconPath);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order after Feature's fields must match Route(Parcel) exactly; summary is not
        // written, so a parcelled route arrives with summary null.
        super.writeToParcel(dest, flags);
        dest.writeString(label);
        dest.writeString(icon);
        dest.writeLong(created);
        dest.writeLong(modified);
        dest.writeString(notes);
        dest.writeInt(marker);
        dest.writeInt(markerColor);
        dest.writeInt(lineColor);
    }

    public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>()
    {
        @Override
        public Route createFromParcel(Parcel in)
        {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size)
        {
            return new Route[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }


    public Route(Route site)
    {
        // Copies every parcelled field except summary, which stays null in the copy.
        this(site.id, site.label, site.icon, site.created, site.modified,site.notes,site.marker,site.markerColor,site.lineColor);
    }

    public Route(long id, String label, String icon, long created, long modified, String notes, int marker, int markerColor, int lineColor)
    {
        this();
        this.id = id;
        this.label = label;
        this.icon = icon;
        this.created = created;
        this.modified = modified;
        this.notes = notes;
        this.marker = marker;
        this.markerColor = markerColor;
        this.lineColor = lineColor;
    }

    public Route(long id, String label, Context context, Bitmap icon, long created, long modified, String notes, int marker, int markerColor, int lineColor)
    {
        // Starts with an empty icon path, then replaces it with the saved thumbnail's path; a
        // non-null bitmap passed in is recycled.
        this(id, label, "", created, modified, notes, marker,markerColor,lineColor);
        setIconFromBitmap(context, icon);

    }

    public Route(Parcel in)
    {
        // Reads in the same order that writeToParcel writes: label, icon, created, modified,
        // notes, marker, marker colour, line colour.
        super(in);
        label = in.readString();
        icon = in.readString();
        created = in.readLong();
        modified = in.readLong();
        notes = in.readString();
        marker = in.readInt();;
        markerColor = in.readInt();
        lineColor = in.readInt();
    }



    public long getCreated() { return created; }


    public String getIcon()
    {
        return icon;
    }


    public String getLabel() { return label; }


    public int getMarker(){
        return marker;
    }
    public int getMarkerColor()
    {
        return markerColor;
    }


    public int getLineColor()
    {
        return lineColor;
    }


    public long getModified() { return modified; }

    public String getNotes() { return notes;}

    public RouteSummary getSummary() {
        return summary;
    }

    public void setSummary(RouteSummary summary) {
        this.summary = summary;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }


    public String toString()
    {
        // Debug text that lists every field except summary.
        return "RO id:[" + id + "] label:[" + label + "] icon:[" + icon +
                "] created:[" + created + "] modified:[" + modified + "] notes:[" + notes +
                "] marker:[" + marker + "] markercolor:[" + markerColor +  "] linecolor:[" + lineColor  + "]";
    }

}
