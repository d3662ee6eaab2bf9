/*
 * Shows a list of routes as cards in a RecyclerView, filling each card with figures from the
 * route's summary and loading the route's photo in the background. The adapter holds the route
 * list, the settings whose units drive distance and speed formatting, and three listener slots
 * that the host fills. onBindViewHolder hands each row to populateViewHolder, which formats every
 * field and starts a LoadThumbnailTask for the icon. Card taps, long presses and the overflow menu
 * call back to the host with the row's adapter position, and with the icon view where the callback
 * takes a view. Click listeners are copied into each holder when it is created, so they should be
 * set before the list first lays out.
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
import java.util.concurrent.TimeUnit;

public class RouteAdapter extends RecyclerView.Adapter {

    /**
     * Raw list whose elements populateViewHolder casts to Route; it may be null, in which case
     * getItemCount reports no rows.
     */
    public List routes;
    public final Context context;
    public AppSettings settings;

    public RouteAdapter(Context context, List routes) {
        this.routes = routes;
        this.context = context;
        // Settings are read once here and kept; later changes show only after reloadSettings.
        this.settings = MapUtils.loadSettings(context);
    }

    public void reloadSettings(){
        // Reloads settings and rebinds every visible row so distances and speeds are reformatted
        // in the new units.
        this.settings = MapUtils.loadSettings(context);
        notifyDataSetChanged();
    }

    /**
     * Caches the card's views and forwards taps and long presses on the card to the adapter's
     * listeners, always passing the icon view.
     */
    public static class RouteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public final int boundPosition = RecyclerView.NO_POSITION;
        /**
         * Top margin from the inflated layout, kept so a recycled row that once sat first can be
         * given its normal margin again.
         */
        private int baseTopMargin;

        public CardView cardView;
        public TextView labelView;
        public ImageView iconView;
        public TextView timeView;
        public TextView legsView;
        public TextView readingsView;
        public TextView durationView;
        public TextView distanceView;
        public TextView azimuthView;
        public TextView lengthView;
        public TextView heightView;
        public TextView velocityView;
        public TextView createdView;
        public TextView modifiedView;
        public LinearLayout containerLayout;
        public RouteAdapter.OnItemClickListener clickListener;
        public OnItemLongClickListener longClickListener;
        public LoadThumbnailTask thumbnailTask;
        public View anchorView;

        public RouteViewHolder(View view) {
            super(view);
            this.containerLayout = (LinearLayout) view.findViewById(R.id.LL_container);
            // Read before populateViewHolder changes the margin, so it holds the layout's own
            // value.
            this.baseTopMargin = ((ViewGroup.MarginLayoutParams) containerLayout.getLayoutParams()).topMargin;
            this.cardView = (CardView) view.findViewById(R.id.CV_card);
            this.labelView = (TextView) view.findViewById(R.id.TV_Label);
            this.iconView = (ImageView) view.findViewById(R.id.IV_icon);
            this.timeView = (TextView) view.findViewById(R.id.TV_time);
            this.legsView = (TextView) view.findViewById(R.id.TV_legs);
            this.readingsView = (TextView) view.findViewById(R.id.TV_readings);
            this.durationView = (TextView) view.findViewById(R.id.TV_duration);
            this.distanceView = (TextView) view.findViewById(R.id.TV_distance);
            this.azimuthView = (TextView) view.findViewById(R.id.TV_azimuth);
            this.lengthView = (TextView) view.findViewById(R.id.TV_length);
            this.heightView = (TextView) view.findViewById(R.id.TV_height);
            this.velocityView = (TextView) view.findViewById(R.id.TV_velocity);
            this.createdView = (TextView) view.findViewById(R.id.TV_created);
            this.modifiedView = (TextView) view.findViewById(R.id.TV_modified);

            this.cardView.setOnClickListener(this);
            this.cardView.setOnLongClickListener(this);
            this.anchorView = iconView;
        }

        @Override
        public void onClick(View view) {
            if(clickListener != null) {
                // The position can be RecyclerView.NO_POSITION if the row is being removed; it is
                // passed on unchecked.
                clickListener.onItemClick(getAdapterPosition(), iconView);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(longClickListener != null) {
                longClickListener.onItemLongClick(getAdapterPosition(), iconView);
                return true;
            }

            // With no listener, returning false leaves the long press unconsumed.
            return false;
        }
    }

    public void populateViewHolder(RouteViewHolder holder, int position){
        // Holders are reused, so the earlier row's photo load is cancelled; a cancelled AsyncTask
        // skips onPostExecute, so its bitmap never lands on this row's icon.
        if(holder.thumbnailTask != null) holder.thumbnailTask.cancel(true);
        final Route route = (Route) this.routes.get(position);
        final RouteSummary summary = route.getSummary();
        // Only the first row gets the default card margin on top; the else branch must restore the
        // base margin because a holder bound at position 0 can later show another row.
        if(position == 0){
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.containerLayout.getLayoutParams();
            params.setMargins(params.leftMargin, context.getResources().getDimensionPixelSize(R.dimen.default_card_margin), params.rightMargin, params.bottomMargin);
        } else {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.containerLayout.getLayoutParams();
            params.setMargins(params.leftMargin, holder.baseTopMargin, params.rightMargin, params.bottomMargin);
        }
        // Placeholder shown until the thumbnail task finishes.
        holder.iconView.setImageDrawable(DrawableResources.getDrawable(context, R.drawable.no_photo));
        holder.labelView.setText(route.getLabel());
        // A count of zero shows as "-"; for 12 readings and no secondary ones the readings line
        // reads "12 (-)".
        holder.legsView.setText(summary.getLegCount() == 0 ? "-" : (summary.getLegCount() + ""));
        holder.readingsView.setText((summary.getReadingCount() == 0 ? "-" : (summary.getReadingCount() + "")) + " (" + (summary.getSecondaryReadingCount() == 0 ? "-" : (summary.getSecondaryReadingCount() + "")) + ")");
        // Duration is in milliseconds, truncated to whole ones by the long cast; 3,723,000 ms
        // gives 1 hour, 62 % 60 = 2 minutes and 3723 % 60 = 3 seconds, shown as "001:02:03". Hours
        // are padded to at least three digits and are not wrapped.
        holder.durationView.setText((Double.isNaN(summary.getDuration()) ? "-" :
                ("" + String.format("%03d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours((long) summary.getDuration()),
                        TimeUnit.MILLISECONDS.toMinutes((long) summary.getDuration()) % 60,
                        TimeUnit.MILLISECONDS.toSeconds((long) summary.getDuration()) % 60))));
        // Same hours:minutes:seconds layout as the duration, with NaN shown as "-".
        holder.timeView.setText((Double.isNaN(summary.getTime()) ? "-" : ("" + String.format("%03d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours((long) summary.getTime()),
                TimeUnit.MILLISECONDS.toMinutes((long) summary.getTime()) % 60,
                TimeUnit.MILLISECONDS.toSeconds((long) summary.getTime()) % 60))));
        holder.distanceView.setText((Double.isNaN(summary.getDistance()) ? "-" : ("" + MapUtils.formatDistance(context,
                settings.units,
                summary.getDistance(),
                2,
                true))));
        // Locale.US keeps the decimal separator a dot whatever the device locale; 45.5 shows as
        // "45.50000000°".
        holder.azimuthView.setText(Double.isNaN(summary.getAzimuth()) ? "-" : ("" + String.format(Locale.US, "%.8f", summary.getAzimuth()) + "\u00B0"));
        holder.lengthView.setText(Double.isNaN(summary.getLength()) ? "-" : ("" + MapUtils.formatDistance(context,
                settings.units,
                summary.getLength(),
                2,
                true)));
        // Lowest to highest height of the readings; the points' range (a "-" each until the route
        // is calculated) on a second line.
        holder.heightView.setText(Double.isNaN(summary.getHeightFrom()) || Double.isNaN(summary.getHeightTo()) ? "-" : (
                MapUtils.formatDistance(context, settings.units, summary.getHeightFrom(), 2, true) + "-" + MapUtils.formatDistance(context, settings.units, summary.getHeightTo(), 2, true)
                        + " \n(" + RouteCalculator.formatLength(context, settings.units, summary.getSecondaryHeightFrom(), true) + "-" + RouteCalculator.formatLength(context, settings.units, summary.getSecondaryHeightTo(), true) + ")"
        ));
        // Shows "-" if any of the three speeds is NaN; otherwise the average speed with its range
        // on the next line.
        holder.velocityView.setText(Double.isNaN(summary.getVelocity()) || Double.isNaN(summary.getVelocityFrom()) || Double.isNaN(summary.getVelocityTo()) ? "-" :
                (RouteCalculator.formatSpeed(context, settings.units, summary.getVelocity(), true) + "\n(" + RouteCalculator.formatSpeed(context, settings.units, summary.getVelocityFrom(), true) + "-" +
                        RouteCalculator.formatSpeed(context, settings.units, summary.getVelocityTo(), true) + ")"));

        // Gives each row's icon its own transition name, such as "TName3" for position 3, so the
        // icon passed to listeners can be matched in a shared-element transition.
        ViewCompat.setTransitionName(holder.iconView, "TName" + position);

        holder.thumbnailTask = new LoadThumbnailTask(holder.iconView);
        // THREAD_POOL_EXECUTOR lets several rows load photos in parallel instead of queuing behind
        // one another on AsyncTask's serial executor.
        holder.thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, route);
    }



    public interface OnItemClickListener {
        public void onItemClick(int position, View view);
    }

    public interface OnItemLongClickListener {
        public void onItemLongClick(int position, View view);
    }

    public void setRoutes(List routes){
        // Replaces the whole list and rebinds every row; no per-item change is reported.
        this.routes = routes;
        notifyDataSetChanged();
    }

    // inflates the cell layout from xml when needed
    @Override
    public RouteAdapter.RouteViewHolder onCreateViewHolder(ViewGroup parent,
                                                                int viewType) {
        final RouteViewHolder vh;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.route_list_item, parent, false);
        vh = new RouteViewHolder(view);
        // Listeners are copied now, so a listener set after this holder exists does not reach it.
        vh.clickListener = this.clickListener;
        vh.longClickListener = this.longClickListener;
        view.findViewById(R.id.overflow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The position is read when the overflow button is tapped, not when the holder was
                // created, so it follows the row the holder currently shows.
                showPopupMenu(view, vh.getAdapterPosition(), vh.iconView);
            }
        });

        return vh;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv){
        super.onAttachedToRecyclerView(rv);
    }

    // binds the data to the views in each cell
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so the cast always succeeds.
        this.populateViewHolder((RouteAdapter.RouteViewHolder)holder, position);
    }

    // total number of routes
    @Override
    public int getItemCount() {
        return routes != null ? routes.size() : 0;
    }

    /**
     * Inner class, so doInBackground can use the adapter's context to load the photo.
     */
    public class LoadThumbnailTask extends AsyncTask<Route, Integer, Void> {
        public ImageView target;
        public Bitmap bitmap;

        public LoadThumbnailTask(ImageView view) {
            this.target = view;
        }

        @Override
        protected Void doInBackground(Route... params) {
            // Only the first route passed to execute is used.
            if(params == null) return null;
            bitmap = params[0].loadPhoto(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread; it fades the icon in and swaps the placeholder for the loaded
            // bitmap.
            super.onPostExecute(aVoid);
            if(target != null){
                Animation anim = AnimationUtils.loadAnimation(target.getContext(),
                        android.R.anim.fade_in);
                target.startAnimation(anim);
                target.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Actions from a row's overflow menu; the calls that take a view receive the row's icon view.
     */
    public interface RouteActionListener {
        void onDelete(int position);
        void onExport(int position);
        void onEdit(int position);
        void onShowReadings(int position, View view);
        void onShowLegs(int position, View view);
        void onShowProject(int position, View view);
        void onCalculate(int position);
    }

    public RouteAdapter.OnItemClickListener clickListener;
    public RouteAdapter.OnItemLongClickListener longClickListener;
    public RouteAdapter.RouteActionListener actionListener;
    public final int initialPosition = RecyclerView.NO_POSITION;

    public void setActionListener(RouteAdapter.RouteActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setClickListener(RouteAdapter.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(RouteAdapter.OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * The popup is anchored to the tapped overflow button, while the separate anchor view (the
     * icon) is what the show-callbacks receive. The position is fixed when the menu opens and is
     * passed as is when an item is picked.
     */
    public final void showPopupMenu(final View view, final int position, final View anchor) {
        final PopupMenu popup = new PopupMenu(view.getContext(), view);
        ((MenuBuilder) popup.getMenu()).setOptionalIconsVisible(true);
        popup.getMenuInflater().inflate(R.menu.route_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With no action listener, or for an item id not listed, the code falls through to
                // return false and the click counts as unhandled.
                if(actionListener != null)
                    switch (item.getItemId()){
                        case R.id.route_action_project:
                            actionListener.onShowProject(position, anchor);
                            return true;
                        case R.id.route_action_readings:
                            actionListener.onShowReadings(position, anchor);
                            return true;
                        case R.id.route_action_edit:
                            actionListener.onEdit(position);
                            return true;
                        case R.id.route_action_export:
                            actionListener.onExport(position);
                            return true;
                        case R.id.route_action_delete:
                            actionListener.onDelete(position);
                            return true;
                        case R.id.route_action_legs:
                            actionListener.onShowLegs(position, anchor);
                            return true;
                        case R.id.route_action_calculate:
                            actionListener.onCalculate(position);
                            return true;
                        default:
                    }

                return false;
            }
        });
        popup.show();
    }
}
