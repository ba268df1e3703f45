/*
 * Pull-style XmlParser over a StAX XMLStreamReader, mapping its events onto START_TAG, END_TAG,
 * TEXT and END_DOCUMENT. Features are set first. setInput then builds a reader from a factory
 * shaped by them and resets the event state. next advances, recording the current event in
 * eventType, joined text in text and any event read past in pending, and the query methods read
 * names, attributes and location from the reader or from those fields.
 */
package com.zalrelix.eim.util.xml.impl;

import com.zalrelix.eim.util.position.PositionException;
import com.zalrelix.eim.util.position.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * XmlParser over the JDK's StAX stream reader. Adjacent text is reported as one text event;
 * comments, processing instructions and the DTD are skipped, and no external entity is read.
 */
public class XmlParserImpl implements XmlParser {

    /** The one feature known: names are split into namespace and local name. */
    public static final String FEATURE_PROCESS_NAMESPACES = "http://xmlpull.org/v1/doc/features.html#process-namespaces";

    /**
     * Read by createFactory, so a change only affects inputs set after it.
     */
    private boolean processNamespaces = false;
    private XMLStreamReader reader = null;
    private int eventType = START_DOCUMENT;
    private String text = null;
    /** Event read ahead while joining text, else -1. */
    private int pending = -1;

    public void setFeature(String name, boolean state) throws PositionException {
        // The flag only reaches the factory that setInput builds, so a change after that could not
        // affect the current reader.
        if (null != reader) {
            throw new PositionException("Feature set after the input: " + name);
        }
        if (FEATURE_PROCESS_NAMESPACES.equals(name)) {
            processNamespaces = state;
        } else {
            throw new PositionException("Unsupported feature: " + name);
        }
    }

    /**
     * A new factory is built for each input, so the namespace flag in force at setInput is the one
     * used.
     */
    private XMLInputFactory createFactory() {
        final XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, processNamespaces);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    /**
     * Drops an event the previous reader had read ahead, which the new reader must not return.
     */
    private void reset() {
        eventType = START_DOCUMENT;
        text = null;
        pending = -1;
    }

    public void setInput(InputStream input, String encoding) throws PositionException {
        try {
            reader = (null == encoding) ? createFactory().createXMLStreamReader(input)
                    : createFactory().createXMLStreamReader(input, encoding);
        } catch (XMLStreamException ex) {
            throw new PositionException("Cannot read input", null, ex);
        }
        reset();
    }

    public void setInput(Reader input) throws PositionException {
        try {
            reader = createFactory().createXMLStreamReader(input);
        } catch (XMLStreamException ex) {
            throw new PositionException("Cannot read input", null, ex);
        }
        reset();
    }

    private XMLStreamReader requireReader() throws PositionException {
        if (null == reader) {
            throw new PositionException("No input");
        }
        return reader;
    }

    public int getEventType() throws PositionException {
        requireReader();
        return eventType;
    }

    private static boolean isText(int staxEvent) {
        return staxEvent == XMLStreamConstants.CHARACTERS || staxEvent == XMLStreamConstants.CDATA
                || staxEvent == XMLStreamConstants.SPACE;
    }

    /**
     * Returns the event that text joining read past before reading further, so no event is lost.
     */
    private int readStax() throws XMLStreamException {
        if (pending >= 0) {
            final int ev = pending;
            pending = -1;
            return ev;
        }
        return reader.next();
    }

    public int next() throws PositionException, IOException {
        final XMLStreamReader r = requireReader();
        // END_DOCUMENT is final, and reading beyond it fails.
        if (END_DOCUMENT == eventType) {
            throw new PositionException("Already at end of document", this, null);
        }
        try {
            while (true) {
                final int ev = readStax();
                // Cleared for every event so that getText never shows earlier text.
                text = null;
                if (isText(ev)) {
                    final StringBuilder sb = new StringBuilder(r.getText());
                    int follow;
                    // This reads one event past the text. The reader stays on that event, so when
                    // pending later returns it as START_TAG, getName and the attribute calls see
                    // that element. Example: text "a", CDATA "b", text "c" and an end tag give one
                    // TEXT "abc", and the next call returns END_TAG without reading.
                    while (isText(follow = r.next())) {
                        sb.append(r.getText());
                    }
                    pending = follow;
                    text = sb.toString();
                    return eventType = TEXT;
                } else if (ev == XMLStreamConstants.START_ELEMENT) {
                    return eventType = START_TAG;
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    return eventType = END_TAG;
                } else if (ev == XMLStreamConstants.END_DOCUMENT) {
                    return eventType = END_DOCUMENT;
                }
                // comments, processing instructions, DTD: skipped
            }
        } catch (XMLStreamException ex) {
            throw new PositionException(ex.getMessage(), this, ex);
        }
    }

    /**
     * Skipped comments and instructions are never reported, so this is plain next.
     */
    public int nextNode() throws PositionException, IOException {
        return next();
    }

    public String nextText() throws PositionException, IOException {
        // Example: on the start tag of <a>hi</a> this returns "hi" and leaves END_TAG current; for
        // <a/> it returns the empty string.
        if (START_TAG == eventType) {
            next();
        }
        String result = "";
        if (TEXT == eventType) {
            result = text;
            next();
        }
        // Anything else after the text, such as a child element, fails.
        if (END_TAG != eventType) {
            throw new PositionException("END_TAG expected", this, null);
        }
        return result;
    }

    public String getName() {
        if (null == reader || (START_TAG != eventType && END_TAG != eventType)) {
            return null;
        }
        return reader.getLocalName();
    }

    public String getText() {
        return TEXT == eventType ? text : null;
    }

    public int getAttributeCount() {
        // -1 when the current event is not a start tag.
        return (null != reader && START_TAG == eventType) ? reader.getAttributeCount() : -1;
    }

    public String getAttributeName(int index) {
        return reader.getAttributeLocalName(index);
    }

    public String getAttributeValue(int index) {
        return reader.getAttributeValue(index);
    }

    public String getAttributeValue(String namespace, String name) {
        if (null == reader || START_TAG != eventType) {
            return null;
        }
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            if (reader.getAttributeLocalName(i).equals(name)) {
                final String ns = reader.getAttributeNamespace(i);
                // A null namespace matches any attribute, and an attribute without a namespace
                // matches only "". Example: for x="1", namespace "" gives "1" but "urn:a" gives
                // null.
                if (null == namespace || namespace.equals(null == ns ? "" : ns)) {
                    return reader.getAttributeValue(i);
                }
            }
        }
        return null;
    }

    public String getPositionDescription() {
        // Indexed by eventType, so the order must follow the numeric values of the five event
        // constants.
        final String[] names = { "START_DOCUMENT", "END_DOCUMENT", "START_TAG", "END_TAG", "TEXT" };
        return names[eventType] + (null != getName() ? " <" + getName() + '>' : "") + " @" + getLineNumber() + ':'
                + getColumnNumber();
    }

    public int getLineNumber() {
        // -1 when there is no input or the reader gives no location.
        final Location location = (null != reader) ? reader.getLocation() : null;
        return (null != location) ? location.getLineNumber() : -1;
    }

    public int getColumnNumber() {
        final Location location = (null != reader) ? reader.getLocation() : null;
        return (null != location) ? location.getColumnNumber() : -1;
    }
}
