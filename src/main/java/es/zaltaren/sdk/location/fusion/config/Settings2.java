/*
 * Process-wide sensor settings. Volatile static flags hold Wi-Fi, beacon and motion use and the
 * motion mode, and the singleton instance holds a list of beacon identifiers. Each flag read sees
 * the latest write from any thread without locking. The identifier list has no such guarantee. By
 * default all three sources are enabled and the mode is BY_FOOT.
 */
package es.zaltaren.sdk.location.fusion.config;

import es.zaltaren.sdk.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Identifier;

public final class Settings2 {

    private static final Settings2 INSTANCE = new Settings2();

    private static volatile boolean wifiEnabled = true;
    private static volatile boolean beaconEnabled = true;
    private static volatile boolean motionEnabled = true;
    private static volatile LocationRequest.MotionMode motionMode = LocationRequest.MotionMode.BY_FOOT;


    public List<Identifier> beaconIdentifiers = new ArrayList<>();

    public static Settings2 getInstance() {
        return INSTANCE;
    }

    public static void setMotionMode(LocationRequest.MotionMode motionMode1) {
        motionMode = motionMode1;
    }

    public static void setWifiEnabled(boolean enabled) {
        wifiEnabled = enabled;
    }

    public static void setBeaconEnabled(boolean enabled) {
        beaconEnabled = enabled;
    }

    public static boolean isWifiEnabled() {
        return wifiEnabled;
    }

    public static boolean isBeaconEnabled() {
        return beaconEnabled;
    }

    public static boolean isMotionEnabled() {
        return motionEnabled;
    }

    public final void clearBeaconIdentifiers() {
        // Replaces the list rather than emptying it, so a reference taken earlier keeps the old
        // identifiers.
        beaconIdentifiers = new ArrayList<>();
    }

    public static LocationRequest.MotionMode getMotionMode(){
        return motionMode;
    }

}
