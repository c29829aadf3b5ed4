/*
 * Exercises the shrink page's list of URLs waiting to be shortened: adding them by hand and by
 * paste, editing, deleting, clearing, and submitting them to the site server. The helpers type
 * into the URL field and press add, and they read the row views in the shrink container, where
 * index 0 is the newest row. The list is also kept as a JSON array in the "shrink" preference, and
 * tests read it back to see that the stored list follows the view.
 */
package obratra.adfoc.us;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shrink page: its list of URLs to shorten, and submitting them to the stand-in site. */
public class ShrinkTest extends AppTestBase {

	private void add(String url) {
		((TextView) activity.findViewById(R.id.shrink_url_edit)).setText(url);
		click(R.id.shrink_add);
	}

	private ViewGroup rows() {
		return (ViewGroup) activity.findViewById(R.id.shrink_container);
	}

	private String url(int row) {
		return ((TextView) rows().getChildAt(row).findViewById(R.id.shrink_template_url)).getText().toString();
	}

	@Test
	public void addedUrlsJoinTheListNewestFirstAndBadOrRepeatedOnesAreRefused() throws Exception {
		signIn();
		open(R.id.rlt_shrink);
		add("http://www.example.com/a");
		add("http://www.example.com/b");

		assertEquals(2, rows().getChildCount());
		assertEquals("http://www.example.com/b", url(0));
		assertEquals(2, new JSONArray(App.getPrefs().getString("shrink", "")).length());

		// A URL with no scheme is refused as badly formatted, and one already listed is refused as
		// a repeat; neither adds a row.
		add("www.example.com/c");
		assertEquals("Please enter a properly formatted URL", toast());
		add("http://www.example.com/a");
		assertEquals("URL is already in the list", toast());
		assertEquals(2, rows().getChildCount());
	}

	@Test
	public void rowsCanBeEditedAndDeleted() {
		signIn();
		open(R.id.rlt_shrink);
		add("http://www.example.com/a");
		add("http://www.example.com/b");

		// Row 1 is the older URL. Its edit dialog replaces the text in place and keeps the row's
		// position; deleting row 0 then moves the edited row up.
		click(rows().getChildAt(1).findViewById(R.id.shrink_template_url));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.edit_dialog_edit)).setText("http://www.example.com/changed");
		click(dialog.findViewById(R.id.edit_dialog_done));
		assertEquals("http://www.example.com/changed", url(1));

		click(rows().getChildAt(0).findViewById(R.id.shrink_template_delete));
		assertEquals(1, rows().getChildCount());
		assertEquals("http://www.example.com/changed", url(0));
	}

	@Test
	public void pasteAddsEachNewValidLineOnceAndClearEmptiesTheList() {
		signIn();
		open(R.id.rlt_shrink);
		add("http://www.example.com/a");
		((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(
				"http://news.example.org/1\r\nnot a url\nhttp://www.example.com/a\nhttp://news.example.org/1\nhttp://news.example.org/2");

		// The clipboard holds five lines, with a \r before the first break. One line is not a URL,
		// one is already listed and one repeats an earlier line of the paste, so 2 are added and
		// the list grows from 1 to 3.
		overflow(R.id.rlt_paste);
		assertEquals("2 valid URLs added", toast());
		assertEquals(3, rows().getChildCount());

		overflow(R.id.rlt_clear);
		confirm(true);
		assertEquals(0, rows().getChildCount());
		assertEquals("", App.getPrefs().getString("shrink", ""));
	}

	@Test
	public void submitThatCannotReachTheSiteKeepsTheList() throws Exception {
		signIn();
		open(R.id.rlt_shrink);
		add("http://www.example.com/a");
		// With the server stopped the submit can't connect, and both the row and its stored copy
		// must survive.
		site.stop();

		click(R.id.shrink_submit);
		confirm(true);

		assertEquals("An error occurred. Please check your connection and try again", toast());
		assertEquals(1, rows().getChildCount());
		assertEquals("http://www.example.com/a", url(0));
		assertEquals(1, new JSONArray(App.getPrefs().getString("shrink", "")).length());
	}

	@Test
	public void submitShortensValidUrlsOnTheSiteAndKeepsTheFailedOnes() throws Exception {
		signIn();
		open(R.id.rlt_shrink);
		click(R.id.shrink_submit);
		assertEquals("Add some links first", toast());

		// The site wants a host whose last label has two or more letters. bad.x is added to the
		// list but fails on the site, and the row then shows the site's invalid-URL text as its
		// last error.
		add("http://bad.x");
		click(R.id.shrink_submit);
		confirm(true);
		assertEquals("0 links submitted successfully (1 errors)", toast());
		assertEquals(104, App.getCurrentPage());
		TextView error = (TextView) rows().getChildAt(0).findViewById(R.id.shrink_template_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Last error: Invalid URL, please check it and try again", error.getText().toString());

		// Submitting both URLs shortens the new one and removes its row, which leaves the failed
		// one alone at index 0. The site's three links become four, and the synced list stores the
		// new one last.
		add("http://www.example.com/new");
		click(R.id.shrink_submit);
		confirm(true);
		assertTrue(ShadowToast.showedToast("1 links submitted successfully (1 errors)"));
		assertEquals(104, App.getCurrentPage());
		assertEquals(1, rows().getChildCount());
		assertEquals("http://bad.x", url(0));
		assertEquals(4, site.state.getJSONArray("links").length());
		// the sync that follows a success brings the new link
		JSONArray links = new JSONArray(App.getPrefs().getString("links", ""));
		assertEquals("http://www.example.com/new", links.getJSONArray(3).getString(2));
	}
}
