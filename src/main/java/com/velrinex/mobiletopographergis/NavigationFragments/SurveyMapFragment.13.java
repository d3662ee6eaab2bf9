/*
 * Wires a map screen's floating action menus, pulses the get-point button, prepares the map object
 * held in googleMap, and defines runnables that add or remove objects on that map. setupFabMenus
 * gives each item of five FabWithMenu views one pattern: collapse the menu, clear any pending
 * action, then apply one operation to the selected object's survey info if an object is selected.
 * configureMap sets the map's top padding from the toolbar height and registers a
 * MarkerInfoWindowAdapter and the fragment itself on the map. The runnables read googleMap when
 * they run, not when they are built, so one that runs while it is null does nothing. rootView must
 * be set before the menu, animation and map setup methods are called.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.fragment.app.Fragment;
import com.velrinex.mobiletopographergis.R;
import com.velrinex.mobiletopographergis.CustomViews.FabWithMenu;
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
import com.velrinex.mobiletopographergis.DialogFragments.EditPointsFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditRouteFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditShapeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.EditSurveyFragment;
import com.velrinex.mobiletopographergis.DialogFragments.GetImportParametersFragment;
import com.velrinex.mobiletopographergis.DialogFragments.IndirectPointFragment;
import com.velrinex.mobiletopographergis.DialogFragments.IndirectTypeFragment;
import com.velrinex.mobiletopographergis.DialogFragments.RemoveObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.SelectObjectFragment;
import com.velrinex.mobiletopographergis.DialogFragments.UniqueInstanceFragment;

import unnamed.ab0;
import unnamed.Area;
import unnamed.ContoursePolyline;
import unnamed.Contour;
import unnamed.Entity;
import unnamed.gw;
import unnamed.l00;
import unnamed.NodePair;
import unnamed.Point3;
import unnamed.ResponseSink;
import unnamed.SurveyUnit;
import unnamed.Survey;
import unnamed.yo0;
import unnamed.za0;
import unnamed.zj;
import unnamed.zo0;

/**
 * Receives the results of the add, edit, remove, select, choose, import, indirect-point and route
 * dialog fragments through the listener interfaces it implements, and is passed to googleMap
 * through l00.h in configureMap.
 */
public class SurveyMapFragment extends Fragment implements
        ResponseSink,
        l00.h,
        AddSubsurveyFragment.SurveyAddListener,
        AddEntityFragment.EntityAddListener,
        AddShapeFragment.ShapeAddListener,
        AddPointFragment.PointAddListener,
        AddAreaFragment.AreaAddListener,
        RemoveObjectFragment.ObjectRemoveListener,
        SelectObjectFragment.ObjectSelectListener,
        EditSurveyFragment.SurveyEditListener,
        EditEntityFragment.EntityEditListener,
        EditShapeFragment.ShapeEditListener,
        EditPointFragment.PointEditListener,
        EditAreaFragment.AreaEditListener,
        EditRouteFragment.Listener,
        ChooseParentDialogFragment.ParentChooseListener,
        ChoosePositionDialogFragment.ChoosePositionListener,
        UniqueInstanceFragment.InstanceConfirmListener,
        GetImportParametersFragment.ImportParametersListener,
        IndirectTypeFragment.TypeSelectionListener,
        IndirectPointFragment.IndirectPointListener,
        EditPointsFragment.PointsListener {

    /**
     * setGetPointAnimating and setupFabMenus return at once while this is null; configureMap has
     * no such guard and calls findViewById on it directly.
     */
    public View rootView;
    public Entity currentSurvey = null;
    /**
     * Replaced by a new adapter on every configureMap call, so it always refers to the adapter
     * most recently handed to the map.
     */
    public MarkerInfoWindowAdapter mapReadyListener;
    /**
     * Read by each runnable at run time, so a runnable queued before this is set becomes a no-op
     * rather than failing.
     */
    public l00 googleMap;

    public boolean crossViewMove = false;

    public Survey surveyData;

    /**
     * Stays 0 until configureMap runs; afterwards it holds the toolbar height plus the map toolbar
     * margin in pixels.
     */
    public int mapPadding = 0;

    public int srid = 4326;
    /**
     * Used as the get-point button tint only while the pulse animation runs; stopping the
     * animation switches back to the accent color.
     */
    public int alternateColor;

    /**
     * Passed unchanged to the map's r method in configureMap, so changing it only takes effect on
     * the next configureMap call.
     */
    public int mapBackground = 4;

    /**
     * Starts or stops a pulsing scale animation on the get-point button and swaps its tint to
     * match; calling it with false when no animation is running just restores the accent tint.
     */
    public final void setGetPointAnimating(boolean animate) {
        if (rootView == null)
            return;

        if (animate) {
            // setBackgroundTintList exists on View only from Lollipop (API 21), so older devices
            // get the animation without the tint change.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                rootView.findViewById(R.id.mapview_FAB_getpoint).setBackgroundTintList(ColorStateList.valueOf(alternateColor));
            }
            // Scales from full size to 75% around the view's centre (pivot 0.5, 0.5 of its own
            // size); with a 300 ms duration and reverse repeat, one shrink-and-grow cycle takes
            // 600 ms.
            Animation a = new ScaleAnimation(1.0f, 0.75f, 1.0f, 0.75f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            a.setDuration(300);
            a.setInterpolator(new gw());
            // INFINITE with REVERSE makes the button bounce between 100% and 75% until
            // clearAnimation is called in the false branch.
            a.setRepeatCount(Animation.INFINITE);
            a.setRepeatMode(Animation.REVERSE);
            rootView.findViewById(R.id.mapview_FAB_getpoint).startAnimation(a);
        }
        else {
            // The animation is cleared before the tint is reset, so the button returns to its full
            // scale as it gets the accent tint.
            rootView.findViewById(R.id.mapview_FAB_getpoint).clearAnimation();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                rootView.findViewById(R.id.mapview_FAB_getpoint).setBackgroundTintList(ColorStateList.valueOf(zj.c(N0(), R.color.colorAccent)));
            }
        }
    }

    /**
     * Attaches click handlers to the items of the add, remove, edit, import and tools menus; each
     * menu is looked up and null-checked on its own, so a layout missing one menu still gets the
     * others wired.
     */
    public final void setupFabMenus() {
        if (rootView == null)
            return;

        // Items 0 to 4 of this menu call removeElement, editElement, hideElement, showElement and
        // highlightElement, in that order.
        final FabWithMenu add_menu = (FabWithMenu)rootView.findViewById(R.id.mapview_FWM_add);
        if (add_menu != null) {
            add_menu.setItemClickListener(0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    add_menu.setExpanded(false);
                    // The pending action is cleared before the new operation starts, and it is
                    // cleared even when nothing is selected and no operation follows.
                    clearPendingAction(SurveyMapFragment.this);
                    // With no selected object the tap only collapses the menu and clears the
                    // pending action; getSelectedObject is called again for the argument, so the
                    // object passed is whatever that second call returns.
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        removeElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
            add_menu.setItemClickListener(1, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    add_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        editElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
            add_menu.setItemClickListener(2, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    add_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        hideElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
            add_menu.setItemClickListener(3, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    add_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        showElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
            add_menu.setItemClickListener(4, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    add_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        highlightElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
        }
        // Items 0 to 4 of this menu call drawElement, drawLabel, drawLine, drawArea and drawPoint,
        // in that order.
        final FabWithMenu remove_menu = (FabWithMenu)rootView.findViewById(R.id.mapview_FWM_remove);
        if (remove_menu != null) {
            remove_menu.setItemClickListener(0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    remove_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        drawElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
            remove_menu.setItemClickListener(1, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    remove_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        drawLabel(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
            remove_menu.setItemClickListener(2, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    remove_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        drawLine(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
            remove_menu.setItemClickListener(3, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    remove_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        drawArea(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());
                }
            });
            remove_menu.setItemClickListener(4, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    remove_menu.setExpanded(false);
                    clearPendingAction(SurveyMapFragment.this);
                    if (getSelectedObject(SurveyMapFragment.this) != null)
                        drawPoint(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                }
            });
        }
            // Items 0 to 4 of this menu call moveElement, toggleElement, openElement, closeElement
            // and focusElement, in that order.
            final FabWithMenu edit_menu = (FabWithMenu)rootView.findViewById(R.id.mapview_FWM_edit);
            if (edit_menu != null) {
                edit_menu.setItemClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        edit_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            moveElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
                edit_menu.setItemClickListener(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        edit_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            toggleElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
                edit_menu.setItemClickListener(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        edit_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            openElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
                edit_menu.setItemClickListener(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        edit_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            closeElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());
                    }
                });
                edit_menu.setItemClickListener(4, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        edit_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            focusElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
            }

            // This menu has four items, 0 to 3, and all call drawMarker; each passes its own item
            // index as the third argument, so item 2 calls drawMarker with 2.
            final FabWithMenu import_menu = (FabWithMenu)rootView.findViewById(R.id.mapview_FWM_import);
            if (import_menu != null) {
                import_menu.setItemClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        import_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            drawMarker(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo(), 0);

                    }
                });
                import_menu.setItemClickListener(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        import_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            drawMarker(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo(), 1);

                    }
                });
                import_menu.setItemClickListener(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        import_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            drawMarker(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo(), 2);

                    }
                });
                import_menu.setItemClickListener(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        import_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            drawMarker(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo(), 3);

                    }
                });
            }
            // This menu has six items, 0 to 5, calling previewElement, undoElement, saveElement,
            // deselectElement, measureElement and calibrateElement, in that order.
            final FabWithMenu toolbox_menu = (FabWithMenu) rootView.findViewById(R.id.mapview_FWM_tools);
            if (toolbox_menu != null) {
                toolbox_menu.setItemClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolbox_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            previewElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
                toolbox_menu.setItemClickListener(1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolbox_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            undoElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
                toolbox_menu.setItemClickListener(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolbox_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            saveElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
                toolbox_menu.setItemClickListener(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolbox_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            deselectElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
                toolbox_menu.setItemClickListener(4, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolbox_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            measureElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
                toolbox_menu.setItemClickListener(5, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolbox_menu.setExpanded(false);
                        clearPendingAction(SurveyMapFragment.this);
                        if (getSelectedObject(SurveyMapFragment.this) != null)
                            calibrateElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                });
            }
        }

    // The group index is the leading number of the comma-separated tag.
    public final int getGroupIndex(za0 route) {
        // A route with no tag gets -1, the same result as a tag whose number is outside 0 to 7.
        if (route.c() == null)
            return -1;

        // The limit of 2 splits only at the first comma, so "3,a,b" gives ["3", "a,b"] and only
        // "3" is parsed; a tag with no comma is parsed whole, so "5" gives 5.
        String[] sep = route.c().split(",", 2);
        // Integer.valueOf throws NumberFormatException for a leading part that is not a plain
        // integer, such as "x" or " 3" with a space, and that exception is not caught here.
        switch (Integer.valueOf(sep[0])) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
        }
        // Any parsed number outside 0 to 7, such as 12 or -1, ends up here and returns -1.
        return -1;
    }

    /**
     * Applies the map settings and listeners to the given map object and computes mapPadding; a
     * null argument leaves the map, mapPadding and mapReadyListener unchanged.
     */
    public final void configureMap(l00 bitmap) {
        if (bitmap == null)
            return;

        bitmap.r(mapBackground);
        bitmap.o().a(true);
        bitmap.o().b(false);
        // Needs rootView to be non-null and the TB_map toolbar to have been laid out, because
        // View.getHeight returns 0 before layout and the padding would then be the margin alone.
        View buttonbar = rootView.findViewById(R.id.TB_map);
        // The top padding is the toolbar height plus the maptoolbarmargin dimension; a 120 px
        // toolbar and a 16 px margin give mapPadding 136, passed as the second argument of C with
        // 0 for the others.
        mapPadding = buttonbar.getHeight() + getResources().getDimensionPixelSize(R.dimen.maptoolbarmargin);
        bitmap.C(0, mapPadding, 0, 0);
        // Each call builds a fresh adapter, so calling configureMap twice drops the reference to
        // the earlier one held in mapReadyListener.
        mapReadyListener = new MarkerInfoWindowAdapter();
        bitmap.q(mapReadyListener);
        // The fragment itself is registered here, which is why it implements l00.h.
        bitmap.x(this);
    }

    /**
     * Carries a key and two points so that the map call can be deferred to whenever this is run;
     * the fields are final, so each instance adds exactly one pairing.
     */
    public class AddLayerRunnable implements Runnable {
        public final ab0 key;
        public final Point3 pointA;
        public final Point3 pointB;

        public AddLayerRunnable(ab0 key, Point3 pointA, Point3 pointB){
            this.key = key;
            this.pointA = pointA;
            this.pointB = pointB;
        }

        @Override
        public void run() {
            // If googleMap or the list from getMeasureOverlays is null when this runs, the key is
            // dropped and nothing is added or recorded.
            if (googleMap != null && getMeasureOverlays(SurveyMapFragment.this) != null) {
                za0 tileOverlay = googleMap.c(key);
                // The object googleMap.c returns is stored together with both points in a
                // NodePair, so the points stay linked to the object the map created.
                getMeasureOverlays(SurveyMapFragment.this).add(new NodePair(tileOverlay, pointA, pointB));
            }
        }
    }

    /**
     * Carries a key together with the survey unit, area, contour and line color, so that one run
     * creates the map object and records it with all four in a single ContoursePolyline.
     */
    public class AddElementRunnable implements Runnable {
        public final zo0 key;
        public final SurveyUnit survey;
        public final Area area;
        public final Contour contour;
        public final int lineColor;

        public AddElementRunnable(zo0 key, SurveyUnit survey, Area area, Contour contour, int lineColor) {
            this.key = key;
            this.survey = survey;
            this.area = area;
            this.contour = contour;
            this.lineColor = lineColor;
        }

        @Override
        public void run() {
            // If googleMap or the list from getPolylineOverlays is null at run time, the element
            // is silently skipped.
            if (googleMap != null && getPolylineOverlays(SurveyMapFragment.this) != null) {
                yo0 tileOverlay = googleMap.e(key);
                // f(true) is applied to the new object before it is wrapped and stored, so every
                // entry added to the polyline list has had this call.
                tileOverlay.f(true);
                getPolylineOverlays(SurveyMapFragment.this).add(new ContoursePolyline(tileOverlay, survey, area, contour, lineColor));
            }
        }
    }

    /**
     * Holds only the key; running it passes that key to googleMap.c and discards the result, with
     * no list kept or updated.
     */
    public class RemoveLayerRunnable implements Runnable {
        public final ab0 key;

        public RemoveLayerRunnable(ab0 key) {
            this.key = key;
        }

        @Override
        public void run() {
            // googleMap is read once into a local, so the null check and the call use the same
            // reference even if the field changes between them.
            l00 map = googleMap;
            if (map != null)
                map.c(key);
        }
    }

}
