/*
 * Deletes one link on the server and then from the "links" list kept in shared prefs. onPreExecute
 * shows a busy screen, doInBackground runs its steps on a worker thread and publishes the current
 * phase for the busy label, and onPostExecute passes control to handleResult. Only statusCode
 * decides success: a final 200 rewrites prefs, while message always feeds the toast.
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

/**
 * Signs in unless a session is already marked signed in, then deletes one link by id.
 * handleResult reads the outcome from the public fields.
 */
public class DeleteLinkTask extends AsyncTask<Void, Void, Void> {
	
	public String email;
	public String password;
	public String linkId;
	public String message;
	/**
	 * HTTP status of the last response read. It is -1 when no response was read and -200 when the
	 * sign-in page lacked the expected text, so neither can trigger the prefs update.
	 */
	public int statusCode;
	public String responseBody;
	
	BusyFragment progressFragment;
	/**
	 * Current step, 0 for sign-in and 1 for delete. It is written on the worker thread before each
	 * publishProgress and read by onProgressUpdate.
	 */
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
			progressFragment.setStatus("Deleting link");
			break;
		}
	}
	
	@Override
	protected void onPostExecute(final Void result) {
		handleResult(result);
	}	
	
	protected void handleResult(final Void result) {
		
		// A cancelled task leaves prefs unchanged, stays on the current page and shows no toast.
		if (!isCancelled()) {
			if (statusCode == 200) {
				SharedPreferences prefs = App.getPrefs();
				String linksString = prefs.getString("links", "");
	
				JSONArray linkItems = new JSONArray();
				
				try {			
					JSONArray linksArray = new JSONArray(linksString);
					boolean found = false;
					// Each entry whose slot 1 equals linkId is dropped and the rest are copied in
					// order, so duplicates are all removed; for example [["a","1"],["b","2"]] with
					// id "2" leaves [["a","1"]].
					for (int i = 0; i < linksArray.length(); i += 1) {
						JSONArray linkItemPair = linksArray.getJSONArray(i);
						found = linkItemPair.getString(1).contentEquals(linkId);
						if (found == false) {
							linkItems.put(linkItemPair);
						}
					}
					
					SharedPreferences.Editor editor = App.getPrefsEditor();
					editor.putString("links", linkItems.toString());
					editor.commit();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
			
			if (App.getActivity() != null) {
				App.goBack();
			}
			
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
				// Jumping to 1 makes this pass run the delete step, after which the loop ends.
				i = 1;
			}
			phase = i;
			publishProgress();
			
			// These are reset for each step, so a request that throws returns with the connection
			// error text and -1.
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
				HttpGet getDeleteLinks = new HttpGet(App.getBaseUrl() + App.getDeleteLinksPath() + "?id=" + linkId);
				try {
					response = client.execute(getDeleteLinks);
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
					// A 200 response is not enough to count as signed in; the page must also
					// contain this marker, or statusCode becomes -200.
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
				// For the delete step any 200 counts as success; the body is not inspected.
				case 200:
					message = "Successfully deleted the link";
					break;
				default:
					message = "Failed to deleted the link, perform a sync before retrying";
					return null;
				}
				
			}
			
		}
		
		return null;
	}

}
