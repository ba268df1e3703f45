/*
 * One option of a select: its value and selected flag come from the tag's attributes, and the
 * display text is set afterwards from the characters the parser collects between the option's
 * start and end tags. FormParser creates it on the start tag and hands it to Select.addOption on
 * the end tag.
 */
package com.zalrelix.eim.util.form;

import com.zalrelix.eim.dev.EIMLogger;

import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;

public final class FormOption extends FormElement {

    // private

    private final String value;                                                                                                         // Attribute.VALUE
    private final boolean selected;                                                                                                     // Attribute.SELECTED
    /**
     * Stays null when the parser saw no text inside the option.
     */
    private String text;                                                                                                                // between start and end handleTag

    // constructors

    FormOption(final AttributeSet attrs) {

        super(attrs);

        // The value is obligatory, so a missing one throws IllegalArgumentException; FormParser
        // checks for it before constructing.
        value = getStringAttribute(attrs, HTML.Attribute.VALUE, false);
        // Selected is a boolean attribute: any String value present counts as true, whatever its
        // content.
        selected = null != getStringAttribute(attrs, HTML.Attribute.SELECTED, true);
    }

    // setter

    void setText(final String text) {

        if (null == text) {
            throw new NullPointerException("text");
        }
        // A second call replaces the earlier text but logs a warning first.
        if (null != this.text) {
            EIMLogger.getInstance().traceWarn(logScope, "Override text '" + this.text + "' with: '" + text);
        }

        this.text = text;
    }

    // getter

    public String getValue() {

        return value;
    }

    public boolean isSelected() {

        return selected;
    }

    public String getText() {

        return text;
    }

    // overridden

    @Override
    public String toString() {

        return "Option " + super.toString() + ", value='" + value + '\'' + ", text='" + text + '\'';
    }
}
