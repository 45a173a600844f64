/*
 * Turns Smack connection events into broadcasts sent through the service. A close, clean or on
 * error, becomes a CONNECTION_CLOSED intent whose "msg" extra holds the error text or an empty
 * string, and a successful reconnection becomes an UPDATE intent. Reconnect countdowns and failed
 * reconnections send nothing.
 */
package info.fennero.android.connection;

import android.content.Intent;

import info.fennero.android.nawrs.MelodyService;

/**
 * Watches one account's connection and tells the screens when it closes (CONNECTION_CLOSED, extra "msg") or comes
 * back (UPDATE).
 */
public class ConnectionListener implements org.jivesoftware.smack.ConnectionListener {
	private final MelodyService service;

	public ConnectionListener(MelodyService service) {
		this.service = service;
	}

	@Override
	public void connectionClosed() {
		closed("");
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		// A null exception or one without a message gives the same empty text as a clean close.
		closed(e == null || e.getMessage() == null ? "" : e.getMessage());
	}

	private void closed(String msg) {
		Intent intent = new Intent(MelodyService.CONNECTION_CLOSED);
		intent.putExtra("msg", msg);
		service.sendBroadcast(intent);
	}

	@Override
	public void reconnectingIn(int seconds) {
	}

	@Override
	public void reconnectionSuccessful() {
		service.sendBroadcast(new Intent(MelodyService.UPDATE));
	}

	@Override
	public void reconnectionFailed(Exception e) {
	}
}
