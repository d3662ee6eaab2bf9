/*
 * Wires the survey map's toolbar and floating controls to the fragment's map state. bindMapButtons
 * gives each control under rootView one click and one long-click listener. Click handlers read and
 * change shared state through helper methods that take the fragment as their first argument: the
 * selected marker and its type, dragging, loading, satellite and get-point modes, and the
 * visibility of the five menu layers. Handlers then open dialog fragments, send requests to
 * MyApplication.gisEngine, or move the camera of googleMap. Long clicks show a toast built from
 * the control's icon and content description. rootView must be set before bindMapButtons runs, or
 * nothing is bound.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.view.View;

import androidx.fragment.app.Fragment;
import com.velrinex.mobiletopographergis.CustomViews.CrossView;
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
import com.velrinex.mobiletopographergis.MyApplication;
import com.velrinex.mobiletopographergis.R;
import com.google.android.gms.maps.model.LatLng;
import unnamed.AreaItem;
import unnamed.BitmapLoader;
import unnamed.CameraHelper;
import unnamed.Entity;
import unnamed.LineItem;
import unnamed.MapUtils;
import unnamed.MeasureLabel;
import unnamed.Point2;
import unnamed.PointGroupItem;
import unnamed.ResponseSink;
import unnamed.ReversibleAction;
import unnamed.Survey;
import unnamed.SurveyUnit;

/**
 * The fragment implements the listener interfaces of many dialog fragments, including
 * EditShapeFragment and ChoosePositionDialogFragment, which the handlers below open. It also
 * implements ResponseSink, next to the gisEngine requests made here.
 */
public class SurveyMapFragment extends Fragment
        implements ResponseSink, BitmapLoader.DialogListener, AddSubsurveyFragment.SubsurveyAddListener,
        AddEntityFragment.EntityAddListener, AddShapeFragment.ShapeAddListener, AddPointFragment.PointAddListener,
        AddAreaFragment.AreaAddListener, RemoveObjectFragment.ObjectRemoveListener, SelectObjectFragment.ObjectSelectListener,
        EditSurveyFragment.SurveyEditListener, EditEntityFragment.EntityEditListener, EditShapeFragment.ShapeEditListener,
        EditPointFragment.PointEditListener, EditAreaFragment.AreaEditListener, EditRouteFragment.Listener, ChooseParentDialogFragment.ParentChooseListener,
        ChoosePositionDialogFragment.ChoosePositionListener, UniqueInstanceFragment.InstanceConfirmListener,
        GetImportParametersFragment.ImportParametersListener, IndirectTypeFragment.TypeSelectionListener,
        IndirectPointFragment.IndirectPointListener, EditPointsFragment.PointsListener {

    /**
     * Root of the fragment's layout. Every findViewById in bindMapButtons searches under it, so it
     * must be assigned before binding. The move-down loop also reads its height as a bound.
     */
    public View rootView;

    /**
     * Map whose camera the arrow buttons scroll, the return button recenters, and the check button
     * reads to place a moved point.
     */
    public BitmapLoader googleMap;
    public Survey surveyData;

    /**
     * maxLatitude starts at negative infinity and minLongitude at positive infinity, so any finite
     * latitude compares greater than the first and any finite longitude smaller than the second.
     * boundsTop starts at 0.0.
     */
    public double maxLatitude = Double.NEGATIVE_INFINITY, minLongitude = Double.POSITIVE_INFINITY, boundsTop;
    public CrossView crossView;
    public SurveyUnit selectedObject = null;
    public Entity currentSurvey = null;

    public boolean crossViewMove = false;

    /**
     * Each setter holds a single listener, so calling this again replaces the earlier listeners
     * rather than adding more. Every anonymous listener refers to SurveyMapFragment.this, so the
     * views keep the fragment reachable while they hold these listeners. All control ids are
     * looked up once per bind, and each lookup must find a view.
     */
    public final void bindMapButtons() {
        // Without a layout, no listener is attached and no error is raised.
        if (rootView != null) {
            rootView.findViewById(R.id.map_bb_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back button reuses the indirect-point callback with a null argument;
                    // what null means there is decided inside onIndirectPointReturned.
                    onIndirectPointReturned(null);
                }
            });

            rootView.findViewById(R.id.map_bb_back).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long clicks show the icon with the control's content description. Returning
                    // true consumes the long press, so Android does not also fire the click
                    // listener on release.
                    MapUtils.showToast(v.getContext(),R.drawable.ic_action_back, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_extends).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Follow mode is switched on before recentering, so recenterMap already sees
                    // it enabled.
                    setFollowEnabled(SurveyMapFragment.this, true);
                    recenterMap(SurveyMapFragment.this);
                }
            });

            rootView.findViewById(R.id.map_bb_extends).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(),R.drawable.center, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is looked up again on every click; if the view is missing, the
                    // click changes nothing, not even the toolbar.
                    FabWithMenu fab = (FabWithMenu) u1().findViewById(R.id.mapview_FWM_add);
                    if (fab != null) {
                        // Hides the other four menu layers so only this menu can be open; the add
                        // layer itself is not touched here.
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, false);

                        // Only a selection of type 1 or 5 is dropped when this menu toggles;
                        // selections of other types stay in place.
                        if (getSelectedMarker(SurveyMapFragment.this) != null && (getSelectedType(SurveyMapFragment.this) == 1 || getSelectedType(SurveyMapFragment.this) == 5)) {
                            // The marker is cleared while it is still referenced, and only then
                            // are the type reset to -1 and the reference set to null. In the
                            // opposite order, the marker would be lost before clear could run on
                            // it.
                            getSelectedMarker(SurveyMapFragment.this).clear();
                            setSelectedType(SurveyMapFragment.this, -1);
                            setSelectedMarker(SurveyMapFragment.this, null);
                        }

                        // Toggles the expansion, so a second tap closes the menu the first tap
                        // opened.
                        fab.setExpanded(!fab.getExpanded());

                        // The toolbar refresh comes last so it reflects both the cleared selection
                        // and the new menu state.
                        refreshToolbar(SurveyMapFragment.this);
                    }
                }
            });

            rootView.findViewById(R.id.map_bb_add).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(),R.drawable.add, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same sequence as the add button, applied to the remove menu: hide the
                    // others, drop a type 1 or 5 selection, toggle, refresh.
                    FabWithMenu fab = (FabWithMenu) u1().findViewById(R.id.mapview_FWM_remove);
                    if (fab != null) {
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, false);

                        if (getSelectedMarker(SurveyMapFragment.this) != null && (getSelectedType(SurveyMapFragment.this) == 1 || getSelectedType(SurveyMapFragment.this) == 5)) {
                            getSelectedMarker(SurveyMapFragment.this).clear();
                            setSelectedType(SurveyMapFragment.this, -1);
                            setSelectedMarker(SurveyMapFragment.this, null);
                        }

                        fab.setExpanded(!fab.getExpanded());

                        refreshToolbar(SurveyMapFragment.this);
                    }
                }
            });

            rootView.findViewById(R.id.map_bb_remove).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(),R.drawable.remove_white, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // On map type 2 the edit button does not open a menu; it starts editing on the
                    // map controller directly, and no layers or selection are touched.
                    if (getMapType(SurveyMapFragment.this) == 2) {

                        startEditing(SurveyMapFragment.this, getMapController(SurveyMapFragment.this));

                    } else {

                        // For every other map type the edit button behaves like the add and remove
                        // buttons, on the edit menu.
                        FabWithMenu fab = (FabWithMenu) u1().findViewById(R.id.mapview_FWM_edit);
                        if (fab != null) {
                            setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, false);
                            setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, false);
                            setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, false);
                            setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, false);

                            if (getSelectedMarker(SurveyMapFragment.this) != null && (getSelectedType(SurveyMapFragment.this) == 1 || getSelectedType(SurveyMapFragment.this) == 5)) {
                                getSelectedMarker(SurveyMapFragment.this).clear();
                                setSelectedType(SurveyMapFragment.this, -1);
                                setSelectedMarker(SurveyMapFragment.this, null);
                            }

                            fab.setExpanded(!fab.getExpanded());

                            refreshToolbar(SurveyMapFragment.this);
                        }
                    }
                }
            });

            rootView.findViewById(R.id.map_bb_edit).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (getMapType(SurveyMapFragment.this) == 2) {

                        // The hint follows the two click behaviours: map type 2 shows a text from
                        // a string resource, other types show the content description.
                        MapUtils.showToast(v.getContext(), R.drawable.edit, true, N0().getString(R.string.map_bb_cd_edit2), 0);

                    } else {
                        MapUtils.showToast(v.getContext(), R.drawable.edit, true, v.getContentDescription().toString(), 0);
                    }

                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_import).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FabWithMenu fab = (FabWithMenu) u1().findViewById(R.id.mapview_FWM_import);
                    if (fab != null) {
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, false);

                        // Unlike add, remove and edit, opening the import menu clears a selection
                        // of any type.
                        if (getSelectedMarker(SurveyMapFragment.this) != null) {
                            getSelectedMarker(SurveyMapFragment.this).clear();
                            setSelectedType(SurveyMapFragment.this, -1);
                            setSelectedMarker(SurveyMapFragment.this, null);
                        }

                        fab.setExpanded(!fab.getExpanded());

                        refreshToolbar(SurveyMapFragment.this);
                    }
                }
            });

            rootView.findViewById(R.id.map_bb_import).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(),R.drawable.ic_import, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });


            rootView.findViewById(R.id.map_bb_add_on_map).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips loading mode; the check below reads the value just set, not the old
                    // one.
                    setLoading(SurveyMapFragment.this, !isLoading(SurveyMapFragment.this));

                    if (isLoading(SurveyMapFragment.this)) {
                        // Turning the mode on shows all five menu layers again, drops a type-5
                        // selection and ends dragging. Turning it off leaves layers and selection
                        // as they are.
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, true);

                        if (getSelectedMarker(SurveyMapFragment.this) != null && getSelectedType(SurveyMapFragment.this) == 5) {
                            getSelectedMarker(SurveyMapFragment.this).clear();
                            setSelectedType(SurveyMapFragment.this, -1);
                            setSelectedMarker(SurveyMapFragment.this, null);
                        }

                        // The move button does the converse by turning loading off when dragging
                        // starts, so these two buttons never leave both modes on.
                        setDragging(SurveyMapFragment.this, false);
                    }

                    // Label display follows loading mode in both directions, including when the
                    // tap just turned it off.
                    setLabelsShown(SurveyMapFragment.this, isLoading(SurveyMapFragment.this));
                }
            });

            rootView.findViewById(R.id.map_bb_add_on_map).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.add_on_map, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_satellite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Three outcomes. When satellite mode is off, the tap shows all layers, drops
                    // a type-5 selection and turns it on. When it is on and get-point is active,
                    // the tap only ends get-point. When it is on otherwise, the tap turns it off.
                    // For example, with satellite on and get-point active, the first tap ends
                    // get-point and the second turns satellite off.
                    if (! isSatelliteOn(SurveyMapFragment.this)) {

                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, true);

                        if (getSelectedMarker(SurveyMapFragment.this) != null && getSelectedType(SurveyMapFragment.this) == 5) {
                            getSelectedMarker(SurveyMapFragment.this).clear();
                            setSelectedType(SurveyMapFragment.this, -1);
                            setSelectedMarker(SurveyMapFragment.this, null);
                        }

                        setSatelliteMode(SurveyMapFragment.this, true);

                    } else {

                        //detect point returned mode ...
                        if (getPointActive(SurveyMapFragment.this)) {

                            // Satellite mode stays on in this branch; only get-point mode is
                            // ended.
                            setGetPointActive(SurveyMapFragment.this, false);

                        } else {

                            setSatelliteMode(SurveyMapFragment.this, false);

                        }

                    }

                }
            });

            rootView.findViewById(R.id.map_bb_satellite).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.satellite, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_edit_object).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dispatches on the selection type; any type other than 0, 3 or 4 makes the
                    // tap do nothing.
                    switch (getSelectedType(SurveyMapFragment.this)) {
                        case 0:
                            // A type-0 selection is handled by onMoveTarget rather than by a
                            // dialog.
                            onMoveTarget(SurveyMapFragment.this);
                            break;
                        case 3:
                            // Looks for the area whose key equals the selected shape id. The inner
                            // break leaves only the for loop, and the outer break ends the case.
                            // With no match, no dialog opens and the selection remains.
                            for (AreaItem area: getMarkerOverlays(SurveyMapFragment.this)) {
                                if (area.getKey().equals(getSelectedShapeId(SurveyMapFragment.this))) {
                                    // The selection is reset before the dialog is created; the
                                    // dialog gets its data from the area object, not from the
                                    // selection.
                                    getSelectedMarker(SurveyMapFragment.this).clear();
                                    setSelectedMarker(SurveyMapFragment.this, null);
                                    setSelectedType(SurveyMapFragment.this, -1);
                                    setSelectedShape(SurveyMapFragment.this, null);

                                    // Opens the shape editor with the selected survey object, the
                                    // area's name, its vertex coordinates and its position's
                                    // latitude, longitude and altitude, plus a request tag.
                                    EditShapeFragment.newInstance(getSelectedObject(SurveyMapFragment.this),area.getName(),area.getGeometry().getCoordinates(), area.getPosition().getLatitude(), area.getPosition().getLongitude(), area.getPosition().getAltitude(),"SurveyMapFragment.EditShape")
                                            .O3(M0(), "EditShapeFragment");
                                    break;
                                }
                            }

                            break;
                        case 4:
                            // Same search for lines, matching keys against the selected polyline
                            // id instead of the shape id.
                            for (LineItem _line: getLabelOverlays(SurveyMapFragment.this)) {
                                if (_line.getKey().equals(getSelectedPolylineId(SurveyMapFragment.this))) {
                                    getSelectedMarker(SurveyMapFragment.this).clear();
                                    setSelectedMarker(SurveyMapFragment.this, null);
                                    setSelectedType(SurveyMapFragment.this, -1);
                                    setSelectedPolyline(SurveyMapFragment.this, null);

                                    // Where the area case passes the position's altitude, the line
                                    // case passes -1.
                                    EditShapeFragment.newInstance(getSelectedObject(SurveyMapFragment.this),_line.getName(),_line.getGeometry().getCoordinates(), _line.getPosition().getLatitude(), _line.getPosition().getLongitude(), -1, "SurveyMapFragment.EditShape")
                                            .O3(M0(), "EditShapeFragment");
                                    break;
                                }
                            }

                            break;
                    }
                }
            });

            rootView.findViewById(R.id.map_bb_edit_object).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.edit, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_remove_object).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal does not change the map here. Each case sends requestLegLinks to the
                    // GIS engine with its own tag for point, polygon or polyline, so the three
                    // requests can be told apart.
                    switch (getSelectedType(SurveyMapFragment.this)) {
                        case 0:
                            // For a point, the label found for the selected marker supplies both
                            // the shape and the location. The selection is not reset in this case,
                            // unlike the area and line cases.
                            MyApplication.gisEngine.requestLegLinks("SurveyMapFragment.RemoveObjectPoint",
                                            findPolyline(SurveyMapFragment.this, getSelectedMarker(SurveyMapFragment.this)).getShape(),
                                            findPolyline(SurveyMapFragment.this, getSelectedMarker(SurveyMapFragment.this)).getLocation());
                            break;
                        case 3:
                            for (AreaItem area: getMarkerOverlays(SurveyMapFragment.this)) {
                                if (area.getKey().equals(getSelectedShapeId(SurveyMapFragment.this))) {
                                    getSelectedMarker(SurveyMapFragment.this).clear();
                                    setSelectedMarker(SurveyMapFragment.this, null);
                                    setSelectedType(SurveyMapFragment.this, -1);
                                    setSelectedShape(SurveyMapFragment.this, null);

                                    // The area and line requests pass the vertex coordinates and
                                    // only the latitude of the position.
                                    MyApplication.gisEngine.requestLegLinks("SurveyMapFragment.RemoveObjectPolygon", area.getGeometry().getCoordinates(), area.getPosition().getLatitude());
                                    break;
                                }
                            }

                            break;
                        case 4:
                            for (LineItem _line: getLabelOverlays(SurveyMapFragment.this)) {
                                if (_line.getKey().equals(getSelectedPolylineId(SurveyMapFragment.this))) {
                                    getSelectedMarker(SurveyMapFragment.this).clear();
                                    setSelectedMarker(SurveyMapFragment.this, null);
                                    setSelectedType(SurveyMapFragment.this, -1);
                                    setSelectedPolyline(SurveyMapFragment.this, null);

                                    MyApplication.gisEngine.requestLegLinks("SurveyMapFragment.RemoveObjectPolyline", _line.getGeometry().getCoordinates(), _line.getPosition().getLatitude());
                                    break;
                                }
                            }

                            break;
                    }
                }
            });

            rootView.findViewById(R.id.map_bb_remove_object).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.delete, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });


            rootView.findViewById(R.id.map_bb_move_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target before any step is the reference the loop compares against.
                    LatLng target = googleMap.getCameraPosition().target;

                    // scroll by a growing step until the camera target actually changes
                    int i = 0;
                    // Each pass scrolls left one unit further than the last, with y fixed at half
                    // the zoom level, and the steps add up. At zoom 16 the calls are scrollBy(-1,
                    // 8), scrollBy(-2, 8), scrollBy(-3, 8) and so on. If the target first changes
                    // after three passes, the camera has moved 6 units left in total. The only
                    // exit is a changed target.
                    do {
                        googleMap.moveBy(CameraHelper.scrollBy(-(++i), (getZoomLevel(SurveyMapFragment.this) / 2.0F)));
                    } while (googleMap.getCameraPosition().target.equals(target));
                }
            });

            rootView.findViewById(R.id.map_bb_move_left).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.move_left, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_move_up).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LatLng target = googleMap.getCameraPosition().target;

                    // The move-up button keeps x at 0 and lets y shrink by one each pass. At zoom
                    // 16 the passes use y = 7, 6, 5 and so on until the target differs.
                    int i = 0;
                    do {
                        i++;
                        googleMap.moveBy(CameraHelper.scrollBy(0, ((getZoomLevel(SurveyMapFragment.this) / 2.0F) - i)));
                    } while (googleMap.getCameraPosition().target.equals(target));
                }
            });

            rootView.findViewById(R.id.map_bb_move_up).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.move_up, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_move_return).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns in a single move by centering on the cursor position, with no
                    // stepped loop.
                    googleMap.moveTo(CameraHelper.centerOn(getCursorPosition(SurveyMapFragment.this)));
                }
            });

            rootView.findViewById(R.id.map_bb_move_return).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.move_return, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_move_down).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LatLng target = googleMap.getCameraPosition().target;

                    // Besides a changed target, the loop stops once half the zoom plus i reaches
                    // the root view's height. At zoom 16 with a height of 1200, it runs at most
                    // 1192 passes, because 8 + 1192 is no longer below 1200.
                    int i = 0;
                    do {
                        // Mirror of the move-up button with y growing: zoom 16 gives y = 9, 10, 11
                        // and so on.
                        googleMap.moveBy(CameraHelper.scrollBy(0, (getZoomLevel(SurveyMapFragment.this) / 2.0F) + (++i) ));
                    } while (googleMap.getCameraPosition().target.equals(target)
                            && (getZoomLevel(SurveyMapFragment.this) / 2.0F) + i < rootView.getHeight());
                }
            });

            rootView.findViewById(R.id.map_bb_move_down).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.move_down, true,v.getContentDescription().toString(), 0);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_move_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LatLng target = googleMap.getCameraPosition().target;

                    int i = 0;
                    do {
                        // Mirror of the move-left button with x = 1, 2, 3 and so on. As on the
                        // left button, only a changed target ends the loop.
                        googleMap.moveBy(CameraHelper.scrollBy(++i, (getZoomLevel(SurveyMapFragment.this) / 2.0F)));
                    } while (googleMap.getCameraPosition().target.equals(target));
                }
            });

            rootView.findViewById(R.id.map_bb_move_right).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.move_right, true,v.getContentDescription().toString(), 0);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_move).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dragging is set to the inverse of what isCompassOn reports, and the lines
                    // below read isCompassOn again for the state after the change.
                    setDragging(SurveyMapFragment.this, !isCompassOn(SurveyMapFragment.this));

                    if (isCompassOn(SurveyMapFragment.this)) {
                        // Entering drag mode shows all five menu layers and switches loading mode
                        // off. Leaving drag mode only hides labels.
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, true);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_tools, true);

                        setLoading(SurveyMapFragment.this, false);
                    }

                    // Labels are shown exactly while isCompassOn is true after the toggle.
                    setLabelsShown(SurveyMapFragment.this, isCompassOn(SurveyMapFragment.this));
                }
            });

            rootView.findViewById(R.id.map_bb_move).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.move, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_move_position).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a type-0 selection whose label's shape type is 3 or 4 opens the
                    // position dialog; anything else is ignored.
                    if (getSelectedType(SurveyMapFragment.this) == 0) {

                        MeasureLabel label = findPolyline(SurveyMapFragment.this, getSelectedMarker(SurveyMapFragment.this));

                        if (label.getShape().getType() == 3 || label.getShape().getType() == 4) {

                            // Scans all shapes of the selected object for the one whose layer id
                            // equals the label's shape id. It opens the dialog for the first match
                            // and stops; with no match, nothing opens.
                            for (PointGroupItem point : getSelectedObject(SurveyMapFragment.this).collectAllShapes()) {
                                if (point.getLayer().getId() == label.getShape().getId()) {
                                    // Passes the matching point, the label's position, the flags
                                    // true and false, and a request tag.
                                    ChoosePositionDialogFragment.newInstance(point, label.getPosition(), true, false,"SurveyMapFragment" + ".MovePosition")
                                            .O3(M0(),"SurveyMapFragment.MovePoint");
                                    break;
                                }
                            }

                        }

                    }
                }
            });

            rootView.findViewById(R.id.map_bb_move_position).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.move_point, true,v.getContentDescription().toString(), 0);
                    return true;
                }
            });

                rootView.findViewById(R.id.map_bb_driveme).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Needs a type-0 selection. Map type 0 takes the coordinates from the
                        // marker's label, map type 2 parses them from the marker's text, and other
                        // map types do nothing.
                        if (getSelectedType(SurveyMapFragment.this) == 0) {
                            if (getMapType(SurveyMapFragment.this) == 0) {
                                MeasureLabel label = findPolyline(SurveyMapFragment.this, getSelectedMarker(SurveyMapFragment.this));

                                new DriveMeFragment();
                                // The label location's latitude and longitude are the two
                                // arguments.
                                DriveMeFragment.newInstance (label.getLocation().getLatitude(),
                                        label.getLocation().getLongitude()).O3(M0(),"DriveMeFragment");
                            } else if (getMapType(SurveyMapFragment.this) == 2) {
                                // The text is split on commas, field 0 is skipped, and fields 1
                                // and 2 go into the slots where the latitude and longitude go
                                // above. For example, "P1,45.07,7.68" gives 45.07 and 7.68. Text
                                // with fewer than three fields throws
                                // ArrayIndexOutOfBoundsException, and a non-numeric field throws
                                // NumberFormatException.
                                String tmp = getSelectedMarker(SurveyMapFragment.this).getCoordinatesText();
                                String tmpA[] = tmp.split(",");

                                new DriveMeFragment();
                                DriveMeFragment.newInstance (Double.valueOf(tmpA[1]), Double.valueOf(tmpA[2])).O3(M0(),"DriveMeFragment");

                            }
                        }
                    }
                });

            rootView.findViewById(R.id.map_bb_driveme).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.driveme, true,v.getContentDescription().toString(), 0);
                    return true;
                }
            });


            rootView.findViewById(R.id.map_bb_tools).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FabWithMenu fab = (FabWithMenu) u1().findViewById(R.id.mapview_FWM_tools);
                    if (fab != null) {
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_add, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_remove, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_edit, false);
                        setLayerVisible(SurveyMapFragment.this, R.id.mapview_FWM_import, false);

                        // Like the import button, opening the tools menu clears a selection of any
                        // type.
                        if (getSelectedMarker(SurveyMapFragment.this) != null) {
                            getSelectedMarker(SurveyMapFragment.this).clear();
                            setSelectedType(SurveyMapFragment.this, -1);
                            setSelectedMarker(SurveyMapFragment.this, null);
                        }

                        fab.setExpanded(!fab.getExpanded());

                        refreshToolbar(SurveyMapFragment.this);
                    }
                }
            });

            rootView.findViewById(R.id.map_bb_tools).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(),R.drawable.ic_tools, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });


            rootView.findViewById(R.id.map_bb_revert).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only when the undo stack exists and holds at least one entry; in that
                    // case it redraws the overlays.
                    if (getUndoStack(SurveyMapFragment.this) != null && getUndoStack(SurveyMapFragment.this).size() != 0) {
                        refreshOverlays(SurveyMapFragment.this);
                    }

                }
            });

            rootView.findViewById(R.id.map_bb_revert).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(),R.drawable.revert, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });

            rootView.findViewById(R.id.map_bb_check).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Check confirms the active mode. In drag mode with labels shown, it commits
                    // the cross position. Otherwise, in loading mode, it selects the survey info
                    // of the selected object. In drag mode without labels it does nothing.
                    if (isCompassOn(SurveyMapFragment.this)) {

                        if (isLabelsShown(SurveyMapFragment.this)) {

                            // A new Point2 built from the end point becomes the start point that
                            // the steps below record, move and save.
                            setStartPoint(SurveyMapFragment.this, new Point2(getEndPoint(SurveyMapFragment.this)));

                            if (getStartPoint(SurveyMapFragment.this) != null) {
                                // The undo entry, action code 1 with a Point2 built from the start
                                // point, is pushed before the coordinates are overwritten, so it
                                // is made from the position before the move. Pushing it after the
                                // two setters would build it from the new position.
                                getUndoStack(SurveyMapFragment.this).add(new ReversibleAction(1, new Point2(getStartPoint(SurveyMapFragment.this)), null));

                                // The point takes the camera target's latitude and longitude; its
                                // other fields are not changed here.
                                getStartPoint(SurveyMapFragment.this).setLatitude(googleMap.getCameraPosition().target.latitude);
                                getStartPoint(SurveyMapFragment.this).setLongitude(googleMap.getCameraPosition().target.longitude);

                                // The moved point is saved through the GIS engine under a tag
                                // naming this action.
                                MyApplication.gisEngine.saveShape("SurveyMapFragment.pointMovedByCross", null, getStartPoint(SurveyMapFragment.this), null);
                            }

                            // Drag mode ends after the save: the cross is hidden, dragging is off
                            // and the selection is reset, and only then is the toolbar refreshed.
                            getCrossView(SurveyMapFragment.this).setVisibility(View.GONE);
                            setDragging(SurveyMapFragment.this, false);
                            setSelectedType(SurveyMapFragment.this, -1);
                            setSelectedMarker(SurveyMapFragment.this, null);

                            refreshToolbar(SurveyMapFragment.this);

                        }

                    } else if (isLoading(SurveyMapFragment.this)) {

                        // In loading mode, check passes the selected object's survey info to
                        // selectElement.
                        selectElement(SurveyMapFragment.this, getSelectedObject(SurveyMapFragment.this).getSurveyInfo());

                    }
                }
            });

            rootView.findViewById(R.id.map_bb_check).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(),R.drawable.check, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });


            rootView.findViewById(R.id.mapview_FAB_getpoint).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles get-point mode; the satellite button can also end it while satellite
                    // mode is on.
                    setGetPointActive(SurveyMapFragment.this, !getPointActive(SurveyMapFragment.this));
                }
            });

            rootView.findViewById(R.id.mapview_FAB_getpoint).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.target, true, v.getContentDescription().toString(), 0);
                    return true;
                }
            });


            rootView.findViewById(R.id.mapview_CGS_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole reset is delegated to resetState, with no other work in this
                    // handler.
                    resetState(SurveyMapFragment.this);
                }
            });

            rootView.findViewById(R.id.mapview_CGS_button).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Unlike every other long-click handler here, this one shows a hint rather
                    // than a toast and returns false, leaving the long press unconsumed.
                    MapUtils.showHint(v.getContext(),0, v.getContentDescription().toString(),1);
                    return false;
                }
            });

            rootView.findViewById(R.id.mapview_TR_curlatitude).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current-coordinate readouts double as a way to clear the selection; the
                    // latitude and longitude views behave alike.
                    clearSelection(SurveyMapFragment.this);
                }
            });

            rootView.findViewById(R.id.mapview_TR_curlatitude).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.target, true,v.getContentDescription().toString(), 0);
                    return true;
                }
            });

            rootView.findViewById(R.id.mapview_TR_curlongitude).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSelection(SurveyMapFragment.this);
                }
            });

            rootView.findViewById(R.id.mapview_TR_curlongitude).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.target, true,v.getContentDescription().toString(), 0);
                    return true;
                }
            });


            // The accuracy readouts behave like the current-coordinate readouts: a tap clears the
            // selection and a long press shows the target icon with the content description.
            rootView.findViewById(R.id.mapview_TR_acclatitude).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSelection(SurveyMapFragment.this);
                }
            });

            rootView.findViewById(R.id.mapview_TR_acclatitude).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.target, true,v.getContentDescription().toString(), 0);
                    return true;
                }
            });

            rootView.findViewById(R.id.mapview_TR_acclongitude).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSelection(SurveyMapFragment.this);
                }
            });

            rootView.findViewById(R.id.mapview_TR_acclongitude).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    MapUtils.showToast(v.getContext(), R.drawable.target, true,v.getContentDescription().toString(), 0);
                    return true;
                }
            });
        }
    }
}
