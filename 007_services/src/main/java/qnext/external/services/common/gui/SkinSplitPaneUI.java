package qnext.external.services.common.gui;

import java.awt.Graphics;

import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane look of the skinned service views: a flat divider in the split pane's background
 * color, without the look and feel's border and grip.
 */
public class SkinSplitPaneUI extends BasicSplitPaneUI
{
	public BasicSplitPaneDivider createDefaultDivider()
	{
		BasicSplitPaneDivider divider = new BasicSplitPaneDivider(this)
		{
			public void paint(Graphics g)
			{
				g.setColor(splitPane.getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
				// the one-touch buttons, when there are any
				paintComponents(g);
			}
		};
		divider.setBorder(null);
		return divider;
	}
}
