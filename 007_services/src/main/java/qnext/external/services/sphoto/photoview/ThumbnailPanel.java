package qnext.external.services.sphoto.photoview;

import com.zalrelix.skin.SkinFrame;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import qnext.external.services.common.gui.SkinnedPanel;
import qnext.external.services.common.gui.skin.ViewSkin;

/**
 * The container of the thumbnail panels of a ThumbnailView, shown in its scroll pane. Its owner
 * (the ThumbnailView) is the model that drops onto it go to. It fills the viewport's width and,
 * where set, its height; it scrolls by one thumbnail row or column.
 */
public class ThumbnailPanel extends SkinnedPanel implements Scrollable
{
	private static final long serialVersionUID = 1L;

	private final ViewSkin skin;
	private Object owner;
	private boolean tracksViewportHeight;

	public ThumbnailPanel(ViewSkin skin)
	{
		super(null);
		this.skin = skin;
		setOpaque(false);
		setFocusable(true);
	}

	public void setOwner(Object owner)
	{
		this.owner = owner;
	}

	@Override
	public Object getOwner()
	{
		return owner;
	}

	@Override
	public Object getModel()
	{
		return owner;
	}

	/**
	 * The window of the skin view the thumbnails are shown in.
	 */
	@Override
	public SkinFrame getSkinFrame()
	{
		return (null == skin) ? null : skin.getSkinFrame();
	}

	public void setTracksViewportHeight(boolean tracks)
	{
		this.tracksViewportHeight = tracks;
		revalidate();
	}

	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}

	/**
	 * One thumbnail (the first one's size) along the scrolled axis; 1 pixel without thumbnails.
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		if (0 == getComponentCount())
			return 1;
		Dimension size = getComponent(0).getSize();
		int unit = (SwingConstants.VERTICAL == orientation) ? size.height : size.width;
		return Math.max(1, unit);
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return (SwingConstants.VERTICAL == orientation) ? visibleRect.height : visibleRect.width;
	}

	/**
	 * The thumbnails wrap at the viewport's width unless they are laid out in columns that
	 * fill its height (then the width scrolls).
	 */
	public boolean getScrollableTracksViewportWidth()
	{
		return false == tracksViewportHeight;
	}

	public boolean getScrollableTracksViewportHeight()
	{
		return tracksViewportHeight;
	}
}
