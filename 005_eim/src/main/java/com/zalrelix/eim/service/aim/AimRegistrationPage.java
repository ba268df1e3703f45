/*
 * Reads an HTML registration reply through parser callbacks and decides whether it reports success
 * or an error message. Start tags only arm flags. A span with id error arms capture of the next
 * text as the message. A javascript script tag arms a scan of the next text for an error_field
 * assignment. A closeErrorPage link marks success when no error is recorded. The next text or
 * comment chunk, through processText, consumes whichever flag is armed. The static parse methods
 * run a new instance over a whole reader and return it for isSuccess and getErrorMessage.
 */
package com.zalrelix.eim.service.aim;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.util.text.EimHtmlDocument.DtdParser;

public class AimRegistrationPage extends OscarRegistrationPage {
    private static final String JS_TYPE = "text/javascript";
    private static final String ERROR_ID = "error";
    private static final String CLOSE_ERROR_HREF = "javascript:closeErrorPage()";
    /**
     * Captures the quoted value of an assignment such as var error_field = 'password'; group 1
     * then holds password, and the lazy match stops at the first quote followed by a semicolon.
     */
    private static final Pattern ERROR_FIELD_PATTERN = Pattern.compile("var\\s+error_field\\s*=\\s*'(.*?)'\\s*;");
    private static final int ERROR_GROUP = 1;

    private boolean success = false;
    /**
     * null means no error has been seen; an empty string means an error was found without known
     * text, and it still blocks success.
     */
    private String errorMessage = null;

    /**
     * Both flags are set by start tags and cleared by the first text or comment chunk that
     * follows, so only that one chunk is inspected.
     */
    private boolean expectingErrorText = false;
    private boolean expectingScript = false;


    @Override
    public void handleStartTag(final HTML.Tag tag, final MutableAttributeSet attr, final int pos) {
        super.handleStartTag(tag, attr, pos);

        if (HTML.Tag.SCRIPT.equals(tag)) {
            if (JS_TYPE.equalsIgnoreCase((String) attr.getAttribute(HTML.Attribute.TYPE))) {
                // The script scan is armed only while the outcome is still open.
                if (false == success && null == errorMessage) {
                    expectingScript = true;
                }
            }
        } else if (HTML.Tag.SPAN.equals(tag)) {
            if (ERROR_ID.equalsIgnoreCase((String) attr.getAttribute(HTML.Attribute.ID))) {
                if (false == success) {
                    if (null == errorMessage || errorMessage.length() == 0) {
                        // Both flags are set because processText checks expectingScript first; the
                        // empty message also stops a later closeErrorPage link from counting as
                        // success.
                        errorMessage = "";
                        expectingErrorText = true;
                        expectingScript = true;
                    }
                } else {
                    EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.CREATE_ACCOUNT, "AIM registration cannot have error as 'success' is already found");
                }
            }
        } else if (HTML.Tag.A.equals(tag)) {
            if (CLOSE_ERROR_HREF.equalsIgnoreCase((String) attr.getAttribute(HTML.Attribute.HREF))) {
                if (false == success) {
                    // Any recorded error, even an empty one, outranks the close link.
                    if (null == errorMessage) {
                        success = true;
                    } else {
                        EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.CREATE_ACCOUNT, "AIM registration cannot be successful as error is already found: " + errorMessage);
                    }
                } else {
                    EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.CREATE_ACCOUNT, "AIM registration 'success' already fround");
                }
            }
        }
    }

    @Override
    public void handleEndTag(final HTML.Tag tag, final int pos) {
        super.handleEndTag(tag, pos);
    }

    @Override
    public void handleComment(final char[] data, final int pos) {
        super.handleComment(data, pos);
        // Comments go through the same consumer as text, so an armed flag is used up by whichever
        // chunk comes first.
        processText(data);
    }

    @Override
    public void handleText(final char[] data, final int pos) {
        super.handleText(data, pos);
        processText(data);
    }

    private void processText(final char[] data) {
        if (expectingScript) {
            expectingScript = false;

            final String str;

            if (expectingErrorText) {
                expectingErrorText = false;
                // keep only the first sentence of the error text
                errorMessage = new String(data);
                // Example: "Invalid password. Try again." becomes "Invalid password"; text with no
                // dot is kept whole.
                int dot = errorMessage.indexOf('.');
                if (-1 != dot) {
                    errorMessage = errorMessage.substring(0, dot);
                }
            } else {
                // "-1" stands for no match, so a script without error_field leaves the state
                // untouched.
                String errorField = "-1";
                str = new String(data);
                final Matcher m = ERROR_FIELD_PATTERN.matcher(str);
                if (m.find()) errorField = m.group(ERROR_GROUP);

                if (false == "-1".equals(errorField)) {
                    // An unrecognised field such as email yields an empty message, which still
                    // marks the page as failed.
                    errorMessage = errorMessageFor(errorField);
                    success = false;
                }
            }
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private static String errorMessageFor(final String errorField) {
        String result = "";

        // Known field names map to fixed text, null or "-1" map to null, and every other name
        // keeps the empty string it starts with.
        if (null == errorField || "-1".equals(errorField)) {
            result = null;
        } else if ("wordVerify".equals(errorField)) {
            result = "Please enter the characters in the image above without any spaces";
        } else if ("password".equals(errorField)) {
            result = "Please enter a Password that is 6-16 characters using only letters and numbers.";
        } else if ("screen_name".equals(errorField)) {
            result = "Please make sure that the Screen Name field is at least 3 characters long.";
        }

        return result;
    }

    static AimRegistrationPage parseFile(final File file)
            throws IOException {
        return parse(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    }

    static AimRegistrationPage parseString(final String content)
            throws IOException {
        return parse(new StringReader(content));
    }

    static AimRegistrationPage parse(final Reader reader)
            throws IOException {
        final AimRegistrationPage result = new AimRegistrationPage();
        // The reader is closed even when parsing throws, so callers must not reuse it.
        try {
            DtdParser.getInstance().parse(reader, result, true);
        } finally {
            reader.close();
        }
        return result;
    }

}
