/*
 * Logs selected session events at info level and, when a dump directory and mode are configured,
 * writes every received and sent ByteBuffer to per-session files. The static initializer resolves
 * the dump directory once. sessionOpened then creates an In file and an Out file and stores their
 * streams as session attributes. messageReceived and messageSent append to those streams, and
 * sessionClosed closes both. Each handler passes its event on to the next filter after doing its
 * own logging or dumping.
 */
package com.zalrelix.comm.filter;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.FilterAdapter;
import com.zalrelix.comm.common.IFilter;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.IdleStatus;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.comm.util.SessionInfo;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Allows collection of diagnostic information at the session level.
 */
public class SessionDumpFilter extends FilterAdapter
{
    /**
     * MODE_NONE disables file dumping completely, so no files are created when a session opens.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_BINARY = 1;
    private static final int MODE_TEXT = 2;
    
    private static final boolean ENABLED = true;
    /**
     * Shared by all threads, so createDumpFile locks on it around each format call, because
     * SimpleDateFormat is not thread-safe.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss_S");
    /**
     * Read once at class load, so a later change to the Session info level does not affect
     * shouldLog.
     */
    public static final boolean infoLogEnabled = CommLogger.getLogger().canLogInfo("Session");

    /**
     * Null when no path is configured; a null directory forces MODE_NONE in every instance.
     */
    private static File dumpDir;
    /**
     * Session attribute keys built from the class name, e.g.
     * com.zalrelix.comm.filter.SessionDumpFilter.InDump, so they do not clash with other filters'
     * attributes.
     */
    private static final String OUT_DUMP_KEY;
    private static final String IN_DUMP_KEY;
    
    private final String eventFilter;
    private final int dumpMode;
    private static final String XML_SUFFIX = ".xml";

    static
    {
        String logFilePath = CommLogger.getLogger().getTag("LogDataFilePath", "dev/log/comm");
        
        // We only write dumps if a folder is specified
        if (null != logFilePath)
        {
            // create the directory
            dumpDir = new File(logFilePath);
            if (!dumpDir.exists())
            {
                // If the directory cannot be created, opening dump files later fails, and
                // openDumpStream logs a warning and returns null.
                dumpDir.mkdirs();
            }
        }
        else
        {
            dumpDir = null;
        }
        
        // keys we use to store our streams in session
        OUT_DUMP_KEY = SessionDumpFilter.class.getName() + ".OutDump";
        IN_DUMP_KEY = SessionDumpFilter.class.getName() + ".InDump";
    }
            
    
    private static void logEvent(ISession session, String event)
    {
        CommLogger.getLogger().traceInfo("Session", SessionInfo.describe(session) + event);
    }
    
    /**
     * Builds a name from the remote host, port, timestamp and direction, then probes for a name
     * that does not exist yet. For host a.b.c and port 9000 the first candidate is
     * a_b_c_9000_<timestamp>_In.xml, followed by _In_1.xml, _In_2.xml and so on. Returns null if
     * every candidate is taken.
     */
    private static File createDumpFile(ISession session, boolean inMode)
    {
        int i;
        String prefix = "";
        int port = 0;
        File f = null;
        
        // For a non-inet address the prefix stays empty and the port stays 0, giving names such as
        // _0_<timestamp>_Out.xml.
        if (session.getRemoteAddress() instanceof InetSocketAddress)
        {
            // getHostName may perform a reverse lookup. Dots become underscores so the host adds
            // no extra dots to the file name.
            prefix = ((InetSocketAddress)session.getRemoteAddress()).getHostName().replace('.', '_');
            port = ((InetSocketAddress)session.getRemoteAddress()).getPort();
        }
        
        String timestamp;
        synchronized (TIMESTAMP_FORMAT) { timestamp = TIMESTAMP_FORMAT.format(new Date()); }
        String baseName = prefix + '_' + port + '_' + timestamp + '_' + (inMode ? "In" : "Out");
        String name = baseName + XML_SUFFIX;
        
        // create log file if we can 
        for (i = 0; i < 100; ++i)
        {
            f = new File(dumpDir, name);
            // exit if file doesnt exist
            if (false == f.exists()) { break; }
            
            // file already exists, try next name
            name = baseName + "_" + (i + 1) + XML_SUFFIX;
        }
        
        // check we didnt run out of tries
        if (null == f || true == f.exists())
        {
            // this is probably an error
            CommLogger.getLogger().traceErr("LogFilter", "Cannot create log file: " + f);
            return null;
        }
        else
        {
            return f;
        }
    }
    
    private static DumpFileOutputStream openDumpStream(File f)
    {
        try
        {
            // Any failure is logged and yields null. This covers a FileNotFoundException and the
            // NullPointerException raised for a null file from createDumpFile. A null result is
            // stored as the session attribute, and dumping in that direction is then skipped.
            return new DumpFileOutputStream(f);
        }
        catch (Throwable e)
        {
            CommLogger.getLogger().traceWarn("LogFilter", e.toString());
            return null;
        }
    }
    
    
    /**
     * A null or blank eventFilter disables event logging. dumpMode is matched by substring with
     * "bin" checked first, so "binary" and "text+bin" both select MODE_BINARY. Without a dump
     * directory every mode becomes MODE_NONE.
     */
    public SessionDumpFilter(String eventFilter, String dumpMode)
    {
        this.eventFilter = (null != eventFilter && eventFilter.trim().length() > 0 ? eventFilter : null);
        
        if (ENABLED && null != dumpDir && null != dumpMode)
        {
            if (dumpMode.contains("bin"))
            {
                this.dumpMode = MODE_BINARY;
            }
            else if (dumpMode.contains("text"))
            {
                this.dumpMode = MODE_TEXT;
            }
            else
            {
                this.dumpMode = MODE_NONE;
            }
        }
        else
        {
            this.dumpMode = MODE_NONE;
        }
    }


    /**
     * A substring match, so an eventFilter containing "closed" also matches "close" and turns on
     * filterClose logging as well.
     */
    private boolean shouldLog(String eventName)
    {
        return infoLogEnabled && null != eventFilter && eventFilter.contains(eventName);
    }


    @Override
    public void sessionCreated(IFilter.MessageSink nextFilter, ISession session)
    {
        if (shouldLog("created")) logEvent(session, "CREATED");
        nextFilter.sessionCreated(session);
    }


    @Override
    public void sessionOpened(IFilter.MessageSink nextFilter, ISession session)
    {
        if (shouldLog("opened")) logEvent(session, "OPENED");

        if (dumpMode != MODE_NONE)
        {
            // Each attribute holds an open stream or null. The In file is created before the Out
            // file, and both use the same timestamp format.
            session.setAttribute(IN_DUMP_KEY, openDumpStream(createDumpFile(session, true)));
            session.setAttribute(OUT_DUMP_KEY, openDumpStream(createDumpFile(session, false)));
        }
        nextFilter.sessionOpened(session);
    }


    @Override
    public void sessionClosed(IFilter.MessageSink nextFilter, ISession session)
    {
        if (shouldLog("closed")) logEvent(session, "CLOSED");
        
        // Streams are closed before the next filter sees the event. The attributes are not removed
        // and go on referring to the closed streams.
        closeDumpStreams(session);
        nextFilter.sessionClosed(session);
    }


    @Override
    public void sessionIdle(IFilter.MessageSink nextFilter, ISession session, IdleStatus status)
    {
        if (shouldLog("idle")) logEvent(session, "IDLE");
        nextFilter.sessionIdle(session, status);
    }


    @Override
    public void exceptionCaught(IFilter.MessageSink nextFilter, ISession session, Throwable cause)
    {
        if (shouldLog("exception")) CommLogger.getLogger().traceWarn("Session", SessionInfo.describe(session) + "EXCEPTION", cause);
        nextFilter.exceptionCaught(session, cause);
    }


    @Override
    public void messageReceived(IFilter.MessageSink nextFilter, ISession session, Object message)
    {
        if (shouldLog("received")) logEvent(session, "RECEIVED: " + message);
        // Dumped before forwarding, so the file records the message as it reached this filter.
        if (dumpMode != MODE_NONE) dumpMessage(true, session, message);
        nextFilter.messageReceived(session, message);
    }


    /**
     * Closes the logging streams to flush whatever is pending
     */
    private void closeDumpStreams(ISession session)
    {
        Object os;
        os = session.getAttribute(IN_DUMP_KEY);
        // Only streams created by this filter are closed; other attribute values are ignored.
        if (null != os && os instanceof DumpFileOutputStream) ((DumpFileOutputStream) os).close();
        os = session.getAttribute(OUT_DUMP_KEY);
        if (null != os && os instanceof DumpFileOutputStream) ((DumpFileOutputStream) os).close();
    }

    @Override
    public void messageSent(IFilter.MessageSink nextFilter, ISession session, Object message)
    {
        if (shouldLog("sent")) logEvent(session, "SENT: " + message);
        if (dumpMode != MODE_NONE) dumpMessage(false, session, message);
        nextFilter.messageSent(session, message);
    }


    @Override
    public void filterWrite(IFilter.MessageSink nextFilter, ISession session, IFilter.WriteRequest writeRequest)
    {
        if (shouldLog("write")) logEvent(session, "WRITE: " + writeRequest);
        nextFilter.filterWrite(session, writeRequest);
    }


    @Override
    public void filterClose(IFilter.MessageSink nextFilter, ISession session) throws Exception
    {
        if (shouldLog("close")) logEvent(session, "CLOSE: ");
        nextFilter.filterClose(session);
    }

    
    /**
     * Dump binary messages in session
     * @param inMode True to dump in stream, false to dump out stream
     * @param session The session
     * @param fromMsg The message to dump (should be a ByteBuffer)
     */
    private void dumpMessage(boolean inMode, ISession session, Object fromMsg)
    {
        Object os;
        
        if (inMode) { os = session.getAttribute(IN_DUMP_KEY); }
        else { os = session.getAttribute(OUT_DUMP_KEY); }

        // Messages that are not ByteBuffers, and directions whose stream failed to open, are
        // skipped without logging.
        if (null != os && os instanceof OutputStream && fromMsg instanceof ByteBuffer)
        {
            // make the buffer duplicate so we dont mess up position
            ByteBuffer msg = ((ByteBuffer)fromMsg).duplicate();
            try
            {
                byte[] data = new byte[msg.remaining()];
                msg.get(data);
                
                // Raw bytes are written unchanged only in MODE_TEXT. MODE_BINARY writes the
                // DbgEx.toString rendering of the bytes, encoded as UTF-8.
                if (dumpMode == MODE_TEXT)
                {
                    ((OutputStream)os).write(data);
                }
                else
                {
                    ((OutputStream)os).write(DbgEx.toString(null, data, true).getBytes("UTF-8"));
                }
            }
            catch (IOException e)
            {
                // A failure is only logged; the caller still forwards the message to the next
                // filter.
                CommLogger.getLogger().traceWarn("LogFilter", e);
            }
        }
    }
    
    
    /**
     * A FileOutputStream whose write(int), write(byte[], int, int) and close log IOExceptions as
     * warnings instead of throwing them, so closeDumpStreams needs no try block.
     */
    private static final class DumpFileOutputStream extends FileOutputStream
    {
        public DumpFileOutputStream(File f) throws FileNotFoundException
        {
            super(f);
        }


        @Override
        public void write(int byteValue)
        {
            try
            {
                super.write(byteValue);
            }
            catch (IOException e)
            {
                logError(e);
            }
        }


        @Override
        public void write(byte[] buffer, int offset, int length)
        {
            try
            {
                super.write(buffer, offset, length);
            }
            catch (IOException e)
            {
                logError(e);
            }
        }


        @Override
        public void close()
        {
            try
            {
                super.close();
            }
            catch (IOException e)
            {
                logError(e);
            }
        }
        
        /**
         * Logs only the exception's text, without a stack trace.
         */
        private void logError(Exception e)
        {
            CommLogger.getLogger().traceWarn("LogFilter", e.toString());
        }
        
    }  // SessionDumpFilter.DumpFileOutputStream

}  // SessionDumpFilter
