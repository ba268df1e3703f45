package qnext.external.services.lib.ui.swing;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Reading user input the way the platform means it.
 */
public final class InputUtil {
	private InputUtil() {
	}

	/**
	 * Whether the event adds to (or toggles within) a selection: the platform's menu shortcut key
	 * (Ctrl, or Command on a Mac) is held.
	 */
	public static boolean isMultiSelect(MouseEvent event) {
		int mask = GraphicsEnvironment.isHeadless() ? InputEvent.CTRL_DOWN_MASK
				: Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		return 0 != (event.getModifiersEx() & mask);
	}
}
