/*
 * Handles an alias change sent by the server. The old alias is compared with the own login name:
 * on a match, the profile's name is replaced and the store is refreshed. Otherwise, the contact
 * whose StrInter2 detail equals the old alias gets the new alias as a detail update.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.listener.NameStore;
import com.zalrelix.eim.service.msn.listener.OfflineMessageStore;
import com.zalrelix.eim.util.text.IdValidator;

import java.io.IOException;

/**
 * Applies an alias change, either to the own account or to a contact.
 */
public class AliasUpdateHandler extends BaseCommand
{

   public AliasUpdateHandler(RequestQueue owner)
   {
      super(owner);
   }


   public int getTag()
   {
      return IdValidator.parseId(getParam(0));
   }


   /**
    * Returned as sent, without the URL decoding that getNewAlias applies. Execute compares this
    * raw value with the login name and uses it as the StrInter2 lookup value.
    */
   public String getOldAlias()
   {
      return getParam(1);
   }


   public String getNewAlias()
   {
      return StringCodecUtil.decodeURL(getParam(2));
   }


   @Override
   protected void execute(MsnSession session) throws IOException
   {
      super.execute(session);
      // The listener must be an OfflineMessageStore, and the cast happens before either branch, so
      // another listener type fails with ClassCastException.
      OfflineMessageStore bucket = (OfflineMessageStore)session.getListener();

      if (session.getListener().getProfile().getLoginName().equals(
            getOldAlias()))
      {
         NameStore listener = (NameStore)session.getListener().getProfile();
         listener.setName(getNewAlias());

         bucket.refresh();
      }
      else
      {
         ServiceContext ctx = (ServiceContext)bucket.getServiceContext();
         ContactRepository aModel = ctx.getContactRepository();
         try
         {
            // Looks the contact up by the StrInter2 key and the old alias. If this fails, the
            // catch below only logs a warning and no detail is changed.
            UidUser aUser = aModel.createUser("StrInter2", getOldAlias());
            EIMDetailsUser aDetail = EIMDetailsUser.createDetailsAlias(getNewAlias());
            bucket.updateDetails(aUser, aDetail);
         }
         catch (EIMExceptionContainer e)
         {
            EIMLogger.getInstance().traceWarn(LogModule.MSN, e.getMessage());
         }
      }

   }

}
