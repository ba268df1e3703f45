package com.zalrelix.eim;

/**
 * Change of state of a file transfer. A progress event also carries the file and the bytes done;
 * a failure may carry its message and cause.
 */
public class FileTransferEvent {

    private final IFileTransfer transfer;
    private final FileTransferState state;
    private final String fileName;
    private final long progress;
    private final String message;
    private final Throwable error;

    public FileTransferEvent(final IFileTransfer transfer, final FileTransferState state, final String fileName,
            final long progress, final String message, final Throwable error) {
        if (null == transfer) throw new NullPointerException("transfer");
        if (null == state) throw new NullPointerException("state");
        this.transfer = transfer;
        this.state = state;
        this.fileName = fileName;
        this.progress = progress;
        this.message = message;
        this.error = error;
    }

    public IFileTransfer getTransfer() {
        return transfer;
    }

    public FileTransferState getState() {
        return state;
    }

    /**
     * @return the name of the file in progress, or null.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the bytes done of the file in progress.
     */
    public long getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public String toString() {
        return "FT " + state + (null != fileName ? " " + fileName + " " + progress : "")
                + (null != message ? " '" + message + '\'' : "") + (null != error ? " " + error : "");
    }
}
