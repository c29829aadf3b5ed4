/*
 * Click handler that opens a facebook page. It first tries an app link, and if no activity
 * resolves it, it swaps in a web address and checks again. It then launches whichever link
 * resolves through the owning fragment, or shows a toast when neither does.
 */
package obratra.adfoc.us;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import java.util.List;

class FacebookClickListener implements View.OnClickListener {

	final SocialFragment owner;
	
	FacebookClickListener(SocialFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		App.vibrate(30);
		Intent fbIntent = new Intent(Intent.ACTION_VIEW);
		fbIntent.setData(Uri.parse("fb://page/304087926274867"));
		PackageManager packageManager = App.getContext().getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept implicit intents, so an empty list
		// means no handler would be found when the intent is started.
		List<ResolveInfo> list = packageManager.queryIntentActivities(fbIntent, PackageManager.MATCH_DEFAULT_ONLY);
		// fall back to the web page when no facebook app handles the link
		if (list.size() == 0) {
			fbIntent.setData(Uri.parse("http://www.facebook.com/AdFocusNetwork"));
			list = packageManager.queryIntentActivities(fbIntent, PackageManager.MATCH_DEFAULT_ONLY);
		}
		if (list.size() > 0) {
			this.owner.startActivityForResult(fbIntent, 0);
			App.showToast("Opening facebook page...");
		}
		else
			App.showToast("You don't have a web browser or facebook app installed");
	}
}
