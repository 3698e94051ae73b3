package es.zaltaren.sdk.realtime;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.realtime.RealTimeData;

/**
 * Receives the result of each real-time poll.
 */
public interface RealTimeListener {

    void onUserLocations(RealTimeData realTimeData);

    void onError(Error error);
}
