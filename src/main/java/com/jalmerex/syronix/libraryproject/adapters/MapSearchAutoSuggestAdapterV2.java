/*
 * Backs an autocomplete field over a venue's areas. The filter walks the full area list on a
 * worker thread for names that contain the typed text in any case. publishResults then swaps the
 * matches into the suggestion list that getCount, getItem and getView read. The ArrayAdapter's own
 * item list is never filled; the suggestion list takes its place.
 */
package com.jalmerex.syronix.libraryproject.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.syronix.models.MapArea;
import com.syronix.models.VenueInfo;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Suggestions of the source and destination fields: the venue's areas whose name contains the
 * typed text, whatever its case. Each row is tagged with a ViewHolder that holds its area.
 */
public class MapSearchAutoSuggestAdapterV2 extends ArrayAdapter<MapArea> {

	private final int resource;
	private final ArrayList<MapArea> allAreas;
	/**
	 * Rewritten only in publishResults, which runs on the UI thread, so the list getters never see
	 * a half-filled list.
	 */
	private final ArrayList<MapArea> suggestions = new ArrayList<MapArea>();

	public static class ViewHolder {
		public MapArea viewData;
		TextView name;
	}

	public MapSearchAutoSuggestAdapterV2(Context context, int resource, ArrayList<MapArea> areas,
			VenueInfo venueInfo, ArrayList<LatLng> airside) {
		super(context, resource);
		this.resource = resource;
		// Kept as given, not copied, so later changes to the caller's list show up in the next
		// filtering.
		this.allAreas = areas;
	}

	@Override
	public int getCount() {
		return suggestions.size();
	}

	@Override
	public MapArea getItem(int position) {
		return suggestions.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
			holder = new ViewHolder();
			// The layout's root must itself be a TextView, or this cast fails.
			holder.name = (TextView) convertView;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind, recycled or not, so the tag always holds the area shown in this row.
		holder.viewData = getItem(position);
		holder.name.setText(holder.viewData.getName());
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				ArrayList<MapArea> found = new ArrayList<MapArea>();
				// A null constraint or a null area list gives an empty result, not every area.
				if (constraint != null && allAreas != null) {
					// Example: typed "GaT" and the area "Gate 12" both lower-case to text
					// containing "gat", so that area matches.
					String typed = constraint.toString().toLowerCase(Locale.getDefault());
					for (MapArea area : allAreas) {
						if (area.getName() != null
								&& area.getName().toLowerCase(Locale.getDefault()).contains(typed)) {
							found.add(area);
						}
					}
				}
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				suggestions.clear();
				if (results.values != null) {
					suggestions.addAll((ArrayList<MapArea>) results.values);
				}
				notifyDataSetChanged();
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				// This text is put in the field when a suggestion is picked.
				return ((MapArea) resultValue).getName();
			}
		};
	}
}
