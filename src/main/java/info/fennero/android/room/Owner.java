/*
 * Hosts a room's affiliation lists as four tabbed fragments and lets the user assign an
 * affiliation to a JID. onCreate copies the room and account names from the intent into static
 * fields, which the fragments read to find the same room. It then builds the pager and tabs. The
 * add menu item opens a dialog whose confirm button sends a MUC admin IQ of type SET to the room.
 * It then broadcasts UPDATE with updatex true, so resumed list fragments reload.
 */
package info.fennero.android.room;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import info.fennero.R;
import info.fennero.android.nawrs.MelodyService;

import java.util.ArrayList;
import java.util.List;

import other.melody.ejabberd.packet.IQ;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.MUCAdmin;

public class Owner extends android.support.v7.app.AppCompatActivity {

    /**
     * Static and shared by every Owner instance, so opening another room's Owner replaces the
     * names the fragments read.
     */
    public static String groupName;
    public static String accountName;
    private MultiUserChat chat;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    
    /**
     * Lets the dialog's click listener reach chat through Owner.this.
     */
    public static MultiUserChat getChat(Owner owner) {
        return owner.chat;
    }

    /**
     * Tab order is owners, admins, members, blocked; each title lands at the same index as its
     * fragment.
     */
    private void setupPager(ViewPager viewPager) {
        AffiliatePagerAdapter pagerAdapter = new AffiliatePagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new OwnersFragment(), getString(R.string.ListOwner));
        pagerAdapter.addFragment(new AdminsFragment(), getString(R.string.ListAdmins));
        pagerAdapter.addFragment(new MembersFragment(), getString(R.string.ListMembers));
        pagerAdapter.addFragment(new BlockedFragment(), getString(R.string.ListBlocks));
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Keeps fragments and titles in two parallel lists filled only through addFragment, so
     * position i selects both the page and its tab title; getCount follows the fragment list.
     */
    class AffiliatePagerAdapter extends FragmentPagerAdapter {
        
        private final List<Fragment> fragments;
        private final List<String> titles;
        
        public AffiliatePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            fragments = new ArrayList<Fragment>();
            titles = new ArrayList<String>();
        }

        @Override
        public int getCount() { return fragments.size(); }

        @Override
        public CharSequence getPageTitle(int position) { return titles.get(position); }
        
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) { return fragments.get(position); }

    }

    /**
     * Builds the dialog by hand: the layout's own buttons carry the actions, and both of them
     * cancel the dialog.
     */
    private void showAffiliateDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.set_affiliate_dialog, (ViewGroup)findViewById(R.id.set_affiliate_dialog));
        final EditText requestEdit = (EditText)dialogView.findViewById(R.id.jid);
        // Labels are localized strings; the click handler maps them back by comparing against the
        // same resources.
        final String[] affiliations = { getString(R.string.owner), getString(R.string.admin), getString(R.string.member), getString(R.string.Blocked) };
        ArrayAdapter<String> affiliateAdapter = new ArrayAdapter<String>(this, R.layout.spinner_textview, affiliations);
        affiliateAdapter.setDropDownViewResource(R.layout.spinner_textview);
        final Spinner spinner = (Spinner)dialogView.findViewById(R.id.spinner);
        spinner.setAdapter(affiliateAdapter);
        alertBuilder.setView(dialogView);
        Button positiveButton = (Button)dialogView.findViewById(R.id.positive_button);
        Button closeButton = (Button)dialogView.findViewById(R.id.close_button);
        final AlertDialog dialog = alertBuilder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String selectedItem = (String)spinner.getSelectedItem();
                // With no matching label the affiliation stays empty. Example: picking the label
                // from R.string.Blocked yields "outcast".
                String selectedItemEn = "";
                if(selectedItem.equals(getString(R.string.owner))) selectedItemEn = "owner";
                else if(selectedItem.equals(getString(R.string.admin))) selectedItemEn = "admin";
                else if(selectedItem.equals(getString(R.string.member))) selectedItemEn = "member";
                else if(selectedItem.equals(getString(R.string.Blocked))) selectedItemEn = "outcast";
                MUCAdmin.Item item = new MUCAdmin.Item(selectedItemEn, null);
                // The typed text goes in as the JID exactly as entered.
                item.setJid(requestEdit.getText().toString());
                MUCAdmin iq = new MUCAdmin();
                iq.setType(IQ.Type.SET);
                // Addressed to the room itself, taken from the chat found in onCreate.
                iq.setTo(getChat(Owner.this).getRoom());
                iq.addItem(item);
                dialog.cancel();
                MelodyService service = MelodyService.getInstance();
                // Sent over the account's connection without waiting for the server's reply, so
                // the broadcast below can go out before the change takes effect.
                service.getConnection(accountName).sendPacket(iq);
                //لتحديث قائمة أعضاء الغرفة بعد التغيير
                Intent intent = new Intent("info.fennero.android.UPDATE");
                intent.putExtra("updatex", true);
                sendBroadcast(intent);
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate() and before any fragment is added, so fragment views built
        // later find these names.
        groupName = getIntent().getStringExtra("group");
        accountName = getIntent().getStringExtra("account");
        MelodyService service = MelodyService.getInstance();
        // The same lookup the fragments repeat in their onCreateView.
        chat = service.getJoinedRooms(accountName).get(groupName);
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppThemeMelody);
        setContentView(R.layout.listmuc);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbariix);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.big_arrow_left_white);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        setupPager(viewPager);
        tabLayout = (TabLayout)findViewById(R.id.tabs);
        // Tabs take their titles from getPageTitle of the adapter set up just above.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.muc_users, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add item opens the affiliation dialog and home closes the screen; both report the
        // event as handled, and other items go to the superclass.
        switch(item.getItemId()) {
            case R.id.add:
                showAffiliateDialog();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
