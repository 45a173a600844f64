// Stand-in for the XMPP library fork: wraps a Smack 3.2.1 Form (a data form, XEP-0004).
package other.melody.xmpp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.DataForm;

public class Form {

    private final org.jivesoftware.smackx.Form form;

    public Form(org.jivesoftware.smackx.Form form) {
        this.form = form;
    }

    /** The data form the packet carries, or null when it carries none. */
    public static Form getFormFrom(Packet packet) {
        org.jivesoftware.smackx.Form form = org.jivesoftware.smackx.Form.getFormFrom(packet);
        return form == null ? null : new Form(form);
    }

    public String getType() {
        return form.getType();
    }

    public String getTitle() {
        return form.getTitle();
    }

    public String getInstructions() {
        return form.getInstructions();
    }

    public Iterator<FormField> getFields() {
        List<FormField> fields = new ArrayList<FormField>();
        for (Iterator<org.jivesoftware.smackx.FormField> i = form.getFields(); i.hasNext(); ) {
            fields.add(new FormField(i.next()));
        }
        return fields.iterator();
    }

    public Form createAnswerForm() {
        return new Form(form.createAnswerForm());
    }

    public void setAnswer(String variable, String value) {
        form.setAnswer(variable, value);
    }

    public void setAnswer(String variable, boolean value) {
        form.setAnswer(variable, value);
    }

    public void setAnswer(String variable, List<String> values) {
        form.setAnswer(variable, values);
    }

    public DataForm getDataFormToSend() {
        return form.getDataFormToSend();
    }
}
