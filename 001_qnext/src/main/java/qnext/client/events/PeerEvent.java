package qnext.client.events;

/**
 * Something that changed about the peers, contacts, zones or skin, posted through the
 * PeerEventHandler to every listener. The reason says what happened; events that change what the
 * server stores for the account ask for the configuration to be sent to it.
 */
public abstract class PeerEvent
{
   private final int reason;
   private final boolean serverUpdateRequired;

   protected PeerEvent(int reason, boolean serverUpdateRequired)
   {
      this.reason = reason;
      this.serverUpdateRequired = serverUpdateRequired;
   }

   public int getReason()
   {
      return reason;
   }

   public boolean isServerUpdateRequired()
   {
      return serverUpdateRequired;
   }
}
