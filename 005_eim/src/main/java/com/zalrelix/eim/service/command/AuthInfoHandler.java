/*
 * Replies to an authentication message by sending an AuthUserCommand that carries the own login
 * name. The accessors expose parameters 0, 2, 3 and 4; parameter 1 has no accessor.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.eim.service.msn.ClientSession;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.command.request.AuthUserCommand;

import java.io.IOException;

/**
 * Answers an authentication reply with a new authentication command for the
 * current user.
 */
public class AuthInfoHandler extends BaseCommand
{

   public AuthInfoHandler(RequestQueue owner)
   {
      super(owner);
   }


   public String getSessionId()
   {
      return getParam(0);
   }


   public String getKey()
   {
      return getParam(2);
   }


   public String getTicket()
   {
      return getParam(3);
   }


   public String getExtra()
   {
      return getParam(4);
   }


   @Override
   protected void execute(MsnSession session) throws IOException
   {
      super.execute(session);

      ClientSession aSession = session.getListener().getProfile();
      // The new command is bound to the same queue as this handler.
      AuthUserCommand command = new AuthUserCommand(queue);
      command.setUserName(aSession.getLoginName());
      session.send(command);
   }

}
