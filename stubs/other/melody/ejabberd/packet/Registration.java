// Stand-in for the XMPP library fork: the in-band registration IQ (XEP-0077), an IQ of the fork carrying its extensions (a data form).
package other.melody.ejabberd.packet;

public class Registration extends IQ {

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"jabber:iq:register\">" + getExtensionsXML() + "</query>";
    }
}
