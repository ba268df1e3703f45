/*
 * A Swing line border that reports its own per-side insets, separate from the line it draws, and
 * can leave its left or right vertical edge undrawn so that neighbouring components look joined.
 * The insets only reserve space. paintBorder draws the inherited LineBorder thickness, which the
 * superclass constructor called here sets to 1.
 */
package qnext.external.services.common.gui.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.LineBorder;

public class OpenLineBorder extends LineBorder {
    
    /**
     * getBorderInsets(Component) returns this same object, so a caller that changes what it gets
     * back changes this border's insets for every later layout.
     */
    private final Insets insets;
    private boolean leftOpen;
    private boolean rightOpen;

    public OpenLineBorder(Color color, int thickness) {
        this(color, thickness, thickness, thickness, thickness);
    }

    public OpenLineBorder(Color color, int top, int left, int bottom, int right) {
        super(color);
        insets = new Insets(top, left, bottom, right);
    }

    public OpenLineBorder(Color color, int top, int left, int bottom, int right,
            boolean leftOpen, boolean rightOpen) {
        super(color);
        insets = new Insets(top, left, bottom, right);
        this.leftOpen = leftOpen;
        this.rightOpen = rightOpen;
    }

    public Insets getBorderInsets(Component c) {
        return insets;
    }

    /**
     * Copies the four sides into the caller's object, which must not be null, instead of handing
     * out the stored instance.
     */
    public Insets getBorderInsets(Component c, Insets addInsets) {
        addInsets.top = insets.top;
        addInsets.left = insets.left;
        addInsets.bottom = insets.bottom;
        addInsets.right = insets.right;
        return addInsets;
    }

    @Override
    public void paintBorder(Component c, Graphics g,
            int x, int y, int width, int height) {
        Color oldColor = g.getColor();
        g.setColor(lineColor);
        // Each pass draws a one-pixel ring inset by i, with width and height shrunk by 2i+1. For a
        // 100x20 area at i = 0, the box spans x..x+99 and y..y+19.
        for (int i = 0; i < thickness; i++) {
            drawBox(g, x + i, y + i, width - i - i - 1, height - i - i - 1);
        }
        g.setColor(oldColor);
    }

    /**
     * Vertical sides run from y+1 to y+h-1, so they never redraw the corner pixels that the top
     * and bottom lines own; skipping a side leaves that end open.
     */
    private void drawBox(Graphics g, int x, int y, int w, int h) {
        g.drawLine(x, y, x + w, y);
        if (false == rightOpen) {
            g.drawLine(x + w, y + 1, x + w, y + h - 1);
        }
        g.drawLine(x + w, y + h, x, y + h);
        if (false == leftOpen) {
            g.drawLine(x, y + h - 1, x, y + 1);
        }
    }

    public boolean isLeftOpen() {
        return leftOpen;
    }

    public void setLeftOpen(boolean leftOpen) {
        this.leftOpen = leftOpen;
    }

    public boolean isRightOpen() {
        return rightOpen;
    }

    public void setRightOpen(boolean rightOpen) {
        this.rightOpen = rightOpen;
    }
}
