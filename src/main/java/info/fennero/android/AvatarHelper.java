package info.fennero.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import info.fennero.R;

import java.util.Hashtable;

import other.melody.ejabberd.packet.Presence;

/**
 * Presence icons as bitmaps, the same icons as the status spinner of the profile editor. Each icon
 * is decoded once and kept.
 */
public class AvatarHelper {
    private final Context context;
    private final Hashtable<Integer, Bitmap> icons = new Hashtable<Integer, Bitmap>();

    public AvatarHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The icon of a presence: a null presence, or a type other than available, is offline.
     */
    public Bitmap getBitmap(Presence presence) {
        int icon = android.R.drawable.presence_offline;
        if (presence != null && presence.getType() == Presence.Type.available) {
            Presence.Mode mode = presence.getMode();
            if (mode == Presence.Mode.away) {
                icon = android.R.drawable.presence_away;
            } else if (mode == Presence.Mode.xa) {
                icon = R.drawable.ic_status_xa_18dp;
            } else if (mode == Presence.Mode.dnd) {
                icon = android.R.drawable.presence_busy;
            } else if (mode == Presence.Mode.chat) {
                icon = R.drawable.ic_status_chat_18dp;
            } else {
                icon = android.R.drawable.presence_online;
            }
        }
        Bitmap bitmap = icons.get(icon);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
            if (bitmap != null) {
                icons.put(icon, bitmap);
            }
        }
        return bitmap;
    }
}
