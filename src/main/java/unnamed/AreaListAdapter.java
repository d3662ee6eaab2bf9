/*
 * Shows a list of area entries as RecyclerView cards, each with a label, point, face, contour and
 * line-point counts, a contour step, a height range and a thumbnail loaded on a worker thread.
 * onCreateViewHolder inflates a row, copies the adapter's click and long-click listeners into the
 * holder, and wires the row's overflow button to a popup menu whose choices go to the
 * AreaActionListener with the row's position. onBindViewHolder hands off to bindItem, which
 * cancels the holder's previous thumbnail task before starting a new one. Holders copy the click
 * listeners only when they are created, so those listeners should be set before rows appear.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.R;

import java.util.List;
import java.util.Locale;

/**
 * Shows ArItem items as cards with counts and a thumbnail. The list is raw, and each entry is cast
 * to ArItem only when it is bound.
 */
public class AreaListAdapter extends RecyclerView.Adapter<AreaListAdapter.AreaViewHolder> {
	/**
	 * May be null, in which case getItemCount reports zero rows; setItems replaces it and
	 * refreshes every row.
	 */
	private List items;
	/**
	 * Read when a menu entry is clicked, so it can be set after rows exist; while it is null, menu
	 * clicks are left unconsumed.
	 */
	private AreaActionListener actionListener;

	private final int selectedPosition = -1;
	private final Context context;

	public AreaListAdapter(Context context, List items) {
		this.items = items;
		this.context = context;
	}

	/**
	 * Receives overflow menu choices; pos is the holder's adapter position when the overflow
	 * button was tapped, which RecyclerView reports as NO_POSITION for a row no longer bound, and
	 * the anchor is the row's icon view.
	 */
	public interface AreaActionListener {
		void onDelete(int pos);
		void onExport(int pos);
		void onEdit(int pos);
		void onReadings(int pos, View anchor);
		void onTerrain(int pos, View anchor);
		void onProject(int pos, View anchor);
		void onCalculate(int pos);
	}

	public static class AreaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		protected LinearLayout container;
		protected CardView card;
		protected TextView labelView;
		protected ImageView iconView;
		public TextView pointsView, facesView, contoursView, stepView, rangeView, linePointsView;
		protected final int position = -1;
		protected int defaultTopMargin;
		protected ThumbnailTask thumbnailTask;
		public View anchorView;

		private ItemClickListener itemClickListener;
		private ItemLongClickListener itemLongClickListener;

		public AreaViewHolder(View itemView) {
			super(itemView);

			container = (LinearLayout)itemView.findViewById(R.id.LL_container);
			// Keeps the layout's own top margin so bindItem can restore it when a holder that
			// showed the first row is reused further down.
			defaultTopMargin = ((ViewGroup.MarginLayoutParams)container.getLayoutParams()).topMargin;
			card = (CardView)itemView.findViewById(R.id.CV_card);
			labelView = (TextView)itemView.findViewById(R.id.TV_Label);
			iconView = (ImageView)itemView.findViewById(R.id.IV_icon);
			pointsView = (TextView)itemView.findViewById(R.id.TV_numOfPoints);
			facesView = (TextView)itemView.findViewById(R.id.TV_numOfFaces);
			contoursView = (TextView)itemView.findViewById(R.id.TV_numOfContours);
			stepView = (TextView)itemView.findViewById(R.id.TV_step);
			rangeView = (TextView)itemView.findViewById(R.id.TV_range);
			linePointsView = (TextView)itemView.findViewById(R.id.TV_linepoints);
			// Only taps on the card reach the listeners, and both pass the icon view so the
			// receiver can anchor a transition or popup on it.
			card.setOnClickListener(this);
			card.setOnLongClickListener(this);

			anchorView = iconView;
		}

		@Override
		public void onClick(View v) {
			if (itemClickListener != null) {
				itemClickListener.onItemClick(getAdapterPosition(), iconView);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (itemLongClickListener != null) {
				itemLongClickListener.onItemLongClick(getAdapterPosition(), iconView);
				return true;
			}
			// With no listener, returning false leaves the long press unconsumed.
			return false;
		}
	}

	/**
	 * The bitmap is written in doInBackground on a pool thread and read in onPostExecute on the
	 * main thread; a task cancelled by bindItem gets onCancelled instead of onPostExecute, so an
	 * old thumbnail never lands on a reused holder.
	 */
	public class ThumbnailTask extends AsyncTask<ArItem, Void, Void> {
		private Bitmap bitmap;
		private ImageView imageView;

		public ThumbnailTask(final ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (imageView != null) {
				final Animation fadeIn = AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_in);
				imageView.startAnimation(fadeIn);
				imageView.setImageBitmap(bitmap);
			}
		}

		@Override
		protected Void doInBackground(ArItem... arObjects) {
			// Only the first argument is used; bindItem always passes exactly one item.
			if (arObjects != null) {
				bitmap = arObjects[0].loadIconBitmap(context);
			}

			return null;
		}
	}

	protected void bindItem(AreaViewHolder holder, int position) {
		// Must run before the new task is created, because the holder keeps only one task
		// reference and a still-running old one would otherwise overwrite the new image.
		if (holder.thumbnailTask != null) {
			holder.thumbnailTask.cancel(true);
		}

		final ArItem area = (ArItem)items.get(position);

		// The first row gets the default_card_margin dimension as its top margin; the else branch
		// restores the saved margin because holders move between positions and would otherwise
		// keep the first-row spacing.
		if (position == 0) {
			RecyclerView.LayoutParams containerLayoutParams = ((RecyclerView.LayoutParams)holder.container.getLayoutParams());
			containerLayoutParams.setMargins(containerLayoutParams.leftMargin,
				context.getResources().getDimensionPixelSize(R.dimen.default_card_margin),
				containerLayoutParams.rightMargin,
				containerLayoutParams.bottomMargin);
		} else {
			((RecyclerView.LayoutParams)holder.container.getLayoutParams()).topMargin = holder.defaultTopMargin;
		}

		holder.labelView.setText(area.getLabel());
		holder.thumbnailTask = new ThumbnailTask(holder.iconView);
		// The pool executor lets several thumbnails load at once instead of queuing on AsyncTask's
		// serial default.
		holder.thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, area);

		// A zero count shows "-"; for example 12 measured points and 0 reference points render as
		// "12 (-)".
		holder.pointsView.setText("" + (area.getMeasPointCount() == 0? "-" : area.getMeasPointCount() + "") + " " + "(" + (area.getRefPointCount() == 0? "-" : area.getRefPointCount() + "") + ")");
		holder.facesView.setText("" + (area.getFaceCount() == 0? "-" : area.getFaceCount() + ""));
		holder.contoursView.setText("" + (area.getContourCount() == 0? "-" : area.getContourCount() + ""));
		// the step is stored in tenths of a unit
		holder.stepView.setText("" + (area.getPrefStep() == 0? "-" : String.format(Locale.US, "%.1f", area.getPrefStep() / 10.0) + MapUtils.getDistanceUnitName(context, area.getPrefMonth())));
		// If either height is NaN the whole range shows "-"; otherwise heights 3.0 and 17.24
		// render as "3.0", unit, "-", "17.2", unit.
		holder.rangeView.setText("" + ((Double.isNaN(area.getMinContourHeight()) || Double.isNaN(area.getMaxContourHeight()))? "-" : String.format(Locale.US, "%.1f", area.getMinContourHeight()) + MapUtils.getDistanceUnitName(context, area.getPrefMonth()) + "-" + String.format(Locale.US, "%.1f", area.getMaxContourHeight()) + MapUtils.getDistanceUnitName(context, area.getPrefMonth())));
		holder.linePointsView.setText("" + (area.getLinePointCount() == 0? "-" : area.getLinePointCount()));

		// Each position gets its own transition name so a shared-element transition can target
		// this row's icon.
		ViewCompat.setTransitionName(holder.iconView, "TName" + position);
	}

	@Override
	public AreaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.area_list_item, parent, false);

		final AreaViewHolder viewHolder = new AreaViewHolder(view);
		viewHolder.itemClickListener = itemClickListener;
		viewHolder.itemLongClickListener = itemLongClickListener;
		view.findViewById(R.id.overflow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at tap time rather than stored at bind time, so the position stays right
				// after items above it are added or removed.
				final int position = viewHolder.getAdapterPosition();

				showPopupMenu(v, position, viewHolder.iconView);
			}
		});
		return viewHolder;
	}

	public void setItems(List items) {
		this.items = items;
		notifyDataSetChanged();
	}

	private void showPopupMenu(View v, final int position, final View rowView) {
		final PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
		((MenuBuilder) popupMenu.getMenu()).setOptionalIconsVisible(true);
		popupMenu.getMenuInflater().inflate(R.menu.area_menu, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (actionListener != null) {
					switch (item.getItemId()) {
						case R.id.area_action_readings:
							actionListener.onReadings(position, rowView);
							return true;
						case R.id.area_action_terrain:
							actionListener.onTerrain(position, rowView);
							return true;
						case R.id.area_action_project:
							actionListener.onProject(position, rowView);
							return true;
						case R.id.area_action_calculate:
							actionListener.onCalculate(position);
							return true;
						case R.id.area_action_delete:
							actionListener.onDelete(position);
							return true;
						case R.id.area_action_export:
							actionListener.onExport(position);
							return true;
						case R.id.area_action_edit:
							actionListener.onEdit(position);
							return true;
					}
				}
				// Reached when there is no action listener or the id matches none of the entries.
				return false;
			}
		});
		popupMenu.show();
	}

	@Override
	public int getItemCount() {
		return items != null? items.size() : 0;
	}

	public interface ItemClickListener {
		void onItemClick(int position, View rowView);
	}

	public void setActionListener(AreaActionListener actionListener) {
		this.actionListener = actionListener;
	}

	private ItemClickListener itemClickListener;

	/**
	 * Only holders created after this call receive the new listener.
	 */
	public void setItemClickListener(ItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public interface ItemLongClickListener {
		void onItemLongClick(int position, View rowView);
	}

	private ItemLongClickListener itemLongClickListener;

	/**
	 * Only holders created after this call receive the new listener.
	 */
	public void setItemLongClickListener(ItemLongClickListener listener) {
		this.itemLongClickListener = listener;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	@Override
	public void onBindViewHolder(AreaViewHolder holder, int position) {
		bindItem(holder, position);
	}
}
