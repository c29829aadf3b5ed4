/*
 * Holder that caches a news row's date and text views plus its current position for view
 * recycling.
 */
package obratra.adfoc.us;

import android.widget.TextView;

public class NewsViewHolder {

	final NewsAdapter adapter;
	public Integer position;
	public TextView dateView;
	public TextView textView;

	public NewsViewHolder(NewsAdapter adapter) {
		this.adapter = adapter;
	}
}
