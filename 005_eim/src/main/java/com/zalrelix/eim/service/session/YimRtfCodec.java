/*
 * Converts between chat text carrying Yim style codes and HTML, in both directions. Decoding runs
 * plain text through YimToHtmlParser, which scans for escape codes and font, b, i and u tags,
 * tracks the active styles in a TagStack and wraps each run of text in a styled span; the result
 * goes to the superclass as html. Encoding lets the superclass produce html, loads it into a
 * styled document and has HtmlToYimWriter walk it, comparing each element's accumulated attributes
 * with a running YimStyleState and writing codes only where a style changed. Both directions share
 * the escape prefix, type digits and palette declared at the end of the class.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.TextFormatConverter;
import com.zalrelix.eim.model.exception.ConversionException;
import com.zalrelix.eim.util.text.EIMHtmlUtil;
import com.zalrelix.eim.util.text.EimHtmlDocument;
import com.zalrelix.eim.util.text.StyledTextWriter;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

/**
 * RTF codec
 * Using Yim codes to encode and decode html,  plain text
 */
final class YimRtfCodec extends TextFormatConverter {

    /**
     * The logging flags are read once when the class loads, so enabling YIM_RTF logging afterwards
     * does not change them; both flags hold the same value.
     */
    private static final EIMLogger log = EIMLogger.getInstance();
    private static final boolean rtfEnabled = log.canLogInfo(EIMLogger.LogModule.YIM_RTF);
    private static final boolean rtfDebug = rtfEnabled;

    /**
     * Handed to each writer, whose style states read their default color, family and size from it.
     */
    private final ClientSettings settings;

    YimRtfCodec(IEIMCaps caps, ClientSettings settings) {
        super(caps);
        this.settings = settings;
    }

    /**
     * Only plain input is accepted and any other format throws. A new parser is built on each
     * call, so no parser state carries over between messages. Language and timestamp are kept, the
     * format becomes html, and the superclass finishes the decode.
     */
    @Override
    protected StatusMessage decodeConverted(StatusMessage input) {
        if (false == input.getFormat().equals("plain")) {
            throw new IllegalArgumentException("Unexpected message format: " + input.getFormat());
        }

        final String htmlText = new YimToHtmlParser().convert(input.getText());
        final StatusMessage converted = new StatusMessage(
                htmlText, input.getLanguage(), input.getTimestamp(), "html");

        if (rtfDebug) {
            log.traceInfo(EIMLogger.LogModule.YIM_RTF, "Decode\n" + '\t' + input + "\n->" + '\n' + '\t' + converted);
        }

        return super.decodeConverted(converted);
    }

    /**
     * Leaves the message as it is instead of converting it to HTML 4.0.
     */
    @Override
    protected StatusMessage htmlToHtml40(StatusMessage message) throws ConversionException {
        return message;
    }

    /**
     * The superclass encodes first. Only its html output is rewritten into Yim codes, plain output
     * is returned as is, and any other format throws. If building or writing the document fails,
     * the failure is logged and the superclass's html result is returned unchanged.
     */
    @Override
    protected StatusMessage encodeConverted(StatusMessage input) {
        StatusMessage converted = super.encodeConverted(input);
        StatusMessage result = converted;

        if (converted.getFormat().equals("html")) {
            try {
                if (rtfEnabled) {
                    log.traceInfo(EIMLogger.LogModule.YIM_RTF, "Input text: " + converted.getText());
                }

                // Parsing into a styled document lets the writer walk elements with their
                // attributes.
                final EimHtmlDocument document = new EimHtmlDocument();
                document.insertHtml(converted.getText());

                if (rtfEnabled) {
                    log.traceInfo(EIMLogger.LogModule.YIM_RTF, DbgEx.toString("Input document: ", document, true, 0));
                }

                // The writer resets its style state in write, so the codes produced are relative
                // to unstyled text.
                final StringWriter writer = new StringWriter();
                new HtmlToYimWriter(writer, document, settings).write();

                final String rtfText = writer.getBuffer().toString();
                // Language and timestamp come from the superclass result; only the text is
                // replaced by the coded text.
                result = new StatusMessage(rtfText, converted.getLanguage(), converted.getTimestamp(), "html");

                if (rtfEnabled) {
                    log.traceInfo(EIMLogger.LogModule.YIM_RTF, "Encode\n" + '\t' + converted + "\n->" + '\n' + '\t' + result);
                }
            } catch (Exception ex) {
                log.traceWarnError(EIMLogger.LogModule.YIM_RTF, ex);
            }
        } else if (false == converted.getFormat().equals("plain")) {
            throw new IllegalArgumentException("Unexpected format: " + converted.getFormat());
        }

        return result;
    }

    /** Convert HTML document with enabled attributes into RTF text */
    private static final class HtmlToYimWriter extends StyledTextWriter {

        /**
         * Kept so that isWritable can build a fresh state for each element.
         */
        private final ClientSettings settings;
        /**
         * Style already written to the output. isWritable compares each element against it and
         * updates it as codes are emitted.
         */
        private final YimStyleState state;

        public HtmlToYimWriter(final Writer writer, final StyledDocument document, final ClientSettings settings) {
            super(writer, document);
            this.settings = settings;
            this.state = new YimStyleState(settings);
        }

        /**
         * Clearing the state first stops codes from an earlier write from carrying over, so the
         * first styled element emits its codes in full.
         */
        @Override
        public void write() throws IOException, BadLocationException {
            this.state.reset();
            super.write();
        }

        @Override
        protected boolean acceptsElement(Element element) {
            final AttributeSet attrs = element.getAttributes();
            final Object value = attrs.getAttribute(StyleConstants.NameAttribute);
            return (null != value) && (false == value.equals(HTML.Tag.HTML)) && (false == value.equals(HTML.Tag.BODY));
        }

        /**
         * Folds an attribute set into the given state and returns that same state. The Swing font
         * is resolved at most once per call, on the first CSS family, size, weight or style key,
         * and is reused for the others. A face or pt size from an HTML font tag applies only while
         * none is set, and the CSS value always overwrites it, so CSS wins whichever is enumerated
         * first.
         */
        private YimStyleState applyAttributes(AttributeSet attrs, final YimStyleState state) {
            final Enumeration<?> list = attrs.getAttributeNames();
            Font swingFont = null;
            while (list.hasMoreElements()) {
                final Object key = list.nextElement();
                final Object obj = attrs.getAttribute(key);
                // A null value leaves the state untouched for that key.
                if (null == obj) {
                    log.traceWarn(EIMLogger.LogModule.YIM_RTF, "Skip null value of " + key);
                    continue; // do not touch state
                }

                if (key == CSS.Attribute.FONT_FAMILY) {
                    if (null == swingFont) {
                        swingFont = styleSheet.getFont(attrs);
                    }

                    state.setFamily(swingFont.getFamily());
                } else if (key == CSS.Attribute.FONT_SIZE) {
                    if (null == swingFont) {
                        swingFont = styleSheet.getFont(attrs);
                    }

                    state.setSizeInt(swingFont.getSize());
                } else if (key == CSS.Attribute.COLOR) {
                    state.setColor(styleSheet.getForeground(attrs));
                } else if (key == CSS.Attribute.FONT_WEIGHT) {
                    if (null == swingFont) {
                        swingFont = styleSheet.getFont(attrs);
                    }

                    state.setBold(swingFont.isBold());
                } else if (key == CSS.Attribute.FONT_STYLE) {
                    if (null == swingFont) {
                        swingFont = styleSheet.getFont(attrs);
                    }

                    state.setItalic(swingFont.isItalic());
                } else if (key == CSS.Attribute.TEXT_DECORATION) {
                    // Other decoration values, such as line-through, leave the underline as it
                    // was.
                    final String value = obj.toString();
                    if (value.equalsIgnoreCase("underline")) {
                        state.setUnderline(Boolean.TRUE);
                    } else if (value.equalsIgnoreCase("none")) {
                        state.setUnderline(Boolean.FALSE);
                    }
                } else if ((key == HTML.Tag.FONT) && (obj instanceof AttributeSet)) { // this is an HTML tag attribute not CSS
                    final AttributeSet hyperAttrs = (AttributeSet) obj;

                    // face
                    Object value = hyperAttrs.getAttribute(HTML.Attribute.FACE);
                    if ((value instanceof String) && (null == state.getFamily())) {
                        state.setFamily(value.toString());
                    }

                    // size
                    value = hyperAttrs.getAttribute(HTML.Attribute.SIZE);
                    // A size such as 12pt is stored as 12; a size without the pt suffix is
                    // ignored.
                    if ((value instanceof String) && (null == state.getSize())) {
                        final String strSize = (String) value;
                        if (strSize.endsWith("pt")) {
                            state.setSize(strSize.substring(0, strSize.length() -
                                    ("pt".length())));
                        }
                    }

                    // color
                    value = hyperAttrs.getAttribute(HTML.Attribute.COLOR);
                    // Only rgb(...) colors are parsed here, so other color forms on a font tag are
                    // not applied.
                    if (value instanceof String) {
                        final String strColor = (String) value;
                        if (strColor.startsWith("rgb(")) {
                            try {
                                final java.awt.Color color = EIMHtmlUtil.parseColor(strColor);
                                state.setColor(color);
                            } catch (Exception ex) {
                                log.traceWarnError(EIMLogger.LogModule.YIM_RTF, ex);
                                // try next skip
                            }
                        }
                    }
                } else if (key == HTML.Attribute.SIZE) {
                    // The size is stored as its string form, unchanged.
                    state.setSize(obj.toString());
                } else if ((HTML.Tag.EM == key) || (HTML.Tag.I == key)) {// accept <em>
                    state.setItalic(true);
                } else if ((HTML.Tag.STRONG == key) || (HTML.Tag.B == key)) { // accept <strong>
                    state.setBold(true);
                } else if (HTML.Tag.U == key) { // accept <u>
                    state.setUnderline(true);
                } else if ((HTML.Tag.A == key) && (obj instanceof AttributeSet)) {
                    // A link records only its href; isWritable decides whether the element's text
                    // is written.
                    final Object hyper = ((AttributeSet) obj).getAttribute(HTML.Attribute.HREF);
                    if (hyper instanceof String) {
                        state.setHref((String) hyper);
                    }
                } else {
                    if (rtfEnabled) {
                        log.traceInfo(EIMLogger.LogModule.YIM_RTF, DbgEx.toStringPair("Skip attribute: ", key, obj));
                    }
                }
            }

            return state;
        }

        /**
         * Builds a fresh state from the attributes accumulated for this element. Each change
         * method then updates the running state and reports whether a code is needed. Bold,
         * underline and italic go out as toggles in that order, then color, then one font tag
         * carrying face and size only for those that changed. The codes are written even when the
         * element's text is not.
         */
        @Override
        protected boolean isWritable(Element element) throws IOException {
            final YimStyleState currentState = new YimStyleState(this.settings);

            final AttributeSet attrs = accumulateAttributes();
            applyAttributes(attrs, currentState);

            if (rtfEnabled) {
                final String strState = state.toString();
                final String strCurrentState = currentState.toString();
                log.traceInfo(EIMLogger.LogModule.YIM_RTF, "Attributes:\n\tOld: " + strState + '\n' + "\tNew: " + strCurrentState);
            }

            final StringBuilder buf = new StringBuilder();

            // Example: bold set before and absent now makes changeBold(false) return true, and
            // appendToggle writes ESC[x1m.
            if (true == state.changeBold(currentState.isBold())) {
                appendToggle(buf, state.isBold(), TYPE_BOLD);
            }

            if (true == state.changeUnderline(currentState.isUnderline())) {
                appendToggle(buf, state.isUnderline(), TYPE_UNDERLINE);
            }

            if (true == state.changeItalic(currentState.isItalic())) {
                appendToggle(buf, state.isItalic(), TYPE_ITALIC);
            }

            // Dropping a color also counts as a change: changeColor(null) on a set color stores
            // the default color, and that color is written.
            if (true == state.changeColor(currentState.getColor())) {
                final Color color = state.getColor();
                buf.append(ESC_CSI).append(EIMHtmlUtil.toStringHex(color)).append('m');
            }

            boolean startFont = false;
            // Whichever of family or size changes first opens the font tag, and it is closed once
            // after both have been checked.
            if (true == state.changeFamily(currentState.getFamily())) {
                buf.append("<font");
                startFont = true;
                buf.append(" face=\"").append(state.getFamily()).append('"');
            }

            if (true == state.changeSize(currentState.getSize())) {
                if (false == startFont) {
                    buf.append("<font");
                    startFont = true;
                }

                // Example: only the size changed, from 10 to 12, which gives <font size="12">.
                buf.append(" size=\"").append(state.getSize()).append("\"");
            }

            if (startFont) {
                buf.append(">");
            }

            // The href comes from the element's own state and is never stored in the running
            // state, so each linked element writes its link again. The link is written as ESC[lm,
            // the href, then ESC[xlm, and the decoder turns the text between them back into a link
            // whose href is that same text.
            final String href = currentState.getHref();
            if (null != href) {
                buf.append(ESC_CSI).append("lm");
                buf.append(currentState.getHref());
                buf.append(ESC_CSI).append("xlm");
            }

            write(buf.toString());
            // Returning false skips the linked element's own text, because the href already stands
            // in for it.
            return (null == currentState.getHref()); // process content only if there is no link
        }

        /**
         * Writes ESC[, an x when the style is turned off, the type digit and m; italic on gives
         * ESC[2m and italic off gives ESC[x2m.
         */
        private static final void appendToggle(final StringBuilder buf, final boolean set, final int type) {
            buf.append(ESC_CSI);
            if (Boolean.FALSE == set) {
                buf.append('x');
            }
            buf.append(type);
            buf.append('m');
        }

        @Override
        protected void onLineBreak() throws IOException {
            write(CARRIAGE_RETURN);
        }

        /**
         * Returns the tag from the element's name attribute. When that attribute is not an HTML
         * tag it returns null, and logs this when tracing is on.
         */
        protected HTML.Tag getTag(final Element element) {
            HTML.Tag tag = null;

            final AttributeSet attrs = element.getAttributes();
            final Object value = attrs.getAttribute(StyleConstants.NameAttribute);
            if (value instanceof HTML.Tag) {
                tag = (HTML.Tag) value;
            } else if (rtfEnabled) {
                log.traceWarn(EIMLogger.LogModule.YIM_RTF, "Cannot find tag of " + element);
            }

            return tag;
        }

        @Override
        protected boolean isLineBreak(Element element) {
            // The superclass's line break counts only for elements ending at or before
            // getEndOffset(), and a br element always counts as a break.
            if ((true == super.isLineBreak(element)) && (element.getEndOffset() <= getEndOffset())) {
                return true;
            } else if (element.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.BR) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Represent Style range
     */
    private static final class YimStyleState {

        /**
         * Current style. A null color, family or size means none is set, and the change methods
         * treat that differently from a set value.
         */
        private Color color;
        private String family;
        private String size;
        private boolean bold;
        private boolean italic;
        private boolean underline;
        private String href;

        /**
         * Fallbacks stored when a set color, family or size is dropped; each state reads them from
         * settings once.
         */
        private final Color defaultColor;
        private final String defaultFamily;
        private final String defaultSize;

        YimStyleState(final ClientSettings settings) {
            // reset touches only the current style, so calling it before the defaults are read
            // leaves these final fields to be assigned below.
            reset();

            this.defaultColor = settings.parseColor("EIMYimTextColorForeDef");
            this.defaultFamily = settings.parseChar("EIMYimTextFontFamilyDef");
            // The default size is kept as text, so it compares with sizes read from attributes.
            this.defaultSize = String.valueOf(settings.parseInt("EIMYimTextFontSizeDef"));
        }

        /**
         * Returns to unstyled text: no color, family, size or link, and every flag off.
         */
        public void reset() {
            this.color = null;
            this.family = null;
            this.size = null;
            this.bold = Boolean.FALSE;
            this.italic = Boolean.FALSE;
            this.underline = Boolean.FALSE;
            this.href = null;
        }

        public void setBold(boolean value) {
            this.bold = value;
        }

        public void setItalic(boolean value) {
            this.italic = value;
        }

        public void setUnderline(boolean value) {
            this.underline = value;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        public void setFamily(String value) {
            this.family = value;
        }

        public void setSizeInt(int size) {
            // Sizes are kept as text, so 12 becomes "12".
            this.setSize(String.valueOf(size));
        }

        public void setSize(String value) {
            this.size = value;
        }

        public void setHref(String strValue) {
            this.href = strValue;
        }

        public Color getColor() {
            return color;
        }

        public String getFamily() {
            return family;
        }

        public String getSize() {
            return size;
        }

        public boolean isBold() {
            return bold;
        }

        public boolean isItalic() {
            return italic;
        }

        public boolean isUnderline() {
            return underline;
        }

        public String getHref() {
            return href;
        }

        @Override
        public String toString() {
            // Used in trace output; a null color prints as null instead of being formatted.
            return "color=" + ((null != color) ? EIMHtmlUtil.toStringHex(color) : "null") +
                    ", family='" + family + '\'' +
                    ", size=" + size +
                    ", bold=" + bold +
                    ", italic=" + italic +
                    ", underline=" + underline +
                    ", href='" + href + '\'';
        }

        /** Change font family
         *
         * @param value new family
         * @return <tt>true</tt> if family has been changed
         */
        public boolean changeFamily(final String value) {
            final String strFamily; // choose default one
            // Both null means no change. A first value is simply stored. An equal value, compared
            // ignoring case, is no change. A null value on a set family stores the default and
            // reports a change, even when the family already equals the default. Example: Arial
            // then null stores the default family and returns true.
            if (null == family) {
                if (null == value) {
                    return false;
                } else {
                    strFamily = value;
                }
            } else if (null != value) {
                if (true == family.equalsIgnoreCase(value)) {
                    return false;
                } else {
                    strFamily = value;
                }
            } else {
                strFamily = defaultFamily; // use default one
            }

            family = strFamily;
            return true;
        }

        public boolean changeSize(final String value) {
            // Follows the same rules as changeFamily: sizes compare ignoring case, and 12 followed
            // by no size stores the default size and reports a change.
            final String strSize; // choose default one
            if (null == size) {
                if (null == value) {
                    return false;
                } else {
                    strSize = value;
                }
            } else if (null != value) {
                if (true == size.equalsIgnoreCase(value)) {
                    return false; // no change
                } else {
                    strSize = value;
                }
            } else {
                strSize = defaultSize; // use default one
            }

            size = strSize;
            return true;
        }

        public boolean changeColor(final Color value) {
            // Follows the same rules, comparing colors with equals. Red then red returns false;
            // red then null stores the default color and returns true.
            final Color colorNew; // choose default one
            if (null == this.color) {
                if (null == value) {
                    return false;
                } else {
                    colorNew = value;
                }
            } else if (null != value) {
                if (true == this.color.equals(value)) {
                    return false;
                } else {
                    colorNew = value;
                }
            } else {
                colorNew = defaultColor;
            }

            this.color = colorNew;
            return true;
        }

        public boolean changeBold(final boolean value) {
            // Flags have no null case. A change is reported, and the new value stored, only when
            // the value differs.
            if (value != this.bold) {
                this.bold = value;
                return true;
            }

            return false;
        }

        public boolean changeItalic(final boolean value) {
            if (value != this.italic) {
                this.italic = value;
                return true;
            }

            return false;
        }

        public boolean changeUnderline(final boolean value) {
            if (value != this.underline) {
                this.underline = value;
                return true;
            }

            return false;
        }
    } // end of YimStyleState declaration

    /** Convert Yim codes to HTML elements */
    private static final class YimToHtmlParser {

        /**
         * Each find matches one of three things. The first is an escape code such as ESC[1m,
         * ESC[x1m, ESC[#ff0000m or ESC[lm. The second is an opening font, b, i or u tag, with
         * optional attributes after a space. The third is the matching closing tag. Case is
         * ignored, so <B> matches too.
         */
        static private final Pattern TAG_PATTERN = Pattern.compile(
                "(\u001b\\[" + // 1. escape sequence ESC [
                "(|x|#)" + // 2. off or hex color prefix
                "(\\p{XDigit}+|l)m)" + // 3. style code|hex color|link
                '|' + // OR
                "(<(font|b|i|u)(| [^>]+)>)" + // 4. open tag 5. tag name 6. attributes
                '|' + // OR
                "(</(font|b|i|u)>)", // 7. close tag 8. tag name
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        /**
         * The constants are offset from the pattern's own numbering. convert passes GROUP_TYPE - 1
         * for the whole escape code, GROUP_ATTR_PREFIX - 1 for its prefix and GROUP_COLOR_VALUE -
         * 1 for its code. GROUP_TAG_NAME - 1 tests for an open tag, and the tag name, attributes
         * and close tag name are used as numbered, that is 5, 6 and 8.
         */
        static private final int GROUP_TYPE = 2;
        static private final int GROUP_ATTR_PREFIX = GROUP_TYPE + 1;
        static private final int GROUP_COLOR_VALUE = GROUP_TYPE + 2;

        static private final int GROUP_TAG_NAME = GROUP_TYPE + 3;
        static private final int GROUP_TAG_ATTRS = GROUP_TYPE + 4;
        static private final int GROUP_CLOSE_TAG = GROUP_TYPE + 6;

        /**
         * Pulls name="value" pairs out of a font tag. Values must be double-quoted and non-empty,
         * so size=12 without quotes is not matched.
         */
        static private final Pattern ATTR_PATTERN = Pattern.compile("([\\p{Alpha}]+)\\s*=\\s*\"([^\"]+)\"",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        /**
         * Accepts a whole number with an optional pt suffix, such as 12 or 12pt; 12px fails the
         * full match.
         */
        static private final Pattern SIZE_PATTERN = Pattern.compile("(\\d+)(pt|)",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

        /**
         * Styles active for the text that follows; cleared at the start of each convert.
         */
        private final TagStack stack = new TagStack();
        /**
         * Replaced on each convert call.
         */
        private StringBuffer output;
        /**
         * Set by ESC[lm so that the next text run becomes a link. Cleared once that run is
         * written, or by ESC[xlm.
         */
        private boolean pendingLink = false;

        /**
         * Each run of text gets its own span built from the whole stack, so spans are never
         * nested. Example: after ESC[1m, the text Hi becomes <span style="font-weight:
         * bold;">Hi</span>.
         */
        private void appendText(String text) {
            final String style = this.stack.toStyleString();
            if (rtfDebug) {
                log.traceInfo(EIMLogger.LogModule.YIM_RTF, "Input text '" + text + "' style '"
                        + style + "'\nFrom stack:\n" + stack);
            }

            // The style span wraps the link, if any. The href is the text itself, and quotes
            // become &quot; because the value sits in a double-quoted attribute.
            if (null != style) {
                output.append("<span ");
                output.append(HTML.Attribute.STYLE);
                output.append("=\"");
                output.append(EIMHtmlUtil.escapeHtmlString(style).replace("\"", "&quot;"));
                output.append("\">");
            }

            if (pendingLink) {
                output.append("<a href=\"");
                output.append(EIMHtmlUtil.escapeHtmlString(text).replace("\"", "&quot;"));
                output.append("\">");
            }

            // The href is built from the raw run before this step, so the href and the visible
            // text are each escaped once from the same input.
            text = EIMHtmlUtil.escapeHtmlString(text); // escape stuff
            output.append(text);

            if (pendingLink) {
                output.append("</a>");
                pendingLink = false;
            }

            if (null != style) {
                output.append("</span>");
            }
        }

        /**
         * Receives the prefix and the code. The prefix is empty, x or #; an empty prefix turns a
         * style on and x turns it off.
         */
        private void handleStyleCode(final String strAttrPure, final String strTypePure) {
            // With a "#" prefix the digits are a hex color. A parse failure is only logged and the
            // color skipped, as palette errors are.
            if (strAttrPure.startsWith("#")) { // hex color
                final String colorPartHex = strTypePure; // drop attribute
                try {
                    final Color color = EIMHtmlUtil.parseColorHex(colorPartHex);
                    stack.setColor(color);
                } catch (Exception ex) {
                    log.traceWarnError(EIMLogger.LogModule.YIM_RTF, ex);
                    // skip
                }
            } else {
                final boolean on = (false == strAttrPure.equals("x"));
                // Only the first character picks the type, so "38" selects TYPE_COLOR and the rest
                // is an index. Hex letters, digits 5 to 9 and an upper-case "L" all reach the
                // default branch, which logs and skips the code.
                final int type = strTypePure.charAt(0) - '0'; // first digit as type
                switch (type) {
                    // Code 0 removes the newest font entry, whether it came from a font tag or
                    // from a color code.
                    case TYPE_FONT:
                        stack.popTag("font");
                        break;

                    case TYPE_BOLD:
                        stack.setBold(on);
                        break;

                    case TYPE_ITALIC:
                        stack.setItalic(on);
                        break;

                    // Example: 310 selects index 10, yellow, and 311 lies past the 11 entries and
                    // is logged. A bare 3 or a hex letter after it fails to parse and is also
                    // logged.
                    case TYPE_COLOR: {
                        try {
                            final int colorIndex = Integer.parseInt(strTypePure.substring(1)); // drop digit
                            if ((colorIndex < 0) ||
                                    (colorIndex >= PALETTE.length)) {
                                log.traceWarn(EIMLogger.LogModule.YIM_RTF, "Invalid index color " + colorIndex +
                                        " in text: " + strTypePure);
                                break; // case
                            }

                            final Color color = PALETTE[colorIndex];
                            stack.setColor(color);
                        } catch (Exception ex) {
                            log.traceWarnError(EIMLogger.LogModule.YIM_RTF, ex);
                            // skip
                        }
                        break;
                    }

                    case TYPE_UNDERLINE:
                        stack.setUnderline(on);
                        break;

                    case 'l' - '0': // link
                        // ESC[lm arms a link for the next text run, and ESC[xlm disarms it.
                        pendingLink = (on);
                        break;

                    default:
                        log.traceWarn(EIMLogger.LogModule.YIM_RTF, "Invalid type: " + type + " in text: " + strTypePure);
                        break;
                }
            }
        }

        /**
         * Font tags without attributes are dropped. Each recognized attribute is pushed as a
         * separate font entry, in the order found. b, i and u push a single entry each.
         */
        private void openTag(final String strTag, final String strTagAttrs) {
            if (strTag.equalsIgnoreCase("font")) { // font
                if ((null == strTagAttrs) || (strTagAttrs.length() <= 0)) {
                    if (rtfDebug) {
                        log.traceWarn(EIMLogger.LogModule.YIM_RTF, "Unused font tag");
                    }

                    return; // garbage
                }

                final Matcher m = ATTR_PATTERN.matcher(strTagAttrs);
                while (m.find()) {
                    final String strAttrName = m.group(1);
                    final String strAttrValue = m.group(2);

                    // The map is rebuilt for each attribute, and pushTag stores no empty map, so
                    // an invalid size adds nothing to the stack.
                    final Map<CSS.Attribute, Object> attrs = new LinkedHashMap<CSS.Attribute, Object>(3);
                    // Names are compared ignoring case, as the pattern matches them, so FACE="..."
                    // is taken like face="...".
                    if (strAttrName.equalsIgnoreCase("face")) { // font name
                        attrs.put(CSS.Attribute.FONT_FAMILY, strAttrValue);
                    } else if (strAttrName.equalsIgnoreCase("size")) { // size
                        final Matcher sizeMatcher = SIZE_PATTERN.matcher(strAttrValue);
                        if (sizeMatcher.matches()) {
                            attrs.put(CSS.Attribute.FONT_SIZE, sizeMatcher.group(1) + "pt"); // only points supported
                        } else {
                            log.traceWarn(EIMLogger.LogModule.YIM_RTF, "Invalid font size for decode: " + strAttrValue);
                        }
                    } else if (strAttrName.equalsIgnoreCase("color")) {
                        attrs.put(CSS.Attribute.COLOR, strAttrValue);
                    } else {
                        log.traceWarn(EIMLogger.LogModule.YIM_RTF, "Unused font attribute: " + strTagAttrs);
                        continue; // nothing to do
                    }

                    stack.pushTag(strTag, attrs);
                } // parse font attributes
            } else if (strTag.equalsIgnoreCase("b")) { // bold
                stack.setBold(true);
            } else if (strTag.equalsIgnoreCase("i")) { // italic
                stack.setItalic(true);
            } else if (strTag.equalsIgnoreCase("u")) { // underline
                stack.setUnderline(true);
            } else {
                if (rtfDebug) {
                    log.traceInfo(EIMLogger.LogModule.YIM_RTF, "Unknown open tag: " + strTag +
                            " with attributes: " + strTagAttrs);
                }

                // copy as is
                output.append('<').append(strTag).append(' ').append(strTagAttrs).append('>');
            }
        }

        /**
         * Removes the newest stack entry with that name. For </font> that is the newest font
         * entry, which may come from a color code.
         */
        private void closeTag(final String strTag) {
            if (strTag.equalsIgnoreCase("font")) {
                stack.popTag(strTag);
            } else if (strTag.equalsIgnoreCase("b")) {
                stack.setBold(false);
            } else if (strTag.equalsIgnoreCase("i")) {
                stack.setItalic(false);
            } else if (strTag.equalsIgnoreCase("u")) {
                stack.setUnderline(false);
            } else {
                if (rtfDebug) {
                    log.traceInfo(EIMLogger.LogModule.YIM_RTF, "Unknown close tag: " + strTag);
                }

                // copy as is
                output.append("</").append(strTag).append('>');
            }
        }

        /**
         * Walks the matches from left to right. Text before each match is written with the styles
         * active at that point, then the match updates the stack or pendingLink. Text after the
         * last match is written the same way.
         */
        final String convert(final String inputText) {
            // The buffer starts at one and a half times the input length, for example 150 for 100
            // characters, to leave room for the added markup.
            output = new StringBuffer((int) (inputText.length() * 1.5)); // average coeff
            stack.clear();

            final Matcher matcher = TAG_PATTERN.matcher(inputText);
            int start, prevStart, end = 0;
            while (matcher.find()) {
                start = matcher.start();

                // Only gaps with text produce a run, so adjacent codes add no empty spans.
                if (start > end) {
                    prevStart = end;
                    end = start;
                    appendText(inputText.substring(prevStart, end));
                }

                end = matcher.end();

                if (null != matcher.group(GROUP_TYPE - 1)) {
                    handleStyleCode(matcher.group(GROUP_ATTR_PREFIX - 1), matcher.group(GROUP_COLOR_VALUE - 1));
                } else if (null != matcher.group(GROUP_TAG_NAME - 1)) {
                    openTag(matcher.group(GROUP_TAG_NAME), matcher.group(GROUP_TAG_ATTRS));
                } else {
                    // drop close tag
                    closeTag(matcher.group(GROUP_CLOSE_TAG));
                }
            }

            final String re;
            // end stays 0 only when nothing matched, since no match is empty. The input is then
            // just escaped, with no span.
            if (end <= 0) { // default as is
                re = EIMHtmlUtil.escapeHtmlString(inputText);
            } else {
                if (end < inputText.length()) {
                    appendText(inputText.substring(end));
                }

                re = output.toString();
            }

            if (rtfDebug) {
                log.traceInfo(EIMLogger.LogModule.RTF, "Convert Yim to Html \n" + '\t' + inputText + "\n->" + '\n' + '\t' + re);
            }

            return re;
        }
    }

    /** Stack for tag attributes
     * It is used to collect attributes in logical order
     */
    static private final class TagStack {

        /**
         * Entries are kept in order of opening with the newest last, and in toStyleString later
         * entries override earlier ones.
         */
        private final List<TagEntry> entries = new LinkedList<TagEntry>();

        /**
         * Pairs a tag name with the CSS attributes it contributes; both are required, and null
         * throws at construction.
         */
        private static final class TagEntry {

            private final String tagName;
            private final Map<CSS.Attribute, Object> attributes;

            TagEntry(final String strTag, final Map<CSS.Attribute, Object> attrs) {
                if (null == strTag) {
                    throw new NullPointerException("tag");
                }

                if (null == attrs) {
                    throw new NullPointerException("attr");
                }

                this.tagName = strTag;
                this.attributes = attrs;
            }

            @Override
            public String toString() {
                return DbgEx.toString(this.tagName, this.attributes, 0);
            }
        }

        /**
         * Searches backwards from the newest entry and removes the first whose name matches,
         * ignoring case. An empty stack or a missing name is only logged, so extra closing codes
         * change nothing.
         */
        public void popTag(final String strTag) {
            final int size = entries.size();
            if (size <= 0) {
                log.traceWarn(EIMLogger.LogModule.YIM_RTF, "Stack is empty");
                return;
            }

            final ListIterator<TagEntry> iter = entries.listIterator(size);
            while (iter.hasPrevious()) {
                final TagEntry entry = iter.previous();
                if (entry.tagName.equalsIgnoreCase(strTag)) {
                    iter.remove();
                    return; // nice
                }
            }

            if (rtfDebug) {
                log.traceWarn(EIMLogger.LogModule.YIM_RTF, "No element " + strTag + " for remove in stack " + this);
            }
        }

        /**
         * Empty maps are dropped, so no entry ever holds zero attributes.
         */
        public void pushTag(final String strTag, final Map<CSS.Attribute, Object> attrs) {
            if (false == attrs.isEmpty()) {
                entries.add(new TagEntry(strTag, attrs));
            }
        }

        /**
         * Wraps one attribute in its own single-entry map. A null name, key or value throws before
         * anything is pushed.
         */
        private void pushAttribute(final String strTag, final CSS.Attribute key, final Object value) {
            if (null == strTag) {
                throw new NullPointerException("tag");
            }

            if (null == key) {
                throw new NullPointerException("attribute key");
            }

            if (null == value) {
                throw new NullPointerException("attribute value " + key);
            }

            final Map<CSS.Attribute, Object> attrs =
                    new LinkedHashMap<CSS.Attribute, Object>(1); // very likely to have single entry
            attrs.put(key, value);
            pushTag(strTag, attrs);
        }

        private void closeTag(final String strTag) {
            if (null == strTag) {
                throw new NullPointerException("tag");
            }

            popTag(strTag);
        }

        /**
         * Turning a style on pushes a new entry, and turning it off removes the newest entry for
         * that tag. Two bold-on codes therefore need two bold-off codes before bold is gone.
         */
        private void pushOrClose(final String strTag, final CSS.Attribute key, final boolean set, final Object value) {
            if (set) {
                pushAttribute(strTag, key, value);
            } else {
                closeTag(strTag);
            }
        }

        public void setBold(boolean set) {
            pushOrClose("b", CSS.Attribute.FONT_WEIGHT, set, "bold");
        }

        public void setItalic(boolean set) {
            pushOrClose("i", CSS.Attribute.FONT_STYLE, set, "italic");
        }

        public void setUnderline(boolean set) {
            pushOrClose("u", CSS.Attribute.TEXT_DECORATION, set, "underline");
        }

        /**
         * Colors are stored as the string from toStringRGB under a font entry, so code 0 or
         * </font> can remove them.
         */
        public void setColor(final Color value) {
            final String strColor = EIMHtmlUtil.toStringRGB(value);
            setColorString(strColor);
        }

        public void setColorString(final String strColor) {
            if (null == strColor) {
                throw new NullPointerException("strColor");
            }

            final Map<CSS.Attribute, Object> attrs =
                    new LinkedHashMap<CSS.Attribute, Object>(1);
            attrs.put(CSS.Attribute.COLOR, strColor);
            pushTag("font", attrs);
        }

        /**
         * An empty stack returns null, so appendText writes no span. Attributes merge from oldest
         * to newest, so a later value replaces an earlier one but keeps the key's first position.
         * Example: color A, then bold, then color B gives color: B;font-weight: bold;.
         */
        public String toStyleString() {
            final int size = entries.size();
            if (size <= 0) { // avoid empty
                return null;
            }

            final Map<CSS.Attribute, Object> attrs = new LinkedHashMap<CSS.Attribute, Object>();
            for (TagEntry entry : entries) {
                attrs.putAll(entry.attributes);
            }

            // The capacity allows twenty characters per entry, so three entries start at 60.
            final StringBuilder buf = new StringBuilder(size * 20); // only average coefficient
            for (Map.Entry<CSS.Attribute, Object> entry : attrs.entrySet()) {
                buf.append(entry.getKey()).append(": ");
                buf.append(entry.getValue()).append(";");
            }

            return buf.toString();
        }

        public void clear() {
            entries.clear();
        }

        @Override
        public String toString() {
            return DbgEx.toString(null, this.entries, 1);
        }
    }

    /**
     * Written for each line break when encoding.
     */
    private static final String CARRIAGE_RETURN = "\r";
    /**
     * The escape character and bracket that start every style code, as in ESC[1m.
     */
    private static final String ESC_CSI = "\u001b[";
    /**
     * Code digits shared by the encoder and decoder; when decoding, only the first digit after the
     * prefix selects the type.
     */
    private static final int TYPE_FONT = 0;
    private static final int TYPE_BOLD = 1;
    private static final int TYPE_ITALIC = 2;
    private static final int TYPE_COLOR = 3;
    private static final int TYPE_UNDERLINE = 4;
    /**
     * Indexed by the digits that follow code 3, from 0 to 10, so 30 is black and 310 is yellow.
     */
    private static final java.awt.Color[] PALETTE = {
        Color.BLACK, Color.BLUE, Color.CYAN, Color.PINK,
        Color.GREEN, Color.GRAY, Color.MAGENTA, Color.ORANGE,
        Color.RED, Color.LIGHT_GRAY, Color.YELLOW,};
}
