/*
 * List adapter over a JSON array of link rows, each an array read by fixed index. Each new row
 * view gets a LinksViewHolder as its tag. The same holder is also the tag of its checkbox, edit,
 * short-URL and menu views, each wired to the host fragment as listener. Whichever view fires, the
 * fragment can read the row's position from that holder.
 */
package obratra.adfoc.us;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class LinksAdapter extends BaseAdapter {
	
	private final JSONArray data;
	private LinksFragment host;

	public LinksAdapter(LinksFragment host, JSONArray data) {
		this.host = host;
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
			// Listeners are wired only when a view is first inflated. Recycled views keep them,
			// and only the holder's position and texts change.
			v = App.getInflater().inflate(R.layout.list_item_links, null);
			LinksViewHolder viewHolder = new LinksViewHolder(this);
			v.setTag(viewHolder);
			viewHolder.shortUrlView = (TextView) v.findViewById(R.id.links_template_short_url);
			viewHolder.longUrlView = (TextView) v.findViewById(R.id.links_template_long_url);
			viewHolder.viewsView = (TextView) v.findViewById(R.id.links_template_views);
			viewHolder.earningsView = (TextView) v.findViewById(R.id.links_template_earnings);
			viewHolder.dateView = (TextView) v.findViewById(R.id.links_template_date);
			viewHolder.checkBox = (CheckBox) v.findViewById(R.id.links_template_checkbox);
			viewHolder.editView = v.findViewById(R.id.links_template_edit);
			viewHolder.menuView = v.findViewById(R.id.links_template_menu);
			viewHolder.checkBox.setTag(viewHolder);
			viewHolder.checkBox.setOnCheckedChangeListener(this.host);
			viewHolder.editView.setTag(viewHolder);
			viewHolder.editView.setOnClickListener(this.host);
			viewHolder.shortUrlView.setTag(viewHolder);
			viewHolder.shortUrlView.setOnClickListener(this.host);
			viewHolder.menuView.setTag(viewHolder);
			viewHolder.menuView.setOnClickListener(this.host);
		}
		LinksViewHolder holder = (LinksViewHolder) v.getTag();
		// The position is updated before the texts, so a holder reached through a recycled view
		// points at the row now shown, not the row it held before.
		holder.position = position;
		try {
			// Entries 0 and 2 to 5 are shown as text and entry 10 is read as a boolean; entries 1
			// and 6 to 9 are not read here.
			holder.shortUrlView.setText(item.getString(0));
			holder.longUrlView.setText(item.getString(2));
			holder.viewsView.setText(item.getString(3));
			holder.earningsView.setText(item.getString(4));
			holder.dateView.setText(item.getString(5));
			// When this changes the checked state, the host's change listener fires, because it
			// stays attached to the recycled checkbox.
			holder.checkBox.setChecked(item.getBoolean(10));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return v;
	}	
}
