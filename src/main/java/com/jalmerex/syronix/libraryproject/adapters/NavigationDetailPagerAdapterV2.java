/*
 * Builds one fragment per navigation step for a ViewPager. getItem packs each page's position,
 * whether it is the last page, and its segment's instruction into arguments, so the fragment
 * manager can rebuild the page. The click handler can't go in a Bundle, so it is set on the page
 * object each time a page is instantiated. Each page shows a previous button, the instruction and
 * a next button, and reports clicks to the handler with its position.
 */
package com.jalmerex.syronix.libraryproject.adapters;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.jalmerex.syronix.libraryproject.interfaces.NavigationPagerHandler;
import com.syronix.models.PathSegment;

import java.util.ArrayList;

/**
 * The pages of the navigation pager: one per path segment, with its instruction and buttons to
 * the previous and next pages.
 */
public class NavigationDetailPagerAdapterV2 extends FragmentStatePagerAdapter {

	/**
	 * Given apart from the list and must not exceed pathSegments.size(), because getItem reads the
	 * segment at every position.
	 */
	private final int count;
	private final ArrayList<PathSegment> pathSegments;
	private final NavigationPagerHandler handler;

	public NavigationDetailPagerAdapterV2(FragmentManager fragmentManager, int count,
			ArrayList<PathSegment> pathSegments, NavigationPagerHandler handler) {
		// Only the page on screen is resumed; the others stop at started.
		super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.count = count;
		this.pathSegments = pathSegments;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Fragment getItem(int position) {
		NavigationPage page = new NavigationPage();
		Bundle arguments = new Bundle();
		arguments.putInt(NavigationPage.POSITION, position);
		// With count 5, only position 4 gets last = true, and so a disabled next button.
		arguments.putBoolean(NavigationPage.LAST, position == count - 1);
		arguments.putString(NavigationPage.INSTRUCTION, pathSegments.get(position).getInstructions());
		page.setArguments(arguments);
		page.handler = handler;
		return page;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		NavigationPage page = (NavigationPage) super.instantiateItem(container, position);
		// A page restored from saved state skips getItem and would keep a null handler; setting it
		// here covers those pages too.
		page.handler = handler;
		return page;
	}

	public static class NavigationPage extends Fragment {

		static final String POSITION = "position", LAST = "last", INSTRUCTION = "instruction";
		/**
		 * Not saved with the fragment. It stays null until the adapter sets it, and clicks are
		 * ignored while it is null.
		 */
		NavigationPagerHandler handler;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Final so the click listeners can report this page's position.
			final int position = requireArguments().getInt(POSITION);
			LinearLayout page = new LinearLayout(inflater.getContext());
			page.setGravity(Gravity.CENTER_VERTICAL);
			// Adding the button, the text and then the next button in this order lays them out
			// left to right. The previous button is disabled only at position 0.
			Button previous = pageButton(page, "<", position > 0);
			TextView instruction = new TextView(inflater.getContext());
			instruction.setText(requireArguments().getString(INSTRUCTION));
			instruction.setTextColor(Color.WHITE);
			// Width 0 with weight 1 gives the text all the space left between the two buttons.
			page.addView(instruction, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			Button next = pageButton(page, ">", !requireArguments().getBoolean(LAST));
			previous.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						handler.onPreviousPage(position);
					}
				}
			});
			next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						handler.onNextPage(position);
					}
				}
			});
			return page;
		}

		private Button pageButton(LinearLayout page, String text, boolean enabled) {
			Button button = new Button(page.getContext());
			button.setText(text);
			button.setEnabled(enabled);
			page.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return button;
		}
	}
}
