/*
 * An HTMLDocument that restricts what HTML may enter it. A shared parser built on the html32 DTD
 * tokenizes the input, and EimHtmlReader receives the callbacks. The reader drops tags outside a
 * fixed list, trims or removes style attributes, discards comments and turns images into their alt
 * text. Every text run passes through sanitize, which cuts it to the room left under maxChars,
 * using the reader's running count, and then replaces invalid characters. insertHtml feeds HTML in
 * through a kit whose parser is the shared DtdParser, and getPlainText and getMainAttributes read
 * the result back.
 */
package com.zalrelix.eim.util.text;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.exception.CodecException;
import com.zalrelix.eim.util.EIMStringUtil;

import java.io.IOException;
import java.io.Reader;

import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.DocumentParser;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * HTML document that accepts only a limited set of tags and limits and cleans the inserted text.
 */
public class EimHtmlDocument extends HTMLDocument {
    private static final EIMLogger log = EIMLogger.getInstance();

	/**
	 * Substituted for each invalid character. It is also the one-character placeholder that
	 * addSpecialElement turns into a newline after a BR, and a single space is getAltText's
	 * default too.
	 */
	private static final char REPLACEMENT_CHAR = ' ';

    protected static final boolean validateInput = true;
    protected static final boolean fastMode = false;

    /**
     * Characters replaced by REPLACEMENT_CHAR in inserted text; null turns replacement off.
     */
    private final char[] invalidChars;
    /**
     * Upper bound on the text characters one reader appends; zero or less means no limit, because
     * limitLength only checks when it is positive.
     */
    private final int maxChars;
    protected final HTMLEditorKit editorKit;

    /**
     * Defaults: a fresh style sheet, no invalid characters and no length limit.
     */
    public EimHtmlDocument() {
        this(new StyleSheet(), null, 0);
    }

    public EimHtmlDocument(StyleSheet styles, char[] invalidChars, int maxChars) {
        super(styles);
        this.invalidChars = invalidChars;
        this.maxChars = maxChars;
        setAsynchronousLoadPriority(4);
        setTokenThreshold(100);
        // Tags the parser does not know are not kept in the document.
        setPreservesUnknownTags(false);
        // Used to insert content into this document with the shared parser
        editorKit = new ParserEditorKit();
    }

    /**
     * Parses content with the kit's DTD-based parser and inserts it at offset 0 with no pops,
     * pushes or insert tag. Location errors and I/O errors are both wrapped in CodecException.
     */
    public void insertHtml(String content) throws CodecException {
        try {
            editorKit.insertHTML(this, 0, content, 0, 0, null);
        } catch (BadLocationException ex) {
            throw new CodecException(ex);
        } catch (IOException ex) {
            throw new CodecException(ex);
        }
    }

    /**
     * Depth-first pre-order search: a child's subtree is searched before its later siblings, so
     * the result is the first run element in document order, or null when there is none.
     */
    private Element findRunElement(Element elem) {
        for (int i = 0; i < elem.getElementCount(); i++) {
            Element child = elem.getElement(i);
            if (child instanceof HTMLDocument.RunElement) {
                return child;
            }
            if (false == child.isLeaf()) {
                Element res = findRunElement(child);
                if (null != res) { return res; }
            }
        }
        return null;
    }

    // Returns the attributes of the first run element found
    public AttributeSet getMainAttributes() {
        // An empty document, or one without run elements, yields an empty attribute set rather
        // than null.
        Element elem = findRunElement(getDefaultRootElement());
        AttributeSet attr;
        if (null == elem) {
            logMessage("Cannot find any run element");
            attr = new SimpleAttributeSet();
        } else {
            attr = elem.getAttributes();
            logMessage(DbgEx.toString("Main Attributes", attr, 0));
        }
        return attr;
    }

    public String getPlainText() throws CodecException {
        try {
            // Reads the whole content from 0 to getLength(), so markup is left out and only
            // element text remains.
            int end = getLength();
            String str = getText(0, end);
            logMessage("Get plain text: '" + str + '\'');
            return str;
        } catch (BadLocationException ex) {
            throw new CodecException(ex);
        }
    }

    protected final void logMessage(String msg) {
        log.traceInfo(EIMLogger.LogModule.RTF, msg);
    }

    /**
     * charCount is the number of characters already appended. Example with maxChars 10: charCount
     * 7 and "hello" gives 12, so "hel" is kept; charCount 10 gives an empty string. Both cut cases
     * also trigger the look-and-feel's error feedback.
     */
    protected final String limitLength(String str, int charCount) {
        int newCount = charCount + str.length();
        if (maxChars > 0 && newCount > maxChars) {
            UIManager.getLookAndFeel().provideErrorFeedback(null); // Do system sound
            if (charCount < maxChars) {
                str = str.substring(0, maxChars - charCount);
                log.traceWarn(EIMLogger.LogModule.RTF, "String is to long "  + charCount +  ". Limit to " + maxChars);
            } else {
                log.traceWarnFlagged(EIMLogger.LogModule.RTF, this + ": Reached limit of max chars: " + charCount, false);
                str = "";
            }
        }
        return str;
    }

    /**
     * A null invalidChars leaves the text as is, and the log entry is written only when
     * replacement changed something.
     */
    protected final String replaceInvalidChars(String str) {
        String res;
        if (null != invalidChars) {
            res = EIMStringUtil.replaceChars(str, invalidChars, REPLACEMENT_CHAR);
        } else {
            res = str;
        }
        if (false == res.equals(str)) {
            logMessage("Replace invalid chars '" + str + "' -> '" + res + '\'');
        }
        return res;
    }


    /**
     * Called by EimHtmlReader.handleText for each text run with that reader's running count;
     * limiting works on the original text before characters are replaced.
     */
    protected String sanitize(String orig, int charCount) {
        String str = limitLength(orig, charCount);
        str = replaceInvalidChars(str);
        return str;
    }

    @Override
    public String toString() {
        return "EIMHtmlDoc" + DbgEx.toString(this);
    }

    // region: Inner classes

    /**
     * Shared parser based on the html32 DTD.
     */
    public static final class DtdParser extends ParserDelegator {
        /**
         * Loaded once by setDefaultDTD and shared by every DocumentParser that parse creates.
         */
        private static DTD dtd = null;
        private static DtdParser instance = null;

        /**
         * Lazily creates the single instance; synchronized so concurrent first calls create only
         * one.
         */
        public static final synchronized HTMLEditorKit.Parser getInstance() {
            if (null == instance) { instance = new DtdParser(); }
            return instance;
        }

        private DtdParser() {
            if (dtd == null) { setDefaultDTD(); }
        }

        /**
         * Creates a new DocumentParser for each call.
         */
        @Override
        public void parse(Reader r, HTMLEditorKit.ParserCallback cb, boolean ignoreCharSet) throws IOException {
            // A fresh DocumentParser per call keeps tokenizer state out of the shared instance, so
            // separate parses do not share it.
            new DocumentParser(dtd).parse(r, cb, ignoreCharSet);
        }

        /**
         * Loads the html32 DTD once and adds the apos entity.
         */
        protected static synchronized void setDefaultDTD() {
            // Checked again inside the synchronized method so a DTD built by another thread is not
            // rebuilt. If the named DTD cannot be fetched, the error is logged and createDTD is
            // still called.
            if (dtd == null) {
                DTD myTagSoup = null;
                String name = "html32";
                try {
                    myTagSoup = DTD.getDTD(name);
                } catch (IOException ex) {
                    log.traceErrWithError(EIMLogger.LogModule.RTF, "Could not get default dtd: " + name, ex);
                }
                dtd = ParserDelegator.createDTD(myTagSoup, name);
                // Adds an entity named apos to the loaded DTD.
                dtd.defEntity ("apos", 65536, 39);
            }
        }
    }

    /**
     * Makes insertHtml parse with the shared DtdParser instead of the kit's default parser.
     */
    private static final class ParserEditorKit extends HTMLEditorKit {
        @Override
        protected HTMLEditorKit.Parser getParser() {
            return DtdParser.getInstance();
        }
    }

    /**
     * Reader that filters tags and sanitizes the inserted text.
     */
    protected class EimHtmlReader extends HTMLDocument.HTMLReader {
        /**
         * Characters this reader has appended through appendText. Each reader starts at zero, so
         * the limit applies to one load or insertion.
         */
        private int charCount = 0;

        public EimHtmlReader(int offset, int popDepth, int pushDepth, HTML.Tag insertTag) {
            super(offset, popDepth, pushDepth, insertTag);
            // Insert images as their alt text
            registerTag(HTML.Tag.IMG, new HTMLDocument.HTMLReader.TagAction() {
                @Override
                public void start(HTML.Tag t, MutableAttributeSet a) {
                    a.addAttributes(charAttr);
                    a.addAttribute(StyleConstants.NameAttribute, t);
                    char[] image = getAltText(a).toCharArray();
                    DefaultStyledDocument.ElementSpec spec = new DefaultStyledDocument.ElementSpec(
                            a.copyAttributes(), DefaultStyledDocument.ElementSpec.ContentType, image, 0, image.length);
                    parseBuffer.addElement(spec);
                }
            });
        }

        protected boolean isAllowedTag(HTML.Tag t, MutableAttributeSet attributes) {
            // The attributes argument is not consulted, which is why handleEndTag can pass null.
            if (t != HTML.Tag.HTML && t != HTML.Tag.BODY && t != HTML.Tag.P && t != HTML.Tag.DIV && t != HTML.Tag.BR && t != HTML.Tag.SPAN && t != HTML.Tag.A && t != HTML.Tag.I && t != HTML.Tag.B && t != HTML.Tag.U && t != HTML.Tag.EM && t != HTML.Tag.STRONG && t != HTML.Tag.FONT && t != HTML.Tag.IMG) {
                logMessage("Not allowed tag: " + t);
                return false;
            }
            return true;
        }

        /**
         * Trims string values; blank ones become null, which makes handleStartTag drop the style
         * attribute. Example: " color:red " becomes "color:red", and "   " is removed. Non-string
         * values pass unchanged.
         */
        protected Object validateStyle(Object value) {
            if (value instanceof String) {
                String orig = (String)value;
                String str = orig.trim();
                if (0 == str.length()) {
                    str = null;
                }
                logMessage("Validate style attributes: '" + orig + "' -> '" + str + '\'');
                return str;
            }
            return value;
        }

        protected final String getAltText(AttributeSet attrs) {
            String alt = (String)attrs.getAttribute(HTML.Attribute.ALT);
            // A missing alt still yields one character, so the image keeps a place in the text.
            if (null == alt) { alt = " "; }
            return alt;
        }

        // After a BR tag, turn a single space placeholder in the last spec into a newline.
        @Override
        protected void addSpecialElement(HTML.Tag t, MutableAttributeSet a) {
            // The superclass adds its spec first, so the last spec in the buffer belongs to this
            // tag.
            super.addSpecialElement(t, a);
            if (t == HTML.Tag.BR) {
                int size = parseBuffer.size();
                if (size > 0) {
                    DefaultStyledDocument.ElementSpec spec = parseBuffer.get(size-1);
                    // Only a one-character spec holding REPLACEMENT_CHAR is changed, edited in
                    // place in its array, so the break appears as a newline in the document text.
                    if (spec.getOffset() == 0 && spec.getLength() == 1) {
                        char[] arr = spec.getArray();
                        if (null != arr && arr.length == 1 && arr[0] == REPLACEMENT_CHAR) {
                            arr[0] = '\n';
                        }
                    }
                }
            }
        }

        /**
         * Handles a simple html tag, for example <img />.
         * Image tags are handled as text using their alt text.
         */
        @Override
        public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
            // Disallowed simple tags are dropped. An IMG with alt text goes through handleText, so
            // it is sanitized and counted like other text; one without alt produces nothing.
            if (isAllowedTag(t, a)) {
                if (HTML.Tag.IMG == t) {
                    String alt = (String) a.getAttribute(HTML.Attribute.ALT);
                    if (null != alt) {
                        logMessage("Image tag on " + pos + ": " + t + " will be handled as text: '" + alt + '\'');
                        handleText(alt.toCharArray(), pos);
                    } else {
                        logMessage("Skip image tag without alt text: " + pos + ": " + t);
                    }
                } else {
                    logMessage("Simple tag on " + pos + ": " + t);
                    super.handleSimpleTag(t, a, pos);
                }
            }
        }

        @Override
        public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
            if (isAllowedTag(t, a)) {
                // The style value is removed and re-added only when validateStyle returns
                // non-null, so a blank style disappears.
                Object value = a.getAttribute(HTML.Attribute.STYLE);
                if (null != value) {
                    a.removeAttribute(HTML.Attribute.STYLE);
                    value = validateStyle(value);
                    if (null != value) {
                        a.addAttribute(HTML.Attribute.STYLE, value);
                    }
                }
                logMessage("-> Start tag on " + pos + ": " + t);
                super.handleStartTag(t, a, pos);
            }
        }

        @Override
        public void handleEndTag(HTML.Tag t, int pos) {
            if (isAllowedTag(t, null)) {
                logMessage("<- End tag on " + pos + ": " + t);
                super.handleEndTag(t, pos);
            }
        }

        @Override
        public void handleComment(char[] comment, int pos) {
            // Comments are dropped
        }

        @Override
        public void handleText(char[] data, int pos) {
            // Work on a new String, not on the parser's buffer
            String str = new String(data);
            // charCount holds what earlier runs appended, so the limit spans all text of this
            // reader. Example: with maxChars 10 and 8 already appended, the next run is cut to 2
            // characters.
            str = sanitize(str, charCount);
            logMessage("Text on " + pos + ": " + str);
            appendText(str, pos);
        }

        /**
         * Counts the sanitized length actually passed on, not the original length.
         */
        private void appendText(String str, int pos) {
            super.handleText(str.toCharArray(), pos);
            charCount += str.length();
        }
    }

    @Override
    public HTMLEditorKit.ParserCallback getReader(int pos, int popDepth, int pushDepth, HTML.Tag insertTag) {
        // Both reader factories return an EimHtmlReader, so reading HTML through them goes through
        // the tag filter and text sanitizing.
        return new EimHtmlReader(pos, popDepth, pushDepth, insertTag);
    }

    @Override
    public HTMLEditorKit.ParserCallback getReader(int pos) {
        // Starts at pos with no pops, pushes or insert tag.
        return getReader(pos, 0, 0, null);
    }
}
