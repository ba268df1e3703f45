package qnext.external.services.sphoto.photo.view.slideshow;

import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.plaf.PanelUI;

import qnext.external.services.sphoto.core.photoview.model.PhotoModel;

/**
 * A panel of a slide show that shows the image of its data; the subclass paints it through the UI
 * that getPanelUI gives (none: nothing is drawn over the background).
 */
public abstract class SlideShowImage extends JPanel
{
	private final PhotoModel model;

	public SlideShowImage( PhotoModel model )
	{
		this.model = model;
	}

	/**
	 * The slide show the panel belongs to.
	 */
	public PhotoModel getModel()
	{
		return model;
	}

	public abstract void setData( SlideShowData data );

	public abstract SlideShowData getData();

	public abstract PanelUI getPanelUI();

	protected void paintComponent( Graphics g )
	{
		super.paintComponent( g );
		PanelUI ui = getPanelUI();
		if( null != ui )
			ui.paint( g, this );
	}
}
