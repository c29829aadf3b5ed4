// Stand-in for the link-shortening site the app signs in to and scrapes, which can't be had here.
// A small server on the JDK's com.sun.net.httpserver that keeps one account's state, loaded from
// stubs/site-data.json, and builds every page and JSON reply the app reads from that state.
// Requests that change something change the state in memory; the data file is never written.
// It also answers the sync's page-stamp requests (adfocus-cache.php), which need no session.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteServer {
	public static final String DATA_FILE = "stubs/site-data.json";

	/** The account; tests may change it directly to stand for changes made on the site. */
	public final JSONObject state;
	private final HttpServer server;
	/** Session cookie value to that session's csrf token. */
	private final Map<String, String> sessions = new HashMap<>();
	/** "METHOD path?query" of every request, in the order they came. */
	private final List<String> requests = new ArrayList<>();

	public SiteServer(int port) throws IOException, JSONException {
		state = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public SiteServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** How many requests have been answered, for telling whether the app asked at all. */
	public synchronized int requestCount() {
		return requests.size();
	}

	/** The requests answered since the first `from` of them. */
	public synchronized List<String> requestsSince(int from) {
		return new ArrayList<>(requests.subList(from, requests.size()));
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
		String reply;
		String type = "text/html";
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> form = parseForm(ex);
			String session = cookie(ex);
			if (path.equals("/adfocus-cache.php")) {
				pageStamp(ex, form.getOrDefault("page", ""));
				return;
			} else if (path.equals("/login") && ex.getRequestMethod().equals("POST")) {
				reply = signIn(ex, form);
			} else if (session == null) {
				reply = signInPage("");
			} else if (path.startsWith("/user/account-settings") || path.startsWith("/account-settings")) {
				reply = accountSettings(session, form);
			} else if (path.startsWith("/user")) {
				reply = userCenter();
			} else if (path.equals("/payout-rates")) {
				reply = ratesPage();
			} else if (path.equals("/faq")) {
				reply = faqPage();
			} else if (path.equals("/terms")) {
				reply = termsPage();
			} else if (path.equals("/privacy")) {
				reply = privacyPage();
			} else if (path.equals("/links")) {
				type = "application/json";
				reply = table(linkRows());
			} else if (path.equals("/links/delete")) {
				if (!deleteLinks(form)) {
					send(ex, 404, "text/html", page("Not Found", "No such link"));
					return;
				}
				reply = page("Links", "<div class=\"success-message\">Deleted</div>");
			} else if (path.equals("/links/edit")) {
				reply = editLink(form);
			} else if (path.equals("/shrink")) {
				reply = shrink(form.getOrDefault("url", ""));
			} else if (path.equals("/referrals")) {
				type = "application/json";
				reply = table(state.getJSONArray("referrals"));
			} else if (path.equals("/balance/payments")) {
				type = "application/json";
				reply = table(state.getJSONArray("payments"));
			} else if (path.equals("/account/request-payment")) {
				reply = requestPayment();
			} else if (path.equals("/balance") || path.equals("/account/")) {
				reply = balancePage();
			} else if (path.equals("/api-tools")) {
				reply = page("API Tools", "<p>Shorten links from your own site with the API:</p><code>http://127.0.0.1:"
						+ server.getAddress().getPort() + "/api/?key=" + state.getString("apiKey") + "&url=http://www.example.com/</code>");
			} else {
				send(ex, 404, "text/html", page("Not Found", "No such page"));
				return;
			}
		} catch (JSONException | ParseException e) {
			send(ex, 500, "text/html", page("Server Error", esc(e.getMessage())));
			return;
		}
		send(ex, 200, type, reply);
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseForm(HttpExchange ex) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(buf);
		}
		String query = ex.getRequestURI().getRawQuery();
		String text = buf.toString(StandardCharsets.UTF_8) + (query == null ? "" : "&" + query);
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private String cookie(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("SESSION") && sessions.containsKey(kv[1])) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String page(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	private static String today(String pattern) {
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
	}

	private static String table(JSONArray rows) throws JSONException {
		// The reply always carries sEcho 1 and every row, whatever the request asked for. It
		// ignores any sEcho, paging, sorting or search values the request sends, and it has no
		// iTotalDisplayRecords. The legacy DataTables server-side protocol, whose field names this
		// reply uses, instead echoes the request's sEcho and returns only the requested page along
		// with iTotalDisplayRecords.
		return new JSONObject().put("sEcho", 1).put("iTotalRecords", rows.length()).put("aaData", rows).toString();
	}

	// ---- page stamps: when each information page last changed

	private static final Map<String, String> STAMPS = Map.of("rates", "ratesModified", "faq", "faqModified",
			"terms", "termsModified", "priv", "privacyModified");

	/** 304 when the page's stamp is not newer than If-Modified-Since, else 200; both with Last-Modified. */
	private void pageStamp(HttpExchange ex, String name) throws IOException, JSONException, ParseException {
		if (!STAMPS.containsKey(name)) {
			send(ex, 404, "text/html", page("Not Found", "No such page"));
			return;
		}
		SimpleDateFormat day = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date modified = day.parse(state.getString(STAMPS.get(name)));
		boolean unchanged = false;
		try {
			String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
			unchanged = since != null && !modified.after(http.parse(since));
		} catch (ParseException e) {
			// an unreadable If-Modified-Since counts as none
		}
		ex.getResponseHeaders().set("Last-Modified", http.format(modified));
		ex.sendResponseHeaders(unchanged ? 304 : 200, -1);
		ex.close();
	}

	// ---- signing in and the user center

	private String signInPage(String error) {
		return page("Sign In", error + "<form method=\"post\" action=\"/login\"><input name=\"email\"/><input name=\"password\" type=\"password\"/></form>");
	}

	private String signIn(HttpExchange ex, Map<String, String> form) throws JSONException {
		if (!state.getString("email").equalsIgnoreCase(form.getOrDefault("email", ""))
				|| !state.getString("password").equals(form.getOrDefault("password", ""))) {
			return signInPage("<div class='error-message'><img src='/img/error.png' border='0'>The e-mail or password you entered is incorrect</div>");
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, UUID.randomUUID().toString().replace("-", ""));
		ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + token + "; Path=/");
		return userCenter();
	}

	private String userCenter() throws JSONException {
		JSONArray daily = state.getJSONArray("daily");
		JSONArray last = daily.getJSONArray(daily.length() - 1);
		String month = last.getString(0).substring(0, 7);
		double monthEarnings = 0, lifetimeEarnings = 0;
		long monthVisitors = 0, lifetimeVisitors = 0;
		StringBuilder chart = new StringBuilder();
		for (int i = 0; i < daily.length(); i++) {
			JSONArray day = daily.getJSONArray(i);
			double earned = Double.parseDouble(day.getString(1));
			lifetimeEarnings += earned;
			lifetimeVisitors += day.getLong(2);
			if (day.getString(0).startsWith(month)) {
				monthEarnings += earned;
				monthVisitors += day.getLong(2);
			}
			chart.append(i > 0 ? ", " : "").append("{date: \"").append(day.getString(0))
					.append("\", earnings: \"").append(day.getString(1)).append("\"}");
		}
		StringBuilder news = new StringBuilder("<table class=\"news\">");
		JSONArray items = state.getJSONArray("news");
		for (int i = 0; i < items.length(); i++) {
			JSONArray item = items.getJSONArray(i);
			news.append("<tr><td class=\"date\">").append(item.getString(0)).append("</td><td class=\"info\">")
					.append(item.getString(1)).append("</td></tr>");
		}
		news.append("</table>");
		return page("User Center", "<div class=\"stats\"><strong>Today's Earnings:</strong> $" + money(Double.parseDouble(last.getString(1)))
				+ "&nbsp;&nbsp;<strong>This Month:</strong> $" + money(monthEarnings)
				+ "&nbsp;&nbsp;<strong>Lifetime:</strong> $" + money(lifetimeEarnings)
				+ "<br/><strong>Today's Visitors:</strong> " + String.format(Locale.ENGLISH, "%,d", last.getLong(2))
				+ "&nbsp;&nbsp;<strong>This Month:</strong> " + String.format(Locale.ENGLISH, "%,d", monthVisitors)
				+ "&nbsp;&nbsp;<strong>Lifetime:</strong> " + String.format(Locale.ENGLISH, "%,d", lifetimeVisitors) + " </div>"
				+ news + "<script>var chartData = [" + chart + "];</script>");
	}

	private static String money(double value) {
		return String.format(Locale.ENGLISH, "%,.4f", value);
	}

	// ---- information pages

	private String ratesPage() throws JSONException {
		StringBuilder rows = new StringBuilder();
		JSONArray rates = state.getJSONArray("rates");
		for (int i = 0; i < rates.length(); i++) {
			rows.append("<tr><td>").append(rates.getJSONArray(i).getString(0)).append("</td><td>")
					.append(rates.getJSONArray(i).getString(1)).append("</td></tr>");
		}
		return page("PAYOUT RATES", "<p><strong>NOTE:</strong> Rates are paid per 1,000 visitors.</p><table>" + rows + "</table>");
	}

	private String faqPage() throws JSONException {
		StringBuilder entries = new StringBuilder();
		JSONArray faq = state.getJSONArray("faq");
		for (int i = 0; i < faq.length(); i++) {
			entries.append("<div id=\"bold\">").append(faq.getJSONArray(i).getString(0)).append("</div><div>")
					.append(faq.getJSONArray(i).getString(1)).append("</div>");
		}
		return page("FREQUENTLY ASKED QUESTIONS", "<table><tr><td><div>We've compiled the questions we are asked most.</div>" + entries + "</td></tr></table>");
	}

	private String termsPage() throws JSONException {
		return page("TERMS AND CONDITIONS", "<span style=\"font-size 15px;\"><em>Last Modified: " + state.getString("termsModified")
				+ "</em></span><table><tr><td>" + state.getString("terms") + " See our <a href=\"/privacy\">privacy policy</a>.</td></tr></table>");
	}

	private String privacyPage() throws JSONException {
		return page("PRIVACY POLICY", "<table><tr><td><span><em>Last Modified: " + state.getString("privacyModified")
				+ "</em></span><p>" + state.getString("privacy") + "</p></td></tr></table>");
	}

	// ---- links

	private String shortUrl(int id) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + Integer.toString(id + 1000, 36);
	}

	/** Rows of [short URL, id, long URL, clicks, earnings, date], as the links table sends them. */
	private JSONArray linkRows() throws JSONException {
		JSONArray rows = new JSONArray();
		JSONArray links = state.getJSONArray("links");
		for (int i = 0; i < links.length(); i++) {
			JSONArray link = links.getJSONArray(i);
			rows.put(new JSONArray().put(shortUrl(link.getInt(0))).put(String.valueOf(link.getInt(0)))
					.put(link.getString(1)).put(link.getString(2)).put(link.getString(3)).put(link.getString(4)));
		}
		return rows;
	}

	private int findLink(String id) throws JSONException {
		JSONArray links = state.getJSONArray("links");
		for (int i = 0; i < links.length(); i++) {
			if (String.valueOf(links.getJSONArray(i).getInt(0)).equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/** Deletes the link named by id (one-link form) or every linkDeleteMass[n]; false if one is missing. */
	private boolean deleteLinks(Map<String, String> form) throws JSONException {
		JSONArray links = state.getJSONArray("links");
		for (Map.Entry<String, String> entry : form.entrySet()) {
			if (entry.getKey().equals("id") || entry.getKey().startsWith("linkDeleteMass[")) {
				int index = findLink(entry.getValue());
				if (index < 0) {
					return false;
				}
				links.remove(index);
			}
		}
		return true;
	}

	private String editLink(Map<String, String> form) throws JSONException {
		int index = findLink(form.getOrDefault("link[id]", ""));
		String url = form.getOrDefault("link[url_full]", "");
		if (index < 0 || !isValidUrl(url)) {
			return page("Links", "<div class=\"error-message\">Unable to edit the link</div>");
		}
		state.getJSONArray("links").getJSONArray(index).put(1, url);
		return page("Links", "<div class=\"success-message\">Successfully edited the link</div>");
	}

	/** http or https, and a host whose last label is two or more letters. */
	private static boolean isValidUrl(String url) {
		try {
			URI uri = new URI(url);
			String host = uri.getHost();
			return uri.getScheme() != null && uri.getScheme().startsWith("http") && host != null
					&& host.matches(".+\\.[A-Za-z]{2,}");
		} catch (Exception e) {
			return false;
		}
	}

	private String shrink(String urls) throws JSONException {
		JSONArray links = state.getJSONArray("links");
		StringBuilder body = new StringBuilder();
		for (String line : urls.split("\n")) {
			String url = line.trim();
			if (url.isEmpty()) {
				continue;
			}
			body.append("<div class=\"info-message\"><a href=\"").append(url).append("\">");
			if (isValidUrl(url)) {
				int id = 1;
				for (int i = 0; i < links.length(); i++) {
					id = Math.max(id, links.getJSONArray(i).getInt(0) + 1);
				}
				links.put(new JSONArray().put(id).put(url).put("0").put("$0.0000").put(today("MMM dd, yyyy")));
				body.append(shortUrl(id)).append("</a><div class=\"success-message\">Your link has been shortened</div></div>");
			} else {
				body.append(esc(url)).append("</a><div class=\"error-message\">&nbsp;Invalid URL, please check it and try again</div></div>");
			}
		}
		return page("Shrink", body.toString());
	}

	// ---- balance and payments

	private double balance() throws JSONException {
		return Double.parseDouble(state.getString("balance").replace(",", ""));
	}

	/** Why a payment can't be requested now, or null. */
	private String refusal() throws JSONException {
		JSONArray payments = state.getJSONArray("payments");
		if (payments.length() > 0 && payments.getJSONArray(payments.length() - 1).getString(2).equals("Pending")) {
			return "You already have a pending payment request.";
		}
		if (balance() < Double.parseDouble(state.getString("minimumPayment").replace("$", ""))) {
			return "Your balance is below the minimum payment.";
		}
		return null;
	}

	private String balancePage() throws JSONException {
		String refusal = refusal();
		String action = refusal == null
				? "<form method=\"post\" action=\"/account/request-payment\"><input type=\"submit\" value=\"Request Payment\"/></form>"
				: "<a href=\"#\" class=\"button-links\" onclick=\"alert('" + refusal + "')\">Request Payment</a>";
		return page("Balance", (state.getBoolean("redFlag") ? "<div class=\"error-message\">Red Flag: your account is under review</div>" : "")
				+ "<p><em>Minimum payment is <strong>" + state.getString("minimumPayment") + "</strong>. Payments processed by "
				+ state.getString("processDate") + ".</em></p>"
				+ "<p>Balance: <span class=\"balance\" id=\"bold\">$" + state.getString("balance") + "</span></p>"
				+ "<p>Unpaid earnings through <strong>" + state.getString("unpaidThrough") + "</strong>; request on or after <strong>"
				+ state.getString("requestDate") + "</strong></p>" + action + "<h2>Payment history</h2>");
	}

	private String requestPayment() throws JSONException {
		String refusal = refusal();
		boolean paypal = state.getString("paymentMethod").equals("paypal");
		if (state.getString(paypal ? "paypalEmail" : "bitcoinWallet").isEmpty()) {
			refusal = "Please add your payment details in Account Settings before requesting a payment.";
		}
		if (refusal != null) {
			return page("Balance", "<span class=\"error-message\">" + refusal + "</span>");
		}
		state.getJSONArray("payments").put(new JSONArray().put(today("MMMM d, yyyy")).put("$" + state.getString("balance")).put("Pending"));
		state.put("balance", "0.00");
		return page("Balance", "<div class=\"success-message\">Your request has been submitted</div>");
	}

	// ---- account settings

	private String accountSettings(String session, Map<String, String> form) throws JSONException {
		String message = "";
		String submit = form.get("submit");
		if (submit != null) {
			if (!sessions.get(session).equals(form.get("csrf"))) {
				message = "<div class=\"error-message\">Your session has expired, please try again</div>";
			} else if (submit.equals("Update Information")) {
				message = updateInformation(form);
			} else if (submit.equals("Update Setting")) {
				state.put("automaticWithdrawal", "1".equals(form.get("user[automatic_withdrawal]")));
				message = "<div class=\"success-message\">Your settings have been successfully updated</div>";
			} else if (submit.equals("Update Password")) {
				message = updatePassword(form);
			}
		}
		StringBuilder options = new StringBuilder();
		JSONArray countries = state.getJSONArray("countries");
		for (int i = 0; i < countries.length(); i++) {
			String code = countries.getJSONArray(i).getString(0);
			options.append("<option value='").append(code).append(code.equals(state.getString("country")) ? "' selected>" : "'>")
					.append(countries.getJSONArray(i).getString(1)).append("</option>");
		}
		boolean paypal = state.getString("paymentMethod").equals("paypal");
		boolean automatic = state.getBoolean("automaticWithdrawal");
		return page("Account Settings", message + "<form method=\"post\">"
				// a test may set csrfField false to have the form served without its csrf field
				+ (state.optBoolean("csrfField", true) ? "<input type=\"hidden\" name=\"csrf\" value=\"" + sessions.get(session) + "\" />" : "")
				+ field("name") + field("address1") + field("address2") + field("city") + field("state") + field("zipcode")
				+ "<select name=\"user[country]\">" + options + "</select>" + field("phone")
				+ "<input type=\"radio\" name=\"user[payment_method]\" value=\"paypal\"" + (paypal ? " checked" : "") + " />"
				+ "<input type=\"radio\" name=\"user[payment_method]\" value=\"bitcoin\"" + (paypal ? "" : " checked") + " />"
				+ "<input type=\"text\" name=\"user[email_paypal]\" value=\"" + esc(state.getString("paypalEmail")) + "\" />"
				+ "<input type=\"text\" name=\"user[bitcoin_wallet]\" value=\"" + esc(state.getString("bitcoinWallet")) + "\" />"
				+ "<input type=\"radio\" name=\"user[automatic_withdrawal]\" value=\"1\"" + (automatic ? " checked" : "") + " />"
				+ "<input type=\"radio\" name=\"user[automatic_withdrawal]\" value=\"0\"" + (automatic ? "" : " checked") + " /></form>");
	}

	private String field(String name) throws JSONException {
		return "<input type=\"text\" name=\"user[" + name + "]\" value=\"" + esc(state.getString(name)) + "\" />";
	}

	private String updateInformation(Map<String, String> form) throws JSONException {
		String method = form.getOrDefault("user[payment_method]", "paypal");
		String wallet = form.getOrDefault("user[bitcoin_wallet]", "");
		if (method.equals("bitcoin") && !wallet.matches("[13][a-km-zA-HJ-NP-Z1-9]{25,34}")) {
			return "<div class=\"error-message\">Please enter a valid Bitcoin Address</div>";
		}
		for (String name : new String[] {"name", "address1", "address2", "city", "state", "zipcode", "country", "phone"}) {
			state.put(name, form.getOrDefault("user[" + name + "]", ""));
		}
		state.put("paymentMethod", method);
		state.put("paypalEmail", form.getOrDefault("user[email_paypal]", ""));
		state.put("bitcoinWallet", wallet);
		return "<div class=\"success-message\">Your account information has been successfully updated</div>";
	}

	private String updatePassword(Map<String, String> form) throws JSONException {
		String next = form.getOrDefault("passwords[password2]", "");
		if (!state.getString("password").equals(form.get("passwords[password1]"))) {
			return "<div class=\"error-message\">Your current password is incorrect</div>";
		}
		if (next.length() < 6 || !next.equals(form.get("passwords[password3]"))) {
			return "<div class=\"error-message\">The new passwords must match and be at least 6 characters long</div>";
		}
		state.put("password", next);
		return "<div class=\"success-message\">Your password has been changed successfully</div>";
	}
}
