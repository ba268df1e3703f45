package com.zalrelix.eim.service.handler;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.TextFormatConverter;
import com.zalrelix.eim.model.exception.CodecException;
import com.zalrelix.eim.util.text.EIMHtmlUtil;
import com.zalrelix.eim.util.text.EimHtmlDocument;
import com.zalrelix.eim.util.text.StyledTextWriter;
import com.zalrelix.eim.util.xml.XmlUtils;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Converts between HTML and MySpace text markup, including emoticons.
 */
final class EmoticonHtmlCodec extends TextFormatConverter {

    /**
     * Both log flags are read once, when the class loads.
     */
    private final static boolean logEncode = EIMLogger.getInstance().getTagFlag("MsLogTextEnc", false);

    private final static boolean logDecode = EIMLogger.getInstance().getTagFlag("MsLogTextDec", false);

    /** The "new line" text written between lines of MySpace text. */
    private static final String NEW_LINE = "\n";

    /* package */EmoticonHtmlCodec(final IEIMCaps caps, final MySpacePropertyKeys settings) {
        super(caps);
        this.settings = settings;
    }

    private final MySpacePropertyKeys settings;

    private final static Map<String, String> emoticonByName;

    private final static Map<String, String> nameByEmoticon;

    /**
     * Lookup tables between MySpace emoticon names and their text forms.
     */
    static {
        {
            // This maps names to text and is used by the decoder. Where two forms share a name,
            // only the form listed here is produced, so "laugh" always decodes to ":))".
            final HashMap<String, String> map = new HashMap<String, String>(36);

            map.put("bigsmile", ":D");
            map.put("devil", "}:)");
            map.put("frazzled", ":Z");
            map.put("geek", "B)");
            map.put("googles", "%)");
            map.put("growl", ":E");
            map.put("happy", ":)");
            map.put("happi", ":-)");
            map.put("heart", ":X");
            map.put("laugh", ":))");
            map.put("mohawk", "-:");
            map.put("mad", "X(");
            map.put("messed", "X)");
            map.put("nerd", "Q)");
            map.put("oops", ":G");
            map.put("pirate", "P)");
            map.put("scared", ":O");
            map.put("sidefrown", ":{");
            map.put("sinister", ":B");
            map.put("smirk", ":,");
            map.put("straight", ":|");
            map.put("tongue", ":p");
            map.put("tongy", ":P");
            map.put("upset", "B|");
            map.put("wink", ";-)");
            map.put("worried", ":[");
            map.put("kiss", ":x");
            map.put("angel", "O:)");
            map.put("blush", ":\">");
            map.put("crying", ":((");
            map.put("doh", "#-O");
            map.put("princess", "3:)");
            map.put("rolleyes", "8-|");
            map.put("shh", ":#");
            map.put("sick", "+O(");
            map.put("unsure", ":-/");
            map.put("whistle", ":=\"");
            map.put("yawn", "(:|");

            emoticonByName = map;
        }

        {
            // This maps text to names and is used by the encoder. It also accepts variants such as
            // ":-D", ":-))" and ";)". Case matters: ":x" is "kiss" and ":X" is "heart". "happi"
            // and "happy" are separate names, so ":-)" and ":)" keep their forms on a round trip.
            final HashMap<String, String> map = new HashMap<String, String>(36);

            map.put(":D", "bigsmile");
            map.put(":-D", "bigsmile");

            map.put("}:)", "devil");

            map.put(":Z", "frazzled");

            map.put("B)", "geek");

            map.put("%)", "googles");

            map.put(":E", "growl");

            map.put(":-)", "happi");
            map.put(":)", "happy");

            map.put(":X", "heart");

            map.put(":-))", "laugh");
            map.put(":))", "laugh");

            map.put("-:", "mohawk");

            map.put("X(", "mad");

            map.put("X)", "messed");

            map.put("Q)", "nerd");

            map.put(":G", "oops");

            map.put("P)", "pirate");

            map.put(":O", "scared");

            map.put(":{", "sidefrown");

            map.put(":B", "sinister");

            map.put(":,", "smirk");

            map.put(":|", "straight");

            map.put(":p", "tongue");

            map.put(":P", "tongy");

            map.put("B|", "upset");

            map.put(";-)", "wink");
            map.put(";)", "wink");

            map.put(":x", "kiss");

            map.put("O:)", "angel");

            map.put(":\">", "blush");

            map.put(":((", "crying");

            map.put("#-O", "doh");

            map.put("3:)", "princess");

            map.put("8-|", "rolleyes");

            map.put(":#", "shh");

            map.put("+O(", "sick");

            map.put(":-/", "unsure");

            map.put(":=\"", "whistle");

            map.put("(:|", "yawn");

            nameByEmoticon = map;
        }
    }

    /** 
     * {@inheritDoc} */
    @Override
    protected StatusMessage decodeConverted(final StatusMessage msg) {
        // Only plain input is decoded; any other format throws.
        if (!msg.getFormat().equals("plain")) {
            throw new IllegalArgumentException("Unexpected message format: " + msg.getFormat());
        }

        StatusMessage decodedMsg = msg;

        try {
            // A new decoder is created for each message, since it keeps per-parse state.
            final String result = new HtmlDecoder().parseMarkup(msg.getText());
            decodedMsg = new StatusMessage(result, msg.getLanguage(), msg.getTimestamp(), "html");

            if (EmoticonHtmlCodec.logDecode) {
                EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.MS,
                        "Decode\n\t" + msg + "\n->\n\t" + decodedMsg);
            }
        } catch (final CodecException ex) {
            // On failure the original plain message is passed to super unchanged.
            EIMLogger.getInstance().traceWarnError(EIMLogger.LogModule.MS, ex);
        } catch (final NumberFormatException ex) {
            EIMLogger.getInstance().traceWarnError(EIMLogger.LogModule.MS, ex);
        }

        return super.decodeConverted(decodedMsg);
    }

    /** 
     * {@inheritDoc} */
    @Override
    protected StatusMessage htmlToHtml40(final StatusMessage msg) throws CodecException {
        // HTML transformations are skipped
        return msg;
    }

    @Override
    protected StatusMessage encodeConverted(final StatusMessage msg) {
        // The base conversion runs first, and only an html result is rewritten into MySpace
        // markup.
        final StatusMessage convertedMessage = super.encodeConverted(msg);

        StatusMessage encodedMessage = convertedMessage;

        if (encodedMessage.getFormat().equals("html")) {
            try {
                String inputHtml = encodedMessage.getText();

                if (EmoticonHtmlCodec.logEncode) {
                    EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.MS, "Input text: " + inputHtml);
                }

                // The HTML is loaded into a styled document so the writer can walk its elements
                // and attributes.
                EimHtmlDocument document = new EimHtmlDocument();

                document.insertHtml(inputHtml);

                if (EmoticonHtmlCodec.logEncode) {
                    EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.MS,
                            DbgEx.toString("Input document: ", document, true, 0));
                }

                StringWriter output = new StringWriter();
                HtmlEncoder encoder = new HtmlEncoder(output, document, settings);

                encoder.write();

                inputHtml = output.getBuffer().toString();

                // The result holds MySpace markup but keeps the "html" format label.
                encodedMessage = new StatusMessage(inputHtml, encodedMessage.getLanguage(),
                        encodedMessage.getTimestamp(), "html");

                if (EmoticonHtmlCodec.logEncode) {
                    EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.MS,
                            "Encode\n\t" + convertedMessage + "\n->\n\t" + encodedMessage);
                }
            } catch (final Exception ex) {
                // Any failure is logged, and the converted message is returned unencoded.
                EIMLogger.getInstance().traceWarnError(EIMLogger.LogModule.MS, ex);
            }
        } else if (!encodedMessage.getFormat().equals("plain")) {
            // Plain text passes through unchanged; any other format throws.
            throw new IllegalArgumentException("Unexpected format: " + encodedMessage.getFormat());
        }

        return encodedMessage;
    }

    /**
     * HTML-to-MySpace markup encoder, including emoticons. 
     * 
     */
    private static final class HtmlEncoder extends StyledTextWriter {

        private final MySpacePropertyKeys settings;

        private final Stack<TextStyle> styleStack;

        /**
         * Construct HTML-to-MySpace markup encoder.
         * 
         * @param writer output stream, not <code>null</code>
         * @param doc source document, not <code>null</code>
         * @param settings settings to use, not <code>null</code>
         */
        public HtmlEncoder(final Writer writer, final StyledDocument doc, final MySpacePropertyKeys settings) {
            super(writer, doc);

            this.settings = settings;
            this.styleStack = new Stack<TextStyle>();
        }

        /** 
         * {@inheritDoc} */
        @Override
        public void write() throws IOException, BadLocationException {
            styleStack.clear();
            ((Stack) styleStack).push(new TextStyle(settings));
            // Both stacks are cleared so that a repeated write starts from the base style with no
            // pending closers.
            closingTags.clear();
            // The whole output is wrapped in one <p> element, which the decoder treats as a tag
            // without attributes.
            write("<p>");
            super.write();
            write("</p>");
        }
        
        private final Stack<String> closingTags = new Stack<String>();

        /** 
         * {@inheritDoc} */
        @Override
        protected boolean acceptsElement(final Element element) {
            final AttributeSet attributes = element.getAttributes();
            final Object tagName = attributes.getAttribute(StyleConstants.NameAttribute);
            // Elements without a name, and the html and body wrappers, are not accepted.
            final boolean accept = null != tagName && !tagName.equals(HTML.Tag.HTML) && !tagName.equals(HTML.Tag.BODY);

            return accept;
        }

        /** 
         * Transform HTML attributes to MS text attributes.
         * 
         * @param attributeSet source attributes
         * @param textStyle destination MS-style attributes
         * @return the updated destination attributes
         */
        private TextStyle applyAttributes(final AttributeSet attributeSet, final TextStyle textStyle) {
            Enumeration<?> enumAttributes = attributeSet.getAttributeNames();
            // The font is derived from the whole attribute set on first need. It is then reused by
            // the family, size, weight and style branches.
            Font cachedFont = null; // should be initialized on demand
            TextStyle style = textStyle;

            while (enumAttributes.hasMoreElements()) {
                final Object key = enumAttributes.nextElement();
                final Object value = attributeSet.getAttribute(key);

                if (null != value) {
                    // Identity comparison works because the CSS.Attribute and HTML.Tag keys are
                    // shared constants.
                    if (key == CSS.Attribute.FONT_FAMILY) {
                        // select a font
                        if (null == cachedFont) {
                            cachedFont = styleSheet.getFont(attributeSet);
                        }
                        style.setFamily(cachedFont.getFamily());
                    } else if (key == CSS.Attribute.FONT_SIZE) {
                        // font size
                        if (null == cachedFont) {
                            cachedFont = styleSheet.getFont(attributeSet);
                        }
                        style.setSizeValue(cachedFont.getSize());
                    } else if (key == CSS.Attribute.COLOR) {
                        // foreground color
                        style.setForeColor(styleSheet.getForeground(attributeSet));
                    } else if (key == CSS.Attribute.BACKGROUND_COLOR) {
                        // background color
                        style.setBackColor(styleSheet.getBackground(attributeSet));
                    } else if (key == CSS.Attribute.FONT_WEIGHT) {
                        // font weight (bold/not)
                        if (null == cachedFont) {
                            cachedFont = styleSheet.getFont(attributeSet);
                        }
                        style.setBold(cachedFont.isBold());
                    } else if (key == CSS.Attribute.FONT_STYLE) {
                        // font style (italic/not)
                        if (null == cachedFont) {
                            cachedFont = styleSheet.getFont(attributeSet);
                        }
                        style.setItalic(cachedFont.isItalic());
                    } else if (key == CSS.Attribute.TEXT_DECORATION) {
                        // text decoration (underline)
                        final String decoration = value.toString();
                        // Values other than "underline" and "none" leave the underline flag as it
                        // was.
                        if (decoration.equalsIgnoreCase("underline")) {
                            style.setUnderline(Boolean.TRUE);
                        } else if (decoration.equalsIgnoreCase("none")) {
                            style.setUnderline(Boolean.FALSE);
                        }
                    } else if (key == HTML.Tag.FONT && value instanceof AttributeSet) {
                        // font tag with attributes
                        final AttributeSet fontAtts = (AttributeSet)value;
                        Object font_name = fontAtts.getAttribute(HTML.Attribute.FACE);
                        // The font tag's face and size apply only when no value is set yet. A CSS
                        // value met earlier in the enumeration therefore wins, and the result
                        // depends on enumeration order.
                        if (font_name instanceof String && null == style.getFamily()) {
                            style.setFamily(font_name.toString());
                        }
                        Object font_size = fontAtts.getAttribute(HTML.Attribute.SIZE);
                        if (font_size instanceof String && null == style.getSize()) {
                            // "12pt" becomes "12". A value that starts with "pt" (index 0) is kept
                            // as is.
                            final int pixels_index = ((String)font_size).indexOf("pt");
                            // strip a "pt" unit from the size
                            if (pixels_index > 0) {
                                font_size = ((String)font_size).substring(0, pixels_index);
                            }
                            style.setSizeText((String)font_size);
                        }
                        Object font_color = fontAtts.getAttribute(HTML.Attribute.COLOR);
                        if (font_color instanceof String) {
                            final String color_s = (String)font_color;
                            // Only the "rgb(...)" form is used here; other color strings leave the
                            // foreground unchanged.
                            if (color_s.startsWith("rgb(")) {
                                try {
                                    style.setForeColor(EIMHtmlUtil.parseColor(color_s));
                                } catch (final Exception cx) {
                                    EIMLogger.getInstance().traceWarnError(EIMLogger.LogModule.MS, cx);
                                }
                            }
                        }
                    } else if (key == HTML.Attribute.SIZE) {
                        final String sizeStr = value.toString();
                        final int pixelsIndex = sizeStr.indexOf("pt");
                        // strip a "pt" unit from the size
                        if (pixelsIndex > 0) {
                            style.setSizeText(sizeStr.substring(0, pixelsIndex));
                        } else {
                            style.setSizeText(sizeStr);
                        }
                    } else if (HTML.Tag.EM == key || HTML.Tag.I == key) {
                        // italic
                        style.setItalic(true);
                    } else if (HTML.Tag.STRONG == key || HTML.Tag.B == key) {
                        // bold
                        style.setBold(true);
                    } else if (HTML.Tag.U == key) {
                        // underline
                        style.setUnderline(true);
                    } else if (HTML.Attribute.BGCOLOR == key && value instanceof String) {
                        // background color
                        final String color_text = (String)value;
                        // The value is tried first as a color and then as a hex color. If both
                        // fail, the error is logged and the background stays unchanged.
                        try {
                            final Color c = EIMHtmlUtil.parseColor(color_text);
                            style.setBackColor(c);
                        } catch (final Exception e) {
                            try {
                                final Color c = EIMHtmlUtil.parseColorHex(color_text);
                                style.setBackColor(c);
                            } catch (Exception ex) {
                                EIMLogger.getInstance().traceWarnError(EIMLogger.LogModule.MS, ex);
                            }
                        }
                    } else if (HTML.Tag.A == key && value instanceof AttributeSet) {
                        // reference tag
                        final AttributeSet anchorAtts = (AttributeSet)value;
                        final Object href = anchorAtts.getAttribute(HTML.Attribute.HREF);
                        if (href instanceof String) {
                            style.setHref((String)href);
                        }
                    } else {
                        if (EmoticonHtmlCodec.logEncode) {
                            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.MS,
                                    DbgEx.toStringPair("Skip attribute: ", key, value));
                        }
                    }
                } // value was not null
                else {
                    // Attributes with a null value are skipped with a warning.
                    EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.MS, "Skip null value of " + key);
                }
            }
            return style;
        }

        /** 
         * {@inheritDoc} */
        @Override
        protected void pushAttributes(final Element element) throws IOException {
            super.pushAttributes(element);

            // The element's accumulated attributes are mapped onto a fresh style whose unset
            // values stay null. To the update* calls below, null means "not specified here".
            final TextStyle attributes = applyAttributes(accumulateAttributes(), new TextStyle(settings));

            if (EmoticonHtmlCodec.logEncode) {
                EIMLogger.getInstance().traceInfo(
                        EIMLogger.LogModule.MS,
                        "Attributes:\n\t" + "Old: " + styleStack + "\n\t" + "New: " + attributes);
            }

            StringBuilder collectorOpeners = new StringBuilder();
            StringBuilder collectorClosers = new StringBuilder();
            
            // whether an <f> tag has been opened
            boolean wFormState = false;            

            // This works on a copy of the enclosing style, so the stack entry below keeps the
            // parent's values. The update* calls turn the copy into this element's effective style
            // and report which parts changed.
            final TextStyle previousAttributes = new TextStyle((TextStyle) ((Stack) styleStack).peek());

            // apply changed attributes
            final boolean hasChangedFamily = previousAttributes.updateFamily(attributes.getFamily());
            final boolean hasChangedSize = previousAttributes.updateSize(attributes.getSize());
            final boolean hasChangedEmphasis = previousAttributes.updateStyle(attributes.getStyle());

            // Family, size and emphasis share one <f> tag that carries only the changed
            // attributes. For example, a new family "Arial" with an unchanged size yields "<f
            // f='Arial'>" and the closer "</f>".
            if (hasChangedFamily || hasChangedSize || hasChangedEmphasis) {
                wFormState = true;
                collectorOpeners.append("<f");
                // Closers are inserted at the front so they come out in reverse order of opening.
                // Opening <f> and then <c> gives the closers "</c></f>".
                collectorClosers.insert(0, "</f>");

                if (hasChangedFamily) {
                    collectorOpeners.append(" f='").append(previousAttributes.getFamily()).append('\'');
                }
                if (hasChangedSize) {
                    collectorOpeners.append(" h='").append(previousAttributes.getSize()).append('\'');
                }
                if (hasChangedEmphasis) {
                    // Once updateStyle succeeds, the copy holds the same flags, so the written
                    // value is the flag sum. Bold plus underline gives s='5'.
                    collectorOpeners.append(" s='").append(attributes.getStyle()).append('\'');
                }
            }

            // close the <f> opening tag
            if (wFormState) {
                collectorOpeners.append(">");
            }

            // If the parent had a color and this element has none, a change is reported. The color
            // falls back to the configured default, which is then written in a new <c> tag.
            if (previousAttributes.updateForeColor(attributes.getForeColor())) {
                final Color c = previousAttributes.getForeColor();
                collectorOpeners.append("<c v='").append(EIMHtmlUtil.toStringRGB(c)).append("'>");  

                collectorClosers.insert(0, "</c>");
            }

            if (previousAttributes.updateBackColor(attributes.getBackColor())) {
                final Color c = previousAttributes.getBackColor();
                collectorOpeners.append("<b v='").append(EIMHtmlUtil.toStringRGB(c)).append("'>");

                collectorClosers.insert(0, "</b>");
            }

            // The link is a self-closing tag, so it adds nothing to the closers.
            if (null != attributes.getHref()) {
                collectorOpeners.append("<a h='").append(attributes.getHref().replace("&", "&amp;").replace("'", "&apos;")).append("'/>");
            }

            write(collectorOpeners.toString());

            ((Stack) styleStack).push(previousAttributes);
            closingTags.push(collectorClosers.toString());
        }

        /** 
         * {@inheritDoc} */
        @Override
        protected void writeContent(final Element element) throws IOException, BadLocationException {
            final AttributeSet attributes = element.getAttributes();
            // Text inside a link is not written; the link appears only as the <a h='...'/> tag
            // from pushAttributes.
            final Object tag = attributes.getAttribute(HTML.Tag.A);

            if (tag != null) { // skip content of links
                return;
            }

            super.writeContent(element);
        }

        /** {@inheritDoc} */
        @Override
        protected void writeText(final char[] data, final int start, final int length, final boolean ignoreSpaces) throws IOException {
            final String text = new String(data, start, length);
    
            // Dots break words just as whitespace does, so an emoticon ending a sentence, as in
            // "ok :).", is still matched. No entry in nameByEmoticon contains a dot or whitespace.
            Matcher matcher = WORD_BREAK_PATTERN.matcher(text);
            int partStart = 0;

            // Each match is a run of whitespace or dots, or the empty match at the end of input,
            // so the last word is flushed as well. For "hi :)" the matches are " " at 2..3 and the
            // end at 5..5. "hi " is written as text, then ":)" becomes "<i n='happy'/>" followed
            // by the empty delimiter.
            while (matcher.find()) {
                int wordStart = matcher.start();
                int wordEnd = matcher.end();

                // A match that starts where the previous one ended yields no word. For empty text
                // the only match is the end at 0, so nothing is written.
                if (wordStart > partStart) {
                    final String word = text.substring(partStart, wordStart);

                    final String emoticonName = nameByEmoticon.get(word);

                    if (null != emoticonName) {

                        // The emoticon characters are replaced by the tag, and only the delimiter
                        // after them is copied from the source data. The lookup is case-sensitive,
                        // so ":p" and ":P" give different names.
                        String emoticon = "<i n='" + emoticonName + "'/>";

                        super.writeText(emoticon.toCharArray(), 0, emoticon.length(), ignoreSpaces);                            
                        super.writeText(data, start + wordStart, wordEnd - wordStart, ignoreSpaces);
                        
                    } else {
                        // Writes the word and its trailing delimiter in one call.
                        super.writeText(data, start + partStart, wordEnd - partStart, ignoreSpaces);
                    }

                    partStart = wordEnd;
                } else if (wordEnd > wordStart) {
                    // A delimiter with no word before it is written on its own.
                    super.writeText(data, start + wordStart, wordEnd - wordStart, ignoreSpaces);
                    partStart = wordEnd;
                }
            }
        }

        /**
         * Splits text into words at whitespace and dots; the end of input also ends a word.
         */
        private static final Pattern WORD_BREAK_PATTERN = Pattern
                .compile("[\\s\\.]+" // whitespace and dots
                        + "|\\z" // empty match (so end of string breaks a word)
                );

        @Override
        protected void onLineBreak() throws IOException { 
            // Line breaks are written as "\n" in MySpace text.
            write(EmoticonHtmlCodec.NEW_LINE); 
        }
        

        /** 
         * {@inheritDoc} */
        @Override
        protected void popAttributes(final Element element) throws IOException {
            super.popAttributes(element);
            
            // The empty checks keep an unmatched pop from throwing EmptyStackException.
            if (!closingTags.empty()) {
                final String tag = closingTags.pop();
                write(tag);
            }
            
            if (!styleStack.empty()) {
                styleStack.pop();
            }
        }

        /** 
         * {@inheritDoc} */
        @Override
        protected boolean isLineBreak(final Element element) {
            // If the base check fails, or the element reaches past the end of the range being
            // written, only an explicit br element counts as a line break.
            if (!super.isLineBreak(element) || element.getEndOffset() > getEndOffset()) {
                // try tag "br"
                return element.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.BR;
            }
            return true;
        }
    } // class HtmlEncoder

    /** Font style formatting and color values. */
    private final static class TextStyle {

        /** Flag (the mask) for boldface formatting. */
        private final static int BOLD_FLAG = 1;

        /** Flag (the mask) for italic formatting. */
        private final static int ITALIC_FLAG = 2;

        /** Flag (the mask) for underlining. */
        private final static int UNDERLINE_FLAG = 4;

        /** Constructs the MySpace text style with default values. */
        TextStyle(final MySpacePropertyKeys settings) {
            // All values start as null, so this style sets no attribute of its own, and the
            // defaults are used only when an update* call resets a set value. A font size setting
            // of 10 becomes the text "10".
            reset();
            
            defaultForeColor = settings.parseColor("EIMMsTextColorForeDef");
            defaultBackColor = settings.parseColor("EIMMsTextColorBackDef");
            defaultFamily = settings.parseChar("EIMMsTextFontFamilyDef");
            defaultSize = String.valueOf(settings.parseInt("EIMMsTextFontSizeDef"));
        }
        
        /**
         * Copy constructor
         * @param src source style
         */
        private TextStyle(TextStyle src) {
            // Every field is copied, defaults included, so the copy resets to the same defaults.
            this.foreColor = src.foreColor;
            this.backColor = src.backColor;
            this.family = src.family;
            this.size = src.size;
            this.style = src.style;
            this.href = src.href;
            defaultForeColor = src.defaultForeColor;
            defaultBackColor = src.defaultBackColor;   
            defaultFamily = src.defaultFamily;
            defaultSize = src.defaultSize;            
        }

        /** Resets all attributes as if they never have been set. */
        public void reset() {
            foreColor = null;
            backColor = null;
            family = null;
            size = null;
            style = 0;
            href = null;
        }

        /** Sets all style properties at once.
         * @param value A combination of style flags. */
        public void setStyle(final int value) {
            style = value;
        }

        /** Sets up the boldface formatting.
         * @param state {@code true} to set bold style or {@code false} to remove bold style. */
        public void setBold(final boolean state) {
            if (state) {
                style |= BOLD_FLAG;
            } else {
                style &= ~BOLD_FLAG;
            }
        }

        /** Sets up the italic formatting.
         * @param state {@code true} to set italic style or {@code false} to remove italic style. */
        public void setItalic(final boolean state) {
            if (state) {
                style |= ITALIC_FLAG;
            } else {
                style &= ~ITALIC_FLAG;
            }
        }

        /** Sets up the underlining.
         * @param state {@code true} to set the underlining mode or {@code false} to remove the underlining mode. */
        public void setUnderline(final boolean state) {
            if (state) {
                style |= UNDERLINE_FLAG;
            } else {
                style &= ~UNDERLINE_FLAG;
            }
        }

        /** Sets up the text color.
         * @param value The color. Can be {@code null} to reset color value. */
        public void setForeColor(final Color value) {
            foreColor = value;
        }

        /** Sets up the background color.
         * @param value The color. Can be {@code null} to reset color value. */
        public void setBackColor(final Color value) {
            backColor = value;
        }

        /** Sets up the font family.
         * @param value A font family name. Can be {@code null} to reset the value. */
        public void setFamily(final String value) {
            family = value;
        }

        /** Sets up the font size.
         * @param value A font size in points. */
        public void setSizeValue(final int value) {
            final String text_value = String.valueOf(value);
            setSizeText(text_value);
        }

        /** Sets up the font size in text units.
         * @param value A text value. Can be {@code null} to reset the value. */
        public void setSizeText(final String value) {
            size = value;
        }

        /** Sets up the link target.
         * @param value A destination. Can be {@code null} to reset the value. */
        public void setHref(final String value) {
            href = value;
        }

        public Color getForeColor() {
            return foreColor;
        }

        public Color getBackColor() {
            return backColor;
        }

        public String getFamily() {
            return family;
        }

        /** Gets current font size as a textual value.
         * @return The font size. */
        public String getSize() {
            return size;
        }

        public int getStyle() {
            return style;
        }

        public String getHref() {
            return href;
        }

        @Override
        public String toString() {
            final StringBuilder buf = new StringBuilder();

            buf.append("colorFore=").append(null != foreColor ? EIMHtmlUtil.toStringHex(foreColor) : "null").append(
                    "colorBack=").append(null != backColor ? EIMHtmlUtil.toStringHex(backColor) : "null");
            buf.append(", family='").append(family).append('\'');
            buf.append(", size=").append(size);
            buf.append(", style=").append(style);
            buf.append(", href='").append(href).append('\'');

            return buf.toString();
        }

        /** Updates current font family.
         * @param value A font family name. Can be {@code null} to reset the value to the default.
         * @return {@code true} if the value has changed. */
        public boolean updateFamily(String value) {
            // Null means "not specified". Null over null is no change, and a value over null is
            // taken as given. Null over a set value resets to the default family and counts as a
            // change even if the default equals the old value. Names compare ignoring case, so
            // "arial" after "Arial" is no change.
            if (null == family) {
                if (null == value) {
                    // reset to the same value
                    return false;
                }
            } else if (null != value) {
                if (family.equalsIgnoreCase(value)) {
                    // same value
                    return false;
                }
            } else {
                value = this.defaultFamily;
            }

            family = value;

            return true;
        }

        /** Updates current font size in text units.
         * @param value A text value. Can be {@code null} to reset the value to the default.
         * @return {@code true} if the value has changed. */
        public boolean updateSize(String value) {
            // The same rules as updateFamily apply: values compare ignoring case, and a reset
            // falls back to the configured default size.
            if (null == size) {
                if (null == value) {
                    // reset to the same value
                    return false;
                }
            } else if (null != value) {
                if (size.equalsIgnoreCase(value)) {
                    // same value
                    return false;
                }
            } else {
                value = this.defaultSize;
            }

            size = value;

            return true;
        }

        /**
         * The same rules as updateFamily apply, with colors compared by equals. A reset falls back
         * to the configured default foreground.
         */
        public boolean updateForeColor(Color value) {
            if (null == foreColor) {
                if (null == value) {
                    // reset to the same value
                    return false;
                }
            } else if (null != value) {
                if (foreColor.equals(value)) {
                    // same value
                    return false;
                }
            } else {
                value = this.defaultForeColor;
            }

            foreColor = value;

            return true;
        }

        /** Updates the background color.
         * @param value The color. Can be {@code null} to reset the value to the default.
         * @return {@code true} if the value has changed. */
        public boolean updateBackColor(Color value) {
            // The same rules as updateForeColor apply, with a reset falling back to the configured
            // default background.
            if (null == backColor) {
                if (null == value) {
                    // reset to the same value
                    return false;
                }
            } else if (null != value) {
                if (backColor.equals(value)) {
                    // same value
                    return false;
                }
            } else {
                value = this.defaultBackColor;
            }

            backColor = value;

            return true;
        }

        /** Updates the style flags.
         * @param value A combination of style flags.
         * @return {@code true} if the flags have changed. */
        public boolean updateStyle(int value) {
            // The flags are compared as a whole. There is no default, so 0 (no emphasis) is an
            // ordinary value.
            if (value == style) {
                return false;
            }

            style = value;

            return true;
        }

        private Color foreColor;
        private Color backColor;
        private String family;
        private String size;
        private int style;
        private String href;
        private final Color defaultForeColor;
        private final Color defaultBackColor;
        private final String defaultFamily;
        private final String defaultSize;
    }

    /** MySpace-markup-to-HTML decoder. */
    private final static class HtmlDecoder {

        /** Appends a string to destination. */
        private void appendText(final String text) {
            StringBuilder collectorStyle;

            // Each current attribute becomes one CSS declaration, such as "font-weight: bold;".
            // With no attributes set, the text is written without a span.
            if (currentAttributes.getAttributeCount() > 0) {
                collectorStyle = new StringBuilder(currentAttributes.getAttributeCount() * 20);

                for (Enumeration<?> names = currentAttributes.getAttributeNames(); names.hasMoreElements();) {
                    final Object attrib_key = names.nextElement();

                    collectorStyle.append(attrib_key).append(": ");
                    collectorStyle.append(currentAttributes.getAttribute(attrib_key)).append(";");
                }
            } else {
                collectorStyle = null;
            }

            if (EmoticonHtmlCodec.logDecode) {
                EIMLogger.getInstance().traceInfo(
                        EIMLogger.LogModule.MS,
                        "Input text '" + text + "' style '" + collectorStyle
                                + DbgEx.toString("'\nFrom attributes:", currentAttributes, 0));
            }

            if (null != collectorStyle) {
                output.append("<span ");
                output.append(HTML.Attribute.STYLE);
                output.append("=\"");
                // The style goes into a double-quoted attribute, so & and " are escaped.
                output.append(collectorStyle.toString().replace("&", "&amp;").replace("\"", "&quot;"));
                output.append("\">");
            }
            
            // Only relative, http, https, ftp and mailto targets become anchors. Other targets are
            // written without a link, and linkHref is still cleared below.
            final boolean hasLink = linkHref != null && isWebLink(linkHref);

            if(hasLink){
                output.append("<a href=\"");
                output.append(linkHref.replace("&", "&amp;").replace("\"", "&quot;"));
                output.append("\">");
            }

            final String escapedText = EIMHtmlUtil.escapeHtmlString(text);

            output.append(escapedText);
            
            if(linkHref != null){
                if (hasLink) {
                    output.append("</a>");
                }
                linkHref = null;
            }

            if (null != collectorStyle) {
                output.append("</span>");
            }
        }

        /** Tells whether a link location is relative or uses a web or mail scheme. */
        private static boolean isWebLink(final String href) {
            // Without a colon there is no scheme, so the location is relative. A colon after '/',
            // '?' or '#' belongs to a path, query or fragment, as in "page?t=1:2", so that
            // location is relative too.
            final String trimmed = href.trim();
            final int colon = trimmed.indexOf(':');
            if (colon < 0) {
                return true;
            }
            final String prefix = trimmed.substring(0, colon);
            if (prefix.indexOf('/') >= 0 || prefix.indexOf('?') >= 0 || prefix.indexOf('#') >= 0) {
                return true;
            }
            // Lowercasing with a fixed locale makes "HTTP" match whatever the default locale is.
            final String scheme = prefix.toLowerCase(Locale.ENGLISH);
            return scheme.equals("http") || scheme.equals("https") || scheme.equals("ftp")
                    || scheme.equals("mailto");
        }

        private void applyTag(String nodeName, final NamedNodeMap attributes) {
            // Tag names match ignoring case. In <f>, f is the family, h the size in points and s
            // the style flags.
            if (nodeName.equalsIgnoreCase("f")) {
                // font tag
                String str;

                str = XmlUtils.getAttribute(attributes, "f", null);
                if (null != str) {
                    putAttribute(CSS.Attribute.FONT_FAMILY, str);
                }

                str = XmlUtils.getAttribute(attributes, "h", null);
                if (null != str) {
                    // h='12' becomes the CSS size "12pt".
                    putAttribute(CSS.Attribute.FONT_SIZE, str + "pt");
                }

                str = XmlUtils.getAttribute(attributes, "s", null);
                if (null != str) {
                    // This uses the same TextStyle masks the encoder writes. s='3' sets bold and
                    // italic and removes underline. A non-numeric value throws
                    // NumberFormatException.
                    final int style = Integer.parseInt(str);
                    setBold((style & TextStyle.BOLD_FLAG) == TextStyle.BOLD_FLAG);
                    setItalic((style & TextStyle.ITALIC_FLAG) == TextStyle.ITALIC_FLAG);
                    setUnderline((style & TextStyle.UNDERLINE_FLAG) == TextStyle.UNDERLINE_FLAG);
                }
            } else if (nodeName.equalsIgnoreCase("c")) {
                final String color = XmlUtils.getAttribute(attributes, "v", null);
                if (null != color) {
                    // correct tag
                    setForeground(parseColorOrDefault(color, Color.BLACK));
                }
            } else if (nodeName.equalsIgnoreCase("b")) {
                final String color = XmlUtils.getAttribute(attributes, "v", null);
                if (null != color) {
                    // correct tag
                    setBackground(parseColorOrDefault(color, Color.BLACK));
                }
            } else if (nodeName.equalsIgnoreCase("a")) {
                // reference tag
	            final String theHref =  XmlUtils.getAttribute(attributes, "h", null);
	            if (theHref != null) {
	                // A tag without h leaves any pending link unchanged.
	                linkHref = theHref;
	            }
            } else if (nodeName.equalsIgnoreCase("i")) {
                final String iconName = XmlUtils.getAttribute(attributes, "n", null);
                if (null != iconName) {
                    // The name lookup is case-sensitive.
                    emoticonName = emoticonByName.get(iconName);
                }
            } else if (nodeName.equalsIgnoreCase("p")) {
                // empty text tag
            } else if (EmoticonHtmlCodec.logDecode) {
                EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.MS,
                        "Skip tag: " + nodeName + " with attributes: " + attributes);
            }
        }

        /** Parses MySpace markup and composes HTML from it. */
        final public String parseMarkup(final String source) throws CodecException {
            // Text that does not start with "<" is taken as plain text and returned HTML-escaped.
            if (!source.startsWith("<")) {
                return EIMHtmlUtil.escapeHtmlString(source);
            }

            // The capacity is an estimate only, and the buffer grows as needed. The output and
            // attributes are reset on every call.
            output = new StringBuffer((int)(source.length() * 1.5));
            currentAttributes = new SimpleAttributeSet();

            try {
                // A font attribute written with doubled quotes is rewritten into a form the XML
                // parser accepts. f=""Times New Roman"" becomes f="Times New Roman".
                final String data = source.replaceAll("(f=\"\")(\\S.*)(\"\")", "f=\"$2\"");
                final Document dom = XmlUtils.parseString(data);

                walkElement(dom.getDocumentElement());

                return output.toString();
            } catch (final SAXException ex) {
                // Malformed markup surfaces as a CodecException, and decodeConverted then keeps
                // the undecoded message.
                throw new CodecException(ex);
            }
        }

        /** Sets an additional text attribute in the current attributes.
         * @param name Attribute name. Cannot be {@code null}.
         * @param value Attribute value. Cannot be {@code null}. */
        private void putAttribute(final CSS.Attribute name, final Object value) {
            // Null values are rejected here rather than stored.
            if (null == value) {
                throw new NullPointerException("att value");
            }
            currentAttributes.addAttribute(name, value);
        }

        /** Removes a text attribute from the current attributes.
         * @param name Attribute name. Cannot be {@code null}. */
        private void removeAttribute(final CSS.Attribute name) {
            currentAttributes.removeAttribute(name);
        }

        /** Sets up or removes an attribute in the current attributes.
         * @param name Attribute name. Cannot be {@code null}.
         * @param flag A flag that indicates desired state.
         * @param value Attribute value. Cannot be {@code null}. */
        private void toggleAttribute(final CSS.Attribute name, final boolean flag, final Object value) {
            if (flag) {
                currentAttributes.addAttribute(name, value);
            } else {
                currentAttributes.removeAttribute(name);
            }
        }

        /** Sets up bold text style in the current attributes.
         * @param state {@code true} to set the style or {@code false} to reset. */
        private void setBold(final boolean state) {
            toggleAttribute(CSS.Attribute.FONT_WEIGHT, state, "bold");
        }

        /** Sets up italic text style in the current attributes.
         * @param state {@code true} to set the style or {@code false} to reset. */
        private void setItalic(final boolean state) {
            toggleAttribute(CSS.Attribute.FONT_STYLE, state, "italic");
        }

        /** Sets up underlining mode in the current attributes.
         * @param state {@code true} to set the mode or {@code false} to reset. */
        private void setUnderline(final boolean state) {
            toggleAttribute(CSS.Attribute.TEXT_DECORATION, state, "underline");
        }

        /** Sets up text color in the current attributes.
         * @param value Color. Can be {@code null} to reset the color. */
        private void setForeground(final Color value) {
            if (null != value) {
                putAttribute(CSS.Attribute.COLOR, EIMHtmlUtil.toStringRGB(value));
            } else {
                removeAttribute(CSS.Attribute.COLOR);
            }
        }

        /** Sets up background color in the current attributes.
         * @param value Color. Can be {@code null} to reset the color. */
        private void setBackground(final Color value) {
            if (null != value) {
                putAttribute(CSS.Attribute.BACKGROUND_COLOR, EIMHtmlUtil.toStringRGB(value));
            } else {
                removeAttribute(CSS.Attribute.BACKGROUND_COLOR);
            }
        }

        /**
         * The value is tried with parseColor, then as the names "white" and "black", then with
         * parseColorHex. Any other value gives defaultValue.
         */
        private Color parseColorOrDefault(final String colorValue, final Color defaultValue) {
            try {
                return EIMHtmlUtil.parseColor(colorValue);
            } catch (final Exception cx) {
                // try another formats
                if ("white".equals(colorValue)) {
                    return Color.WHITE;
                }
                if ("black".equals(colorValue)) {
                    return Color.BLACK;
                }

                try {
                    return EIMHtmlUtil.parseColorHex(colorValue);
                } catch (final Exception cx2) {
                    // ignore
                }
            }

            return defaultValue;
        }

        private SimpleAttributeSet currentAttributes;

        /** Link location. */
        private String linkHref = null;

        /** Buffer for the emoticon name. */
        private String emoticonName = null;

        /** Destination HTML. */
        private StringBuffer output;

        private void walkElement(final org.w3c.dom.Element element) {
            // A copy of the parent's attributes is taken before applyTag changes them and restored
            // after the children. A tag's style therefore covers only its own subtree.
            SimpleAttributeSet attributesSaved = (SimpleAttributeSet)currentAttributes.copyAttributes();
            final String elementName = element.getTagName();

            applyTag(elementName, element.getAttributes());
            
            // The link target is written as the link's text. appendText clears linkHref
            // afterwards, so the link wraps only this run.
            if(linkHref != null){
                appendText(linkHref);
            }            
            

            // An emoticon tag becomes its text form, so <i n='happy'/> gives ":)". An unknown name
            // looks up null and writes nothing.
            if (null != emoticonName) {
                appendText(emoticonName);
                emoticonName = null;
            }

            // descent and process all nodes
            final NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); ++i) {
                Node childNode = children.item(i);
                // Only element and text nodes are walked; comments and processing instructions are
                // dropped.
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    walkElement((org.w3c.dom.Element)childNode);
                } else if (childNode.getNodeType() == Node.TEXT_NODE) {
                    final String data = ((Text)childNode).getData();
                    appendText(data);
                }
            }

            // restore attributes of the parent element
            currentAttributes = attributesSaved;
        }
    } // class HtmlDecoder
}
