/*
 * List adapter over a JSON array of summary rows, each an array of title, earned amount, clicks
 * and cpm value. It recycles views through an OverviewViewHolder tag and formats the two money
 * columns by row position.
 */
package obratra.adfoc.us;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class OverviewAdapter extends BaseAdapter {
	
	private final JSONArray data;

	public OverviewAdapter(JSONArray data) {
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
			item = this.data.getJSONArray(position);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		if (v == null) {
			v = App.getInflater().inflate(R.layout.list_item_overview, null);
			OverviewViewHolder viewHolder = new OverviewViewHolder(this);
			v.setTag(viewHolder);
			viewHolder.titleView = (TextView) v.findViewById(R.id.overview_template_title);
			viewHolder.earnedView = (TextView) v.findViewById(R.id.overview_template_earned);
			viewHolder.clicksView = (TextView) v.findViewById(R.id.overview_template_clicks);
			viewHolder.cpmView = (TextView) v.findViewById(R.id.overview_template_cpm);
		}
		OverviewViewHolder holder = (OverviewViewHolder) v.getTag();
		holder.position = position;
		try {
			holder.titleView.setText(item.getString(0));
			// the first row is shown with more decimal places
			if (position == 0) {
				// Row 0 uses four decimals, so 0.25 shows "$0.2500"; the other rows use two, so
				// 12.5 shows "$12.50". String.format uses the default locale for the decimal
				// separator.
				holder.earnedView.setText("$" + String.format("%.4f", item.getDouble(1)));
				holder.cpmView.setText("$" + String.format("%.4f", item.getDouble(3)));
			}
			else {
				holder.earnedView.setText("$" + String.format("%.2f", item.getDouble(1)));
				holder.cpmView.setText("$" + String.format("%.2f", item.getDouble(3)));
			}
			// Clicks are shown as the raw string at index 2, with no number formatting.
			holder.clicksView.setText(item.getString(2));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return v;
	}	
}
