/*
 * Shows the PayPal field when the PayPal button is checked and the bitcoin field for any other id,
 * including -1 when the group is cleared. It reads the fragment's rootView, which onCreateView
 * sets before attaching this listener.
 */
package obratra.adfoc.us;

import android.view.View;
import android.widget.RadioGroup;

class PaymentMethodListener implements android.widget.RadioGroup.OnCheckedChangeListener
{
	final AccountFragment fragment;
	PaymentMethodListener(AccountFragment f)
	{
		fragment = f;
	}
	public void onCheckedChanged(RadioGroup group, int checkedId) 
	{
			if(checkedId == R.id.user_paypal)
			{
				fragment.rootView.findViewById(R.id.user_payment_paypal).setVisibility(View.VISIBLE);
				fragment.rootView.findViewById(R.id.user_payment_bitcoin).setVisibility(View.GONE);
			}
			else
			{
				fragment.rootView.findViewById(R.id.user_payment_paypal).setVisibility(View.GONE);
				fragment.rootView.findViewById(R.id.user_payment_bitcoin).setVisibility(View.VISIBLE);
			}
	}
}
