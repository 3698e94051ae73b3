/*
 * Holds a single, globally reachable description of which sensors and location providers the
 * device offers. The static field starts out null and is filled by whatever code builds a Sensors
 * instance, and readers then see that snapshot. Sensors itself is immutable once constructed.
 */
package com.alrirex.android.sdk._internal;

public final class SensorCapabilities {
    /**
     * Mutable and unsynchronized; it stays null until some caller assigns it, so readers must
     * handle null.
     */
    public static Sensors sensors;

    /**
     * Each flag is final, so a new instance is needed whenever capabilities change.
     */
    public static final class Sensors {
        public final boolean hasAccelerometer;
        public final boolean hasUncalibratedMagneticField;
        public final boolean hasCalibratedMagneticField;
        public final boolean hasUncalibratedGyro;
        public final boolean hasCalibratedGyro;
        public final boolean hasWifi;
        public final boolean hasPressure;
        public final boolean hasLight;
        public final boolean hasBle;
        public final boolean hasPassive;
        public final boolean hasGPS;
        public final boolean hasNetwork;

        /**
         * The parameter order differs from the field order: for example, the accelerometer flag is
         * the fourth argument, not the first. Ten flags come from arguments, while
         * hasUncalibratedGyro and hasLight are always set to false.
         */
        public Sensors(boolean hasUncalibratedMagneticField,
                       boolean hasCalibratedMagneticField,
                       boolean hasCalibratedGyro,
                       boolean hasAccelerometer,
                       boolean hasWifi,
                       boolean hasPressure,
                       boolean hasBle,
                       boolean hasPassive,
                       boolean hasGPS,
                       boolean hasNetwork) {
            this.hasAccelerometer = hasAccelerometer;
            this.hasUncalibratedMagneticField = hasUncalibratedMagneticField;
            this.hasCalibratedMagneticField = hasCalibratedMagneticField;
            this.hasUncalibratedGyro = false;
            this.hasCalibratedGyro = hasCalibratedGyro;
            this.hasWifi = hasWifi;
            this.hasPressure = hasPressure;
            this.hasLight = false;
            this.hasBle = hasBle;
            this.hasPassive = hasPassive;
            this.hasGPS = hasGPS;
            this.hasNetwork = hasNetwork;
        }

        /**
         * Lists all twelve flags, including the two fixed false ones, in a Sensors{name=value,
         * ...} form.
         */
        @Override
        public final String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Sensors{");
            sb.append("hasUncalibratedMagneticField=").append(hasUncalibratedMagneticField);
            sb.append(", hasCalibratedMagneticField=").append(hasCalibratedMagneticField);
            sb.append(", hasUncalibratedGyro=").append(hasUncalibratedGyro);
            sb.append(", hasCalibratedGyro=").append(hasCalibratedGyro);
            sb.append(", hasAccelerometer=").append(hasAccelerometer);
            sb.append(", hasWifi=").append(hasWifi);
            sb.append(", hasPressure=").append(hasPressure);
            sb.append(", hasLight=").append(hasLight);
            sb.append(", hasBle=").append(hasBle);
            sb.append(", hasPassive=").append(hasPassive);
            sb.append(", hasGPS=").append(hasGPS);
            sb.append(", hasNetwork=").append(hasNetwork);
            sb.append('}');
            return sb.toString();
        }
    }
}
