/*
 * Callback that receives a FlapPacketEvent through its one method, onEvent.
 */
package com.zalrelix.eim.service.flap.proxy;

public interface FlapEventListener {
   public void onEvent(FlapPacketEvent event);
} // FlapEventListener
