/*
 * Click handler that opens a twitter follow link. It first checks that some activity can view the
 * link, then launches it through the owning fragment; otherwise it shows a toast. Unlike the
 * facebook handler, it has no second address to fall back to.
 */
package obratra.adfoc.us;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import java.util.List;

class TwitterClickListener implements View.OnClickListener {

	final SocialFragment owner;
	
	TwitterClickListener(SocialFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		App.vibrate(30);
		Intent tweetIntent = new Intent(Intent.ACTION_VIEW);
		tweetIntent.setData(Uri.parse("https://twitter.com/intent/follow?original_referer=http%3A%2F%2Fadfoc.us%2Fuser&screen_name=adfocushelp&tw_p=followbutton&variant=2.0"));
		PackageManager packageManager = App.getContext().getPackageManager();
		// An empty list means no installed browser or twitter app accepts the link, so starting it
		// would throw ActivityNotFoundException.
		List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
			this.owner.startActivityForResult(tweetIntent, 0);
			App.showToast("Opening twitter page...");
		}
		else
			App.showToast("You don't have a web browser or twitter app installed");
	}
}
