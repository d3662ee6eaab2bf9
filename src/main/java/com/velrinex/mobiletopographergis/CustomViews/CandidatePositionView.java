/*
 * A scrolling view that lists the children of a candidate source as records in an embedded
 * RecyclerView: shapes of a SurveyEntity, points of a PointGroupItem or legs of a RouteDetails.
 * Depending on the existing flag, it either marks the record at the selected position as
 * selectable or inserts a placeholder record there. updateCandidates is the entry point: it
 * empties the list, stores the source, position and flag, then rebuilds the list and notifies the
 * adapter. The adapter reports position changes back, which update selectedPosition and are
 * forwarded to the listener. Saved state keeps the position, flag and container id but not the
 * source.
 */
package com.velrinex.mobiletopographergis.CustomViews;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import unnamed.DialogAction;
import unnamed.DragSwipeCallback;
import unnamed.Feature;
import unnamed.PointGroupItem;
import unnamed.RouteDetails;
import unnamed.RouteLeg;
import unnamed.ShapePoint;
import unnamed.SurveyEntity;
import unnamed.TreeNodeRecord;

public class CandidatePositionView extends NestedScrollView
{
	/**
	 * May be null; the position callback checks it before forwarding.
	 */
	public OnCandidateSelectedListener listener;

	public interface OnCandidateSelectedListener
    {
		void onCandidateSelected(DialogAction candidateSource, int itemSelected);
	}

	public DialogAction candidateSource = null;
	public int selectedPosition = 0;
	public boolean existing = false;
	
	public int containerId = View.NO_ID;
	
	public RecyclerView recyclerView = null;
    public CandidateObjectAdapter2 adapter = null;
    /**
     * Raw list of TreeNodeRecord; this same list object is handed to the adapter in
     * setupRecyclerView.
     */
    public ArrayList items = new ArrayList();

	public CandidatePositionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context, attrs);
	}

    /**
     * Appends without clearing, so callers must empty items first, as updateCandidates does. Each
     * child record takes the list size at its creation as its index (0, 1, 2, ...). A source of
     * any other type adds no children.
     */
    public final void buildItems()
    {
        if(candidateSource instanceof SurveyEntity)
        {
            SurveyEntity entity = (SurveyEntity) candidateSource;
            for(PointGroupItem pgi: entity.getShapes())
            {
                TreeNodeRecord childRecord = new TreeNodeRecord(pgi.getShape(), items.size(), 0, false, false, false);
                items.add(childRecord);
            }
        } else if(candidateSource instanceof PointGroupItem){
            PointGroupItem pgi = (PointGroupItem) candidateSource;
            for(ShapePoint pnt: pgi.getPoints())
            {
                TreeNodeRecord childRecord = new TreeNodeRecord(pnt.getPoint(), items.size(), 0, false, false, false);
                items.add(childRecord);
            }
        } else if(candidateSource instanceof RouteDetails) {
            RouteDetails tr = (RouteDetails) candidateSource;
            for(RouteLeg ri: tr.getLegs())
            {
                TreeNodeRecord childRecord = new TreeNodeRecord(ri.getLeg(), items.size(), 0, false, false, false);
                items.add(childRecord);
            }
        }

        // Without existing, selectedPosition must lie between 0 and the child count, or the insert
        // throws. For example, 3 points and position 1 give 4 records with the placeholder second.
        if(existing)
        {
            // An out-of-range position leaves no record marked.
            if(selectedPosition < items.size())
                ((TreeNodeRecord)items.get(selectedPosition)).setSelectable(true);
        } else {
            // The placeholder gets Feature id -1 and, as its index, the child count before
            // insertion (3 for 3 children), whatever slot it lands in.
            // Feature is abstract: the placeholder is a bare record of type 0 that equals only
            // itself.
            items.add(selectedPosition, new TreeNodeRecord(
                    new Feature() {
                        public boolean matches(Object other) { return other == this; }
                        public int describeContents() { return 0; }
                    }, items.size(), 0, true, false, false));
        }


    }

	/**
	 * With null attrs, the field values stay as they are.
	 */
	public final void readAttributes(Context context, AttributeSet attrs)
	{
		if(attrs != null)
		{
			// A missing attribute keeps the field's current value.
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CandidatePositionView, 0, 0);
			selectedPosition = a.getInteger(R.styleable.CandidatePositionView_selectedPosition, selectedPosition);
			containerId = a.getInteger(R.styleable.CandidatePositionView_containerId, containerId);
			a.recycle();
		}	
	}
	
	/**
	 * The order matters: attributes must be read before the adapter is built, because it receives
	 * selectedPosition and containerId, and the adapter must exist before updateCandidates
	 * notifies it.
	 */
	public final void initView(Context context, AttributeSet attrs)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.candidateobject, this, true);
		
		readAttributes(context, attrs);
		
		getThemedAssets();
		
		setupLayoutTransition();
		setupRecyclerView();

		// candidateSource is still null here, so this call only clears the list.
		updateCandidates(candidateSource, selectedPosition, existing);
	}

    public final void refreshItems()
    {
        if(candidateSource != null) {
            buildItems();
            // Reports the whole list as new from index 0, which relies on updateCandidates having
            // already reported removal of the old items.
            adapter.notifyItemRangeInserted(0, items.size());
        }
    }
	
	public final void setupRecyclerView()
	{
		recyclerView = (RecyclerView) findViewById(R.id.candidateobject_RV_list);

        //Item animations are disabled
        recyclerView.setItemAnimator(null);

        // Auto-measure lets the list take its full content height inside this scroll view.
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        {
            @Override public boolean isAutoMeasureEnabled()
            {
                return true;
            }
        };

        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(false);
        // The list does not scroll itself; scrolling is left to this NestedScrollView.
        recyclerView.setNestedScrollingEnabled(false);

        // Position and container id are passed only once, at construction; later changes to these
        // fields are not pushed to the adapter here.
        adapter = new CandidateObjectAdapter2(getContext(), items, selectedPosition, containerId);
		adapter.setPositionListener(new CandidateObjectAdapter2.OnPositionChangedListener()
		{
			@Override
			public void onPositionChanged(int position)
			{
				// Keeps this view's position in step with the adapter, so it is saved and
				// reported.
				selectedPosition = position;
				if(listener != null)
					listener.onCandidateSelected(candidateSource, selectedPosition);
			}
		});

		recyclerView.setAdapter(adapter);

        //Drag and drop support for the list items
        final DragSwipeCallback callback = new DragSwipeCallback(adapter);

        final ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
	}
	
	public final void setupLayoutTransition()
	{
		final LinearLayout container = (LinearLayout) findViewById(R.id.candidateobject_LL_main);
        // Installs a fresh transition; the next line fetches that same object back from the
        // container.
        container.setLayoutTransition(new LayoutTransition());

		LayoutTransition transition = ((LinearLayout)findViewById(R.id.candidateobject_LL_main)).getLayoutTransition();
		transition.enableTransitionType(LayoutTransition.APPEARING);
		transition.enableTransitionType(LayoutTransition.DISAPPEARING);
		transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		transition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		transition.enableTransitionType(LayoutTransition.CHANGING);

		// Every transition type waits 300 ms before starting.
		transition.setStartDelay(LayoutTransition.APPEARING, 300);
		transition.setStartDelay(LayoutTransition.DISAPPEARING, 300);
		transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
		transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 300);
		transition.setStartDelay(LayoutTransition.CHANGING, 300);

		// The transition also animates the parent views as the container resizes.
		transition.setAnimateParentHierarchy(true);
	}

	private void getThemedAssets()
	{
	}
	
	public void updateCandidates(DialogAction candidateSource, int selectedPosition, boolean isExisting)
	{
		this.candidateSource = candidateSource;

		//Remove current items
		adapter.notifyItemRangeRemoved(0, items.size());
        items.clear();

		this.selectedPosition = selectedPosition;
		this.existing = isExisting;

		refreshItems();

		// The list height changes with the item count, so this view is measured again.
		requestLayout();
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
	    if(state instanceof Bundle)
	    {
	        Bundle bundle = (Bundle) state;
	        // The keys must match those written in onSaveInstanceState.
	        super.onRestoreInstanceState(bundle.getParcelable("SuperClass"));
	        selectedPosition = bundle.getInt("position", selectedPosition);
	        existing = bundle.getBoolean("existing", existing);
	        containerId = bundle.getInt("container", containerId);
	    } else
	        super.onRestoreInstanceState(state);
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
	    Bundle bundle = new Bundle();
	    // Wraps the parent state so that onRestoreInstanceState can unwrap it from the same key.
	    bundle.putParcelable("SuperClass", super.onSaveInstanceState());
	    bundle.putInt("container", containerId);
	    bundle.putInt("position", selectedPosition);
	    bundle.putBoolean("existing", existing);
	    return bundle;
	}

    @Override
    public void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
    {
        // Only this view's own state is restored, not the state of its children.
        super.dispatchThawSelfOnly(container);
    }

    @Override
    public void dispatchSaveInstanceState(SparseArray<Parcelable> container)
    {
        // Matches the restore: child views such as the RecyclerView are not frozen individually.
        super.dispatchFreezeSelfOnly(container);
    }

    public void clearListener()
	{
		listener = null;
	}

	public void setCandidatePositionViewListener(OnCandidateSelectedListener listener)
	{
		this.listener = listener;
	}
}
