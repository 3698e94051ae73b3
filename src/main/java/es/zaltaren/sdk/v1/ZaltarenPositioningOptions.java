package es.zaltaren.sdk.v1;

import java.io.InputStream;

/**
 * <p>
 * Configuration parameters for the position providers.
 * <p>
 * Use the native Builder class in this class to be able to construct a valid instance of this class.
 */
@Deprecated
public final class ZaltarenPositioningOptions {

    /**
     * Provider used unless setZaltarenLocationProvider is called.
     */
    public static final ZaltarenLocationProvider DEFAULT_ZALTAREN_LOCATION_PROVIDER = ZaltarenLocationProvider.HYBRID;

    /**
     * Holds the builder itself, not a copy. Setter calls after build() show through every options
     * object built from it.
     */
    private Builder builder;

    private ZaltarenPositioningOptions(Builder builder) {
        this.builder = builder;
    }

    /**
     * Checks if the positioning by car is enabled.
     *
     * @return True if the positioning by car is enabled.
     */
    public final boolean getPositioningByCar() {
        return builder.positioningByCar;
    }

    /**
     * Checks if the positioning must simulate a movement or if the positioning must get real positions.
     *
     * @return if the positioning must simulate a movement or if the positioning must get real positions
     */
    public final boolean getSimulatePositions() {
        return builder.simulatePositions;
    }

    /**
     * Checks if the use of the ble sensor is allowed.
     *
     * @return true if the ble scans
     * are used.
     */
    public final boolean getUseBle() {
        return builder.useBle;
    }

    /**
     * Checks if the use of the wifi sensor is allowed.
     *
     * @return true if the wifi scans
     * are used.
     */
    public final boolean getUseWifi() {
        return builder.useWifi;
    }

    /**
     * @return the location provider to use.
     */
    public final ZaltarenLocationProvider getZaltarenLocationProvider() {
        return builder.zaltarenLocationProvider;
    }

    /**
     * @return always true.
     */
    @Deprecated
    public final boolean getUseMag() {
        // Ignores the builder: setUseMag has no effect on this value.
        return true;
    }

    /**
     * In milliseconds, as given to setDelayBetweenPositions. The default is 1000.
     */
    public final long getDelayBetweenPositions() {
        return builder.delayBetweenPositions;
    }

    /**
     * @return the InputStream that holds the file that contains the simulation to use.
     * @throws IllegalStateException if it is not provided.
     */
    public final InputStream getSimulatedDataFile() {
        // The file is only checked here, on read. build() accepts options with simulation enabled
        // and no file.
        if (builder.simulatedDataFile == null) {
            throw new IllegalStateException("The file with the simulated positions is not valid");
        } else {
            return builder.simulatedDataFile;
        }
    }

    public enum ZaltarenLocationProvider {
        HYBRID,
        CLOUD,
        INPHONE
    }

    public static final class Builder {
        /**
         * Defaults: real positions, BLE and Wi-Fi on, no car positioning, HYBRID provider, 1000 ms
         * between positions, no simulation file.
         */
        private boolean simulatePositions = false;
        private boolean useBle = true;
        private boolean useWifi = true;
        private boolean positioningByCar = false;
        private ZaltarenLocationProvider zaltarenLocationProvider = DEFAULT_ZALTAREN_LOCATION_PROVIDER;
        // Not used.
        private boolean useMag = true;
        private long delayBetweenPositions = 1000;
        private InputStream simulatedDataFile;

        public final ZaltarenPositioningOptions build() {
            return new ZaltarenPositioningOptions(this);
        }

        /**
         * Use this flag to indicate that the positioning layer uses simulated positions instead of real ones.
         *
         * @param simulatePositions indicates if the positions are simulated.
         */
        public final Builder setSimulatePositions(boolean simulatePositions) {
            this.simulatePositions = simulatePositions;
            return this;
        }

        /**
         * Indicates if the use of the ble sensor is allowed.
         *
         * @param useBle indicates if the ble is used.
         */
        public final Builder setUseBle(boolean useBle) {
            this.useBle = useBle;
            return this;
        }

        /**
         * Indicates if the use of the wifi sensor is allowed.
         *
         * @param useWifi indicates if the wifi is used.
         */
        public final Builder setUseWifi(boolean useWifi) {
            this.useWifi = useWifi;
            return this;
        }

        /**
         * Choose the location provider: HYBRID, CLOUD or INPHONE. HYBRID by default.
         *
         * @param locationProvider choose between HYBRID, CLOUD or INPHONE.
         */
        public final Builder setZaltarenLocationProvider(ZaltarenLocationProvider locationProvider){
            // No null check. Passing null makes getZaltarenLocationProvider() return null.
            this.zaltarenLocationProvider = locationProvider;
            return this;
        }

        /**
         * Not used.
         *
         * @param useMag ignored.
         * @return this builder.
         */
        @Deprecated
        public final Builder setUseMag(boolean useMag) {
            return this;
        }

        /**
         * @param positioningByCar indicates if the positioning by car is enabled.
         */
        public final Builder setPositioningByCar(boolean positioningByCar) {
            this.positioningByCar = positioningByCar;
            return this;
        }

        /**
         * No range check. The value is stored as given.
         */
        public final Builder setDelayBetweenPositions(long delayInMillis) {
            this.delayBetweenPositions = delayInMillis;
            return this;
        }

        /**
         * @param inputStream the InputStream that holds the file that contains the simulation to use.
         */
        public final Builder setSimulatedDataFile(InputStream inputStream) {
            // The stream is kept as given. It is neither read nor closed here.
            this.simulatedDataFile = inputStream;
            return this;
        }

    }
}
