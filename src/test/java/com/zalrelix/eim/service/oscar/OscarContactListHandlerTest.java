/*
 * Builds an SSI service on the fake FLAP processor, answers its list request with a hand-made list
 * reply, and starts a ContactListHandler over it. The handler turns the stored list into EIM
 * events on the listener. The test then sends an add through the handler and checks that EIM hears
 * of it only once the server acknowledges the ADD SNAC by its request id. Adds that the local list
 * already rules out, a duplicate buddy or an unknown group, must throw before anything is written.
 */
package com.zalrelix.eim.service.oscar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.PermitMode;
import com.zalrelix.eim.model.event.AdminMessageEvent;
import com.zalrelix.eim.model.event.Command;
import com.zalrelix.eim.model.event.DetailsMessage;
import com.zalrelix.eim.model.event.ListMessage;
import com.zalrelix.eim.model.event.PermissionChangeEvent;
import com.zalrelix.eim.model.event.UserAddMessage;
import com.zalrelix.eim.model.event.UserAddedMessage;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.service.flap.proxy.FlapEventListener;
import com.zalrelix.eim.service.flap.proxy.FlapPacket;
import com.zalrelix.eim.service.flap.proxy.FlapPacketEvent;
import com.zalrelix.eim.service.flap.proxy.FlapPacketFactory;
import com.zalrelix.eim.service.flap.proxy.FlapPacketListener;
import com.zalrelix.eim.service.flap.proxy.FlapProcessor;
import com.zalrelix.eim.service.flap.proxy.IncomingFlap;
import com.zalrelix.eim.service.oscar.core.session.ContactListConnection;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.SsiCommand;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.SsiItem;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.SsiService;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.info.NicknameService;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The contact-list handler of an OSCAR connection: the server-stored list handed to EIM, and EIM
 * changes sent to the server.
 */
public class OscarContactListHandlerTest {

    /**
     * Shared by the fields below: written holds every SNAC the services send, and flaps is the
     * processor they send through.
     */
    private final OscarFakeFlaps fake = new OscarFakeFlaps();
    private final List<byte[]> written = fake.written;
    private final FlapProcessor flaps = fake.flaps;

    /**
     * SSI replies arrive on family 0x13 with the request id the test names.
     */
    private void receive(final int subtype, final long reqid, final byte[] data) throws IOException {
        fake.receive(0x13, subtype, reqid, data);
    }

    /** Request id of the last SSI SNAC of the subtype written. */
    private long lastReqid(final int subtype) {
        // Searches from the newest write, so the latest request of that subtype wins.
        for (int i = written.size() - 1; i >= 0; i--) {
            final byte[] snac = written.get(i);
            // Bytes 1 and 3 are the low bytes of the family and subtype shorts. Bytes 6 to 9 hold
            // the request id, big-endian, as OscarFakeFlaps.receive writes them.
            if (0x13 == snac[1] && subtype == snac[3]) {
                // Masking with 0xffL reads each byte unsigned, so bytes 0x80 0 0 1 give 2147483649
                // rather than a negative id.
                return ((snac[6] & 0xffL) << 24) | ((snac[7] & 0xffL) << 16) | ((snac[8] & 0xffL) << 8) | (snac[9] & 0xffL);
            }
        }
        throw new AssertionError("no SNAC of subtype " + subtype);
    }

    @Test
    public void serverListReachesEimAndAddsGoToServer() throws Exception {
        final SnacProcessor snacs = new SnacProcessor(flaps);
        final SsiService ssi = new SsiService(snacs);
        final NicknameService nicknames = new NicknameService(snacs, -1L);
        // Writes the REQUEST_LIST SNAC whose request id the list reply below must carry.
        ssi.requestList(null);
        final ByteArrayOutputStream list = new ByteArrayOutputStream();
        list.write(new byte[] {0, 0, 4});
        // The root group (id 0) lists group 3 as its member, so Friends is reachable from the top
        // of the list.
        new SsiItem("", 0, 0, SsiItem.TYPE_GROUP).withIds(SsiItem.TLV_MEMBERS, Arrays.asList(3)).write(list);
        new SsiItem("Friends", 3, 0, SsiItem.TYPE_GROUP).write(list);
        // A buddy in group 3 with item id 11 and an alias, which the model exposes as
        // StrNameAlias.
        new SsiItem("Ann Smith", 3, 11, SsiItem.TYPE_BUDDY).withString(SsiItem.TLV_ALIAS, "Annie").write(list);
        // A privacy item whose mode byte 4 the handler reports as PermitMode.DenySome.
        new SsiItem("", 0, 20, SsiItem.TYPE_PRIVACY).withTlv(SsiItem.TLV_PRIVACY_MODE, new byte[] {4}).write(list);
        list.write(new byte[] {0, 0, 0, 1});
        // Answers with the request id of the list request, so the service matches this reply to
        // it.
        receive(SsiCommand.LIST_REPLY, lastReqid(SsiCommand.REQUEST_LIST), list.toByteArray());

        final ContactListConnection connection = new ContactListConnection() {
            public SsiService getServices() {
                return ssi;
            }

            public NicknameService getNicknameService() {
                return nicknames;
            }

            public boolean isIcq() {
                return false;
            }

            public long getOwnUin() {
                return -1L;
            }

            public ScreenName getOwnScreenName() {
                return new ScreenName("me");
            }
        };
        final List<Object> events = new ArrayList<Object>();
        final InfoFieldValidator factory = new InfoFieldValidator();
        final ContactListHandler handler = ContactListHandler.createHandler(factory, new IcqEventListener() {
            public void handleInfo(final Command event) {
                events.add(event);
            }

            public void handleStatus(final DetailsMessage event) {
                events.add(event);
            }

            public void handleMessage(final AdminMessageEvent event) {
                events.add(event);
            }
        }, connection);
        // Starting the handler delivers the list already received: one ListMessage, then one
        // PermissionChangeEvent, as asserted below.
        handler.start();

        assertEquals(2, events.size());
        final AddressBookModel model = ((ListMessage) events.get(0)).getListUser();
        final EIMUser ann = model.getUser(factory.createUidUser("Ann Smith"));
        assertEquals("Annie", ann.getPropStr("StrNameAlias"));
        assertEquals(PermitMode.DenySome, ((PermissionChangeEvent) events.get(1)).getPermitMode());

        // the buddy is added on the server, and EIM hears of it once the server confirms
        handler.dispatchListEvent(new UserAddMessage(ContactListType.MAIN_TYPE, factory.createUser(factory.createUidUser("Bob")),
            factory.createUidGroup("Friends"), null));
        // The ADD SNAC is the second-to-last write. Its items start after the 10-byte SNAC header.
        final byte[] add = written.get(written.size() - 2);
        assertEquals(SsiCommand.ADD, add[3]);
        assertEquals("Bob", SsiItem.readItems(ByteBlock.wrap(Arrays.copyOfRange(add, 10, add.length))).get(0).getName());
        // No event yet, because the add is reported only after the server's acknowledgement.
        assertEquals(2, events.size());
        // The acknowledgement must carry the ADD's request id to be matched to it.
        receive(SsiCommand.ACK, lastReqid(SsiCommand.ADD), new byte[] {0, 0});
        assertEquals(3, events.size());
        assertEquals("Bob", ((UserAddedMessage) events.get(2)).getUser().getUid().getName());

        // a buddy already in the group, or a group the list lacks, is refused before anything is sent
        final int sent = written.size();
        try {
            // The test expects "annsmith" to count as the stored "Ann Smith" and to fail with code
            // 2, so the comparison ignores case and spaces.
            handler.dispatchListEvent(new UserAddMessage(ContactListType.MAIN_TYPE, factory.createUser(factory.createUidUser("annsmith")),
                factory.createUidGroup("Friends"), null));
            fail("duplicate buddy added");
        } catch (EIMExceptionContainer expected) {
            assertEquals(2, expected.getCodeError());
        }
        try {
            handler.dispatchListEvent(new UserAddMessage(ContactListType.MAIN_TYPE, factory.createUser(factory.createUidUser("Carl")),
                factory.createUidGroup("Family"), null));
            fail("buddy added to a missing group");
        } catch (EIMExceptionContainer expected) {
            assertEquals(11, expected.getCodeError());
        }
        // Neither refused add wrote a SNAC.
        assertEquals(sent, written.size());
    }
}
