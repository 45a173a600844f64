/*
 * Accepts any broadcast it is registered for and ignores it, since onReceive has an empty body.
 */
package info.fennero.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EmptyReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {}
    
}
