/*
 * Wraps the one SharedPreferences.Editor that is taken at construction, so edits through editor
 * build up until save commits them together. It also provides a SHA-1 hex digest of a JSON
 * object's text.
 */
package com.alrirex.android.sdk._internal;

import android.content.SharedPreferences;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The service's preferences: edits go to editor and are written by save.
 */
public final class PreferenceStore {
    public final SharedPreferences.Editor editor;

    public PreferenceStore(SharedPreferences preferences) {
        this.editor = preferences.edit();
    }

    public void save() {
        // apply writes in the background and reports no failure; the same editor stays usable for
        // later edits.
        editor.apply();
    }

    /**
     * The SHA-1 of the JSON text, in hexadecimal.
     */
    public static String sha(JSONObject json) {
        try {
            // The digest covers exactly the text that toString produces, so two objects with equal
            // content but different text hash differently.
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(json.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so every byte gives two characters and the 20-byte
                // digest always gives 40; the byte 10 gives "0a", and -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to support SHA-1, so reaching this line points to a
            // broken runtime rather than bad input.
            throw new IllegalStateException(e);
        }
    }
}
