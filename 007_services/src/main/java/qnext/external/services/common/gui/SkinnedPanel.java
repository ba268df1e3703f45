package qnext.external.services.common.gui;

import com.zalrelix.skin.InstancePanel;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * A skin panel that a view creates for an object it shows, such as one thumbnail. The object is
 * the panel's owner and the model that a drop onto the panel goes to. The tooltip can be placed
 * at a fixed point.
 */
public class SkinnedPanel extends InstancePanel
{
	private static final long serialVersionUID = 1L;

	private final Object owner;
	private Point toolTipLocation;

	public SkinnedPanel(Object owner)
	{
		super(null, null, null, null);
		this.owner = owner;
	}

	public Object getOwner()
	{
		return owner;
	}

	/**
	 * The model behind the panel: its owner.
	 */
	public Object getModel()
	{
		return owner;
	}

	/**
	 * Shows the tooltip at location (in panel coordinates); null places it by the mouse again.
	 */
	public void setToolTipLocation(Point location)
	{
		this.toolTipLocation = location;
	}

	@Override
	public Point getToolTipLocation(MouseEvent event)
	{
		return (null == toolTipLocation) ? super.getToolTipLocation(event) : new Point(toolTipLocation);
	}
}
