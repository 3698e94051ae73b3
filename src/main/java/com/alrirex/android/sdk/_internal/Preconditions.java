/*
 * Argument checks that throw IllegalArgumentException with the caller's message; checkNotEmpty
 * rejects null and "" and otherwise returns the value, so it can be used inline.
 */
package com.alrirex.android.sdk._internal;

public final class Preconditions {

    private Preconditions() {
    }

    public static String checkNotEmpty(String value, String message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
