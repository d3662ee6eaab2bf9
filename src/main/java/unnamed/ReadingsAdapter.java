/*
 * Flattens either a plain list of area readings or a route's legs and their readings into one row
 * list, then binds each row as a leg header or a reading with drive and delete buttons.
 * setReadings and setRoute each clear the other mode and rebuild rows, and every binding and click
 * goes through those {group, child} pairs. Taps are reported to two independent listeners:
 * OnItemClickListener receives reading indexes, and ClickListener receives group and child
 * positions plus coordinates.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The rows of a readings list: the readings of an area, or the legs of a route each followed by its
 * readings. A reading row offers "drive me" and "delete"; tapping a leg row selects the leg.
 */
public class ReadingsAdapter extends RecyclerView.Adapter<ReadingsAdapter.ReadingViewHolder> {

    /** Area lists: positions index the area's readings. */
    public interface OnItemClickListener {
        void onDriveClick(int position);
        void onDeleteClick(int position);
    }

    /** Route lists: childPosition -1 means the leg row itself. */
    public interface ClickListener {
        void onItemSelected(int groupPosition, int childPosition);
        void onLocationSelected(double latitude, double longitude);
    }

    public final Context context;
    public AppSettings settings;
    /**
     * Raw list; getReading casts each element to Reading, so it must hold only Reading objects.
     */
    public ArrayList readings;
    public RouteDetails route = null;
    // one entry per row: {group, child}; child -1 is a leg row
    public final ArrayList<int[]> rows = new ArrayList<>();
    public OnItemClickListener onItemClickListener;
    public ClickListener clickListener;

    public ReadingsAdapter(Context context, AppSettings settings, ArrayList readings) {
        this.context = context;
        this.settings = settings;
        setReadings(readings);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    public void applySettings(AppSettings settings) {
        this.settings = settings;
        notifyDataSetChanged();
    }

    /**
     * In area mode every row is {0, i}, so a list of three readings gives rows {0,0}, {0,1},
     * {0,2}.
     */
    public void setReadings(ArrayList readings) {
        this.readings = readings;
        this.route = null;
        rows.clear();
        if (readings != null) {
            for (int i = 0; i < readings.size(); i++) {
                rows.add(new int[]{0, i});
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Legs with 2 and 1 readings give rows {0,-1}, {0,0}, {0,1}, {1,-1}, {1,0}, so getItemCount is
     * 5.
     */
    public void setRoute(RouteDetails route) {
        this.route = route;
        this.readings = null;
        rows.clear();
        if (route != null) {
            for (int g = 0; g < route.getLegs().size(); g++) {
                rows.add(new int[]{g, -1});
                for (int c = 0; c < route.getLegs().get(g).getMeasPoints().size(); c++) {
                    rows.add(new int[]{g, c});
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only valid for reading rows: a leg row's child of -1 would index out of range. In area mode
     * row[0] is ignored.
     */
    public Reading getReading(int[] row) {
        if (route != null) {
            return route.getLegs().get(row[0]).getMeasPoints().get(row[1]);
        }
        return (Reading) readings.get(row[1]);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public ReadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ReadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.reading_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ReadingViewHolder holder, int position) {
        final int[] row = rows.get(position);
        // Holders are recycled, so both branches set the buttons' visibility every time; a holder
        // last used for a leg row would otherwise keep its buttons hidden.
        if (row[1] == -1) {
            Leg leg = route.getLegs().get(row[0]).getLeg();
            holder.label.setText(leg != null ? leg.getLabel() : "");
            // A leg row's details show how many readings the leg holds.
            holder.details.setText(String.format(Locale.US, "%d", route.getLegs().get(row[0]).getMeasPointCount()));
            holder.drive.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
        } else {
            final Reading reading = getReading(row);
            // The index is shown from 1: row {0,2} at 47.5, 8.25 reads "3. 47.50000000,
            // 8.25000000".
            holder.label.setText(String.format(Locale.US, "%d. %.8f, %.8f", row[1] + 1, reading.getLatitude(), reading.getLongitude()));
            // Shows the altitude with 2 decimals, using the settings' units, or 1 when no settings
            // are set.
            holder.details.setText(MapUtils.formatDistance(context, settings != null ? settings.units : 1, reading.getAltitude(), 2, true));
            holder.drive.setVisibility(View.VISIBLE);
            holder.delete.setVisibility(View.VISIBLE);
            // The drive tap goes to both listeners: the reading's index to one, its coordinates to
            // the other.
            holder.drive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onDriveClick(row[1]);
                    }
                    if (clickListener != null) {
                        clickListener.onLocationSelected(reading.getLatitude(), reading.getLongitude());
                    }
                }
            });
        }
        // One handler serves the delete button and the whole row, so a click tells them apart by
        // which view was tapped.
        View.OnClickListener select = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a delete-button tap on a reading row reports a deletion; a tap anywhere
                // else on the row does not.
                if (onItemClickListener != null && row[1] != -1 && v == holder.delete) {
                    onItemClickListener.onDeleteClick(row[1]);
                }
                if (clickListener != null) {
                    // Fires for leg rows (child -1) and reading rows alike, including after a
                    // delete tap.
                    clickListener.onItemSelected(row[0], row[1]);
                }
            }
        };
        holder.delete.setOnClickListener(select);
        holder.itemView.setOnClickListener(select);
    }

    /**
     * Looks up the four child views once when the holder is created, so each binding reuses them.
     */
    public static class ReadingViewHolder extends RecyclerView.ViewHolder {
        public TextView label, details;
        public ImageButton drive, delete;

        public ReadingViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.reading_TVlabel);
            details = (TextView) itemView.findViewById(R.id.reading_TVdetails);
            drive = (ImageButton) itemView.findViewById(R.id.reading_IBdrive);
            delete = (ImageButton) itemView.findViewById(R.id.reading_IBdelete);
        }
    }
}
