/*
 * Holds the whole app's shared state in static fields: the application context and main activity,
 * the signed-in credentials, one HTTP client, the preferences, one reusable worker per server
 * operation, and the page navigation state. onCreate stores the context, which getPrefs,
 * getBaseUrl, showToast and the other helpers read, so none of them may run before it. Screens are
 * page numbers; navigateTo turns a page pair into fragment transactions on the activity's panes
 * and pushes the prior pair so goBack can restore it. The rows array holds the current table data,
 * which the sort, filter, delete and edit helpers read and rewrite in place.
 */
package obratra.adfoc.us;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;

import obratra.adfoc.us.security.Session;

public class App extends Application {
	/**
	 * Zero-length array passed as the first argument when onCreate builds the Session.
	 */
	private static final byte[] emptyBytes = new byte[0];
	
	/**
	 * Set in onCreate; every static helper that reads resources, preferences or system services
	 * depends on it.
	 */
	static Context context;
	/**
	 * Set through setActivity and null until then; navigateTo, createDialog, showPopup and goBack
	 * all dereference it.
	 */
	static ActivityMain activity;
	/**
	 * The stored credentials are copied into each worker's fields just before that worker is
	 * started.
	 */
	private static String email;
	private static String password;
	/**
	 * Stays null until onCreate runs.
	 */
	private static Session session = null;

	/**
	 * Both are created lazily on first use and then cached, so every caller shares one editor;
	 * edits are persisted only when some caller commits or applies it.
	 */
	private static SharedPreferences prefs = null;
	private static SharedPreferences.Editor prefsEditor = null;
	
	/**
	 * Holds the popup most recently opened by showPopup; dismissPopup and setActivity clear it.
	 */
	private static PopupWindow popup = null;
	/**
	 * Kept so showToast can cancel the toast still on screen before showing the next one.
	 */
	private static Toast toast = null;
	
	/**
	 * Current table data, one JSONArray per row; navigateTo and goBack reset it to null whenever
	 * the page changes.
	 */
	public static JSONArray rows;
	/**
	 * Each worker is created once and reused, so setting its fields and calling start again
	 * overwrites the values of the previous call; signIn and sync both drive this one instance.
	 */
	private static SignInController syncLoader = new SignInController();
	private static EditLinkRunner editLinkLoader = new EditLinkRunner();
	private static PaymentRequestRunner paymentRequestLoader = new PaymentRequestRunner();
	private static UpdateAccountController accountLoader = new UpdateAccountController();
	private static LoginController withdrawalLoader = new LoginController();
	private static PasswordChangeController passwordLoader = new PasswordChangeController();
	private static DeleteLinkRunner deleteLinkLoader = new DeleteLinkRunner();
	private static DeleteLinksRunner deleteLinksLoader = new DeleteLinksRunner();
	private static ShrinkController shrinkLoader = new ShrinkController();

	static boolean signedIn;
	private static boolean signInCancelled = false;
	private static boolean validUser = false;
	
	private static boolean redFlagged = false;
	
	/**
	 * Built once when the class loads and shared by all workers through getHttpClient.
	 */
	private final static DefaultHttpClient httpClient = createHttpClient();
	
	/**
	 * Chooses between the pane-based layout and the single-pane layout in navigateTo.
	 */
	private static boolean twoPane = false;
	private static boolean refreshPending = false;
	
	/**
	 * Page numbers as used by createFragment: 0 none, 1 main menu, 2 help menu, 100 sign-in, 300
	 * busy, 101 to 109 account pages, 201 to 205 help pages. In two-pane mode currentPage fills
	 * the left pane and pendingPage the right.
	 */
	private static int currentPage = 0;
	private static int pendingPage = 0;
	private static int previousPage = 0;
	
	/**
	 * Holds BackEntry values of (currentPage, pendingPage) pushed by navigateTo and popped by
	 * goBack.
	 */
	private static final Stack backStack = new Stack();
	
	// The site's address is a setting; every path below is appended to it.
	static String getBaseUrl() {
		return context.getString(R.string.base_url);
	}
	
	// The page-stamp server's address is a setting too; the sync appends its path and query.
	static String getCacheUrl() {
		return context.getString(R.string.cache_url);
	}
	
	/**
	 * Relative paths that callers join to the base URL exactly as given; the leading and trailing
	 * slashes differ from path to path and are part of each value.
	 */
	static String getLoginPath() { return "login"; }
	static String getUserCenterPath() { return "user/"; }
	static String getRatesPath() { return "payout-rates"; }
	static String getFaqPath() { return "faq"; }
	static String getTermsPath() { return "terms"; }
	static String getPrivacyPath() { return "privacy"; }
	static String getLinksPath() { return "links"; }
	static String getReferralsPath() { return "referrals"; }
	static String getBalancePath() { return "balance"; }
	static String getPaymentsPath() { return "/payments"; }
	static String getAccountSettingsPath() { return "account-settings"; }
	static String getUrlSuffix() { return "/"; }
	static String getApiPath() { return "api-tools"; }
	static String getDeleteLinksPath() { return "links/delete"; }
	static String getEditLinkPath() { return "links/edit"; }
	static String getShrinkPath() { return "shrink"; }
	static String getAccountPath() { return "account/"; }
	static String getPaymentRequestPath() { return "request-payment"; }
	static String getForgotPasswordPath() { return "forgot-password"; }
	static String getRegisterPath() { return "register"; }
	
	static void setSignInCancelled(boolean value) {
		signInCancelled = value;
	}
	
	static DefaultHttpClient getHttpClient() {
		return httpClient;
	}
	
	/**
	 * Opens the private preferences file named by getPrefsName on first call; context must already
	 * be set.
	 */
	static SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
		}
		
		return prefs;
	}
	
	static SharedPreferences.Editor getPrefsEditor() {
		if (prefsEditor == null) {
			prefsEditor = getPrefs().edit();
		}
		
		return prefsEditor;
	}
	
	static boolean isPopupShowing() {
		return popup != null && popup.isShowing();
	}
	
	static void dismissPopup() {
		if (isPopupShowing()) {
			popup.dismiss();
			popup = null;
		}
	}
	
	/**
	 * Picks the default right-pane page for a menu: page 1 gives 101, page 2 gives 201, and any
	 * other page gives 0, meaning an empty right pane.
	 */
	static void updatePendingPage() {
		pendingPage = 0;

		switch (currentPage) {
		case 1:
			pendingPage = 101;
			break;
		case 2:
			pendingPage = 201;
			break;
		}
	}
	
	public static boolean isRedFlagged() {
		return redFlagged;
	}
	
	// Each of these returns a decoded constant, or "" when its length check fails
	public static String getPrefsName() {
		// The decoded value is returned only when its length, written as a decimal string, equals
		// the second decoded value.
		String s = decodeString("");
		return !decodeString("").equals(String.valueOf(s.length())) ? "" : s;
	}
	
	public static String lookupAa() {
		String s = decodeString("");
		// Same check as getPrefsName but done as integers; Integer.valueOf throws
		// NumberFormatException when the second decoded value is not a number, and nothing here
		// catches it.
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupH() {
		String s = decodeString("");
		return !decodeString("").equals(String.valueOf(s.length())) ? "" : s;
	}
	
	public static String lookupI() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupJ() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupK() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupL() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupM() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupN() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupO() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupP() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupQ() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupR() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupS() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupT() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupU() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupV() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupW() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupX() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupY() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	public static String lookupZ() {
		String s = decodeString("");
		return s.length() != Integer.valueOf(decodeString("")).intValue() ? "" : s;
	}
	
	// Input decodes to "<length>|<encoded text>"; returns "" when malformed or the length does not match
	public static String decodeString(String str) {
		// Only the inner decode is inside the try, so any failure from this first decode reaches
		// the caller.
		String decoded = new String(Base64.decode(str));
		int separator = decoded.indexOf("|");
		String result;
		
		if (separator == -1) {
			result = "";
		} else {
			try {
				// Text before the bar is the expected length; a non-numeric prefix lands in the
				// catch and yields "".
				int length = Integer.valueOf(decoded.substring(0, separator));
				// The pre-increment moves past the bar so only the part after it is decoded; for
				// an outer value of "3|" plus an encoding of "abc", the result is "abc", while a
				// prefix of 4 would give "".
				result = new String(Base64.decode(decoded.substring(++separator)));
				
				if (result.length() != length) {
					result = "";
				}
			} catch (Exception e) {
				result = "";
			}
		}
		
		return result;
	}
	
	/**
	 * requestFeature must come before setContentView, which Android requires; fill makes the
	 * dialog span the screen width, otherwise it wraps its content. Needs activity to be set.
	 */
	static Dialog createDialog(int layout, boolean fill) {
		Dialog dialog = new Dialog(activity);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layout);
		
		if (fill) {
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		} else {
			dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		
		// A transparent window background lets the layout's own background be the only one
		// visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		return dialog;
	}
	
	public static Context getContext() {
		return context;
	}
	
	/**
	 * Requires activity to be set, since getInflater returns null otherwise. The popup opens just
	 * under ref's left edge in screen coordinates: a ref at (40, 200) that is 50 high puts the
	 * popup at (40, 250).
	 */
	static View showPopup(int layout, View ref) {
		View view = getInflater().inflate(layout, null);

		popup = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOutsideTouchable(true);

		int[] loc = new int[2];
		ref.getLocationOnScreen(loc);
		popup.showAtLocation(ref, Gravity.NO_GRAVITY, loc[0], loc[1] + ref.getHeight());
		
		return view;
	}
	
	/**
	 * Lines are joined with no separator, so "abc" and "def" on two lines come back as "abcdef";
	 * on an IOException any text read so far is discarded and "" is returned. The stream is not
	 * closed here.
	 */
	static String readStream(InputStream in) {
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		StringBuilder b = new StringBuilder();
		String line;
		
		try {
			while ((line = r.readLine()) != null) {
				b.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		
		return b.toString();
	}
	
	static void setCurrentPage(int num) {
		currentPage = num;
	}
	
	static void sortRowsByDate(final int ord, final int idx) {
		// When rows is empty, last is -1 and the range loop runs zero times.
		if (rows != null) sortRowsByDateInRange(ord, idx, 0, rows.length() - 1);
	}

	static void sortRowsByInt(final int ord, final int idx, final int max) {
		// The third argument, max, is passed on as the value column index.
		if (rows != null) sortRowsByIntInRange(ord, idx, max, 0, rows.length() - 1);
	}

	/**
	 * Sorts rows from first through last inclusive by the date in column idx and writes them back
	 * starting at first; PairComparator with ord sets the order. The date pattern is an English
	 * month abbreviation, the day, a comma with no space, then the year.
	 */
	static void sortRowsByDateInRange(final int ord, final int idx, int first, int last) {
		if (rows != null) {
			ArrayList arr = new ArrayList(rows.length());
			SimpleDateFormat format = new SimpleDateFormat("MMM dd,yyyy", Locale.ENGLISH);

			for (int i = first; i < last + 1; i++)
				try {
					JSONArray row = rows.getJSONArray(i);
					Date date = format.parse(row.getString(idx));
					arr.add(new Pair(row, date));
				} catch (Exception e) {
					e.printStackTrace();
					// A row that cannot be read or parsed stops collection, so only the rows
					// before it are sorted and written back; that row and the ones after it keep
					// their positions.
					break;
				}
				
			Collections.sort(arr, new PairComparator(ord));

			for (int i = 0; i < arr.size(); i++) {
				try {
					// Indices past the end of rows cannot occur here, because every element of arr
					// came from an index in first..last.
					rows.put(i + first, ((Pair)arr.get(i)).key);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Like sortRowsByDateInRange, but each row carries an integer from valueIndex as well as its
	 * date, and RecordComparator with ord decides the order.
	 */
	static void sortRowsByIntInRange(final int ord, final int dateIndex, final int valueIndex, int first, int last) {
		if (rows != null) {
			ArrayList arr = new ArrayList(rows.length());
			SimpleDateFormat format = new SimpleDateFormat("MMM dd,yyyy", Locale.ENGLISH);

			for (int i = first; i < last + 1; i++)
				try {
					JSONArray row = rows.getJSONArray(i);
					Date date = format.parse(row.getString(dateIndex));
					// Thousands separators are removed before parsing, so "1,234" becomes 1234; a
					// decimal point makes Integer.valueOf throw and ends collection at that row.
					Integer value = Integer.valueOf(row.getString(valueIndex).replace(",", ""));
					arr.add(new SortableRecord(row, value, date));
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
				
			Collections.sort(arr, new RecordComparator(ord));

			for (int i = 0; i < arr.size(); i++) {
				try {
					rows.put(i + first, ((SortableRecord)arr.get(i)).payload);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	static void sortRowsByFloat(final int ord, final int idx, final int max) {
		if (rows != null) sortRowsByFloatInRange(ord, idx, max, 0, rows.length() - 1);
	}

	static void sortRowsByFloatInRange(final int ord, final int dateIndex, final int valueIndex, int first, int last) {
		if (rows != null) {
			ArrayList arr = new ArrayList(rows.length());
			// This pattern uses a single d for the day, unlike the dd in the date and integer
			// sorts.
			SimpleDateFormat format = new SimpleDateFormat("MMM d,yyyy", Locale.ENGLISH);

			for (int i = first; i < last + 1; i++)
				try {
					JSONArray row = rows.getJSONArray(i);
					Date date = format.parse(row.getString(dateIndex));
					// Both commas and dollar signs are removed, so "$1,234.50" parses as 1234.5.
					Float value = Float.valueOf(row.getString(valueIndex).replace(",", "").replace("$", ""));
					arr.add(new SortableRecord(row, value, date));
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			
			Collections.sort(arr, new RecordComparator(ord));

			for (int i = 0; i < arr.size(); i++) {
				try {
					rows.put(i + first, ((SortableRecord)arr.get(i)).payload);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same flow as the other range sorts, with the raw column text as the value handed to
	 * RecordComparator.
	 */
	static void sortRowsByTextInRange(final int ord, final int dateIndex, final int valueIndex, int first, int last) {
		if (rows != null) {
			ArrayList arr = new ArrayList(rows.length());
			SimpleDateFormat format = new SimpleDateFormat("MMM d,yyyy", Locale.ENGLISH);

			for (int i = first; i < last + 1; i++)
				try {
					JSONArray row = rows.getJSONArray(i);
					Date date = format.parse(row.getString(dateIndex));
					String value = row.getString(valueIndex);
					arr.add(new SortableRecord(row, value, date));
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			
			Collections.sort(arr, new RecordComparator(ord));

			for (int i = 0; i < arr.size(); i++) {
				try {
					rows.put(i + first, ((SortableRecord)arr.get(i)).payload);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Clears rows, optionally saves the old (currentPage, pendingPage) pair, then rebuilds the
	 * panes in one fragment transaction. Pages 100 and 300 hide the action bar, and in two-pane
	 * mode they fill only the middle pane. Every other page shows the left and right panes.
	 */
	static void navigateTo(int primaryPage, int pending, boolean addToBackStack) {
		rows = null;

		if (addToBackStack) {
			backStack.push(new BackEntry(currentPage, pendingPage));
		}

		previousPage = currentPage;
		currentPage = primaryPage;
		pendingPage = pending;
		
		if (activity != null) {
			View actionbar = activity.findViewById(R.id.actionbar);
			
			switch (currentPage) {
			// The visibility checks keep the fade-in from replaying when the bar is already shown.
			case 100: case 300:
				if (actionbar.getVisibility() != View.INVISIBLE) {
					actionbar.setVisibility(View.INVISIBLE);
				}
				
				break;
			default:
				if (actionbar.getVisibility() != View.VISIBLE) {
					actionbar.startAnimation(AnimationUtils.loadAnimation(App.getActivity(), android.R.anim.fade_in));
					actionbar.setVisibility(View.VISIBLE);
				}
				
				break;
			}
			
			android.support.v4.app.FragmentTransaction tr = activity.getSupportFragmentManager().beginTransaction();
			
			if (twoPane) {
				switch (currentPage) {
				case 100: case 300: // one full pane
					activity.findViewById(R.id.right_pane).setVisibility(View.GONE);
					activity.findViewById(R.id.left_pane).setVisibility(View.GONE);
					activity.findViewById(R.id.middle_pane_container).setVisibility(View.VISIBLE);

					// Empty Fragment instances replace whatever the side panes held, so fragments
					// from the previous page do not stay attached.
					tr.replace(R.id.left_pane, new Fragment());
					tr.replace(R.id.middle_pane, createFragment(currentPage));
					tr.replace(R.id.right_pane, new Fragment());
				break;
				default: // two panes
					activity.findViewById(R.id.right_pane).setVisibility(View.VISIBLE);
					activity.findViewById(R.id.left_pane).setVisibility(View.VISIBLE);
					activity.findViewById(R.id.middle_pane_container).setVisibility(View.GONE);
					
					if (currentPage != 0) {
						tr.replace(R.id.left_pane, createFragment(currentPage));
					} else {
						tr.replace(R.id.left_pane, new Fragment());
					}
					
					tr.replace(R.id.middle_pane, new Fragment());
					
					// twoPane is always true on this path; a default right page is filled in only
					// when the caller passed 0. For example, navigateTo(1, 0, ...) shows page 101
					// on the right.
					if (pendingPage == 0 && twoPane && currentPage != 0) {
						updatePendingPage();
					}
					
					if (pendingPage != 0) {
						tr.replace(R.id.right_pane, createFragment(pendingPage));
					} else {
						tr.replace(R.id.right_pane, new Fragment());
					}
				break;
				}
			} else {
				// In single-pane mode the detail page replaces the menu: navigateTo(1, 105, true)
				// leaves currentPage 105 and pendingPage 0, and only the links fragment is shown.
				if (pendingPage != 0) {
					currentPage = pendingPage;
					pendingPage = 0;
				}
				
				tr.replace(R.id.left_pane, createFragment(currentPage));
			}
			
			tr.commit();
			
			// The back button's visibility follows the stack, fading in when the first entry is
			// pushed and fading out once the stack is empty.
			View backButton = activity.findViewById(R.id.back);
			
			if (backStack.size() > 0) {
				if (backButton.getVisibility() != View.VISIBLE) {
					backButton.startAnimation(AnimationUtils.loadAnimation(App.getActivity(), android.R.anim.fade_in));
					backButton.setVisibility(View.VISIBLE);
				}
			} else {
				if (backButton.getVisibility() != View.GONE) {
					backButton.startAnimation(AnimationUtils.loadAnimation(App.getActivity(), android.R.anim.fade_out));
					backButton.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * The start, end and flags are read before removeSpan, because a removed span reports -1 for
	 * its start and end.
	 */
	private static void replaceLinkSpan(SpannableStringBuilder contents, URLSpan span) {
        int start = contents.getSpanStart(span);
        int end = contents.getSpanEnd(span);
        int flags = contents.getSpanFlags(span);
        
        contents.setSpan(new LinkSpan(span), start, end, flags);
        contents.removeSpan(span);
	}
	
	static void hideKeyboard(View v) {
		InputMethodManager imm = ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE));
		imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Each URLSpan produced by Html.fromHtml is swapped for a LinkSpan over the same range;
	 * LinkMovementMethod is what makes the spans respond to taps.
	 */
	public static void setHtmlText(TextView view, String text) {
		CharSequence sequence = Html.fromHtml(text);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		
        for(URLSpan span : urls) {
        	replaceLinkSpan(strBuilder, span);
        }
		
		view.setText(strBuilder);
		view.setLinksClickable(true);
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * The link id is column 1 of the row at index in rows. Any failure, including rows being null,
	 * returns without starting the worker and without a message, unlike editLink.
	 */
	static void deleteLink(Integer index) {
		deleteLinkLoader.email = email;
		deleteLinkLoader.password = password;
		
		try {
			JSONArray row = rows.getJSONArray(index);
			deleteLinkLoader.linkId = row.getString(1);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		deleteLinkLoader.start();
	}
	
	static void editLink(Integer index, String url) {
		editLinkLoader.email = email;
		editLinkLoader.password = password;
		
		try {
			JSONArray row = rows.getJSONArray(index);
			editLinkLoader.linkId = row.getString(1);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("Error accessing data, try again later");
			return;
		}
		
		editLinkLoader.url = url;
		editLinkLoader.start();
	}
	
	public static void setEmail(String value) {
		email = value;
	}
	
	/**
	 * With non-empty text, rows becomes the rows of json whose valueIndex column, lowercased in
	 * the English locale, contains text; text itself is not lowercased, so it should already be
	 * lower case. Empty text keeps every row.
	 */
	public static void filterJsonRows(String json, int valueIndex, String text, TextView counter, String plural) {
		JSONArray source = null;

		try {
			if (text.length() != 0) {
				rows = new JSONArray();
				source = new JSONArray(json);

				for (int i = 0; i < source.length(); i++) {
					JSONArray row = source.getJSONArray(i);

					if (row.getString(valueIndex).toLowerCase(Locale.ENGLISH).contains(text)) {
						rows.put(row);
					}
				}
			} else {
				rows = new JSONArray(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (rows == null) rows = new JSONArray();
		}
		
		if (counter != null) {
			if (source != null) {
				// With 10 source rows, 3 matches and plural " Links", the counter reads "3 Links
				// (7 Filtered)"; when no filter ran, or the source failed to parse, only the count
				// and plural are shown.
				counter.setText(String.valueOf(rows.length()) + plural + " (" + String.valueOf(source.length() - rows.length()) + " Filtered)");
			} else {
				counter.setText(String.valueOf(rows.length()) + plural);
			}
		}
	}
	
	static void signIn(String email, String password) {
		// A call made while the worker is running is ignored, including its credentials.
		if (!syncLoader.isRunning()) {
			syncLoader.email = email;
			syncLoader.password = password;

			syncLoader.start();
		}
	}
	
	static void setActivity(ActivityMain main) {
		// The old popup reference is dropped because it was shown against the previous activity's
		// views.
		activity = main;
		popup = null;
	}
	
	static void setValidUser(boolean valid) {
		validUser = valid;
	}
	
	public static Session getSession() {
		return session;
	}
	
	/**
	 * Registers plain sockets on port 80 and the default SSL factory on port 443. The thread-safe
	 * connection manager lets the one shared client serve several workers at the same time.
	 */
	private static DefaultHttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		registry.register(new Scheme("https", socketFactory, 443));
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
		DefaultHttpClient client = new DefaultHttpClient(manager, params);
		client.getCookieStore().getCookies();
		
		return client;
	}
	
	public static ActivityMain getActivity() {
		return activity;
	}
	
	public static String getEmail() {
		return email;
	}

	public static void setPassword(String value) {
		password = value;
	}

	public static String getPassword() {
		return password;
	}

	public static void setRedFlagged(boolean state) {
		redFlagged = state;
	}
	
	public static LayoutInflater getInflater() {
		// Returns null until an activity is set.
		return (activity != null) ? activity.getLayoutInflater() : null;
	}
	
	/**
	 * length is the duration in milliseconds.
	 */
	static void vibrate(int length) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(length);
	}

	static void showToast(String text) {
		if (toast != null) toast.cancel();
		toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.show();
	}
	
	static void setTwoPane(boolean is) {
		twoPane = is;
	}
	
	/**
	 * Maps a page number to a new fragment; the HTML viewer pages also get a content key and a
	 * title. Any number not listed, including 0, returns null.
	 */
	static Fragment createFragment(int primaryFragment) {
		Fragment fragment = null;
		Bundle args = new Bundle();
		
		switch (primaryFragment) {
		case 205:
			fragment = new AboutFragment();
			break;
		case 202:
			fragment = new HtmlViewerFragment();
			args.putString("content", "faq");
			args.putString("title", "FAQ");
			fragment.setArguments(args);
			break;
		case 2:
			fragment = new HelpMenuFragment();
			break;
		case 103:
			fragment = new HistoryFragment();
			break;
		case 105:
			fragment = new LinksFragment();
			break;
		case 1:
			fragment = new MainMenuFragment();
			break;
		case 101:
			fragment = new NewsFragment();
			break;
		case 102:
			fragment = new OverviewFragment();
			break;
		case 107:
			fragment = new PaymentsFragment();
			break;
		case 201:
			fragment = new HtmlViewerFragment();
			args.putString("content", "rates");
			args.putString("title", "Payout Rates");
			fragment.setArguments(args);
			break;
		case 203:
			fragment = new HtmlViewerFragment();
			args.putString("content", "privacy");
			args.putString("title", "Privacy Policy");
			fragment.setArguments(args);
			break;
		case 106:
			fragment = new ReferralsFragment();
			break;
		case 104:
			fragment = new ShrinkFragment();
			break;
		case 108:
			fragment = new AccountFragment();
			break;
		case 100:
			fragment = new SignInFragment();
			break;
		case 204:
			fragment = new HtmlViewerFragment();
			args.putString("content", "terms");
			args.putString("title", "Terms & Conditions");
			fragment.setArguments(args);
			break;
		case 300:
			fragment = new BusyFragment();
			break;
		case 109:
			fragment = new SocialFragment();
			break;
		}
		
		return fragment;
	}
	
	/**
	 * Reverse of pageToMenuId, so a page added to one must be added to the other; an unknown id
	 * returns 0.
	 */
	static int menuIdToPage(int id) {
		int page = 0;
		
		switch (id) {
		case R.id.rlt_payout_rates:
			page = 201;
			break;
		case R.id.rlt_faq:
			page = 202;
			break;
		case R.id.rlt_privacy_policy:
			page = 203;
			break;
		case R.id.rlt_terms_and_conditions:
			page = 204;
			break;
		case R.id.rlt_about:
			page = 205;
			break;
		case R.id.rlt_news:
			page = 101;
			break;
		case R.id.rlt_overview:
			page = 102;
			break;
		case R.id.rlt_history:
			page = 103;
			break;
		case R.id.rlt_shrink:
			page = 104;
			break;
		case R.id.rlt_links:
			page = 105;
			break;
		case R.id.rlt_referrals:
			page = 106;
			break;
		case R.id.rlt_payments:
			page = 107;
			break;
		case R.id.rlt_account:
			page = 108;
			break;
		case R.id.rlt_social:
			page = 109;
			break;
		case R.id.rlt_help:
			page = 2;
			break;
		}
	
		return page;
	}

	static int pageToMenuId(int page) {
		int id = 0;
		
		switch (page) {
		case 201:
			id = R.id.rlt_payout_rates;
			break;
		case 202:
			id = R.id.rlt_faq;
			break;
		case 203:
			id = R.id.rlt_privacy_policy;
			break;
		case 204:
			id = R.id.rlt_terms_and_conditions;
			break;
		case 205:
			id = R.id.rlt_about;
			break;
		case 101:
			id = R.id.rlt_news;
			break;
		case 102:
			id = R.id.rlt_overview;
			break;
		case 103:
			id = R.id.rlt_history;
			break;
		case 104:
			id = R.id.rlt_shrink;
			break;
		case 105:
			id = R.id.rlt_links;
			break;
		case 106:
			id = R.id.rlt_referrals;
			break;
		case 107:
			id = R.id.rlt_payments;
			break;
		case 108:
			id = R.id.rlt_account;
			break;
		case 109:
			id = R.id.rlt_social;
			break;
		case 2:
			id = R.id.rlt_help;
			break;
		}
		
		return id;
	}

	public static boolean isValidHttpUrl(String url) {
		if (url.indexOf("http://") == 0) {
			int idx = url.lastIndexOf(".");
			
			if (idx != -1 && url.substring(idx + 1).length() >= 1 &&
				url.substring(7, idx).length() >= 1) {
				return true;
			}
		}
		
		return false;
	}

	static boolean isValidUser() {
		return validUser;
	}
	
	static boolean isSignedIn() {
		return signedIn;
	}
	
	static boolean isTwoPane() {
		return twoPane;
	}
	
	static boolean isRefreshPending() {
		return refreshPending;
	}
	
	static int getCurrentPage() {
		return currentPage;
	}
	
	static int getPendingPage() {
		return pendingPage;
	}
	
	static int getPreviousPage() {
		return previousPage;
	}
	
	static int getDisplayPage() {
		// In two-pane mode the detail page shown is the right pane's page.
		return twoPane ? pendingPage : currentPage;
	}
	
	/**
	 * An empty stack finishes the activity. Otherwise, in two-pane mode the side panes are made
	 * visible unless the saved page is 100 or 104, and the saved pair is restored without being
	 * pushed again.
	 */
	static void goBack() {
		if (backStack.empty()) {
			activity.finish();
		} else {
			rows = null;
			
			if (twoPane && ((BackEntry)backStack.peek()).getPage() != 100 && ((BackEntry)backStack.peek()).getPage() != 104) {
				activity.findViewById(R.id.right_pane).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.left_pane).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.middle_pane_container).setVisibility(View.GONE);
			}
			
			BackEntry be = (BackEntry)backStack.pop();
			navigateTo(be.getPage(), be.getPendingPage(), false);
		}
	}
	
	static void setSignedIn(boolean value) {
		signedIn = value;
	}
	
	static void setRefreshPending(boolean value) {
		refreshPending = value;
	}
	
	static void setPendingPage(int page) {
		pendingPage = page;
	}
	
	static Stack getBackStack() {
		return backStack;
	}
	
	static boolean hasPendingLoads() {
		// True when any of the nine workers is running.
		boolean news = syncLoader.isRunning() || paymentRequestLoader.isRunning();
		boolean account = accountLoader.isRunning() || withdrawalLoader.isRunning() || passwordLoader.isRunning();
		
		return news || account || editLinkLoader.isRunning() || deleteLinkLoader.isRunning() ||
			   deleteLinksLoader.isRunning() || shrinkLoader.isRunning();
	}
	
	static SignInController getSyncLoader() {
		return syncLoader;
	}
	
	/**
	 * Same as signIn, but uses the stored email and password.
	 */
	static void sync() {
		if (!syncLoader.isRunning()) {
			syncLoader.email = email;
			syncLoader.password = password;
			
			syncLoader.start();
		}
	}
	
	static DeleteLinksRunner getDeleteLinksLoader() {
		return deleteLinksLoader;
	}
	
	static EditLinkRunner getEditLinkLoader() {
		return editLinkLoader;
	}
	
	static PaymentRequestRunner getPaymentRequestLoader() {
		return paymentRequestLoader;
	}
	
	/**
	 * The balance is the first column of the first row in the stored "payments" JSON, with commas
	 * removed: "1,234.56" becomes 1234.56. A missing or malformed entry shows a toast and the
	 * worker is not started.
	 */
	static void requestPayment() {
		paymentRequestLoader.email = email;
		paymentRequestLoader.password = password;

		JSONArray source = null;

		try {
			source = new JSONArray(getPrefs().getString("payments", ""));
			JSONArray row = source.getJSONArray(0);
			paymentRequestLoader.balance = Double.valueOf(row.getString(0).replace(",", ""));
		} catch (JSONException | NumberFormatException e) {
			showToast("Error accessing data, try again later");
			e.printStackTrace();
			return;
		}

		paymentRequestLoader.start();
	}
	
	static UpdateAccountController getAccountLoader() {
		return accountLoader;
	}
	
	static LoginController getWithdrawalLoader() {
		return withdrawalLoader;
	}
	
	static PasswordChangeController getPasswordLoader() {
		return passwordLoader;
	}
	
	static ShrinkController getShrinkLoader() {
		return shrinkLoader;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		context = getApplicationContext();
		// Session receives emptyBytes, the package name, and the secure setting read under the key
		// formed by Settings.Secure.ANDROID_ID followed by lookupH(). context is set first because
		// lookupH and the other static helpers may need it.
		session = new Session(emptyBytes, this.getPackageName(), android.provider.Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID + App.lookupH()));
	}
	
}
