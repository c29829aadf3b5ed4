/*
 * Checks the signed-in app's payments, referrals and history pages against the account in the site
 * server's state, and checks what happens to payment requests. Every test signs in first, so the
 * rows come from what that sign-in's sync stored. Changes to site.state made before signIn shape
 * that sync, while later ones stand for changes made on the site since. Requests go through
 * requestPayment, which always confirms, so any refusal comes from the app or the site.
 */
package obratra.adfoc.us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The payments, referrals and history pages, and payment requests against the stand-in site. */
public class PaymentsTest extends AppTestBase {

	/**
	 * Row 0 of the payments list is the balance row, which holds the request button; confirm(true)
	 * answers the question that follows the click.
	 */
	private void requestPayment() {
		click(row(0).findViewById(R.id.payments_template_request));
		confirm(true);
	}

	@Test
	public void paymentsShowTheBalanceRowFirstWhateverTheSort() {
		signIn();
		open(R.id.rlt_payments);

		// The balance row sets each stored field of payments row 0 into its own sentence, and the
		// balance gains the dollar sign that the stored value lacks.
		assertEquals("$12.50", rowText(0, R.id.payments_template_balance));
		assertEquals("Your balance shows unpaid earnings through May 31, 2013", rowText(0, R.id.payments_template_unpaid_date));
		assertEquals("You can request payment on or after June 1, 2013", rowText(0, R.id.payments_template_request_date));
		assertEquals("Minimum payment is $5.00", rowText(0, R.id.payments_template_min_payment));
		assertEquals("Payments will be processed by June 15, 2013", rowText(0, R.id.payments_template_process_date));
		assertEquals("Apr 15, 2013", rowText(1, R.id.payments_template_date));
		assertEquals("$10.40", rowText(1, R.id.payments_template_amount));
		assertEquals("Paid", rowText(1, R.id.payments_template_status));

		// Whatever sort is chosen, the balance row stays at index 0 and only the history rows
		// below it are reordered.
		sort(0, R.id.sort_dialog_ascending);
		assertEquals("Mar 15, 2013", rowText(1, R.id.payments_template_date));
		assertEquals("$12.50", rowText(0, R.id.payments_template_balance));
		sort(2, R.id.sort_dialog_descending);
		assertEquals("$10.40", rowText(1, R.id.payments_template_amount));
		sort(3, R.id.sort_dialog_ascending);
		assertEquals("Mar 15, 2013", rowText(1, R.id.payments_template_date));
		assertEquals("$12.50", rowText(0, R.id.payments_template_balance));
	}

	@Test
	public void requestedPaymentIsRecordedOnTheSiteAndNewsIsSynced() throws Exception {
		signIn();
		open(R.id.rlt_payments);
		requestPayment();

		// toast() now reads the sync's message, so the submit message is looked for among all
		// toasts shown.
		assertTrue(ShadowToast.showedToast("Your request has been submitted"));
		assertEquals("Sync OK", toast());
		// The site records the whole balance as a Pending payment and sets its balance to 0.00.
		// After the sync the app stores that request at index 1, under the balance row, with its
		// status in field 2.
		assertEquals("0.00", site.state.getString("balance"));
		JSONArray payments = new JSONArray(App.getPrefs().getString("payments", ""));
		assertEquals("Pending", payments.getJSONArray(1).getString(2));
		assertEquals(107, App.getCurrentPage());
	}

	@Test
	public void balanceWithThousandsSeparatorsCanBeRequested() throws Exception {
		// The site strips commas before comparing the balance with the minimum, so 1012.50 passes
		// and the recorded amount keeps its separators. Index 2 follows the site's two earlier
		// payments.
		site.state.put("balance", "1,012.50");
		signIn();
		open(R.id.rlt_payments);
		requestPayment();

		assertTrue(ShadowToast.showedToast("Your request has been submitted"));
		assertEquals("$1,012.50", site.state.getJSONArray("payments").getJSONArray(2).getString(1));
	}

	@Test
	public void refusedRequestsSayWhy() throws Exception {
		signIn();
		open(R.id.rlt_payments);

		// Changed after the sync, the site's 13.00 no longer matches the app's stored 12.50, which
		// gives the outdated-balance message.
		site.state.put("balance", "13.00");
		requestPayment();
		assertEquals("Balance info outdated, perform a synce before retrying", toast());

		// A $20.00 minimum above the 12.50 balance makes the site refuse; the site's text ends
		// with a period that the expected toast lacks.
		site.state.put("balance", "12.50").put("minimumPayment", "$20.00");
		requestPayment();
		assertEquals("Your balance is below the minimum payment", toast());

		// The site checks payment details after the balance, and that message replaces any earlier
		// refusal. None of the three requests is recorded, so the site keeps its two payments.
		site.state.put("minimumPayment", "$5.00").put("paypalEmail", "");
		requestPayment();
		assertEquals("Please add your payment details in Account Settings before requesting a payment", toast());
		assertEquals(2, site.state.getJSONArray("payments").length());
		assertEquals(107, App.getCurrentPage());
	}

	@Test
	public void redFlaggedAccountShowsTheWarningRowWhoseContactOpensSupport() throws Exception {
		// Flagged before sign-in, the app lands on payments, whose row 0 is then the warning row.
		site.state.put("redFlag", true);
		signIn();
		click(row(0).findViewById(R.id.payments_template_contact));

		// Robolectric's shadow captures the VIEW intent for the support page instead of starting
		// any activity.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://adfoc.us/support/", intent.getDataString());
	}

	@Test
	public void referralsListWithCountAndSortInBothOrders() {
		signIn();
		open(R.id.rlt_referrals);

		assertEquals("3 Referrals", text(R.id.referrals_stats));
		assertEquals("User ID: 1001", rowText(0, R.id.user_id));
		assertEquals("Apr 02, 2013", rowText(0, R.id.date));

		sort(0, R.id.sort_dialog_ascending);
		assertEquals("Mar 09, 2013", rowText(0, R.id.date));
		sort(1, R.id.sort_dialog_descending);
		assertEquals("140", rowText(0, R.id.clicks));
		sort(2, R.id.sort_dialog_ascending);
		assertEquals("$0.0020", rowText(0, R.id.earnings));
	}

	@Test
	public void historyShowsDaysNewestFirstWithBarsAndSorts() {
		signIn();
		open(R.id.rlt_history);

		assertEquals("May 20", rowText(0, R.id.history_template_date));
		assertEquals(" 2013", rowText(0, R.id.history_template_year));
		assertEquals("$0.5000", rowText(0, R.id.history_template_earnings));
		// Bars scale earnings so the best day is 1000: 0.5000 gets 1000, and 0.1000 gets 0.1 / 0.5
		// × 1000 = 200.
		assertEquals(1000, ((ProgressBar) row(0).findViewById(R.id.history_template_progress)).getProgress());
		assertEquals(200, ((ProgressBar) row(1).findViewById(R.id.history_template_progress)).getProgress());

		sort(0, R.id.sort_dialog_ascending);
		assertEquals("Apr 30", rowText(0, R.id.history_template_date));
		sort(2, R.id.sort_dialog_ascending);
		assertEquals("$0.1000", rowText(0, R.id.history_template_earnings));
	}
}
