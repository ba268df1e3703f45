/*
 * Reads an HTML reply from a web registration and extracts either the new numeric UIN or an error
 * text, on top of the captcha and form capture it inherits. A span with id uin arms UIN capture,
 * and a span with class errorBox arms error capture. Whichever result is found first blocks the
 * other, and the blocked one is logged as a warning. handleText consumes the armed flag on the
 * next text chunk. The static parse methods run a new instance over a whole reader and return it.
 */
package com.zalrelix.eim.service.aim;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.util.text.EimHtmlDocument.DtdParser;

public class IcqRegistrationPage extends WebRegPage {
    private static final String UIN_ID = "uin";
    private static final String ERROR_BOX_CLASS = "errorBox";

    private boolean success = false;
    private Long uin = null;
    private String errorMessage = null;

    private boolean expectingUin = false;
    private boolean expectingError = false;


    @Override
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
        super.handleStartTag(tag, attr, pos);

        if (HTML.Tag.SPAN.equals(tag)) {
            String id = (String) attr.getAttribute(HTML.Attribute.ID);
            String className = (String) attr.getAttribute(HTML.Attribute.CLASS);

            // The id uin is checked before the class, so a span carrying both is treated as the
            // UIN span.
            if (UIN_ID.equalsIgnoreCase(id)) {
                if (null != errorMessage)
                    EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.CREATE_ACCOUNT, "ICQ registration cannot have new UIN while error already found: " + errorMessage);
                else if (null == uin)
                    expectingUin = true;
                else
                    EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.CREATE_ACCOUNT, "ICQ registration new UIN already found: " + uin);
            } else if (ERROR_BOX_CLASS.equalsIgnoreCase(className)) {
                if (null != uin)
                    EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.CREATE_ACCOUNT, "ICQ registration cannot have error while new UIN already found: " + uin);
                else if (null == errorMessage)
                    expectingError = true;
                else
                    EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.CREATE_ACCOUNT, "ICQ registration 'error' already found: " + errorMessage);
            }
        }
    }

    @Override
    public void handleText(char[] data, int pos) {
        super.handleText(data, pos);

        String str;
        if (expectingUin) {
            expectingUin = false;
            // Dots are stripped before parsing, so "123.456.789" becomes 123456789.
            str = new String(data).replaceAll("\\.", "");
            try {
                uin = Long.parseLong(str);
                success = true;
            } catch (NumberFormatException e) {
                EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.CREATE_ACCOUNT, "ICQ registration new UIN found that is not a number: " + str);
            }
        } else if (expectingError) {
            expectingError = false;
            // The whole chunk is kept untrimmed as the message.
            errorMessage = new String(data);
            success = false;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Unboxes uin, so call this only when isSuccess is true; otherwise uin is null and the
     * unboxing throws NullPointerException.
     */
    public long getUin() {
        return uin;
    }

    public String getErrorMessage() {
        return errorMessage;
    }


    static IcqRegistrationPage parseFile(File file)
            throws IOException {
        return parse(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    }
    static IcqRegistrationPage parseString(String content)
            throws IOException {
        return parse(new StringReader(content));
    }
    static IcqRegistrationPage parse(Reader reader)
            throws IOException {
        IcqRegistrationPage result = new IcqRegistrationPage();
        try {
            DtdParser.getInstance().parse(reader, result, true);
        } finally {
            reader.close();
        }
        return result;
    }
}
