/*
 * Drives the account page's three forms against the SiteServer: each test signs in, opens the
 * page, types or checks radio buttons, submits and answers any confirmation. Results are read from
 * the toast, from site.state as the server now holds it, and from the account info the app keeps
 * encrypted in preferences, so a post that reached the site can be told from one that only changed
 * the screen.
 */
package obratra.adfoc.us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The account page: information, automatic withdrawal and password, against the stand-in site. */
public class AccountTest extends AppTestBase {

	private void type(int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	private void check(int groupId, int buttonId) {
		((RadioGroup) activity.findViewById(groupId)).check(buttonId);
	}

	/**
	 * Decrypts the accountInfo preference with the app's Session and parses it as a JSON array;
	 * the tests below show index 4 holds the city, 7 the country's spinner position, 10 the
	 * payment method and 13 the automatic withdrawal flag. Without the preference the empty
	 * default decodes to no bytes, so decrypt throws CryptoException.
	 */
	private JSONArray storedAccount() throws Exception {
		return new JSONArray(App.getSession().decrypt(App.getPrefs().getString("accountInfo", ""), ""));
	}

	/**
	 * No confirmation is answered, since each use expects the form to stop at a check before any
	 * dialog opens.
	 */
	private void submitInfoExpecting(String message) {
		click(R.id.user_submit_info);
		assertEquals(message, toast());
	}

	/**
	 * The form is filled from the account info synced at sign-in: the country spinner offers four
	 * entries, PayPal is the chosen method so only its field shows, and automatic withdrawal
	 * starts disabled.
	 */
	@Test
	public void formShowsTheSyncedAccountInfo() {
		signIn();
		open(R.id.rlt_account);

		assertEquals("Dana Demo", text(R.id.user_name));
		assertEquals("12 Harbour Road", text(R.id.user_address1));
		assertEquals("Flat 3", text(R.id.user_address2));
		assertEquals("Brighton", text(R.id.user_city));
		assertEquals("East Sussex", text(R.id.user_state));
		assertEquals("BN1 1AA", text(R.id.user_zipcode));
		Spinner country = (Spinner) activity.findViewById(R.id.user_country);
		assertEquals(4, country.getCount());
		assertEquals("United Kingdom", country.getSelectedItem());
		assertEquals("01234 567890", text(R.id.user_phone));
		assertEquals(R.id.user_paypal, ((RadioGroup) activity.findViewById(R.id.user_payment_method)).getCheckedRadioButtonId());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.user_payment_paypal).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.user_payment_bitcoin).getVisibility());
		assertEquals("dana.pay@example.com", text(R.id.user_payment_paypal));
		assertEquals(R.id.user_disable_auto_withdrawal,
				((RadioGroup) activity.findViewById(R.id.user_auto_withdrawal)).getCheckedRadioButtonId());
	}

	@Test
	public void changedInformationIsPostedStoredAndShown() throws Exception {
		signIn();
		open(R.id.rlt_account);
		type(R.id.user_city, "Hove");
		((Spinner) activity.findViewById(R.id.user_country)).setSelection(1);

		// Submitting opens a confirmation; only answering yes posts the change.
		click(R.id.user_submit_info);
		confirm(true);

		assertEquals("Successfully updated account information", toast());
		assertEquals("Hove", site.state.getString("city"));
		// Spinner position 1 reaches the site as CA, while the stored array keeps the position
		// itself.
		assertEquals("CA", site.state.getString("country"));
		assertEquals("Hove", storedAccount().getString(4));
		assertEquals(1, storedAccount().getInt(7));
		// The page stays 108, the account page, and the form redraws with the new city.
		assertEquals(108, App.getCurrentPage());
		assertEquals("Hove", text(R.id.user_city));
	}

	@Test
	public void informationChecksEachGiveTheirMessage() throws Exception {
		signIn();
		open(R.id.rlt_account);
		// An untouched form gets this message before any field is checked.
		submitInfoExpecting("Nothing to commit");

		String[][] checks = {
				{"user_name", "Al", "Please enter your full name correctly"},
				{"user_address1", "A", "Please enter your address correctly"},
				{"user_city", "Bo", "Please enter your city correctly"},
				{"user_state", "", "Please enter your state correctly"},
				{"user_zipcode", "12", "Please enter your zipcode correctly"},
				{"user_phone", "12", "Please enter your phone number correctly"},
				{"user_payment_paypal", "ab", "Please enter your payment details correctly"}};
		// Each pass finds the field by its resource name, puts in a value the check rejects,
		// expects that field's message and restores the old text, so every pass fails on its own
		// field alone.
		for (String[] check : checks) {
			int id = activity.getResources().getIdentifier(check[0], "id", activity.getPackageName());
			String before = text(id);
			type(id, check[1]);
			submitInfoExpecting(check[2]);
			type(id, before);
		}

		// This address gets past the form checks to the confirmation but is refused after it, so
		// the site keeps paypal and stored index 10 stays 0.
		check(R.id.user_payment_method, R.id.user_bitcoin);
		type(R.id.user_payment_bitcoin, "0OIl0OIl0OIl0OIl0OIl0OIl0OIl");
		click(R.id.user_submit_info);
		confirm(true);
		assertEquals("Please enter a valid Bitcoin Address", toast());
		assertEquals("paypal", site.state.getString("paymentMethod"));
		assertEquals(0, storedAccount().getInt(10));
	}

	@Test
	public void automaticWithdrawalSwitchIsPostedAndStored() throws Exception {
		signIn();
		open(R.id.rlt_account);
		click(R.id.user_submit_auto_withdrawal);
		assertEquals("Nothing to commit", toast());

		check(R.id.user_auto_withdrawal, R.id.user_enable_auto_withdrawal);
		click(R.id.user_submit_auto_withdrawal);
		confirm(true);

		assertEquals("Successfully updated automatic withdrawal setting", toast());
		assertTrue(site.state.getBoolean("automaticWithdrawal"));
		assertEquals(1, storedAccount().getInt(13));
	}

	/**
	 * With accountInfo removed the page must still open: the info form stops at the country check,
	 * while the withdrawal form goes on to its confirmation dialog.
	 */
	@Test
	public void formWithNoStoredAccountInfoReportsInsteadOfCrashing() {
		signIn();
		App.getPrefsEditor().remove("accountInfo").commit();
		open(R.id.rlt_account);

		click(R.id.user_submit_info);
		assertEquals("Please select your country", toast());
		click(R.id.user_submit_auto_withdrawal);
		assertEquals("Commit auto withdrawal setting now?",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmation_message)).getText().toString());
	}

	/** Submits as after a restart, so the task fetches the settings page for its csrf token first. */
	private void submitExpectingNoToken(int submit) {
		// Clearing the flag makes the task fetch the settings page first; with csrfField off that
		// page has no token, so the post ends with a toast and the page stays 108.
		App.setSignedIn(false);
		click(submit);
		confirm(true);
		assertEquals("Unable to retreive data, try again later", toast());
		assertEquals(108, App.getCurrentPage());
	}

	@Test
	public void settingsPageWithoutItsCsrfFieldFailsEachPostWithAMessage() throws Exception {
		signIn();
		open(R.id.rlt_account);
		site.state.put("csrfField", false);

		check(R.id.user_auto_withdrawal, R.id.user_enable_auto_withdrawal);
		submitExpectingNoToken(R.id.user_submit_auto_withdrawal);
		type(R.id.user_city, "Hove");
		submitExpectingNoToken(R.id.user_submit_info);
		type(R.id.user_current_password, "secret1");
		type(R.id.user_new_password1, "better22");
		type(R.id.user_new_password2, "better22");
		submitExpectingNoToken(R.id.user_submit_password);

		// None of the three posts reached the site, so it still holds its starting values.
		assertFalse(site.state.getBoolean("automaticWithdrawal"));
		assertEquals("Brighton", site.state.getString("city"));
		assertEquals("secret1", site.state.getString("password"));
	}

	@Test
	public void passwordChangeIsStoredAndUsedForTheNextSignIn() throws Exception {
		signIn();
		open(R.id.rlt_account);
		type(R.id.user_current_password, "secret1");
		type(R.id.user_new_password1, "better22");
		type(R.id.user_new_password2, "better22");

		click(R.id.user_submit_password);
		confirm(true);

		assertEquals("Successfully changed password", toast());
		assertEquals("better22", site.state.getString("password"));
		// The new password is stored encrypted and the user signed out, so the next sync signs in
		// again with it and succeeds.
		assertEquals("better22", App.getSession().decrypt(App.getPrefs().getString("password", ""), ""));
		assertFalse(App.isSignedIn());

		click(R.id.sync_menu);
		assertEquals("Sync OK", toast());
	}

	@Test
	public void passwordChecksEachGiveTheirMessage() {
		signIn();
		open(R.id.rlt_account);
		// Cases run in order on the same form: nothing typed, a wrong current password, a
		// 5-character new one, then two new ones that differ; none opens a confirmation, so the
		// page stays 108.
		String[][] cases = {
				{"", "", "", "Nothing to commit"},
				{"secret2", "better22", "better22", "Current password is incorrect"},
				{"secret1", "short", "short", "New password must be at least 6 characters long"},
				{"secret1", "better22", "better23", "New passwords do not match"}};
		for (String[] c : cases) {
			type(R.id.user_current_password, c[0]);
			type(R.id.user_new_password1, c[1]);
			type(R.id.user_new_password2, c[2]);
			click(R.id.user_submit_password);
			assertEquals(c[3], toast());
		}
		assertEquals(108, App.getCurrentPage());
	}
}
