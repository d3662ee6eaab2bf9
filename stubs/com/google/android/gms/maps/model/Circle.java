// Stand-in for com.google.android.gms.maps.model.Circle (Google Maps SDK), which can't be had without
// Google Play services: a circle kept by the stand-in GoogleMap, made from CircleOptions; it keeps its
// state, and remove() takes it off the map that holds it.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Each setter only stores its value in a field and nothing is redrawn, whereas a Maps SDK Circle
 * updates the map it is drawn on. Two circles are equal when their ids match, and remove() takes
 * this circle out of the owner list by that id.
 */
public final class Circle {

    private final String id;
    private final List<Circle> owner;
    private LatLng center;
    private double radius;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private float zIndex;
    private boolean visible;
    private boolean clickable;
    private Object tag;

    /** Made by the stand-in GoogleMap, which holds its circles in {@code owner}. */
    public Circle(String id, CircleOptions options, List<Circle> owner) {
        this.id = id;
        this.owner = owner;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
        this.clickable = options.isClickable();
    }

    public String getId() {
        return id;
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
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
        return o instanceof Circle && id.equals(((Circle) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
