/*
 * Caches the four text views of a referral row plus its current position, so a recycled row skips
 * the view lookups.
 */
package obratra.adfoc.us;

import android.widget.TextView;

public class ReferralRowHolder {

	public TextView userIdView;
	public TextView clicksView;
	public TextView earningsView;
	public TextView dateView;
	public Integer position;

	final ReferralsAdapter adapter;

	public ReferralRowHolder(ReferralsAdapter adapter) {
		this.adapter = adapter;
	}
}
