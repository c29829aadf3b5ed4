/*
 * Holds the three text views of one payment row, the row's position, and the adapter that built
 * it.
 */
package obratra.adfoc.us;

import android.widget.TextView;

public class PaymentRowHolder {

	public TextView dateView;
	public TextView amountView;
	public TextView statusView;
	public Integer position;

	final PaymentsAdapter adapter;

	public PaymentRowHolder(PaymentsAdapter adapter) {
		this.adapter = adapter;
	}
}
