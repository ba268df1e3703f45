/*
 * Holds a status text together with its format, language and timestamp in final fields. Format
 * must be one of three constants, and language and timestamp default to the current locale
 * language and current time when null. Equality and hash use text, format and language, but not
 * the timestamp.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.util.EIMManagerDate;
import com.zalrelix.eim.util.LocaleHolder;

import java.util.Date;

/**
 * Store status text and related format/language/time
 */
public class StatusMessage {

    public final static String FORMAT_PLAIN = "plain";
    public final static String FORMAT_HTML = "html";
    public final static String FORMAT_RTF = "rtf";

    private final String text;
    private final String language;
    private final java.util.Date timestamp;
    private final String format;

    /**
     * @throws NullPointerException if text or format is null
     * @throws IllegalArgumentException if format is invalid
     */
    public StatusMessage( String text, String format)
        throws NullPointerException, IllegalArgumentException
    {
        // Passes null language and timestamp, so both take their defaults in the full constructor.
        this( text, null, null, format);
    }

    /**
     * @throws NullPointerException if text or format is null
     * @throws IllegalArgumentException if format is invalid
     */
    public StatusMessage( String text, Date timestamp, String format) throws NullPointerException, IllegalArgumentException
    {
        // Passes null language, so it defaults to the locale holder's language.
        this( text, null, timestamp, format);
    }

    /**
     * @throws NullPointerException if text or format is null
     * @throws IllegalArgumentException if format is invalid
     */
    public StatusMessage( String text, String language, Date timestamp, String format)
        throws NullPointerException, IllegalArgumentException
    {
        if ( null == text) {
            throw new NullPointerException( "text");
        }
        if ( null == format) {
            throw new NullPointerException( "format");
        }
        this.text = text;
        // Default language comes from LocaleHolder and the default timestamp from EIMManagerDate,
        // both read at construction.
        this.language = null != language ? language : LocaleHolder.getInstance().getLanguage();
        this.timestamp = null != timestamp ? timestamp : EIMManagerDate.getInstance().getNow();

        this.format = format;
        // Matches exactly and case-sensitively: "html" passes, "HTML" is rejected with
        // IllegalArgumentException.
        if ( format.equals( FORMAT_PLAIN) || format.equals( FORMAT_HTML) || format.equals( FORMAT_RTF)) {
            ;
        } else {
            throw new IllegalArgumentException( "Invalid message format: " + format);
        }
    }

    public String getText()
    {
        return this.text;
    }

    public String getFormat()
    {
        return this.format;
    }

    public String getLanguage()
    {
        return this.language;
    }

    public java.util.Date getTimestamp()
    {
        return this.timestamp;
    }

    @Override
    public boolean equals( Object obj)
    {
        if ( this == obj) {
            return true;
        }
        // A null argument fails instanceof and yields false.
        if ( false == obj instanceof StatusMessage) {
            return false;
        }
        StatusMessage other = (StatusMessage) obj;
        if (  false == this.format.equals( other.format)) {
            return false;
        }
        // Language is never null after construction, so it can be compared directly; timestamp is
        // left out, so two messages differing only in time are equal.
        if (  false == this.language.equals( other.language)) {
            return false;
        }
        if (  false == this.text.equals( other.text)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, keeping equal messages at equal hash codes.
        int result = this.text.hashCode();
        result = 31 * result + this.language.hashCode();
        result = 31 * result + this.format.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "text='" + text + "'\n\tformat=" + this.format + ", language='" + language + ", timestamp=" + this.timestamp;
    }

     /**
     * Helper factory method, return null if text is null
     */
    public final static StatusMessage of( String text, String format)
        throws IllegalArgumentException
    {
        // Null text gives null without checking the format; non-null text is validated, so
        // of("hi", "xml") throws IllegalArgumentException while of(null, "xml") returns null.
        return null != text ? new StatusMessage( text, format) : null;
    }

}
