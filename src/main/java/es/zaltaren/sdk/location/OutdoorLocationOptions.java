package es.zaltaren.sdk.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings for outdoor positioning. Instances come from the Builder or a Parcel and have no
 * setters.
 */
public class OutdoorLocationOptions implements Parcelable {

    /**
     * MIN_SNR, MAX_SNR and DEFAULT_SNR are public bounds and a default for the average SNR
     * threshold.
     */
    public static final float MIN_SNR = 10; // Lower bound for the average SNR threshold
    public static final float MAX_SNR = 40; // Upper bound for the average SNR threshold
    public static final float DEFAULT_SNR = 28; // Default value for average SNR threshold.

    private boolean useContinuousMode; // Whether continuous mode is used.
    private int burstInterval; // Number of outdoor positions to be retrieved in each burst.
    private float averageSnrThreshold; // Average SNR threshold.
    /**
     * This flag is true after averageSnrThreshold is called on the builder, unless
     * userDefinedThreshold(false) is called afterwards.
     */
    private boolean overrideSnrServervalue = false; // Indicates if averageSnrThreshold value has been defined by the user. Defaults to false.

    /**
     * Copies the builder values as they are, with no range check on the burst interval or the SNR
     * threshold.
     */
    private OutdoorLocationOptions(Builder builder) {
        this.useContinuousMode = builder.continuousMode;
        this.burstInterval = builder.burstInterval;
        this.averageSnrThreshold = builder.averageSnrThreshold;
        this.overrideSnrServervalue = builder.userDefinedThreshold;
    }

    /**
     * @see OutdoorLocationOptions.Builder#burstInterval(int)
     */
    public int getBurstInterval() {
        return burstInterval;
    }

    /**
     * Indicates whether the continuous mode is used or not.
     *
     * @return {@code true} if the continuous mode is used, {@code false} else.
     * @see OutdoorLocationOptions.Builder#continuousMode(boolean)
     */
    public boolean useContinuousMode() {
        return useContinuousMode;
    }

    /**
     * Indicates whether the average SNR threshold has been set by the user.
     *
     * @return {@code true} if value is set using the builder, {@code false} else.
     * @see OutdoorLocationOptions.Builder#userDefinedThreshold(boolean)
     */
    public boolean overrideSnrServervalue(){
        // Reflects the builder flag, not whether the threshold differs from DEFAULT_SNR.
        return overrideSnrServervalue;
    }

    /**
     * Returns the average SNR threshold.
     *
     * @return the SNR average threshold. See Builder#averageSnrThreshold
     * @see OutdoorLocationOptions.Builder#averageSnrThreshold(float)
     */
    public float getAverageSnrThreshold() {
        return averageSnrThreshold;
    }

    public static final class Builder {
        private boolean continuousMode = false;
        private int burstInterval = 5;
        private float averageSnrThreshold = DEFAULT_SNR;
        private boolean userDefinedThreshold = false;

        public Builder() {
        }

        /**
         * Copying all four fields means building right away produces an object equal to the
         * original.
         */
        public Builder(OutdoorLocationOptions oldOutdoorLocationOptions) {
            this.continuousMode = oldOutdoorLocationOptions.useContinuousMode;
            this.burstInterval = oldOutdoorLocationOptions.burstInterval;
            this.averageSnrThreshold = oldOutdoorLocationOptions.averageSnrThreshold;
            this.userDefinedThreshold = oldOutdoorLocationOptions.overrideSnrServervalue;
        }

        /**
         * Enable/disable the continuous mode.
         *
         * @param continuousMode indicates whether to use the continuous mode.
         * @return the current builder.
         */
        public Builder continuousMode(boolean continuousMode) {
            this.continuousMode = continuousMode;
            return this;
        }

        /**
         * Defines the amount of outdoor positioning updates to be simultaneously retrieved by the callback.
         *
         * @param burstInterval indicates the amount of positioning updates to be retrieved.
         * @return the current builder.
         */
        public Builder burstInterval(int burstInterval) {
            this.burstInterval = burstInterval;
            return this;
        }


        /**
         * Defines the threshold for the average Signal-Noise Ratio and marks it as user defined.
         * Defaults to {@code DEFAULT_SNR}
         *
         * @param averageSnrThreshold defines the average Signal-Noise Ratio threshold for which outdoor positioning will be considered.
         * @return the current builder.
         */
        public Builder averageSnrThreshold(float averageSnrThreshold) {
            // Setting the value also marks it as user defined. A later userDefinedThreshold(false)
            // clears only the flag and keeps the value.
            this.averageSnrThreshold = averageSnrThreshold;
            this.userDefinedThreshold = true;
            return this;
        }

        /**
         * @param userDefinedThreshold determines whether the threshold for outdoor navigation was set manually or automatically.
         * @return the current builder.
         */
        public Builder userDefinedThreshold(boolean userDefinedThreshold){
            // The last call wins. If this is called before averageSnrThreshold, the flag becomes
            // true again.
            this.userDefinedThreshold = userDefinedThreshold;
            return this;
        }

        /**
         * Derives a {@link OutdoorLocationOptions} object with the options added to the instance of
         * {@link Builder}.
         *
         * @return a new {@link OutdoorLocationOptions} with all options provided.
         */
        public OutdoorLocationOptions build() {
            return new OutdoorLocationOptions(this);
        }

        /**
         * This deprecated setter ignores its argument and only returns the builder for chaining.
         */
        @Deprecated
        public Builder minPercentageToDetectOutdoor(float minPercentageToDetectOutdoor) {
            return this;
        }

        @Deprecated
        public Builder minSnrToUseSatellite(float minSnrToUseSatellite) {
            return this;
        }

        @Deprecated
        public Builder minNumberSatellitesToRunDetector(int minNumberSatellitesToRunDetector) {
            return this;
        }
    }

    /**
     * Deprecated getters always return 0, whatever was passed to the matching builder methods.
     */
    @Deprecated
    public float getMinPercentageToDetectOutdoor() {
        return 0;
    }

    @Deprecated
    public float getMinSnrToUseSatellite() {
        return 0;
    }

    @Deprecated
    public int getMinNumberSatellitesToRunDetector() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor below. The booleans travel as a single
        // byte each.
        dest.writeByte(this.useContinuousMode ? (byte) 1 : (byte) 0);
        dest.writeInt(this.burstInterval);
        dest.writeFloat(this.averageSnrThreshold);
        dest.writeByte(this.overrideSnrServervalue ? (byte) 1 : (byte) 0);
    }

    /**
     * Values are restored as written, without the Builder defaults.
     */
    protected OutdoorLocationOptions(Parcel in) {
        this.useContinuousMode = in.readByte() != 0;
        this.burstInterval = in.readInt();
        this.averageSnrThreshold = in.readFloat();
        this.overrideSnrServervalue = in.readByte() != 0;
    }

    public static final Parcelable.Creator<OutdoorLocationOptions> CREATOR = new Parcelable.Creator<OutdoorLocationOptions>() {
        @Override
        public OutdoorLocationOptions createFromParcel(Parcel source) {
            return new OutdoorLocationOptions(source);
        }

        @Override
        public OutdoorLocationOptions[] newArray(int size) {
            return new OutdoorLocationOptions[size];
        }
    };

    @Override
    public String toString() {
        return "OutdoorLocationOptions{" +
                "continuousMode=" + useContinuousMode +
                ", burstInterval=" + burstInterval +
                ", averageSnrThreshold=" + averageSnrThreshold +
                ", overrideSnrServervalue=" + overrideSnrServervalue +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OutdoorLocationOptions that = (OutdoorLocationOptions) o;

        if (useContinuousMode != that.useContinuousMode) return false;
        if (burstInterval != that.burstInterval) return false;
        // Float.compare treats NaN as equal to NaN, but treats 0.0 and -0.0 as different.
        if (Float.compare(that.averageSnrThreshold, averageSnrThreshold) != 0) return false;
        return overrideSnrServervalue == that.overrideSnrServervalue;
    }

    @Override
    public int hashCode() {
        int result = (useContinuousMode ? 1 : 0);
        result = 31 * result + burstInterval;
        // Mapping 0 to 0 gives 0.0 and -0.0 the same hash. This stays consistent with equals,
        // because unequal objects are allowed to share a hash.
        result = 31 * result + (averageSnrThreshold != 0 ? Float.floatToIntBits(averageSnrThreshold) : 0);
        result = 31 * result + (overrideSnrServervalue ? 1 : 0);
        return result;
    }
}
