package com.zalrelix.comm;

/**
 *Marker interface for commands that answers to clients 
 */
public interface IPacketOut extends Marker{

}
