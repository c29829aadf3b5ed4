/*
 * Signs in if needed, posts a batch of links to the site's shrink form, and scrapes the returned
 * HTML to count which links succeeded or failed. doInBackground runs up to two phases, login then
 * submission, publishing each so onProgressUpdate can relabel the BusyFragment placed by
 * onPreExecute. It leaves statusCode, statusMessage and body for onPostExecute, which saves failed
 * rows under the "shrink" preference only on a final 200, returns to the previous page and shows
 * the message. Each urls entry is a JSONArray with the link at index 0; index 1 receives an error
 * text.
 */
package obratra.adfoc.us;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class ShrinkLinksTask extends AsyncTask<Void, Void, Void> {
	
	public String email, password;
	public JSONArray urls;
	/**
	 * Rows kept for a later retry: those over the batch limit, those whose link could not be read,
	 * and those the site marked as errors.
	 */
	private JSONArray failedUrls = new JSONArray();
	/**
	 * errorCount counts every row added to failedUrls; successCount counts only rows the site
	 * marked successful.
	 */
	private int successCount = 0, errorCount = 0;
	BusyFragment progressFragment;
	public int statusCode;
	public String statusMessage, body;
	private int phase;
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		App.setCurrentPage(300);
		App.setPendingPage(0);
		
		//show a progress bar
		progressFragment = new BusyFragment();
		App.getActivity().getSupportFragmentManager().beginTransaction().replace(App.isTwoPane() ? R.id.middle_pane : R.id.left_pane, progressFragment).commit();
	};
	
	@Override
	protected void onPostExecute(Void result) {
		if (!isCancelled()) {
			if (!isCancelled()) {
				// Without the site's answer nothing was sent, and the saved list stays whole.
				if (statusCode == 200) App.getPrefsEditor().putString("shrink", failedUrls.toString()); //save failed ones for later
				App.getPrefsEditor().commit();
				App.rows = null;
				App.goBack();
				// The server's "Bad Gateway" reason phrase is swapped for a readable hint before
				// the toast.
				if (statusMessage.contentEquals("Bad Gateway")) {
					statusMessage = "(Bad Gateway) adfoc.us is offline or busy, try again in a few minutes";
				}
			}
			App.showToast(statusMessage);
			if (successCount > 0) {
				App.sync();
			}
		}
	};
	
	@Override
	protected void onProgressUpdate(Void... values) {
		switch (phase) {
			case (0):
				progressFragment.setStatus("Signing in");
				break;
			case (1):
				progressFragment.setStatus("Shrinking links");
				break;
		}
	};
	
	@Override
	protected Void doInBackground(Void... params) {
		HttpResponse response = null;
		HttpClient httpclient = App.getHttpClient();
		HttpPost request;
		// When the session is already signed in, the loop jumps straight to phase 1, so its body
		// runs once instead of twice.
		for (int ph = 0; ph < 2; ph++) {
			if (ph == 0 && App.isSignedIn()) {
				ph = 1;
			}
			phase = ph;
			publishProgress();
			// These defaults are reset on each phase so any early return reports the generic
			// connection error with status -1.
			statusMessage = "An error occurred. Please check your connection and try again";
			statusCode = -1;
			body = "";
			switch (ph) {
				case 0: //login
					request = new HttpPost(App.getBaseUrl() + App.getLoginPath());
					List<NameValuePair> data = new ArrayList<NameValuePair>(2);
					data.add(new BasicNameValuePair("email", email));
					data.add(new BasicNameValuePair("password", password));
					try {
						request.setEntity(new UrlEncodedFormEntity(data));
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					try {
						response = httpclient.execute(request);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
					break;
				case 1: //submit urls
					request = new HttpPost(App.getBaseUrl() + App.getShrinkPath());
					int urlCount = 0;
					StringBuilder urlString = new StringBuilder();
					JSONArray row = null;
					for (int i = 0; i < urls.length(); i++) {
						try {
							row = urls.getJSONArray(i);
							// At most 250 links go into one request: once urlCount reaches 250,
							// later rows get a retry message and join failedUrls, so with 300 rows
							// 250 are sent and 50 are kept.
							if (urlCount > 249) {
								row.put(1, "Too many URLs submitted, please try again");
								failedUrls.put(row);
								errorCount++;
								continue;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
						try {
							// Links are joined one per line into the single "url" form field.
							urlString.append(row.getString(0) + "\n");
							urlCount++;
						} catch (JSONException e) {
							try {
								row.put(1, "JSON error, please try again");
								failedUrls.put(row);
								errorCount++;
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							e.printStackTrace();
						}
					}
					// With nothing to send, no request is made and the task ends with the generic
					// error.
					if (urlCount == 0) {
						return null;
					}
					
					data = new ArrayList<NameValuePair>(2);
					data.add(new BasicNameValuePair("url", urlString.toString()));
					try {
						request.setEntity(new UrlEncodedFormEntity(data));
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					try {
						response = httpclient.execute(request);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
					break;
				default:
					break;
			}
			try {
				statusCode = response.getStatusLine().getStatusCode();
				statusMessage = response.getStatusLine().getReasonPhrase();
				body = App.readStream(response.getEntity().getContent());
			} catch (Exception e) {
				e.printStackTrace();
				statusCode = -1;
				return null;
			}
			switch (ph) {
				case 0: //verify login credentials
					switch (statusCode) {
						case 200:
							// Sign-in counts only if the page contains "User Center"; a 200
							// without it becomes status -200 with a credentials message, and any
							// other status keeps the server's reason phrase.
							if (body.contains("User Center")) {
								App.setSignedIn(true);
							} else {
								statusMessage = "You have entered incorrect login credentials";
								statusCode = -200;
								return null;
							}
							break;
						default:
							return null;
					}
					break;
				case 1: //read response and record success or error for each submitted url
					switch (statusCode) {
						case 200:
							// A page with no info-message block at all is treated as unreadable.
							if (body.contains("<div class=\"info-message\">")) {
								// Each pass handles one info-message block, at most as many as
								// there are links. Skipping "<a href=" plus one more character
								// passes the opening quote, so newUrl is the href up to its
								// closing quote.
								for (int i = 0; i < urls.length(); i++) {
									if (body.indexOf("<div class=\"info-message\">") == -1) {
										break;
									}
									body = body.substring(body.indexOf("<div class=\"info-message\">"));
									body = body.substring(body.indexOf("<a href=") + 9);
									String newUrl = body.substring(0, body.indexOf("\""));
									// Finds the first listed row whose link equals the href; if
									// none matches, j ends at urls.length() and is reset to -1 so
									// the block is ignored.
									int j = -1;
									for (j = 0; j < urls.length(); j++) {
										try {
											if (newUrl.contentEquals(urls.getJSONArray(j).getString(0))) {
												break;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									if (j >= urls.length()) {
										j = -1; //no matching url
									}
									if (j > -1) {
										try {
											JSONArray row = urls.getJSONArray(j);
											// "<div class=" is 11 characters, so adding 12 also
											// skips its quote and temp becomes the class name,
											// such as "success-message".
											body = body.substring(body.indexOf("<div class=") + 12);
											String temp = body.substring(0, body.indexOf("\""));
											if (temp.contentEquals("success-message")) {
												successCount++;
											} else if (temp.contentEquals("error-message")) {
												errorCount++;
												failedUrls.put(row);
												// The error text follows the first "&nbsp;" (6
												// characters) and runs to the closing div.
												body = body.substring(body.indexOf("&nbsp;") + 6);
												row.put(1, body.substring(0, body.indexOf("</div>")).trim());
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							} else {
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}
							// For example, 3 successes and 2 errors give "3 links submitted
							// successfully (2 errors)"; the errors include over-limit and
							// unreadable rows.
							statusMessage = String.valueOf(successCount) + " links submitted successfully (" + String.valueOf(errorCount) + " errors)";
							break;
						default:
							return null;
					}
					break;
				default:
					break;
			}
		}
		return null;
	}
	
}
