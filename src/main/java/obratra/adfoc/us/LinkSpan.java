/*
 * Turns a link in styled text into either in-app navigation or an outside launch, after a 30 ms
 * vibration and only while an activity exists. Four fixed paths map to App.navigateTo page codes.
 * Any other target is made absolute against the base URL and opened with a view intent.
 */
package obratra.adfoc.us;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

class LinkSpan extends ClickableSpan {
	private final URLSpan span;

    LinkSpan(URLSpan span) {
		super();
		this.span = span;
	}

	@Override
	public void onClick(View widget) {
		if (App.activity != null) {
			App.vibrate(30);
			String url = span.getURL();
			if (url.contentEquals("/terms")) {
				App.navigateTo(2, 204, true);
			} else if (url.contentEquals("/privacy")) {
				App.navigateTo(2, 203, true);
			} else if (url.contentEquals("/payout-rates")) {
				App.navigateTo(2, 201, true);
			} else if (url.contentEquals("/account-settings")) {
				App.navigateTo(1, 108, true);
			} else {
				// A leading slash is dropped before joining, so "/faq" becomes the base URL plus
				// "faq"; targets not starting with "http" are prefixed whole.
				if (url.indexOf("/") == 0) {
					url = App.getBaseUrl() + url.substring(1);
				} else if (url.indexOf("http") != 0) {
					url = App.getBaseUrl() + url;
				}
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
	    		browserIntent.setData(Uri.parse(url));
	    		// The launch happens only if at least one installed app can handle the intent;
	    		// otherwise a toast names the URL.
	    		if (App.context.getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
	    			App.activity.startActivityForResult(browserIntent, 0);
	    			App.showToast("Opening " + url);
	    		} else {
	    			App.showToast("No valid app found for " + url);
	    		}
			}
		}
	}
	
}
