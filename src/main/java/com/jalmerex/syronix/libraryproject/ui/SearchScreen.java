/*
 * Builds its layout in code: a single-line search field above a list of names. Every edit cancels
 * the running search and starts one against the venue read from preferences, with the zone given
 * in the intent. Results come back through onSearchCompleted, which keeps only those for the text
 * now in the field. It fills results and the adapter's names in the same order, so a list position
 * indexes results directly.
 */
package com.jalmerex.syronix.libraryproject.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmerex.syronix.libraryproject.common.CommonMethods;
import com.syronix.listeners.SyronixSearchListener;
import com.syronix.models.SearchPOI;
import com.syronix.models.VenueInfo;
import com.syronix.search.SyronixSearchTask;

import java.util.ArrayList;

/**
 * Searches the venue cached by the map screen as the user types, and lists what it finds. A tap on
 * a result returns it as "poi"; the keyboard's search key returns all results as "searchPOIs".
 */
public class SearchScreen extends Activity implements SyronixSearchListener {

	private static final String TAG = "SearchScreen";
	private EditText searchText;
	private ArrayAdapter<String> resultNames;
	/**
	 * Kept in step with resultNames: entry i here is the point shown at row i of the list.
	 */
	private final ArrayList<SearchPOI> results = new ArrayList<SearchPOI>();
	private SyronixSearchTask searchTask;
	private VenueInfo venueInfo;
	private String searchZone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when nothing is cached under this key; every search then yields an empty list at
		// once.
		venueInfo = (VenueInfo) CommonMethods.getPreferences(getApplicationContext(), "venueData",
				CommonMethods.PREFTYPE_CLASS_OBJECT);
		searchZone = getIntent().getStringExtra("searchzone");

		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		searchText = new EditText(this);
		searchText.setHint("Search");
		searchText.setSingleLine(true);
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		screen.addView(searchText);
		ListView resultList = new ListView(this);
		resultNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		resultList.setAdapter(resultNames);
		screen.addView(resultList);
		setContentView(screen);

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row position maps straight to results because onSearchCompleted fills both lists
				// in one pass.
				setResult(RESULT_OK, new Intent().putExtra("poi", results.get(position)));
				finish();
			}
		});
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false for other actions or an empty list lets the field handle the key
				// as usual instead of closing the screen with nothing.
				if (actionId != EditorInfo.IME_ACTION_SEARCH || results.isEmpty()) {
					return false;
				}
				setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("searchPOIs", results));
				finish();
				return true;
			}
		});
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every change, deletions included, so clearing the field also clears the
				// list.
				search(s.toString());
			}
		});
		// Comes after the watcher is added: setText fires afterTextChanged, so a prefilled text is
		// searched at once.
		String searched = getIntent().getStringExtra("searchedText");
		if (searched != null && !searched.isEmpty()) {
			searchText.setText(searched);
		}
	}

	// A new text cancels the search still running for the old one.
	private void search(String text) {
		if (searchTask != null) {
			searchTask.cancel(true);
		}
		// Blank input skips the task and goes straight to an empty result for the same text, which
		// passes the staleness check and empties the list.
		if (text.trim().isEmpty() || venueInfo == null) {
			onSearchCompleted(new ArrayList<SearchPOI>(), text);
			return;
		}
		searchTask = new SyronixSearchTask(text, false, venueInfo.getMapAreas(), getApplicationContext(),
				this, venueInfo.getVenueID(), getAuthToken(), null, venueInfo, searchZone);
		searchTask.execute();
	}

	private String getAuthToken() {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			// Null when the manifest has no meta-data or no value under this key; the search task
			// then gets a null token.
			return info.metaData == null ? null : info.metaData.getString("com.syronix.AUTH_TOKEN");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	@Override
	public void onSearchStarted() {
	}

	@Override
	public void onSearchCompleted(ArrayList<SearchPOI> searchResults, String text) {
		// Drops results of an older text: after typing caf then cafe, results for caf that arrive
		// later differ from the field's cafe and are ignored.
		if (!text.equals(searchText.getText().toString())) {
			return;
		}
		results.clear();
		results.addAll(searchResults);
		resultNames.clear();
		for (SearchPOI poi : searchResults) {
			// Rows show the area's name when the point has an area, otherwise the point's own
			// name.
			resultNames.add(poi.getArea() != null ? poi.getArea().getName() : poi.getPoiName());
		}
	}
}
