package qnext.client.events;

/**
 * The skin or sub-skin in use changed.
 */
public class SkinEvent extends PeerEvent
{
   public SkinEvent(int reason)
   {
      super(reason, false);
   }
}
