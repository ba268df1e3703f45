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

      // Both branches record dragStartPoint before access$700 runs. The else branch also calls
      // access$500 again afterwards.
      if (ViewIconsPanel.access$500(panel, e)) {
         panel.dragStartPoint = e.getPoint();
         ViewIconsPanel.access$700(panel, e);
      } else {
         panel.dragStartPoint = e.getPoint();
         ViewIconsPanel.access$700(panel, e);
         ViewIconsPanel.access$500(panel, e);
      }
      return;
   }

   @Override
   public final void mouseReleased(MouseEvent e) {

      // When access$500 returns true, the release does no click handling and no refresh.
      if (ViewIconsPanel.access$500(panel, e))
         return;

      int state = panel.clickEventHandle.mouseClickEvent(e);
      // A click state of 2 additionally triggers access$800. The tool icons and the container are
      // refreshed after every handled release.
      if (state == 2)
         ViewIconsPanel.access$800(panel, e);

      ViewIconsPanel.access$900(panel);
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
