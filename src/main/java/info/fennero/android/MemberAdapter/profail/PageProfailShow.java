/*
 * Shows the profile of one XMPP address passed in the intent extra "jid", either a normal contact
 * or a room occupant. onCreate wires the views and drawables, shows the cached avatar, and, when
 * connected, takes one of two paths: an address containing the conference domain sends its nick
 * and runs MucInfoTask, which then starts VCardTask and VersionRequestTask; any other address
 * sends its user part and runs VCardTask, PresenceVersionTask and StatusTask. The tasks share the
 * activity's jid, vCard, versionSpinner and view fields and push their results onto the screen
 * when they finish. The avatar is cached under AppPaths.avatarDir by the jid with '/' turned into
 * '%', and VCardTask rewrites or deletes that file. While the screen is resumed, TalkHub event 77
 * plays a sparkle animation with UserInfo.altMessage.
 */
package info.fennero.android.MemberAdapter.profail;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.ybq.android.spinkit.h.m;
import com.github.ybq.android.spinkit.h.o;

import info.daasuu.library.FPSTextureView;
import info.daasuu.library.l.a_2;
import info.fennero.R;
import info.fennero.android.AppPaths;
import info.fennero.android.AvatarHelper;
import info.fennero.android.Chats.ChatActionListener;
import info.fennero.android.model.ChatInfo;
import info.fennero.android.nawrs.MelodyService;
import info.fennero.android.talk.ChatEventListener;
import info.fennero.android.talk.TalkHub;
import info.fennero.android.vrvbnm.CustomTextView;
import info.fennero.android.vrvbnm.img;
import info.fennero.android.session.UserInfo;
import info.fennero.imageslider.FullScreenViewActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.RosterEntry;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.filter.PacketIDFilter;
import other.melody.ejabberd.packet.IQ;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.Presence;
import other.melody.ejabberd.util.StringUtils;
import other.melody.xmpp.packet.MUCUser;
import other.melody.xmpp.packet.VCard;
import other.melody.xmpp.packet.Version;

/**
 * Implements ChatEventListener so that TalkHub.events can call onTalkEvent while this activity is
 * registered.
 */
public class PageProfailShow extends AppCompatActivity
        implements ChatEventListener {



    /**
     * Set once in onCreate from the "jid" extra and read by every task and click handler; onCreate
     * calls length() and replace() on it, so the extra has to be present.
     */
    private String jid;

    /**
     * Filled from vCard.getAvatar() in VCardTask's delayed runnable; null there means the vCard
     * gave no picture or the load failed.
     */
    private byte[] avatarBytes = null;
    /**
     * Written only by the add-friend handler's roster lookup; StatusTask keeps its own field with
     * the same name.
     */
    private RosterEntry rosterEntry = null;
    private img avatarView;
    private TextView nameView, addressView,
            phoneView,birthdayView,fromMyView,mailNameView,
            mailView, websiteView, statusTitleView, statusIconView,roleView,emailView,
            groupView,resourceView,resourceNameView,versionView;
    /**
     * One m drawable per vCard text view; onCreate attaches and starts them, and VCardTask's
     * delayed runnable stops and detaches all seven.
     */
    private m nameSpinner, addressSpinner, phoneSpinner,
            birthdaySpinner, mailSpinner, websiteSpinner, fromSpinner;


    /**
     * Replaced by a new VCard at the start of every VCardTask run and read later, on the UI side,
     * by that task's posted runnable.
     */
    private VCard vCard;
    private ProgressBar progressBar;

    /**
     * Static, so a later instance of this screen replaces it; StatusTask starts it and stops it
     * only when the presence label holds the offline text.
     */
    public static o statusSpinner;
    private m versionSpinner;
    public static TextView friendNumberView;
    private MelodyService melodyService;
    public static LinearLayout addFriendButton;
    /**
     * Read by the add-friend handler as the address to add; while it is null a tap does nothing.
     */
    public  static String pendingJid;

    private d.b.a.a.a.b_2 snackbar;
    private ImageView statusImageView;


    /**
     * Receives one emitter per grid point in playSparkleAnimation and is handed to animationView
     * there; b is called on it four seconds later.
     */
    private info.daasuu.library.c_2 particleSystem;
    /**
     * Static like altMessageView, so playSparkleAnimation uses the view of the most recently
     * created instance.
     */
    private static FPSTextureView animationView ;

    public static CustomTextView altMessageView;

    public PageProfailShow() {
        new info.daasuu.library.c_2();
        new info.daasuu.library.c_2();
        particleSystem = new info.daasuu.library.c_2();
    }

    /**
     * Delivered by TalkHub.events only between registration and onPause; each event is logged, and
     * all but 77 are ignored.
     */
    @Override
    public void onTalkEvent(int event, String jid, Bundle bundle, ChatActionListener chatActionListener) {
        Log.e("fffg",event+jid);
        // only event 77 plays the sparkle animation
        if (event != 77) {
            return;
        }
        // playSparkleAnimation runs only on API 16 and later; on older devices event 77 has no
        // visible effect.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            playSparkleAnimation();
    }

    /**
     * Empty or null text does nothing and shows no toast. Below Honeycomb the older text-only
     * clipboard service is used; from Honeycomb on a plain-text ClipData with the label "Your OTP"
     * is set. The toast names the copied item by the type label passed in.
     */
    public  void copyToClipboard(String text,String type){
        if(text == null || text.length() < 1){

        }else{
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = android.content.ClipData.newPlainText("Your OTP", text);
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(getApplicationContext(), "تم نسخ " + type, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The four ids are checked one after another, and each copies the text currently shown in one
     * view, so the copy reflects what a task last wrote there, not the raw data.
     */
    public void actionClick(View view) {
        if (view.getId() == R.id.copystatus) {
            copyToClipboard(statusTitleView.getText().toString(), "الحالة");
        }
        if (view.getId() == R.id.copyemail) {
            copyToClipboard(emailView.getText().toString(), "الحساب");
        }
        if (view.getId() == R.id.copyver) {
            copyToClipboard(versionView.getText().toString(), "الجهاز");
        } if (view.getId() == R.id.copyres) {
            copyToClipboard(resourceView.getText().toString(), "الريسورس");
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Glide only lets clearDiskCache run off the main thread, so it gets its own thread; it is
        // skipped once the activity is finishing.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    Glide.get(PageProfailShow.this).clearDiskCache();
            }
        });

        thread.start();
              setContentView(R.layout.page_fragment_avater);
        melodyService = MelodyService.getInstance();

        // onPause removes this registration and onResume makes it again, so event 77 arrives
        // while the screen is shown.
        TalkHub.events.addListener(PageProfailShow.this, 1500);
        animationView = (FPSTextureView) findViewById(R.id.animation_texture_view);
		PreferenceManager.getDefaultSharedPreferences(this);
        progressBar = (ProgressBar) findViewById(R.id.progresso);
        altMessageView = (CustomTextView) findViewById(R.id.altmez);
        // The d_2 instance becomes the progress bar's indeterminate drawable and b is then called
        // with colorPrimary, the same pair of steps every m and o drawable below gets.
        com.github.ybq.android.spinkit.g.g style = new com.github.ybq.android.spinkit.h.d_2();
        progressBar.setIndeterminateDrawable(style);
        style.b(getResources().getColor(R.color.colorPrimary));
        Intent intent = getIntent();
        jid = intent.getStringExtra("jid");
        avatarView = (img) findViewById(R.id.myphoto);
        friendNumberView=(TextView) findViewById(R.id.frindnumber) ;
        statusImageView=(ImageView) findViewById(R.id.statusivonx) ;
        addFriendButton=(LinearLayout) findViewById(R.id.addfrind) ;

        // Starts hidden and disabled; the click handler below disables it again after every
        // outcome, so at most one request goes out per tap sequence.
        addFriendButton.setVisibility(View.GONE);
        addFriendButton.setEnabled(false);
       statusSpinner= new o();
        // setCompoundDrawables draws a drawable with the bounds it already has, so each drawable
        // needs setBounds before it is attached; here 100 by 100.
        statusSpinner.setBounds(0, 0, 100, 100);
        statusSpinner.b(getResources().getColor(R.color.colorPrimary));
        friendNumberView.setCompoundDrawables(null,null,statusSpinner, null);

        final LinearLayout header=(LinearLayout) findViewById(R.id.linearlayout) ;
        // A shared-element transition animates only between views with matching names, so this
        // string must equal the one the starting screen gives its header.
        ViewCompat.setTransitionName(header, "detail:header:title");
        emailView=(TextView) findViewById(R.id.email) ;
        // Shows the raw jid until MucInfoTask replaces it with the room name or the bare address.
        emailView.setText(jid);
        mailNameView=(TextView) findViewById(R.id.mailname) ;
        resourceView=(TextView) findViewById(R.id.resource) ;
        resourceNameView=(TextView) findViewById(R.id.resname) ;
        groupView=(TextView) findViewById(R.id.bouth) ;
        roleView=(TextView) findViewById(R.id.rtba) ;
        versionView=(TextView) findViewById(R.id.version) ;
        nameView=(TextView) findViewById(R.id.myname) ;
        addressView=(TextView) findViewById(R.id.addres) ;
        phoneView=(TextView) findViewById(R.id.phone) ;
        birthdayView=(TextView) findViewById(R.id.mylad) ;
        mailView=(TextView) findViewById(R.id.mail) ;
        fromMyView=(TextView) findViewById(R.id.frommy) ;
        websiteView=(TextView) findViewById(R.id.wep) ;
        statusTitleView = (TextView) findViewById(R.id.status_title);
        statusIconView  = (TextView) findViewById(R.id.status_icon);

       // Each m gets 50 by 100 bounds before attachment; name and address carry theirs on the
       // right, the other five on the left.
       nameSpinner = new m();
        nameSpinner.setBounds(0, 0, 50, 100);
        nameSpinner.b(getResources().getColor(R.color.colorPrimary));
       addressSpinner = new m();
        addressSpinner.setBounds(0, 0, 50, 100);
        addressSpinner.b(getResources().getColor(R.color.colorPrimary));
        phoneSpinner = new m();
        phoneSpinner.setBounds(0, 0, 50, 100);
        phoneSpinner.b(getResources().getColor(R.color.colorPrimary));
         birthdaySpinner = new m();
        birthdaySpinner.setBounds(0, 0, 50, 100);
        birthdaySpinner.b(getResources().getColor(R.color.colorPrimary));
         mailSpinner = new m();
        mailSpinner.setBounds(0, 0, 50, 100);
        mailSpinner.b(getResources().getColor(R.color.colorPrimary));
        websiteSpinner = new m();
        websiteSpinner.setBounds(0, 0, 50, 100);
        websiteSpinner.b(getResources().getColor(R.color.colorPrimary));
         fromSpinner = new m();
        fromSpinner.setBounds(0, 0, 50, 100);
        fromSpinner.b(getResources().getColor(R.color.colorPrimary));
        nameView.setCompoundDrawables(null,null,nameSpinner, null);
        addressView.setCompoundDrawables(null,null,addressSpinner, null);
        phoneView.setCompoundDrawables(phoneSpinner,null,null, null);
        birthdayView.setCompoundDrawables(birthdaySpinner,null,null, null);
        mailView.setCompoundDrawables(mailSpinner,null,null, null);
        websiteView.setCompoundDrawables(websiteSpinner,null,null, null);
        fromMyView.setCompoundDrawables(fromSpinner,null,null, null);
        // All seven keep running until VCardTask's delayed runnable stops them; on the room path
        // that happens only after MucInfoTask has finished.
        nameSpinner.start();
        addressSpinner.start();
        phoneSpinner.start();
        birthdaySpinner.start();
        mailSpinner.start();
        websiteSpinner.start();
        fromSpinner.start();
        // Hidden only by VCardTask's delayed runnable, so it keeps showing when no task is started
        // here.
        progressBar.setVisibility(View.VISIBLE);

           // Both paths need a live connection and a jid longer than one character; otherwise no
           // task runs and the drawables and progress bar keep going.
           if (melodyService.isConnected() && jid.length() > 1) {
                    if (jid.contains("@conference.server.example")) {
                        sendChatToNick();
                        try {
                            if(jid.contains("@conference.server.example") && StringUtils.parseResource(jid) !="") {
                                new MucInfoTask().execute(new String[]{null, null, null});
                               }} catch (RuntimeException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }else {

                        // AsyncTask.execute runs tasks one at a time on one background thread from
                        // Honeycomb on, so VCardTask, PresenceVersionTask and StatusTask run in
                        // that order; PresenceVersionTask's wait of up to five seconds delays
                        // StatusTask.
                        sendChatToJid();
                        try {
                            new VCardTask().execute(new Integer[]{});
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            new PresenceVersionTask().execute(new Void[]{});
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            new StatusTask().execute(new String[]{});
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            }
            File file = null;
        final String path = AppPaths.avatarDir+"/" + jid.replace("/", "%");
        file = new File(path);
        boolean exists = (file.exists());
        try {
            if (exists) {
                if (!isFinishing()) {
                    // The time-based signature gives each load a new cache key and skipMemoryCache
                    // bypasses memory, so an avatar file rewritten under the same name is decoded
                    // again instead of being served from an earlier decode.
                    RequestBuilder<Drawable> requestBuilder =
                            Glide.with(this)
                                    .load(file);
                    requestBuilder.apply(
                            new RequestOptions()
                                    .transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)})
                                    .signature(new ObjectKey(System.currentTimeMillis()))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .skipMemoryCache(true));
                    requestBuilder.into(avatarView);
                }
            } else {
                // With no cached file the bundled default picture is shown until VCardTask finds
                // an avatar.
                if (!isFinishing()) {
                    RequestBuilder<Drawable> requestBuilder =
                            Glide.with(this)
                                    .load(R.drawable.avatar_contact);
                    requestBuilder.apply(
                            new RequestOptions()
                                    .transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)})
                                    .signature(new ObjectKey(System.currentTimeMillis())));
                    requestBuilder.into(avatarView);
                }
            }
        } catch (IllegalArgumentException e) {
            // Glide rejects some loads with IllegalArgumentException; catching it lets onCreate go
            // on and register the click handlers below.
            e.printStackTrace();
        }
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

               // The viewer gets the cache path whether or not the file exists, plus the escaped
               // jid under "jidrr" and the literal "null" as position.
               Intent i = new Intent(PageProfailShow.this, FullScreenViewActivity.class);
                i.putExtra("position", "null");
                i.putExtra("image", path);
                i.putExtra("jidrr", jid.replace("/", "%"));
                startActivity(i);

            }
        });

        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The guard checks the activity's jid and the connection, but the address added is
                // pendingJid, copied into a local that shadows the field; the roster work runs
                // through melodyService.post.
                if (jid.length() > 0 &&
                        melodyService.isConnected()) {
                    final String jid = pendingJid;
                    if (jid != null) {
                        melodyService.post(new Runnable() {
                                public void run() {
                                    // Three outcomes: not in the roster and no stored chat adds
                                    // the contact, stores a placeholder chat and dispatches event
                                    // 2; a stored chat without a roster entry, or an existing
                                    // roster entry, only shows the already-added message. Each
                                    // disables the button.
                                    rosterEntry = melodyService.getRoster(MelodyService.currentAccount).getEntry(jid);
                                    if (rosterEntry == null) {

                                        if (TalkHub.chatStore.getChat(jid) == null) {
                                            melodyService.addContact(MelodyService.currentAccount, jid, jid, "");
                                            ChatInfo ci = new ChatInfo();
                                            ci.subscription = "none";
                                            ci.jid = jid;
                                            ci.name = jid;
                                            // The placeholder chat has subscription "none" and
                                            // status 6 until the roster reports the real state.
                                            // Event 2 with CONTACT_UPDATED tells other listeners
                                            // that it exists.
                                            ci.status = 6;
                                            ci.statusText = "اضافة جديدة";
                                            TalkHub.chatStore.addChat(ci);
                                            Bundle t = new Bundle();
                                            t.putString("jid", jid);
                                            (TalkHub.events).dispatch(2,"CONTACT_UPDATED",t,null);
                                            // The same chain of calls builds every message here;
                                            // only the text and colour differ, DKGRAY for a sent
                                            // request and RED for an existing contact.
                                            snackbar= d.b.a.a.a.b_2.a(PageProfailShow.this, new d.b.a.a.a.a_2(),1);
                                            snackbar.a("تم ارسال الطلب");
                                            snackbar.c(2000);
                                            snackbar.b(Color.DKGRAY);
                                            snackbar.d(1);
                                            snackbar.a(2);
                                            snackbar.k();
                                            addFriendButton.setEnabled(false);

                                        }else{
                                            snackbar= d.b.a.a.a.b_2.a(PageProfailShow.this, new d.b.a.a.a.a_2(),1);
                                            snackbar.a("الشخص مضاف لديك سابقا");
                                            snackbar.c(2000);
                                            snackbar.b(Color.RED);
                                            snackbar.d(1);
                                            snackbar.a(2);
                                            snackbar.k();

                                            addFriendButton.setEnabled(false);
                                        }
                                    }
                                    else{
                                        snackbar= d.b.a.a.a.b_2.a(PageProfailShow.this, new d.b.a.a.a.a_2(),1);
                                        snackbar.a("الشخص مضاف لديك سابقا");
                                        snackbar.c(2000);
                                        snackbar.b(Color.RED);
                                        snackbar.d(1);
                                        snackbar.a(2);
                                        snackbar.k();

                                        addFriendButton.setEnabled(false);
                                    }

                                }
                            });
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Removing the listener here means event 77 sent while the screen is paused or stopped is
        // never seen by this instance.
        super.onPause();
        (TalkHub.events).removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again with the same 1500 argument used in onCreate, pairing with the removal
        // in onPause.
        TalkHub.events.addListener(PageProfailShow.this, 1500);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs only when altMessageView exists and UserInfo.altMessage is longer than two characters;
     * the work is posted through melodyService. The text fades from 0.2 to full alpha over 1000 ms
     * and repeats forever, while the particle grid below runs for about four seconds.
     */
    public void playSparkleAnimation() {
        if(altMessageView != null && UserInfo.altMessage.length()>2)
            melodyService.post(new Runnable() {
                public void run() {
                    final String alt = UserInfo.altMessage;


                    Log.e("fffgff", alt);

            altMessageView.setText(alt);
            Animation alphaAnimation   = new AlphaAnimation(0.2f, 1.0f);
          alphaAnimation.setDuration(1000);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            alphaAnimation.setFillAfter(true);

          altMessageView.startAnimation(alphaAnimation);

          animationView.a(particleSystem);

          Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.spritesheet_sparkle);

        // w is a_2.c and h is a_2.b minus a_2.a; spacing is b_2.a applied to 60 and cast to int,
        // and the grid counts follow from these three values.
        float w = a_2.c(PageProfailShow.this);
            float h = a_2.b(PageProfailShow.this) - a_2.a(PageProfailShow.this);
            int spacing = (int) info.daasuu.library.l.b_2.a(60, PageProfailShow.this);
            // The loops use <=, so there is one more point than the quotient on each axis: with w
            // 1080 and spacing 180, wc is 6 and seven columns are made, at x 0, 180 up to 1080.
            int wc = (int) (w / spacing);
            int hc = (int) (h / spacing);
        for (int i = 0; i <= wc; i++) {
            for (int j = 0; j <= hc; j++) {
                // Each point gets its own c_2 built from the sprite sheet, with a frame width of
                // one thirteenth of the bitmap width, the full height, and 13 and 13.
                info.daasuu.library.i.c_2 st = new info.daasuu.library.i.c_2(bitmap, bitmap.getWidth() / 13, bitmap.getHeight(), 13, 13);
                st.a(true);
                // Math.random() times 3 plus 1 lies in [1, 4), so the cast gives 1, 2 or 3 for
                // each point.
                int r = (int) (Math.random() * 3 + 1);
                st.a(r);
                info.daasuu.library.e_2 emitter = new info.daasuu.library.e_2();

                info.daasuu.library.g.b_2.b_3 mui = emitter.b(st)
                        .b();
                mui.a(i * spacing, j * spacing);
                mui.a();
                particleSystem.a(emitter);
            }

                    // Clearing the message makes the length check fail on the next event until a
                    // new message is set; it runs once per column, which has the same effect as
                    // running once.
                    UserInfo.altMessage="";
        }
        animationView.b();
        // A plain thread waits 4000 ms, then calls animationView.a and particleSystem.b; an
        // interrupted sleep is logged and those calls still run at once.
        Thread t = new Thread() {
            public void run() {
                try {
                    sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                animationView.a();
                particleSystem.b();
            }
        };
        t.start();

                }

            });

    }

    private void sendChatToJid() {

        String[] jidTokens;

        String delimiter = "\\@";

        /*given string will be split by the argument delimiter provided. */
        jidTokens = jid.split(delimiter);

        XMPPConnection con =melodyService.getConnection(MelodyService.currentAccount);

        Message msg = new Message("server.example", Message.Type.chat);
        if (con != null) {

            msg.setBody("tmez");
            Log.e("cccvb",jidTokens[0]);
            msg.setSubject(jidTokens[0]);

            if (con != null && con.getUser() !=null) {
                con.sendPacket(msg);
            }
        }
    }


    /**
     * Same message as sendChatToJid, but the subject is the resource, i.e. the occupant's nick in
     * a room address.
     */
    private void sendChatToNick() {

        String nickText;

        nickText = StringUtils.parseResource(jid);

        XMPPConnection con =melodyService.getConnection(MelodyService.currentAccount);

        Message msg = new Message("server.example", Message.Type.chat);
        if (con != null) {

            msg.setBody("tmez");
            Log.e("cccvb",nickText);
            msg.setSubject(nickText);

            if (con != null && con.getUser() !=null) {
                con.sendPacket(msg);
            }
        }
    }





    /**
     * Loads the vCard for jid in the background, then after a 1200 ms delay stops the field
     * drawables and hands the avatar and text fields to a runnable posted through melodyService.
     */
    private class VCardTask
            extends AsyncTask<Integer, Integer, Integer> {
        public void onPreExecute() {

        }

        /**
         * Returns 1 when the vCard loaded and 0 when the load failed; onPostExecute then keeps the
         * cached avatar.
         */
        public Integer doInBackground(Integer... ints) {
            vCard = new VCard();

            try

            {
                // After a failed load vCard stays a fresh empty VCard, so getAvatar and every field
                // getter below see no data.
                vCard.load(melodyService.getConnection(MelodyService.currentAccount), jid);
            } catch
                    (Exception loadError) {
                return 0;
            }


            return 1;
        }

        public void onPostExecute(Integer loadResult) {
            // onPostExecute runs on the main thread, so this Handler uses the main looper and the
            // runnable starts 1200 ms later on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    progressBar.setVisibility(View.GONE);

                    nameSpinner.stop();
                    addressSpinner.stop();
                    phoneSpinner.stop();
                    birthdaySpinner.stop();
                    mailSpinner.stop();
                    websiteSpinner.stop();
                    fromSpinner.stop();
                    nameView.setCompoundDrawables(null,null,null, null);
                    addressView.setCompoundDrawables(null,null,null, null);
                    phoneView.setCompoundDrawables(null,null,null, null);
                    birthdayView.setCompoundDrawables(null,null,null, null);
                    mailView.setCompoundDrawables(null,null,null, null);
                    websiteView.setCompoundDrawables(null,null,null, null);
                    fromMyView.setCompoundDrawables(null,null,null, null);
                    friendNumberView.setCompoundDrawables(null,null,null, null);

                    // An empty avatar in a loaded vCard deletes the cached file and shows the default
                    // drawable. A contact who removed their picture therefore loses the cached copy
                    // too; a failed load leaves both as they are.
                    avatarBytes = vCard.getAvatar();

                    try {

                        melodyService.post(new Runnable() {
                            public void run() {

                                // A picture in the vCard replaces the cache: the old file is
                                // deleted, the directory created, the bytes written, and the
                                // finally block loads the file if it exists. If the stream cannot
                                // be opened, fos stays null, the write's NullPointerException is
                                // caught with the IOException, and with the old file already gone
                                // nothing is loaded.
                                if (avatarBytes != null) {
                                    String path =
                                            jid.replaceAll
                                                    ("/", "%");

                                    File file = new File(AppPaths.avatarDir
                                            + ""
                                    );


                                    File avatarFile = new File(AppPaths.avatarDir
                                            + "/"
                                            + path);


                                    if (avatarFile.exists()) {
                                        avatarFile.delete();
                                    }
                                    // FileOutputStream cannot create missing parent directories,
                                    // so the avatar directory is made first.
                                    if (!file.exists()) {
                                        file.mkdirs();
                                    }



                                    FileOutputStream fos = null;
                                    try {
                                        fos = new FileOutputStream(AppPaths.avatarDir
                                                + "/"
                                                + path);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        fos.write(avatarBytes);
                                        fos.close();

                                    } catch (IOException | NullPointerException e) {
                                        e.printStackTrace();
                                    } finally {

                                        if (avatarFile.exists()) {



                                            try {
                                                if (!isFinishing()) {

                                                    RequestBuilder<Drawable> requestBuilder =
                                                            Glide.with(PageProfailShow.this)
                                                                    .load(avatarFile);
                                                    requestBuilder.apply(
                                                            new RequestOptions()
                                                                    .transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)})
                                                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                                    .skipMemoryCache(true));
                                                    requestBuilder.into(avatarView);

                                                }
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    }
                                }
                                else if (loadResult == 1) {
                                    String path =jid.replaceAll("/", "%");
                                    File avatarFile = new File(AppPaths.avatarDir
                                            + "/"
                                            + path);
                                    if (avatarFile.exists()) {
                                        avatarFile.delete();
                                    }
                                    try {
                                        if (!isFinishing()) {
                                            RequestBuilder<Drawable> requestBuilder =
                                                    Glide.with(PageProfailShow.this)
                                                            .load(R.drawable.avatar_contact);
                                            requestBuilder.apply(
                                                    new RequestOptions()
                                                            .transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)})
                                                            .signature(new ObjectKey(System.currentTimeMillis())));
                                            requestBuilder.into(avatarView);
                                        }
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Each vCard field is written only when non-null, so any field the
                                // vCard lacks keeps the text the layout gave that view.
                                if (vCard.getNickName() != null) {
                                    nameView.setText(vCard.getNickName());
                                }
                                if (vCard.getAddressHomex() != null) {
                                    addressView.setText(vCard.getAddressHomex());
                                }
                                if (vCard.getPhoneHomex() != null) {
                                    phoneView.setText(vCard.getPhoneHomex());
                                }
                                if (vCard.getField("BDAY") != null) {
                                    birthdayView.setText(vCard.getField("BDAY"));
                                }
                                if (vCard.getEmailHome() != null) {
                                    mailView.setText(vCard.getEmailHome());
                                }
                                if (vCard.getField("URL") != null) {
                                    websiteView.setText(vCard.getField("URL"));
                                }
                                if (vCard.getField("DESC") != null) {
                                    fromMyView.setText(vCard.getField("DESC"));
                                }
                            }


                        });
                    } catch (NullPointerException e) {
                        Toast.makeText(PageProfailShow.this,"اعد المحاولة هناك خطأ ما",Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
            }, 1200);


                 }
    }



    /**
     * Reads the occupant's presence, status and room item in the background; onPostExecute shows
     * them and then starts VCardTask and VersionRequestTask for the same jid.
     */
    private class MucInfoTask extends AsyncTask<String, Void, Void>
    {
        private String resolvedJid = null;
        private String affiliationText = "";
        AvatarHelper info;
        Presence presence;
        String statusText;



        public Void doInBackground(String... params)

        {

                info = melodyService.getAvatarHelper();

           String capsNode = melodyService.getCapsNode(MelodyService.currentAccount, jid);
            // When the contact's caps node contains the server's caps URL, a normal message with
            // property "test" set to 5 and a time-based packet id is sent on its own thread,
            // unless the connection lacks a logged-in user; StatusTask repeats this block.
            if(capsNode != null && capsNode.toLowerCase().contains("http://server.example/caps")) {
                final Message msg = new Message(jid,
                        Message.Type.normal);
                final String packetID = "" + System.currentTimeMillis();
                msg.setProperty("test", 5);
                msg.setPacketID(packetID);
                Thread thread = new Thread() {
                    public void run() {
                        XMPPConnection con = melodyService.getConnection(MelodyService.currentAccount);
                        if (con != null && con.getUser() !=null) {
                            con.sendPacket(msg);
                        }
                    }
                };
                thread.start();
            }
            Iterator<Presence> presences = melodyService.getRoster(MelodyService.currentAccount).getPresences(jid);
            RosterEntry ro = null;
            try
            {
                ro = melodyService.getRoster(MelodyService.currentAccount).getEntry(jid);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }catch (RuntimeException e) {
                e.printStackTrace();
            }
            String bareJid = StringUtils.parseName(jid) + "@" + StringUtils.parseServer(jid);

            presence = melodyService.getPresence(MelodyService.currentAccount, jid);
            statusText = melodyService.getStatusText( MelodyService.currentAccount, jid);
            // getExtension returns null when the presence has no muc#user x element, so mucUser
            // null means no room item and no affiliation text.
            MUCUser mucUser = (MUCUser)melodyService.getPresence(MelodyService.currentAccount, jid).getExtension("x", "http://jabber.org/protocol/muc#user");






            if (mucUser != null)
            {
                MUCUser.Item item = mucUser.getItem();
                 String affiliation = item.getAffiliation();
                String participation = "";
                // Affiliations owner, admin, member and none and roles participant, moderator and
                // visitor each map to a fixed label; any other value leaves that label empty.
                if (affiliation.equals("owner")) {
                    participation = "اونر";
                }
                if (affiliation.equals("admin")) {
                    participation = "ادمن";
                }
                if (affiliation.equals("member")) {
                    participation = "عضو";

                }if (affiliation.equals("none")) {
                    participation = "زائر";
                }
                String role = item.getRole();
                String roles= "";
                if (role.equals("participant")) {
                    roles = "مشارك";
                }
                if (role.equals("moderator")) {
                    roles = "مشرف";

                }
                if (role.equals("visitor")) {
                    roles = "صامت";
                }
                if ((affiliation != null) && (role != null)) {
                    // The text is a leading space, the affiliation label, a slash and the role
                    // label, e.g. owner with moderator gives " اونر/مشرف".
                    affiliationText =" "+""+participation + "/" + roles;
                }
                String itemJid = item.getJid();
                // The item's jid, the occupant's real address when the room reveals it, is used if
                // longer than three characters; otherwise the room address itself is kept.
                resolvedJid =
                        ((itemJid != null) && (itemJid.length() > 3)) ?itemJid : jid;

            }
            return null;
        }



        public void onPostExecute(Void taskResult)

        {try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For a room address the user part is the room name and the fields are
                    // relabelled; for a real address the bare address is shown. resourceView then
                    // shows the nick or the client resource.
                    if (StringUtils.parseServer(resolvedJid).contains("conference")) {
                        emailView.setText(StringUtils.parseName(resolvedJid));
                      mailNameView.setText("الغرفة");
                        resourceNameView.setText("الاسم");
                    } else {
                        emailView.setText(StringUtils.parseBareAddress(resolvedJid));
                    }
                    roleView.setText("الرتبة");
                    resourceView.setText(StringUtils.parseResource(resolvedJid));
                    groupView.setText(affiliationText);
                    statusTitleView.setText("نص الحالة: " + statusText);
                    statusImageView.setImageBitmap(info.getBitmap(presence));
                    statusIconView.setText(getPresenceText(presence));
                }


            });
        } catch (NullPointerException e) {
                Toast.makeText(PageProfailShow.this,"اعد المحاولة هناك خطأ ما",Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

            // Started here, after the occupant data is on screen, so on the room path the vCard
            // and version queries begin only when MucInfoTask is done.
            try {
                new VCardTask().execute(new Integer[]{});
                new VersionRequestTask().execute(new String[]{});
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }



            public void onPreExecute() {


        }

    }
    /**
     * A null presence, or any type other than available or error, gives the offline string;
     * available maps the mode to a label, with no mode or an unlisted one giving the online
     * string.
     */
    private String getPresenceText(Presence presence) {
      String status = getString(R.string.ofline);
       if(presence != null) {
            Presence.Type type = presence.getType();
           if(type == Presence.Type.available) {
               Presence.Mode mode = presence.getMode();
                if(mode == Presence.Mode.away) {
                   status = getString(R.string.away);
               } else if(mode == Presence.Mode.xa) {
                   status = getString(R.string.not_available);
                } else if(mode == Presence.Mode.dnd) {
                   status = getString(R.string.do_not_disturb);
               } else if(mode == Presence.Mode.chat) {
                   status = getString(R.string.Available);
               } else {
                  status = getString(R.string.online);
               }
           }  else if (type == Presence.Type.error) {
               status = getString(R.string.Noinformationavailable);
           }
        }
        return status;
    }
    /**
     * Sends a software-version IQ to the full jid and waits up to nine seconds for the reply with
     * the same packet id.
     */
    private class VersionRequestTask
            extends AsyncTask<String, Void, IQ>
    {
        public void onPreExecute()
        {
            // versionSpinner is one field shared with PresenceVersionTask; each onPreExecute
            // creates a new drawable and attaches it to versionView.
            versionSpinner = new m();
            versionSpinner.setBounds(0, 0, 100, 100);
            versionSpinner.b(getResources().getColor(R.color.colorPrimary));
            versionView.setCompoundDrawables(null,null,versionSpinner, null);
            versionSpinner.start();
        }

        public IQ doInBackground(String... taskArgs)
        {
            Version r = new Version();
            r.setPacketID(System.currentTimeMillis()+"");
            r.setType(IQ.Type.GET);
            r.setTo(jid);
            // The collector is created before sending so that a reply arriving at once is still
            // caught; its filter matches the time-based packet id.
            PacketCollector collector = melodyService.getConnection(MelodyService.currentAccount).createPacketCollector(new PacketIDFilter(r.getPacketID()));
            melodyService.getConnection(MelodyService.currentAccount).sendPacket(r);

            // nextResult returns null when nothing arrives within 9000 ms; cancel then detaches
            // the collector from the connection.
            IQ result = (IQ) collector.nextResult((long)9*1000);
            collector.cancel();
            return result;
        }
        public void onPostExecute(IQ versionReply)
        {
            versionSpinner.stop();
            String ver = "غير معروف";
try {
    // Only a RESULT reply is read; a null or error reply shows the fallback text.
    if ((versionReply != null) && (versionReply.getType() == IQ.Type.RESULT)) {
        Version v = (Version) versionReply;
        ver = describeVersion(v);
    }
    versionView.setText(ver);
}catch (NullPointerException e){
    Toast.makeText(PageProfailShow.this,"اعد المحاولة هناك خطأ ما",Toast.LENGTH_LONG).show();
    e.printStackTrace();
}


        }
    }

    /**
     * Collects the status text, presence, available resources and roster subscription for jid in
     * the background, and shows them through a runnable posted via melodyService.
     */
    private class StatusTask
            extends AsyncTask<String, Void, Void>
    {
        Presence presence;
        AvatarHelper info;
        String statusText;
        Iterator<Presence> presences ;
        String onlineResources ;
        RosterEntry rosterEntry =null;
        String rosterType =null;

        public void onPreExecute()
        {
            statusSpinner.start();
        }
        @Override
        public Void doInBackground(String... taskArgs)
        {


            String capsNode
                    = melodyService.getCapsNode(MelodyService.currentAccount, jid);
            if (capsNode != null && capsNode.toLowerCase().contains("http://server.example/caps")) {
                final Message msg = new Message(jid,
                        Message.Type.normal);
                final String packetID = "" + System.currentTimeMillis();
                msg.setProperty("test", 5);
                msg.setPacketID(packetID);
                Thread thread = new Thread() {
                    public void run() {
                        XMPPConnection con = melodyService.getConnection(MelodyService.currentAccount);
                        if (con != null && con.getUser() !=null) {
                            con.sendPacket(msg);
                        }
                    }
                };
                thread.start();


            }

            statusText = melodyService.getStatusText(MelodyService.currentAccount, jid);
            // A null status text becomes a single space, so the label shows its prefix followed by
            // a space.
            if (statusText == null) {
                statusText = " ";
            }

            info = melodyService.getAvatarHelper();
            presence = melodyService.getPresence(MelodyService.currentAccount, jid);
            presences = melodyService.getRoster(MelodyService.currentAccount).getPresences(jid);
            onlineResources = "";
            if(presences !=null) {
                // Each available presence adds its resource and a newline: resources "phone" and
                // "pc" give "phone\npc\n".
                while (presences.hasNext()) {
                    Presence p = presences.next();


                    if (p.isAvailable()) {
                        onlineResources += StringUtils.parseResource(p.getFrom()) + "\n";
                    }
                }
            }

            try {
                rosterEntry = melodyService.getRoster(MelodyService.currentAccount).getEntry(jid);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The roster type's enum name is shown, e.g. "both", or the fixed not-added label when
            // jid has no roster entry.
            rosterType="ليس مضاف لديك";
            if(rosterEntry !=null) {
                rosterType = rosterEntry.getType().name();
            }

            return null;
        }
        public void onPostExecute(Void taskResult)
        {
try {
    melodyService.post(new Runnable() {
        @Override
        public void run() {



            statusTitleView.setText("نص الحالة: " + statusText);
            statusImageView.setImageBitmap(info.getBitmap(presence));
            statusIconView.setText(getPresenceText(presence));
            resourceView.setText(onlineResources);
            try {
                groupView.setText(rosterType);
            } catch (Exception e) {

            }

            // The spinner beside friendNumberView stops only when the presence label contains this
            // offline text; for any other label it keeps running.
            if (getPresenceText(presence).contains("غير متصل")) {
                statusSpinner.stop();
                friendNumberView.setCompoundDrawables(null, null, null, null);


            }
        }

    });
}catch (NullPointerException e){
    Toast.makeText(PageProfailShow.this,"اعد المحاولة هناك خطأ ما",Toast.LENGTH_LONG).show();
    e.printStackTrace();
}
        }
    }
    /**
     * Builds name, newline, version, and a newline with the OS only when present: "Psi", "1.4" and
     * a null OS give "Psi\n1.4". StringBuilder appends a null name or version as "null".
     */
    private String describeVersion(Version info)
    {
        StringBuilder versionText = new StringBuilder();
        String os = info.getOs();
        String v = info.getVersion();
        String name = info.getName();
        versionText.append(name).append("\n").append(v);
        if (os != null) {
            versionText.append("\n").append(os);
        }
        return versionText.toString();
    }

    /**
     * Sends a software-version IQ to the full address of a presence of jid, with the same display
     * handling as VersionRequestTask but a five-second wait.
     */
    private class PresenceVersionTask
            extends AsyncTask<Void, Void, IQ>
    {


        public void onPreExecute()
        {
            versionSpinner = new m();
            versionSpinner.setBounds(0, 0, 100, 100);
            versionSpinner.b(getResources().getColor(R.color.colorPrimary));
            versionView.setCompoundDrawables(null,null,versionSpinner, null);
            versionSpinner.start();
        }

        @Override
        public IQ doInBackground(Void... taskArgs)
        {
            Iterator<Presence> presences = melodyService.getRoster(MelodyService.currentAccount).getPresences(jid);
            // With no presences the loop never runs and null is returned, so the fallback text is
            // shown.
            while (presences.hasNext()) {
                Presence p = presences.next();

                    Version v = new Version();
                    v.setPacketID(System.currentTimeMillis() + "");
                    v.setType(IQ.Type.GET);
                    v.setTo(p.getFrom());

                    PacketCollector c = melodyService.getConnection(MelodyService.currentAccount).createPacketCollector(new PacketIDFilter(v.getPacketID()));
                    melodyService.getConnection(MelodyService.currentAccount).sendPacket(v);

                try {
                    // The return leaves the loop after the first presence, whether a reply came or
                    // nextResult timed out with null; only a ClassCastException moves on to the
                    // next presence, and finally always cancels the collector.
                    return (IQ) c.nextResult((long) 5 * 1000);


            } catch (ClassCastException e) {
                e.printStackTrace();
            } finally {
                c.cancel();
            }
            }

            return null;
        }
        public void onPostExecute(IQ versionReply)
        {
            versionSpinner.stop();
            String ver = "غير معروف";
            try {
                if ((versionReply != null) && (versionReply.getType() == IQ.Type.RESULT)) {
                    Version v = (Version) versionReply;
                    ver = describeVersion(v);
                }
                versionView.setText(ver);
            }catch (NullPointerException e){
                Toast.makeText(PageProfailShow.this,"اعد المحاولة هناك خطأ ما",Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }



        }
    }
}
