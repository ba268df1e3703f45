package com.zalrelix.eim.service.snac.factory;

import com.zalrelix.eim.service.oscar.protocol.snac.SnacCmdFactory;

import java.util.Collection;

/**
 * <code>DefaultSnacCmdFactoryList</code> contains a list of factories that can be added to a {@link CmdFactoryMgr} as the default factory list.
 */
public class DefaultSnacCmdFactoryList extends SnacCmdFactoryList
{
   /**
    * Construct a list containing the specified factories.
    *
    * @param factories The factories.
    */
   public DefaultSnacCmdFactoryList (final Collection<? extends SnacCmdFactory> factories)
   {
      // Each factory is registered under every type it reports, so a later factory in the
      // collection replaces an earlier one for a type they share.
      for (final CmdFactory factory : (Collection<CmdFactory>) (Collection) factories)
      {
         registerFactory (factory);
      }
   }

   /** Redefined to return the name of this class. */
   @Override
   public String toString ()
   {
      return "DefaultSnacCmdFactoryList";
   }
}
