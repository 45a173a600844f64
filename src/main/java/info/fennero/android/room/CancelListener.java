/*
 * Cancel handler for the low-credit dialog; its click does nothing, so the dialog just closes.
 */
package info.fennero.android.room;

import android.content.DialogInterface;

public class CancelListener implements DialogInterface.OnClickListener {

	public CancelListener(UploadConfirmListener uploadConfirmListener) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
