package qnext.gui.contacts.tooltip;

import com.zalrelix.skin.TranslucentPopup;
import com.zalrelix.skin.TranslucentPopupFactory;
import com.zalrelix.skin.TranslucentPopupListener;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComponent;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;
import qnext.gui.contacts.ContactTree;

/**
 * Shows a ContactPropertiesPanel in a translucent popup beside the contact window. The popup
 * appears after the tool tip initial delay over a contact node, hides HIDE_DELAY_MS after the
 * pointer leaves, and hides at once on any window or component change.
 */
public final class ContactHoverPopup implements MouseListener, 
        MouseMotionListener, ComponentListener, ActionListener, 
        WindowListener, TranslucentPopupListener {
    private static final int HIDE_DELAY_MS = 600;
    
    /**
     * Small delta offset (in horizontal direction) to give visual 
     * impression that popup overlaps contacts window.
     */
    private static final int POPUP_X_OFFSET = 12;
    private static final String ACTION_SHOW = "show";
    
    private ClientContext client;
    private ContactTree contactList;
    
    /**
     * Node popup is showing for, if any
     */
    private HoverTarget hoveredItem;
    private TranslucentPopup popup;

    /**
     * Initialized timer, if active
     */
    private Timer showTimer;
    
    /**
     * Initialized timer, if active
     */
    private Timer hideTimer;
    
    private ContactPropertiesPanel tooltipPanel; 

    public ContactHoverPopup(ClientContext client, 
            ContactTree contactList) {
        this.client = client;
        this.contactList = contactList;
        
        this.tooltipPanel = 
            new ContactPropertiesPanel(client, contactList);
        addMouseListenerRecursively(tooltipPanel);
        
        client.getContactWindow().addWindowListener(this);
        client.getContactWindow().addComponentListener(this);
        
        contactList.addMouseListener(this);
        contactList.addMouseMotionListener(this);
        contactList.addComponentListener(this);
        
        ((TranslucentPopupFactory) PopupFactory.getSharedInstance()).
            addListener(this);
    }
 
    /**
     * The panel and its descendants feed mouseMoved, so the pointer over the popup keeps it open.
     * Every child must be a JComponent, or the cast throws ClassCastException.
     */
    private void addMouseListenerRecursively(JComponent comp) {
        comp.addMouseListener(this);
        Component[] children = comp.getComponents();
        for (int i = 0; i < children.length; i++) {
            addMouseListenerRecursively((JComponent) children[i]);
        }
    }
 
    /**
     * The popup goes on the side of the window with more free screen. Example: window x=100, width
     * 200, screen 1280 leaves 100 px left and 980 px right, so x = 100 + 200 - 12 = 288. The
     * result is then clamped into the maximize rectangle.
     */
    private Point computePopupLocation(HoverTarget node, Dimension size) {
        Point loc = new Point(0, node.getLocation().y);
        SwingUtilities.convertPointToScreen(loc, contactList);
        
        final Dimension screenSize = 
            Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle clientRect = 
            client.getContactWindow().getBounds();
        // find out whether to show popup on left or on right side of window
        if (clientRect.x > 
                (screenSize.width - (clientRect.x + clientRect.width))) {
            loc.x = clientRect.x - size.width + POPUP_X_OFFSET;
        }
        else {
            loc.x = clientRect.x + clientRect.width - POPUP_X_OFFSET;
        }
        
        Rectangle r = Toolbox.getMaximizeRect();
        
        // ensure popup is on screen
        loc.x = Math.max(r.x, loc.x);
        // The min runs after the max, so a popup wider than the rectangle ends up left of r.x.
        loc.x = Math.min(r.x + r.width - size.width, loc.x);
        
        loc.y = Math.max(r.y, loc.y);
        loc.y = Math.min(r.y + r.height - size.height, loc.y);
        
        return loc;
    }
    
    /**
     * True when the preference is on and the pointer is over a Qnext contact's row: the rows whose
     * card this shows, and where the list shows no tooltip (ContactTree.getToolTipText).
     */
    public boolean covers(HoverTarget node) {
        return client.getPreferences().getContactListPreferences().showHoverPopup.isSet()
                && node != null && node.isOverNode() && node.getNode().getUserObject() instanceof PeerNode
                && ((PeerNode) node.getNode().getUserObject()).isPeerClient();
    }

    /**
     * Does nothing unless the node is covered (see covers). An open popup is only moved, not rebuilt.
     */
    private void showPopup(HoverTarget node) {
        // decide whether to show popup: only if enabled via preference 
        // setting, and only if the mouse is over a contact's node
        if (covers(node)) {
            tooltipPanel.showNode(node.getNode());
            Point loc = computePopupLocation(node, tooltipPanel.getPreferredSize());
            
            if (popup == null) {
                popup = (TranslucentPopup) PopupFactory.
                    getSharedInstance().getPopup(null, tooltipPanel, loc.x, loc.y);
                popup.show();
            }
            else {
                // re-use existing popup by simply moving it
                popup.getPopupWindow().setLocation(loc);
            }
        }
    }
    
    private void hidePopup(boolean slowFade) {
        // The reference is kept when the popup window is not visible, so a later call can still
        // hide it.
        if (popup != null && popup.getPopupWindow().isVisible()) {
            popup.setSlowFade(slowFade);
            popup.hide();
            popup = null;
        }
    }
    
    // action listener
    public void actionPerformed(ActionEvent e) {
        // timer events carry no action command
        if (e.getSource() == showTimer 
                || ACTION_SHOW.equals(e.getActionCommand())) {
            // The timer is one-shot; nulling it marks that no show is pending.
            showTimer = stopTimer(showTimer);
            TranslucentPopup activePopup = ((TranslucentPopupFactory)
                    PopupFactory.getSharedInstance()).getActivePopup();
            // show only if no other popup is active
            if (activePopup == null || activePopup == popup) {
                showPopup(hoveredItem);
            }
        }
        // A fired hide also drops the hovered node, so the next hover starts a fresh delay.
        if (e.getSource() == hideTimer) {
            hideTimer = stopTimer(hideTimer);
            hidePopup(true);
            clearHover();
        }
    }
    
    /**
     * Returns null so callers can stop and clear a timer in one assignment.
     */
    private Timer stopTimer(Timer timer) {
        if (timer != null) {
            timer.stop();
        }
        return null;
    }
    
    /**
     * Initiates timer-based popup showing if app has focus; 
     * is being called when activating hover-popup mechanism 
     * via mouse move or enter event.
     */
    private void scheduleShow(MouseEvent e) {
        // Schedules nothing unless the contact window is the active window and no translucent
        // popup is active.
        if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()
                == client.getContactWindow() && 
                ((TranslucentPopupFactory) PopupFactory.getSharedInstance()).getActivePopup() == null) {
            // fire up timer to determine when popup should be displayed
            hoveredItem = new HoverTarget(contactList, e);
            // Both timers are stopped first, so only one show is pending and a pending hide cannot
            // close the popup about to appear.
            showTimer = stopTimer(showTimer);
            hideTimer = stopTimer(hideTimer);
            showTimer = 
                new Timer(ToolTipManager.sharedInstance().getInitialDelay(), this);
            showTimer.setRepeats(false);
            showTimer.start();
        }
    }
    
    private void clearHover() {
        hoveredItem = null;
        showTimer = stopTimer(showTimer);
    }

    /**
     * Shows popup immediately for a node without 
     * delay.
     * 
     * @param node node
     */
    private void showPopupFor(HoverTarget node) {
        this.hoveredItem = node;
        // Goes through actionPerformed without the timer, so the active-popup check still applies.
        actionPerformed(new ActionEvent(contactList, 0, ACTION_SHOW));
    }

    /**
     * Starts timer for hiding popup if mouse 
     * does not move over it.
     */
    private void scheduleHide() {
        showTimer = stopTimer(showTimer);
        if (popup == null) {
            hoveredItem = null;
        }
        // A running hide timer is not restarted, so the delay counts from the first exit. Nothing
        // is scheduled while no popup is showing.
        if (hideTimer == null && popup != null) {
            hideTimer = new Timer(HIDE_DELAY_MS, this);
            hideTimer.setRepeats(false);
            hideTimer.start();
        }
    }  
    
    // popup interface
    public void popupActivated(TranslucentPopup popup, 
            boolean findHierarchy) {
        // Another popup took over, so this one closes without the slow fade.
        if (this.popup != null && findHierarchy && this.popup != popup) {
            // some other popup is active
            hidePopup(false);
            clearHover();                    
        }        
    }
        
    // mouse listener
    public void mouseClicked(MouseEvent e) {
        // not used
    }

    public void mouseDragged(MouseEvent e) {
        // not used
    }

    public void mousePressed(MouseEvent e) {
        // not used
    }

    public void mouseReleased(MouseEvent e) {
        // not used
    }

    public void mouseMoved(MouseEvent e) {
        // Events from the popup panel land in the else branch and cancel a pending hide.
        if (e.getSource() == contactList) {
            HoverTarget node = new HoverTarget(contactList, e);
            if (!node.isOverNode()) {
                scheduleHide();
            }
            else {
                hideTimer = stopTimer(hideTimer);
                // Same node as the open popup: its location is recomputed for the new pointer
                // position.
                if (popup != null && node.isSameNode(hoveredItem)) {
                    // on same node as popup was showing for, so just re-position
                    showPopupFor(node);
                }
                else if (node.isOtherNode(hoveredItem)) {
                    // new node we're hovering over: first hide popup, then wait for delay
                    hidePopup(true);
                    scheduleShow(e);
                }
            }            
        }
        else {
            hideTimer = stopTimer(hideTimer);
        }
    }

    public void mouseEntered(MouseEvent e) {
        mouseMoved(e);
    }

    public void mouseExited(MouseEvent e) {
        // Leaving the list for the popup first schedules a hide, which entering the panel then
        // cancels.
        scheduleHide();
    }

    // window listener
    public void windowOpened(WindowEvent e) {
        // Any change to the contact window hides the popup at once and cancels a pending show.
        hidePopup(false);
        clearHover();
    }

    public void windowClosing(WindowEvent e) {
        hidePopup(false);
        clearHover();
    }

    public void windowClosed(WindowEvent e) {
        hidePopup(false);
        clearHover();
    }

    public void windowIconified(WindowEvent e) {
        hidePopup(false);
        clearHover();
    }

    public void windowDeiconified(WindowEvent e) {
        hidePopup(false);
        clearHover();
    }

    public void windowActivated(WindowEvent e) {
        hidePopup(false);
        clearHover();
    }

    public void windowDeactivated(WindowEvent e) {
        hidePopup(false);
        clearHover();
    }

    // component listener
    public void componentResized(ComponentEvent e) {
        // Size changes of the contact list itself are ignored; only other sources hide the popup.
        if (e.getSource() != contactList) {
            hidePopup(false);
            clearHover();
        }
    }

    public void componentMoved(ComponentEvent e) {
        hidePopup(false);
        clearHover();
    }

    public void componentShown(ComponentEvent e) {
        hidePopup(false);
        clearHover();
    }

    public void componentHidden(ComponentEvent e) {
        hidePopup(false);
        clearHover();
    }
    
}
