package info.fennero.android.nawrs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import info.fennero.android.dbsqlitfor.MelodyProvider;

/**
 * The launcher: starts MelodyService, then opens the login screen when no account is enabled, else MainActivity.
 */
public class Launcher extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, MelodyService.class));
		Cursor cursor = getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
		boolean enabled = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		startActivity(new Intent(this, enabled ? MainActivity.class : rxsem.class));
		finish();
	}
}
