/*
 * Imports one contact into the repository in one of two ways. When the answered command is an
 * AddListCommand with a name and a nonzero list number, the contact is looked up or created with
 * alias details, then added to the default group once for each list bit set. Otherwise the XML
 * payload names the contact, and only entries with the REVERSE bit are followed up: they are
 * either queued as pending on the session or requested from the listener. parse makes a second
 * attempt to decide when the message is complete.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.ProtocolMapper;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.command.request.AddListCommand;
import com.zalrelix.eim.service.msn.listener.OfflineMessageStore;
import com.zalrelix.eim.util.text.IdValidator;
import com.zalrelix.eim.util.xml.XmlUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adds contacts to their lists, either from the acknowledged add-list command
 * or from the XML payload of the command.
 */
public class ContactImportHandler extends BaseCommand
{

   /**
    * Stays true until parse makes its second attempt; isPending reports this value.
    */
   private boolean firstPass;

   public ContactImportHandler(RequestQueue owner)
   {
      super(owner);
      firstPass = true;
   }


   @Override
   protected boolean isPending()
   {
      return firstPass;
   }


   @Override
   protected boolean parse(ByteBuffer message)
   {
      // When the first parse is complete, its result stands and firstPass stays true.
      boolean aDone = super.parse(message);
      if (!aDone)
      {
         // Cleared before parsing again, so isPending reports false from here on.
         firstPass = false;

         aDone = super.parse(message);
         int aCount = getParamCount();
         // A complete second parse whose last parameter passes IdValidator.isValid is still
         // reported as incomplete.
         if (aDone && aCount > 0 && IdValidator.isValid(getParam(aCount - 1)))
         {
            aDone = false;
         }
      }
      return aDone;
   }


   @Override
   protected void execute(MsnSession session) throws IOException
   {
      super.execute(session);

      ContactManager manager = ContactManager.getInstance();
      OfflineMessageStore listener = (OfflineMessageStore)session.getListener();
      ServiceContext ctx = (ServiceContext)listener.getServiceContext();
      ContactRepository store = ctx.getContactRepository();
      MsnCommand command = getCommand();

      int flags;
      String uid;
      if (command != null && command instanceof AddListCommand)
      {
         AddListCommand aCommand = (AddListCommand)command;
         flags = aCommand.getListNumber();
         uid = aCommand.getListName();
         // A null name or list number 0 falls through to the payload path below.
         if (uid != null && flags != 0)
         {
            UidGroup aFirstGroup = manager.getDefaultUidGroup();
            UidUser aImportee = manager.createUidUser(uid,
                  ProtocolMapper.serviceFromType(aCommand.getListType()));
            EIMUser user;
            Map<String, String> aDetails = new HashMap<String, String>();

            String alias = aCommand.getListData();
            // The list data fills both the alias and the nickname details.
            if (null != alias)
            {
               aDetails.put("StrNameAlias", alias);
               aDetails.put("StrNameNick", alias);
            }
            String secondaryName = aCommand.getListSubName();
            if (null != secondaryName)
            {
               aDetails.put("StrInter2", secondaryName);
            }

            try
            {
               // getUser throws EIMExceptionContainer for a contact not yet in the repository. The
               // catch then creates that contact from the details collected so far, which do not
               // include StrEmail.
               user = store.getUser(aImportee);
               aDetails.put("StrEmail", uid);
               if (!aDetails.isEmpty())
               {
                  listener.updateDetails(aImportee, new EIMDetailsUser(aDetails));
               }
            }
            catch (EIMExceptionContainer e)
            {
               user = manager.createUser(aImportee, new EIMDetailsUser(aDetails));
            }

            // Each list bit is tested separately, so one contact can join several lists: with the
            // FORWARD and BLOCK bits set, it is added as MAIN_TYPE and as DENY_TYPE.
            if ((flags & com.zalrelix.eim.service.msn.ContactListType.FORWARD.getValue()) == com.zalrelix.eim.service.msn.ContactListType.FORWARD
                  .getValue())
            {
               listener.addToGroup(user, aFirstGroup, ContactListType.MAIN_TYPE);
            }

            if ((flags & com.zalrelix.eim.service.msn.ContactListType.ALLOW.getValue()) == com.zalrelix.eim.service.msn.ContactListType.ALLOW
                  .getValue())
            {
               listener.addToGroup(user, aFirstGroup, ContactListType.PERMIT_TYPE);
            }

            if ((flags & com.zalrelix.eim.service.msn.ContactListType.BLOCK.getValue()) == com.zalrelix.eim.service.msn.ContactListType.BLOCK
                  .getValue())
            {
               listener.addToGroup(user, aFirstGroup, ContactListType.DENY_TYPE);
            }

            // The payload is not read once the add-list acknowledgement has been handled.
            return;
         }
      }

      // Otherwise read the contact from the XML payload
      byte[] aBuffer = getPayload();
      if (aBuffer == null || aBuffer.length == 0)
      {
         return;
      }

      try
      {
         String aData = new String(aBuffer, "UTF-8");
         Document aDocument = XmlUtils.parseString(aData);
         if (null == aDocument)
         {
            return;
         }

         Element aElement = aDocument.getDocumentElement();
         Element aDomain = XmlUtils.getChildElement(aElement, "d");
         String aDomainName = aDomain.getAttribute("n");
         Element aContact = XmlUtils.getChildElementByPath(aElement, new String[]
         { "d", "c" });

         uid = aContact.getAttribute("n");

         String aStrType = aContact.getAttribute("t");
         String aStrFlags = aContact.getAttribute("l");
         // A non-numeric l attribute throws NumberFormatException, which the catch below passes to
         // reportError.
         flags = Integer.parseInt(aStrFlags);
         // Contacts whose flags lack the REVERSE bit are dropped here.
         if ((flags & com.zalrelix.eim.service.msn.ContactListType.REVERSE.getValue()) != com.zalrelix.eim.service.msn.ContactListType.REVERSE
               .getValue())
         {
            return;
         }

         // An absent or empty t attribute defaults the type to 1.
         int aType = (aStrType != null && aStrType.length() > 0) ? IdValidator.parseId(aStrType) : 1;

         UidUser aImportee = manager.createUidUser(uid + "@" + aDomainName,
               ProtocolMapper.serviceFromType(aType));
         // The contact is queued on the session only in mode 0 and only when REVERSE is the sole
         // bit set. Any other case requests it from the listener at once.
         if (getMode() == 0 && flags == com.zalrelix.eim.service.msn.ContactListType.REVERSE.getValue())
         {
            session.getPending().add(aImportee);
         }
         else
         {
            listener.requestUser(aImportee, null);
         }
      }
      catch (Exception e)
      {
         ((OfflineMessageStore)session.getListener()).reportError(e);
      }
   }

}
