/*
 * An immutable position that is built only through its nested Builder. The builder collects
 * latitude, longitude, accuracy and typed extras, and build copies them into a new instance;
 * newBuilder goes the other way, so a changed copy can be made from an existing location. The
 * extras Bundle is copied on construction and again on every getExtras call, so nothing a caller
 * does to a returned Bundle reaches this location.
 */
package com.alrirex.android.sdk;

import android.os.Bundle;

/**
 * A position: latitude and longitude in degrees, accuracy in metres, and extras.
 */
public final class IALocation {
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final Bundle extras;

    private IALocation(Builder builder) {
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.accuracy = builder.accuracy;
        // Copying here keeps later puts on the same builder, which can build again, from changing
        // this instance.
        this.extras = new Bundle(builder.extras);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public Bundle getExtras() {
        return new Bundle(extras);
    }

    /**
     * A builder that starts from the values of this location.
     */
    public Builder newBuilder() {
        // withExtras merges this location's extras into the builder's own Bundle rather than
        // sharing it.
        return new Builder()
                .withLatitude(latitude)
                .withLongitude(longitude)
                .withAccuracy(accuracy)
                .withExtras(extras);
    }

    public static final class Builder {
        private double latitude;
        private double longitude;
        private float accuracy;
        /**
         * Numbers that are never set stay 0; extras start empty.
         */
        private final Bundle extras = new Bundle();

        public Builder withLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder withLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder withAccuracy(float accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        /**
         * putAll means keys in the given Bundle replace the same keys already put on this builder.
         */
        Builder withExtras(Bundle extras) {
            this.extras.putAll(extras);
            return this;
        }

        public Builder withLongExtra(String key, long value) {
            extras.putLong(key, value);
            return this;
        }

        public Builder withIntExtra(String key, int value) {
            extras.putInt(key, value);
            return this;
        }

        public IALocation build() {
            return new IALocation(this);
        }
    }
}
