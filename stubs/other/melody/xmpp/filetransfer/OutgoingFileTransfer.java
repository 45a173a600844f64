// Stand-in for the XMPP library fork: wraps Smack 3.2.1's OutgoingFileTransfer.
package other.melody.xmpp.filetransfer;

import java.io.File;

import other.melody.ejabberd.XMPPException;

public class OutgoingFileTransfer extends FileTransfer {

    private final org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer transfer;

    OutgoingFileTransfer(org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer transfer) {
        super(transfer);
        this.transfer = transfer;
    }

    /** Offers the file and, once accepted, sends it on a thread of Smack's; progress shows in getStatus. */
    public void sendFile(File file, String description) throws XMPPException {
        try {
            transfer.sendFile(file, description);
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }
}
