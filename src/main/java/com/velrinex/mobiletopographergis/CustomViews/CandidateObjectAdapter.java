/*
 * Feeds a RecyclerView with a flat list of TreeNodeRecord rows, each wrapping a Feature, and draws
 * each row as a title, an expand/collapse toggle, a type icon and an indent spacer. The
 * constructor reads theme backgrounds and loads and tints every icon once, so binding only chooses
 * among drawables that already exist. onBindViewHolder passes the holder to bindItem, which reads
 * the record at that index of items. Clicks are not handled here: each ViewHolder forwards its
 * adapter position to the ItemListener it was handed when it was created.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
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

import unnamed.ArItem;
import unnamed.Entity;
import unnamed.Feature;
import unnamed.Point2;
import unnamed.Shape;
import unnamed.SurveyUnit;
import unnamed.TreeNodeRecord;

public class CandidateObjectAdapter extends RecyclerView.Adapter {


    /**
     * Rows in display order, where index i is bound to adapter position i. Elements are cast to
     * TreeNodeRecord when bound, and a null list is reported as zero items.
     */
    public final ArrayList items;
    /**
     * Chooses which record type may expand in canExpand: 0 for record type 1, 1 for type 2, 2 for
     * type 3, 3 for type 4 and 4 for type 10.
     */
    public final int displayMode;
    /**
     * showExpandable must be true for record types 1, 4 and 10 to expand, but types 2 and 3 ignore
     * it.
     */
    public final boolean selectable, showExpandable;
    /**
     * A value of 2 blocks expansion for every record whose feature id is not -1, whatever
     * displayMode is.
     */
    public final int filterMode;

    /**
     * Theme resource ids filled by initBackgrounds, or 0 if the theme lacks the attribute. Every
     * new ViewHolder receives them.
     */
    public int selectableBackgroundRes;
    public int selectableBorderlessBackgroundRes;
    public Drawable surveyIcon, entityIcon, pointIcon, polylineIcon, areaIcon, multipointIcon, shapeIcon, pointIcon2, polylineIcon2, ringIcon, holeIcon, markerIcon, contoursIcon, collapsedContainerIcon, expandedContainerIcon;
    public Drawable multipointIcon2;

    /**
     * Indent per tree level in pixels. The spacer width is the level times this value.
     */
    public int secondLevelMargin;
    public final Context context;
    public int viewHolderCount = 0;
    /**
     * Copied into each holder when it is created, so a later setItemListener call reaches only
     * holders created after it.
     */
    public ItemListener listener;

    public CandidateObjectAdapter(Context context, ArrayList items, int displayMode, boolean selectable, boolean showExpandable, int filterMode) {
        this.items = items;
        this.context = context;
        this.displayMode = displayMode;
        this.selectable = selectable;
        this.showExpandable = showExpandable;
        this.filterMode = filterMode;
        // Both steps run in the constructor so that backgrounds and icons exist before the
        // RecyclerView asks for the first holder.
        initBackgrounds();
        initIconsAndColors();
    }

    /**
     * Setup selectable background drawables
     */
    public final void initBackgrounds() {
        // getResourceId below reads index 0 and 1, which correspond to the order of this array.
        TypedArray a = context.obtainStyledAttributes(new int[]{
                R.attr.selectableItemBackground,
                R.attr.selectableItemBackgroundBorderless
        });
        selectableBackgroundRes = a.getResourceId(0, 0);
        selectableBorderlessBackgroundRes = a.getResourceId(1, 0);
        a.recycle();
    }

    /**
     * Load and tint the expand/collapse and item type icons
     */
    public final void initIconsAndColors() {
        // Loaded with the icons so that bindItem can compute the spacer width without a resource
        // lookup per row.
        secondLevelMargin = context.getResources().getDimensionPixelSize(R.dimen.entityaddsecondlevelmargin);
        // The getDrawable overload that takes a theme exists from API 21. Older devices use
        // AppCompatResources, which can also inflate vector drawables there.
        if (Build.VERSION.SDK_INT >= 21) {
            expandedContainerIcon = context.getResources().getDrawable(R.drawable.container_expanded, null);
            collapsedContainerIcon = context.getResources().getDrawable(R.drawable.container_collapsed, null);
            surveyIcon = context.getResources().getDrawable(R.drawable.survey, null);
            entityIcon = context.getResources().getDrawable(R.drawable.entity_icon, null);
            pointIcon = context.getResources().getDrawable(R.drawable.point_icon, null);
            multipointIcon = context.getResources().getDrawable(R.drawable.multipoint_icon, null);
            polylineIcon = context.getResources().getDrawable(R.drawable.polyline, null);
            areaIcon = context.getResources().getDrawable(R.drawable.area, null);
            shapeIcon = context.getResources().getDrawable(R.drawable.shape_icon, null);
            pointIcon2 = context.getResources().getDrawable(R.drawable.point_icon2, null);
            multipointIcon2 = context.getResources().getDrawable(R.drawable.multipoint2_icon, null);
            polylineIcon2 = context.getResources().getDrawable(R.drawable.polyline2, null);
            ringIcon = context.getResources().getDrawable(R.drawable.ring_icon, null);
            holeIcon = context.getResources().getDrawable(R.drawable.hole_icon, null);
            markerIcon = context.getResources().getDrawable(R.drawable.marker6b, null);
            contoursIcon = context.getResources().getDrawable(R.drawable.contours, null);
        } else {
            expandedContainerIcon = AppCompatResources.getDrawable(context, R.drawable.container_expanded);
            collapsedContainerIcon = AppCompatResources.getDrawable(context, R.drawable.container_collapsed);
            surveyIcon = AppCompatResources.getDrawable(context, R.drawable.survey);
            entityIcon = AppCompatResources.getDrawable(context, R.drawable.entity_icon);
            pointIcon = AppCompatResources.getDrawable(context, R.drawable.point_icon);
            multipointIcon = AppCompatResources.getDrawable(context, R.drawable.multipoint_icon);
            polylineIcon = AppCompatResources.getDrawable(context, R.drawable.polyline);
            areaIcon = AppCompatResources.getDrawable(context, R.drawable.area);
            shapeIcon = AppCompatResources.getDrawable(context, R.drawable.shape_icon);
            pointIcon2 = AppCompatResources.getDrawable(context, R.drawable.point_icon2);
            multipointIcon2 = AppCompatResources.getDrawable(context, R.drawable.multipoint2_icon);
            polylineIcon2 = AppCompatResources.getDrawable(context, R.drawable.polyline2);
            ringIcon = AppCompatResources.getDrawable(context, R.drawable.ring_icon);
            holeIcon = AppCompatResources.getDrawable(context, R.drawable.hole_icon);
            markerIcon = AppCompatResources.getDrawable(context, R.drawable.marker6b);
            contoursIcon = AppCompatResources.getDrawable(context, R.drawable.contours);
        }
        // SRC_IN keeps each icon's shape and replaces its colors. Container toggles get the
        // primary color, entity icons the entity color, shape icons the shape color. The filter is
        // set on the single Drawable instance, so every row showing that icon shares the tint.
        expandedContainerIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
        collapsedContainerIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
        surveyIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.survey_color, null), PorterDuff.Mode.SRC_IN);
        entityIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.entity_color, null), PorterDuff.Mode.SRC_IN);
        pointIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.entity_color, null), PorterDuff.Mode.SRC_IN);
        multipointIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.entity_color, null), PorterDuff.Mode.SRC_IN);
        polylineIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.entity_color, null), PorterDuff.Mode.SRC_IN);
        areaIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.entity_color, null), PorterDuff.Mode.SRC_IN);
        shapeIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.shape_color, null), PorterDuff.Mode.SRC_IN);
        pointIcon2.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.shape_color, null), PorterDuff.Mode.SRC_IN);
        multipointIcon2.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.shape_color, null), PorterDuff.Mode.SRC_IN);
        polylineIcon2.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.shape_color, null), PorterDuff.Mode.SRC_IN);
        ringIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.shape_color, null), PorterDuff.Mode.SRC_IN);
        holeIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.shape_color, null), PorterDuff.Mode.SRC_IN);
        markerIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.point_color, null), PorterDuff.Mode.SRC_IN);
        contoursIcon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.area_color, null), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Find an icon for a Feature
     * @param feature Feature for which we need icon
     * @param container At which container it is
     * @param expandable Whether the item can be expanded
     * @return The icon needed
     */
    public final Drawable getIconFor(Feature feature, int container, boolean expandable) {
        // A null feature yields a null drawable, which clears the row's type icon.
        if (feature == null)
            return null;

        else if (feature instanceof SurveyUnit)
            return surveyIcon;

        else if (feature instanceof Entity) {
            // Entity types 1 to 4 map to the point, multipoint, polyline and area icons. Any other
            // value falls back to the generic entity icon.
            switch (((Entity) feature).getType()) {
                case 1:
                    return pointIcon;
                case 2:
                    return multipointIcon;
                case 3:
                    return polylineIcon;
                case 4:
                    return areaIcon;
                default:
                    return entityIcon;
            }
        } else if (feature instanceof Shape) {
            // Shapes use the second icon set. Type 4 depends on where the shape sits.
            switch (((Shape) feature).getType()) {
                case 1:
                    return pointIcon2;
                case 2:
                    return multipointIcon2;
                case 3:
                    return polylineIcon2;
                case 4: {
                    // The same type-4 shape shows holeIcon under container 1 and ringIcon under
                    // container 0 or any other value.
                    if (container == 1)
                        return holeIcon;
                    else
                        return ringIcon;
                }
                default:
                    return shapeIcon;
            }

        } else if (feature instanceof Point2) {
            return markerIcon;
        } else if (feature instanceof ArItem) {
            return contoursIcon;
        }
        // Any other Feature subclass gets no icon.
        return null;
    }

    /**
     * Determines whether an item can be expanded, based on its type and the adapter's display settings
     * @param item item to evaluate
     * @return if it can be expanded or not
     */
    public final boolean canExpand(TreeNodeRecord item) {
        // A record whose feature id is -1 can always expand, before any display setting is
        // checked.
        if (item.getItem().getId() == -1) {
            return true;
        }
        // Otherwise displayMode must match the record type and filterMode must not be 2. Example:
        // an entity (type 2) with displayMode 1 and filterMode 0 can expand even when
        // showExpandable is false.
        switch (item.getItem().getRecordType()) {
            case 1:
                return displayMode == 0 && showExpandable && filterMode != 2;
            case 2:
                return displayMode == 1 && filterMode != 2;
            case 3:
                return displayMode == 2 && filterMode != 2;
            case 4:
                return displayMode == 3 && showExpandable && filterMode != 2;
            case 10:
                return displayMode == 4 && showExpandable && filterMode != 2;
            default:
                return false;
        }
    }

    public void bindItem(CandidateObjectAdapter.ViewHolder holder, int i) {
        boolean canExpand;
        // The cast assumes that every element of items is a TreeNodeRecord.
        TreeNodeRecord item = (TreeNodeRecord) items.get(i);
        // The result is passed to getIconFor. The toggle icon itself is chosen by the highlighted
        // flag below.
        canExpand = canExpand(item);
        Feature feature = item.getItem();
        int container = item.getContainer();
        // The title is the label followed by the id in brackets, or the label alone when the id is
        // -1. For example, label "Well" with id 12 gives "Well [12]". A record type other than 1,
        // 2, 3, 4 or 10 leaves the recycled view's previous title.
        switch (feature.getRecordType()) {
            case 1:
                holder.titleView.setText(((SurveyUnit) feature).getLabel() + (feature.getId() != -1 ? " [" + feature.getId() + "]" : ""));
                break;
            case 2:
                holder.titleView.setText(((Entity) feature).getLabel() + (feature.getId() != -1 ? " [" + feature.getId() + "]" : ""));
                break;
            case 3:
                holder.titleView.setText(((Shape) feature).getLabel() + (feature.getId() != -1 ? " [" + feature.getId() + "]" : ""));
                break;
            case 4:
                holder.titleView.setText(((Point2) feature).getLabel() + (feature.getId() != -1 ? " [" + feature.getId() + "]" : ""));
                break;
            case 10:
                holder.titleView.setText(((ArItem) feature).getLabel() + (feature.getId() != -1 ? " [" + feature.getId() + "]" : ""));
                break;
        }

        // Selectable rows use the accent color and accept clicks. Other rows use the primary color
        // and their title ignores taps, so onItemClicked is not fired.
        holder.titleView.setTextColor(ContextCompat.getColor(context, item.isSelectable() ? R.color.colorAccent : R.color.colorPrimary));
        holder.titleView.setClickable(item.isSelectable());

        // Only highlighted rows show a toggle, chosen by the expanded flag. Other rows clear it so
        // that a recycled view does not keep an old toggle.
        if (item.isHighlighted()) {
            holder.expandView.setImageDrawable(item.isExpanded() ? expandedContainerIcon : collapsedContainerIcon);
        } else {
            holder.expandView.setImageDrawable(null);
        }

        holder.typeView.setImageDrawable(getIconFor(feature, container, canExpand));
        // The indent grows linearly with depth: level 2 with a 16 px margin gives a 32 px spacer.
        // Level 0 gives a zero-width spacer.
        holder.spacerView.getLayoutParams().width = item.getLevel() * secondLevelMargin;
    }

    @Override
    public CandidateObjectAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Counts holders created over the adapter's lifetime. Recycled holders are not counted
        // again.
        viewHolderCount++;
        // The view is inflated without attaching it, because the RecyclerView adds row views
        // itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.candidateobject_list_item, null, false);
        ViewHolder viewHolder = new ViewHolder(v, selectableBackgroundRes, selectableBorderlessBackgroundRes);
        viewHolder.listener = this.listener;
        return viewHolder;
    }

    public void setItemListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so an adapter built with null items shows nothing.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder only returns this class's ViewHolder.
        bindItem((ViewHolder) holder, i);
    }

    /**
     * Looks up the row's child views once and wires input: a title tap calls onItemClicked, a
     * toggle tap calls onExpandClicked and a toggle long press calls onExpandLongClicked, each
     * with the current adapter position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public ImageView expandView, spacerView, typeView;

        public ItemListener listener;

        public ViewHolder(View v, int selectableBackgroundRes, int selectableBorderlessBackgroundRes) {
            super(v);
            titleView = v.findViewById(R.id.candidateobject_list_item_TVItem);
            titleView.setOnClickListener(this);
            // Gives the title the theme's touch feedback. The borderless variant below is for the
            // round toggle.
            titleView.setBackgroundResource(selectableBackgroundRes);
            spacerView = v.findViewById(R.id.candidateobject_list_item_IVSpacer);

            expandView = v.findViewById(R.id.candidateobject_list_item_IVExpand);
            expandView.setBackgroundResource(selectableBorderlessBackgroundRes);
            expandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it reflects moves. It is
                    // RecyclerView.NO_POSITION (-1) while the row is being removed.
                    if (listener != null)
                        listener.onExpandClicked(getAdapterPosition());
                }
            });
            expandView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long press is consumed only when a listener exists. Otherwise it returns
                    // false and the event is not handled here.
                    if (listener != null) {
                        listener.onExpandLongClicked(getAdapterPosition());
                        return true;
                    }
                    return false;
                }
            });

            typeView = v.findViewById(R.id.candidateobject_list_item_IVType);
        }

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onItemClicked(getAdapterPosition());
        }
    }

    /**
     * Callbacks receive adapter positions, which index items directly.
     */
    public interface ItemListener {
        void onItemClicked(int position);

        void onExpandClicked(int position);

        void onExpandLongClicked(int position);
    }


}
