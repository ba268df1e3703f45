/*
 * Routes log records to one of two print streams by level. Records at or above levelErr go to the
 * error stream and all others to the normal stream, after the configured formatter has turned them
 * into text. The normal stream is registered as the StreamHandler output, so the inherited flush
 * and close cover it, while the error stream is only ever flushed here.
 */
package com.zalrelix.commonutil.dev;

import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class LevelSplitHandler extends StreamHandler {

    // ============================ Instance fields ============================
    // -------------------- Protected finals --------------------
    /**
     * Records at or above this level go to the error stream.
     */
    protected final Level levelErr;
    protected final PrintStream out;
    protected final PrintStream err;

    // ============================ Constructors ============================
    public LevelSplitHandler(Level levelErrStream, PrintStream streamOut, PrintStream streamErr) throws NullPointerException {
        // Each null argument is rejected before any field is set, with the parameter name as the
        // message.
        if (null == levelErrStream)
            throw new NullPointerException("levelErrStream");
        if (null == streamOut)
            throw new NullPointerException("streamOut");
        if (null == streamErr)
            throw new NullPointerException("streamErr");

        levelErr = levelErrStream;
        out = streamOut;
        err = streamErr;
        // Makes StreamHandler own the normal stream, which is why flush and close below only add
        // the error stream.
        setOutputStream(streamOut);
    }

    // -------------------- Public/protected Instance methods --------------------
    @Override
    public synchronized void publish(LogRecord record) {
        // Applies the inherited level and filter checks before any formatting is done.
        if (true != isLoggable(record))
            return;

        try {
            final String msg = getFormatter().format(record);
            // With levelErr at WARNING (900), a SEVERE record (1000) goes to err, and an INFO
            // record (800) goes to out.
            final PrintStream stream = (record.getLevel().intValue() >= levelErr.intValue()? err: out);
            stream.print(msg);
        } catch (Exception e) {
            // A failure while formatting or printing is reported through LoggerEx rather than
            // thrown to the logging caller.
            LoggerEx.traceErrInter(e);
        }
    }

    @Override
    public synchronized void flush() {
        super.flush();
        err.flush();
    }

    @Override
    public synchronized void close() throws SecurityException {
        // The error stream is flushed but left open; super.close flushes and closes only the
        // normal stream.
        err.flush();
        super.close();
    }
}
