/*
 * Stores one property for a contact identified by the command found in the fallback provider's
 * session. The contact is taken from a UserAddCommand, a ContactLookupCommand or an AddContact.
 * The property key comes from mapping the status code through ProtocolMapper.aliasKey. Without a
 * contact or a key, nothing is stored.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.service.msn.AliasKey;
import com.zalrelix.eim.service.msn.Availability;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.ProtocolMapper;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.msn.ServiceListener;
import com.zalrelix.eim.service.msn.SessionProvider;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.listener.OfflineMessageStore;

import java.io.IOException;

/**
 * Stores a contact property for the contact of the queued command it answers.
 */
public class UserInfoHandler extends BaseCommand
{

   public UserInfoHandler(RequestQueue owner)
   {
      super(owner);
   }


   @Override
   protected boolean requiresReply()
   {
      return false;
   }


   /**
    * Parameter 0 is the code of the property; parameter 1 is its value, which getNote returns
    * URL-decoded.
    */
   public AliasKey getStatus()
   {
      return AliasKey.fromCode(getParam(0));
   }


   public String getNote()
   {
      return StringCodecUtil.decodeURL(getParam(1));
   }


   @Override
   protected void execute(MsnSession session) throws IOException
   {
      super.execute(session);

      ContactManager manager = ContactManager.getInstance();
      ServiceListener bucket = session.getListener();
      ContactRepository aModel = ((ServiceContext)bucket.getUserData())
            .getContactRepository();
      // The contact comes from the fallback provider's session, not from this command's
      // parameters.
      SessionProvider aProvider = bucket.getFallbackProvider();
      Availability aProperty = aProvider.getSession();
      UidUser aRepl = null;

      // The loop body ends in break, so at most one entry decides the contact. A UserInfoHandler
      // entry returns to the availability test instead.
      while (aProperty.isAvailable())
      {
         Object aAny = aProperty.getListType();
         if (aAny instanceof UserInfoHandler)
          {
            continue;
         }
         else if (aAny instanceof UserAddCommand)
         {
            UserAddCommand aCommand = (UserAddCommand)aAny;
            // UserAddCommand and AddContact entries both name the contact by their email.
            aRepl = manager.createUidUser(aCommand.getEmail());
         }
         else if (aAny instanceof ContactLookupCommand)
         {
            // A ContactLookupCommand without a uid is resolved through its StrInter2 value. A failed
            // lookup leaves aRepl null, so nothing is stored.
            String aUid = ((ContactLookupCommand)aAny).getUid();
            if (aUid == null)
            {
               try
               {
                  aRepl = aModel.createUser("StrInter2",
                        ((ContactLookupCommand)aAny).getIdentifier());
               }
               catch (EIMExceptionContainer e)
               {
               }
            }
            else
            {
               aRepl = manager.createUidUser(aUid);
            }
         }
         else if (aAny instanceof AddContact)
         {
            AddContact aCommand = (AddContact)aAny;
            aRepl = manager.createUidUser(aCommand.getEmail());
         }

         // Any other entry type also reaches this break with aRepl still null.
         break;
      }

      if (null != aRepl)
      {
         OfflineMessageStore listener = (OfflineMessageStore)bucket;
         // A status code without a mapped key yields null, and the note is then dropped.
         String key = ProtocolMapper.aliasKey(getStatus());

         if (null != key)
         {
            // Only this single key-value pair is passed to updateDetails for the contact.
            listener.updateDetails(aRepl, EIMDetailsUser.createDetailsSingle(key,
                  getNote()));
         }
      }
   }

}
