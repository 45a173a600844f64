/*
 * Lets the user pick a recipient for content shared into the app, listing roster items through
 * ContactListAdapter and filtering them with a search box. Tapping a group or account toggles it
 * in MelodyService's shared selected-items collection and redraws the list. Tapping a contact or
 * room either sends plain text at once through the service or hands a stream URI to
 * ActivityChatDetails, and then the picker closes. The list is shown and filled only when the
 * service exists and is connected.
 */
package info.fennero.android.activity.filetransfer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import info.fennero.R;
import info.fennero.android.Chats.ActivityChatDetails;
import info.fennero.android.RosterItem;
import info.fennero.android.ThemeColors;
import info.fennero.android.adapter.ContactListAdapter;
import info.fennero.android.nawrs.MelodyService;

public class SendToActivity extends AppCompatActivity {
     
    private ContactListAdapter adapter;

	private MelodyService service;

	/**
	 * Every filter change, including selection toggles, goes through here so the adapter rebuilds
	 * its rows and the ListView redraws.
	 */
	private void applyFilter(String filter) {
		adapter.filter(filter);
		adapter.notifyDataSetChanged();
	}
	

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		service = MelodyService.getInstance();
		// The sharing intent is kept so the item click handler can later read its type, its text
		// or its stream.
		final Intent intent = getIntent();
		setContentView(R.layout.send_to);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.big_arrow_left_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finish();
            }
        });
		// A true "toll" extra only swaps the toolbar title for a fixed string; nothing else
		// changes.
		if(intent != null && intent.getBooleanExtra("toll", false)){
            toolbar.setTitle("اعادة توجيه");
        }
			
		((LinearLayout) findViewById(R.id.linear)).setBackgroundColor(ThemeColors.backgroundColor);
		
		adapter = new ContactListAdapter(this);
		TextView label = (TextView) findViewById(R.id.label);
		final EditText search = (EditText) findViewById(R.id.search);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Filtering runs after each edit, using the whole current text.
				applyFilter(s.toString());
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
		});
		final ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				String type = intent.getType();
				RosterItem ri = (RosterItem) av.getItemAtPosition(position);
				String toAdd = ri.getJid();
				String account = ri.getAccount();
                // Groups and accounts are not recipients here; they are only marked or unmarked,
                // and the activity stays open.
                if(ri.isGroup() || ri.isAccount()){
                    // Toggle the item's selection state
                    if(ri.isSelected()){
                        // Removal repeats until contains is false, so every copy of the JID is
                        // dropped if the collection holds more than one.
                        while(service.getSelectedItems().contains(toAdd)){
                            service.getSelectedItems().remove(toAdd) ;
                        }
                        ri.setSelected(false);
                    }else{
                        service.getSelectedItems().add(toAdd);
                        ri.setSelected(true);
                    }
                    // Reapplies the current search text so the rows are rebuilt with the new
                    // selection state.
                    applyFilter(search.getText().toString());
                }else
				if (ri.isContact() || ri.isRoom()) {
					String to;
					// Rooms are addressed by their own JID, and contacts by the user of their
					// roster entry.
					if(ri.isRoom()) to = ri.getJid(); else to= ri.getEntry().getUser();
					// Only text/plain is sent as a message; any other MIME type is treated as a
					// file, and its EXTRA_STREAM URI is passed on.
					if (type.equals("text/plain")) {
						service.sendMessage(to, intent.getStringExtra(Intent.EXTRA_TEXT));
						Intent newIntent = new Intent(SendToActivity.this, ActivityChatDetails.class);
						newIntent.putExtra("account", account);
						newIntent.putExtra("jid", to);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(newIntent);
					} else {
						Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
						Intent newIntent = new Intent(SendToActivity.this, ActivityChatDetails.class);
						newIntent.putExtra("account", account);
						newIntent.putExtra("jid", to);
						// Unlike the text branch, nothing is sent here; the URI goes to the chat
						// screen as data, with ACTION_SEND and a true file extra.
						newIntent.putExtra("file", true);
						newIntent.setAction(Intent.ACTION_SEND);
						newIntent.setData(uri);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(newIntent);
					}

					// Closes the picker after either branch; group and account taps never reach
					// this line.
					finish();
				}

			}
		});
		// If the service is absent or offline, only the label shows and the list is never filled.
		if (service != null && service.isConnected()) {
			label.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			applyFilter("");
		} else {
			label.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every menu item is consumed, not only the home arrow.
		return true;
	}

}
