/*
 * Holder that caches a link row's views and its current position; the adapter sets it as the tag
 * of the row and of its clickable views.
 */
package obratra.adfoc.us;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class LinksViewHolder {

	final LinksAdapter adapter;
	public Integer position;
	public TextView shortUrlView;
	public TextView longUrlView;
	public TextView viewsView;
	public TextView earningsView;
	public TextView dateView;
	public CheckBox checkBox;
	public View editView;
	public View menuView;

	public LinksViewHolder(LinksAdapter adapter) {
		this.adapter = adapter;
	}
}
