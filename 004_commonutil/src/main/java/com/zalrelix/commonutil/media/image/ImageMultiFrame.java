package com.zalrelix.commonutil.media.image;

import com.zalrelix.commonutil.dev.DbgEx;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Model for an animated or multi-frame image.
 *
 */
public class ImageMultiFrame {
    
    
    /**
     * A loop count of zero means endless repetition; any positive value is a number of loops.
     */
    public static final int REPEAT_FOREVER = 0;

    
    private final Frame[] frames;
    private final Color background;
    private final int loopCount;	// REPEAT_FOREVER or number of loops
    private final int width;
    private final int height;

    
    public ImageMultiFrame(Frame[] frames, int width, int height, int loopCount, Color background) {
        if (null == frames)
            throw new NullPointerException("frames");
        if (0 == frames.length)
            throw new IllegalArgumentException("At least one Frame is needed, zero found in argument frames");

        // Only negative counts are rejected, since zero is REPEAT_FOREVER.
        if (loopCount < 0)
            throw new IllegalArgumentException("loopCount cannot be negative");

        // Compute max element width and height
        int maxWidth = 0;
        int maxHeight = 0;
        int right;
        int depth;
        for (int i = 0; i < frames.length; i++)   {
            if (null == frames[i])
                throw new IllegalArgumentException("Element with index " + i + " in frames is null");
            // Each frame extends to its offset plus its image size; for example, offset 10 and
            // width 50 reach 60. The largest such extent on each axis becomes the image size.
            right = frames[i].getOffsetX() + (frames[i].getImage().getWidth());
            maxWidth = (maxWidth > right) ? maxWidth : right;
            depth = frames[i].getOffsetY() + (frames[i].getImage().getHeight());
            maxHeight = (maxHeight > depth) ? maxHeight : depth;
        } // for frames
        
        this.frames = frames;
        // When exactly one frame, then max element size is same as image size, otherwise - equal or greater
        if (frames.length > 1)  {
            // With several frames the given size can only enlarge the frame extent, never shrink
            // it. The -1 passed by the shorter constructor therefore has no effect.
            this.width = Math.max(maxWidth, width);
            this.height = Math.max(maxHeight, height);
        }
        else    {
            // A single frame ignores the width and height arguments.
            this.width = maxWidth;
            this.height = maxHeight;
        }
        this.loopCount = loopCount;
        this.background = background;
    }

    
    public ImageMultiFrame(Frame[] frames, int loopCount, Color background) {
        this(frames, -1, -1, loopCount, background);
    }

    
    public int getCountFrame() {
        return frames.length;
    }
    
    
    public int getWidth()   {
        return width;
    }
    
    
    public int getHeight()  {
        return height;
    }
    
    
    public int getLoopCount() {
        return loopCount;
    }

  
    public Frame getFrame(int idx) throws IllegalArgumentException {
        // An index out of range is reported as IllegalArgumentException, not
        // ArrayIndexOutOfBoundsException.
        if ((idx < 0) || (idx >= frames.length))
            throw new IllegalArgumentException("No such frame: " + idx + ". Count=" + frames.length);
        return frames[idx];
    }
    

    public Color getBackground()    {
        return background;
    }


    /**
     * Returns this image as {@linkplain Icon}.
     * @return ImageIcon for single-frame image and {@linkplain IconMultiFrame} for multi-frame.
     */
    public Icon toIcon()    {
        // A single frame needs no animation, so a plain ImageIcon of its image is enough.
        return (getCountFrame() == 1) ? new ImageIcon(getFrame(0).getImage()) : new IconMultiFrame(this);
    }

    


    /**
     * Creates a {@linkplain ImageMultiFrame} with one {@linkplain Frame} that contains the indicated image as unencoded data.
     * I.e.: This class is non-persistent wrapper.
     * 
     * @param image the image to wrap
     * @param backdrop background color; Can be null
     * @return a new instance containing a {@linkplain Frame} with the given <b>image</b>
     */
    public static ImageMultiFrame wrapImage(Image image, Color backdrop)    {
        BufferedImage imageBI = ImageConversion.toBufferedImage(image, backdrop, true);
        BufferedImage imageBlend = imageBI;
        Frame frame = new Frame(imageBlend, 0, 0, 0, Frame.DEFAULT_DISPOSAL);
        return new ImageMultiFrame(new Frame[]  {frame}, REPEAT_FOREVER, null);
    }


    
    /**
     * Extracts a certain range of frames and creates a new <code>ImageMultiFrame</code>
     * instance from them.
     * <br>I.e. discarding some frames from this 
     *
     * @param firstFrame zero-index of the first frame to be in the new instance.
     * @param numFrames number of frames to be copied. Must be value grater than 0.
     * @param frameIntervalSkip starting from <code>firstFrame</code>, this parameter indicates how many frames to skip
     * between the ones chosen to be copied. Must be not less than 1. When 1 - all frames are copied, 2 - each second frame.
     * @return the new <code>ImageMultiFrame</code> instance with the desired frames.
     * @throws IllegalArgumentException if the previously described parameters / arguments have invalid values.
     */
    public ImageMultiFrame createPartialImage(int firstFrame, int numFrames, int frameIntervalSkip) {
        if ((firstFrame < 0) || (firstFrame >= frames.length))
            throw new IllegalArgumentException("firstFrame value cannot be less than zero or greater than the total number of frames");
        if (numFrames < 1)
            throw new IllegalArgumentException("numFrames must be at least 1");
        // The loop visits firstFrame, firstFrame+skip, and so on below lastFrame, exactly
        // numFrames indices. For example, firstFrame 1, numFrames 3 and skip 2 give lastFrame 7
        // and copy frames 1, 3 and 5, which requires at least 6 frames.
        int lastFrame = firstFrame + (numFrames * frameIntervalSkip);
        if (lastFrame - frameIntervalSkip >= frames.length)
            throw new IllegalArgumentException("trying to get more frames than there are in the image");
        
        Frame[] frameList = new Frame[numFrames];

        for ( int i = firstFrame, newFrameIdx = 0;
        		i < lastFrame;
        		i += frameIntervalSkip ) {
        	frameList[newFrameIdx++] = frames[i];
        }

        // The Frame objects are shared with this instance. The new size is recomputed from the
        // chosen frames only.
        return new ImageMultiFrame( frameList, loopCount, background );
    }

    
    @Override
    public String toString()   {
        return "size=" + width + 'x' + height + ", background=" + background +
        			", loopCount=" + loopCount + DbgEx.toString(", frames: ", frames, 0);
    }
}
