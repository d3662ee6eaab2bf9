/*
 * DialogAction subclass built with super(5, true) that carries a survey area and four lists:
 * measurement readings, reference points, faces and contours. Setters and the field constructor
 * replace null lists with empty ones. Reading from a Parcel can still leave a list null, which is
 * why the count and height helpers check for null. copy() gives a new area and new lists that hold
 * the same elements. writeToParcel and SurveyPlan(Parcel) must keep the same field order, and
 * getMarkerIcon renders the marker code and colour into a map icon.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

/**
 * An area with its measurement points, reference points, faces and contours, and the marker and colours used to
 * draw it on the map.
 */

public class SurveyPlan extends DialogAction
{
    /**
     * Stays null until setArea or a constructor supplies one; copy() and toString handle the null
     * case.
     */
    public ArItem area = null;
    /**
     * The lists are raw ArrayLists that the typed getters cast to Reading, ReferencePoint, Face
     * and Contour2, so an element of the wrong type fails only when it is used.
     */
    public ArrayList measPoints = new ArrayList();
    public ArrayList refPoints = new ArrayList();
    public ArrayList faces = new ArrayList();
    public ArrayList contours = new ArrayList();
    /**
     * The marker code picks the drawable in getMarkerDrawableId; the default -1 falls through to
     * the default marker.
     */
    public int marker = -1;
    public int markerColor = -1;
    public int lineColor = -1;

    public SurveyPlan()
    {
        super(5, true);
    }

    @Override
    public int describeContents()
    {
        return 0;

    }

    /**
     * Returns the live list, so a caller's changes alter this plan; copyRefPoints returns a
     * separate list of the same elements.
     */
    public ArrayList<ReferencePoint> getRefPoints() {
        return refPoints;
    }

    public ArrayList copyRefPoints() {
        return new ArrayList(refPoints);
    }

    public void setArea(ArItem area){
        this.area = area;}


    /**
     * A null argument is replaced by a new empty list; a non-null list is kept by reference, not
     * copied.
     */
    public void setContours(ArrayList contours)
    {
        if (contours==null){
            this.contours = new ArrayList();
        } else {
            this.contours = contours;
        }
    }

    public void setFaces(ArrayList faces)
    {
        if (faces==null){
            this.faces = new ArrayList();
        } else {
            this.faces = faces;
        }
    }

    public void setLineColor(int lineColor)
    {
        this.lineColor = lineColor;
    }
    public void setMarker(int marker){
        this.marker = marker;}
    public void setMarkerColor(int markerColor)
    {
        this.markerColor = markerColor;
    }

    public void setMeasPoints(ArrayList measPoints)
    {
        if (measPoints==null){
            this.measPoints = new ArrayList();
        } else {
            this.measPoints = measPoints;
        }
    }

    public void setRefPoints(ArrayList refPoints)
    {
        if (refPoints==null){
            this.refPoints = new ArrayList();
        } else {
            this.refPoints = refPoints;
        }
    }

    /**
     * False for null or empty reference points.
     */
    public boolean hasRefPoints(){
        if (refPoints == null || refPoints.size() == 0){
            return false;
        } else {
            return true;
        }}

    public ArItem getArea()
    {
        return area;
    }

    public ArrayList<Contour2> getContours()
    {
        return contours;
    }

    public ArrayList copyContours() {return new ArrayList(contours);}

    public ArrayList<Face> getFaces()
    {
        return faces;
    }

    public ArrayList copyFaces(){return new ArrayList(faces);}

    public int getLineColor()
    {
        return lineColor;
    }

    public int getMarker(){
        return marker;
    }
    public int getMarkerDrawableId()
    {
        int result;
        // Codes 1 to 8 map to their own drawables; any other value, including the default -1 or 0,
        // uses marker9b. For example, marker 3 gives marker3b.
        switch (marker){
            case 1 : result = R.drawable.marker1;
                break;
            case 2 : result = R.drawable.marker2;
                break;
            case 3 : result = R.drawable.marker3b;
                break;
            case 4 : result = R.drawable.marker4b;
                break;
            case 5 : result = R.drawable.marker5b;
                break;
            case 6 : result = R.drawable.marker6b;
                break;
            case 7 : result = R.drawable.marker7b;
                break;
            case 8 : result = R.drawable.marker8b;
                break;
            default: result = R.drawable.marker9b;
                break;
        }
        return result;
    }

    /** Draws the marker drawable, tinted with the marker colour, into a square map icon. */
    public BitmapDescriptor getMarkerIcon(Resources resources)
    {
        // The icon's side in pixels comes from the maprefmarkersize dimension, and the bitmap is
        // square at that size.
        int size = resources.getDimensionPixelSize(R.dimen.maprefmarkersize);
        VectorDrawableCompat drawable = VectorDrawableCompat.create(resources, getMarkerDrawableId(), null);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        // The tint is the raw markerColor int; the default -1 is 0xFFFFFFFF, opaque white.
        drawable.setTint(getMarkerColor());
        drawable.draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public int getMarkerColor()
    {
        return markerColor;
    }

    public ArrayList<Reading> getMeasPoints()
    {
        return measPoints;
    }

    public ArrayList copyMeasPoints(){return new ArrayList(measPoints);}

    public SurveyPlan copy()
    {
        // The area goes through ArItem's copy constructor when present. The four lists are new
        // ArrayLists that share the original elements. The marker code, the colours and show are
        // copied as values.
        return new SurveyPlan( (area == null) ? null : (new ArItem(area)),
                copyMeasPoints(),
                copyRefPoints(),
                copyFaces(),
                copyContours(),
                marker,
                markerColor,
                lineColor,
                show);
    }

    public SurveyPlan(ArItem area,
                 ArrayList measPoints,
                 ArrayList refPoints,
                 ArrayList faces,
                 ArrayList contours,
                 int marker,
                 int markerColor,
                 int lineColor,
                 boolean show)
    {
        this();
        this.area = area;
        // Null lists keep the empty lists from the field initialisers; non-null lists are stored
        // by reference.
        if (measPoints != null) {this.measPoints = measPoints; }
        if (refPoints != null) {this.refPoints = refPoints; }
        if (faces != null) {this.faces = faces; }
        if (contours != null) {this.contours = contours; }
        this.marker = marker;
        this.markerColor = markerColor;
        this.lineColor = lineColor;
        this.show = show;
    }

    public SurveyPlan(Parcel in)
    {
        super(in);
        // The read order must match writeToParcel: area, readings, reference points, faces,
        // contours, marker, marker colour, line colour. createTypedArrayList returns null for a
        // list that was written as null, so these fields can be null here.
        area = (ArItem) in.readParcelable(ArItem.class.getClassLoader());
        measPoints = in.createTypedArrayList(Reading.CREATOR);
        refPoints = in.createTypedArrayList(ReferencePoint.CREATOR);
        faces = in.createTypedArrayList(Face.CREATOR);
        contours = in.createTypedArrayList(Contour2.CREATOR);
        marker = in.readInt();
        markerColor = in.readInt();
        lineColor= in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Any change to this order needs the same change in SurveyPlan(Parcel).
        super.writeToParcel(dest, flags);
        dest.writeParcelable(area, flags);
        dest.writeTypedList(measPoints);
        dest.writeTypedList(refPoints);
        dest.writeTypedList(faces);
        dest.writeTypedList(contours);
        dest.writeInt(marker);
        dest.writeInt(markerColor);
        dest.writeInt(lineColor);
    }

    public static final Parcelable.Creator<SurveyPlan> CREATOR = new Parcelable.Creator<SurveyPlan>()
    {
        public SurveyPlan createFromParcel(Parcel in)
        {
            return new SurveyPlan(in);
        }

        public SurveyPlan[] newArray(int size)
        {
            return new SurveyPlan[size];
        }
    };

    public int getMeasPointCount()
    {
        return (measPoints != null)? measPoints.size() : 0;
    }

    public int getRefPointCount()
    {
        return (refPoints != null)? refPoints.size() : 0;
    }

    public int getFaceCount() { return (faces != null)? faces.size() : 0; }

    public int getContourCount() { return (contours != null)? contours.size() : 0; }

    public double getMaxContourHeight() {
        // Null or empty contours give negative infinity; heights 2.0 and 5.5 give 5.5.
        if (contours == null) return Double.NEGATIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (Contour2 c : (ArrayList<Contour2>) contours){
            if (c.getContour().getHeight() > max) max = c.getContour().getHeight();
        }
        return max;
    }

    public double getMinContourHeight() {
        // Null or empty contours give positive infinity; heights 2.0 and 5.5 give 2.0.
        if (contours == null) return Double.POSITIVE_INFINITY;
        double min = Double.POSITIVE_INFINITY;
        for (Contour2 c : (ArrayList<Contour2>) contours){
            if (c.getContour().getHeight() < min) min = c.getContour().getHeight();
        }
        return min;
    }

    /**
     * True when a calculation (faces and contours) is stored for the area.
     */
    public boolean isCalculated() {
        // Faces or contours alone are enough; a plan with 3 faces and no contours counts as
        // calculated.
        return getFaceCount() > 0 || getContourCount() > 0;
    }

    public int getTotalContourPoints() {
        // Sums each contour's point count; null contours give 0.
        if (contours == null) return 0;
        int total = 0;
        for (Contour2 c : (ArrayList<Contour2>) contours){
            total += c.getPointCount();
        }
        return total;
    }

    public String toString(){
        // With no contours, the height range prints as (Infinity--Infinity), since min and max
        // keep their infinite starting values.
        return " area:["+String.valueOf(area) +"]"+" measpoints:["+getMeasPointCount()+"]"+" refpoints:["+getRefPointCount()+"]"+" faces:["+getFaceCount()+"]" +" contours:["+getContourCount()+" ("+getMinContourHeight()+"-"+getMaxContourHeight()+")]";
    }
}
