/*
 * Swing icon that shows a multi-frame image either as a still picture or as an animation driven by
 * a nested timer-based animator. With exactly one frame, paintIcon draws that frame at its offset.
 * Otherwise each paint registers the target component and, if no timer is pending, starts a
 * one-shot Swing Timer for the current frame's delay. When it fires, the animator repaints the
 * registered components and advances the frame index, and the next paint composes the new frame
 * into an off-screen cache using the previous frame's disposal method. A loop counter taken from
 * the image's loop count, where 0 means repeat forever, pauses the animation on the last frame
 * once exhausted.
 */
package com.zalrelix.commonutil.media.image;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.Timer;

/** Multilpe frames images contains the sequence of individual frames to implement animation */
public class IconMultiFrame implements Icon {

    /**
     * multi-frame source image
     */
    private final ImageMultiFrame frames;
    /**
     * animation state, used to draw the frames of an animated image
     */
    private Animator animator;

    /**
     * The animator is created here, so its loop counter copies the image's loop count at
     * construction time.
     */
    public IconMultiFrame(final ImageMultiFrame frames) {
        if(frames == null)  {
            throw new NullPointerException();
        }
        this.frames = frames;
        this.animator = new Animator();
    }

    @Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
        final BufferedImage imageToPaint;
        final int deltaX;
        final int deltaY;
        if (isAnimated()) {
            if(animator == null) {
                animator = new Animator();
            }
            // While paused no timer is scheduled, and the last composed frame is shown still.
            if(!animator.paused) {
                animator.addComponent(c);
                // Only one timer is pending at a time; components painting during that delay are
                // just added to the repaint set, so several views share one animation clock.
                if(animator.timer == null) {
                    animator.timer = new Timer(frames.getFrame(animator.frameIndex).getDelay(), animator);
                    // The timer fires once; the next frame's timer is created by the paint that
                    // its repaint triggers, so an icon that is never painted again stops
                    // advancing.
                    animator.timer.setRepeats(false);
                    animator.timer.start();
                }
            }
            imageToPaint = animator.getCachedImage();
            // The cached image already holds each frame at its own offset, so the icon origin is
            // used unchanged.
            deltaX = x;
            deltaY = y;
        } else {
            imageToPaint = frames.getFrame(0).getImage();
            deltaX = x + frames.getFrame(0).getOffsetX();
            deltaY = y + frames.getFrame(0).getOffsetY();
        }

        final Rectangle clip = g.getClipBounds();
        // Skips drawing when the clip rectangle does not touch the image area; a null clip means
        // no clipping, so the image is always drawn.
        if(clip != null && !clip.intersects(new Rectangle(deltaX, deltaY, imageToPaint.getWidth(), imageToPaint.getHeight()))) {
            return;
        }

        g.drawImage(imageToPaint, deltaX, deltaY, c);
    }

    @Override
    public int getIconWidth() {
        return frames.getWidth();
    }

    @Override
    public int getIconHeight() {
        return frames.getHeight();
    }

    /**
     * @return count of frames in this multi-frame image
     */
    public int getCountFrame() {
        return frames.getCountFrame();
    }

    /**
     * @return  true if this source image was animated i.e. have more 1 one frame
     */
    public boolean isAnimated() {
        return (frames.getCountFrame() != 1);
    }

    /**
     * @return true if this source image will repeat animation forever i.e. has LoopCount = 0
     */
    public boolean isRepeatForever() {
        // Reads the image's loop count, not the animator's counter changed by repeatOn and
        // repeatOff.
        return (frames.getLoopCount() == 0);
    }

    /**
     * @return internal interface {@link com.zalrelix.commonutil.media.image.ImageMultiFrame}
     * to get information and frames of this picture
     */
    public ImageMultiFrame getMultiFrameImage() {
        return frames;
    }

    /**
     * change loop count to 1 (means no repeats)
     */
    public void repeatOff() {
        animator.repeatOff();
    }

    /**
     * change loop count to 0 (means forever loops)
     */
    public void repeatOn() {
        animator.repeatOn();
    }

    /** Animation context for multi-frame icon */
    private class Animator implements ActionListener{

        private int frameIndex = 0;
        /**
         * Loops left before pausing; 0 means unlimited, and a non-zero value drops by one each
         * time the index runs past the last frame.
         */
        private int remainingLoops;
        private boolean paused;
        private BufferedImage cachedImage;
        /**
         * Index of the frame currently composed into cachedImage, or -1 when nothing has been
         * composed yet.
         */
        private int cachedFrame;
        private Timer timer;
        /**
         * Components that painted the icon since the timer last fired; each tick repaints and then
         * forgets them.
         */
        private Set<Component> components;

        Animator(){
            this.remainingLoops = frames.getLoopCount();
            this.paused = false;
            this.components = new HashSet<Component>();
        }

        public void actionPerformed(final ActionEvent e) {
            // Cleared first so the next paintIcon call sees no pending timer and schedules the
            // following frame.
            timer = null;
            for (final Component component : components) {
                component.repaint();
            }
            components.clear();
            frameIndex++;
            if (frameIndex >= getCountFrame()) {
                // Example with loop count 2 and three frames: the first pass ends with 2 becoming
                // 1 and the index wrapping to 0; the second ends with 1 becoming 0, the index
                // stepping back to frame 2 and the animation pausing there. With 0 the index
                // always wraps.
                if (remainingLoops != 0) {
                    remainingLoops--;
                    if (remainingLoops == 0) {
                        frameIndex--;
                        if (timer != null) {
                            timer.stop();
                            timer.removeActionListener(this);
                            timer = null;
                        }
                        paused = true;
                        return;
                    }
                }
                frameIndex = 0;
            }
        }

        /**
         * With 1 left, the next time the index passes the last frame the counter reaches 0 and the
         * animation pauses.
         */
        public void repeatOff() {
            remainingLoops = 1;
        }

        public void repeatOn() {
            // Unpausing lets the next paintIcon schedule a timer again, resuming from the current
            // frame.
            remainingLoops = 0;
            paused = false;
        }

        public BufferedImage getCachedImage() {
            if(cachedImage == null) {
                // Created lazily at the full image size with bitmask transparency; the -1 forces
                // composition on first use.
                cachedImage = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(frames.getWidth(), frames.getHeight(),
                        BufferedImage.BITMASK);
                cachedFrame = -1;
            }

            // Composition is incremental: each frame is drawn over the cache as earlier frames
            // left it, which relies on actionPerformed stepping the index by one or wrapping to 0.
            if(cachedFrame != frameIndex) {
                Graphics g = cachedImage.getGraphics();

                // Frame 0 starts from a cleared canvas, so what was left at the end of the
                // previous loop does not show through.
                if(frameIndex == 0) {
                    //  Clearing the cached Image is important for a transparent background
                    clearBackground(g, frameIndex);
                } else {
                    //  Dispose Cached Image based on previous frame
                    disposePrevious(g);
                }

                //  Create next frame using the cached image as a starting point
                g.drawImage(
                        frames.getFrame(frameIndex).getImage(),
                        frames.getFrame(frameIndex).getOffsetX(),
                        frames.getFrame(frameIndex).getOffsetY(),
                        null);
                cachedFrame = frameIndex;
                g.dispose();
            }

            return cachedImage;
        }

        /**
         * The default is to leave the previous frame intact.
         */
        private void disposePrevious(Graphics g) {

            //  The previous frame disposable method does the work

            int previousFrameIndex = frameIndex - 1;

            if (previousFrameIndex == -1) {
                previousFrameIndex += frames.getCountFrame();
            }

            // The previous frame's disposal decides how the cache is reset; DO_NOT_DISPOSE and
            // UNSPECIFIED match no case and leave it as it is.
            switch (frames.getFrame(previousFrameIndex).getDisposalMethod()) {
                case RESTORE_TO_BACKGROUND:
                    clearBackground(g, previousFrameIndex);
                    break;
                case RESTORE_TO_PREVIOUS:

                    //  Search back for the last frame that is left in place
                    int disposeTo =  previousFrameIndex - 1;

                    // Example: frame 0 is DO_NOT_DISPOSE, frames 1 and 2 are RESTORE_TO_PREVIOUS;
                    // moving to frame 3, the search starts at 1, skips it and stops at 0, which is
                    // redrawn over the cache.
                    while (disposeTo >= 0) {

                        Frame.Disposal disposal = frames.getFrame(disposeTo).getDisposalMethod();
                        if (disposal == Frame.Disposal.DO_NOT_DISPOSE || disposal == Frame.Disposal.UNSPECIFIED) {
                            break;
                        }

                        disposeTo--;
                    }

                    // No earlier frame is kept in place, so the canvas falls back to the
                    // background.
                    if (disposeTo == -1) {
                        clearBackground(g, previousFrameIndex);
                    } else {
                        // Restores by redrawing that one frame's image at its offset, not from a
                        // saved snapshot of the cache.
                        g.drawImage(frames.getFrame(disposeTo).getImage(),
                                frames.getFrame(disposeTo).getOffsetX(),
                                frames.getFrame(disposeTo).getOffsetY(),
                                null);
                    }
                    break;

            }
        }

        private void clearBackground(final Graphics g, final int frameIndex) {
            // The colour comes from the image; the frameIndex parameter, which shadows the field,
            // only selects whose colour model decides transparency.
            Color background = frames.getBackground();
            if (background != null) {
                final ColorModel colorModel = frames.getFrame(frameIndex).getImage().getColorModel();
                //  A palette with transparency needs a fully transparent background colour
                if (colorModel instanceof IndexColorModel) {
                    final IndexColorModel indexColorModel = (IndexColorModel) colorModel;
                    // If ImageUtil.hasAlpha reports true for the indexed palette, the same RGB is
                    // used with alpha 0, so the cleared area becomes transparent.
                    if (ImageUtil.hasAlpha(indexColorModel)) {
                        final int red = background.getRed();
                        final int green = background.getGreen();
                        final int blue = background.getBlue();
                        final int alpha = 0x00;
                        background = new Color(red, green, blue, alpha);
                    }
                }
            } else {
                // if backgroundColor == null, then set totally
                // transparent RGB = 128,128,128.
                background = new Color(128, 128, 128, 0);
            }

            // The cast holds for a BufferedImage's graphics; setBackground is needed because
            // clearRect fills with the background colour, and the whole image is cleared, not only
            // the frame's area.
            final Graphics2D g2D = (Graphics2D) g;
            g2D.setBackground(background);
            g.clearRect(0, 0, frames.getWidth(), frames.getHeight());
        }

        public void addComponent(Component component) {
            // Null components are ignored; the set would drop duplicates even without the contains
            // check.
            if (component != null && !components.contains(component)) {
                components.add(component);
            }
        }

        @Override
        public String toString() {
            return " frame=" + frameIndex
                    + ", paused=" + paused
                    + ", cached=" + (null != cachedImage)
                    + ", timer=" + ((null != timer) ? timer.isRunning() : "No")
                    + ", components=" + ((null != components) ? components.size() : "No");
        }
    }

    @Override
    public String toString() {
        return "image=" + frames + ", animator=" + animator;
    }

}
