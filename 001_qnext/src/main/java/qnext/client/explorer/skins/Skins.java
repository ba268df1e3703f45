/*
 * Lists the skin packages found as .jar files in the client's "skins" folder as desk items in the
 * explorer, and opens a skin's subskin view when one is activated. The constructor loads the
 * entries, registers the Home > Skins path, fills the sidebar options and then shows the desk
 * through setChainID. The integer key GROUP_SKINS ties together the desk group, the breadcrumb
 * chain, the sidebar option and the paths table. Activating a desk item looks up its SkinEntry by
 * item ID and hands that skin to a new Subskins.
 */
package qnext.client.explorer.skins;

import com.zalrelix.explorer.DeskItemCollection;
import com.zalrelix.explorer.DeskItemGroup;
import com.zalrelix.explorer.DeskItemView;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.explorer.IPathListener;
import com.zalrelix.explorer.PathItem;
import com.zalrelix.explorer.chain.ChainString;
import com.zalrelix.explorer.chain.IChainItemListener;
import com.zalrelix.explorer.sidebar.IOptionListener;
import com.zalrelix.explorer.sidebar.OptionLabel;
import com.zalrelix.explorer.sidebar.OptionManager;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Hashtable;

import qnext.client.explorer.Explorer;
import qnext.client.server.ClientContext;
import qnext.services.api.LiveExtensionAPI;

public class Skins implements IChainItemListener, IDeskItemListener, IOptionListener, IPathListener
{
    /**
     * When true and exactly one valid skin loads, the constructor opens its subskin view directly
     * instead of showing the skin list.
     */
    private static boolean openSingleSkin = false;

    /**
     * One value serves as desk group ID, chain ID, option ID and key into paths; Subskins uses 3
     * for the same roles.
     */
    public static final int GROUP_SKINS = 2;

    private Explorer explorer;
    private LiveExtensionAPI liveApi;
    private ClientContext context;
    private ChainString chain;
    private DeskItemGroup group;

    /**
     * Maps chain ID to path segments, read by setChainID and chainItemSelected.
     */
    private Hashtable paths = new Hashtable();
    /**
     * Maps desk item ID (listing index + 1) to its SkinEntry; deskItemActivated depends on these
     * keys.
     */
    private Hashtable entries = new Hashtable();

    public Skins(ClientContext client, LiveExtensionAPI liveApi, Explorer explorer)
    {
        this.liveApi = liveApi;
        this.explorer = explorer;
        this.context = client;

        this.chain = new ChainString(this, 
                                     liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.skins"), 
                                     liveApi.skin.getSkin().findStringTableEntry("live.zone.chain.home.skins.tooltip"), 
                                     GROUP_SKINS);

        loadSkins();

        registerPath();
        buildOptions();

        if(openSingleSkin && group.size() == 1)
        {
            SkinEntry skin = (SkinEntry)entries.get(new Integer(1));
            new Subskins(client, liveApi, explorer, skin.getSkin());
        }
        else
            setChainID(GROUP_SKINS);
    }

    private void loadSkins()
    {
        group = new DeskItemGroup("Skins", GROUP_SKINS);

        try
        {
            File dir = new File(context.getBasePath() + "skins");
            File[] files = dir.listFiles();
            if(files != null)
            {
                for(int i = 0; i < files.length ; ++i)
                {
                    // Only plain files whose path ends in ".jar" are read; the suffix check is
                    // case-sensitive.
                    if(files[i].isFile() && files[i].getAbsolutePath().endsWith(".jar"))
                    {
                        String name = files[i].getName();
                        // Strips the four-character extension, so "blue.jar" becomes "blue", which
                        // is compared case-insensitively with the current skin name.
                        name = name.substring(0, name.length() - 4);

                        boolean active = context.getSkinName().equalsIgnoreCase(name);

                        // The ID comes from the listing position, so skipped files leave gaps: the
                        // third listed file gets ID 3 even if it is the only jar.
                        SkinEntry entry = new SkinEntry(files[i], i + 1, this, active);
                        // Invalid entries are neither stored nor shown.
                        if(entry.isValid())
                        {
                            entries.put(new Integer(i + 1), entry);
                            group.add(entry.getDeskItem());
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // An exception ends the loop; entries added before it stay in the group.
            e.printStackTrace();
        }
    }

    private void buildOptions()
    {
        OptionManager om = explorer.getOptions();
        // Clearing first drops the previous view's options; the last add ties this listener to ID
        // GROUP_SKINS so setChainID can select it.
        om.clear();
        om.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.skins.1"));
        om.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.skins.2"));
        om.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
        om.add(this, GROUP_SKINS, liveApi.skin.getSkin().findStringTableEntry("live.zone.option.skins"));
        om.build();
    }

    private void registerPath()
    {
        // Registered with this as the listener, so the registry can route navigation to Home >
        // Skins back here.
        paths.put(new Integer(GROUP_SKINS), new String[] {"Home", "Skins"});

        explorer.getRegistry().add(new PathItem(this, GROUP_SKINS,
                     (String[])paths.get(new Integer(GROUP_SKINS))));
    }

    public void setChainID(int chainID)
    {
        String[] path = (String[])paths.get(new Integer(chainID));
        // Rebuilds only when this path is not already shown, so repeated calls for the same view
        // do nothing.
        if(!explorer.isActivePath(path))
        {
            buildOptions();

            DeskItemCollection collection = new DeskItemCollection("skins");
            collection.add(group);

            explorer.setDeskCollection(null, collection, path, false);
            explorer.getOptions().select(chainID);

            switch(chainID)
            {
                case GROUP_SKINS: 
                    explorer.appendChain(new ChainString[] {
                        chain
                    }); 
                    explorer.setTitle(liveApi.skin.getSkin().findStringTableEntry("live.zone.title.home.skins")); 
                    break; 
            }
        }
    }

    public void optionSelected(OptionLabel ol) {}

    public void chainItemContext(int id, MouseEvent e) {}

    public void chainItemSelected(int id, MouseEvent e)
    {
        // Acts on a null event or a single click only. Truncating at GROUP_SKINS drops deeper
        // crumbs, such as a subskin segment, before navigating to the path stored for id.
        if(e == null || e.getClickCount() == 1)
        {
            explorer.truncateChain(GROUP_SKINS);
            explorer.getRegistry().set((String[])paths.get(new Integer(id)));
        }
    }

    public void deskItemKeyPressed(DeskItemView view, KeyEvent e) {}

    public void deskItemKeyReleased(DeskItemView view, KeyEvent e) {}

    public void deskItemKeyTyped(DeskItemView view, KeyEvent e) {}

    public void deskItemRename(DeskItemView view) {}

    public void deskItemRenamed(DeskItemView view, String newName) {}

    public void deskItemDelete(DeskItemView view) {}

    public void deskItemActivate(DeskItemView view)
    {
        // Keyboard activation reuses the mouse handler with a null event.
        deskItemActivated(view, null);
    }

    public void deskItemActivated(DeskItemView view, MouseEvent e)
    {
        // The item ID is the i + 1 key from loadSkins; the new Subskins replaces the desk with
        // that skin's subskins.
        SkinEntry entry = (SkinEntry)entries.get(new Integer(view.getItem().getID()));
        new Subskins(context, liveApi, explorer, entry.getSkin());
    }

    public void deskItemContext(DeskItemView view, MouseEvent e) {}

    public String deskItemTooltip(DeskItemView view, MouseEvent e)
    {
        return null;
    }

}
