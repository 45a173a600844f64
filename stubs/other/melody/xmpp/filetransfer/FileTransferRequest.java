// Stand-in for the XMPP library fork: wraps a Smack 3.2.1 FileTransferRequest (an incoming file offer).
package other.melody.xmpp.filetransfer;

public class FileTransferRequest {

    private final org.jivesoftware.smackx.filetransfer.FileTransferRequest request;

    FileTransferRequest(org.jivesoftware.smackx.filetransfer.FileTransferRequest request) {
        this.request = request;
    }

    public String getFileName() {
        return request.getFileName();
    }

    public long getFileSize() {
        return request.getFileSize();
    }

    public String getMimeType() {
        return request.getMimeType();
    }

    public String getDescription() {
        return request.getDescription();
    }

    public String getRequestor() {
        return request.getRequestor();
    }

    public IncomingFileTransfer accept() {
        return new IncomingFileTransfer(request.accept());
    }

    public void reject() {
        request.reject();
    }
}
