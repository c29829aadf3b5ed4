/*
 * Binds a JSON array of referral rows to a list, one list row per element, and reuses recycled
 * views through a ReferralRowHolder stored as the view tag. Each element must be an array whose
 * columns 0 to 3 fill the user id, clicks, earnings and date.
 */
package obratra.adfoc.us;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class ReferralsAdapter extends BaseAdapter {

	private final JSONArray rows;

	public ReferralsAdapter(ReferralsFragment clickListener, JSONArray rows)  {
		this.rows = rows;
	}

	@Override
	public int getCount() {
		return rows.length();
	}

	@Override
	public Object getItem(int index) {
		return null;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReferralRowHolder holder;
		View row = convertView;
		JSONArray r;

		try {
			r = rows.getJSONArray(position);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		if (row == null) {
			row = App.getInflater().inflate(R.layout.list_item_referrals, null);
			holder = new ReferralRowHolder(this);
			row.setTag(holder);

			holder.userIdView = (TextView) row.findViewById(R.id.user_id);
			holder.clicksView = (TextView) row.findViewById(R.id.clicks);
			holder.earningsView = (TextView) row.findViewById(R.id.earnings);
			holder.dateView = (TextView) row.findViewById(R.id.date);
		} else {
			// A recycled view keeps the holder set when it was inflated, so the four lookups run
			// once per view.
			holder = (ReferralRowHolder) row.getTag();
		}

		// This is updated on every bind because a recycled holder still carries the position of
		// the row it showed before.
		holder.position = position;

		try {
			holder.userIdView.setText("User ID: " + r.getString(0));
			holder.clicksView.setText(r.getString(1));
			holder.earningsView.setText(r.getString(2));
			holder.dateView.setText(r.getString(3));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return row;
	}
}
