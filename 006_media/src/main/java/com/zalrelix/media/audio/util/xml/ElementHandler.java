package com.zalrelix.media.audio.util.xml;

import org.w3c.dom.Element;

/**
 * Callback that forEachChildNamed invokes for each matching child element.
 */
public interface ElementHandler {
	/**
	 * Handle the element
	 * @param anElement
	 */
	void handle(Element anElement);
}
