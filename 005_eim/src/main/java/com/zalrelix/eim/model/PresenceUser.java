package com.zalrelix.eim.model;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.picture.PictureProvider;
import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;
import java.util.Map;

/**
 * Each presence field is read from the container on first use and then cached for the life of this
 * object. Later container changes are not seen.
 */
final class PresenceUser extends BaseContact {
   private final ContactListManager container;
   /**
    * -1 means "not yet loaded". A stored status of -1 would be fetched again on every call.
    */
   private int cachedStatus = -1;
   private Date idleSince = null;
   private Date statusTimeStamp = null;
   private Date signOnTimeStamp = null;
   private String awayMessage = null;
   private EIMDetailsUser details = null;

   PresenceUser(int listType,
                int listKind,
                UidUser uid,
                UidGroup group,
                ContactListManager container,
                PictureProvider pictures) {
      super(listType, listKind, uid, group, pictures, container);
      // Required here because every getter reads from it lazily.
      if (null == container) {
         throw new NullPointerException("container");
      } else {
         this.container = container;
      }
   }

   /**
    * Returns the user's display name taken from the user details.
    */
   public String getNickName() {
      return this.getDetails().getNameDisplay();
   }

   /**
    * Returns the user's main status; loaded from the container on first use.
    */
   public int getStatus() {
      if (-1 == this.cachedStatus) {
         try {
            this.cachedStatus = this.container.getUserState(this.user).toMainStatus();
         } catch (EIMExceptionContainer ex) {
            // Container failures become unchecked IllegalStateException, so the getters declare no
            // checked exception.
            throw new IllegalStateException(ex);
         }
      }

      return this.cachedStatus;
   }

   /**
    * Returns the number of seconds the user has been idle, or -1 if the
    * contact's idle time is unknown.
    */
   public int getIdleTime() {
      if (null == this.idleSince) {
         try {
            this.idleSince = this.container.getUserCreated(this.user);
         } catch (EIMExceptionContainer ex) {
            throw new IllegalStateException(ex);
         }
      }

      // A null result is not cached, so the container is asked again on the next call.
      if (null == this.idleSince) {
         return -1;
      } else {
         // Divided by 1000 to get seconds, e.g. a delta of 90000 gives 90.
         long elapsed = EIMManagerDate.getInstance().getDeltaFromNow(this.idleSince) / 1000L;
         // Clamped rather than cast, since casting a larger long to int would wrap to a wrong or
         // negative value.
         if (elapsed > 2147483647L) {
            EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.GLOBAL, "Idle time in too high: " + this.idleSince + " [" + elapsed + ']');
            return Integer.MAX_VALUE;
         } else {
            return (int) elapsed;
         }
      }
   }

   /**
    * Returns the time in which the user last changed his/her status.
    */
   public Date getStatusTimeStamp() {
      // Null results are never cached; they are fetched again each time.
      if (null == this.statusTimeStamp) {
         try {
            this.statusTimeStamp = this.container.getUserLastStatusChange(this.user);
         } catch (EIMExceptionContainer ex) {
            throw new IllegalStateException(ex);
         }
      }

      return this.statusTimeStamp;
   }

   /**
    * Returns the time in which the user last signed on.
    */
   public Date getSignOnTimeStamp() {
      if (null == this.signOnTimeStamp) {
         try {
            this.signOnTimeStamp = this.container.getUserLastOnline(this.user);
         } catch (EIMExceptionContainer ex) {
            throw new IllegalStateException(ex);
         }
      }

      return this.signOnTimeStamp;
   }

   /**
    * Returns the user's away message (custom status) as held by the container.
    */
   public String getCustomAwayMessage() {
      if (null == this.awayMessage) {
         try {
            this.awayMessage = this.container.getUserMessage(this.user);
         } catch (EIMExceptionContainer ex) {
            throw new IllegalStateException(ex);
         }
      }

      return this.awayMessage;
   }

   /**
    * Obtains the value of the specified property from the user details.
    */
   public String getProperty(String name) throws NullPointerException {
      this.tryRequestProperties();
      return this.getDetails().getPropStr(name);
   }

   /**
    * Gets the public properties of this contact.
    */
   public Map<String, String> getProperties() {
      this.tryRequestProperties();
      return this.getDetails().getListPropPublic();
   }

   /**
    * Details are loaded once and shared by getNickName, getProperty and getProperties.
    */
   private EIMDetailsUser getDetails() {
      if (null == this.details) {
         try {
            this.details = this.container.getUserDetails(this.user);
         } catch (EIMExceptionContainer ex) {
            throw new IllegalStateException(ex);
         }
      }

      return this.details;
   }
}
