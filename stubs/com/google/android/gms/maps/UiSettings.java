// Stand-in for Google Maps (play-services-maps), which needs Google Play services: called members only.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compassEnabled = true, indoorLevelPickerEnabled = true, mapToolbarEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPickerEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
