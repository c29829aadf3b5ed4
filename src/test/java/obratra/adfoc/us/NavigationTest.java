/*
 * Pages are checked through App's current and pending page numbers; as the tests show, 1 is the
 * page after sign-in, 105 the links page, 107 payments and 108 the account form. Links to other
 * apps are read back from the activity's next started intent, which resolves only once
 * installBrowser has registered a handler.
 */
package obratra.adfoc.us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Navigation, the help, social and sign-in pages' links, the overflow menu and the two panes. */
public class NavigationTest extends AppTestBase {

	/** Lets a browser handle web addresses. */
	private void installBrowser() {
		// Registers a made-up activity that takes VIEW intents for http and https in the default
		// category, so package manager queries find a browser; until then the app reports a
		// missing app instead.
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		pm.addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		pm.addIntentFilterForActivity(browser, filter);
	}

	/**
	 * Takes the next started intent off the queue, so each call sees a different one.
	 */
	private String startedUrl() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/** Clicks the first link in a text view, as a tap on it would. */
	private static void clickLink(TextView view) {
		((Spanned) view.getText()).getSpans(0, view.getText().length(), ClickableSpan.class)[0].onClick(view);
		waitForLoads();
	}

	@Test
	public void helpPagesShowStoredHtmlOrSayNothingIsStoredAndKeepTheirScroll() {
		signIn();
		// The privacy page has no stored HTML, and the FAQ and terms pages are given stored scroll
		// fractions of 0.5 and 0.25 to find on their web views' tags.
		App.getPrefsEditor().remove("privacy").putFloat("faqScrollPos", 0.5f).putFloat("termsScrollPos", 0.25f).commit();
		open(R.id.rlt_help);

		open(R.id.rlt_privacy_policy);
		assertEquals("Privacy Policy", text(R.id.tv_page_title));
		assertTrue(shadowOf(webView()).getLastLoadDataWithBaseURL().data.contains("Content not available"));
		activity.onBackPressed();
		idle();

		open(R.id.rlt_faq);
		assertEquals(0.5f, ((ScrollPosTag) webView().getTag()).getScrollPos(), 0);
		activity.onBackPressed();
		idle();
		open(R.id.rlt_terms_and_conditions);
		assertEquals(0.25f, ((ScrollPosTag) webView().getTag()).getScrollPos(), 0);

		// a site link inside a page opens the app's own page, any other one the browser
		shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "/payout-rates");
		waitForLoads();
		// That path leads to page 201, the same page a news text link opens below.
		assertEquals(201, App.getCurrentPage());
		shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "/privacy");
		assertEquals("http://adfoc.us/privacy", startedUrl());
	}

	@Test
	public void linksInTextOpenTheAppsOwnPagesOrTheBrowser() {
		signIn();
		open(R.id.rlt_news);
		clickLink((TextView) activity.findViewById(R.id.news_template_text));
		assertEquals(201, App.getCurrentPage());

		activity.onBackPressed();
		idle();
		activity.onBackPressed();
		idle();
		open(R.id.rlt_payments);
		// The payments info link leads to the account form, shown by its name field.
		clickLink((TextView) activity.findViewById(R.id.payments_template_info));
		assertEquals(108, App.getCurrentPage());
		assertNotNull(activity.findViewById(R.id.user_name));
	}

	@Test
	public void socialLinksOpenTheBrowserOrSayWhichAppIsMissing() {
		signIn();
		open(R.id.rlt_social);
		// With no browser each icon reports the missing app and nothing is started; after
		// installBrowser the same clicks start their URLs.
		click(R.id.ivFacebook);
		assertEquals("You don't have a web browser or facebook app installed", toast());
		click(R.id.ivTwitter);
		assertEquals("You don't have a web browser or twitter app installed", toast());
		click(R.id.ivForum);
		assertEquals("You don't have a web browser app installed", toast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		installBrowser();
		click(R.id.ivFacebook);
		assertEquals("http://www.facebook.com/AdFocusNetwork", startedUrl());
		click(R.id.ivTwitter);
		assertTrue(startedUrl().startsWith("https://twitter.com/intent/follow"));
		click(R.id.ivForum);
		assertEquals("http://adfoc.us/forum/", startedUrl());
		assertEquals("Opening forum page...", toast());
	}

	@Test
	public void signInPageOpensSitePagesAndKeepsTypedTextEncrypted() throws Exception {
		// Launched without signing in, so the sign-in page is showing.
		launch();
		installBrowser();
		clickLink((TextView) activity.findViewById(R.id.tvForgotPassword));
		assertEquals(App.getBaseUrl() + "account/forgot-password", startedUrl());
		click(R.id.btnRegister);
		assertEquals(App.getBaseUrl() + "register", startedUrl());

		// leaving the page for the busy page keeps the typed text; a failed sign-in brings it back
		signInAs("someone@example.com", "pw123456");
		// The email is saved encrypted under tempEmail: the stored value differs from the text yet
		// decrypts back to it, and after the failed attempt page 100 shows both fields refilled.
		String stored = App.getPrefs().getString("tempEmail", "");
		assertNotEquals("someone@example.com", stored);
		assertEquals("someone@example.com", App.getSession().decrypt(stored, ""));
		assertEquals(100, App.getCurrentPage());
		assertEquals("someone@example.com", text(R.id.editEmail));
		assertEquals("pw123456", text(R.id.editPassword));
	}

	@Test
	public void backClosesThePopupThenCancelsALoadThenGoesBackThenLeaves() {
		signIn();
		open(R.id.rlt_payments);

		click(R.id.overflow_menu);
		assertTrue(App.isPopupShowing());
		activity.onBackPressed();
		assertFalse(App.isPopupShowing());
		assertEquals(107, App.getCurrentPage());

		// Reset so the null toast below means neither cancelled load showed one.
		ShadowToast.reset();
		// performClick without waiting leaves the sync still running when back is pressed.
		activity.findViewById(R.id.sync_menu).performClick();
		assertTrue(App.getSyncLoader().isRunning());
		activity.onBackPressed();
		waitForLoads();
		assertEquals(107, App.getCurrentPage());

		activity.findViewById(R.id.payments_template_request).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmation_yes).performClick();
		assertTrue(App.getPaymentRequestLoader().isRunning());
		activity.onBackPressed();
		waitForLoads();
		assertEquals(107, App.getCurrentPage());
		assertNull(toast());

		activity.onBackPressed();
		idle();
		assertEquals(1, App.getCurrentPage());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void logoGoesBackOrOffersTheWebsite() {
		signIn();
		open(R.id.rlt_news);
		click(R.id.logo);
		assertEquals(1, App.getCurrentPage());

		installBrowser();
		click(R.id.logo);
		assertEquals("Visit the adfoc.us website?",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmation_message)).getText().toString());
		confirm(true);
		assertEquals(App.getBaseUrl(), startedUrl());
	}

	@Test
	public void menuKeyAndOverflowShowEachPagesEntries() {
		launch();
		// Before sign-in the menu key opens no popup.
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertFalse(App.isPopupShowing());

		signInAs("demo@example.com", "secret1");
		int[] items = {R.id.rlt_sort, R.id.rlt_filter, R.id.rlt_delete, R.id.rlt_copy, R.id.rlt_paste, R.id.rlt_clear, R.id.rlt_user};
		int[][] pages = { // menu entry, then which of the items show
				{R.id.rlt_news, 0, 0, 0, 0, 0, 0, 1}, {R.id.rlt_history, 1, 0, 0, 0, 0, 0, 1},
				{R.id.rlt_shrink, 0, 0, 0, 0, 1, 1, 1}, {R.id.rlt_links, 1, 1, 1, 1, 0, 0, 1},
				{R.id.rlt_referrals, 1, 0, 0, 0, 0, 0, 1}, {R.id.rlt_payments, 1, 0, 0, 0, 0, 0, 1}};
		for (int[] page : pages) {
			open(page[0]);
			activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
			assertTrue(App.isPopupShowing());
			for (int i = 0; i < items.length; i++) {
				assertEquals("page item " + i, page[i + 1] == 1 ? View.VISIBLE : View.GONE, popupItem(items[i]).getVisibility());
			}
			// Two backs per page: the first closes the popup, the second leaves the page.
			activity.onBackPressed();
			activity.onBackPressed();
			idle();
		}
	}

	/**
	 * In landscape, choosing links leaves page 1 current, sets pending page 105, shows links in
	 * the right pane and disables its menu entry while news stays enabled; a sync shows the middle
	 * pane and hides both sides until it ends, and the pending page survives it.
	 */
	@Test
	@Config(qualifiers = "land")
	public void twoPanesShowTheChosenPageRightAndBusyPagesInTheMiddle() {
		signIn();
		assertEquals(1, App.getCurrentPage());

		click(R.id.rlt_links);
		assertEquals(105, App.getPendingPage());
		assertFalse(activity.findViewById(R.id.rlt_links).isEnabled());
		assertTrue(activity.findViewById(R.id.rlt_news).isEnabled());
		assertNotNull(activity.findViewById(R.id.right_pane).findViewById(R.id.link_stats));

		activity.findViewById(R.id.sync_menu).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.middle_pane_container).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.left_pane).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.right_pane).getVisibility());
		waitForLoads();
		assertEquals(View.GONE, activity.findViewById(R.id.middle_pane_container).getVisibility());
		assertEquals(105, App.getPendingPage());
	}

	@Test
	public void turningTheDeviceKeepsTheUserSignedInAndRestartsAtTheMainMenu() {
		signIn();
		open(R.id.rlt_links);

		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		activity = controller.get();
		idle();

		assertTrue(App.isTwoPane());
		assertEquals(1, App.getCurrentPage());
		assertEquals(101, App.getPendingPage());
		assertEquals("demo@example.com", App.getEmail());
		assertNotNull(activity.findViewById(R.id.left_pane).findViewById(R.id.rlt_news));
		assertTrue(App.getBackStack().empty());
	}
}
