/*
 * Turns SAX callbacks into path-aware element events for subclasses. startElement pushes the
 * qualified tag onto an XmlPathImpl and calls handleStartElement. characters buffers text only
 * below the root level. endElement takes the trimmed text and calls either handleEndTextElement or
 * handleEndElement before popping the tag. The path is created in startDocument, must be empty
 * again at endDocument, and is never reset to null, so each instance accepts a single document.
 * Trace output needs both the class-wide logger level and the per-instance flag.
 */
package com.zalrelix.commonutil.codec.xml;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.dev.ILogger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sax parsing default handler implementation
 * 
 */
public abstract class XmlHandlerBase extends DefaultHandler {

   // ------------------------------------------------------------------------

   /** the logger */
   private static final ILogger logger = com.zalrelix.commonutil.dev.CommonUtilLog.getLogger();

   /** global trace switch, off */
   private static final boolean TRACE_ALL = false;

   /** if the logger accepts info / warn output */
   private static final boolean infoEnabled = logger.canLogInfo("Xml");
   /**
    * Both level flags are read once when the class loads, so later logger configuration changes
    * are not seen.
    */
   private static final boolean warnEnabled = logger.canLogWarn("Xml");

   /** if to trace all elements and their path*/
   protected final boolean toTraceInfo;

   /** if to trace unexpected data */
   protected final boolean toTraceWarn;

   // ------------------------------------------------------------------------

   /** the current xml path */
   private XmlPathImpl path;

   /** the current text buffer */
   private StringBuilder textBuffer;

   /** while we dealing with a text node */
   private boolean textEnabled;

   // ------------------------------------------------------------------------

   public XmlHandlerBase (boolean toTraceInfo, boolean toTraceWarn) {
      super();
      this.toTraceWarn = toTraceWarn;
      this.toTraceInfo = toTraceInfo;

      // Buffer and path stay null until startDocument runs.
      this.textBuffer = null;
      this.path = null;

      this.textEnabled = false;
   }

   public XmlHandlerBase () {
      // No tracing at all.
      this(false, false);
   }

   public XmlHandlerBase (boolean toTraceWarn) {
      // Only warning tracing; per-element info tracing stays off.
      this(false, toTraceWarn);
   }

   // ------------------------------------------------------------------------

   /**
    * Handle document start event
    */
   @Override
   public final void startDocument () throws SAXException {
      // A non-null path means a document was already started on this instance, since endDocument
      // leaves the path in place.
      if (null != path) {
         // heavy formatting error
         throw new SAXException("Invalid start path: " + path);
      }
      path = new XmlPathImpl();
      textBuffer = null;

      if (toTraceInfo) {
         traceInfo("-> Doc; path=" + path);
      }

      // delegate
      handleStartDocument();
   }

   /**
    * Handle document end event
    */
   @Override
   public final void endDocument () throws SAXException {
      // A size other than zero means some started element was never ended.
      if (null == path || path.size() != 0) {
         // heavy formatting error
         throw new SAXException("Invalid end path: " + path);
      }

      // delegate
      handleEndDocument();

      if (toTraceInfo) {
         traceInfo("<- Doc; path=" + path);
      }
   }

   /**
    * Forward callback for an xml new element
    */
   @Override
   public final void startElement (String uri, String localName, String name, Attributes atts) throws SAXException {
      // Only the qualified name is used; uri and localName are ignored, so any namespace prefix is
      // part of the tag.
      final String elem = name;

      // check ignored data
      if (textBuffer != null) {
         // check text data not checked
         String text = takeText();
         // Text seen before a child element (mixed content) is dropped here. It is warned about
         // only if non-empty after trimming.
         if (null != text && text.length() > 0) {
            traceWarn("Skip data element '" + text + "'");
         }
      }

      // create the path part
      path.addTag(elem);
      path.reset();

      if (toTraceInfo) {
         final int length = atts.getLength();

         // Capacity guess of 32 chars per attribute plus one header slot, e.g. 2 attributes give
         // 96.
         StringBuilder sb = new StringBuilder((1 + length) * 32);

         sb.append("-> Elem '").append(elem).append("'; path=").append(path);

         // dump attributes
         sb.append("; attrs=").append(atts.getLength());
         if (length > 0) {
            sb.append(": ");
            for (int i = 0; i < length; i++) {
               sb.append(atts.getQName(i));
               sb.append("=\"").append(atts.getValue(i)).append('"');
               // Separator goes between attributes, not after the last one.
               if (i < length - 1) {
                  sb.append(',');
               }
            }
         }

         traceInfo(sb.toString());
      }

      // delegate start element
      handleStartElement(path, atts);

      // may now dealing with a text element
      textEnabled = true;
   }

   /**
    * Collect text content
    */
   @Override
   public final void characters (char[] ch, int start, int length) throws SAXException {

      if (null == path) {
         throw new SAXException("Invalid state");
      }

      // A path size of 1 or less means text directly under the root element; it is never buffered,
      // only reported when tracing.
      if (path.size() <= 1) {
         // ignored 
         if (toTraceInfo) {
            final String text = new String(ch, start, length).trim();
            if (text.length() > 0) {
               traceWarn("Unused data element: " + text);
            }
         }
      }
      else {
         // append
         if (null == textBuffer) {
            // The initial capacity is twice the first chunk, so a few follow-up chunks fit without
            // regrowth.
            textBuffer = new StringBuilder(length * 2);
         }
         textBuffer.append(ch, start, length);
      }
   }

   /**
    * Forward end element call back.
    */
   @Override
   public final void endElement (String uri, String localName, String name) throws SAXException {
      final String tagName = name;

      // check end of text
      if (null == path || path.size() <= 0) {
         throw new SAXException("Invalid state: " + path);
      }
      path.reset();

      // check for handled text 
      final String text;
      // textEnabled is cleared by every endElement. For <a><b>x</b></a>, ending b takes "x", so
      // ending a gets null and is reported as a simple element.
      if (textEnabled) {
         text = takeText();
      }
      else {
         text = null;
      }

      // Whitespace-only text trims to empty and so also counts as a simple element.
      if (null == text || text.length() <= 0) {
         // simple element
         if (toTraceInfo) {
            traceInfo("<- Elem '" + tagName + "'; path=" + path);
         }
         // delegate
         handleEndElement(path);
      }
      else {
         if (toTraceInfo) {
            traceInfo("<- Text Elem '" + tagName + "' text='" + text + "'; path=" + path);
         }
         // handle text
         handleEndTextElement(path, text);
      }
      // The tag is popped only after the handler call, so handlers see a path that still includes
      // the closing element.
      path.removeLastTag(tagName);

      textEnabled = false;
   }

   // --------------------------------------------------------------------------

   @Override
   public void warning (SAXParseException ex) throws SAXException {
      // Parser warnings are only logged, and only when warning tracing is on; parsing continues.
      traceWarn(ex);
   }

   @Override
   public void error (SAXParseException ex) throws SAXException {
      // Recoverable errors are rethrown, which stops the parse.
      throw ex;
   }

   // --------------------------------------------------------------------------

   private String takeText () {
      String data = null;
      if (null == textBuffer) {
         data = null;
      }
      else {
         // Clearing the buffer ensures each piece of text is taken only once.
         data = textBuffer.toString().trim();
         // clean buffer
         textBuffer = null;
      }
      return data;
   }

   private final int depth () {
      // Used as the indent level for trace output; it is 0 before startDocument.
      return null != path ? path.size() : 0;
   }

   /**
    * Optional hooks; the defaults do nothing.
    */
   protected void handleStartDocument () throws XmlExceptionInterpret {}

   protected void handleEndDocument () throws XmlExceptionInterpret {}

   /**
    * Called after the tag is pushed, so the path ends with the new element.
    */
   protected abstract void handleStartElement (IXmlPath path, Attributes atts) throws XmlExceptionInterpret;

   protected abstract void handleEndElement (IXmlPath path) throws XmlExceptionInterpret;

   /**
    * Receives text that is trimmed and non-empty.
    */
   protected abstract void handleEndTextElement (IXmlPath path, final String data) throws XmlExceptionInterpret;

   // --------------------------------------------------------------------------

   protected void traceInfo (String msg) {
      // Indents by the current nesting depth.
      traceInfo(msg, depth());
   }

   protected void traceInfo (String msg, int nestLev) {
      // Both the class-wide level flag and this instance's switch must be true.
      if (infoEnabled && toTraceInfo) {
         logger.traceInfo("Xml", DbgEx.toStringIndent(nestLev) + msg);
      }
   }

   protected void traceWarn (String msg) {
      if (warnEnabled && toTraceWarn) {
         logger.traceWarn("Xml", msg);
      }
   }

   protected void traceWarn (final Exception ex) {
      if (warnEnabled && toTraceWarn) {
         logger.traceWarn("Xml", ex);
      }
   }

}
