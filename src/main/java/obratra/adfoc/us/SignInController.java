/*
 * Starts an AccountSyncTask with the given email and password after switching to page 300, and can
 * cancel it and go back.
 */
package obratra.adfoc.us;

import android.os.AsyncTask;

public class SignInController {
	
	public String email, password; //for signing in
	private AccountSyncTask signInTask;
	private boolean cancelled;
	
	public void start() {
		cancelled = false;
		App.navigateTo(300, 0, true);
		signInTask = new AccountSyncTask();
		signInTask.email = email;
		signInTask.password = password;
		signInTask.execute();
	}
	
	/**
	 * Requires start to have run first, since signInTask is used directly.
	 */
	public void cancel() {
		cancelled = true;
		signInTask.cancel(true);
		App.goBack();
	}
	
	public boolean isRunning() {
		// The cancelled flag makes this false right after cancel, even before the task's status
		// changes.
		if (signInTask != null && !cancelled && signInTask.getStatus() == AsyncTask.Status.RUNNING) {
			return true;
		} else {
			return false;
		}
	}
	
}
