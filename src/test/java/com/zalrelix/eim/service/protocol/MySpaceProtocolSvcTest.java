/*
 * Checks PacketFactory output and the readers of server replies for the MySpace backslash
 * protocol. Outgoing packets are serialized to strings of the form \key\value\...\final\. They are
 * either compared with fixed text or split back into tokens and read through ServerResponse.
 * BodyResponse, ParsedMessage and BuddyPacket each wrap a ServerResponse built from a token list
 * whose first entry is the command name and whose second is its value. setSession sets the session
 * key that packets carrying a sesskey field write out.
 */
package com.zalrelix.eim.service.protocol;

import com.zalrelix.eim.service.handler.MySpaceException;
import com.zalrelix.eim.service.handler.MySpaceProperties;
import com.zalrelix.eim.service.handler.MySpaceProtocolException;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * MySpace wire packets: what the client sends and how server replies are read.
 */
public class MySpaceProtocolSvcTest {

    /**
     * Created from a file name the test never writes; the request ids it hands out grow from one
     * call to the next.
     */
    private final PacketFactory factory = new PacketFactory(new MySpaceProperties(new File("no-such-myspace.properties")));

    /** Splits "\k\v\...\final\" into its tokens, as the session decoder hands them on. */
    private static List<String> tokens(String wire) {
        assertTrue(wire, wire.startsWith("\\") && wire.endsWith("\\final\\"));
        // Drops the leading backslash and the closing \final\, then splits on single backslashes.
        // The limit of -1 keeps empty values, so \a\1\b\\final\ gives a, 1, b and an empty string.
        return new ArrayList<String>(Arrays.asList(wire.substring(1, wire.length() - "\\final\\".length()).split("\\\\", -1)));
    }

    @Test
    public void loginAnswerCarriesAccountAndClientSettings() {
        // Session 0 is set here; the expected login packet has no sesskey field.
        factory.setSession(0);
        String wire = factory.authPacket("bob@example.com", "cmVzcA==".getBytes()).serialize();
        assertEquals("\\login2\\196610\\username\\bob@example.com\\response\\cmVzcA==\\clientver\\823"
                + "\\langid\\1033\\imlang\\English\\reconn\\0\\status\\100\\id\\1\\final\\", wire);
    }

    @Test
    public void messageTextSurvivesTheWireEscaping() throws MySpaceException {
        factory.setSession(77);
        String wire = factory.instantMessage("123456", "a/b\\c").serialize();
        // A backslash or slash in the text must be escaped, because a raw backslash would end the
        // value.
        assertFalse("backslash inside a value would split the packet", wire.contains("a/b\\c"));

        // Reading the tokens back has to undo that escaping and restore the original text.
        ServerResponse received = new ServerResponse(tokens(wire));
        assertEquals("bm", received.getCommandName());
        assertEquals("77", received.getValue("sesskey"));
        assertEquals("a/b\\c", received.getValue("msg"));
    }

    @Test
    public void commandRequestsTakeIncreasingRequestIds() {
        factory.setSession(5);
        CommandPacket first = (CommandPacket) factory.requestContactList();
        CommandPacket second = (CommandPacket) factory.requestBlockList();
        // Each request taken from the same factory gets the previous rid plus one, whatever kind
        // of request it is.
        assertEquals(first.getRid() + 1, second.getRid());
        // An empty body still writes its key, so the packet ends in \body\\final\.
        assertEquals("\\persist\\1\\sesskey\\5\\cmd\\1\\dsn\\0\\lid\\1\\rid\\" + first.getRid() + "\\body\\\\final\\",
                first.serialize());
    }

    @Test
    public void persistReplyBodyIsSplitIntoRecords() throws MySpaceProtocolException {
        String body = "GroupID=1\u001cGroupName=Friends\u001cGroupID=2\u001cGroupName=Work";
        BodyResponse reply = new BodyResponse(new ServerResponse(Arrays.asList(
                "persistr", "", "cmd", "257", "dsn", "2", "lid", "6", "rid", "9", "body", body)));
        assertEquals(9, reply.getRequestId());
        List<Map<String, String>> records = reply.getRecords();
        assertEquals(2, records.size());
        assertEquals("Friends", records.get(0).get("GroupName"));
        assertEquals("2", records.get(1).get("GroupID"));
    }

    @Test
    public void partsOfAReplyJoinAsReceived() throws MySpaceProtocolException {
        BodyResponse first = new BodyResponse(new ServerResponse(Arrays.asList(
                "persistr", "", "rid", "9", "body", "ContactID=1\u001cImageURL=http:/1/1x/1a.png")));
        BodyResponse last = new BodyResponse(new ServerResponse(Arrays.asList(
                "persistr", "", "rid", "9", "body", "ContactID=2\u001cImageURL=http:/1/1x/1b.png")));
        // After this call the records of the body passed in come before those of the reply it was
        // called on, as the assertions below check.
        last.appendBody(first.getBody());
        List<Map<String, String>> records = last.getRecords();
        assertEquals("http://x/a.png", records.get(0).get("ImageURL"));
        assertEquals("http://x/b.png", records.get(1).get("ImageURL"));
    }

    @Test
    public void loginChallengeStepAndBuddyMessageAreRead() {
        ParsedMessage challenge = new ParsedMessage(new ServerResponse(Arrays.asList("lc", "2", "sesskey", "44", "userid", "9")));
        // The value given after the lc command is the challenge step, read as the number 2.
        assertEquals(2, challenge.getChallengeNumber());
        assertEquals(44, challenge.getInt("sesskey"));

        BuddyPacket message = new BuddyPacket(new ServerResponse(Arrays.asList("bm", "121", "sesskey", "44", "f", "321", "msg", "%typing%")));
        // The type value given with bm, 121 here, yields ACTION_MESSAGE; the text %typing% passes
        // through unchanged.
        assertEquals(MessageType.ACTION_MESSAGE, message.getType());
        assertEquals("321", message.getFrom());
        assertEquals("%typing%", message.getText());
    }
}
