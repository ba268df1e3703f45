/*
 * Tells single clicks from double clicks by keeping the time and position of the last plain left
 * click and comparing each new click against them.
 */
package qnext.external.services.file.com;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public class ClickEventHandle
{
	/**
	 * Maximum gap in milliseconds between two clicks that still counts as a double click.
	 */
	private int doubleClickInterval = 300;

	/**
	 * Starts at zero, so the first click's gap equals the current epoch time and can never form a
	 * double click.
	 */
	private long lastClickTime = 0;
	private int lastX = 0;
	private int lastY = 0;

	public ClickEventHandle()
	{
	}

	public ClickEventHandle(int doubleClickInterval)
	{
		this.doubleClickInterval = doubleClickInterval;
	}

	public void clearData()
	{
		lastClickTime = 0;
		lastX = 0;
		lastY = 0;
	}

	public int mouseClickEvent(MouseEvent ev)
	{
		long clickTime = System.currentTimeMillis();
		int x = ev.getX();
		int y = ev.getY();
		int dx = Math.abs(lastX - x);
		int dy = Math.abs(lastY - y);

		// Right clicks and clicks with Ctrl or Shift return 1 and reset the stored click, so they
		// never form the first half of a double click.
		if( ev.getButton() == java.awt.event.MouseEvent.BUTTON3 )
		{
            clearData();
            return 1;
 		}
		if( (ev.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0 )
		{
			// ctrl pressed
			clearData();
			return 1;
		}
		if( (ev.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0 )
		{
			// shift pressed
			clearData();
			return 1;
		}

		// For example, a click at t=1000 at (100,100) followed by one at t=1200 at (105,103) gives
		// a gap of 200 < 300 with dx 5 and dy 3, so it returns 2. The reset means a third quick
		// click starts a new pair.
		if ((clickTime - lastClickTime) < this.doubleClickInterval
			&& dx < 8
			&& dy < 8)
		{
			// Real double click event happened
			clearData();
			return 2;
		}
		else {
			// A click that is too slow or too far away becomes the new reference point.
			lastClickTime = clickTime;
			lastX = x;
			lastY = y;
		}

		return 1;

	}

}
