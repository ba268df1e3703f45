/*
 * Writes an HTMLDocument as HTML. It emits start, end and empty tags only for elements whose name
 * attribute is in an allowed set, yet every element is still visited, so text inside a dropped tag
 * is kept. Before attributes or embedded tags are written, convertAttributes rewrites color and
 * font size according to the flags. startTag and endTag track depth and whether writing is inside
 * the body, and output uses that to drop text outside the body when FLAG_SKIP_OUTSIDE_BODY is set.
 * write resets the tracking state, so an instance can write again.
 */
package com.zalrelix.eim.util.text;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLWriter;
import javax.swing.text.html.StyleSheet;

public class FilteredHtmlWriter extends HTMLWriter {
    private static final boolean debugEnabled =  false;

    /** Keep line separators and indentation; without it everything is written on one line. */
    public static final int FLAG_COMPACT = 1;
    /** Style attribute hex color in form #rrggbb */
    public static final int FLAG_COLOR_HEX = 0x02;
    /** Style attribute "font-size: <n>pt"*/
    public static final int FLAG_FONT_SIZE_PT = 0x04;
    /** Style attribute "font-size: <n>", n index in fixed size array [1..7] */
    public static final int FLAG_FONT_SIZE_INDEX = 0x08;
    /** Do not write text outside HTML body. */
    public static final int FLAG_SKIP_OUTSIDE_BODY = 0x10;

    /**
     * Bit mask of the FLAG_ constants, tested through hasFlag.
     */
    private final int flags;
    /**
     * Compared with each element's name attribute; null in the constructor means
     * defaultAllowedTags.
     */
    private final Set<Object> allowedTags;
    private boolean inBody = false;
    /**
     * Count of elements started but not yet ended, whether allowed or not.
     */
    private int depth = 0;

    public FilteredHtmlWriter(Writer w, HTMLDocument doc, int flags) {
        this(w, doc, 0, doc.getLength(), flags, null);
    }

    public FilteredHtmlWriter(Writer w, HTMLDocument doc, int pos, int len, int flags, Set<Object> allowedTags) {
        super(w, doc, pos, len);
        this.flags = flags;
        if (false == hasFlag(FLAG_COMPACT)) {
            setLineSeparator("");
            setIndentSpace(0);
        }
        this.allowedTags = (null != allowedTags) ? allowedTags : defaultAllowedTags();
    }

    public FilteredHtmlWriter(Writer w, HTMLDocument doc, int flags, Set<Object> allowedTags) {
        this(w, doc, 0, doc.getLength(), flags, allowedTags);
    }

    /**
     * Returns a new set on each call. Unlike the reader list in EimHtmlDocument, it has CONTENT
     * but no P, DIV or IMG, so paragraphs and images are written without their own tags.
     */
    public static final Set<Object> defaultAllowedTags() {
        Set<Object> allowedTags = new HashSet<Object>();
        allowedTags.add(HTML.Tag.HTML);
        allowedTags.add(HTML.Tag.BODY);
        allowedTags.add(HTML.Tag.CONTENT);
        allowedTags.add(HTML.Tag.BR);
        allowedTags.add(HTML.Tag.SPAN);

        allowedTags.add(HTML.Tag.A);
        allowedTags.add(HTML.Tag.I);
        allowedTags.add(HTML.Tag.B);
        allowedTags.add(HTML.Tag.U);
        allowedTags.add(HTML.Tag.EM);
        allowedTags.add(HTML.Tag.STRONG);
        allowedTags.add(HTML.Tag.FONT);
        return allowedTags;
    }

    /**
     * True when any bit of flag is set in properties; for example, flags 0x06 tested with
     * FLAG_FONT_SIZE_PT gives true.
     */
    protected static final boolean hasFlag(int properties, int flag) {
        return (0 != (properties & flag));
    }

    protected final boolean hasFlag(int testFlag) { return hasFlag(flags, testFlag); }

    /**
     * Returns null when the name attribute is not an HTML.Tag.
     */
    protected HTML.Tag getTag(Element elem)  {
        HTML.Tag tag = null;
        Object o = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
        if (o instanceof HTML.Tag) {
            tag = (HTML.Tag) o;
        }
        return tag;
    }

    protected boolean isAllowedElement(Element elem) {
        Object elemName = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
        // Elements without a name attribute are never allowed.
        return (null != elemName && allowedTags.contains(elemName));
    }

    // region: Handle tags with allow and disallow list

    @Override
    public void write() throws IOException, BadLocationException {
        // Reset so a second write on the same instance starts outside the body at depth zero.
        inBody = false;
        depth = 0;
        super.write();
    }

    // Overwritten to handle styles
    @Override
    protected void writeEmbeddedTags(AttributeSet attr) throws IOException {
        // Both this method and writeAttributes pass attributes through convertAttributes first.
        super.writeEmbeddedTags(convertAttributes(attr));
    }

    // Overwritten to handle styles
    @Override
    protected void writeAttributes(AttributeSet attr) throws IOException {
        super.writeAttributes(convertAttributes(attr));
    }

    protected int getDepth() { return depth; }

    @Override
    protected void startTag(Element elem) throws IOException, BadLocationException {
        // The tag is emitted before inBody is set, so with FLAG_SKIP_OUTSIDE_BODY output drops the
        // body start tag itself. Depth grows for every element.
        if (true == isAllowedElement(elem)) {
            emitStartTag(elem);
        }

        if (HTML.Tag.BODY == getTag(elem)) {
            inBody = true;
        }
        ++depth;
    }


    protected void emitStartTag(Element elem) throws IOException, BadLocationException {
        super.startTag(elem);
    }

    @Override
    protected void endTag(Element elem) throws IOException {
        // Mirrors startTag: depth and inBody change before the tag is emitted, so the body end tag
        // is also dropped when skipping outside the body.
        --depth;
        if (HTML.Tag.BODY == getTag(elem)) {
            inBody = false;
        }
        if (isAllowedElement(elem)) {
            emitEndTag(elem);
        }
    }

    protected void emitEndTag(Element elem) throws IOException {
        super.endTag(elem);
    }

    // partial overwrite to handle CR
    @Override
    protected void emptyTag(Element elem) throws BadLocationException, IOException {
        // A disallowed leaf, such as an image element, is written as its text only.
        if (false == isAllowedElement(elem)) {
            text(elem);
            return;
        }

        // A content element whose CR attribute is true is written as a line break tag instead of
        // its content.
        if (HTML.Tag.CONTENT == getTag(elem)) {
            AttributeSet attr = elem.getAttributes();
            Object cr = attr.getAttribute("CR");
            if (cr instanceof Boolean && (Boolean)cr) {
                emitLineBreak();
                return;
            }
        }
        emitEmptyTag(elem);
    }

    protected void emitEmptyTag(Element elem) throws IOException, BadLocationException {
        super.emptyTag(elem);
    }

    protected void emitLineBreak() throws IOException {
        // HTML.Tag.BR prints as its name, giving "<br>".
        write("<" + HTML.Tag.BR + '>');
    }

    // partial overwrite to handle empty space outside body
    @Override
    protected void output(char[] chars, int start, int len) throws IOException {
        // Without FLAG_SKIP_OUTSIDE_BODY everything is written. With it, only output produced
        // while inBody is written, which covers the content but not the body tags themselves.
        if (true == isInBody() || false == hasFlag(FLAG_SKIP_OUTSIDE_BODY)) {
            writeOutput(chars, start, len);
        }
    }

    protected void writeOutput(char[] chars, int start, int len) throws IOException {
        super.output(chars, start, len);
    }

    // endregion

    // region: Handle style

    protected AttributeSet convertAttributes(AttributeSet attrIn) {
        // Stays null until a conversion applies; the first one copies attrIn, and later ones add
        // to that copy.
        MutableAttributeSet attrOut = null;

        if (true == hasFlag(FLAG_COLOR_HEX)) {
            attrOut = addColorAttribute(attrIn, attrOut);
        }

        boolean hasFlagFontPt = hasFlag(FLAG_FONT_SIZE_PT);
        boolean hasFlagFontIndex = hasFlag(FLAG_FONT_SIZE_INDEX);
        // If both font flags are set, points are used, since only the point flag is passed on.
        if (hasFlagFontPt || hasFlagFontIndex) {
            attrOut = addFontSizeAttribute(attrIn, attrOut, hasFlagFontPt);
        }
        // When no conversion applied, the input is returned as is, without a copy.
        return (null != attrOut) ? attrOut : attrIn;
    }

    protected final boolean isInBody() { return inBody; }

    protected MutableAttributeSet addColorAttribute(AttributeSet attrIn, MutableAttributeSet attrOut) {
        // Runs only when the attributes carry a CSS color, which is then replaced by the hex
        // string from EIMHtmlUtil.toStringHex.
        if (null != attrIn.getAttribute(CSS.Attribute.COLOR)) {
            Color fg = (Color)attrIn.getAttribute(StyleConstants.Foreground);
            if (null == fg) {
                // Let the style sheet resolve the color
                fg = ((HTMLDocument)getDocument()).getStyleSheet().getForeground(attrIn);
            }
            if (null != fg) {
                String sv = EIMHtmlUtil.toStringHex(fg);
                if (null == attrOut) { attrOut = new SimpleAttributeSet(attrIn); }
                attrOut.addAttribute(CSS.Attribute.COLOR, sv);
            }
        }
        return attrOut;
    }

    // Writes the font size either in points or as index of the style sheet's size table
    protected MutableAttributeSet addFontSizeAttribute(AttributeSet attrIn, MutableAttributeSet attrOut, boolean pt) {
        // Example: a resolved size of 12 is written as "12pt" in point mode, otherwise as the
        // style sheet's size index for 12.
        if (null != attrIn.getAttribute(CSS.Attribute.FONT_SIZE)) {

            Integer iSize = (Integer) attrIn.getAttribute(StyleConstants.FontSize);
            int size;
            if (null == iSize) {
                // Let the style sheet resolve the font size
                Font font = ((HTMLDocument) getDocument()).getStyleSheet().getFont(attrIn);
                size = font.getSize();
            } else {
                size = iSize;
            }

            String sizeStr = pt ? (size + "pt") : String.valueOf(StyleSheet.getIndexOfSize(size));
            if (null == attrOut) { attrOut = new SimpleAttributeSet(attrIn); }
            attrOut.addAttribute(CSS.Attribute.FONT_SIZE, sizeStr);
        }

        return attrOut;
    }

    // endregion
}
