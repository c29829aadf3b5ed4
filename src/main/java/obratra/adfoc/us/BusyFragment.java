/*
 * Shows a busy status message. setStatus stores the text, and when the activity already holds the
 * status view it updates that view and makes it visible at once; otherwise onCreateView applies
 * the stored text when the view is inflated.
 */
package obratra.adfoc.us;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BusyFragment extends Fragment {
	String status;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_busy, container, false);
		TextView busy = (TextView) rootView.findViewById(R.id.tvBusyStatus);
		busy.setText(status);
		rootView.bringToFront();
		return rootView;
	}

	public void setStatus(String str)
	{
		status = str;
		if(App.getActivity() != null)
		{
			TextView tv = (TextView)App.getActivity().findViewById(R.id.tvBusyStatus);
			if(tv != null)
			{
				tv.setText(status);
				tv.setVisibility(View.VISIBLE);
			}
		}
	}
}
