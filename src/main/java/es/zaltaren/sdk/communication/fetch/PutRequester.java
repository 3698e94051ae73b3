/*
 * Sends a PUT with a string body to a URL the Resolver builds from resource attributes. It reports
 * the parsed response, or the error, to a Handler. Unlike the POST requester, every field is
 * private and the parser can only be set at construction.
 */
package es.zaltaren.sdk.communication.fetch;

import es.zaltaren.sdk.communication.net.cache.CommunicationErrors;
import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.communication.net.service.ApiClient;
import es.zaltaren.sdk.communication.net.service.ResourceLocator;
import es.zaltaren.sdk.communication.net.service.ResultCallback;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import org.json.JSONException;

class PutRequester<T> {

    private static final String LOG_TAG = PutRequester.class.getName();
    private final ApiClient client;
    private ResourceLocator.Resolver requestBuilder;
    private ResponseParser<? extends T> parser;

    PutRequester(ApiClient client, ResourceLocator.Resolver rb, ResponseParser<? extends T> parser) {
        this.client = client;
        this.requestBuilder = rb;
        this.parser = parser;
    }

    final void put(String body, String[] resourceAttributes, final Handler<? super T> handler) {
        // The resolver runs on each call, receiving resourceAttributes unchanged.
        String url = requestBuilder.resolve(resourceAttributes);
        client.requestWithBody("PUT",
                url,
                body,
                new ResultCallback.StringCallback() {
                    @Override
                    public final void onSuccess(final String body) {
                        if (handler != null) {
                            try {
                                // When parser is null the handler gets onSuccess(null). A
                                // JSONException becomes a parse error passed to onFailure.
                                if (parser != null) {
                                    handler.onSuccess(parser.parse(body));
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
                        // A null handler means the outcome is ignored, so errors are dropped as
                        // well as results.
                        if (handler != null) {
                            handler.onFailure(error);
                        }
                    }
                });
    }
}
