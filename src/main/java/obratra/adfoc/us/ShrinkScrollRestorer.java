/*
 * Runnable posted by ShrinkFragment that turns the saved scroll fraction back into pixels, then
 * fades the view in and shows it. For example, 0.25 of a 1200 px view scrolls to 300.
 */
package obratra.adfoc.us;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;

class ShrinkScrollRestorer implements Runnable {
	
	final ShrinkFragment owner;
	private final ScrollView scrollView;
	
	ShrinkScrollRestorer(ShrinkFragment owner, ScrollView scrollView) {
		this.owner = owner;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		float shrinkScrollPos = 0f;
		try {
			// If the read fails, for example because the key holds a value of another type, the
			// view stays at the top.
			shrinkScrollPos = App.getPrefs().getFloat("shrinkScrollPos", 0f);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.scrollView.scrollTo(0, Math.round(shrinkScrollPos * this.scrollView.getHeight()));
		this.scrollView.startAnimation(AnimationUtils.loadAnimation(App.getActivity(), android.R.anim.fade_in));
		this.scrollView.setVisibility(View.VISIBLE);
	}
}
