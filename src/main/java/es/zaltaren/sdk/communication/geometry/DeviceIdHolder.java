/*
 * Wraps a device identifier as a final long in a small holder object.
 */
package es.zaltaren.sdk.communication.geometry;

public final class DeviceIdHolder {
    public static final class DeviceId {
        public final long deviceId;

        public DeviceId(long id) {
            this.deviceId = id;
        }
    }
}
