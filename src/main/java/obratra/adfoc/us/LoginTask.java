/*
 * Runs up to three HTTP steps off the main thread: sign in with email and password, read the
 * account settings page for a fresh csrf token, then post the automatic withdrawal choice. The
 * shared step field tells showProgress which label to show after each publishProgress.
 * handleResult then reads the final statusCode and statusMessage on the main thread. If App is
 * already signed in, only the last step runs, using the token the caller supplied. Full success
 * also stores the new choice in the encrypted accountInfo preference, and every outcome that is
 * not cancelled ends with a toast.
 */
package obratra.adfoc.us;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class LoginTask extends AsyncTask<Void, Void, Void> {
	private int step;
	public String email, password, csrfToken;
	public boolean automaticWithdrawal;
	/**
	 * HTTP status of the last step. It is -1 after a network or read failure and -200 when a page
	 * lacks its expected text. It is 200 at the end only if all steps passed.
	 */
	public int statusCode;
	public String statusMessage, body;
	BusyFragment progressFragment;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		App.setCurrentPage(300);
		App.setPendingPage(0);

		progressFragment = new BusyFragment();
		// In two-pane layouts the busy view replaces the middle pane, otherwise the left pane.
		App.getActivity()
				.getSupportFragmentManager()
				.beginTransaction()
				.replace(App.isTwoPane() ? R.id.middle_pane : R.id.left_pane,
						progressFragment).commit();
	}

	protected void handleResult(Void result) {
		if (isCancelled())
			return;

		// statusCode is still 200 here only when the loop ran to its end, since every failure
		// returns early with another code.
		if (statusCode == 200) {
			try {
				// Decrypts the stored account row, sets its index 13 to 1 or 0 to match the posted
				// choice, and writes it back encrypted. A parse or decrypt failure only skips this
				// update.
				App.rows = new JSONArray(App.getSession().decrypt(
						App.getPrefs().getString("accountInfo", ""), ""));

				App.rows.put(13, automaticWithdrawal ? 1 : 0);

				SharedPreferences.Editor editor = App.getPrefsEditor();
				editor.putString("accountInfo",
						App.getSession().encrypt(App.rows.toString(), ""));
				editor.commit();

				App.rows = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (App.getActivity() != null) {
			App.goBack();
		}

		// For a non-200 status the message is the server's reason phrase, so a Bad Gateway reply
		// gets friendlier text; every other message is shown as is.
		if (statusMessage.contentEquals("Bad Gateway"))
			statusMessage = "(Bad Gateway) adfoc.us is offline or busy, try again in a few minutes.";

		App.showToast(statusMessage);
	}

	protected void showProgress(Void... progress) {
		switch (step) {
		case 0:
			progressFragment.setStatus("Signing in");
			break;
		case 1:
			progressFragment.setStatus("Getting session key");
			break;
		case 2:
			progressFragment
					.setStatus("Updating automatic withdrawal setting");
			break;
		}
	}

	protected Void updateAutoWithdrawal(Void... none) {
		HttpResponse r = null;
		HttpClient client = App.getHttpClient();
		HttpPost post;

		for (int i = 0; i < 3; i++) {
			// Already signed in: skip straight to the final step
			if (i == 0 && App.isSignedIn()) {
				// This pass then runs step 2 and i++ ends the loop right after it, so the
				// credentials are never posted.
				i = 2;
			}
			step = i;

			publishProgress();
			// The defaults are reset on each step, so an early return reports a connection error
			// unless a response overwrote them.
			statusMessage = "An error occurred. Please check your connection and try again";
			statusCode = -1;
			body = "";

			switch (step) {
			case 0:
				post = new HttpPost(App.getBaseUrl() + App.getLoginPath());
				List<NameValuePair> loginParams = new ArrayList<NameValuePair>(2);

				loginParams.add(new BasicNameValuePair("email", email));
				loginParams.add(new BasicNameValuePair("password", password));

				try {
					post.setEntity(new UrlEncodedFormEntity(loginParams));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					r = client.execute(post);

				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				break;
			case 1:
				try {
					r = client.execute(new HttpGet(App.getBaseUrl() + App.getAccountSettingsPath() + App.getUrlSuffix()));

				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				break;
			case 2:
				post = new HttpPost(App.getBaseUrl() + App.getAccountSettingsPath() + App.getUrlSuffix());
				List<NameValuePair> setParams = new ArrayList<NameValuePair>(2);

				setParams.add(new BasicNameValuePair("csrf", csrfToken));
				setParams.add(new BasicNameValuePair("submit", "Update Setting"));
				setParams.add(new BasicNameValuePair(
						"user[automatic_withdrawal]", automaticWithdrawal ? "1"
								: "0"));

				try {
					post.setEntity(new UrlEncodedFormEntity(setParams));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					r = client.execute(post);

				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				break;
			}

			try {
				statusCode = r.getStatusLine().getStatusCode();
				statusMessage = r.getStatusLine().getReasonPhrase();
				body = App.readStream(r.getEntity().getContent());
			} catch (Exception e) {
				e.printStackTrace();
				statusCode = -1;
				return null;
			}

			switch (step) {
			case 0:
				switch (statusCode) {
				case 200:
					// Success is judged by page text: a 200 reply without "User Center" is
					// reported as bad credentials with code -200.
					if (!body.contains("User Center")) {
						statusMessage = "You have entered incorrect login credentials";
						statusCode = -200;
						return null;
					}

					App.setSignedIn(true);

					break;
				default:
					return null;
				}
				break;
			case 1:
				switch (statusCode) {
				case 200:
					if (!body.contains("Account Settings")) {
						statusMessage = "Unable to retreive data, try again later";
						statusCode = -200;
						return null;
					}

					try {
						// Cuts the body at the first "csrf", skips "value=" and its opening quote
						// (6 + 1 = 7 characters), then reads up to the next quote, so value="ab12"
						// yields ab12. A missing "csrf" throws and is reported as a data error.
						body = body.substring(body.indexOf("csrf"));
						body = body.substring(body.indexOf("value=") + 7);
						csrfToken = body.substring(0, body.indexOf("\""));
					} catch (Exception e) {
						e.printStackTrace();
						statusMessage = "Unable to retreive data, try again later";
						statusCode = -200;
						return null;
					}
					break;
				default:
					return null;
				}
				break;
			case 2:
				switch (statusCode) {
				case 200:
					if (body.contains("successfully updated")) {
						statusMessage = "Successfully updated automatic withdrawal setting";
					} else {
						statusMessage = "Failed to update automatic withdrawal setting, perform a sync before retrying";
						statusCode = -200;
						return null;
					}
					break;
				default:
					return null;
				}
				break;
			}
		}

		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return updateAutoWithdrawal(params);
	}

	@Override
	protected void onProgressUpdate(Void... progress) {
		showProgress(progress);
	}

	@Override
	protected void onPostExecute(Void result) {
		handleResult(result);
	}
}
