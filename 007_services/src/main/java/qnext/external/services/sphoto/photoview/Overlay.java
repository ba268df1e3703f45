package qnext.external.services.sphoto.photoview;

import java.awt.Graphics;

/**
 * Something painted over a photo view, such as the drag selection; overlays can be chained.
 */
public interface Overlay
{
	public boolean isEnabled();

	public void paintOverlay(Graphics g);

	public void setNext(Overlay overlay);
}
