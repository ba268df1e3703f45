package qnext.external.services.common.gui;

import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Adds to a component's look: installed with its UI, it paints over what the UI painted.
 */
public interface ComponentDecorator
{
	public void install( JComponent component );

	public void uninstall( JComponent component );

	public void paint( Graphics g , JComponent component );
}
