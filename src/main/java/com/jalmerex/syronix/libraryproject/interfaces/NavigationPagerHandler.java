package com.jalmerex.syronix.libraryproject.interfaces;

/**
 * Called by the pages of the navigation pager to move to the page after or before theirs.
 */
public interface NavigationPagerHandler {

	void onNextPage(int currentPosition);

	void onPreviousPage(int currentPosition);
}
