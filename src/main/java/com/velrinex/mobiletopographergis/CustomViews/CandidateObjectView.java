/*
 * Shows a survey as a flattened, collapsible tree in a RecyclerView so the user can pick one
 * survey, entity, shape, point or AR item, or an "add new" row, at a chosen depth. addSurveyRows
 * walks the Survey depth-first into items, with each row's position equal to its index and its
 * level equal to its depth. rebuild then prunes rows, and refreshVisible syncs visibleItems, which
 * the adapter holds by reference, firing insert and remove notifications. Every setter that
 * changes the row shape runs updateFlags, rebuild and refreshVisible in that order. Clicks resolve
 * ancestors by scanning items backward by level and reach the listener with a numeric type code.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;

import unnamed.ArItem;
import unnamed.Entity;
import unnamed.Feature;
import unnamed.Point2;
import unnamed.PointGroupItem;
import unnamed.ShapePoint;
import unnamed.Shape;
import unnamed.Survey;
import unnamed.SurveyEntity;
import unnamed.SurveyPlan;
import unnamed.SurveyUnit;
import unnamed.TreeNodeRecord;

public class CandidateObjectView extends FrameLayout {


    //ui
    public RecyclerView list = null;
    /**
     * Created in setupRecycler with the lastLevel, add flags and mode in force at that time; later
     * setter calls do not pass new values to it.
     */
    public CandidateObjectAdapter adapter = null;

    /**
     * Complete flattened tree in depth-first order. Each row's position must equal its index,
     * because visibleItems rows find their source through getPosition. Every code path that
     * removes a row renumbers the rows after it.
     */
    public ArrayList<TreeNodeRecord> items = new ArrayList<>();
    /**
     * Same list object the adapter displays, so it may only change through insertVisible,
     * removeRow, toggleExpand, toggleSelectAll and rebuild, which send the matching adapter
     * notifications.
     */
    public ArrayList<TreeNodeRecord> visibleItems = new ArrayList<>();


    public Survey data = null;

    /**
     * A value of 1 drops the root survey row, makes parent rows unselectable and forces mode 0
     * through updateFlags.
     */
    public int contents = 0;
    /**
     * Depth of the selectable target: 0 surveys, 1 entities, 2 shapes, 3 points, 4 AR items.
     * removeMismatched maps it to a record type, and addSurveyRows stops descending at it.
     */
    public int lastLevel = 3;
    /**
     * Mode 0 hides every add-new and create row, and mode 2 makes nothing selectable, both
     * enforced by updateFlags.
     */
    public int mode = 0;

    public boolean onlyPrimary = false;
    public boolean selectableObject = true;
    public boolean selectableParent = true;
    public boolean selectableMaster = false;

    public boolean addNewObject = true;
    public boolean addNewParent = true;
    public boolean createNewSurvey = true;

    public boolean expanded = true;

    public final int typeIds[] = new int[]{1, 2, 3, 4};
    public final int sizeIds[] = new int[]{1, 2, 3, 4};


    //listener
    public CandidateObjectViewListener listener;

    public CandidateObjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * The order matters: the layout must be inflated before the transition and recycler setup look
     * up their views. readAttributes must run before setupRecycler so the adapter gets the XML
     * values. setData(null) leaves both row lists empty.
     */
    public final void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.candidateobject, this, true);

        readAttributes(context, attrs);

        getThemedAssets();

        setupTransitions();

        setupRecycler();

        setData(data);

    }

    private void getThemedAssets() {



    }

    /**
     * Restores only this view's own state, so the inflated children don't restore theirs by id.
     * The rows are rebuilt from data instead.
     */
    @Override
    public void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }

    @Override
    public void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchFreezeSelfOnly(container);
    }

    /**
     * The state is a Bundle with the parent's state under "SuperClass". Nothing here rebuilds the
     * rows, so the restored flags only show after the next rebuild.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {

        if (state instanceof Bundle) {

            Bundle b = (Bundle) state;
            super.onRestoreInstanceState(b.getParcelable("SuperClass"));

            lastLevel = b.getInt("lastLevel", lastLevel);
            contents = b.getInt("contents", contents);
            mode = b.getInt("mode", mode);

            expanded = b.getBoolean("expanded", expanded);
            onlyPrimary = b.getBoolean("onlyPrimary", onlyPrimary);
            selectableObject = b.getBoolean("selectableObject", selectableObject);
            selectableParent = b.getBoolean("selectableParent", selectableParent);

            addNewObject = b.getBoolean("addNewObject", addNewObject);
            addNewParent = b.getBoolean("addNewParent", addNewParent);
            createNewSurvey = b.getBoolean("createNewSurvey", createNewSurvey);

        } else
            super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();

        b.putParcelable("SuperClass", super.onSaveInstanceState());

        b.putInt("lastLevel", lastLevel);
        b.putInt("contents", contents);

        b.putInt("mode", mode);

        b.putBoolean("expanded", expanded);
        b.putBoolean("onlyPrimary", onlyPrimary);

        b.putBoolean("selectableObject", selectableObject);
        b.putBoolean("selectableParent", selectableParent);

        b.putBoolean("addNewObject", addNewObject);
        b.putBoolean("addNewParent", addNewParent);
        b.putBoolean("createNewSurvey", createNewSurvey);

        return b;
    }

    /**
     * Reads the XML attributes over the field defaults.
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CandidateObjectView, 0, 0);
            // With attributes present, lastLevel defaults
            // to 3 and mode to 1. Without them, mode stays 0 and updateFlags does not run.
            contents = a.getInteger(R.styleable.CandidateObjectView_contents, contents);
            lastLevel = a.getInteger(R.styleable.CandidateObjectView_lastLevel, 3);
            mode = a.getInteger(R.styleable.CandidateObjectView_mode, 1);
            expanded = a.getBoolean(R.styleable.CandidateObjectView_expanded, expanded);
            onlyPrimary = a.getBoolean(R.styleable.CandidateObjectView_onlyPrimary, onlyPrimary);
            selectableObject = a.getBoolean(R.styleable.CandidateObjectView_selectableObject, selectableObject);
            selectableParent = a.getBoolean(R.styleable.CandidateObjectView_selectableParent, selectableParent);
            selectableMaster = a.getBoolean(R.styleable.CandidateObjectView_selectableMaster, selectableMaster);
            addNewObject = a.getBoolean(R.styleable.CandidateObjectView_addNewObject, addNewObject);
            addNewParent = a.getBoolean(R.styleable.CandidateObjectView_addNewParent, addNewParent);
            createNewSurvey = a.getBoolean(R.styleable.CandidateObjectView_createNewSurvey, createNewSurvey);
            a.recycle();

            // Runs after every attribute has been read. A contents of 1 or a mode of 0 from XML
            // therefore overrides the add and select flags declared alongside it.
            updateFlags();
        }
    }

    /**
     * All five transition kinds start after 500 ms, and setAnimateParentHierarchy makes the
     * enclosing layouts animate their size change as rows appear and vanish.
     */
    public final void setupTransitions() {

        LinearLayout view = (LinearLayout) findViewById(R.id.candidateobject_LL_main);

        LayoutTransition lt = new LayoutTransition();

        view.setLayoutTransition(lt);

        lt = ((LinearLayout) findViewById(R.id.candidateobject_LL_main)).getLayoutTransition();

        lt.enableTransitionType(LayoutTransition.CHANGING);
        lt.enableTransitionType(LayoutTransition.APPEARING);
        lt.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        lt.enableTransitionType(LayoutTransition.DISAPPEARING);
        lt.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);

        lt.setStartDelay(LayoutTransition.CHANGING, 500);
        lt.setStartDelay(LayoutTransition.APPEARING, 500);
        lt.setStartDelay(LayoutTransition.CHANGE_APPEARING, 500);
        lt.setStartDelay(LayoutTransition.DISAPPEARING, 500);
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 500);

        lt.setAnimateParentHierarchy(true);
    }

    /**
     * Drops the root survey row when contents is 1. The remaining rows shift up one level and one
     * position, so their positions still match their indices, and the old children become the top
     * level.
     */
    public final void removeFirstIfContents() {
        if (contents == 1) {
            if (items != null && items.size() > 0) {
                items.remove(0);

                for (TreeNodeRecord r : items) {
                    r.setLevel(r.getLevel() - 1);
                    r.setPosition(r.getPosition() - 1);
                }
            }
        }
    }

    /**
     * Keeps rows of the target record type, and keeps any other row only while it has children.
     * Example: levels [survey 0, entity 1] with lastLevel 3 (type 4). The entity is the last row,
     * so it is removed. Stepping back to -1 then rechecks the survey, which is now last, so it
     * goes too.
     */
    public final void removeMismatched() {

        int type = 1; //unit
        switch (lastLevel) {
            case 1:
                type = 2; //entity
                break;
            case 2:
                type = 3; //shape
                break;

            case 3:
                type = 4; //point
                break;
            case 4:
                type = 10; //ar item
                break;

        }

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItem().getRecordType() == type)
                continue;
            else {
                // A row has no children when it is the last row, or when the next row is not
                // deeper.
                if (i == items.size() - 1 || items.get(i).getLevel() >= items.get(i + 1).getLevel()) {
                    items.remove(i);

                    // Renumbers the rows that slid up so position stays equal to index.
                    for (int j = i; j < items.size(); j++) {
                        items.get(j).setPosition(j);
                    }

                    // Step back so the row above the removed one and the row that slid into index
                    // i are checked too.
                    i = Math.max(i - 2, -1);
                }
            }
        }
    }

    /**
     * Wires the adapter's callbacks: a tap selects, the expand control toggles one row, and a long
     * press on it toggles every highlighted row.
     */
    public final void setupRecycler() {

        list = (RecyclerView) findViewById(R.id.candidateobject_RV_list);

        // Turning auto-measure on lets the list size itself to its rows inside a wrap-content
        // parent.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean isAutoMeasureEnabled() {
                return true;
            }
        };

        list.setLayoutManager(layoutManager);

        list.setHasFixedSize(false);
        // With nested scrolling off, the list does not consume nested scroll events, so an
        // enclosing scroll container moves instead.
        list.setNestedScrollingEnabled(false);

        adapter = new CandidateObjectAdapter(getContext(), visibleItems, lastLevel, addNewParent, addNewParent, mode);

        adapter.setItemListener(new CandidateObjectAdapter.ItemListener() {
            @Override
            public void onItemClicked(int position) {
                CandidateObjectView.this.onItemClicked(position);
            }

            @Override
            public void onExpandClicked(int position) {
                CandidateObjectView.this.toggleExpand(position);
            }

            @Override
            public void onExpandLongClicked(int position) {
                CandidateObjectView.this.toggleSelectAll(position);
            }
        });


        list.setAdapter(adapter);

    }

    /**
     * Maps a visible row back to its row in items, then reports its ancestors and a type code. The
     * tens digit gives the kind (1 survey, 2 entity, 3 shape, 4 point, 5 AR item), and the units
     * digit is 0 for an add-new row (id -1) and 1 for an existing object. The level-0
     * create-survey row reports 1.
     */
    public final void onItemClicked(int visiblePosition) {

        TreeNodeRecord record = visibleItems.get(visiblePosition);

        TreeNodeRecord item = items.get(record.getPosition());

        if (item != null) {

            if (item.getItem() instanceof SurveyUnit) {

                // An add-new survey row at level 0 can only be the create-new-survey row appended
                // at the top level.
                if (item.getItem().getId() == -1)
                    if (item.getLevel() == 0) {
                        //project
                        if (listener != null)
                            listener.onObjectSelected(item, item.getItem(), null, null, null, 1);
                    } else {
                        //subsurvey add new
                        SurveyUnit master = findOwnerSurvey(item.getPosition(), item.getLevel());
                        if (listener != null)
                            listener.onObjectSelected(item, item.getItem(), master, null, null, 10);
                    }
                else {
                    //subsurvey
                    SurveyUnit master = findOwnerSurvey(item.getPosition(), item.getLevel());
                    if (listener != null)
                        listener.onObjectSelected(item, item.getItem(), master, null, null, 11);
                }

            } else if (item.getItem() instanceof Entity) {

                int parentIndex = findParentIndex(item.getPosition());

                if (listener != null)
                    listener.onObjectSelected(item, item.getItem(), parentIndex == -1 ? null : (SurveyUnit) items.get(parentIndex).getItem(), null, null, item.getItem().getId() == -1 ? 20 : 21);

            } else if (item.getItem() instanceof Shape) {

                // Climbs two levels. If the entity index is -1, findParentIndex(-1) runs no loop
                // and also returns -1, so both arguments arrive as null.
                int entityIndex = findParentIndex(item.getPosition());
                int parentIndex = findParentIndex(entityIndex);


                if (listener != null)
                    listener.onObjectSelected(item, item.getItem(), parentIndex == -1 ? null : (SurveyUnit) items.get(parentIndex).getItem(), entityIndex == -1 ? null : (Entity) items.get(entityIndex).getItem(), null, item.getItem().getId() == -1 ? 30 : 31);
            } else if (item.getItem() instanceof Point2) {

                int shapeIndex = findParentIndex(item.getPosition());
                int entityIndex = findParentIndex(shapeIndex);
                int parentIndex = findParentIndex(entityIndex);

                if (listener != null)
                    listener.onObjectSelected(item, item.getItem(), parentIndex == -1 ? null : (SurveyUnit) items.get(parentIndex).getItem(), entityIndex == -1 ? null : (Entity) items.get(entityIndex).getItem(), shapeIndex == -1 ? null : (Shape) items.get(shapeIndex).getItem(), item.getItem().getId() == -1 ? 40 : 41);

            } else if (item.getItem() instanceof ArItem) { //ar item

                int parentIndex = findParentIndex(item.getPosition());

                if (listener != null)
                    listener.onObjectSelected(item, item.getItem(), parentIndex == -1 ? null : (SurveyUnit) items.get(parentIndex).getItem(), null, null, item.getItem().getId() == -1 ? 50 : 51);

            }

        }

    }

    /**
     * Scans backward for the nearest row shallower than node and returns -1 when none exists.
     * Example: levels [0,1,2,2] with node 3 skips index 2 (level 2) and returns 1.
     */
    public final int findParentIndex(int node) {

        for (int i = (node - 1); i >= 0; i--) {

            int child_level = items.get(node).getLevel();
            int parent_level = items.get(i).getLevel();


            if (parent_level < child_level) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the nearest row above node that is both shallower than child_level and holds a
     * SurveyUnit. Shallower rows of other kinds are skipped. It returns null for the root.
     */
    public final SurveyUnit findOwnerSurvey(int node, int child_level) {
        for (int i = (node - 1); i >= 0; i--) {
            if (items.get(i).getLevel() < child_level)
                if (items.get(i).getItem() instanceof SurveyUnit)
                    return (SurveyUnit) items.get(i).getItem();
        }

        return null;
    }


    /**
     * Flips one row. visibleItems holds the same record objects as items, so both setExpanded
     * calls change the same record.
     */
    public final void toggleExpand(int position) {

        int pp = visibleItems.get(position).getPosition();
        boolean becomesExpanded = !items.get(pp).isExpanded();
        int expandLevel = visibleItems.get(position).getLevel();

        items.get(pp).setExpanded(becomesExpanded);
        visibleItems.get(position).setExpanded(becomesExpanded);

        adapter.notifyItemChanged(position);

        // On collapse, every contiguous deeper row after this one is collapsed as well.
        // isVisibleRow shows any expanded row whatever its parent's state, so skipping this would
        // leave grandchildren on screen.
        if (!becomesExpanded) {

            int j = 1;
            while ((pp + j) < items.size() && items.get(pp + j).getLevel() > expandLevel) {
                items.get(pp + j).setExpanded(becomesExpanded);
                j++;
            }

        }


        refreshVisible();
    }

    /**
     * Uses the long-pressed row's flipped state as the target and applies it to every highlighted
     * row in both lists. refreshVisible then shows or hides the rows around them.
     */
    public final void toggleSelectAll(int position) {

        boolean becomesExpanded = !visibleItems.get(position).isExpanded();


        for (int i = 0; i < visibleItems.size(); i++) {
            if (visibleItems.get(i).isHighlighted() && visibleItems.get(i).isExpanded() != becomesExpanded) {

                adapter.notifyItemChanged(i);

                visibleItems.get(i).setExpanded(becomesExpanded);
            }
        }

        for (TreeNodeRecord item : items) {
            if (item.isHighlighted())
                item.setExpanded(becomesExpanded);
        }

        refreshVisible();

    }

    /**
     * The removal notice goes out before the lists are cleared so the adapter's count matches the
     * emptied list. visibleItems stays empty until the caller runs refreshVisible.
     */
    public final void rebuild() {
        adapter.notifyItemRangeRemoved(0, visibleItems.size());
        items.clear();
        visibleItems.clear();
        if (data != null) {
            addSurveyRows(data, 0);
            removeFirstIfContents();
            removeMismatched();
        }
    }

    /**
     * Walks items in order. offset counts the hidden rows passed so far, so row i belongs at i -
     * offset in visibleItems. Example: with five rows and row 2 hidden, rows 0 and 1 map to 0 and
     * 1, row 2 is removed at 2, and rows 3 and 4 map to 2 and 3.
     */
    public final ArrayList<TreeNodeRecord> refreshVisible() {

        int offset = 0;
        for (int i = 0; i < items.size(); i++) {

            if (!isVisibleRow(i)) {
                removeRow(i, offset);
                offset++;

            } else {

                insertVisible(i, offset);

            }
        }

        return visibleItems;
    }

    public final void insertVisible(int position, int offset) {


        //which item is at this position in the visible list?

        int p = position - offset;


        // Inserts only when the slot is past the end or holds a different row, so rows already
        // shown are not added twice.
        if (p == visibleItems.size() || visibleItems.get(p).getPosition() != position) {
            visibleItems.add(p, items.get(position));
            adapter.notifyItemInserted(p);
        }

    }

    /**
     * Level-0 rows always show. Any other row shows when it is expanded itself or when its nearest
     * shallower row is expanded.
     */
    public final boolean isVisibleRow(int node) {

        if (items.get(node).getLevel() == 0)
            return true;
        else {
            if (items.get(node).isExpanded())
                return true;
            else {
                if (items.get(findLowerLevelIndex(node)).isExpanded())
                    return true;
            }
        }

        return false;
    }

    /**
     * Like findParentIndex, but it never examines index 0 and falls back to 0, so rows with no
     * shallower row above them count row 0 as their parent.
     */
    public final int findLowerLevelIndex(int child) {
        int child_level = items.get(child).getLevel();

        for (int i = (child - 1); i > 0; i--) {
            if (items.get(i).getLevel() < child_level) {
                return i;
            }
        }

        return 0;
    }

    public final void removeRow(int position, int offset) {

        //which item is at this position in the visible list?

        int p = position - offset;

        // Slot 0 is never removed here; it holds a level-0 row, which isVisibleRow always shows.
        // The position check removes only the row being hidden.
        if (p > 0 && p < visibleItems.size()) {
            if (visibleItems.get(p).getPosition() == position) {
                adapter.notifyItemRemoved(p);
                visibleItems.remove(p);
            }

        }


    }


    /**
     * Appends one survey and its contents depth-first at the given level, recursing for
     * subsurveys. Each row's position is items.size() at the moment it is added, which keeps
     * positions equal to indices. Entities go at level+1, shapes at level+2, points and AR insert
     * rows at level+3, and area rows at level+1.
     */
    public final void addSurveyRows(Survey rec, int level) {

        if (rec != null) {

            // Selectable flag example: a root survey (level 0) with contents 0 fails the second
            // clause, so it is selectable only through selectableMaster while lastLevel is 0.
            items.add(new TreeNodeRecord(rec.getSurveyInfo(), items.size(), level, (selectableMaster && level == 0 && lastLevel == 0) || ((lastLevel == 0 ? selectableObject : selectableParent) && (contents != 0 || level != 0)), true, expanded));

            if (!onlyPrimary)
                for (Survey r : rec.getSubsurveys()) {
                    addSurveyRows(r, level + 1);
                }

            // Surveys are the target only when lastLevel is 0, which is why addNewObject or
            // addNewParent decides whether the add-subsurvey row appears.
            if (((lastLevel == 0 && addNewObject) || (lastLevel != 0 && addNewParent)) && !onlyPrimary) {
                items.add(new TreeNodeRecord(new SurveyUnit(-1, getResources().getString(R.string.addnewsubsurvey), "", 0, 0, ""), items.size(), level + 1, true, false, false));
            }


            // Levels 0 and 4 list no entities. Level 4 lists the survey's area rows instead,
            // followed by an AR insert row.
            if (lastLevel == 0 || lastLevel == 4) {

                if (lastLevel == 4) {

                    for (SurveyPlan plan : rec.getAreas()) {
                        items.add(new TreeNodeRecord(plan.getArea(), items.size(), level + 1, true, false, false, plan.getMarker(), plan.getMarkerColor(), plan.getLineColor(), -1, -1, -1));
                    }

                    if (addNewObject) {
                        items.add(new TreeNodeRecord(new ArItem(-1, getResources().getString(R.string.inserthere), "", "", -1, -1), items.size(), level + 3, true, false, true));
                    }
                } else {
                    //only surveys are listed, so the last row has nothing to expand
                    items.get(items.size() - 1).setExpanded(false);
                    items.get(items.size() - 1).setExpanded(false);
                }
            } else {


                // Each nested block stops at lastLevel. Entities with lastLevel 1 get no shapes,
                // and shapes with lastLevel 2 get no points.
                for (SurveyEntity subentity : rec.getEntities()) {

                    items.add(new TreeNodeRecord(subentity.getEntity(), items.size(), level + 1, lastLevel == 1 ? selectableObject : selectableParent, lastLevel != 1, lastLevel != 1 && expanded, subentity.getMarker(), subentity.getMarkerColor(), subentity.getLineColor(), subentity.getFillColor(), -1, -1));

                    if (lastLevel != 1) {

                        for (PointGroupItem group : subentity.getShapes()) {

                            items.add(new TreeNodeRecord(group.getShape(), items.size(), level + 2, lastLevel == 2 ? selectableObject : selectableParent, lastLevel != 2, lastLevel != 2 && expanded, -1, -1, -1, -1, group.getPosition(), group.getContainer()));

                            if (lastLevel != 2) {
                                for (ShapePoint item : group.getPoints()) {
                                    items.add(new TreeNodeRecord(item.getPoint(), items.size(), level + 3, selectableObject, false, false, -1, -1, -1, -1, item.getPosition(), -1));
                                }

                                // A shape of type 1 gets the point insert row only while it has no
                                // points. Other shapes always get it when addNewObject is set.
                                if (addNewObject && (group.getShape().getType() != 1 || group.getNumPoints() <= 0))
                                    items.add(new TreeNodeRecord(new Point2(-1, getResources().getString(R.string.inserthere), Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0, 0, 0, "", ""), items.size(), level + 3, true, false, false));

                            }

                        }

                        if ((lastLevel == 2 && addNewObject) || (lastLevel != 2 && addNewParent)) {
                            // The label reads "insert here" when shapes are the target and "add
                            // new shape" when they are only parents. The entity row below follows
                            // the same rule.
                            items.add(new TreeNodeRecord(new Shape(-1, 0, getResources().getString(lastLevel == 2 ? R.string.inserthere : R.string.addnewshape), ""), items.size(), level + 2, true, false, false));
                        }

                    }


                }


                if ((lastLevel == 1 && addNewObject) || (lastLevel != 1 && addNewParent)) {
                    items.add(new TreeNodeRecord(new Entity(-1, 0, getResources().getString(lastLevel != 1 ? R.string.addnewentity : R.string.inserthere), ""), items.size(), level + 1, true, false, false));
                }


            }


            // Only the outermost call (level 0) appends the create-new-survey row, so subsurveys
            // never get one.
            if (createNewSurvey && level == 0) {
                items.add(new TreeNodeRecord(new SurveyUnit(-1, getResources().getString(R.string.createnewsurvey3d), "", 0, 0, ""), items.size(), level, true, false, false));
            }


        }


    }

    /**
     * Replaces the source survey and rebuilds both row lists. A null survey leaves both lists
     * empty.
     */
    public void setData(Survey rec) {
        data = rec;

        rebuild();

        refreshVisible();

    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        updateFlags();
        rebuild();
        refreshVisible();
    }

    /**
     * Overwrites the flags rather than masking them. Anything cleared here stays false if mode
     * changes later and must be set again. In mode 0, setAddNewObject(true) is reset to false at
     * once.
     */
    public final void updateFlags() {
        if (contents == 1) {
            mode = 0;
            selectableParent = false;
        }

        if (mode == 0)
            addNewParent = addNewObject = createNewSurvey = false;
        else if (mode == 2)
            selectableParent = selectableObject = false;
    }


    //intface

    public void setCandidateObjectViewListener(CandidateObjectViewListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    public int getLastLevel() {
        return lastLevel;
    }

    public void setLastLevel(int lastLevel) {
        this.lastLevel = lastLevel;
        updateFlags();
        rebuild();
        refreshVisible();
    }

    public int getContents() {
        return contents;
    }

    /**
     * Stores the value only. It takes effect, including the mode change through updateFlags, on
     * the next setter or setData call that rebuilds.
     */
    public void setContents(int contents) {
        this.contents = contents;
    }

    public void setAddNewObject(boolean addNewObject) {
        this.addNewObject = addNewObject;
        updateFlags();
        rebuild();
        refreshVisible();

    }

    public void setAddNewParent(boolean addNewParent) {
        this.addNewParent = addNewParent;
        updateFlags();
        rebuild();
        refreshVisible();
    }

    public void setSelectableParent(boolean selectableParent) {
        this.selectableParent = selectableParent;
        updateFlags();
        rebuild();
        refreshVisible();

    }

    public void setSelectableObject(boolean selectableObject) {
        this.selectableObject = selectableObject;
        updateFlags();
        rebuild();
        refreshVisible();
    }

    public void setSelectableMaster(boolean selectableMaster) {
        this.selectableMaster = selectableMaster;
        updateFlags();
        rebuild();
        refreshVisible();
    }

    public void setCreateNewSurvey(boolean createNewSurvey) {
        this.createNewSurvey = createNewSurvey;
        updateFlags();
        rebuild();
        refreshVisible();

    }

    /**
     * Sets the initial expansion for survey, entity and shape rows created by the rebuild that
     * follows.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        updateFlags();
        rebuild();
        refreshVisible();
    }


    //callbacks
    public interface CandidateObjectViewListener {
        /**
         * type carries the code built in onItemClicked. parent, entity and shape are null when the
         * clicked row has no such ancestor or when its kind doesn't use them.
         */
        public void onObjectSelected(TreeNodeRecord clickedItem, Feature item, SurveyUnit parent, Entity entity, Shape shape, int type);
    }

}
