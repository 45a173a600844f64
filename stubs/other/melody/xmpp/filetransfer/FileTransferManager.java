// Stand-in for the XMPP library fork: hands file transfers (XEP-0096) on to Smack 3.2.1's FileTransferManager.
package other.melody.xmpp.filetransfer;

import other.melody.ejabberd.XMPPConnection;

public class FileTransferManager {

    private final org.jivesoftware.smackx.filetransfer.FileTransferManager manager;

    public FileTransferManager(XMPPConnection connection) {
        manager = new org.jivesoftware.smackx.filetransfer.FileTransferManager(connection);
    }

    /** Tells the listener of each file offered to this connection. */
    public void addFileTransferListener(final FileTransferListener listener) {
        manager.addFileTransferListener(new org.jivesoftware.smackx.filetransfer.FileTransferListener() {
            public void fileTransferRequest(org.jivesoftware.smackx.filetransfer.FileTransferRequest request) {
                listener.fileTransferRequest(new FileTransferRequest(request));
            }
        });
    }

    /** A transfer to the full jid (with resource) of the receiver. */
    public OutgoingFileTransfer createOutgoingFileTransfer(String userID) {
        return new OutgoingFileTransfer(manager.createOutgoingFileTransfer(userID));
    }
}
