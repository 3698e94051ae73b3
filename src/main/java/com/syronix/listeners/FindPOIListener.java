/*
 * Reports a point lookup's outcome: either the MapArea found or an error message.
 */
package com.syronix.listeners;

import com.syronix.models.MapArea;

public interface FindPOIListener {
    void onPOIFound(MapArea mapArea);

    void onFailed(String error);
}
