/*
 * Drives the SSI service through an in-memory FlapProcessor. The client's SNACs are captured as
 * bytes and parsed back into family, subtype, request id and body. The server's SNACs are built by
 * hand and pushed to the registered packet listeners. Each test first asks for the list and
 * answers with LIST_REPLY parts carrying SsiItem bytes. It then acts on the buddy or privacy list
 * and answers each ADD, MODIFY or DELETE with an ACK that carries the same request id, so the
 * service can match each reply to its request. Listener callbacks record what the lists report
 * after each reply.
 */
package com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrelix.eim.service.flap.proxy.FlapEventListener;
import com.zalrelix.eim.service.flap.proxy.FlapPacket;
import com.zalrelix.eim.service.flap.proxy.FlapPacketEvent;
import com.zalrelix.eim.service.flap.proxy.FlapPacketFactory;
import com.zalrelix.eim.service.flap.proxy.FlapPacketListener;
import com.zalrelix.eim.service.flap.proxy.FlapProcessor;
import com.zalrelix.eim.service.flap.proxy.IncomingFlap;
import com.zalrelix.eim.service.messaging.routing.Message;
import com.zalrelix.eim.service.messaging.routing.Subscription;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.ssi.MutableBuddy;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Server-stored list items on the wire, and the buddy and privacy lists kept from the server's
 * replies.
 */
public class OscarSsiBuddyListTest {

    /** One SNAC the client wrote. */
    private static final class Sent {
        /**
         * Header fields are read high byte first from the captured bytes; the two flag bytes at
         * offsets 4 and 5 are skipped and not kept.
         */
        final int family;
        final int subtype;
        final long reqid;
        final byte[] data;

        Sent(final byte[] snac) {
            // Two header bytes make one 16-bit value, high byte first: bytes 0x01 and 0x02 give
            // 0x0102, and masking with 0xff keeps negative Java bytes from sign-extending.
            family = ((snac[0] & 0xff) << 8) | (snac[1] & 0xff);
            subtype = ((snac[2] & 0xff) << 8) | (snac[3] & 0xff);
            // The request id spans offsets 6 to 9 and is built as a long, so a top byte of 0x80 or
            // more stays positive; the ACKs below are sent back with this value.
            reqid = ((snac[6] & 0xffL) << 24) | ((snac[7] & 0xffL) << 16) | ((snac[8] & 0xffL) << 8) | (snac[9] & 0xffL);
            // Everything after the ten-byte header is the SNAC body, such as the SsiItem bytes of
            // an ADD.
            data = Arrays.copyOfRange(snac, 10, snac.length);
        }
    }

    /** Records the SNACs sent and hands the server's SNACs to the listeners. */
    private static final class Wire implements FlapProcessor {
        /**
         * Filled by the SnacProcessor built on this wire; receive hands every incoming packet to
         * these listeners.
         */
        final List<FlapPacketListener> listeners = new ArrayList<FlapPacketListener>();
        /**
         * The raw bytes of each command, in send order, parsed as starting at the SNAC header,
         * until sent() reads and clears them.
         */
        final List<byte[]> written = new ArrayList<byte[]>();

        public void addPacketListener(final FlapPacketListener listener) {
            listeners.add(listener);
        }

        public void removePacketListener(final FlapPacketListener listener) {
            listeners.remove(listener);
        }

        /**
         * Event listeners, the packet factory and shutdown play no part here: packets reach the
         * listeners only through receive, so processNext has nothing to process.
         */
        public void addEventListener(final FlapEventListener listener) {
        }

        public void removeEventListener(final FlapEventListener listener) {
        }

        public void setPacketFactory(final FlapPacketFactory factory) {
        }

        public void sendCommand(final FlapPacket command) {
            // Serialises the packet with its own writeTo; the byte stream itself does not throw,
            // so any IOException comes from the packet and fails the test.
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                command.writeTo(out);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            written.add(out.toByteArray());
        }

        public void shutdown() {
        }

        public boolean processNext() {
            return false;
        }

        void receive(final byte[] snac) throws IOException {
            // Wraps the raw SNAC in a channel-2 packet whose writeTo replays those bytes, so the
            // listeners read it as if it came off a connection.
            final IncomingFlap flap = new IncomingFlap(1, new FlapPacket(FlapPacket.CHANNEL_2) {
                @Override
                public void writeTo(final OutputStream stream) throws IOException {
                    stream.write(snac);
                }
            });
            final FlapPacketEvent event = new FlapPacketEvent(this, flap, null) {
            };
            // Iterates over a copy so that a listener which adds or removes listeners while
            // handling the packet causes no ConcurrentModificationException.
            for (final FlapPacketListener listener : new ArrayList<FlapPacketListener>(listeners)) {
                listener.onPacket(event);
            }
        }
    }

    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty wire and
     * no listeners.
     */
    private final Wire flaps = new Wire();

    /** The SNACs written since the last call. */
    private List<Sent> sent() {
        // Parses every captured SNAC and then clears the log, so each call sees only what was sent
        // since the previous call; some calls serve just to discard SNACs that are not checked.
        final List<Sent> snacs = new ArrayList<Sent>();
        for (final byte[] snac : flaps.written) {
            snacs.add(new Sent(snac));
        }
        flaps.written.clear();
        return snacs;
    }

    private static Sent only(final List<Sent> snacs, final int subtype) {
        Sent found = null;
        for (final Sent snac : snacs) {
            // SNACs of other families are ignored; a second match of the same subtype fails, so a
            // caller can rely on a single request id.
            if (SsiCommand.FAMILY == snac.family && subtype == snac.subtype) {
                assertNull("one SNAC of subtype " + subtype, found);
                found = snac;
            }
        }
        if (null == found) {
            fail("no SNAC of subtype " + subtype);
        }
        return found;
    }

    /** The server sends this SNAC. */
    private void receive(final int subtype, final int flags, final long reqid, final byte[] data) throws IOException {
        final ByteArrayOutputStream snac = new ByteArrayOutputStream();
        // Ten-byte header: the family (only the low byte of FAMILY is written, the high byte is
        // zero), the subtype, two flag bytes and a four-byte request id, each high byte first,
        // with the byte casts keeping only the low eight bits of each shift.
        snac.write(new byte[] {0, (byte) SsiCommand.FAMILY, 0, (byte) subtype, (byte) (flags >> 8), (byte) flags,
            (byte) (reqid >> 24), (byte) (reqid >> 16), (byte) (reqid >> 8), (byte) reqid});
        snac.write(data);
        flaps.receive(snac.toByteArray());
    }

    private static byte[] bytes(final SsiItem... items) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final SsiItem item : items) {
            item.write(out);
        }
        return out.toByteArray();
    }

    private static byte[] listReply(final SsiItem... items) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A leading zero byte and a two-byte count whose high byte is always zero, so a part holds
        // at most 255 items, then the items and four trailing bytes.
        out.write(new byte[] {0, 0, (byte) items.length});
        out.write(bytes(items));
        out.write(new byte[] {0x45, 0, 0, 1});
        return out.toByteArray();
    }

    @Test
    public void itemIsWrittenAndReadBack() throws Exception {
        // The alias Joé counts four bytes in the expected length below, the é taking two, and the
        // empty awaiting-auth TLV adds only its four-byte header.
        final SsiItem item = new SsiItem("Joe Bloggs", 0x1234, 0x0042, SsiItem.TYPE_BUDDY)
            .withString(SsiItem.TLV_ALIAS, "Jo\u00e9").withTlv(SsiItem.TLV_AWAITING_AUTH, new byte[0]);
        final byte[] written = bytes(item);
        // name length, name, group id, item id, type, data length, then TLVs
        assertEquals(2 + 10 + 8 + (4 + 4) + 4, written.length);
        // After the 2-byte length and 10 name bytes, the group id 0x1234 sits at offsets 12 and 13
        // high byte first, so offset 12 holds 0x12; the item id follows at 14 and 15 and ends in
        // 0x42.
        assertEquals(0x12, written[12]);
        assertEquals(0x42, written[15]);

        final List<SsiItem> read = SsiItem.readItems(ByteBlock.wrap(written));
        assertEquals(1, read.size());
        final SsiItem back = read.get(0);
        assertEquals("Joe Bloggs", back.getName());
        assertEquals(0x1234, back.getGroupId());
        assertEquals(0x42, back.getItemId());
        assertEquals("Jo\u00e9", back.getString(SsiItem.TLV_ALIAS));
        assertTrue(back.hasTlv(SsiItem.TLV_AWAITING_AUTH));
        // a null value removes the TLV
        assertNull(back.withString(SsiItem.TLV_ALIAS, null).getString(SsiItem.TLV_ALIAS));

        try {
            SsiItem.readItems(ByteBlock.wrap(Arrays.copyOf(written, written.length - 1)));
            fail("an item cut short was read");
        } catch (IllegalArgumentException expected) {
            // the data length runs past the end
        }
    }

    @Test
    public void listIsLoadedAndChangesFollowTheServer() throws Exception {
        // The SnacProcessor listens on the wire and the service sends and hears SNACs through it,
        // so receive below reaches the service and its requests land in flaps.written.
        final SnacProcessor snacs = new SnacProcessor(flaps);
        final SsiService service = new SsiService(snacs);
        // Each callback appends one line, so both the order and the text of the events can be
        // checked as a single list.
        final List<String> events = new ArrayList<String>();
        service.getBuddyList().addListener(new BuddyListListener() {
            public void onBuddyListLoaded(final BuddyList buddyList) {
                events.add("loaded");
            }

            public void onGroupRemoved(final BuddyList buddyList, final Subscription group) {
                events.add("group removed " + group.getName());
            }

            public void onGroupAdded(final BuddyList bl, final Subscription group, final List buddiesAdded) {
                events.add("group added " + group.getName());
            }

            public void onBuddyAdded(final BuddyList buddyList, final Subscription group, final Message buddy) {
                events.add("added " + buddy.getScreenName() + " as " + buddy.getAlias() + " to " + group.getName());
            }

            public void onBuddyRemoved(final BuddyList buddyList, final Subscription group, final Message buddy) {
                events.add("removed " + buddy.getScreenName());
            }

            public void onBuddyAddFailed(final BuddyList buddyList, final Message buddy, final int errorCode) {
                events.add("add failed " + buddy.getScreenName() + " " + errorCode);
            }

            public void onBuddyModifyFailed(final BuddyList buddyList, final Message buddy, final int errorCode) {
                events.add("modify failed");
            }

            public void onGroupAddFailed(final BuddyList buddyList, final Subscription group, final int errorCode) {
                events.add("group add failed");
            }
        });

        service.requestList(null);
        final Sent request = only(sent(), SsiCommand.REQUEST_LIST);
        // The unnamed root group with id 0 lists its child group ids as Work (7) before Friends
        // (3), and the loaded groups follow that order, as checked below; Friends lists Ann's item
        // id 11.
        final SsiItem root = new SsiItem("", 0, 0, SsiItem.TYPE_GROUP).withIds(SsiItem.TLV_MEMBERS, Arrays.asList(7, 3));
        final SsiItem friends = new SsiItem("Friends", 3, 0, SsiItem.TYPE_GROUP).withIds(SsiItem.TLV_MEMBERS, Arrays.asList(11));
        final SsiItem work = new SsiItem("Work", 7, 0, SsiItem.TYPE_GROUP);
        final SsiItem ann = new SsiItem("Ann Smith", 3, 11, SsiItem.TYPE_BUDDY).withString(SsiItem.TLV_COMMENT, "school");
        final SsiItem privacy = new SsiItem("", 0, 20, SsiItem.TYPE_PRIVACY).withTlv(SsiItem.TLV_PRIVACY_MODE, new byte[] {4});
        final SsiItem denied = new SsiItem("spammer", 0, 21, SsiItem.TYPE_DENY);
        // the list comes in two parts; only the last one ends the load
        receive(SsiCommand.LIST_REPLY, 1, request.reqid, listReply(root, friends, ann));
        // Flag 1 marks this part as not the last, so nothing is reported yet.
        assertTrue(events.isEmpty());
        receive(SsiCommand.LIST_REPLY, 0, request.reqid, listReply(work, privacy, denied));
        assertEquals(Arrays.asList("loaded"), events);
        // Once the load completes, the service sends exactly one ACTIVATE.
        only(sent(), SsiCommand.ACTIVATE);

        // The root group is not among the returned groups; only Work and Friends are.
        final List groups = service.getBuddyList().getGroups();
        assertEquals(2, groups.size());
        assertEquals("Work", ((Subscription) groups.get(0)).getName());
        final SsiGroup group = (SsiGroup) groups.get(1);
        assertEquals(1, group.getBuddies().size());
        final MutableBuddy buddy = (MutableBuddy) group.getBuddies().get(0);
        // The item named Ann Smith must match annsmith, with the case and the space not counting.
        assertTrue(buddy.getScreenName().matches("annsmith"));
        assertEquals("school", buddy.getComment());
        // Mode byte 4 in the privacy item is read as BLOCK_BLOCKED.
        assertEquals(PrivacyMode.BLOCK_BLOCKED, service.getPrivacyList().getPrivacyMode());
        assertEquals(1, service.getPrivacyList().getDenyList().size());
        // The deny item is named spammer, and a lookup as Spammer still finds it.
        assertTrue(service.getPrivacyList().getDenyList().contains(new ScreenName("Spammer")));

        // adding a buddy: nothing changes until the server acknowledges it
        group.addBuddy("Bob", "Bobby", null);
        final Sent add = only(sent(), SsiCommand.ADD);
        final SsiItem addedItem = SsiItem.readItems(ByteBlock.wrap(add.data)).get(0);
        // The new item goes into Friends, group id 3, and carries the alias given to addBuddy.
        assertEquals(3, addedItem.getGroupId());
        assertEquals("Bobby", addedItem.getString(SsiItem.TLV_ALIAS));
        assertEquals(1, group.getBuddies().size());
        // An ACK with the ADD's request id and a two-byte status of 0 confirms it; only then does
        // the event fire and the buddy count rise.
        receive(SsiCommand.ACK, 0, add.reqid, new byte[] {0, 0});
        assertEquals("added Bob as Bobby to Friends", events.get(1));
        assertEquals(2, group.getBuddies().size());
        // the group then lists the new buddy after the old one
        final SsiItem groupChange = SsiItem.readItems(ByteBlock.wrap(only(sent(), SsiCommand.MODIFY).data)).get(0);
        // The member ids keep the old buddy 11 first and append the item id the client chose for
        // the new buddy.
        assertEquals(Arrays.asList(11, addedItem.getItemId()), groupChange.getIds(SsiItem.TLV_MEMBERS));

        // a refused add reports the server's code and keeps the list
        group.addBuddy("Carl", null, null);
        final Sent refused = only(sent(), SsiCommand.ADD);
        // Status 3 is passed unchanged as the error code of onBuddyAddFailed, and no buddy is
        // added.
        receive(SsiCommand.ACK, 0, refused.reqid, new byte[] {0, 3});
        assertEquals("add failed Carl 3", events.get(2));
        assertEquals(2, group.getBuddies().size());

        // a change made by another client: the buddy is deleted by the server
        receive(SsiCommand.DELETE, 0, 0, bytes(ann));
        // Request id 0 answers no pending request; the item sent carries group 3 and item 11, the
        // ids Ann was loaded with, and she leaves Friends.
        assertEquals("removed Ann Smith", events.get(3));
        assertEquals(1, group.getBuddies().size());
    }

    @Test
    public void aMovedBuddyLeavesItsGroupOnlyOnceTheServerAddedItsCopy() throws Exception {
        // The one-part list (flag 0) loads at once: Ann is buddy 11 in Friends (3), and Work (7)
        // is empty.
        final SsiService service = new SsiService(new SnacProcessor(flaps));
        service.requestList(null);
        final SsiItem friends = new SsiItem("Friends", 3, 0, SsiItem.TYPE_GROUP).withIds(SsiItem.TLV_MEMBERS, Arrays.asList(11));
        receive(SsiCommand.LIST_REPLY, 0, only(sent(), SsiCommand.REQUEST_LIST).reqid,
            listReply(friends, new SsiItem("Work", 7, 0, SsiItem.TYPE_GROUP), new SsiItem("ann", 3, 11, SsiItem.TYPE_BUDDY)));
        // Drops the ACTIVATE and anything else sent during the load, so the only() calls below see
        // just the move.
        sent();
        final SsiGroup from = service.getBuddyList().getGroup(3);
        // Copied so the buddies to move stay at hand while the group's own list changes.
        final List<Message> ann = new ArrayList<Message>(from.getBuddies());

        // the server refuses the copy: the buddy is not deleted from its group
        service.getBuddyList().addBuddiesToGroup(ann, service.getBuddyList().getGroup(7));
        // The move starts with an ADD into Work, and the DELETE from Friends has to wait for that
        // ADD's ACK.
        final List<Sent> refused = sent();
        receive(SsiCommand.ACK, 0, only(refused, SsiCommand.ADD).reqid, new byte[] {0, 3});
        // Adds whatever the refusing ACK set off, so the check covers the SNACs from both before
        // and after the reply.
        refused.addAll(sent());
        for (final Sent snac : refused) {
            assertFalse("buddy deleted", SsiCommand.DELETE == snac.subtype);
        }
        assertEquals(1, from.getBuddies().size());

        // the server adds the copy: only then is the buddy deleted from its group
        service.getBuddyList().addBuddiesToGroup(ann, service.getBuddyList().getGroup(7));
        receive(SsiCommand.ACK, 0, only(sent(), SsiCommand.ADD).reqid, new byte[] {0, 0});
        // After the success ACK exactly one DELETE goes out, and its item still names the old
        // group 3.
        final Sent delete = only(sent(), SsiCommand.DELETE);
        assertEquals(3, SsiItem.readItems(ByteBlock.wrap(delete.data)).get(0).getGroupId());
    }

    @Test
    public void privacyChangesAreToldWithBothSets() throws Exception {
        final SsiService service = new SsiService(new SnacProcessor(flaps));
        service.requestList(null);
        final Sent request = only(sent(), SsiCommand.REQUEST_LIST);
        // The loaded list has one permit item, friend, and no privacy item.
        receive(SsiCommand.LIST_REPLY, 0, request.reqid, listReply(new SsiItem("friend", 0, 5, SsiItem.TYPE_PERMIT)));
        sent();
        final PrivacyList privacy = service.getPrivacyList();
        // no privacy item: everybody is allowed
        assertEquals(PrivacyMode.ALLOW_ALL, privacy.getPrivacyMode());
        final List<String> events = new ArrayList<String>();
        privacy.addListener(new PrivacyListListener() {
            public void onPrivacyModeChanged(final PrivacyList list, final PrivacyMode oldMode, final PrivacyMode newMode) {
                events.add(oldMode + "->" + newMode);
            }

            public void onBuddyBlocked(final PrivacyList list, final Set allowed, final Set blocked, final ScreenName screenName) {
                events.add("blocked " + screenName + " " + blocked.size());
            }

            public void onBuddyUnblocked(final PrivacyList list, final Set allowed, final Set blocked, final ScreenName screenName) {
                events.add("unblocked " + screenName);
            }

            public void onBuddyAllowed(final PrivacyList list, final Set allowed, final Set blocked, final ScreenName screenName) {
                events.add("allowed " + screenName);
            }

            public void onBuddyDisallowed(final PrivacyList list, final Set allowed, final Set blocked, final ScreenName screenName) {
                events.add("disallowed " + screenName + " " + allowed.size());
            }
        });

        // an allowed name is not added twice
        privacy.addPermit(new ScreenName("Friend"));
        // Friend names the same account as the stored friend, so no SNAC goes out and no event
        // fires.
        assertTrue(sent().isEmpty());

        privacy.setPrivacyMode(PrivacyMode.ALLOW_ALLOWED);
        // With no privacy item stored, the new mode goes out as an ADD of a privacy item.
        final Sent mode = only(sent(), SsiCommand.ADD);
        final SsiItem modeItem = SsiItem.readItems(ByteBlock.wrap(mode.data)).get(0);
        assertEquals(SsiItem.TYPE_PRIVACY, modeItem.getType());
        // ALLOW_ALLOWED is written as mode byte 3 in the privacy TLV.
        assertEquals(3, modeItem.getByte(SsiItem.TLV_PRIVACY_MODE));
        receive(SsiCommand.ACK, 0, mode.reqid, new byte[] {0, 0});

        privacy.addDeny(new ScreenName("Troll"));
        final Sent deny = only(sent(), SsiCommand.ADD);
        receive(SsiCommand.ACK, 0, deny.reqid, new byte[] {0, 0});

        privacy.removePermit(new ScreenName("friend"));
        final Sent remove = only(sent(), SsiCommand.DELETE);
        receive(SsiCommand.ACK, 0, remove.reqid, new byte[] {0, 0});

        // The set sizes are those after each change: blocking Troll leaves one blocked name, and
        // removing friend leaves no allowed name.
        assertEquals(Arrays.asList("ALLOW_ALL->ALLOW_ALLOWED", "blocked Troll 1", "disallowed friend 0"), events);
        assertFalse(privacy.getPermitList().contains(new ScreenName("friend")));
    }
}
