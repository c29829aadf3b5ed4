/*
 * Click handler on the sign-in page that builds a VIEW intent for App's base URL plus its register
 * path, asks the package manager whether any activity can take it, and either starts it or toasts
 * that no browser exists.
 */
package obratra.adfoc.us;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import java.util.List;

/**
 * Opens the site's sign-up page in whatever handles the web address.
 */
class RegisterClickListener implements View.OnClickListener {

	final SignInFragment owner;
	
	RegisterClickListener(SignInFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(App.getBaseUrl() + App.getRegisterPath()));
		PackageManager packageManager = App.getContext().getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// Starts only when some activity resolves the link.
		if (list.size() > 0) {
			// Started through the fragment, so a result for request code 0 goes to SignInFragment
			// rather than the activity.
			this.owner.startActivityForResult(intent, 0);
			App.showToast("Opening sign-up page...");
		} else
			App.showToast("You don't have a web browser app installed");
	}
}
