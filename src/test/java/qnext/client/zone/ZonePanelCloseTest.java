/*
 * Checks that clicking the last item of a zone panel's tab menu removes the panel from the zone
 * manager's links, the live zone manager's panels and the tab holder, so that opening the same
 * zone again builds a new panel.
 */
package qnext.client.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.Test;

import com.zalrelix.skin.Skin;

import qnext.client.live.LiveContent;
import qnext.client.server.ClientContext;
import qnext.services.proxy.LiveZonePanelCalls;

/**
 * A friend's zone tab's menu closes the zone: it leaves the zone manager and the live
 * extensions, and opening it again makes a new panel.
 */
public class ZonePanelCloseTest {

    @Test
    public void closeInTheTabMenuLetsTheZoneOpenAfresh() throws Exception {
        // One-element array so that the anonymous context can return the LiveContent that is built
        // after it, because that LiveContent needs the context itself.
        final LiveContent[] tabs = new LiveContent[1];
        ClientContext context = new ClientContext(null, null, null, System.getProperty("java.io.tmpdir") + File.separator, null) {
            public LiveContent getLiveZoneWindow() {
                return tabs[0];
            }
        };
        tabs[0] = new LiveContent(context, null, null, null, null);
        context.skin = new Skin(null, ClientContext.SKIN_PATH);
        ZoneManager manager = context.getZoneManager();
        ZonePanel panel = (ZonePanel) manager.open(303, 7, "pictures", null, false);
        // Opening the same zone twice returns the same panel and adds only one tab, which is the
        // state the close must undo.
        assertEquals(panel, manager.open(303, 7, "pictures", null, false));
        assertEquals(1, tabs[0].getTabCount());

        JPopupMenu menu = new JPopupMenu();
        LiveZonePanelCalls.createPanelMenu(panel, menu);
        ((JMenuItem) menu.getComponent(menu.getComponentCount() - 1)).doClick(0);

        assertEquals(0, manager.getLinks().length);
        assertEquals(0, context.getLiveZoneManager().getPanels().size());
        assertEquals(0, tabs[0].getTabCount());
        assertNotSame(panel, manager.open(303, 7, "pictures", null, false));
    }
}
