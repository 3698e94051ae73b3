package com.syronix.listeners;

/**
 * Receives the exceptions that the map library catches, once the fragment's error listener is set.
 */
public interface SyronixError {
    void OnError(Exception exception);
}
