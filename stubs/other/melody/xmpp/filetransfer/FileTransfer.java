// Stand-in for the XMPP library fork: a file transfer of Smack 3.2.1, with the fork's FileTransfer.Status.
package other.melody.xmpp.filetransfer;

public abstract class FileTransfer {

    /** The states of Smack's FileTransfer.Status, under the same names. */
    public enum Status {
        error, initial, negotiating_transfer, refused, negotiating_stream, negotiated, in_progress, complete, cancelled
    }

    private final org.jivesoftware.smackx.filetransfer.FileTransfer transfer;

    FileTransfer(org.jivesoftware.smackx.filetransfer.FileTransfer transfer) {
        this.transfer = transfer;
    }

    public Status getStatus() {
        return Status.valueOf(transfer.getStatus().name());
    }

    public boolean isDone() {
        return transfer.isDone();
    }
}
