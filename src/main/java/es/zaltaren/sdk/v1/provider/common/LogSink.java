package es.zaltaren.sdk.v1.provider.common;

import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;

/**
 * Keeps the messages sent to a positioning server and the responses it gives.
 */
public interface LogSink {

    void log(Messages.ZaltarenMessage message);

    void log(Responses.Response response);
}
