package com.zalrelix.eim.service.session;

import com.zalrelix.commonutil.dev.DbgEx;

/**
 * Defines YIM message types.
 */
public enum MessageType {
    /**
     * fromCode returns the first constant with a matching code in declaration order, so a
     * duplicate code would make every later constant with that code unreachable by lookup.
     */
    LOGON(0x01), // Client when logging into server for the first time [Y6: subcommand 0x5A, Y7:0x57]
    LOGOFF(0x02), //  Client logging out
    ISAWAY(0x03), // An away response sent to client if client has sent an away message (Y6,Y7)
    ISBACK(0x04), //  A back response sent to client if client has sent an away message
    IDLE(0x05), // send for every period of time user was idle (Y7)
    MESSAGE(0x06), // a message packet
    IDACT(0x07), // ID has been activated
    IDDEACT(0x08), // ID has been deactivated
    MAILSTAT(0x09), // New mail was placed in inbox
    USERSTAT(0x0A), // User Status (Y6,Y7)
    NEWMAIL(0x0B), // This event is generated when a mail is received
    CHATINVITE(0x0C), // Class room invitation
    CALENDAR(0x0D), // A user calendar reminder
    NEWPERSONALMAIL(0x0E), // A message indicating someone has sent an email to a group alias and alias is in your addressbook
    NEWCONTACT(0x0F), // A request to add yourself to someones list was sent
    ADDIDENT(0x10), // add identity
    ADDIGNORE(0x11), // Add to the ignore list
    PING(0x12), // ping
    GOTGROUPRENAME(0x13), // A group was renamed on server
    SYSMESSAGE(0x14), // System Message to display in alert panel
    SKINNAME(0x15), // Multi-skin
    PASSTHROUGH2(0x16), // Pass Through Chat Packet
    CONFERENCE_INVITE(0x18), // invite to a conference
    CONFERENCE_LOGIN(0x19), // someone has logged into conference service
    CONFERENCE_DECLINE(0x1A), // someone has declined an invitation
    CONFERENCE_LOGOUT(0x1B), // someone has logged out of conference service
    CONFERENCE_ADD_INVITE(0x1C), // add someone to the invitation list
    CONFERENCE_MESSAGE(0x1D), // message to a conference room
    CHATLOGON(0x1E), // initial chat login to server
    CHATLOGOFF(0x1F),
    CHATMSG(0x20), // send / recieve a chat message
    GAMELOGON(0x28), // launch a game from within messenger
    GAMELOGOFF(0x29),
    GAMEMSG(0x2A), // send a game message
    FILETRANSFER(0x46), // a file transfer
    ERRORSERVER(0x47), // sent by server in error conditions
    VOICECHAT(0x4A), // a voice chat message
    NOTIFY(0x4B), // notification channel
    VERIFY(0x4C), // Who I should see when creating Identity
    P2PFILEXFER(0x4D),
    PEERTOPEER(0x4F), // used for p2p packets
    WEBCAM(0x50), // packet for client to client webcam
    AUTH_LOGIN(0x54),
    INIT_SESSION(0x55),
    AUTH_GETKEY(0x57),
    AUTHBUDDY(0x6D), // Authorize buddy
    ADDBUDDY(0x83), // AD - add to buddy list
    REMBUDDY(0x84), // RB - Remove from buddy list
    IGNORECONTACT(0x85), // Add to ignore list (Y6/Y7)
    REJECTCONTACT(0x86),
    GROUPRENAME(0x89),
    KEEP_ALIVE(0x8A), // Not sure about this code
    CHATONLINE(0x96),
    CHATGOTO(0x97),
    CHATJOIN(0x98),
    CHATLEAVE(0x99),
    CHATEXIT(0x9B),
    CHATADDINVITE(0x9D),
    CHATLOGOUT(0xA0),
    CHATPING(0xA1),
    COMMENT(0xA8),
    GAME_NEGOTIATE(0xB7),
    STEALTH_PERM(0xB9),
    STEALTH_SESSION(0xBA),
    AVATAR(0xBC), // Buddy Avatar
    PICTURE_CHECKSUM(0xBD),
    PICTURE(0xBE),
    PICTURE_UPDATE(0xC1),
    PICTURE_UPLOAD(0xC2), // upload a picture to server
    YAB_UPDATE(0xC4), // Yahoo Account Information Update
    Y6_VISIBLE_TOGGLE(0xC5), // Yahoo Online Visisability Toggle
    Y6_STATUS_UPDATE(0xC6), // Yahoo Custom Status
    PICTURE_STATUS(0xC7),
    VERIFY_ID_EXISTS(0xC8), // Verify a Yahoo ID
    AUDIBLE(0xD0),
    SHARE_PHOTO(0xD2),
    Y7_CONTACT_DETAILS(0xD3),
    Y7_CHAT_SESSION(0xD4),
    Y7_AUTHORIZATION(0xD6),
    Y7_FILETRANSFER(0xDC),
    Y7_FILETRANSFERINFO(0xDD),
    Y7_FILETRANSFERACCEPT(0xDE),
    SCRIBBLER_NEGOTIATE(0xDF),
    Y7_360_MINGLE(0xE1),
    ALERT(0xE2),
    Y7_CHANGE_GROUP(0xE7),
    VIDEO_SHARING(0xE9),
    
    A_00EB(0x00EB), // ? In YIM subtype, set after "ME"
    
    A_00EF(0x00EF), // ? In YIM subtype, sent immediately after "ping keep alive"
    Y8_STATUS(0xF0), // shows up when a custom yahoo status is set
    Y8_LIST(0xF1), // list of yahoo emoticons - not used by this client
    CONFIRMATION(0xFB),
    PINGBOX_LIST(0xFC),
    PINGBOX_STATUS(0xFD),
    PINGBOX_ENABLE(0xFE),
    
    A_010F(0x010F), // ? In YIM subtype, set after "F"
    
    A_011C(0x011C), // ? Happens when a file transfer is requested? Source and Target?
    /**
     * Codes are ints and not bytes. 0x226 is 550, above the single-byte range the earlier entries
     * use.
     */
    WEBLOGIN(0x226), // Sent by Y6
    SMS_MSG(0x02EA), // Arrived as YIM type, subtype "FE"
    
    /**
     * 0x7d1 is 2001.
     */
    LOGIN_FAILED(0x7d1), // Login has failed
    /**
     * 0xFFFF is also fromCode's fallback, so a received 0xFFFF looks the same as an unmatched
     * code. No other constant may use it.
     */
    UNKNOWN(0xFFFF)
    ;

    private final int code;

    private MessageType(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the same value as getCode.
     */
    public int getId() {
        return this.code;
    }

    @Override
    public String toString() {
        // Shows the name, the DbgEx hex form with argument 4, and the decimal code. PING ends in
        // "/18]".
        return name() + " [" + DbgEx.toStringHex(getCode(), 4) + '/' + getCode() + ']';
    }

    /**
     * Return the type from the selected type code. Return UNKNOWN(0xFFFF) if no type was found.
     * @param code - type code
     * @return the message type
     */
    public static final MessageType fromCode(final int code) {
        // values() returns a fresh array copy on every call, and the scan is linear over all
        // constants.
        final MessageType[] types = MessageType.values();
        for (int i = 0; i < types.length; i++) {
            final MessageType mt = types[i];
            if (mt.getCode() == code) {
                return mt;
            }
        }

        return UNKNOWN;
    }
}
