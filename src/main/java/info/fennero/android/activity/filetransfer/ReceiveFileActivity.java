/*
 * Shows an incoming file offer held by MelodyService and lets the user accept or reject it.
 * onCreate reads the pending request once and wires the two buttons only when a request exists.
 * Accepting starts a background thread that picks a free name in the external Download folder,
 * accepts the offer, and polls the transfer every second, reporting its status through AppCleaner.
 * The activity finishes right after either choice, so the download thread keeps running after it
 * closes.
 */
package info.fennero.android.activity.filetransfer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.fennero.R;
import info.fennero.android.AppCleaner;
import info.fennero.android.ThemeColors;
import info.fennero.android.nawrs.MelodyService;

import java.io.File;

import other.melody.xmpp.filetransfer.FileTransfer;
import other.melody.xmpp.filetransfer.FileTransferRequest;
import other.melody.xmpp.filetransfer.IncomingFileTransfer;

public class ReceiveFileActivity extends Activity implements View.OnClickListener {
	/**
	 * Resolved once when the class loads; every saved file goes directly under this folder.
	 */
	private final static String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download";

	private Button acceptButton;

	private Button rejectButton;

	private FileTransferRequest request;

	@Override
	public void onClick(View v) {
		if (v == acceptButton) {
			new Thread(){
				public void run(){
				try {
					// Ensure that the "Download" directory exists
					new File(downloadDir).mkdirs();

					// Create a name for the saved file; only the last path segment of the sender's name is used
					File file = new File(downloadDir+"/"+new File(String.valueOf(request.getFileName())).getName());
					// A file of that name already there is kept: the new one takes a numbered name beside it
					for (int i = 1; file.exists(); i++) {
						// Example: if photo.jpg exists, this tries 1-photo.jpg, then 2-photo.jpg,
						// and stops at the first name not on disk.
						file = new File(downloadDir+"/"+i+"-"+new File(String.valueOf(request.getFileName())).getName());
					}

					// Accept it
					IncomingFileTransfer transfer = request.accept();

					transfer.recieveFile(file);
					String fileName = request.getFileName();
					// Polls once a second until the transfer reports done; an interrupt is ignored
					// and polling simply continues.
					while(!transfer.isDone()) {
						AppCleaner.showTransferStatus(fileName, transfer.getStatus());
						try {
							Thread.sleep(1000);
						}
						catch (InterruptedException e) {
						}
					}
					// The loop exits before reporting, so this shows the status the transfer ended
					// with.
					AppCleaner.showTransferStatus(fileName, transfer.getStatus());
					}catch(Exception e){
					// Any failure while naming, accepting or receiving is reported as an error
					// status under the offered file name.
					AppCleaner.showTransferStatus(request.getFileName(), FileTransfer.Status.error);	
				}
				}
			}.start();

		} else if (v == rejectButton) {
			// Reject it
			request.reject();
		} else {
			// Clicks from any other view leave the activity open.
			return;
		}

		// Runs for both buttons; after an accept, the thread started above keeps running once the
		// activity is gone.
		finish();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setTheme(ThemeColors.useDarkTheme ? R.style.AppThemeLight : R.style.AppThemeDark);

		setContentView(R.layout.receive_file);
		setTitle(R.string.AcceptFile);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		((LinearLayout) findViewById(R.id.linear)).setBackgroundColor(ThemeColors.backgroundColor);
		Log.e("RECEIVEFILE","sdfsdf");
		MelodyService service = MelodyService.getInstance();
		request = service.getFileTransferRequest();
		// Without a pending request the fields stay empty and neither button gets a listener, so
		// tapping them does nothing.
		if (request != null) {
			((TextView) findViewById(R.id.from)).setText(request.getRequestor() + "");
			((TextView) findViewById(R.id.name)).setText(request.getFileName() + "");
			((TextView) findViewById(R.id.size)).setText(request.getFileSize()  +"");
			((TextView) findViewById(R.id.mime)).setText(request.getMimeType()   +"");
			((TextView) findViewById(R.id.desc)).setText(request.getDescription()   +"");
	
			acceptButton = (Button) findViewById(R.id.ok);
			acceptButton.setOnClickListener(this);
			rejectButton = (Button) findViewById(R.id.cancel);
			rejectButton.setOnClickListener(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (request != null) {
				// Leaving through the home arrow rejects any pending request before closing.
				request.reject();
			}
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
