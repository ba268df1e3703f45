package com.zalrelix.eim.service.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.listener.OfflineMessageStore;

import java.io.IOException;

/**
 * Adds a contact group and completes the address book once all expected
 * contacts have arrived.
 */
public class GroupUpdateHandler extends BaseCommand
{

   public GroupUpdateHandler(RequestQueue queue)
   {
      super(queue);
   }


   @Override
   protected boolean requiresReply()
   {
      return false;
   }


   /**
    * With HAS_GROUP_ID, the name is parameter 0 and the id is parameter 1. Otherwise the order is
    * swapped, and an id of "0" means no group, so null is returned.
    */
   public String getGroupId()
   {
      if (queue.has(RequestQueue.HAS_GROUP_ID))
      {
         return getParam(1);
      }
      else
      {
         String aValue = getParam(0);
         if (aValue.equals("0"))
         {
            return null;
         }
         else
         {
            return aValue;
         }
      }
   }


   public String getGroupName()
   {
      if (queue.has(RequestQueue.HAS_GROUP_ID))
      {
         return StringCodecUtil.decodeURL(getParam(0));
      }
      else
      {
         return StringCodecUtil.decodeURL(getParam(1));
      }
   }


   @Override
   protected void execute(MsnSession session) throws IOException
   {
      super.execute(session);

      // Update the main protocol store with this contact group
      String aId = getGroupId();
      // A null id adds no group, but the completion check below still runs.
      if (aId != null)
      {
         UidGroup aGroup = ContactManager.getInstance().createUidGroup(
               getGroupName(), aId);
         ((OfflineMessageStore)session.getListener()).addGroup(aGroup);
      }

      /*
       * Once the repository holds the expected number of contacts, both in total
       * and in the main list, the address book is complete
       */
      OfflineMessageStore listener = (OfflineMessageStore)session.getListener();
      ServiceContext ctx = (ServiceContext)listener.getServiceContext();
      ContactRepository store = ctx.getContactRepository();

      // Both counts must equal the expected values exactly. For example, 10 total with 8 in main
      // against an expected 10/8 triggers the call.
      int count = store.getContactCountTotal();
      int listCount = store.getContactCountInGroup(ContactListType.MAIN_TYPE);
      // A list announced with no contact gets no default group before it is ready, so it is
      // complete once the groups announced besides the default one have all come.
      if (count == listener.getExpectedTotal()
            && listCount == listener.getExpectedMainCount() || listener.getExpectedTotal() == 0
            && ((com.zalrelix.eim.service.msn.handler.OfflineMessageStore)session.getHandler()).getGroupCount() + 1 == listener.getExpectedMainCount())
      {
         // The check repeats on every group command, so this call can happen again while the
         // counts stay equal.
         listener.setAddressBook(null);
      }
   }

}
