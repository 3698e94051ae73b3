/*
 * Receives a hit test's outcome as a single inside-or-not flag.
 */
package com.syronix.listeners;

public interface SyronixHitTestListener {
    void onHitTestComplete(boolean isInside);
}
