/*
 * Parses colon-separated MAC addresses into a 48-bit long.
 */
package com.alrirex.android.sdk._internal;

public final class MacAddresses {

    private MacAddresses() {
    }

    /**
     * "01:23:45:67:89:ab" as the number 0x0123456789ab; -1 when the text is no MAC address.
     */
    public static long toLong(String address) {
        if (address == null || address.length() != 17) {
            return -1;
        }
        long value = 0;
        // i takes the values 0, 3, 6, 9, 12 and 15, one for each hex pair; from the second pair
        // on, the character before the pair must be a colon.
        for (int i = 0; i < 17; i += 3) {
            if (i > 0 && address.charAt(i - 1) != ':') {
                return -1;
            }
            int high = Character.digit(address.charAt(i), 16);
            int low = Character.digit(address.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                return -1;
            }
            // Each pair shifts the value left by one byte, so six pairs fill 48 bits; the result
            // is never negative, and -1 cannot match a valid address.
            value = (value << 8) | (high << 4) | low;
        }
        return value;
    }
}
