/*
 * Storage-layer exception: its three constructors pass a message, a cause or both straight to
 * EIMException and add no state of their own.
 */
package com.zalrelix.eim.storage;

import com.zalrelix.eim.model.exception.EIMException;

public class EIMExceptionStorage extends EIMException
{
    public EIMExceptionStorage(String message)
    {
        super(message);
    }

    public EIMExceptionStorage(String message, Throwable cause)
    {
        super(message, cause);
    }

    public EIMExceptionStorage(Throwable cause)
    {
        super(cause);
    }
}
