/*
 * Deletes several links in one request and then removes them from the "links" list in shared
 * prefs. onPreExecute shows a busy screen, doInBackground signs in unless App already reports a
 * session, then posts the batch form. Each step publishes its phase for the busy label.
 * handleResult runs on the UI thread and rewrites prefs only when the final statusCode is 200; in
 * every uncancelled case it goes back and shows message as a toast.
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

public class DeleteLinksTask extends AsyncTask<Void, Void, Void> {
	
	public String email;
	public String password;
	public ArrayList<String> linkIds=null;
	public String message;
	/**
	 * HTTP status of the last response. It is -1 when no response was read and -200 after a
	 * sign-in page without the expected marker, so neither rewrites prefs.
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
			progressFragment.setStatus("Deleting links");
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
	
				JSONArray linkItems = new JSONArray();
				
				try {			
					JSONArray linksArray = new JSONArray(linksString);
					for (int i = 0; i < linksArray.length(); i += 1) {
						JSONArray linkItemPair = linksArray.getJSONArray(i);
						boolean found = false;
						// The inner loop stops at the first matching id, and an entry is kept only
						// when no id matches its slot 1. For example, ids ["2","3"] applied to
						// [["a","1"],["b","2"],["c","3"]] keep only ["a","1"].
						for (int j = 0; j < linkIds.size(); j += 1) {
							found = linkItemPair.getString(1).contentEquals(linkIds.get(j));
							if (found == true) {
								break;
							}
						}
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
				// With a session already present, this pass goes straight to the delete step.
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
				HttpPost postUpdateUrl = new HttpPost(App.getBaseUrl() + App.getDeleteLinksPath());
				nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("submit", "Delete Checked"));
				// links-count carries the number of ids, and each id is posted under
				// linkDeleteMass[j] by its position. For example, ids ["7","9"] send
				// links-count=2, linkDeleteMass[0]=7 and linkDeleteMass[1]=9.
				nameValuePairs.add(new BasicNameValuePair("links-count", String.valueOf(linkIds.size())));
				nameValuePairs.add(new BasicNameValuePair("linkChecked", "1"));
				for (int j = 0; j < linkIds.size(); j += 1) {
					nameValuePairs.add(new BasicNameValuePair("linkDeleteMass[" + String.valueOf(j) + "]", linkIds.get(j)));
				}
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
					// Sign-in needs both a 200 and this marker in the page; without the marker
					// statusCode becomes -200.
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
				// Any 200 from the batch post counts as success; the body is not checked.
				case 200:
					message = "Successfully deleted the links";
					break;
				default:
					message = "Failed to deleted the links, perform a sync before retrying";
					return null;
				}
				
			}
			
		}
		
		return null;
	}

}
