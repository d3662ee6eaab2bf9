package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

/**
 * One row per record, showing its text. With offerNew an extra last row stands for a new record.
 * A tap reports the row position to the item click listener.
 */
public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public final Context context;
    public ArrayList<? extends Feature> records;
    public final boolean offerNew;
    public OnItemClickListener listener;

    public RecordAdapter(Context context, ArrayList<? extends Feature> records, boolean offerNew) {
        this.context = context;
        this.records = records;
        this.offerNew = offerNew;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the listener and the records, so a dismissed dialog keeps nothing alive through them.
     */
    public void release() {
        listener = null;
        records = null;
    }

    @Override
    public RecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(RecordHolder holder, final int position) {
        int count = records != null ? records.size() : 0;
        holder.text.setText(position < count ? records.get(position).toString() : context.getString(R.string.newstring));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return (records != null ? records.size() : 0) + (offerNew ? 1 : 0);
    }

    public static class RecordHolder extends RecyclerView.ViewHolder {
        public final TextView text;

        public RecordHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}
