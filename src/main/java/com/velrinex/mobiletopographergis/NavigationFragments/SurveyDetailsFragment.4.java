/*
 * Wires the touch controls of the survey details screen: four FabWithMenu menus (add, remove,
 * edit, import), a satellite button, a drive-me button and a background area. setupFabMenu
 * attaches listeners to the bottom-bar buttons. A menu button collapses the other menus, flips its
 * own menu, passes the new expanded state to setFabMenuVisible and then calls refreshDetails.
 * setupObservers attaches listeners to the items inside each menu. Each item closes its menu,
 * hides it, refreshes, and then opens a chooser, editor or selector for the survey unit that
 * getSurvey returns at click time. Both methods do nothing when u1() returns null.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
import android.view.View;

import androidx.fragment.app.Fragment;
import com.velrinex.mobiletopographergis.R;
import com.velrinex.mobiletopographergis.CustomViews.FabWithMenu;
import com.velrinex.mobiletopographergis.CustomViews.WindowView;
import com.velrinex.mobiletopographergis.DialogFragments.AddAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.AddSubsurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChooseParentDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.ChoosePositionDialogFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditAreaFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditEntityFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetGnssPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectObjectFragment;
import java.util.ArrayList;
import unnamed.SurveyUnit;
import unnamed.MapUtils;

/**
 * Implements the listener interfaces of the add, edit, remove, choose-parent, choose-position,
 * select-object, GNSS-point and import-parameter dialogs, and of WindowView. One instance can
 * therefore be passed to any of them as the receiver of its results.
 */
public class SurveyDetailsFragment extends Fragment implements
        AddSubsurveyFragment.SurveyAddListener, AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener, AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener,
        ChooseParentDialogFragment.ParentChooseListener, ChoosePositionDialogFragment.ChoosePositionListener,
        SelectObjectFragment.ObjectSelectListener, EditSurveyFragment.SurveyEditListener,
        EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener,
        EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener, GetGnssPointFragment.GnssPointListener,
        GetImportParametersFragment.ImportParametersListener, WindowView.WindowViewListener {

    /**
     * Public and mutable. It starts at -1L, and nothing in these two setup methods writes it.
     */
    public long selectedId = -1L;
    /**
     * Starts as null. The handlers below get the survey from getSurvey(this), not from this field.
     */
    public SurveyUnit currentSurvey = null;

    /**
     * Declared with the raw ArrayList type, so element types are not checked at compile time. The
     * reference is final, but the contents can still change.
     */
    public final ArrayList pointList = new ArrayList<>();

    // Wires the bottom bar buttons: a click toggles one FAB menu and collapses the others,
    // a long click shows the button's description with its icon.
    public final void setupFabMenu() {
        // Every view lookup below goes through u1(). When u1() returns null, no button gets a
        // listener and the bar stays inert.
        if (u1() != null) {
            // The add, remove, edit and import buttons share one pattern: collapse the three other
            // menus first, then flip this one. Opening a menu therefore closes any other menu that
            // was open.
            u1().findViewById(R.id.details_bb_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu is looked up again on every click rather than captured at setup. If
                    // the lookup returns null, the click does nothing at all, not even a refresh.
                    FabWithMenu addMenu = u1().findViewById(R.id.survey_details_FWM_add);
                    if (addMenu != null) {
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_remove, false);
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_edit, false);
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_import, false);
                        // Flips the current state. A closed menu opens, and a second tap on the
                        // same button closes it again.
                        addMenu.setExpanded(!addMenu.getExpanded());
                        // Gets the state after the flip. Example: the add menu is closed and the
                        // user taps add, so expanded becomes true and setFabMenuVisible receives
                        // true. A second tap makes expanded false and passes false.
                        setFabMenuVisible(SurveyDetailsFragment.this, addMenu.getExpanded());
                        // Runs after the expanded state and visibility are updated, so the refresh
                        // works on the new values.
                        refreshDetails(SurveyDetailsFragment.this);
                    }
                }
            });
            u1().findViewById(R.id.details_bb_add).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MapUtils.showToast(view.getContext(), R.drawable.add, true, view.getContentDescription().toString(), 0);
                    // Returning true marks the long press as consumed. Android then does not also
                    // deliver a click, so a long press shows the hint without toggling the menu.
                    return true;
                }
            });

            // Same sequence as the add button, with the remove menu as the target. Add, edit and
            // import are collapsed first.
            u1().findViewById(R.id.details_bb_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FabWithMenu removeMenu = u1().findViewById(R.id.survey_details_FWM_remove);
                    if (removeMenu != null) {
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_add, false);
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_edit, false);
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_import, false);
                        removeMenu.setExpanded(!removeMenu.getExpanded());
                        setFabMenuVisible(SurveyDetailsFragment.this, removeMenu.getExpanded());
                        refreshDetails(SurveyDetailsFragment.this);
                    }
                }
            });
            u1().findViewById(R.id.details_bb_remove).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MapUtils.showToast(view.getContext(), R.drawable.remove_white, true, view.getContentDescription().toString(), 0);
                    return true;
                }
            });

            // Same sequence with the edit menu as the target. Add, remove and import are collapsed
            // first.
            u1().findViewById(R.id.details_bb_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FabWithMenu editMenu = u1().findViewById(R.id.survey_details_FWM_edit);
                    if (editMenu != null) {
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_add, false);
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_remove, false);
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_import, false);
                        editMenu.setExpanded(!editMenu.getExpanded());
                        setFabMenuVisible(SurveyDetailsFragment.this, editMenu.getExpanded());
                        refreshDetails(SurveyDetailsFragment.this);
                    }
                }
            });
            u1().findViewById(R.id.details_bb_edit).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MapUtils.showToast(view.getContext(), R.drawable.edit, true, view.getContentDescription().toString(), 0);
                    return true;
                }
            });

            // Same sequence with the import menu as the target. Add, remove and edit are collapsed
            // first.
            u1().findViewById(R.id.details_bb_import).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FabWithMenu importMenu = u1().findViewById(R.id.survey_details_FWM_import);
                    if (importMenu != null) {
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_add, false);
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_remove, false);
                        collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_edit, false);
                        importMenu.setExpanded(!importMenu.getExpanded());
                        setFabMenuVisible(SurveyDetailsFragment.this, importMenu.getExpanded());
                        refreshDetails(SurveyDetailsFragment.this);
                    }
                }
            });
            u1().findViewById(R.id.details_bb_import).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MapUtils.showToast(view.getContext(), R.drawable.ic_import, true, view.getContentDescription().toString(), 0);
                    return true;
                }
            });

            // The satellite button opens no menu. It closes all four menus, hides them, then sets
            // GNSS mode from the menu state that remains.
            u1().findViewById(R.id.details_bb_satellite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_add, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_remove, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_edit, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_import, false);
                    setFabMenuVisible(SurveyDetailsFragment.this, false);
                    // isMenuExpanded is read only after the four collapse calls. GNSS mode is set
                    // to the negation of whatever state those calls leave.
                    setGnssModeActive(SurveyDetailsFragment.this, !isMenuExpanded(SurveyDetailsFragment.this));
                    // Refreshes after the GNSS flag changes, so the refresh runs on the updated
                    // mode.
                    refreshDetails(SurveyDetailsFragment.this);
                }
            });
            u1().findViewById(R.id.details_bb_satellite).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MapUtils.showToast(view.getContext(), R.drawable.satellite, true, view.getContentDescription().toString(), 0);
                    return true;
                }
            });

            // The drive-me button closes the menus the same way the satellite button does. It then
            // opens a SelectObjectFragment over the current survey unit instead of changing GNSS
            // mode.
            u1().findViewById(R.id.details_bb_driveme).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_add, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_remove, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_edit, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_import, false);
                    setFabMenuVisible(SurveyDetailsFragment.this, false);
                    refreshDetails(SurveyDetailsFragment.this);
                    // The survey unit is fetched when the button is tapped. The third argument is
                    // getClassTag() followed by ".driveme".
                    SelectObjectFragment fragment = SelectObjectFragment
                            .newInstance(
                                    getSurvey(SurveyDetailsFragment.this).getSurveyUnit(),
                                    4,
                                    getClassTag() + ".driveme"
                            );
                    // Runs only after the menus are collapsed, hidden and refreshed above, so the
                    // selector does not open over an expanded menu.
                    fragment.O3(M0(), "SelectObjectFragment");
                }
            });
            u1().findViewById(R.id.details_bb_driveme).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MapUtils.showToast(view.getContext(), R.drawable.driveme, true, view.getContentDescription().toString(), 0);
                    return true;
                }
            });

            // Tapping the background collapses and hides all four menus. Unlike the bar buttons,
            // it does not call refreshDetails or touch GNSS mode.
            u1().findViewById(R.id.survey_details_FLfwmbackground).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_add, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_remove, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_edit, true);
                    collapseFabMenu(SurveyDetailsFragment.this, R.id.survey_details_FWM_import, true);
                    setFabMenuVisible(SurveyDetailsFragment.this, false);
                }
            });
        }
    }

    // Wires the items of the add, remove, edit and import FAB menus.
    public final void setupObservers() {
        // Same null guard as in setupFabMenu. Each menu is also checked on its own, so if one
        // menu's lookup returns null, the others are still wired.
        if (u1() != null) {
            // Looked up once here. The item listeners below keep this reference and do not search
            // for the view again when clicked.
            FabWithMenu addMenu = u1().findViewById(R.id.survey_details_FWM_add);
            if (addMenu != null) {
                // Item indices 0 to 4 address positions inside the menu. Each handler closes the
                // menu, hides it and refreshes before opening its dialog, so the dialog appears
                // with the menu already collapsed.
                addMenu.setItemClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses setExpanded(false) rather than a toggle, so the menu ends up closed
                        // whatever its state was before.
                        addMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        // getSurvey is called inside onClick. The survey unit passed on is the one
                        // current when the item is tapped, not when setupObservers ran.
                        openSubsurveyParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit());
                    }
                });
                addMenu.setItemClickListener(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        // Same steps as item 0; only the chooser that is opened differs.
                        openEntityParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit());
                    }
                });
                addMenu.setItemClickListener(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openShapeParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit());
                    }
                });
                addMenu.setItemClickListener(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openPointParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit());
                    }
                });
                addMenu.setItemClickListener(4, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        // Last add item. Every add item ends in a parent chooser, and its method
                        // name matches the kind of object it adds.
                        openAreaParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit());
                    }
                });
            }
            // The remove menu uses the same close, hide, refresh, open steps and the same index
            // range, 0 to 4, as the add menu.
            FabWithMenu removeMenu = u1().findViewById(R.id.survey_details_FWM_remove);
            if (removeMenu != null) {
                // Each index calls a different open method with the current survey unit. Changing
                // an index here changes which method that menu position runs.
                removeMenu.setItemClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openSubsurveyDetails(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit());
                    }
                });
                removeMenu.setItemClickListener(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openAreaEditor(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit());
                    }
                });
                removeMenu.setItemClickListener(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openImportEditor(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit());
                    }
                });
                removeMenu.setItemClickListener(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openEntityEditor(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit());
                    }
                });
                removeMenu.setItemClickListener(4, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        // Last remove item, index 4. The survey unit is fetched at click time, as
                        // with every other item.
                        openShapeEditor(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit());
                    }
                });
            }
            // The edit menu follows the same steps with indices 0 to 4.
            FabWithMenu editMenu = u1().findViewById(R.id.survey_details_FWM_edit);
            if (editMenu != null) {
                // Items 0 and 2 go to open methods, while items 1, 3 and 4 go to selector methods.
                // All of them receive the survey unit fetched at click time.
                editMenu.setItemClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openPointEditor(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit());
                    }
                });
                editMenu.setItemClickListener(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        showEditPointSelector(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit());
                    }
                });
                editMenu.setItemClickListener(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openSubsurveyEditor(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit());
                    }
                });
                editMenu.setItemClickListener(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        showEditShapeSelector(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit());
                    }
                });
                editMenu.setItemClickListener(4, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        showEditAreaSelector(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit());
                    }
                });
            }
            // The import menu has four items, indices 0 to 3. All of them go to
            // openIndexedParentChooser, which receives the survey unit.
            FabWithMenu importMenu = u1().findViewById(R.id.survey_details_FWM_import);
            if (importMenu != null) {
                // Each item passes its own position as the last argument. Example: tapping item 2
                // calls openIndexedParentChooser(this, unit, 2). What each number selects is
                // decided inside that method.
                importMenu.setItemClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        importMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openIndexedParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit(), 0);
                    }
                });
                importMenu.setItemClickListener(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        importMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openIndexedParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit(), 1);
                    }
                });
                importMenu.setItemClickListener(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        importMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        openIndexedParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit(), 2);
                    }
                });
                importMenu.setItemClickListener(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        importMenu.setExpanded(false);
                        setFabMenuVisible(SurveyDetailsFragment.this, false);
                        refreshDetails(SurveyDetailsFragment.this);
                        // Last import item, index 3. No listener is set for index 4 on this menu,
                        // unlike the other three menus.
                        openIndexedParentChooser(SurveyDetailsFragment.this, getSurvey(SurveyDetailsFragment.this).getSurveyUnit(), 3);
                    }
                });
            }
        }
    }
}
