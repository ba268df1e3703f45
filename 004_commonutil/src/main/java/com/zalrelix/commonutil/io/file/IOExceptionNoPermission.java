/*
 * Signals a permission failure on a file, carrying the file and a Reason. The other constructors
 * delegate to the four-argument one. Two of them build the message from the reason text and the
 * absolute path, so CANNOT_READ on /tmp/a gives "Cannot read from the file : /tmp/a".
 */
package com.zalrelix.commonutil.io.file;

import com.zalrelix.commonutil.io.base.IOExceptionEx;

import java.io.File;

public class IOExceptionNoPermission extends IOExceptionEx {
	public enum Reason {
		CANNOT_ACCESS_DIRECTORY("Cannot access the directory"),
		CANNOT_DELETE("Cannot delete the item"),
		CANNOT_CREATE("Cannot create the item"),
		CANNOT_READ("Cannot read from the file"),
		CANNOT_WRITE("Cannot write to the file");
		

		private String message;
		
		private Reason(String message) {
			this.message = message;
		}
		
	}
	
	private Reason reason;
	private File guiltyFilePath = null;
	

	public IOExceptionNoPermission(File guiltyFilePath, Reason reason) {
		// Both the file and the reason are dereferenced here, so a null for either throws
		// NullPointerException. The message-taking constructors accept null.
		this(reason.message + " : " + guiltyFilePath.getAbsolutePath(), null, guiltyFilePath, reason);
	}

	public IOExceptionNoPermission(String message, File guiltyFilePath, Reason reason) {
		this(message, null, guiltyFilePath, reason);
	}

	public IOExceptionNoPermission(Throwable cause, File guiltyFilePath, Reason reason) {
		this(reason.message + " : " + guiltyFilePath.getAbsolutePath(), cause, guiltyFilePath, reason);
	}

	/**
	 * No null checks are made here, so getReason and getGuiltyFilePath return whatever was passed,
	 * possibly null.
	 */
	public IOExceptionNoPermission(String message, Throwable cause, File guiltyFilePath, Reason reason) {
		super(message, cause);
		
		this.reason = reason;
		this.guiltyFilePath = guiltyFilePath;
	}
	
	public Reason getReason() {
		return reason;
	}
	
	public File getGuiltyFilePath() {
		return guiltyFilePath;
	}
}
