/*
 * Serializable result of one operation on a path, holding an integer status and reason. Status 1
 * is SUCCESS. The constructor that takes a reason and setError both set status 3. isSucceed
 * accepts 1 or 2, and isFinished treats every status except 2 and 4 as final.
 */
package qnext.external.services.file.wserver;

import java.io.Serializable;

public class MessageStatus implements Serializable {
	// Status
	public static final int SUCCESS = 1;
	// State
	private int status;
	private int reason;

	private final int operation;
	// Information
	private String path;

	public MessageStatus(int operation, String path) {
		this(operation, path, SUCCESS, 0);
	}

	public MessageStatus(int operation, String path, int reason) {
		this(operation, path, 3, reason);
	}

	private MessageStatus(int operation, String path, int status, int reason) {
		this.path = path;
		this.status = status;
		this.reason = reason;
		this.operation = operation;
	}


	public boolean isSucceed() {
		if (status == SUCCESS || status == 2) return true;
		else return false;
	}

	public int getStatus() {return status;}

	public int getReason() {return reason;}

	public int getOperation() {return operation;}

	public void setStatus(int status) {this.status = status;}

	public void setError(int reason) {
		this.status = 3;
		this.reason = reason;
	}

	public String getPath() {return path;}

	public void setPath(String path) {this.path = path;}

	public boolean isFinished() {
		// So status 2 counts as both succeeded and unfinished, and an unknown status such as 0
		// counts as finished.
		if (status != 4 && status != 2) return true;
		else return false;
	}

	@Override
	public final String toString() {return "o= " + operation + "; s=" + status + "; r= " + reason + "; path: " + path;}
}
