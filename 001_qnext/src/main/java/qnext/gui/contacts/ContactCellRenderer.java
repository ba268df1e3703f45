/*
 * Configures a single reused cell component for each row of the contact tree, then serves hover,
 * click and edit requests against that same component. configureRenderer fills the state icon,
 * name, status and email labels from the row's user object (a PeerNode, a BanEntry or neither),
 * copies fonts and colors from skin template labels, and overlays drag-and-drop tinting. It also
 * stores the row's node in the LIST_OBJECT client property, which getToolTipText later reads to
 * pick a tooltip builder by user-object type; each builder fills %n placeholders in skin strings.
 * positionWidget and handleZoneClick turn tree mouse coordinates into row-local ones and forward
 * them to the ContactExpander and ZoneControl. getEditorComponent reuses the configured layout and
 * swaps a label for the caller's editor.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.FrameLabel;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.server.ClientContext;
import qnext.client.user.BanEntry;
import qnext.client.user.EmailClientNode;
import qnext.client.user.ExternalPeerNode;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.services.peernode.PeerNodeSubscriber;

public class ContactCellRenderer extends ContactCellPanel
{
  /**
   * Skin image used as the avatar of every email client in tree display, in place of any
   * PeerDescription avatar.
   */
  private ImageIcon emailAvatar = null;
  private JLabel avatarLabel = new AvatarLabel();
  /**
   * Shows node.toString(); its font and color are overwritten on each configure from onlineLabel,
   * offlineLabel or banLabel.
   */
  private InstanceLabel primaryLabel;
  private JLabel statusLabel = new JLabel();
  private JLabel emailLabel = new JLabel();
  private ZoneControl zoneControl = new ZoneControl();
  private ContactExpander expander = null;
  /**
   * The tooltip and status templates stay null unless loadTooltips runs, which the constructor
   * does only when the handler has tooltips enabled.
   */
  private String friendTooltip = null;
  private String p2pTooltip = null;
  private String mobileTooltip = null;
  private String multiTooltip = null;
  private String webTooltip = null;
  private String emailTooltip = null;
  private String bannedTooltip = null;
  private String visitorStatus = null;
  private String friendStatus = null;
  private String bannedStatus = null;
  private String banTimeNotSetText = null;
  private String banTimeSetText = null;
  /**
   * These template labels are never added to the layout; they only supply foregrounds and fonts to
   * copy onto the visible labels.
   */
  private InstanceLabel onlineLabel;
  private InstanceLabel offlineLabel;
  private InstanceLabel onlineStatusLabel;
  private InstanceLabel offlineStatusLabel;
  private InstanceLabel banLabel;
  private AvatarPanel avatarWidget = null;
  /**
   * Fallback used when neither PeerDescriptionLookup nor a subscriber yields a description, so
   * avatar and email fields can still be read from it.
   */
  private PeerDescription defaultDescription = new PeerDescription();
  private Color dragNodeColor;
  private Color dragHighlightColor;
  private Color dndBorderColor;

  /**
   * Handler that supplies the context, the tree, cell borders, tooltip formatting and
   * preferred-size adjustment.
   */
  private PeerHandler parent;

  /**
   * Compared against getDisplayType(): 0 is the full tree layout and 2 the compact list layout.
   */
  private static final int DISPLAY_TYPE_TREE = 0;
  private static final int DISPLAY_TYPE_LIST = 2;
  /**
   * Source of the display type when the tree parameters do not override it.
   */
  private qnext.client.server.ServerSettings settings;

  public ContactCellRenderer(PeerHandler handler)
  {
    this.parent = handler;
    setSkin(handler.getContext().skin);
    settings = handler.getContext().getSession().getServer().settings;

    // Loaded whether or not tooltips are enabled; buildClientTooltip substitutes it for an empty
    // state message.
    onlineText = handler.getContext().skin.findStringTableEntry("account.status.online");
    this.primaryLabel = handler.getContext().skin.utility.createTemplateLabel("MAIN.friends.template.online");
    primaryLabel.setJustification(0);
    ((FrameLabel)primaryLabel.getFrameComponent()).setWrap(false);
    this.emailAvatar = Skin.findImage("Image.Friends.Contact.Email.Avatar");
    this.onlineLabel = handler.getContext().skin.utility.createTemplateLabel("MAIN.friends.template.online");
    this.offlineLabel = handler.getContext().skin.utility.createTemplateLabel("MAIN.friends.template.offline");
    this.onlineStatusLabel = handler.getContext().skin.utility.createTemplateLabel("MAIN.friends.template.status");
    this.offlineStatusLabel = handler.getContext().skin.utility.createTemplateLabel("MAIN.friends.template.offline.status");

    InstanceLabel zoneControlLabel = handler.getContext().skin.utility.createTemplateLabel("MAIN.friends.template.zone.control");
    this.banLabel = handler.getContext().skin.utility.createTemplateLabel("MAIN.friends.template.ban");

    zoneControl.setForeground(zoneControlLabel.getForeground());
    zoneControl.setFont(zoneControlLabel.getFont());
    // primaryLabel is never added to a panel in this class; it is handed to the expander here.
    expander = new ContactExpander(handler, primaryLabel);

    primaryLabel.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));

    // Each skin color falls back to the given constant when the key does not resolve.
    dndBorderColor = handler.getContext().skin.resolveColor("MLD.MAIN.CONTACT.PEER.DND.BORDER.COLOR", Color.BLACK);
    dragNodeColor = handler.getContext().skin.resolveColor("MLD.CONTACT.DRAG.NODE.COLOR", new Color(237,253,243));
    dragHighlightColor = handler.getContext().skin.resolveColor("MLD.CONTACT.DRAG.HILITE.COLOR", new Color(255,250,200));

    setLayout(new BorderLayout());
    setOpaque(false);
    // Initial border only; configureRenderer replaces it for every row according to leaf.
    setBorder(handler.getCellBorder(false));

    JPanel commonWest = new JPanel();
    JLabel commonNorth = new JLabel();
    JLabel commonSouth = new JLabel();
    JPanel commonCenter = new JPanel();

    // The 34-pixel west strip reserves a fixed left indent; the 1-pixel north and south labels
    // only pad the row.
    commonWest.setPreferredSize(new Dimension(34,1));
    commonWest.setOpaque(false);

    commonNorth.setPreferredSize(new Dimension(1,1));
    commonNorth.setOpaque(false);

    commonSouth.setPreferredSize(new Dimension(1,1));
    commonSouth.setOpaque(false);

    avatarLabel.setOpaque(false);
    primaryLabel.setOpaque(false);
    statusLabel.setOpaque(false);
    emailLabel.setOpaque(false);

    commonCenter.setOpaque(false);
    commonCenter.setLayout(new BorderLayout());

    add(commonWest, BorderLayout.WEST);
    add(commonNorth, BorderLayout.NORTH);
    add(commonSouth, BorderLayout.SOUTH);
    add(commonCenter, BorderLayout.CENTER);

    avatarWidget = new AvatarPanel(handler.getTree(), handler.getContext().skin, 1, false);

    JPanel node = new JPanel();

    node.setOpaque(false);
    node.setLayout(new BorderLayout());
    // The zone control sits at the bottom of the east column, to the right of the whole row
    // content.
    node.add(zoneControl, BorderLayout.SOUTH);

    commonCenter.add(node, BorderLayout.EAST);

    JPanel mainPanel = new JPanel();
    mainPanel.setOpaque(false);
    mainPanel.setLayout(new BorderLayout());

    JPanel whyPanel = new JPanel();
    whyPanel.setOpaque(false);
    whyPanel.setLayout(new BorderLayout());
    // Row content runs left to right: state icon, text block, avatar widget.
    whyPanel.add(avatarLabel, BorderLayout.WEST);
    whyPanel.add(mainPanel, BorderLayout.CENTER);
    whyPanel.add(avatarWidget, BorderLayout.EAST);

    JPanel p = new JPanel(new BorderLayout());
    p.setOpaque(false);
    JPanel cliffPanel = new JPanel(new CellLayout());
    cliffPanel.setOpaque(false);
    cliffPanel.add(p);

    JPanel getTheWidth = mainPanel;

    // One-pixel spacer to the left of the text block.
    JPanel xxPanel = new JPanel();
    xxPanel.setPreferredSize(new Dimension(1,1));
    xxPanel.setOpaque(false);
    getTheWidth.add(xxPanel, BorderLayout.WEST);
    getTheWidth.add(cliffPanel, BorderLayout.CENTER);

    // Initial placement only; configureRenderer re-adds expander and statusLabel to the expander's
    // parent for each row.
    p.add(expander, BorderLayout.WEST);
    p.add(statusLabel, BorderLayout.CENTER);
    p.add(emailLabel, BorderLayout.SOUTH);

    commonCenter.add(whyPanel, BorderLayout.CENTER);

    if(handler.isTooltipEnabled())
    {
      loadTooltips();
    }
  }

  /**
   * Return the server context for this client.
   *
   * @return  The client's server context
   */
  private ClientContext getServerContext()
  {
    return this.parent.getContext();
  }

  private Dimension prefSize = null;

  /**
   * Drops the cached size so the next getPreferredSize asks the superclass again.
   */
  protected void clearPreferredSize()
  {
    prefSize = null;
  }

  public Dimension getCachedPreferredSize()
  {
    // Null before the first getPreferredSize call and after clearPreferredSize.
    return prefSize;
  }

  @Override
  public Dimension getPreferredSize()
  {
    // Only the superclass value is cached; parent.adjustSize still runs on every call.
    if(prefSize == null)
      prefSize = super.getPreferredSize();
    return this.parent.adjustSize(prefSize);
  }

  protected void loadTooltips()
  {
    this.friendTooltip = getServerContext().skin.findStringTableEntry("friend.node.tooltip");
    this.p2pTooltip = getServerContext().skin.findStringTableEntry("friend.node.tooltip.p2p");
    this.mobileTooltip = getServerContext().skin.findStringTableEntry("friend.node.tooltip.mobile");
    this.multiTooltip = getServerContext().skin.findStringTableEntry("friend.node.tooltip.multi");
    this.webTooltip = getServerContext().skin.findStringTableEntry("friend.node.tooltip.web");
    this.emailTooltip = getServerContext().skin.findStringTableEntry("email.node.tooltip");
    this.bannedTooltip = getServerContext().skin.findStringTableEntry("banned.node.tooltip");
    this.visitorStatus = getServerContext().skin.findStringTableEntry("node.status.visitor");
    this.friendStatus = getServerContext().skin.findStringTableEntry("node.status.friend");
    this.bannedStatus = getServerContext().skin.findStringTableEntry("node.status.banned");
    this.banTimeNotSetText = getServerContext().skin.findStringTableEntry("ban.time.not.set");
    this.banTimeSetText = getServerContext().skin.findStringTableEntry("ban.time.set");
  }

  /**
   * Returns a relationship label; the ban list is checked first, so a banned contact who is also a
   * known peer shows bannedStatus.
   */
  private String getContactStatus(PeerNodeClient peerNode)
  {
    String text = null;

    if(getServerContext().getSession().getServer().getBanList().findSessionById(peerNode.getUID())!=null)
      text = bannedStatus;
    else if(peerNode.isKnownPeer())
      text = friendStatus;
    else
      text = visitorStatus;

    return(text);
  }

  private String onlineText;

  /**
   * Offline beats any state, so state 3 gives the Offline entry unless the peer is online, when it
   * gives DND. States 1 to 5 map to fixed keys; every other value, 0 included, gives Online.
   */
  private String getPresenceText(PeerNodeClient peerNode, int state)
  {
    String text = null;

    if(peerNode.isOnline() == false)
      text = getServerContext().skin.findStringTableEntry("protocol.state.Offline");
    else
    {
      switch(state)
      {
        case 1:
          text = getServerContext().skin.findStringTableEntry("protocol.state.Away");
          break;

        case 2:
          text = getServerContext().skin.findStringTableEntry("protocol.state.NA");
          break;

        case 3:
          text = getServerContext().skin.findStringTableEntry("protocol.state.DND");
          break;

        case 4:
          text = getServerContext().skin.findStringTableEntry("protocol.state.Busy");
          break;

        case 5:
          text = getServerContext().skin.findStringTableEntry("protocol.state.BRB");
          break;

        default:
          text = getServerContext().skin.findStringTableEntry("protocol.state.Online");
          break;
      }
    }
    return(text);
  }

  /**
   * Written at the end of configureRenderer and read by getToolTipText, so the tooltip follows the
   * row configured last.
   */
  private final static String LIST_OBJECT_KEY = "LIST_OBJECT";

  @Override
  public String getToolTipText(MouseEvent me)
  {
    String toolTipText;
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)getClientProperty(LIST_OBJECT_KEY);

    // A tooltip from the expander takes precedence over the node's tooltip.
    toolTipText = expander.getToolTipText();

    if(toolTipText != null)
      return toolTipText;
    else if(node != null)
    {
      Object userObject = node.getUserObject();

      return buildTooltip(userObject);
    }
    else
      return super.getToolTipText(me);
  }

  /**
   * Fills %1 to %6 of friendTooltip and, as a side effect, sets the tree's tooltip icon,
   * preferring the animated avatar over the still one.
   */
  private String buildClientTooltip(PeerNodeClient n)
  {
    PeerNodeClient peerNode = n;
    String finalLabel;

    PeerDescription desc = PeerDescriptionLookup.get(Integer.toString(peerNode.getUID()));
    Icon avatar = desc == null?null:((desc.avatar_animation != null)?desc.avatar_animation:desc.avatar);

    this.parent.getTree().setTooltipIcon(avatar);

    // For a template "%1 (%2)" with name Ann and UID 42 the text becomes "Ann (42)" after these
    // two steps.
    finalLabel = Toolbox.replaceAll(friendTooltip, "%1", peerNode.getName());
    finalLabel = Toolbox.replaceAll(finalLabel, "%2", Integer.toString(peerNode.getUID()));

    String tmp = peerNode.getStateMessage();

    if(tmp.length() == 0)
      tmp = onlineText;

    finalLabel = Toolbox.replaceAll(finalLabel, "%3", tmp);
    finalLabel = Toolbox.replaceAll(finalLabel, "%4", getContactStatus(peerNode));
    finalLabel = Toolbox.replaceAll(finalLabel, "%5", getPresenceText(peerNode, peerNode.getState()));

    // Multi is tested before mobile and mobile before web; a client that is none of them gets the
    // p2p text.
    if(peerNode.isMulti())
      finalLabel = Toolbox.replaceAll(finalLabel, "%6", multiTooltip);
    else if(peerNode.isMobileClient())
      finalLabel = Toolbox.replaceAll(finalLabel, "%6", mobileTooltip);
    else if(peerNode.isWebClient())
      finalLabel = Toolbox.replaceAll(finalLabel, "%6", webTooltip);
    else
      finalLabel = Toolbox.replaceAll(finalLabel, "%6", p2pTooltip);

    return(parent.formatTooltip(finalLabel));
  }

  /**
   * Fills %1 with the node's name and %2 with its email address.
   */
  private String buildEmailTooltip(EmailClientNode emailNode)
  {
    EmailClientNode peerNode = emailNode;
    String finalLabel;

    finalLabel = Toolbox.replaceAll(emailTooltip, "%1", emailNode.getName());
    finalLabel = Toolbox.replaceAll(finalLabel, "%2", peerNode.getEmailAddress());

    return(parent.formatTooltip(finalLabel));
  }

  /**
   * Looks the description up by UID, then asks the subscriber, then falls back to
   * defaultDescription, so desc is non-null when the avatar is read.
   */
  private String buildExternalTooltip(ExternalPeerNode n)
  {
    ExternalPeerNode peerNode = n;

    PeerDescription desc = null;

    desc = PeerDescriptionLookup.get(Integer.toString(peerNode.getUID()));
    if(desc == null)
    {
      PeerNodeSubscriber subscriber = peerNode.getSubscriber();

      if(subscriber != null)
        desc = subscriber.getDescription();

      if(desc == null)
        desc = defaultDescription;
    }

    Icon avatar = (desc.avatar_animation != null)?desc.avatar_animation:desc.avatar;

    this.parent.getTree().setTooltipIcon(avatar);

    // Without a subscriber the tooltip is the empty string; otherwise it is the subscriber's own
    // tooltip, formatted by the handler.
    return((peerNode.getSubscriber() == null)?"":parent.formatTooltip(peerNode.getSubscriber().getToolTip()));
  }

  /**
   * Fills %1 name, %2 UID and %3 ban time, with an empty string for a null time; the result is
   * returned without parent.formatTooltip.
   */
  private String buildBannedTooltip(BanEntry node)
  {
    BanEntry banEntry = node;
    String banTime = node.getBanTime();
    String label = bannedTooltip;

    label = Toolbox.replaceAll(label, "%1", node.getBannedName());
    label = Toolbox.replaceAll(label, "%2", Integer.toString(banEntry.getBannedUID()));
    label = Toolbox.replaceAll(label, "%3", (banTime != null)?banTime:"");

    return(label);
  }

  /**
   * EmailClientNode is tested before PeerNodeClient, so an object that is an instance of both gets
   * the email tooltip; an unknown type yields "".
   */
  protected String buildTooltip(Object n)
  {
    if(n instanceof EmailClientNode)
      return buildEmailTooltip((EmailClientNode)n);
    else if(n instanceof PeerNodeClient)
      return buildClientTooltip((PeerNodeClient)n);
    else if(n instanceof ExternalPeerNode)
      return buildExternalTooltip((ExternalPeerNode)n);
    else if(n instanceof BanEntry)
      return buildBannedTooltip((BanEntry)n);
    else
      return("");
  }

  /**
   * Clicks within the first 5 pixels of a row are consumed by handleZoneClick without further
   * action.
   */
  private final static int ZONE_HIT_MARGIN = 5;

  /**
   * Tree parameters win when they set the override; otherwise the server settings decide.
   */
  private int getDisplayType()
  {
    if(parent.getTree().getParameters().isDisplayTypeOverride())
      return(this.parent.getTree().getParameters().getDisplayType());
    else
      return(this.settings.getDisplayType());
  }

  /**
   * Converts the event to row-local coordinates, centres the content vertically, and passes the
   * expander's x offset within this cell to expander.trackMouse.
   */
  protected void positionWidget(DefaultMutableTreeNode node, TreePath path, MouseEvent me, boolean leaf)
  {
    Rectangle r = parent.getTree().getRowBounds(parent.getTree().getRowForPath(path));
    int virtMouseX = me.getX() - r.x;
    int virtMouseY = me.getY() - r.y;
    boolean treeType1 = getDisplayType() == DISPLAY_TYPE_TREE;
    boolean displayType2 = getDisplayType() == DISPLAY_TYPE_LIST;
    boolean email = false;

    if(treeType1)
    {
      // Assumes the row's user object is a PeerNode; in tree display the email label counts only
      // when the contact's description has a non-empty email.
      PeerDescription desc = PeerDescriptionLookup.get(Integer.toString(((PeerNode)node.getUserObject()).getUID()));

      if(desc != null)
        email = desc.email.length() > 0;
    }

    // total all components for centering node widgets vertically
    int dim = 0;
    dim += primaryLabel.getHeight();
    if(displayType2 == false)
      dim += statusLabel.getHeight();
    if(email)
      dim += emailLabel.getHeight();

    // For a row height of 40 with name 14 and status 12 and no email, dim is 26 and valign is 7.
    int valign = (r.height - dim) / 2;
    Container c = expander;
    int ofs = 0;

    // get the parent offset for the correct x and y fits
    while((c != this) && (c != null))
    {
      ofs += c.getX();
      c = c.getParent();
    }

    if(expander != null)
      expander.trackMouse(node, r, ofs, virtMouseX-ofs, virtMouseY-valign);
  }

  protected void resetWidget()
  {
    expander.reset();
  }

  protected void refreshExpander(boolean refresh)
  {
    if(refresh)
      expander.refresh();
  }

  /**
   * A true result means the click was consumed: first by the expander, then by the left margin,
   * then by the zone control of a PeerNodeClient when zones are shown.
   */
  protected boolean handleZoneClick(DefaultMutableTreeNode node, TreePath path, MouseEvent me, boolean expand)
  {
    if(expander.handleClick(node, me))
      return(true);

    Rectangle r = parent.getTree().getRowBounds(parent.getTree().getRowForPath(path));
    // adjust LOCAL mouse coordinates for relative offset from node component zero-origin
    int virtMouseX = me.getX() - r.x;
    int virtMouseY = me.getY() - r.y;

    // With virtMouseX 3 the click falls inside ZONE_HIT_MARGIN and is swallowed.
    if(virtMouseX < ZONE_HIT_MARGIN)
      return(true);

    if(node.getUserObject() instanceof PeerNodeClient)
    {
      if(this.parent.getTree().getParameters().isShowZones() == false)
        return(false);
      else if(zoneControl.isHit(r, virtMouseX, virtMouseY))
      {
        // When expand is set, a hit on the zone control toggles the row between expanded and
        // collapsed.
        if(expand)
        {
          if(parent.getTree().isCollapsed(path))
            parent.getTree().expandPath(path);
          else
            parent.getTree().collapsePath(path);
        }
        return(true);
      }
      else if(node.getChildCount() == 0)
        return(false);
    }
    return(false);
  }

  /**
   * Reconfigures the cell for the node, unselected and as a non-leaf, then puts the editor in
   * place of the name label, or of the status label on the user's own contact row.
   */
  protected Component getEditorComponent(DefaultMutableTreeNode node, boolean isSelected, boolean expanded, Component editor)
  {
    boolean status = false;

    attachTree(this.parent.getTree(), true);
    configureRenderer(node, false, expanded, false);

    JComponent targetComponent = primaryLabel;

    if((node.getUserObject() instanceof PeerNodeClient) || (node.getUserObject() instanceof EmailClientNode))
    {
      // True only when the row is the signed-in user's own UID, which makes the status line the
      // editable part.
      status = ((PeerNode)node.getUserObject()).getUID() == this.getServerContext().getSession().getOwnUID();

      targetComponent = status?(JComponent)statusLabel:(JComponent)primaryLabel;
    }

    Container p = targetComponent.getParent();

    // manhandle the components
    p.remove(targetComponent);
    // The status editor goes to SOUTH and the name editor to CENTER of the removed label's parent.
    p.add(editor, status?BorderLayout.SOUTH:BorderLayout.CENTER);

    // now sync component style specifics
    editor.setFont(targetComponent.getFont());
    // The editor takes the replaced label's font and color; a JTextField editing status also
    // starts with the current status text.
    editor.setForeground(targetComponent.getForeground());
    if(status && (editor instanceof JTextField))
      ((JTextField)editor).setText(statusLabel.getText());
    return(this);
  }

  protected Component configureRenderer(DefaultMutableTreeNode n, boolean selected, boolean expanded, boolean leaf)
  {
    DefaultMutableTreeNode node = n;

    // Opaque only when selected, so the selection background shows; unselected rows stay
    // transparent.
    setOpaque(selected);
    setBackground(parent.getTree().getSelectionBackground());
    setBorder(this.parent.getCellBorder(leaf));
    // Built for every row, which also updates the tree's tooltip icon for client and external
    // nodes.
    setToolTipText(buildTooltip(node.getUserObject()));

    primaryLabel.setText(node.toString());
    // List display puts the expander west of the status, beside it; other displays put it north,
    // above the status.
    expander.getParent().add(expander, getDisplayType() == DISPLAY_TYPE_LIST?BorderLayout.WEST:BorderLayout.NORTH);
    expander.getParent().add(statusLabel, BorderLayout.CENTER);

    zoneControl.update(parent, node, expanded);
    // the one cell draws every row: a row other than a contact's shows no zones of the last one
    if(!(node.getUserObject() instanceof PeerNode))
      expander.getZoneState(node, null);

    String text;
    PeerNode peerNode = null;
    BanEntry banEntry = null;

    // A PeerNode or a BanEntry; label nodes (GroupLabel) show only their text.
    if(node.getUserObject() instanceof PeerNode)
      peerNode = (PeerNode)node.getUserObject();
    else if(node.getUserObject() instanceof BanEntry)
      banEntry = (BanEntry)node.getUserObject();

    // The avatar widget is shown only in tree display and never for ban entries.
    boolean updateAvatars = (banEntry == null) && (getDisplayType() == DISPLAY_TYPE_TREE);

    if(peerNode != null)
      avatarLabel.setIcon(getServerContext().getIconManager().getStateIcon(peerNode, true));
    else if(banEntry != null)
      avatarLabel.setIcon(this.getServerContext().getIcons().getBanIcon());
    else
      avatarLabel.setIcon(null);

    avatarWidget.setVisible(updateAvatars);
    // Reset first because the same cell draws every row, and the flag would otherwise carry over.
    avatarWidget.setDefaultImage(false);

    if(updateAvatars)
    {
      PeerDescription desc = null;

      if(peerNode != null)
        desc = PeerDescriptionLookup.get(Integer.toString(peerNode.getUID()));

      // External clients without a lookup entry fall back to the subscriber's description.
      if((desc == null) && (peerNode != null) && peerNode.isExternalClient())
      {
        ExternalPeerNode externalPeerNode = (ExternalPeerNode)peerNode;
        PeerNodeSubscriber subscriber = externalPeerNode.getSubscriber();

        if(subscriber != null)
          desc = subscriber.getDescription();
      }

      // With no description at all, non-email contacts show the default image.
      if(desc == null)
      {
        desc = defaultDescription;

        if(peerNode != null)
          if(peerNode.isEmailClient() == false)
            avatarWidget.setDefaultImage(true);
      }
      if(peerNode != null)
      {
        // Unknown peers always get the default image, even when a description exists.
        if(!peerNode.isKnownPeer())
          avatarWidget.setDefaultImage(true);
        else
        {
          Icon icon = peerNode.isEmailClient()?emailAvatar:(desc.avatar_animation != null)?desc.avatar_animation:desc.avatar;

          avatarWidget.setAvatar(icon);
          avatarWidget.setDefaultImage(icon == null?true:false);
        }
        avatarWidget.setOwnNode(peerNode.getUID() == this.getServerContext().getSession().getOwnUID());

        // email clients don't show their address in the entry
        emailLabel.setText(peerNode.isEmailClient()?"":desc.email);
      }
      else
        emailLabel.setText("");
    }

    // The email line is visible only in tree display and only when its text is non-empty.
    emailLabel.setVisible(updateAvatars && (emailLabel.getText().length() > 0));

    text = "";

    if(peerNode != null)
    {
      // Status shows unless the display is the list and the tree hides status in compact mode; in
      // the list it gets a "- " prefix, so "Away" becomes "- Away".
      if((getDisplayType() != DISPLAY_TYPE_LIST) || !this.parent.getTree().getParameters().isHideStatusInCompact())
      {
        String statusText = this.parent.getTree().getStatusText(peerNode);
        text = (getDisplayType() == DISPLAY_TYPE_LIST?"- ":"") + statusText;
      }
    }
    else if(banEntry != null)
    {
      if(banEntry.getBanMessage() != null)
        text = banEntry.getBanMessage();
      else
      {
        String banTime = banEntry.getBanTime();

        if(banTime == null)
          text = banTimeNotSetText;
        else
          text = Toolbox.replaceAll(banTimeSetText, "%1", banTime);
      }
    }

    // A single space keeps the status label at one line of height when there is no text.
    statusLabel.setText(text.length() > 0?text:" ");

    // and some color management, why not....
    if(peerNode != null)
    {
      // Online, email and show-offline-as-online contacts all use the online template styles;
      // everyone else gets the offline ones.
      if((peerNode.isOnline() == true) || peerNode.isEmailClient() || this.parent.getTree().getParameters().isShowOfflineAsOnline())
      {
        primaryLabel.setForeground(onlineLabel.getForeground());
        primaryLabel.setFont(onlineLabel.getFont());
        statusLabel.setForeground(onlineStatusLabel.getForeground());
        statusLabel.setFont(onlineStatusLabel.getFont());
        emailLabel.setForeground(onlineStatusLabel.getForeground());
        emailLabel.setFont(onlineStatusLabel.getFont());
      }
      else
      {
        primaryLabel.setForeground(offlineLabel.getForeground());
        primaryLabel.setFont(offlineLabel.getFont());
        statusLabel.setForeground(offlineStatusLabel.getForeground());
        statusLabel.setFont(offlineStatusLabel.getFont());
        emailLabel.setForeground(offlineStatusLabel.getForeground());
        emailLabel.setFont(offlineStatusLabel.getFont());
      }

      // Outside list display the status is always shown; in list display only when the expander
      // reports zone state 0, and otherwise the expander moves to the centre.
      boolean status = (expander.getZoneState(node, peerNode) == 0)
          || (getDisplayType() != DISPLAY_TYPE_LIST);

      statusLabel.setVisible(status);
      if(!status) // with the status hidden, the expander takes the center
        expander.getParent().add(expander, BorderLayout.CENTER);
      parent.decorateIcon(peerNode, avatarLabel);
    }
    else if(banEntry != null)
    {
      primaryLabel.setForeground(banLabel.getForeground());
      primaryLabel.setFont(banLabel.getFont());
      statusLabel.setForeground(onlineStatusLabel.getForeground());
      statusLabel.setFont(onlineStatusLabel.getFont());
    }

    // The drop target's highlighted row gets a one-pixel top and bottom border and the highlight
    // fill, except during a peer transfer.
    if((parent.getTree().getContactDropTarget().getHighlightNode() == node) && !parent.getTree().getContactDropTarget().isPeerTransfer())
    {
      setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, dndBorderColor));
      setOpaque(true);
      setBackground(dragHighlightColor);
    }
    // The dragged node and each of its descendants are tinted unless selected.
    if(node.isNodeAncestor(parent.getTree().getContactDropTarget().getDraggedNode()) && !selected)
    {
      setOpaque(true);
      setBackground(dragNodeColor);
    }

    this.putClientProperty(LIST_OBJECT_KEY, node);
    return this;
  }

  /**
   * Paints the skin's rollover focus only on the tree's container-focused row, using r's x and
   * width with computedBounds' y and height.
   */
  protected void paintFocus(Graphics g, DefaultMutableTreeNode node, Rectangle r, Rectangle computedBounds, int row, boolean selected)
  {
    if(parent.getTree().getContainerFocusedItem() == row)
      this.getServerContext().skin.paintRolloverFocus(g, r.x, computedBounds.y, r.width, computedBounds.height);
  }
}
