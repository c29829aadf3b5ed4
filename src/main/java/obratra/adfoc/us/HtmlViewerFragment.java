/*
 * Displays an HTML page stored in preferences under the key given by the "content" argument and
 * keeps its scroll position as a fraction of the content height. onCreateView hides the WebView
 * and tags it with a ScrollPosTag holding the saved fraction. PictureScrollListener scrolls to
 * that fraction and shows the WebView once the page renders. onPause saves the new fraction only
 * after that restore has happened.
 */
package obratra.adfoc.us;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

public class HtmlViewerFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_html_viewer, container, false);
		
		// In two-pane layouts the title row is hidden, so the "title" argument is read only in
		// single-pane mode.
		if(App.isTwoPane())
		{
			rootView.findViewById(R.id.tv_page_title).setVisibility(View.GONE);
			rootView.findViewById(R.id.tv_page_title_sep).setVisibility(View.GONE);
		}
		else
		{
			String title = getArguments().getString("title");
			TextView textView = (TextView) rootView.findViewById(R.id.tv_page_title);
			textView.setText(title);
		}
		
		String contentKey = getArguments().getString("content");
		SharedPreferences prefs = App.getPrefs();
		WebView webView = (WebView) rootView.findViewById(R.id.tvHTMLViewerContent);
		// The scroll key is the content key plus "ScrollPos"; 0, the top, is used when none has
		// been saved.
		webView.setTag(new ScrollPosTag(this, prefs.getFloat(contentKey + "ScrollPos", 0)));
		webView.setPictureListener(new PictureScrollListener(this));
		App.getActivity().setProgressBarIndeterminateVisibility(true);
		webView.setWebViewClient(new HtmlViewerClient(this));
		String pageHtml = "<br><br><center><font color=red>Content not available</font><br><br>Try performing a sync</center>";
		pageHtml = prefs.getString(contentKey, pageHtml);
        webView.loadDataWithBaseURL(null, pageHtml, "text/html", "utf-8", null);
		webView.setVisibility(View.INVISIBLE);

		return rootView;
	}
	@Override
 	public void onPause() {
		ActivityMain activity = (ActivityMain)getActivity();
		if(activity != null)
		{
			WebView webView = (WebView)activity.findViewById(R.id.tvHTMLViewerContent);
			// Without the isRestored() check, pausing before the first render would overwrite the
			// saved fraction with the top position.
			if(webView != null && ((ScrollPosTag)webView.getTag()).isRestored())
			{
				String contentKey = getArguments().getString("content");
				// Example: scrollY 300 over a content height of 1500 saves 0.2.
				float scrollPos = (float)webView.getScrollY() / (float)webView.getContentHeight();
				App.getPrefsEditor().putFloat(contentKey + "ScrollPos", scrollPos);
				App.getPrefsEditor().commit();
			}
		}
		super.onPause();
	}
	@Override
	public void onDestroyView() {
		ActivityMain activity = App.getActivity();
		if(activity != null)
			activity.setProgressBarIndeterminateVisibility(false);
		super.onDestroyView();
	}
}
