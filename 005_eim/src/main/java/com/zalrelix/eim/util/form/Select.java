package com.zalrelix.eim.util.form;

import com.zalrelix.eim.dev.EIMLogger;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.text.AttributeSet;

/**
 * Options keep document order. Duplicates are rejected by value and text, not by equals.
 */
public final class Select extends FormElement {

    // private

    private final Set<FormOption> options;
    private final Integer tabIndex;

    // constructors
    Select(final AttributeSet attrs) {

        super(attrs);
        // Optional: a missing or non-numeric tabindex gives null.
        this.tabIndex = getIntAttribute(attrs, "tabindex", true);
        options = new LinkedHashSet<FormOption>();
    }

    // helpers

    /**
     * Find option by value and/or text; when both are not null the search filter does AND. If
     * value or text is null we search by the other one.
     * 
     * @param value
     *            not null or text
     * @param text
     *            not null or value
     * @return the matching option or null
     */
    private FormOption findOption(final String value, final String text) {

        if (null == value && null == text) {
            throw new IllegalArgumentException("Both value/text are null");
        }

        for (final FormOption option : (Set<FormOption>) (Set) options) {

            if (null == value) {

                // Options without text never match a text search, since text.equals(null) is
                // false.
                if (text.equals(option.getText())) {
                    return option;
                }

            } else if (null == text) {

                if (value.equals(option.getValue())) {
                    return option;
                }

            } else if (text.equals(option.getText()) && value.equals(option.getValue())) {
                return option;
            }
        }

        return null;
    }

    // helpers

    void addOption(final FormOption option) {

        // An option counts as a duplicate when an earlier one has the same value and text, or the
        // same value when its own text is null. Two options with value "1" and texts "A" and "B"
        // are both kept.
        if (null != findOption(option.getValue(), option.getText())) {
            EIMLogger.getInstance().traceWarn(logScope, "Option already exists: " + option);
            return;
        }

        ((Set) options).add(option);
    }

    // getters

    public Integer getTabIndex() {

        return this.tabIndex;
    }

    public int getOptionCount() {

        return options.size();
    }

    public Set<FormOption> getOptions() {

        return Collections.unmodifiableSet(options);
    }

    public FormOption findOptionByText(final String text) throws NullPointerException {

        if (null == text) {
            throw new NullPointerException("text");
        }

        return findOption(null, text);
    }

    public FormOption findOptionByValue(final String value) throws NullPointerException {

        if (null == value) {
            throw new NullPointerException("value");
        }

        return findOption(value, null);
    }

    public Set<String> getValues(final boolean text) {

        final Set<String> values = new LinkedHashSet<String>();
        for (final FormOption fo : (Set<FormOption>) (Set) options) {

            // With text=true, text-less options add null and equal strings collapse, so the result
            // can be smaller than getOptionCount().
            values.add(text ? fo.getText() : fo.getValue());
        }

        return values;
    }

    /**
     * Get option by index. If has selected then preference is given to selected, so may be skewed if too many options
     * have selected attr.
     * 
     * @param i
     *            starting from zero.
     * @return the first selected option, else the option at the index, else null
     */
    public FormOption getOptionAt(final int i) {

        FormOption fo = null;
        int counter = 0;
        for (final FormOption op : (Set<FormOption>) (Set) options) {

            // Any selected option wins over the index, even one after position i. With no selected
            // option, an i below 0 or past the end gives null.
            if (op.isSelected()) {
                return op;
            }

            if (counter == i) {
                fo = op;
            }
            counter++;
        }

        return fo;
    }

    // overridden

    @Override
    public String toString() {

        return "Select " + super.toString() + (null != tabIndex ? ", tabindex=" + tabIndex : "") + ", optionsCount=" + options.size();
    }
}
