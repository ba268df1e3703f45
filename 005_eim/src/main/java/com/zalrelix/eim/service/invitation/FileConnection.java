package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.model.transfer.ProgressEvent;
import com.zalrelix.eim.model.transfer.SharedFile;
import com.zalrelix.eim.model.transfer.TransferStatus;
import com.zalrelix.eim.model.transfer.TransferStatusEvent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The file of an accepted file transfer invitation, over a direct connection in the MSNFTP
 * exchange: the receiving side connects and says VER MSNFTP, then USR with its login and the
 * AuthCookie; the sending side answers VER MSNFTP and FIL with the size; TFR asks for the data,
 * which comes in blocks of a zero byte, the length (low byte first, at most 2045) and the bytes;
 * BYE ends it. Each side runs in a thread of its own and tells the invitation's listener.
 */
final class FileConnection implements Runnable {

	private static final int BLOCK = 2045;

	private final Closeable server;
	private final Socket socket;
	private final String login;
	private final String cookie;
	private final FileTransferInvitation invitation;

	private FileConnection(Closeable server, Socket socket, String login, String cookie, FileTransferInvitation invitation) {
		this.server = server;
		this.socket = socket;
		this.login = login;
		this.cookie = cookie;
		this.invitation = invitation;
	}

	/** Waits on server for the receiving side, which must give the cookie, and sends the file. */
	static void send(ServerSocket server, String cookie, FileTransferInvitation invitation) {
		start(new FileConnection(server, null, null, cookie, invitation));
	}

	/** Fetches the file over the connected socket into the invitation's file. */
	static void receive(Socket socket, String login, String cookie, FileTransferInvitation invitation) {
		start(new FileConnection(null, socket, login, cookie, invitation));
	}

	private static void start(FileConnection connection) {
		Thread thread = new Thread(connection, "MSN file " + connection.invitation.getFile());
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		Socket s = socket;
		try {
			if (s == null) {
				try {
					s = ((ServerSocket) server).accept();
				} finally {
					server.close();
				}
			}
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			invitation.fireEvent(new TransferStatusEvent(TransferStatus.Started));
			if (socket == null) {
				sendFile(in, out);
			} else {
				receiveFile(in, out);
			}
			invitation.fireEvent(new TransferStatusEvent(TransferStatus.Finished));
		} catch (IOException e) {
			invitation.fireEvent(new TransferStatusEvent("File transfer failed: " + e.getMessage(), e));
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
					// closed already
				}
			}
		}
	}

	private void sendFile(DataInputStream in, OutputStream out) throws IOException {
		expect(in, "VER");
		write(out, "VER MSNFTP");
		String[] usr = expect(in, "USR");
		if (usr.length < 3 || !cookie.equals(usr[2])) {
			throw new IOException("Wrong cookie: " + String.join(" ", usr));
		}
		File file = invitation.getLocalFile();
		write(out, "FIL " + file.length());
		expect(in, "TFR");
		SharedFile shared = new SharedFile(file.getName(), file.length());
		byte[] block = new byte[BLOCK];
		long sent = 0;
		try (InputStream data = new FileInputStream(file)) {
			int length;
			while ((length = data.read(block)) > 0) {
				out.write(new byte[] {0, (byte) length, (byte) (length >> 8)});
				out.write(block, 0, length);
				sent += length;
				invitation.fireEvent(new ProgressEvent(shared, sent));
			}
		}
		out.flush();
		expect(in, "BYE");
	}

	private void receiveFile(DataInputStream in, OutputStream out) throws IOException {
		write(out, "VER MSNFTP");
		expect(in, "VER");
		write(out, "USR " + login + " " + cookie);
		long size = Long.parseLong(expect(in, "FIL")[1]);
		write(out, "TFR");
		File file = invitation.getLocalFile();
		SharedFile shared = new SharedFile(file.getName(), size);
		byte[] block = new byte[BLOCK];
		long received = 0;
		try (OutputStream data = new FileOutputStream(file)) {
			while (received < size) {
				if (in.readUnsignedByte() != 0) {
					throw new IOException("Cancelled by the sender");
				}
				int length = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
				in.readFully(block, 0, length);
				data.write(block, 0, length);
				received += length;
				invitation.fireEvent(new ProgressEvent(shared, received));
			}
		}
		write(out, "BYE 16777989");
	}

	private static void write(OutputStream out, String line) throws IOException {
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** The next line, split at spaces; it must start with the command. */
	private static String[] expect(DataInputStream in, String command) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		String[] words = new String(line.toByteArray(), StandardCharsets.UTF_8).split(" ");
		if (!command.equals(words[0])) {
			throw new IOException("Expected " + command + ", got " + String.join(" ", words));
		}
		return words;
	}
}
