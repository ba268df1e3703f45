package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.event.FileSendRequest;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.session.EIMClientSession;
import com.zalrelix.eim.model.transfer.ProgressEvent;
import com.zalrelix.eim.model.transfer.SharedFile;
import com.zalrelix.eim.model.transfer.TransferStatus;
import com.zalrelix.eim.model.transfer.TransferStatusEvent;
import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.ConversationManager;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging.IcbmCodec;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer.FileTransfer;
import com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer.FileTransferState;
import com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer.events.FileTransferEvent;
import com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer.events.FileTransferProgressEvent;
import com.zalrelix.eim.service.snac.factory.Request;
import com.zalrelix.eim.service.snac.factory.SnacPacketEvent;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The file transfers of one OSCAR connection. Files are offered and answered with rendezvous
 * messages (ICBM channel 2 with the send-file capability); the data then goes over a direct
 * connection in OFT2 frames: the side that offers listens, the side that accepts connects, and
 * for each file the sender prompts, the receiver acknowledges, the bytes follow and the receiver
 * confirms them.
 */
final class FileTransferManager {

    /**
     * Told of the files a buddy offers.
     */
    interface IncomingTransferListener {
        void transferReceived(FileSendRequest action);
    }

    static final int CHANNEL_RENDEZVOUS = 0x0002;
    static final int TLV_RENDEZVOUS = 0x0005;

    static final int RV_PROPOSE = 0x0000;
    static final int RV_CANCEL = 0x0001;
    static final int RV_ACCEPT = 0x0002;

    static final int RV_TLV_REQUEST_NUMBER = 0x000A;
    static final int RV_TLV_PROPOSER_IP = 0x0002;
    static final int RV_TLV_CLIENT_IP = 0x0003;
    static final int RV_TLV_VERIFIED_IP = 0x0004;
    static final int RV_TLV_PORT = 0x0005;
    static final int RV_TLV_FILE_INFO = 0x2711;

    /** The send-file capability, {09461343-4C7F-11D1-8222-444553540000}. */
    static final byte[] CAP_SEND_FILE = {
        0x09, 0x46, 0x13, 0x43, 0x4C, 0x7F, 0x11, (byte) 0xD1,
        (byte) 0x82, 0x22, 0x44, 0x45, 0x53, 0x54, 0x00, 0x00 };

    static final int OFT_PROMPT = 0x0101;
    static final int OFT_ACK = 0x0202;
    static final int OFT_DONE = 0x0204;

    private static final int CONNECT_TIMEOUT = 30000;
    private static final int BUFFER_SIZE = 8192;

    private final IEIMFactoryObject factory;
    private final IncomingTransferListener listener;
    private final Map<ByteBlock, Transfer> transfers = new ConcurrentHashMap<ByteBlock, Transfer>();
    private final SecureRandom random = new SecureRandom();
    private final SnacProcessor.PacketListener packetListener = new SnacProcessor.PacketListener() {
        public void onSnacPacket(final SnacPacketEvent event) {
            handlePacket(event.getSnacPacket());
        }
    };
    private volatile SnacProcessor processor;

    FileTransferManager(final IEIMFactoryObject factory, final IncomingTransferListener listener) {
        this.factory = factory;
        this.listener = listener;
    }

    /**
     * Takes the rendezvous messages of the connection the conversations run on, and sends through it.
     */
    synchronized void attach(final ConversationManager conversations) {
        detach();
        processor = conversations.getProcessor();
        processor.addPacketListener(packetListener);
    }

    synchronized void detach() {
        if (null != processor) {
            processor.removePacketListener(packetListener);
            processor = null;
        }
    }

    /** Cancels every transfer still going on. */
    void shutdown() {
        for (final Transfer transfer : new ArrayList<Transfer>(transfers.values())) {
            transfer.cancel("shutdown");
        }
        transfers.clear();
    }

    /**
     * @param meta the java.io.File objects to send
     * @return the session, not yet offered to the buddy
     */
    EIMClientSession send(final UidUser to, final Set meta) {
        final List<File> files = new ArrayList<File>();
        for (final Object file : meta) {
            files.add((File) file);
        }
        final Outgoing transfer = new Outgoing(new ScreenName(to.getName()), files, newCookie());
        transfers.put(transfer.cookie, transfer);
        return transfer;
    }

    private ByteBlock newCookie() {
        final byte[] cookie = new byte[8];
        random.nextBytes(cookie);
        return ByteBlock.wrap(cookie);
    }

    void handlePacket(final SnacPacket packet) {
        if (IcbmCodec.FAMILY != packet.getFamily() || IcbmCodec.RECEIVE != packet.getSubtype()) {
            return;
        }
        final ByteBlock data = packet.getData();
        if (data.getLength() < 11 || CHANNEL_RENDEZVOUS != readShort(data, 8)) {
            return;
        }
        int pos = 10;
        final int nameLength = data.get(pos) & 0xff;
        if (pos + 1 + nameLength + 4 > data.getLength()) {
            return;
        }
        final ScreenName from = new ScreenName(new String(data.subBlock(pos + 1, nameLength).toByteArray(), StandardCharsets.US_ASCII));
        pos += 1 + nameLength + 2;
        final int userTlvs = readShort(data, pos);
        pos += 2;
        for (int i = 0; i < userTlvs && pos + 4 <= data.getLength(); i++) {
            pos += 4 + readShort(data, pos + 2);
        }
        final ByteBlock rendezvous = findTlv(data, pos, TLV_RENDEZVOUS);
        if (null == rendezvous || rendezvous.getLength() < 26
                || !Arrays.equals(CAP_SEND_FILE, rendezvous.subBlock(10, 16).toByteArray())) {
            return;
        }
        final int type = readShort(rendezvous, 0);
        final ByteBlock cookie = ByteBlock.wrap(rendezvous.subBlock(2, 8).toByteArray());
        final Transfer known = transfers.get(cookie);
        if (RV_PROPOSE == type) {
            if (null == known) {
                onProposal(from, cookie, rendezvous);
            } else {
                OscarHelper.debug("FT: ignored a further proposal of " + from + " for a known transfer");
            }
        } else if (null != known && known.buddy.equals(from)) {
            if (RV_CANCEL == type) {
                known.remoteCancel();
            } else if (RV_ACCEPT == type && known instanceof Outgoing) {
                known.fileTransfer.changeState(FileTransferState.CONNECTING, new FileTransferEvent("accepted by " + from));
            }
        }
    }

    private void onProposal(final ScreenName from, final ByteBlock cookie, final ByteBlock rendezvous) {
        final ByteBlock info = findTlv(rendezvous, 26, RV_TLV_FILE_INFO);
        ByteBlock ip = findTlv(rendezvous, 26, RV_TLV_VERIFIED_IP);
        if (null == ip) {
            ip = findTlv(rendezvous, 26, RV_TLV_PROPOSER_IP);
        }
        final ByteBlock port = findTlv(rendezvous, 26, RV_TLV_PORT);
        if (null == info || info.getLength() < 8 || null == ip || ip.getLength() != 4 || null == port || port.getLength() != 2) {
            OscarHelper.warn("FT: incomplete file proposal from " + from);
            return;
        }
        final int count = readShort(info, 2);
        final long size = readInt(info, 4);
        final String name = nulTerminated(info.subBlock(8).toByteArray());
        final InetAddress address;
        try {
            address = InetAddress.getByAddress(ip.toByteArray());
        } catch (IOException ex) {
            return;
        }
        final Incoming transfer = new Incoming(from, cookie, new InetSocketAddress(address, readShort(port, 0)));
        transfers.put(cookie, transfer);
        listener.transferReceived(new FileSendRequest(OscarHelper.createUserByUid(factory, from), count, size,
                new String[] { name }, transfer));
    }

    private void sendRendezvous(final ScreenName to, final ByteBlock cookie, final int type, final byte[] tlvs)
            throws EIMExceptionNet {
        final SnacProcessor current = processor;
        if (null == current) {
            throw new EIMExceptionNet("The OSCAR connection is not online");
        }
        final ByteArrayOutputStream rendezvous = new ByteArrayOutputStream();
        writeShort(rendezvous, type);
        rendezvous.write(cookie.toByteArray(), 0, 8);
        rendezvous.write(CAP_SEND_FILE, 0, CAP_SEND_FILE.length);
        rendezvous.write(tlvs, 0, tlvs.length);

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cookie.toByteArray(), 0, 8);
        writeShort(out, CHANNEL_RENDEZVOUS);
        final byte[] name = to.getFormatted().getBytes(StandardCharsets.US_ASCII);
        out.write(name.length);
        out.write(name, 0, name.length);
        writeTlv(out, TLV_RENDEZVOUS, rendezvous.toByteArray());
        final byte[] data = out.toByteArray();
        current.sendRequest(new Request(new SnacCommand(IcbmCodec.FAMILY, IcbmCodec.SEND) {
            @Override
            public void writeData(final OutputStream stream) throws IOException {
                stream.write(data);
            }
        }, null));
    }

    /**
     * State, buddy and connection shared by both directions.
     */
    private abstract class Transfer extends OscarFileTransferProcess {
        final ScreenName buddy;
        final ByteBlock cookie;
        private volatile boolean remoteCancelled = false;
        private volatile Throwable failure;
        private Closeable connection;

        Transfer(final ScreenName buddy, final ByteBlock cookie) {
            super(new FileTransfer(), new OscarFileTransferProcess.FileTransferCallback() {
                public void onFinished(final OscarFileTransferProcess process) {
                    transfers.remove(((Transfer) process).cookie);
                }
            });
            this.buddy = buddy;
            this.cookie = cookie;
        }

        void remoteCancel() {
            remoteCancelled = true;
            fileTransfer.changeState(FileTransferState.CANCELLED, new FileTransferEvent("cancelled by " + buddy));
        }

        void fail(final String message, final Throwable cause) {
            failure = cause;
            fileTransfer.changeState(FileTransferState.FAILED, new FileTransferEvent(message + ": " + cause));
        }

        synchronized void setConnection(final Closeable connection) throws IOException {
            if (!fileTransfer.isActive()) {
                connection.close();
                throw new IOException("transfer is over");
            }
            this.connection = connection;
        }

        private void close() {
            final Closeable current;
            synchronized (this) {
                current = connection;
                connection = null;
            }
            if (null != current) {
                try {
                    current.close();
                } catch (IOException ex) {
                    OscarHelper.debug("FT: closing failed: " + ex);
                }
            }
        }

        TransferStatus cancelStatus() {
            return TransferStatus.Cancelled;
        }

        @Override
        protected void onStateChanged(final FileTransferState state, final FileTransferEvent reason) {
            switch (state) {
            case CONNECTING:
                fireEvent(new TransferStatusEvent(TransferStatus.Accepted));
                break;
            case TRANSFERRING:
                fireEvent(new TransferStatusEvent(TransferStatus.Started));
                break;
            case FINISHED:
                fireEvent(new TransferStatusEvent(TransferStatus.Finished));
                break;
            case CANCELLED:
                if (!remoteCancelled) {
                    try {
                        sendRendezvous(buddy, cookie, RV_CANCEL, new byte[0]);
                    } catch (EIMExceptionNet ex) {
                        OscarHelper.debug("FT: cancel not sent: " + ex.getMessage());
                    }
                }
                fireEvent(new TransferStatusEvent(cancelStatus()));
                break;
            case FAILED:
                fireEvent(new TransferStatusEvent(reason.getDescription(), failure));
                break;
            default:
                fireEvent(new TransferStatusEvent(TransferStatus.Negotiate));
                break;
            }
            if (state.isTerminal()) {
                close();
                notifyCallback();
            }
        }

        @Override
        protected void onFileTransferEvent(final FileTransferEvent event) {
            if (event instanceof FileTransferProgressEvent) {
                final FileTransferProgressEvent progress = (FileTransferProgressEvent) event;
                fireEvent(new ProgressEvent(new SharedFile(progress.getFileName(), progress.getSize()), progress.getPosition()));
            }
        }

        void progress(final String name, final long position, final long size) {
            fileTransfer.fireEvent(new FileTransferProgressEvent(name, position, size));
        }

        /** Starts the thread that moves the data; a failure ends the transfer unless it is over. */
        void start(final String what) {
            final Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        transfer();
                    } catch (IOException ex) {
                        if (fileTransfer.isActive()) {
                            fail("File transfer with " + buddy + " failed", ex);
                        }
                    } finally {
                        close();
                    }
                }
            }, "OSCAR FT " + what + " " + buddy);
            thread.setDaemon(true);
            thread.start();
        }

        abstract void transfer() throws IOException;
    }

    /**
     * Files sent to a buddy: offered by invite, then sent one after another to the buddy that
     * connects to our port.
     */
    private final class Outgoing extends Transfer implements EIMClientSession {
        private final List<File> files;
        private volatile ServerSocket server;

        Outgoing(final ScreenName buddy, final List<File> files, final ByteBlock cookie) {
            super(buddy, cookie);
            this.files = files;
        }

        public void invite() throws EIMExceptionNet {
            try {
                server = new ServerSocket(0);
                setConnection(server);
            } catch (IOException ex) {
                throw new EIMExceptionNet("No port for the file transfer", ex);
            }
            long total = 0;
            for (final File file : files) {
                total += file.length();
            }
            final ByteArrayOutputStream info = new ByteArrayOutputStream();
            writeShort(info, files.size() > 1 ? 0x0002 : 0x0001);
            writeShort(info, files.size());
            writeInt(info, total);
            final byte[] name = (files.size() == 1 ? files.get(0).getName() : files.get(0).getParentFile().getName())
                    .getBytes(StandardCharsets.UTF_8);
            info.write(name, 0, name.length);
            info.write(0);

            final ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
            writeTlv(tlvs, RV_TLV_REQUEST_NUMBER, new byte[] { 0x00, 0x01 });
            final byte[] ip = ownAddress();
            writeTlv(tlvs, RV_TLV_PROPOSER_IP, ip);
            writeTlv(tlvs, RV_TLV_CLIENT_IP, ip);
            writeTlv(tlvs, RV_TLV_PORT, new byte[] { (byte) (server.getLocalPort() >> 8), (byte) server.getLocalPort() });
            writeTlv(tlvs, RV_TLV_FILE_INFO, info.toByteArray());
            try {
                sendRendezvous(buddy, cookie, RV_PROPOSE, tlvs.toByteArray());
            } catch (EIMExceptionNet ex) {
                fail("File offer to " + buddy + " not sent", ex);
                throw ex;
            }
            fireEvent(new TransferStatusEvent(TransferStatus.Negotiate));
            start("to");
        }

        private byte[] ownAddress() {
            try {
                return InetAddress.getLocalHost().getAddress();
            } catch (IOException ex) {
                return InetAddress.getLoopbackAddress().getAddress();
            }
        }

        @Override
        void transfer() throws IOException {
            final Socket socket = server.accept();
            server.close();
            setConnection(socket);
            fileTransfer.changeState(FileTransferState.CONNECTING, new FileTransferEvent(buddy + " connected"));
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            final OutputStream out = socket.getOutputStream();
            long total = 0;
            for (final File file : files) {
                total += file.length();
            }
            for (int i = 0; i < files.size(); i++) {
                final File file = files.get(i);
                final OftHeader prompt = new OftHeader(OFT_PROMPT, cookie.toByteArray());
                prompt.totalFiles = files.size();
                prompt.filesLeft = files.size() - i;
                prompt.totalSize = total;
                prompt.size = file.length();
                prompt.modTime = file.lastModified() / 1000;
                prompt.checksum = checksum(file);
                prompt.name = file.getName();
                prompt.write(out);
                final OftHeader ack = OftHeader.read(in);
                if (OFT_ACK != ack.type) {
                    throw new IOException("Expected an acknowledgement, got type 0x" + Integer.toHexString(ack.type));
                }
                fileTransfer.changeState(FileTransferState.TRANSFERRING, new FileTransferEvent("sending"));
                final InputStream data = new FileInputStream(file);
                try {
                    final byte[] buffer = new byte[BUFFER_SIZE];
                    long sent = 0;
                    for (int read; (read = data.read(buffer)) > 0; ) {
                        out.write(buffer, 0, read);
                        sent += read;
                        progress(file.getName(), sent, file.length());
                    }
                    out.flush();
                } finally {
                    data.close();
                }
                final OftHeader done = OftHeader.read(in);
                if (OFT_DONE != done.type || done.bytesReceived != file.length()) {
                    throw new IOException("The buddy confirmed " + done.bytesReceived + " of " + file.length() + " bytes");
                }
            }
            fileTransfer.changeState(FileTransferState.FINISHED, new FileTransferEvent("sent"));
        }

        @Override
        public String toString() {
            return "OSCAR FT to " + buddy + " " + files;
        }
    }

    /**
     * Files a buddy offers: accepting connects to the buddy's port and saves each file it
     * prompts into the destination directory.
     */
    private final class Incoming extends Transfer implements com.zalrelix.eim.model.transfer.FileTransferCallback {
        private final InetSocketAddress address;
        private volatile File destination = new File(".");
        private volatile boolean rejected = false;

        Incoming(final ScreenName buddy, final ByteBlock cookie, final InetSocketAddress address) {
            super(buddy, cookie);
            this.address = address;
        }

        public void setDestination(final File directory) {
            destination = directory;
        }

        public void accept() throws EIMExceptionNet {
            sendRendezvous(buddy, cookie, RV_ACCEPT, new byte[0]);
            fileTransfer.changeState(FileTransferState.CONNECTING, new FileTransferEvent("accepted"));
            start("from");
        }

        public void reject(final String reason) {
            rejected = true;
            fileTransfer.changeState(FileTransferState.CANCELLED, new FileTransferEvent("rejected: " + reason));
        }

        @Override
        TransferStatus cancelStatus() {
            return rejected ? TransferStatus.Rejected : TransferStatus.Cancelled;
        }

        @Override
        void transfer() throws IOException {
            final Socket socket = new Socket();
            setConnection(socket);
            socket.connect(address, CONNECT_TIMEOUT);
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            final OutputStream out = socket.getOutputStream();
            while (true) {
                final OftHeader prompt = OftHeader.read(in);
                if (OFT_PROMPT != prompt.type) {
                    throw new IOException("Expected a prompt, got type 0x" + Integer.toHexString(prompt.type));
                }
                final String name = baseName(prompt.name);
                prompt.type = OFT_ACK;
                prompt.write(out);
                fileTransfer.changeState(FileTransferState.TRANSFERRING, new FileTransferEvent("receiving"));
                final Checksum sum = new Checksum();
                final OutputStream file = new FileOutputStream(new File(destination, name));
                long received = 0;
                try {
                    final byte[] buffer = new byte[BUFFER_SIZE];
                    while (received < prompt.size) {
                        final int read = in.read(buffer, 0, (int) Math.min(buffer.length, prompt.size - received));
                        if (read < 0) {
                            throw new IOException("Connection closed after " + received + " of " + prompt.size + " bytes");
                        }
                        file.write(buffer, 0, read);
                        sum.update(buffer, 0, read);
                        received += read;
                        progress(name, received, prompt.size);
                    }
                } finally {
                    file.close();
                }
                prompt.type = OFT_DONE;
                prompt.bytesReceived = received;
                prompt.receivedChecksum = sum.getValue();
                prompt.filesLeft = Math.max(0, prompt.filesLeft - 1);
                prompt.write(out);
                if (prompt.filesLeft <= 0) {
                    break;
                }
            }
            fileTransfer.changeState(FileTransferState.FINISHED, new FileTransferEvent("received"));
        }

        @Override
        public String toString() {
            return "OSCAR FT from " + buddy + " " + address;
        }
    }

    /** The last part of a name the buddy sent; OFT separates the folders of a name with 0x01. */
    static String baseName(final String name) {
        final String[] parts = name.split("[/\\\\\u0001]");
        final String last = parts.length == 0 ? "" : parts[parts.length - 1];
        return (last.length() == 0 || ".".equals(last) || "..".equals(last)) ? "file" : last;
    }

    /**
     * The 256-byte (or longer, for long names) header that starts every OFT2 frame.
     */
    static final class OftHeader {
        static final byte[] MAGIC = { 'O', 'F', 'T', '2' };
        static final int NAME_OFFSET = 192;
        static final int MIN_NAME_LENGTH = 64;

        int type;
        final byte[] cookie;
        int totalFiles = 1;
        int filesLeft = 1;
        long totalSize;
        long size;
        long modTime;
        long checksum = Checksum.INITIAL;
        long bytesReceived;
        long receivedChecksum = Checksum.INITIAL;
        String name = "";

        OftHeader(final int type, final byte[] cookie) {
            this.type = type;
            this.cookie = cookie;
        }

        void write(final OutputStream stream) throws IOException {
            final byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            final int nameLength = Math.max(MIN_NAME_LENGTH, nameBytes.length + 1);
            final byte[] header = new byte[NAME_OFFSET + nameLength];
            System.arraycopy(MAGIC, 0, header, 0, 4);
            putShort(header, 4, header.length);
            putShort(header, 6, type);
            System.arraycopy(cookie, 0, header, 8, 8);
            putShort(header, 20, totalFiles);
            putShort(header, 22, filesLeft);
            putShort(header, 24, 1);
            putShort(header, 26, 1);
            putInt(header, 28, totalSize);
            putInt(header, 32, size);
            putInt(header, 36, modTime);
            putInt(header, 40, checksum);
            putInt(header, 44, Checksum.INITIAL);
            putInt(header, 56, Checksum.INITIAL);
            putInt(header, 60, bytesReceived);
            putInt(header, 64, receivedChecksum);
            final byte[] id = "Cool FileXfer".getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(id, 0, header, 68, id.length);
            header[100] = (byte) (OFT_DONE == type ? 0x01 : 0x20);
            header[101] = 0x1C;
            header[102] = 0x11;
            System.arraycopy(nameBytes, 0, header, NAME_OFFSET, nameBytes.length);
            stream.write(header);
            stream.flush();
        }

        static OftHeader read(final DataInputStream in) throws IOException {
            final byte[] start = new byte[6];
            in.readFully(start);
            if (!Arrays.equals(MAGIC, Arrays.copyOf(start, 4))) {
                throw new IOException("Not an OFT2 frame");
            }
            final int length = ((start[4] & 0xff) << 8) | (start[5] & 0xff);
            if (length < NAME_OFFSET) {
                throw new IOException("OFT2 header too short: " + length);
            }
            final byte[] header = Arrays.copyOf(start, length);
            in.readFully(header, 6, length - 6);
            final ByteBlock block = ByteBlock.wrap(header);
            final OftHeader result = new OftHeader(readShort(block, 6), Arrays.copyOfRange(header, 8, 16));
            result.totalFiles = readShort(block, 20);
            result.filesLeft = readShort(block, 22);
            result.totalSize = readInt(block, 28);
            result.size = readInt(block, 32);
            result.modTime = readInt(block, 36);
            result.checksum = readInt(block, 40);
            result.bytesReceived = readInt(block, 60);
            result.receivedChecksum = readInt(block, 64);
            result.name = nulTerminated(Arrays.copyOfRange(header, NAME_OFFSET, length));
            return result;
        }
    }

    /**
     * The OFT checksum of file data: a 16-bit ones'-complement sum, kept in the high half, of the
     * bytes taken alternately as high and low byte of a word, subtracted from 0xFFFF.
     */
    static final class Checksum {
        static final long INITIAL = 0xFFFF0000L;

        private long sum = (INITIAL >> 16) & 0xFFFF;
        private long count = 0;

        void update(final byte[] data, final int offset, final int length) {
            for (int i = offset; i < offset + length; i++) {
                final long old = sum;
                final long value = (0 == (count & 1)) ? (data[i] & 0xff) << 8 : (data[i] & 0xff);
                sum = (sum - value) & 0xFFFFFFFFL;
                if (sum > old) {
                    sum = (sum - 1) & 0xFFFFFFFFL;
                }
                count++;
            }
        }

        long getValue() {
            long folded = (sum & 0xFFFF) + (sum >> 16);
            folded = (folded & 0xFFFF) + (folded >> 16);
            return (folded << 16) & 0xFFFFFFFFL;
        }
    }

    static long checksum(final File file) throws IOException {
        final Checksum sum = new Checksum();
        final InputStream in = new FileInputStream(file);
        try {
            final byte[] buffer = new byte[BUFFER_SIZE];
            for (int read; (read = in.read(buffer)) > 0; ) {
                sum.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return sum.getValue();
    }

    private static String nulTerminated(final byte[] bytes) {
        int end = 0;
        while (end < bytes.length && 0 != bytes[end]) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    /** The value of the first TLV of the type at or after offset, or null. */
    static ByteBlock findTlv(final ByteBlock block, final int offset, final int type) {
        int pos = offset;
        while (pos + 4 <= block.getLength()) {
            final int length = readShort(block, pos + 2);
            if (pos + 4 + length > block.getLength()) {
                return null;
            }
            if (type == readShort(block, pos)) {
                return block.subBlock(pos + 4, length);
            }
            pos += 4 + length;
        }
        return null;
    }

    private static int readShort(final ByteBlock block, final int offset) {
        return ((block.get(offset) & 0xff) << 8) | (block.get(offset + 1) & 0xff);
    }

    private static long readInt(final ByteBlock block, final int offset) {
        return ((long) readShort(block, offset) << 16) | readShort(block, offset + 2);
    }

    private static void putShort(final byte[] bytes, final int offset, final int value) {
        bytes[offset] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
    }

    private static void putInt(final byte[] bytes, final int offset, final long value) {
        putShort(bytes, offset, (int) (value >> 16));
        putShort(bytes, offset + 2, (int) value);
    }

    private static void writeShort(final ByteArrayOutputStream out, final int value) {
        out.write(value >> 8);
        out.write(value);
    }

    private static void writeInt(final ByteArrayOutputStream out, final long value) {
        writeShort(out, (int) (value >> 16));
        writeShort(out, (int) value);
    }

    private static void writeTlv(final ByteArrayOutputStream out, final int type, final byte[] value) {
        writeShort(out, type);
        writeShort(out, value.length);
        out.write(value, 0, value.length);
    }
}
