/*
 * Routes a floor list's taps and long taps to one listener through a single setter. That setter
 * installs an item-click listener and an item-long-click listener, and each passes its arguments
 * on unchanged.
 */
package com.jalmerex.syronix.libraryproject.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The floor list of the floor popup: one listener gets both the taps and the long taps on its rows.
 */
public class FloorListView extends ListView {

	public interface OnItemLongTapListener {

		void OnLongTap(AdapterView<?> parent, View view, int position, long id);

		void OnSingleTap(AdapterView<?> parent, View view, int position, long id);
	}

	public FloorListView(Context context) {
		super(context);
	}

	public FloorListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Overloads the platform setter of the same name and replaces any click listeners set earlier.
	 * The listener must not be null, or the first tap fails.
	 */
	public void setOnItemLongClickListener(final OnItemLongTapListener listener) {
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.OnSingleTap(parent, view, position, id);
			}
		});
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				listener.OnLongTap(parent, view, position, id);
				// Returning true consumes the long press, so the plain tap callback does not also
				// fire.
				return true;
			}
		});
	}
}
