/*
 * Hands the entered credentials, token and withdrawal choice to a new LoginTask, runs it, and
 * reports whether that task is running.
 */
package obratra.adfoc.us;

import android.os.AsyncTask;

public class LoginController {

	public String email, password, csrfToken;
	public boolean automaticWithdrawal;
	private LoginTask loginTask;
	private boolean finished;

	public void start() {
		finished = false;
		App.navigateTo(300, 0, true);

		// A new task is made on each call because an AsyncTask runs only once, so isRunning tracks
		// only the newest one.
		loginTask = new LoginTask();
		loginTask.email = email;
		loginTask.password = password;
		loginTask.automaticWithdrawal = automaticWithdrawal;
		loginTask.csrfToken = csrfToken;

		loginTask.execute();
	}

	public boolean isRunning() {
		return loginTask != null
				&& loginTask.getStatus() == AsyncTask.Status.RUNNING;
	}
}
