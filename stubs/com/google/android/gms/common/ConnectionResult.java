// Stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services-base),
// which needs Google Play services on the device. Only the type that the callbacks name.
package com.google.android.gms.common;

public final class ConnectionResult {
}
