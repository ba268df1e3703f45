/*
 * Opens a connection described by a server command. Parameter 1 holds host and port as
 * "host:port", parameter 3 a group name and parameter 4 a uid. Execute hands these, with the
 * parsed count, to the ConnectionStore listener, and no reply is expected.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.listener.ConnectionStore;
import com.zalrelix.eim.util.text.IdValidator;

import java.io.IOException;

/**
 * Opens a connection to the host and port given in the command.
 */
public class ConnectHandler extends BaseCommand
{

   public ConnectHandler(RequestQueue owner)
   {
      super(owner);
   }


   @Override
   protected boolean requiresReply()
   {
      return false;
   }


   public int getCount()
   {
      return IdValidator.parseId(getParam(0));
   }


   public String getHost()
   {
      String addr = getParam(1);
      return addr.substring(0, addr.indexOf(":"));
   }


   public int getPort()
   {
      String addr = getParam(1);
      return IdValidator.parseId(addr.substring(addr.indexOf(":") + 1));
   }


   public String getGroupName()
   {
      return getParam(3);
   }


   public String getUid()
   {
      return getParam(4);
   }


   public String getDecodedValue()
   {
      return StringCodecUtil.decodeURL(getParam(5));
   }


   @Override
   protected void execute(MsnSession session) throws IOException
   {
      super.execute(session);

      ConnectionStore listener = (ConnectionStore)session.getListener();
      listener.connect(getHost(), getPort(), ContactManager.getInstance()
            .createUidUser(getUid()), getGroupName(), getCount(), null, false);
   }

}
