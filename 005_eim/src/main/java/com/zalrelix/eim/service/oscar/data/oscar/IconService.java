package com.zalrelix.eim.service.oscar.data.oscar;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.SsiCommand;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.SsiItem;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.SsiService;
import com.zalrelix.eim.service.oscar.protocol.ByteValue;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.ExtraInfoBlock;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.IconInfo;
import com.zalrelix.eim.service.snac.factory.Request;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;
import com.zalrelix.eim.util.oscar.EIMUtilChecksum;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

/**
 * The own buddy icon. Its MD5 hash is stored in the server-stored list as a BART item (type
 * 0x0014, name "1", TLV 0x00d5: flags, length, hash); when the server then reports (generic
 * 0x21) that it lacks the icon of that hash, the data is uploaded to the BART server (family
 * 0x0010, subtype 0x0002: item type, length, data). Clearing stores the "no icon" hash.
 */
public final class IconService implements OscarSession.ServiceConnectionListener {
    public static final int ITEM_TYPE_BART = 0x0014;
    public static final String ITEM_NAME_ICON = "1";
    public static final int TLV_BART_INFO = 0x00D5;
    public static final int FAMILY_BART = 0x0010;
    public static final int BART_UPLOAD = 0x0002;
    public static final int TYPE_ICON = 0x0001;

    private final OscarSession session;
    private byte[] pendingUpload;
    private ByteValue currentHash;
    private SnacProcessor bart;
    private boolean connecting = false;

    IconService(final OscarSession session) {
        this.session = session;
    }

    /** Sets the own icon; it is uploaded when the server asks for it. */
    public void setIcon(final ByteValue data) {
        final byte[] bytes = data.toByteArray();
        final ByteValue hash;
        try {
            hash = ByteValue.fromBytes(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is missing from the runtime", e);
        }
        synchronized (this) {
            pendingUpload = bytes;
        }
        storeHash(hash);
    }

    /** Removes the own icon. */
    public void clearIcon() {
        synchronized (this) {
            pendingUpload = null;
        }
        storeHash(IconInfo.EMPTY_HASH);
    }

    /** Stores the current hash again, so the server checks once more that it has the icon. */
    public void refresh() {
        final ByteValue hash;
        synchronized (this) {
            hash = currentHash;
        }
        if (null != hash) {
            storeHash(hash);
        }
    }

    /** The hash of the own icon as lower-case hex, or null when none was set. */
    public synchronized String getChecksum() {
        return null == currentHash ? null : EIMUtilChecksum.encodeChecksum(currentHash);
    }

    private void storeHash(final ByteValue hash) {
        synchronized (this) {
            currentHash = hash;
        }
        final SsiService ssi = session.getServices();
        if (null == ssi) {
            return;
        }
        final byte[] bytes = hash.toByteArray();
        final byte[] info = new byte[2 + bytes.length];
        info[0] = 1;
        info[1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, info, 2, bytes.length);
        final List<SsiItem> existing = ssi.getItems(ITEM_TYPE_BART);
        SsiItem item = null;
        for (final SsiItem each : existing) {
            if (ITEM_NAME_ICON.equals(each.getName())) {
                item = each;
            }
        }
        final int subtype = null == item ? SsiCommand.ADD : SsiCommand.MODIFY;
        if (null == item) {
            item = new SsiItem(ITEM_NAME_ICON, 0, ssi.newId(0), ITEM_TYPE_BART);
        }
        ssi.change(subtype, Collections.singletonList(item.withTlv(TLV_BART_INFO, info)), null);
    }

    /** The server's report on the own items: an icon it asks for is uploaded. */
    void extraInfoReceived(final List<ExtraInfoBlock> blocks) {
        for (final ExtraInfoBlock block : blocks) {
            if (TYPE_ICON == block.getType() && block.isUploadRequested()) {
                upload();
            }
        }
    }

    private void upload() {
        final SnacProcessor processor;
        boolean connect = false;
        synchronized (this) {
            if (null == pendingUpload) {
                return;
            }
            processor = bart;
            if (null == processor && !connecting) {
                connecting = true;
                connect = true;
            }
        }
        if (connect) {
            session.requestService(FAMILY_BART, null, this);
        } else if (null != processor) {
            send(processor);
        }
    }

    private void send(final SnacProcessor processor) {
        final byte[] data;
        synchronized (this) {
            data = pendingUpload;
        }
        if (null == data) {
            return;
        }
        processor.sendRequest(new Request(new SnacCommand(FAMILY_BART, BART_UPLOAD) {
            @Override
            public void writeData(final OutputStream out) throws IOException {
                out.write(new byte[] {0, (byte) TYPE_ICON, (byte) (data.length >> 8), (byte) data.length});
                out.write(data);
            }
        }, null));
    }

    public void serviceConnected(final int family, final SnacProcessor processor) {
        synchronized (this) {
            bart = processor;
            connecting = false;
        }
        send(processor);
    }

    public void serviceFailed(final int family) {
        synchronized (this) {
            connecting = false;
        }
    }

    public void serviceClosed(final int family, final SnacProcessor processor) {
        synchronized (this) {
            if (bart == processor) {
                bart = null;
            }
        }
    }
}
