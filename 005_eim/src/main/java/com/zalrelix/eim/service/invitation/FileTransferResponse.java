package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.transfer.TransferStatusEvent;
import com.zalrelix.eim.service.messenger.protocol.MsnSession;
import com.zalrelix.eim.service.msn.client.ClientInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

/**
 * Acceptance of a file offer. When the contact accepts the user's offer, the user's side listens
 * for it and answers with its IP-Address, Port and AuthCookie; when that answer comes to the side
 * that accepted, it connects there and fetches the file (FileConnection).
 */
public final class FileTransferResponse extends InvitationResponse {

	private static final Random cookies = new Random();

	public FileTransferResponse(FileTransferInvitation invitation) {
		super(invitation);
		this.headers.setHeader("Request-Data", "IP-Address:");
	}

	@Override
	protected void handleRequest(MsnSession session, UidUser invitee) {
		super.handleRequest(session, invitee);
		FileTransferInvitation invitation = (FileTransferInvitation) getInvitation();
		InvitationRegistry.unregister(invitation);
		try {
			if (invitation.getSender() != null) {
				// the offer was the contact's: its answer says where the file waits
				Socket socket = new Socket(this.headers.getHeader("IP-Address"), this.headers.getIntHeader("Port"));
				FileConnection.receive(socket, session.getHandler().getProfile().getLoginName(),
						this.headers.getHeader("AuthCookie"), invitation);
			} else {
				// the address the server sees the user at (its profile message), else its own
				ClientInfo self = (ClientInfo) session.getHandler().getPresence();
				String address = self.getRemoteIp() != null ? self.getRemoteIp() : self.getLocalIp();
				ServerSocket server = new ServerSocket(0, 1);
				String cookie = String.valueOf(cookies.nextInt(Integer.MAX_VALUE));
				FileTransferResponse answer = new FileTransferResponse(invitation);
				answer.headers.removeHeader("Request-Data");
				answer.headers.setHeader("IP-Address", address);
				answer.headers.setIntHeader("Port", server.getLocalPort());
				answer.headers.setHeader("AuthCookie", cookie);
				session.getQueue().add(answer);
				FileConnection.send(server, cookie, invitation);
			}
		} catch (IOException e) {
			invitation.fireEvent(new TransferStatusEvent("File transfer connection failed", e));
		}
	}
}
