/*
 * Signals that a file path does not exist and keeps the file for whoever handles the exception.
 * Every constructor delegates to the three-argument one, which logs a warning when the file is
 * null.
 */
package com.zalrelix.commonutil.io.file;

import com.zalrelix.commonutil.dev.CommonUtilLog;
import com.zalrelix.commonutil.io.base.IOExceptionEx;

import java.io.File;

public class IOExceptionPathNotFound extends IOExceptionEx {
	
	private static final String PATH_NOT_FOUND_PREFIX = "Path cannot be found:";
	
	private File guiltyFilePath = null;
	

	public IOExceptionPathNotFound(File guiltyFilePath) {
		// The prefix already ends in a colon, so /tmp/a yields "Path cannot be found: : /tmp/a". A
		// null file throws NullPointerException here, before the warning can run.
		this(PATH_NOT_FOUND_PREFIX + " : " + guiltyFilePath.getAbsolutePath(), null, guiltyFilePath);
	}

	public IOExceptionPathNotFound(String message, File guiltyFilePath) {
		this(message, null, guiltyFilePath);
	}

	public IOExceptionPathNotFound(Throwable cause, File guiltyFilePath) {
		this(PATH_NOT_FOUND_PREFIX + " : " + guiltyFilePath.getAbsolutePath(), cause, guiltyFilePath);
	}

	public IOExceptionPathNotFound(String message, Throwable cause, File guiltyFilePath) {
		super(message, cause);
		
		if (guiltyFilePath == null) {
			CommonUtilLog.getLogger().traceWarn("File", "IOExceptionPathNotFound: null argument for cause file");
		}
		
		this.guiltyFilePath = guiltyFilePath;
	}
	
	public File getGuiltyFilePath() {
		return guiltyFilePath;
	}
}
