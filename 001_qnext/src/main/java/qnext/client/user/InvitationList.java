/*
 * Holds pending invitations, each an id string with a time in milliseconds, and writes them out as
 * nested XML-style lines through a ClientContext. The backing list is a synchronized list;
 * addOrRenewInvitation, findInvitation and writeInvitations also lock on it, so their lookups and
 * changes see a single state of the list.
 */
package qnext.client.user;

import com.zalrelix.sax.Utility;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.ClientContext;

public final class InvitationList {
    private final List invitations = Collections.synchronizedList(new ArrayList());

    public InvitationList() {
    }

    /**
     * Returns true only when a new invitation is appended. For a known id the time is updated and
     * false is returned, so calling twice with "a" gives true and then false.
     */
    public boolean addOrRenewInvitation(String id, long ms) {
        synchronized (this.invitations) {
            Invitation invite = findInvitation(id);
            if (invite != null)
                invite.setTime(ms);

            return invite == null && (invitations.add(new Invitation(id, ms)));
        }
    }

    public boolean removeInvitation(String id) {
        Invitation invite = findInvitation(id);
        return invite != null && invitations.remove(invite);
    }

    /**
     * Ids are compared with equals, so case matters; the first match wins and null means none.
     */
    public Invitation findInvitation(String id) {
        synchronized (this.invitations) {
            for (int i = 0; i < this.invitations.size(); i++) {
                Invitation invite = (Invitation) this.invitations.get(i);
                if (invite.getId().equals(id))
                    return invite;
            }
            return null;
        }
    }

    /**
     * Each tag level raises the indent by one. Starting at 2, "<invitations>" goes at 2, each
     * "<invite>" at 3, its id and time at 4 and "</invite>" back at 3, then "</invitations>" at 2.
     * The id passes through Utility.xmlEncode, while the time is written as its number.
     */
    public void writeInvitations(ClientContext context, OutputStreamWriter out, int indent) throws IOException {
        context.writeLine(out, indent++, "<invitations>");
        synchronized (this.invitations) {
            for (int i = 0; i < this.invitations.size(); i ++) {
                Invitation invite = (Invitation) this.invitations.get(i);
                context.writeLine(out, indent++, "<invite>");
                context.writeLine(out, indent, "<id>" + Utility.xmlEncode(invite.getId()) + "</id>");
                context.writeLine(out, indent, "<time>" + invite.getTime() + "</time>");
                context.writeLine(out, --indent, "</invite>");
            }
        }
        context.writeLine(out, --indent, "</invitations>");
        context.writeLine(out, 0, "");
    }
}
