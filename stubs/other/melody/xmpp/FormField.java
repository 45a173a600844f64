// Stand-in for the XMPP library fork: Smack 3.2.1's FormField (with its TYPE_ names and FormField.Option), read from a form's field.
package other.melody.xmpp;

import java.util.Iterator;

public class FormField extends org.jivesoftware.smackx.FormField {

    FormField(org.jivesoftware.smackx.FormField field) {
        super(field.getVariable());
        setType(field.getType());
        setLabel(field.getLabel());
        setDescription(field.getDescription());
        setRequired(field.isRequired());
        for (Iterator<String> values = field.getValues(); values.hasNext(); ) {
            addValue(values.next());
        }
        for (Iterator<Option> options = field.getOptions(); options.hasNext(); ) {
            addOption(options.next());
        }
    }
}
