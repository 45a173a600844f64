// Stand-in for the XMPP library fork: Smack 3.2.1's FileTransferListener, handed the fork's FileTransferRequest.
package other.melody.xmpp.filetransfer;

public interface FileTransferListener {

    void fileTransferRequest(FileTransferRequest request);
}
