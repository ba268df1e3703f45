/*
 * Controls the explorer's Edit view for one share, either for an existing zone or for a new share
 * of the given service. The constructor registers itself as the active edit with Shares, copies
 * the zone's share settings, registers the Home/Shares/Edit path and calls setChainID. setChainID
 * builds the sidebar options, creates the ShareComponent and installs it as the desk view. Only
 * when installation succeeds does it listen for skin-frame and peer events and become active. Save
 * and Cancel close the edit as accepted, which saves the component and refreshes Shares. Hiding
 * the window or removing the collection closes it without acceptance, leaving the component's zone
 * pending. It also lazily creates the PeerConfiguration that ShareContents uses.
 */
package qnext.client.explorer.shares;

import com.zalrelix.explorer.DeskItemView;
import com.zalrelix.explorer.IDeskItemListener;
import com.zalrelix.explorer.IPathListener;
import com.zalrelix.explorer.PathItem;
import com.zalrelix.explorer.chain.ChainString;
import com.zalrelix.explorer.chain.IChainItemListener;
import com.zalrelix.explorer.sidebar.IOptionListener;
import com.zalrelix.explorer.sidebar.OptionLabel;
import com.zalrelix.explorer.sidebar.OptionManager;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinFrameListener;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import qnext.client.events.FriendEvent;
import qnext.client.events.LocalZoneEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.events.ProtocolEvent;
import qnext.client.explorer.CollectionListener;
import qnext.client.explorer.Explorer;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.server.ClientContext;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;
import qnext.client.user.ShareSettings;
import qnext.services.api.LiveExtensionAPI;

public class ShareEdit implements IChainItemListener, IDeskItemListener, IOptionListener, IPathListener, ActionListener, CollectionListener, PeerEventListener, SkinFrameListener {
   /**
    * GROUP_EDIT serves as both the chain id and the path key. The three OPTION values identify the
    * sidebar entries that optionSelected dispatches on.
    */
   public final static int GROUP_EDIT = 3;
   public final static int OPTION_ADVANCED = 4;
   public final static int OPTION_SAVE = 5;
   public final static int OPTION_CANCEL = 6;

   private Explorer explorer;
   private LiveExtensionAPI api;
   private ClientContext server;
   private ChainString chainString;
   /**
    * Maps an Integer chain id to its path array. registerPath puts in only the GROUP_EDIT entry,
    * so other ids look up null.
    */
   private Hashtable pathsByChainId = new Hashtable();
   private Zone zone;
   private String serviceId;
   private Shares shares;
   private ShareComponent component;
   /**
    * Working copy of the share settings. It is seeded from the zone, edited by ShareProperties and
    * copied into the new zone by ShareContents.
    */
   private ShareSettings shareSettings = new ShareSettings();
   /**
    * True only after the desk view accepted the component. It gates closeEdit and refresh.
    */
   private boolean active = false;
   private PeerConfiguration configuration;

   public ShareEdit(ClientContext server, LiveExtensionAPI api, Explorer explorer, Shares shares, Zone zone, String serviceId) {
      this.api = api;
      this.explorer = explorer;
      this.server = server;
      this.shares = shares;
      this.zone = zone;
      this.serviceId = serviceId;
      shares.setActiveEdit(this);

      if (zone!=null) {
         shareSettings.copyFrom(zone.getShareSettings());
         // An existing zone is marked pending in Shares while it is being edited.
         shares.setPendingZone(zone);
      }

      // getZoneName depends on zone, so zone must be assigned before the chain string is built.
      chainString = new ChainString(this, getZoneName(), "", GROUP_EDIT);
      registerPath();
      setChainID(GROUP_EDIT);
   }

   public boolean windowShow() {
      return true;
   }

   /**
    * Hiding closes without acceptance and still allows the hide by returning true.
    */
   public boolean windowHide() {
      closeEdit(false);
      return true;
   }

   public void windowShown() {

   }

   public void windowHidden() {

   }

   /**
    * Does nothing unless active with a component. The component is always saved first. On
    * acceptance, Shares refreshes around the component's zone, or the original zone if the
    * component has none. Otherwise the component's zone, if any, is only marked pending.
    */
   protected void closeEdit(boolean isOkay) {
      if (active && component!=null) {
         component.save();
         Zone componentZone = component.getZone();

         if (isOkay) {
            shares.refreshAfterChange((componentZone!=null) ? componentZone : zone);
         } else {
            if (componentZone!=null) {
               shares.setPendingZone(componentZone);
            }
         }
      }
   }

   protected ShareSettings getShareSettings() {
      return shareSettings;
   }

   protected void setZone(Zone zone) {
      this.zone = zone;
   }

   /**
    * Toggles the Shares editing flag that updateEvent checks before closing on zone events.
    */
   protected void setLoading(boolean loading) {
      shares.setEditing(loading);
   }

   public void updateEvent(PeerEvent event) {
      // A LocalZoneEvent with reason 1 or 2 for the edited zone closes the edit, but only while
      // Shares is not editing. While editing, a LocalZoneEvent falls through to the checks below.
      // Friend events other than reason 7, and every protocol event, refresh the invites list.
      if (shares.isEditing()==false && event instanceof LocalZoneEvent) {
         LocalZoneEvent zoneEvent = (LocalZoneEvent) event;
         if ((zoneEvent.getReason()==1 || zoneEvent.getReason()==2) && zone!=null && zoneEvent.getUID()==zone.getUID()) {
            closeEdit(true);
         }
      } else if (event instanceof FriendEvent) {
         FriendEvent friendEvent = (FriendEvent) event;
         if (friendEvent.getReason()!=7) {
            refresh();
         }
      } else if (event instanceof ProtocolEvent) {
         refresh();
      }
   }

   /**
    * Returns the zone held by ShareInvites, which creates one when the edit began without a zone.
    */
   protected Zone getCreatedZone() {
      return component.getInvites().getZone();
   }

   protected void refresh() {
      if (active) {
         component.getInvites().refresh();
      }
   }

   /**
    * closeEdit needs active to be true, so it must run before active is cleared. After that the
    * listeners are removed and the normal options come back.
    */
   public void collectionRemoved() {
      closeEdit(false);
      active = false;
      server.getSkinFrame().removeSkinFrameListener(this);
      server.events.removeListener(this);
      explorer.showOptions();
   }

   protected String getZoneName() {
      return (zone!=null) ? zone.getName() : api.skin.getSkin().findStringTableEntry("live.zone.option.shares.edit.untitled");
   }

   /**
    * A new share finds its service by serviceId. An existing one takes it from the zone's
    * instance.
    */
   protected PeerService getPeerService() {
      PeerService service;

      if (zone==null) {
         service = (PeerService) server.getServices().find(serviceId);
      } else {
         ZoneInstance instance = zone.getInstance(server, true);
         service = instance.getService();
      }

      return service;
   }

   /**
    * Created on first use from the service's configuration id and then reused, so ShareContents
    * and this edit share one instance.
    */
   protected PeerConfiguration getConfiguration() {
      if (configuration==null) {
         String id = getPeerService().getConfigurationIdentification();
         configuration = server.createConfiguration(id);
      }

      return configuration;
   }

   private void buildOptions() {
      // Build options
      OptionManager options = explorer.getOptions();
      // Clears the sidebar and refills it with text entries, empty separators and the Advanced,
      // Cancel and Save options. The explorer's own options and toolbar are then hidden.
      options.clear();
      options.add(api.skin.getSkin().findStringTableEntry("live.zone.option.shares.edit.1"));
      options.add(api.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
      options.add(this, OPTION_ADVANCED, api.skin.getSkin().findStringTableEntry("live.zone.option.shares.edit.advanced"), Skin.findImage("Image.Explorer.Share.Edit.Settings"));

      String[] data = new String[]{ "", "" };

      if (zone!=null) {
         ZoneInstance instance = zone.getInstance(server, true);
         data[0] = instance.getContentData();
         data[1] = instance.getContentParameters();
      }

      options.add(api.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
      options.add(this, OPTION_CANCEL, api.skin.getSkin().findStringTableEntry("live.zone.option.shares.edit.cancel"), Skin.findImage("Image.Explorer.Share.Edit.Cancel"));
      options.add(this, OPTION_SAVE, api.skin.getSkin().findStringTableEntry("live.zone.option.shares.edit.save"), Skin.findImage("Image.Explorer.Share.Edit.Save"));
      options.add(api.skin.getSkin().findStringTableEntry("live.zone.option.empty"));
      options.add(api.skin.getSkin().findStringTableEntry("live.zone.option.shares.edit.2"));
      options.build();
      explorer.hideOptions();
      explorer.getToolbar().setVisible(false);
   }

   private void registerPath() {
      // Register the paths
      pathsByChainId.put(new Integer(GROUP_EDIT), new String[]{ "Home", "Shares", "Edit" });

      // Create path items
      explorer.getRegistry().add(new PathItem(this, GROUP_EDIT, (String[]) pathsByChainId.get(new Integer(GROUP_EDIT))));
   }

   /**
    * Passes the loading state straight on to the component's options visibility.
    */
   protected void setComponentLoading(boolean loading) {
      component.applyOptionsVisibility(loading);
   }

   public void setChainID(int chain) {
      // Rebuilds only when the Edit path is not already active, so re-selecting it keeps the
      // current component. Listeners and active are set only if setDeskCustomView succeeds, but
      // initialize runs either way.
      if (explorer.isActivePath((String[]) pathsByChainId.get(new Integer(chain)))==false) {
         buildOptions();
         component = new ShareComponent(server, this, zone, serviceId);

         if (explorer.setDeskCustomView(this, component.getComponent(), (String[]) pathsByChainId.get(new Integer(chain)), false)) {
            server.getSkinFrame().addSkinFrameListener(this);
            server.events.addListener(this);
            active = true;
         }

         component.initialize();

         explorer.getOptions().select(chain);

         switch (chain) {
            case GROUP_EDIT:
               explorer.appendChain(new ChainString[]{ chainString });
               String title = api.skin.getSkin().findStringTableEntry("live.zone.option.shares.edit");
               // Replaces %1 in the skin's title string with the zone name. Example: for a zone
               // named "Pics", a template containing "%1" shows "Pics" in its place.
               title = Toolbox.replaceAll(title, "%1", getZoneName());
               explorer.setTitle(title);
               break;
         }
      }
   }

   public void optionSelected(int which) {
      switch (which) {
         case OPTION_ADVANCED:
            // Opens the properties dialog on the working shareSettings. Changes stay there until
            // ShareContents copies them into a new zone.
            new ShareProperties(server, shareSettings, getZoneName()).show();
            break;
         case OPTION_CANCEL:
            // Cancel refreshes the component before closing as accepted, while Save closes as
            // accepted directly.
            if (component!=null) {
               component.refresh();
            }

            closeEdit(true);
            break;
         case OPTION_SAVE:
            closeEdit(true);
            break;
      }
   }

   public void optionSelected(OptionLabel option) {
      optionSelected(option.getID());
   }

   public void chainItemContext(int which, MouseEvent event) {

   }

   public void chainItemSelected(int which, MouseEvent event) {
      // Reacts to a single click or to a null event. It cuts the chain back to the Edit group and
      // sets the registry to that id's path.
      if (event==null || event.getClickCount()==1) {
         explorer.truncateChain(GROUP_EDIT);
         explorer.getRegistry().set((String[]) pathsByChainId.get(new Integer(which)));
      }
   }

   public void deskItemKeyPressed(DeskItemView item, KeyEvent e) {

   }

   public void deskItemKeyReleased(DeskItemView item, KeyEvent e) {

   }

   public void deskItemKeyTyped(DeskItemView item, KeyEvent e) {

   }

   public void deskItemRename(DeskItemView item) {

   }

   public void deskItemRenamed(DeskItemView item, String newName) {

   }

   public void deskItemDelete(DeskItemView item) {

   }

   public void deskItemActivated(DeskItemView item, MouseEvent e) {

   }

   public void deskItemActivate(DeskItemView item) {

   }

   public void deskItemContext(DeskItemView item, MouseEvent e) {

   }

   public String deskItemTooltip(DeskItemView item, MouseEvent e) {
      return null;
   }

   public void actionPerformed(ActionEvent event) {

   }
}
