/*
 * Posted by HelpMenuFragment to its hidden view; when it runs, it starts the platform fade-in
 * animation on that view and makes it visible.
 */
package obratra.adfoc.us;

import android.view.View;
import android.view.animation.AnimationUtils;

class HelpMenuFadeInRunnable implements Runnable
{
    final HelpMenuFragment owner;

    private final View view;

    HelpMenuFadeInRunnable (HelpMenuFragment that, View view) {owner = that; this.view = view;}


    @Override
    public void run()
    {
        view.startAnimation(AnimationUtils.loadAnimation(App.getActivity(), android.R.anim.fade_in));
        view.setVisibility(View.VISIBLE);
    }
}
