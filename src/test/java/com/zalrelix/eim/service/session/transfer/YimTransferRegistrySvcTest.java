/*
 * Drives FileTransferRegistry through the life of a sending session keyed by a TransferKey. Every
 * status, progress and failure the registry reports to its TransferListener is recorded in heard,
 * in order. createSession comes first. After it, acceptSession, nextFile, registerFile, openFile,
 * onProgress and completeSession move through the files one at a time, while markCancelling and
 * failSession end the session early. A session stays listed by getSessions until its last file
 * completes, and after a failure getSession no longer finds it.
 */
package com.zalrelix.eim.service.session.transfer;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.eim.model.EIMObjectFactory;
import com.zalrelix.eim.model.transfer.SharedFile;
import com.zalrelix.eim.model.transfer.TransferException;
import com.zalrelix.eim.model.transfer.TransferKey;
import com.zalrelix.eim.model.transfer.TransferStatus;
import com.zalrelix.eim.service.session.TransferListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;

/**
 * The file transfer sessions of a Yahoo! connection and what their listener hears.
 */
public class YimTransferRegistrySvcTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the listener below; the tests read its last entry to see the final state.
     */
    private final List<String> heard = new ArrayList<String>();
    private final TransferListener listener = new TransferListener() {
        // Records only the state's name, such as Finished or Failed.
        public void onStatus(TransferKey task, FileTransferSession.State status) {
            heard.add(status.name());
        }

        public void onProgress(TransferStatus transfer, SharedFile id, EventTransferProgress progress) {
            heard.add(transfer + " " + id.getName());
        }

        // Prefixes the cause's message, so an IOException("relay down") is recorded as failure
        // relay down.
        public void onFailure(TransferKey transfer, Throwable inception) {
            heard.add("failure " + inception.getMessage());
        }
    };

    /**
     * Both tests share this key, but each builds its own registry, so no session carries over
     * between them.
     */
    private final TransferKey key = new TransferKey(new EIMObjectFactory().createUidUser("bob"), "tok$$", false);

    private Set<File> twoFiles() throws IOException {
        // A LinkedHashSet keeps insertion order, and the test expects nextFile to hand out a.txt
        // before b.txt.
        Set<File> files = new LinkedHashSet<File>();
        files.add(folder.newFile("a.txt"));
        files.add(folder.newFile("b.txt"));
        return files;
    }

    @Test
    public void sendingSessionEndsAfterItsLastFile() throws Exception {
        FileTransferRegistry registry = new FileTransferRegistry();
        registry.createSession(key, "hi", twoFiles(), listener);
        registry.acceptSession(key);

        FileEntry first = registry.nextFile(key);
        assertEquals("a.txt", first.getFileName());
        assertNotNull(first.getSharedFile().getLocalFile());
        registry.registerFile(key, "a.txt");
        registry.openFile(key, "a.txt");
        // A Finished progress on a session that is not being cancelled returns false, so the
        // transfer goes on.
        assertFalse(registry.onProgress(key, "a.txt", new EventTransferProgress(EventTransferProgress.State.Finished, 0, 0, 0)));
        // b.txt is still queued, so completing here does not end the session.
        registry.completeSession(key);
        assertTrue("one file is left", registry.getSessions().contains(key));

        assertEquals("b.txt", registry.nextFile(key).getFileName());
        registry.openFile(key, "b.txt");
        // Completing after the last file removes the session and reports Finished as the last
        // status.
        registry.completeSession(key);
        assertFalse(registry.getSessions().contains(key));
        assertEquals("Finished", heard.get(heard.size() - 1));
    }

    @Test
    public void cancellingStopsTheTransferAndFailureEndsTheSession() throws Exception {
        FileTransferRegistry registry = new FileTransferRegistry();
        registry.createSession(key, null, twoFiles(), listener);
        // Even before any file is accepted, cancelling makes onProgress answer true, which asks
        // the running transfer to stop.
        registry.markCancelling(key);
        assertTrue("a cancelled session asks the transfer to stop",
                registry.onProgress(key, "a.txt", new EventTransferProgress(EventTransferProgress.State.InProgress, 1, 1, 2)));

        // The failure is reported before the Failed status, and the session is dropped, so
        // getSession then throws TransferException.
        registry.failSession(key, "a.txt", new IOException("relay down"));
        assertTrue(heard.contains("failure relay down"));
        assertEquals("Failed", heard.get(heard.size() - 1));
        try {
            registry.getSession(key);
            fail("failed session must be gone");
        } catch (TransferException expected) {
        }
    }
}
