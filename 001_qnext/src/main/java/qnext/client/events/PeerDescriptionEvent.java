package qnext.client.events;

/**
 * The description (avatar, details) of a user changed.
 */
public class PeerDescriptionEvent extends PeerEvent
{
   private final int uid;

   public PeerDescriptionEvent(int uid, int reason)
   {
      super(reason, false);
      this.uid = uid;
   }

   public int getUID()
   {
      return uid;
   }
}
