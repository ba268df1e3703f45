/*
 * Base for the form model types: it captures the name and id attributes every element shares and
 * offers static helpers that read typed values from the Swing AttributeSet the parser passes in.
 * Subclasses call super(attrs) and then read their own attributes with these helpers, choosing
 * whether each one is optional or obligatory.
 */
package com.zalrelix.eim.util.form;

import com.zalrelix.eim.dev.EIMLogger;

import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;

public abstract class FormElement {

    // constants

    static final EIMLogger.LogModule logScope = EIMLogger.LogModule.GLOBAL;

    // private

    private final String name;                                                                                                 // Attribute.NAME
    private final String id;                                                                                                   // Attribute.ID

    // constructors

    FormElement(final AttributeSet attrs) {

        // Both are optional, so either is null when the tag lacks the attribute or carries a
        // non-String value.
        name = getStringAttribute(attrs, HTML.Attribute.NAME);
        id = getStringAttribute(attrs, HTML.Attribute.ID);
    }

    // static

    final static String getStringAttribute(final AttributeSet attrs, final HTML.Attribute key) {

        // Shorthand that treats the attribute as optional.
        return getStringAttribute(attrs, key, true);
    }

    /**
     * Rules: a String value is returned as is; otherwise an optional attribute yields null,
     * whether absent or of another class, while an obligatory one throws IllegalArgumentException
     * naming whether it was missing or of the wrong class.
     */
    final static String getStringAttribute(final AttributeSet attrs, final HTML.Attribute key, final boolean isOptional) throws NullPointerException,
        IllegalArgumentException {

        if (null == key) {
            throw new NullPointerException("key");
        }
        final Object value = attrs.getAttribute(key);
        if (value instanceof String) {
            return (String) value;
        }
        if (isOptional) {
            return null;
        }
        if (null == value) {
            throw new IllegalArgumentException("Missing obligatory attribute " + key);
        }
        throw new IllegalArgumentException("Invalid attribute class " + key + '/' + value.getClass());
    }

    /**
     * Same rules as the HTML.Attribute variant, for attributes addressed by a plain name such as
     * "tabindex", which Input and Select read this way.
     */
    final static String getStringAttribute(final AttributeSet attrs, final String key) {

        return getStringAttribute(attrs, key, true);
    }

    final static String getStringAttribute(final AttributeSet attrs, final String key, final boolean isOptional) throws NullPointerException,
        IllegalArgumentException {

        if (null == key) {
            throw new NullPointerException("key");
        }
        final Object value = attrs.getAttribute(key);
        if (value instanceof String) {
            return (String) value;
        }
        if (isOptional) {
            return null;
        }
        if (null == value) {
            throw new IllegalArgumentException("Missing obligatory attribute " + key);
        }
        throw new IllegalArgumentException("Invalid attribute class " + key + '/' + value.getClass());
    }

    final static Integer getIntAttribute(final AttributeSet attrs, final String key, final boolean isOptional) {

        // Reads the raw text with the same optional or obligatory rules, so an absent obligatory
        // attribute throws before any parsing.
        final String value = getStringAttribute(attrs, key, isOptional);
        Integer iValue = null;

        if (null != value) {
            try {
                // For example tabindex="3" gives 3; tabindex="abc" gives null when optional and
                // rethrows NumberFormatException when obligatory.
                iValue = Integer.parseInt(String.valueOf(value));
            } catch (final NumberFormatException e) {
                if (!isOptional) {
                    throw e;
                }
            }
        }

        return iValue;
    }

    // getter

    public final String getName() {

        return name;
    }

    public final String getId() {

        return id;
    }

    // overridden

    @Override
    public String toString() {

        return "name=" + name + ", id=" + id;
    }
}
