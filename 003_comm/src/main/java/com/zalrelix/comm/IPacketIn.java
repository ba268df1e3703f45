package com.zalrelix.comm;

/**
 * Marker interface for packets that activety arriving from clients 
 */
public interface IPacketIn extends Marker {

}
