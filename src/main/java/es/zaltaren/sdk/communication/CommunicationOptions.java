package es.zaltaren.sdk.communication;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Options available for use in communications functions.
 */
@Retention(RetentionPolicy.CLASS)
public @interface CommunicationOptions {
    /**
     * Keys for the options map that communication methods and requests accept.
     */
    String FORCE_DOWNLOAD = "force_download";
    String SERVER_FIRST = "server_first";
}
