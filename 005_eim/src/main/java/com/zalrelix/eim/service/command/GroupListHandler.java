/*
 * Uploads the local contact lists. Every uid in the repository and the members of the main, permit
 * and deny lists are turned into XML strings by ProtocolMapper.buildContactXml. Each string is
 * then queued on the listener as its own AddListCommand.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.ProtocolMapper;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.command.request.AddListCommand;
import com.zalrelix.eim.service.msn.listener.OfflineMessageStore;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sends the contact lists of the repository to the server as add-list
 * commands.
 */
public class GroupListHandler extends BaseCommand
{

   public GroupListHandler(RequestQueue owner)
   {
      super(owner);
   }


   @Override
   protected void execute(MsnSession session) throws IOException
   {
      super.execute(session);

      OfflineMessageStore listener = (OfflineMessageStore)session.getListener();
      ServiceContext ctx = (ServiceContext)listener.getServiceContext();
      ContactRepository store = ctx.getContactRepository();

      Set<UidUser> aUsers = store.getUids();
      // A capacity of 3 fits the three list types put below.
      Map<ContactListType, Set<UidUser>> aMap = new HashMap<ContactListType, Set<UidUser>>(
            3);
      aMap.put(ContactListType.MAIN_TYPE,
            store.getContactsOfGroup(ContactListType.MAIN_TYPE));
      aMap.put(ContactListType.PERMIT_TYPE,
            store.getContactsOfGroup(ContactListType.PERMIT_TYPE));
      aMap.put(ContactListType.DENY_TYPE,
            store.getContactsOfGroup(ContactListType.DENY_TYPE));

      // buildContactXml may return several strings, and each becomes one command, so an empty list
      // queues nothing.
      List<String> xmls = ProtocolMapper.buildContactXml(aUsers, aMap);
      for (Iterator<String> xi = xmls.iterator(); xi.hasNext();)
      {
         String xml = xi.next();

         // Each command is built for the listener's account and carries its XML as raw payload.
         AddListCommand aCommand = new AddListCommand(listener.getAccount());
         aCommand.setRawPayload(xml);

         // Commands are queued through the listener rather than sent on the session directly.
         listener.addCommand(aCommand);
      }
   }

}
