/*
 * Click handler that discards the saved "shrink" preference and the cached rows, commits that
 * change, navigates to the current and pending pages again, and then closes the dialog.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

class ResetShrinkListener implements View.OnClickListener {
	final ActivityMain activity;
    private final Dialog dialog;

    ResetShrinkListener(ActivityMain activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void onClick(View v) {
    	App.rows = null;
    	App.getPrefsEditor().remove("shrink");
    	App.getPrefsEditor().commit();
		App.navigateTo(App.getCurrentPage(), App.getPendingPage(), false);
    	dialog.dismiss();
    }
}
