package com.zalrelix.commonutil.codec.xml;

import com.zalrelix.commonutil.data.collections.CollectionUtil;
import com.zalrelix.commonutil.io.stream.StreamUtil;
import com.zalrelix.commonutil.lang.string.StringCodecUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helper utils
 * 
 */
public final class XmlDomUtil {
   /**
    * -1 matches no DOM node type. NodeEnumeration treats it as "any type".
    */
   public static final short TYPE_NODE_ALL = -1;

   /**
    * Created lazily and shared. Only the builders it produces are per call.
    */
   private static DocumentBuilderFactory factory;
   private static final Object factoryLock = new Object();

   private XmlDomUtil () {}

   /**
    * Create a new XML parser.
    * Note: Do not share the instances between multiple threads !
    * 
    * @return the parser instance
    * @throws SAXException
    */
   private static final DocumentBuilder newDocumentBuilder() throws SAXException {
      try {
         // The lock covers creation and newDocumentBuilder, because a DocumentBuilderFactory is
         // not required to be thread-safe.
         synchronized (factoryLock) {
            if (null == factory) {
               factory = DocumentBuilderFactory.newInstance();
               // do not resolve external entities
               try {
                  // Turns off external general and parameter entities and external DTD loading. If
                  // one feature is unsupported, the exception is ignored and the features after it
                  // in this block are not set.
                  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                  factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
               }
               catch (ParserConfigurationException ex) {
                  // feature not supported by this parser
               }
            }
            return factory.newDocumentBuilder();
         }
      }
      catch (ParserConfigurationException ex) {
         // Configuration failures surface as SAXException, so callers handle a single parse
         // exception type.
         throw new SAXException(ex);
      }
   }

   /**
    * Parse buffer to DOM
    * 
    * @param strIn the buffer to parse
    * @return the parsed document DOM
    * @throws NullPointerException if the buffer is null
    * @throws SAXException if parsing error
    */
   public static final Document parse (String strIn) throws NullPointerException, SAXException {
      if (null == strIn) {
         throw new NullPointerException("strIn");
      }
      // no data ? do not even try....
      if (strIn.length() == 0) {
         // Empty input is rejected before any builder is created.
         throw new SAXException("Empty string");
      }

      final StringReader reader = new StringReader(strIn);
      try {
         return parse(reader);
      }
      catch (IOException e) {
         // An IOException is not expected from an in-memory reader, so it is wrapped as unchecked.
         throw new IllegalStateException(e);
      }
   }

   /**
    * Parse buffer to DOM
    * 
    * @param dataIn the buffer to parse
    * @return the parsed document DOM
    * @throws NullPointerException if the buffer is null
    * @throws SAXException if parsing error
    */
   public static final Document parse (byte[] dataIn) throws NullPointerException, SAXException {
      if (null == dataIn) {
         throw new NullPointerException("dataIn");
      }
      // no data ? do not even try....
      if (dataIn.length == 0) {
         throw new SAXException("No data");
      }

      final ByteArrayInputStream strm = new ByteArrayInputStream(dataIn);
      try {
         // The bytes are always decoded as UTF-8. Because a Reader is passed, an encoding declared
         // in the XML prolog is not applied.
         return parse(new InputStreamReader(strm, "UTF-8"));
      }
      catch (IOException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Parse the given file to DOM
    * 
    * @param file the file
    * @return the DOM
    * @throws IOException file access error
    * @throws SAXException file parse error
    */
   public static final Document parse (File file) throws IOException, SAXException {
      if (null == file) {
         throw new NullPointerException("file");
      }
      FileInputStream istream = null;
      try {
         istream = new FileInputStream(file);
         // The file is read as UTF-8 for the same reason. Any encoding declaration in the prolog
         // is not applied.
         return parse(new InputStreamReader(istream, "UTF-8"));
      }
      finally {
         // The stream is closed whether parsing succeeds or throws.
         StreamUtil.close(istream);
      }
   }

   /**
    * Parse the given input reader to a DOM document.
    * 
    * @param reader the input reader
    * @return the document
    * @throws IOException read error
    * @throws SAXException parse error
    */
   public static final Document parse (Reader reader) throws IOException, SAXException {
      final InputSource inSrc = new InputSource(reader);

      final DocumentBuilder builder = XmlDomUtil.newDocumentBuilder();
      builder.setErrorHandler(new XmlErrorHandler());
      return builder.parse(inSrc);
   }

   /**
    * Get a string attribute
    */
   public static final String getStr (NamedNodeMap attributes, String key, String valDef) throws NullPointerException {
      if (null == attributes) {
         throw new NullPointerException("attributes");
      }
      if (null == key) {
         throw new NullPointerException("key");
      }
      // Returns valDef when the attribute is missing or its value is null. An empty value is
      // returned as is.
      final Node value = attributes.getNamedItem(key);
      if (null == value) {
         return valDef;
      }
      else {
         final String str = value.getNodeValue();
         return null != str ? str : valDef;
      }
   }

   /**
    * Get an int attribute or a default value if missing or invalid
    */
   public static int getInt (NamedNodeMap attributes, String key, int valDef) {
      final String val = getStr(attributes, key, null);
      return null != val ? StringCodecUtil.parseInt(val, valDef) : valDef;
   }

   /**
    * Get a float attribute or a default value if missing or invalid
    */
   public static float getFloat (NamedNodeMap attributes, String key, float valDef) {
      final String val = getStr(attributes, key, null);
      return null != val ? StringCodecUtil.parseFloat(val, valDef) : valDef;
   }

   /**
    * Get a double attribute or a default value if missing or invalid
    */
   public static double getDouble (NamedNodeMap attributes, String key, double valDef) {
      final String val = getStr(attributes, key, null);
      return null != val ? StringCodecUtil.parseDouble(val, valDef) : valDef;
   }

   /**
    * Get a bool attribute or a default value if missing or invalid
    */
   public static boolean getBool (NamedNodeMap attributes, String key, boolean valDef) {
      final String val = getStr(attributes, key, null);
      if (null != val) {
         // Only "true" and "false" are accepted, ignoring case. Values such as "1" or "yes" give
         // valDef.
         if (val.equalsIgnoreCase("true")) {
            return true;
         }
         else if (val.equalsIgnoreCase("false")) {
            return false;
         }
      }
      return valDef;
   }

   // --------------------------------------------------------------------------

   /**
    * Get a required string attribute
    * 
    * @throws XmlExceptionInterpret if missing...
    */
   public static String getStr (NamedNodeMap attributes, String key) throws XmlExceptionInterpret {
      String value = getStr(attributes, key, null);
      if (null == value) {
         throw new XmlExceptionInterpret("No attribute found '" + key + '\'');
      }
      return value;
   }

   /**
    * Get a required int attribute
    * 
    * @throws XmlExceptionInterpret if missing, not a number...
    */
   public static int getInt (NamedNodeMap attributes, String key) throws XmlExceptionInterpret {
      String value = getStr(attributes, key);
      try {
         // Integer.parseInt does not trim, so " 5" fails and is reported as XmlExceptionInterpret.
         return Integer.parseInt(value);
      }
      catch (NumberFormatException ex) {
         throw new XmlExceptionInterpret("Cannot parse int attribute '" + key + "' from string '" + value + '\'');
      }
   }

   /**
    * Get a required float attribute
    * 
    * @throws XmlExceptionInterpret if missing, not a number...
    */
   public static float getFloat (NamedNodeMap attributes, String key) throws XmlExceptionInterpret {
      final String value = getStr(attributes, key);
      try {
         return Float.parseFloat(value);
      }
      catch (NumberFormatException ex) {
         throw new XmlExceptionInterpret("Cannot parse float attribute '" + key + "' from string '" + value + '\'');
      }
   }

   /**
    * Get an required double attribute
    * 
    * @throws XmlExceptionInterpret if missing, not a number...
    */
   public static double getDouble (NamedNodeMap attributes, String key) throws XmlExceptionInterpret {
      final String value = getStr(attributes, key);
      try {
         return Double.parseDouble(value);
      }
      catch (NumberFormatException ex) {
         throw new XmlExceptionInterpret("Cannot parse double attribute '" + key + "' from string '" + value + '\'');
      }
   }

   /**
    * Get a required bool attribute
    * 
    * @throws XmlExceptionInterpret if missing, not a boolean...
    */
   public static boolean getBool (NamedNodeMap attributes, String key) throws XmlExceptionInterpret {
      final String value = getStr(attributes, key);
      // Same rule as the optional variant: only "true" or "false", ignoring case. Anything else
      // throws.
      if (value.equalsIgnoreCase("true")) {
         return true;
      }
      else if (value.equalsIgnoreCase("false")) {
         return false;
      }
      else {
         throw new XmlExceptionInterpret("Cannot parse bool attribute '" + key + "' from string '" + value + '\'');
      }
   }

   // --------------------------------------------------------------------------

   /**
    * Get the first child of the parent with the given type
    * 
    * @param parent the node to search in
    * @param type the expected child type
    * @return the first child found or null
    */
   private static final Node getChildByType (Element parent, short type) {
      if (null == parent) {
         throw new NullPointerException("parent");
      }
      final NodeList children = parent.getChildNodes();
      final int nbrChilds = children.getLength();
      // Scans direct children only, in document order. Returns the first match, or null if none
      // matches.
      for (int i = 0; i < nbrChilds; i++) {
         final Node child = children.item(i);
         if (child.getNodeType() == type) {
            return child;
         }
      }
      return null;
   }

   /**
    * Get the first child of the element with the given tag and the given type
    * 
    * @param parent the node to search in
    * @param tagName the elements name to match
    * @param type the expected child type
    * @return the first child found
    * @throws NullPointerException if the tag name is null
    */
   private static final Node getChildByTypeAndName (Element parent, String tagName, short type) throws NullPointerException {
      if (null == parent) {
         throw new NullPointerException("parent");
      }
      if (tagName == null) {
         throw new NullPointerException("tagName");
      }
      final NodeList children = parent.getChildNodes();
      final int nbrChilds = children.getLength();
      for (int i = 0; i < nbrChilds; i++) {
         final Node child = children.item(i);
         // The name check is case-sensitive and compares the full node name, including any prefix.
         // This differs from NodeEnumeration, which ignores case.
         if (child.getNodeType() == type && child.getNodeName().equals(tagName)) {
            return child;
         }
      }
      return null;
   }

   /**
    * Get the first child of the element with the given tag
    * 
    * @param parent the node to search in
    * @param tagName the elements name to match
    * @return the first child found
    * @throws NullPointerException if the tag name is null
    */
   public static final Element getElemByTag (Element parent, String tagName) throws NullPointerException {
      // The cast holds because only ELEMENT_NODE children can match.
      return (Element)getChildByTypeAndName(parent, tagName, Node.ELEMENT_NODE);
   }

   /**
    * Get the first node text child
    * 
    * @param parent the node to search in
    * @return the first text found
    */
   public static final Text getNodeText (Element parent) throws NullPointerException {
      // Only the first TEXT_NODE child is returned. CDATA sections have their own node type and
      // are skipped.
      return (Text)getChildByType(parent, Node.TEXT_NODE);
   }

   /**
    * Get the first node text value
    * 
    * @param parent the node to search in
    * @return the text
    */
   public static final String getText (Element parent) throws NullPointerException {
      final Text node = getNodeText(parent);
      return null != node ? node.getData() : null;
   }

   // --------------------------------------------------------------------------

   /**
    * Create a new document
    * 
    * @return the new document
    * @throws SAXException
    */
   public static Document createDoc () throws SAXException {
      DocumentBuilder builder = newDocumentBuilder();
      return builder.newDocument();
   }

   /**
    * Create a new document with a root node
    * 
    * @param tagRoot the root tag
    * @return the root node
    * @throws NullPointerException if the root tag is null
    */
   public static Element createDoc (String tagRoot) throws SAXException, NullPointerException {
      if (null == tagRoot) {
         throw new NullPointerException("tagRoot");
      }
      final Document doc = createDoc();
      final Element root = doc.createElement(tagRoot);
      doc.appendChild(root);
      return root;
   }

   /**
    * Add a sub element to the given parent
    * 
    * @param parent the node to add the element to
    * @param tag the tag of the element to create
    * @return the element
    */
   public static Element addElem (Node parent, String tag) throws NullPointerException {
      if (null == tag) {
         throw new NullPointerException("tag");
      }
      // create sub elem
      final Element elem = parent.getOwnerDocument().createElement(tag);
      // and add
      parent.appendChild(elem);
      return elem;
   }

   /**
    * Add a node with a text content
    * 
    * @param parent the node to add the text node to
    * @param tag the tag of text node to create
    * @param value the text node value
    * @return the added text node
    */
   public static Text addNodeText (Node parent, String tag, String value) {
      if (null == value) {
         throw new NullPointerException("value");
      }
      // create sub elem
      final Element elem = addElem(parent, tag);
      // create value
      final Text nodeText = parent.getOwnerDocument().createTextNode(value);
      elem.appendChild(nodeText);
      return nodeText;
   }

   // --------------------------------------------------------------------------

   private static TransformerFactory transformerFactory = null;
   private static final Object transformerLock = new Object();

   /**
    * Transform the document
    * 
    * @param doc the document to transform
    * @param streamOut the output stream
    * @param toIntent if to indent
    * @param indentAmnt the indentation amount
    * @throws TransformerException in case of invalid content
    */
   private static final void transform (Document doc, StreamResult streamOut, boolean toIntent, int indentAmnt) throws TransformerException {
      final Transformer transformer;
      synchronized (transformerLock) {
         if (null == transformerFactory) {
            transformerFactory = TransformerFactory.newInstance();
         }
         // A new Transformer is created for each call. Only the factory is shared.
         transformer = transformerFactory.newTransformer();
      }
      XmlSaxUtil.setPropertiesOut(transformer, toIntent, indentAmnt);
      final DOMSource domSrc = new DOMSource(doc);
      transformer.transform(domSrc, streamOut);
   }

   /**
    * Write the document to a writer
    * 
    * @param doc the document to write
    * @param writer the output to write
    * @param toIntent if to indent
    * @param indentAmnt the indentation amount
    * @throws TransformerException in case of invalid content
    */
   public static final void write (Document doc, Writer writer, final boolean toIntent, final int indentAmnt) throws TransformerException {
      transform(doc, new StreamResult(writer), toIntent, indentAmnt);
   }

   /**
    * Create a string representing the document
    * 
    * @param doc the document to transform
    * @param toIntent if to indent
    * @param indentAmnt the indentation amount
    * @throws TransformerException in case of invalid content
    */
   public static final String writeToStr (Document doc, boolean toIntent, int indentAmnt) throws TransformerException {
      final StringWriter strWriter = new StringWriter();
      write(doc, strWriter, toIntent, indentAmnt);
      return strWriter.getBuffer().toString();
   }

   /**
    * Write the document to file
    * 
    * @param doc the document to write
    * @param file the target file
    * @param toIntent if to indent
    * @param indentAmnt the indentation amount
    * @throws TransformerException in case of invalid content
    */
   public static final void writeToFile (Document doc, File file, boolean toIntent, int indentAmnt) throws TransformerException {
      // StreamResult with a File lets the transformer open and write the file itself.
      transform(doc, new StreamResult(file), toIntent, indentAmnt);
   }

   // --------------------------------------------------------------------------

   /**
    * Get the children as enumeration
    */
   public static final Enumeration<Node> getChildren (final Element parent, final short type, final String tagName) throws NullPointerException {
      // Passing TYPE_NODE_ALL and a null tagName turns off both filters.
      return iterateChildren(parent, type, tagName);
   }

   /**
    * Iterate the children elements of the given parent with the given tag.
    * The returned enumeration doesn't support 'remove'.
    */
   public static final Enumeration<Element> getElements (final Element parent, final String tagName) {
      return iterateChildren(parent, Node.ELEMENT_NODE, tagName);
   }

   /**
    * Iterate over all attributes in a node
    * The returned enumeration doesn't support 'remove'.
    */
   public static final Enumeration<Attr> getAttributes (final Element elem) {
      if (null == elem) {
         throw new NullPointerException("node");
      }
      final NamedNodeMap attributes = elem.getAttributes();
      // An element without attributes gets an empty enumeration instead of an
      // AttributeEnumeration.
      if (attributes.getLength() <= 0) {
         return CollectionUtil.emptyEnumeration();
      }
      else {
         return new AttributeEnumeration(elem, attributes);
      }
   }

   /** attribute enumeration implementation */
   private static class AttributeEnumeration implements Enumeration<Attr> {

      // ------------------------------------------------------------------------

      /** constant for debug */
      private static final boolean DEBUG = false;

      // ------------------------------------------------------------------------

      /** the node owning the attributes */
      private final Node node;

      /** the attributes to iterate */
      private final NamedNodeMap attributes;

      /** the next element to return on 'nextElement' */
      private int position;

      // ------------------------------------------------------------------------

      /**
       * Create the enum
       */
      private AttributeEnumeration (Node node, NamedNodeMap attributes) {
         this.node = node;
         this.attributes = attributes;
         this.position = 0;
      }

      @Override
      public boolean hasMoreElements () {
         // The length is read on each call, so attributes added during iteration are also visited.
         return position < attributes.getLength();
      }

      @Override
      public Attr nextElement () {
         if (position >= attributes.getLength()) {
            throw new NoSuchElementException("No more elements in " + this);
         }

         final Node result = attributes.item(position);
         // item returns null when the map shrank between the length check and this read. This is
         // reported as a concurrent modification.
         if (null == result) {
            throw new ConcurrentModificationException("Attributes changed " + this);
         }

         position++;

         return (Attr)result;
      }

      @Override
      public String toString () {
         return "root='" + node + "', pos=" + position + " from " + attributes.getLength();
      }

   }

   // --------------------------------------------------------------------------

   /**
    * Iterate nodes of the given type and optional tag name in a parent node
    * 
    * @param parent the parent node to iterate in
    * @param type the wanted types
    * @param tagName the tag name to use for filtering
    * @return the iterator for the matching nodes
    */
   private static final <T extends Node> Enumeration<T> iterateChildren (final Element parent, final short type, final String tagName) {
      if (null == parent) {
         throw new NullPointerException("root");
      }
      // A parent without children gets an empty enumeration.
      if (false == parent.hasChildNodes()) {
         return CollectionUtil.emptyEnumeration();
      }
      else {
         return new NodeEnumeration<T>(parent, type, tagName);
      }
   }

   /**
    * Helper implementation to iterate child nodes
    */
   private static class NodeEnumeration<T extends Node> implements Enumeration<T> {

      // ------------------------------------------------------------------------

      /** constant for debug */
      private static final boolean DEBUG = false;

      // ------------------------------------------------------------------------

      /** the parent to iterate in */
      private final Element root;

      /** the node type to wait for */
      private final short type;

      /** the tag name to filter by */
      private final String tagName;

      /** the next childs */
      private Node next;

      // ------------------------------------------------------------------------

      private NodeEnumeration (final Element root, final short type, final String tagName) {
         this.root = root;
         this.type = type;
         this.tagName = tagName;
         this.next = root.getFirstChild();
         // Moves to the first matching child up front, so hasMoreElements is just a null check.
         advance();
      }

      private void advance () {
         while (null != next) {
            if ((XmlDomUtil.TYPE_NODE_ALL == type || next.getNodeType() == type)
                  && (null == tagName || true == tagName.equalsIgnoreCase(next.getNodeName()))) {
               break;
            }

            // try next child
            next = next.getNextSibling();
         }
      }

      @Override
      public boolean hasMoreElements () {
         return next != null;
      }

      @Override
      public T nextElement () {
         if (next == null) {
            throw new NoSuchElementException();
         }

         // check still containing node
         if (next.getParentNode() != root) {
            throw new ConcurrentModificationException("Node structure changed " + next);
         }

         // save result
         final Node result = next;

         // advance
         next = next.getNextSibling();
         advance();

         // Unchecked cast. The caller's T must fit the node type filter.
         return (T)result;
      }

      @Override
      public String toString () {
         return "root=" + root + ", type=" + type + ", tag='" + tagName + '\'' + ", next node=" + next;
      }

   }

}
