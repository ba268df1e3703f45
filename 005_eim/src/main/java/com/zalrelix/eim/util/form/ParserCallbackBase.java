/*
 * Base parser callback that overrides the tag, text, comment and error handlers with empty bodies
 * and adds logging helpers that write warnings to EIMLogger under the scope shared with
 * FormElement. Subclasses override only the handlers they need and call super first; comments and
 * parser errors stay ignored unless a subclass handles them.
 */
package com.zalrelix.eim.util.form;

import com.zalrelix.eim.dev.EIMLogger;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Default implementation for base ParserCallback
 */
public abstract class ParserCallbackBase extends HTMLEditorKit.ParserCallback {

    // constants

    protected final static boolean DEBUG = (0 < 0);
    /**
     * DEBUG, VERBOSE and TRACE all evaluate to false, so anything guarded by them is skipped.
     */
    protected final static boolean VERBOSE = DEBUG;
    private final static boolean TRACE = (0 < 0);

    // protected

    protected void onMessage(final String msg) {
        // do nothing
    }

    /**
     * Reports malformed markup as warnings rather than errors; parsing continues after each call.
     */
    protected void log(final String msg) {

        EIMLogger.getInstance().traceWarn(FormElement.logScope, msg);
    }

    /**
     * Same scope as log, with the throwable passed along to the logger.
     */
    protected void logError(final String inMessage, final Throwable err) {

        EIMLogger.getInstance().traceWarnWithError(FormElement.logScope, inMessage, err);
    }

    // ParserCallback implementation

    @Override
    public void handleStartTag(final HTML.Tag t, final MutableAttributeSet a, final int pos) {
    }

    @Override
    public void handleEndTag(final HTML.Tag t, final int pos) {
    }

    @Override
    public void handleSimpleTag(final HTML.Tag t, final MutableAttributeSet a, final int pos) {
    }

    @Override
    public void handleText(final char[] data, final int pos) {
    }

    /**
     * Comments and parser error reports are dropped silently by default.
     */
    @Override
    public void handleComment(final char[] data, final int pos) {
    }

    @Override
    public void handleError(final String errorMsg, final int pos) {
    }
}
