/*
 * Adapts a ListView to ScrollHelper: vertical checks compare the first visible position and the
 * edge children with the list bounds, horizontal scrolling is always reported impossible, and
 * scrollBy passes only the vertical delta to ListViewScroller.
 */
package unnamed;

import android.widget.ListView;

public class ListViewScrollHelper extends ScrollHelper {
	private final ListView listView;
	public ListViewScrollHelper(ListView listView) {
		super(listView);
		this.listView = listView;
	}

	@Override
	public boolean canScrollVertically(int direction) {
		// Holds the adapter's item count, not a pixel offset; an empty list cannot scroll either
		// way.
		final int offset = listView.getCount();

		if (offset == 0) {
			return false;
		}

		final int childCount = listView.getChildCount();
		final int position = listView.getFirstVisiblePosition();
		if (direction > 0) {
			// check if we've already reached the last item
			final int lastPosition = position + childCount;
			// With 20 items, first visible 15 and 5 children, lastPosition is 20, so the list can
			// scroll down only if the last child's bottom is below the list's height.
			if (lastPosition < offset || listView.getChildAt(childCount - 1).getBottom() > listView.getHeight()) {
				return true;
			}
			return false;
		} else if (direction < 0) {
			// check if we've already reached the first item
			if (position > 0 || listView.getChildAt(0).getTop() < 0) {
				return true;
			}
			return false;
		}

		// A direction of zero asks about no direction and is answered false.
		return false;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		return false;
	}

	@Override
	public void scrollBy(int xDelta, int yDelta) {
		ListViewScroller.scrollListBy(listView, yDelta);
	}
}
