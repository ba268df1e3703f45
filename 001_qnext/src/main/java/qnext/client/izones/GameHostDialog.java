/*
 * Host-side dialog for one game offer to another user. The constructor registers the offer to get
 * its hash, builds the dialog and sends the opcode 0 request. If either step fails, it unregisters
 * and throws IllegalStateException. handleResponse, reached through the menu's forwardResponse or
 * through decline, acts on the first answer only: an accept creates a zone, sends its link as
 * opcode 4 and launches it locally, and anything else shows the refused status. Hiding the window
 * unregisters the offer and finish sends one opcode 1 closing package.
 */
package qnext.client.izones;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import javax.swing.JFrame;

import qnext.client.server.PeerThread;
import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;
import qnext.client.user.Zone;
import qnext.client.zone.ZoneURLBuilder;

public class GameHostDialog implements ApplicationCallback {
	// Fields
	private GamePackage gamePackage;
	private ClientContext server;
	private SkinDialog dialog = null;
	private InstanceLabel helpLabel = null;
	private String helpText = "";
	/**
	 * Set once by finish; afterwards no response is handled.
	 */
	private boolean finished = false;
	/**
	 * Ensures only the first response or decline takes effect.
	 */
	private boolean responded = false;
	
	// Constructor
	public GameHostDialog(final ClientContext server, final JFrame parent, final GamePackage request) {
		Skin.validateThread();
		gamePackage = request;
		this.server = server;

		// Register the offer; its key becomes the package hash
		final GameOfferRegistry registry = this.server.getGameEventMenu().getRegistry();
		// The hash must be set before the request is sent so the subscriber's reply, which copies
		// it, can be matched.
		gamePackage.hash = registry.addOffer(this);

		try {
			buildDialog(parent);
			sendPackage(0, gamePackage);
		} catch (final Exception e) {
			e.printStackTrace();
			registry.removeOffer(gamePackage.hash);
			close();
			throw new IllegalStateException(e);
		}
		
		dialog.addSkinFrameListener(new SkinFrameAdapter() {
			public boolean windowHide() {return true;}
			public void windowHidden() {
				// Unregistering first makes later replies for this hash be dropped by
				// forwardResponse.
				GameHostDialog.this.server.getGameEventMenu().getRegistry().removeOffer(gamePackage.hash);
				finish();
			}
		});
	}

	// Methods
	protected int getSubscriberUID() {return gamePackage.subscriberUID;}
	
	protected void sendPackage(final int opcode, final GamePackage packet) {
		// The opcode is written into the packet itself. The send runs on a background task, and if
		// no peer thread exists for the subscriber the packet is dropped.
		packet.opcode = opcode;
		new BackgroundTask("Game Offer Send", true) {
			public void performTask() {
				final PeerThread thread = server.getPeerThread(packet.subscriberUID);
				if (thread != null)
					thread.send(packet);
			}
		}.start();
	}
	
	public void show() {
		Skin.validateThread();
		dialog.setVisible(true);
		dialog.toFront();
	}
	
	public void decline() {handleResponse(null);}
	public void close() {if (dialog != null) dialog.dispose();}
	
	private void setStatus(final String text) {
		// helpText keeps %4 unreplaced, so each status call starts from the same template.
		final String statusText = Toolbox.replaceAll(helpText, "%4", text);
		helpLabel.setText(statusText);
		dialog.getSkinContentPane().resizeComponents(helpLabel.getParent());
	}
	
	private PeerNode getSubscriberNode() {
		return server.getUsers().getCurrentAccount().getPeerTree().findNodeByUid(gamePackage.subscriberUID);
	}
	
	/**
	 * synchronized together with the finished flag means at most one closing package is sent and
	 * close runs once.
	 */
	private synchronized void finish() {
		if (!finished) {
			finished = true;
			final GamePackage closing = new GamePackage(1, gamePackage.hostUID, gamePackage.subscriberUID);
			closing.hash = gamePackage.hash;
			sendPackage(1, closing);
			close();
		}
	}
	
	protected synchronized void handleResponse(final GamePackage response) {
		if (!finished && !responded) {
			responded = true;
			// A null response from decline and opcode 3 both take the refused branch.
			if (response != null && response.opcode != 3) {
				setStatus(server.skin.findStringTableEntry("game.host.status.3"));
				
				// Create the zone and send its link to the subscriber
				final Zone zone = new ZoneCreator(server).createZoneAndBroadcast(gamePackage.id, gamePackage.name, new int[] {gamePackage.subscriberUID}, new String[] {"", ""});
				// The link is built from the local client uid and the zone key; the subscriber's
				// menu follows it on opcode 4.
				final String link = ZoneURLBuilder.buildURL(server.getClientUID(), zone.getZoneKey());
				final GamePackage link_gp = new GamePackage(4, gamePackage.hostUID, gamePackage.subscriberUID, link);
				link_gp.hash = gamePackage.hash;
				sendPackage(4, link_gp);

				// Hiding runs the windowHidden listener, which unregisters the offer and sends the
				// closing package.
				dialog.setVisible(false);
				server.getZoneLauncher().launch(server.getClientUID(), zone.getZoneID(), zone.getZoneKey(), null);
			} else
				setStatus(server.skin.findStringTableEntry("game.host.status.2"));
		}
	}
	
	/**
	 * The help template gets %1 for the subscriber name, %2 for the uid and %3 for the game name,
	 * leaving %4 for setStatus.
	 */
	private void buildDialog(final JFrame parent) throws Exception {
		dialog = new SkinDialog(server.skin, this, parent, "GAMEHOST", false, null);
		helpLabel = (InstanceLabel) dialog.getSkinContentPane().findComponent("GAMEHOST.help", InstanceLabel.class, true);
		helpText = server.skin.findStringTableEntry("game.host.help");
		
		// Update help text
		final PeerNode subscriberNode = getSubscriberNode();
		helpText = Toolbox.replaceAll(helpText, "%1", subscriberNode.getName());
		helpText = Toolbox.replaceAll(helpText, "%2", Integer.toString(subscriberNode.getUID()));
		helpText = Toolbox.replaceAll(helpText, "%3", gamePackage.name);
		setStatus(server.skin.findStringTableEntry("game.host.status.1"));
		
		// Update game image
		((InstanceImage) dialog.getSkinContentPane().findComponent("GAMEHOST.image", InstanceImage.class, true)).setIcon(gamePackage.icon);
		
		// Pack dialog
		dialog.autoSize();
	}
	

	//-------------------------------------------------------------------------
	// Action(s)
	//-------------------------------------------------------------------------
	
	public void parseAction(final InstanceQuery query, final String action[], final int index) {
	}
	
}
