/*
 * Builds the share editor's row holding a name field and save and cancel buttons, plus a "more"
 * button outside simple mode, and adds it to the south of the given parent. Each button, and Enter
 * in the name field, fires an action command. actionPerformed turns save into option 5, cancel
 * into 6 and more into 4 on the ShareEdit.
 */
package qnext.client.explorer.shares;

import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import qnext.client.server.ClientContext;

public class ShareButtons implements ActionListener
{
		// References
	private ClientContext			context;
	/**
	 * The row is added with BorderLayout.SOUTH, so this panel needs a layout that takes that
	 * constraint.
	 */
	private JComponent				parentPanel;
	private ShareEdit				edit;
	
		// Internal
	private InstanceTextField		nameField;
	
	/** Constructor
	 */
	protected ShareButtons(ClientContext cc,ShareEdit edit,JComponent root,String shareName)
	{
			// Store
		context=cc;
		this.edit=edit;
		parentPanel=root;
		
			// Build panel
		buildPanel(shareName);
	}
	/**
	 * "more" is tested apart from the save/cancel chain; the three commands differ, so at most one
	 * call is made per event.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getActionCommand().equals("save"))
			edit.optionSelected(5);
		else
		if (evt.getActionCommand().equals("cancel"))
			edit.optionSelected(6);
		
		if (evt.getActionCommand().equals("more"))
			edit.optionSelected(4);
	}
	protected InstanceTextField getNameField()
	{
		return nameField;
	}
	private void buildPanel(String shareName)
	{
			// Root
		JPanel root=new JPanel();
		
		root.setOpaque(false);
		root.setLayout(new BorderLayout());
		
			// Name panel
		JPanel namePanel=new JPanel();
		
		namePanel.setOpaque(false);
		namePanel.setLayout(new BorderLayout());
		// The top inset is 0 in simple mode and 6 otherwise; the 16 pixels below separate the name
		// row from the buttons.
		namePanel.setBorder(BorderFactory.createEmptyBorder(((ClientContext.isSimpleMode()) ? 0 : 6),0,16,0));
		
			// Bottom
		JPanel bottom=new JPanel();
	
		bottom.setOpaque(false);
		bottom.setLayout(new BorderLayout());
		
			// Stack
		root.add(namePanel,BorderLayout.CENTER);
		root.add(bottom,BorderLayout.SOUTH);
		
			// Name label
		InstanceLabel nameLabel=context.skin.utility.createTemplateLabel("Default.Static");
	
		nameLabel.setText(context.skin.findStringTableEntry("live.zone.option.shares.name"));
		nameLabel.setBorder(BorderFactory.createEmptyBorder(0,0,0,4));
	
			// Name field
		nameField=context.skin.utility.createTemplateTextField();
		
		nameField.setText(shareName);
		nameField.selectAll();
		// Pressing Enter in the name field gives the same "save" command as the Save button.
		nameField.setActionCommand("save");
		nameField.addActionListener(this);
	
			// Add
		namePanel.add(nameLabel,BorderLayout.WEST);
		namePanel.add(nameField,BorderLayout.CENTER);
		
			// Add buttons container
		JPanel buttons=new JPanel();
		
		buttons.setOpaque(false);
		// Save and cancel sit flush right with no gaps of their own; the 8x1 spacer added between
		// them provides the only gap.
		buttons.setLayout(new FlowLayout(FlowLayout.RIGHT,0,0));
	
			// Left buttons container
		JPanel left=new JPanel();
		
		left.setOpaque(false);
		left.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
	
			// Save button
		InstanceButton button=context.skin.utility.createTemplateButton();
		
		button.setText(context.skin.findStringTableEntry("save"));
		button.setActionCommand("save");
		button.addActionListener(this);
	
		buttons.add(button);
	
			// Add some space
		JPanel space=new JPanel();
	
		space.setPreferredSize(new Dimension(8,1));
		buttons.add(space);
		
			// Cancel button
		button=context.skin.utility.createTemplateButton();
		
		button.setText(context.skin.findStringTableEntry("cancel"));
		buttons.add(button);
		button.setActionCommand("cancel");
		button.addActionListener(this);

			// More button
		if (!ClientContext.isSimpleMode())
		{
			button=context.skin.utility.createTemplateButton();
			
			button.setText(context.skin.findStringTableEntry("more"));
			left.add(button);
			button.setActionCommand("more");
			button.addActionListener(this);
		}

			// Add panels
		bottom.add(buttons,BorderLayout.CENTER);
		bottom.add(left,BorderLayout.WEST);
		
			// Add to parent
		parentPanel.add(root,BorderLayout.SOUTH);
		
			// Start focus
		nameField.requestFocusInWindow();
	}
}
