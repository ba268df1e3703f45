/*
 * Carries one input's output settings as volatile fields, so values stored by the constructor or
 * destroy are seen by any thread that reads them. The constructor keeps the given Dimension,
 * Rectangle and Color objects themselves, not copies.
 */
package qnext.external.services.lib.image.nipl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Output parameters of one input of the native graph, as set by JniGraphImage.setParams. The
 * native code reads the fields.
 */
public class ImageParams extends NativeObject {
	private volatile int inputId;
	private volatile Dimension sizeOfOutput;
	private volatile int eColorSpace;
	private volatile Rectangle rectOfInput;
	private volatile Rectangle rectOfOutput;
	private volatile double ratio;
	private volatile int pixelLayout;
	private volatile Color background;

	public ImageParams(int inputId, Dimension sizeOfOutput, int eColorSpace, Rectangle rectOfInput, Rectangle rectOfOutput,
			double ratio, int pixelLayout, Color background) {
		this.inputId = inputId;
		this.sizeOfOutput = sizeOfOutput;
		this.eColorSpace = eColorSpace;
		this.rectOfInput = rectOfInput;
		this.rectOfOutput = rectOfOutput;
		this.ratio = ratio;
		this.pixelLayout = pixelLayout;
		this.background = background;
	}

	@Override
	public void destroy() {
		// Only object fields are released; inputId, the ints and ratio keep their values.
		sizeOfOutput = null;
		rectOfInput = null;
		rectOfOutput = null;
		background = null;
	}
}
