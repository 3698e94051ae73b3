/*
 * Builds the error objects that the networking layer hands to result callbacks. Each factory
 * starts from newErrorBuilder, so every error it returns carries the COMMUNICATION domain, then
 * sets a numeric code, a description and, for some kinds, string extras. HTTP errors reuse the
 * server's status code as their code, connection, parse and authentication failures use fixed
 * codes, and I/O failures use code 0 with the exception's message as description.
 */
package es.zaltaren.sdk.communication.net.cache;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.error.impl.ErrorImpl;

import java.io.IOException;

public class CommunicationErrors {

    private static final String TAG = CommunicationErrors.class.getSimpleName();

    public static ErrorImpl createConnectionError() {
        ErrorImpl.Builder builder = newErrorBuilder();
        builder.code = 3001;
        builder.description = "Connection error. Check the Internet connection";
        return builder.build();
    }

    public static ErrorImpl createHttpError(int httpResponseCode, String url, String httpMethod, String message) {
        ErrorImpl.Builder builder = newErrorBuilder();
        // The HTTP status itself becomes the code, so a 404 response yields an error with code
        // 404; the method and URL travel as the "METHOD" and "URL" extras.
        builder.code = httpResponseCode;
        builder.description = message;
        return builder.putStringExtra("METHOD", httpMethod).putStringExtra("URL", url).build();
    }

    public static ErrorImpl createIoError(IOException e) {
        ErrorImpl.Builder builder = newErrorBuilder();
        builder.code = 0;
        builder.description = e.getMessage();
        return builder.build();
    }

    public static ErrorImpl createParseError(Exception e) {
        ErrorImpl.Builder builder = newErrorBuilder();
        builder.code = 4012;
        builder.description = "Server returned an unreadable JSON.";
        return builder.putStringExtra("DETAILED_MESSAGE", e.getMessage()).build();
    }

    public static ErrorImpl createAuthError(String message) {
        ErrorImpl.Builder builder = newErrorBuilder();
        builder.code = 401;
        builder.description = "User credentials are invalid";
        // A null message is turned into an empty string so the DETAILED_MESSAGE extra is always
        // set.
        if (message == null)
            message = "";
        return builder.putStringExtra("DETAILED_MESSAGE", message).build();
    }


    /**
     * Shared starting point for every factory; it fixes the domain so each caller only fills in
     * code, description and extras.
     */
    private static ErrorImpl.Builder newErrorBuilder() {
        ErrorImpl.Builder builder = new ErrorImpl.Builder();
        builder.domain = Error.Domain.COMMUNICATION;
        return builder;
    }

}
