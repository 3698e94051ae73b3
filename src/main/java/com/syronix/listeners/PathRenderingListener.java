package com.syronix.listeners;

import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.syronix.models.PathSegment;
import com.syronix.models.PathSegments;
import com.syronix.ui.NavigationStatusUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the progress of a route search, its rendering and the navigation along it.
 */
public interface PathRenderingListener {
    void onPathFindingStarted();

    void onPathFindingCompleted(PathSegments pathSegments);

    void onPathFindingCompletedForDev(ArrayList<List<LatLng>> paths);

    void onPathFindingFailed(String error);

    void onPathRenderingStarted();

    void onPathRenderingComplete();

    void onPathRenderingFailed(String error);

    void onIndexChanged(int index, PathSegment pathSegment);

    void onDestinationReached();

    void onNavigationInterrupted();

    void onNavigationStatusUpdated(NavigationStatusUpdate navigationStatusUpdate);

    void onUserPositionDeviatedFromPath();

    /**
     * @return the view drawn as the floor-change marker, or null for the default one.
     */
    View getFloorChangeView(LayoutInflater inflater, int changeFloorMarkerType, int changeFloorImageIndex, int pinType);
}
