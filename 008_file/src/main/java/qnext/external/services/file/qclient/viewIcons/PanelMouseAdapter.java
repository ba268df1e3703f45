package qnext.external.services.file.qclient.viewIcons;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PanelMouseAdapter extends MouseAdapter {
   private ViewIconsPanel panel;

   PanelMouseAdapter(ViewIconsPanel viewIconsPanel) {
      panel = viewIconsPanel;
   }

   @Override
   public final void mousePressed(MouseEvent e) {

      // The press selects first, so a menu shown on the press (the popup trigger of X11) offers
      // what fits the item under the mouse.
      panel.dragStartPoint = e.getPoint();
      panel.handleMousePressed(e);
      panel.showPopupIfTriggered(e);
      return;
   }

   @Override
   public final void mouseReleased(MouseEvent e) {

      // When showPopupIfTriggered returns true, the release does no click handling and no refresh.
      if (panel.showPopupIfTriggered(e))
         return;

      int state = panel.clickEventHandle.mouseClickEvent(e);
      // A click state of 2 additionally triggers openItemAt. The tool icons and the container are
      // refreshed after every handled release.
      if (state == 2)
         panel.openItemAt(e);

      panel.finishDrag();
      panel.ftpLayout.setToolIconStatus();
      panel.containerPanel.updateUI();
      return;
   }

   @Override
   public final void mouseExited(MouseEvent e) {
      panel.clearRolloverItem();
      panel.containerPanel.updateUI();
   }
}
