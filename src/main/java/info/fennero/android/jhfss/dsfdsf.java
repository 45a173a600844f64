/*
 * Registers a new account on the fixed server and returns to the login screen. The button checks
 * the user name and password, disables itself and starts a background task that connects, creates
 * the account and disconnects. The task's result decides the outcome: an error message re-enables
 * the button in a toast, and null announces success and goes back to login, as the back key also
 * does.
 */
package info.fennero.android.jhfss;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import info.fennero.R;
import info.fennero.android.nawrs.rxsem;

import other.melody.ejabberd.AccountManager;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;

/**
 * New account: a user name and a password registered in-band (XEP-0077) on messenger.example,
 * then back to the login screen.
 */
public class dsfdsf extends Activity {

	private EditText userField;
	private EditText passwordField;
	private Button registerButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_account);
		userField = (EditText) findViewById(R.id.new_user);
		passwordField = (EditText) findViewById(R.id.new_password);
		registerButton = (Button) findViewById(R.id.new_register);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String user = userField.getText().toString().trim();
				String password = passwordField.getText().toString();
				// Only the part before the first @ is kept, so "ann@host" becomes "ann" and
				// "@host" becomes empty and fails the length check.
				if (user.contains("@")) {
					user = user.split("@")[0];
				}
				if (user.length() < 2) {
					userField.setError(getString(R.string.Pleaseaddyouraccount));
				} else if (password.length() < 1) {
					passwordField.setError(getString(R.string.Enterthepassword));
				} else {
					// The button stays disabled while the task runs so a second tap can't start
					// another registration; only an error enables it again.
					registerButton.setEnabled(false);
					new RegisterTask().execute(user, password);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		backToLogin();
	}

	private void backToLogin() {
		startActivity(new Intent(this, rxsem.class));
		finish();
		// The slide animation is set after finish so it applies to leaving this screen for login.
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}

	/** Returns null when the account was made, else the server's error. */
	private class RegisterTask extends AsyncTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {
			XMPPConnection connection = new XMPPConnection("messenger.example");
			try {
				connection.connect();
				new AccountManager(connection).createAccount(params[0], params[1]);
				return null;
			} catch (XMPPException e) {
				// A server error without a message is shown as the generic try-again text, so the
				// result is never null on failure.
				return e.getMessage() != null ? e.getMessage() : getString(R.string.Tryagainlater);
			} finally {
				// Runs on both the success and the error path, so the connection made only for
				// registration is always closed.
				connection.disconnect();
			}
		}

		@Override
		public void onPostExecute(String error) {
			if (error != null) {
				registerButton.setEnabled(true);
				Toast.makeText(dsfdsf.this, error, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(dsfdsf.this, R.string.Accountcreated, Toast.LENGTH_LONG).show();
			backToLogin();
		}
	}
}
