/*
 * Parses the account registration start page, keeping the first captcha image URL and giving
 * access to the registration form through the inherited form parsing. handleSimpleTag watches img
 * tags. The static parse methods run a new instance over a whole reader, close it and return it
 * for the getters.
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

import com.zalrelix.eim.util.form.Form;
import com.zalrelix.eim.util.form.FormParser;
import com.zalrelix.eim.util.text.EimHtmlDocument.DtdParser;

public class OscarRegistrationPage extends FormParser {
    private static final String CAPTCHA_PREFIX = "/productsweb/WordVerImage?";
    private static final String FORM_NAME = "initRegistrationActionForm";

    private String captchaUrl = null;

    @Override
    public void handleSimpleTag(final HTML.Tag tag, final MutableAttributeSet attr, final int pos) {
        super.handleSimpleTag(tag, attr, pos);

        if (HTML.Tag.IMG.equals(tag)) {
            String src = (String) attr.getAttribute(HTML.Attribute.SRC);
            // The prefix match is case-sensitive against the raw src attribute; only the first
            // matching image is kept, and later ones are logged and skipped.
            if (null != src && src.startsWith(CAPTCHA_PREFIX)) {
                if (null == captchaUrl)
                    captchaUrl = src;
                else
                    log("Captcha URL already init:\n\t'" + captchaUrl + "'\n\tSkipped: '" + src);
            }
        }
    }

    public final Form getRegistrationForm() {
        // Looks up the form named initRegistrationActionForm by name through the inherited
        // findForm.
        return findForm(FORM_NAME, true);
    }

    public final String getCaptchaUrl() {
        return captchaUrl;
    }

    static OscarRegistrationPage parseFile(final File file)
            throws IOException {
        return parse(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    }
    static OscarRegistrationPage parseString(final String content)
            throws IOException {
        return parse(new StringReader(content));
    }
    static OscarRegistrationPage parse(final Reader reader)
            throws IOException {
        final OscarRegistrationPage result = new OscarRegistrationPage();
        try {
            DtdParser.getInstance().parse(reader, result, true);
        } finally {
            reader.close();
        }
        return result;
    }

}
