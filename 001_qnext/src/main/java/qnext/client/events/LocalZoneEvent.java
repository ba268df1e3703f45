package qnext.client.events;

/**
 * A zone (share) of this user changed: created, changed or removed.
 */
public class LocalZoneEvent extends PeerEvent
{
   private final int uid;

   public LocalZoneEvent(int uid, int reason)
   {
      super(reason, true);
      this.uid = uid;
   }

   public int getUID()
   {
      return uid;
   }
}
