/*
 * Intercepts each link tapped in the HTML viewer. Two exact relative paths open in-app screens
 * through App.navigateTo, and any other link goes to an external app; returning true keeps the
 * WebView from loading any of them itself.
 */
package obratra.adfoc.us;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class HtmlViewerClient extends WebViewClient
{
	final HtmlViewerFragment fragment;
	HtmlViewerClient(HtmlViewerFragment f)
	{
		fragment = f;
	}
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		//override terms links
		if(url.contentEquals("/terms"))
			App.navigateTo(2, 204, true);
		else if(url.contentEquals("/payout-rates"))
			App.navigateTo(2, 201, true);
		else
		{
			// A leading slash marks a site-relative path, which is made absolute before it is
			// handed to another app.
			if(url.indexOf("/") == 0)
				url = "http://adfoc.us" + url;
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				view.getContext().startActivity(browserIntent);
			} catch (ActivityNotFoundException e) {
				App.showToast("No valid app found for " + url);
			}
		}
        return true;
     }
}
