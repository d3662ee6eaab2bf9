/*
 * Shows an array of StorageItem in a spinner, using bindRow for both the closed view and the
 * drop-down rows. bindRow reuses a recycled view or inflates the layout, then fills its icon and
 * label.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrinex.mobiletopographergis.R;

/**
 * Spinner adapter showing each StorageItem as its icon and label in the given row layout.
 */
public class StorageSpinnerAdapter extends ArrayAdapter<StorageItem> {
    /**
     * One layout resource serves both the selected view and the drop-down rows.
     */
    public final int layout;

    public StorageSpinnerAdapter(Context context, int layout, StorageItem[] items) {
        super(context, layout, items);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindRow(position, convertView, parent);
    }

    public final View bindRow(int position, View convertView, ViewGroup parent) {
        // Inflates with parent for layout params but attachToRoot false, because the spinner adds
        // the row itself.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        // The row layout must contain both ids looked up below, or findViewById returns null and
        // the calls throw.
        StorageItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.fmspinner_row_IVicon)).setImageResource(item.icon);
        ((TextView) row.findViewById(R.id.fmspinner_row_TVlabel)).setText(item.label);
        return row;
    }
}
