// Stand-in for the XMPP library fork: Smack 3.2.1's AdHocCommandNote under the fork's name.
package other.melody.xmpp.commands;

public class AdHocCommandNote extends org.jivesoftware.smackx.commands.AdHocCommandNote {

    AdHocCommandNote(org.jivesoftware.smackx.commands.AdHocCommandNote note) {
        super(note.getType(), note.getValue());
    }
}
