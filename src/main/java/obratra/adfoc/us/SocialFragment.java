/*
 * Screen with three image buttons that get click listeners opening the facebook, twitter and forum
 * pages. The root view starts invisible, and a FadeInRunnable posted to its queue fades it in on a
 * later pass of the UI thread.
 */
package obratra.adfoc.us;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SocialFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_social, container, false);
		rootView.findViewById(R.id.ivFacebook).setOnClickListener(new FacebookClickListener(this));
		rootView.findViewById(R.id.ivTwitter).setOnClickListener(new TwitterClickListener(this));
		rootView.findViewById(R.id.ivForum).setOnClickListener(new ForumClickListener(this));
		rootView.setVisibility(View.INVISIBLE);
		rootView.post(new FadeInRunnable(this, rootView));
		return rootView;
	}
}
