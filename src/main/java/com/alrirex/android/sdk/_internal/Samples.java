package com.alrirex.android.sdk._internal;

import java.util.Arrays;

public final class Samples {

    private Samples() {
    }

    /**
     * A copy of values, or an empty array when null, with value added at the end.
     */
    public static int[] append(int[] values, int value) {
        int length = values == null ? 0 : values.length;
        int[] result = values == null ? new int[1] : Arrays.copyOf(values, length + 1);
        result[length] = value;
        return result;
    }
}
