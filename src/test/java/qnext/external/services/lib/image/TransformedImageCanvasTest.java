package qnext.external.services.lib.image;

import static org.junit.Assert.assertEquals;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The zoom view's tile buffer (ImageBuffer) holds the region of one tile and draws the tile at its
 * place in the whole picture: the canvas shows it wherever in the picture the tile lies.
 */
public class TransformedImageCanvasTest
{
	@Test
	public void aTileDrawnAtItsPlaceInThePictureFillsTheCanvasOfItsRegion()
	{
		// the tile right of the first on layer 1 of a 600 x 400 picture, at zoom 600
		TransformedImageCanvas canvas = new TransformedImageCanvas(AffineTransform.getRotateInstance(0), 1.5);
		canvas.allocate(300, 200);
		canvas.setRegion(new ImageId(new Rectangle2D.Double(0.5, 0, 0.5, 1 / 3.0), 600));
		BufferedImage white = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		white.getGraphics().fillRect(0, 0, 300, 200);

		canvas.drawRegion(white, 300, 0, 300, 200);

		assertEquals(0xFFFFFF, canvas.getImage().getRGB(150, 100) & 0xFFFFFF);
	}

	@Test
	public void aTileOfATurnedPictureFillsTheCanvasOfItsRegionAsShown()
	{
		// ImageBuffer gives the region as the picture is shown: turned a quarter, the 600 x 400
		// picture shows 400 x 600 and its top-left tile (300 x 200) shows at (200, 0), 200 x 300
		TransformedImageCanvas canvas = new TransformedImageCanvas(AffineTransform.getRotateInstance(Math.PI / 2), 1.5);
		canvas.allocate(200, 300);
		canvas.setRegion(new ImageId(new Rectangle2D.Double(1 / 3.0, 0, 1 / 3.0, 0.5), 600));
		BufferedImage white = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		white.getGraphics().fillRect(0, 0, 300, 200);

		canvas.drawRegion(white, 0, 0, 300, 200);

		assertEquals(200, canvas.getImage().getWidth());
		assertEquals(0xFFFFFF, canvas.getImage().getRGB(5, 5) & 0xFFFFFF);
		assertEquals(0xFFFFFF, canvas.getImage().getRGB(195, 295) & 0xFFFFFF);
	}
}
