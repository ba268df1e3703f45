/*
 * Writes the text of a StyledDocument by walking its element tree recursively from the default
 * root. Each element's attributes, resolved through the style sheet, are pushed before its
 * children are visited and popped afterwards, so the stack matches the path from the root and
 * accumulateAttributes can merge it for the current leaf. Leaves in the writer's range are checked
 * by acceptsElement, and content text is written unless it is empty or a lone newline. Line
 * separators, indentation and wrapping are off, and subclasses shape the output through writeText,
 * isWritable, onContentWritten and onLineBreak.
 */
package com.zalrelix.eim.util.text;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;

import javax.swing.text.AbstractWriter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

public class StyledTextWriter extends AbstractWriter {

	/**
	 * Read once from the logger's tag flags; when false, no detail log text is built.
	 */
	private static final boolean logDetails =  EIMLogger.getInstance().getTagFlag("LogRtfDetails", false);

    protected final StyleSheet styleSheet;
    /**
     * True only while writeText runs inside writeContent, so overrides of the write path can tell
     * element text from other output.
     */
    protected boolean writingText = false;

    private int indentLevel;
    private Segment segment;     // A segment of document text used during block writes
    private final Stack<AttributeSet> attributeStack;

    public StyledTextWriter(Writer w, StyledDocument doc) {
        super(w, doc);
        setIndentSpace(0);
        setLineSeparator("");
        setLineLength(Integer.MAX_VALUE);
        // A document that is not an HTMLDocument gets a fresh style sheet for resolving
        // attributes.
        styleSheet = (doc instanceof HTMLDocument) ? ((HTMLDocument)doc).getStyleSheet(): new StyleSheet();
        this.attributeStack  = new Stack<AttributeSet>();
    }

    @Override
    public void write() throws IOException, BadLocationException {
        // Resets state so each write starts with an empty stack; the one segment is reused by
        // every writeContent call in this run.
        indentLevel = 0;
        segment = new Segment();
        attributeStack.clear();
        Element root = getDocument().getDefaultRootElement();
        walk(root);
    }

    protected int getIndentLevel() { return indentLevel; }

    protected boolean acceptsElement(Element elem) { return true; } // Everything

    protected boolean isContentElement(Element elem) {
        return elem.getName().equals("content");
    }

    protected boolean isLineBreak(Element elem) {
        Object cr = elem.getAttributes().getAttribute("CR");
        return (cr instanceof Boolean && (Boolean) cr);
    }

    // Copy attributes from the stack in order of adding
    // Remove the name attribute, because we do not use it
    // and in particular not the name attribute of the top element
    protected AttributeSet accumulateAttributes() {
        // Later sets override earlier ones, and the stack iterates from the root upward, so the
        // innermost element's values win.
        SimpleAttributeSet accum = new SimpleAttributeSet();
        for (AttributeSet s : attributeStack) {
            accum.addAttributes(s);
        }
        accum.removeAttribute(StyleConstants.NameAttribute);
        if (logDetails) {
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.RTF, "Attr accumulated:\n" + DbgEx.toString(null, accum, getIndentLevel()+1));
        }
        return accum;
    }

    private void walk(Element elem) throws IOException, BadLocationException {
        // Push and pop bracket the visit of every element, leaf or not, which keeps the stack
        // balanced even when nothing is written.
        pushAttributes(elem);
        if (elem.isLeaf()) {
            if (true == inRange(elem)) { writeElement(elem); }
        } else {
            int elemCount = elem.getElementCount();
            for (int i=0; i < elemCount; i++) {
                walk(elem.getElement(i));
            }
        }
        popAttributes(elem);
        // Checked after the element and its children are done, so the break follows the content it
        // ends.
        if (true == isLineBreak(elem)) {
            if (logDetails) {
                EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.RTF, "Break line elem:\n" + DbgEx.toString(null, elem, false, true, getIndentLevel()));
            }
            onLineBreak();
        }
    }

    protected void writeElement(Element elem) throws IOException, BadLocationException {
        boolean accepted = acceptsElement(elem);
        if (false == accepted) {
            if (logDetails) {
                EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.RTF, "Skip elem:\n" + DbgEx.toString(null, elem, false, true, getIndentLevel()));
            }
            return;
        }
        // Accepted leaves whose name is not "content" produce nothing.
        if (true == isContentElement(elem)) { writeContent(elem); }
    }

    protected void pushAttributes(Element elem) throws IOException {
        AttributeSet eAttr = elem.getAttributes();
        SimpleAttributeSet as = new SimpleAttributeSet();
        // A new empty set is the base, so the element's own attribute set is not changed.
        AttributeSet aRes = styleSheet.addAttributes(as, eAttr); // Resolve through the style sheet
        attributeStack.push(aRes);
    }

    protected void popAttributes(Element elem) throws IOException {
        attributeStack.pop();
    }

    protected void writeContent(Element elem) throws IOException, BadLocationException {
        if (logDetails) {
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.RTF, "Content elem:\n" + DbgEx.toString(null, elem, false, true, getIndentLevel()));
        }

        // Clamps to the writer's range. With a range of 5 to 20 and an element from 3 to 8, only
        // offsets 5 to 8, three characters, are read.
        int start = Math.max(getStartOffset(), elem.getStartOffset());
        int end = Math.min(getEndOffset(), elem.getEndOffset());

        if (start >= end) {
            if (logDetails) {
                EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.RTF, "Skip empty element " + elem);
            }
            return;
        }

        getDocument().getText(start, end - start, segment);
        // A text that is only one newline is skipped. onContentWritten is still called for text
        // that isWritable rejects.
        if (segment.count > 0 && (segment.count != 1 || segment.array[segment.offset] != '\n')) {
            if (isWritable(elem)) {
                writingText = true;
                writeText(segment.array, segment.offset, segment.count, writingText);
                writingText = false;
            }
            onContentWritten(elem);
        } else {
            if (logDetails) {
                EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.RTF, "Skip empty text " + segment.count);
            }
        }
    }

    /**
     * Writes straight through AbstractWriter.write, which ends in output.
     */
    protected void writeText(char[] text, int start, int len, boolean accept) throws IOException {
        write(text, start, len);
    }

    protected boolean isWritable(Element elem) throws IOException {
        return true;
    }

    /**
     * Hook called after each non-empty content element, whether or not its text was written.
     */
    protected void onContentWritten(Element elem) throws IOException {
        // Do nothing
    }

    /**
     * Hook called after any element whose CR attribute is true, once its subtree is written.
     */
    protected void onLineBreak() throws IOException {
        // Do nothing
    }

    // Line separators are never written
    @Override
    protected final void writeLineSeparator() throws IOException {
        // Do nothing
    }

    @Override
    protected void output(char[] chars, int start, int len) throws IOException {
        if (logDetails) {
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.YIM_RTF, DbgEx.toStringIndent(getIndentLevel() + 1) + "*** Write text: '" + new String(chars, start, len) + '\'');
        }
        super.output(chars, start, len);
    }
}
