/*
 * Pairs an image id with its decoded source for one tile; destroy drops both references so the
 * holder no longer keeps them reachable.
 */
package qnext.external.services.sphoto.pyramid;

import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.util.core.dispose.Disposable;

public class TileImageHolder implements Disposable
{
	public ImageId getImage()
	{
		return image;
	}

	/**
	 * Returns the id just stored, so assignment and use can share one expression.
	 */
	public ImageId setImage(ImageId aImage)
	{
		image = aImage;
		return image;
	}

	public DecodedImage getSource()
	{
		return source;
	}

	public void setSource(DecodedImage aSource)
	{
		source = aSource;
	}

	public void destroy()
	{
		image = null;
		source = null;
	}

	private DecodedImage source;

	private ImageId image;

}
