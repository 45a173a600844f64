/*
 * Stand-in for android.net.sip.SipManager, gone from the SDK. It hands over the incoming call that
 * an intent carries: the call id in EXTRA_CALL_ID and the caller's session offer (SDP) in
 * EXTRA_OFFER_SD, whose origin line "o=<user> ... IN IP4 <host>" names the caller; the intent's
 * "account" extra names the local profile (IncomingCallReceiver reads it too).
 */
package android.net.sip;

import android.content.Context;
import android.content.Intent;

public class SipManager {

    public static final String EXTRA_CALL_ID = "android:sipCallID";
    public static final String EXTRA_OFFER_SD = "android:sipOfferSD";

    /** The manager for this device; the context is not needed here. */
    public static SipManager newInstance(Context context) {
        return new SipManager();
    }

    /** Whether the intent carries an incoming call. */
    public static boolean isIncomingCallIntent(Intent intent) {
        return intent != null && intent.getStringExtra(EXTRA_CALL_ID) != null
                && intent.getStringExtra(EXTRA_OFFER_SD) != null;
    }

    /** The call the intent carries, with the listener set on it. */
    public SipAudioCall takeAudioCall(Intent intent, SipAudioCall.Listener listener) throws SipException {
        if (!isIncomingCallIntent(intent)) {
            throw new SipException("Not an incoming call intent");
        }
        String account = intent.getStringExtra("account");
        SipProfile local = SipProfile.parse(account == null ? "" : account);
        return new SipAudioCall(intent.getStringExtra(EXTRA_CALL_ID), local,
                caller(intent.getStringExtra(EXTRA_OFFER_SD)), listener);
    }

    private static SipProfile caller(String offer) throws SipException {
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("o=")) {
                String[] origin = line.substring(2).trim().split(" ");
                if (origin.length == 6) {
                    return new SipProfile(origin[0], origin[5]);
                }
            }
        }
        throw new SipException("The session offer names no caller");
    }
}
