/*
 * Subscriber-side dialog for one incoming game offer, with a 40-second countdown. A Swing Timer
 * ticks each second and rewrites %4 in the help text, and the dialog hides itself at zero. Every
 * hide triggers the hidden listener, which stops the timer and calls expire, whether from timeout,
 * the host's opcode 1, the host leaving or the accept button. expire passes the accepted flag to
 * the menu's closeOffer just once and disposes the dialog.
 */
package qnext.client.izones;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.Timer;

import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerNodeWrapper;

public class GameOfferDialog implements ApplicationCallback {
	// Fields
	private GamePackage gamePackage;
	private PeerMenuAPI api;
	private GameEventMenu menu;
	private NodeEvent event;
	private SkinDialog dialog = null;
	private InstanceLabel helpLabel = null;
	private Timer countdown = null;
	/**
	 * Counts down from 40; after 40 ticks it reaches 0 and the dialog hides.
	 */
	private int secondsLeft = 40;
	private String helpText = "";
	/**
	 * closed guards expire, so closeOffer is called at most once.
	 */
	private boolean accepted = false, closed = false;
	
	// Constructor
	public GameOfferDialog(final GameEventMenu menu, final JFrame parent, final PeerMenuAPI api, final GamePackage request, final NodeEvent event) {
		Skin.validateThread();
		gamePackage = request;
		this.api = api;
		this.menu = menu;
		this.event = event;

		try {
			buildDialog(parent);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		
		dialog.addSkinFrameListener(new SkinFrameAdapter() {
			public boolean windowHide() {return true;}
			public void windowHidden() {
				// Nulling countdown here means a second hidden event neither stops the timer again
				// nor expires again.
				if (countdown != null) {
					countdown.stop();
					countdown = null;
					expire();
				}
			}
		});
		
		final AbstractAction tick = new AbstractAction() {
			public void actionPerformed(final ActionEvent e) {
				// A tick already queued after the timer stopped is ignored.
				if (countdown == null) return;
				if (secondsLeft > 0) {
					--secondsLeft;
					updateCountdownText();
					
					// Hide on final count
					if (secondsLeft == 0)
						dialog.setVisible(false);
				}
			}
		};
		countdown = new Timer(1000, tick);
		countdown.start();
	}
	
	public void show() {
		Skin.validateThread();
		// After expire the dialog cannot be shown again.
		if (!closed && dialog != null) {
			dialog.setVisible(true);
			dialog.toFront();
		}
	}
	
	public void hide() {dialog.setVisible(false);}
	public void close() {if (dialog != null) dialog.dispose();}
	
	private synchronized void expire() {
		if (!closed) {
			closed = true;
			// A false accepted flag makes the menu send a refusal to the host.
			menu.closeOffer(gamePackage, event, accepted);
			close();
		}
	}
	
	private synchronized void accept() {
		// The flag must be set before hiding, because the hidden listener reads it through expire.
		accepted = true;
		dialog.setVisible(false); // Hiding the dialog sends the response to the host
	}
	
	private void updateCountdownText() {
		// helpText keeps %4, so each tick fills it again from the same template.
		final String closingText = Toolbox.replaceAll(helpText, "%4", Integer.toString(secondsLeft));
		helpLabel.setText(closingText);
	}
	
	private PeerNodeWrapper getHostNode() {
		return api.getNode(gamePackage.hostUID);
	}
	
	private void buildDialog(final JFrame parent) throws Exception {
		dialog = new SkinDialog(api.skin.getSkin(), this, parent, "GAMEOFFER", false, null);
		helpLabel = (InstanceLabel) dialog.getSkinContentPane().findComponent("GAMEOFFER.help", InstanceLabel.class, true);
		helpText = api.skin.getSkin().findStringTableEntry("game.offer.help");
		
		// Update help text
		helpText = Toolbox.replaceAll(helpText, "%1", getHostNode().getName());
		helpText = Toolbox.replaceAll(helpText, "%2", Integer.toString(gamePackage.hostUID));
		helpText = Toolbox.replaceAll(helpText, "%3", gamePackage.name);
		updateCountdownText();
		
		// Update game image
		((InstanceImage) dialog.getSkinContentPane().findComponent("GAMEOFFER.image", InstanceImage.class, true)).setIcon(gamePackage.icon);
		
		// Pack dialog
		dialog.autoSize();
	}
	

	//-------------------------------------------------------------------------
	// Action(s)
	//-------------------------------------------------------------------------
	
	public void parseAction(final InstanceQuery query, final String action[], final int index) {
		Skin.validateThread();
		// The action must have more than two parts, and its third part is matched against "accept"
		// ignoring case.
		if (index > 2) {
			if (action[2].equalsIgnoreCase("accept")) {
				accept();
			}
		}
	}
	
}
