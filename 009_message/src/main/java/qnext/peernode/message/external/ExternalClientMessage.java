package qnext.peernode.message.external;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.eim.IMessage;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import qnext.client.user.NodeEvent;
import qnext.peernode.message.InstantMessageCenter;
import qnext.peernode.message.MessageNode;
import qnext.peernode.message.MessageWrapper;
import qnext.peernode.message.MessageWrapperAPI;

/**
 * This class encapsulates all of the external client logic that handles
 * incoming network messages.
 * 
 */
public final class ExternalClientMessage {
	/**
	 * Key passed to SoundEffects.play for incoming authorization requests, played whether or not a
	 * message node is issued.
	 */
	protected static final String AUTH_SOUND= "Authorization Request";
	
	/**
	 * Client owning us
	 */
	private ExternalClient owner;

	/**
	 * Instance constructor giving us the ability to call back to our owner.
	 * 
	 * @param client
	 *            Client that owns us
	 */
	protected ExternalClientMessage(ExternalClient client) {
		owner = client;
	}

	/**
	 * Internal method for handling IM authorization requests received from
	 * another IM client.
	 */
	private void processAuthorizationRequest(IMessage msg) {
		AuthorizationReceived auth;

		// The request is stored in the received list before the dialog check, so it is kept even
		// when no message node is added below.
		auth= new AuthorizationReceived(owner.getSender(msg.getSender()), "", msg.getMessage());
		owner.authorizationReceivedList.add(auth);

		// This sound plays whether we pop up a dialog or message only
		SoundEffects.play(AUTH_SOUND);

		// Determine if the authorization dialog is open
		if (ToolEventHandler.authorization != null) {
			// The list is refreshed before select() so the request added above is already in the
			// dialog's list when selection is tried.
			ToolEventHandler.authorization.updateReceivedClient();

			// Check to see if we can make this the selected client
			ToolEventHandler.authorization.select(owner);

			// If this client is now selected and the dialog is visible, don't
			// issue message
			if (ToolEventHandler.authorization.getClient() == owner && ToolEventHandler.authorization
					.isVisible())
				return;
		}

		// At this point the user doesn't have the IM Authorization dialog
		// shown for this client, so issue a specialized message node to allow
		// them to pop it up if they wish to.
		owner.serverMessageList.add(new AuthorizeMessage(owner, "", auth));
	}

	/**
	 * General internal method to process a nudge from the user.
	 */
	private void processNudge(String user) {
		MessageNode menu;

		ExternalFriend friend = owner.getFriendsList().find(user);
		if (friend != null) {
			// Only looked up once the sender resolves to a friend; nudges from unknown users are
			// dropped without notice.
			menu = (MessageNode) owner.getAPI().getPeerNodeMenu("Instant Message");
			menu.nudgeCenter(friend.getNode());
		}
	}

	/**
	 * Processes incoming standard or mobile messages. Shared.
	 * 
	 * @return True on success, false on failure
	 */
	private boolean processMessage(IMessage msg) {
		InstantMessageCenter center;

		// Reached only through the runnable that incomingMessage queues with Toolbox.invokeLater.
		Skin.validateThread();

		// Remove any typing notifications
		owner.processTyping(owner.getSender(msg.getSender()), false);

		// For preprocessing message and generating event object
		MessageNode menu = (MessageNode) owner.getAPI().getPeerNodeMenu("Instant Message");

		// Construct message wrapper
		MessageWrapper wrapper = new MessageWrapper(owner.preprocessIncomingMessage(msg.getMessage().trim()),
				1, 0, 0, false, 0, null);

		if (owner.getAPI().hasDebugToken("protocol")) {
			System.out.println("Standard Msg (" + msg.getType() + "): " + owner.getClientName() + " : "
					+ msg.getMessage());
			System.out.println("From '" + owner.getSender(msg.getSender()) + "' to '" + msg.getRecipient() + "'");
		}

		// If time stamp is filled in, then use it
		wrapper.messageTime = msg.getTimeStamp();
		// Messages without a time stamp get one assigned here.
		if (wrapper.messageTime == null)
			MessageWrapperAPI.setMessageTime(wrapper);

		// Resolve the sender to a friend
		ExternalFriend friend = owner.convertNameToFriend(msg.getSender());
		// An unresolved sender ends processing here: typing has already been cleared, but no event
		// is queued and no sound plays.
		if (friend == null)
			return false;

		// Obtain the message center for this user
		center = menu.processInstantMessage(friend.getNode(), false);

		// If there isn't a "<a" (anchor) tag, perform URL detection
		if (wrapper.message.indexOf("<a") < 0) {
			if (owner.getAPI().hasDebugToken("protocol"))
				System.out.println("URL Detection In: " + wrapper.message);

			// Perform URL detection on the message
			wrapper.message = center.detectURLs(wrapper.message);

			if (owner.getAPI().hasDebugToken("protocol"))
				System.out.println("URL Detection Out: " + wrapper.message);
		}

		// Construct incoming message event node
		NodeEvent event = new NodeEvent(menu, wrapper, friend.getNode().getUID());

		// Invoke postprocessing logic
		menu.processIncoming(friend.getNode());

		// Play sound if it's not disabled
		boolean play = menu.getPlaySound();

		// Check whether sound is required for this user
		if (play)
			play = menu.isSoundRequired(friend.getNode().getUID());

		// If play is still set at this point, then we can play the sound
		if (play)
			SoundEffects.play("Instant Message");

		// Prepare event node
		menu.prepareEventNode(wrapper, event);

		// Add new event to event queue
		owner.getAPI().addEvent(event);

		// Update the friend's node
		menu.nodeUpdate(friend.getNode().getUID(), true);

		// Open the friend's window to the user, as for a Qnext friend's message
		menu.processInstantMessage(friend.getNode(), true);

		// Success means an event was queued for this friend.
		return true;
	}

	/**
	 * Processes incoming messages of all sorts, dispatching them to the
	 * appropriate handler.
	 */
	protected void incomingMessage(IMessage msg) {
		// All handling is deferred through Toolbox.invokeLater, so processing happens after this
		// method returns. The anonymous class reads msg, so the parameter must stay effectively
		// final.
		Runnable onSwing = new Runnable() {
			public void run() {
				switch (msg.getType()) {
				// Types 0 to 2 all take the standard message path.
				case 0:
				case 1:
				case 2:
					processMessage(msg);
					break;

				case 5:
					owner.getContactHandler().setAuthorization(owner.getSender(msg.getSender()), true);
					break;

				// Authorization is revoked before the contact is removed.
				case 6:
					owner.getContactHandler().setAuthorization(owner.getSender(msg.getSender()), false);
					owner.getContactHandler().removeContact(owner.getSender(msg.getSender()));
					break;

				case 7:
					processAuthorizationRequest(msg);
					break;

				// Typing notifications, 10 starts and 11 stops typing
				case 10:
				case 11:
					owner.processTyping(owner.getSender(msg.getSender()), msg.getType() == 10);
					break;

				case 12:
					processNudge(owner.getSender(msg.getSender()));
					break;

				// Unknown types are dropped; they are only printed when the protocol debug token
				// is set.
				default:
					if (owner.getAPI().hasDebugToken("protocol")) {
						System.out.println("Standard Msg (" + msg.getType() + "): " + owner.getClientName() + " : "
								+ msg.getMessage());
						System.out.println("From '" + owner.getSender(msg.getSender()) + "' to '" + msg.getRecipient()
								+ "'");
					}
					break;
				}
			}
		};
		Toolbox.invokeLater(onSwing);
	}
}
