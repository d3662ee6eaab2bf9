// Stand-in for com.google.android.gms.maps.model.TileOverlay (Google Maps SDK), which can't be had
// without Google Play services: a tile layer kept by the stand-in GoogleMap, made from
// TileOverlayOptions; it keeps its state, and remove() takes it off the map that holds it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {

    private final String id;
    private final List<TileOverlay> owner;
    private final TileProvider tileProvider;
    private float zIndex;
    private boolean visible;
    private boolean fadeIn;
    private float transparency;

    /** Made by the stand-in GoogleMap, which holds its tile overlays in {@code owner}. */
    public TileOverlay(String id, TileOverlayOptions options, List<TileOverlay> owner) {
        if (options.getTileProvider() == null) {
            throw new IllegalArgumentException("Options doesn't specify a tile provider");
        }
        this.id = id;
        this.owner = owner;
        this.tileProvider = options.getTileProvider();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
        this.fadeIn = options.getFadeIn();
        this.transparency = options.getTransparency();
    }

    public String getId() {
        return id;
    }

    public void remove() {
        owner.remove(this);
    }

    public void clearTileCache() {
        // the stand-in caches no tiles
    }

    /** The provider the tiles come from (the stand-in asks it only when a caller does). */
    public TileProvider getTileProvider() {
        return tileProvider;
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

    public boolean getFadeIn() {
        return fadeIn;
    }

    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TileOverlay && id.equals(((TileOverlay) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
