/*
 * Plain mutable record classes for the session log. Only the Wi-Fi records have a text form:
 * WifiSummary prints each band's samples through WifiSample.toString, which is the text
 * IALocationManager writes to the session log.
 */
package com.alrirex.android.sdk._internal;

import java.util.Arrays;

/**
 * The records of the session log.
 */
public final class LogProtos {

    private LogProtos() {
    }

    /**
     * The access points of one scan, per band, strongest first.
     */
    public static final class WifiSummary {
        public long timestamp;
        public WifiSample[] band24Ghz;
        public WifiSample[] band5Ghz;

        @Override
        public String toString() {
            // Arrays.toString prints "null" for a band that was never set and "[]" for an empty
            // one, so the two cases stay distinguishable in the log.
            return "WifiSummary{timestamp=" + timestamp
                    + ", band24Ghz=" + Arrays.toString(band24Ghz)
                    + ", band5Ghz=" + Arrays.toString(band5Ghz) + '}';
        }
    }

    public static final class WifiSample {
        public long bssid;
        public int level;
        public int frequency;

        @Override
        public String toString() {
            // The BSSID is printed in hex with no colons or leading zeros, then level and
            // frequency, separated by spaces; 0x0123456789ab with level -60 and frequency 2412
            // prints "123456789ab -60 2412".
            return Long.toHexString(bssid) + ' ' + level + ' ' + frequency;
        }
    }

    public static final class BeaconSample {
        public long beaconId;
        public byte[] data;
        public int[] rssiValues;
        public int[] timeOffsets;
    }

    public static final class NamedBeaconSample {
        public long beaconId;
        public int signal;
        public int channel;
        public int power;
        public int[] rssiValues;
        public int[] timeOffsets;
    }

    public static final class BeaconGroup {
        public byte[] id;
        public BeaconSample[] samples;
    }

    public static final class NamedBeaconGroup {
        public String name;
        public NamedBeaconSample[] samples;
    }
}
