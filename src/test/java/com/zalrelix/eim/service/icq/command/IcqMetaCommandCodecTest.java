/*
 * Checks the ICQ meta command codecs by writing commands to bytes, parsing them back through
 * MetaPacket, and then decoding the body with the command's constructor that takes the packet. It
 * also covers the detail containers that turn fields into one TLV and back, and the limits of the
 * TLV chain reader. It checks the exact little-endian body bytes of the extended-info and
 * directory commands, including a birth date computed in a summer-time zone.
 */
package com.zalrelix.eim.service.icq.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalrelix.eim.service.icq.protocol.tlv.Tlv;
import com.zalrelix.eim.service.icq.protocol.tlv.TlvChain;
import com.zalrelix.eim.service.icq.protocol.tlv.TlvChains;
import com.zalrelix.eim.service.icq.protocol.meta.header.MetaPacket;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * ICQ meta commands written and read back, and the TLV blocks of the details containers.
 */
public class IcqMetaCommandCodecTest {

    /**
     * Writes the whole command with its framing, then reads the header back; decoding the body is
     * left to each command's constructor that takes the packet.
     */
    private static MetaPacket writeAndRead(final MetaCommand command) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        command.write(out);
        return MetaPacket.read(ByteBlock.wrap(out.toByteArray()));
    }

    @Test
    public void notesAndLongCommandsRoundTrip() throws Exception {
        // The accented character checks that the notes text keeps non-ASCII letters through the
        // write and the read.
        final MetaPacket notes = writeAndRead(new MetaNotesInfoCmd(123456789L, 7, "h\u00e9llo"));
        assertEquals(123456789L, notes.getUserId());
        assertEquals(7, notes.getRequestId());
        assertEquals(MetaType.NOTES_INFO.getCode(), notes.getSubtype());
        assertEquals("h\u00e9llo", new MetaNotesInfoCmd(notes).getNotes());

        // 0xfedcba98 is 4275878552, above the int maximum. This passes only if the value is
        // carried as an unsigned 32-bit number rather than coming back negative.
        final MetaPacket value = writeAndRead(new MetaLongCmd(42L, 8, 0xfedcba98L));
        assertEquals(MetaType.LONG_COMMAND.getCode(), value.getSubtype());
        assertEquals(0xfedcba98L, new MetaLongCmd(value).getValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void truncatedNotesBodyIsRejected() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        new MetaNotesInfoCmd(1L, 1, "notes").write(out);
        final byte[] bytes = out.toByteArray();
        // shorten the body by two bytes and the chunk length to match
        final byte[] cut = Arrays.copyOf(bytes, bytes.length - 2);
        // Keeping the chunk length in step with the cut means only the notes body is short, and
        // that short body is what must be refused with IllegalArgumentException.
        cut[0] = (byte) (cut[0] - 2);
        new MetaNotesInfoCmd(MetaPacket.read(ByteBlock.wrap(cut)));
    }

    @Test
    public void tlvContainersWriteAndReadTheirBlocks() {
        final MetaStringsTlv strings = new MetaStringsTlv();
        strings.firstText = "street";
        strings.thirdText = "state";
        final Tlv block = strings.toTlv();
        assertEquals(DetailTags.CONST_150, block.getType());

        final MetaStringsTlv back = new MetaStringsTlv();
        back.readTlvs(block.getData());
        assertEquals("street", back.firstText);
        // The text never set comes back empty, not null.
        assertEquals("", back.secondText);
        assertEquals("state", back.thirdText);
        // an unset code goes out as 0
        assertEquals(0, back.numericCode);

        final StringListTlv list = new StringListTlv();
        // A list with no strings yields no TLV at all, so a writer must allow for null here.
        assertNull(list.toTlv());
        list.addString("chess");
        list.addString("go");
        final StringListTlv listBack = new StringListTlv();
        listBack.readTlvs(list.toTlv().getData());
        assertArrayEquals(new String[] {"chess", "go"}, listBack.getStrings());
    }

    @Test
    public void tlvChainStopsAtTheLimitAndAtACutTlv() {
        // The bytes hold two whole TLVs, types 1 and 2 with values 5 and 9, then a type 3 that is
        // cut short. The reader keeps the two whole ones, getLong answers -1 for a type it lacks,
        // and a limit of 1 stops reading after the first.
        final byte[] bytes = {0, 1, 0, 1, 5, 0, 2, 0, 2, 0, 9, 0, 3, 0, 9, 1};
        final TlvChain all = TlvChains.readChain(com.zalrelix.eim.service.icq.protocol.MetaDataBlock.wrap(bytes));
        assertEquals(2, all.getTlvCount());
        assertEquals(5, all.getLong(1));
        assertEquals(9, all.getLong(2));
        assertEquals(-1, all.getLong(3));
        assertEquals(1, TlvChains.readChain(com.zalrelix.eim.service.icq.protocol.MetaDataBlock.wrap(bytes), 1).getTlvCount());
    }

    @Test
    public void extendedInfoWritesLittleEndianDetailTlvs() throws Exception {
        final ExtendedInfoCmd cmd = new ExtendedInfoCmd(1L, 2);
        cmd.setNickname("ab");
        cmd.setGender(2);
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        cmd.writeBody(body);
        // tag 340, length 5, string length 3, "ab", NUL; then tag 830, length 1, value 2
        assertArrayEquals(new byte[] {0x54, 0x01, 5, 0, 3, 0, 'a', 'b', 0, 0x3e, 0x03, 1, 0, 2}, body.toByteArray());
    }

    @Test
    public void directoryRequestCarriesItsTlvsInCallOrder() throws Exception {
        final DirInfoCmd cmd = new DirInfoCmd(1L, 3);
        cmd.setNickname("nick");
        cmd.addInterest("chess", true);
        cmd.setGender(-1);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        cmd.writeBody(out);
        final byte[] body = out.toByteArray();

        // a little-endian length of everything after it
        assertEquals(body.length - 4, (body[0] & 0xff) | (body[1] & 0xff) << 8 | (body[2] & 0xff) << 16 | (body[3] & 0xff) << 24);
        // Unlike the four-byte length at the start, the block size at bytes 32 and 33 is read high
        // byte first. The TLV block it counts begins at byte 34.
        final int blockSize = (body[32] & 0xff) << 8 | (body[33] & 0xff);
        assertEquals(body.length - 34, blockSize);

        final TlvChain block = TlvChains.readChain(com.zalrelix.eim.service.icq.protocol.MetaDataBlock.wrap(Arrays.copyOfRange(body, 34, body.length)));
        // Three setters were called, yet four TLVs come out; the one of type 450 is added by the
        // command itself.
        assertEquals(4, block.getTlvCount());
        assertEquals(1252, block.getLong(450));
        assertEquals("nick", block.getString(DetailTags.CONST_120));
        final StringListTlv interests = new StringListTlv();
        interests.readTlvs(block.getFirstTlv(DetailTags.CONST_140).getData());
        assertArrayEquals(new String[] {"chess"}, interests.getStrings());
        // an unset gender is sent empty
        assertEquals("", block.getString(DetailTags.CONST_300));
    }

    @Test
    public void birthDateInSummerTimeSendsItsWholeDays() throws Exception {
        final TimeZone zone = TimeZone.getDefault();
        // In Berlin summer time, local midnight on 1 July 1980 falls two hours before UTC
        // midnight, so a plain millisecond difference would give a fraction of a day. The exact
        // delta of 0.0 requires whole days. The default zone is shared by the whole JVM, hence the
        // restore in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            final DirInfoCmd cmd = new DirInfoCmd(1L, 3);
            cmd.setBirthDate(new GregorianCalendar(1980, Calendar.JULY, 1).getTime());
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            cmd.writeBody(out);
            final byte[] body = out.toByteArray();
            final TlvChain block = TlvChains.readChain(com.zalrelix.eim.service.icq.protocol.MetaDataBlock.wrap(Arrays.copyOfRange(body, 34, body.length)));
            // 1900-01-01 to 1980-07-01
            assertEquals(29401.0, Double.longBitsToDouble(block.getLong(420)), 0.0);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
