/*
 * No button of the payment request dialog; it only dismisses that dialog, so no payment is
 * requested.
 */
package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

class PaymentRequestCancelListener implements View.OnClickListener
{
    final PaymentsFragment owner;

    private final Dialog dialog;

    PaymentRequestCancelListener (PaymentsFragment that, Dialog dialog) {owner = that; this.dialog = dialog;}


    @Override
    public void onClick (View v) {dialog.dismiss();}
}
