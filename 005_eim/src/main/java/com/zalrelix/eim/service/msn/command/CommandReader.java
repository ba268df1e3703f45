package com.zalrelix.eim.service.msn.command;

import com.zalrelix.eim.service.command.PassthroughCommand;
import com.zalrelix.eim.service.command.UserDetailsHandler;
import com.zalrelix.eim.service.msn.RequestQueue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the server's commands off a connection's bytes, picking the reply class by the command
 * name, and runs the package-level steps of a command for the connections of msn.impl.
 */
public final class CommandReader {

    private CommandReader() {
    }

    /**
     * Reads one command at the buffer's position.
     *
     * @return the command, or null when its line or payload is not complete yet (the position is
     *         then left where it was)
     */
    public static BaseCommand read(RequestQueue queue, ByteBuffer buffer) {
        int start = buffer.position();
        StringBuilder name = new StringBuilder(3);
        for (int i = start; i < buffer.limit() && name.length() < 4; i++) {
            char c = (char) buffer.get(i);
            if (c == ' ' || c == '\r') {
                break;
            }
            name.append(c);
        }
        if (start + name.length() >= buffer.limit()) {
            return null;
        }
        BaseCommand command = create(queue, name.toString());
        return command.parse(buffer) ? command : null;
    }

    /**
     * The reply classes by command name; names not listed are read as plain lines.
     */
    private static final Map<String, String> REPLIES = new HashMap<String, String>();

    static {
        String commands = "com.zalrelix.eim.service.command.";
        REPLIES.put("CVR", commands + "AuthInfoHandler");
        REPLIES.put("XFR", commands + "ChannelJoinCommand");
        REPLIES.put("RNG", commands + "ConnectHandler");
        REPLIES.put("CHG", commands + "PresenceUpdateCommand");
        REPLIES.put("NLN", commands + "UserDetailsHandler");
        REPLIES.put("FLN", commands + "OfflineStatusHandler");
        REPLIES.put("SYN", commands + "PresenceStatusHandler");
        REPLIES.put("LSG", commands + "GroupUpdateHandler");
        REPLIES.put("LST", commands + "UserAddCommand");
        REPLIES.put("ADG", commands + "GroupInfoHandler");
        REPLIES.put("REG", commands + "CreateUidGroupCommand");
        REPLIES.put("RMG", commands + "GroupRemoveHandler");
        REPLIES.put("ADD", commands + "AddContact");
        REPLIES.put("ADC", commands + "AddContact");
        REPLIES.put("REM", commands + "ContactLookupCommand");
        REPLIES.put("ADL", commands + "ContactImportHandler");
        REPLIES.put("BPR", commands + "SingleUserAddCommand");
        REPLIES.put("PRP", commands + "StatusSetCommand");
        REPLIES.put("REA", commands + "AliasUpdateHandler");
        REPLIES.put("QNG", commands + "IntervalHandler");
        REPLIES.put("UUX", commands + "MessageStatusHandler");
        REPLIES.put("OUT", commands + "StatusFlagCheckCommand");
        REPLIES.put("CAL", commands + "SetCountCommand");
        REPLIES.put("UBX", commands + "NoOpHandler");
        REPLIES.put("GCF", commands + "NoOpHandler");
        REPLIES.put("FQY", commands + "XmlCheckHandler");
        REPLIES.put("MSG", "com.zalrelix.eim.service.msn.notification.MimeMessageHandler");
        REPLIES.put("UBM", "com.zalrelix.eim.service.msn.notification.SwitchboardMimeMessageHandler");
    }

    /**
     * The class that handles a command of this name. Numeric names are errors; they and every
     * other unknown name are read as a plain line.
     */
    static BaseCommand create(RequestQueue queue, String name) {
        if ("ILN".equals(name)) {
            // the initial state of a contact answers CHG, so it carries the transaction id
            return new UserDetailsHandler(queue) {
                @Override
                protected boolean hasReply() {
                    return true;
                }

                @Override
                protected boolean requiresReply() {
                    return true;
                }
            };
        }
        String type = REPLIES.get(name);
        if (type != null) {
            try {
                return (BaseCommand) Class.forName(type).getConstructor(RequestQueue.class).newInstance(queue);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No reply class for " + name, e);
            } catch (LinkageError e) {
                throw new IllegalStateException("No reply class for " + name, e);
            }
        }
        return new PassthroughCommand(queue);
    }

    /**
     * Completes the command a reply answers and runs the reply's own handling.
     */
    public static void execute(BaseCommand reply, MsnCommand answered, MsnSession session) throws IOException {
        reply.setCommand(answered);
        reply.execute(session);
    }

    /**
     * Tells a command that it has been written to the connection.
     */
    public static void written(ParamCommand command, com.zalrelix.eim.service.messenger.protocol.MsnSession session) {
        command.onClosed(session);
    }

    /**
     * The payload of a command as text, or null when it has none.
     */
    public static String payloadText(MsnCommand command) {
        byte[] data = command.getData();
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }
}
