package qnext.client.live;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.ComponentTab;
import com.zalrelix.skin.FrameTab;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTab;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinException;
import com.zalrelix.skin.SkinTabKeyHandler;

import java.awt.Container;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.ClientContext;

/**
 * Main skinned window. It is also the skin's ApplicationCallback: each parsed action goes to the
 * event handler first, then to every registered listener.
 */
public class ZoneWindow extends SkinApplication implements ApplicationCallback {
	private ClientContext context;
	private LiveContent live;
	/**
	 * Synchronized so that listeners can be added or removed from other threads. parseAction holds
	 * this list's lock while forwarding, so those calls wait until forwarding ends.
	 */
	private final List listeners = Collections.synchronizedList(new ArrayList());

	public ZoneWindow(ClientContext c) {
		context = c;
	}
	/**
	 * Shuts the client down when the window is closed while the tray is enabled
	 * but no system tray is available
	 */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING && 
		    ClientContext.isTrayEnabled() && 
			!context.systemTray.hasAnySystemTray()) {
			// Hidden before shutdown so the window is gone while the shutdown runs.
			setVisible(false);
			context.mainWindow.performShutDown();
		} else {
			super.processWindowEvent(e);
		}
	}
	/**
	 * Add to the list of application callbacks that receive parsed actions
	 */
	public void addListener(ApplicationCallback cb) {
		listeners.add(cb);
	}
	/**
	 * Remove from the list of application callbacks that receive parsed actions
	 */
	public void removeListener(ApplicationCallback cb) {
		listeners.remove(cb);
	}
	/**
	 * Sets up the skin and replaces the live tab with the live content
	 */
	public void initialize() throws SkinException {
		//Set the stylesheet
		initializeSkin(context.skin, this, "ZONES", true, false);
		//Set up the live content
		InstanceTab skin = (InstanceTab)getSkinContentPane().findComponent(
		  "LIVE.content", InstanceTab.class);
		//Find the component and frame details
		ComponentTab component = (ComponentTab)skin.getComponentTemplate();
		// The skin must define LIVE.content as an InstanceTab with a ComponentTab template and a
		// FrameTab frame, or these casts fail.
		FrameTab frame = (FrameTab)skin.getFrameComponent();
		//Override the inner border
		frame.setInnerBorder("Border.Tab.Main");
		//Get the insets
		Insets insets = frame.getBorderInsets(getSkin(), component);
		//Instantiate the live content
		live = new LiveContent(context, this, component, frame, insets);
		//Temp store the content pane and replace the component
		Container pane = skin.getParent();			
		// The live content takes the placeholder tab's place in the same parent container.
		pane.remove(skin);
		pane.add(live);
		//Initialize the icon
		setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/qnext/resources/xml/main.png")));
		//Add the listener for the tab 
		SkinTabKeyHandler.getInstance().registerTab(live);
	}

	/**
	 * Listeners run in registration order, always after the event handler.
	 */
	public void parseAction(InstanceQuery c, String[] action, int line) {
		context.eventHandler.handleCommand(c, action, line);
		synchronized(listeners) {
			for(int i=0; i<listeners.size(); i++) {
				((ApplicationCallback)listeners.get(i)).parseAction(c, action, line);
			}
		}
	}
	/**
	 * Null until initialize has run.
	 */
	public LiveContent getLiveContent() {
		return live;
	}
	/**
	 * Opens the Qnext URLs handed to the zone window; null until initialize has run.
	 */
	public LiveURL getLiveURL() {
		return live == null ? null : live.getLiveURL();
	}
}
