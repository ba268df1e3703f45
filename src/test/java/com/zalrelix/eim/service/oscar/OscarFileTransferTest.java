/*
 * Plays the remote buddy in OSCAR file transfers. Incoming rendezvous ICBMs are built by hand and
 * fed through the fake FLAP processor into a FileTransferManager, and the ICBMs the manager sends
 * are read back from the fake's written list. For the byte transfer the test opens or accepts a
 * loopback socket and exchanges OFT2 frames. The sender sends a 0x0101 prompt, the receiver
 * answers with a 0x0202 acknowledgement, the file bytes follow, and a 0x0204 frame confirms the
 * bytes received. Transfer statuses reach a queue that awaitStatus drains, treating Failed or ten
 * seconds of silence as failure.
 */
package com.zalrelix.eim.service.oscar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.eim.model.EIMObjectFactory;
import com.zalrelix.eim.model.event.FileSendRequest;
import com.zalrelix.eim.model.session.EIMClientSession;
import com.zalrelix.eim.model.transfer.BaseFileTransfer;
import com.zalrelix.eim.model.transfer.FileTransferCallback;
import com.zalrelix.eim.model.transfer.TransferStatus;
import com.zalrelix.eim.model.transfer.TransferStatusEvent;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.ConversationManager;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Files offered and sent over OSCAR: the rendezvous messages on the server connection and the
 * OFT2 frames on the direct connection, against a buddy played by the test on 127.0.0.1.
 */
public class OscarFileTransferTest {

    /**
     * The 16-byte capability placed in each rendezvous the test sends and expected in each
     * proposal the manager sends.
     */
    private static final byte[] CAP_SEND_FILE = {
        0x09, 0x46, 0x13, 0x43, 0x4C, 0x7F, 0x11, (byte) 0xD1, (byte) 0x82, 0x22, 0x44, 0x45, 0x53, 0x54, 0x00, 0x00 };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final OscarFakeFlaps fake = new OscarFakeFlaps();
    private final List<FileSendRequest> offers = new ArrayList<FileSendRequest>();
    /**
     * Statuses other than InProgress, in arrival order. The transfer threads fill it and the test
     * thread takes from it.
     */
    private final LinkedBlockingQueue<TransferStatus> statuses = new LinkedBlockingQueue<TransferStatus>();
    private final BaseFileTransfer.Listener statusListener = new BaseFileTransfer.Listener() {
        public void onTransferEvent(final TransferStatusEvent event) {
            if (TransferStatus.InProgress != event.getStatus()) {
                statuses.add(event.getStatus());
            }
        }
    };
    private FileTransferManager manager;

    @Before
    public void setUp() {
        manager = new FileTransferManager(new EIMObjectFactory(), new FileTransferManager.IncomingTransferListener() {
            public void transferReceived(final FileSendRequest action) {
                offers.add(action);
            }
        });
        // Rendezvous ICBMs the manager sends go through this SNAC processor into the fake's
        // written list. Those fed to fake.receive reach the manager the same way.
        manager.attach(new ConversationManager(new SnacProcessor(fake.flaps)));
    }

    private static void writeShort(final ByteArrayOutputStream out, final int value) {
        // ByteArrayOutputStream.write keeps the low 8 bits, so 0x2711 becomes 0x27 then 0x11.
        out.write(value >> 8);
        out.write(value);
    }

    private static void writeTlv(final ByteArrayOutputStream out, final int type, final byte[] value) {
        writeShort(out, type);
        writeShort(out, value.length);
        out.write(value, 0, value.length);
    }

    /** A rendezvous ICBM (channel 2) from Bob, as the server hands it on. */
    private void receiveRendezvous(final byte[] cookie, final int type, final byte[] tlvs) throws Exception {
        // Rendezvous data: message type, cookie, capability, then the TLVs.
        final ByteArrayOutputStream rv = new ByteArrayOutputStream();
        writeShort(rv, type);
        rv.write(cookie);
        rv.write(CAP_SEND_FILE);
        rv.write(tlvs);
        final ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.write(cookie);
        // After the cookie come channel 2, the length-prefixed sender name "Bob", and fixed bytes
        // before TLV 5, which holds the rendezvous data.
        in.write(new byte[] {0, 2, 3, 'B', 'o', 'b', 0, 0, 0, 1, 0, 1, 0, 2, 0, 0});
        writeTlv(in, 5, rv.toByteArray());
        // Delivered as family 4, subtype 7, with request id 0.
        fake.receive(4, 7, 0, in.toByteArray());
    }

    /** The rendezvous data of the last ICBM sent: [type, cookie, capability, TLVs]. */
    private byte[] lastRendezvous() {
        final byte[] sent = fake.written.get(fake.written.size() - 1);
        // Checks family 4 and subtype 6. Byte 19 is the low byte of the channel short that follows
        // the 10-byte header and 8-byte cookie, and it must be channel 2.
        assertEquals(4, sent[1]);
        assertEquals(6, sent[3]);
        assertEquals(2, sent[10 + 9]);
        // Skips the header (10), the cookie and channel (10), the name length byte and the name,
        // then the type and length of the TLV holding the rendezvous data, which is taken to come
        // first. For "Bob" that is 10 + 10 + 1 + 3 + 4 = 28.
        final int pos = 10 + 10 + 1 + sent[10 + 10] + 4;
        return Arrays.copyOfRange(sent, pos, sent.length);
    }

    /** The port TLV of the proposal. */
    private static int proposalPort(final byte[] proposal) {
        // TLVs start after the 2-byte type, 8-byte cookie and 16-byte capability. Each step skips
        // a 4-byte header plus the value length, and pos + 4 <= length stops at a truncated
        // header.
        for (int pos = 26; pos + 4 <= proposal.length; pos += 4 + getShort(proposal, pos + 2)) {
            if (5 == getShort(proposal, pos)) {
                // The first two bytes of the TLV 5 value are the port, as in the TLV the receiving
                // test sends.
                return getShort(proposal, pos + 4);
            }
        }
        throw new AssertionError("no port");
    }

    private static byte[] readFrame(final DataInputStream in) throws Exception {
        final byte[] start = new byte[6];
        in.readFully(start);
        assertArrayEquals("OFT2".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(start, 4));
        // Bytes 4 and 5 give the whole frame length, including the 6 bytes already read. prompt()
        // sets them to 1 and 0, which is 256.
        final byte[] frame = Arrays.copyOf(start, ((start[4] & 0xff) << 8) | (start[5] & 0xff));
        in.readFully(frame, 6, frame.length - 6);
        return frame;
    }

    private static int getShort(final byte[] frame, final int offset) {
        return ((frame[offset] & 0xff) << 8) | (frame[offset + 1] & 0xff);
    }

    private static long getInt(final byte[] frame, final int offset) {
        // Built in a long so a high first byte stays positive: 9E 9D 00 00 gives 0x9E9D0000L, not
        // a negative int.
        return ((long) getShort(frame, offset) << 16) | getShort(frame, offset + 2);
    }

    private static byte[] prompt(final byte[] cookie, final String name, final int size) {
        final byte[] frame = new byte[256];
        System.arraycopy("OFT2".getBytes(StandardCharsets.US_ASCII), 0, frame, 0, 4);
        // Frame length 0x0100, which is 256 and matches the array.
        frame[4] = 1;
        // Frame type 0x0101, the sender's prompt.
        frame[6] = 1;
        frame[7] = 1;
        System.arraycopy(cookie, 0, frame, 8, 8);
        frame[21] = 1;
        frame[23] = 1;
        // Only the low bytes of the ints at 28 and 32 are set, so sizes must be under 256. Offset
        // 32 is where the send test reads the size.
        frame[31] = (byte) size;
        frame[35] = (byte) size;
        final byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        // The name sits at offset 192, and the zero bytes after it end the string.
        System.arraycopy(nameBytes, 0, frame, 192, nameBytes.length);
        return frame;
    }

    private void awaitStatus(final TransferStatus expected) throws Exception {
        while (true) {
            final TransferStatus status = statuses.poll(10, TimeUnit.SECONDS);
            // Ten seconds of silence or a Failed status ends the wait with an error. Any other
            // status is skipped until the expected one arrives.
            if (null == status || TransferStatus.Failed == status) {
                throw new AssertionError("expected " + expected + ", got " + status);
            }
            if (expected == status) {
                return;
            }
        }
    }

    @Test
    public void offeredFileIsAcceptedAndSaved() throws Exception {
        final ServerSocket buddy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final byte[] cookie = {1, 2, 3, 4, 5, 6, 7, 8};
        final ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
        writeTlv(tlvs, 0x0a, new byte[] {0, 1});
        writeTlv(tlvs, 0x02, new byte[] {127, 0, 0, 1});
        writeTlv(tlvs, 0x05, new byte[] {(byte) (buddy.getLocalPort() >> 8), (byte) buddy.getLocalPort()});
        writeTlv(tlvs, 0x2711, new byte[] {0, 1, 0, 1, 0, 0, 0, 2, '.', '.', '/', 'a', 'b', '.', 't', 'x', 't', 0});
        receiveRendezvous(cookie, 0, tlvs.toByteArray());

        assertEquals(1, offers.size());
        final FileSendRequest offer = offers.get(0);
        assertEquals("Bob", offer.getUser().getName());
        assertEquals(2, offer.getSize());
        assertEquals(Collections.singletonList("../ab.txt"), Arrays.asList(offer.getFiles()));

        final FileTransferCallback session = offer.getSession();
        session.addTransferListener(statusListener);
        session.setDestination(folder.getRoot());
        session.accept();
        // Accepting sends a rendezvous of type 2 with the offer's cookie.
        final byte[] accept = lastRendezvous();
        assertEquals(2, getShort(accept, 0));
        assertArrayEquals(cookie, Arrays.copyOfRange(accept, 2, 10));

        // The accepted offer makes the manager connect to the address and port given in the offer.
        final Socket socket = buddy.accept();
        final OutputStream out = socket.getOutputStream();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        out.write(prompt(cookie, "../ab.txt", 2));
        final byte[] ack = readFrame(in);
        // The receiver answers the prompt with an acknowledgement of type 0x0202 that echoes the
        // cookie.
        assertEquals(0x0202, getShort(ack, 6));
        assertArrayEquals(cookie, Arrays.copyOfRange(ack, 8, 16));
        out.write(new byte[] {'a', 'b'});
        final byte[] done = readFrame(in);
        assertEquals(0x0204, getShort(done, 6));
        // Offset 60 holds the number of bytes received, 2 here. Offset 64 holds the value the
        // receiver computed over "ab".
        assertEquals(2, getInt(done, 60));
        assertEquals(0x9E9D0000L, getInt(done, 64));
        awaitStatus(TransferStatus.Finished);
        socket.close();
        buddy.close();

        // the name the buddy sent cannot leave the destination
        assertEquals("ab", new String(Files.readAllBytes(new File(folder.getRoot(), "ab.txt").toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void fileIsOfferedAndSentToTheBuddyThatConnects() throws Exception {
        final File file = folder.newFile("hello.txt");
        final OutputStream content = new FileOutputStream(file);
        content.write("hello".getBytes(StandardCharsets.US_ASCII));
        content.close();

        // Sending starts with a proposal of type 0 whose TLV 5 names the port the manager listens
        // on.
        final EIMClientSession session = manager.send(new EIMObjectFactory().createUidUser("Bob"), Collections.singleton(file));
        session.addTransferListener(statusListener);
        session.invite();
        final byte[] proposal = lastRendezvous();
        assertEquals(0, getShort(proposal, 0));
        assertArrayEquals(CAP_SEND_FILE, Arrays.copyOfRange(proposal, 10, 26));
        final int port = proposalPort(proposal);
        final byte[] cookie = Arrays.copyOfRange(proposal, 2, 10);

        final Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        final OutputStream out = socket.getOutputStream();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        final byte[] prompt = readFrame(in);
        assertEquals(0x0101, getShort(prompt, 6));
        assertEquals(5, getInt(prompt, 32));
        assertEquals("hello.txt", new String(prompt, 192, 9, StandardCharsets.US_ASCII));
        // Changing the received prompt's type to 0x0202 makes it the acknowledgement, with cookie
        // and sizes unchanged.
        prompt[6] = 2;
        prompt[7] = 2;
        out.write(prompt);
        final byte[] data = new byte[5];
        in.readFully(data);
        assertEquals("hello", new String(data, StandardCharsets.US_ASCII));
        final byte[] done = prompt.clone();
        done[6] = 2;
        done[7] = 4;
        // Confirms 5 bytes through the low byte of the int at offset 60. This must match the file
        // size for the transfer to finish.
        done[63] = 5;
        out.write(done);
        awaitStatus(TransferStatus.Finished);
        // The cookie in the prompt equals the one in the proposal.
        assertTrue(Arrays.equals(cookie, Arrays.copyOfRange(prompt, 8, 16)));
        socket.close();
    }

    @Test
    public void cancelsEndTheTransferOnEitherSide() throws Exception {
        // the buddy withdraws an offer: no cancel goes back
        final ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
        writeTlv(tlvs, 0x02, new byte[] {127, 0, 0, 1});
        // Port 1. No connection is made because the offer is withdrawn before any accept.
        writeTlv(tlvs, 0x05, new byte[] {0, 1});
        writeTlv(tlvs, 0x2711, new byte[] {0, 1, 0, 1, 0, 0, 0, 1, 'x', 0});
        final byte[] cookie = {8, 7, 6, 5, 4, 3, 2, 1};
        receiveRendezvous(cookie, 0, tlvs.toByteArray());
        offers.get(0).getSession().addTransferListener(statusListener);
        final int sent = fake.written.size();
        // Type 1 with the same cookie withdraws that offer.
        receiveRendezvous(cookie, 1, new byte[0]);
        assertEquals(TransferStatus.Cancelled, statuses.poll(1, TimeUnit.SECONDS));
        // Nothing was written in reply to the withdrawal.
        assertEquals(sent, fake.written.size());

        // a rejected offer tells the buddy
        receiveRendezvous(new byte[] {1, 1, 1, 1, 1, 1, 1, 1}, 0, tlvs.toByteArray());
        final FileTransferCallback second = offers.get(1).getSession();
        second.addTransferListener(statusListener);
        second.reject("busy");
        assertEquals(TransferStatus.Rejected, statuses.poll(1, TimeUnit.SECONDS));
        // The rejection goes out as a rendezvous of type 1.
        assertEquals(1, getShort(lastRendezvous(), 0));

        // a receiver that confirms less than was sent fails the send
        final File file = folder.newFile("two.txt");
        Files.write(file.toPath(), new byte[] {1, 2});
        final EIMClientSession session = manager.send(new EIMObjectFactory().createUidUser("Bob"), Collections.singleton(file));
        final List<TransferStatusEvent> failures = new ArrayList<TransferStatusEvent>();
        // This listener also records InProgress and keeps each Failed event.
        session.addTransferListener(new BaseFileTransfer.Listener() {
            public void onTransferEvent(final TransferStatusEvent event) {
                if (TransferStatus.Failed == event.getStatus()) {
                    failures.add(event);
                }
                statuses.add(event.getStatus());
            }
        });
        session.invite();
        final byte[] proposal = lastRendezvous();
        final Socket socket = new Socket(InetAddress.getLoopbackAddress(), proposalPort(proposal));
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        final byte[] prompt = readFrame(in);
        prompt[6] = 2;
        prompt[7] = 2;
        socket.getOutputStream().write(prompt);
        // The two file bytes are read before the confirmation is sent.
        in.readFully(new byte[2]);
        prompt[6] = 2;
        prompt[7] = 4;
        // Confirms 1 byte of the 2 sent.
        prompt[63] = 1;
        socket.getOutputStream().write(prompt);
        // Takes statuses until Failed arrives. A timeout or a Finished status on the way fails the
        // test.
        for (TransferStatus status; TransferStatus.Failed != (status = statuses.poll(10, TimeUnit.SECONDS)); ) {
            assertTrue(String.valueOf(status), null != status && TransferStatus.Finished != status);
        }
        // Exactly one Failed event was reported.
        assertEquals(1, failures.size());
        socket.close();
    }
}
