/*
 * Converts StatusMessage text between the "html", "rtf" and "plain" formats by parsing it into
 * Swing text documents, guided by the service caps and a synchronized plain-text-mode flag.
 * Incoming messages go through updateMessage into decodeConverted, and outgoing ones through
 * encode into encodeConverted. System messages take setMessageAt into decodeSystemContent, or
 * encodeSystem into identity. A CodecException raised by any conversion is logged, and the message
 * is passed on unchanged. An unknown format throws IllegalArgumentException to the caller. The
 * caps' maximum text length sizes the parsed HTML document, decides when HTML is rewritten and
 * cuts plain text.
 */
package com.zalrelix.eim.model;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IEIMCaps.Cap;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.exception.CodecException;
import com.zalrelix.eim.util.text.EIMHtmlUtil;
import com.zalrelix.eim.util.text.EimHtmlDocument;
import com.zalrelix.eim.util.text.FilteredHtmlWriter;
import com.zalrelix.eim.util.text.RtfDocumentWriter;
import com.zalrelix.eim.util.text.RtfUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * Base class for encoding and decoding message text.
 * <p> It contains common logic for both models - text and styled.
 */
public class TextFormatConverter implements ContactDataSource {

    /**
     * These flags are read once when the class loads, so changing logger settings later does not
     * affect them; logMessages gates the before/after traces in the public entry points, and
     * logDetails gates the per-conversion dumps.
     */
    protected static final EIMLogger logger = EIMLogger.getInstance();
    protected static final boolean logMessages = logger.canLogInfo(LogModule.RTF);
    protected static final boolean logDetails = logger.getTagFlag("LogRtfDetails", false);

    /**
     * This tag is compared with StatusMessage.getFormat(), while "html" and "rtf" are written as
     * literals throughout.
     */
    private static final String plainFormat = "plain";

    private final IEIMCaps caps;
    /**
     * True means plain text mode, per isActive; it starts false, so messages are handled as
     * formatted until setActive(true) is called.
     */
    private boolean textMode = false;

    public TextFormatConverter(final IEIMCaps myCaps) {
        if (null == myCaps) {
            throw new NullPointerException("caps");
        }
        this.caps = myCaps;
        // Requiring RtfGeneral whenever RtfFull is set keeps the encode decision table consistent:
        // a service with Full always also passes the General check.
        if ((true == caps.isSupported(Cap.RtfFull))
                && (false == caps.isSupported(Cap.RtfGeneral))) {
            throw new IllegalArgumentException("Cannot support Full RTF without General");
        }
    }

    /**
     * Create HTML document from incoming string.
     *
     * @param htmlin source string to parse
     * @return StyledDocument created by JVM HTML parser
     * @throws CodecException if cannot parse
     */
    protected EimHtmlDocument createDocument(final String htmlin)
            throws CodecException {
        // The document is sized by the caps' maximum length, and the parse itself happens in
        // insertHtml, which may raise CodecException.
        final EimHtmlDocument doc =
                new EimHtmlDocument(new StyleSheet(), null,
                        caps.getLengthTextMax());
        doc.insertHtml(htmlin);
        if (logDetails) {
            logger.traceInfo(LogModule.RTF, DbgEx.toString("Create document", doc,
                    true, 0));
        }
        return doc;
    }

    protected StatusMessage htmlToPlain(final StatusMessage source)
            throws CodecException {
        final EimHtmlDocument doc = createDocument(source.getText());
        // Only the plain text is kept; language and timestamp are carried over, and the result is
        // tagged plain.
        final String plain = doc.getPlainText();
        final StatusMessage newMessage =
                new StatusMessage(plain, source.getLanguage(),
                    source.getTimestamp(), TextFormatConverter.plainFormat);
        if (logDetails) {
            logger.traceInfo(LogModule.RTF, "Convert HTML -> Plain \n\t"
                    + source + "\n->\n\t" + newMessage);
        }
        return newMessage;
    }

    protected StatusMessage fullToGeneral(final StatusMessage source)
            throws CodecException {
        final EimHtmlDocument doc = createDocument(source.getText());
        // Markup is reduced to the document's main attributes, which travel with the plain text in
        // a StyledMessage.
        final AttributeSet attrs = doc.getMainAttributes();
        final StyledMessage newMessage =
                new StyledMessage(doc.getPlainText(), source.getLanguage(),
                        source.getTimestamp(), attrs);
        if (logDetails) {
            logger.traceInfo(LogModule.RTF, "Convert Full -> General \n\t"
                    + source + "\n->\n\t" + newMessage);
        }
        return newMessage;
    }

    protected boolean isTooLong(final StatusMessage source) {
        // A maximum of zero or less means no limit; for example, with a maximum of 100, a
        // 150-character text is too long, and with a maximum of 0 nothing is.
        return (this.caps.getLengthTextMax() > 0)
                && (source.getText().length() > this.caps.getLengthTextMax());
    }

    protected StatusMessage htmlToHtml40(final StatusMessage source)
            throws CodecException {
        final String htmlin = source.getText();
        final String html = documentToString(createDocument(htmlin));
        final StatusMessage newMessage =
                new StatusMessage(html, source.getLanguage(),
                        source.getTimestamp(), "html");
        // Traced only when parsing and rewriting changed the text.
        if (logDetails && (false == htmlin.equals(newMessage.getText()))) {
            logger.traceInfo(LogModule.RTF, "Convert HTML -> HTML40 \n\t"
                    + source + "\n->\n\t" + newMessage);
        }
        return newMessage;
    }

    protected StatusMessage styledToHtml(final StyledMessage source) {
        // formatCSS turns the plain text plus its attributes back into HTML.
        final String content =
                EIMHtmlUtil.formatCSS(source.getText(), source.getAttributes());
        return new StatusMessage(content, source.getLanguage(),
                        source.getTimestamp(), "html");
    }

    protected StatusMessage truncateText(final StatusMessage source) {
        StatusMessage newMessage = source;
        final String textFull = source.getText();
        // Same limit rule as isTooLong; for example, with a maximum of 5, "hello world" becomes
        // "hello", tagged plain. Text within the limit returns the same instance.
        if ((this.caps.getLengthTextMax() > 0)
                && (textFull.length() > this.caps.getLengthTextMax())) {
            logger.traceErr(LogModule.RTF, "Text is too long "
                    + textFull.length() + ". Will be cut to "
                    + caps.getLengthTextMax());
            final String textShort =
                    textFull.substring(0, caps.getLengthTextMax());
            newMessage =
                    new StatusMessage(textShort, source.getLanguage(),
                            source.getTimestamp(), plainFormat);
        }
        return newMessage;
    }

    private StatusMessage escapeHtml(final StatusMessage source) {
        // Escapes the plain text so it can be carried under the "html" tag.
        final String html = EIMHtmlUtil.escapeHtmlString(source.getText());
        return new StatusMessage(html, source.getLanguage(),
                        source.getTimestamp(), "html");
    }

    protected StatusMessage rtfToPlain(final StatusMessage source)
            throws CodecException {
        final Document doc = RtfUtil.fromRtfString(source.getText());
        String plain;
        try {
            // The whole document range is read, so BadLocationException is not expected, but it is
            // still wrapped so callers deal with one exception type.
            plain = doc.getText(0, doc.getLength());
        } catch (BadLocationException ex) {
            throw new CodecException(ex);
        }
        final StatusMessage newMessage =
                new StatusMessage(plain, source.getLanguage(),
                        source.getTimestamp(), TextFormatConverter.plainFormat);
        if (logDetails) {
            logger.traceInfo(LogModule.RTF, "Convert RTF -> Plain \n\t" + source
                    + "\n->\n\t" + newMessage);
        }
        return newMessage;
    }

    protected StatusMessage rtfToHtml(final StatusMessage source)
            throws CodecException {
        final StyledDocument doc = RtfUtil.fromRtfString(source.getText());
        final String html = documentToString(doc);
        final StatusMessage newMessage =
                new StatusMessage(html, source.getLanguage(),
                        source.getTimestamp(), "html");
        if (logDetails) {
            logger.traceInfo(LogModule.RTF, "Convert Rtf -> Html\n\t" + source
                    + "\n->\n\t" + newMessage);
        }
        return newMessage;
    }

    protected StatusMessage htmlToRtf(final StatusMessage source)
            throws CodecException {
        final EimHtmlDocument doc = createDocument(source.getText());
        final String rtf = RtfUtil.toRtfString(doc);
        final StatusMessage newMessage =
                new StatusMessage(rtf, source.getLanguage(),
                        source.getTimestamp(), "rtf");
        if (logDetails) {
            logger.traceInfo(LogModule.RTF, "Convert Html -> Rtf\n\t" + source
                    + "\n->\n\t" + newMessage);
        }
        return newMessage;
    }

    protected void writeHtml(final Writer writer, final HTMLDocument doc)
            throws IOException, BadLocationException {
        final FilteredHtmlWriter filter =
                new FilteredHtmlWriter(writer, doc, 0, doc.getLength(), 0, null);
        filter.write();
    }

    protected void writeRtf(final Writer writer, final StyledDocument doc)
            throws IOException, BadLocationException {
        final RtfDocumentWriter filter = new RtfDocumentWriter(writer, doc);
        filter.write();
    }

    protected String documentToString(final StyledDocument doc)
            throws CodecException {
        if (logDetails) {
            logger.traceInfo(LogModule.RTF, DbgEx.toString(
                    "Incoming Doc to convert: ", doc, true, 0));
        }
        // IOException and BadLocationException are wrapped as CodecException, which the decode and
        // encode entry points catch and log.
        try {
            StringWriter fw = new StringWriter();
            writeRtf(fw, doc);
            return fw.getBuffer().toString();
        } catch (IOException ex) {
            throw new CodecException(ex);
        } catch (BadLocationException ex) {
            throw new CodecException(ex);
        }
    }

    protected StatusMessage normalizeHtml(final StatusMessage sourceMessage)
            throws CodecException {
        // Text within the length limit, or with no limit set, is returned as the same instance;
        // only over-long HTML is reparsed into a capped document and rewritten.
        if (true != isTooLong(sourceMessage)) {
            return sourceMessage;
        }
        final EimHtmlDocument doc = createDocument(sourceMessage.getText());
        try {
            StringWriter fw = new StringWriter();
            writeHtml(fw, doc);
            final String htmlOut = fw.getBuffer().toString();
            if (logDetails) {
                logger.traceInfo(LogModule.RTF, "Get html text: '" + htmlOut
                        + '\'');
            }
            final StatusMessage newMessage =
                    new StatusMessage(htmlOut, sourceMessage.getLanguage(),
                            sourceMessage.getTimestamp(), "html");
            if (logDetails && (false == sourceMessage.getText().equals(newMessage.getText()))) {
                logger.traceInfo(LogModule.RTF, "Convert HTML -> HTML \n\t"
                        + sourceMessage + "\n->\n\t" + newMessage);
            }
            return newMessage;
        } catch (IOException ex) {
            throw new CodecException(ex);
        } catch (BadLocationException ex) {
            throw new CodecException(ex);
        }
    }

    /**
     * Make message converted for decode.
     *
     * @param inMsg source message
     * @return converted message
     */
    public final StatusMessage updateMessage(final StatusMessage inMsg) {
        // The public decode entry, which wraps decodeConverted with a before/after trace.
        final StatusMessage convertedIn = decodeConverted(inMsg);
        if (logMessages) {
            logger.traceInfo(LogModule.RTF, "Decode message\n\t" + inMsg
                    + "\n->\n\t" + convertedIn);
        }
        return convertedIn;
    }

    /**
     * Decode incoming message according to converter settings and service
     * capabilities. If run in binary mode, convert from formatted to plain.
     *
     * @param original
     *            original message from service
     * @return message with plain text, if run in binary mode
     * @see NullPointerException
     * @see BadLocationException
     */
    protected StatusMessage decodeConverted(final StatusMessage original) {
        // Starting from the original means a failed conversion returns the incoming message
        // unchanged.
        StatusMessage converted = original;
        try {
            final String type = original.getFormat();
            if (type.equals("html")) {
                // This is only a warning; the message is still converted below.
                if (false == caps.isSupported(Cap.RtfFull)) {
                    // cannot be formatted
                    logger.traceWarn(LogModule.RTF,
                            "Message type unsupported by service: " + original);
                }
                // In plain text mode formatted input is flattened to plain text; otherwise it is
                // rewritten and tagged html.
                if (true == isActive()) {
                    converted = htmlToPlain(original);
                } else {
                    converted = htmlToHtml40(original);
                }
            } else if (type.equals("rtf")) {
                if (false == caps.isSupported(Cap.RtfFull)) {
                    // cannot be formatted
                    logger.traceWarn(LogModule.RTF,
                            "Message type unsupported by service: " + original);
                }
                if (true == isActive()) {
                    converted = rtfToPlain(original);
                } else {
                    converted = rtfToHtml(original);
                }
            } else if (type.equals(plainFormat)) {
                // Plain input is left as is in text mode. In formatted mode a StyledMessage keeps
                // its attributes through CSS, and any other text is HTML-escaped.
                if (false == isActive()) {
                    // In formatted mode convert to HTML
                    if (original instanceof StyledMessage) {
                        converted = styledToHtml((StyledMessage)original);
                    } else {
                        converted = escapeHtml(original);
                    }
                }
            } else {
                // smth else has been added: safe check to guard
                throw new IllegalArgumentException(
                        "Invalid message format: " + type);
            }
        } catch (CodecException e) {
            logger.traceWarnError(LogModule.RTF, e);
        }
        return converted;
    }

    /**
     * Make message converted for encode.
     *
     * @param out source message
     * @return converted message
     */
    public final StatusMessage encode(final StatusMessage out) {
        // The public encode entry, which wraps encodeConverted with a before/after trace.
        final StatusMessage convertedOut = encodeConverted(out);
        if (logMessages) {
            logger.traceInfo(LogModule.RTF, "Encode message\n\t" + out
                    + "\n->\n\t" + convertedOut);
        }
        return convertedOut;
    }

    /**
     * Encode outgoing message according to converter settings and service
     * capabilities.
     *
     * @param original
     *            chat message from client
     * @return text message with plain text, if run in binary mode
     * @see HTMLDocument
     * @see AttributeSet
     * @see StyledMessage
     * @see EIMHtmlUtil
     */
    protected StatusMessage encodeConverted(final StatusMessage original) {
        StatusMessage converted = original;
        try {
            final String type = original.getFormat();
            if (type.equals("html")) {
                // Text mode or no General support yields plain text; General without Full keeps
                // the text plus main attributes; Full support normalizes the HTML. For example, a
                // service with General only, not in text mode, goes through fullToGeneral.
                if ((true == isActive())
                        || (false == caps.isSupported(Cap.RtfGeneral))) {
                    converted = htmlToPlain(original);
                } else if (false == caps.isSupported(Cap.RtfFull)) {
                    // Full is not supported: convert according to General
                    converted = fullToGeneral(original);
                } else {
                    converted = normalizeHtml(original);
                }
            } else if (type.equals(plainFormat)) {
                // Outgoing plain text is only cut to the caps' maximum length.
                converted = truncateText(original);
            } else {
                // smth else has been added: safe check to guard
                throw new IllegalArgumentException(
                        "Invalid message format: " + type);
            }
        } catch (CodecException ex) {
            logger.traceWarnError(LogModule.RTF, ex);
        }
        return converted;
    }

    /**
     * @return true, if plain text mode is on
     */
    public final synchronized boolean isActive() {
        return this.textMode;
    }

    /**
     * Change text mode.
     *
     * @param newMode
     *            new mode
     * @return true, if mode has been changed; false otherwise
     */
    public final synchronized boolean setActive(final boolean newMode) {
        // An unchanged mode logs a warning and returns false; for example, calling setActive(true)
        // twice returns true and then false.
        if (newMode == this.textMode) {
            logger.traceWarn(LogModule.RTF, "TextMode is not changed: "
                    + this.textMode);
            return false;
        }
        this.textMode = newMode;
        return true;
    }

    /**
     * Decode system message.
     *
     * @param contactIndex contact index
     * @param msg source message, may be null
     * @return converted system message
     */
    public StatusMessage setMessageAt(final int contactIndex, final StatusMessage msg) {
        // A null message gives null, with no trace written.
        if (null == msg) {
            return null;
        }
        final StatusMessage converted = decodeSystemContent(msg);
        if (logMessages) {
            logger.traceInfo(LogModule.RTF, "Decode system message\n\t"
                    + msg + "\n->\n\t" + converted);
        }
        return converted;
    }

    public StatusMessage encodeSystem(final int contactIndex, final StatusMessage out) {
        if (null == out) {
            return null;
        }
        // Outgoing system messages pass through identity, which subclasses may override.
        final StatusMessage converted = identity(out);
        if (logMessages) {
            logger.traceInfo(LogModule.RTF, "Encode system message\n\t" + out
                    + "\n->\n\t" + converted);
        }
        return converted;
    }

    protected StatusMessage identity(final StatusMessage out) {
        return out;
    }

    /**
     * Decode incoming message according to converter settings and service
     * capabilities. If run in binary mode, convert from formatted to plain.
     *
     * @param sourceMessage
     * source message from service
     * @return message with plain text, if run in binary mode
     * @see NullPointerException
     * @see CodecException
     */
    protected StatusMessage decodeSystemContent(final StatusMessage sourceMessage) {
        // System messages are always decoded to plain text, whatever the text mode; if a
        // conversion fails, the source message is kept.
        StatusMessage newMessage = sourceMessage;
        try {
            final String type = sourceMessage.getFormat();
            if (plainFormat.equals(type)) {
                // look nothing to do
                return sourceMessage;
            }
            if (false == plainFormat.equals(plainFormat)) {
                throw new IllegalStateException("Not used for now");
            }
            if (type.equals(plainFormat)) {
                // use as it is
            } else if (type.equals("html")) {
                // HTML system content is flattened with the same document parse used for chat
                // messages.
                newMessage = htmlToPlain(sourceMessage);
            } else if (type.equals("rtf")) {
                // RTF system content is read in full and retagged as plain.
                newMessage = rtfToPlain(sourceMessage);
            } else {
                // smth else has been added: safe check to guard
                throw new IllegalArgumentException(
                        "Invalid message format: " + type);
            }
        } catch (CodecException e) {
            logger.traceWarnError(LogModule.RTF, e);
        }
        return newMessage;
    }
}
