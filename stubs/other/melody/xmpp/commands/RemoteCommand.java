// Stand-in for the XMPP library fork: wraps Smack 3.2.1's RemoteCommand (a command another entity runs).
package other.melody.xmpp.commands;

import java.util.ArrayList;
import java.util.List;

import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.Form;

public class RemoteCommand {

    private final org.jivesoftware.smackx.commands.RemoteCommand command;

    RemoteCommand(org.jivesoftware.smackx.commands.RemoteCommand command) {
        this.command = command;
    }

    public void execute() throws XMPPException {
        try {
            command.execute();
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    public void complete(Form answer) throws XMPPException {
        try {
            command.complete(new org.jivesoftware.smackx.Form(answer.getDataFormToSend()));
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }

    /** The form of the last reply, or null when it had none. */
    public Form getForm() {
        org.jivesoftware.smackx.Form form = command.getForm();
        return form == null ? null : new Form(form);
    }

    public List<AdHocCommandNote> getNotes() {
        List<AdHocCommandNote> notes = new ArrayList<AdHocCommandNote>();
        for (org.jivesoftware.smackx.commands.AdHocCommandNote note : command.getNotes()) {
            notes.add(new AdHocCommandNote(note));
        }
        return notes;
    }
}
