/*
 * Streams a plist-style media library XML through SAX and reports each track's id and location,
 * and each playlist's track ids, to the owning TunesMediaLibrary. It counts open dict elements,
 * and it matches key text only when exactly three are open. A "Track ID" key arms capture of the
 * next integer element, and a "Location" key arms capture of the next string element, which is
 * passed to addSong when it closes. Once "Playlists" text appears, a "Name" key sets the playlist
 * name, and ids read afterwards collect until an array closes. abort() makes the next callback
 * throw StopParsingException.
 */
package com.zalrelix.media.library.ext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LibraryHandler extends DefaultHandler {
	
	/**
	 * Track ids of the playlist being read. A new list replaces it after each hand-off, not a
	 * cleared one, because addPlaylist stores this very list object in its map.
	 */
	private List playlistTrackIds;
	/**
	 * Last integer parsed after a Track ID key. addSong uses whatever value is here, so a track's
	 * id must be read before its Location string ends.
	 */
	private int currentTrackId;
	private StringBuffer textBuffer = new StringBuffer();
	private String playlistName;
	
	
	/**
	 * Playlists with any of these names are skipped when an array closes and are never passed to
	 * addPlaylist.
	 */
	private static final String[] specialPlaylistNames = {"Library", "Music", "Movies", "TV Shows", "Podcasts", "Music Videos" };
	private static Set specialPlaylistNameSet = new HashSet();
	
	static {
		for (int i = 0; i < specialPlaylistNames.length; ++i) {
			specialPlaylistNameSet.add(specialPlaylistNames[i]);
		}
	}
	
	private static final String DICT_KEY = "dict";
	private static final String ARRAY_KEY = "array";
	private static final String STRING_KEY = "string";
	private static final String LOCATION_KEY = "Location";
	private static final String TRACK_ID_KEY = "Track ID";
	private static final String PLAYLISTS_KEY = "Playlists";
	private static final String INTEGER_KEY = "integer";
	private static final String NAME_KEY = "Name";
	
	/**
	 * Number of dict elements currently open, raised on each dict start and lowered on each dict
	 * end.
	 */
	private byte dictDepth = 0;
	private boolean inPlaylists = false;
	private boolean readingText = false;
	private boolean readingTrackId = false;
	private boolean readingPlaylistName = false;
	private boolean readingName = false;
	private boolean readingLocation = false;
	private boolean expectingTrackId = false;
	
	private TunesMediaLibrary library;

	private boolean aborted;
	
	
	public LibraryHandler (TunesMediaLibrary library) {
		this.library  = library;
		playlistTrackIds = new ArrayList(); 
	}
	
	/**
	 * Only sets a flag. The next startElement, endElement or characters call throws
	 * StopParsingException, which unwinds the parser from inside its own callback.
	 */
	void abort () {
		aborted = true;
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement (String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		
		if (aborted) {
			throw new StopParsingException();
		}
		
		// localName is empty when the parser is not namespace aware, so the qualified name is used
		// instead.
		String elementName = localName;
		if (elementName.equals("")) {
			elementName = qName;
		}

		if (elementName.equals(DICT_KEY)) {
			++dictDepth;
		} else if (elementName.equals(STRING_KEY) && readingLocation) {
			readingText = true;
		} else if (elementName.equals(INTEGER_KEY) && expectingTrackId) {
			readingTrackId = true;
		}
		
		// Kept outside the chain above: after a Name key in playlist mode, the next string element
		// holds the playlist name.
		if (inPlaylists && readingName && elementName.equals(STRING_KEY)) {
			readingPlaylistName = true;
		}
		
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement (String uri, String localName, String qName) throws SAXException {
		
		if (aborted) {
			throw new StopParsingException();
		}
		
		String elementName = localName;
		if ("".equals (elementName)) {
			elementName = qName;
		}
		
		if (elementName.equals(DICT_KEY)) {
			--dictDepth;
		}

		if (elementName.equals(STRING_KEY) && readingText) {
			readingText = false;
			readingLocation = false;
			
			// The buffer may hold text from several characters() calls, because a parser can split
			// one string's content across them.
			library.addSong (currentTrackId, textBuffer.toString());
			
			textBuffer = new StringBuffer();
		}
		if (elementName.equals(INTEGER_KEY) && readingTrackId) {
			// Clearing expectingTrackId means only the first integer after a Track ID key is read
			// as an id.
			expectingTrackId = false;
			readingTrackId = false;
		}
		
		if (inPlaylists) {
			if (readingPlaylistName && elementName.equals(STRING_KEY)) {
				readingPlaylistName = false;
				readingName = false;
			} else if (elementName.equals(ARRAY_KEY) && !playlistTrackIds.isEmpty()) {
				if (!specialPlaylistNameSet.contains(playlistName)) {
					library.addPlaylist(playlistName, playlistTrackIds);
				}
				playlistTrackIds = new ArrayList();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	public void characters (char[] ch, int start, int length) throws SAXException {
		
		if (aborted) {
			throw new StopParsingException();
		}
		
		
		String text = new String(ch, start, length);
		
		// Key text counts only at this depth. Location arms capture of the next string, and Track
		// ID arms capture of the next integer.
		if (dictDepth == 3) {
			if (text.equals(LOCATION_KEY)) {
				readingLocation = true;
			} else if (text.equals(TRACK_ID_KEY)) {
				expectingTrackId = true;
			}
		}
		
		if (readingText) {
			if (text != null) {
				textBuffer.append (ch, start, length);
			}
		}
		
		if (readingTrackId) {
			// Parsed before the playlist branch below, which adds this same id to the current
			// playlist's list.
			currentTrackId = Integer.parseInt (text);
		}
		
		// Nothing resets inPlaylists, so once the Playlists key text appears the handler stays in
		// playlist mode for the rest of the parse.
		if (text.equals(PLAYLISTS_KEY)) {
			inPlaylists = true;			
		}
		
		if (inPlaylists) {
			if (text.equals(NAME_KEY)) {
				readingName = true;
			} else if (readingPlaylistName) {
				// The name is taken from this single characters() call's text.
				playlistName = text;
			} else if (readingTrackId) {
				playlistTrackIds.add(new Integer (currentTrackId));
			}
		}
	}	

}
