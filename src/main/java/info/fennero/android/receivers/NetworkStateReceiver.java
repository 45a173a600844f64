/*
 * Reacts to connectivity broadcasts by walking the enabled accounts in the provider and either
 * restarting the service connection or tearing it down. The first broadcast an instance receives
 * is only logged. On later ones, a connected active network starts at most one background thread
 * that calls connect() every ten seconds until the service reports a connection. With no connected
 * network, it sends a closed broadcast, notifies the account's connection listener, shows a
 * message and disconnects the service.
 */
package info.fennero.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import info.fennero.android.AppCleaner;
import info.fennero.android.connection.ConnectionListener;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.nawrs.MelodyService;

public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Cleared by the first onReceive on this instance, so that call does nothing beyond logging.
     */
    private boolean firstCall = true;
    /**
     * Set when a retry thread starts and cleared by that thread once isConnected() turns true, so
     * a second broadcast in between starts no new thread.
     */
    private boolean reconnecting=false;
    
    @Override
    public void onReceive(final Context context, final Intent intent) {

        if(firstCall) {
            Log.e("netnetnet111","");
            firstCall = false;
        } else {
            Log.e("netnetnet22","");
            final MelodyService service=MelodyService.getInstance();
            ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            Log.e("netnetnet333",String.valueOf(activeNetwork));
            // Only rows whose enabled column is '1'; an empty or null cursor skips the loop but
            // still reaches the close below.
            Cursor cursor = service.getContentResolver().query(MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'", null, null);
            if (cursor!=null && cursor.getCount()>0) {
                cursor.moveToFirst();
                do {
                    String account = cursor.getString(cursor.getColumnIndex("jid")).trim();
                    if(activeNetwork != null && activeNetwork.isConnected()) {
                        // A reconnect is tried only for accounts that already have a connection
                        // object in the service.
                        if (service.getConnection(account)!=null) {
                            // The flag lets one retry thread run at a time, even with several
                            // enabled accounts.
                            if (!reconnecting) {
                                reconnecting=true;
                                new Thread(){
                                    @Override
                                    public void run() {
                                        while(!service.isConnected()) {
                                            service.connect();
                                            Log.e("ConListener","Trying to connect11111111111111");
                                            try { Thread.sleep(10000); } catch (Exception e) {}
                                        }
                                        reconnecting = false;
                                    }
                                }.start();
                                // Sent as soon as the thread starts, not after the connection
                                // succeeds.
                                context.sendBroadcast(new Intent("info.fennero.android.UPDATE"));
                            }
                        }
                    } else {
                        // This branch runs once per enabled account, so two enabled accounts give
                        // two broadcasts, two messages and two disconnect() calls.
                        Intent errorIntent = new Intent("info.fennero.android.CONNECTION_CLOSED");
                        errorIntent.putExtra("msg","\u062a\u0645 \u0642\u0637\u0639 \u0627\u0644\u0627\u062a\u0635\u0627\u0644");
                        context.sendBroadcast(errorIntent);
                        ConnectionListener conListener = service.getConnectionListener(account);
                        if (conListener!=null) {
                            Exception e = new Exception("انقطع الاتصال!");
                            conListener.connectionClosedOnError(e);
                        }
                        AppCleaner.showMessage(context, "انقطع الاتصال!");
                        service.disconnect();
                    }
                } while (cursor.moveToNext());
            }
            if (cursor!=null) {
                cursor.close();
            }
        }
    }
    
}
