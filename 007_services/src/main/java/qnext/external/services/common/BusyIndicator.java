package qnext.external.services.common;

import java.awt.Cursor;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Shows the wait cursor on the program's windows while any job is running. Each start is matched
 * by one stop.
 */
public class BusyIndicator
{
	private static int running = 0;

	public static synchronized void start()
	{
		if (0 == running++)
		{
			show(true);
		}
	}

	public static synchronized void stop()
	{
		if (running > 0 && 0 == --running)
		{
			show(false);
		}
	}

	private static void show(final boolean busy)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				Cursor cursor = Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR);
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++)
				{
					if (windows[i].isShowing())
					{
						windows[i].setCursor(cursor);
					}
				}
			}
		});
	}
}
