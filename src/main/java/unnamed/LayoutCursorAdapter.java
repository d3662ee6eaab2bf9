/*
 * Cursor adapter that creates each row view by inflating a layout resource. It uses the same
 * resource for normal and drop-down views unless dropDownLayout is reassigned. The inflater comes
 * from the context's system service at construction.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class LayoutCursorAdapter extends CursorAdapterBase {
    
    public LayoutInflater inflater;
    public int layoutResource;
    public int dropDownLayout;

    public LayoutCursorAdapter(Context context, int layout, Cursor cursor,
            boolean autoRequery) {
        super(context, cursor, autoRequery);
        this.layoutResource = layout;
        this.dropDownLayout = layout;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context aContext, Cursor aCursor, ViewGroup parent) {
        // With attachToRoot false, the parent only supplies layout parameters, and adding the view
        // to it is left to the caller.
        return inflater.inflate(layoutResource, parent, false);
    }

    @Override
    public View newDropDownView(Context aContext, Cursor aCursor, ViewGroup parent) {
        return inflater.inflate(dropDownLayout, parent, false);
    }
}
