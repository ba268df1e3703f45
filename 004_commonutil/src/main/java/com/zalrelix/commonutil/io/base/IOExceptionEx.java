/*
 * Builds IOExceptions whose message falls back to the cause's text when no message is given.
 * createIOException keeps the specific java.io or java.net type of an IOException cause by
 * creating a new exception of that type chained to the cause, and wraps any other throwable in
 * IOExceptionEx.
 */
package com.zalrelix.commonutil.io.base;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

// IOException extended
public class IOExceptionEx extends IOException {

    public IOExceptionEx(final String message, final Throwable cause) {
        super( createMessage(message, cause) );
        // initCause may be called only once on a throwable, so it runs only when there is a cause
        // to attach.
        if( null != cause )
            initCause(cause);
    }

    public IOExceptionEx(final String message) {
        this(message,null);
    }

    public IOExceptionEx(final Throwable cause) {
        this(null,cause);
    }

    protected static final String createMessage(final String message, final Throwable cause) {
        if( null != message )
            return message;
        // Uses the caller's message if given, else the cause's toString, else null.
        return (cause == null) ? null : cause.toString();
    }


    public static final IOException createIOException(String message, Throwable cause) {
        IOException ex;
        // A null cause also fails instanceof, so it ends up in IOExceptionEx with the plain
        // message.
        if( false == (cause instanceof IOException) )
            ex = new IOExceptionEx(message,cause);
        else {
            message = createMessage( message, cause );
            // Subclasses are tested before their superclasses: SocketTimeoutException extends
            // InterruptedIOException, and NoRouteToHostException and ConnectException extend
            // SocketException; moving a check lower would return the wider type.
            if( cause instanceof SocketTimeoutException )
                ex = new SocketTimeoutException(message);
            else if( cause instanceof InterruptedIOException )
                ex = new InterruptedIOException(message);
            else if( cause instanceof NoRouteToHostException )
                ex = new NoRouteToHostException(message);
            else if( cause instanceof ConnectException )
                ex = new ConnectException(message);
            else if( cause instanceof SocketException )
                ex = new SocketException(message);
            else if( cause instanceof UnknownHostException )
                ex = new UnknownHostException(message);
            else if( cause instanceof EOFException )
                ex = new EOFException(message);
            else if( cause instanceof ProtocolException )
                ex = new ProtocolException(message);
            else
                ex = new IOException(message);
            if( null != cause )
                ex.initCause(cause);
        }
        return ex;
    }

    public static final IOException createIOException(final Throwable cause) {
        return createIOException(null,cause);
    }

}//IOExceptionEx
