package com.zalrelix.eim.service.command;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.BaseCommand;

/**
 * Command that stays pending and has no handling of its own.
 */
public class NoOpHandler extends BaseCommand
{

   public NoOpHandler(RequestQueue owner)
   {
      super(owner);
   }


   /**
    * This reports pending in every state. There is no execute step of its own.
    */
   @Override
   protected boolean isPending()
   {
      return true;
   }

}
