/*
 * Browses XMPP service discovery items for the enabled account and lists them. onCreate styles the
 * toolbar and status bar from shared preferences, reads the enabled account JID and starts
 * discovery at the root of a fixed host. Each DiscoverTask finds the account's connection on the
 * UI thread, queries items in the background, drops two fixed entity IDs and builds an
 * ItemAdapter, which onPostExecute attaches to the list. The host field is shared state:
 * onItemClick overwrites it before starting a new task, and the task copies it when its background
 * work begins.
 */
package info.fennero.android.nawrs;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import info.fennero.R;
import info.fennero.android.DiscoveryItem;
import info.fennero.android.ThemeColors;
import info.fennero.android.dbsqlitfor.MelodyProvider;
import info.fennero.android.adapter.ItemAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.ServiceDiscoveryManager;
import other.melody.xmpp.packet.DiscoverItems;

public class SDiscovery extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private String accountJid;

	private ItemAdapter adapter;
	private DiscoverTask discoverTask;
	private ListView listView;
	public String host;
	private ProgressBar progressBar;
	private MelodyService service;

	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	/**
	 * A task still running is cancelled with cancel(false), so AsyncTask calls onCancelled instead
	 * of onPostExecute and an older result cannot replace the newer list.
	 */
	public void startDiscovery(String node) {
		if (this.discoverTask != null
				&& this.discoverTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.discoverTask.cancel(false);
		}

		// An AsyncTask instance can execute only once, so each discovery needs a new task.
		this.discoverTask = new DiscoverTask();
		this.discoverTask.execute(new String[] { node });
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final android.content.SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(SDiscovery.this);

		this.service = MelodyService.getInstance();
		this.setContentView(R.layout.discovery);
        final android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbarii);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener
                (new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        finish();
                    }
                });
		toolbar.setTitle("SyriaTalk");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.big_arrow_left_white);
        LinearLayout discoveryLayout = (LinearLayout) findViewById(R.id.discovery_linear);
        discoveryLayout.setBackgroundColor(ThemeColors.backgroundColor);
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
		List<String> accounts = new ArrayList <String> ();
		
		// Bare addresses drop the resource part, giving one entry per connection.
		for(XMPPConnection connection : this.service.getConnections()) {
			accounts.add(StringUtils.parseBareAddress(connection.getUser()));
		}

		ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,  accounts);
		accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        // Each colour falls back to the given int when its preference key is absent.
        toolbar.setBackgroundColor(prefs.getInt("tollb_arcolorxcgg",-16746133));
        // setStatusBarColor exists only from API 21, and it takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(prefs.getInt("tollb_timexd",-16750244));
        }
        toolbar.setTitleTextColor(prefs.getInt("tollb_textty",-1));
        this.service = MelodyService.getInstance();
		this.progressBar = (ProgressBar) this.findViewById(R.id.progress);
		// The first discovery queries this host; onItemClick later replaces it with the clicked
		// item's JID.
		this.host = "messenger.example";
		this.listView = (ListView) this.findViewById(R.id.list);
        this.listView.setDividerHeight(2);
		this.listView.setOnItemClickListener(this);
		this.registerForContextMenu(this.listView);
		// This must be set before startDiscovery, because the task's onPreExecute uses it to pick
		// the connection.
		this.accountJid = getEnabledJid();
		// A null node makes the task query the host's top-level items.
		this.startDiscovery(null);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.back, menu);
		return true;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DiscoveryItem item = (DiscoveryItem) parent.getItemAtPosition(position);
		String jid = item.getJid();
		String node = item.getNode();
		// The host is overwritten before the check, so a click on an item with another JID opens
		// nothing but still changes the host for the next discovery.
		this.host = jid;
		if (this.host.equals("messenger.example")) {
			// Admin command nodes open a data form, other nodes are browsed further
			if (node != null && (node.contains("http://jabber.org/protocol/admin") || node.contains("running nodes/ejabberd@localhost/modules/"))) {
				Log.e("albld......", " " + node);
				// DataFormActivity receives the account, the item's JID, name and node, plus
				// comndx set to true.
				Intent intent = new Intent(this, DataFormActivity.class);
				intent.putExtra("account", getEnabledJid());
				intent.putExtra("comndx", true);
				intent.putExtra("jid", jid);
				intent.putExtra("name", item.getName());
				intent.putExtra("node", item.getNode());
				this.startActivity(intent);
			} else {
				this.startDiscovery(item.getNode());
			}
		}

	}

	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		// Both menu IDs close the activity; all other items go to the superclass.
		case R.id.back:
		case R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}

	public void onResume() {
		super.onResume();
	}

	/** Returns the JID of the enabled account, or null if there is none. */
	public static String getEnabledJid() {
		// Only the first row is read, so if several accounts are enabled the one returned depends
		// on the provider's row order.
		Cursor cursor = MelodyService.getInstance().getContentResolver().query(
				MelodyProvider.ACCOUNTS_URI, null, "enabled = '1'",
				null, null);
		// A null cursor and an empty result both return null, and the cursor is closed whenever
		// one exists.
		if (cursor == null || cursor.getCount() <= 0) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		} else {
			cursor.moveToFirst();
			String jid = cursor.getString(cursor
					.getColumnIndex("jid"))
					.trim();
			cursor.close();
			return jid;
		}
	}

	/** Loads the service discovery items of the current host and the given node. */
	private class DiscoverTask extends AsyncTask<String, Void, Void> {

		  public ServiceDiscoveryManager discoveryManager;

		  private DiscoverTask() {
		  }

		  @Override
		  public void onPreExecute() {
		    super.onPreExecute();
		    // This runs on the UI thread before the query; the progress bar is shown only when a
		    // connection for the account exists.
		    XMPPConnection connection = service.getConnection(accountJid);
		    if (connection != null) {
		    	discoveryManager = ServiceDiscoveryManager.getInstanceFor(connection);
		      progressBar.setVisibility(View.VISIBLE);
		    }
		  }

		  @Override
		  public Void doInBackground(String... params) {
		    // params[0] is null for the first discovery started from onCreate.
		    String node = params[0];

		    // The host is copied once, so a click during the query does not change which host this
		    // task asks.
		    String currentHost = host;

		    List<DiscoveryItem> discoveryItems = new ArrayList<DiscoveryItem>();

		    // This empty default means a failed query leaves nothing to iterate, and the list ends
		    // up empty.
		    DiscoverItems discoveredItems = new DiscoverItems();

		    try {
		      // A null node and an empty node both fall back to the host's top-level items.
		      if (node != null && node.length() > 0) {
		    	  discoveredItems = discoveryManager.discoverItems(currentHost, node);
		      } else {
		    	  discoveredItems = discoveryManager.discoverItems(currentHost);
		      }
		    } catch (Exception e) {
		      e.printStackTrace();
		    }

		    DiscoverItems.Item item = null;

		    for (Iterator<DiscoverItems.Item> i = discoveredItems.getItems(); i.hasNext(); ) {
		      item = i.next();
		      String entityID = item.getEntityID();
		      String itemNode = item.getNode();

		      String name;

		      // A missing or empty name is replaced by the entity ID, so an unnamed item
		      // "room@host" is shown as "room@host".
		      if ((name = item.getName()) == null || name.length() <= 0) {
		        name = entityID;
		      }
		      Log.e("vvvvv", entityID);
		      // These two entity IDs are never added to the list, whatever node is being browsed.
		      if (!entityID.equals("conference.server.example") && !entityID.equals("help@conference.server.example") )
		      {
		      DiscoveryItem discoveryItem = new DiscoveryItem();
		      discoveryItem.setJid(entityID);
		      discoveryItem.setNode(itemNode);
		      discoveryItem.setName(name);
		      discoveryItems.add(discoveryItem);
		      }

		    }

		    // The adapter is only built here, off the UI thread; onPostExecute attaches it to the
		    // list.
		    adapter = new ItemAdapter(SDiscovery.this, discoveryItems);

		    return null;
		  }

		  @Override
		  public void onPostExecute(Void result) {
		    super.onPostExecute(result);

		    listView.setAdapter(adapter);
		    listView.setVisibility(View.VISIBLE);
		    // Hiding the bar on completion pairs with onPreExecute, which showed it.
		    progressBar.setVisibility(View.GONE);
		  }
		}
}

// vim600: fdm=marker fdc=2
