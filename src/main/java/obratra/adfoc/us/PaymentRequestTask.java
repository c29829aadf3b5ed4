/*
 * Requests a payout in up to three steps: sign in unless App already reports a session, load the
 * account page to check that the balance and page state allow a request, then post the request.
 * Each step publishes its phase for the busy label shown in onPreExecute. Any step can stop the
 * run early, leaving its reason in message. handleResult goes back, shows the toast and, only
 * after a submitted request, starts an App sync.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class PaymentRequestTask extends AsyncTask<Void, Void, Void> {
	
	public String email;
	public String password;
	/**
	 * The balance the caller expects. Step 1 stops unless the balance parsed from the account page
	 * equals it exactly.
	 */
	public double balance;
	public String message;
	/**
	 * HTTP status of the last response; -1 when nothing was read, -200 when a 200 page failed a
	 * content check.
	 */
	public int statusCode;
	public String responseBody;
	
	BusyFragment progressFragment;
	private int phase;
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		App.setCurrentPage(300);
		App.setPendingPage(0);
		
		progressFragment = new BusyFragment();
		// In a two-pane layout the busy screen replaces the middle pane; otherwise it replaces the
		// left pane.
		App.getActivity().getSupportFragmentManager().beginTransaction().replace((App.isTwoPane() ? R.id.middle_pane : R.id.left_pane), progressFragment).commit();
	}
	
	@Override
	protected void onProgressUpdate(Void... params) {
		switch(phase) {
		case 0:
			progressFragment.setStatus("Signing in");
			break;
		case 1:
			progressFragment.setStatus("Verifying request");
			break;
		case 2:
			progressFragment.setStatus("Requesting payment");
			break;
		}
	}
	
	@Override
	protected void onPostExecute(final Void result) {
		handleResult(result);
	}
	
	protected void handleResult(final Void result) {
		
		// When the task is not cancelled, it goes back and shows the toast. When it is cancelled,
		// it still proceeds, without going back, if message holds the submitted text.
		if (isCancelled() == false || message == "Your request has been submitted") {
			if (isCancelled() == false) {
				App.goBack();
				
				if (message.contentEquals("Bad Gateway")) {
					message = "(Bad Gateway) adfoc.us is offline or busy, try again in a few minutes";
				}
			}
			
			App.showToast(message);
			
			// The account is synced again only after a submitted request.
			if (message.contains("Your request has been submitted")) {
				// Refreshes the account after a successful submission, since the balance has
				// changed on the server.
				App.sync();
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpClient client = App.getHttpClient();

		HttpResponse response = null;
		// Three steps in all; with a session already present, only steps 1 and 2 run.
		for (int i = 0; i < 3; i += 1) {
			// already signed in: skip straight to the next step
			if (i == 0 && App.isSignedIn()) {
				i = 1;
			}
			phase = i;
			publishProgress();
			
			// Reset for each step, so a request that throws returns with the connection error text
			// and -1.
			message = "An error occurred. Please check your connection and try again";
			statusCode = -1;
			responseBody = "";
			
			switch(phase) {
			case 0: // sign in
				HttpPost postSignIn = new HttpPost(App.getBaseUrl() + App.getLoginPath());
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("email", email));
				nameValuePairs.add(new BasicNameValuePair("password", password));
				try {
					postSignIn.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					response = client.execute(postSignIn);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				break;
			case 1:
				// Loads the account page; its content is checked in step 1 before any request is
				// posted.
				HttpGet getAccount = new HttpGet(App.getBaseUrl() + App.getAccountPath());
				try {
					response = client.execute(getAccount);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				break;
			case 2:
				// The payment request is a POST with no body, sent to the account path followed by
				// the payment request path.
				HttpPost postPaymentRequest = new HttpPost(App.getBaseUrl() + App.getAccountPath() + App.getPaymentRequestPath());
				try {
					response = client.execute(postPaymentRequest);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				break;
			}
			
			try {
				statusCode = response.getStatusLine().getStatusCode();
				message = response.getStatusLine().getReasonPhrase();
				responseBody = App.readStream(response.getEntity().getContent());
			} catch (Exception e) {
				e.printStackTrace();
				statusCode = -1;
				return null;
			}
			
			switch (phase) {
			case 0:
				switch(statusCode) {
				case 200:
					// Sign-in needs both a 200 and this marker in the page; otherwise statusCode
					// becomes -200.
					if (responseBody.contains("User Center")) {
						App.setSignedIn(true);
					} else {
						message = "You have entered incorrect login credentials";
						statusCode = -200;
						return null;
					}
					break;
				default:
					return null;
				}
				break;
			case 1:
				switch(statusCode) {
				case 200:
					if (responseBody.contains("Payment history")) {
						// The balance is the text after the first "$" past this span, up to the
						// next "<", without thousands separators. For example,
						// ...bold">$1,012.50</span> gives 1012.50.
						final double newBalance;
						try {
							// If this span is absent, indexOf gives -1 and substring throws; the
							// catch below turns that into the data error.
							responseBody = responseBody.substring(responseBody.indexOf("<span class=\"balance\" id=\"bold\">"));
							responseBody = responseBody.substring(responseBody.indexOf("$") + 1);
							newBalance = Double.valueOf(responseBody.substring(0, responseBody.indexOf("<")).replace(",", ""));
						} catch (Exception e) {
							e.printStackTrace();
							message = "Unable to retreive data, try again later";
							statusCode = -200;
							return null;
						}
						// This is an exact double comparison. Any difference stops the run before
						// the payout is posted, so the request is never made against a stale
						// balance.
						if (newBalance != balance) {
							message = "Balance info outdated, perform a synce before retrying";
							statusCode = -200;
							return null;
						}
					} else {
						message = "Unable to retreive data, try again later";
						statusCode = -200;
						return null;
					}
					
					// The search runs on responseBody already cut past the balance's "$", so it
					// only sees text after the balance. The offset 37 is this 36-character marker
					// plus one more character; the text from there to the next period becomes the
					// toast message and the run stops.
					int idx = responseBody.indexOf("class=\"button-links\" onclick=\"alert(");
					if (idx > -1) {
						responseBody = responseBody.substring(idx + 37);
						int idx2 = responseBody.indexOf(".");
						message = responseBody.substring(0, idx2);
						statusCode = -200;
						return null;
					}
					break;
				default:
					return null;
				}
				break;
			case 2:
				switch(statusCode) {
				case 200:
					// Only this text counts as a submission; it is also what makes handleResult
					// start a sync.
					if (responseBody.contains("Your request has been submitted")) {
						message = "Your request has been submitted";
					} else {
						int idx = responseBody.indexOf("<span class=\"error-message\">");
						if (idx > -1) {
							// The offset 28 is the length of this marker, so message becomes the
							// error text up to its first period.
							responseBody = responseBody.substring(idx + 28);
							int idx2 = responseBody.indexOf(".");
							message = responseBody.substring(0, idx2);
						} else {
							message = "Unable to retreive data, try again later";
						}
						statusCode = -200;
						return null;
					}
					break;
				default:
					return null;
				}
				
			}
			
		}
		
		return null;
	}
}
