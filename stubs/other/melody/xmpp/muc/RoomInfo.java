// Stand-in for the XMPP library fork: wraps Smack 3.2.1's RoomInfo (a room's disco#info).
package other.melody.xmpp.muc;

public class RoomInfo {

    private final org.jivesoftware.smackx.muc.RoomInfo info;

    RoomInfo(org.jivesoftware.smackx.muc.RoomInfo info) {
        this.info = info;
    }

    public String getRoom() {
        return info.getRoom();
    }

    public String getDescription() {
        return info.getDescription();
    }

    public String getSubject() {
        return info.getSubject();
    }

    /** The number of occupants, or -1 when the room does not tell. */
    public int getOccupantsCount() {
        return info.getOccupantsCount();
    }

    public boolean isMembersOnly() {
        return info.isMembersOnly();
    }

    public boolean isModerated() {
        return info.isModerated();
    }

    public boolean isNonanonymous() {
        return info.isNonanonymous();
    }

    public boolean isPasswordProtected() {
        return info.isPasswordProtected();
    }

    public boolean isPersistent() {
        return info.isPersistent();
    }
}
