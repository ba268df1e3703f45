/*
 * Collects the forms of an HTML document from the callbacks Swing's HTML parser makes in document
 * order. The fields currentForm, currentSelect and currentOption track which elements are open:
 * start tags set them, end tags clear them, and text seen while an option is open is buffered in
 * optionText and attached when the option closes. Malformed nesting is logged and recovered from:
 * a new form or select while one is open replaces it, and inputs or selects outside a form are
 * dropped. State is never reset, so forms from every parse with this instance accumulate in one
 * list read through getForms or findForm.
 */
package com.zalrelix.eim.util.form;


import java.util.LinkedList;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;

public class FormParser extends ParserCallbackBase {

    // private

    private final List<Form> forms;
    private Form currentForm = null;
    private Select currentSelect = null;
    private FormOption currentOption = null;
    /**
     * Shared buffer for option text; handleOptionEnd empties it whenever an option closes.
     */
    private StringBuilder optionText = new StringBuilder();

    // constructors

    public FormParser() {

        forms = new LinkedList<Form>();
    }

    // getter

    public final List<Form> getForms() {

        // Returns the live list itself, not a copy.
        return forms;
    }

    /**
     * Matches name against either the form's name or its id, case-sensitively, unlike
     * Form.findElement; an empty list returns null, and a null name throws NullPointerException
     * once a form exists.
     */
    public final Form findForm(final String name, final boolean useFirstIfNone) {

        final List<Form> forms = getForms();
        if (forms.size() <= 0) {
            log("No form presented");
            return null;
        }

        if (forms.size() > 1) {
            log("More than one form presented");
        }

        Form form = null;
        // The loop never breaks, so the last match wins: with two forms named "login" the second
        // is returned.
        for (final Form f2 : (List<Form>) (List) forms) {

            if (name.equals(f2.getName()) || name.equals(f2.getId())) {
                form = f2;
            }
        }

        if (null == form) {
            log("Cannot find form with name/id " + name);
            if (useFirstIfNone) {
                // Fallback to the first form in document order when no name or id matched.
                form = (Form) ((List) forms).get(0);
            }
        }

        return form;
    }

    // ParserCallbackBase implementation

    @Override
    public void handleStartTag(final HTML.Tag t, final MutableAttributeSet a, final int pos) {

        super.handleStartTag(t, a, pos);
        if (HTML.Tag.FORM.equals(t)) {

            // The unclosed form was already added to the list, so it keeps the elements it
            // received; only the open-form pointer moves.
            if (null != currentForm) {
                log("Latest form is not closed on " + pos);
                currentForm = null;
            }

            currentForm = new Form(a);
            ((List) forms).add(currentForm);
        } else if (HTML.Tag.INPUT.equals(t)) {
            handleInput(a, pos);
        } else if (HTML.Tag.SELECT.equals(t)) {
            handleSelect(a, pos);
        } else if (HTML.Tag.OPTION.equals(t)) {

            // Options outside an open select are ignored entirely, so their text is never
            // buffered.
            if (null == currentSelect) {
                log("Option out of select or form on " + pos);
                return;
            }

            final String value = FormElement.getStringAttribute(a, HTML.Attribute.VALUE);
            // Skipping options without a String value also keeps the FormOption constructor, which
            // demands one, from throwing.
            if (null == value) {
                log("No value in option on " + pos);
            } else {
                currentOption = new FormOption(a);
            }
        }
    }

    @Override
    public void handleEndTag(final HTML.Tag t, final int pos) {

        super.handleEndTag(t, pos);
        if (HTML.Tag.FORM.equals(t)) {
            if (null == currentForm) {
                log("No form start tag on " + pos);
            } else {
                currentForm = null;
            }
        } else if (HTML.Tag.SELECT.equals(t)) {

            if (null != currentSelect) {
                currentSelect = null;
            } else {
                log("Close select tag without open on " + pos);
            }
        } else if (HTML.Tag.OPTION.equals(t)) {
            handleOptionEnd(pos);
        }
    }

    @Override
    public void handleSimpleTag(final HTML.Tag t, final MutableAttributeSet a, final int pos) {

        super.handleSimpleTag(t, a, pos);
        // Input is an empty element that the Swing parser reports here; both this path and
        // handleStartTag share handleInput.
        if (HTML.Tag.INPUT.equals(t)) {
            handleInput(a, pos);
        }
    }

    @Override
    public void handleText(final char[] data, final int pos) {

        super.handleText(data, pos);
        // Text can arrive in several chunks for one option, so it is appended rather than
        // assigned.
        if (null != currentOption) {
            optionText.append(data);
        }
    }

    // private

    private void handleInput(final MutableAttributeSet a, final int pos) {

        if (null == currentForm) {
            log("Input out of form " + pos);
        } else {

            final Input input = new Input(a);
            currentForm.addNode(input);
        }
    }

    private void handleSelect(final MutableAttributeSet a, final int pos) {

        if (null == currentForm) {
            log("Select out of form on " + pos);
        } else {

            // The unclosed select stays attached to the form with whatever options it already
            // received.
            if (null != currentSelect) {
                log("Latest select is not closed on " + pos);
                currentSelect = null;
            }

            currentSelect = new Select(a);
            currentForm.addNode(currentSelect);
        }
    }

    private void handleOptionEnd(final int pos) {

        if (null == currentOption) {
            log("End option tag without start on " + pos);
            return;
        }

        try {
            // Never null here, because the constructor required the value attribute.
            final String value = currentOption.getValue();
            // options with an empty value are skipped
            if (value.length() <= 0) {
                return;
            }

            // The text is trimmed, e.g. "  Red \n" becomes "Red"; with an empty buffer the
            // option's text stays null.
            if (optionText.length() > 0) {
                currentOption.setText(optionText.toString().trim());
            }

            // Select.addOption drops an option whose value and text match one already present.
            currentSelect.addOption(currentOption);
        } finally {

            // Runs on every exit, including the early return for empty values, so the next option
            // starts with an empty buffer and no open option.
            optionText.delete(0, optionText.length());
            currentOption = null;
        }
    }
}
