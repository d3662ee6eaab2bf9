/*
 * Pairs a Feature with its tree position, nesting level, selection and expansion flags and six
 * further integer fields, and moves all of it through an Android Parcel. writeToParcel writes a
 * type code from item.getRecordType(), then the item, then the scalar fields. The Parcel
 * constructor reads them back in the same order and uses the type code to pick a class loader. The
 * highlighted flag is not written, so a record rebuilt from a Parcel has highlighted false.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public class TreeNodeRecord implements Parcelable {
	
	public Feature item;
	public int position;
	public int level = 0;
	public boolean selectable = false;
	public boolean highlighted = false;
	public boolean expanded = false;
    /**
     * The six fields from marker to container start at -1, the same value the six-argument
     * constructor passes for them.
     */
    public int marker = -1;
    public int markerColor = -1;
    public int lineColor = -1;
    public int fillColor = -1;
    public int positionInto = -1;
    public int container = -1;


	public TreeNodeRecord(Feature item, int position, int level, boolean selectable, boolean highlighted, boolean expanded) {
        assign(item, position, level, selectable, highlighted, expanded, -1, -1, -1, -1, -1, -1);
	}

    public TreeNodeRecord(Feature item, int position, int level, boolean selectable, boolean highlighted, boolean expanded, int marker, int markerColor, int lineColor, int fillColor, int positionInto, int container) {
        assign(item, position, level, selectable, highlighted, expanded, marker, markerColor, lineColor, fillColor, positionInto, container);
    }
	
	/**
	 * Reads in exactly the order writeToParcel writes; changing one side without the other shifts
	 * every later field. A type code other than 1, 2, 3, 4, 10 or 23 reads no item and leaves item
	 * null, which matches the writer: it writes only the code in that case.
	 */
	public TreeNodeRecord(Parcel in) {
        switch (in.readInt())
        {

            // Shape
            case (3):
                item =  in.readParcelable(Shape.class.getClassLoader());
                break;
            // Entity
            case (2):
                item =  in.readParcelable(Entity.class.getClassLoader());
                break;
            // SurveyUnit
            case (1):
                item =  in.readParcelable(SurveyUnit.class.getClassLoader());
                break;
            // Point2
            case (4):
                item =  in.readParcelable(Point2.class.getClassLoader());
                break;

            case (10):
                item =  in.readParcelable(ArItem.class.getClassLoader());
                break;

            case (23):
                item =  in.readParcelable(Leg.class.getClassLoader());
                break;
        }
        position = in.readInt();
        level = in.readInt();
        // Each boolean travels as one byte, and any non-zero byte reads back as true.
        selectable = in.readByte() != 0;
        expanded = in.readByte() != 0;
        marker = in.readInt();
        markerColor = in.readInt();
        lineColor = in.readInt();
        fillColor = in.readInt();
        positionInto = in.readInt();
        container = in.readInt();
	}

    /**
     * Overwrites all twelve fields, so an existing record can be reused; both non-Parcel
     * constructors delegate here.
     */
    public void assign(Feature item, int position, int level, boolean selectable, boolean highlighted, boolean expanded, int marker,  int markerColor, int lineColor, int fillColor, int positionInto, int container) {
        this.item = item;
        this.position = position;
        this.level = level;
        this.selectable = selectable;
        this.highlighted = highlighted;
        this.expanded = expanded;
        this.marker = marker;
        this.markerColor = markerColor;
        this.lineColor = lineColor;
        this.fillColor = fillColor;
        this.positionInto = positionInto;
        this.container = container;
    }
	
	/**
	 * item must not be null, since getRecordType() is called first. The type goes ahead of the item so
	 * the reader can pick the matching class loader.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // writes the item's type followed by the item itself
        dest.writeInt(item.getRecordType());
        // Every listed case makes the same writeParcelable call. The switch only limits writing to
        // the six type codes the Parcel constructor can read, so an unknown type writes just its
        // code.
        switch (item.getRecordType())
        {

            // Shape
            case (3):
                dest.writeParcelable(item, 0);
                break;

            // Entity
            case (2):
                dest.writeParcelable(item, 0);
                break;

            // SurveyUnit
            case (1):
                dest.writeParcelable(item, 0);
                break;

            // Point2
            case (4):
                dest.writeParcelable(item, 0);
                break;

            case (10):
                dest.writeParcelable(item, 0);
                break;

            case (23):
                dest.writeParcelable(item, 0);
                break;
        }
        dest.writeInt(position);
		dest.writeInt(level);
		dest.writeByte((byte) (selectable ? 1 : 0));
		dest.writeByte((byte) (expanded ? 1 : 0));
        dest.writeInt(marker);
        dest.writeInt(markerColor);
        dest.writeInt(lineColor);
        dest.writeInt(fillColor);
        dest.writeInt(positionInto);
        dest.writeInt(container);


	}
	
	@Override
	public int describeContents() {
		// Reports no special contents flags.
		return 0;
	}
	
	/**
	 * Used when records are read back from a Parcel: createFromParcel delegates to the Parcel
	 * constructor, and newArray returns an array filled with nulls.
	 */
	public static final Parcelable.Creator<TreeNodeRecord> CREATOR = new Parcelable.Creator<TreeNodeRecord>() {
		public TreeNodeRecord createFromParcel(Parcel in) {
			return new TreeNodeRecord(in);
		}
		public TreeNodeRecord[] newArray(int size) {
			return new TreeNodeRecord[size];
		}
	};

    public int getContainer() { return container; }

    public int getFillColor() { return fillColor; }

    public int getLevel() { return level; }

    public int getLineColor() { return lineColor; }

    public int getMarker() { return marker; }

    public int getMarkerColor() { return markerColor; }

    public int getPosition() { return position; }

    public Feature getItem() { return item; }


    public boolean isHighlighted() { return highlighted; }

    public boolean isExpanded() { return expanded; }

    public boolean isSelectable() { return selectable; }

    public void setHighlighted(boolean highlighted) { this.highlighted = highlighted; }

    public void setExpanded(boolean expanded) { this.expanded = expanded; }

    public void setLevel(int level) { this.level = level; }

    public void setPosition(int position) { this.position = position; }

    public void setSelectable(boolean selectable) { this.selectable = selectable; }
	
	@Override
	public String toString() {
        // Calls item.toString(), so a record whose item is null, such as one read with an unknown
        // type code, throws NullPointerException here.
        return "record:[" + item.toString() + "] position:[" + position + "] level:[" + level + "] selectable:[" + selectable + "] expanded:[" + expanded +
                "], marker:[" + marker +
                "], markerColor:[" + markerColor +
                "], lineColor:[" + lineColor +
                "], fillColor:[" + fillColor +
                "], positionInto:[" + positionInto +
                "], container:[" + container + "]";
	}

}
