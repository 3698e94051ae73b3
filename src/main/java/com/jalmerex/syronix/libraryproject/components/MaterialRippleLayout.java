/*
 * Only the framework's two usual constructors, both passing straight through, so all layout and
 * touch behaviour is FrameLayout's.
 */
package com.jalmerex.syronix.libraryproject.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A clickable frame around a dialog's button.
 */
public class MaterialRippleLayout extends FrameLayout {

	public MaterialRippleLayout(Context context) {
		super(context);
	}

	public MaterialRippleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
