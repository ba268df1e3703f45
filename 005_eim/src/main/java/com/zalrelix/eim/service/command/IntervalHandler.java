/*
 * Sets the session timeout from an interval in seconds sent by the server; no reply is expected.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.util.text.IdValidator;

import java.io.IOException;

/**
 * Sets the session timeout from the interval sent by the server.
 */
public class IntervalHandler extends BaseCommand
{

   public IntervalHandler(RequestQueue owner)
   {
      super(owner);
   }


   @Override
   protected boolean requiresReply()
   {
      return false;
   }


   public int getIntervalSeconds()
   {
      String value = getParam(0);
      // Passes -1 as the fallback, which execute treats like any other non-positive interval.
      return IdValidator.parseId(value, -1);
   }


   @Override
   protected void execute(MsnSession session) throws IOException
   {
      super.execute(session);
      int seconds = getIntervalSeconds();
      // The interval is converted to milliseconds, so 30 gives 30000. Zero or below falls back to
      // 60000.
      if (seconds > 0)
      {
         session.setTimeout(seconds * 1000);
      }
      else
      {
         session.setTimeout(60 * 1000); // default - one minute
      }
   }
}
