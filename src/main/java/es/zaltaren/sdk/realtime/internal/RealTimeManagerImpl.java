/*
 * Starts and stops periodic polling of real-time user locations for a building.
 * requestRealTimeUpdates configures the shared RealTimePoller with the poll interval and a GET
 * request. That request's callback parses the JSON body, converts it with RealTimeDataConverter
 * and hands the result to the listener, or reports a parse or transport error. isRunning reflects
 * whether the poller holds a request, and removeRealTimeUpdates clears both the pending handler
 * callbacks and that request.
 */
package es.zaltaren.sdk.realtime.internal;

import es.zaltaren.sdk.communication.HttpRequest;
import es.zaltaren.sdk.communication.net.cache.CommunicationErrors;
import es.zaltaren.sdk.communication.net.http.ResponseReader;
import es.zaltaren.sdk.error.impl.ErrorImpl;
import es.zaltaren.sdk.model.realtime.RealTimeData;
import es.zaltaren.sdk.realtime.RealTimeListener;
import es.zaltaren.sdk.realtime.RealTimeManager;
import es.zaltaren.sdk.realtime.RealTimeRequest;
import es.zaltaren.sdk.utils.Handler;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class RealTimeManagerImpl implements RealTimeManager {
    private RealTimePoller poller;

    public RealTimeManagerImpl(RealTimePoller poller) {
        this.poller = poller;
    }

    @Override
    public final boolean isRunning() {
        return poller.request != null;
    }

    @Override
    public final void removeRealTimeUpdates() {
        RealTimePoller poller = this.poller;
        // Passing null removes every pending callback and message on the poller's handler, which
        // breaks the self-rescheduling poll chain.
        poller.handler.removeCallbacksAndMessages(null);
        poller.request = null;
    }

    @Override
    public final void requestRealTimeUpdates(final RealTimeRequest request, final RealTimeListener listener) {
        RealTimePoller poller = this.poller;
        // The interval is set before scheduling because scheduleNextPoll reads it when posting.
        poller.pollIntervalMs = request.getPollTime();
        final String identifier = request.getBuilding().getIdentifier();
        // The URL path embeds the building identifier. The same request object is executed again
        // on every poll.
        poller.request = new HttpRequest.Builder().method("GET")
                .url(String.format("api/v1/real_time/building/%s", identifier))
                .callback(new Handler() {
                    @Override
                    public final void onSuccess(Object o) {
                        // The success payload is cast to InputStream and read whole into a string
                        // before parsing.
                        String body = ResponseReader.read((InputStream) o);
                        try {
                            RealTimeResponse response = new RealTimeResponse(identifier, new JSONObject(body));
                            RealTimeData data = RealTimeDataConverter.toRealTimeData(request.getBuilding(), response);
                            listener.onUserLocations(data);
                        } catch (JSONException e) {

                            // Malformed JSON reaches the listener's onError as a parse error
                            // instead of being thrown.
                            ErrorImpl error = CommunicationErrors.createParseError(e);
                            listener.onError(error);

                        }
                    }

                    @Override
                    public final void onFailure(es.zaltaren.sdk.error.Error error) { listener.onError(error); }
                })
                .build();
        // One request runs immediately, then the delayed repeating chain starts.
        poller.executeRequest();
        poller.scheduleNextPoll();
    }
}
