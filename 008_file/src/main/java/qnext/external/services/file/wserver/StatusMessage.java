package qnext.external.services.file.wserver;

/**
 * The content to indicate the success of file transfer request.
 */
final class StatusMessage extends TransferData {

    private MessageStatus status;
    private Object data;

    public StatusMessage(int token, Long requestId, int result, String root) {
        super(0, requestId);
        // Status starts at the given result, with the token as its reason, for the given root, and
        // data stays null until setData is called.
        status = new MessageStatus(1, root, token);
        status.setStatus(result);
    }

    public final Object getData() {
        return data;
    }

    public final void setData(Object obj) {
        data = obj;
    }

    public final boolean isSucceeded() {
        return status.isSucceed();
    }

    public final void setError(int errorToken) {
        status.setError(errorToken);
    }

    public final void setPath(String path) {
        // Setting a path also puts the status back to 1.
        status.setStatus(1);
        status.setPath(path);
    }

    @Override
    public final String toString() {
        return super.toString();
    }
}
