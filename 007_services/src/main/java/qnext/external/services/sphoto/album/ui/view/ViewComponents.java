package qnext.external.services.sphoto.album.ui.view;

import com.zalrelix.skin.InstanceScrollPane;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;

import qnext.external.services.sphoto.slideshow.ThumbnailBorders;

/**
 * Gives access to the buttons, borders, icons, overlays, scroll pane and spacing values of one
 * thumbnail view; each implementation decides what each getter returns (null where it has none).
 */
public interface ViewComponents
{

	/** The button enabled while there are photos (PhotoActionBinder). */
	public AbstractButton getPreviousButton();
	/** The button enabled while the thumbnails can grow (zoom in). */
	public AbstractButton getNextButton();
	/** The button enabled while the thumbnails can shrink (zoom out). */
	public AbstractButton getDeleteButton();

	/** The borders of the thumbnails (getBorder(highlighted, mirrored, movie)). */
	public ThumbnailBorders getBorderFactory();
	public InstanceScrollPane getScrollPane();

	/** Shows the photos in the full (slide show) view. */
	public void showFullView();
	/** Drops what the view caches of its photos. */
	public void clearCache();
	public void updateView();

	/** The icons of the file types (bmp, gif, jpg, png, tga, tif, movie) of the photos. */
	public ImageIcon getBmpIcon();
	public ImageIcon getGifIcon();
	public ImageIcon getJpgIcon();
	public ImageIcon getPngIcon();
	public ImageIcon getTgaIcon();
	public ImageIcon getTifIcon();
	public ImageIcon getMovieIcon();

	/** The overlay painted on movie thumbnails, and the one of highlighted movie thumbnails. */
	public ImageIcon getOverlay();
	public ImageIcon getHighlightedOverlay();

	/** Gaps between the thumbnails, and the margin around them, in pixels. */
	public int getHorizontalGap();
	public int getVerticalGap();
	public int getMargin();

}
