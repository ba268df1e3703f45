/*
 * Once a personal status command is answered, compares the personal message it carried with the
 * one stored in the repository. When they differ, it updates the listener, and also the owner
 * profile if NOTIFY_PRESENCE is set.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.command.request.PersonalStatusCommand;
import com.zalrelix.eim.service.msn.listener.OfflineMessageStore;

import java.io.IOException;

/**
 * Updates the personal message once a personal status command has been
 * acknowledged.
 */
public class MessageStatusHandler extends BaseCommand
{

   public MessageStatusHandler(RequestQueue owner)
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

      ContactRepository store = ((ServiceContext)session.getListener()
            .getUserData()).getContactRepository();
      StatusMessage sm = store.getStatus().getMessage();
      MsnCommand command = getCommand();
      // Only a PersonalStatusCommand without a machine guid is handled. Any other command, or no
      // command, leaves the stored message untouched.
      if (command == null || !(command instanceof PersonalStatusCommand)
            || ((PersonalStatusCommand)command).getMachineGuid() != null)
      {
         return;
      }

      String aPsm = ((PersonalStatusCommand)command).getPsm();
      // A change means the stored text differs from the sent one, or nothing was stored while a
      // message was sent. For example, stored "hi" and sent "hi" does nothing.
      if ((null != sm && !sm.getText().equals(aPsm)) || (null == sm && null != aPsm))
      {
         if (queue.has(RequestQueue.NOTIFY_PRESENCE))
         {
            // A null message is sent to the profile as an empty string.
            session.getWriter().updateOwnerProfile(null, null == aPsm ? "" : aPsm);
         }
         ((OfflineMessageStore)session.getListener()).setPersonalMessage(aPsm);
      }
   }

}
