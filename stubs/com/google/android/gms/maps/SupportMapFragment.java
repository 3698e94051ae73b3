// Stand-in for Google Maps (play-services-maps), which needs Google Play services: called members only.
// The map is a FrameLayout holding a FrameLayout (the map surface); getMapAsync answers on the main looper.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private View mapView;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.addView(new FrameLayout(inflater.getContext()));
        mapView = root;
        if (map != null) map.view = root;
        return root;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map == null) map = new GoogleMap(mapView);
            callback.onMapReady(map);
        });
    }
}
