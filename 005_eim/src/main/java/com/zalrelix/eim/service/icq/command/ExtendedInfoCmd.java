/*
 * Records detail entries in the order the setters are called and writes them back to back as the
 * command body. Each setter appends a DetailTlvEntry of a fixed numeric type. Null or out-of-range
 * input appends a filler from defaultTlv, shaped like what that type normally holds, so the entry
 * is still present. Nothing is replaced, so calling a setter twice writes two entries.
 */
package com.zalrelix.eim.service.icq.command;

import com.zalrelix.eim.service.oscar.protocol.snaccmd.icq.DetailTlv;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Data container for a user's extended details, written out as a series of
 * detail TLVs in the body of a meta command.
 */
public class ExtendedInfoCmd extends MetaCommand
        implements MetaSetters {

    private List<DetailTlv> details = new LinkedList<DetailTlv>();

    public ExtendedInfoCmd(final long userId, final int seqNo) {
        super(userId, MetaType.EXTENDED_INFO, seqNo);
    }

    @Override
    public void writeBody(OutputStream data) throws IOException {

        // write out each tlv entry.

        for (DetailTlvEntry current : (List<DetailTlvEntry>) (List) details) {
            // Each entry writes itself in list order; no count or total length is added here.
            current.write(data);
        }
    }

    public void setNickname(String data) {
        setStringTlv(340, data);
    }

    public void setFirstName(String data) {
        setStringTlv(320, data);
    }

    public void setLastName(String data) {
        setStringTlv(330, data);
    }

    public void addInterest(String data, boolean flag) {
        if (data == null) {
            // A null interest gives the filler (an empty string and a zero byte); otherwise the
            // entry holds the string followed by the flag byte.
            details.add(defaultTlv(350));
        } else {
            final DetailTlvEntry current = new DetailTlvEntry(350);
            current.addString(data);
            current.addByte(flag ? 1 : 0);
            details.add(current);
        }
    }

    /**
     * Always appends exactly nine interest entries. Real ones, at most nine, are used only when
     * both arrays are non-null and of equal length, and fillers make up the rest. For example, 3
     * interests give 3 real entries and 6 fillers, 12 keep only the first 9, and mismatched
     * lengths give 9 fillers.
     */
    public void addInterests(String[] data, boolean[] flags) {
        int min = 0;
        if (null != data && null != flags && data.length == flags.length) {
            min = Math.min(9, data.length);
            for (int i = 0; i < min; i++) {
                addInterest(data[i], flags[i]);
            }
        }

        for (int i = min; i < 9; i++) {
            addInterest(null, false);
        }
    }

    public void setExtraCode(int value) {
        // Values of 0 or less become the zero-short filler.
        addIntValue(420, value);
    }

    public void setExtraSecond(String data) {
        setStringTlv(400, data);
    }

    public void setExtraThird(String data) {
        setStringTlv(410, data);
    }

    public void setCountry(String data) {
        setStringTlv(630, data);
    }

    public void setStreet(String data) {
        setStringTlv(640, data);
    }

    public void setExtraFirst(String data) {
        setStringTlv(610, data);
    }

    public void setCity(String data) {
        setStringTlv(650, data);
    }

    public void setExtraFourth(String data) {
        setStringTlv(621, data);
    }

    public void setFlag(boolean data) {
        // Booleans become one byte of 1 or 0 and have no filler path.
        addBoolTlv(760, data);
    }

    public void setOption(boolean data) {
        addBoolTlv(780, data);
    }

    public void setAgeRange(int data) {
        // The value goes straight to addByte as a single byte.
        addIntTlv(380, data);
    }

    public void setGender(int data) {
        addIntTlv(830, data);
    }

    public void setKeyword(String data) {
        setStringTlv(531, data);
    }

    public void setBirthDate(Date date) {
        if (null == date) {
            // A null date gives three zero shorts.
            details.add(defaultTlv(570));
        } else {
            final GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(date);

            final DetailTlvEntry current = new DetailTlvEntry(570);
            // Sends year, 1-based month and day as three shorts, using the default time zone; 15
            // March 2000 gives 2000, 3 and 15.
            current.addShort(gc.get(Calendar.YEAR));
            current.addShort(1 + gc.get(Calendar.MONTH));
            current.addShort(gc.get(Calendar.DAY_OF_MONTH));
            details.add(current);
        }
    }

    public void setDistance(int d0, int d1, int d2) {
        final int[] data = new int[]{d0, d1, d2};
        // Appends three entries of the same type in argument order, each following the
        // zero-or-less filler rule.
        for (int i = 0; i < data.length; i++) {
            addIntValue(390, data[i]);
        }
    }

    public void setWorkState(String data) {
        setStringTlv(800, data);
    }

    public void setWorkCity(String data) {
        setStringTlv(810, data);
    }

    public void setWorkCode(int value) {
        addIntValue(820, value);
    }

    public void setMainLast(String data) {
        setStringTlv(670, data);
    }

    public void setMainFirst(String data) {
        setStringTlv(680, data);
    }

    public void setState(String data) {
        setStringTlv(710, data);
    }

    public void setPhone(String data) {
        setStringTlv(720, data);
    }

    public void setMainEmail(String data) {
        setStringTlv(660, data);
    }

    public void setMainNick(String data) {
        setStringTlv(701, data);
    }

    public void setMainCode(int value) {
        addIntValue(690, value);
    }

    public void setMainAlias(String data) {
        setStringTlv(430, data);
    }

    public void setMainCity(String data) {
        setStringTlv(440, data);
    }

    public void setMainState(String data) {
        setStringTlv(450, data);
    }

    public void setMainCountry(int value) {
        addIntValue(460, value);
    }

    public void setMainPhone(String data) {
        setStringTlv(730, data);
    }

    public void setSearchNick(String data) {
        setStringTlv(600, data);
    }
    
    public void setIndexedStrings(int[] indices, String[] values) {
    	// Runs only when both arrays are non-null and of equal length, writing at most four
    	// entries of an index short and a string. Otherwise nothing is appended; unlike
    	// addInterests, there is no padding.
    	if(null != indices && null != values && indices.length == values.length) {
    		final int min = Math.min(4, indices.length);
    		for(int i = 0; i < min; i++) {
    			if(values[i] == null) {
    				details.add(defaultTlv(490));
    			} else {
    				final DetailTlvEntry current = new DetailTlvEntry(490);
    				current.addShort(indices[i]); 
    				current.addString(values[i]);
    				details.add(current);
    			}
    		}
    	}
    }
    
    public void setOffset(final int offset) {
    	// Accepts -24 to 24 inclusive as one byte; 30 or -25 gives the filler.
    	if(offset < -(12 * 2) || offset > (12 * 2)) {
    		details.add(defaultTlv(790));
    	} else {
    		final DetailTlvEntry current = new DetailTlvEntry(790);
    		current.addByte(offset);
    		details.add(current);
    	}
    }

    // methods only relevant to this class follow here.

    private void addBoolTlv(int tlvType, boolean value) {
        final DetailTlvEntry current = new DetailTlvEntry(tlvType);
        current.addByte(value ? 1 : 0);
        details.add(current);
    }

    private void addIntTlv(int tlvType, int value) {
        final DetailTlvEntry current = new DetailTlvEntry(tlvType);
        current.addByte(value);
        details.add(current);
    }

    private void setStringTlv(int type, String data) {
        if (data == null) {
            details.add(defaultTlv(type));
        } else {
            final DetailTlvEntry current = new DetailTlvEntry(type);
            current.addString(data);
            details.add(current);
        }
    }

    private void addIntValue(int tlvType, int value) {
        // Maps 0 and negatives to -1, so one check picks the filler: -7 and 0 both send a zero
        // short, while 5 sends 5.
        if (value <= 0) {
            value = -1;
        }

        if (value == -1) {
            details.add(defaultTlv(tlvType));
        } else {
            final DetailTlvEntry current = new DetailTlvEntry(tlvType);
            current.addShort(value);
            details.add(current);
        }
    }

    /**
     * Filler shapes: one zero byte for the addIntTlv types, a zero short for the addIntValue
     * types, an empty string and a zero byte for interests, three zero shorts for dates, and a
     * zero short with an empty string for indexed strings. The default case is reached only by
     * setStringTlv types and adds an empty string.
     */
    private DetailTlvEntry defaultTlv(int tlvType) {
        DetailTlvEntry tlv = new DetailTlvEntry(tlvType);
        switch (tlvType) {
            case 380:
            case 830:
                tlv.addByte(0);
                break;
            case 420:
            case 690:
            case 390:
            case 460:
            case 820:
                tlv.addShort(0);
                break;
            case 350:
                tlv.addString("");
                tlv.addByte(0);
                break;
            case 570:
                tlv.addShort(0);
                tlv.addShort(0);
                tlv.addShort(0);
                break;
            case 490:
            	tlv.addShort(0);
            	tlv.addString("");
            	break;
            case 790:
            	// out-of-range value used when no offset is set
            	tlv.addByte(-100); 
            	break;
            default:
                tlv.addString("");
        }
        return tlv;
    }
}
