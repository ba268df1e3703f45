/*
 * Builds the explorer's desk items and groups from the shipped skin, then checks each of the four
 * groups by comparing its comma-joined item IDs with a fixed string. Item 7 appears in the all and
 * applications groups only where NativeLink reports support, so the expected strings gain ",7"
 * after item 6 only then.
 */
package qnext.client.explorer;

import static org.junit.Assert.assertEquals;

import com.zalrelix.dependent.NativeLink;
import com.zalrelix.explorer.DeskItemGroup;
import com.zalrelix.skin.Skin;

import org.junit.Test;

/**
 * The home page of the explorer: its four groups hold the desk items of their topic, in order.
 */
public class PeerHomeGroupsTest {

    /**
     * Joins the IDs in index order with a comma before every ID but the first, e.g. items 1, 2, 3
     * give "1,2,3"; an empty group gives "".
     */
    private static String ids(DeskItemGroup group) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < group.size(); i++) {
            text.append(i == 0 ? "" : ",").append(group.get(i).getID());
        }
        return text.toString();
    }

    @Test
    public void groupsHoldTheirItemsInOrder() throws Exception {
        Skin skin = new Skin(null, "qnext/resources/skin/");
        DesktopItems items = new DesktopItems(skin, null);
        DesktopGroups groups = new DesktopGroups(skin, items);
        String myPC = NativeLink.isMyPCSupported() ? ",7" : "";

        assertEquals(11, items.size());
        // The help item has ID 10, which the settings group lists after 11, so the expected order
        // is the group's order and not ID order.
        assertEquals(10, items.IDToItem(DesktopItems.ITEM_HELP).getID());
        assertEquals(4, groups.size());
        assertEquals("1,2,3,4,5,6" + myPC + ",9,11,10", ids(groups.IDToItem(DesktopGroups.GROUP_ALL)));
        assertEquals("1,2,3", ids(groups.IDToItem(DesktopGroups.GROUP_SHARING)));
        assertEquals("4,5,6" + myPC, ids(groups.IDToItem(DesktopGroups.GROUP_APPLICATIONS)));
        assertEquals("9,11,10", ids(groups.IDToItem(DesktopGroups.GROUP_SETTINGS)));
    }
}
