package com.zalrelix.eim.service.snac.factory;

import com.zalrelix.eim.service.oscar.protocol.snac.CmdType;
import com.zalrelix.eim.service.oscar.protocol.snac.SnacCmdFactory;
import com.zalrelix.eim.util.exception.Preconditions;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages a list of known {@link CmdFactory} instances that generate SNAC commands.
 */
public abstract class SnacCmdFactoryList
{
   /**
    * Holds one factory per type; registering another factory for the same type replaces the
    * previous one.
    */
   private Map<CmdType, SnacCmdFactory> factories = new HashMap<> ();

   /**
    * Register a factory that will be invoked for a specific type.
    *
    * @param type The type.
    * @param factory The factory.
    */
   public final synchronized void registerFactoryForType (final SnacCmdType type, final CmdFactory factory)
   {
      // The factory is stored only if its own getCmdTypes lists the type; otherwise the call does
      // nothing. A null factory throws NullPointerException.
      Preconditions.checkNotNull (type, "type");

      final List<CmdType> types = factory.getCmdTypes ();
      if (types.contains (type))
         ((Map) this.factories).put (type, factory);
   }

   /**
    * Register a factory with one or more types.
    *
    * @param factory The factory.
    */
   public final synchronized void registerFactory (final CmdFactory factory)
   {
      Preconditions.checkNotNull (factory, "factory");

      // Overwrites any factory already registered for these types.
      for (final SnacCmdType type : (List<SnacCmdType>) (List) factory.getCmdTypes ())
         ((Map) this.factories).put (type, factory);
   }

   /**
    * Remove a factory that is registered for a specific type.
    *
    * @param type The type.
    * @param factory The factory.
    */
   public final synchronized void unregisterFactoryForType (final SnacCmdType type, final CmdFactory factory)
   {
      Preconditions.checkNotNull (type, "type");

      // Removal compares by identity, so the entry is kept if another factory has since taken the
      // type.
      if ((CmdFactory) this.factories.get (type) == factory)
         this.factories.remove (type);
   }

   /**
    * Remove a factory.
    *
    * @param factory The factory to remove.
    */
   public final synchronized void unregisterFactory (final CmdFactory factory)
   {
      Preconditions.checkNotNull (factory, "factory");

      final Collection<SnacCmdFactory> values = this.factories.values ();
      // Each remove drops one matching value, so the loop repeats until every type mapped to this
      // factory is gone.
      while (values.remove (factory))
         ;
   }

   /**
    * Clear all factories.
    */
   public final synchronized void clear ()
   {
      this.factories.clear ();
   }

   /**
    * Retrieve a factory for a specific type.
    *
    * @param type The type.
    * @return The factory, or {@code null} if one is not registered.
    */
   public final synchronized CmdFactory getFactory (final SnacCmdType type)
   {
      Preconditions.checkNotNull (type, "type");

      return (CmdFactory) this.factories.get (type);
   }
}
