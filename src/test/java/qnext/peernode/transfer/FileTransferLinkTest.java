/*
 * Runs two clients in one process. One starts a ClientServer on a free port and the other opens a
 * PeerThread to it over 127.0.0.1. Each has the other as a known contact and has its own file
 * transfer node. linkedPair waits until both ends are connected and gives the receiver a virtual
 * folder named Inbox for the sender. Each side passes a Monitor that records the last FileEvent,
 * and the receiver's monitor also answers confirmReceive. Tests poll that recorded event until its
 * status is final. The link and server fields are shared across helpers and closed after each
 * test.
 */
package qnext.peernode.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrelix.filescan.BackgroundFileAdapter;
import com.zalrelix.filescan.BackgroundFileScanner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qnext.client.server.ClientContext;
import qnext.client.server.ClientServer;
import qnext.client.server.PeerThread;
import qnext.client.user.HostPort;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.external.services.file.qclient.MonitorServer;
import qnext.services.api.PeerMenuAPI;

/**
 * Two clients linked over 127.0.0.1 (as in PeerLinkTest): a file one sends into a tag of the
 * other's virtual folders arrives, byte for byte, at the path the other registered, and both
 * ends finish; a receipt the registered file's monitor refuses leaves the sender declined; a
 * send the sender cancels fails on both ends and leaves no part of the file; files dropped on
 * the contact arrive whole in its home folder.
 */
public class FileTransferLinkTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by client(..., true) and read by the later client(..., false) for its port, so the
     * serving client has to be created first.
     */
    private ClientServer server;
    private PeerThread link;
    /**
     * The transfer node of the latest client call. After linkedPair that is the sender's node,
     * which the drop test uses.
     */
    private TransferNode lastNode;

    /**
     * The sender's link is dropped before the server it is connected to is closed.
     */
    @After
    public void close() {
        if (link != null)
            link.disconnect();
        if (server != null)
            server.close();
    }

    /**
     * A client of that uid with the other as a contact, and its file transfer node; the first
     * takes the link the second opens. (The nodes' registration is for the process: each test
     * has its own uids.)
     */
    private FileTransferAPI client(int uid, int contact, boolean serve) throws Exception {
        ClientContext context = new ClientContext(null, null, null, folder.newFolder().getPath() + File.separator, null);
        // The uid and name make each client a distinct user. The contact is added under the
        // friends node with ALLOWEXTERNALPEERZONES and marked as a known peer.
        context.getAccountManager().getActiveAccount().setId(uid);
        context.getAccountManager().getActiveAccount().setUsername("user" + uid);
        PeerTree tree = context.getAccountManager().getPeerTree();
        PeerNodeClient node = new PeerNodeClient(tree, "contact" + contact, contact, PeerNode.ALLOWEXTERNALPEERZONES);
        node.setKnownPeer(true);
        tree.addChild(tree.getFriendsNode(), node);
        TransferNode transfer = new TransferNode();
        transfer.setAPI(new PeerMenuAPI(context));
        transfer.initialize();
        lastNode = transfer;
        if (serve) {
            server = new ClientServer(context);
            server.start(0);
        } else {
            // server.getPort() is read here, so this branch needs the serving client to exist
            // already; otherwise server is null.
            link = new PeerThread(context, null, new HostPort[] { new HostPort("127.0.0.1", server.getPort()) }, contact, 0, false, 0);
            link.start();
        }
        return (FileTransferAPI) transfer.getPeerNodeAPI();
    }

    /**
     * Records the last event a transfer reports. confirmReceive signals asked, then blocks up to
     * 10 s for answer before returning the fixed accept value. That gap lets a test act between
     * the request and the reply.
     */
    private static class Monitor implements FileTransferMonitor {
        final boolean accept;
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        volatile FileEvent last;
        volatile boolean confirmed;

        Monitor(boolean accept) {
            this.accept = accept;
        }

        public void updateEvent(FileEvent event, boolean trackProgress) {
            last = event;
        }

        public boolean confirmReceive(FileEvent event) {
            confirmed = true;
            asked.countDown();
            try {
                // If answer is never counted down, the wait times out after 10 s and accept is
                // still returned; only an interrupt makes it refuse.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return false;
            }
            return accept;
        }

        public void prepareSend(FileEvent event) {
        }

        /**
         * Polls every 20 ms for up to 15 s until the last event's status is final, and fails if
         * none is. The status returned is that of the final event.
         */
        int waitForFinal() throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            while ((last == null || !FileEvent.isFinal(last.getStatus())) && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertTrue("timed out", last != null && FileEvent.isFinal(last.getStatus()));
            return last.getStatus();
        }
    }

    /**
     * The receiver (to) is created first because it serves, then the sender links to it. The wait
     * lasts up to 10 s, until the sender's link and the server's single thread are both connected.
     */
    private File linkedPair(FileTransferAPI[] apis, int from, int to) throws Exception {
        apis[1] = client(to, from, true);
        apis[0] = client(from, to, false);
        long end = System.currentTimeMillis() + 10000;
        while (!(link.isConnected() && server.getThreads().size() == 1
                && ((PeerThread) server.getThreads().getThreads()[0]).isConnected()) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue("not linked", link.isConnected());
        File inbox = folder.newFolder("inbox");
        // The receiving side registers the inbox for the sender's uid under the name Inbox, which
        // is how the sendFile target paths below begin.
        apis[1].addVirtual(from, "Inbox", inbox.getPath());
        return inbox;
    }

    /** A file of random bytes in a new folder. */
    private File randomFile(String name, int size, long seed) throws Exception {
        byte[] content = new byte[size];
        // A seeded Random gives the same content on every run.
        new Random(seed).nextBytes(content);
        File file = new File(folder.newFolder(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void fileSentOverTheLinkArrivesAtTheRegisteredPath() throws Exception {
        FileTransferAPI[] apis = new FileTransferAPI[2];
        File inbox = linkedPair(apis, 101, 202);
        // 200 KB plus 17 bytes, so the size is not a multiple of 1024.
        File source = randomFile("photo.bin", 200 * 1024 + 17, 7);
        byte[] content = Files.readAllBytes(source.toPath());
        File target = new File(inbox, "photo.bin");
        Monitor receiver = new Monitor(true);
        // answer is released at once, so confirmReceive returns true without waiting.
        receiver.answer.countDown();
        apis[1].registerFile(target.getPath(), receiver);
        apis[1].registerFile(null, receiver);

        Monitor sender = new Monitor(true);
        // The target Inbox/photo.bin resolves through the virtual folder to the path registered
        // above.
        assertTrue(apis[0].sendFile(202, source.getPath(), source.getParent(), "Inbox/photo.bin", sender, true, 1));

        // Both ends must finish on status 11, the final status this test ties to a file that
        // arrived whole.
        assertEquals(11, sender.waitForFinal());
        assertEquals(11, receiver.waitForFinal());
        assertTrue(receiver.confirmed);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertEquals(100, sender.last.getPercent());
        // Once the receipt has completed, the path is no longer registered.
        assertFalse(apis[1].hasRegisteredFile(target.getPath()));
    }

    @Test
    public void filesDroppedOnTheContactArriveWholeInItsHomeFolder() throws Exception {
        FileTransferAPI[] apis = new FileTransferAPI[2];
        linkedPair(apis, 107, 208);
        byte[] content = new byte[100 * 1024 + 3];
        new Random(9).nextBytes(content);
        File source = new File(folder.newFolder("out"), "song.bin");
        Files.write(source.toPath(), content);
        java.util.List dropped = java.util.Collections.singletonList(source);
        // A plain file gives drop status 0, while its folder gives 2.
        assertEquals(0, lastNode.getDropStatus(dropped));
        assertEquals(2, lastNode.getDropStatus(java.util.Collections.singletonList(source.getParentFile())));

        File home = folder.newFolder("home");
        String userHome = System.getProperty("user.home");
        // The dropped file lands in the receiving node's home folder, which is read from
        // user.home. It is switched here and restored in finally.
        System.setProperty("user.home", home.getPath());
        try {
            lastNode.dropData(208, dropped);
            File target = new File(home, "song.bin");
            long end = System.currentTimeMillis() + 15000;
            // With no monitor to wait on, the loop polls for up to 15 s until the target has the
            // full length and the same bytes.
            while (!(target.length() == content.length && java.util.Arrays.equals(content, Files.readAllBytes(target.toPath())))
                    && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    public void refusedReceiptLeavesTheSenderDeclinedAndWritesNothing() throws Exception {
        FileTransferAPI[] apis = new FileTransferAPI[2];
        File inbox = linkedPair(apis, 103, 204);
        File source = new File(folder.newFolder("out"), "notes.txt");
        Files.write(source.toPath(), "not wanted".getBytes("UTF-8"));
        File target = new File(inbox, "notes.txt");
        // This monitor answers false, which refuses the receipt.
        Monitor receiver = new Monitor(false);
        receiver.answer.countDown();
        apis[1].registerFile(target.getPath(), receiver);

        Monitor sender = new Monitor(true);
        assertTrue(apis[0].sendFile(204, source.getPath(), source.getParent(), "Inbox", sender, true, 1));

        // A refusal ends the sender on status 3 rather than the 11 of a completed send.
        assertEquals(3, sender.waitForFinal());
        assertTrue(receiver.confirmed);
        assertFalse(target.exists());
    }

    @Test
    public void cancelBySenderEndsBothSidesAndDeletesThePartFile() throws Exception {
        FileTransferAPI[] apis = new FileTransferAPI[2];
        File inbox = linkedPair(apis, 105, 206);
        File source = new File(folder.newFolder("out"), "big.bin");
        Files.write(source.toPath(), new byte[300 * 1024]);
        File target = new File(inbox, "big.bin");
        Monitor receiver = new Monitor(true);
        // answer is held back, so the receiver stays inside confirmReceive while the sender
        // cancels.
        apis[1].registerFile(target.getPath(), receiver);

        Monitor sender = new Monitor(true);
        assertTrue(apis[0].sendFile(206, source.getPath(), source.getParent(), "Inbox/big.bin", sender, true, 1));
        assertTrue(receiver.asked.await(10, TimeUnit.SECONDS));
        // The sender cancels through its last event while the receiver is still being asked.
        // Releasing answer afterwards lets confirmReceive return.
        sender.last.cancel();
        receiver.answer.countDown();

        // A cancel ends both sides on status 10 rather than 11, with the same reason, 3, on each.
        assertEquals(10, sender.waitForFinal());
        assertEquals(3, sender.last.getReason());
        assertEquals(10, receiver.waitForFinal());
        assertEquals(3, receiver.last.getReason());
        assertFalse(target.exists());
    }

    /** A file uploaded into a share (registered as AddFileRegisterRunnable does) is in the share's scanner once it has arrived. */
    @Test
    public void fileUploadedIntoAShareIsScannedOnceItHasArrived() throws Exception {
        FileTransferAPI[] apis = new FileTransferAPI[2];
        File target = new File(linkedPair(apis, 111, 212), "report.txt");
        File source = randomFile("report.txt", 1000, 13);
        // A MonitorServer over a scanner is the receiver's monitor, as for an upload into a share.
        // After the send completes, the scanner's API is polled for the target for up to 5 s.
        BackgroundFileScanner scanner = new BackgroundFileScanner(new BackgroundFileAdapter(), "share scanner");
        apis[1].registerFile(target.getPath(), new MonitorServer(scanner));

        Monitor sender = new Monitor(true);
        assertTrue(apis[0].sendFile(212, source.getPath(), source.getParent(), "Inbox/report.txt", sender, true, 1));
        assertEquals(11, sender.waitForFinal());
        long end = System.currentTimeMillis() + 5000;
        while (scanner.getAPI().get(target) == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertNotNull(scanner.getAPI().get(target));
    }

    /** A receipt saved as a file of its own (a photo viewer's reduced copy) is written there. */
    @Test
    public void receiptSavedAsAFileElsewhereIsWrittenThereAndKeepsItsRegisteredPath() throws Exception {
        FileTransferAPI[] apis = new FileTransferAPI[2];
        File target = new File(linkedPair(apis, 109, 210), "beach.jpg");
        File source = randomFile("beach.jpg", 50 * 1024 + 5, 11);
        final File copy = new File(folder.newFolder("photos"), "beach (small).jpg");
        // This receiver sets another save-as path before answering. The bytes must then be written
        // to that copy rather than the registered target, while the event keeps the registered
        // path as its receive path.
        Monitor receiver = new Monitor(true) {
            public boolean confirmReceive(FileEvent event) {
                // as the services' transfer names it for the download (KFileTransfer.setSaveAsName)
                event.setSaveAsName(copy.getPath());
                return super.confirmReceive(event);
            }
        };
        receiver.answer.countDown();
        apis[1].registerFile(target.getPath(), receiver);

        Monitor sender = new Monitor(true);
        assertTrue(apis[0].sendFile(210, source.getPath(), source.getParent(), "Inbox/beach.jpg", sender, true, 1));

        assertEquals(11, receiver.waitForFinal());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
        assertFalse(target.exists());
        // the download's row is found by the path it was registered under
        assertEquals(target.getPath(), receiver.last.getReceivePath());
        // The reported file name is the save-as file's name, not the registered one's.
        assertEquals("beach (small).jpg", receiver.last.getFilename());
    }
}
