package qnext.client.events;

/**
 * A contact or contact group changed: added, removed, renamed, moved (reason codes of the
 * posting code). A rename carries the previous name; a move the group node it went to. Contacts
 * of external networks are not stored by the Qnext server.
 */
public class FriendEvent extends PeerEvent
{
   private final int uid;
   private final String name;
   private final String previousName;
   private final Object node;
   private final boolean externalContact;

   public FriendEvent(int uid, int reason)
   {
      this(null, null, uid, reason, null, false);
   }

   public FriendEvent(int uid, int reason, boolean externalContact)
   {
      this(null, null, uid, reason, null, externalContact);
   }

   public FriendEvent(String name, int uid, int reason)
   {
      this(null, name, uid, reason, null, false);
   }

   public FriendEvent(String name, int uid, int reason, Object node)
   {
      this(null, name, uid, reason, node, false);
   }

   public FriendEvent(String previousName, String name, int uid, int reason)
   {
      this(previousName, name, uid, reason, null, false);
   }

   public FriendEvent(String previousName, String name, int uid, int reason, Object node)
   {
      this(previousName, name, uid, reason, node, false);
   }

   private FriendEvent(String previousName, String name, int uid, int reason, Object node, boolean externalContact)
   {
      super(reason, !externalContact);
      this.previousName = previousName;
      this.name = name;
      this.uid = uid;
      this.node = node;
      this.externalContact = externalContact;
   }

   public int getUID()
   {
      return uid;
   }

   public String getName()
   {
      return name;
   }

   public String getPreviousName()
   {
      return previousName;
   }

   /**
    * The group node (a PeerNode) involved, or null.
    */
   public Object getNode()
   {
      return node;
   }

   public boolean isExternalContact()
   {
      return externalContact;
   }
}
