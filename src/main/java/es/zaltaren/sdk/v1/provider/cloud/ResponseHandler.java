package es.zaltaren.sdk.v1.provider.cloud;

import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.proto.PositioningMode;

/**
 * Decides the HYBRID fallbacks from the traffic of both servers: the cloud server counts as lost
 * after MAX_UNANSWERED of its SET messages without an answer, and as back with its next answer.
 */
public final class ResponseHandler {

    static final int MAX_UNANSWERED = 3;

    public enum ConnectionState {
        CONNECTED, NOT_CONNECTED
    }

    public interface ResponseListener {
        void fallbackToPhone();

        void fallbackToCloud();

        void onMessage2(Messages.ZaltarenMessage message);

        void onResponse(Responses.Response response);
    }

    public ResponseListener listener;
    private ConnectionState connectionState = ConnectionState.NOT_CONNECTED;
    private int unanswered;

    public synchronized void setConnectionState(ConnectionState state) {
        connectionState = state;
        unanswered = 0;
    }

    /**
     * The listener is called outside the lock, so a switch of servers can't deadlock with it.
     */
    public void handleMessage(Messages.ZaltarenMessage message) {
        if (message.getProvider() != PositioningMode.CLOUD
                || message.getSubmessageCase() != Messages.ZaltarenMessage.SubmessageCase.SET) {
            return;
        }
        synchronized (this) {
            unanswered++;
            if (unanswered < MAX_UNANSWERED || connectionState == ConnectionState.NOT_CONNECTED) {
                return;
            }
            connectionState = ConnectionState.NOT_CONNECTED;
        }
        ResponseListener listener = this.listener;
        if (listener != null) {
            listener.fallbackToPhone();
        }
    }

    public void handleResponse(Responses.Response response) {
        if (response.getProvider() != PositioningMode.CLOUD) {
            return;
        }
        synchronized (this) {
            unanswered = 0;
            if (connectionState == ConnectionState.CONNECTED) {
                return;
            }
            connectionState = ConnectionState.CONNECTED;
        }
        ResponseListener listener = this.listener;
        if (listener != null) {
            listener.fallbackToCloud();
        }
    }
}
