package qnext.external.services.sphoto.photoview;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import qnext.external.services.common.gui.skin.SkinHelper;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.sphoto.pyramid.IndexRange;
import qnext.external.services.sphoto.pyramid.LevelState;
import qnext.services.api.SkinAPI;

/**
 * A progress bar in a status panel of the photo viewer. It shows how many tiles of the current
 * view have come in (attach, as a photo view's progress view) and, in its text and tooltip, the
 * zoom the view aims at and the pyramid level reached so far (handle, as a photo view's status
 * view).
 */
public class ProgressOverlay implements SelectionHandler, SelectionCallback, Disposable
{
	private JPanel parent;
	private JProgressBar progressBar;
	private int targetPercent = 100;
	private int levelReached;
	private int levelTarget;

	public ProgressOverlay(SkinAPI skinApi, JPanel parent)
	{
		this.parent = parent;
		progressBar = new JProgressBar(0, 100);
		progressBar.setOpaque(false);
		// The text is drawn in the skin's text colour where the skin has one.
		Color text = (null == skinApi) ? null : SkinHelper.getColor(skinApi.getSkin(), "FRIENDS.TEXT.COLOR");
		if (null != text)
			progressBar.setForeground(text);
		progressBar.setStringPainted(true);
		if (null != parent)
		{
			parent.add(progressBar);
			// A skin panel places its children itself (no layout): the bar is kept filling it.
			if (null == parent.getLayout())
			{
				fitToParent();
				parent.addComponentListener(parentResized);
			}
			parent.revalidate();
		}
	}

	private final ComponentListener parentResized = new ComponentAdapter()
	{
		@Override
		public void componentResized(ComponentEvent e)
		{
			fitToParent();
		}
	};

	private void fitToParent()
	{
		JPanel p = parent;
		JProgressBar bar = progressBar;
		if (null == p || null == bar)
			return;
		Insets insets = p.getInsets();
		bar.setBounds(insets.left, insets.top, p.getWidth() - insets.left - insets.right,
				p.getHeight() - insets.top - insets.bottom);
	}

	public JProgressBar getProgressBar()
	{
		return progressBar;
	}

	/** The zoom in percent the view aims at, shown in the bar's text. */
	public void setTargetPercent(int percent)
	{
		this.targetPercent = percent;
		updateText();
	}

	/**
	 * Shows the tiles received of the range: from start (none) to end (all); current counts up
	 * to end. For example start -8, current -2, end 0 is 75%.
	 */
	public void attach(final IndexRange selection)
	{
		if (null == selection)
			return;
		int total = selection.getEnd() - selection.getStart();
		int done = selection.getCurrent() - selection.getStart();
		final int percent = (0 >= total) ? 100 : Math.max(0, Math.min(100, (100 * done) / total));
		final boolean complete = selection.getCurrent() == selection.getEnd();
		runOnEdt(new Runnable()
		{
			public void run()
			{
				if (null == progressBar)
					return;
				progressBar.setValue(complete ? 100 : percent);
			}
		});
	}

	/** Notes the pyramid level reached (current) out of the highest (target). */
	public void handle(LevelState item)
	{
		if (null == item)
			return;
		levelReached = item.getCurrent();
		levelTarget = item.getTarget();
		updateText();
	}

	private void updateText()
	{
		final String text = (0 < levelTarget) ? (targetPercent + "% (" + levelReached + "/" + levelTarget + ")")
				: (targetPercent + "%");
		runOnEdt(new Runnable()
		{
			public void run()
			{
				if (null != progressBar)
				{
					progressBar.setString(text);
					progressBar.setToolTipText(text);
				}
			}
		});
	}

	private static void runOnEdt(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	public void destroy()
	{
		if (null != parent && null != progressBar)
		{
			parent.removeComponentListener(parentResized);
			parent.remove(progressBar);
			parent.revalidate();
		}
		parent = null;
		progressBar = null;
	}
}
