/*
 * Logs SAX parse problems through the common logger under the "Xml" category, adding the line and
 * column when they are known. Errors and fatal errors are rethrown after logging, so they stop the
 * parse, while warnings are only logged. appendPosition walks a chain of wrapped exceptions to
 * find that position.
 */
package com.zalrelix.commonutil.codec.xml;

import com.zalrelix.commonutil.dev.CommonUtilLog;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** Handler to report error. */
final class XmlErrorHandler implements ErrorHandler {

	/**
	 * Read once when the class loads, so a later change to the logger's warn level is not seen by
	 * this handler.
	 */
	private static final boolean warnEnabled = CommonUtilLog.getLogger().canLogWarn("Xml");

	static void appendPosition(StringBuilder message, Throwable cause) {

		Throwable loop = cause;
		int lineError = -1, columnError = -1;
		do { // loop to find SAXException (may be more than one).

			if (loop instanceof SAXParseException) {
				SAXParseException parseError = ((SAXParseException) loop);
				lineError = parseError.getLineNumber();
				columnError = parseError.getColumnNumber();

			} else if (loop instanceof TransformerException) {

				TransformerException transfError = (TransformerException) loop;
				SourceLocator locator = transfError.getLocator();
				if (null != locator) {
					lineError = locator.getLineNumber();
					columnError = locator.getColumnNumber();
				}
			}

			if (loop instanceof TransformerException) {
				loop = loop.getCause();

			} else if (loop instanceof SAXException) {
				loop = ((SAXException) loop).getException();

			} else { // loop = null, to exit the loop.
				loop = null;
			}

		} while (null != loop);

		// SAX reports -1 for an unknown line or column, so the position is appended only when both
		// are known.
		if (lineError >= 0 && columnError >= 0) {
			message.append(" on pos ").append(lineError).append('x').append(columnError);
		}
	}

	protected void report(String type, Throwable error) {

		StringBuilder message = new StringBuilder();
		message.append(type);

		appendPosition(message, error);
		// The resulting text reads like "Error on pos 3x7: " followed by the exception message.
		message.append(": ").append(error.getMessage());

		CommonUtilLog.getLogger().traceWarn("Xml", message.toString());
	}

	public void warning(SAXParseException e) throws SAXException {

		if (warnEnabled) {
			report("Warning", e);
		}
	}

	public void error(SAXParseException e) throws SAXException {

		if (warnEnabled) {
			report("Error", e);
		}
		throw e;
	}

	public void fatalError(SAXParseException e) throws SAXException {

		if (warnEnabled) {
			report("Fatal Error", e);
		}
		throw e;
	}
}
