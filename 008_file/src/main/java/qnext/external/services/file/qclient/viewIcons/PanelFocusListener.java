package qnext.external.services.file.qclient.viewIcons;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Passes focus gain as true and focus loss as false to the panel's setPaintFlag.
 */
final class PanelFocusListener implements FocusListener {

   private ViewIconsPanel panel;

   PanelFocusListener(ViewIconsPanel viewIconsPanel) {
      panel = viewIconsPanel;
   }

   public final void focusGained(FocusEvent e) {
      panel.setPaintFlag(true);
   }

   public final void focusLost(FocusEvent e) {
      panel.setPaintFlag(false);
   }
}
