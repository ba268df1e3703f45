/*
 * Builds menu items for instanced services in one category, sorted, and starts a game offer when
 * one is clicked. Each item stores the target uid, the service and, for popups, the anchoring
 * component in client properties. actionPerformed reads them back, builds a GamePackage with the
 * local client as host and creates a GameHostDialog, which sends the offer. The dialog is shown
 * unless the target is the local user.
 */
package qnext.client.izones;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.skin.SkinWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JFrame;

import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.server.ClientContext;

public final class ZoneMenu implements ActionListener {
	// Constants
	public static final int ITEM_KIND = 1;
	private static final String COMPONENT_PROPERTY = "PROPERTY_COMPONENT";
	private static final String UID_PROPERTY = "uid";
	private static final String SERVICE_PROPERTY = "service";
	
	// Fields
	private ClientContext server;

	// Constructor
	public ZoneMenu(final ClientContext server) {
		this.server = server;
	}

	// Methods
	private InstanceMenuItem createMenuItem(final JComponent parentMenu, final JComponent parentComponent, final ActionListener listener, final String resourceID, final int itemKind) {
		final InstanceMenuItem item = server.skin.skinMenu.constructMenuItem(resourceID, "???", listener, parentMenu, itemKind);
		// The component is stored so actionPerformed can parent the dialog on its frame.
		if (parentComponent != null)
			item.putClientProperty(COMPONENT_PROPERTY, parentComponent);
		return item;
	}
	
	private void addZoneItems(final JComponent menu, final JComponent parentComponent, final ActionListener listener, final int itemKind, final int uid, final String category) {
		final Object[] objects = server.getServices().toArray();
		final ArrayList services = new ArrayList();
		for (int i = 0; i < objects.length; i++) {
			final PeerService service = (PeerService) objects[i];
			final PeerConfiguration configuration = (PeerConfiguration) server.getConfigurations().getConfiguration(service.getConfigurationIdentification());
			// Keeps services that have a configuration, are instanced and match the category
			// exactly.
			if (configuration != null && configuration.isInstancedService() && category.equals(configuration.getInstancedCategory()))
				services.add(service);
		}
		
		final Object[] sortedServices = services.toArray();
		// Sorts by the services' natural order, so PeerService objects must be Comparable.
		Arrays.sort(sortedServices);
		
		for (int i = 0; i < sortedServices.length; i++) {
			final PeerService service = (PeerService) sortedServices[i];
			final InstanceMenuItem item = createMenuItem(menu, parentComponent, listener, "Menu.Instance.Zone.Item", itemKind);
			item.setIcon(service.getContactIcon());
			// The uid is boxed to an Integer, which actionPerformed unboxes.
			item.putClientProperty(UID_PROPERTY, uid);
			item.putClientProperty(SERVICE_PROPERTY, service);
			item.setText(service.getName());
		}			
	}
	
	/**
	 * With no component, the offer dialog is parented on the main frame.
	 */
	public void addInstanceItems(final JComponent menu, final int uid, final String category) {addZoneItems(menu, null, this, ITEM_KIND, uid, category);}
	public void addGameItems(final JComponent menu, final int uid) {addZoneItems(menu, null, this, ITEM_KIND, uid, "Games");}
	
	public void show(final JComponent component, final int uid) {showMenu(component, uid);}
	
	public void showMenu(final JComponent component, final int uid) {
		final SkinPopupMenu popupMenu = new SkinPopupMenu();
		server.skin.skinMenu.initializePopup(popupMenu);
		addZoneItems(popupMenu, component, this, ITEM_KIND, uid, "Games");
		final MenuHost host = new MenuHost(component, popupMenu);
		// The popup opens with its top at the component's last pixel row, just below its content.
		popupMenu.show(component, 0, component.getHeight() - 1);
	}
	
	//-------------------------------------------------------------------------
	// Action(s)
	//-------------------------------------------------------------------------
	
	public void actionPerformed(final ActionEvent e) {
		final InstanceMenuItem item = (InstanceMenuItem) e.getSource();
		final int uid = ((Integer) item.getClientProperty(UID_PROPERTY)).intValue();
		final PeerService service = (PeerService) item.getClientProperty(SERVICE_PROPERTY);
		final JComponent component = (JComponent) item.getClientProperty(COMPONENT_PROPERTY);
		
		// Items built without a component fall back to the main frame.
		final JFrame frame = component == null ? server.getMainFrame() : SkinWindow.getSkinFrame(component).getFrame();
		
		// The local client uid goes in as host and the chosen uid as subscriber.
		final GamePackage gp = new GamePackage(service.getWizardIcon(), service.getName(), service.getIdentification(), server.getClientUID(), uid);
		
		// Creating the dialog sends the offer; it is only shown for another user
		final GameHostDialog dialog = new GameHostDialog(server, frame, gp);
		// When the target is the local user, the dialog stays hidden; the receiving handleRequest
		// accepts requests from the local client without a dialog.
		if (uid != server.getClientUID())
			dialog.show();
	}
}
