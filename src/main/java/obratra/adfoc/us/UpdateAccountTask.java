/*
 * Sends the account settings form to the site, signing in and scraping a CSRF token first when the
 * session is not yet signed in, then mirrors the new values into the encrypted account info kept
 * in preferences. doInBackground steps through up to three phases, publishing each so
 * onProgressUpdate can relabel the BusyFragment that onPreExecute installed. Each phase resets
 * statusCode and statusMessage, sends one request, reads the reply, and either continues or
 * returns early with an error status. onPostExecute updates local storage only when the final
 * status is 200, then goes back and shows the message.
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

public class UpdateAccountTask extends AsyncTask<Void, Void, Void> {
	
	public String email, password, //for signing in
				  name, address1, address2, city, state, zipcode, country, phone, paypalEmail, bitcoinWallet, csrfToken;
	public Integer paymentMethod, countryPosition; //payment: 0 = paypal, otherwise bitcoin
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
			// Status is still 200 at this point only when phase 2 found the success text, so the
			// stored copy changes only after the site accepted the update.
			if (statusCode == 200) {
				//update the stored account info also
				try {
					// Decrypts the saved account array, overwrites positions 1 to 7 and 9 to 12
					// with the submitted values, and writes it back encrypted; slots 0 and 8 are
					// not touched.
					App.rows = new JSONArray(App.getSession().decrypt(App.getPrefs().getString("accountInfo", ""), ""));
					App.rows.put(1, name);
					App.rows.put(2, address1);
					App.rows.put(3, address2);
					App.rows.put(4, city);
					App.rows.put(5, state);
					App.rows.put(6, zipcode);
					App.rows.put(7, countryPosition);
					App.rows.put(9, phone);
					App.rows.put(10, paymentMethod);
					App.rows.put(11, paypalEmail);
					App.rows.put(12, bitcoinWallet);

					SharedPreferences.Editor editor = App.getPrefsEditor();
					editor.putString("accountInfo", App.getSession().encrypt(App.rows.toString(), ""));
					editor.commit();
					// Clearing App.rows afterwards leaves no account array cached in shared state.
					App.rows = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Going back is skipped when no activity is attached.
			if (App.getActivity() != null) {
				App.goBack();
			}
			if (statusMessage.contentEquals("Bad Gateway")) {
				statusMessage = "(Bad Gateway) adfoc.us is offline or busy, try again in a few minutes";
			}
			App.showToast(statusMessage);
		}
	};
	@Override
	protected void onProgressUpdate(Void... values) {
		switch (phase) {
			case (0):
				progressFragment.setStatus("Signing in");
				break;
			case (1):
				progressFragment.setStatus("Getting session key");
				break;
			case (2):
				progressFragment.setStatus("Updating user information");
				break;
		}
	};
	
	@Override
	protected Void doInBackground(Void... params) {
		HttpResponse response = null;
		HttpClient httpclient = App.getHttpClient();
		HttpPost request;
		HttpGet settingsRequest;
		for (int ph = 0; ph < 3; ph++) {
			// When already signed in, the task jumps to phase 2 and posts with the csrfToken
			// supplied by the controller; otherwise phase 1 replaces it with a freshly scraped
			// one.
			if (ph == 0 && App.isSignedIn()) {
				ph = 2;
			}
			phase = ph;
			publishProgress();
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
				case 1: //fetch session key
					// Fetches the settings page only to read its CSRF token.
					settingsRequest = new HttpGet(App.getBaseUrl() + App.getAccountSettingsPath() + App.getUrlSuffix());
					try {
						response = httpclient.execute(settingsRequest);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
					break;
				case 2: //send out the account update post
					request = new HttpPost(App.getBaseUrl() + App.getAccountSettingsPath() + App.getUrlSuffix());
					data = new ArrayList<NameValuePair>(2);
					data.add(new BasicNameValuePair("submit", "Update Information"));
					data.add(new BasicNameValuePair("csrf", csrfToken));
					data.add(new BasicNameValuePair("user[name]", name));
					data.add(new BasicNameValuePair("user[address1]", address1));
					data.add(new BasicNameValuePair("user[address2]", address2));
					data.add(new BasicNameValuePair("user[city]", city));
					data.add(new BasicNameValuePair("user[state]", state));
					data.add(new BasicNameValuePair("user[zipcode]", zipcode));
					data.add(new BasicNameValuePair("user[country]", country));
					data.add(new BasicNameValuePair("user[phone]", phone));
					// paymentMethod is unboxed here, so it must be set; 0 posts "paypal" and any
					// other value posts "bitcoin".
					if (paymentMethod == 0) {
						data.add(new BasicNameValuePair("user[payment_method]", "paypal"));
					} else {
						data.add(new BasicNameValuePair("user[payment_method]", "bitcoin"));
					}
					data.add(new BasicNameValuePair("user[email_paypal]", paypalEmail));
					data.add(new BasicNameValuePair("user[bitcoin_wallet]", bitcoinWallet));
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
							// Sign-in is judged by "User Center" appearing in the page, as in the
							// shrink task.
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
				case 1: //get session key
					switch (statusCode) {
						case 200:
							if (body.contains("Account Settings")) {
								//scrape for the csrf token
								try {
									// Takes the text after the first "csrf", then skips "value="
									// plus its opening quote (7 characters) and reads up to the
									// next quote, so csrf" value="ab12" yields ab12; exceptions
									// from this slicing are reported as unreadable data.
									body = body.substring(body.indexOf("csrf"));
									body = body.substring(body.indexOf("value=") + 7);
									csrfToken = body.substring(0, body.indexOf("\""));
								} catch (Exception e) {
									e.printStackTrace();
									statusMessage = "Unable to retreive data, try again later";
									statusCode = -200;
									return null;
								}
							} else {
								statusMessage = "Unable to retreive data, try again later";
								statusCode = -200;
								return null;
							}
							break;
						default:
							return null;
					}
					break;
				case 2: //parse for messages about updating result
					switch (statusCode) {
						case 200:
							// Only the "successfully updated" text keeps status 200; otherwise
							// status becomes -200, with a wallet-specific message when the page
							// reports an invalid Bitcoin address.
							if (body.contains("successfully updated")) {
								statusMessage = "Successfully updated account information";
							} else {
								if (body.contains("Please enter a valid Bitcoin Address")) {
									statusMessage = "Please enter a valid Bitcoin Address";
								} else {
									statusMessage = "Failed to update account information, perform a sync before retrying";
								}
								statusCode = -200;
								return null;
							}
							break;
						// A 500 ends the run with status 500, so nothing is stored locally; for
						// paymentMethod 1 the message points at the wallet address, and otherwise
						// the server's reason phrase is shown.
						case 500:
							if (paymentMethod == 1) {
								statusMessage = "Server error. Please check your Bitcoin Address and try again";
							}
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
