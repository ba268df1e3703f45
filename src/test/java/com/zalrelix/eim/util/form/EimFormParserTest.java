/*
 * Feeds HTML through Swing's ParserDelegator into FormParser, then queries the forms it collected.
 * The tests check form lookup by id, with and without falling back to the first form, and element
 * lookup by name. They also check attributes such as action and method, and how options of a
 * select are kept.
 */
package com.zalrelix.eim.util.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.swing.text.html.parser.ParserDelegator;

import org.junit.Test;

/**
 * Reading the form of an account registration page: its inputs, selects and options.
 */
public class EimFormParserTest {

    private static FormParser parse(final String html) throws Exception {
        final FormParser parser = new FormParser();
        // The final argument tells the parser to ignore a charset declared in the page.
        new ParserDelegator().parse(new StringReader(html), parser, true);
        return parser;
    }

    @Test
    public void registrationFormIsRead() throws Exception {
        final FormParser parser = parse("<html><body>"
            + "<form name='other' action='/x'></form>"
            + "<form id='reg' action='/register' method='post'>"
            + "<input type='hidden' id='token' name='token' value='abc'>"
            + "<input type='text' id='email' name='email'>"
            + "<select id='country' name='country'>"
            + "<option value='ca'>Canada</option>"
            + "<option value='us' selected>United States</option>"
            + "<option>No value</option>"
            + "</select></form></body></html>");

        // Every form is collected, including the one that is not looked for.
        assertEquals(2, parser.getForms().size());
        final Form form = parser.findForm("reg", false);
        assertNotNull(form);
        assertEquals("/register", form.getAction());
        // The method is reported upper-cased, as POST for method='post'.
        assertEquals("POST", form.getMethod());

        // The lookup with "TOKEN" finds the input named token, so element names match in any case.
        final Input token = (Input) form.findElement("TOKEN");
        assertTrue(token.getType().isHidden());
        assertEquals("abc", token.getValue());

        final Select country = (Select) form.findElement("country");
        // an option without value is not kept
        assertEquals(2, country.getOptionCount());
        assertEquals("us", country.findOptionByText("United States").getValue());
        // The selected attribute without a value is still read as selected.
        assertTrue(country.findOptionByValue("us").isSelected());
        assertNull(country.findOptionByValue("fr"));

        // an unknown name falls back to the first form only when asked
        assertNull(parser.findForm("none", false));
        // With fallback on, an unknown id returns the first form on the page, whose action is /x.
        assertEquals("/x", parser.findForm("none", true).getAction());
    }

    @Test
    public void aFormWithoutActionIsRead() throws Exception {
        final FormParser parser = parse("<html><body><form id='reg' method='post'>"
            + "<input type='hidden' id='token' name='token' value='abc'></form></body></html>");

        final Form form = parser.findForm("reg", false);
        // A form without an action attribute reports null, and its inputs are still read.
        assertNull(form.getAction());
        assertEquals("abc", ((Input) form.findElement("token")).getValue());
    }
}
