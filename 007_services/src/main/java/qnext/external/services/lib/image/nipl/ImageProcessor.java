/*
 * Declares the steps of a native image run, each returning an int status: set the input with
 * setInOut, read its info, set output parameters, then process into an ImageBatch. errorCheck
 * turns a stored non-success status into NativeImageException, and setResult overwrites that
 * status. JniGraphImage implements it.
 */
package qnext.external.services.lib.image.nipl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.image.format.ColorSpace;
import qnext.external.services.lib.image.format.PixelLayout;

public interface ImageProcessor extends Disposable {
	/**
	 * JniGraphImage.setParams uses this when no background color is given.
	 */
	public final static Color BLACK = new Color(0, 0, 0);		
	public int setInOut(ImageSource imageInOut);
	public int getImageInfoIn(ImageInfo imageInfo);
	public int getImageCommpressType();
	public int setParams(int inputId, Dimension sizeOfOutput, ColorSpace colorSpace, Rectangle rectOfInput, Rectangle rectOfOutput, 
			       double ratio, PixelLayout pixelLayout, Color background);
	public int process(ImageBatch imgBatch);
	public void errorCheck() throws NativeImageException;
	public void setResult(int status);
}
