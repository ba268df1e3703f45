/*
 * Handles game offers on the receiving side and routes replies on the hosting side. parseData
 * takes each GamePackage and dispatchPackage moves it to the UI thread, where the opcode picks the
 * handler. 0 is a request, which gets an event, a sound and a GameOfferDialog. 1 hides that
 * dialog, 2 and 3 go to the matching GameHostDialog in the registry, and 4 follows a zone link.
 * GameOfferDialog calls closeOffer to clear the lookups, remember acceptances and send the reply
 * on a background task, and nodeUpdate tidies offers when a node leaves.
 */
package qnext.client.izones;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import qnext.client.user.NodeEvent;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.BroadcastNode;
import qnext.services.peernode.PeerDataCallback;
import qnext.services.peernode.PeerDataRegistry;
import qnext.services.peernode.PeerDataRegistryEntry;
import qnext.services.peernode.PeerNodeWrapper;

public class GameEventMenu extends DefaultPeerNodeMenu implements PeerDataCallback {
	// Fields
	public static final String REQUEST_SOUND = "Game Request";
	/**
	 * Minimum milliseconds between request sounds. If a sound plays at t, a request 4000 ms later
	 * is silent and one 7000 ms later plays.
	 */
	private static final long REQUEST_SOUND_INTERVAL = 6000;
	private boolean iconLoaded = false;
	private ImageIcon icon = null; // Event icon

	private long lastSoundTime = 0;
	/**
	 * offersByPackage is keyed by the request object for showOffer and closeOffer. offersByHash is
	 * keyed by hash for hideOffer, because an opcode 1 package is a new object that only carries
	 * the hash.
	 */
	private Hashtable offersByPackage = new Hashtable(), offersByHash = new Hashtable();
	/**
	 * An entry is added when an offer is accepted and removed when its opcode 4 link arrives from
	 * the same host.
	 */
	private Hashtable acceptedOffers = new Hashtable(); // Offer hash -> host UID
	/**
	 * Offers started locally. Each GameHostDialog adds itself here and takes the returned id as
	 * its package hash.
	 */
	private GameOfferRegistry registry = new GameOfferRegistry();

	// Methods
	public void initialize() {
		// Must run on the UI thread; validateThread checks this.
		Skin.validateThread();
		
		try {
			// Register application data type
			final Class[] types = {GamePackage.class};
			// Registering this object for GamePackage makes parseData receive those values. A
			// failure is only printed, so no packages arrive.
			PeerDataRegistry.addPeerDataRegistryEntry(new PeerDataRegistryEntry(this, types));
		} catch (final Exception e) {e.printStackTrace();}
	}

	/**
	 * Only departures are handled. Hiding an offer dialog runs its hidden listener, which closes
	 * the offer with its current accept flag, and decline marks each host dialog for that
	 * subscriber as refused.
	 */
	public void nodeUpdate(final int nodeID, final boolean added) {
		if (!added) {
			// Hide offer dialogs from the departed host
			final Enumeration packages = offersByPackage.keys();
			while (packages.hasMoreElements()) {
				final GamePackage gamePackage = (GamePackage) packages.nextElement();
				if (gamePackage.hostUID == nodeID)
					((GameOfferDialog) offersByPackage.get(gamePackage)).hide();
			}
			
			// Cancel game offers for subscriber
			final GameHostDialog[] gameOffers = registry.getOffers();
			for (int i = 0; i < gameOffers.length; i++)
				if (gameOffers[i].getSubscriberUID() == nodeID)
					gameOffers[i].decline();
		}
	}
	
	//-------------------------------------------------------------------------
	// Data Parsing
	//-------------------------------------------------------------------------
	
	private boolean handleRequest(final BroadcastNode broadcasting, final GamePackage gamePackage) {
		// Reject offers from missing or unknown nodes
		final PeerNodeWrapper node = api.getNode(broadcasting.getActiveThreadID());
		if (node == null) return false;
		if (!node.isKnown()) return false; // Only known
		
		// Offers from the local client are accepted at once
		if (broadcasting.getActiveThreadID() == api.getClientThreadID()) {
			closeOffer(gamePackage, (NodeEvent) null, true);
			return true;
		}
			
		// NodeEvent created for offer
		final NodeEvent event = new NodeEvent(this, gamePackage, broadcasting.getActiveThreadID());
		// The event shows in the node tree. Activating it through eventActivated or
		// actionPerformed shows the dialog built below.
		api.addEvent(event);
		if (System.currentTimeMillis() - lastSoundTime > REQUEST_SOUND_INTERVAL) {
			SoundEffects.play(REQUEST_SOUND);
			lastSoundTime = System.currentTimeMillis();
		}
		
		// Create offer dialog and remember it
		final GameOfferDialog offerDialog = new GameOfferDialog(this, api.skin.getFrame(1), api, gamePackage, event);
		offersByPackage.put(gamePackage, offerDialog);
		offersByHash.put(gamePackage.hash, offerDialog);
		return true;
	}
	
	private void sendResponse(final GamePackage gamePackage, final BroadcastNode broadcasting, final boolean accepted) {
		// With no broadcast node for the host, no reply is sent.
		if (broadcasting != null) {
			// Opcode 2 accepts and 3 refuses. The sender becomes the host id and the local client
			// the subscriber, and the copied hash lets the host's forwardResponse find its dialog
			// in the registry.
			final GamePackage responseGP = new GamePackage(accepted ? 2 : 3, broadcasting.getActiveThreadID(), api.getClientThreadID());
			responseGP.hash = gamePackage.hash;
			broadcasting.broadcast(responseGP);
		}
	}
	
	protected void closeOffer(final GamePackage gamePackage, final NodeEvent event, final boolean accepted) {
		// Remove event and offer dialog from lookups/event cache
		if (event != null) api.removeEvent(event);
		offersByPackage.remove(gamePackage);
		if (gamePackage.hash != null) offersByHash.remove(gamePackage.hash);
		
		// Remember accepted offers so the host's zone link can be matched
		if (accepted && gamePackage.hash != null)
			acceptedOffers.put(gamePackage.hash, new Integer(gamePackage.hostUID));
		
		// Send response to host
		sendAsync(api.getBroadcastNode(gamePackage.hostUID), gamePackage, accepted);
	}
	
	private void forwardResponse(final BroadcastNode broadcasting, final GamePackage response) {
		// Forward response to the matching host dialog
		final GameHostDialog offerDialog = registry.getOffer(response.hash);
		if (offerDialog != null)
			offerDialog.handleResponse(response);
	}
	
	private void hideOffer(final GamePackage gamePackage) {
		// Opcode 1 comes from the host closing its offer. Hiding the dialog triggers its expire
		// path, which replies with the dialog's accept flag.
		final GameOfferDialog offerDialog = (GameOfferDialog) offersByHash.get(gamePackage.hash);
		if (offerDialog != null)
			offerDialog.hide();
	}
	
	private void connectToZone(final BroadcastNode broadcasting, final GamePackage gamePackage) {
		// Only follow links for offers accepted here, sent by their host
		if (broadcasting == null || gamePackage.hash == null) return;
		final Integer hostUID = (Integer) acceptedOffers.get(gamePackage.hash);
		// If hash h was accepted from host 7, a link with h from node 7 connects, while the same
		// link from node 9 is ignored. Removing the entry makes a repeated link a no-op.
		if (hostUID == null || hostUID.intValue() != broadcasting.getActiveThreadID()) return;
		acceptedOffers.remove(gamePackage.hash);
		api.connectToZoneLazy(gamePackage.url);
	}
	
	//-------------------------------------------------------------------------
	// Protected
	//-------------------------------------------------------------------------
	
	/**Returns the registry containing game offers that were started by the
	   user.*/
	protected GameOfferRegistry getRegistry() {return registry;}

	//-------------------------------------------------------------------------
	// Dispatch
	//-------------------------------------------------------------------------
	
	private void sendAsync(final BroadcastNode broadcasting, final GamePackage gamePackage, final boolean accepted) {
		new BackgroundTask("Game Offer Send", true) {
			public void performTask() {sendResponse(gamePackage, broadcasting, accepted);}
		}.start();
	}
	
	private boolean dispatchPackage(final BroadcastNode broadcasting, final GamePackage gamePackage) {
		// Every handler runs on the UI thread because they build, show or hide dialogs, so
		// parseData returns before handling ends. Opcodes outside 0 to 4 are ignored.
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				switch (gamePackage.opcode) {
					case 0:
						if (!handleRequest(broadcasting, gamePackage))
							sendAsync(broadcasting, gamePackage, false);
						break;
					case 1:
						hideOffer(gamePackage);
						break;
					case 2:
					case 3:
						forwardResponse(broadcasting, gamePackage);
						break;
					case 4:
						connectToZone(broadcasting, gamePackage);
						break;
				}
			}
		});
		
		return true;
	}
		
	//-------------------------------------------------------------------------
	// PeerDataCallback / events
	//-------------------------------------------------------------------------
	
	public boolean parseData(final BroadcastNode remoteUnlinkerNode, final Object value) {
		// Values of any other type return false.
		if (value instanceof GamePackage)
			return dispatchPackage(remoteUnlinkerNode, (GamePackage) value);
		return false;
	}

	public String getName() {return "Game Event";}
	
	public String getEventName(final int nodeID, final NodeEvent event) {
		// getPerformCommand returns "perform" unconditionally, so this branch is the one taken.
		// The game name fills %1 of the skin string.
		if (getPerformCommand(nodeID, event).equals("perform")) {
			final String name = ((GamePackage) event.getData()).name;
			return Toolbox.replaceAll(api.skin.getSkin().findStringTableEntry("event.game.request"), "%1", name);
		}
		return "Unknown Event Type";
	}

	public String getPerformCommand(final int nodeID, final NodeEvent event) {return "perform";}
	
	/**Show the {@link GameOfferDialog}.*/
	private void showOffer(final GamePackage gamePackage) {
		final GameOfferDialog dialog = (GameOfferDialog) offersByPackage.get(gamePackage);
		dialog.show();
	}
	
	/**Called to "perform" the event.*/
	public boolean eventActivated(final int nodeID, final NodeEvent event) {
		Skin.validateThread();
		
		if (event.getData() instanceof GamePackage) {
			final GamePackage gamePackage = (GamePackage) event.getData();
			// The event is removed before showing, so activating it again does not reach this
			// offer.
			api.removeEvent(event); // Remove to prevent from being called again
			showOffer(gamePackage);
			return true;
		}
		
		return false;
	}
	
	/**Called when command by node context is "performed".*/
	public void actionPerformed(final int nodeID, final String action) {
		if (api.getNode(nodeID).isQnextClient() && action.equals("perform")) {
			// Takes the next pending event this handler class has for the node, if any.
			final NodeEvent event = api.getNextHandlerEvent(nodeID, this.getClass());
			if (event != null) {
				final GamePackage gamePackage = (GamePackage) event.getData();
				api.removeEvent(event);
				showOffer(gamePackage);
			}
		}
	}
	
	public Icon getTreeNodeImage(final int nodeID, final NodeEvent event) {
		final String action = getPerformCommand(nodeID, event);
		if (action.equals("perform")) {
			// Get event icon once
			if (!iconLoaded) {
				try {icon = Skin.findImage("Image.Event.Game");}
				catch (final Exception e) {}
				iconLoaded = true;
			}
			return icon;
		} else {
			return null;
		}
	}
}
