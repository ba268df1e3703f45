/*
 * Signals a path that is the wrong kind of entry for an operation, such as a file where a folder
 * is needed, the same source and destination, or an existing target. The exception keeps the
 * offending File and a Reason, and its two shorter constructors build the message from the
 * reason's text and the absolute path.
 */
package com.zalrelix.commonutil.io.file;

import com.zalrelix.commonutil.io.base.IOExceptionEx;

import java.io.File;

public class IOExceptionIllegalPath extends IOExceptionEx {

    /**
     * Each constant carries the text used in built messages; the outer class reads the private
     * description directly.
     */
    public enum Reason {

        NOT_A_DIRECTORY("Not a directory"),
        NOT_A_FILE("Not a file(directory or something else)"),
        SOURCE_AND_DESTINATION_SAME("Source and destionation are the same"),
        ALREADY_EXISTS("The item already exists");


        Reason(String descr) {
            description = descr;
        }

        private final String description;
    }//enum Reason{


    public IOExceptionIllegalPath(File path, Reason reason) {
        // Builds the message as "<reason text> : <absolute path>", so path must not be null.
        this( reason.description + " : " + path.getAbsolutePath(), null, path, reason);
    }

    /**
     * Uses the caller's message as given; the reason text is not added.
     */
    public IOExceptionIllegalPath(String message, File path, Reason reason) {
        this(message, null, path, reason);
    }

    public IOExceptionIllegalPath(Throwable cause, File path, Reason reason) {
        this( reason.description + " : " + path.getAbsolutePath(), cause, path, reason);
    }

    public IOExceptionIllegalPath(String message, Throwable cause, File path, Reason reason) {
        // Through IOExceptionEx, a null message becomes the cause's text and the cause is attached
        // only when present.
        super(message, cause);
        guiltyFilePath = path;
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }

    public File getGuiltyFilePath() {
        return guiltyFilePath;
    }

    private File guiltyFilePath = null;
    private Reason reason;

}//IOExceptionIllegalPath
