// Stand-in for the XMPP library fork: wraps Smack 3.2.1's IncomingFileTransfer.
package other.melody.xmpp.filetransfer;

import java.io.File;

import other.melody.ejabberd.XMPPException;

public class IncomingFileTransfer extends FileTransfer {

    private final org.jivesoftware.smackx.filetransfer.IncomingFileTransfer transfer;

    IncomingFileTransfer(org.jivesoftware.smackx.filetransfer.IncomingFileTransfer transfer) {
        super(transfer);
        this.transfer = transfer;
    }

    /** Starts writing the offered file to the given file on a thread of Smack's; progress shows in getStatus. */
    public void recieveFile(File file) throws XMPPException {
        try {
            transfer.recieveFile(file);
        } catch (org.jivesoftware.smack.XMPPException e) {
            throw new XMPPException(e);
        }
    }
}
