/*
 * Checks where the app opens and what it shows: signed out, with stored credentials that fail or
 * work, and in the landscape two-pane layout. Signed-in cases sign in against the site server and
 * then restart, so the second launch reads only what sign-in stored. App's current page names the
 * screen: 100 is sign-in, 1 the main menu, 2 help, 101 to 109 the menu's pages and 201 to 205 the
 * pages opened from help.
 */
package obratra.adfoc.us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The app's start, signed out and signed in, in one and two panes. */
public class StartTest extends AppTestBase {

	/** Leaves the app and starts it again as a new process would, with the stored sign-in. */
	private void restart() {
		// Tears the activity down fully, then resets the App values kept in static fields. Those
		// would otherwise carry over in this JVM, so after the reset launch finds only the stored
		// preferences.
		controller.pause().stop().destroy();
		App.setSignedIn(false);
		App.setCurrentPage(0);
		App.setPendingPage(0);
		App.getBackStack().clear();
		App.rows = null;
		launch();
	}

	@Test
	public void signedOutStartsOnSignInPageWithBarHidden() {
		launch();

		assertEquals(100, App.getCurrentPage());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.actionbar).getVisibility());
		assertNotNull(activity.findViewById(R.id.editEmail));
		assertNotNull(activity.findViewById(R.id.editPassword));
		assertEquals("Sign In", text(R.id.btnSignIn));
		assertEquals("Register", text(R.id.btnRegister));
		assertEquals("Forgot your password?", text(R.id.tvForgotPassword));
		assertNull(activity.findViewById(R.id.right_pane));
	}

	@Test
	public void storedCredentialsThatDoNotDecryptStartSignedOut() {
		// The stored email was never produced by the session's encrypt, so it doesn't decrypt, and
		// the app starts signed out with no email.
		App.getPrefsEditor().putBoolean("validUser", true).putString("email", "not encrypted")
				.putString("password", "").commit();
		launch();

		assertEquals(100, App.getCurrentPage());
		assertFalse(App.isValidUser());
		assertEquals("", App.getEmail());
	}

	@Test
	public void signedInStartsOnMainMenuAndEveryEntryOpensItsPage() {
		signIn();
		restart();

		assertEquals(1, App.getCurrentPage());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.actionbar).getVisibility());
		assertEquals("demo@example.com", App.getEmail());

		// Each entry is a menu item, the page it must open and a view that page must contain; back
		// must return to the main menu every time.
		int[][] entries = {
				{R.id.rlt_news, 101, R.id.news_template_text}, {R.id.rlt_overview, 102, R.id.overview_template_cpm},
				{R.id.rlt_history, 103, R.id.history_template_progress}, {R.id.rlt_shrink, 104, R.id.shrink_url_edit},
				{R.id.rlt_links, 105, R.id.links_template_short_url}, {R.id.rlt_referrals, 106, R.id.user_id},
				{R.id.rlt_payments, 107, R.id.payments_template_request}, {R.id.rlt_account, 108, R.id.user_name},
				{R.id.rlt_social, 109, R.id.ivForum}};
		for (int[] entry : entries) {
			open(entry[0]);
			assertEquals(entry[1], App.getCurrentPage());
			assertNotNull("page " + entry[1], activity.findViewById(entry[2]));
			activity.onBackPressed();
			idle();
			assertEquals(1, App.getCurrentPage());
		}

		open(R.id.rlt_help);
		assertEquals(2, App.getCurrentPage());
		int[][] help = {{R.id.rlt_payout_rates, 201}, {R.id.rlt_faq, 202}, {R.id.rlt_privacy_policy, 203},
				{R.id.rlt_terms_and_conditions, 204}};
		String[] stored = {"United Kingdom", "How am I paid?", "contact and payment details", "illegal content"};
		for (int i = 0; i < help.length; i++) {
			open(help[i][0]);
			assertEquals(help[i][1], App.getCurrentPage());
			// Each help page loads HTML into the web view, and that HTML must contain a phrase the
			// sign-in sync stored for the page.
			assertTrue(shadowOf(webView()).getLastLoadDataWithBaseURL().data.contains(stored[i]));
			activity.onBackPressed();
			idle();
		}
		open(R.id.rlt_about);
		assertEquals(205, App.getCurrentPage());
	}

	@Test
	public void signedInWithNothingStoredEachListOpensEmptyAndSorted() {
		// Only the encrypted credentials and a zero sort category for each sortable list are
		// stored, with no synced data, so each list must open with no rows.
		App.getPrefsEditor().putBoolean("validUser", true)
				.putString("email", App.getSession().encrypt("demo@example.com", ""))
				.putString("password", App.getSession().encrypt("secret1", ""))
				.putInt("historySortCategory", 0).putInt("linksSortCategory", 0)
				.putInt("referralsSortCategory", 0).putInt("paymentsSortCategory", 0).commit();
		launch();

		int[][] lists = {{R.id.rlt_news, 101}, {R.id.rlt_overview, 102}, {R.id.rlt_history, 103},
				{R.id.rlt_links, 105}, {R.id.rlt_referrals, 106}, {R.id.rlt_payments, 107}};
		for (int[] entry : lists) {
			open(entry[0]);
			assertEquals(entry[1], App.getCurrentPage());
			assertEquals("page " + entry[1], 0, list().getAdapter().getCount());
			activity.onBackPressed();
			idle();
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void twoPanesShowMainMenuLeftAndItsPendingPageRight() {
		signIn();
		restart();

		// The land qualifier gives two panes. The main menu stays current on the left, and its
		// pending page, news, fills the right with the two synced items; the left-pane entry for
		// the page shown is disabled.
		assertTrue(App.isTwoPane());
		assertEquals(1, App.getCurrentPage());
		assertEquals(101, App.getPendingPage());
		View left = activity.findViewById(R.id.left_pane);
		View right = activity.findViewById(R.id.right_pane);
		assertNotNull(left.findViewById(R.id.rlt_news));
		assertFalse(left.findViewById(R.id.rlt_news).isEnabled());
		ListView news = (ListView) right.findViewById(android.R.id.list);
		assertEquals(2, news.getAdapter().getCount());
	}
}
