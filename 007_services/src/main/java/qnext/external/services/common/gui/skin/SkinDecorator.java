package qnext.external.services.common.gui.skin;

import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.SkinBorder;
import com.zalrelix.skin.SkinFrame;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import qnext.services.api.SkinAPI;

/**
 * The frame of a skinned view embedded in another window: a transparent panel filling the
 * window's panel, inside the skin's inset border, that the view is built into (attach it to the
 * view's SkinHost). The view's logo, hidden while the view has a window of its own, is shown in it.
 */
public class SkinDecorator extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final SkinFrame skinFrame;

	private SkinDecorator(SkinFrame skinFrame)
	{
		super(new BorderLayout());
		this.skinFrame = skinFrame;
		setOpaque(false);
	}

	/**
	 * Puts a decorator into the panel (of the frame given) and returns it.
	 */
	public static SkinDecorator create(JPanel panel, SkinAPI skinApi, SkinFrame skinFrame)
	{
		SkinDecorator decorator = new SkinDecorator(skinFrame);
		decorator.setBorder(new SkinBorder(SkinHelper.getBorder(skinApi.getSkin(), "Border.Inset")));
		panel.setLayout(new BorderLayout());
		panel.add(decorator, BorderLayout.CENTER);
		panel.validate();
		return decorator;
	}

	/**
	 * Shows the logo of the embedded view.
	 */
	public void attach(InstanceImage logo)
	{
		if (null == logo)
			return;
		logo.setVisible(true);
		if (null != skinFrame && null != skinFrame.getSkinContentPane())
			skinFrame.getSkinContentPane().resizeComponents(this);
	}
}
