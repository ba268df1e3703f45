/*
 * Wraps a text message with a Swing AttributeSet holding its styling, while the superclass keeps
 * text, charset and time stamp.
 */
package com.zalrelix.eim.model;

import com.zalrelix.commonutil.dev.DbgEx;

import java.util.Date;

import javax.swing.text.AttributeSet;

/**
 * A plain message carrying text attributes.
 */
public class StyledMessage extends StatusMessage
{

    private final AttributeSet attributes;




    public StyledMessage (final String buffer, final String charset,
                          final Date  timeStamp,  final AttributeSet attributes)
    {
        // The content type is always passed on as "plain"; styling lives only in the attributes
        // field.
        super (buffer, charset, timeStamp, "plain");
        this.attributes = attributes;
    } // End of StyledMessage constructor



    public final AttributeSet getAttributes ()
    { return attributes; }


    public String toString ()
    { return super.toString () + DbgEx.toString (", attribute:", attributes, 0); }

} // End of StyledMessage class
