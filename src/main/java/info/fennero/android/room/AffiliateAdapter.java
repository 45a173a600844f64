package info.fennero.android.room;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.fennero.R;
import info.fennero.android.mymenu.MenuItem2;
import info.fennero.android.mymenu.PopupMenu;
import info.fennero.android.nawrs.MelodyService;
import info.fennero.android.talk.MeloDyTalkApp;

import java.util.Collection;

import other.melody.ejabberd.packet.IQ;
import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.MUCAdmin;

/**
 * The AffiliateAdapter is an extended ArrayAdapter that contains and displays
 * the members of a multi-user chat room.
 * 
 */
public class AffiliateAdapter extends ArrayAdapter<Affiliate> {

	/**
	 * Used for the popup menu, the row inflater and the UPDATE broadcasts that make
	 * MembersFragment reload.
	 */
	private Context context;
	private MultiUserChat muc;

	/**
	 * Constructor of the AffiliateAdapter class.
	 * 
	 * @param context
	 *            - The context in which the adapter is running
	 * @param muc
	 *            - The MultiUserChat for which the members should be
	 *            displayed
	 */
	public AffiliateAdapter(Context context, MultiUserChat muc) {
		super(context,R.id.item);
		this.context = context;
		this.muc = muc;
	}

	/**
	 * Shows the affiliation choices for one member jid. Choosing one sends a single MUC admin set
	 * request to the room and then asks the members list to reload.
	 */
	private void showAffiliateMenu(View view, final String jid) {
		PopupMenu menu = new PopupMenu(context, 1);

		// These titles must match the strings compared in the click handler below, because that
		// comparison is what picks the affiliation.
		MenuItem2 ownerItem = new MenuItem2(2, MeloDyTalkApp.getResString(R.string.owner));
		MenuItem2 adminItem = new MenuItem2(3, MeloDyTalkApp.getResString(R.string.admin));
		MenuItem2 memberItem = new MenuItem2(3, MeloDyTalkApp.getResString(R.string.member));
		MenuItem2 participantItem = new MenuItem2(3,
				MeloDyTalkApp.getResString(R.string.participant));

		menu.addItem(ownerItem);
		menu.addItem(adminItem);
		menu.addItem(memberItem);
		menu.addItem(participantItem);
		

		menu.setOnItemClickListener(new PopupMenu.OnItemClickListener() {
			@Override
			public void onItemClick(PopupMenu source, int pos, int actionId) {
				// Admin, member and participant all share id 3, so the choice is matched by title
				// rather than by actionId.
				MenuItem2 item = menu.getItem(pos);
				// Set the chosen affiliation for the jid in the room
				if (item.getTitle().equals(MeloDyTalkApp.getResString(R.string.owner))) {
					MUCAdmin.Item affiliationItem = new MUCAdmin.Item("owner", null);
					affiliationItem.setJid(jid);
					MUCAdmin iq = new MUCAdmin();
					iq.setType(IQ.Type.SET);
					iq.setTo(muc.getRoom());
					iq.addItem(affiliationItem);
					MelodyService.getInstance().getConnection(MelodyService.currentAccount).sendPacket(
							iq);
				} else if (item.getTitle().equals(
						MeloDyTalkApp.getResString(R.string.admin))) {
					MUCAdmin.Item affiliationItem = new MUCAdmin.Item("admin",
							null);
					affiliationItem.setJid(jid);
					MUCAdmin iq = new MUCAdmin();
					iq.setType(IQ.Type.SET);
					iq.setTo(muc.getRoom());
					iq.addItem(affiliationItem);
					MelodyService.getInstance().getConnection(MelodyService.currentAccount).sendPacket(iq);
				} else if (item.getTitle().equals(
						MeloDyTalkApp.getResString(R.string.member))) {
					MUCAdmin.Item affiliationItem = new MUCAdmin.Item("member",
							null);
					affiliationItem.setJid(jid);
					MUCAdmin iq = new MUCAdmin();
					iq.setType(IQ.Type.SET);
					iq.setTo(muc.getRoom());
					iq.addItem(affiliationItem);
					MelodyService.getInstance().getConnection(MelodyService.currentAccount).sendPacket(
							iq);
				} else if (item.getTitle().equals(MeloDyTalkApp
						.getResString(R.string.participant))) {
					// Participant maps to the "none" affiliation, which removes any standing
					// affiliation for the jid.
					MUCAdmin.Item affiliationItem = new MUCAdmin.Item("none",
							null);
					affiliationItem.setJid(jid);
					MUCAdmin iq = new MUCAdmin();
					iq.setType(IQ.Type.SET);
					iq.setTo(muc.getRoom());
					iq.addItem(affiliationItem);
					MelodyService.getInstance().getConnection(MelodyService.currentAccount).sendPacket(
							iq);
				} 
				// Sent even when no title matched. MembersFragment reloads on any UPDATE intent
				// whose updatex extra is true.
				Intent intent = new Intent("info.fennero.android.UPDATE");
				intent.putExtra("updatex", true);
			    context.sendBroadcast(intent);
				
			}
		});
		menu.show(view);
	}

	
	
	/**
	 * Replaces all members in the adapter with the collection supplied.
	 * 
	 * @param newMembers
	 *            - The collection of members
	 */
	public void replaceMembers(Collection<Affiliate> newMembers) {
		// Clears before adding, so an empty collection leaves the list empty.
		clear();
		for (Affiliate member : newMembers) {
			add(member);
		}
	}

	/***
	 * Returns the view to render for the member.
	 * 
	 * @param position
	 *            - The position of the member in the list
	 * @param convertView
	 *            - The old view to reuse (as an optimization)
	 * @param parent
	 *            - The parent root view
	 * @return The rendered member view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The member for the current position on the list
		Affiliate affiliate = getItem(position);
		MelodyService.getInstance().checkState();
		// Captured by the listeners below. They are set again on every bind, so a recycled row
		// acts on its current member rather than the one it was built for.
		final String jid = affiliate.getJid();
		final String affiliation = affiliate.getAffiliation();

		// Set-up layout
		if (convertView == null) {
			// Create a new view if one is not supplied to be reused
			LayoutInflater rowInflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// XML layout for the member row
			convertView = rowInflater.inflate(R.layout.room, null);
		}
		TextView jidView = (TextView) convertView.findViewById(R.id.namex);
		RelativeLayout extrasLayout = (RelativeLayout) convertView
				.findViewById(R.id.ccc);
		jidView.setText(jid);
		// Hidden on every bind, because a recycled view keeps whatever visibility it had before.
		extrasLayout.setVisibility(View.GONE);
		jidView.setTextSize(12);
		
		// The delete button
		final ImageView deleteButton = (ImageView) convertView.findViewById(R.id.room_dell);

		ImageView statusIconView = (ImageView) convertView
				.findViewById(R.id.status_iconx);
				
				deleteButton.setOnClickListener
				(
				    new View.OnClickListener() 
				    {
						@Override
						public void onClick(View view) 
						{
							// Lower the member's affiliation by one step
							String role;
							// Owner and admin drop to member, and member and outcast drop to none.
							if (affiliation.equals("owner"))
							{
								role = "member";
							}
							else if(affiliation.equals("admin"))
							{
								role ="member";
							}
							else if(affiliation.equals("member"))
							{
								role = "none";
							}
							else if(affiliation.equals("outcast"))
							{
								 role = "none";
							}
							else
							{
								// Any other affiliation sends an empty string as the affiliation.
								role = "";
							}
							MUCAdmin.Item affiliationItem = new MUCAdmin.Item(role,null);
							affiliationItem.setJid(jid);
							MUCAdmin iq = new MUCAdmin();
							iq.setType(IQ.Type.SET);
							iq.setTo(muc.getRoom());
							iq.addItem(affiliationItem);
							MelodyService.getInstance().getConnection(MelodyService.currentAccount).sendPacket(iq);
							
							
							// The same UPDATE broadcast as the menu sends, so the list reloads
							// after the change.
							Intent intent = new Intent("info.fennero.android.UPDATE");
							intent.putExtra("updatex", true);
						    context.sendBroadcast(intent);

						}
					}
				);
				deleteButton.setOnLongClickListener
				(
					new View.OnLongClickListener() 
					{
						@Override
						public boolean onLongClick(View arg0) 
						{
							Toast.makeText(context, R.string.edited, Toast.LENGTH_SHORT).show();
							return true;
						}
					}
				);
				
				statusIconView.setOnLongClickListener
				(
					new View.OnLongClickListener() 
					{
						@Override
						public boolean onLongClick(View arg0) 
						{
							Toast.makeText(context, "حذف", Toast.LENGTH_SHORT).show();
							return true;
						}
					}
				);
				// A tap opens the affiliation menu for this row's member.
				statusIconView.setOnClickListener
				(
				    new View.OnClickListener() 
				    {
						@Override
						public void onClick(View view) 
						{
							showAffiliateMenu(view,jid);
						}
					}
				);
		return convertView;
	}

}
