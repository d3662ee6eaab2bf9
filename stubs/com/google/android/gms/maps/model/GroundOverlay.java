// Stand-in for com.google.android.gms.maps.model.GroundOverlay (Google Maps SDK), which can't be had
// without Google Play services: a ground image kept by the stand-in GoogleMap, made from
// GroundOverlayOptions; it keeps its state, and remove() takes it off the map that holds it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {

    private final String id;
    private final List<GroundOverlay> owner;
    private BitmapDescriptor image;
    private LatLngBounds bounds;
    private LatLng position;
    private float width;
    private float height;
    private float bearing;
    private float zIndex;
    private boolean visible;
    private float transparency;
    private boolean clickable;
    private Object tag;

    /** Made by the stand-in GoogleMap, which holds its ground overlays in {@code owner}. */
    public GroundOverlay(String id, GroundOverlayOptions options, List<GroundOverlay> owner) {
        if (options.getImage() == null) {
            throw new IllegalArgumentException("Options doesn't specify an image");
        }
        if (options.getBounds() == null && options.getLocation() == null) {
            throw new IllegalArgumentException("Options doesn't specify a position");
        }
        this.id = id;
        this.owner = owner;
        this.image = options.getImage();
        this.bounds = options.getBounds();
        this.position = bounds != null ? bounds.getCenter() : options.getLocation();
        // Width and height are copied as given, so they stay 0 for an overlay placed by bounds,
        // and the height stays -1 after position(location, width); the real overlay works out its
        // size from the bounds or from the image's aspect ratio.
        this.width = options.getWidth();
        this.height = options.getHeight();
        this.bearing = options.getBearing();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
        this.transparency = options.getTransparency();
        this.clickable = options.isClickable();
    }

    public String getId() {
        return id;
    }

    public void remove() {
        owner.remove(this);
    }

    public void setImage(BitmapDescriptor imageDescriptor) {
        this.image = imageDescriptor;
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    /**
     * This gives null for an overlay placed by position, and setPosition does not change it,
     * unlike the real class, which works the bounds out from the overlay's position and size.
     */
    public LatLngBounds getBounds() {
        return bounds;
    }

    public void setPositionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        this.position = bounds.getCenter();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        this.position = latLng;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroundOverlay && id.equals(((GroundOverlay) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
