package qnext.external.services.file.qclient.viewIcons;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Hands every mouse release, with its event, to the panel's sortByHeaderClick.
 */
final class PanelMouseReleaseAdapter extends MouseAdapter {

   private ViewIconsPanel panel;

   PanelMouseReleaseAdapter(ViewIconsPanel viewIconsPanel) {
      panel = viewIconsPanel;
   }

   @Override
   public final void mouseReleased(MouseEvent event) {
      panel.sortByHeaderClick(event);
   }
}
