/*
 * Changes the target url of one link on the server and then in the "links" list stored in shared
 * prefs. onPreExecute shows a busy screen, doInBackground signs in unless App already reports a
 * session, then posts the edit form. Each step publishes its phase for the busy label.
 * handleResult, on the UI thread, rewrites the stored url only when the final statusCode is 200,
 * then goes back and shows message.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class EditLinkTask extends AsyncTask<Void, Void, Void> {
	
	public String email;
	public String password;
	public String url;
	public String linkId;
	public String message;
	/**
	 * HTTP status of the last response. It is -1 when nothing was read, and -200 when a 200 page
	 * lacked the marker that step expects.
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
			progressFragment.setStatus("Editing link");
			break;
		}
	}
	
	@Override
	protected void onPostExecute(final Void result) {
		handleResult(result);
	}	
	
	protected void handleResult(final Void result) {
		
		// A cancelled task leaves prefs unchanged and shows no toast.
		if (!isCancelled()) {
			if (statusCode == 200) {
				SharedPreferences prefs = App.getPrefs();
				String linksString = prefs.getString("links", "");
	
				try {			
					JSONArray linksArray = new JSONArray(linksString);
					for (int i = 0; i < linksArray.length(); i += 1) {
						JSONArray linkItemPair = linksArray.getJSONArray(i);
						// Only the first entry whose slot 1 matches linkId is changed: its slot 2
						// gets the new url and the loop stops. The whole array is written back
						// even if no entry matched.
						if (linkItemPair.getString(1).contentEquals(linkId)) {
							linkItemPair.put(2, url);
							break;
						}
					}
					
					SharedPreferences.Editor editor = App.getPrefsEditor();
					editor.putString("links", linksArray.toString());
					editor.commit();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
			
			App.goBack();
			
			// "Bad Gateway" is the reason phrase of an HTTP 502; it is replaced with a hint to
			// retry later.
			if (message.contentEquals("Bad Gateway")) {
				message = "(Bad Gateway) adfoc.us is offline or busy, try again in a few minutes";
			}
			
			App.showToast(message);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpClient client = App.getHttpClient();

		HttpResponse response = null;
		for (int i = 0; i < 2; i += 1) {
			// already signed in: skip straight to the next step
			if (i == 0 && App.isSignedIn()) {
				// With a session already present, this pass runs only the edit step.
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
			case 1: // update URL
				HttpPost postUpdateUrl = new HttpPost(App.getBaseUrl() + App.getEditLinkPath());
				nameValuePairs = new ArrayList<NameValuePair>(2);
				// The edit form carries the link id and the full new url as link[id] and
				// link[url_full].
				nameValuePairs.add(new BasicNameValuePair("link[id]", linkId));
				nameValuePairs.add(new BasicNameValuePair("link[url_full]", url));
				try {
					postUpdateUrl.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					response = client.execute(postUpdateUrl);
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
					// becomes -200 and the edit is never sent.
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
					// A 200 alone is not success here: the page must contain this text. Otherwise
					// statusCode is set to -200, so handleResult leaves the stored url as it was.
					if (responseBody.contains("Successfully edit")) {
						message = "Successfully edited the link.";
					} else {
						message = "Failed to edit the link, perform a sync before retrying";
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
