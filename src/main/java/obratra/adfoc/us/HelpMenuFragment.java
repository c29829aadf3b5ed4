/*
 * Builds the help menu and hands clicks on its five entries to the hosting activity. onCreateView
 * hides the view and posts a fade-in, except in two-pane mode when the page hasn't changed.
 * onResume runs once the view exists; it wires the entries and, in two-pane mode, disables the
 * entry for the pending page.
 */
package obratra.adfoc.us;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HelpMenuFragment extends Fragment
{
    @Override
    public View onCreateView (LayoutInflater i, ViewGroup con, Bundle b)
    {
        // Create help menu view
        View v = i.inflate(R.layout.fragment_menu_help, con, false);

        // Handle fancy animations
        if (!App.isTwoPane() || App.getPreviousPage() != App.getCurrentPage())
        {
            // Set view to invisible and start runnable
            v.setVisibility(View.INVISIBLE);
            v.post(new HelpMenuFadeInRunnable(this, v));
        }

        // Return view
        return v;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Get activity
        ActivityMain activity = (ActivityMain)getActivity();
        if (activity != null)
        {
            // Get sub-menus
            View v = activity.findViewById(R.id.rlt_payout_rates);
            // Lookups search the activity's whole view tree. If the first entry isn't found,
            // nothing is wired; if it is, the other four are assumed present.
            if (v != null)
            {
                v.setOnClickListener(activity);
                activity.findViewById(R.id.rlt_faq).setOnClickListener(activity);
                activity.findViewById(R.id.rlt_privacy_policy).setOnClickListener(activity);
                activity.findViewById(R.id.rlt_terms_and_conditions).setOnClickListener(activity);
                activity.findViewById(R.id.rlt_about).setOnClickListener(activity);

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
