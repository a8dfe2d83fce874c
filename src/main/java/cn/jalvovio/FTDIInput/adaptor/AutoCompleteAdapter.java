/*
 * Supplies rows to an auto-complete text view. The filter from getFilter keeps the entries of all
 * that contain the typed text and swaps shown for them, and getCount, getItem and getView read
 * only shown. Filtering runs on the Filter's worker thread and publishing on the main thread, so
 * shown is replaced with a new list, never edited in place. Until a filter has run, shown is empty
 * and there are no rows.
 */
package cn.jalvovio.FTDIInput.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Suggestions for the title field: the entries of the given list that contain the typed text. The
 * filter reads that list as it is at the time, so its owner may refill it in place.
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {
	private Context context;
	private int layout;
	private ArrayList<String> all;
	private ArrayList<String> shown = new ArrayList<String>();

	public AutoCompleteAdapter(Context context, int layout, ArrayList<String> all) {
		this.context = context;
		this.layout = layout;
		this.all = all;
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public String getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView when given. The layout's root must be a TextView, since the view is
		// cast to one.
		TextView view = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(layout, parent, false));
		view.setText(shown.get(position));
		return view;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				ArrayList<String> found = new ArrayList<String>();
				// A null constraint becomes the empty string, which every entry contains, so the
				// whole list matches. Matching is case-sensitive: typed "bc" over [abc, xBc, d]
				// keeps only abc.
				String text = constraint == null ? "" : constraint.toString();
				// Iterates a copy of all taken at this moment, and skips null entries.
				for (String entry : new ArrayList<String>(all)) {
					if (entry != null && entry.contains(text)) {
						found.add(entry);
					}
				}
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				shown = (ArrayList<String>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
