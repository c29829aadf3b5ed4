/*
 * Signs in and syncs against the site server, then checks what the sync stored in preferences,
 * which page the app lands on and which requests it made. site.requestCount and requestsSince
 * count the requests and keep their order, each recorded as its method and URI. That lets tests
 * show that a step was skipped or that nothing was sent. The last three tests follow the help
 * pages' stamps: FAQ, terms and privacy are fetched only when their stamp request is answered 200,
 * while rates is fetched on every sync.
 */
package obratra.adfoc.us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

/** Signing in and syncing against the stand-in site. */
public class SyncTest extends AppTestBase {

	@Test
	public void signInSyncsEveryStepAndLandsOnMainMenu() throws Exception {
		signIn();
		SharedPreferences prefs = App.getPrefs();

		assertNotNull(activity.findViewById(R.id.rlt_news));
		assertEquals(1, App.getCurrentPage());
		assertTrue(prefs.getBoolean("validUser", false));
		// Credentials are stored encrypted and decrypt back; the stored password is not the plain
		// one.
		assertEquals("demo@example.com", App.getSession().decrypt(prefs.getString("email", ""), ""));
		assertEquals("secret1", App.getSession().decrypt(prefs.getString("password", ""), ""));
		assertNotEquals("secret1", prefs.getString("password", ""));

		// Overview rows follow the user center's today, month and lifetime stats as [label,
		// earnings, visitors, rate per 1,000 visitors]. Today is 0.5 / 230 × 1000 = 2.1739…. The
		// month adds the three days in the latest day's month, 0.5 + 0.1 + 0.25 = 0.85, and
		// lifetime adds the earlier day's 0.3 for 1.15.
		JSONArray overview = new JSONArray(prefs.getString("overview", ""));
		assertEquals("[\"TODAY\",0.5,230,2.1739130434782608]", overview.getJSONArray(0).toString());
		assertEquals(0.85, overview.getJSONArray(1).getDouble(1), 1e-9);
		assertEquals(395, overview.getJSONArray(1).getInt(2));
		assertEquals(1.15, overview.getJSONArray(2).getDouble(1), 1e-9);
		assertEquals(545, overview.getJSONArray(2).getInt(2));

		JSONArray news = new JSONArray(prefs.getString("news", ""));
		assertEquals(2, news.length());
		assertEquals("May 20, 2013", news.getJSONArray(0).getString(0));

		// newest day first, bars scaled to the best day
		assertEquals("[[\"May 20, 2013\",\"0.5000\",1000],[\"May 19, 2013\",\"0.1000\",200],"
				+ "[\"May 18, 2013\",\"0.2500\",500],[\"Apr 30, 2013\",\"0.3000\",600]]", prefs.getString("history", ""));

		// The stored rates HTML starts at the note, so the page's heading is not kept.
		assertTrue(prefs.getString("rates", "").startsWith("<strong>NOTE:</strong>"));
		assertTrue(prefs.getString("rates", "").contains("United Kingdom"));
		assertTrue(prefs.getString("faq", "").contains("How am I paid?"));
		assertTrue(prefs.getString("terms", "").contains("illegal content"));
		assertTrue(prefs.getString("privacy", "").contains("contact and payment details"));

		// The site's three links are stored with the long URL in field 2, and the stored rows are
		// longer than the six fields the site sends.
		JSONArray links = new JSONArray(prefs.getString("links", ""));
		assertEquals(3, links.length());
		assertEquals("http://www.example.com/recipes/soup", links.getJSONArray(0).getString(2));
		assertFalse(links.getJSONArray(0).getBoolean(10));

		JSONArray referrals = new JSONArray(prefs.getString("referrals", ""));
		assertEquals("Apr 02, 2013", referrals.getJSONArray(0).getString(3));

		// balance row first, then the history newest first
		JSONArray payments = new JSONArray(prefs.getString("payments", ""));
		// The balance row drops the balance's dollar sign but keeps the minimum's, and history
		// rows drop it from amounts. The three rows are the balance and the site's two payments.
		assertEquals("[\"12.50\",\"May 31, 2013\",\"June 1, 2013\",\"$5.00\",\"June 15, 2013\"]", payments.getJSONArray(0).toString());
		assertEquals("[\"Apr 15, 2013\",\"10.40\",\"Paid\"]", payments.getJSONArray(1).toString());
		assertEquals(3, payments.length());

		// Account info is stored as an encrypted JSON array, and field 8 holds [code, name]
		// country pairs.
		JSONArray account = new JSONArray(App.getSession().decrypt(prefs.getString("accountInfo", ""), ""));
		assertEquals("Dana Demo", account.getString(1));
		assertEquals(2, account.getInt(7));
		assertEquals("[\"GB\",\"United Kingdom\"]", account.getJSONArray(8).getJSONArray(2).toString());
		assertEquals(0, account.getInt(10));
		assertEquals(0, account.getInt(13));
		// An unflagged account stores no redFlag key, and the stored API id equals the key shown
		// on the API tools page.
		assertFalse(prefs.contains("redFlag"));
		assertEquals(site.state.getString("apiKey"), App.getSession().decrypt(prefs.getString("apiID", ""), ""));
	}

	@Test
	public void redFlaggedAccountLandsOnPayments() throws Exception {
		site.state.put("redFlag", true);
		signIn();

		assertTrue(App.getPrefs().getBoolean("redFlag", false));
		assertEquals(107, App.getCurrentPage());
		assertNotNull(activity.findViewById(R.id.payments_template_contact));
	}

	@Test
	public void wrongPasswordShowsSiteErrorAndStoresNothing() {
		launch();
		signInAs("demo@example.com", "wrong");

		// The toast carries the site's own error text; nothing is stored, and the app stays on
		// sign-in.
		assertEquals("The e-mail or password you entered is incorrect", toast());
		assertEquals(100, App.getCurrentPage());
		assertNotNull(activity.findViewById(R.id.btnSignIn));
		assertFalse(App.getPrefs().contains("validUser"));
		assertFalse(App.getPrefs().contains("links"));
	}

	@Test
	public void emptyCredentialsAreRefusedWithoutAsking() {
		launch();
		signInAs("demo@example.com", "");

		assertEquals("You have entered incorrect login credentials", toast());
		// An empty password is refused before any request reaches the server.
		assertEquals(0, site.requestCount());
		assertNotNull(activity.findViewById(R.id.btnSignIn));
	}

	@Test
	public void syncButtonSyncsWithTheSessionAndReturnsToThePage() throws Exception {
		signIn();
		open(R.id.rlt_news);
		int requests = site.requestCount();
		// A news item added on the site after sign-in must reach the stored news.
		site.state.getJSONArray("news").put(new JSONArray().put("May 21, 2013").put("Fresh news"));

		click(R.id.sync_menu);

		assertEquals("Sync OK", toast());
		assertEquals(101, App.getCurrentPage());
		assertEquals(3, new JSONArray(App.getPrefs().getString("news", "")).length());
		// ten steps (the API id, known now, is not asked again) and four stamp requests, the
		// unchanged FAQ, terms and privacy pages not fetched: no second sign-in post
		assertEquals(requests + 11, site.requestCount());
	}

	@Test
	public void pageTheSyncCannotReadFailsItWithAMessage() throws Exception {
		signIn();
		// Without the csrf field the account-settings page can't be read, so the sync fails and
		// the app stays on the main menu.
		site.state.put("csrfField", false);

		click(R.id.sync_menu);

		assertEquals("Unable to retreive data, try again later", toast());
		assertEquals(1, App.getCurrentPage());
	}

	@Test
	public void switchUserOpensSignInAndSigningInAgainWorks() {
		signIn();
		overflow(R.id.rlt_user);

		assertEquals(100, App.getCurrentPage());
		signInAs("demo@example.com", "secret1");
		assertEquals("Sync OK", toast());
		assertNotNull(activity.findViewById(R.id.rlt_news));
	}

	@Test
	public void siteDownShowsConnectionErrorAndGoesBack() {
		signIn();
		open(R.id.rlt_links);
		site.stop();

		click(R.id.sync_menu);

		assertEquals("An error occurred. Please check your connection and try again", toast());
		// With the server stopped the sync can't connect, and the app returns to the links page it
		// was on.
		assertEquals(105, App.getCurrentPage());
	}

	/**
	 * Prefix of each recorded stamp request; the page name is appended to it.
	 */
	private static final String STAMP = "HEAD /adfocus-cache.php?page=";

	/** The HTML that a help page shows. */
	private String helpPage(int menuId) {
		open(R.id.rlt_help);
		open(menuId);
		return shadowOf(webView()).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void firstSyncFetchesPagesStampedNewerThanTheDefaultAndStoresTheirStamps() {
		signIn();

		// Index 0 is skipped so the list starts at the first stamp request, and each stamp request
		// comes before its page's GET.
		assertEquals(List.of(STAMP + "rates", "GET /payout-rates", STAMP + "faq", "GET /faq", STAMP + "terms", "GET /terms",
				STAMP + "priv", "GET /privacy"), site.requestsSince(1).subList(0, 8));
		SharedPreferences prefs = App.getPrefs();
		// Each stored stamp is the server's Last-Modified: the page's day at midnight GMT, written
		// as an HTTP date.
		assertEquals("Sun, 12 May 2013 00:00:00 GMT", prefs.getString("ratesLastModified", ""));
		assertEquals("Tue, 14 May 2013 00:00:00 GMT", prefs.getString("faqLastModified", ""));
		assertEquals("Fri, 10 May 2013 00:00:00 GMT", prefs.getString("termsLastModified", ""));
		assertEquals("Sat, 11 May 2013 00:00:00 GMT", prefs.getString("privacyLastModified", ""));
		assertTrue(helpPage(R.id.rlt_terms_and_conditions).contains("Last Modified: May 10, 2013"));
	}

	@Test
	public void syncWithNothingChangedAsksOnlyForTheStampsOfFaqTermsAndPrivacy() {
		signIn();
		int before = site.requestCount();

		click(R.id.sync_menu);

		assertEquals("Sync OK", toast());
		// The app sends its stored stamps back, so the server answers 304 for the unchanged pages
		// and only rates is fetched.
		assertEquals(List.of(STAMP + "rates", "GET /payout-rates", STAMP + "faq", STAMP + "terms", STAMP + "priv"),
				site.requestsSince(before + 1).subList(0, 5));
		assertEquals("Tue, 14 May 2013 00:00:00 GMT", App.getPrefs().getString("faqLastModified", ""));
		assertTrue(helpPage(R.id.rlt_faq).contains("How am I paid?"));
	}

	@Test
	public void aPageStampedNewerOnTheSiteIsFetchedAgainAndShown() throws Exception {
		signIn();
		// The FAQ gains a question and a stamp later than the stored one, so the server answers
		// 200 and only that page is fetched again. Its new stamp replaces the old one.
		site.state.getJSONArray("faq").put(new JSONArray().put("Is there an app?").put("Yes, for Android."));
		site.state.put("faqModified", "June 2, 2013");
		int before = site.requestCount();

		click(R.id.sync_menu);

		assertEquals(List.of(STAMP + "rates", "GET /payout-rates", STAMP + "faq", "GET /faq", STAMP + "terms", STAMP + "priv"),
				site.requestsSince(before + 1).subList(0, 6));
		assertEquals("Sun, 02 Jun 2013 00:00:00 GMT", App.getPrefs().getString("faqLastModified", ""));
		assertTrue(helpPage(R.id.rlt_faq).contains("Is there an app?"));
	}
}
