package com.zalrelix.eim.service.snac.factory;

import com.zalrelix.eim.service.oscar.protocol.snac.CmdType;

/**
 * The type under which a factory is looked up for an incoming SNAC.
 */
public final class SnacCmdType extends CmdType
{
   private SnacCmdType (final int family, final int subtype)
   {
      super (family, subtype);
   }

   public static SnacCmdType of (final int family, final int subtype)
   {
      return new SnacCmdType (family, subtype);
   }
}
