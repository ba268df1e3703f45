/*
 * Lays out the share editing view, with a content panel in the center. Outside simple mode a
 * splitter on the right holds the sidebar (invites) above and the bottom panel (contacts and
 * buttons) below. In simple mode a footer holds a read-only label text, a description editor and
 * the buttons. The constructor builds only the layout and the options. initialize must run
 * afterwards to create the contents, invites, contacts and buttons; getZone, getNameText and
 * getInvites use them, and save and refresh do nothing until then.
 */
package qnext.client.explorer.shares;

import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceSplitter;
import com.zalrelix.skin.InstanceTextEdit;
import com.zalrelix.skin.InstanceTextPane;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

import qnext.client.server.ClientContext;
import qnext.client.user.Zone;

public class ShareComponent
{
		// Constants
	protected static final int				SIDEBAR_WIDTH=220;

		// References
	private ClientContext					context;
	private Zone							zone;
	private String							shareName;
	private JPanel							rootPanel;
	private JPanel							footerPanel;
	private JPanel							contentPanel;
	private JPanel							sidebarPanel;
	private InstanceSplitter				splitter;
	private JPanel							bottomPanel;
	private InstanceTextEdit				descriptionEdit;
	private ShareEdit						shareEdit;
	
		// Collaborators
	private ShareContents					contents;
	private ShareInvites					invites;
	private ShareOptions					options;
	private ShareButtons					buttons;
	
	/** Constructor
	 */
	protected ShareComponent(ClientContext context,ShareEdit shareEdit,Zone zone,String shareName)
	{
			// Store references
		this.context=context;
		this.shareEdit=shareEdit;
		this.zone=zone;
		this.shareName=shareName;
		
			// Build layout
		buildLayout();
	}
	private void buildLayout()
	{
			// Root component
		rootPanel=new JPanel();
		
		rootPanel.setOpaque(false);
		rootPanel.setLayout(new BorderLayout());
		
			// Contents
		contentPanel=new JPanel();
		
		contentPanel.setOpaque(false);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		contentPanel.setLayout(new BorderLayout());
	
			// Sidebar
		sidebarPanel=new JPanel();
	
		sidebarPanel.setOpaque(false);
		sidebarPanel.setLayout(new BorderLayout());
		// Fixes the sidebar's preferred width at 220; the height of 1 leaves the height to the
		// layout.
		sidebarPanel.setPreferredSize(new Dimension(SIDEBAR_WIDTH,1));
	
			// Bottom
		bottomPanel=new JPanel();
	
		bottomPanel.setOpaque(false);
		bottomPanel.setLayout(new BorderLayout());
	
			// Splitter
		splitter=context.skin.utility.createTemplateSplitter(false);
	
		splitter.setTopComponent(sidebarPanel);
		splitter.setBottomComponent(bottomPanel);
		splitter.setResizeWeight(1.0);
		splitter.setBorder(BorderFactory.createEmptyBorder(6,0,6,6));
		
			// Add parent panels
		rootPanel.add(contentPanel,BorderLayout.CENTER);

			// Add subpanels
		if (!ClientContext.isSimpleMode())
			rootPanel.add(splitter,BorderLayout.EAST);
		
	
			// Simple mode: footer with description
		else
		{
				// Join panel and add
			JPanel joinPanel=new JPanel();
			
			joinPanel.setOpaque(false);
			joinPanel.setBorder(BorderFactory.createEmptyBorder(6,6,8,6));
			joinPanel.setLayout(new BorderLayout());

			rootPanel.add(joinPanel,BorderLayout.SOUTH);
			
				// Footer for buttons
			footerPanel=new JPanel();
			
			footerPanel.setOpaque(false);
			footerPanel.setLayout(new BorderLayout());
			
			joinPanel.add(footerPanel,BorderLayout.EAST);

				// Description
			JPanel description=new JPanel();
			
			description.setOpaque(false);
			description.setLayout(new BorderLayout());
			description.setBorder(BorderFactory.createEmptyBorder(2,0,0,12));
			
				// Add description text
			InstanceTextPane tmp=(InstanceTextPane)context.skin.utility.createTemplateTextEdit(false,true);
			
			tmp.setText(context.skin.findStringTableEntry("live.zone.option.shares.description"));
			tmp.setPreferredSize(new Dimension(140,1));
			tmp.setBorder(null);
				
			tmp.setEditable(false);
				
			InstanceScrollPane pane=(InstanceScrollPane)context.skin.utility.createTemplateTextEdit(true,false);
			pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			// The editable description is the view inside the scroll pane; it wraps lines and has
			// no horizontal scroll bar.
			descriptionEdit=(InstanceTextEdit)pane.getViewport().getView();
			descriptionEdit.setLineWrap(true);
			descriptionEdit.setFocusTraversalKeysEnabled(true);
				
				// Add to labels
			description.add(tmp,BorderLayout.WEST);
			description.add(pane,BorderLayout.CENTER);
			
				// Add to join panel
			joinPanel.add(description,BorderLayout.CENTER);
		}
		
			// Options
		options=new ShareOptions(context,zone,contentPanel);
	}
	/**
	 * Skipped until initialize has created the contents. In simple mode the description is copied
	 * into the share settings before the contents are committed.
	 */
	protected void save()
	{
		if (contents!=null)
		{
				// Description
			if (ClientContext.isSimpleMode())
				shareEdit.getShareSettings().setDescription(descriptionEdit.getText());
			
				// Commit
			contents.commitContentShare();
		}
	}
	protected void refresh()
	{
		if (contents!=null)
			contents.markRestored();
	}	
	protected void applyOptionsVisibility(boolean visible)
	{
		options.setWebSelected(visible);
	}
	/**
	 * Needs initialize first, since contents stays null until then.
	 */
	protected Zone getZone()
	{
		return contents.getNewZone();
	}
	protected ShareInvites getInvites()
	{
		return invites;
	}
	protected ShareOptions getOptions()
	{
		return options;
	}
	protected String getNameText()
	{
		// Needs initialize first, since buttons is created there.
		return buttons.getNameField().getText();
	}
	/**
	 * Contents and invites are created before the buttons, because the name field starts with the
	 * zone name taken from the invites. The splitter divider is then placed at 110 pixels.
	 */
	protected void initialize()
	{
			// Base components
		contents=new ShareContents(context,shareEdit,this,zone,contentPanel);
		invites=new ShareInvites(context,shareEdit,this,zone,shareName,sidebarPanel);
		new ShareContacts(context,bottomPanel);
		
			// Buttons
		if (!ClientContext.isSimpleMode())
			buttons=new ShareButtons(context,shareEdit,bottomPanel,invites.getZone().getZoneName());
	
		else
		{
			buttons=new ShareButtons(context,shareEdit,footerPanel,invites.getZone().getZoneName());
			
				// Description
			descriptionEdit.requestFocusInWindow();
			// The stored description is loaded and fully selected, so typing replaces it.
			descriptionEdit.setText(shareEdit.getShareSettings().getDescription());
			descriptionEdit.selectAll();
		}
	
			// Divider position
		splitter.setDividerLocation(110);
		
			// Options custom
		shareEdit.getConfiguration().setContentCustomOptions(options.getWebPanel());
	}
	protected JComponent getComponent()
	{
		return rootPanel;
	}
}
