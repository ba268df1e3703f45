/*
 * Builds outgoing plugin session packets for the Scribbler and VideoSharing plugins. The plugin
 * kind picks the action, and eight pairs are filled: owner, opposite user, cookie, session id,
 * version, the fixed texts "en-us" and "1", and a step count. Callers use createForThreeSteps or
 * createForFiveSteps, which differ only in the value under key 222. Any other plugin kind is
 * rejected with IllegalArgumentException.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

/**
    Some plugins: scribbler etc.
 */
public final class PluginPacket extends ActionPacket {

    /**
     * Private, so packets are made only through the two static factories below.
     */
    private PluginPacket(final long pktNumber, final MessageType action, final YimPacket.PacketPairs pairs) {

        super(pktNumber, action, PresenceState.AVAILABLE, pairs);
    }

    private static final ActionPacket create(final long pktNumber,
            final UserUid uidUserOwner, final PluginSessionInfo sessionPlugin, final int steps)
    {
        // Explicit checks make a missing owner or session fail with the argument's name, before
        // any pair is built.
        if (null == uidUserOwner) {
            throw new NullPointerException("uidUserOwner");
        }

        if (null == sessionPlugin) {
            throw new NullPointerException("sessionPlugin");
        }

        final MessageType action;
        String pluginVersion;

        // plugin
        switch(sessionPlugin.getPlugin()) {
            case Scribbler:
                action = MessageType.SCRIBBLER_NEGOTIATE;
                pluginVersion = "1.0.1";
                break;

            case VideoSharing:
                action = MessageType.VIDEO_SHARING;
                pluginVersion = "3.1.1.16";
                break;

            default:
                throw new IllegalArgumentException("Invalid plugin descriptor: " + sessionPlugin);
        }

        // The net effect is that the version sent is always sessionPlugin.getVersion(). For
        // example, a Scribbler session reporting 1.0.2 sends 1.0.2 rather than 1.0.1.
        if (false == pluginVersion.equals(sessionPlugin.getVersion())) {

            pluginVersion = sessionPlugin.getVersion();
        }

        final YimPacket.PacketPairs pairs = YimPacket.createPairList(8);

        pairs.addUidPair(1, uidUserOwner);
        pairs.addUidPair(5, sessionPlugin.getOpposite());
        pairs.addPair(59, sessionPlugin.getCookie());
        pairs.addPair(258, sessionPlugin.getUidSession());
        pairs.addPair(135, pluginVersion);
        pairs.addPair(310, "en-us");
        pairs.addPair(336, "1");
        // The step count is the only value that differs between the two factories: 3 or 5.
        pairs.addIntPair(222, steps);

        return new PluginPacket(pktNumber, action, pairs);
    }

    static final ActionPacket createForThreeSteps(final long pktNumber,
            final UserUid uidUserOwner, final PluginSessionInfo param) {

        return create(pktNumber, uidUserOwner, param, 3);
    }

    static final ActionPacket createForFiveSteps(final long pktNumber,
            final UserUid uidUserOwner, final PluginSessionInfo param) {

        return create(pktNumber, uidUserOwner, param, 5);
    }
}
