package com.zalrelix.eim.service.snac.factory;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.snac.CmdType;

import java.util.List;

/**
 * Creates commands for incoming SNAC packets.
 */
public interface CmdFactory
{
   /**
    * A factory list registers the factory under each type returned here.
    */
   public List<CmdType> getCmdTypes ();

   /**
    * Create a command.
    * 
    * @param packet
    *           Packet.
    * @return The corresponding command.
    */
   public SnacCommand createCommand (SnacPacket packet);
}
