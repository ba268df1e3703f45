/*
 * Transparent panel that adds a fixed 2-pixel left inset and scrolls while a drag hovers near its
 * edges. Scrolling is delegated to its layout, which must be an AccountLayout.
 */
package qnext.peernode.message.external;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;

import javax.swing.JPanel;

/**
 * Extended container class for auto scrolling.
 */
public class AccountContainer extends JPanel implements Autoscroll
{
	private Insets insets = new Insets(0,2,0,0);

	public AccountContainer()
		{
		super();
		setOpaque(false);
		}

	@Override
	public Insets getInsets()
		{
		return(insets);
		}

	@Override
	public Insets getAutoscrollInsets()
		{
		AccountLayout layout=(AccountLayout)getLayout();
		return(layout.getAutoscrollInsets());
		}

	@Override
	public void autoscroll(Point location)
		{
		AccountLayout layout=(AccountLayout)getLayout();
		Insets insets=layout.getAutoscrollInsets();
		Rectangle r=getVisibleRect();
		boolean delay=false;

		// Inside the left margin scrolls by -1 and inside the right by +1; if both apply, the
		// second result sets delay.
		if (location.x<=(r.x+insets.left))
			delay=layout.scroll(this,-1);
		if (location.x>=(r.x+r.width-insets.right))
			delay=layout.scroll(this,1);
		// After a scroll step the layout asks for a pause, and the 200 ms wait slows repeated
		// autoscroll calls.
		if (delay)
			{
			synchronized (this)
				{
				try
					{
					wait(200);
					}
				catch (InterruptedException e)
					{
					}
				}
			}
		}
}
