package qnext.external.services.sphoto.album.ui.view;

import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTable;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import qnext.external.services.sphoto.slideshow.ThumbnailBorders;

/**
 * Gives access to the buttons, icons, scroll pane, table and integer values of one view. The
 * ordinal names say nothing about layout; each implementation decides what each getter returns.
 */
public interface ViewComponents
{

	public AbstractButton getFirstButton();
	public AbstractButton getSecondButton();
	public AbstractButton getThirdButton();
	public AbstractButton getFourthButton();

	public ThumbnailBorders getThumbnailBorders();
	public InstanceScrollPane getScrollPane();
	public InstanceTable getTable();

	public Icon getFirstIcon();
	public Icon getSecondIcon();

	public ImageIcon getFirstImageIcon();
	public ImageIcon getSecondImageIcon();
	public ImageIcon getThirdImageIcon();
	public ImageIcon getFourthImageIcon();

	public ImageIcon getFifthImageIcon();
	public ImageIcon getSixthImageIcon();

	public ImageIcon getSeventhImageIcon();

	public void updateView();
	public void resetView();

	public ImageIcon getEighthImageIcon();
	public ImageIcon getNinthImageIcon();

	public int getFirstValue();
	public int getSecondValue();
	public int getThirdValue();

}
