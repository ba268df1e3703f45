package qnext.external.services.sphoto.photoview;

import java.awt.Point;

/**
 * What GridLayoutManager asks of the view it lays out: the number of columns (x) and rows (y)
 * the items are placed in.
 */
public interface ItemLayout
{
	public Point getOrigin();
}
