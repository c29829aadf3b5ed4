/*
 * List adapter over a JSON array of history rows, each itself an array of date text, earnings and
 * a progress value. getView reuses recycled row views through a HistoryViewHolder stored as the
 * view's tag, and it inflates the layout through the host fragment's activity only when no view is
 * passed in.
 */
package obratra.adfoc.us;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class HistoryAdapter extends BaseAdapter {
	
	private final JSONArray data;
	private HistoryFragment fragment;

	public HistoryAdapter(HistoryFragment fragment, JSONArray data) {
		this.fragment = fragment;
		this.data = data;
	}
	
	@Override
	public int getCount() {
		return this.data.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		JSONArray item;
		try {
			// If the entry at this position is not an array, getView returns null instead of a
			// row.
			item = this.data.getJSONArray(position);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		if (v == null) {
			v = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.list_item_history, null);
			HistoryViewHolder viewHolder = new HistoryViewHolder(this);
			v.setTag(viewHolder);
			viewHolder.dateView = (TextView) v.findViewById(R.id.history_template_date);
			viewHolder.yearView = (TextView) v.findViewById(R.id.history_template_year);
			viewHolder.earningsView = (TextView) v.findViewById(R.id.history_template_earnings);
			viewHolder.progressBar = (ProgressBar) v.findViewById(R.id.history_template_progress);
		}
		HistoryViewHolder holder = (HistoryViewHolder) v.getTag();
		holder.position = position;
		try {
			String date = item.getString(0);
			// The date text is split at its first comma, so "ab,cd" puts "ab" in the date view and
			// "cd" in the year view. Text with no comma makes indexOf return -1, substring throws,
			// and the catch below only logs it.
			holder.dateView.setText(date.substring(0, date.indexOf(",")));
			holder.yearView.setText(date.substring(date.indexOf(",") + 1));
			// Earnings print with four decimals, so 1.5 shows as "$1.5000". String.format uses the
			// default locale, so the separator may be a comma.
			holder.earningsView.setText("$" + String.format("%.4f", item.getDouble(1)));
			holder.progressBar.setProgress(item.getInt(2));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return v;
	}	
}
