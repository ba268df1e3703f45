/*
 * Marks the contact named in parameter 0 as offline on the listener; no reply is expected.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.ProtocolMapper;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.listener.OfflineMessageStore;
import com.zalrelix.eim.util.text.IdValidator;

import java.io.IOException;

/**
 * Marks a contact as offline.
 */
public class OfflineStatusHandler extends BaseCommand
{

   public OfflineStatusHandler(RequestQueue owner)
   {
      super(owner);
   }


   @Override
   protected boolean requiresReply()
   {
      return false;
   }


   public String getUid()
   {
      return getParam(0);
   }


   public int getTimeout()
   {
      // With EXTENDED_FORMAT the value comes from parameter 1; otherwise it is fixed at 1.
      if (queue.has(RequestQueue.EXTENDED_FORMAT))
      {
         return IdValidator.parseId(getParam(1));
      }
      else
      {
         return 1;
      }
   }


   @Override
   protected void execute(MsnSession session) throws IOException
   {
      super.execute(session);

      // The value from getTimeout goes to ProtocolMapper.serviceFromType and picks the service the
      // contact is created under.
      UidUser aUser = ContactManager.getInstance().createUidUser(getUid(),
            ProtocolMapper.serviceFromType(getTimeout()));
      OfflineMessageStore listener = (OfflineMessageStore)session.getListener();
      // The listener must be an OfflineMessageStore. OFFLINE is set with a null third argument.
      listener.setStatus(aUser, EIMState.OFFLINE, null);
   }

}
