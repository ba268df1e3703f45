package com.zalrelix.eim.service.snac.factory;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;

/**
 * <code>CmdFactoryMgr</code> retrieves {@link SnacCommand} that represents the incoming {@link SnacPacket} data.
 */
public final class CmdFactoryMgr extends SnacCmdFactoryList
{
   /**
    * Optional fallback list, consulted after this manager's own registrations; may be null.
    */
   private SnacCmdFactoryList defaultFactories;

   public final synchronized void setDefaultFactories (final SnacCmdFactoryList defaultFactories)
   {
      this.defaultFactories = defaultFactories;
   }

   public final synchronized SnacCmdFactoryList getDefaultFactories ()
   {
      return this.defaultFactories;
   }

   /**
    * Factories registered directly on this manager win over the default list. Returns null when
    * neither has one for the type.
    */
   final synchronized CmdFactory findFactory (final SnacCmdType type)
   {
      CmdFactory factory = getFactory (type);
      if (factory != null)
         return factory;

      if (defaultFactories != null)
      {
         factory = defaultFactories.getFactory (type);
         if (factory != null)
            return factory;
      }

      return null;
   }

   /**
    * Create a command from a SNAC packet.
    * 
    * @param packet SNAC packet.
    * @return The command, or {@code null} if not a supported command.
    */
   public SnacCommand createCommand (final SnacPacket packet)
   {
      // The packet must be non-null. The family and subtype pair is the lookup key, and an unknown
      // pair yields null rather than an exception.
      final CmdFactory factory = findFactory (SnacCmdType.of (packet.getFamily (), packet.getSubtype ()));
      return factory == null ? null : factory.createCommand (packet);
   }

   /**
    * Redefined to return additional information.
    */
   @Override
   public String toString ()
   {
      final StringBuilder s = new StringBuilder ();

      s.append ("CmdFactoryMgr: defaultFactories=");
      s.append (this.defaultFactories);

      return s.toString ();
   }
}
