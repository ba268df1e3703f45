package com.zalvario.core;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

/**
 * Sizes of the components of a grid and the lines of an axis that carry no size of their own.
 */
final class LayoutUtil {
    private static final int INDENT_STEP = 10;

    private LayoutUtil() {
    }

    /**
     * Removes the lines that no cell starts on: the spans covering such a line lose one, the
     * starts after it move up one, and the line's index goes into eliminated (highest first).
     * starts and spans are changed in place.
     */
    static void eliminate(int[] starts, int[] spans, ArrayList eliminated) {
        int lines = 0;
        for (int i = 0; i < starts.length; i++)
            lines = Math.max(lines, starts[i] + spans[i]);
        for (int line = lines - 1; line >= 0; line--) {
            boolean started = false;
            for (int i = 0; i < starts.length; i++)
                if (starts[i] == line)
                    started = true;
            if (started)
                continue;
            if (eliminated != null)
                eliminated.add(Integer.valueOf(line));
            for (int i = 0; i < starts.length; i++) {
                if (starts[i] < line && line < starts[i] + spans[i])
                    spans[i]--;
                else if (starts[i] > line)
                    starts[i]--;
            }
        }
    }

    static Dimension getMinimumSize(Component component, GridCell cell, boolean addIndent) {
        Dimension size = new Dimension(component.getMinimumSize());
        if (addIndent)
            size.width += cell.getIndent() * INDENT_STEP;
        return size;
    }

    static Dimension getPreferredSize(Component component, GridCell cell, boolean addIndent) {
        Dimension size = new Dimension(component.getPreferredSize());
        if (addIndent)
            size.width += cell.getIndent() * INDENT_STEP;
        return size;
    }
}
