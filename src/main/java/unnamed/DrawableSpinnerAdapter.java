/*
 * Shows one drawable per spinner row, built from the given row layout, and builds the open
 * dropdown rows the same way as the closed spinner.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * Spinner adapter showing one drawable per row. The row layout's root is the ImageView.
 */
public class DrawableSpinnerAdapter extends ArrayAdapter<Drawable> {

    public final int resource;

    public DrawableSpinnerAdapter(Context context, int resource, Drawable[] drawables) {
        super(context, resource, drawables);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the row the spinner passes back, or else inflates a new one without attaching it
        // to parent. The layout's root must be an ImageView for this cast to work.
        ImageView view = (ImageView) (convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false));
        view.setImageDrawable(getItem(position));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
