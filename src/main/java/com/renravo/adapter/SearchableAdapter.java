/*
 * Supplies city suggestions for an autocomplete field. The filter sends the typed text to
 * PlacesAutocomplete on the filter's worker thread, and publishResults swaps in the new list and
 * notifies observers. Each entry is exposed as the text of its toString.
 */
package com.renravo.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.renravo.Tools.directions.CityItem;
import com.renravo.Tools.directions.PlacesAutocomplete;

import java.util.ArrayList;
import java.util.List;

public class SearchableAdapter extends ArrayAdapter implements Filterable {
    /**
     * Only publishResults assigns this list. getCount, getText and getItem all read it, so they
     * rely on a filter pass having completed first.
     */
    private List<CityItem> items;

    public SearchableAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public String getText(int position) {
        CityItem item = items.get(position);

        return item.toString();
    }

    @Override
    public Object getItem(int position) {
        return getText(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();
                // A null constraint leaves the result with count 0, which publishResults answers
                // with notifyDataSetInvalidated.
                if (constraint != null) {
                    List<CityItem> found = PlacesAutocomplete.autocomplete(constraint.toString());
                    if (found == null) found = new ArrayList<CityItem>(); // no reply or no "predictions"
                    result.values = found;
                    result.count = found.size();
                }

                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list is replaced here, on the UI thread that reads it.
                if (results != null && results.values != null)
                    items = (List<CityItem>) results.values;
                // Any non-empty result refreshes the list. A query with no matches gives count 0
                // and invalidates it instead.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
