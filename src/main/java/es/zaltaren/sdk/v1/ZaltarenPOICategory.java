/*
 * Wraps a PoiCategory without checks; getWrapped returns the very instance given to the
 * constructor, which may be null.
 */
package es.zaltaren.sdk.v1;

import es.zaltaren.sdk.model.cartography.PoiCategory;

/**
 * The category of a {@link ZaltarenPOI}.
 */
@Deprecated
public class ZaltarenPOICategory {

    private final PoiCategory category;

    public ZaltarenPOICategory(PoiCategory category) {
        this.category = category;
    }

    public PoiCategory getWrapped() {
        return category;
    }
}
