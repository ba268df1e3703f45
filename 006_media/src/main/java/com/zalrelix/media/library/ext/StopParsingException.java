/*
 * Thrown from LibraryHandler callbacks to stop an aborted parse.
 */
package com.zalrelix.media.library.ext;

import org.xml.sax.SAXException;

public class StopParsingException extends SAXException {
}
