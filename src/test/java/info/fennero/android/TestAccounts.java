package info.fennero.android;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

import java.util.concurrent.atomic.AtomicInteger;

/** Makes fresh accounts on the local prosody (in-band registration), as the run makes them for the tests. */
public final class TestAccounts {
    public static final String DOMAIN = "messenger.example";
    public static final String PASSWORD = "secret";
    private static final AtomicInteger count = new AtomicInteger();

    private TestAccounts() {
    }

    /** Registers a new user and returns its bare jid; its password is {@link #PASSWORD}. */
    public static String create(String prefix) throws Exception {
        String user = prefix + System.currentTimeMillis() % 100000000 + "x" + count.incrementAndGet();
        XMPPConnection connection = connect();
        try {
            new AccountManager(connection).createAccount(user, PASSWORD);
        } finally {
            connection.disconnect();
        }
        return user + "@" + DOMAIN;
    }

    /** A plain client connection to the local server, for the other side of a test. */
    public static XMPPConnection connect() throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration(DOMAIN, 5222, DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        return connection;
    }

    /** Logs in as the given user from a plain client. */
    public static XMPPConnection login(String jid) throws Exception {
        XMPPConnection connection = connect();
        connection.login(jid.substring(0, jid.indexOf('@')), PASSWORD, "test");
        return connection;
    }
}
