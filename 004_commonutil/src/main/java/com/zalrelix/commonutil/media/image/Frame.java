package com.zalrelix.commonutil.media.image;

import java.awt.image.BufferedImage;

/**
 * Incapsulate one frame of the multi-frame image and includes image, each frame delay and its parameters
 */
public class Frame {

    /**
     * Delay in milliseconds.
     */
    static final int DEFAULT_DELAY = 20;
    static final int DEFAULT_OFFSET = 0;
    static final Disposal DEFAULT_DISPOSAL = Disposal.DO_NOT_DISPOSE;
    /**
     * Inclusive upper bound for offsetX and offsetY, checked by the constructor.
     */
    public static final int OFFSET_MAX = 2000;

    private final BufferedImage image;
    /**
     * delay in milliseconds after paint this image to next image
     */
    private final int delay;
    private final int offsetX;
    private final int offsetY;
    private final Disposal disposalMethod;

    /**
     * Delay must be non-negative, both offsets must lie in 0..OFFSET_MAX inclusive, and image and
     * disposal must be non-null. All fields are final, so a frame never changes after
     * construction.
     */
    public Frame(BufferedImage image, int paramDelay, int paramOffsetX, int paramOffsetY, Disposal paramDisposal)
            throws NullPointerException, IllegalArgumentException {
        if (null == image) {
            throw new NullPointerException("image");
        }
        if (paramDelay < 0) {
            throw new IllegalArgumentException("delay cannot be negative");
        }
        if (paramOffsetX < 0) {
            throw new IllegalArgumentException("offsetX cannot be negative");
        } else if (paramOffsetX > OFFSET_MAX) {
            throw new IllegalArgumentException("offsetX cannot be greater than " + OFFSET_MAX);
        }
        if (paramOffsetY < 0) {
            throw new IllegalArgumentException("offsetY cannot be negative");
        } else if (paramOffsetY > OFFSET_MAX) {
            throw new IllegalArgumentException("offsetY cannot be greater than " + OFFSET_MAX);
        }
        if (null == paramDisposal) {
            throw new NullPointerException("disposal");
        }
        this.image = image;
        this.delay = paramDelay;
        this.offsetX = paramOffsetX;
        this.offsetY = paramOffsetY;
        this.disposalMethod = paramDisposal;
    }

    public BufferedImage getImage() {
        return this.image;
    }

    public int getDelay() {
        return this.delay;
    }

    public int getOffsetX() {
        return this.offsetX;
    }

    public int getOffsetY() {
        return this.offsetY;
    }

    public Disposal getDisposalMethod() {
        return this.disposalMethod;
    }

    @Override
    public String toString() {
        return "Frame{image=" + this.image
                + ", delay=" + this.delay
                + ", offsetX=" + this.offsetX
                + ", offsetY=" + this.offsetY
                + ", disposalMethod=" + this.disposalMethod
                + '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Frame animationFrame = (Frame) o;

        if (this.delay != animationFrame.delay) {
            return false;
        }
        if (this.offsetX != animationFrame.offsetX) {
            return false;
        }
        if (this.offsetY != animationFrame.offsetY) {
            return false;
        }
        if (this.disposalMethod != animationFrame.disposalMethod) {
            return false;
        }
        // The image is compared with equals. hashCode below uses the same five fields, which keeps
        // the two consistent.
        if (this.image != null ? !this.image.equals(animationFrame.image) : animationFrame.image != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = this.image != null ? this.image.hashCode() : 0;
        result = 31 * result + this.delay;
        result = 31 * result + this.offsetX;
        result = 31 * result + this.offsetY;
        result = 31 * result + (this.disposalMethod != null ? this.disposalMethod.hashCode() : 0);
        return result;
    }

    /**
     * Disposal method for the frame in the animated GIF.
     * <p/>
     * From the GIF specification section 23:
     * <pre>
     * Disposal Method - Indicates the way in which the graphic is to
     * be treated after being displayed.
     *
     * 0 -   No disposal specified. The decoder is
     * not required to take any action.
     * 1 -   Do not dispose. The graphic is to be left
     * in place.
     * 2 -   Restore to background color. The area used by the
     * graphic must be restored to the background color.
     * 3 -   Restore to previous. The decoder is required to
     * restore the area overwritten by the graphic with
     * what was there prior to rendering the graphic.
     * 4-7 -    To be defined.
     * </pre>
     */
    public enum Disposal {
        /**
         * Collects disposal code 0 and the undefined codes 4 to 7 under one constant. The first
         * name is the one reported by getDisposalName.
         */
        UNSPECIFIED(
                "none",
                "undefinedDisposalMethod4",
                "undefinedDisposalMethod5",
                "undefinedDisposalMethod6",
                "undefinedDisposalMethod7"),
        DO_NOT_DISPOSE("doNotDispose"),
        RESTORE_TO_BACKGROUND("restoreToBackgroundColor"),
        RESTORE_TO_PREVIOUS("restoreToPrevious");

        private String[] names;

        Disposal(final String... names) {
            this.names = names;
        }

        /**
         * Always the first alias, so UNSPECIFIED reports "none".
         */
        public String getDisposalName() {
            return this.names[0];
        }

        /**
         * Exact, case-sensitive match over every alias of every constant. Null or unrecognised
         * names fall back to UNSPECIFIED instead of throwing.
         */
        public static Disposal disposalForString(final String disposalName) {
            for (final Disposal disposal : Disposal.values()) {
                for (final String name : disposal.names) {
                    if (name.equals(disposalName)) {
                        return disposal;
                    }
                }
            }
            return UNSPECIFIED;
        }
    }
}
