// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK), which can't be had without
// Google Play services: a marker kept by the stand-in GoogleMap, made from MarkerOptions; it keeps
// its state, and remove() takes it off the map that holds it.
package com.google.android.gms.maps.model;

import java.util.List;
import java.util.function.Consumer;

/**
 * Each setter only stores its value and the map is not redrawn, unlike a Maps SDK Marker. Whether
 * the info window is open lives only in the infoWindowShown flag. The infoWindowHost callback is
 * the one link back to the map: it is called on every showInfoWindow that gets past the visibility
 * and ownership check, even if the window is already open, and on a hide only when a window was
 * open. Equality and owner lookups go by id alone.
 */
public final class Marker {

    private final String id;
    private final List<Marker> owner;
    private final Consumer<Marker> infoWindowHost;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private String snippet;
    private float anchorU;
    private float anchorV;
    private float infoWindowAnchorU;
    private float infoWindowAnchorV;
    private boolean draggable;
    private boolean flat;
    private boolean visible;
    private float rotation;
    private float zIndex;
    private float alpha;
    private boolean infoWindowShown;
    private Object tag;

    /**
     * Made by the stand-in GoogleMap, which holds its markers in {@code owner} and is told through
     * {@code infoWindowHost} when this marker's info window opens or closes.
     */
    public Marker(String id, MarkerOptions options, List<Marker> owner, Consumer<Marker> infoWindowHost) {
        this.id = id;
        this.owner = owner;
        this.infoWindowHost = infoWindowHost;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.infoWindowAnchorU = options.getInfoWindowAnchorU();
        this.infoWindowAnchorV = options.getInfoWindowAnchorV();
        this.draggable = options.isDraggable();
        this.flat = options.isFlat();
        this.visible = options.isVisible();
        this.rotation = options.getRotation();
        this.zIndex = options.getZIndex();
        this.alpha = options.getAlpha();
    }

    public String getId() {
        return id;
    }

    public void remove() {
        owner.remove(this);
        hideInfoWindow();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latlng;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void setInfoWindowAnchor(float u, float v) {
        this.infoWindowAnchorU = u;
        this.infoWindowAnchorV = v;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isFlat() {
        return flat;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            hideInfoWindow();
        }
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** Shows this marker's info window; as on the real map, at most one is shown at a time. */
    public void showInfoWindow() {
        if (!visible || !owner.contains(this)) {
            return;
        }
        for (Marker other : owner) {
            if (other != this) {
                other.hideInfoWindow();
            }
        }
        infoWindowShown = true;
        infoWindowHost.accept(this);
    }

    public void hideInfoWindow() {
        if (infoWindowShown) {
            infoWindowShown = false;
            infoWindowHost.accept(this);
        }
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Marker && id.equals(((Marker) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
