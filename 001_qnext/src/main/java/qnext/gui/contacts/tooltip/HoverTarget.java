package qnext.gui.contacts.tooltip;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Where the mouse is on the contact list: the row (tree node) under it, if any, and the top left
 * corner of that row.
 */
public class HoverTarget {

    private final DefaultMutableTreeNode node;
    private final Point location;

    public HoverTarget(JTree tree, MouseEvent e) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        Rectangle bounds = (path == null) ? null : tree.getPathBounds(path);
        node = (path == null) ? null : (DefaultMutableTreeNode) path.getLastPathComponent();
        location = (bounds == null) ? e.getPoint() : bounds.getLocation();
    }

    public boolean isOverNode() {
        return node != null;
    }

    public DefaultMutableTreeNode getNode() {
        return node;
    }

    /**
     * The top left corner of the row, in the list's coordinates (the mouse when over no row).
     */
    public Point getLocation() {
        return location;
    }

    /**
     * True when both are over the same row.
     */
    public boolean isSameNode(HoverTarget other) {
        return other != null && node != null && node == other.node;
    }

    /**
     * True when this is over a row and the other is not over that row.
     */
    public boolean isOtherNode(HoverTarget other) {
        return node != null && (other == null || node != other.node);
    }
}
