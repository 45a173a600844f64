/*
 * Stand-in for android.net.sip.SipAudioCall, gone from the SDK. There is no SIP stack or audio
 * device here: the call keeps who is on each side and its state, answering and ending it tell the
 * listener, and no sound is sent.
 */
package android.net.sip;

public class SipAudioCall {

    /** Told when the call is answered and when it ends. */
    public static class Listener {
        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }
    }

    private final String callId;
    private final SipProfile localProfile;
    private final SipProfile peerProfile;
    private Listener listener;
    private boolean inCall;
    private boolean ended;

    SipAudioCall(String callId, SipProfile localProfile, SipProfile peerProfile, Listener listener) {
        this.callId = callId;
        this.localProfile = localProfile;
        this.peerProfile = peerProfile;
        this.listener = listener;
    }

    public String getCallId() {
        return callId;
    }

    public SipProfile getLocalProfile() {
        return localProfile;
    }

    /** The caller. */
    public SipProfile getPeerProfile() {
        return peerProfile;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isInCall() {
        return inCall;
    }

    /** Answers the call; the timeout (seconds) has nothing to wait for here. */
    public void answerCall(int timeout) throws SipException {
        if (ended) {
            throw new SipException("Call " + callId + " has ended");
        }
        inCall = true;
        if (listener != null) {
            listener.onCallEstablished(this);
        }
    }

    /** Ends the call. */
    public void endCall() {
        if (ended) {
            return;
        }
        ended = true;
        inCall = false;
        if (listener != null) {
            listener.onCallEnded(this);
        }
    }
}
