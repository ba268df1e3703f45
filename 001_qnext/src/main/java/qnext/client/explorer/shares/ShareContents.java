/*
 * Hosts a service's content-share configuration UI and, on commit, turns the entered content into
 * a new Zone that takes over the UID, owner and flags of the zone being edited. The constructor
 * builds the header (a tool icon that opens the configuration's browse action) and a content
 * panel, then hands the panel and the existing zone's data pair to the PeerConfiguration obtained
 * from ShareEdit. Committing runs releaseContentShare, then createContentZone, createZone, and
 * finally populateZone and registerZone. The closed flag makes the release happen once, and
 * markRestored turns the release into a teardown only. If the container leaves the component
 * hierarchy before a release, the edit is closed as accepted.
 */
package qnext.client.explorer.shares;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.Skin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import qnext.client.events.LocalZoneEvent;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.server.ClientContext;
import qnext.client.user.ShareSettings;
import qnext.client.user.UserAccount;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;
import qnext.client.user.AccountZoneList;
import qnext.gui.contacts.ContactNames;
import qnext.services.support.ServiceInfo;

public class ShareContents implements AncestorListener, ActionListener {
   private ClientContext server;
   private Zone existingZone;
   private JComponent container;
   private PeerConfiguration configuration;
   private ShareEdit edit;
   private ShareComponent component;
   /**
    * Becomes true at the start of the first release. After that, further releases and
    * ancestorRemoved do nothing.
    */
   private boolean closed = false;
   private Zone newZone;
   /**
    * When true, releasing creates no zone and refreshes nothing. It only clears the UI and closes
    * the configuration with false.
    */
   private boolean restored = false;

   protected ShareContents(ClientContext server, ShareEdit edit, ShareComponent component, Zone existingZone, JComponent container) {
      this.server = server;
      this.edit = edit;
      this.component = component;
      this.existingZone = existingZone;
      this.container = container;
      buildUi();
      // The listener is added only after buildUi succeeds. buildUi throws on failure, so a
      // half-built instance never listens.
      container.addAncestorListener(this);
   }

   public void actionPerformed(ActionEvent event) {
      configuration.browseForContent();
   }

   public void ancestorAdded(AncestorEvent e) {

   }

   public void ancestorMoved(AncestorEvent e) {

   }

   /**
    * Removing the container from the hierarchy before a release counts as accepting the edit.
    * closeEdit(true) then saves through the component.
    */
   public void ancestorRemoved(AncestorEvent e) {
      if (!closed) {
         edit.closeEdit(true);
      }
   }

   protected void markRestored() {
      restored = true;
   }

   /**
    * closed is set before any work, so a nested or repeated call during zone creation or teardown
    * returns at once. The configuration is closed with !restored and then dropped, so this object
    * cannot browse or release again.
    */
   private void releaseContentShare(ShareInvites invites, ShareOptions options, String friendlyName) {
      if (!closed) {
         closed = true;

         if (!restored) {
            // While loading is on, Shares reports editing. ShareEdit.updateEvent then skips its
            // close-on-zone-change check for the LocalZoneEvent posted during creation.
            edit.setLoading(true);
            createContentZone(invites, options, friendlyName);
            edit.setLoading(false);
         }

         container.removeAll();
         configuration.closeContentShare(!restored);
         configuration = null;

         if (!restored) {
            server.refreshZones();
         }
      }
   }

   /**
    * Stays null until createZone has run, so it is null for restored or data-less shares.
    */
   protected Zone getNewZone() {
      return newZone;
   }

   protected void commitContentShare() {
      // The invites, options and name are read from the component at commit time, so the latest
      // edits in the UI are used.
      releaseContentShare(component.getInvites(), component.getOptions(), component.getNameText());
   }

   private String emptyIfNull(String text) {
      String result = "";

      if (text!=null) {
         result = text;
      }

      return result;
   }

   /**
    * The data pair holds the content data in index 0 and the parameters in index 1; nulls become
    * empty strings. The bounds start as a 100 by 100 rectangle at the origin before
    * normalizeBounds. Width and height then come from the configuration's fixed size. Example: a
    * fixed size of (320, 240) gives width 320 and height 240.
    */
   private void populateZone(Zone zone, PeerService service, String[] data) {
      ZoneInstance instance = new ZoneInstance(server, zone);
      instance.setServiceName(ServiceInfo.getServiceName(service));
      instance.setServiceVersion(ServiceInfo.getServiceVersion(service));
      instance.setServiceClass(ServiceInfo.getServiceClass(service));
      instance.setLockPolicy(1);
      instance.setContentParameters(emptyIfNull(data[1]));
      instance.setContentData(emptyIfNull(data[0]));
      Rectangle bounds = new Rectangle(0, 0, 100, 100);
      ZoneInstance.normalizeBounds(bounds);
      instance.setBounds(bounds);
      Point point = configuration.getFixedSize();
      instance.setWidth(point.x);
      instance.setHeight(point.y);
      int wizardUserID = server.getWizardUserId(service.getIdentification());
      instance.setWizardUserId(wizardUserID);
      zone.addInstance(instance);
   }

   private void registerZone(Zone zone, ShareInvites invites) {
      UserAccount account = server.getUserManager().getAccount();
      // Adds the zone's UID to the zone list of the local user's own node in the peer tree. Then
      // ShareInvites syncs its audience onto the zone.
      account.getPeerTree().findNodeByUid(account.getUserId()).zones.addZone(zone.getUID(), false);
      invites.addZone(zone);
   }

   /**
    * Tries root(2), root(3) and so on, and returns the first name the zone list reports free;
    * passing null excludes no existing name. Example: with "Pics" and "Pics(2)" taken, it returns
    * "Pics(3)". The loop ends only once a free name is found.
    */
   private String uniqueName(String root) {
      int uniqueCount = 2;

      while (true) {
         String uniqueName = root + "(" + uniqueCount + ")";

         if (server.getUserManager().getAccount().getZoneList().isNameAvailable(null, uniqueName)) {
            return uniqueName;
         }

         uniqueCount++;
      }
   }

   private void createZone(PeerService service, String[] data, ShareInvites invites, ShareOptions options, String friendlyName) {
      // ** Create new zone object **
      Zone newZone = new Zone(server);
      newZone.setChanged(true);

      // Figure out the name we should use
      String candidateName = ContactNames.normalize(friendlyName);
      // existingZone must be non-null here; createContentZone ensures this for new shares. If the
      // normalized name is refused and another zone already holds it, a numbered variant is used.
      // If it is refused with no zone holding it, the existing zone's name is kept.
      if (!server.getUserManager().getAccount().getZoneList().isNameAvailable(existingZone.getName(), candidateName)) {
         if (server.getUserManager().getAccount().getZoneList().findByName(candidateName) != null) {
            candidateName = uniqueName(candidateName);
         } else {
            candidateName = existingZone.getName();
         }
      }

      // ** Set zone properties **
      newZone.setName(candidateName);

      // The new zone takes the existing zone's UID, owner and published/shared flags and records
      // that zone as its source. Only the share mode, from the web option, is new.
      newZone.setUID(existingZone.getUID());
      newZone.setOwner(existingZone.getOwner());
      newZone.setSource(existingZone);
      newZone.setShareMode(options.isWebSelected());
      newZone.setPublished(existingZone.isPublished());
      newZone.setShared(existingZone.isShared());

      // ** Determine where new zone should be placed in list **
      AccountZoneList zoneList = server.getUserManager().getAccount().getZoneList();
      // The position is worked out before the new zone is added, from where the shared UID
      // currently sits in the list.
      int tempPosition = zoneList.indexOf(newZone.getUID());
      int insertPosition = zoneList.getInsertPosition(tempPosition);

      server.getZoneController().updateZone(existingZone, false, false, false, false);

      server.views.getZoneView().show(newZone.getName(), newZone.getUID());

      // Copy share settings from edit
      ShareSettings shareSettings = newZone.getShareSettings();
      // Copies the edit's working settings, including any changes made in the Advanced dialog.
      shareSettings.copyFrom(edit.getShareSettings());

      // ** Add zone instance **
      populateZone(newZone, service, data);

      // ** Add zone **
      zoneList.add(newZone);

      if (insertPosition>=0) {
         zoneList.insert(newZone, insertPosition);
      }

      // Committed only after the instance is populated and the zone is placed in the list.
      newZone.commit();

      this.newZone = newZone;
      // Posted with reason 0. ShareEdit.updateEvent closes the edit only for reasons 1 and 2, so
      // this event does not close it.
      server.events.postEvent(new LocalZoneEvent(newZone.getUID(), 0));
      registerZone(newZone, invites);
      server.syncZone(server.getUserManager().getAccount().getPeerTree().getWorldNetworkNode(), newZone, true, false, true);
   }

   private void createContentZone(ShareInvites invites, ShareOptions options, String friendlyName) {
      String[] data = configuration.getContentShareData();

      // A null data pair from the configuration means nothing is created and getNewZone stays
      // null.
      if (data!=null) {
         if (existingZone==null) {
            // For a brand-new share, the zone pre-created by ShareInvites becomes the base. It
            // starts unshared and unpublished, and ShareEdit is pointed at it.
            existingZone = edit.getCreatedZone();
            existingZone.setShared(false);
            existingZone.setPublished(false);
            edit.setZone(existingZone);
         }

         ZoneInstance instance = existingZone.getInstance(server, true);
         PeerService service = instance.getService();
         createZone(service, data, invites, options, friendlyName);
      }
   }

   private void buildUi() {
      try {
         // Defaults to two empty strings when there is no existing zone. Index 0 is the content
         // data and index 1 the parameters, the same order populateZone reads.
         String[] data = new String[]{ "", "" };

         // Get data from existing zone
         if (existingZone!=null) {
            ZoneInstance instance = existingZone.getInstance(server, true);
            data[0] = instance.getContentData();
            data[1] = instance.getContentParameters();
         }

         // Get configuration
         configuration = edit.getConfiguration();

         // Customize the container
         container.setMinimumSize(new Dimension(1, 50));

         // Add components
         JPanel header = new JPanel();
         header.setLayout(new BorderLayout());
         header.setOpaque(false);
         header.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
         InstanceToolIcon lblTool = server.skin.utility.createTemplateToolIcon("Default.ToolIcon.Toolbar");
         lblTool.setIcon(Skin.findImage("Image.Friends.Contact.Add.Options"));
         lblTool.setToolTipText(server.skin.findStringTableEntry("live.zone.option.shares.edit.contents.tooltip"));
         lblTool.addActionListener(this);
         InstanceLabel lblHeader = server.skin.utility.createTemplateLabel("Default.Label.Component.Header");
         lblHeader.setText(server.skin.findStringTableEntry("live.zone.option.shares.edit.contents"));
         lblHeader.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
         header.add(lblTool, BorderLayout.WEST);
         header.add(lblHeader, BorderLayout.CENTER);

         container.add(header, BorderLayout.NORTH);

         InstancePanel panelContent = server.skin.utility.createTemplatePanel();
         panelContent.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
         panelContent.setLayout(new BorderLayout());
         InstancePanel shareContent = server.skin.utility.createTemplatePanel();
         shareContent.setOpaque(false);
         panelContent.add(shareContent, BorderLayout.CENTER);
         container.add(panelContent, BorderLayout.CENTER);

         // Initialize configuration content
         configuration.initializeContentShare(shareContent);
         // Data is set only after initializeContentShare has received its panel.
         configuration.setContentShareData(data);
      } catch (Throwable throwable) {
         // Wrapping the failure makes the constructor fail, so no partly built ShareContents is
         // returned.
         throw new IllegalStateException("Unable to build share contents", throwable);
      }
   }
}
