package qnext.external.services.sphoto.photoview;

import java.io.Serializable;

/**
 * Tracks the thumbnail zoom level for viewers, with a low and a default
 * level to toggle between.
 */
public class ZoomLevel implements Serializable, Cloneable
{
	/**
	 * Cells are square, so width and height read the same entry. For example, level 0 is 67 px and
	 * the default level 2 is 128 px.
	 */
	public static final transient int[] ZOOM_SIZES = {67, 100, 128, 196};
	
	protected int level = 0;
	
	/** level toggled to from any other level */
	private int lowLevel = 0;
	
	private int defaultLevel = 2;
	
	public ZoomLevel()
	{
	}
	
	public int getWidth()
	{
		return ZOOM_SIZES[level];
	}

	public int getHeight()
	{
		return ZOOM_SIZES[level];
	}

	public boolean canZoomIn()
	{
		return level < (ZOOM_SIZES.length - 1);
	}
	
	public boolean canZoomOut()
	{
		return 0 < level;
	}
	
	public void zoomIn()
	{
		if(false == canZoomIn())
			return;
			
		level++;
	}
	
	public void zoomOut()
	{
		if(false == canZoomOut())
			return;
			
		level--;
	}
	
	public void toggleLevel()
	{
		// At the low level this jumps to the default level (67 to 128 px); from any other level it
		// drops to the low level.
		if(lowLevel == level) {
			level = defaultLevel;
		}
		else {
			level = lowLevel;
		}
	}
	
	public void setLevel(int level)
	{
		// There is no range check. The level must be 0 to 3, or getWidth() and getHeight() throw
		// ArrayIndexOutOfBoundsException.
		this.level = level;
	}
	
	public int getLevel()
	{
		return this.level;
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		return (ZoomLevel) super.clone();
	}
}
