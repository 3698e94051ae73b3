/*
 * A standalone string-response callback that parses the reply with the owning PostRequester's
 * package-private parser and reports the outcome to an untyped Handler.
 */
package es.zaltaren.sdk.communication.fetch;

import es.zaltaren.sdk.communication.net.cache.CommunicationErrors;
import es.zaltaren.sdk.communication.net.service.ResultCallback;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import org.json.JSONException;

public final class PostCallback implements ResultCallback.StringCallback {
    final PostRequester requester;
    final Handler handler;

    public PostCallback(final PostRequester requester, final Handler handler) {
        this.requester = requester;
        this.handler = handler;
    }

    @Override
    public final void onSuccess(final String body) {
        if (handler != null) {
            try {
                // With no parser the handler still succeeds and receives null. A JSONException
                // from parsing becomes a parse error passed to onFailure.
                if (requester.parser != null) {
                    handler.onSuccess(requester.parser.parse(body));
                } else {
                    handler.onSuccess(null);
                }
            } catch (JSONException e) {
                handler.onFailure(CommunicationErrors.createParseError(e));
            }
        }
    }

    @Override
    public final void onError(Error error) {
        // A null handler makes both success and error go unreported.
        if (handler != null) {
            new StringBuilder("onFailure: ").append(error);
            handler.onFailure(error);
        }
    }
}
