// Stand-in for the XMPP library fork: Smack 3.2.1's AccountManager (in-band registration) under the fork's name.
package other.melody.ejabberd;

public class AccountManager extends org.jivesoftware.smack.AccountManager {

    public AccountManager(XMPPConnection connection) {
        super(connection);
    }

    @Override
    public void createAccount(String username, String password) throws XMPPException {
        try {
            super.createAccount(username, password);
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }
}
