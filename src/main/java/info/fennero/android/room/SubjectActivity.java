/*
 * Shows a joined room's subject and lets the user replace it. onCreate resolves the room from the
 * account and jid intent extras, closes the screen when the room is missing or no longer joined,
 * and attaches an emoji popup to the edit field. Edit, cancel and OK switch between a read-only
 * view and an edit mode by toggling visibility. OK sends the new subject to the room and finishes
 * the activity. The smile icon toggles the popup and shows a keyboard icon while the popup is
 * open.
 */
package info.fennero.android.room;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import info.fennero.R;
import info.fennero.android.ThemeColors;
import info.fennero.android.emoji.EmojiEditText;
import info.fennero.android.emoji.EmojiPopup;
import info.fennero.android.emoji.EmojiTextView;
import info.fennero.android.emoji.listeners.OnEmojiClickedListener;
import info.fennero.android.emoji.listeners.OnSoftKeyboardCloseListener;
import info.fennero.android.emoji.listeners.OnSoftKeyboardOpenListener;
import info.fennero.android.emoji.listeners.OnEmojiPopupDismissListener;
import info.fennero.android.emoji.listeners.OnEmojiPopupShownListener;
import info.fennero.android.emoji.listeners.OnEmojiBackspaceClickListener;
import info.fennero.android.emoji.model.Emoji;
import info.fennero.android.nawrs.MelodyService;

import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.muc.MultiUserChat;

public class SubjectActivity extends android.support.v7.app.AppCompatActivity implements OnClickListener {

    public EmojiTextView subjectView;
    public EmojiEditText subjectEdit;
    public Button cancelButton;
    public Button okButton;
    public Button editButton;
    public String account, jid, subject;
    public MultiUserChat chat;
    private EmojiPopup emojiPopup;
    private ImageView smileImage;
    private ViewGroup emojiContainer;
    
    /**
     * Static accessors used by the popup listeners and by the smile icon's click handler.
     */
    public static EmojiPopup getEmojiPopup(SubjectActivity activity) {
        return activity.emojiPopup;
    }

    public static ImageView getSmileImage(SubjectActivity activity) {
        return activity.smileImage;
    }

    /**
     * Must run after subjectEdit and emojiContainer are assigned, which is why onCreate calls it
     * last; the popup is rooted at the same linear layout that gets the theme background.
     */
    private void setupEmoji() {
        EmojiPopup.Builder emojiPopupBuilder = EmojiPopup.Builder.fromRootView(emojiContainer);
        // Backspace, emoji click and keyboard open get empty handlers; only shown, dismiss and
        // keyboard close change anything.
        emojiPopupBuilder.setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
            @Override
            public void onEmojiBackspaceClick(View rootView) {
            }
        });
        emojiPopupBuilder.setOnEmojiClickedListener(new OnEmojiClickedListener() {
            @Override
            public void onEmojiClick(Emoji emoji) {
        }
        });
        emojiPopupBuilder.setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
            @Override
            public void onEmojiPopupShown() { 
            // Swaps the smile icon for a keyboard icon while the popup is open; the dismiss
            // listener swaps it back.
            SubjectActivity.getSmileImage(SubjectActivity.this).setImageResource(R.drawable.ic_keyboard_grey_500_36dp); 
            }
        });
        emojiPopupBuilder.setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
            @Override
            public void onKeyboardOpen(int height) {
        }
        });
        emojiPopupBuilder.setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {
                SubjectActivity.getSmileImage(SubjectActivity.this).setImageResource(R.drawable.emoji_people);
            }
        });
        // Closing the soft keyboard also closes the popup.
        emojiPopupBuilder.setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
            @Override
            public void onKeyboardClose() { SubjectActivity.getEmojiPopup(SubjectActivity.this).dismiss(); }
        });
        emojiPopup = emojiPopupBuilder.build(subjectEdit);
    }

    @Override
    public void onClick(View v) {
        // Edit mode: seeds the field with the displayed subject, hides the view and edit button,
        // and shows the field, smile icon, cancel and OK.
        if(v == editButton) {
            subjectEdit.setText(subjectView.getText().toString());
            subjectView.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            smileImage.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            subjectEdit.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
        } else if(v == cancelButton) {
            subjectView.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            // Cancel discards typed changes by copying the displayed subject back into the field.
            subjectEdit.setText(subjectView.getText().toString());
            subjectEdit.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            smileImage.setVisibility(View.GONE);
        } else if(v == okButton) {
            // Takes the field text as it stands; an empty field gives an empty string.
            subject = subjectEdit.getText().toString();
            try {
                // keeps the XMPPException catch below compilable
                if (false) {
                    throw (XMPPException) null;
                }
                // A failure here, including IllegalStateException, only shows a long toast; the
                // steps below still run.
                chat.changeSubject(subject);
            } catch (XMPPException | IllegalStateException e) {
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
            // The view shows the new text even if the change failed, and the activity finishes
            // right after.
            subjectView.setText(subject);
            subjectView.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            subjectEdit.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppThemeMelody);
        setContentView(R.layout.subject);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbariix);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.big_arrow_left_white);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout linear = (LinearLayout)findViewById(R.id.linear);
        linear.setBackgroundColor(ThemeColors.backgroundColor);
        subjectEdit = (EmojiEditText)findViewById(R.id.subject_edit);
        subjectEdit.setVisibility(View.GONE);
        subjectView = (EmojiTextView)findViewById(R.id.subject_view);
        subjectView.setVisibility(View.VISIBLE);
        // Font size starts from the resource default and is then replaced by the FontSize
        // preference; a preference that does not parse as an integer leaves the default.
        subjectView.setTextSize(Integer.parseInt(getResources().getString(R.string.DefaultFontSize)));
        subjectView.setTextColor(-1205502);
        try {
            subjectView.setTextSize(Integer.parseInt(sharedPrefs.getString("FontSize", getResources().getString(R.string.DefaultFontSize))));
        } catch(NumberFormatException ex) {}
        okButton = (Button)findViewById(R.id.ok);
        okButton.setVisibility(View.GONE);
        okButton.setOnClickListener(this);
        cancelButton = (Button)findViewById(R.id.cancel);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(this);
        editButton = (Button)findViewById(R.id.edit);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(this);
        smileImage = (ImageView)findViewById(R.id.smileImage);
        emojiContainer = (ViewGroup)findViewById(R.id.linear);
        // The smile icon toggles the emoji popup; it stays hidden until edit mode.
        smileImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SubjectActivity.getEmojiPopup(SubjectActivity.this).toggle();
            }
        });
        smileImage.setVisibility(View.GONE);
        MelodyService service = MelodyService.getInstance();
        // account and jid come from the caller's intent extras; jid is the room key in the
        // joined-rooms map.
        account = getIntent().getStringExtra("account");
        jid = getIntent().getStringExtra("jid");
        // A room that is unknown or no longer joined closes the screen.
        if(service.getJoinedRooms(account).containsKey(jid)) {
            chat = service.getJoinedRooms(account).get(jid);
            if(chat.isJoined()) {
                subject = chat.getSubject();
                // A room without a subject shows an empty field and view.
                if(subject == null) { subject = ""; };
                subjectEdit.setText(subject);
                subjectView.setText(subject);
            } else {
                finish();
            }
        } else {
            finish();
        }
        // Runs even after finish() was called above, so the popup is still built for a closing
        // screen.
        setupEmoji();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes; other items go to the superclass, and the handled case returns
        // true.
        switch(item.getItemId()) {
            case R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
