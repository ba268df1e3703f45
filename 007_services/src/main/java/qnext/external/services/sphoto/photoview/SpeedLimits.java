package qnext.external.services.sphoto.photoview;

import java.awt.Rectangle;

/**
 * A rectangle spanned from an origin point to an extent point. As a drag selection the extent is
 * the current pointer, and dx, dy run from the origin to it; as a set of limits the lower and
 * upper bounds on each axis are the negative and positive limits.
 */
public class SpeedLimits
{
	private double originX;
	private double originY;
	private double extentX;
	private double extentY;

	public void setOrigin(double x, double y)
	{
		originX = x;
		originY = y;
	}

	public void setExtent(double x, double y)
	{
		extentX = x;
		extentY = y;
	}

	/** The extent point, x. */
	public double getX()
	{
		return extentX;
	}

	/** The extent point, y. */
	public double getY()
	{
		return extentY;
	}

	public double getDx()
	{
		return extentX - originX;
	}

	public double getDy()
	{
		return extentY - originY;
	}

	public void setDx(double dx)
	{
		extentX = originX + dx;
	}

	public void setDy(double dy)
	{
		extentY = originY + dy;
	}

	public void setWidth(double width)
	{
		setDx(width);
	}

	public void setHeight(double height)
	{
		setDy(height);
	}

	public double getWidth()
	{
		return Math.abs(getDx());
	}

	public double getHeight()
	{
		return Math.abs(getDy());
	}

	public double getMinX()
	{
		return Math.min(originX, extentX);
	}

	public double getMinY()
	{
		return Math.min(originY, extentY);
	}

	public double getMaxX()
	{
		return Math.max(originX, extentX);
	}

	public double getMaxY()
	{
		return Math.max(originY, extentY);
	}

	public double getLeft()
	{
		return getMinX();
	}

	public double getTop()
	{
		return getMinY();
	}

	public double getNegativeLimitX()
	{
		return getMinX();
	}

	public double getNegativeLimitY()
	{
		return getMinY();
	}

	public double getPositiveLimitX()
	{
		return getMaxX();
	}

	public double getPositiveLimitY()
	{
		return getMaxY();
	}

	public void translate(double x, double y)
	{
		originX += x;
		originY += y;
		extentX += x;
		extentY += y;
	}

	/** The spanned rectangle, rounded to whole pixels. */
	public Rectangle getBounds()
	{
		return new Rectangle((int) Math.round(getMinX()), (int) Math.round(getMinY()),
				(int) Math.round(getWidth()), (int) Math.round(getHeight()));
	}
}
