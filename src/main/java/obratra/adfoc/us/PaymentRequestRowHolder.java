/*
 * Groups the balance row's seven text views with its list position and the adapter that built it;
 * the view fields and position start null, since nothing here fills them.
 */
package obratra.adfoc.us;

import android.widget.TextView;

/**
 * Views and position of the balance row at the top of the payments list, kept in the row's tag.
 */
public class PaymentRequestRowHolder {

	public TextView balanceView;
	public TextView unpaidDateView;
	public TextView requestDateView;
	public TextView minPaymentView;
	public TextView processDateView;
	public TextView infoView;
	public TextView actionView;
	public Integer position;

	final PaymentsAdapter adapter;

	public PaymentRequestRowHolder(PaymentsAdapter adapter) {
		this.adapter = adapter;
	}
}
