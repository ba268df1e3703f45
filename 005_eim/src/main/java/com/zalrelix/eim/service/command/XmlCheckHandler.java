/*
 * Parses the XML payload of the command and reads the domain and contact elements from it.
 * Anything thrown along the way is reported to the listener, and the command stays pending.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.listener.OfflineMessageStore;
import com.zalrelix.eim.util.xml.XmlUtils;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parses the XML payload of the command and reports parse errors.
 */
public class XmlCheckHandler extends BaseCommand
{

   public XmlCheckHandler(RequestQueue owner)
   {
      super(owner);
   }


   @Override
   protected boolean isPending()
   {
      return true;
   }


   @Override
   protected void execute(MsnSession session) throws IOException
   {
      super.execute(session);

      byte[] aBuffer = getPayload();
      // An absent or empty payload ends handling here without a report.
      if (aBuffer == null || aBuffer.length == 0)
      {
         return;
      }

      // Any exception thrown inside, whether from decoding, parsing or reading the elements, goes
      // to reportError on the OfflineMessageStore listener.
      try
      {
         String aData = new String(aBuffer, "UTF-8");
         Document aDocument = XmlUtils.parseString(aData);
         // A null document from XmlUtils.parseString also ends handling without a report.
         if (null == aDocument)
         {
            return;
         }

         Element aElement = aDocument.getDocumentElement();
         Element aDomain = XmlUtils.getChildElement(aElement, "d");
         aDomain.getAttribute("n");
         Element aContact = XmlUtils.getChildElementByPath(aElement, new String[]
         { "d", "c" });

         aContact.getAttribute("n");
         aContact.getAttribute("t");
         aContact.getAttribute("actual");
      }
      catch (Exception e)
      {
         ((OfflineMessageStore)session.getListener()).reportError(e);
      }
   }

}
