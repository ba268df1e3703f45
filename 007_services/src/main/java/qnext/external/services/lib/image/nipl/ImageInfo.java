/*
 * Receives an image's color space, size and resolution from native code through setInfo, which is
 * package-private. All three hold defaults (DEFAULT color space, 0 by 0) until filled.
 * JniGraphImage.getImageInfoIn calls onInfoReceived after the native call; it does nothing here
 * but can be overridden.
 */
package qnext.external.services.lib.image.nipl;

import java.awt.Dimension;

import qnext.external.services.lib.image.format.ColorSpace;

public class ImageInfo extends NativeObject {
    private volatile int eColorSpace = ColorSpace.DEFAULT.getValue();
    // size of image
    private volatile Dimension Size = new Dimension(0, 0);
    private volatile Dimension Resolution = new Dimension(0, 0);

    public void onInfoReceived() {
    }

    void setInfo(int eColorSpace_, Dimension Size_, Dimension Resolution_) {
        eColorSpace = eColorSpace_;
        Size = Size_;
        Resolution = Resolution_;
    }

    public ColorSpace getColorSpace() {
        return ColorSpace.fromId(eColorSpace);
    }

    public Dimension getSize() {
        return Size;
    }

    public Dimension getResolution() {
        return Resolution;
    }
    
    @Override
    public void destroy() {
    	// After destroy, getSize and getResolution return null, while the color space is kept.
    	Size = null;
        Resolution = null;    	
    }
}
