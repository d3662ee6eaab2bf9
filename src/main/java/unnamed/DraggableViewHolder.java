package unnamed;

/**
 * A list row that DragSwipeCallback tells when a drag picks it up and when it is released.
 */
public interface DraggableViewHolder {
    void onItemSelected();

    void onItemClear();
}
