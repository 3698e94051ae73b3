/*
 * Builds a status ZaltarenMessage that carries the device ID, the building's identifier as a long,
 * the current time in milliseconds and the battery saver setting.
 */
package es.zaltaren.sdk.location.message;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.v1.messages.Messages;

public final class ZaltarenMessageBuilder {

    public static Messages.ZaltarenMessage buildStatusMessage(Building building,
                                                           boolean useBatterySaver) {
        Messages.BatterySaver batterySaver = Messages.BatterySaver.newBuilder()
                .setEnabled(useBatterySaver).build();

        // The timestamp is read from the wall clock each time this is called, so two messages
        // built for the same building differ.
        return Messages.ZaltarenMessage.newBuilder()
                .setMac(ZaltarenSdk.getDeviceID())
                .setBuildingId(Long.valueOf(building.getIdentifier()))
                .setTimestamp(System.currentTimeMillis())
                .setBatterySaver(batterySaver)
                .build();
    }
}
