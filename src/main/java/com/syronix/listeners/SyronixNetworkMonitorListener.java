package com.syronix.listeners;

import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Receives the changes of the network that the fragment watches while it is resumed.
 */
public interface SyronixNetworkMonitorListener {
    void onAvailable(Network network);

    void onLost(Network network);

    void onLosing(Network network, int maxMsToLive);

    void onUnavailable();

    void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities);

    void onLinkPropertiesChanged(Network network, LinkProperties linkProperties);
}
