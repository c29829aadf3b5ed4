/*
 * Holder that caches an overview row's four text views and its current position, so recycled rows
 * skip view lookups.
 */
package obratra.adfoc.us;

import android.widget.TextView;

public class OverviewViewHolder {

	final OverviewAdapter adapter;
	public Integer position;
	public TextView titleView;
	public TextView earnedView;
	public TextView clicksView;
	public TextView cpmView;

	public OverviewViewHolder(OverviewAdapter adapter) {
		this.adapter = adapter;
	}
}
