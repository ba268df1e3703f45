package qnext.external.services.sphoto.photoview;

import java.awt.Color;
import java.awt.Graphics;

import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;

/**
 * Paints a rubber-band selection rectangle in XOR mode while selecting is enabled, then passes
 * painting on to the next overlay in the chain. The setters and the painter lock on the rectangle,
 * so a paint never mixes coordinates from two updates.
 */
public class SelectionOverlay implements Overlay, Disposable
{
	private boolean selecting = false;

	/**
	 * Shared with callers through getSelectionRect; the setters and paintOverlay synchronize on
	 * this object.
	 */
	protected SpeedLimits selectionRect = new SpeedLimits();

	private Overlay listener;

	private Color highlightColor = new Color(255, 255, 255);

	public boolean isEnabled()
	{
		return selecting;
	}

	public void setEnabled(boolean enable)
	{
		this.selecting = enable;
	}

	public SpeedLimits getSelectionRect()
	{
		return selectionRect;
	}
	
	public void paintOverlay(Graphics g)
	{
		// The rectangle is drawn only while enabled, but the next overlay is painted either way.
		if (true == selecting) {
			int x, y, w, h;
			synchronized(selectionRect)
			{
				// Coordinates are rounded rather than truncated, so 10.5 becomes 11 and 10.4
				// becomes 10.
				x = (int)Math.round(selectionRect.getX());
				y = (int)Math.round(selectionRect.getY());
				w = (int)Math.round(selectionRect.getWidth());
				h = (int)Math.round(selectionRect.getHeight());
				// draw an XOR rectangle on the screen
				g.setXORMode(highlightColor);
				g.drawRect(x, y, w, h);
				g.setPaintMode();
			}

		}
		if (listener != null) {
			listener.paintOverlay(g);
		}
	}

	public void setNext(Overlay overlay)
	{
		this.listener = overlay;
	}

	public void setOrigin(double downX, double downY)
	{
		synchronized(selectionRect)
		{
			selectionRect.setOrigin(downX, downY);
		}
	}

	public void setExtent(double movedX, double movedY)
	{
		synchronized(selectionRect)
		{
			selectionRect.setExtent(movedX, movedY);
		}
	}

	public void destroy()
	{
		// Disposes the whole remaining chain of overlays along with this one.
		Disposer.dispose(listener);
		listener = null;
		selectionRect = null;
		highlightColor = null;
	}

}
