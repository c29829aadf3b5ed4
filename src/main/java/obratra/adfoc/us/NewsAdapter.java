/*
 * List adapter over a JSON array of news rows, each an array whose first element is a date string
 * and whose second is text passed to App.setHtmlText. Recycled views carry a NewsViewHolder tag,
 * so only the two texts are reset for each position. A position whose entry is not an array yields
 * a null view.
 */
package obratra.adfoc.us;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsAdapter extends BaseAdapter {
	
	private final JSONArray data;

	public NewsAdapter(JSONArray data) {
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
			v = App.getInflater().inflate(R.layout.list_item_news, null);
			NewsViewHolder viewHolder = new NewsViewHolder(this);
			v.setTag(viewHolder);
			viewHolder.dateView = (TextView) v.findViewById(R.id.news_template_date);
			viewHolder.textView = (TextView) v.findViewById(R.id.news_template_text);
		}
		NewsViewHolder holder = (NewsViewHolder) v.getTag();
		holder.position = position;
		try {
			holder.dateView.setText(item.getString(0));
			App.setHtmlText(holder.textView, item.getString(1));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return v;
	}	
}
