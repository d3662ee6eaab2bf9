package unnamed;

/**
 * Receives the item moves and swipes that DragSwipeCallback reports for a list.
 */
public interface ItemListener {
    void onItemMove(int fromPosition, int toPosition);

    void onItemSwiped(int position);
}
