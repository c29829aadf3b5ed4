/*
 * Runnable that plays the platform fade-in animation on one view and then makes that view visible;
 * SocialFragment posts it to reveal its root view.
 */
package obratra.adfoc.us;

import android.view.View;
import android.view.animation.AnimationUtils;

class FadeInRunnable implements Runnable {

	final SocialFragment owner;
	private final View view;
	
	FadeInRunnable(SocialFragment owner, View view) {
		this.owner = owner;
		this.view = view;
	}

	@Override
	public void run() {
		this.view.startAnimation(AnimationUtils.loadAnimation(App.getActivity(), android.R.anim.fade_in));
		this.view.setVisibility(View.VISIBLE);
	}
}
