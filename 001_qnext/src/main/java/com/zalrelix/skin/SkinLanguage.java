package com.zalrelix.skin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads string tables: a skin XML table of &lt;string tag="key" value="text"/&gt; entries given as
 * text (as a translation comes from the server), or "key=value" lines (properties syntax, UTF-8)
 * shipped as the resource qnext/resources/language/NAME[_COUNTRY].properties.
 */
public class SkinLanguage {

   public static final String RESOURCE_PATH = "qnext/resources/language/";

   /**
    * The table in the skin XML text, or null when the text is null or cannot be read.
    */
   public Hashtable loadLanguage(String text) {
      if (text == null) {
         return null;
      }
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
         factory.setXIncludeAware(false);
         factory.setExpandEntityReferences(false);
         NodeList strings = factory.newDocumentBuilder()
               .parse(new InputSource(new StringReader(text))).getElementsByTagName("string");
         Hashtable table = new Hashtable();
         for (int i = 0; i < strings.getLength(); i++) {
            Element e = (Element)strings.item(i);
            table.put(e.getAttribute("tag"),e.getAttribute("value"));
         }
         return table;
      } catch (Exception exc) {
         return null;
      }
   }

   /**
    * The table of that name, for the country when one is given and shipped; an empty table when
    * none is shipped.
    */
   public Hashtable loadLanguage(String name, String country) {
      ClassLoader loader = SkinLanguage.class.getClassLoader();
      InputStream in = null;
      if (country != null && country.length() > 0) {
         in = loader.getResourceAsStream(RESOURCE_PATH + name + "_" + country + ".properties");
      }
      if (in == null) {
         in = loader.getResourceAsStream(RESOURCE_PATH + name + ".properties");
      }
      if (in == null) {
         Skin.getLog().warning("No language table " + name);
         return new Hashtable();
      }
      try {
         return read(new InputStreamReader(in,"UTF-8"));
      } catch (Exception exc) {
         Skin.getLog().warning("Language table " + name + " unreadable: " + exc);
         return new Hashtable();
      } finally {
         try {
            in.close();
         } catch (Exception exc) {
            // ignore
         }
      }
   }

   private Hashtable read(Reader reader) throws java.io.IOException {
      Properties p = new Properties();
      p.load(reader);
      return new Hashtable(p);
   }

}
