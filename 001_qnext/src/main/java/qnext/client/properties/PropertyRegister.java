package qnext.client.properties;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.WeakHashMap;

/**
 * The components that can show properties, each with its handler. The Properties item of the main
 * menu acts on the registered component that last had the keyboard focus (the menu itself takes
 * the focus while it is open).
 */
public final class PropertyRegister {

	private static final WeakHashMap handlers = new WeakHashMap();
	private static Component current = null;

	private PropertyRegister() {
	}

	/**
	 * Registers the component; from its next focus on it is the one the Properties item acts on.
	 */
	public static synchronized void add(final Component comp, PropertiesHandler handler) {
		if (handlers.put(comp, handler) == null) {
			comp.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					setCurrent(comp);
				}
			});
		}
		if (comp.isFocusOwner()) {
			current = comp;
		}
	}

	private static synchronized void setCurrent(Component comp) {
		current = comp;
	}

	/**
	 * True when the component last focused has properties to show.
	 */
	public static boolean isEnabled() {
		Component comp;
		PropertiesHandler handler;
		synchronized (PropertyRegister.class) {
			comp = current;
			handler = comp == null ? null : (PropertiesHandler) handlers.get(comp);
		}
		return handler != null && handler.canShowProperties(comp);
	}

	/**
	 * Shows the properties of the component last focused, when it has any.
	 */
	public static void trigger() {
		Component comp;
		PropertiesHandler handler;
		synchronized (PropertyRegister.class) {
			comp = current;
			handler = comp == null ? null : (PropertiesHandler) handlers.get(comp);
		}
		if (handler != null && handler.canShowProperties(comp)) {
			handler.onProperties(comp);
		}
	}
}
