/*
 * Handles the buy-points button of the low-credit dialog by starting the service activity.
 */
package info.fennero.android.room;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import info.fennero.android.nawrs.service;

public class BuyPointsListener implements DialogInterface.OnClickListener {
	

	 
	public BuyPointsListener(UploadConfirmListener uploadConfirmListener) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		 // Uses the static context that the most recently built RoomListAdapter stored.
		 Context appContext = RoomListAdapter.appContext;
		 appContext.startActivity(new Intent(appContext , service.class));
	}

}
