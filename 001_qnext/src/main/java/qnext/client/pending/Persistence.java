package qnext.client.pending;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Level;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.server.ClientContext;

/**
 * Keeps the events that wait for a later time across restarts, in pending.dat of the folder of
 * the account in use: the events held for users until they come on line (PendingManager) and
 * the events of the contact list's nodes that their services want kept (PeerNodeEventPersist).
 */
public class Persistence
{
   public static final String FILE_NAME = "pending.dat";

   private final ClientContext context;
   private final PeerNodeEventPersist nodeEvents = new PeerNodeEventPersist();

   public Persistence(ClientContext context)
   {
      this.context = context;
      PeerNodeEventPersist.setServer(context);
   }

   private File getFile()
   {
      return new File(context.getAccountPath() + FILE_NAME);
   }

   /** Writes the waiting events; without an account in use there is nothing to keep. */
   public synchronized void save()
   {
      if (!context.getAccountManager().hasActiveAccount())
      {
         return;
      }
      nodeEvents.preWrite();
      Object[] data = { context.pendingObjects.getProxyObject(), nodeEvents.getProxyObject() };
      try
      {
         ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile()));
         try
         {
            out.writeObject(data);
         }
         finally
         {
            out.close();
         }
      }
      catch (IOException exc)
      {
         LogFactory.getLogger(LogCategory.PENDING).log(Level.WARNING, "The pending events could not be saved", exc);
      }
   }

   /**
    * Reads the events kept for the account in use back and hands them to their owners (after the
    * services that restore node events are loaded). A missing file holds nothing.
    */
   public synchronized void load()
   {
      if (!context.getAccountManager().hasActiveAccount())
      {
         return;
      }
      File file = getFile();
      if (!file.isFile())
      {
         return;
      }
      try
      {
         FileInputStream fileIn = new FileInputStream(file);
         ObjectInputStream in;
         try
         {
            in = new ObjectInputStream(fileIn);
         }
         catch (IOException exc)
         {
            fileIn.close();
            throw exc;
         }
         try
         {
            Object[] data = (Object[])in.readObject();
            context.pendingObjects.add((Object[])data[0]);
            nodeEvents.add((Object[])data[1]);
         }
         finally
         {
            in.close();
         }
      }
      catch (Exception exc)
      {
         LogFactory.getLogger(LogCategory.PENDING).log(Level.WARNING, "The pending events could not be read", exc);
      }
   }
}
