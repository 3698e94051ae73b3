package es.zaltaren.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.v1.messages.Messages;

/**
 * Wrapper for the {@link LocalBroadcastManager}
 */
public class InternalBroadcaster {

    /**
     * The action used by the locally broadcasted intents.
     */
    public static final String ACTION_INTERNAL = "es.zaltaren.sdk.internal.ACTION_INTERNAL";

    /**
     * String. type of the received message.
     */
    public static final String EXTRA_MESSAGE_TYPE = "es.zaltaren.sdk.internal.EXTRA_MESSAGE_TYPE";

    /**
     * Int. whenever a message contains a set, this extra holds the number of Wifi readings inside
     * that Set.
     */
    public static final String EXTRA_NUM_WIFIS = "es.zaltaren.sdk.internal.EXTRA_NUM_WIFIS";

    /**
     * Int. whenever a message contains a set, this extra holds the number of Ble readings inside
     * that Set.
     */
    public static final String EXTRA_NUM_BLES = "es.zaltaren.sdk.internal.EXTRA_NUM_BLES";

    /**
     * Extra used internally to transmit the indoor/outdoor status.
     */
    public static final String EXTRA_INDOOR_OUTDOOR = "es.zaltaren.sdk.internal.EXTRA_INDOOR_OUTDOOR";

    /**
     * Extra used internally to transmit the string representing the current positioning mode.
     */
    public static final String EXTRA_POSITIONING_MODE =
            "es.zaltaren.sdk.internal.EXTRA_POSITIONING_MODE";

    /**
     * Extra used internally to transmit the number of satellites.
     */
    public static final String EXTRA_NUM_SATELLITES =
            "es.zaltaren.sdk.internal.EXTRA_NUM_SATELLITES";

    /**
     * Extra used internally to transmit the average SNR.
     */
    public static final String EXTRA_AVERAGE_SNR = "es.zaltaren.sdk.internal.EXTRA_AVERAGE_SNR";

    private final LocalBroadcastManager broadcastManager;

    /**
     * Created by InternalComponents.initialize with the context given there.
     */
    InternalBroadcaster(Context app) {
        broadcastManager = LocalBroadcastManager.getInstance(app);
    }

    /**
     * Every broadcast uses ACTION_INTERNAL, so receivers tell messages apart by which extras are
     * present. LocalBroadcastManager delivers only within this process.
     */
    private void sendInternal(Bundle data) {
        Intent intent = new Intent(ACTION_INTERNAL);
        intent.putExtras(data);
        broadcastManager.sendBroadcast(intent);
    }

    public void notifyIndoorOutdoorInfo(String indoorOutdoor, int numSatellites, float snr) {
        Bundle data = new Bundle();
        data.putString(EXTRA_INDOOR_OUTDOOR, indoorOutdoor);
        data.putInt(EXTRA_NUM_SATELLITES, numSatellites);
        data.putFloat(EXTRA_AVERAGE_SNR, snr);
        sendInternal(data);
    }

    public void notifyMessageInfo(Messages.ZaltarenMessage message) {
        Bundle data = new Bundle();
        Messages.ZaltarenMessage.SubmessageCase submessageCase = message.getSubmessageCase();
        // Stores the enum constant's name, e.g. "SET". Renaming a SubmessageCase constant changes
        // what receivers match on.
        data.putString(EXTRA_MESSAGE_TYPE, submessageCase.name());
        // Only SET messages carry Wifi and Ble reading counts. Every other type sends just the
        // type name.
        switch (submessageCase) {
            case SET:
                data.putInt(EXTRA_NUM_WIFIS, message.getSet().getWifi().getReadingsCount());
                data.putInt(EXTRA_NUM_BLES, message.getSet().getBle().getReadingsCount());
                break;
            default:
                break;
        }

        sendInternal(data);
    }

    public void notifyPositioningMode(String s) {
        Bundle data = new Bundle();
        data.putString(EXTRA_POSITIONING_MODE, s);
        sendInternal(data);
    }
}
