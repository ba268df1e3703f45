/*
 * Manages three toggle icons (music, photos, files), each of which opens a content-share panel
 * inside the given container. Only one share is open at a time. init attaches this listener to
 * each icon whose service type has a template, and stores the type on the icon. actionPerformed
 * closes any open share and then opens the clicked one, unless the clicked icon was already the
 * open one. parse("cancel") closes the open share from outside.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceToggleIcon;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.peernode.message.InstantMessageCenter;
import qnext.peernode.message.MessageNode;

public final class IZoneManager implements ActionListener
{
	/**
	 * Client-property key under which each icon carries its service type string, read back in
	 * actionPerformed.
	 */
	private static final String PROP_TYPE = "IZoneType";
	private InstancePanel container;
	private MessageNode menuParent;
	/**
	 * activeConfig and activeIcon are set together in initializeShare and cleared together in
	 * closeShare; a non-null activeConfig means a share is open.
	 */
	private PeerConfiguration activeConfig = null;
	private InstanceToggleIcon activeIcon = null;
	private InstantMessageCenter center;
	
	public IZoneManager(MessageNode menuParent, InstantMessageCenter center, InstancePanel container)
	{
		this.menuParent = menuParent;
		this.container = container;
		this.center = center;
		// BorderLayout lets the single share panel fill the CENTER region.
		container.setLayout(new BorderLayout());
	}

	private void createToolButton(String type, InstanceToggleIcon icon)
	{
		PeerService service = menuParent.getPeerMenuAPI().getTemplateService(type);
		// With no template service for the type, the icon gets no tooltip and no listener, so
		// clicking it does nothing here.
		if(service != null)
		{
			PeerConfiguration config = menuParent.getPeerMenuAPI().getTemplateConfiguration(service.getConfigurationIdentification());
			icon.setToolTipText(config.getContentTooltip());
			icon.putClientProperty(PROP_TYPE, type);
			icon.addActionListener(this);
		}
	}
	
	public void init(InstanceToggleIcon music, InstanceToggleIcon photos, InstanceToggleIcon files)
	{
		createToolButton("PLJBSRV", music);
		createToolButton("PLPHTSRV", photos);
		createToolButton("PLFTSRV", files);
	}
	
	private void initializeShare(InstanceToggleIcon item, String type)
	{
		PeerService service = menuParent.getPeerMenuAPI().getTemplateService(type);
		// A new configuration is created for each share from the service's identification, not
		// reused from the template.
		activeConfig = menuParent.getPeerMenuAPI().createConfiguration(service.getConfigurationIdentification());
		InstancePanel activePanel = menuParent.getPeerMenuAPI().skin.getUtility().createTemplatePanel();
		activePanel.setOpaque(false);
		container.add(activePanel, BorderLayout.CENTER);
		activeConfig.initializeContentShare(activePanel);
		activeIcon = item;		
	}
	
	private void closeShare(boolean state)
	{
		// The container is emptied before the configuration is told to close its share.
		container.removeAll();	
		activeConfig.closeContentShare(state);	
		activeIcon.setSelected(false);
		activeConfig = null;
		activeIcon = null;
	}
	
	public void parse(String cmd)
	{
		if(cmd.equals("cancel"))
		{			
			if(activeConfig != null)
				closeShare(false);
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{		
		InstanceToggleIcon item = (InstanceToggleIcon)e.getSource();		
		String type = (String)item.getClientProperty(PROP_TYPE);
		if(activeConfig != null)
		{
			// Clicking the open icon toggles it off; clicking a different icon closes the current
			// share and then opens the new one.
			boolean closeOnly = item == activeIcon;
			closeShare(false);
			if(closeOnly)
				return;
		}
		
		initializeShare(item, type);
	}
}
