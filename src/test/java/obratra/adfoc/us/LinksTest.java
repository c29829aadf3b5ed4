/*
 * Tests the links page against the SiteServer, whose account has three links: listing and its
 * formatting, filtering by long URL, sorting, copying and deleting checked rows, the per-row menu
 * and edit dialog, and how many requests a link task makes after the session is lost. Changes are
 * checked on the screen, in site.state and, for deletion, in the links preference.
 */
package obratra.adfoc.us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The links page and the link tasks against the stand-in site. */
public class LinksTest extends AppTestBase {

	private String clipboard() {
		return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	private void rowMenu(int index, int itemId) {
		click(row(index).findViewById(R.id.links_template_menu));
		click(popupItem(itemId));
	}

	/**
	 * Returns the dialog unclicked so the caller chooses done or clear.
	 */
	private Dialog filter(String text) {
		overflow(R.id.rlt_filter);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.filter_dialog_edit)).setText(text);
		return dialog;
	}

	@Test
	public void listShowsEachLinkWithTheCount() {
		signIn();
		open(R.id.rlt_links);

		// Row 0 shows the formats: views grouped by thousands as 1,204, earnings with four
		// decimals as $3.1200, and dates as Mar 04, 2013.
		assertEquals("3 Links", text(R.id.link_stats));
		assertEquals(3, list().getAdapter().getCount());
		assertEquals("http://127.0.0.1:18765/rt", rowText(0, R.id.links_template_short_url));
		assertEquals("http://www.example.com/recipes/soup", rowText(0, R.id.links_template_long_url));
		assertEquals("1,204", rowText(0, R.id.links_template_views));
		assertEquals("$3.1200", rowText(0, R.id.links_template_earnings));
		assertEquals("Mar 04, 2013", rowText(0, R.id.links_template_date));
	}

	@Test
	public void filterKeepsMatchingLongUrlsAndClearShowsAll() {
		signIn();
		open(R.id.rlt_links);

		click(filter("example.org").findViewById(R.id.filter_dialog_done));
		// Only one long URL contains example.org, so 1 of the 3 stays and the other 2 are counted
		// as filtered.
		assertEquals("1 Links (2 Filtered)", text(R.id.link_stats));
		assertEquals("http://www.example.org/travel/norway", rowText(0, R.id.links_template_long_url));

		// Clear shows all three again.
		click(filter("").findViewById(R.id.filter_dialog_clear));
		assertEquals("3 Links", text(R.id.link_stats));
	}

	@Test
	public void sortByDateClicksOrEarningsInBothOrdersIsKeptAcrossVisits() {
		signIn();
		open(R.id.rlt_links);

		// As the assertions show, category 1 orders by views, 2 by earnings and 0 by date; after
		// going back and reopening, the last choice, date descending, still holds.
		sort(1, R.id.sort_dialog_descending);
		assertEquals("1,204", rowText(0, R.id.links_template_views));
		assertEquals("86", rowText(2, R.id.links_template_views));
		sort(1, R.id.sort_dialog_ascending);
		assertEquals("86", rowText(0, R.id.links_template_views));
		sort(2, R.id.sort_dialog_descending);
		assertEquals("$3.1200", rowText(0, R.id.links_template_earnings));
		assertEquals("$0.2100", rowText(2, R.id.links_template_earnings));
		sort(0, R.id.sort_dialog_descending);
		assertEquals("May 02, 2013", rowText(0, R.id.links_template_date));

		activity.onBackPressed();
		idle();
		open(R.id.rlt_links);
		assertEquals("May 02, 2013", rowText(0, R.id.links_template_date));
		assertEquals("Mar 04, 2013", rowText(2, R.id.links_template_date));
	}

	@Test
	public void copyPutsTheCheckedShortUrlsOnTheClipboard() {
		signIn();
		open(R.id.rlt_links);
		overflow(R.id.rlt_copy);
		assertEquals("No links selected", toast());

		// Copy joins the checked rows' short URLs in row order, each followed by a newline; row
		// 1's URL is left out.
		click(row(0).findViewById(R.id.links_template_checkbox));
		click(row(2).findViewById(R.id.links_template_checkbox));
		overflow(R.id.rlt_copy);

		assertEquals("2 links copied to the clipboard", toast());
		assertEquals("http://127.0.0.1:18765/rt\nhttp://127.0.0.1:18765/rv\n", clipboard());
	}

	@Test
	public void deleteRemovesTheCheckedLinksOnTheSite() throws Exception {
		signIn();
		open(R.id.rlt_links);
		overflow(R.id.rlt_delete);
		assertEquals("No links selected", toast());

		// Deleting rows 0 and 1 leaves only the third link, on the site and in the list, and the
		// page stays 105, the links page.
		click(row(0).findViewById(R.id.links_template_checkbox));
		click(row(1).findViewById(R.id.links_template_checkbox));
		overflow(R.id.rlt_delete);
		confirm(true);

		assertEquals("Successfully deleted the links", toast());
		assertEquals(105, App.getCurrentPage());
		assertEquals(1, site.state.getJSONArray("links").length());
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("http://blog.example.net/post/42", rowText(0, R.id.links_template_long_url));
	}

	@Test
	public void rowMenuDeletesCopiesAndShares() throws Exception {
		signIn();
		open(R.id.rlt_links);

		// A single-row copy puts the URL without a trailing newline; share starts a chooser
		// wrapping an ACTION_SEND with the URL as its text; delete drops the link on the site and
		// in the stored links preference, from 3 to 2.
		rowMenu(1, R.id.rlt_link_copy);
		assertEquals("The link has been copied to the clipboard", toast());
		assertEquals("http://127.0.0.1:18765/ru", clipboard());

		rowMenu(1, R.id.rlt_link_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://127.0.0.1:18765/ru", send.getStringExtra(Intent.EXTRA_TEXT));

		rowMenu(1, R.id.rlt_link_delete);
		confirm(true);
		assertEquals("Successfully deleted the link", toast());
		assertEquals(2, site.state.getJSONArray("links").length());
		assertEquals(2, new JSONArray(App.getPrefs().getString("links", "")).length());
		assertEquals(2, list().getAdapter().getCount());
	}

	@Test
	public void editStoresTheNewLongUrlOnTheSiteAndUnchangedTextAsksNothing() throws Exception {
		signIn();
		open(R.id.rlt_links);

		// Done with unchanged text opens no confirmation, so the edit dialog is still the latest
		// one.
		click(row(2).findViewById(R.id.links_template_edit));
		Dialog edit = ShadowDialog.getLatestDialog();
		click(edit.findViewById(R.id.edit_dialog_done));
		assertSame(edit, ShadowDialog.getLatestDialog());

		click(row(2).findViewById(R.id.links_template_edit));
		edit = ShadowDialog.getLatestDialog();
		((TextView) edit.findViewById(R.id.edit_dialog_edit)).setText("http://blog.example.net/post/43");
		click(edit.findViewById(R.id.edit_dialog_done));
		confirm(true);

		assertEquals("Successfully edited the link.", toast());
		// On the site a link is an array whose element 1 is the long URL.
		assertEquals("http://blog.example.net/post/43", site.state.getJSONArray("links").getJSONArray(2).getString(1));
		assertEquals("http://blog.example.net/post/43", rowText(2, R.id.links_template_long_url));
	}

	@Test
	public void linkTasksSignInFirstOnlyWithoutASession() {
		signIn();
		App.setSignedIn(false);
		App.getHttpClient().getCookieStore().clear();
		open(R.id.rlt_links);

		int before = site.requestCount();
		rowMenu(0, R.id.rlt_link_delete);
		confirm(true);
		assertEquals("Successfully deleted the link", toast());
		assertEquals(before + 2, site.requestCount());

		rowMenu(0, R.id.rlt_link_delete);
		confirm(true);
		assertEquals("Successfully deleted the link", toast());
		assertEquals(before + 3, site.requestCount());
	}
}
