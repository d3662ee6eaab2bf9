package unnamed;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards item moves and swipes to listener. Tells a DraggableViewHolder when it is selected and
 * when it is released.
 */
public class DragSwipeCallback extends ItemTouchHelper.Callback {

    public final ItemListener listener;

    public DragSwipeCallback(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        // Влачене нагоре/надолу (3), плъзгане настрани (48)
        return ItemTouchHelper.Callback.makeMovementFlags(3, 48);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Уведомяване за преместване на елементи
        listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int i) {
        // Уведомяване за плъзгане на елементи
        listener.onItemSwiped(holder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long-press drag and swipe are always enabled.
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }


    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Уведомяване на елемента при избор
        if (actionState != 0) {
            // onItemSelected runs only for a non-zero actionState. super.onSelectedChanged is called in every
            // case.
            if (viewHolder instanceof DraggableViewHolder) {
                ((DraggableViewHolder) viewHolder).onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super.clearView runs before the holder's onItemClear.
        super.clearView(recyclerView, viewHolder);
        // Уведомяване на елемента при освобождаване
        if (viewHolder instanceof DraggableViewHolder) {
            ((DraggableViewHolder) viewHolder).onItemClear();
        }
    }

}
