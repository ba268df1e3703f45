package qnext.peernode.message.external;

import com.zalrelix.utility.GIFIcon;
import com.zalrelix.utility.ImageTools;
import com.zalrelix.utility.Toolbox;

import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionLookup;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerNodeSubscriber;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * External client friend node tracking class.
 * 
 */
public final class ExternalFriend implements PeerNodeSubscriber {
	/**
	 * Owner
	 */
	private ExternalClient client;

	/**
	 * Our server node
	 */
	private PeerNodeWrapper node= null;

	/**
	 * Friend record returned from EIM library
	 */
	private ExternalFriendContainer friend;

	/**
	 * Options associated with this object.
	 */
	private LocalOptions options= null;

	/**
	 * If this is a known user
	 */
	private boolean known;

	/**
	 * Localized string templates for external friend tooltip.
	 */
	private String externTemplateString;
	/**
	 * Templates are resolved once here, so later string table changes are not picked up.
	 */
	private String externTemplateStringNoIdle;
	private String statusNotAvailable;

	/**
	 * Set at most once, to the first non-empty resource seen.
	 */
	private String resource= null;

	/**
	 * Instance constructor that initializes our node structure and adds it to the
	 * tree.
	 * 
	 * @param client
	 *            Client handle
	 * @param friend
	 *            Friend object
	 * @param UID
	 *            UID of node to associate with this friend
	 * @param known
	 *            If this is a known user
	 */
	protected ExternalFriend(ExternalClient client, ExternalFriendContainer friend, int UID, boolean known)
			throws Exception {
		// Must be assigned before getProtocol() is used below, which delegates to the client.
		this.client= client;
		this.friend= friend;
		this.known= known;

		// Resolve all of the localized strings
		externTemplateString= client.getAPI().skin.getSkin().findStringTableEntry("external.node.tooltip");
		externTemplateStringNoIdle= client.getAPI().skin.getSkin().findStringTableEntry("external.node.noidle.tooltip");
		statusNotAvailable= client.getAPI().skin.getSkin().findStringTableEntry("im.visitor.status");

		setResource(friend.getResource());

		// Options are keyed by protocol, client user name and friend name, so friends with the
		// same name in different groups share options.
		options= client.getManager().localOptionList.add(getProtocol(), client.getUsername(), getName());
		// The node is created before the group lookup; if the exception below is thrown, the node
		// is never attached.
		node= client.getAPI().createNode(this, UID);

		// If the group isn't found, add it
		PeerNodeWrapper group= client.getNode().findGroup(friend.getGroup());
		if (group == null) {
			// A group created here is hidden. If it still can't be found, construction fails.
			client.getAPI().addProtocolGroup(client.getNode(), friend.getGroup(), true, false, false);

			// Look the new group up again and hide it
			group= client.getNode().findGroup(friend.getGroup());
			if (group != null)
				group.setVisible(false);
		}

		// As long as the group exists now, add the node
		if (group != null)
			group.addChild(node);
		else
			throw new Exception("group not found: " + friend.getGroup());
	}

	/**
	 * Method to obtain whether this is a known user.
	 * 
	 * @return True is this is a known user, false if external
	 */
	public boolean isKnown() {
		return known;
	}

	/**
	 * Return if sender is blocked.
	 */
	public boolean isBlocked() {
		return client.isBlocked(getName());
	}

	/**
	 * Obtain a unique identifier for this external contact.
	 */
	public String getUniqueIdentifier() {
		// For example, protocol name "Myspace", user "me" and friend "pal" give "Myspace.me.pal".
		// PeerDescriptionLookup entries use this key.
		return client.getProtocolName() + "." + client.getUsername() + "." + getName();
	}

	/**
	 * Obtain unique key identifier. For external clients, this is the user name.
	 */
	public String getIdentifier() {
		return getName();
	}

	/**
	 * Name accessor
	 */
	public String getName() {
		return friend.getName();
	}

	/**
	 * Return nick name.
	 */
	public String getNickName() {
		return friend.getNick();
	}

	/**
	 * Group accessor
	 */
	public String getGroup() {
		return friend.getGroup();
	}

	public String getResourceName() {
		return resource;
	}

	/**
	 * Retrieve the status
	 */
	public int getStatus() {
		return friend.getStatus();
	}

	/**
	 * Retrieve the state mapped from the status
	 */
	public int getState() {
		// Unlisted statuses map to 1. For example, 0 gives 99, 15 gives 0 and 16 gives 2.
		int state= friend.getStatus();

		switch (state) {
		case 0:
			return 99;
		case 1:
		case 15:
			return 0;
		case 4:
			return 5;
		case 5:
		case 7:
		case 17:
			return 4;
		case 14:
			return 3;
		case 16:
			return 2;
		}

		return 1;
	}

	/**
	 * Set whether this contact's conversations are logged
	 */
	public void setLog(boolean log) {
		// options is always set once construction completes.
		options.log= log;
	}

	/**
	 * Return whether this contact's conversations are logged
	 */
	public boolean getLog() {
		return options.log;
	}

	/**
	 * Set whether time stamps are displayed
	 */
	public void setTimeDisplay(boolean timeDisplay) {
		options.timeDisplay= timeDisplay;
	}

	/**
	 * Return whether time stamps are displayed
	 */
	public boolean getTimeDisplay() {
		return options.timeDisplay;
	}

	/**
	 * Return nick name followed by user name
	 */
	public String getConcatName() {
		String nick= getNickName();

		// For example, nick "Bo" and name "bob1" give "Bo (bob1)"; equal values give the name
		// once.
		if (nick == null)
			return getName();

		// Avoid repeating the name when nick and name are equal
		if (nick.equals(getName()))
			return nick;
		return nick + " (" + getName() + ")";
	}

	/**
	 * User display name accessor. Return nick name if it exists, otherwise screen
	 * name.
	 */
	public String getDisplayName() {
		return getNickName() != null ? getNickName() : getName();
	}

	/**
	 * Return our protocol
	 */
	public int getProtocol() {
		return client.getProtocol();
	}

	/**
	 * State accessor
	 */
	public boolean isOnline() {
		// Only status 0 counts as offline.
		return getStatus() != 0;
	}

	/**
	 * Client accessor
	 */
	public ClientSubscriber getClient() {
		return client;
	}

	/**
	 * Return current user specific state text string.
	 * 
	 * @return State as text
	 */
	public String getStateString() {
		// Contacts unknown to the contact handler show the visitor status text.
		if (!client.getContactHandler().contactExists(getName()))
			return statusNotAvailable;

		// See if we have a custom away message to display
		String str= client.getContactHandler().getCustomAwayMessage(getName());
		// An empty custom message falls back to the state text.
		if (str.length() == 0)
			str= client.getUserStateString(getStatus());

		return str;
	}

	/**
	 * Internal formatting method for tool tips.
	 */
	private String massageTipText(String tip) {
		// Remove all trailing newlines
		if (tip != null) {
			// Placeholders replaced with empty strings can leave trailing or doubled newlines;
			// these are removed here.
			while (tip.endsWith("\n"))
				tip= tip.substring(0, tip.length() - 1);

			// Collapse double newlines
			tip= Toolbox.replaceAll(tip, "\n\n", "\n");
		}

		return tip;
	}

	/**
	 * Return tool tip string.
	 */
	public String getToolTip() {
		// If we don't have a contact in the contact handler, return a null tool tip.
		if (!client.getContactHandler().contactExists(getName()))
			return null;

		String mstr, template, tip, time;
		boolean mobile;
		int idle;

		// Substitute values for %1 to %7 in the template string
		idle= client.getContactHandler().getIdleTime(getName());
		// Only the idle template is expected to contain %4, so %4 is filled only when idle > 0.
		tip= idle > 0 ? externTemplateString : externTemplateStringNoIdle;
		tip= Toolbox.replaceAll(tip, "%1", getConcatName());
		tip= Toolbox.replaceAll(tip, "%2", client.getUserStateString(getStatus()));
		tip= Toolbox.replaceAll(tip, "%3", client.getContactHandler().getCustomAwayMessage(getName()));

		if (idle > 0) {
			template= client.getAPI().skin.getSkin().findStringTableEntry("external.node.idle.format");
			// idle is split by 60. For example, 125 gives 2 and 5.
			time= Toolbox.replaceAll(template, "%1", Integer.toString(idle / 60));
			time= Toolbox.replaceAll(time, "%2", Integer.toString(idle % 60));
			tip= Toolbox.replaceAll(tip, "%4", time);
		}

		mobile= client.getContactHandler().isMobile(getName());
		// Not mobile gives an empty string, and the blank line it may leave is trimmed by
		// massageTipText.
		mstr= mobile ? client.getAPI().skin.getSkin().findStringTableEntry("external.node.mobile") : "";
		tip= Toolbox.replaceAll(tip, "%5", mstr);

		tip= Toolbox.replaceAll(tip, "%6", client.getProtocolName());
		tip= Toolbox.replaceAll(tip, "%7", client.getUsername());

		// Make sure our tip is clean before returning it
		return massageTipText(tip);
	}

	/**
	 * Node accessor
	 */
	public PeerNodeWrapper getNode() {
		return node;
	}

	/**
	 * Method that removes the friend's node from the tree.
	 */
	public void remove() {
		// A node already detached is left alone.
		PeerNodeWrapper parent= getNode().getParent();

		// Only remove the node if it still has a parent
		if (parent != null)
			getNode().remove();
	}

	/**
	 * Sets the current associated resource with this user.
	 * 
	 * @param resource
	 *            Resource to associate with this contact
	 */
	private void setResource(String resource) {
		// Only set the resource once, and only to a non-empty value
		if (this.resource == null)
			if (resource != null && resource.length() > 0)
				this.resource= resource;
	}

	/**
	 * Method that updates the status of this node.
	 */
	private void updateStatus() {
		// Update within the node tree
		getNode().update();
		getNode().resort();
	}

	/**
	 * Method used to update state of external friend as part of refresh
	 */
	protected void updateStatus(ExternalFriendContainer friend, boolean avatarChange) {
		// A later resource change is ignored once one has been recorded.
		setResource(friend.getResource());
		// If the avatar changed, update the images now. This must happen before
		// this.friend is replaced below.
		if (avatarChange && (friend.getAvatar() != this.friend.getAvatar())) {
			// The test above compares references, so a new Icon object counts as a change even if
			// the image is the same.
			Icon avatar= friend.getAvatar();

			if (avatar == null) {
				PeerDescription desc;

				// A null avatar clears all stored images, and the returned description's hash is
				// reset.
				desc= PeerDescriptionLookup.setImage(getUniqueIdentifier(), null, null, null, null, null);

				// Clear the hash of the returned description
				desc.hash= null;
			} else {
				ImageIcon imageA= null;
				ImageIcon imageB= null;
				ImageIcon imageC= null;
				// Stays null for static images, so no animation is passed to setImage.
				GIFIcon gif= null;

				// Determine if we're currently animated
				if (avatar instanceof GIFIcon) {
					// Use the first frame as our source image
					gif= (GIFIcon) friend.getAvatar();
					Image image= gif.getFirstFrame();

					// Create the thumbnails of static images
					if (image != null) {
						// Three thumbnail sizes, each double the last: 30x24, 60x48 and 120x96.
						imageA= ImageTools.createThumbnail(image, 30, 24);
						imageB= ImageTools.createThumbnail(image, 60, 48);
						imageC= ImageTools.createThumbnail(image, 120, 96);
					} else {
						PeerDescription desc;

						// Passing in null for all of the images clears the past image
						desc= PeerDescriptionLookup.setImage(getUniqueIdentifier(), null, null, null, null, null);

						// Clear the hash of the returned description
						desc.hash= null;
					}
				} else if (avatar instanceof ImageIcon) {
					// Create the thumbnails from the static image
					imageA= ImageTools.createThumbnail((ImageIcon) friend.getAvatar(), 30, 24);
					// An Icon that is neither GIFIcon nor ImageIcon sets no images, but the event
					// below is still posted.
					imageB= ImageTools.createThumbnail((ImageIcon) friend.getAvatar(), 60, 48);
					imageC= ImageTools.createThumbnail((ImageIcon) friend.getAvatar(), 120, 96);
				}

				// Notify the look-up class of our new image version
				if ((imageA != null) && (imageB != null) && (imageC != null))
					PeerDescriptionLookup.setImage(getUniqueIdentifier(), imageA, imageB, imageC, gif,
							friend.getChecksum());
			}

			// Post the peer description update event
			client.getAPI().postPeerDescriptionEvent(node.getUID());
		}

		// Update friend object, and cause node update to get new icon
		this.friend= friend;
		// The container is replaced first so the node update reads the new status.
		updateStatus();
	}

	/**
	 * Obtain icon to display for status state.
	 */
	public ImageIcon getStateIcon() {
		return client.getStateIcon(getIdentifier(), friend.getStatus());
	}

	/**
	 * Obtain peer description
	 */
	public PeerDescription getDescription() {
		return PeerDescriptionLookup.get(getUniqueIdentifier());
	}
}
