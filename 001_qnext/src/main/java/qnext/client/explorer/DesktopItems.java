/*
 * Creates the eleven desk items of the home view and lets callers fetch an item by ID or by list
 * position. Each item has an ID, a skin image, a label, a tooltip and a menu-action text, looked
 * up by string-table key. All items are wired to one IDeskItemListener. DesktopGroups uses the ID
 * lookup to fill its groups. Home passes itself as the listener, so activating any item lands in
 * its deskItemActivated switch.
 */
package qnext.client.explorer;

import com.zalrelix.explorer.DeskItem;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.skin.Skin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DesktopItems
{
   /**
    * IDs 1 to 11 are what Home.deskItemActivated switches on and what IDToItem matches, so each
    * must stay unique or the first match shadows the rest.
    */
   public static final int ITEM_SHARED = 1;
   public static final int ITEM_BROWSE = 2;
   public static final int ITEM_SEARCH = 3;
   public static final int ITEM_VIDEO_CONFERENCE = 4;
   public static final int ITEM_AUDIO_CONFERENCE = 5;
   public static final int ITEM_GAMES = 6;
   public static final int ITEM_MYPC = 7;
   /**
    * Created like the others, but no DesktopGroups group includes it and Home takes no action when
    * it is activated.
    */
   public static final int ITEM_IRC = 8;
   public static final int ITEM_SETTINGS = 9;
   public static final int ITEM_HELP = 10;
   public static final int ITEM_SKINS = 11;
   private final List items = Collections.synchronizedList(new ArrayList());

   /**
    * Insertion order fixes the positions get() returns: SKINS (ID 11) is added before HELP (ID
    * 10), so position 9 holds ID 11. Images come from the static Skin.findImage, while text comes
    * from the given skin instance. Search, video, audio, My PC and IRC use the ellipsis menu text;
    * the others use the plain open text.
    */
   public DesktopItems(Skin skin, IDeskItemListener listener)
   {
      items.add(new DeskItem(ITEM_SHARED, Skin.findImage("Image.Explorer.Home.Sharing"), skin.findStringTableEntry("live.zone.item.share.tag"), listener, skin.findStringTableEntry("live.zone.item.share.tip"), skin.findStringTableEntry("live.zone.item.menu.open")));
      items.add(new DeskItem(ITEM_BROWSE, Skin.findImage("Image.Explorer.Home.Browse"), skin.findStringTableEntry("live.zone.item.browse.tag"), listener, skin.findStringTableEntry("live.zone.item.browse.tip"), skin.findStringTableEntry("live.zone.item.menu.open")));
      items.add(new DeskItem(ITEM_SEARCH, Skin.findImage("Image.Explorer.Home.Search"), skin.findStringTableEntry("live.zone.item.search.tag"), listener, skin.findStringTableEntry("live.zone.item.search.tip"), skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
      items.add(new DeskItem(ITEM_VIDEO_CONFERENCE, Skin.findImage("Image.Explorer.Home.Video"), skin.findStringTableEntry("live.zone.item.video.tag"), listener, skin.findStringTableEntry("live.zone.item.video.tip"), skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
      items.add(new DeskItem(ITEM_AUDIO_CONFERENCE, Skin.findImage("Image.Explorer.Home.Audio"), skin.findStringTableEntry("live.zone.item.audio.tag"), listener, skin.findStringTableEntry("live.zone.item.audio.tip"), skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
      items.add(new DeskItem(ITEM_GAMES, Skin.findImage("Image.Explorer.Home.Games"), skin.findStringTableEntry("live.zone.item.games.tag"), listener, skin.findStringTableEntry("live.zone.item.games.tip"), skin.findStringTableEntry("live.zone.item.menu.open")));
      items.add(new DeskItem(ITEM_MYPC, Skin.findImage("Image.Explorer.Home.MyPC"), skin.findStringTableEntry("live.zone.item.mypc.tag"), listener, skin.findStringTableEntry("live.zone.item.mypc.tip"), skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
      items.add(new DeskItem(ITEM_IRC, Skin.findImage("Image.Explorer.Home.IRC"), skin.findStringTableEntry("live.zone.item.irc.tag"), listener, skin.findStringTableEntry("live.zone.item.irc.tip"), skin.findStringTableEntry("live.zone.item.menu.open.elipsis")));
      items.add(new DeskItem(ITEM_SETTINGS, Skin.findImage("Image.Explorer.Home.Settings"), skin.findStringTableEntry("live.zone.item.settings.tag"), listener, skin.findStringTableEntry("live.zone.item.settings.tip"), skin.findStringTableEntry("live.zone.item.menu.open")));
      items.add(new DeskItem(ITEM_SKINS, Skin.findImage("Image.Explorer.Home.Skins"), skin.findStringTableEntry("live.zone.item.skins.tag"), listener, skin.findStringTableEntry("live.zone.item.skins.tip"), skin.findStringTableEntry("live.zone.item.menu.open")));
      items.add(new DeskItem(ITEM_HELP, Skin.findImage("Image.Explorer.Home.Help"), skin.findStringTableEntry("live.zone.item.help.tag"), listener, skin.findStringTableEntry("live.zone.item.help.tip"), skin.findStringTableEntry("live.zone.item.menu.open")));
   }

   public int size() { return items.size(); }
   /**
    * Scans under the list's lock and returns the first item with a matching ID, or null when none
    * matches; IDToItem(12), for example, gives null.
    */
   public DeskItem IDToItem(int id)
   {
      synchronized(items)
      {
         for (int i = 0; i < items.size(); i++)
         {
            DeskItem item = (DeskItem)items.get(i);
            if (item.getID() == id)
               return item;
         }
         return null;
      }
   }
   /**
    * Indexes by insertion order, so get(0) is the sharing item and get(10) the help item; other
    * indexes throw IndexOutOfBoundsException.
    */
   public DeskItem get(int nPosition)
   {
      return (DeskItem)items.get(nPosition);
   }
}
