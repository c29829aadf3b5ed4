/*
 * Posted by LinksFragment to its hidden list. It restores the first visible row saved as
 * linksScrollPos, or 0 if none was saved, then fades the list in and shows it.
 */
package obratra.adfoc.us;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

class LinksScrollRunnable implements Runnable
{
    final LinksFragment owner;

    private final ListView listView;

    LinksScrollRunnable (LinksFragment that, ListView listView) {owner = that; this.listView = listView;}


    @Override
    public void run()
    {
        listView.setSelection(App.getPrefs().getInt("linksScrollPos", 0));
        listView.startAnimation(AnimationUtils.loadAnimation(App.getActivity(), android.R.anim.fade_in));
        listView.setVisibility(View.VISIBLE);
    }
}
