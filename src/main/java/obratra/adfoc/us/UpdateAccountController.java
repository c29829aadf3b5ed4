/*
 * Collects the account form values and sign-in details. start switches to page 300 and copies
 * every one of them into a new UpdateAccountTask before executing it, so they must all be set
 * beforehand.
 */
package obratra.adfoc.us;

import android.os.AsyncTask;

public class UpdateAccountController {
	
	public String email, password, //for signing in
	  		  	  name, address1, address2, city, state, zipcode, country, phone, paypalEmail, bitcoinWallet, csrfToken;
	/**
	 * paymentMethod picks the posted method; countryPosition is what is stored locally, while the
	 * country string is what is posted.
	 */
	public Integer paymentMethod, countryPosition; //payment: 0 = paypal, otherwise bitcoin
	private UpdateAccountTask updateTask;
	private boolean cancelled;
	
	public void start() {
		cancelled = false;
		App.navigateTo(300, 0, true);
		updateTask = new UpdateAccountTask();
		updateTask.csrfToken = csrfToken;
		updateTask.email = email;
		updateTask.password = password;
		updateTask.name = name;
		updateTask.address1 = address1;
		updateTask.address2 = address2;
		updateTask.city = city;
		updateTask.state = state;
		updateTask.zipcode = zipcode;
		updateTask.phone = phone;
		updateTask.paypalEmail = paypalEmail;
		updateTask.bitcoinWallet = bitcoinWallet;
		updateTask.country = country;
		updateTask.countryPosition = countryPosition;
		updateTask.paymentMethod = paymentMethod;
		updateTask.execute();
	}
	
	public boolean isRunning() {
		if (updateTask != null && updateTask.getStatus() == AsyncTask.Status.RUNNING) {
			return true;
		} else {
			return false;
		}
	}
	
}
