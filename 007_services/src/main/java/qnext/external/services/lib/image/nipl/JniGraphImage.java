/*
 * Drives the native image graph (class id 2) through callNative, using one op code for each
 * ImageProcessor step. Each call stores its result in status, which errorCheck later tests.
 * setInOut, setParams and process also set opened, so destroy knows to send the close op before
 * freeing the native object. process hands the ImageBatch to the native side and, when
 * AppConfig.saveOutputImages is set, then writes its buffers to disk.
 */
package qnext.external.services.lib.image.nipl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

import qnext.external.services.common.AppConfig;
import qnext.external.services.lib.image.format.ColorSpace;
import qnext.external.services.lib.image.format.PixelLayout;

public class JniGraphImage extends JniClass implements ImageProcessor {
	/**
	 * Set after setInOut, setParams and process even when they fail, and cleared only by a
	 * successful close or by destroy.
	 */
	private boolean opened = false;
	private int status = StatusCode.SUCCESS;
	
	private final static int CLASS_ID 				= 2;
	private final static int TYPE_FILE 				= 1;
	private final static int TYPE_NULL_SIZE 		= 2;
	private final static int TYPE_BUFFER 			= 3;
	private final static int OP_GET_IMAGE_INFO 		= 4;
	private final static int OP_SET_PARAMS 			= 5;
	private final static int OP_PROCESS 			= 6;
	private final static int OP_CLOSE 				= 7;	
	private ImageSource inOut = null;
		
	public JniGraphImage() throws NativeImageException {
		super();
	}

	@Override
	protected int getClassId() {
		return CLASS_ID;
	}

	public int setInOut(ImageSource imageInOut) {
		inOut = imageInOut;
		// Keeps the source for getImageCommpressType and derives the op code from its kind.
		status = callNative(getInputType(imageInOut), imageInOut);		
		opened = true;
		
		return status;
	}
	
	public int getImageInfoIn(ImageInfo imageInfo) {
		status = callNative(OP_GET_IMAGE_INFO, imageInfo);
		imageInfo.onInfoReceived();
		
		return status;
	}
	
	public int getImageCommpressType() {
		// Needs setInOut first; before that call inOut is null and this throws
		// NullPointerException.
		return inOut.getCompressType();
	}

	// set parameters
	public int setParams(int inputId, Dimension sizeOfOutput, ColorSpace colorSpace, Rectangle rectOfInput, Rectangle rectOfOutput, 
	                       double ratio, PixelLayout pixelLayout, Color background) {
		ImageParams params = null;
		
		// A null background becomes the shared BLACK color.
		if (null == background) {
			background = BLACK;
		}
		
		// colorSpace and pixelLayout are dereferenced here, so neither may be null.
		params = new ImageParams(inputId, sizeOfOutput, colorSpace.getValue(), 
				rectOfInput, rectOfOutput, ratio, pixelLayout.getValue(), background);
		
		status = callNative(OP_SET_PARAMS, params);
		opened = true;
		
		return status;
	}

	// process with multiple output images.
	public int process(ImageBatch imgBatch) {		
		status = callNative(OP_PROCESS, imgBatch);
		opened = true;
		
		if (AppConfig.saveOutputImages) {
			// Runs whatever the status, so a failed run still saves whatever buffers the batch
			// holds.
			imgBatch.saveImages(AppConfig.outputImagePath);
		}
		
		return status;
	}

	public int close() {		
		status = callNative(OP_CLOSE, null);
		
		// A failed close leaves opened true, though destroy clears it afterwards anyway.
		if (StatusCode.SUCCESS == status) {
			opened = false;
		}
		
		return status;
	}

	private static int getInputType(NativeObject input) {
		// A file source gives TYPE_FILE (1), and a byte or int source gives TYPE_NULL_SIZE (2)
		// without a size or TYPE_BUFFER (3) with one; for example, the sized byte constructor
		// yields 3. Any other object yields -1.
		int returnValue = -1;
		if (input instanceof ImageSource) {
			ImageSource imageSource = (ImageSource) input;
			if(imageSource.getDataBufferType() == ImageSource.FILL_PATTERN)
				returnValue = TYPE_FILE;
			else {
				Dimension sizeOfInput = imageSource.getSize();
				if (null == sizeOfInput) {
					returnValue = TYPE_NULL_SIZE;
				} else {
					returnValue = TYPE_BUFFER;
				}				
			}
		} else if (input instanceof ImageParams) {

		} else if (input instanceof ImageBatch) {

		} else if (input instanceof ImageInfo) {

		}
		return returnValue;
	}

	public void errorCheck() throws NativeImageException {
		// On failure the native object is destroyed before the exception is thrown, so a later
		// destroy finds handle null and skips destroyNative.
		int status_ = status;
		
		boolean noError = StatusCode.SUCCESS == status_;
		
		if (false == noError) {
			destroy();
			throw new NativeImageException(status_);
		}
	}
	
	public void setResult(int status) {
		this.status = status;
	}
	
	@Override
	public void destroy() {
		// Closes the graph first if any step opened it, then frees the native object.
		if (true == opened) {
			close();
			opened = false;
		}
		
		super.destroy();
	}
}
