/*
 * Builds a directory request body from entries gathered by its setters. Plain setters each append
 * a new single-TLV entry wrapped in a ContactGroup. Grouped setters lazily create one shared
 * container each (interests, contact strings, extra strings, work, main) and then change it in
 * place. A container's place in the output is therefore fixed by the first setter that touched it,
 * and its contents by the last values set before writing. writeBody turns every entry into a TLV
 * through toTlv, skipping nulls, and writes a fixed header followed by the length-prefixed TLV
 * list, all preceded by the total length.
 */
package com.zalrelix.eim.service.icq.command;

import com.zalrelix.eim.service.icq.protocol.MetaDataBlock;
import com.zalrelix.eim.service.icq.protocol.tlv.Tlv;
import com.zalrelix.eim.service.icq.protocol.tlv.TlvChains;
import com.zalrelix.eim.service.icq.protocol.tlv.TlvList;
import com.zalrelix.eim.service.oscar.protocol.LiveWritable;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.icq.DirInfoTlv;
import com.zalrelix.eim.util.exception.ByteCodec;
import com.zalrelix.eim.util.exception.StreamCodec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds a directory details request from a set of details containers and
 * writes it out as a single meta request body.
 */
public class DirInfoCmd extends MetaCommand implements MetaSetters {

    /**
     * Each container field stays null until its ensure method creates it; from then on, the same
     * object is also held in entries.
     */
    private ContactStringsTlv contactTlv;

    private StringListTlv interestsTlv;

    private MetaStringsTlv extraTlv;

    private MainInfoTlv mainTlv;

    private WorkInfoTlv workTlv;

    /**
     * Entries in the order writeBody emits them: ContactGroup-wrapped single TLVs mixed with the
     * lazily created containers, in insertion order.
     */
    private final List<DirInfoTlv> entries = new LinkedList<DirInfoTlv>();
    
    /**
     * 86,400,000 ms, the divisor that turns the birth-date span into days.
     */
    private static final long DAY_MILLIS = 3600 * 24 * 1000;

    /**
     * Creates a new details request, identified by the request number given.
     *
     * @param reqNo The request number for your request.
     */
    public DirInfoCmd(final long userId, final int reqNo) {
        super(userId, MetaType.DIR_INFO, reqNo);
    }

    @Override
    public void writeBody(OutputStream data) throws IOException {

        // fixed request header followed by the details TLVs
        final List<LiveWritable> body = new LinkedList<LiveWritable>();
        // Fixed prefix bytes, copied as given; the parts after it must stay in this order, because
        // reordering these adds changes the body layout.
        body.add(MetaDataBlock.wrap(new byte[]{5, -71, 0, 3, -128, 0, 0, 0, 0, 0, 0, 6}));
        body.add(Tlv.fromUShort(1, 2));
        body.add(MetaDataBlock.wrap(ByteCodec.encodeUShort(0)));
        body.add(MetaDataBlock.wrap(ByteCodec.encodeUShort(1252)));
        body.add(MetaDataBlock.wrap(ByteCodec.encodeUInt(2L)));
        body.add(MetaDataBlock.wrap(ByteCodec.encodeUShort(3)));

        // The size written just before this list is measured only after the loop below, so every
        // entry TLV must already be added by then.
        final TlvList parser = TlvChains.createMutable();

        // This TLV always comes first in the list, ahead of any entry TLVs.
        parser.addTlv(Tlv.fromUShort(450, 1252));

        // entries is viewed as DetailTags so that toTlv can be called on each one; an entry whose
        // toTlv returns null adds nothing to the list.
        for (final DetailTags entry : (List<DetailTags>) (List) entries) {

            final Tlv current = entry.toTlv();
            if (null != current) {
                parser.addTlv(current);
            }
        }

        // write request size
        body.add(MetaDataBlock.wrap(ByteCodec.encodeUShort((int) parser.getWritableLength())));
        body.add(parser);

        // pull together request itself, serialize, send.

        final MetaDataBlock metaRequest = MetaDataBlock.combine(body);

        // Length of the whole combined body; it is written as an unsigned int before the body
        // itself.
        final long header = metaRequest.getWritableLength(); // reported length

        MetaDataBlock.wrap(StreamCodec.encodeUInt((int) header)).write(data); // length of the request that follows
        metaRequest.write(data);
    }

    public void setNickname(final String nickname) {
        // Plain setters append a new entry on every call, so calling one twice sends two TLVs of
        // the same type; null sends an empty TLV of that type.
        setStringTlv(CONST_120, nickname);
    }

    public void setFirstName(String data) {
        setStringTlv(CONST_100, data);
    }

    public void setLastName(String data) {
        setStringTlv(CONST_110, data);
    }

    public void setSearchNick(final String nickname) {
        setStringTlv(CONST_390, nickname);
    }

    public void setAgeRange(final int range) {
        // A negative range gives an empty TLV; any other value is sent as one unsigned byte.
        setIntTlvOrZero(CONST_130, range);
    }

    public void setGender(final int data) {
        // Goes through the two-byte path; a negative value gives an empty TLV.
        setIntTlv(CONST_300, data);
    }

    public void setKeyword(final String data) {
        setOptionalStringTlv(CONST_250, data);
    }

    public void setDistance(int data0, int data1, int data2) {
        // Negative distances are clamped to 0, so they are sent as a zero short and never as an
        // empty TLV; for example (-5, 10, 3) sends 0, 10 and 3.
        setIntTlv(CONST_170, Math.max(0, data0));
        setIntTlv(CONST_180, Math.max(0, data1));
        setIntTlv(CONST_190, Math.max(0, data2));
    }

    public void setBirthDate(final Date date) {
        if (null != date) {
            /*
             * Flush out time to midnight
             */
            final GregorianCalendar gc = new GregorianCalendar();
            // The time of day is cleared, so both calendars sit at local midnight and their
            // difference is whole days.
            gc.setTime(date);
            gc.set(Calendar.HOUR_OF_DAY, 0);
            gc.clear(Calendar.MINUTE);
            gc.clear(Calendar.SECOND);
            gc.clear(Calendar.MILLISECOND);

            final GregorianCalendar lim = new GregorianCalendar();
            // The reference date is 1 January 1900 (Calendar months start at 0).
            lim.set(1900, 0, 1);
            lim.set(Calendar.HOUR_OF_DAY, 0);
            lim.clear(Calendar.MINUTE);
            lim.clear(Calendar.SECOND);
            lim.clear(Calendar.MILLISECOND);

            long value = 0;

            // whole days since 1900-01-01
            if (lim.compareTo(gc) < 0) {
                // Only dates after the reference date give a nonzero count. Rounding keeps the
                // count whole when the span includes days that are not exactly 24 hours long; for
                // example, 11 January 1900 gives 10.
                value = Math.round((gc.getTime().getTime() - lim.getTime().getTime()) / (double) DAY_MILLIS);
            }

            // The long day count is widened to a double and its IEEE 754 bit pattern is sent; 10
            // days sends the bits of 10.0, not the integer 10.
            addTlv(Tlv.fromLong(420, Double.doubleToLongBits(value)));
        } else {
            // A null date sends a zero.
            addTlv(Tlv.fromLong(420, 0));
        }
    }

    public void setOffset(int flags) {
        // not used for directory requests
    }

    public void setFlag(boolean data) {
        // true sends one byte of 1 and false sends 0.
        setIntTlvOrZero(530, data ? 1 : 0);
    }

    public void setOption(boolean data) {
        // The mapping is inverted: true sends 0 and false sends 1, as a two-byte value.
        setIntTlv(410, data ? 0 : 1);
    }

    public void setIndexedStrings(int[] indices, String[] values) {
        // not used for directory requests
    }


    // next methods will operate on an instance of StringListTlv
    private void ensureInterests() {
        // The container is created and registered in entries once; later interest calls reuse it.
        if (null == interestsTlv) {
            interestsTlv = new StringListTlv();
            entries.add(interestsTlv);
        }
    }

    /**
     * The flag is not read. A null interest is skipped and does not create the container.
     */
    public void addInterest(final String interest, boolean flag) {
        if (null != interest) {
            ensureInterests();
            interestsTlv.addString(interest);
        }
    }

    /**
     * The flags array is not read. Each non-null string goes through addInterest, and a null array
     * adds nothing.
     */
    public void addInterests(final String[] data, boolean[] flags) {
        if (null != data) {
            for (final String s : data) {
                addInterest(s, false);
            }
        }
    }

    // next methods will operate on an instance of ContactStringsTlv
    private void ensureBasicInfo() {
        if (null == contactTlv) {
            contactTlv = new ContactStringsTlv();
            entries.add(contactTlv);
        }
    }

    public void setCountry(String data) {
        if (null != data) {
            ensureBasicInfo();
            // All five contact setters share one container and pass a fixed byte index from 1 to 5
            // with their string; a null value creates neither the container nor an entry.
            contactTlv.addString((byte) 1, data);
        }
    }

    public void setState(String data) {
        if (null != data) {
            ensureBasicInfo();
            contactTlv.addString((byte) 2, data);
        }
    }

    public void setCity(String data) {
        if (null != data) {
            ensureBasicInfo();
            contactTlv.addString((byte) 3, data);
        }
    }

    public void setStreet(String data) {
        if (null != data) {
            ensureBasicInfo();
            contactTlv.addString((byte) 4, data);
        }
    }

    public void setPhone(String data) {
        if (null != data) {
            ensureBasicInfo();
            contactTlv.addString((byte) 5, data);
        }
    }

    // next methods will operate on an instance of MetaStringsTlv
    private void ensureExtraInfo() {
        if (null == extraTlv) {
            extraTlv = new MetaStringsTlv();
            entries.add(extraTlv);
        }
    }

    public void setExtraCode(int code) {
        // Extra, work and main setters create their container even for null or -1 values, so the
        // container is written from then on; a later call to the same setter overwrites the field.
        ensureExtraInfo();
        extraTlv.numericCode = code;
    }

    public void setExtraFourth(String data) {
        ensureExtraInfo();
        extraTlv.fourthText = data;
    }

    public void setExtraThird(String data) {
        ensureExtraInfo();
        extraTlv.thirdText = data;
    }

    public void setExtraSecond(String data) {
        ensureExtraInfo();
        extraTlv.secondText = data;
    }

    public void setExtraFirst(String data) {
        ensureExtraInfo();
        extraTlv.firstText = data;
    }

    // next methods will operate on an instance of WorkInfoTlv
    private void ensureWorkInfo() {
        if (null == workTlv) {
            workTlv = new WorkInfoTlv();
            entries.add(workTlv);
        }
    }

    public void setWorkCode(int data) {
        // As with the extra strings, the value is only stored on the shared object; it becomes a
        // TLV when writeBody calls toTlv.
        ensureWorkInfo();
        workTlv.code = data;
    }

    public void setWorkCity(String data) {
        ensureWorkInfo();
        workTlv.city = data;
    }

    public void setWorkState(String data) {
        ensureWorkInfo();
        workTlv.state = data;
    }

    // next methods will operate on an instance of MainInfoTlv
    private void ensureMainInfo() {
        if (null == mainTlv) {
            mainTlv = new MainInfoTlv();
            entries.add(mainTlv);
        }
    }

    public void setMainCode(int data) {
        // Only the last value set before writeBody is sent.
        ensureMainInfo();
        mainTlv.code = data;
    }

    public void setMainNick(String data) {
        ensureMainInfo();
        mainTlv.nick = data;
    }

    public void setMainFirst(String data) {
        ensureMainInfo();
        mainTlv.firstName = data;
    }

    public void setMainLast(String data) {
        ensureMainInfo();
        mainTlv.lastName = data;
    }

    public void setMainEmail(String data) {
        ensureMainInfo();
        mainTlv.email = data;
    }

    public void setMainAlias(String data) {
        ensureMainInfo();
        mainTlv.alias = data;
    }

    public void setMainCity(String data) {
        ensureMainInfo();
        mainTlv.city = data;
    }

    public void setMainState(String data) {
        ensureMainInfo();
        mainTlv.state = data;
    }

    public void setMainCountry(int data) {
        ensureMainInfo();
        mainTlv.country = data;
    }

    public void setMainPhone(String data) {
        ensureMainInfo();
        mainTlv.phone = data;
    }

    // helpers for root class

    private void setIntTlvOrZero(final int type, final int value) {

        final Tlv tlv;
        if (value < 0) {
            // Every caller passes a minimum size of 0, so a negative value always gives an empty
            // TLV.
            tlv = zeroBytesTlv(type, 0);
        } else {
            tlv = Tlv.fromUByte(type, value);
        }
        addTlv(tlv);
    }

    private void setIntTlv(final int type, final int value) {

        final Tlv tlv;
        if (value < 0) {
            tlv = zeroBytesTlv(type, 0);
        } else {
            // Unlike setIntTlvOrZero, a non-negative value takes two bytes here, not one.
            tlv = Tlv.fromUShort(type, value);
        }

        addTlv(tlv);
    }

    private void setOptionalStringTlv(int type, String data) {
        Tlv tlv;
        if (data == null) {
            tlv = zeroBytesTlv(type, 0);
        } else {
            tlv = Tlv.fromOptionalString(type, data);
        }
        addTlv(tlv);
    }

    private void setStringTlv(int type, String data) {
        Tlv tlv;
        if (data == null) {
            tlv = zeroBytesTlv(type, 0);
        } else {
            tlv = Tlv.fromString(type, data);
        }
        addTlv(tlv);
    }

    /**
     * A positive minSize gives that many zero bytes; 0 or less gives an empty TLV.
     */
    private Tlv zeroBytesTlv(int tagId, int minSize) {
        if (minSize > 0) {
            byte[] data = new byte[minSize];
            Arrays.fill(data, (byte) 0);
            return new Tlv(tagId, data);
        } else {
            return Tlv.empty(tagId);
        }
    }

    private void addTlv(Tlv tlv) {
        // Wrapping each single TLV in a ContactGroup lets it sit in entries beside the containers
        // and be emitted in call order.
        entries.add(new ContactGroup(tlv));
    }
}
