package qnext.external.services.file.qclient.viewIcons;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Passes focus gain as true and focus loss as false to access$200 on the panel.
 */
final class PanelFocusListener implements FocusListener {

   private ViewIconsPanel panel;

   PanelFocusListener(ViewIconsPanel viewIconsPanel) {
      panel = viewIconsPanel;
   }

   public final void focusGained(FocusEvent e) {
      ViewIconsPanel.access$200(panel, true);
   }

   public final void focusLost(FocusEvent e) {
      ViewIconsPanel.access$200(panel, false);
   }
}
