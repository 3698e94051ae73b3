package com.alrirex.android.sdk._internal;

/**
 * The advertised identity of a named beacon.
 */
public final class BeaconIdentity {
    public String name;
    public int power;
    public int signal;
    public int channel;
}
