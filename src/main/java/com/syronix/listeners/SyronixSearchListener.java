/*
 * Results arrive with the text they answer, letting a receiver ignore stale ones.
 */
package com.syronix.listeners;

import com.syronix.models.SearchPOI;

import java.util.ArrayList;

public interface SyronixSearchListener {
    void onSearchStarted();

    void onSearchCompleted(ArrayList<SearchPOI> searchResults, String searchText);
}
