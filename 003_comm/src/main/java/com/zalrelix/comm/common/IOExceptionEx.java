package com.zalrelix.comm.common;

import com.zalrelix.comm.common.support.ProxyIoException;
import com.zalrelix.comm.handler.ProxyHttpResponseException;
import com.zalrelix.comm.handler.ProxyFailureException;
import com.zalrelix.comm.handler.negotiate.ProxyHandshakeException;
import com.zalrelix.comm.http.CancelledTransferException;
import com.zalrelix.comm.http.IncompleteResponseException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Creates an {@link IOException} from a {@link Throwable}.
 * Takes a cause and uses its text as message when no message is given.
 */
public class IOExceptionEx extends IOException {
    /**
     * Construct a new instance.
     * @param message for this exception, or <code>cause.toString()</code>
     * @param cause the real cause (or null)
     */
    public IOExceptionEx(String message, Throwable cause) {
        // The message is null only when both message and cause are null.
        super(messageOrCause(message, cause));
        // initCause is skipped for a null cause: initCause(null) would fix the cause as null and
        // make any later initCause call fail.
        if (null != cause) {
            initCause(cause);
        }
    }
    
    /**
     * Construct a new instance.
     * @param message for this exception
     */
    public IOExceptionEx(String message) {
        this(message, null);
    }
    
    /**
     * Construct a new instance.
     * @param cause for this exception
     */
    public IOExceptionEx(Throwable cause) {
        this(null, cause);
    }
    
    /**
     * @param message(nullable) to override cause.toString()
     * @param cause(nullable)
     * @return message or cause.toString()
     */
    private final static String messageOrCause(String message, Throwable cause) {
        String ret = null;
        if (null != message) {
            ret = message;
        } else {
            // A null message falls back to the cause's toString(); with no cause either, the
            // message stays null.
            ret = (null == cause ? null : cause.toString());
        }
        return ret;
    }
    
    /**
     * Create an IOException from various causes.
     * @param cause to wrap
     * @return IOException wrapped
     */
    public final static IOException createIOException(Throwable cause) {
        return createIOException(null, cause);
    }
    
    /**
     * Create an IOException from various causes.
     * @param message to override cause.toString(), or null to use cause
     * @param cause to wrap
     * @return IOException wrapped
     */
    public final static IOException createIOException(String message, Throwable cause) {
        IOException rethrow = null;
        // An IOException cause is copied as the same subtype, so callers catching a specific type,
        // such as SocketTimeoutException, still match.
        if (cause instanceof IOException) {
            rethrow = copyException(message, (IOException) cause);
        } else if (cause instanceof RuntimeIOException && null != cause.getCause()) {
            // The inner cause need not be an IOException; if it is not, copyException turns it
            // into a plain IOException.
            rethrow = copyException(message, cause.getCause());
        } else {
            rethrow = new IOExceptionEx(message, cause);
        }
        return rethrow;
    }
    
    /**
     * Creates a new exception of the same kind as the cause, with the cause attached.
     */
    private static IOException copyException(String message, Throwable cause) {
        message = messageOrCause(message, cause);
        IOException ex = null;
        // Subclasses must be tested before their superclasses. SocketTimeoutException comes before
        // InterruptedIOException, and NoRouteToHostException and ConnectException come before
        // SocketException. Reordering them would turn the copy into the parent type.
        if (cause instanceof SocketTimeoutException) {
            ex = new SocketTimeoutException(message);
        } else if (cause instanceof InterruptedIOException) {
            ex = new InterruptedIOException(message);
        } else if (cause instanceof NoRouteToHostException) {
            ex = new NoRouteToHostException(message);
        } else if (cause instanceof ConnectException) {
            ex = new ConnectException(message);
        } else if (cause instanceof SocketException) {
            ex = new SocketException(message);
        } else if (cause instanceof ProxyHandshakeException) {
            ex = new ProxyHandshakeException(message);
        } else if (cause instanceof ProxyHttpResponseException) {
            ProxyHttpResponseException phre = (ProxyHttpResponseException) cause;
            // The status code and status message are carried over along with the new message.
            ex = new ProxyHttpResponseException(
                message, phre.getStatusCode(), phre.getStatusMessage());
        } else if (cause instanceof ProxyFailureException) {
            ex = new ProxyFailureException(message);
        } else if (cause instanceof ProxyIoException) {
            ex = new ProxyIoException(message);
        } else if (cause instanceof UnknownHostException) {
            ex = new UnknownHostException(message);
        } else if (cause instanceof EOFException) {
            ex = new EOFException(message);
        } else if (cause instanceof ProtocolException) {
            ex = new ProtocolException(message);
        } else if (cause instanceof IncompleteResponseException) {
            IncompleteResponseException ir = (IncompleteResponseException) cause;
            // The copy is rebuilt from the response only, so the message argument is not used for
            // this type.
            ex = new IncompleteResponseException(ir.getResponse());
        } else if (cause instanceof CancelledTransferException) {
            ex = new CancelledTransferException(message);
        } else if (cause instanceof ExtendedIoException) {
            ex = new ExtendedIoException(message);
        } else {
            // Unlisted subtypes become a plain IOException, and the original type is kept only as
            // the cause.
            ex = new IOException(message);
        }
        if (null != cause) {
            ex.initCause(cause);
        }
        return ex;
    }
}
