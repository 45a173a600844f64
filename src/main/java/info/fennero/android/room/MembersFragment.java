package info.fennero.android.room;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

public class MembersFragment extends android.support.v4.app.Fragment {

	
		/**
		 * Null when Owner.groupName has no chat under Owner.accountName, and loadMembers then does
		 * nothing.
		 */
		private MultiUserChat muc;
		private ListView membersList;

		private BroadcastReceiver updateReceiver;

		/**
		 * muc.getMembers() runs on the thread, which posts the list update to runOnUiThread. A
		 * failure shows as a toast prefixed "Members: ".
		 */
		private void loadMembers() {
			// Taken here: the query may outlast the screen.
			final Activity activity = getActivity();
			new Thread() {
				@Override
				public void run() {
					if (muc != null) {
						try {
							// Remove any old members and add the new
							// members
							final Collection<Affiliate> members = muc
									.getMembers();
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									((AffiliateAdapter) membersList
											.getAdapter())
											.replaceMembers(members);
								}
							});
						} catch (final XMPPException e) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(activity,
											"Members: " + e.getLocalizedMessage(),
											Toast.LENGTH_SHORT).show();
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
			// Pairs with the registration in onResume(). Unregistering a receiver that was never
			// registered throws IllegalArgumentException.
			getActivity().unregisterReceiver(updateReceiver);
		}

		@Override
		public void onResume() {
			super.onResume();

			updateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Only UPDATE intents with updatex set to true trigger a reload, as
					// AffiliateAdapter sends after an affiliation change.
					if (intent.getBooleanExtra("updatex", false)) 
					{
						
						refreshMembers(MembersFragment.this);
						
					}

				}
			};
			getActivity().registerReceiver(updateReceiver,new IntentFilter("info.fennero.android.UPDATE"));

			// The initial load, run each time the receiver is registered.
			loadMembers();
		}

		/**
		 * Called to have the fragment instantiate its user interface view.
		 * 
		 * @param inflater
		 *            - The LayoutInflater object that can be used to inflate
		 *            any views in the fragment
		 * @param container
		 *            - If non-null, this is the parent view that the fragment's
		 *            UI should be attached to. The fragment should not add the
		 *            view itself, but this can be used to generate the
		 *            LayoutParams of the view.
		 * @param savedInstanceState
		 *            - If non-null, this fragment is being re-constructed from a
		 *            previous saved state as given
		 */
		@Override
		public View onCreateView(
				LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			MelodyService service = MelodyService.getInstance();
			muc = service.getJoinedRooms(Owner.accountName)
					.get(Owner.groupName);
			// Inflate the view for this fragment
			View v = inflater.inflate(R.layout.listmuc_admin, null);
			membersList = (ListView) v.findViewById(R.id.muc);
			   membersList.setDividerHeight(3);
			// The adapter gets the same muc, possibly null, and uses it for its affiliation change
			// requests.
			membersList.setAdapter(new AffiliateAdapter(getActivity(),muc));
			return v;
		}

		public static void refreshMembers(MembersFragment fragment) {
			fragment.loadMembers();
			
		}

		public static MultiUserChat getMuc(MembersFragment fragment) {
			
			return fragment.muc;
		}
		
		public static ListView getMembersList(MembersFragment fragment) {
			
			return fragment.membersList;
		}
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
	}

	

}
