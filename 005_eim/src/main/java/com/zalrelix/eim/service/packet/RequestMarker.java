/*
 * An empty marker interface that declares no methods.
 */
package com.zalrelix.eim.service.packet;

public interface RequestMarker
{

}
