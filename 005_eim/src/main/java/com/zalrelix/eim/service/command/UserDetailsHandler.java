/*
 * Applies a contact's presence update. The state code, uid, nickname and interest text are read
 * from the parameters, and the contact is built under the service chosen by the priority value.
 * The listener then receives first the new state and then a details update with the nickname and
 * sanitized interest.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.ProtocolMapper;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.UserStatus;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.listener.OfflineMessageStore;
import com.zalrelix.eim.util.text.IdValidator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Updates the state, nickname and details of a contact.
 */
public class UserDetailsHandler extends BaseCommand
{

   public UserDetailsHandler(RequestQueue owner)
   {
      super(owner);
   }


   @Override
   protected boolean requiresReply()
   {
      return false;
   }


   public UserStatus getState()
   {
      return UserStatus.fromCode(getParam(0));
   }


   public String getUid()
   {
      return getParam(1);
   }


   /**
    * Without EXTENDED_FORMAT the priority is fixed at 1 and later parameters move down by one, so
    * the nickname is parameter 2 instead of 3.
    */
   public int getPriority()
   {
      if (queue.has(RequestQueue.EXTENDED_FORMAT))
      {
         return IdValidator.parseId(getParam(2));
      }
      else
      {
         return 1;
      }
   }


   public String getNickName()
   {
      if (queue.has(RequestQueue.EXTENDED_FORMAT))
      {
         return StringCodecUtil.decodeURL(getParam(3));
      }
      else
      {
         return StringCodecUtil.decodeURL(getParam(2));
      }
   }


   public int getFlag()
   {
      if (queue.has(RequestQueue.EXTENDED_FORMAT))
      {
         return IdValidator.parseId(getParam(4));
      }
      else
      {
         return IdValidator.parseId(getParam(3));
      }
   }


   /**
    * Returns null when the parameter is absent, before any decoding; execute passes the result to
    * ProtocolMapper.sanitize.
    */
   public String getInterest()
   {
      String aParam = null;
      if (queue.has(RequestQueue.EXTENDED_FORMAT))
      {
         aParam = getParam(5);
      }
      else
      {
         aParam = getParam(4);
      }

      if (aParam != null)
      {

         return StringCodecUtil.decodeURL(aParam);
      }
      else
      {
         return null;
      }
   }


   @Override
   protected void execute(MsnSession session) throws IOException
   {
      super.execute(session);

      // The priority selects the service through ProtocolMapper.serviceFromType.
      UidUser aUser = ContactManager.getInstance().createUidUser(getUid(),
            ProtocolMapper.serviceFromType(getPriority()));

      Map<String, String> aDetails = new HashMap<String, String>();
      aDetails.put("StrNameNick", getNickName());
      aDetails.put("StrInter3", ProtocolMapper.sanitize(getInterest()));

      // Pass the new state and details to the listener
      OfflineMessageStore listener = (OfflineMessageStore)session.getListener();
      // ProtocolMapper.toState converts the server state code before the listener sees it, and the
      // state is set before the details are updated.
      listener.setStatus(aUser, ProtocolMapper.toState(getState()), null);
      listener.updateDetails(aUser, new EIMDetailsUser(aDetails));
      
   }

}
