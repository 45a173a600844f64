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

/**
 * Owners tab of Owner, built like AdminsFragment: fills its list from the room's owners and
 * reloads on UPDATE broadcasts carrying "updatex". BlockedFragment shows another affiliation the same way.
 */
public class OwnersFragment extends Fragment {

    private MultiUserChat chat;
    private ListView list;
    private BroadcastReceiver updateReceiver;

    /** The affiliates this tab lists. */
    protected Collection<Affiliate> loadAffiliates(MultiUserChat room) throws XMPPException {
        return room.getOwners();
    }

    /** The tab's name in its error toast. */
    protected String title() {
        return "Owners";
    }

    private void loadOwners() {
        // Taken here: the query may outlast the screen.
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                // The query runs on this thread; the list update and the toast are posted to the UI thread.
                if (chat != null) {
                    try {
                        final Collection<Affiliate> affiliates = loadAffiliates(chat);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((AffiliateAdapter) list.getAdapter()).replaceMembers(affiliates);
                            }
                        });
                    } catch (final XMPPException e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, title() + ": " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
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
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("updatex", false)) {
                    loadOwners();
                }
            }
        };
        getActivity().registerReceiver(updateReceiver, new IntentFilter("info.fennero.android.UPDATE"));
        loadOwners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chat = (MultiUserChat) MelodyService.getInstance().getJoinedRooms(Owner.accountName).get(Owner.groupName);
        View view = inflater.inflate(R.layout.listmuc_admin, null);
        list = (ListView) view.findViewById(R.id.muc);
        list.setDividerHeight(3);
        list.setAdapter(new AffiliateAdapter(getActivity(), chat));
        return view;
    }
}
