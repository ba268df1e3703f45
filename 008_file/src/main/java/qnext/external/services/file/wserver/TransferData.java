package qnext.external.services.file.wserver;

import java.io.Serializable;

public class TransferData implements Serializable {
	// Command - determine command to data in transfer.
	private final int command;
	// Packet unique identifier
	private final Long packetUID;

	public TransferData(int command, Long packetUID) {
		this.command = command;
		// A null packetUID is replaced by IdGenerator.nextId(), so callers pass null to get a new
		// id.
		this.packetUID = packetUID != null ? packetUID : IdGenerator.nextId();
	}

	public int getCommand() {
		return command;
	}

	public Long getPacketUID() {
		return packetUID;
	}
}
