/*
 * Holds the settings a map fragment reads for drawing and interaction. Colours come from the
 * context's resources once, in the constructor, and some of them can't be changed later. Some
 * getters return fixed values with no field or setter behind them, so setting anything cannot
 * change what they report.
 */
package com.syronix.ui;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.syronix.R;

/**
 * The look and the behaviour of a {@link SyronixMapFragment}: the blue dot, the labels and their icons, marker
 * taps, the floor selector and the highlight of a route's anchor areas. Starts from the library's defaults.
 */
public class UiSettings {
    /**
     * Default drawable; any drawable resource id can replace it through the setter.
     */
    private int blueDotImageResource = R.drawable.syronix_blue_dot;
    private final int accuracyRadiusColor;
    private final int anchorAreaColor;
    private final int labelColor;
    private final int labelHighlightColor;
    private int labelHighlightStrokeWidth = 2;
    private String labelFontPath;
    private boolean enableDefaultMarkerClickBehaviour = true;
    private boolean enableFloorSelector = true;
    /**
     * Off unless set.
     */
    private boolean showAreaHighlightMarker = false;

    public UiSettings(Context context) {
        int blue = ContextCompat.getColor(context, R.color.syronix_blue_color);
        // Keeps the RGB of the blue resource and sets alpha to 0x40, about a quarter opaque; a
        // colour 0xFF2196F3 becomes 0x402196F3.
        accuracyRadiusColor = (blue & 0x00ffffff) | 0x40000000;
        anchorAreaColor = ContextCompat.getColor(context, R.color.syronix_path_highlight_color);
        // Both label colours are fixed here and have no setters.
        labelColor = Color.DKGRAY;
        labelHighlightColor = Color.WHITE;
    }

    public int getBlueDotImageResource() {
        return blueDotImageResource;
    }

    public void setBlueDotImageResource(int blueDotImageResource) {
        this.blueDotImageResource = blueDotImageResource;
    }

    /**
     * Always true; there is no setter.
     */
    public boolean isBlueDotAccuracyShown() {
        return true;
    }

    public int getAccuracyRadiusColor() {
        return accuracyRadiusColor;
    }

    public int getAnchorAreaColor() {
        return anchorAreaColor;
    }

    /**
     * Always false, whatever anchorAreaColor holds.
     */
    public boolean isEnableHighlightAnchorArea() {
        return false;
    }

    public boolean isShowAreaHighlightMarker() {
        return showAreaHighlightMarker;
    }

    public void setShowAreaHighlightMarker(boolean showAreaHighlightMarker) {
        this.showAreaHighlightMarker = showAreaHighlightMarker;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public int getLabelHighlightColor() {
        return labelHighlightColor;
    }

    public int getLabelHighlightStrokeWidth() {
        return labelHighlightStrokeWidth;
    }

    public void setLabelHighlightStrokeWidth(int labelHighlightStrokeWidth) {
        this.labelHighlightStrokeWidth = labelHighlightStrokeWidth;
    }

    /**
     * A font file in the app's assets for the labels and the info window, or null for the default font.
     */
    public String getLabelFontPath() {
        return labelFontPath;
    }

    public void setLabelFontPath(String labelFontPath) {
        this.labelFontPath = labelFontPath;
    }

    public boolean getEnableDefaultMarkerClickBehaviour() {
        return enableDefaultMarkerClickBehaviour;
    }

    public void setEnableDefaultMarkerClickBehaviour(boolean enableDefaultMarkerClickBehaviour) {
        this.enableDefaultMarkerClickBehaviour = enableDefaultMarkerClickBehaviour;
    }

    /**
     * Whether labels show the store logo from the app's assets while searched POIs are highlighted.
     */
    public boolean getShowStoreLogoWhenFilterApplied() {
        // Always false; there is no setter.
        return false;
    }

    public boolean isFloorSelectorEnabled() {
        return enableFloorSelector;
    }

    public void setEnableFloorSelector(boolean enableFloorSelector) {
        this.enableFloorSelector = enableFloorSelector;
    }

    /**
     * Always true; there is no setter.
     */
    public boolean isEnableRecenterOption() {
        return true;
    }

    public int getElevatorIconDrawable() {
        return R.drawable.ic_elevator_up_black;
    }

    public int getEscalatorIconDrawable() {
        return R.drawable.ic_escalator_up_black;
    }

    public int getStairsIconDrawable() {
        return R.drawable.ic_stairs_up_black;
    }

    /**
     * All the restroom kinds and the info centre below return this same drawable.
     */
    public int getRestroomIconDrawable() {
        return R.drawable.ic_generic_red_thick;
    }

    public int getMensRestroomIconDrawable() {
        return R.drawable.ic_generic_red_thick;
    }

    public int getWomensRestroomIconDrawable() {
        return R.drawable.ic_generic_red_thick;
    }

    public int getFamilyRestroomIconDrawable() {
        return R.drawable.ic_generic_red_thick;
    }

    public int getHandicapRestroomIconDrawable() {
        return R.drawable.ic_generic_red_thick;
    }

    public int getInfoCenterIconDrawable() {
        return R.drawable.ic_generic_red_thick;
    }
}
