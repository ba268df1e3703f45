/*
 * Shows the subskins of one skin as desk items and switches the client's active subskin when one
 * is activated. The constructor builds the entries, registers the Home > Skins > skin-name path,
 * fills the sidebar and displays the desk. A switch stores the new subskin ID in the client
 * settings, loads it and posts SkinEvent reason 1; updateEvent answers that event by rebuilding
 * the entries and refreshing the client skin. This object listens for peer events only while its
 * collection is on the desk, as contentAdded and contentRemoved add and remove it.
 */
package qnext.client.explorer.skins;

import com.zalrelix.explorer.DeskItemCollection;
import com.zalrelix.explorer.DeskItemGroup;
import com.zalrelix.explorer.DeskItemView;
import com.zalrelix.explorer.IDeskItemContentListener;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.explorer.IPathListener;
import com.zalrelix.explorer.PathItem;
import com.zalrelix.explorer.chain.ChainString;
import com.zalrelix.explorer.chain.IChainItemListener;
import com.zalrelix.explorer.sidebar.IOptionListener;
import com.zalrelix.explorer.sidebar.OptionLabel;
import com.zalrelix.explorer.sidebar.OptionManager;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.Subskin;
import com.zalrelix.utility.Toolbox;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.events.SkinEvent;
import qnext.client.explorer.Explorer;
import qnext.client.server.ClientContext;
import qnext.services.api.LiveExtensionAPI;

public class Subskins implements IChainItemListener, IDeskItemListener, IOptionListener, IPathListener, IDeskItemContentListener, PeerEventListener
{

    /**
     * Distinct from Skins' value 2, so both views' paths, chains and options can be told apart; it
     * is the only chain ID used here.
     */
    public static final int GROUP_SKINS = 3;

    private Explorer explorer;
    private LiveExtensionAPI liveApi;
    private ClientContext context;
    private Skin skin;

    private ChainString chain;
    private DeskItemGroup group;

    private Hashtable paths = new Hashtable();
    private Hashtable entries = new Hashtable();

    public Subskins(ClientContext client, LiveExtensionAPI liveApi, Explorer explorer, Skin skin)
    {
        this.liveApi = liveApi;
        this.explorer = explorer;
        this.context = client;
        this.skin = skin;

        // The breadcrumb shows the skin's own name, with its description as the tooltip.
        this.chain = new ChainString(this, skin.getName(), skin.getDescription(), GROUP_SKINS);

        loadSubskins();

        registerPath();
        buildOptions();
        setChainID(GROUP_SKINS);
    }

    /* (non-Javadoc)
     * @see qnext.client.events.PeerEventListener#updateEvent(qnext.client.events.PeerEvent)
     */
    public void updateEvent(PeerEvent event)
    {
        // Only reason 1 is handled, the reason deskItemActivated posts after a switch; other
        // SkinEvents and other PeerEvents are ignored.
        if(event instanceof SkinEvent)
        {
            SkinEvent skev = (SkinEvent)event;
            switch(skev.getReason())
            {
                case 1:
                    // Reloading rereads the stored subskin ID, so the newly chosen entry is marked
                    // active; unlike setChainID, the desk is replaced even when the path is
                    // already shown, and the last argument passed is true.
                    loadSubskins();
                    DeskItemCollection collection = new DeskItemCollection("subskins", this);
                    collection.add(group);
                    explorer.setDeskCollection(null, collection,
                                               (String[])paths.get(new Integer(GROUP_SKINS)), true);
                    // The client skin refreshes after the desk has been rebuilt.
                    context.refreshSkin();
                    break;
            }

        }
    }

    public void contentAdded(DeskItemCollection itemGroup)
    {
        // Collections here are built with this as content listener, so events arrive only while
        // the subskins desk is displayed.
        context.events.addListener(this);
    }

    public void contentRemoved(DeskItemCollection itemGroup)
    {
        // Leaving the desk unregisters the listener, so later skin switches made elsewhere do not
        // rebuild this view.
        context.events.removeListener(this);
    }

    private void loadSubskins()
    {
        // A fresh group on each load; entries is not cleared, but the same i + 1 keys are
        // overwritten.
        group = new DeskItemGroup("Subskins", GROUP_SKINS);

        Subskin[] subskins = skin.getSubskins();
        String current = context.getClientSettings().getSkinSettings().getSubskinID();

        for(int i = 0; i < subskins.length; ++i)
        {
            // A subskin named "facebook", in any letter case, is skipped; its index is still used
            // up, leaving a gap in the IDs.
            if(!subskins[i].getName().equalsIgnoreCase("facebook"))
            {
                // Exact, case-sensitive match against the stored ID decides which entry shows as
                // active.
                boolean active = subskins[i].getID().equals(current);
                
                SubskinEntry entry = new SubskinEntry(skin, subskins[i], i + 1, this, active);
                entries.put(new Integer(i + 1), entry);
                group.add(entry.getDeskItem());
            }
        }
    }

    private void buildOptions()
    {
        OptionManager om = explorer.getOptions();
        om.clear();
        om.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.subskins.1"));
        om.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.subskins.2"));
        om.add(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
        // "%1" in the string-table text becomes the skin name, so a template "Subskins of %1" with
        // skin "blue" reads "Subskins of blue".
        om.add(this, GROUP_SKINS, Toolbox.replaceAll(liveApi.skin.getSkin().findStringTableEntry("live.zone.option.subskins"),
               "%1", skin.getName()));
        om.build();
    }

    private void registerPath()
    {
        // One level deeper than the Skins path, so truncating the chain at Skins' group ID returns
        // there.
        paths.put(new Integer(GROUP_SKINS), new String[] {"Home", "Skins", skin.getName()});

        explorer.getRegistry().add(new PathItem(this, GROUP_SKINS,
                     (String[])paths.get(new Integer(GROUP_SKINS))));
    }

    public void setChainID(int chainID)
    {
        String[] path = (String[])paths.get(new Integer(chainID));
        // Skips the rebuild when this path is already active.
        if(!explorer.isActivePath(path))
        {
            buildOptions();

            DeskItemCollection collection = new DeskItemCollection("subskins", this);
            collection.add(group);

            explorer.setDeskCollection(null, collection, path, false);
            explorer.getOptions().select(chainID);

            switch(chainID)
            {
                case GROUP_SKINS: 
                    explorer.appendChain(new ChainString[] {
                        chain
                    });
                    explorer.setTitle(Toolbox.replaceAll(liveApi.skin.getSkin().findStringTableEntry("live.zone.title.home.skin"),
                                                         "%1", skin.getName()));
                    break;
            }
        }
    }

    public void optionSelected(OptionLabel ol) {}

    public void chainItemContext(int id, MouseEvent e) {}

    /**
     * Selecting this view's own crumb does nothing.
     */
    public void chainItemSelected(int id, MouseEvent e) {}

    public void deskItemKeyPressed(DeskItemView view, KeyEvent e) {}

    public void deskItemKeyReleased(DeskItemView view, KeyEvent e) {}

    public void deskItemKeyTyped(DeskItemView view, KeyEvent e) {}

    public void deskItemRename(DeskItemView view) {}

    public void deskItemRenamed(DeskItemView view, String newName) {}

    public void deskItemDelete(DeskItemView view) {}

    public void deskItemActivate(DeskItemView view)
    {
        deskItemActivated(view, null);
    }

    public void deskItemActivated(DeskItemView view, MouseEvent e)
    {
        // Looks up the entry by the i + 1 key assigned in loadSubskins.
        SubskinEntry entry = (SubskinEntry)entries.get(new Integer(view.getItem().getID()));
        String current = context.getClientSettings().getSkinSettings().getSubskinID();
        
        // Choosing the subskin already active does nothing, so no reload or event follows.
        if(!entry.getSubskin().getID().equals(current))
        {
            // The setting is stored before the event is posted, so the reload in updateEvent sees
            // the new ID and marks that entry active.
            context.getClientSettings().getSkinSettings().setSubskinID(entry.getSubskin().getID());
            context.skinManager.loadSubskin(entry.getSubskin().getID());
            context.events.postEvent(new SkinEvent(1));
        }
    }

    public void deskItemContext(DeskItemView view, MouseEvent e) {}

    public String deskItemTooltip(DeskItemView view, MouseEvent e)
    {
        return null;
    }

}
