/*
 * Starts a payment request: switches to page 300, then passes credentials and the expected balance
 * to a new PaymentRequestTask and executes it.
 */
package obratra.adfoc.us;

import android.os.AsyncTask;

public class PaymentRequestRunner {
	
	public String email;
	public String password;
	public double balance;
	
	private PaymentRequestTask task;
	private boolean cancelled;
	
	public void start() {
		cancelled = false;
		App.navigateTo(300, 0, true);
		
		task = new PaymentRequestTask();
		task.email = email;
		task.password = password;
		task.balance = balance;

		task.execute();
	}
	
	/**
	 * cancel(true) may interrupt the worker. AsyncTask then skips onPostExecute, so going back
	 * happens here.
	 */
	public void cancel() {

		cancelled = true;
		task.cancel(true);
		App.goBack();
	}

	/**
	 * False before start is first called, and again once the task is pending or finished.
	 */
	public boolean isRunning() {
		return (task != null && task.getStatus() == AsyncTask.Status.RUNNING);
	}
}
