package obratra.adfoc.us;

import android.app.Dialog;
import android.view.View;

/**
 * Yes button of the payment request dialog. It closes the dialog, then calls App.requestPayment.
 */
class PaymentRequestConfirmListener implements View.OnClickListener
{
    final PaymentsFragment owner;

    private final Dialog dialog;

    PaymentRequestConfirmListener (PaymentsFragment that, Dialog dialog) {owner = that; this.dialog = dialog;}


    @Override
    public void onClick (View v)
    {
        dialog.dismiss();
        App.requestPayment();
    }
}
