/*
 * Adapts the shared text format converter for XMPP. HTML is written through a filtered writer
 * inside an XHTML body element. isTooLong reports true for every html-format message as well as
 * for the parent's own check. htmlToPlain converts only html-format bodies and returns any other
 * body as the same object.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.TextFormatConverter;
import com.zalrelix.eim.model.exception.CodecException;
import com.zalrelix.eim.util.text.FilteredHtmlWriter;

import java.io.IOException;
import java.io.Writer;

import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;

public class XmppHtmlWriter extends TextFormatConverter {

  public XmppHtmlWriter( IEIMCaps caps ) {
    super( caps );
  }

  @Override
  protected void writeHtml( Writer writer, HTMLDocument doc ) throws IOException, BadLocationException {
    // The filtered writer's output goes between the opening and closing body tags, so the order of
    // these three writes matters.
    writer.write( "<body xmlns=\"http://www.w3.org/1999/xhtml\">" );
    new FilteredHtmlWriter( writer, doc, 26 ).write();
    writer.write( "</body>" );
  }

  @Override
  protected boolean isTooLong( StatusMessage body ) {
    return (super.isTooLong( body ) || body.getFormat().equals( "html" ));
  }

  @Override
  public StatusMessage htmlToPlain( StatusMessage body ) throws CodecException {
    if (null == body) {
      // Null is rejected by name before getFormat() is called on it.
      throw new NullPointerException( "body" );
    }

    // The format is matched exactly and case-sensitively against "html"; a null format throws
    // NullPointerException here.
    if (body.getFormat().equals( "html" )) {
      return super.htmlToPlain( body );
    }
    
    return body;
  }
}
