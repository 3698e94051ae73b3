package com.alrirex.android.sdk._internal;

/**
 * Scan settings.
 */
public final class ConfigProtos {

    private ConfigProtos() {
    }

    public static final class BeaconConfig {
        public boolean scanNamed;
        public boolean scanServiceData;

        /**
         * The id under which a service-data UUID is logged, and its filter: type 1 takes every
         * sample, type 2 those whose data starts with 0.
         */
        public static final class UuidFilter {
            public byte[] id;
            public int filterType;
        }
    }
}
