/*
 * Holds what was parsed from one HTML form tag: its action, a normalized submit method, and the
 * Input and Select elements found between the form's start and end tags. FormParser builds it from
 * the tag's attributes and appends elements through the package-private addNode overloads in
 * document order. Callers read the elements through a read-only view or look one up by id, while
 * name and id of the form itself come from FormElement.
 */
package com.zalrelix.eim.util.form;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;

/**
 * To hold form data. In addition to base form parameters provides search and navigation
 * for internal elements.
 */
public final class Form extends FormElement {

    // private

    private final List<FormElement> nodes;
    private final String action;
    private final String method;

    // constructors

    Form(final AttributeSet attrs) {

        super(attrs);

        nodes = new LinkedList<FormElement>();
        // Action is optional: a form tag without it posts to its own page, and the action is null.
        action = FormElement.getStringAttribute(attrs, HTML.Attribute.ACTION);
        // Case-insensitive normalization: "get" becomes "GET" and "Post" becomes "POST"; any other
        // value, e.g. "put", is logged and kept exactly as written.
        String method = FormElement.getStringAttribute(attrs, HTML.Attribute.METHOD);
        if (null != method) {

            if (method.equalsIgnoreCase("GET")) {
                method = "GET";
            } else if (method.equalsIgnoreCase("POST")) {
                method = "POST";
            } else {
                EIMLogger.getInstance().traceWarn(logScope, "Unknown");
            }
        }

        // A missing method attribute falls back to GET, the HTML default for forms.
        if (null == method) {
            method = "GET";
        }

        this.method = method;
    }

    // internal

    void addNode(final Input input) {

        ((List) nodes).add(input);
    }

    /**
     * Entries reach the node list only through these two overloads, so it holds Input and Select
     * elements in the order the parser met them.
     */
    void addNode(final Select select) {

        ((List) nodes).add(select);
    }

    // getters

    public List<FormElement> getNodes() {
        // A view backed by the live list, so nodes added later still show up, but callers cannot
        // modify it.
        return Collections.unmodifiableList(nodes);
    }

    public FormElement findElement(final String id) {

        for (final FormElement node : (List<FormElement>) (List) nodes) {
            // Ids match ignoring case and the first hit in document order wins; elements without
            // an id never match, and a null argument throws NullPointerException.
            if (id.equalsIgnoreCase(node.getId())) {
                return node;
            }
        }

        return null;
    }

    public final String getAction() {

        return action;
    }

    public final String getMethod() {

        return method;
    }

    // overridden

    @Override
    public String toString() {

        return "Form " + super.toString() + ", action=" + action + ", method=" + method + DbgEx.toString(", tags:", nodes, 0);
    }
}
