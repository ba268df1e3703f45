/*
 * Encodes images to JPEG bytes and decodes JPEG bytes into a DecodedImage. toJpegBytes calls
 * encodeObject, which sends an exact BufferedImage to encode, and so to encodeWithQuality at
 * DEFAULT_QUALITY. Any other RenderedImage goes to encodeRendered, the plain ImageIO path at the
 * writer's default settings. decodeImage tries ImageIO only while the native library is not
 * loaded; otherwise, or when that read fails, it runs the bytes through a native ImageGraph.
 * Caught failures are printed and reported as null rather than thrown.
 */
package qnext.external.services.lib.image.jpeg;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import qnext.external.services.common.AppConfig;
import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.format.ImageFormat;
import qnext.external.services.lib.image.nipl.ImageGraph;
import qnext.external.services.lib.image.nipl.JniClass;

public class JpegUtils {
	/**
	 * Quality on the 0.0 to 1.0 scale taken by ImageWriteParam.setCompressionQuality.
	 */
	public final static float DEFAULT_QUALITY = 0.7f;
	
    public static byte [] toJpegBytes(Object bufferedImage) {
        // Null when encodeObject gives null: no image, or one that cannot be encoded.
        ByteArrayOutputStream byteStream = encodeObject(bufferedImage);
        return (null == byteStream) ? null : byteStream.toByteArray();
    }

    public static ByteArrayOutputStream encodeObject(Object bufferedImage) {
        if(null != bufferedImage) {
            // The test compares the exact class name, so a subclass of BufferedImage fails it and
            // is encoded by encodeRendered without the 0.7 quality setting.
            if(bufferedImage.getClass().getName().equals("java.awt.image.BufferedImage"))
                return encode((BufferedImage)bufferedImage);
            else if(bufferedImage instanceof RenderedImage)
                return encodeRendered((RenderedImage)bufferedImage);
        }
        // A null argument, or one that matches neither branch, yields null.
        return null;
    }

    public static ByteArrayOutputStream encode(BufferedImage image) {
        return encodeWithQuality(image, DEFAULT_QUALITY);
    }

    public static ByteArrayOutputStream encodeWithQuality(BufferedImage image, float quality) 
    		throws NullPointerException {
        if(null == image) {
        	throw new NullPointerException("image");
        }
        
        ByteArrayOutputStream byteOutputStream = null;
        byteOutputStream = new ByteArrayOutputStream();
        
        // Takes the first registered JPEG writer; next() throws NoSuchElementException if ImageIO
        // has none.
        ImageWriter encoder = ImageIO.getImageWritersByFormatName("jpeg").next();

        ImageWriteParam encodeParam = encoder.getDefaultWriteParam();
        // setCompressionQuality throws IllegalStateException unless the mode is MODE_EXPLICIT, so
        // this line must come before it.
        encodeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        encodeParam.setCompressionQuality(quality);

        try {
			ImageOutputStream output = ImageIO.createImageOutputStream(byteOutputStream);
			encoder.setOutput(output);
			encoder.write(null, new IIOImage(image, null, null), encodeParam);
			// Closing the ImageOutputStream flushes its buffered bytes into byteOutputStream
			// before that stream is returned.
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and on IOException, so the writer is released on both paths.
			encoder.dispose();
		}
        return  byteOutputStream;
    }

    public static ByteArrayOutputStream encodeRendered(RenderedImage image) {
        boolean result = false;
        ByteArrayOutputStream byteOutputStream = null;
        byteOutputStream = new ByteArrayOutputStream();

        try {
            // ImageIO.write returns false when no registered writer accepts the image, and that
            // case is reported as null just like an exception.
            result = ImageIO.write(image, "jpeg", byteOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (result) {
            return byteOutputStream;
        } else {
            return null;
        }

    }

    public static DecodedImage decodeImage(byte[] stream, int width, int height) {
        DecodedImage decodedImage = null;
        
		// A null array throws NullPointerException here; an empty one reaches the else branch,
		// which prints an exception and returns null.
		if (0 < stream.length) {
			// With the native library loaded, ImageIO is skipped and the bytes go straight to the
			// native graph.
			if (! JniClass.isLibLoaded()) {
				try {
	    			ByteArrayInputStream in = new ByteArrayInputStream(stream);
	    			BufferedImage image = null;
	    			
	    			// ImageIO.read returns null for data no reader recognizes, which leaves
	    			// decodedImage null and triggers the native path below.
	    			image = ImageIO.read(in);
	    			
	    			if (null != image) {
	    				decodedImage = new DecodedImage();
	    				decodedImage.setImage(image);
	    			}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
			// Falls back to the native decoder when Java could not decode the data.
			if (null == decodedImage) {
    			ImageGraph imageGraph = new ImageGraph();
    			
				try {
					if (AppConfig.saveInputImages) {
			    		// The name is plain string concatenation, so inputImagePath needs a
			    		// trailing separator to name a file inside that directory. A failure
			    		// writing this copy lands in the catch below and makes the whole decode
			    		// return null.
			    		FileOutputStream fos = new FileOutputStream(AppConfig.inputImagePath + System.currentTimeMillis() + ".jpg");
			    		try {
			    			fos.write(stream);
			    		} finally {
			    			fos.close();
			    		}
					}
					imageGraph.setInputBytes(stream, ImageFormat.JPEG);
					Dimension size = null;
					
					// Width and height are used only on the native path, and both must be positive
					// to set the output size; otherwise, for example with (0, 480), the size comes
					// from imageGraph.getInputInfo().
					if ((0 < width) && (0 < height)) {
						size = new Dimension(width, height);
					}
					else {
						size = imageGraph.getInputInfo().getSize();
					}

					int outputIndex = 0;
					double factor = 1.0;
		    		
		    		// The same outputIndex is read back by getResult below, so the two calls must
		    		// agree.
		    		imageGraph.addScaledRegion(size, ImageFormat.RAW, factor, outputIndex);
		    		imageGraph.execute();
		    		
					decodedImage = imageGraph.getResult(outputIndex);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} finally {
					// Destroys the graph both on success and after any exception.
					imageGraph.destroy();
				}    			
			}
		}
		else {
			try {
				throw new Exception("there is not input data.");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
        
        return decodedImage;
	}
}
