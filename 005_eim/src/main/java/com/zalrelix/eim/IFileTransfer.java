package com.zalrelix.eim;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

/**
 * A transfer of one or more files with a user.
 */
public interface IFileTransfer {

    /**
     * @return the name of the user who sends the files: the owner for an outgoing transfer.
     */
    String getSender();

    /**
     * @return the number of files.
     */
    int getFileCount();

    /**
     * @return the names of the files.
     */
    String[] getFileNames();

    /**
     * @return the total size of the files in bytes, or -1 if not known.
     */
    long getFileSize();

    /**
     * @return the bytes done of the file in progress.
     */
    long getCurrentFileProgress();

    /**
     * @return the bytes done of all the files.
     */
    long getFileProgress();

    /**
     * Cancels the transfer.
     * @param reason the text sent to the other side.
     * @throws EIMExceptionNet if a net error happened.
     */
    void cancel(final String reason) throws EIMExceptionNet;

    /**
     * Releases the transfer: it reports no more events.
     */
    void disconnect();

    void addFileSessionListener(final IFileTransferListener listener);

    void removeFileSessionListener(final IFileTransferListener listener);
}
