/*
 * Caches peer descriptions on two levels: a static table of soft references in memory, backed by
 * an optional CacheManager that stores each description's serialized package under a prefixed key.
 * get checks memory first, then rebuilds from the persistent store and repopulates memory. put and
 * setImage write through to both levels. Mutating calls and setCacheManager first check a
 * QnextPermission. The class also computes CRC hashes of descriptions, returns default avatars by
 * size, and writes the local user's avatar as a PNG.
 */
package qnext.gui.contacts;

import com.zalrelix.cache.CacheManager;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.GIFIcon;
import com.zalrelix.utility.ImageTools;
import com.zalrelix.utility.QnextPermission;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.zip.CRC32;

import javax.swing.ImageIcon;

import qnext.client.server.ClientContext;

public final class PeerDescriptionLookup {
   public static final String AVATAR_FILE = "avatar.png";

   /**
    * Soft references can be cleared under memory pressure, and get then falls back to the cache
    * manager.
    */
   private static Hashtable softCache = new Hashtable();
   private static CacheManager cacheManager = null;
   private static ImageIcon defaultAvatar = Skin.findImage("Image.Friends.Contact.Avatar");
   private static ImageIcon smallAvatar = Skin.findImage("Image.Friends.Contact.Avatar.Small");
   private static ImageIcon largeAvatar = Skin.findImage("Image.Friends.Contact.Avatar.Large");

   /**
    * Takes effect only while no manager is set; once one is set, later calls are ignored.
    */
   public static void setCacheManager(CacheManager newCache) {
      System.getSecurityManager().checkPermission(new QnextPermission("PeerDescription setCacheManager"));
      if (cacheManager == null) {
         cacheManager = newCache;
      }
   }

   /**
    * The prefix keeps these entries apart in the shared asset cache, and changing it would orphan
    * stored entries.
    */
   private static String keyFor(String key) {
      return "PeerDescriptionV2: " + key;
   }

   /**
    * Returns 0 both for a missing description and for a package that fails to serialize.
    */
   public static long getHashValue(String instance) {
      return computeCrc(get(instance));
   }

   private static long computeCrc(PeerDescription descr) {
      if (descr == null) { return 0; }
      try {
         byte[] data = descr.getPackage();
         CRC32 crc32 = new CRC32();
         crc32.update(data);
         return crc32.getValue();
      } catch (Throwable t) {
         return 0;
      }
   }

   public static void put(String key, PeerDescription data) {
      System.getSecurityManager().checkPermission(new QnextPermission("PeerDescription put"));
      // Memory is updated first. A persistent-store failure is printed, but the in-memory entry
      // stays.
      softCache.put(key, new SoftReference(data));
      if (cacheManager != null) {
         try {
            cacheManager.putAsset(keyFor(key), data.getPackage(), -1);
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }
   }

   public static PeerDescription get(String key) {
      SoftReference ref = (SoftReference) softCache.get(key);

      PeerDescription ret = (ref == null) ? null : (PeerDescription) ref.get();
      // On a decode failure the stored asset is removed, so a corrupt entry is not decoded again.
      if (ret == null && cacheManager != null) {
         byte[] data = cacheManager.getAsset(keyFor(key));
         if (data != null) {
            try {
               ret = new PeerDescription(data, false);
               softCache.put(key, new SoftReference(ret));
            } catch (Throwable t) {
               t.printStackTrace();
               cacheManager.removeAsset(keyFor(key));
            }
         }
      }

      return ret;
   }

   /**
    * Looks up the local user by server ID and falls back to the skin's default image. It writes
    * nothing when neither image exists.
    */
   public static void updateWebAvatar(ClientContext context) {
      PeerDescription self = get(Integer.toString(context.getServer().getServerId()));
      ImageIcon avatar = (self == null) ? null : (self.avatar);

      if (avatar == null) {
         avatar = Skin.findImage("Image.Friends.Contact.Avatar");
      }

      if (avatar == null) { return; }
      // Redrawing into a 4-byte ABGR buffer keeps alpha and gives the PNG encoder a BufferedImage.
      BufferedImage draw = new BufferedImage(avatar.getIconWidth(), avatar.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
      Graphics g = draw.getGraphics();
      g.drawImage(avatar.getImage(), 0, 0, null);
      g.dispose();
      ImageTools.imageToFile(draw, "image/png", null, 0.0f, new File(context.getDirectory() + AVATAR_FILE));
   }

   /**
    * Updates the existing description or creates a new one, clears ignoreAvatar, and writes
    * through put. Inside this method the parameters shadow the static avatar fields.
    */
   public static PeerDescription setImage(String key, ImageIcon smallAvatar, ImageIcon avatar, ImageIcon largeAvatar,
         GIFIcon animatedAvatar, String hash) {
      System.getSecurityManager().checkPermission(new QnextPermission("PeerDescription setImage"));
      PeerDescription pd = get(key);
      if (pd == null) {
         pd = new PeerDescription();
      }
      pd.avatar_small = smallAvatar;
      pd.avatar = avatar;
      pd.avatar_large = largeAvatar;
      pd.avatar_animation = animatedAvatar;
      pd.ignoreAvatar = false;
      pd.hash = hash;

      put(key, pd);
      return pd;
   }

   /**
    * 0 gives the small avatar, 2 gives the large one, and any other value gives the default.
    */
   public static ImageIcon getDefaultAvatar(int size) {
      switch (size) {
         case 0:
            return (smallAvatar);
         case 2:
            return (largeAvatar);
         default:
            return (defaultAvatar);
      }
   }

}
