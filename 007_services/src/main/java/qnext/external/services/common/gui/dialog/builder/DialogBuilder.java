package qnext.external.services.common.gui.dialog.builder;

import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.Skin;

import javax.swing.Icon;

import qnext.external.services.common.gui.skin.SkinContainer;

/**
 * Builds the table dialogs of the services (EditableTablePanel and its subclasses) from the skin
 * window WINDOW_ID: a message label, a table and the Edit, OK and Reset buttons.
 */
public class DialogBuilder extends SkinContainer
{
	public static final String WINDOW_ID = "ServiceTableDialog";
	public static final String ICON_KEY = WINDOW_ID + ".Icon";
	public static final String TABLE = "Table.Values";
	public static final String MESSAGE_LABEL = "Label.Message";
	public static final String EDIT_BUTTON = "Button.Edit";
	public static final String OK_BUTTON = "Button.Ok";
	public static final String RESET_BUTTON = "Button.Reset";

	private Icon icon;
	private InstanceTable table;
	private InstanceLabel messageLabel;
	private InstanceButton editButton;
	private InstanceButton okButton;
	private InstanceButton resetButton;

	public String getWindowId()
	{
		return WINDOW_ID;
	}

	/**
	 * Builds a dialog of that class on this builder (see SkinContainer.create).
	 */
	public Object createDialog(Class dialogClass)
	{
		return create(dialogClass);
	}

	protected void bindComponents()
	{
		icon = Skin.findImage(ICON_KEY);
		table = (InstanceTable) find(TABLE);
		messageLabel = (InstanceLabel) find(MESSAGE_LABEL);
		editButton = (InstanceButton) find(EDIT_BUTTON);
		okButton = (InstanceButton) find(OK_BUTTON);
		resetButton = (InstanceButton) find(RESET_BUTTON);
	}

	private InstanceQuery find(String name)
	{
		return getDialog().getSkinContentPane().findComponent(name);
	}

	public Icon getIcon()
	{
		return icon;
	}

	public InstanceTable getTable()
	{
		return table;
	}

	public InstanceLabel getMessageLabel()
	{
		return messageLabel;
	}

	public InstanceButton getEditButton()
	{
		return editButton;
	}

	public InstanceButton getOkButton()
	{
		return okButton;
	}

	public InstanceButton getResetButton()
	{
		return resetButton;
	}

	/**
	 * Lets go of the components of the dialog it built.
	 */
	public void destroy()
	{
		table = null;
		messageLabel = null;
		editButton = null;
		okButton = null;
		resetButton = null;
	}
}
