package info.fennero.android.room;

import java.util.Collection;
import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.muc.Affiliate;
import other.melody.xmpp.muc.MultiUserChat;

/**
 * Blocked tab of Owner: the owners tab's list, filled from the room's outcasts.
 */
public class BlockedFragment extends OwnersFragment {

    @Override
    protected Collection<Affiliate> loadAffiliates(MultiUserChat room) throws XMPPException {
        return room.getOutcasts();
    }

    @Override
    protected String title() {
        return "Blocked";
    }
}
