/*
 * Encodes a BufferedImage region to JPEG bytes through ImageGraph and writes them to a stream or a
 * file. The file variant opens the file and delegates to the stream variant. That variant converts
 * the pixel region from WriteOptions into fractions of the image's longer side, tags it with an
 * ImageId, runs the graph and copies the result bytes out.
 */
package qnext.external.services.lib.image.writer;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.format.ImageFormat;
import qnext.external.services.lib.image.nipl.ImageGraph;
import qnext.external.services.lib.image.nipl.NativeImageException;

/**
 * Writes a BufferedImage as JPEG through the native image graph. Any other format, or a failed
 * encoding, raises ImageWriterException; a failed write raises the stream's IOException.
 */
public class StreamWriter extends AbstractImageWriter {
	
	@Override
	public boolean write(BufferedImage image, WriteOptions options, OutputStream stream) throws ImageWriterException, IOException {
		// All three arguments must be non-null; a null one gets IllegalArgumentException before
		// any work is done.
		if ((null == image) || (null == options) || (null == stream)) {
			throw new IllegalArgumentException();
		}
		
		ImageFormat format = options.getFormat();
		
		if (format == ImageFormat.JPEG) {
			boolean success = false;
			ImageGraph imageGraph = new ImageGraph();
			
			try {
				ImageId imageId = new ImageId();
				// With default options (0, 0, 1, 1) on an 800x600 image this gives (0, 0, 0.00125,
				// 0.00125).
				Rectangle2D.Double normalized = normalize(
						new Rectangle(
								options.getX(), 
								options.getY(), 
								options.getWidth(), 
								options.getHeight()),
						image.getWidth(),
						image.getHeight());
				
				imageId.setRegion(normalized);
				// The larger of scale and quality wins; with the WriteOptions defaults both are 1,
				// so the value is 1.
				imageId.setScale(Math.max(options.getScale(), options.getQuality()));
				
				int outputIndex = 0;
				imageGraph.setImage(image);
				// This fixed 0.5 goes to addRegion regardless of the scale set in the options.
				double scale = 0.5; 
				
				imageGraph.addRegion(imageId, format, scale, outputIndex);
				imageGraph.execute();
				
				DecodedImage decodedImage = imageGraph.getResult(outputIndex);
				
				// The output is read before the graph is destroyed in the finally block, so a
				// destroyed graph is never asked for its output.
				
				stream.write(decodedImage.getBytes());					
				stream.flush();
				success = true;
			} 
			catch (NativeImageException e) {
				// Only native failures are wrapped; an IOException from the stream passes through
				// unchanged, and either way the graph is destroyed.
				throw new ImageWriterException("The image could not be encoded: " + e.getMessage());
			}
			finally {
				imageGraph.destroy();
			}
			
			// Every normal return yields true, since each failure leaves by an exception.
			return success;			
		}
		else {
			throw new ImageWriterException("The requested format type: " + format + " is not supported.");
		}
	}
	
	@Override
	public boolean write(BufferedImage image, WriteOptions options, File file) throws ImageWriterException, IOException {
		if ((null == image) || (null == options) || (null == file)) {
			throw new IllegalArgumentException();
		}
		
		ImageFormat format = options.getFormat();
		
		// The format is checked before the file is opened, so an unsupported format leaves no file
		// behind.
		if (format == ImageFormat.JPEG) {
			// Creates or truncates the file and closes it in the finally block even if encoding
			// fails, which can leave an empty or partial file.
			FileOutputStream stream = new FileOutputStream(file);
			try {
				return write(image, options, stream);
			}
			finally {
				stream.close();
			}
		}		
		else {
			throw new ImageWriterException("The requested format type: " + format + " is not supported.");
		}			
	}
	
	// Converts the rectangle to coordinates relative to the longer side of the image.
	private Rectangle2D.Double normalize(Rectangle rectangle, int width, int height) {
		// An 800x600 image gives maxSize 800, so the rectangle (100, 50, 400, 300) becomes (0.125,
		// 0.0625, 0.5, 0.375); both axes share the divisor, which keeps the aspect ratio.
		int maxSize = Math.max(width, height);
				
		double x = (double) rectangle.x / maxSize;
		double y = (double) rectangle.y / maxSize;
		double w = (double) rectangle.width / maxSize;
		double h = (double) rectangle.height / maxSize;
		
		return new Rectangle2D.Double(x, y, w, h);
	}
}
