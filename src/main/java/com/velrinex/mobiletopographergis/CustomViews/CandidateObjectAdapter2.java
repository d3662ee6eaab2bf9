/*
 * Shows a list of tree node records in a RecyclerView, one row per node, with a title, a type icon
 * picked from the wrapped feature's class and shape type, and an expand marker for highlighted
 * nodes. The constructor reads the theme's selectable backgrounds and loads and tints the icons
 * once, so every bound row reuses the same Drawable objects. onCreateViewHolder inflates a row and
 * hands the background ids to its holder, and onBindViewHolder casts each list element to
 * TreeNodeRecord and fills the row through bindItem. onItemMove reorders the shared list in place,
 * stores the new index in position and reports it to the registered listener.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import unnamed.DraggableViewHolder;
import unnamed.Feature;
import unnamed.ItemListener;
import unnamed.Leg;
import unnamed.Point2;
import unnamed.Shape;
import unnamed.TreeNodeRecord;

/**
 * The ItemListener callbacks it overrides, onItemMove and onItemSwiped, are how drag reordering
 * reaches the list.
 */
public class CandidateObjectAdapter2 extends RecyclerView.Adapter implements ItemListener {

    /**
     * Kept by reference, not copied, so onItemMove reorders the caller's list as well; bindItem
     * casts every element to TreeNodeRecord, so other element types fail at bind time.
     */
    public final ArrayList items;
    public final Context context;
    /**
     * Starts as the constructor's pos and afterwards holds the target index of the most recent
     * move, which is also what positionListener receives.
     */
    public int position;
    public int displayMode;
    public int selectableBackgroundId;
    public int selectableBorderlessBackgroundId;
    public int secondLevelMargin;
    /**
     * These icons are loaded and tinted once in loadIcons and returned by getIconFor, so all rows
     * showing the same kind of feature share one Drawable instance.
     */
    public Drawable shapeIcon;
    public Drawable pointIcon;
    public Drawable multipointIcon;
    public Drawable polylineIcon;
    public Drawable ringIcon;
    public Drawable holeIcon;
    public Drawable markerIcon;
    public Drawable legIcon;
    public Drawable collapsedContainerIcon;

    /**
     * Holds one row's views; onItemSelected and onItemClear give drag feedback by bolding the
     * title and raising the row.
     */
    public static class CandidateViewHolder extends RecyclerView.ViewHolder implements DraggableViewHolder{

        public TextView title;
        public ImageView spacerView;
        public ImageView expandView;
        public ImageView typeView;

        /**
         * The ids come from the adapter's theme lookup; the title gets the bounded background and
         * the expand arrow the borderless one, and an id of 0 leaves that view with no background.
         */
        public CandidateViewHolder(View v, int selectableBackgroundId, int selectableBorderlessBackgroundId) {
            super(v);

            title = (TextView) v.findViewById(R.id.candidateobject_list_item_TVItem);
            title.setBackgroundResource(selectableBackgroundId);

            spacerView = (ImageView) v.findViewById(R.id.candidateobject_list_item_IVSpacer);
            expandView = (ImageView) v.findViewById(R.id.candidateobject_list_item_IVExpand);
            expandView.setBackgroundResource(selectableBorderlessBackgroundId);
            typeView = (ImageView) v.findViewById(R.id.candidateobject_list_item_IVType);
        }

        @Override
        public void onItemSelected() {
            title.setTypeface(Typeface.DEFAULT_BOLD);
            // Elevation exists only from Lollipop on, so older devices get the bold title as the
            // only feedback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemView.setElevation(10F);
            }
        }

        @Override
        public void onItemClear() {
            title.setTypeface(Typeface.DEFAULT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Reset to zero so a dropped row does not stay raised when its holder is reused.
                itemView.setElevation(0F);
            }
        }
    }

    public CandidateObjectAdapter2(Context ctx, ArrayList myDataset, int pos, int display) {
        context = ctx;
        items = myDataset;
        position = pos;
        displayMode = display;

        // dig up the background resources for selectable list items
        loadSelectableBackgrounds();

        // Load the icons
        loadIcons();
    }

    /**
     * Resolves both theme attributes in a single styled-attribute lookup; indexes 0 and 1 follow
     * the order of the attribute array, and 0 is the fallback when the theme lacks an attribute.
     */
    public final void loadSelectableBackgrounds()
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground, R.attr.selectableItemBackgroundBorderless});
        selectableBackgroundId = a.getResourceId(0, 0);
        selectableBorderlessBackgroundId = a.getResourceId(1, 0);
        // The ids are already copied into int fields, so the TypedArray can be returned to the
        // pool here.
        a.recycle();
    }

    public final void loadIcons()
    {
        secondLevelMargin = context.getResources().getDimensionPixelSize(R.dimen.entityaddsecondlevelmargin);

        // Load the collapsed container icon
        collapsedContainerIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.container_collapsed, null);
        // SRC_IN keeps the drawable's shape but replaces all of its colour with the tint.
        collapsedContainerIcon.setColorFilter( ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);

        // From Lollipop on the framework loader takes a theme argument; older versions go through
        // AppCompatResources, which can also inflate vector drawables there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Load the images
            shapeIcon = context.getResources().getDrawable(R.drawable.shape_icon, null);
            pointIcon = context.getResources().getDrawable(R.drawable.point_icon2, null);
            multipointIcon = context.getResources().getDrawable(R.drawable.multipoint_icon, null);
            polylineIcon = context.getResources().getDrawable(R.drawable.polyline2, null);
            ringIcon = context.getResources().getDrawable(R.drawable.ring_icon, null);
            holeIcon = context.getResources().getDrawable(R.drawable.hole_icon, null);
            markerIcon = context.getResources().getDrawable(R.drawable.marker6b, null);
            legIcon = context.getResources().getDrawable(R.drawable.polyline, null);
        } else {
            // Load the images
            shapeIcon = AppCompatResources.getDrawable(context, R.drawable.shape_icon);
            pointIcon = AppCompatResources.getDrawable(context, R.drawable.point_icon2);
            multipointIcon = AppCompatResources.getDrawable(context, R.drawable.multipoint_icon);
            polylineIcon = AppCompatResources.getDrawable(context, R.drawable.polyline2);
            ringIcon = AppCompatResources.getDrawable(context, R.drawable.ring_icon);
            holeIcon = AppCompatResources.getDrawable(context, R.drawable.hole_icon);
            markerIcon = AppCompatResources.getDrawable(context, R.drawable.marker6b);
            legIcon = AppCompatResources.getDrawable(context, R.drawable.polyline);
        }

        // Tint the icons
        shapeIcon.setColorFilter( ResourcesCompat.getColor(context.getResources(), R.color.shape_color, null), PorterDuff.Mode.SRC_IN);
        pointIcon.setColorFilter( ResourcesCompat.getColor(context.getResources(), R.color.shape_color, null), PorterDuff.Mode.SRC_IN);
        multipointIcon.setColorFilter( ResourcesCompat.getColor(context.getResources(), R.color.shape_color, null), PorterDuff.Mode.SRC_IN);
        polylineIcon.setColorFilter( ResourcesCompat.getColor(context.getResources(), R.color.shape_color, null), PorterDuff.Mode.SRC_IN);
        ringIcon.setColorFilter( ResourcesCompat.getColor(context.getResources(), R.color.shape_color, null), PorterDuff.Mode.SRC_IN);
        holeIcon.setColorFilter( ResourcesCompat.getColor(context.getResources(), R.color.shape_color, null), PorterDuff.Mode.SRC_IN);
        markerIcon.setColorFilter( ResourcesCompat.getColor(context.getResources(), R.color.point_color, null), PorterDuff.Mode.SRC_IN);
        legIcon.setColorFilter( ResourcesCompat.getColor(context.getResources(), R.color.leg_color, null), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Chooses by class first and, for a Shape, by its type code; for example type 4 in container 1
     * gives holeIcon, type 4 in container 2 gives ringIcon, and type 7 falls to shapeIcon. A null
     * item or any other class returns null, which clears the type image in bindItem.
     */
    public final Drawable getIconFor(Feature item, int container) {
        Drawable retVal = null;

        if(item != null)
        {
            if(item instanceof Shape)
            {
                int shapeType = ((Shape) item).getType();

                switch(shapeType)
                {
                    case 1:
                        retVal = pointIcon;
                        break;
                    case 2:
                        retVal = multipointIcon;
                        break;
                    case 3:
                        retVal = polylineIcon;
                        break;
                    case 4:
                        // A ring in container 1 is shown as a hole
                        if(container == 1)
                        {
                            retVal = holeIcon;
                        }
                        else
                        {
                            retVal = ringIcon;
                        }
                        break;
                    default:
                        retVal = shapeIcon;
                        break;
                }
            }
            else if(item instanceof Point2)
            {
                retVal = markerIcon;
            }
            else if(item instanceof Leg)
            {
                retVal = legIcon;
            }
        }

        return retVal;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CandidateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.candidateobject_list_item, null, false);

        CandidateViewHolder vh = new CandidateViewHolder(v, selectableBackgroundId, selectableBorderlessBackgroundId);

        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindItem((CandidateViewHolder)holder, i);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * Fills one row from the TreeNodeRecord at index i; an id of -1 marks the insert-here entry,
     * otherwise the record type chooses which class the item is cast to for its label.
     */
    public void bindItem(CandidateViewHolder holder, int i){
        TreeNodeRecord node = (TreeNodeRecord)items.get(i);

        Feature item = node.getItem();
        int container = node.getContainer();

        String name;

        // Check if it's the add candidate
        if (item.getId() == -1) {
            // Set the special insert-here string
            holder.title.setText(R.string.inserthere);
        } else {
            switch (item.getRecordType()) {
                // The cast has to match the record type; for example, a type 23 item with label
                // North and id 12 is read as a Leg and titled "North [12]".
                case 23:
                    // Set the leg's name
                    name = ((Leg)item).getLabel() + " [" + item.getId() + "]";
                    holder.title.setText(name);
                    break;
                case 4:
                    // Set the name of the Point2
                    name = ((Point2) item).getLabel() + " [" + item.getId() + "]";
                    holder.title.setText(name);
                    break;
                case 3:
                    // Set the name of the shape
                    name = ((Shape) item).getLabel() + " [" + item.getId() + "]";
                    holder.title.setText(name);
                    break;
                default:
                    break;
            }
        }

        // Colour and clickability are set on every bind, in both directions, because a recycled
        // holder may still carry the previous node's state.
        holder.title.setTextColor(ContextCompat.getColor(context, (node.isSelectable()) ? R.color.colorAccent : R.color.colorPrimary));
        holder.title.setClickable(node.isSelectable());

        // Clearing the image with null matters for the same reason, so a reused row does not keep
        // an old marker.
        if(node.isHighlighted())
        {
            holder.expandView.setImageDrawable(collapsedContainerIcon);
        }
        else
        {
            holder.expandView.setImageDrawable(null);
        }

        // The container from the node decides between the hole and ring icons for type 4 shapes.
        holder.typeView.setImageDrawable(getIconFor(item, container));

        ImageView spacer = holder.spacerView;
        ViewGroup.LayoutParams lp = spacer.getLayoutParams();

        lp.width = 0;

        return;
    }

    @Override
    public void onItemSwiped(int position) {
    }

    /**
     * Example: moving from 1 to 3 in [A, B, C, D] removes B to give [A, C, D], then inserting at
     * index 3 appends it, giving [A, C, D, B]; position becomes 3 and the listener receives 3.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // The entry is taken out and put back at the target, so the rows between shift just as
        // the view shifts them. The data changes before notifyItemMoved so the view reads the new
        // order.
        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        position = toPosition;

        // Notify the change in position
        if(positionListener != null)
        {
            positionListener.onPositionChanged(position);
        }
    }

    /**
     * Tells an outside owner the row index after a drag move.
     */
    public interface OnPositionChangedListener
    {
        void onPositionChanged(int newPosition);
    }

    public OnPositionChangedListener positionListener;

    /**
     * Replaces any earlier listener, so only one is notified at a time; passing null stops the
     * notifications.
     */
    public void setPositionListener(OnPositionChangedListener listener)
    {
        positionListener = listener;
    }
}
