/*
 * Runs once, posted from AccountFragment.onCreateView. It scales the saved "accountScrollPos"
 * fraction by the ScrollView's height, the same measure onPause divided by, scrolls there and
 * fades in the root that was hidden at creation.
 */
package obratra.adfoc.us;

import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;

class ScrollRestoreTask implements Runnable
{
	final AccountFragment fragment;
	ScrollRestoreTask(AccountFragment f)
	{
		fragment = f;
	}
	public void run() 
	{
		SharedPreferences prefs = App.getPrefs();
		float scrollPos = prefs.getFloat("accountScrollPos", 0);
		int maxY = ((ScrollView) fragment.rootView).getHeight();
		// Example: a saved 0.5 with a height of 1200 scrolls to 600; with no saved value the
		// fraction is 0, the top.
		scrollPos = scrollPos * maxY;
		((ScrollView) fragment.rootView).scrollTo(0, Math.round(scrollPos));
		
		Animation fade = AnimationUtils.loadAnimation(App.getActivity(), android.R.anim.fade_in);
		fragment.rootView.startAnimation(fade);
		fragment.rootView.setVisibility(View.VISIBLE);
	}
}
