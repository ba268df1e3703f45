package qnext.external.services.file.qclient.viewIcons;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Hands every key press, with its event, to the panel's handleKeyPressed.
 */
final class PanelKeyAdapter extends KeyAdapter {

   private ViewIconsPanel panel;

   PanelKeyAdapter(ViewIconsPanel viewIconsPanel) {
      panel = viewIconsPanel;
   }

   @Override
   public final void keyPressed(KeyEvent e) {
      panel.handleKeyPressed(e);
   }
}
