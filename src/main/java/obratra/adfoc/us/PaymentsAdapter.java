/*
 * Binds a JSON array of rows to a list. Position 0 becomes a summary row with balance, dates and
 * an action link, and each later position becomes a payment line with date, amount and status.
 * App.isRedFlagged() decides which summary layout is used and which fields are filled. Clicks on
 * the summary's action view go to the PaymentsFragment passed in, with the row's holder set as
 * that view's tag. Views are built anew on each call rather than recycled.
 */
package obratra.adfoc.us;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class PaymentsAdapter extends BaseAdapter {
	private PaymentsFragment clickListener;
	/**
	 * Each element is itself a JSON array of column values. Only the reference is kept.
	 */
	private final JSONArray rows;

	public PaymentsAdapter(PaymentsFragment clickListener, JSONArray rows) {
		this.clickListener = clickListener;
		this.rows = rows;
	}

	@Override
	public int getCount() {
		return rows.length();
	}

	@Override
	public Object getItem(int i) {
		// No item object is exposed. Row data is reached only through getView, and the item id is
		// just the position.
		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only one of these two holders is filled per call, chosen by whether position is 0.
		PaymentRowHolder holder = null;
		PaymentRequestRowHolder requestHolder = null;
		View row;
		JSONArray r;

		try {
			r = rows.getJSONArray(position);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		LayoutInflater inflater = App.getInflater();

		// Rows are always inflated fresh: the first row uses a different layout
		if (position > 0) {
			row = inflater.inflate(R.layout.list_item_payments, null);
			holder = new PaymentRowHolder(this);
			row.setTag(holder);

			holder.dateView = (TextView) row
					.findViewById(R.id.payments_template_date);
			holder.amountView = (TextView) row
					.findViewById(R.id.payments_template_amount);
			holder.statusView = (TextView) row
					.findViewById(R.id.payments_template_status);
			holder.position = position;
		} else {
			// The red flag picks the layout here, and the later isRedFlagged checks pick which
			// views to look up. All of them must agree, or findViewById returns null for ids
			// missing from the inflated layout.
			if (App.isRedFlagged()) {
				row = inflater.inflate(R.layout.list_item_payments_warning,
						null);
			} else {
				row = inflater.inflate(R.layout.list_item_payments_request,
						null);
			}
			requestHolder = new PaymentRequestRowHolder(this);
			row.setTag(requestHolder);

			if (!App.isRedFlagged()) {
				requestHolder.requestDateView = (TextView) row
						.findViewById(R.id.payments_template_request_date);
				requestHolder.minPaymentView = (TextView) row
						.findViewById(R.id.payments_template_min_payment);
				requestHolder.processDateView = (TextView) row
						.findViewById(R.id.payments_template_process_date);
				requestHolder.actionView = (TextView) row
						.findViewById(R.id.payments_template_request);
			} else {
				requestHolder.actionView = (TextView) row
						.findViewById(R.id.payments_template_contact);
			}
			requestHolder.infoView = (TextView) row
					.findViewById(R.id.payments_template_info);
			requestHolder.balanceView = (TextView) row
					.findViewById(R.id.payments_template_balance);
			requestHolder.unpaidDateView = (TextView) row
					.findViewById(R.id.payments_template_unpaid_date);

			// Tagging the action view with the holder lets the shared click listener reach the
			// holder from the clicked view.
			requestHolder.actionView.setTag(requestHolder);
			requestHolder.actionView.setOnClickListener(clickListener);

			requestHolder.position = position;
			holder = null;
		}

		try {
			if (position > 0) {
				// Payment rows read columns 0 to 2 as date, amount and status, so an amount of
				// 12.5 shows as "$12.50".
				holder.dateView.setText(r.getString(0));
				holder.amountView.setText("$"
						+ String.format("%.2f", r.getDouble(1)));
				holder.statusView.setText(r.getString(2));
			} else {
				// For the summary row, index 0 is the balance and 1 the unpaid-through date. The
				// request branch, without a red flag, also reads 2, 3 and 4.
				requestHolder.balanceView.setText("$"
						+ String.format("%.2f", r.getDouble(0)));
				requestHolder.unpaidDateView.setText("Your balance shows unpaid earnings through "
						+ r.getString(1));

				// The text is HTML with relative links, so it goes through App.setHtmlText rather
				// than setText.
				if (App.isRedFlagged()) {
					String text = "Please check our ";

					text += "<a href = \"/terms\">Terms & Conditions</a>";
					text += " and ";
					text += "<a href = \"/privacy\">Privacy Policy</a>";
					text += " agreements for more information";

					App.setHtmlText(requestHolder.infoView, text);
				} else {
					requestHolder.requestDateView.setText("You can request payment on or after "
							+ r.getString(2));
					requestHolder.minPaymentView.setText("Minimum payment is "
							+ r.getString(3));
					requestHolder.processDateView.setText("Payments will be processed by "
							+ r.getString(4));

					String text = "If you do not have a valid payment E-Mail (PayPal or Payza) saved in your ";

					text += "<a href = \"/account-settings\">Account Info</a>";
					text += ", your payment will be delayed until you provide this information";

					App.setHtmlText(requestHolder.infoView, text);
				}

				// The action link is clickable only while the list itself is enabled.
				boolean enabled = parent.isEnabled();
				requestHolder.actionView.setClickable(enabled);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		row.invalidate();

		return row;
	}
}
