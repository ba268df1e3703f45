/*
 * Builds a panel in the supplied container that lists the signed-in account's contacts as a
 * skinned tree. The constructor stores the context and container and then builds everything at
 * once: a header label goes north, and a scroll pane holding a ContactTree goes in the centre. The
 * tree is configured through a ContactListParameters object and fed the tree model of the
 * account's peer tree. Any failure while building is printed and swallowed, so the container can
 * be left partly filled.
 */
package qnext.client.explorer.shares;

import com.zalrelix.skin.ComponentTree;
import com.zalrelix.skin.FrameTree;
import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTree;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import qnext.client.server.ClientContext;
import qnext.gui.contacts.ContactTree;
import qnext.services.ContactListParameters;

public class ShareContacts {
   private ClientContext server;
   private JComponent container;
   private ContactTree contactList;

   /**
    * Layout is built inside the constructor, so the container and the skin utilities on server
    * must be usable by the time this runs.
    */
   protected ShareContacts(ClientContext server, JComponent container) {
      this.server = server;
      this.container = container;
      buildLayout();
   }

   private void buildLayout() {
      try {
         container.setLayout(new BorderLayout());
         container.setMinimumSize(new Dimension(1, 60));

         InstanceLabel lblHeader = server.skin.utility.createTemplateLabel("Default.Label.Component.Header");
         lblHeader.setText(server.skin.findStringTableEntry("live.zone.option.shares.edit.allcontacts"));
         lblHeader.setBorder(BorderFactory.createEmptyBorder(0, 6, 2, 0));
         container.add(lblHeader, BorderLayout.NORTH);

         // The casts assume the template tree is an InstanceScrollPane whose viewport view is an
         // InstanceTree. A ClassCastException here lands in the catch below, leaving only the
         // header.
         InstanceScrollPane scrollPane = (InstanceScrollPane) server.skin.utility.createTemplateTree(true);
         InstanceTree tree = (InstanceTree) scrollPane.getViewport().getView();

         ComponentTree componentTree = (ComponentTree) tree.getComponentTemplate();
         FrameTree frameTree = (FrameTree) tree.getFrameComponent();

         // The insets come from the frame template measured against the component template and the
         // current skin. They are handed to ContactTree so it can draw inside that frame.
         Insets insets = frameTree.getBorderInsets(server.getSkinFrame().getSkin(), componentTree);
         // Each set...Override(true) call is paired with the value setter that follows it, so that
         // value is used for this list. The settings show offline contacts and email accounts,
         // hide visitors and offline accounts, and keep empty groups.
         ContactListParameters parameters = new ContactListParameters();
         parameters.setShowZones(false);
         parameters.setAutoExpand(false);
         parameters.setDisplayTypeOverride(true);
         parameters.setDisplayType(2);
         parameters.setShowOfflineOverride(true);
         parameters.setShowOffline(true);
         parameters.setShowVisitors(false);
         parameters.setShowOfflineAccountsOverride(true);
         parameters.setShowOfflineAccounts(false);
         parameters.setShowEmailAccountsOverride(true);
         parameters.setShowEmailAccounts(true);
         parameters.setShowEmptyGroupsOverride(true);
         parameters.setShowEmptyGroups(true);
         parameters.setSortTypeOverride(true);
         parameters.setSortType(0);

         // Turns off sorting and the create-group and rename menu entries, and hides blocked
         // contacts.
         parameters.setShowOfflineAsOnline(true);
         parameters.setHideStatusInCompact(true);
         parameters.setSortForOnline(false);
         parameters.setAllowSorting(false);
         parameters.setMenuCreateGroup(false);
         parameters.setMenuRename(false);
         parameters.setShowBlocked(false);
         frameTree.setFocusable(true);

         contactList = new ContactTree(server, server.getSkinFrame(), componentTree, frameTree, insets, parameters);
         contactList.setBounds(0, 0, 0, 0);
         // The contact list's own base component replaces the template tree as the scroll pane's
         // view. The template tree was only needed for its component and frame templates.
         scrollPane.setViewportView(contactList.getBaseComponent());
         container.add(scrollPane, BorderLayout.CENTER);
         // The model is the account's live peer tree, so the list shows the same nodes as the
         // account's contact tree rather than a copy built here.
         GenericTreeModel model = server.getUserManager().getAccount().getPeerTree().getTreeModel();
         contactList.setTreeModel(model);
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }
}
