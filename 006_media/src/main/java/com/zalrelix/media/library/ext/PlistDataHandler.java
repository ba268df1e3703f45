/*
 * Finds the text exactly matching LOCATION_MARKER in a preferences plist and gathers the base64
 * content of the first data element after it. The whitespace inside that content is stripped
 * before it is appended. getBase64Data returns the joined string for the caller to decode.
 */
package com.zalrelix.media.library.ext;

import com.zalrelix.media.audio.codecs.share.AudioLogger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PlistDataHandler extends DefaultHandler
{
	private static final boolean traceEnabled = AudioLogger.getTag("TunesParse", false);

	private static final String LOCATION_MARKER = "iTunes Library XML Location:1";
	private static final String DATA_TAG = "data";

							
	
	private String		base64Data;
    private String		unusedText;
	private boolean		locationMarkerSeen;
	private boolean		inData;


	public PlistDataHandler()
	{
		base64Data         = "";
		unusedText         = "";
		locationMarkerSeen = false;
		inData             = false;
	}


	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{
		String elementName	= localName;

		// Cleared at each start tag so the marker comparison only sees the current element's text.
		unusedText			= "";

		if ("".equals (elementName))
			elementName		= qName;

		if (elementName.equals (DATA_TAG))
		{
			if (locationMarkerSeen)
			{
				inData			   = true;
				// The marker is consumed so that only one data element after it is read.
				locationMarkerSeen = false;
			}
		}
		else
			inData			= false;
	}


	public void characters (char[] ch, int start, int length) throws SAXException
	{
		String				txt = new String (ch, start, length);
				
		// Collects the element's text since its start tag, so a key split across several
		// characters() calls still sets the flag.
		unusedText			+= txt;
		if (LOCATION_MARKER.equals (unusedText))
            locationMarkerSeen		= true;

		if (inData)
		{
			if (traceEnabled) AudioLogger.traceInfo("External", txt);

			// Strips wrapping whitespace, e.g. "AAA\n\tBB==" arrives as "AAABB==".
			txt			= txt.replaceAll("\\s", "");

			base64Data	+= txt;

			// A "==" ending is base64 padding, taken as the end of the value. Any start tag also
			// clears inData.
			if (base64Data.endsWith("=="))
				inData	 = false;
		}
	}


	public String getBase64Data()
	{
		return (base64Data);
	}

}
