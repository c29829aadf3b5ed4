/*
 * Builds the main menu and fades it in, unless two-pane mode is showing the same page as before.
 * On resume it hands clicks on all ten entries to the hosting ActivityMain. In two-pane mode it
 * disables the entry for the pending page, so that entry no longer reacts to clicks.
 */
package obratra.adfoc.us;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MainMenuFragment extends Fragment
{
    @Override
    public View onCreateView (LayoutInflater i, ViewGroup con, Bundle b)
    {
        // Create main menu view
        View v = i.inflate(R.layout.fragment_menu_main, con, false);

        // Handle fancy animations
        if (!App.isTwoPane() || App.getPreviousPage() != App.getCurrentPage())
        {
            // Set view to invisible and start runnable
            v.setVisibility(View.INVISIBLE);
            // Hiding the view before the post keeps it unseen until the runnable starts the
            // fade-in after this pass.
            v.post(new MainMenuFadeInRunnable(this, v));
        }

        // Return view
        return v;
    }


    @Override
    public void onResume ()
    {
        super.onResume();

        // Get activity
        ActivityMain activity = (ActivityMain)getActivity();
        if (activity != null)
        {
            // Get sub-menus
            View v = activity.findViewById(R.id.rlt_news);
            // Lookups go through the activity's view tree. If the first entry isn't found, none
            // are wired; if it is, the other nine are assumed present.
            if (v != null)
            {
                v.setOnClickListener(activity);
                activity.findViewById(R.id.rlt_overview).setOnClickListener(activity);
                activity.findViewById(R.id.rlt_history).setOnClickListener(activity);
                activity.findViewById(R.id.rlt_shrink).setOnClickListener(activity);
                activity.findViewById(R.id.rlt_links).setOnClickListener(activity);
                activity.findViewById(R.id.rlt_referrals).setOnClickListener(activity);
                activity.findViewById(R.id.rlt_payments).setOnClickListener(activity);
                activity.findViewById(R.id.rlt_account).setOnClickListener(activity);
                activity.findViewById(R.id.rlt_social).setOnClickListener(activity);
                activity.findViewById(R.id.rlt_help).setOnClickListener(activity);

                // Disable the selected menu item
                if (App.isTwoPane() && App.getPendingPage() != 0)
                {
                    // A pending page of 0 disables nothing, and an id the activity can't find
                    // leaves every entry enabled.
                    v = activity.findViewById(App.pageToMenuId(App.getPendingPage()));
                    if (v != null)
                    {
                        v.setEnabled(false);
                    }
                }
            }
        }
    }
}
