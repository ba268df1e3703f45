package qnext.client.properties;

import java.awt.Component;

/**
 * A part of the window that can show the properties of what is selected in it (the Properties
 * item of the main menu), registered with PropertyRegister.
 */
public interface PropertiesHandler {

	/**
	 * Shows the properties of the selection in the component.
	 */
	public void onProperties(Component comp);

	/**
	 * True when the component's selection has properties to show.
	 */
	public boolean canShowProperties(Component comp);
}
