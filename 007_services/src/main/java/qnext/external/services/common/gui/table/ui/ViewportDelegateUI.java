package qnext.external.services.common.gui.table.ui;

import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.plaf.basic.BasicViewportUI;

import qnext.external.services.common.gui.ComponentDecorator;

/**
 * Viewport UI that paints the basic viewport first and then lets the decorator paint over it. It
 * listens for the viewport's "UI" property.
 */
public class ViewportDelegateUI extends BasicViewportUI
{
	// ///////////////////////////////////////////////////////////////////////////
	// instance data
	// ///////////////////////////////////////////////////////////////////////////

	private ComponentDecorator delegate;
	private PropertyChangeListener uiListener;

	// ///////////////////////////////////////////////////////////////////////////
	// construction
	// ///////////////////////////////////////////////////////////////////////////

	public ViewportDelegateUI(ComponentDecorator delegate)
	{
		this.delegate = delegate;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// ComponentUI
	// ///////////////////////////////////////////////////////////////////////////

	public void installUI(JComponent c)
	{
		delegate.install(c);
		super.installUI(c);
		// The listener is created once per instance. Installing this UI again on the same instance
		// adds no second listener.
		if (null == uiListener)
		{
			final JViewport viewport = (JViewport) c;
			// re-installs this UI whenever the viewport gets another one
			uiListener = new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					// The event of this UI's own install is left alone. Any other UI ends this
					// listener, and one not of this kind is replaced by a new ViewportDelegateUI.
					if (ViewportDelegateUI.this != evt.getNewValue())
					{
						viewport.removePropertyChangeListener("UI", this);
						if (false == evt.getNewValue() instanceof ViewportDelegateUI)
						{
							viewport.setUI(new ViewportDelegateUI(delegate));
						}
					}
				}
			};
			viewport.addPropertyChangeListener("UI", uiListener);
		}
	}

	public void uninstallUI(JComponent c)
	{
		if (null != uiListener)
		{
			// The listener removes itself when the UI change event fires. Clearing the field lets
			// a later installUI on this instance register a fresh listener.
			uiListener = null;
		}
		delegate.uninstall(c);
		super.uninstallUI(c);
	}

	public void paint(Graphics g, JComponent c)
	{
		// The decorator paints after the basic viewport, so its output lies on top.
		super.paint(g, c);
		delegate.paint(g, c);
	}
}
