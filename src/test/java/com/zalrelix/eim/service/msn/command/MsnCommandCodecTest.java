/*
 * Checks MSN command lines at the byte level. It covers requests written with a transaction id,
 * parameters and payload length, and payload commands that parse only once the whole payload is in
 * the buffer. It also covers a reply handed to the request it answers, and an administrator's
 * status with its role and flags packed into one number.
 */
package com.zalrelix.eim.service.msn.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrelix.eim.service.command.HotmailCheckCommand;
import com.zalrelix.eim.service.msn.PermissionFlags;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.Role;
import com.zalrelix.eim.service.msn.UserStatus;
import com.zalrelix.eim.service.msn.command.request.AddListCommand;
import com.zalrelix.eim.service.msn.command.request.AuthUserCommand;
import com.zalrelix.eim.service.msn.command.request.ChangeStatusCommand;
import com.zalrelix.eim.service.msn.command.request.PingCommand;
import com.zalrelix.eim.service.msn.command.request.VersionCommand;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * MSN command lines as they go on the wire and as they are read back.
 */
public class MsnCommandCodecTest {

    /**
     * Commands are compared as the UTF-8 text of the exact bytes they would send.
     */
    private static String wire(MsnCommand command) {
        return new String(command.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void requestsAreWrittenWithTransactionIdAndPayloadLength() {
        AddListCommand adl = new AddListCommand(RequestQueue.MSNP15);
        adl.setTransactionId(7);
        // FORWARD|ALLOW|REVERSE: the reverse bit is dropped from the payload
        adl.setList("bob@example.com", 1 | 2 | 8, 1, null, null);
        // The address splits into the domain in d and the local part in c, and l is 3, FORWARD and
        // ALLOW. The payload is ASCII, so its character count equals the byte count given on the
        // line.
        String payload = "<ml l=\"1\"><d n=\"example.com\"><c n=\"bob\" l=\"3\" t=\"1\" /></d></ml>";
        assertEquals("ADL 7 " + payload.length() + "\r\n" + payload, wire(adl));

        ChangeStatusCommand chg = new ChangeStatusCommand(RequestQueue.MSNP15);
        chg.setTransactionId(3);
        chg.setStatus(UserStatus.AWAY);
        assertEquals("CHG 3 AWY\r\n", wire(chg));

        // untracked: no transaction id
        PingCommand png = new PingCommand(RequestQueue.MSNP15);
        assertEquals("PNG\r\n", wire(png));

        // the protocol version decides the authentication scheme
        AuthUserCommand usr = new AuthUserCommand(RequestQueue.MSNP15);
        usr.setTransactionId(2);
        usr.setUserName("ann@example.com");
        assertEquals("USR 2 SSO I ann@example.com\r\n", wire(usr));
        usr = new AuthUserCommand(RequestQueue.MSNP8);
        usr.setTransactionId(2);
        usr.setUserName("ann@example.com");
        assertEquals("USR 2 TWN I ann@example.com\r\n", wire(usr));

        VersionCommand ver = new VersionCommand(RequestQueue.MSNP15);
        ver.setTransactionId(1);
        // CVR0 goes on the line, but getProtocols leaves it out and gives only the two MSNP
        // versions.
        ver.setProtocols(new RequestQueue[] {RequestQueue.MSNP15, RequestQueue.MSNP14, RequestQueue.CVR0});
        assertEquals("VER 1 MSNP15 MSNP14 CVR0\r\n", wire(ver));
        assertArrayEquals(new RequestQueue[] {RequestQueue.MSNP15, RequestQueue.MSNP14}, ver.getProtocols());
    }

    @Test
    public void payloadCommandWaitsForItsWholePayload() {
        byte[] body = "MIME-Version: 1.0\r\n\r\nInbox-Unread: 2\r\n".getBytes(StandardCharsets.UTF_8);
        byte[] line = ("MSG Hotmail Hotmail " + body.length + "\r\n").getBytes(StandardCharsets.UTF_8);
        // Five bytes of the body are left out, so the payload length named in the line is not yet
        // in the buffer.
        ByteBuffer partial = ByteBuffer.allocate(line.length + body.length - 5);
        partial.put(line).put(body, 0, body.length - 5).flip();

        HotmailCheckCommand msg = new HotmailCheckCommand(RequestQueue.MSNP15);
        assertFalse(msg.parse(partial));
        // Leaving the position at 0 lets the caller read more bytes and call parse again from the
        // start of the line.
        assertEquals("an incomplete read leaves the buffer untouched", 0, partial.position());

        ByteBuffer whole = ByteBuffer.allocate(line.length + body.length + 4);
        // The four extra bytes are the start of a next command, which parse must not take.
        whole.put(line).put(body).put("PNG\r".getBytes(StandardCharsets.UTF_8)).flip();
        assertTrue(msg.parse(whole));
        assertTrue(msg.isHotmail());
        assertEquals(body.length, msg.getCount());
        assertArrayEquals(body, msg.getRawData());
        assertEquals("the next command starts right after the payload", line.length + body.length, whole.position());
    }

    @Test
    public void replyIsHandedToTheRequestItAnswers() throws Exception {
        ChangeStatusCommand chg = new ChangeStatusCommand(RequestQueue.MSNP15);
        BaseCommand reply = new BaseCommand(RequestQueue.MSNP15) {
        };
        // The line gives the transaction id 3 and the parameters after it, with NLN first.
        assertTrue(reply.parse(ByteBuffer.wrap("CHG 3 NLN 0\r\n".getBytes(StandardCharsets.UTF_8))));
        assertEquals(3, reply.getTransactionId());
        assertEquals("NLN", reply.getParam(0));
        // Once the reply is linked to the request, executing it with a null argument stores it on
        // that request; the check compares by identity.
        reply.setCommand(chg);
        reply.execute(null);
        assertTrue(chg.getReply() == reply);
    }

    @Test
    public void anAdministratorsStatusCarriesItsRoleAndFlags() {
        ChangeStatusCommand chg = new ChangeStatusCommand(RequestQueue.MSNP15);
        chg.setTransactionId(4);
        chg.setStatus(UserStatus.ONLINE);
        chg.setMode(PermissionFlags.forRole(Role.ADMIN));
        // role 5 and flags 0x8000 and 0x40000 over the 0x2C every role has
        assertEquals("CHG 4 NLN " + 0x5004802C + "\r\n", wire(chg));
    }
}
