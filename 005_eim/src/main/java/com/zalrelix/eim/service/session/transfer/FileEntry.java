package com.zalrelix.eim.service.session.transfer;

import com.zalrelix.eim.service.session.TransferListener;

import java.net.URL;

/**
 * One file of a transfer session: the file, the relay that carries it, the token the relay knows
 * it by and the URL it is fetched from.
 */
public final class FileEntry {
    private final LocalSharedFile file;
    private String relayHost;
    private String relayToken;
    private URL url;
    private TransferListener listener;
    private boolean done;

    FileEntry(LocalSharedFile file) {
        this.file = file;
    }

    public LocalSharedFile getSharedFile() {
        return file;
    }

    /**
     * The name the session knows this file by.
     */
    public String getFileName() {
        return file.getName();
    }

    /**
     * The address of the relay host the file goes through.
     */
    public String getRelayHost() {
        return relayHost;
    }

    void setRelayHost(String relayHost) {
        this.relayHost = relayHost;
    }

    public String getRelayToken() {
        return relayToken;
    }

    public void setRelayToken(String relayToken) {
        this.relayToken = relayToken;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public TransferListener getListener() {
        return listener;
    }

    public void setListener(TransferListener listener) {
        this.listener = listener;
    }

    boolean isDone() {
        return done;
    }

    void setDone() {
        done = true;
    }

    @Override
    public String toString() {
        return file + (null != relayHost ? " via " + relayHost : "") + (done ? " (done)" : "");
    }
}
