package qnext.external.services.common.gui.skin;

import com.zalrelix.skin.InstanceSlider;
import com.zalrelix.skin.SkinSliderUI;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.plaf.SliderUI;

/**
 * The UI of a skinned slider that hands the painting and sizing on to the skin's slider UI, and
 * moves the thumb straight to the point of the track that is clicked (instead of a block step).
 */
public class SkinSliderDelegate extends SliderUI
{
	private final InstanceSlider slider;
	private final SkinSliderUI delegate;

	private final MouseAdapter trackListener = new MouseAdapter()
	{
		public void mousePressed(MouseEvent e)
		{
			if (!slider.isEnabled() || !SwingUtilities.isLeftMouseButton(e))
				return;
			if (delegate.getThumbBounds().contains(e.getX(), e.getY()))
				return;
			int value = (JSlider.HORIZONTAL == slider.getOrientation())
				? delegate.valueForXPosition(e.getX())
				: delegate.valueForYPosition(e.getY());
			slider.setValue(value);
		}
	};

	public SkinSliderDelegate(InstanceSlider slider, SkinSliderUI delegate)
	{
		this.slider = slider;
		this.delegate = delegate;
	}

	public void installUI(JComponent c)
	{
		delegate.installUI(c);
		c.addMouseListener(trackListener);
	}

	public void uninstallUI(JComponent c)
	{
		c.removeMouseListener(trackListener);
		delegate.uninstallUI(c);
	}

	public void paint(Graphics g, JComponent c)
	{
		delegate.paint(g, c);
	}

	public void update(Graphics g, JComponent c)
	{
		delegate.update(g, c);
	}

	public Dimension getPreferredSize(JComponent c)
	{
		return delegate.getPreferredSize(c);
	}

	public Dimension getMinimumSize(JComponent c)
	{
		return delegate.getMinimumSize(c);
	}

	public Dimension getMaximumSize(JComponent c)
	{
		return delegate.getMaximumSize(c);
	}
}
