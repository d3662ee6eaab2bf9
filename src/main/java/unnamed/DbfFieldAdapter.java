package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner adapter listing the fields of an imported table by name. With numericOnly set, only
 * numeric fields (dBase N and F) can be picked; the others stay listed, so positions still match
 * the field list, but are shown disabled.
 */
public class DbfFieldAdapter extends ArrayAdapter<DbfField> {
    public final boolean numericOnly;

    public DbfFieldAdapter(Context context, ArrayList<DbfField> fields, boolean numericOnly) {
        super(context, android.R.layout.simple_spinner_item, fields != null ? fields : new ArrayList<DbfField>());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.numericOnly = numericOnly;
    }

    public final boolean isNumeric(DbfField field) {
        return field.getType() == 'N' || field.getType() == 'F';
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !numericOnly;
    }

    @Override
    public boolean isEnabled(int position) {
        return !numericOnly || isNumeric(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getName());
        view.setEnabled(isEnabled(position));
        return view;
    }
}
