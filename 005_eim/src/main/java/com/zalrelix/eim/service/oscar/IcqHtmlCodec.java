/*
 * Converts ICQ text between HTML and the other formats, reparsing HTML with a Swing HTMLDocument
 * and rewriting it through a filtered writer inside an HTML/BODY wrapper. encodeHtml parses the
 * input into an IcqHtmlDocument. That document's reader splits each text chunk at the smiley tags
 * that SmileyTagParser finds and emits each one as a FONT element carrying the smiley set uid. The
 * parser keeps the found spans and a pending two-word smiley as state, and it resets them at the
 * start of every chunk. Plain-text and RTF conversion use the TextFormatConverter base.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.TextFormatConverter;
import com.zalrelix.eim.model.exception.CodecException;
import com.zalrelix.eim.util.text.FilteredHtmlWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * Converts ICQ messages between HTML and the other text formats.
 */
class IcqHtmlCodec extends TextFormatConverter {

    private static final boolean debug = false;

    private static final String htmlPatternText = "<html>.*</html>";
    /**
     * matches() needs the whole string to be one html element, with case ignored and newlines
     * allowed inside: "<HTML>\nhi</HTML>" is html, but " <html>x</html>" with a leading space is
     * plain.
     */
    private static final Pattern htmlPattern = Pattern.compile(htmlPatternText, Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);

    public IcqHtmlCodec(final IEIMCaps caps) {
        super(caps);
    }

    @Override
    protected void writeHtml(final Writer writer, final HTMLDocument doc) throws IOException, BadLocationException {

        // Only the body content passes through the filter. The opening and closing tags are always
        // written in upper case, whatever the document held.
        writer.write("<HTML><BODY>");

        final FilteredHtmlWriter filter = new FilteredHtmlWriter(writer, doc, 26);
        filter.write();

        writer.write("</BODY></HTML>");
    }

    @Override
    protected boolean isTooLong(final StatusMessage text) {
        // Any html-format text counts as too long, whatever its length, in addition to the base
        // class test.
        return super.isTooLong(text) || text.getFormat().equals("html");
    }

    String detectFormat(final String text) {
        return htmlPattern.matcher(text).matches() ? "html" : "plain";
    }

    String toPlainText(final StatusMessage text) throws CodecException {
        return htmlToPlain(text).getText();
    }

    String encodeMessage(final StatusMessage text) throws CodecException {
        return htmlToRtf(text).getText();
    }

    String encodeHtml(final StatusMessage text) throws CodecException {

        // Only html input is accepted; any other format reaches the IllegalArgumentException
        // below.
        if (text.getFormat().equals("html")) {

            // result starts as the input, so if parsing or writing fails the original text is
            // returned unchanged.
            StatusMessage result = text;

            try {

                final IcqHtmlDocument doc = new IcqHtmlDocument();
                doc.insertHtml(text.getText());

                final StringWriter writer = new StringWriter();
                writeHtml(writer, doc);

                final String stringBuffer = writer.getBuffer().toString();

                // The rewritten HTML keeps the input's language and timestamp.
                result = new StatusMessage(stringBuffer, text.getLanguage(), text.getTimestamp(), "html");

            } catch (final Exception unknown) {
                OscarHelper.info("Error while encoding ICQ HTML message" + unknown.getMessage());
            }

            return result.getText();
        }

        throw new IllegalArgumentException("Expected HTML format - got: " + text.getFormat());
    }

    /**
     * The set uid is stored under the "sml" key, and this attribute set is given to the FONT start
     * tag of each smiley span.
     */
    private static MutableAttributeSet createSmileyAttributes(final String smileySetUid) {
        final MutableAttributeSet returned = new SimpleAttributeSet();
        returned.addAttribute("sml", smileySetUid);
        return returned;
    }

    private static class IcqHtmlDocument extends HTMLDocument {

        private final HTMLEditorKit kit = new HTMLEditorKit();

        public IcqHtmlDocument() {
            super(new StyleSheet());
            setAsynchronousLoadPriority(4);
            setTokenThreshold(100);
        }

        public void insertHtml(final String html) throws CodecException {

            try {

                // Inserting at offset 0 with zero pop and push depths and no insert tag makes the
                // editor kit ask this document for a reader. That reader is the IcqHtmlReader, and
                // it does the smiley splitting.
                kit.insertHTML(this, 0, html, 0, 0, null);

            } catch (final BadLocationException oops) {
                throw new CodecException(oops);
            } catch (final IOException failure) {
                throw new CodecException(failure);
            }
        }

        @Override
        public String toString() {
            return "EIMIcqHtmlDoc" + DbgEx.toString(this);
        }

        @Override
        public HTMLEditorKit.ParserCallback getReader(int pos, int popDepth, int pushDepth, HTML.Tag insertTag) {
            // Every parser callback goes through IcqHtmlReader, so smiley handling applies to all
            // inserted HTML.
            return new IcqHtmlReader(pos, popDepth, pushDepth, insertTag);
        }

        @Override
        public HTMLEditorKit.ParserCallback getReader(int pos) {
            return getReader(pos, 0, 0, null);
        }

        private class IcqHtmlReader extends HTMLDocument.HTMLReader {

            /**
             * There is one parser per reader; found tags and any pending partial smiley are
             * cleared for each chunk.
             */
            private final SmileyTagParser smileyParser = new SmileyTagParser();

            public IcqHtmlReader(final int offset, final int popDepth, final int pushDepth, final HTML.Tag insertTag) {
                super(offset, popDepth, pushDepth, insertTag);
            }

            @Override
            public void handleText(final char[] data, int pos) {

                // The whole data array becomes the chunk text, and the span offsets are positions
                // in this string.
                final String text = new String(data);

                if (null != text && text.length() > 0) {

                    smileyParser.clearTags();
                    smileyParser.analyse(0, text);              // we handle each text piece separately
                    List tags = smileyParser.getFoundTags();

                    // With no spans found, the chunk passes through unchanged as one text call.
                    if (null == tags || tags.size() == 0) {
                        emitText(text, pos);
                    } else {

                        // offset marks the end of the last emitted span. For "hi :) x", the parser
                        // finds ":)" at 3..5, so "hi " is emitted, then the span, then offset
                        // becomes 5 and the tail " x" is emitted after the loop. Each emitted
                        // piece takes the next pos value.
                        int offset = 0;

                        for (TaggedSpan tag : (List<TaggedSpan>) tags) {

                            // Gap text before a span is emitted only when it is not empty, which
                            // is the case when two spans are adjacent.
                            if (offset < tag.start) {
                                emitText(text.substring(offset, tag.start), pos);
                                pos++;
                            }

                            emitTag(tag, pos);
                            pos++;

                            offset = tag.end;
                        }

                        // Emits the text after the last span, if any remains.
                        if (offset < data.length) {
                            emitText(text.substring(offset), pos);
                        }
                    }
                }
            }

            private void emitTag(final TaggedSpan tag, final int pos) {

                // Only FontTagSpan is handled; other span types are dropped. The span's text is
                // the smiley's primary tag, not the typed word, so a typed ":-)" comes out as ":)"
                // inside the FONT element.
                if( tag instanceof FontTagSpan ) {

                    handleStartTag(tag.tag, tag.attributes, pos);

                    emitText(tag.text, pos);

                    handleEndTag(tag.tag, pos);
                }
            }

            private void emitText(final String text, final int pos) {
                // Goes straight to the base reader so that the emitted pieces are not analysed
                // again.
                super.handleText(text.toCharArray(), pos);
            }
        }
    }

    private static class SmileyTagParser {

        private static final boolean enabled = false;

        /**
         * Each match is a run of non-whitespace followed by whitespace or the end: in "a :) b" the
         * words are "a" at 0, ":)" at 2 and "b" at 5.
         */
        private static final Pattern wordPattern = Pattern.compile("(\\S+)(\\s+|$)");

        private static final int wordGroup = 1;

        private final List<TaggedSpan> tags = new ArrayList<TaggedSpan>();

        /**
         * Holds a smiley whose first word has matched only a prefix of its tag, together with that
         * word's start; pendingStart is -1 when there is none.
         */
        private IcqSmiley pendingSmiley = null;
        private int pendingStart = -1;

        public void clearTags() {
            tags.clear();
            pendingSmiley = null;
            pendingStart = -1;
        }

        public List<TaggedSpan> getFoundTags() {
            return tags;
        }

        /**
         * offset is added to each word's start; handleText passes 0, so span positions are
         * relative to the chunk.
         */
        public void analyse(final int offset, final String text) {

            final Matcher wordMatcher = wordPattern.matcher(text);

            while( wordMatcher.find() ) {

                final String word = wordMatcher.group(wordGroup);
                final int start = wordMatcher.start(1);

                processWord(word, (offset + start));
            }
        }

        /**
         * tags are single word essentially
         */
        private boolean processWord(final String word, final int offset) {

            boolean processed = false;

            // A pending smiley always uses up the next word. If that word ends one of its tags,
            // the span runs from pendingStart to the end of this word; if not, the pending state
            // is dropped and the word itself is not looked up. For "*THUMBS UP*", "*THUMBS" at 0
            // becomes pending and "UP*" at 8 gives the span 0..11.
            if( null != pendingSmiley ) {

                if( pendingSmiley.endsWithTag(word) ) {
                    // use the pendingTag to provide attributes
                    final MutableAttributeSet attrs = IcqHtmlCodec.createSmileyAttributes(pendingSmiley.getSmileySetUid());
                    final FontTagSpan tag = new FontTagSpan(pendingSmiley.getPrimaryTag(), attrs, pendingStart, (offset + word.length()));
                    ((List) tags).add(tag);
                }

                pendingSmiley = null;
                pendingStart = -1;
                processed = true;
            }
            else {

                final IcqSmiley smiley = findSmiley(word);

                if( null != smiley ) {

                    // A full match makes a span that covers just this word.
                    if( false == smiley.isPartialMatch() ) {

                        final MutableAttributeSet attrs = IcqHtmlCodec.createSmileyAttributes(smiley.getSmileySetUid());
                        final FontTagSpan tag = new FontTagSpan(smiley.getPrimaryTag(), attrs, offset, (offset + word.length()));
                        ((List) tags).add(tag);
                        processed = true;
                    }
                    else {
                        // smiley is to a certain extent, dependent on where it starts
                        pendingSmiley = smiley;
                        pendingStart = offset;
                        processed = true;
                    }
                }
            }
            return processed;
        }

        private IcqSmiley findSmiley(final String word) {

            IcqSmiley result = null;

            // The smileys are checked in declaration order and the first hit wins. An exact match,
            // with case ignored, is tried before the case-sensitive prefix test for partial
            // smileys: ":-p" matches SMILEY_5.
            for( IcqSmiley smiley : IcqSmiley.values() ) {

                if (smiley.matchesTag(word)) {
                    result = smiley;
                    break;
                }
                else if( smiley.isPartialMatch() ) {
                    if( smiley.startsWithTag(word) ) {
                        result = smiley;
                        break;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Always uses the FONT tag; text is the display text written inside it.
     */
    private static class FontTagSpan extends TaggedSpan {

        public FontTagSpan(final String text, final MutableAttributeSet attrs, int start, int end) {
            super(HTML.Tag.FONT, text, attrs, start, end);
        }
    }

    /**
     * start is inclusive and end is exclusive, both offsets into the chunk string, matching how
     * handleText uses substring.
     */
    private static abstract class TaggedSpan {

        final HTML.Tag tag;
        final String text;

        final MutableAttributeSet attributes;

        final int start;
        final int end;

        public TaggedSpan(final HTML.Tag tag, final String text, final MutableAttributeSet attributes, final int start, final int end) {
            this.tag = tag;
            this.attributes = attributes;
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }
}
