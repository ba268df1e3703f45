package qnext.client.events;

/**
 * A zone another user offers appeared (0) or went away (1).
 */
public class ZoneEvent extends PeerEvent
{
   private final int uid;
   private final int zoneId;

   public ZoneEvent(int uid, int zoneId, int reason)
   {
      super(reason, false);
      this.uid = uid;
      this.zoneId = zoneId;
   }

   public int getUID()
   {
      return uid;
   }

   public int getZoneID()
   {
      return zoneId;
   }
}
