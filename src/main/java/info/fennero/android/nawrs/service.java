package info.fennero.android.nawrs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import info.fennero.R;
import info.fennero.android.session.UserInfo;

/**
 * The store screen: shows the account's points. Points are only granted by the server; this
 * screen offers no purchase.
 */
public class service extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store);
		((TextView) findViewById(R.id.points)).setText(UserInfo.points);
		findViewById(R.id.store_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
