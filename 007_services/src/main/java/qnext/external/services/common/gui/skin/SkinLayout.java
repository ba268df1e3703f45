package qnext.external.services.common.gui.skin;

import com.zalrelix.skin.SkinWindow;

import javax.swing.JComponent;

/**
 * Lays out the components of a skinned view (SkinnedView) by their skin bounds, within the
 * skin window its panel belongs to.
 */
public class SkinLayout
{
	private final SkinnedView view;

	public SkinLayout(SkinnedView view)
	{
		this.view = view;
	}

	/**
	 * Lays the view's components out again for the current size of its panel: the whole window
	 * when the panel is the window itself, else only the panel's part of it.
	 */
	public void layoutView()
	{
		JComponent panel = view.getPanel();
		if (null == panel)
			return;
		SkinWindow window = SkinWindow.getSkinFrame(panel);
		if (null == window)
		{
			panel.revalidate();
			panel.repaint();
			return;
		}
		window.resizeComponents((window == panel) ? null : panel);
	}
}
