package qnext.client.events;

import qnext.client.user.BanEntry;

/**
 * A user was banned (0) or let in again (1).
 */
public class BanEvent extends PeerEvent
{
   private final BanEntry entry;

   public BanEvent(BanEntry entry, int reason)
   {
      super(reason, true);
      this.entry = entry;
   }

   public BanEntry getEntry()
   {
      return entry;
   }
}
