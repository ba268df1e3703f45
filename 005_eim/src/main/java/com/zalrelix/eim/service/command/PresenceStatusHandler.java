/*
 * Handles the server's presence reply for the own account. When the keyword equals the current
 * display name, the address book is marked complete. Otherwise the name, revision and status code
 * are stored on the listener first. In both cases an online ChangeStatusCommand is sent
 * afterwards.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceListener;
import com.zalrelix.eim.service.msn.UserStatus;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.MsnSession;
import com.zalrelix.eim.service.msn.command.request.ChangeStatusCommand;
import com.zalrelix.eim.service.msn.listener.OfflineMessageStore;
import com.zalrelix.eim.util.text.IdValidator;

import java.io.IOException;

/**
 * Updates the own display name and state, then sends an online status.
 */
public class PresenceStatusHandler extends BaseCommand
{

   public PresenceStatusHandler(RequestQueue owner)
   {
      super(owner);
   }


   /**
    * With LEGACY_FORMAT the keyword is parameter 0 alone; otherwise it is parameters 0 and 1
    * joined by a space.
    */
   public String getKeyword()
   {
      if (queue.contains(RequestQueue.LEGACY_FORMAT))
      {
         return getParam(0);
      }
      else
      {
         return getParam(0) + " " + getParam(1);
      }
   }


   /**
    * Reads parameter 1 in the legacy layout and parameter 2 otherwise, returning -1 when it is
    * absent.
    */
   public int getStatusCode()
   {
      String aParam;
      if (queue.contains(RequestQueue.LEGACY_FORMAT))
      {
         aParam = getParam(1);
      }
      else
      {
         aParam = getParam(2);
      }

      if (aParam == null)
      {
         return -1;
      }
      else
      {
         return IdValidator.parseId(aParam);
      }

   }


   /**
    * Follows the same layout rule one position further on: parameter 2 or 3, with -1 when absent.
    */
   public int getRevision()
   {
      String aParam;
      if (queue.contains(RequestQueue.LEGACY_FORMAT))
      {
         aParam = getParam(2);
      }
      else
      {
         aParam = getParam(3);
      }

      if (aParam == null)
      {
         return -1;
      }
      else
      {
         return IdValidator.parseId(aParam);
      }
   }


   @Override
   protected void execute(MsnSession session) throws IOException
   {
      super.execute(session);
      ServiceListener bucket = session.getListener();

      String sRequestUserId = getKeyword();
      if (sRequestUserId.equals(bucket.getDisplayName()))
      {
         ((OfflineMessageStore)bucket).setAddressBook(null);
      }
      else
      {
         // Store the new display name and state on the listener
         int revision = getRevision();
         // Outside LEGACY_FORMAT, the stored state is one above the received revision, so 5 is
         // stored as 6.
         if (!queue.contains(RequestQueue.LEGACY_FORMAT)) // Increment the revision number
         {
            revision++;
         }

         bucket.setDisplayName(sRequestUserId);
         bucket.setState(revision);
         bucket.setFlags(getStatusCode());
         // A list announced with no contact and no group is complete: no LSG or LST follows.
         if (getStatusCode() == 0 && getRevision() == 0)
         {
            ((OfflineMessageStore)bucket).setAddressBook(null);
         }
      }

      // Synchronise the status of our alias with server
      ChangeStatusCommand aStatus = new ChangeStatusCommand(queue);
      aStatus.setStatus(UserStatus.ONLINE);
      // The own profile supplies the display picture and the list store for the status.
      aStatus.setDisplayName(bucket.getProfile().getDisplayPicture());
      aStatus.setMode(bucket.getProfile().getListStore());
      aStatus.setEnabled(true);
      // Sent through the listener, after any address book change above.
      bucket.sendCommand(aStatus);

   }

}
