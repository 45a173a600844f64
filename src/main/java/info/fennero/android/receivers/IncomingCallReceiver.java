package info.fennero.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.util.Log;

import info.fennero.android.nawrs.MelodyService;

/**
 * Listens for incoming SIP calls, takes them and hands them off to MelodyService.
 */
public class IncomingCallReceiver extends BroadcastReceiver {
	/**
	 * Takes the incoming call through the account's SipManager and hands it
	 * over to MelodyService.
	 * @param context The context under which the receiver is running.
	 * @param intent The intent being received.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
                // The "account" extra names the local SIP profile; without it the broadcast is
                // ignored.
                String localProfileUri = intent.getStringExtra("account");
		if (localProfileUri == null) return;
                try {
                    MelodyService service = MelodyService.getInstance();
                    SipManager manager = service.getSipManager(localProfileUri);
                    // With no SipManager for that profile, the call is neither taken nor handed
                    // on.
                    if (manager != null){
                        SipAudioCall call = manager.takeAudioCall(intent,null);
                        if (call != null) service.handleIncomingCall(call);
                    }
		} catch (SipException e) {
			// A failed take is only logged, and MelodyService never sees the call.
			Log.e("IncomingListener", e.getLocalizedMessage());
		}
	}
}
