package com.zalrelix.eim.util.position;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Pull parser of XML: the caller moves through the document event by event. Event codes:
 * 0 start of document, 1 end of document, 2 start tag, 3 end tag, 4 text.
 */
public interface XmlParser {

    int START_DOCUMENT = 0;
    int END_DOCUMENT = 1;
    int START_TAG = 2;
    int END_TAG = 3;
    int TEXT = 4;

    /** Turns a feature on or off before the input is set. */
    void setFeature(String name, boolean state) throws PositionException;

    void setInput(InputStream input, String encoding) throws PositionException;

    void setInput(Reader input) throws PositionException;

    int getEventType() throws PositionException;

    /** Moves to the next start tag, end tag, text or end of document and returns its code. */
    int next() throws PositionException, IOException;

    /** Same as next: moves to the next node of the document. */
    int nextNode() throws PositionException, IOException;

    /**
     * Reads the text of the current element, from its start tag or its text, and stops on its
     * end tag.
     */
    String nextText() throws PositionException, IOException;

    /** Name of the current start or end tag, else null. */
    String getName();

    /** Current text, else null. */
    String getText();

    int getAttributeCount();

    String getAttributeName(int index);

    String getAttributeValue(int index);

    /**
     * @param namespace the namespace of the attribute, "" for none, null for any
     * @return the value, or null if there is no such attribute
     */
    String getAttributeValue(String namespace, String name);

    String getPositionDescription();

    int getLineNumber();

    int getColumnNumber();
}
