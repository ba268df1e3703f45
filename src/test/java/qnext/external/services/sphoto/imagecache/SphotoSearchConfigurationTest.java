/*
 * Checks that an album's search settings, which control whether album names and image names are
 * included, survive a round trip through a DOM element as attributes. It also checks that the
 * defaults write nothing, that a missing attribute reads back as included, and that reading does
 * not mark the configuration as changed.
 */
package qnext.external.services.sphoto.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The search settings of a shared album, stored in the share's configuration.
 */
public class SphotoSearchConfigurationTest
{
	/**
	 * A standalone element in a new, empty document, named with the configuration's own tag.
	 */
	private static Element newElement() throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
				.createElement(SearchConfiguration.TAG_NAME);
	}

	@Test
	public void excludedNamesSurviveTheConfigurationFile() throws Exception
	{
		SearchConfiguration config = new SearchConfiguration();
		config.setIncludeImageNames(false);
		Element element = newElement();
		config.writeXml(element);

		SearchConfiguration read = new SearchConfiguration();
		// A separate instance reads the element, so the test cannot pass just because state was
		// shared.
		read.readXml(element);
		assertTrue(read.isIncludeAlbumNames());
		assertFalse(read.isIncludeImageNames());
		// Reading is not an edit.
		assertFalse(read.isChanged());
	}

	@Test
	public void namesAreIncludedUnlessTurnedOff() throws Exception
	{
		Element element = newElement();
		new SearchConfiguration().writeXml(element);
		// Defaults are not written, and a missing attribute reads back as included.
		assertEquals(0, element.getAttributes().getLength());

		// Only the album flag is written here, so the image flag must come back with its default.
		element.setAttribute(SearchConfiguration.ATTR_INCLUDE_ALBUM_NAMES, "false");
		SearchConfiguration read = new SearchConfiguration();
		read.readXml(element);
		assertFalse(read.isIncludeAlbumNames());
		assertTrue(read.isIncludeImageNames());
	}
}
