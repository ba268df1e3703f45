package com.zalrelix.eim.model.event;

import com.zalrelix.eim.IMessage.Reason;

/**
 * Administrative (system) message from the service: an error or a notice to show the owner. The
 * code tells its kind (98 notice, 99 error); the text and the error that caused it may be null.
 */
public final class AdminMessageEvent
    extends BaseEvent
{
    private final int       code;
    private final Reason    reason;
    private final String    text;
    private final Throwable error;

    public AdminMessageEvent (final int    code,
                              final Reason reason,
                              final String text)
    {
        this (code, reason, text, null);
    }

    public AdminMessageEvent (final int       code,
                              final Reason    reason,
                              final String    text,
                              final Throwable error)
    {
        if (null == reason)
            throw new NullPointerException ("reason");
        this.code   = code;
        this.reason = reason;
        this.text   = text;
        this.error  = error;
    }

    public int getCode ()
    {
        return this.code;
    }

    public Reason getReason ()
    {
        return this.reason;
    }

    public String getText ()
    {
        return this.text;
    }

    public Throwable getError ()
    {
        return this.error;
    }

    @Override
    public String toString ()
    {
        return "-> AdminMessage: code=" + this.code +
               ", reason=" + this.reason +
               ", text='" + this.text + '\'' +
               (null != this.error ? ", error=" + this.error : "");
    }
}
