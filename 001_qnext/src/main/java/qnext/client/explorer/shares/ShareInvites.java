/*
 * Builds the invitations panel for a share edit: a header with an add-email icon, a title and a
 * help icon, above a skinned list managed by an AudienceAdapter. When no zone is given, it creates
 * and initializes a fresh zone for the service, so a new share has a zone to hold its audience.
 * That zone is what ShareEdit.getCreatedZone returns. Accepted email addresses are added to the
 * audience. addZone syncs the audience onto a zone once it is created, and refresh reloads the
 * list.
 */
package qnext.client.explorer.shares;

import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.Skin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import qnext.client.dialog.AddEmailDialog;
import qnext.client.implement.PeerService;
import qnext.client.izones.ZoneCreator;
import qnext.client.server.ClientContext;
import qnext.client.user.Zone;

public class ShareInvites implements ActionListener {
   private ClientContext server;
   private Zone initialZone;
   private String serviceId;
   private JComponent container;
   private ShareEdit edit; 
   private AudienceAdapter audience;
   private Zone zone;
   private ShareComponent component;

   protected ShareInvites(ClientContext server, ShareEdit edit, ShareComponent component, Zone zone, String serviceId, JComponent container) {
      this.server = server;
      this.edit = edit;
      this.initialZone = zone;
      this.serviceId = serviceId;
      this.container = container;
      this.component =component;
      buildUi();
   }

   /**
    * The dialog's email is added only when accepted. It is added through the component's invites
    * object rather than the audience field directly.
    */
   public void actionPerformed(ActionEvent event) {
      AddEmailDialog dialog = new AddEmailDialog(server, server.getParentWindow());
      dialog.showDialog();

      if (dialog.isAccepted()) {
         component.getInvites().audience.addEmail(dialog.getEmail());
      }
   }

   protected void addZone(Zone zone) {
      // ShareContents calls this after creating the new zone to carry the chosen audience over to
      // it.
      audience.syncAudience(zone);
   }

   protected Zone getZone() {
      return zone;
   }

   protected void refresh() {
      audience.refresh();
   }

   private void buildUi() {
      // Customize the container
      container.setLayout(new BorderLayout());
      container.setMinimumSize(new Dimension(1, 60));

      // Add components
      JPanel header = new JPanel();
      header.setLayout(new BorderLayout());
      header.setOpaque(false);
      InstanceToolIcon imgHelp = server.skin.utility.createTemplateToolIcon("Default.ToolIcon.Toolbar");
      imgHelp.setIcon(Skin.findImage("Image.Toolbar.Help"));
      imgHelp.setToolTipText(server.skin.findStringTableEntry("live.zone.option.shares.edit.contacts.tooltip"));
      InstanceLabel lblHeader = server.skin.utility.createTemplateLabel("Default.Label.Component.Header");
      lblHeader.setText(server.skin.findStringTableEntry("live.zone.option.shares.edit.contacts"));
      lblHeader.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
      InstanceToolIcon lblEmail = server.skin.utility.createTemplateToolIcon("Default.ToolIcon.Toolbar");
      lblEmail.setIcon(Skin.findImage("Image.Toolbar.Add.Email"));
      lblEmail.setToolTipText(server.skin.findStringTableEntry("live.zone.option.shares.edit.add.email.tooltip"));
      lblEmail.addActionListener(this);
      header.add(imgHelp, BorderLayout.EAST);
      header.add(lblHeader, BorderLayout.CENTER);
      header.add(lblEmail, BorderLayout.WEST);        

      container.add(header, BorderLayout.NORTH);
      // The cast assumes the template list is an InstanceScrollPane with an InstanceList view. Its
      // base component, not the pane itself, goes in the centre.
      InstanceScrollPane scrollPane = (InstanceScrollPane) server.skin.utility.createTemplateList(true);
      InstanceList list = (InstanceList) scrollPane.getViewport().getView();
      container.add(scrollPane.getBaseComponent(), BorderLayout.CENTER);

      this.zone = initialZone;
      
      // With no starting zone, the service is looked up by serviceId and a new zone is created
      // from its identification and name.
      if (zone==null) {
         PeerService service = (PeerService) (server.getServices().find(serviceId));
         zone = new ZoneCreator(server).createZone(service.getIdentification(), service.getName());
         zone.initialize();
      }

      audience = new AudienceAdapter(server, edit, zone, list);
      // Fills the list from the zone with null passed as the selection.
      audience.refreshAndSelect(null);
   }
}
