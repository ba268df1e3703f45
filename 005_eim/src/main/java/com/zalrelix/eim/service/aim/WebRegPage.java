/*
 * Parses a web registration page, keeping the first captcha image URL and exposing the form named
 * webreg through the inherited form lookup. IcqRegistrationPage extends this class, so its captcha
 * handling also runs while a registration reply is parsed. The static parse methods run a new
 * instance over a whole reader, close it and return it.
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

public class WebRegPage extends FormParser {
    private static final String CAPTCHA_PREFIX = "/img/aa_img.php?gnm=";
    private static final String WEBREG_FORM_NAME = "webreg";

    private String captchaUrl = null;

    @Override
    public void handleSimpleTag(final HTML.Tag tag, final MutableAttributeSet attr, final int pos) {
        super.handleSimpleTag(tag, attr, pos);

        if (HTML.Tag.IMG.equals(tag)) {
            String src = (String) attr.getAttribute(HTML.Attribute.SRC);
            // The null check covers img tags without src; the src must start with the captcha path
            // exactly, and only the first match is stored.
            if (null != src && src.startsWith(CAPTCHA_PREFIX)) {
                if (null == captchaUrl)
                    captchaUrl = src;
                else
                    log("Captcha URL already init:\n\t'" + captchaUrl + "'\n\tSkipped: '" + src);
            }
        }
    }

    public final Form getWebRegForm() {
        return findForm(WEBREG_FORM_NAME, true);
    }

    public final String getCaptchaUrl() {
        return captchaUrl;
    }

    static WebRegPage parseFile(final File file)
            throws IOException {
        // File content is decoded as UTF-8 regardless of the platform default.
        return parse(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    }
    static WebRegPage parseString(final String content)
            throws IOException {
        return parse(new StringReader(content));
    }
    static WebRegPage parse(final Reader reader)
            throws IOException {
        final WebRegPage result = new WebRegPage();
        try {
            DtdParser.getInstance().parse(reader, result, true);
        } finally {
            reader.close();
        }
        return result;
    }
}
