/*
 * Builds the four fixed groups of desktop items for the home view and lets callers find a group by
 * ID or by position. Each group is filled with items looked up by ID from a DesktopItems instance.
 * The All group holds every item that the other three hold, and the IRC item is placed in none.
 * The My PC item joins All and Applications only when NativeLink reports support. The list is
 * synchronized, and the ID lookup holds its lock for the whole scan.
 */
package qnext.client.explorer;

import com.zalrelix.dependent.NativeLink;
import com.zalrelix.explorer.DeskItemGroup;
import com.zalrelix.skin.Skin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DesktopGroups
{
   /**
    * Group IDs; Home reuses them as option IDs, path-registry IDs and chain IDs (2, 3 and 4 for
    * the three sub-group links).
    */
   public static final int GROUP_ALL = 1;
   public static final int GROUP_SHARING = 2;
   public static final int GROUP_APPLICATIONS = 3;
   public static final int GROUP_SETTINGS = 4;
   private final List groups = Collections.synchronizedList(new ArrayList());

   /**
    * The skin argument is not read here; only the item lookups and the NativeLink check decide
    * what each group holds.
    */
   public DesktopGroups(Skin skin, DesktopItems items)
   {
      DeskItemGroup group = new DeskItemGroup("All", GROUP_ALL);
      group.add(items.IDToItem(DesktopItems.ITEM_SHARED));
      group.add(items.IDToItem(DesktopItems.ITEM_BROWSE));
      group.add(items.IDToItem(DesktopItems.ITEM_SEARCH));
      group.add(items.IDToItem(DesktopItems.ITEM_VIDEO_CONFERENCE));
      group.add(items.IDToItem(DesktopItems.ITEM_AUDIO_CONFERENCE));
      group.add(items.IDToItem(DesktopItems.ITEM_GAMES));
      if (NativeLink.isMyPCSupported())
         group.add(items.IDToItem(DesktopItems.ITEM_MYPC));
      group.add(items.IDToItem(DesktopItems.ITEM_SETTINGS));
      group.add(items.IDToItem(DesktopItems.ITEM_SKINS));
      group.add(items.IDToItem(DesktopItems.ITEM_HELP));
      groups.add(group);
      group = new DeskItemGroup("Share", GROUP_SHARING);
      group.add(items.IDToItem(DesktopItems.ITEM_SHARED));
      group.add(items.IDToItem(DesktopItems.ITEM_BROWSE));
      group.add(items.IDToItem(DesktopItems.ITEM_SEARCH));
      groups.add(group);
      group = new DeskItemGroup("Applications", GROUP_APPLICATIONS);
      group.add(items.IDToItem(DesktopItems.ITEM_VIDEO_CONFERENCE));
      group.add(items.IDToItem(DesktopItems.ITEM_AUDIO_CONFERENCE));
      group.add(items.IDToItem(DesktopItems.ITEM_GAMES));
      if (NativeLink.isMyPCSupported())
         group.add(items.IDToItem(DesktopItems.ITEM_MYPC));
      groups.add(group);
      group = new DeskItemGroup("Settings", GROUP_SETTINGS);
      group.add(items.IDToItem(DesktopItems.ITEM_SETTINGS));
      group.add(items.IDToItem(DesktopItems.ITEM_SKINS));
      group.add(items.IDToItem(DesktopItems.ITEM_HELP));
      groups.add(group);
   }

   public int size() { return groups.size(); }
   /**
    * Linear scan that returns the first group whose ID matches, or null; holding the list's lock
    * keeps size and get consistent with other synchronized-list operations during the scan.
    */
   public DeskItemGroup IDToItem(int id)
   {
      synchronized(groups)
      {
         for (int i = 0; i < groups.size(); i++)
         {
            DeskItemGroup group = (DeskItemGroup)groups.get(i);
            if (group.getID() == id)
               return group;
         }
         return null;
      }
   }
   /**
    * Positions follow construction order: 0 All, 1 Share, 2 Applications, 3 Settings; any other
    * index throws IndexOutOfBoundsException.
    */
   public DeskItemGroup get(int nPosition)
   {
      return (DeskItemGroup)groups.get(nPosition);
   }
}
