package qnext.client.events;

/**
 * A change of an external network account (protocol container) or of a contact in it. Renames
 * carry the previous and new names.
 */
public class ProtocolEvent extends PeerEvent
{
   private final int uid;
   private final String name;
   private final String newName;

   public ProtocolEvent(int reason)
   {
      this(0, reason, null, null);
   }

   public ProtocolEvent(int uid, int reason, String name)
   {
      this(uid, reason, name, null);
   }

   public ProtocolEvent(int uid, int reason, String name, String newName)
   {
      super(reason, true);
      this.uid = uid;
      this.name = name;
      this.newName = newName;
   }

   public int getUID()
   {
      return uid;
   }

   public String getName()
   {
      return name;
   }

   public String getNewName()
   {
      return newName;
   }
}
