/*
 * Shows a room's administrators in a list tab and reloads them on every resume and on any UPDATE
 * broadcast that carries updatex set to true. The room is looked up in onCreateView from the
 * static account and room names on Owner, so Owner must have set them first. The admin query runs
 * on a worker thread, and its result reaches the list's AffiliateAdapter through the activity's UI
 * thread.
 */
package info.fennero.android.room;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import info.fennero.R;
import info.fennero.android.nawrs.MelodyService;

import java.util.Collection;

import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.muc.MultiUserChat;

public class AdminsFragment extends Fragment {

    private MultiUserChat chat;
    private ListView list;
    private BroadcastReceiver updateReceiver;

    public static void refresh(AdminsFragment fragment) {
        fragment.loadAdmins();
    }

    /**
     * Read inside the worker thread each time, so it sees the chat set by the latest onCreateView.
     */
    public static MultiUserChat getChat(AdminsFragment fragment) {
        return fragment.chat;
    }

    public static ListView getList(AdminsFragment fragment) {
        return fragment.list; 
    }

    /**
     * Returns at once; the list changes later, when the worker thread posts its result.
     */
    private void loadAdmins() {
        // Taken here: the query may outlast the screen.
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                // The admin query runs on this thread; the adapter update and the toast are posted to the UI
                // thread.
                // With no room found, the list keeps its current contents.
                if (getChat(AdminsFragment.this) != null) {
                    try {
                        // getAdmins() waits on the network here; an XMPPException becomes a short
                        // toast prefixed with "Admins: " instead of a list change.
                        final Collection<Affiliate> admins = getChat(AdminsFragment.this).getAdmins();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The cast holds because onCreateView installs an AffiliateAdapter
                                // on this list.
                                AffiliateAdapter affAdapter = (AffiliateAdapter)getList(AdminsFragment.this).getAdapter();
                                affAdapter.replaceMembers(admins);
                            }
                        });
                    } catch (final XMPPException e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Admins: " + e.getLocalizedMessage() , Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver created by the latest onResume(). Each onResume() builds a new one, so every
        // onResume() needs a matching call here.
        getActivity().unregisterReceiver(updateReceiver);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without the updatex extra, such as the one NetworkStateReceiver
                // sends, are ignored here.
                if(intent.getBooleanExtra("updatex", false)){
                    refresh(AdminsFragment.this);
                }
            }
        };
        getActivity().registerReceiver(updateReceiver, new IntentFilter("info.fennero.android.UPDATE"));
        // Runs on every resume, so coming back to the tab always queries the admins again.
        loadAdmins();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If this yields null, loadAdmins skips its query and the list stays as built here.
        chat = MelodyService.getInstance().getJoinedRooms(Owner.accountName).get(Owner.groupName);
        View view = inflater.inflate(R.layout.listmuc_admin, null);
        list = (ListView)view.findViewById(R.id.muc);
        list.setDividerHeight(3);
        list.setAdapter(new AffiliateAdapter(getActivity(), chat));
        return view;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
