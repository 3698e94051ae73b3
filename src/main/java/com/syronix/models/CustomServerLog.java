package com.syronix.models;

/**
 * A server or network failure of a venue API call, with the text to show for it.
 */
public class CustomServerLog extends Exception {
    public CustomServerLog(String message) {
        super(message);
    }

    public CustomServerLog(Throwable cause) {
        super(cause);
    }
}
