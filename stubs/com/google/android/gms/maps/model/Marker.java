// Stand-in for Google Maps (play-services-maps), which needs Google Play services: called members only.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on the map; it stays in its map's list until remove(). */
public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU, anchorV;
    private final boolean flat;
    private float zIndex;
    private float rotation;
    private String title;
    private String snippet;
    private boolean visible;
    private float alpha;
    private Object tag;
    private boolean infoWindowShown;

    /**
     * Public here, unlike Google Maps, where a Marker comes only from GoogleMap.addMarker; this
     * stub draws nothing and stands for the map by adding itself to the owner list.
     */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        position = options.getPosition();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        flat = options.isFlat();
        zIndex = options.getZIndex();
        rotation = options.getRotation();
        title = options.getTitle();
        snippet = options.getSnippet();
        visible = options.isVisible();
        alpha = options.getAlpha();
        owner.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) throw new IllegalArgumentException("latlng cannot be null");
        this.position = position;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) infoWindowShown = false;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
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

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public boolean isFlat() {
        return flat;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        owner.remove(this);
        infoWindowShown = false;
    }

    public void showInfoWindow() {
        infoWindowShown = visible && owner.contains(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
