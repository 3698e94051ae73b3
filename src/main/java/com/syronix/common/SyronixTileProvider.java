package com.syronix.common;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.syronix.models.VenueInfo;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The tiles of one floor's map from the venue's tile server: {@code <tileurl><mapId>/<z>/<x>/<y>.png?access_token=<mapToken>}.
 * A venue without a tile URL or a floor without a map id gets no tiles.
 */
public class SyronixTileProvider extends UrlTileProvider {
    private static final String TAG = "SyronixTileProvider";
    private static final int TILE_SIZE = 256;
    private final String mapId;
    private final String mapToken;
    private final String tileUrl;

    public SyronixTileProvider(Context context, String mapId, String mapToken, VenueInfo venueInfo) {
        super(TILE_SIZE, TILE_SIZE);
        this.mapId = mapId;
        this.mapToken = mapToken;
        this.tileUrl = venueInfo.getTileUrl();
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        if (tileUrl == null || tileUrl.isEmpty() || mapId == null)
            return null;
        try {
            return new URL(tileUrl + mapId + "/" + zoom + "/" + x + "/" + y + ".png?access_token=" + mapToken);
        } catch (MalformedURLException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    public TileOverlayOptions createTileOverlayOptions() {
        return new TileOverlayOptions().tileProvider(this);
    }
}
