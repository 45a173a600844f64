package info.fennero.android.room;

/***
 * A simple type for keeping track of room details.
 */
public class RoomEntry {
    /**
     * All fields start as "" rather than null. rank must parse as an int once the rooms are
     * sorted.
     */
    public String jid = "";

    public String displayName = "";
    public String nickname = "";
    public String subject = "";
    public String rank="";
    public String occupantCount = "";
    public String name = "";
    public String password = "";

    public RoomEntry() {
    }

}
