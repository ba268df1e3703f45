/*
 * Reads and writes ICQ user details carried in meta commands. requestFullInfo sends one command
 * and gathers its several replies into one map through readPart, which decodes each reply body
 * with Reader. updateDetails splits a change into up to four commands and counts their answers, so
 * the listeners hear of each answer and, once, of the whole. Every command is built by command,
 * which takes a request id from nextRequestId, shared with another service when one was given.
 * Listeners sit in a copy-on-write list, so firing iterates a snapshot even while listeners are
 * added or removed.
 */
package com.zalrelix.eim.service.oscar.client.net.snac.services.details;

import com.zalrelix.eim.service.icq.command.MetaCommand;
import com.zalrelix.eim.service.icq.command.MetaCommandKind;
import com.zalrelix.eim.service.icq.protocol.meta.header.MetaPacket;
import com.zalrelix.eim.service.oscar.client.impl.model.user.detail.UserDetailField;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.info.DetailsService;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.icq.IcqUserDetail;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;
import com.zalrelix.eim.util.exception.StreamCodec;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ICQ user details over the meta channel: the short and the full info of a user, and changes
 * of the own details. Strings are little-endian length-prefixed and NUL-ended; every reply starts
 * with a result byte, 0x0a for success.
 */
public final class IcqDetailsService extends DetailsService {
    /**
     * Subtypes of the meta commands this class sends; command turns each into a kind through
     * MetaCommandKind.of.
     */
    public static final int FULL_INFO_REQUEST = 0x04B2;
    public static final int SHORT_INFO_REQUEST = 0x04BA;
    public static final int SET_BASIC_INFO = 0x03EA;
    public static final int SET_WORK_INFO = 0x03F3;
    public static final int SET_MORE_INFO = 0x03FD;
    public static final int SET_AUTHORIZATION = 0x0424;

    /**
     * Subtypes of the replies that readPart tells apart; the replies to one full info request
     * arrive under several of these.
     */
    public static final int REPLY_BASIC = 0x00C8;
    public static final int REPLY_WORK = 0x00D2;
    public static final int REPLY_MORE = 0x00DC;
    public static final int REPLY_EMAILS = 0x00EB;
    /** The last reply of a full info. */
    public static final int REPLY_AFFILIATIONS = 0x00FA;
    public static final int REPLY_SHORT = 0x0104;

    /**
     * First byte of a reply body when the server took the request; Reader.result gives -1 for an
     * empty body, so an empty body never matches.
     */
    public static final int RESULT_SUCCESS = 0x0A;

    private final DetailsService requestIds;
    private final CopyOnWriteArrayList<DetailsListener> detailsListeners = new CopyOnWriteArrayList<DetailsListener>();

    /**
     * @param requestIds the meta service on the same connection whose request ids this one shares,
     *                   so replies are not taken for each other's; null for its own ids
     */
    public IcqDetailsService(final SnacProcessor processor, final long ownUin, final DetailsService requestIds) {
        super(processor, ownUin);
        this.requestIds = requestIds;
    }

    @Override
    public int nextRequestId() {
        // Taking ids from the other service puts both services on one counter instead of two
        // separate ones.
        return null == requestIds ? super.nextRequestId() : requestIds.nextRequestId();
    }

    public void addListener(final DetailsListener listener) {
        // addIfAbsent keeps one entry when the same listener is added twice, so it is told only
        // once.
        detailsListeners.addIfAbsent(listener);
    }

    public void removeListener(final DetailsListener listener) {
        detailsListeners.remove(listener);
    }

    /**
     * The full info comes in several replies; the listeners get them together after the last, or
     * what came when one fails.
     */
    public void requestFullInfo(final long uin) {
        final InfoRequest request = new InfoRequest(uin, true);
        // Filled by every successful reply of this request and handed to the listeners as it
        // stands, whether the request completes or a part fails.
        final Map<UserDetailField, Object> details = new EnumMap<UserDetailField, Object>(UserDetailField.class);
        send(command(FULL_INFO_REQUEST, new Body() {
            public void write(final OutputStream out) throws IOException {
                StreamCodec.writeLong(out, uin);
            }
        }), new ReplyHandler() {
            // Returns false while more replies are due, and true once the listeners were told,
            // either after the affiliations reply or after the first reply whose result is not
            // success.
            public boolean onReply(final MetaPacket reply) {
                final Reader in = new Reader(reply.getBody());
                // A failed part ends the request: the listeners get onInfoReceived with the parts
                // read so far, which can be an empty map.
                if (RESULT_SUCCESS != in.result()) {
                    for (final DetailsListener listener : detailsListeners) {
                        listener.onInfoReceived(request, uin, details);
                    }
                    return true;
                }
                // Each reply is read into the map before the last-reply check, so the affiliations
                // reply goes through readPart too, which keeps nothing of it.
                readPart(reply.getSubtype(), in, details);
                if (REPLY_AFFILIATIONS != reply.getSubtype()) {
                    return false;
                }
                fireDetails(details, reply.getRequestId());
                for (final DetailsListener listener : detailsListeners) {
                    listener.onFullInfoReceived(request, uin, details);
                }
                return true;
            }
        });
    }

    /**
     * Reads the fields of one reply body by position, so every read, whether kept or skipped, must
     * stay in its place. A body that ends early gives 0 and null for the rest, and a null string
     * leaves its field out of the map.
     */
    static void readPart(final int subtype, final Reader in, final Map<UserDetailField, Object> details) {
        switch (subtype) {
            case REPLY_BASIC:
                put(details, UserDetailField.NICK_NAME, in.string());
                put(details, UserDetailField.FIRST_NAME, in.string());
                put(details, UserDetailField.LAST_NAME, in.string());
                final String email = in.string();
                if (null != email) {
                    // The main e-mail is stored as a one-element array, a form that updateDetails
                    // also accepts for EMAIL.
                    details.put(UserDetailField.EMAIL, new Object[] {email});
                }
                put(details, UserDetailField.HOME_CITY, in.string());
                put(details, UserDetailField.HOME_STATE, in.string());
                put(details, UserDetailField.HOME_PHONE, in.string());
                in.string(); // fax
                put(details, UserDetailField.HOME_ADDRESS, in.string());
                put(details, UserDetailField.CELL_PHONE, in.string());
                put(details, UserDetailField.HOME_ZIP, in.string());
                details.put(UserDetailField.HOME_COUNTRY_CODE, in.uShort());
                in.uByte(); // time zone
                // The authorization byte is optional. A 0 byte means authorization is required,
                // the same meaning that updateDetails gives the byte when it sends
                // SET_AUTHORIZATION.
                if (in.available()) {
                    details.put(UserDetailField.AUTHORIZATION, 0 == in.uByte());
                }
                break;
            case REPLY_MORE:
                in.uShort(); // age
                details.put(UserDetailField.GENDER_CODE, in.uByte());
                put(details, UserDetailField.HOME_PAGE, in.string());
                final int year = in.uShort();
                final int month = in.uByte();
                final int day = in.uByte();
                // A zero in any part means no birthday is set. The wire month counts from 1 and
                // Calendar counts from 0, so month 3 and day 15 become March 15 at midnight,
                // because clear() zeroed the time fields first.
                if (year > 0 && month > 0 && day > 0) {
                    final Calendar birthday = Calendar.getInstance();
                    birthday.clear();
                    birthday.set(year, month - 1, day);
                    details.put(UserDetailField.BIRTHDAY_DATE, birthday.getTime());
                }
                // Array initializers are evaluated left to right, so index 0 holds the first
                // language byte of the body.
                details.put(UserDetailField.LANGUAGE_CODES, new int[] {in.uByte(), in.uByte(), in.uByte()});
                break;
            case REPLY_EMAILS:
                // The count byte bounds the loop, and the loop also stops when the body runs out;
                // entries with an empty address are dropped, so the array can be shorter than
                // count.
                final int count = in.uByte();
                final List<String> emails = new ArrayList<String>(count);
                for (int i = 0; i < count && in.available(); i++) {
                    in.uByte(); // publish flag
                    final String other = in.string();
                    if (null != other) {
                        emails.add(other);
                    }
                }
                details.put(UserDetailField.OTHER_EMAILS, emails.toArray(new String[emails.size()]));
                break;
            case REPLY_WORK:
                put(details, UserDetailField.WORK_CITY, in.string());
                put(details, UserDetailField.WORK_STATE, in.string());
                put(details, UserDetailField.WORK_PHONE, in.string());
                in.string(); // fax
                put(details, UserDetailField.WORK_ADDRESS, in.string());
                put(details, UserDetailField.WORK_ZIP, in.string());
                details.put(UserDetailField.WORK_COUNTRY_CODE, in.uShort());
                put(details, UserDetailField.WORK_COMPANY, in.string());
                in.string(); // department
                put(details, UserDetailField.WORK_POSITION, in.string());
                in.uShort(); // occupation
                put(details, UserDetailField.WORK_WEB_PAGE, in.string());
                break;
            default:
                // notes, interests, affiliations and the home page category are not kept
                break;
        }
    }

    /**
     * Skipping null means an empty or cut-off string leaves the field absent from the map, rather
     * than mapped to null.
     */
    private static void put(final Map<UserDetailField, Object> details, final UserDetailField field, final String value) {
        if (null != value) {
            details.put(field, value);
        }
    }

    /**
     * Sends the groups of fields that the details hold (basic, more, work, authorization); the
     * listeners hear of each answer and, after the last, whether all were taken.
     */
    public void updateDetails(final Map<? extends IcqUserDetail, ?> changed, final Object field) {
        // Only keys that are UserDetailField are kept; other IcqUserDetail keys are dropped before
        // the groups are chosen.
        final Map<UserDetailField, Object> details = new EnumMap<UserDetailField, Object>(UserDetailField.class);
        for (final Map.Entry<? extends IcqUserDetail, ?> entry : changed.entrySet()) {
            if (entry.getKey() instanceof UserDetailField) {
                details.put((UserDetailField) entry.getKey(), entry.getValue());
            }
        }
        final List<MetaCommand> commands = new ArrayList<MetaCommand>(4);
        // A group is sent only when at least one of its fields is a key in the map, even a key
        // mapped to null. The whole group is then written, with any field not in the map written
        // from null.
        if (hasAny(details, UserDetailField.NICK_NAME, UserDetailField.FIRST_NAME, UserDetailField.LAST_NAME, UserDetailField.EMAIL,
                UserDetailField.HOME_CITY, UserDetailField.HOME_STATE, UserDetailField.HOME_PHONE, UserDetailField.HOME_ADDRESS,
                UserDetailField.CELL_PHONE, UserDetailField.HOME_ZIP, UserDetailField.HOME_COUNTRY_CODE)) {
            commands.add(command(SET_BASIC_INFO, new Body() {
                public void write(final OutputStream out) throws IOException {
                    writeString(out, details.get(UserDetailField.NICK_NAME));
                    writeString(out, details.get(UserDetailField.FIRST_NAME));
                    writeString(out, details.get(UserDetailField.LAST_NAME));
                    final Object email = details.get(UserDetailField.EMAIL);
                    // EMAIL may be a non-empty array, as readPart stores it, of which only the
                    // first element is sent, or a plain value, which is sent through toString.
                    writeString(out, email instanceof Object[] && ((Object[]) email).length > 0 ? ((Object[]) email)[0] : email);
                    writeString(out, details.get(UserDetailField.HOME_CITY));
                    writeString(out, details.get(UserDetailField.HOME_STATE));
                    writeString(out, details.get(UserDetailField.HOME_PHONE));
                    // The fax slot between phone and address is written so that the later fields
                    // stay in their places.
                    writeString(out, null);
                    writeString(out, details.get(UserDetailField.HOME_ADDRESS));
                    writeString(out, details.get(UserDetailField.CELL_PHONE));
                    writeString(out, details.get(UserDetailField.HOME_ZIP));
                    // A country code that is not a Number, null included, is sent as 0.
                    StreamCodec.writeShort(out, number(details.get(UserDetailField.HOME_COUNTRY_CODE)));
                    out.write(0); // time zone
                    out.write(0); // publish e-mail
                }
            }));
        }
        if (hasAny(details, UserDetailField.GENDER_CODE, UserDetailField.HOME_PAGE, UserDetailField.BIRTHDAY_DATE, UserDetailField.LANGUAGE_CODES)) {
            commands.add(command(SET_MORE_INFO, new Body() {
                public void write(final OutputStream out) throws IOException {
                    final Object birthday = details.get(UserDetailField.BIRTHDAY_DATE);
                    final Calendar date = Calendar.getInstance();
                    if (birthday instanceof Date) {
                        date.setTime((Date) birthday);
                    }
                    // Age is the current year minus the birth year, never below 0, and ignores
                    // month and day: a birthday in December of last year gives 1. Without a Date,
                    // age and every birthday part are 0, which readPart reads back as no birthday.
                    final int age = birthday instanceof Date ? Math.max(0, Calendar.getInstance().get(Calendar.YEAR) - date.get(Calendar.YEAR)) : 0;
                    StreamCodec.writeShort(out, age);
                    out.write(number(details.get(UserDetailField.GENDER_CODE)));
                    writeString(out, details.get(UserDetailField.HOME_PAGE));
                    StreamCodec.writeShort(out, birthday instanceof Date ? date.get(Calendar.YEAR) : 0);
                    out.write(birthday instanceof Date ? date.get(Calendar.MONTH) + 1 : 0);
                    out.write(birthday instanceof Date ? date.get(Calendar.DAY_OF_MONTH) : 0);
                    final Object languages = details.get(UserDetailField.LANGUAGE_CODES);
                    for (int i = 0; i < 3; i++) {
                        // Up to three codes are taken from an int array; missing and negative
                        // codes are sent as 0.
                        final int code = languages instanceof int[] && ((int[]) languages).length > i ? ((int[]) languages)[i] : 0;
                        out.write(code < 0 ? 0 : code);
                    }
                }
            }));
        }
        if (hasAny(details, UserDetailField.WORK_COMPANY, UserDetailField.WORK_POSITION, UserDetailField.WORK_ADDRESS, UserDetailField.WORK_CITY,
                UserDetailField.WORK_STATE, UserDetailField.WORK_ZIP, UserDetailField.WORK_COUNTRY_CODE, UserDetailField.WORK_PHONE,
                UserDetailField.WORK_WEB_PAGE)) {
            commands.add(command(SET_WORK_INFO, new Body() {
                public void write(final OutputStream out) throws IOException {
                    writeString(out, details.get(UserDetailField.WORK_CITY));
                    writeString(out, details.get(UserDetailField.WORK_STATE));
                    writeString(out, details.get(UserDetailField.WORK_PHONE));
                    writeString(out, null);
                    writeString(out, details.get(UserDetailField.WORK_ADDRESS));
                    writeString(out, details.get(UserDetailField.WORK_ZIP));
                    StreamCodec.writeShort(out, number(details.get(UserDetailField.WORK_COUNTRY_CODE)));
                    writeString(out, details.get(UserDetailField.WORK_COMPANY));
                    writeString(out, null);
                    writeString(out, details.get(UserDetailField.WORK_POSITION));
                    StreamCodec.writeShort(out, 0);
                    writeString(out, details.get(UserDetailField.WORK_WEB_PAGE));
                }
            }));
        }
        // Only a Boolean value sends this command, and any other AUTHORIZATION value is ignored;
        // required is sent as the 0 byte.
        if (details.get(UserDetailField.AUTHORIZATION) instanceof Boolean) {
            final boolean required = ((Boolean) details.get(UserDetailField.AUTHORIZATION)).booleanValue();
            commands.add(command(SET_AUTHORIZATION, new Body() {
                public void write(final OutputStream out) throws IOException {
                    out.write(required ? 0 : 1);
                    out.write(0); // web aware
                    out.write(1); // direct connection permissions
                    out.write(0);
                }
            }));
        }
        // parts is the number of commands chosen, from 0 to 4.
        final DetailsRequest request = new DetailsRequest(details, field, commands.size());
        // With nothing to send, the listeners are told at once that the change succeeded, and no
        // ack or error follows.
        if (commands.isEmpty()) {
            for (final DetailsListener listener : detailsListeners) {
                listener.onDetailsChanged(request, details, field, true);
            }
            return;
        }
        // One-element arrays let the reply handlers of this call share a counter and a flag. Both
        // are changed under the lock on pending, so exactly one reply, the one that takes the
        // count to 0, sees last.
        final int[] pending = {commands.size()};
        final boolean[] allTaken = {true};
        for (final MetaCommand command : commands) {
            send(command, new ReplyHandler() {
                public boolean onReply(final MetaPacket reply) {
                    // An empty body gives -1 and counts as an error.
                    final int result = new Reader(reply.getBody()).result();
                    final boolean last;
                    synchronized (pending) {
                        if (RESULT_SUCCESS != result) {
                            allTaken[0] = false;
                        }
                        last = 0 == --pending[0];
                    }
                    // Listeners are called outside the lock; within one reply, the ack or error
                    // comes before the final onDetailsChanged.
                    for (final DetailsListener listener : detailsListeners) {
                        if (RESULT_SUCCESS == result) {
                            listener.onDetailsAck(request);
                        } else {
                            listener.onDetailsError(request, new DetailsError(reply.getSubtype(), result));
                        }
                    }
                    // allTaken is read after the final decrement, by which time every earlier
                    // failed reply has already cleared it under the same lock.
                    if (last) {
                        for (final DetailsListener listener : detailsListeners) {
                            listener.onDetailsChanged(request, details, field, allTaken[0]);
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Returns true at the first key found; containsKey also counts keys that are mapped to null.
     */
    private static boolean hasAny(final Map<UserDetailField, Object> details, final UserDetailField... fields) {
        for (final UserDetailField field : fields) {
            if (details.containsKey(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-numbers, null included, become 0, and fractional values are truncated by intValue.
     */
    private static int number(final Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static void writeString(final OutputStream out, final Object value) throws IOException {
        StreamCodec.writeString(out, null == value ? null : value.toString());
    }

    private interface Body {
        void write(OutputStream out) throws IOException;
    }

    /**
     * Each command gets a fresh request id when it is built. Its body is written only when
     * writeBody is called, and reads the details map at that time.
     */
    private MetaCommand command(final int subtype, final Body body) {
        return new MetaCommand(getOwnUin(), MetaCommandKind.of(subtype), nextRequestId()) {
            @Override
            public void writeBody(final OutputStream data) throws IOException {
                body.write(data);
            }
        };
    }

    /**
     * Reads a reply body; reads past its end give empty values.
     */
    static final class Reader {
        private final ByteBlock data;
        /**
         * Only moves forward, and is set to the end when a string is cut off.
         */
        private int pos = 0;

        Reader(final ByteBlock data) {
            this.data = data;
        }

        boolean available() {
            return pos < data.getLength();
        }

        int result() {
            return available() ? uByte() : -1;
        }

        /**
         * Past the end this returns 0 without moving, so a short body reads as zeros.
         */
        int uByte() {
            if (pos >= data.getLength()) {
                return 0;
            }
            return data.get(pos++) & 0xff;
        }

        int uShort() {
            // Little-endian: the left operand is evaluated first, so the bytes 0x34 then 0x12 give
            // 0x1234.
            return uByte() | (uByte() << 8);
        }

        /** A string; null when it is empty or cut off. */
        String string() {
            // A length that runs past the body ends the read: pos jumps to the end, so every later
            // read gives 0 or null.
            final int length = uShort();
            if (pos + length > data.getLength()) {
                pos = data.getLength();
                return null;
            }
            int end = length;
            // Trailing NUL bytes are dropped, but pos still moves by the full length: length 4
            // with bytes B, o, b, 0 gives Bob and moves pos by 4.
            while (end > 0 && 0 == data.get(pos + end - 1)) {
                end--;
            }
            final String value = new String(data.subBlock(pos, end).toByteArray(), StandardCharsets.UTF_8);
            pos += length;
            // A string that is empty after trimming, length 0 included, becomes null.
            return 0 == value.length() ? null : value;
        }
    }
}
