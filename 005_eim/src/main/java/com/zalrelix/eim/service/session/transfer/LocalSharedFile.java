package com.zalrelix.eim.service.session.transfer;

import com.zalrelix.eim.model.transfer.SharedFile;

import java.io.File;

/**
 * A file of a transfer together with the local file it is read from or written to.
 */
public final class LocalSharedFile extends SharedFile {
    private File localFile;

    /**
     * A file to send: name and size are those of the local file.
     */
    LocalSharedFile(File localFile) {
        super(localFile.getName(), localFile.length());
        this.localFile = localFile;
    }

    /**
     * A file offered by the other side; where it goes is set later.
     */
    LocalSharedFile(SharedFile offered) {
        super(offered.getName(), offered.getSize());
    }

    /**
     * Null while an incoming file has no target yet.
     */
    public File getLocalFile() {
        return localFile;
    }

    void setLocalFile(File localFile) {
        this.localFile = localFile;
    }
}
