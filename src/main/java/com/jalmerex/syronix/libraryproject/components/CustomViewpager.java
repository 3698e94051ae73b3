/*
 * Lets a ViewPager's touch paging be turned off. While paging is disabled, the pager neither
 * intercepts nor handles touches, so swipes go to its children or nowhere, while pages can still
 * be changed from code.
 */
package com.jalmerex.syronix.libraryproject.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be switched off; pages can still be set from code.
 */
public class CustomViewpager extends ViewPager {

	private boolean pagingEnabled = true;

	public CustomViewpager(Context context) {
		super(context);
	}

	public CustomViewpager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// && short-circuits, so while paging is disabled the pager never gets the touch.
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}
}
