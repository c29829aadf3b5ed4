/*
 * Runs on every new WebView picture. It always hides the activity's progress indicator. On the
 * first picture only, it applies the saved scroll fraction and fades in the hidden WebView; the
 * ScrollPosTag restored flag makes later pictures skip that step.
 */
package obratra.adfoc.us;

import android.graphics.Picture;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;

class PictureScrollListener implements WebView.PictureListener
{
	final HtmlViewerFragment fragment;
	PictureScrollListener(HtmlViewerFragment f)
	{
		fragment = f;
	}
	public void onNewPicture(WebView view, Picture picture) {
		ActivityMain activity = (ActivityMain)fragment.getActivity();
		if(activity != null)
		{	
			activity.setProgressBarIndeterminateVisibility(false);
			ScrollPosTag tag = (ScrollPosTag)view.getTag();
			if(tag != null && !tag.isRestored())
			{
				float scrollPos = tag.getScrollPos();
				int maxY = view.getContentHeight();
				// Example: a saved 0.2 times a content height of 1500 scrolls to 300.
				scrollPos = scrollPos * maxY;
				view.scrollTo(0, Math.round(scrollPos));
				tag.markRestored();
				
				Animation fade = AnimationUtils.loadAnimation(App.getActivity(), android.R.anim.fade_in);
				view.startAnimation(fade);
				view.setVisibility(View.VISIBLE);
			}
		}
	}
}
