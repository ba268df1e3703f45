/*
 * Adds the contact group named by the command to the listener. Parameter positions depend on
 * LEGACY_FORMAT: with it, the group name and owner sit at 1 and 2; without it, at 0 and 1.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.listener.OfflineMessageStore;
import com.zalrelix.eim.util.text.IdValidator;

import java.io.IOException;

/**
 * Adds the contact group described by the command.
 */
public class GroupInfoHandler extends BaseCommand
{

   public GroupInfoHandler(RequestQueue owner)
   {
      super(owner);
   }


   public int getType()
   {
      // Reads parameter 0 in either layout. Without LEGACY_FORMAT, this is the same parameter that
      // getGroupName decodes.
      return IdValidator.parseId(getParam(0));
   }


   public String getGroupName()
   {
      // Both layouts URL-decode the name; only its position changes.
      if (queue.contains(RequestQueue.LEGACY_FORMAT))
      {
         return StringCodecUtil.decodeURL(getParam(1));
      }
      else
      {
         return StringCodecUtil.decodeURL(getParam(0));
      }
   }


   public String getOwner()
   {
      if (queue.contains(RequestQueue.LEGACY_FORMAT))
      {
         return getParam(2);
      }
      else
      {
         return getParam(1);
      }
   }


   @Override
   protected void execute(MsnSession session) throws IOException
   {
      super.execute(session);

      // The listener must be an OfflineMessageStore for the cast on the next line.
      UidGroup group = ContactManager.getInstance().createUidGroup(getGroupName(),
            getOwner());
      ((OfflineMessageStore)session.getListener()).addGroup(group);
   }

}
