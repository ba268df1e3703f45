package qnext.external.services.common.gui.skin;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Holds the window size, location and maximized flag. clone is shallow, so copies share the same
 * Dimension and Point objects. Replace them through the setters rather than mutating them in
 * place.
 */
public class ResizeableGuiConfiguration implements SkinConfig
{
	private Dimension size;
	private boolean maximized;
	private Point location;


	public Dimension getSize()
	{
		return size;
	}


	public void setSize( Dimension size )
	{
		this.size = size;
	}


	public boolean isMaximized()
	{
		return maximized;
	}


	public void setMaximized( boolean maximized )
	{
		this.maximized = maximized;
	}


	public Point getLocation()
	{
		return location;
	}


	public void setLocation( Point location )
	{
		this.location = location;
	}


	public void update( boolean reset )
	{
	}


	/**
	* Create a shallow copy of themselves using super.clone()
	*
	* @return	Object, perform super.clone() -- shallow copy
	*/
	@Override // Object
	public Object clone() throws CloneNotSupportedException
	{
		// Perform a shallow copy...
		return super.clone();
	}
}
