package com.zalvario.core;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * An empty component that only takes up the room its cell gets.
 */
public class Spacer extends JComponent {
    private static final long serialVersionUID = 1L;

    public Dimension getMinimumSize() {
        return new Dimension(0, 0);
    }

    public Dimension getPreferredSize() {
        return new Dimension(0, 0);
    }
}
