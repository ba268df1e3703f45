package com.zalrelix.sax;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document with the JDK's SAX parser and drives a SAXHandler: each element name is
 * looked up in the tag table, and the text an element holds is handed on when it closes.
 */
public class Parser extends DefaultHandler
{
   private final SAXHandler handler;
   private final String[] tags;
   private final StringBuffer text = new StringBuffer();

   public Parser(SAXHandler handler, String[] tags)
   {
      this.handler = handler;
      this.tags = tags;
   }

   public void parse(byte[] data) throws SAXException, IOException
   {
      handler.clearTokens();
      try
      {
         SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(data), this);
      }
      catch (ParserConfigurationException e)
      {
         throw new SAXException(e);
      }
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes)
   {
      int token = -1;
      for (int i = 0; i < tags.length; i++)
      {
         if (tags[i].equals(qName))
         {
            token = i;
            break;
         }
      }
      handler.pushToken(token);
      text.setLength(0);
   }

   @Override
   public void characters(char[] ch, int start, int length)
   {
      text.append(ch, start, length);
   }

   @Override
   public void endElement(String uri, String localName, String qName)
   {
      handler.characters(text.toString());
      text.setLength(0);
      handler.popToken();
   }
}
