/*
 * Sends POST requests to a URL built by the Resolver, either with a string body or as a multipart
 * file upload. It turns the text response into a T through an optional ResponseParser before
 * calling the Handler. Each request gets its own anonymous callback that captures the handler, and
 * the parser field is read when the response arrives. PostCallback reads the same package-private
 * parser field.
 */
package es.zaltaren.sdk.communication.fetch;

import es.zaltaren.sdk.communication.net.cache.CommunicationErrors;
import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.communication.net.service.ApiClient;
import es.zaltaren.sdk.communication.net.service.ResourceLocator;
import es.zaltaren.sdk.communication.net.service.ResultCallback;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class PostRequester<T> {
    static final String LOG_TAG = PostRequester.class.getName();
    public final ApiClient client;
    public ResourceLocator.Resolver requestBuilder;
    ResponseParser<? extends T> parser;

    public PostRequester(ApiClient client, ResourceLocator.Resolver rb) {
        // The public constructor leaves parser null, so a successful response reaches the handler
        // as onSuccess(null).
        this(client, rb, null);
    }

    PostRequester(ApiClient client, ResourceLocator.Resolver rb, ResponseParser<T> parser) {
        this.client = client;
        this.requestBuilder = rb;
        this.parser = parser;
    }

    final void post(String body, String[] resourceAttributes, final Handler<? super T> handler) {
        // The resolver runs on every call, so a requestBuilder replaced through the public field
        // applies to the next post.
        String url = requestBuilder.resolve(resourceAttributes);
        client.requestWithBody("POST",
                url,
                body,
                new ResultCallback.StringCallback() {
                    @Override
                    public final void onSuccess(final String body) {
                        if (handler != null) {
                            try {
                                // A null parser still counts as success, with a null value. A
                                // JSONException is turned into a parse error rather than thrown to
                                // the caller.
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
                        if (handler != null) {
                            new StringBuilder("onFailure: ").append(error);
                            handler.onFailure(error);
                        }
                    }
                });
    }

    public final void postMultipart(Map<String, String> additionalParams, String fileParam, List<File> files, final Handler<? super T> handler) {
        // The resolver gets a null attribute array, so the upload URL cannot vary per call through
        // attributes.
        String url = requestBuilder.resolve((String[]) null);
        client.uploadFiles(url,
                additionalParams,
                fileParam,
                files,
                new ResultCallback.StringCallback() {
                    @Override
                    public final void onSuccess(final String body) {
                        // Responses are handled as in post: a null parser gives null, a JSON
                        // failure gives a parse error, and a null handler drops the result.
                        if (handler != null) {
                            try {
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
                        if (handler != null) {
                            new StringBuilder("onFailure: ").append(error);
                            handler.onFailure(error);
                        }
                    }
                });
    }
}
