/*
 * Base class for the Robolectric tests: before each test it resets App's static state and starts a
 * SiteServer, and after each test it stops the server. Its helpers act as a user would and then
 * drain work, so click and its callers return only once the main looper is idle and App reports no
 * pending loads. confirm, overflow, sort and popupItem act on whatever dialog or popup opened
 * last, so they must follow the click that opened it.
 */
package obratra.adfoc.us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.SiteServer;

/**
 * Starts the stand-in site on the port of the app's setting and the app from its manifest, with
 * App's static state (which outlives a test in Robolectric's sandbox) put back to a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected SiteServer site;
	protected ActivityController<ActivityMain> controller;
	protected ActivityMain activity;

	@Before
	public void startSite() throws Exception {
		// Cleared before anything runs, so no preference, cookie, flag, page number or back-stack
		// entry from an earlier test leaks in.
		App.getPrefsEditor().clear().commit();
		App.getHttpClient().getCookieStore().clear();
		App.setSignedIn(false);
		App.setRedFlagged(false);
		App.setCurrentPage(0);
		App.setPendingPage(0);
		App.getBackStack().clear();
		App.rows = null;
		// The port is taken from App's base URL so the app's requests reach this server.
		site = new SiteServer(Uri.parse(App.getBaseUrl()).getPort()).start();
	}

	@After
	public void stopSite() {
		site.stop();
	}

	protected ActivityMain launch() {
		return launch(Robolectric.buildActivity(ActivityMain.class));
	}

	protected ActivityMain launch(ActivityController<ActivityMain> built) {
		// setup takes the activity through create, start and resume before idle runs whatever it
		// posted.
		controller = built.setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Signs in from a fresh start through the sign-in page, as a user would, and waits for the sync. */
	protected ActivityMain signIn() {
		launch();
		signInAs("demo@example.com", "secret1");
		// Checking the sync toast makes every test start from a finished sync.
		assertEquals("Sync OK", ShadowToast.getTextOfLatestToast());
		return activity;
	}

	protected void signInAs(String email, String password) {
		((TextView) activity.findViewById(R.id.editEmail)).setText(email);
		((TextView) activity.findViewById(R.id.editPassword)).setText(password);
		click(R.id.btnSignIn);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background tasks finish and their results reach the main thread. */
	protected static void waitForLoads() {
		// Polls for up to 20 seconds: idle runs posted main-thread work, the sleep gives
		// background threads time, and the second idle delivers their results. The do-while runs
		// one round even when nothing is pending, and the final assert fails the test if loads
		// outlast the limit.
		long end = System.currentTimeMillis() + 20000;
		do {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		} while (App.hasPendingLoads() && System.currentTimeMillis() < end);
		assertFalse("a load is still running", App.hasPendingLoads());
	}

	protected void click(int id) {
		View view = activity.findViewById(id);
		view.performClick();
		waitForLoads();
	}

	protected static void click(View view) {
		view.performClick();
		waitForLoads();
	}

	/** Opens a page from the main menu. */
	protected void open(int menuId) {
		click(menuId);
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the overflow menu and clicks one of its entries. */
	protected void overflow(int itemId) {
		click(R.id.overflow_menu);
		click(popupItem(itemId));
	}

	protected static View popupItem(int id) {
		// Reads from the latest popup window, so it finds an item only after a menu has been
		// opened.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** The web view that the help pages show their HTML in. */
	protected WebView webView() {
		return (WebView) activity.findViewById(R.id.tvHTMLViewerContent);
	}

	protected ListView list() {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	protected View row(int index) {
		return list().getChildAt(index);
	}

	protected String rowText(int index, int id) {
		return ((TextView) row(index).findViewById(id)).getText().toString();
	}

	/** Sorts the page's list through the overflow menu's sort dialog. */
	protected void sort(int category, int orderButton) {
		overflow(R.id.rlt_sort);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioGroup) dialog.findViewById(R.id.sort_dialog_radio_group)).check(category);
		click(dialog.findViewById(orderButton));
	}

	/** Answers the latest confirmation dialog. */
	protected static void confirm(boolean yes) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		click(dialog.findViewById(yes ? R.id.dialog_confirmation_yes : R.id.dialog_confirmation_no));
	}

	/**
	 * Text of the latest toast, or null when none has been shown since ShadowToast was last reset.
	 */
	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
