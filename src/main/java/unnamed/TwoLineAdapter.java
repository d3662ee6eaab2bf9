/*
 * RecyclerView adapter that shows each TreeEdge in items as a two-line row inflated from
 * twolines_leftright_item: a label line and a path line. onCreateViewHolder inflates the row and
 * the holder finds both text views. onBindViewHolder passes the holder and position to bindItem,
 * which fills them. The items list is held by reference, so changes to it appear once the adapter
 * is notified.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.R;

import java.util.List;

public class TwoLineAdapter extends RecyclerView.Adapter
{
    /**
     * Every element must be a TreeEdge, since bindItem casts without checking.
     */
    public List items;

	public final Context context;

	public final int position = RecyclerView.NO_POSITION;

    public TwoLineAdapter(Context context, List items) {

        this.items = items;

        this.context = context;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public TwoLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TwoLineViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.twolines_leftright_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TwoLineViewHolder) holder, position);
    }

    public void bindItem(TwoLineViewHolder viewItem, int selectedItem) {

        TreeEdge selData = (TreeEdge) items.get(selectedItem);
        // A null or empty label shows the child id in brackets instead; for example, child id 7
        // gives [7].
        if (selData.getLabel() != null){
            if (!selData.getLabel().equals("")) {
                (viewItem).labelView.setText(selData.getLabel());
            } else {
                (viewItem).labelView.setText("[" + selData.getChildId() + "]");
            }
        } else {
            (viewItem).labelView.setText("[" + selData.getChildId() + "]");
        }
        // A non-empty path is shown in parentheses, so a/b becomes (a/b). Otherwise the sub-label
        // is cleared, so a recycled row keeps none of the previous item's text.
        if (!selData.getPath().equals("")) {
            (viewItem).subLabelView.setText("(" + selData.getPath() + ")");
        } else {
            (viewItem).subLabelView.setText("");
            }

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items!=null ? items.size(): 0;
    }

    public static class TwoLineViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener
    {
		public final int defaultPosition = RecyclerView.NO_POSITION;
        public TextView labelView;
        public TextView subLabelView;

        public TwoLineViewHolder(View v)
        {
            super(v);

            labelView = v.findViewById(R.id.TV_Label);
            subLabelView = v.findViewById(R.id.TV_subLabel);
        }

        @Override
        public boolean onLongClick(View view)
        {
             // Returning false leaves the long click unconsumed.
             return false;
        }

        @Override
        public void onClick(View view)
        {
        }
    }


}
