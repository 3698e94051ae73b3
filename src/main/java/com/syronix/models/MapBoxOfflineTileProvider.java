/*
 * Serves a floor's tiles from an MBTiles SQLite file. Each getTile call opens the file read-only
 * and closes it in finally, even if the query throws. A missing row gives NO_TILE.
 */
package com.syronix.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;

/**
 * The tiles of a floor from an MBTiles file (SQLite, table tiles with TMS rows) kept on the device.
 */
public class MapBoxOfflineTileProvider implements TileProvider {
    private static final int TILE_SIZE = 256;
    private final File file;

    public MapBoxOfflineTileProvider(File file) {
        this.file = file;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Map tile rows count down from the top while TMS rows count up, so y is flipped. At zoom
        // 3, y = 1 becomes 8 - 1 - 1 = 6.
        try (Cursor cursor = database.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf((1 << zoom) - 1 - y)})) {
            return cursor.moveToFirst() ? new Tile(TILE_SIZE, TILE_SIZE, cursor.getBlob(0)) : NO_TILE;
        } finally {
            database.close();
        }
    }
}
